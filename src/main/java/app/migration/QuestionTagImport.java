package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Expects pregunta.derby_id to be filled, as QuestionImport does.
 */
public class QuestionTagImport {
  /**
   * Importa las etiquetas de preguntas registradas desde un fichero CSV.
   *
   * @param csvFilePath Ruta del fichero CSV con las etiquetas de preguntas.
   * @return El número de etiquetas de preguntas importadas.
   */
  public int importQuestionTags(String csvFilePath)
      throws IOException, SQLException, CsvException {
    PreparedStatement psPtet = null;
    PreparedStatement psQues = null;
    List<String[]> rows = MigrationUtils.readCsv(csvFilePath);
    int num = 0;
    Long id;
    try {
      psPtet = MigrationUtils.migrationConnection.prepareStatement(
          "     INSERT INTO pregunta_etiqueta (pregunta_id, etiqueta_nombre)\n" +
              "     VALUES (?, ?)\n");
      psQues = MigrationUtils.migrationConnection.prepareStatement(
          "  SELECT id\n" + "    FROM pregunta\n" + "   WHERE derby_id = ?\n");
      for (String[] row : rows) {
        // Buscamos el ID de la pregunta
        psQues.setLong(1, Long.parseLong(row[0]));
        id = MigrationUtils.queryLong(psQues);
        if( id == null ) {
          continue;
        }
        psPtet.setLong(1, id);
        // El resto de campos
        psPtet.setString(2, row[1]);
        num++;
        psPtet.execute();
      }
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
      if (psQues != null && !psQues.isClosed()) {
        psQues.close();
      }
      if (psPtet != null && !psPtet.isClosed()) {
        psPtet.close();
      }
    }
    return num;
  }
}
