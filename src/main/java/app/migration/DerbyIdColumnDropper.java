/*
 * Removes the temporary derby_* id columns from each migrated table and drops the staging table
 * tarea, all in one call. The import steps resolve old ids through these columns and through
 * tarea, so this must run after all of them; once the columns are gone, those lookups would fail.
 * On success it returns true. Any SQL error is printed, rolled back in test mode and rethrown as
 * FlywayException.
 */
package app.migration;

import static app.migration.DbMigrationCallback.migrationConnection;
import static app.migration.DbMigrationCallback.testMode;

import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.api.FlywayException;

/**
 * Eliminar las columnas con IDs de Derby.
 */
public class DerbyIdColumnDropper {

    public boolean dropDerbyIds() throws SQLException {
        Statement stmt = null;
        try {
            // Statements run one by one on a single Statement. None of them uses IF EXISTS, so a
            // second run, or a table that never got its derby column, fails at that ALTER and the
            // later tables keep their columns.
            stmt = migrationConnection.createStatement();
            // alumno
            stmt.executeUpdate("ALTER TABLE alumno\n"
                    + "    DROP COLUMN derby_id\n");
            // alumno_curso
            stmt.executeUpdate("ALTER TABLE alumno_curso\n"
                    + "    DROP COLUMN derby_id\n");
            // asignatura
            stmt.executeUpdate("ALTER TABLE asignatura\n"
                    + "    DROP COLUMN derby_id,\n"
                    + "    DROP COLUMN derby_centro_id\n");
            // centro
            stmt.executeUpdate("ALTER TABLE centro\n"
                    + "    DROP COLUMN derby_id\n");
            // curso
            stmt.executeUpdate("ALTER TABLE curso\n"
                    + "    DROP COLUMN derby_id\n");
            // examen
            stmt.executeUpdate("ALTER TABLE examen\n"
                    + "    DROP COLUMN derby_id,\n"
                    + "    DROP COLUMN derby_tarea_id\n");
            // formula
            stmt.executeUpdate("ALTER TABLE formula\n"
                    + "    DROP COLUMN derby_id,\n"
                    + "    DROP COLUMN derby_examen_id\n");
            // nota
            stmt.executeUpdate("ALTER TABLE nota\n"
                    + "    DROP COLUMN derby_id,\n"
                    + "    DROP COLUMN derby_alumno_asignatura_id,\n"
                    + "    DROP COLUMN derby_tarea_id\n");
            // correccion
            stmt.executeUpdate("ALTER TABLE correccion\n"
                    + "    DROP COLUMN derby_id\n");
            // corregir_error
            stmt.executeUpdate("ALTER TABLE corregir_error\n"
                    + "    DROP COLUMN derby_id\n");
            // tema
            stmt.executeUpdate("ALTER TABLE tema\n"
                    + "    DROP COLUMN derby_id\n");
            // pregunta
            stmt.executeUpdate("ALTER TABLE pregunta\n"
                    + "    DROP COLUMN derby_id\n");
            // respuesta
            stmt.executeUpdate("ALTER TABLE respuesta\n"
                    + "    DROP COLUMN derby_id\n");
            // pregunta_en_examen
            stmt.executeUpdate("ALTER TABLE pregunta_en_examen\n"
                    + "    DROP COLUMN derby_id\n");
            // respuesta_en_examen
            stmt.executeUpdate("ALTER TABLE respuesta_en_examen\n"
                    + "    DROP COLUMN derby_id\n");
            // modelo_de_examen
            stmt.executeUpdate("ALTER TABLE modelo_de_examen\n"
                    + "    DROP COLUMN derby_id\n");
            // tarea
            stmt.executeUpdate("DROP TABLE tarea\n");

            // Only test mode commits here; outside it, this method issues no commit.
            if (testMode) {
                migrationConnection.commit();
            }
            // The result is always true; failures surface as exceptions instead.
            return true;

        } catch (SQLException exc) {
            exc.printStackTrace();
            if (testMode && migrationConnection != null) {
                migrationConnection.rollback();
            }
            // FlywayException is unchecked, so it needs no throws clause. Its message carries the
            // class name and the driver's text.
            throw new FlywayException(this.getClass().getSimpleName() + ": " + exc.getLocalizedMessage());
        } finally {
            if (stmt != null && !stmt.isClosed()) {
                stmt.close();
            }
        }
    }
}
