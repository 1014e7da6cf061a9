/*
 * Flyway Java migration whose only action is an info log line; it runs no statements on the
 * connection.
 */
package app.migration2;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

@Log4j2
public class BackupMigration extends BaseJavaMigration {
@Override
	public void migrate(final Context context) throws Exception {
		log.info("Realizando Respaldo inicial");
	}
}
