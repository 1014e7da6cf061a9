/*
 * Adds a derby_id column to centro, then inserts one centro row per CSV row holding the code, the
 * name and the legacy id from column 0. The code is cut to the length MiscComponent reports for
 * Center.codigo. A code that already exists, or is empty, gets the first free numeric suffix so
 * that each stored code stays distinct. Test mode controls commit and rollback, and SQL errors
 * become a FlywayException.
 */
package app.migration;

import com.midanix.components.misc.MiscComponent;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import app.exam.Center;

public class CenterImporter {

  public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement insertStatement = null;
    PreparedStatement countStatement = null;
    Statement alterStatement = null;

    final List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

    int result = 0;
    final int textLength = MiscComponent.getTextLength(Center.class, "codigo");

    try {
      alterStatement = DbMigrationCallback.migrationConnection.createStatement();
      // The ALTER has no IF NOT EXISTS, so this import expects centro without a derby_id column.
      alterStatement.executeUpdate(" ALTER TABLE centro\n" + "  ADD COLUMN derby_id bigint\n");
      insertStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("     INSERT INTO centro (codigo, nombre, derby_id)\n" + "     VALUES (?, ?, ?)\n");
      countStatement = DbMigrationCallback.migrationConnection.prepareStatement("  SELECT count(codigo)\n" + "  FROM centro\n" + " WHERE codigo = ?\n");

      for (final String[] csvLine : rawCsv) {
        // With a text length of 5, the code "ABCDEFG" is stored as "ABCDE". The uniqueness check
        // below uses the truncated value.
        final String codigo = csvLine[1].length() > textLength ? csvLine[1].substring(0, textLength) : csvLine[1];
        insertStatement.setString(1, codigo);
        insertStatement.setString(2, csvLine[2]);
        insertStatement.setLong(3, Long.parseLong(csvLine[0]));
        // Every CSV row is counted, because none is skipped.
        result++;
        countStatement.setString(1, codigo);
        // Suffixes start at 0: if "X" and "X0" exist, "X1" is inserted. An empty code becomes "0",
        // or the next free number if "0" is taken.
        if (DbMigrationCallback.queryExists(countStatement) || "".equals(codigo) || codigo == null) {
          int index = 0;
          String candidate;
          do {
            candidate = codigo + index;
            countStatement.setString(1, candidate);
            index++;
          } while (DbMigrationCallback.queryExists(countStatement));
          insertStatement.setString(1, candidate);
        }
        insertStatement.execute();
      }

      if (DbMigrationCallback.testMode) {
        DbMigrationCallback.migrationConnection.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      if (DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
        DbMigrationCallback.migrationConnection.rollback();
      }
      throw new FlywayException(this.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    } finally {
      if (countStatement != null && !countStatement.isClosed()) {
        countStatement.close();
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
