/*
 * Imports grades from CSV into nota, linking each one to the new examen, curso and alumno rows.
 * Column 2 is an old task id looked up through examen.derby_tarea_id, and column 1 is an old
 * student-course id looked up through alumno_curso.derby_id, once for the course and once for the
 * student. A row missing any of the three is skipped. The old ids are also stored in added columns
 * on nota.
 */
package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class GradeImport {
  /**
   * Importa las notas registrados desde un fichero CSV.
   *
   * @param csvFilePath Ruta del fichero CSV con las notas.
   * @return El número de notas importados.
   */
  public int importGrades(String csvFilePath)
      throws IOException, SQLException, CsvException {
    PreparedStatement psGrade = null;
    PreparedStatement psExam = null;
    PreparedStatement psSubj = null;
    PreparedStatement psCour = null;
    Statement createStatement = null;
    List<String[]> rows = MigrationUtils.readCsv(csvFilePath);
    int num = 0;
    Long grade;
    try {
      // Añadimos las columnas correspondientes de la tabla nota
      createStatement = MigrationUtils.migrationConnection.createStatement();
      // IF NOT EXISTS lets this step run again on a table that already has the columns.
      createStatement.executeUpdate(
          " ALTER TABLE nota\n" +
              "  ADD COLUMN IF NOT EXISTS derby_alumno_asignatura_id bigint,\n" +
              "  ADD COLUMN IF NOT EXISTS derby_tarea_id bigint,\n" +
              "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");
      psGrade = MigrationUtils.migrationConnection.prepareStatement(
          "     INSERT INTO nota (codigo_barras, nota, examen_id, curso_id, alumno_id,\n" +
              "      derby_alumno_asignatura_id, derby_tarea_id, derby_id)\n" +
              "     VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n");
      psExam = MigrationUtils.migrationConnection.prepareStatement(
          "  SELECT e.id\n" + "    FROM examen e\n" + "   WHERE e.derby_tarea_id = ?\n");
      psSubj = MigrationUtils.migrationConnection.prepareStatement(
          "    SELECT c.id\n" + "      FROM curso c\n" + "INNER JOIN alumno_curso ac\n" + "        ON ac.curso_id = c.id\n" +
              "     WHERE ac.derby_id = ?\n");
      psCour = MigrationUtils.migrationConnection.prepareStatement(
          "    SELECT a.id\n" + "      FROM alumno a\n" + "INNER JOIN alumno_curso ac\n" + "        ON ac.alumno_id = a.id\n" +
              "     WHERE ac.derby_id = ?\n");
      // grade holds each looked-up id in turn; all eight parameters are set again before every
      // execute, so values left bound by a skipped row are never inserted.
      for (String[] row : rows) {
        // Buscamos el ID del examen
        psExam.setLong(1, Long.parseLong(row[2]));
        grade = MigrationUtils.queryLong(psExam);
        if( grade == null ) {
          continue;
        }
        psGrade.setLong(3, grade);
        // Buscamos el ID del curso
        psSubj.setLong(1, Long.parseLong(row[1]));
        grade = MigrationUtils.queryLong(psSubj);
        if( grade == null ) {
          continue;
        }
        psGrade.setLong(4, grade);
        // Buscamos el ID del alumno
        psCour.setLong(1, Long.parseLong(row[1]));
        grade = MigrationUtils.queryLong(psCour);
        if( grade == null ) {
          continue;
        }
        psGrade.setLong(5, grade);
        // El resto de campos
        psGrade.setString(1, row[3]);
        // The grade itself goes through trimOrZero, while the barcode is stored as read.
        psGrade.setString(2, MigrationUtils.trimOrZero(row[4]));
        // Vinculamos con las columnas fantasmas
        psGrade.setString(6, row[1]); // alumno_asignatura_id
        psGrade.setString(7, row[2]); // tarea_id
        // Column 0 becomes derby_id, the row's own old id.
        psGrade.setLong(8, Long.parseLong(row[0])); // id
        // num counts rows that reach execute; a failed insert ends the method with a
        // FlywayException instead.
        num++;
        psGrade.execute();
      }
      // Commits only in test mode, and SQL errors roll back only in test mode too.
      if( MigrationUtils.testMode ) {
        MigrationUtils.migrationConnection.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      if( MigrationUtils.testMode && MigrationUtils.migrationConnection != null ) {
        MigrationUtils.migrationConnection.rollback();
      }
      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    } finally {
      if (psCour != null && !psCour.isClosed()) {
        psCour.close();
      }
      if (psSubj != null && !psSubj.isClosed()) {
        psSubj.close();
      }
      if (psExam != null && !psExam.isClosed()) {
        psExam.close();
      }
      if (psGrade != null && !psGrade.isClosed()) {
        psGrade.close();
      }
      if (createStatement != null && !createStatement.isClosed()) {
        createStatement.close();
      }
    }
    return num;
  }
}
