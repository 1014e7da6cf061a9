/*
 * Adds derby_id and derby_centro_id columns to asignatura. It then inserts one subject per CSV row
 * that has a name and whose column 3 matches a centro.derby_id. Subject codes must be distinct
 * within a center, so a taken or empty code gets the first free numeric suffix starting at 1. The
 * return value is the number of rows inserted, and SQL errors roll back in test mode and become a
 * FlywayException.
 */
package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class SubjectImporter {

  public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement insertStatement = null;
    PreparedStatement countStatement = null;
    PreparedStatement centerIdStatement = null;
    Statement alterStatement = null;

    final List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

    int result = 0;

    try {
      alterStatement = DbMigrationCallback.migrationConnection.createStatement();
      // Both columns are added without IF NOT EXISTS, so asignatura must not have them yet.
      alterStatement.executeUpdate(
          " ALTER TABLE asignatura\n" + "  ADD COLUMN derby_id bigint,\n" + "  ADD COLUMN derby_centro_id bigint\n");
      insertStatement =
          DbMigrationCallback.migrationConnection.prepareStatement(
              "     INSERT INTO asignatura (codigo, nombre, centro_id, derby_id, derby_centro_id)\n"
                  + "     VALUES (?, ?, ?, ?, ?)\n");
      countStatement = DbMigrationCallback.migrationConnection.prepareStatement("  SELECT count(codigo)\n" + "  FROM asignatura\n" + " WHERE codigo = ?\n" + "   AND centro_id = ?\n");
      centerIdStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("  SELECT id\n" + "    FROM centro\n" + "   WHERE derby_id = ?\n");

      for (final String[] csvLine : rawCsv) {
        // A row with an empty name in column 2 is skipped before any lookup.
        if ("".equals(csvLine[2])) {
          // ignore
          continue;
        }
        // Column 3 is the legacy center id. It must match a centro.derby_id written by the centro
        // import, or the row is skipped.
        centerIdStatement.setLong(1, Long.parseLong(csvLine[3]));
        Long centerId = DbMigrationCallback.queryLong(centerIdStatement);
        if (centerId != null) {
          insertStatement.setLong(3, centerId);
        } else {
          // ignore
          continue;
        }
        insertStatement.setString(1, csvLine[1]);
        insertStatement.setString(2, csvLine[2]);
        // Columns 0 and 3 are kept in derby_id and derby_centro_id for lookups by legacy id.
        insertStatement.setString(4, csvLine[0]);
        insertStatement.setString(5, csvLine[3]);
        result++;
        // The check is per center, so the same code may appear in different centers without a
        // suffix.
        countStatement.setString(1, csvLine[1]);
        countStatement.setLong(2, centerId);
        if (DbMigrationCallback.queryExists(countStatement) || "".equals(csvLine[1]) || csvLine[1] == null) {
          // append the first numeric suffix that is not taken yet
          int index = 1;
          do {
            countStatement.setString(1, csvLine[1] + (index++));
          } while (DbMigrationCallback.queryExists(countStatement));
          // If "MAT" and "MAT1" exist in the center, the loop tests "MAT1" (taken) and then "MAT2"
          // (free). It exits with index 3, so --index gives "MAT2".
          insertStatement.setString(1, csvLine[1] + (--index));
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
      if (centerIdStatement != null && !centerIdStatement.isClosed()) {
        centerIdStatement.close();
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
