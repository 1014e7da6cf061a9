/*
 * Copies questions as placed in exams into pregunta_en_examen, linking each one to its new examen
 * row and, where possible, to its base pregunta. Rows whose exam is not found are skipped, while a
 * missing base question only leaves pregunta_id NULL. The old id is kept in derby_id, which
 * ExamConfigMigration later uses to remap question ids.
 */
package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class QuestionInExamImport {
  /**
   * Importa las preguntas en un examen registradas desde un fichero CSV.
   *
   * @param csvFilePath Ruta del fichero CSV con las preguntas en los exámenes.
   * @return El número de preguntas en los exámenes importadas.
   */
  public int importQuestionsInExam(String csvFilePath)
      throws IOException, SQLException, CsvException {
    PreparedStatement psPiex = null;
    PreparedStatement psExam = null;
    PreparedStatement psQues = null;
    Statement createStatement = null;
    List<String[]> rows = MigrationUtils.readCsv(csvFilePath);
    int num = 0;
    Long id;
    try {
      // Añadimos a la tabla pregunta_en_examen la columna derby_id si no existe
      createStatement = MigrationUtils.migrationConnection.createStatement();
      // IF NOT EXISTS lets the step run again on a table that already has derby_id.
      createStatement.executeUpdate(
          " ALTER TABLE pregunta_en_examen\n" +
              "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");
      psPiex = MigrationUtils.migrationConnection.prepareStatement(
          "     INSERT INTO pregunta_en_examen (cuestion, observaciones, valor,\n" +
              "          es_basica, es_latex, tipo, examen_id, pregunta_id, derby_id)\n" +
              "     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n");
      psExam = MigrationUtils.migrationConnection.prepareStatement(
          "  SELECT e.id\n" + "    FROM examen e\n" + "   WHERE e.derby_id = ?\n");
      psQues = MigrationUtils.migrationConnection.prepareStatement(
          "  SELECT p.id\n" + "    FROM pregunta p\n" + "   WHERE p.derby_id = ?\n");
      for (String[] row : rows) {
        // Buscamos el ID del examen
        psExam.setLong(1, Long.parseLong(row[7]));
        id = MigrationUtils.queryLong(psExam);
        if( id == null ) {
          continue;
        }
        psPiex.setLong(7, id);
        // Buscamos el ID de la pregunta base
        if( "".equals(row[8]) ) {
          psPiex.setNull(8, Types.BIGINT);
        } else {
          psQues.setLong(1, Long.parseLong(row[8]));
          id = MigrationUtils.queryLong(psQues);
          if( id == null ) {
            psPiex.setNull(8, Types.BIGINT);
          } else {
            psPiex.setLong(8, id);
          }
        }
        // El resto de campos
        psPiex.setString(1, row[1]);
        psPiex.setString(2, row[2]);
        // Only valor goes through trimOrZero.
        psPiex.setString(3, MigrationUtils.trimOrZero(row[3]));
        psPiex.setString(4, row[4]);
        psPiex.setString(5, row[5]);
        psPiex.setString(6, row[6]);
        // Vinculamos con la columna fantasma derby_id
        psPiex.setString(9, row[0]);
        // num counts rows that reach execute; a failing insert is rethrown as FlywayException.
        num++;
        psPiex.execute();
      }
      // Commits only in test mode, and rolls back on SQL errors only in test mode.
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
      // The statements are closed even when an exception escapes, and createStatement is closed
      // last.
      if (psExam != null && !psExam.isClosed()) {
        psExam.close();
      }
      if (psQues != null && !psQues.isClosed()) {
        psQues.close();
      }
      if (psPiex != null && !psPiex.isClosed()) {
        psPiex.close();
      }
      if (createStatement != null && !createStatement.isClosed()) {
        createStatement.close();
      }
    }
    return num;
  }
}
