/*
 * Flyway migration that uses the migration's connection to create the Derby user if it is absent,
 * grant it the TCapUser role, and then make that role its default. The three steps run in that
 * order as separate prepared statements. Each statement is closed before the next one is prepared.
 */
package app.migration2;

import java.sql.Connection;
import java.sql.PreparedStatement;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

import app.migration.DbMigrationCallback;

@Log4j2
public class CreateUserMigration extends BaseJavaMigration {

	@Override
	public void migrate(final Context context) throws Exception {
		log.info("Creando Usuario " + DbMigrationCallback.derbyUsername + " de Derby en MariaDb");
		final Connection connection = context.getConnection();
		PreparedStatement statement = connection.prepareStatement("CREATE USER IF NOT EXISTS ?\n" +
				"    IDENTIFIED BY ?\n");
		// Only the text before the first '@' is bound as the user name, so a name with no '@' is
		// used whole.
		statement.setString(1, DbMigrationCallback.derbyUsername.split("@")[0]);
		statement.setString(2, DbMigrationCallback.derbyPassword);
		statement.execute();
		if (!statement.isClosed())
			statement.close();
		statement = connection.prepareStatement("GRANT TCapUser\n" +
				"    TO ?\n");
		statement.setString(1, DbMigrationCallback.derbyUsername.split("@")[0]);
		statement.execute();
		if (!statement.isClosed())
			statement.close();
		statement = connection.prepareStatement(" SET DEFAULT ROLE TCapUser\n" +
				"    FOR ?\n");
		statement.setString(1, DbMigrationCallback.derbyUsername.split("@")[0]);
		statement.execute();
		if (!statement.isClosed())
			statement.close();
	}
}
