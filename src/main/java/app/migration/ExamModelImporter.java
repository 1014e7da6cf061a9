/*
 * Creates modelo_de_examen rows from a CSV of exam models and attaches each to the examen that
 * ExamImporter stored with the matching derby_id. The table first gains a derby_id column, and
 * configuracion becomes a nullable longblob, because every row inserted here writes null into
 * configuracion. Rows whose exam is not found are skipped, and the method returns how many rows it
 * inserted.
 */
package app.migration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/** ExamModelImporter
 */

public class ExamModelImporter
{
	public ExamModelImporter()
	{

	}

	public int importExamModels(final String csvFilePath) throws java.io.IOException, java.sql.SQLException, com.opencsv.exceptions.CsvException
	{
		PreparedStatement pStmt = null;
		PreparedStatement pStmtGetExamenIdFromDerbyId = null;
		java.sql.Statement sStmt = null;

		List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
		int importedRecordCount = 0;
		int skippedRecordCount = 0;

		// 0.codigo,1.examen_id,2.id

		try
		{
			sStmt = DbMigrationCallback.migrationConnection.createStatement();
			sStmt.executeUpdate(
			    """
				 ALTER TABLE modelo_de_examen
				  ADD COLUMN IF NOT EXISTS derby_id bigint,
				  CHANGE COLUMN configuracion configuracion longblob NULL
				""");

			pStmt = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				     INSERT INTO modelo_de_examen (codigo, configuracion, examen_id, derby_id)
				     VALUES (?, null, ?, ?)
				""");

			pStmtGetExamenIdFromDerbyId = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				  SELECT id
				    FROM examen
				   WHERE derby_id = ?
				""");

			for (String[] row : csv)
			{
				// Column 1 holds the exam's derby id, column 0 the codigo and column 2 the model's
				// own derby id.
				pStmtGetExamenIdFromDerbyId.setLong(1, Long.parseLong(row[1]));
				Long examenId = DbMigrationCallback.queryLong(pStmtGetExamenIdFromDerbyId);

				// Models of exams that were not imported are dropped, so ExamImporter has to run
				// first.
				if (examenId == null)
				{
					continue;
				}

				pStmt.setLong(2, examenId);
				pStmt.setString(1, row[0]);
				pStmt.setString(3, row[2]);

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
			// Statements are closed here on both success and failure.
			if (pStmtGetExamenIdFromDerbyId != null)
			{
				if (!pStmtGetExamenIdFromDerbyId.isClosed())
				{
					pStmtGetExamenIdFromDerbyId.close();
				}
			}

			if (pStmt != null)
			{
				if (!pStmt.isClosed())
				{
					pStmt.close();
				}
			}

			if (sStmt != null)
			{
				if (!sStmt.isClosed())
				{
					sStmt.close();
				}
			}
		}

		return importedRecordCount;
	}
}
