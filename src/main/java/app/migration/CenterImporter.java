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
      alterStatement.executeUpdate(" ALTER TABLE centro\n" + "  ADD COLUMN derby_id bigint\n");
      insertStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("     INSERT INTO centro (codigo, nombre, derby_id)\n" + "     VALUES (?, ?, ?)\n");
      countStatement = DbMigrationCallback.migrationConnection.prepareStatement("  SELECT count(codigo)\n" + "  FROM centro\n" + " WHERE codigo = ?\n");

      for (final String[] csvLine : rawCsv) {
        insertStatement.setString(1, csvLine[1].length() > textLength ? csvLine[1].substring(0, textLength) : csvLine[1]);
        insertStatement.setString(2, csvLine[2]);
        insertStatement.setLong(3, Long.parseLong(csvLine[0]));
        result++;
        countStatement.setString(1, csvLine[2]);
        if (DbMigrationCallback.queryExists(countStatement) || "".equals(csvLine[2]) || csvLine[2] == null) {
          int index = 0;
          do {
            countStatement.setString(1, csvLine[2] + index);
            countStatement.setString(1, csvLine[2]);
          } while (DbMigrationCallback.queryExists(countStatement));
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
