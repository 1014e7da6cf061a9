/*
 * Runs the Flyway schema migration against MariaDB, using the schema, location, admin credentials
 * and host taken from DatabaseAdmin, either as a normal run or as a repair. A normal run registers
 * a DbMigrationCallback so its callback steps take part in the migration, while a repair registers
 * none. The constructors do all the work, so creating an instance runs the migration; main starts
 * a normal run.
 */
package app.migration;

import app.db.DatabaseAdmin;

import com.midanix.base.services.DoFlyway;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.api.FlywayException;

public class DatabaseMigrator {

    private static final Logger logger = LogManager.getLogger(DatabaseMigrator.class);

    /**
     * Holds the callback only while runMigration runs and is reset to null after a successful run.
     */
    DbMigrationCallback database = null;

    public DatabaseMigrator() throws FlywayException {
        // Builds a second instance with repair off. That instance runs the migration, and this
        // instance's field stays null.
        new DatabaseMigrator(false);
    }

    public DatabaseMigrator(final boolean repair) throws FlywayException {
        try {
            runMigration(repair);
            this.database = null;
            return;

        } catch (final FlywayException exc) {
            throw exc;
        }
    }

    // Al actualizar un esquema (repair) no se vuelven a crear el usuario administrador, el grupo y dbinfo
    private void runMigration(final boolean repair) throws FlywayException {
        this.database = new DbMigrationCallback(false);
        // The callback is built even on repair, but DoFlyway only receives it when repair is
        // false.
        final DoFlyway flyway = new DoFlyway("org.mariadb.jdbc.Driver", "true", DatabaseAdmin.getSchema(), DatabaseAdmin.migrationLocation, DatabaseAdmin.adminUser, DatabaseAdmin.adminPassword,
                DatabaseAdmin.getHostUrl(), repair ? new DbMigrationCallback[0] : new DbMigrationCallback[] { this.database });

        try {
            flyway.migrateDb(repair);
        } catch (final Exception exc) {
            throw exc;
        }
        // Reached only if migrateDb returns without throwing.
        logger.warn(">>> Desconectando Bases de Datos");
    }

    public static void main(final String... args) throws SQLException, ClassNotFoundException {
        new DatabaseMigrator();
    }

}
