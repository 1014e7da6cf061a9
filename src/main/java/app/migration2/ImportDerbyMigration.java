/*
 * Flyway migration that logs a message and passes its own connection to a new DbMigrationCallback
 * built with false, whose exportAndImportAll does all of the migration's work.
 */
package app.migration2;

import java.sql.Connection;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

import app.migration.DbMigrationCallback;

@Log4j2
public class ImportDerbyMigration extends BaseJavaMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		log.info("Importando Derby");

		final Connection connection = context.getConnection();
		new DbMigrationCallback(false).exportAndImportAll(connection);
	}
}
