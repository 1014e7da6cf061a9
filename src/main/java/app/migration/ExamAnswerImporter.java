/*
 * Imports exam answers from a CSV into respuesta_en_examen and attaches each to the
 * pregunta_en_examen row whose derby_id matches the row's second column. The source answer id is
 * stored in a derby_id column added here, which ExamImageImporter later uses to find these rows.
 * Rows with no matching exam question are skipped and not counted. SQL errors are printed, rolled
 * back in test mode and rethrown as FlywayException.
 */
package app.migration;

import static app.migration.DbMigrationCallback.migrationConnection;
import static app.migration.DbMigrationCallback.queryLong;
import static app.migration.DbMigrationCallback.testMode;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Importar la tabla de respuestas en examen.
 */
public class ExamAnswerImporter {

    public int importExamAnswers(final String csvFilePath) throws IOException, SQLException, CsvException {
        PreparedStatement stmtInsert = null, stmtSelect = null;
        Statement stmtAlter = null;
        List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
        int numReg = 0, numRegFaltan = 0;
        try {
            stmtAlter = migrationConnection.createStatement();
            // IF NOT EXISTS keeps a rerun from failing when the column is already present.
            stmtAlter.executeUpdate(" ALTER TABLE respuesta_en_examen\n"
                    + "  ADD COLUMN IF NOT EXISTS derby_id bigint\n");

            stmtInsert = migrationConnection.prepareStatement("     INSERT INTO respuesta_en_examen (es_correcta, texto, es_latex,\n"
                    + "          es_invalida, pregunta_en_examen_id, derby_id)\n"
                    + "     VALUES (?, ?, ?, ?, ?, ?)\n");
            stmtSelect = migrationConnection.prepareStatement("  SELECT id\n"
                    + "    FROM pregunta_en_examen\n"
                    + "   WHERE derby_id = ?\n");
            // IdRespuesta;Examen;EsCorrecta;Texto;EsLaTeX;Invalida
            for (String[] vals : csv) {
                // The Examen column is matched against pregunta_en_examen.derby_id. A miss skips
                // the row, which is then not counted.
                stmtSelect.setLong(1, Long.parseLong(vals[1]));
                Long preguntaId = queryLong(stmtSelect);
                if (preguntaId == null) {
                    continue;
                }
                stmtInsert.setLong(5, preguntaId);
                // The mapping is EsCorrecta to es_correcta, Texto to texto, EsLaTeX to es_latex,
                // Invalida to es_invalida and IdRespuesta to derby_id, all bound as strings.
                stmtInsert.setString(1, vals[2]);
                stmtInsert.setString(2, vals[3]);
                stmtInsert.setString(3, vals[4]);
                stmtInsert.setString(4, vals[5]);
                stmtInsert.setString(6, vals[0]);
                // The count is raised before execute. If execute throws, the count is lost along
                // with the exception.
                numReg++;
                stmtInsert.execute();
            }

            if (testMode) {
                migrationConnection.commit();
            }
            return numReg;

        } catch (SQLException exc) {
            exc.printStackTrace();
            if (testMode && migrationConnection != null) {
                migrationConnection.rollback();
            }
            throw new FlywayException(this.getClass().getSimpleName() + ": " + exc.getLocalizedMessage());
        } finally {
            if (stmtSelect != null && !stmtSelect.isClosed()) {
                stmtSelect.close();
            }
            if (stmtInsert != null && !stmtInsert.isClosed()) {
                stmtInsert.close();
            }
            if (stmtAlter != null && !stmtAlter.isClosed()) {
                stmtAlter.close();
            }
        }
    }

}
