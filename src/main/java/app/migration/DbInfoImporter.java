/*
 * Copies licence and counter settings from a CSV export into the dbinfo table, or seeds that table
 * with one default row. importDbInfo reads the CSV through DbMigrationCallback.readCsv and runs
 * one UPDATE per row on the shared migration connection, while insertDefaultDbInfo runs a single
 * fixed INSERT. Both methods commit or roll back only when DbMigrationCallback.testMode is set,
 * and both turn an SQLException into a FlywayException carrying the class name and message.
 */
package app.migration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/** DbInfoImporter
 */

public class DbInfoImporter
{
	public DbInfoImporter()
	{
	}

	/**
	 * Returns the number of CSV rows applied. The UPDATE has no WHERE clause, so each row rewrites
	 * every dbinfo row and the last CSV row is what remains: with two rows the table ends with the
	 * second row's values and the method returns 2. On an empty dbinfo table nothing changes, yet
	 * the count still grows.
	 */
	public int importDbInfo(final String csvFilePath) throws java.io.IOException, java.sql.SQLException, com.opencsv.exceptions.CsvException
	{
		PreparedStatement pStmt = null;
		List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
		int importedRecordCount = 0;

		// 0.data_version,1.license_id,2.license_type,3.con_key,4.last_conn_user,5.last_conn_time,
		// 6.olc,7.is_statistics,8.centros,9.asignaturas,10.alumnos,11.examenes,12.preguntas,13.correcciones

		try
		{
			// Parameter 1 is db_version; parameters 2 to 15 take CSV columns 0 to 13 in order.
			pStmt = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				     UPDATE dbinfo SET db_version = ?, data_version = ?, license_id = ?, license_type = ?, con_key = ?,
				       last_conn_user = ?, last_conn_time = ?, olc = ?, is_statistics = ?, centros = ?, asignaturas = ?,
				       alumnos = ?, examenes = ?, preguntas = ?, correcciones = ?
				""");

			for (String[] row : csv)
			{
				pStmt.setString(1, "1.0.0");
				// An empty or non-numeric field makes these parses throw NumberFormatException,
				// which the catch below does not handle, so no test-mode rollback runs for it.
				pStmt.setInt(2, Integer.parseInt(row[0]));
				pStmt.setString(3, row[1]);
				pStmt.setString(4, row[2]);
				pStmt.setLong(5, Long.parseLong(row[3]));
				pStmt.setString(6, row[4]);
				pStmt.setLong(7, Long.parseLong(row[5]));
				pStmt.setLong(8, Long.parseLong(row[6]));
				pStmt.setString(9, row[7]);
				pStmt.setInt(10, Integer.parseInt(row[8]));
				pStmt.setInt(11, Integer.parseInt(row[9]));
				pStmt.setInt(12, Integer.parseInt(row[10]));
				pStmt.setInt(13, Integer.parseInt(row[11]));
				pStmt.setInt(14, Integer.parseInt(row[12]));
				pStmt.setInt(15, Integer.parseInt(row[13]));

				importedRecordCount++;
				pStmt.execute();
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
			// Runs after both success and the thrown FlywayException, so the statement is closed
			// either way.
			if (pStmt != null)
			{
				if (!pStmt.isClosed())
				{
					pStmt.close();
				}
			}
		}

		return importedRecordCount;
	}

	/**
	 * Returns 1 for the single inserted row; a failure throws instead. Licence and connection
	 * fields start null, olc 0, and the six counters from centros to correcciones start at 99999.
	 */
	public int insertDefaultDbInfo() throws SQLException
	{
		PreparedStatement pStmt = null;
		int importedRecordCount = 1;

		try
		{
			pStmt = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				     INSERT INTO dbinfo (db_version, data_version, license_id, license_type, con_key, last_conn_user,
				       last_conn_time, olc, is_statistics, centros, asignaturas, alumnos, examenes, preguntas,
				       correcciones)
				     VALUES ("1.0.0", 0, null, "b", null, null, null, 0, "T", 99999, 99999, 99999, 99999, 99999, 99999)
				""");


			pStmt.execute();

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
			if (pStmt != null)
			{
				if (!pStmt.isClosed())
				{
					pStmt.close();
				}
			}
		}

		return importedRecordCount;
	}
}
