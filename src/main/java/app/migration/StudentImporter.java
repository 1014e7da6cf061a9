/*
 * Inserts one alumno row per line of the exported student CSV and stores each Derby id in a
 * derby_id column that it adds to alumno. Lines with both correo and nombre empty, and lines whose
 * Derby id is a key of remappedIds, are skipped. Before each insert, niu and correo are set to
 * null when they are empty or already present in alumno, so repeated values do not both land in
 * the table. Failures are rolled back only in test mode and rethrown as FlywayException.
 */
package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class StudentImporter {
	
	/**************************************************************************
	 * Importar los alumnos
	 * 
	 * @param reportFileName Nombre del fichero generado desde Derby
	 * @return int El numero de filas insertadas
	 * @throws IOException
	 * @throws SQLException
	 * @throws CsvException
	 */
	public int importStudents(final String reportFileName)
			throws IOException, SQLException, CsvException {
		
		PreparedStatement studentStatement = null;
		PreparedStatement statementCountNiu = null;
		PreparedStatement statementCountMail = null;
		Statement induceDerbyIdColumn = null;
		
		// Obtener las filas desde el fichero
		List<String[]> reportLines = DbMigrationCallback.readCsv(reportFileName);

		int rowsReadFromFile = 0;
		int rowsAffected = 0;
		
		try {
			
			String importQuery =
					"INSERT INTO alumno (dni, apellidos, correo, es_enviar_correo,\n" +
					"                    identificador, movil, niu, nombre, observaciones,\n" +
					"                    sexo, derby_id)\n" +
					"     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
					
			String niuQuery =
					"  SELECT count(niu)\n" +
					"    FROM alumno\n" +
					"   WHERE niu = ?\n";
			
			String mailQuery =
					"  SELECT count(correo)\n" +
					"    FROM alumno\n" +
					"   WHERE correo = ?\n";
			
			studentStatement = DbMigrationCallback.migrationConnection.prepareStatement(importQuery);
			statementCountNiu = DbMigrationCallback.migrationConnection.prepareStatement(niuQuery);
			statementCountMail = DbMigrationCallback.migrationConnection.prepareStatement(mailQuery);

			induceDerbyIdColumn = DbMigrationCallback.migrationConnection.createStatement();			
			induceDerbyIdColumn.executeUpdate(" ALTER TABLE alumno\n" + 
					" ADD COLUMN IF NOT EXISTS derby_id bigint\n");

			// Field order per line: 0 id, 1 apellidos, 2 correo, 3 movil, 4 niu, 5 nombre, 6
			// observaciones, 7 sexo, 8 es_enviar_correo, 9 identificador, 10 codigo.
			for (String[] line : reportLines) {
				
				// Check for data anomalies. Names that are empty and mails that are empty
				if(("".equals(line[2])) && ("".equals(line[5]))) {
						
						// Skipped lines are not counted in the returned total.
						continue;
				} 
				
				// Derby ids that are keys of remappedIds are not inserted; StudentCourseImporter
				// sends their links to the mapped id instead.
				if(DbMigrationCallback.findRemappedId(Long.parseLong(line[0])) != null) {
					continue;
				}
								
				int field = 1;
				// codigo goes into dni; the remaining parameters follow the column list of the
				// INSERT.
				studentStatement.setString(field++, line[10]);
				studentStatement.setString(field++, line[1]);
				studentStatement.setString(field++, line[2]);
				studentStatement.setString(field++, line[8]);
				// identificador must parse as an int; other text throws NumberFormatException,
				// which the general catch below turns into a FlywayException.
				studentStatement.setInt(field++, Integer.parseInt(line[9]));
				studentStatement.setString(field++, line[3]);
				studentStatement.setString(field++, line[4]);
				studentStatement.setString(field++, line[5]);
				studentStatement.setString(field++, line[6]);
				studentStatement.setString(field++, line[7]);
				
				// For later use when migrating other tables
				studentStatement.setLong(field++, Long.parseLong(line[0]));

				// Next line
				rowsReadFromFile++;
				
				// Ojo: Casca si se repiten los niu
				statementCountNiu.setString(1, line[4]);
				
				// Overwrites parameter 7 with null when niu is empty or already stored. Example:
				// two lines with niu X: the first is inserted with X, and the second is inserted
				// with a null niu, because the count sees the earlier insert on the same
				// connection.
				if(DbMigrationCallback.queryExists(statementCountNiu) || "".equals(line[4])) {
					studentStatement.setString(7, null);
				}

				// Ojo: Casca si se repiten los correos electronicos
				// Workaround, desechar correo si ya existe
				statementCountMail.setString(1, line[2]);
				
				// The same rule applies to correo, parameter 3; a second line with an existing
				// address is inserted without it.
				if(DbMigrationCallback.queryExists(statementCountMail) || "".equals(line[2])) {
					studentStatement.setString(3, null);
				}

				studentStatement.execute();
			}

			// Do only commit if in Test mode
			if(DbMigrationCallback.testMode) {
				// Outside test mode the inserts stay in the caller's transaction.
				DbMigrationCallback.migrationConnection.commit();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();

			if(DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
				DbMigrationCallback.migrationConnection.rollback();
			}

			throw new FlywayException(this.getClass().getSimpleName() + ": " + ex.getLocalizedMessage());
		} catch (Exception e) {
			// Any other failure, such as a short line raising ArrayIndexOutOfBoundsException, is
			// rolled back the same way and keeps its cause.
			e.printStackTrace();

			if(DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
				DbMigrationCallback.migrationConnection.rollback();
			}

			throw new FlywayException(this.getClass().getSimpleName() + ": " + e.getLocalizedMessage(), e);
		} finally {
			//Clean
			if (statementCountMail != null && !statementCountMail.isClosed()) {
				statementCountMail.close();
			}
			if (statementCountNiu != null && !statementCountNiu.isClosed()) {
				statementCountNiu.close();
			}
			if (studentStatement != null && !studentStatement.isClosed()) {
				studentStatement.close();
			}
			if (induceDerbyIdColumn != null && !induceDerbyIdColumn.isClosed()) {
				induceDerbyIdColumn.close();
			}
		}

		// Counts lines that passed both skip checks and reached the insert.
		return rowsReadFromFile;
	}

}
