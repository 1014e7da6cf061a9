/*
 * Loads tasks from a CSV into a staging table, tarea, that keeps each task's source id, its
 * description and its still unresolved source course id. CREATE OR REPLACE discards any earlier
 * tarea, so a rerun starts from an empty table. DerbyIdColumnDropper drops this table at the end
 * of the migration.
 */
package app.migration;

import static app.migration.DbMigrationCallback.migrationConnection;
import static app.migration.DbMigrationCallback.testMode;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Importar Tareas.
 */
public class TaskImporter {

    public int importTasks(final String csvFilePath) throws IOException, SQLException, CsvException {
        PreparedStatement stmtInsert = null;
        Statement stmtCreate = null;
        List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
        int numReg = 0, numRegFaltan = 0;
        try {
            stmtCreate = migrationConnection.createStatement();
            // derby_id is the primary key, so a duplicate idTarea in the CSV raises SQLException,
            // which is rethrown as FlywayException.
            stmtCreate.executeUpdate("     CREATE OR REPLACE TABLE tarea (\n"
                    + "     derby_id bigint primary key,\n"
                    + "     descripcion varchar(100),\n"
                    + "     derby_curso_id bigint)\n");

            stmtInsert = migrationConnection.prepareStatement("     INSERT INTO tarea (derby_id, descripcion, derby_curso_id)\n"
                    + "     VALUES (?, ?, ?)\n");

            // idTarea;Descripcion;Asignatura
            for (String[] vals : csv) {
                // All three columns are bound as strings, which leaves the conversion of the two
                // ids to bigint to the database.
                stmtInsert.setString(1, vals[0]);
                stmtInsert.setString(2, vals[1]);
                stmtInsert.setString(3, vals[2]);
                // No row is skipped, so on success the count equals the number of CSV rows.
                numReg++;
                stmtInsert.execute();
            }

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
            if (stmtInsert != null && !stmtInsert.isClosed()) {
                stmtInsert.close();
            }
            if (stmtCreate != null && !stmtCreate.isClosed()) {
                stmtCreate.close();
            }
        }
    }
}
