/*
 * Rebuilds student-course links from the exported alumno_asignatura CSV, whose fields are id,
 * alumno_id, asignatura_curso_id and observaciones. Both Derby ids on each line are translated
 * into target ids through the derby_id columns that the student and course imports filled. A link
 * is inserted only when that student-course pair does not exist yet, and the Derby row id goes
 * into a derby_id column this class adds. Commit and rollback happen here only in test mode.
 */
package app.migration;

import com.midanix.components.misc.Misc;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class StudentCourseImporter {
	
	public int importStudentCourses(final String reportFileName)
			throws IOException, SQLException, CsvException {
				
		PreparedStatement studentCourseStatement = null;
		PreparedStatement studentIdStatement = null;
		PreparedStatement observationsStatement = null;
		PreparedStatement subjectIdStatement = null;
		PreparedStatement countExistingRows = null;
		PreparedStatement prepareStatement = null;
		Statement induceDerbyIdColumn = null;

		// Obtener las filas desde el fichero
		List<String[]> reportLines = DbMigrationCallback.readCsv(reportFileName);

		int readRowsFromFile = 0;
		int rowsAffected = 0;

		try {
			
			// Adds the derby_id column if needed, so it can receive the Derby alumno_asignatura id
			// from line[0].
			induceDerbyIdColumn = DbMigrationCallback.migrationConnection.createStatement();			
			induceDerbyIdColumn.executeUpdate(
							"  ALTER TABLE alumno_curso\n" + 
							"  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

			String importQuery =
					
					"  INSERT INTO alumno_curso (alumno_id, curso_id, observaciones, derby_id)\n" +
					"  VALUES (?, ?, ?, ?)\n";
			
			// Find student id by Derby id
			String studentQuery =

					"  SELECT id\n" +
					"    FROM alumno\n" +
					"   WHERE derby_id = ?\n";
			
			// Find student observations by Derby id
			String observationsQuery =

					"  SELECT observaciones\n" +
					"    FROM alumno\n" +
					"   WHERE derby_id = ?\n";

			// Find course id by Derby id
			String subjectQuery = 

					"  SELECT id\n" +
					"    FROM curso\n" +
					"   WHERE derby_id = ?\n";
					
			// Preguntar si existe
			String existingRowsQuery = 

					"  SELECT count(alumno_id)\n" +
					"    FROM alumno_curso\n" +
					"   WHERE alumno_id = ?\n" +
					"     AND curso_id = ?\n";

			studentCourseStatement = DbMigrationCallback.migrationConnection.prepareStatement(importQuery);
			studentIdStatement = DbMigrationCallback.migrationConnection.prepareStatement(studentQuery);
			observationsStatement = DbMigrationCallback.migrationConnection.prepareStatement(observationsQuery);
			subjectIdStatement = DbMigrationCallback.migrationConnection.prepareStatement(subjectQuery);
			countExistingRows = DbMigrationCallback.migrationConnection.prepareStatement(existingRowsQuery);
			prepareStatement = null;

			for (String[] line : reportLines) {
				
				// New student Id from last Id mapping generated from repeated Derby ids
				Long nuevoAlumnoId = DbMigrationCallback.findRemappedId(Long.parseLong(line[1]));
				// Ids with no mapping keep their own value; for example, Derby alumno_id 9 is used
				// as is unless the map has a value for 9, which then replaces it in both lookups
				// below.
				if(nuevoAlumnoId == null) {
					nuevoAlumnoId = Long.parseLong(line[1]);
				}
				
				// Add associated student id
				studentIdStatement.setLong(1, nuevoAlumnoId);
				final Long alumnoId = DbMigrationCallback.queryLong(studentIdStatement);

				// No student carries that derby_id, so the link is dropped without being counted.
				if(alumnoId == null) {
					continue;
				}

				// prepareStatement is just the duplicate-count statement; parameter 1 is set now
				// and parameter 2 once the course is known.
				prepareStatement = countExistingRows;
				prepareStatement.setLong(1, alumnoId);
								
				// Insertar fila en alumno_curso
				studentCourseStatement.setLong(1, alumnoId);

				// Obtener las observaciones del alumno, se einen a las observaciones con el nuevo curso
				observationsStatement.setLong(1, nuevoAlumnoId);
				// Looked up by the Derby id rather than the new id; when the stored student
				// observations are non-empty, they are built into the link's observations after
				// the CSV value and a newline.
				String rowObservations = DbMigrationCallback.queryString(observationsStatement);
				
				if(rowObservations != null && rowObservations.length() > 0) {
					studentCourseStatement.setString(3,
							Misc.buildString(line[3], "\n", rowObservations));
					
				} else {
					
					studentCourseStatement.setString(3, line[3]);
				}
				
				// Add associated course id
				subjectIdStatement.setLong(1, Long.parseLong(line[2]));
				// asignatura_curso_id from the CSV is matched against curso.derby_id.
				final Long courseId = DbMigrationCallback.queryLong(subjectIdStatement);

				// A missing course also skips the line; the student parameters already set are
				// overwritten on the next line.
				if(courseId == null)
					continue;

				prepareStatement = countExistingRows;
				prepareStatement.setLong(2, courseId);
								
				// Insertar fila en alumno_curso
				studentCourseStatement.setLong(2, courseId);
				studentCourseStatement.setLong(4, Long.parseLong(line[0]));

				// Next line
				readRowsFromFile++;

				// Insert if the row is not duplicated
				if (!DbMigrationCallback.queryExists(prepareStatement)) {
					// Inserted only when no alumno_curso row has the same student and course, so
					// repeated Derby links collapse into one; the count runs on the same
					// connection and sees rows inserted earlier in this loop.
					rowsAffected++;
					studentCourseStatement.execute();
				}
			}

			// Do only commit if in Test mode
			if(DbMigrationCallback.testMode) {
				// Outside test mode nothing is committed here, and the transaction is left to the
				// caller.
				DbMigrationCallback.migrationConnection.commit();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();

			if(DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
				DbMigrationCallback.migrationConnection.rollback();
			}

			// Rethrown as a FlywayException carrying only the class name and message.
			throw new FlywayException(this.getClass().getSimpleName() + ": " + ex.getLocalizedMessage());
		} finally {

			// Clean
			if (studentIdStatement != null && !studentIdStatement.isClosed()) {
				studentIdStatement.close();
			}
			if (observationsStatement != null && !observationsStatement.isClosed()) {
				observationsStatement.close();
			}
			if (subjectIdStatement != null && !subjectIdStatement.isClosed()) {
				subjectIdStatement.close();
			}
			if (studentCourseStatement != null && !studentCourseStatement.isClosed()) {
				studentCourseStatement.close();
			}
			if (induceDerbyIdColumn != null && !induceDerbyIdColumn.isClosed()) {
				induceDerbyIdColumn.close();
			}
		}
		
		// Lines that were skipped or found to be duplicates are not counted.
		return rowsAffected;
	}
}
