/*
 * Fills etiqueta with the tag names found in column 0 of a CSV. Each non-empty name is inserted
 * only when DbMigrationCallback.queryExists finds no row with that name. The check runs on the
 * same connection as the inserts, so a name repeated in the CSV sees its own earlier insert: rows
 * A, A and an empty name give one insert and a return value of 1. Commit and rollback happen here
 * only in test mode.
 */
package app.migration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * TagImporter
 */

public class TagImporter
{
	public TagImporter()
	{
	}

	public int importTags(final String csvFilePath) throws java.io.IOException, java.sql.SQLException, com.opencsv.exceptions.CsvException
	{
		PreparedStatement pInsert = null;
		PreparedStatement pExists = null;
		List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
		int importedRecordCount = 0;
		int skippedRecordCount = 0;

		try
		{
			pInsert = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				     INSERT INTO etiqueta (nombre)
				     VALUES (?)
				""");

			pExists = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				  SELECT count(nombre)
				    FROM etiqueta
				   WHERE nombre = ?
				""");

			for (String[] row : csv)
			{
				pExists.setString(1, row[0]);

				if (!DbMigrationCallback.queryExists(pExists))
				{
					// Empty names are skipped and not counted.
					if (!"".equals(row[0]))
					{
						pInsert.setString(1, row[0]);
						importedRecordCount++;
						pInsert.execute();
					}
				}
			}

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
			if (pInsert != null)
			{
				if (!pInsert.isClosed())
				{
					pInsert.close();
				}
			}
		}

		return importedRecordCount;
	}
}
