/*
 * Imports topics from a CSV into tema and attaches each one to the curso row whose derby_id equals
 * the topic's source course id. A derby_id column is added to tema and filled with the source
 * topic id, which QuestionTopicImporter later matches together with the course. Topics whose
 * course is not found are skipped and not counted. SQL errors are printed, rolled back in test
 * mode and rethrown as FlywayException.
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
 * importar temas.
 */
public class TopicImporter {

    public int importTopics(final String csvFilePath) throws IOException, SQLException, CsvException {
        PreparedStatement stmtInsert = null, stmtSelect = null;
        Statement stmtAlter = null;
        List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
        int numReg = 0, numRegFaltan = 0;
        try {
            stmtAlter = migrationConnection.createStatement();
            // IF NOT EXISTS lets the step pass when the column already exists from an earlier run.
            stmtAlter.executeUpdate(" ALTER TABLE tema\n" //
                    + "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

            stmtInsert = migrationConnection.prepareStatement("     INSERT INTO tema (capitulo, titulo, curso_id, derby_id)\n" //
                    + "     VALUES (?, ?, ?, ?)\n");
            stmtSelect = migrationConnection.prepareStatement("    SELECT c.id\n" //
                    + "      FROM curso c\n" //
                    + "     WHERE c.derby_id = ?\n");
            // "IdTema";"Capitulo";"Titulo";IdAsignatura";Asignatura
            for (String[] vals : csv) {
                // Column 3 holds the source course id. Column 4, the course name, is not used.
                stmtSelect.setLong(1, Long.parseLong(vals[3]));
                Long cursoId = queryLong(stmtSelect);
                if (cursoId == null) {
                    continue;
                }
                stmtInsert.setLong(3, cursoId);
                // Capitulo and Titulo are bound as strings, and column 0 becomes derby_id.
                stmtInsert.setString(1, vals[1]);
                stmtInsert.setString(2, vals[2]);
                stmtInsert.setString(4, vals[0]);
                numReg++;
                stmtInsert.execute();
            }

            // Only test mode commits here; otherwise this method issues no commit.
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
