/*
 * Copies every CSV question row into pregunta, keeping the old id in an added derby_id column that
 * the later imports of exam questions and question tags look up.
 */
package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class QuestionImport {
  /**
   * Importa las preguntas registradas desde un fichero CSV.
   *
   * @param csvFilePath Ruta del fichero CSV con las preguntas.
   * @return El número de preguntas importadas.
   */
  public int importQuestions(String csvFilePath)
      throws IOException, SQLException, CsvException {
    PreparedStatement statement = null;
    Statement createStatement = null;
    List<String[]> rows = MigrationUtils.readCsv(csvFilePath);
    int num = 0;
    try {
      // Añadimos a la tabla pregunta la columna derby_id si no existe
      createStatement = MigrationUtils.migrationConnection.createStatement();
      // IF NOT EXISTS lets the step run again on a table that already has derby_id.
      createStatement.executeUpdate(
          " ALTER TABLE pregunta\n" +
              "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");
      statement = MigrationUtils.migrationConnection.prepareStatement(
          "     INSERT INTO pregunta (cuestion, observaciones, es_barajar,\n" +
              "          es_basica, es_latex, dificultad, est_acierto,\n" +
              "          est_total, tipo, derby_id)\n" +
              "     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n");
      // No row is skipped: columns 1 to 9 map in order to the first nine parameters, and column 0
      // goes last as derby_id.
      for (String[] row : rows) {
        statement.setString(1, row[1]);
        statement.setString(2, row[2]);
        statement.setString(3, row[3]);
        statement.setString(4, row[4]);
        statement.setString(5, row[5]);
        // Only dificultad, est_acierto and est_total go through trimOrZero; the text and flag
        // columns are stored as read.
        statement.setString(6, MigrationUtils.trimOrZero(row[6]));
        statement.setString(7, MigrationUtils.trimOrZero(row[7]));
        statement.setString(8, MigrationUtils.trimOrZero(row[8]));
        statement.setString(9, row[9]);
        statement.setString(10, row[0]);
        // A row whose insert fails leaves the method through FlywayException, so the returned
        // count never includes it.
        num++;
        statement.execute();
      }
      // Outside test mode this method neither commits nor rolls back.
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
      if (statement != null && !statement.isClosed()) {
        statement.close();
      }
      if (createStatement != null && !createStatement.isClosed()) {
        createStatement.close();
      }
    }
    return num;
  }
}
