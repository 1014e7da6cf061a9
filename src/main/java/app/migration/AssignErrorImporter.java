/*
 * Reads CSV rows and inserts one asignar_error row for each, turning the legacy ids in columns 4,
 * 5 and 6 into new ids through lookups on the derby_id columns of alumno, nota and examen. A row
 * is skipped when any of those lookups finds nothing, and an empty student or note column becomes
 * NULL instead. All statements share DbMigrationCallback.migrationConnection. In test mode the
 * work is committed at the end or rolled back on an SQL error, and that error is rethrown as a
 * FlywayException. The return value is the number of rows inserted.
 */
package app.migration;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class AssignErrorImporter {

  /**
   * A non-numeric value in columns 4 to 6 throws a NumberFormatException, which is not caught here
   * and ends the import.
   */
  public int importCsv(final String csvFilePath) throws IOException, SQLException, CsvException {
    PreparedStatement insertStatement = null;
    PreparedStatement examIdStatement = null;
    PreparedStatement noteIdStatement = null;
    PreparedStatement noteCourseStatement = null;
    PreparedStatement studentIdStatement = null;
    Long studentId;
    Long id;

    List<String[]> rawCsv = DbMigrationCallback.readCsv(csvFilePath);

    int result = 0;
    int resumeFrom = 0;

    try {
      insertStatement =
          DbMigrationCallback.migrationConnection.prepareStatement(
              "     INSERT INTO asignar_error (dni, identificador, mensaje,\n"
                  + "             alumno_id, curso_id, nota_id, examen_id\n"
                  + "     )\n"
                  + "     VALUES (?, ?, ?, ?, ?, ?, ?)\n");
      examIdStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("    SELECT e.id\n" + "      FROM examen e\n" + "     WHERE e.derby_id = ?\n");
      noteIdStatement = DbMigrationCallback.migrationConnection.prepareStatement("    SELECT n.id\n" + "      FROM nota n\n" + "     WHERE n.derby_id = ?\n");
      studentIdStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("    SELECT a.id\n" + "      FROM alumno a\n" + "     WHERE a.derby_id = ?\n");
      noteCourseStatement =
          DbMigrationCallback.migrationConnection.prepareStatement("    SELECT n.curso_id\n" + "      FROM nota n\n" + "     WHERE n.derby_id = ?\n");

      studentId = null;
      for (final String[] csvLine : rawCsv) {
        studentId = null;
        // An empty column 4 leaves studentId null, so alumno_id is set to NULL. Otherwise the
        // legacy id goes through findRemappedId, and the raw value is used when that returns null.
        if (csvLine[4].length() != 0) {
          studentId = DbMigrationCallback.findRemappedId(Long.valueOf(Long.parseLong(csvLine[4])));
          if (studentId == null) {
            studentId = Long.parseLong(csvLine[4]);
          }
        }
        id = null;
        // The resolved student id must match an alumno.derby_id, or the whole CSV row is skipped
        // without inserting.
        if (studentId != null) {
          studentIdStatement.setLong(1, studentId);
          id = DbMigrationCallback.queryLong(studentIdStatement);
          if (id != null) {
            insertStatement.setLong(4, id);
          } else {
            continue;
          }
        } else {
          insertStatement.setNull(4, java.sql.Types.BIGINT);
        }
        id = null;
        // Column 5 feeds two lookups on the same nota row: its curso_id here and its own id below.
        // Both must resolve, or the row is skipped.
        if (csvLine[5].length() != 0) {
          noteCourseStatement.setLong(1, Long.parseLong(csvLine[5]));
          id = DbMigrationCallback.queryLong(noteCourseStatement);
          if (id != null) {
            insertStatement.setLong(5, id);
          } else {
            continue;
          }
        } else {
          insertStatement.setNull(5, java.sql.Types.BIGINT);
        }
        id = null;
        if (csvLine[5].length() != 0) {
          noteIdStatement.setLong(1, Long.parseLong(csvLine[5]));
          id = DbMigrationCallback.queryLong(noteIdStatement);
          if (id != null) {
            insertStatement.setLong(6, id);
          } else {
            continue;
          }
        } else {
          insertStatement.setNull(6, java.sql.Types.BIGINT);
        }
        // Unlike columns 4 and 5, the exam column has no empty case: an empty value makes
        // Long.parseLong throw.
        examIdStatement.setLong(1, Long.parseLong(csvLine[6]));
        id = DbMigrationCallback.queryLong(examIdStatement);
        if (id != null) {
          insertStatement.setLong(7, id);
        } else {
          continue;
        }
        // Columns 1 to 3 fill dni, identificador and mensaje, and column 0 is never read.
        insertStatement.setString(1, csvLine[1]);
        insertStatement.setString(2, csvLine[2]);
        insertStatement.setString(3, csvLine[3]);
        // The counter is only returned when no insert fails, since any SQLException ends in a
        // FlywayException.
        resumeFrom++;
        insertStatement.execute();
      }

      // Outside test mode this method neither commits nor rolls back.
      if (DbMigrationCallback.testMode) {
        DbMigrationCallback.migrationConnection.commit();
      }
      result = resumeFrom;
    } catch (SQLException e) {
      e.printStackTrace();
      if (DbMigrationCallback.testMode && DbMigrationCallback.migrationConnection != null) {
        DbMigrationCallback.migrationConnection.rollback();
      }
      throw new FlywayException(this.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    } finally {
      if (noteCourseStatement != null && !noteCourseStatement.isClosed()) {
        noteCourseStatement.close();
      }
      if (studentIdStatement != null && !studentIdStatement.isClosed()) {
        studentIdStatement.close();
      }
      if (noteIdStatement != null && !noteIdStatement.isClosed()) {
        noteIdStatement.close();
      }
      if (examIdStatement != null && !examIdStatement.isClosed()) {
        examIdStatement.close();
      }
      if (insertStatement != null && !insertStatement.isClosed()) {
        insertStatement.close();
      }
    }
    return result;
  }
}
