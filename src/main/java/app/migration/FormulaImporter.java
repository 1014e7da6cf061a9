/*
 * Creates one formula row per imported exam from a CSV of grading formulas. formula first gains
 * derby_examen_id and derby_id columns. The exam derby id in column 9 of each row is then looked
 * up in examen.derby_id, which ExamImporter fills, and rows whose exam is missing are skipped. The
 * resolved examen id becomes the formula's own id, so formula and examen share key values. Commit
 * and rollback happen here only in test mode.
 */
package app.migration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/** FormulaImporter
 */

public class FormulaImporter
{
	public FormulaImporter()
	{
	}

	public int importFormulas(final String csvFilePath) throws java.io.IOException, java.sql.SQLException, com.opencsv.exceptions.CsvException
	{
		PreparedStatement pStmt = null;
		PreparedStatement pStmtGetExamenIdFromId = null;
		java.sql.Statement sStmt = null;

		List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
		int importedRecordCount = 0;
		int skippedRecordCount = 0;

		try
		{
			sStmt = DbMigrationCallback.migrationConnection.createStatement();
			sStmt.executeUpdate(
			    """
				 ALTER TABLE formula
				  ADD COLUMN IF NOT EXISTS derby_examen_id bigint,
				  ADD COLUMN IF NOT EXISTS derby_id bigint
				""");

			pStmt = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				     INSERT INTO formula (id, basicas, tipo_criterio,
				        formula, tipo_invalidado, min_respuestas,
				        nota_maxima, nota_maxima_suspenso,
				        nota_minima, tipo_parametro,
				        pen_blanco, pen_fallo,
				        peso_blanco, peso_fallo,
				        total_preguntas,
				        derby_examen_id, derby_id)
				     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
				""");

			pStmtGetExamenIdFromId = DbMigrationCallback.migrationConnection.prepareStatement(
			    """
				  SELECT e.id
				    FROM examen e
				   WHERE e.derby_id = ?
				""");

			for (String[] row : csv)
			{
				// Column 9 is the exam's derby id; column 0 is the formula's own derby id and ends
				// up in derby_id.
				pStmtGetExamenIdFromId.setLong(1, Long.parseLong(row[9]));
				Long examenId = DbMigrationCallback.queryLong(pStmtGetExamenIdFromId);

				if (examenId == null)
				{
					continue;
				}

				// The formula id is the examen id, not a new key; CSV column 1 is never read.
				pStmt.setLong(1, examenId);
				// The numeric fields go through DbMigrationCallback.trimOrZero, while
				// tipo_criterio, formula, tipo_invalidado and tipo_parametro (columns 2, 3, 4 and
				// 6) go in unchanged.
				pStmt.setString(2, DbMigrationCallback.trimOrZero(row[10]));
				pStmt.setString(3, row[2]);
				pStmt.setString(4, row[3]);
				pStmt.setString(5, row[4]);
				pStmt.setString(6, DbMigrationCallback.trimOrZero(row[5]));
				// CSV order differs from INSERT order: columns 12, 13 and 14 feed nota_maxima,
				// nota_maxima_suspenso and nota_minima, and columns 15, 16 and 11 feed
				// peso_blanco, peso_fallo and total_preguntas.
				pStmt.setString(7, DbMigrationCallback.trimOrZero(row[12]));
				pStmt.setString(8, DbMigrationCallback.trimOrZero(row[13]));
				pStmt.setString(9, DbMigrationCallback.trimOrZero(row[14]));
				pStmt.setString(10, row[6]);
				pStmt.setString(11, DbMigrationCallback.trimOrZero(row[7]));
				pStmt.setString(12, DbMigrationCallback.trimOrZero(row[8]));
				pStmt.setString(13, DbMigrationCallback.trimOrZero(row[15]));
				pStmt.setString(14, DbMigrationCallback.trimOrZero(row[16]));
				pStmt.setString(15, DbMigrationCallback.trimOrZero(row[11]));
				pStmt.setString(16, row[9]);
				pStmt.setString(17, row[0]);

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
			if (pStmtGetExamenIdFromId != null)
			{
				if (!pStmtGetExamenIdFromId.isClosed())
				{
					pStmtGetExamenIdFromId.close();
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
