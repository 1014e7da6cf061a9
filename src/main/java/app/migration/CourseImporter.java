/*
 * Adds derby_id to curso if it is missing, then inserts one curso row per CSV row whose column 3
 * matches an asignatura.derby_id. Rows with no matching subject are skipped. Each course gets
 * grupo_id 1, a code cut to the length MiscComponent reports for Course.codigo, and its legacy id
 * from column 0 in derby_id. The return value is the number of rows inserted, and SQL errors roll
 * back in test mode and become a FlywayException.
 */
package app.migration;

import com.midanix.components.misc.MiscComponent;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

import app.exam.Course;

public class CourseImporter {

	public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
		PreparedStatement insertStatement = null;
		PreparedStatement subjectIdStatement = null;
		Statement alterStatement = null;

		final List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

		int result = 0;
		final int textLength = MiscComponent.getTextLength(Course.class, "codigo");

		try {
			alterStatement = DbMigrationCallback.migrationConnection.createStatement();
			// IF NOT EXISTS lets this ALTER pass when derby_id is already present, unlike the
			// centro and asignatura imports.
			alterStatement.executeUpdate(" ALTER TABLE curso\n" + "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");
			insertStatement = DbMigrationCallback.migrationConnection
					.prepareStatement("     INSERT INTO curso (codigo, cuatrimestre, asignatura_id, grupo_id, derby_id)\n"
							+ "     VALUES (?, ?, ?, 1, ?)\n");
			subjectIdStatement = DbMigrationCallback.migrationConnection
					.prepareStatement("  SELECT id\n" + "    FROM asignatura\n" + "   WHERE derby_id = ?\n");

			for (final String[] csvLine : rawCsv) {
				// Column 3 must be numeric, because a NumberFormatException is not caught and ends
				// the import.
				subjectIdStatement.setLong(1, Long.parseLong(csvLine[3]));
				final Long subjectId = DbMigrationCallback.queryLong(subjectIdStatement);
				if (subjectId != null) {
					insertStatement.setLong(3, subjectId);
				} else {
					// ignore
					continue;
				}
				// With a text length of 4, the code "ABCDE" is stored as "ABCD". No uniqueness
				// check is made.
				insertStatement.setString(1, csvLine[1].length() > textLength ? csvLine[1].substring(0, textLength)
						: csvLine[1]);
				insertStatement.setString(2, csvLine[2]);
				insertStatement.setLong(4, Long.parseLong(csvLine[0]));
				// The counter only counts rows that reached the insert, not skipped ones.
				result++;
				insertStatement.execute();
			}

			if (DbMigrationCallback.testMode) {
				DbMigrationCallback.migrationConnection.commit();
			}
		} catch (final SQLException e) {
			e.printStackTrace();
			if (DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
				DbMigrationCallback.migrationConnection.rollback();
			}
			throw new FlywayException(this.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
		} finally {
			if (subjectIdStatement != null && !subjectIdStatement.isClosed()) {
				subjectIdStatement.close();
			}
			if (insertStatement != null && !insertStatement.isClosed()) {
				insertStatement.close();
			}
			if (alterStatement != null && !alterStatement.isClosed()) {
				alterStatement.close();
			}
		}
		return result;
	}
}
