package app.migration;

import com.midanix.base.tool.FileMisc;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Las imágenes no están en el CSV: éste guarda rutas a un fichero de datos binarios, seguidas de
 * dos números separados por puntos con los que se leen los datos de cada imagen.
 */
@Deprecated
public class QuestionImageImport {
  /**
   * Importa las imágenes de preguntas registradas desde un fichero de datos binarios y otro CSV.
   *
   * @param csvFilePath Ruta al fichero CSV con las imágenes de las preguntas.
   * @return El número de imágenes de preguntas importadas.
   */
  public int importQuestionImages(String csvFilePath)
      throws IOException, SQLException, CsvException {
    PreparedStatement psPrex = null;
    PreparedStatement psPiex = null;
    String[] fields;
    List<String[]> rows = MigrationUtils.readCsv(csvFilePath);
    int num = 0;
    Long id;
    byte[] data;
    int index, fc, ff, hc;
    try {
      psPrex = MigrationUtils.migrationConnection.prepareStatement(
          "INSERT INTO prex_imagen (id, imagen, original)\n" +
              "     VALUES (?, ?, ?)\n");
      psPiex = MigrationUtils.migrationConnection.prepareStatement(
          "  SELECT id\n" + "    FROM pregunta_en_examen\n" + "   WHERE derby_id = ?\n");
      // Each row assigns these values before they are used.
      fc = ff = hc = -1; // Variables intermedias
      for (String[] row : rows) {
        // Buscamos el ID de la pregunta en examen
        psPiex.setLong(1, Long.parseLong(row[0]));
        id = MigrationUtils.queryLong(psPiex);
        if( id == null ) {
          continue;
        }
        // The image row takes the pregunta_en_examen id as its own key. Rows with no matching
        // question are skipped.
        psPrex.setLong(1, id);
        // Obtenemos los datos correspondientes a la imagen
        index = MigrationUtils.lastIndexOfNth(row[1], ".", 2);
        fields = new String[2];
        fields[0] = row[1].substring(0, index);
        fc = Integer.parseInt(row[1].substring(index + 1).split("\\.")[0]);
        ff = Integer.parseInt(row[1].substring(index + 1).split("\\.")[1].replace("/", ""));
        hc = Integer.parseInt(row[2].substring(index + 1).split("\\.")[1].replace("/", ""));
        // This ends the whole import, not just this row, so later rows are never imported.
        if( ff == -1 && hc == -1 ) {
          // Sin datos de ninguna de las dos imágenes se detiene la importación
          break;
        }
        // Guardamos la información de la imagen de la pregunta
        if (ff != -1) {
          data = FileMisc.readDataFromBinaryFile(fields[0], fc, ff);
          psPrex.setBytes(2, data);
        }
        // Guardamos la información de la imagen original
        if (hc == -1) {
          // Guardamos la misma
          data = FileMisc.readDataFromBinaryFile(fields[0], fc, ff);
          psPrex.setBytes(3, data);
        } else {
          // fc now takes row[2]'s offset. The question image was already read with row[1]'s
          // offset.
          fc = Integer.parseInt(row[2].substring(index + 1).split("\\.")[0]);
          data = FileMisc.readDataFromBinaryFile(fields[0], fc, hc);
          psPrex.setBytes(3, data);
          if( ff == -1 ) {
            // Reutilizamos la imagen original como imagen de la pregunta
            psPrex.setBytes(2, data);
          }
        }
        num++;
        psPrex.execute();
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
      if (psPiex != null && !psPiex.isClosed()) {
        psPiex.close();
      }
      if (psPrex != null && !psPrex.isClosed()) {
        psPrex.close();
      }
    }
    return num;
  }
}
