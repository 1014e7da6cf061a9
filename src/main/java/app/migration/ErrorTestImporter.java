/*
 * Fills corregir_error.test with bytes read from files. Column 1 of each CSV row names a file,
 * offset and length, and column 0 picks the row by derby_id. Rows with a non-numeric id or a
 * length of -1 are skipped. The return value counts the rows updated, and SQL errors roll back in
 * test mode and become a FlywayException.
 */
package app.migration;

import com.midanix.base.tool.FileMisc;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class ErrorTestImporter {

  public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement unusedStatement = null;
    PreparedStatement updateStatement = null;

    List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

    int result = 0;
    int resumeFrom = 0;

    try {
      updateStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("UPDATE corregir_error SET test = ?\n" + "     WHERE derby_id = ?\n");
      int i = 0;
      int j = -1;
      byte[] aux = null;

      for (final String[] csvLine : rawCsv) {
        try {
          // A non-numeric column 0 skips the row.
          updateStatement.setLong(2, Long.parseLong(csvLine[0]));
        } catch (NumberFormatException e) {
          continue;
        }
        // the second column has the form <file>.<offset>.<length>
        j = DbMigrationCallback.lastIndexOfNth(csvLine[1], ".", 2);
        // j is the dot before the offset. In "f.dat.0.10" the file is "f.dat", the offset 0 and
        // the length 10.
        String fname = csvLine[1].substring(0, j);
        final int offset = Integer.parseInt(csvLine[1].substring(j + 1).split("\\.")[0]);
        i = Integer.parseInt(csvLine[1].substring(j + 1).split("\\.")[1].replace("/", ""));
        // A length of -1 leaves that row's test value unchanged.
        if (i == -1) {
          continue;
        }
        // The offset and byte count parsed above pick the slice of the file that is stored.
        aux = FileMisc.readDataFromBinaryFile(fname, offset, i);
        updateStatement.setBytes(1, aux);
        resumeFrom++;
        updateStatement.execute();
        aux = null;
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
      if (unusedStatement != null && !unusedStatement.isClosed()) {
        unusedStatement.close();
      }
      if (updateStatement != null && !updateStatement.isClosed()) {
        updateStatement.close();
      }
    }
    return result;
  }
}
