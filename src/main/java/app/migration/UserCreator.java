/*
 * Inserts the administrator row into usuario, taking its code, email and display name from the
 * migrated Derby user name and the exam configuration. The SQL sets es_admin to 'T', and the user
 * is recorded as created by itself.
 */
package app.migration;

import static app.migration.DbMigrationCallback.migrationConnection;
import static app.migration.DbMigrationCallback.testMode;

import app.exam2.ExamConfig;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.flywaydb.core.api.FlywayException;

/**
 * Crear el usuario administrador.
 */
public class UserCreator {

    public int createUser() throws SQLException {
        PreparedStatement stmtInsert = null;
        int numReg = 2;
        try {
            // The configured teacher name is used when present; otherwise the part of
            // derbyUsername before the first '@' is used. A name without '@' is used whole, since
            // split then returns the full string.
            String teacher = ExamConfig.getInstance().getTeacher() == null ? DbMigrationCallback.derbyUsername.split("@")[0] : ExamConfig.getInstance().getTeacher();
            stmtInsert = migrationConnection.prepareStatement("     INSERT INTO usuario (codigo, email, nombre, es_admin, creado_por)\n"
                    + "     VALUES (?, ?, ?, 'T', ?)\n");

            stmtInsert.setString(1, DbMigrationCallback.derbyUsername.split("@")[0]);
            stmtInsert.setString(2, DbMigrationCallback.derbyUsername);
            stmtInsert.setString(3, teacher);
            // creado_por gets the same code as codigo, so the admin appears as its own creator.
            stmtInsert.setString(4, DbMigrationCallback.derbyUsername.split("@")[0]);
            stmtInsert.execute();

            if (testMode) {
                migrationConnection.commit();
            }
            // Returns the fixed value 2 set above, not a count of inserted rows.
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
        }
    }
}
