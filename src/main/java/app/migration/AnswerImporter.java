/*
 * Copies answer rows from a CSV export into respuesta and links each one to the pregunta row whose
 * derby_id matches the exported question id. A derby_id column is first added to respuesta and
 * then filled with each answer's source id, so later steps can resolve old answer ids. Rows whose
 * question is not found are skipped without notice, and the return value counts only inserted
 * rows. SQL failures are printed, rolled back in test mode and rethrown as FlywayException.
 */
package app.migration;

import static app.migration.DbMigrationCallback.migrationConnection;
import static app.migration.DbMigrationCallback.queryLong;
import static app.migration.DbMigrationCallback.testMode;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Importar la tabla de respuestas.
 */
public class AnswerImporter {

    public int importAnswers(final String csvFilePath) throws IOException, SQLException, CsvException {
        PreparedStatement stmtInsert = null, stmtSelect = null;
        Statement stmtAlter = null;
        // The CSV is read before the try block, so an IOException or CsvException escapes directly
        // and no statement is opened.
        List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
        int numReg = 0, numRegFaltan = 0;
        try {
            stmtAlter = migrationConnection.createStatement();
            // IF NOT EXISTS lets a rerun pass this step when the column is already there.
            stmtAlter.executeUpdate(" ALTER TABLE respuesta\n" //
                    + "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

            stmtInsert = migrationConnection.prepareStatement("     INSERT INTO respuesta (es_correcta, orden, texto,\n" //
                    + "          es_latex, pregunta_id, derby_id)\n" //
                    + "     VALUES (?, ?, ?, ?, ?, ?)\n");
            stmtSelect = migrationConnection.prepareStatement("  SELECT id\n" //
                    + "    FROM pregunta\n" //
                    + "   WHERE derby_id = ?\n");
            // Expected columns are old question id, es_correcta, orden, texto, es_latex and old
            // answer id. All but the first are bound as strings and converted by the database.
            for (String[] vals : csv) {
                stmtSelect.setLong(1, Long.parseLong(vals[0]));
                Long preguntaId = queryLong(stmtSelect);
                // A null from queryLong means no migrated question carries that derby_id, so the
                // answer is dropped and not counted.
                if (preguntaId == null) {
                    continue;
                }
                stmtInsert.setLong(5, preguntaId);
                stmtInsert.setString(1, vals[1]);
                stmtInsert.setString(2, vals[2]);
                stmtInsert.setString(3, vals[3]);
                stmtInsert.setString(4, vals[4]);
                stmtInsert.setString(6, vals[5]);
                numReg++;
                stmtInsert.execute();
            }

            // Commit and rollback happen here only in test mode; otherwise this method issues
            // neither.
            if (testMode) {
                migrationConnection.commit();
            }
            return numReg;

        } catch (SQLException exc) {
            exc.printStackTrace();
            if (testMode && migrationConnection != null) {
                migrationConnection.rollback();
            }
            throw new FlywayException(this.getClass().getSimpleName() + ": " + exc.getLocalizedMessage());
        } finally {
            if (stmtSelect != null && !stmtSelect.isClosed()) {
                stmtSelect.close();
            }
            if (stmtInsert != null && !stmtInsert.isClosed()) {
                stmtInsert.close();
            }
            if (stmtAlter != null && !stmtAlter.isClosed()) {
                stmtAlter.close();
            }
        }
    }

}
