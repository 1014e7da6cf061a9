package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Imports corregir_error rows linked to already imported exams. Rows whose exam is missing are
 * skipped.
 */
public class CorrectionErrorImporter {

  public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement insertStatement = null;
    PreparedStatement examIdStatement = null;
    Statement alterStatement = null;

    List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

    int result = 0;
    int resumeFrom = 0;

    try {
      alterStatement = DbMigrationCallback.migrationConnection.createStatement();
      // IF NOT EXISTS lets this run again without failing on the added column.
      alterStatement.executeUpdate(" ALTER TABLE corregir_error\n" + "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");
      insertStatement =
          DbMigrationCallback.migrationConnection.prepareStatement(
              "     INSERT INTO corregir_error (dni, nombre, apellidos, mensaje,\n"
                  + "             nota, preguntas, respuestas, tipo, total_aciertos,\n"
                  + "             total_blancos, total_fallos, es_test_ok, es_asignar,\n"
                  + "             es_corregir, es_ctotal, es_dni_modificado, es_dni_ok,\n"
                  + "             es_examen_ok, es_multitest, es_nombre_modificado,\n"
                  + "             es_nombre_ok, tipo_identificacion, examen_id, derby_id\n"
                  + "     )\n"
                  + "     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n");
      examIdStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("    SELECT e.id\n" + "      FROM examen e\n" + "     WHERE e.derby_id = ?\n");

      for (final String[] csvLine : rawCsv) {
        // Column 1 is the exam derby_id. An empty value throws NumberFormatException and is not
        // caught.
        examIdStatement.setLong(1, Long.parseLong(csvLine[1]));
        Long examId = DbMigrationCallback.queryLong(examIdStatement);
        if (examId != null) {
          insertStatement.setLong(23, examId);
        } else {
          continue;
        }
        // Placeholders do not follow CSV column order. Column 5 is never read, and columns 22 to
        // 24 fill es_test_ok, tipo and tipo_identificacion.
        insertStatement.setString(1, csvLine[2]);
        insertStatement.setString(2, csvLine[3]);
        insertStatement.setString(3, csvLine[4]);
        insertStatement.setString(4, csvLine[6]);
        insertStatement.setString(5, csvLine[7]);
        // preguntas, respuestas and the three totals pass through trimOrZero, while nota is stored
        // as read.
        insertStatement.setString(6, DbMigrationCallback.trimOrZero(csvLine[8]));
        insertStatement.setString(7, DbMigrationCallback.trimOrZero(csvLine[9]));
        insertStatement.setString(8, csvLine[23]);
        insertStatement.setString(9, DbMigrationCallback.trimOrZero(csvLine[10]));
        insertStatement.setString(10, DbMigrationCallback.trimOrZero(csvLine[11]));
        insertStatement.setString(11, DbMigrationCallback.trimOrZero(csvLine[12]));
        insertStatement.setString(12, csvLine[22]);
        // es_asignar stores the inverse of column 13. "t" or "T" becomes "F", and anything else,
        // empty included, becomes "T".
        insertStatement.setString(13, "T".equalsIgnoreCase(csvLine[13]) ? "F" : "T");
        insertStatement.setString(14, csvLine[14]);
        insertStatement.setString(15, csvLine[15]);
        insertStatement.setString(16, csvLine[16]);
        insertStatement.setString(17, csvLine[17]);
        insertStatement.setString(18, csvLine[18]);
        insertStatement.setString(19, csvLine[19]);
        insertStatement.setString(20, csvLine[20]);
        insertStatement.setString(21, csvLine[21]);
        insertStatement.setString(22, csvLine[24]);
        // derby_id keeps CSV column 0. ErrorTestImporter and ImageImporter find this row by that
        // value.
        insertStatement.setString(24, csvLine[0]);
        resumeFrom++;
        insertStatement.execute();
      }
      if (DbMigrationCallback.testMode) {
        DbMigrationCallback.migrationConnection.commit();
      }
      result = resumeFrom;
    } catch (SQLException e) {
      e.printStackTrace();
      if (DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
        DbMigrationCallback.migrationConnection.rollback();
      }
      throw new FlywayException(this.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    } finally {
      if (examIdStatement != null && !examIdStatement.isClosed()) {
        examIdStatement.close();
      }
      if (insertStatement != null && !insertStatement.isClosed()) {
        insertStatement.close();
      }
      if (alterStatement != null && !alterStatement.isClosed()) {
        alterStatement.close();
      }
    }
    return result;
  }
}
