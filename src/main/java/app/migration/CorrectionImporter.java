package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Imports correccion rows. Each correction takes the id of the nota it belongs to as its own
 * primary key.
 */
public class CorrectionImporter {

  public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement insertStatement = null;
    PreparedStatement noteIdStatement = null;
    Statement alterStatement = null;

    List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

    int result = 0;
    int resumeFrom = 0;

    try {
      alterStatement = DbMigrationCallback.migrationConnection.createStatement();
      // resultados becomes nullable so rows can be inserted now. CorrectionResultImporter fills it
      // later and restores NOT NULL.
      alterStatement.executeUpdate(
          " ALTER TABLE correccion\n"
              + "  ADD COLUMN IF NOT EXISTS derby_id bigint,\n"
              + "  CHANGE COLUMN resultados resultados longblob NULL\n");
      insertStatement =
          DbMigrationCallback.migrationConnection.prepareStatement(
              "INSERT INTO correccion (id, aciertos, blancos, fallos, modelo, derby_id, resultados)\n"
                  + "     VALUES (?, ?, ?, ?, ?, ?, null)\n");
      noteIdStatement = DbMigrationCallback.migrationConnection.prepareStatement("  SELECT id\n" + "    FROM nota\n" + "   WHERE derby_id = ?\n");

      for (final String[] csvLine : rawCsv) {
        // Column 5 is the nota derby_id. Unmatched notes skip the row.
        noteIdStatement.setLong(1, Long.parseLong(csvLine[5]));
        Long noteId = DbMigrationCallback.queryLong(noteIdStatement);
        if (noteId != null) {
          // Because id equals the note id, a second row for the same note violates the key, and
          // the resulting SQLException aborts the import.
          insertStatement.setLong(1, noteId);
        } else {
          continue;
        }
        insertStatement.setString(2, DbMigrationCallback.trimOrZero(csvLine[1]));
        insertStatement.setString(3, DbMigrationCallback.trimOrZero(csvLine[2]));
        insertStatement.setString(4, DbMigrationCallback.trimOrZero(csvLine[3]));
        insertStatement.setString(5, csvLine[4]);
        // derby_id is what CorrectionResultImporter matches when it writes resultados.
        insertStatement.setString(6, csvLine[0]);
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
      if (noteIdStatement != null && !noteIdStatement.isClosed()) {
        noteIdStatement.close();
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
