/*
 * Creates examen rows from a CSV of exams and links each to its curso through the tarea it belongs
 * to. examen first gains derby_id and derby_tarea_id columns, and ExamModelImporter and
 * FormulaImporter later find an exam through derby_id. For each row, two lookups keyed by the
 * tarea derby id in column 3 fetch the curso id and the tarea description, and then one INSERT
 * runs. Commit and rollback happen here only in test mode.
 */
package app.migration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/** ExamImporter
 */

public class ExamImporter
{
	public ExamImporter()
	{
	}

	public int importExams(final String csvFilePath) throws java.io.IOException, java.sql.SQLException, com.opencsv.exceptions.CsvException
	{
		PreparedStatement pStmt = null;
		PreparedStatement pStmtGetCursoIdFromDerbyId = null;
		PreparedStatement pStmtGetExamenIdFromDerbyId = null;
		PreparedStatement pStmtGetDescripcionFromId = null;
		java.sql.Statement sStmt = null;

		List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
		int importedRecordCount = 0;
		int skippedRecordCount = 0;

		// 0.id,1.estado,2.fecha,3.tarea_id

		try
		{
			sStmt = DbMigrationCallback.migrationConnection.createStatement();
			// IF NOT EXISTS lets this step run again on a table that already has the columns.
			sStmt.executeUpdate(
			    """
				 ALTER TABLE examen
				  ADD COLUMN IF NOT EXISTS derby_id bigint,
				  ADD COLUMN IF NOT EXISTS derby_tarea_id bigint
				""");

			pStmt = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				     INSERT INTO examen (descripcion, estado, fecha, curso_id, derby_tarea_id, derby_id)
				     VALUES (?, ?, ?, ?, ?, ?)
				""");

			// Joins tarea to curso through their stored derby ids, so both tables must already
			// carry those ids for any exam to be imported.
			pStmtGetCursoIdFromDerbyId = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				    SELECT c.id
				      FROM curso c
				INNER JOIN tarea t
				        ON t.derby_curso_id = c.derby_id
				     WHERE t.derby_id = ?
				""");

			pStmtGetExamenIdFromDerbyId = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				  SELECT e.examen_id
				    FROM examen e
				   WHERE e.derby_id = ?
				""");

			pStmtGetDescripcionFromId = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				  SELECT t.descripcion
				    FROM tarea t
				   WHERE t.derby_id = ?
				""");

			for (String[] row : csv)
			{
				pStmtGetCursoIdFromDerbyId.setLong(1, Long.parseLong(row[3]));
				Long cursoId = DbMigrationCallback.queryLong(pStmtGetCursoIdFromDerbyId);

				// Rows whose tarea has no matching curso are dropped and not counted.
				if (cursoId == null)
				{
					continue;
				}

				pStmt.setLong(4, cursoId);

				pStmtGetDescripcionFromId.setLong(1, Long.parseLong(row[3]));
				String descripcion = DbMigrationCallback.queryString(pStmtGetDescripcionFromId);

				// With no tarea description, the exam gets an empty string rather than null.
				if (descripcion != null)
				{
					pStmt.setString(1, descripcion);
				}
				else
				{
					pStmt.setString(1, "");
				}
				// estado and fecha go in as text exactly as they appear in the CSV; derby_tarea_id
				// and derby_id are also sent as strings, from columns 3 and 0.
				pStmt.setString(2, row[1]);
				pStmt.setString(3, row[2]);
				pStmt.setString(5, row[3]);
				pStmt.setString(6, row[0]);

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
			// Each statement is closed here even after a FlywayException was thrown.
			if (pStmtGetDescripcionFromId != null)
			{
				if (!pStmtGetDescripcionFromId.isClosed())
				{
					pStmtGetDescripcionFromId.close();
				}
			}

			if (pStmtGetCursoIdFromDerbyId != null)
			{
				if (!pStmtGetCursoIdFromDerbyId.isClosed())
				{
					pStmtGetCursoIdFromDerbyId.close();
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
