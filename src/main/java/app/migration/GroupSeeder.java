/*
 * Seeds the initial group, coded GI, and places the first user in it, running the two INSERTs in
 * that order on the migration connection. The method returns 1 even though it writes two rows.
 */
package app.migration;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.flywaydb.core.api.FlywayException;

/**
 * GroupSeeder
 */

public class GroupSeeder
{
	public GroupSeeder()
	{
	}

	public int seedDefaultGroup() throws SQLException
	{
		PreparedStatement pStmtInsertGrupo = null;
		PreparedStatement pStmtInsertUsuarioGrupo = null;
		int importedRecordCount = 1;

		try
		{
			pStmtInsertGrupo = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				     INSERT INTO grupo (codigo, nombre)
				     VALUES ("GI", 'Grupo Inicial')
				""");

			pStmtInsertGrupo.execute();

			// The literal ids 1 and 1 depend on the new grupo getting id 1 and on a usuario with
			// id 1 already existing.
			pStmtInsertUsuarioGrupo = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				INSERT INTO usuario_grupo (usuario_id, grupo_id)
				     VALUES (1, 1)
				""");

			pStmtInsertUsuarioGrupo.execute();

			// Only test mode commits here, and in that mode a failure in either insert rolls back
			// the connection's open work.
			if (DbMigrationCallback.testMode)
			{
				DbMigrationCallback.migrationConnection.commit();
			}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();

			if (DbMigrationCallback.testMode)
			{
				if (DbMigrationCallback.migrationConnection != null)
				{
					DbMigrationCallback.migrationConnection.rollback();
				}
			}

			throw new FlywayException(this.getClass()
			                                 .getSimpleName() +
			                          ": " + ex.getLocalizedMessage());
		}
		finally
		{
			if (pStmtInsertGrupo != null)
			{
				if (!pStmtInsertGrupo.isClosed())
				{
					pStmtInsertGrupo.close();
				}
			}

			if (pStmtInsertUsuarioGrupo != null)
			{
				if (!pStmtInsertUsuarioGrupo.isClosed())
				{
					pStmtInsertUsuarioGrupo.close();
				}
			}
		}

		return importedRecordCount;
	}
}
