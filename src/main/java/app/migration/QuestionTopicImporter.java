/*
 * Fills pregunta_tema, linking migrated questions to topics from a CSV of old question, course and
 * topic ids. The ids are resolved in turn: question and course by their derby_id, then the topic
 * by both the resolved course id and its derby_id. TopicImporter's derby_id values must therefore
 * still be present. A row missing any of the three is skipped, and the return value counts
 * inserted links only.
 */
package app.migration;

import static app.migration.DbMigrationCallback.migrationConnection;
import static app.migration.DbMigrationCallback.queryLong;
import static app.migration.DbMigrationCallback.testMode;

import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * Importar la tabla pregunta_tema.
 */
public class QuestionTopicImporter {

    public int importQuestionTopics(final String csvFilePath) throws IOException, SQLException, CsvException {
        PreparedStatement stmtInsert = null, stmtSelect1 = null, stmtSelect2 = null, stmtSelect3 = null;
        List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
        int numReg = 0, numRegAutor = 0;

        // orden and topicIdAnterior carry across rows. The counter restarts at 1 whenever a row's
        // topic differs from the topic of the last inserted row.
        int orden = 1;
        Long topicIdAnterior = null;
        try {
            stmtInsert = migrationConnection.prepareStatement("     INSERT INTO pregunta_tema (pregunta_id, tema_id, orden)\n"
                    + "     VALUES (?, ?, ?)\n");
            stmtSelect1 = migrationConnection.prepareStatement("  SELECT id\n" //
                    + "    FROM pregunta\n" //
                    + "   WHERE derby_id = ?\n");
            stmtSelect2 = migrationConnection.prepareStatement("    SELECT c.id\n" //
                    + "      FROM curso c\n" //
                    + "     WHERE c.derby_id = ?\n");
            stmtSelect3 = migrationConnection.prepareStatement("  SELECT id\n" //
                    + "    FROM tema\n" //
                    + "   WHERE curso_id = ?\n" //
                    + "     AND derby_id = ?\n");
            // PreguntaId;CursoId;TemaId
            for (String[] vals : csv) {
                stmtSelect1.setLong(1, Long.parseLong(vals[0]));
                Long preguntaId = queryLong(stmtSelect1);
                if (preguntaId == null) {
                    continue;
                }
                // This is bound before the other lookups. If one of them then skips the row, the
                // next row overwrites this parameter.
                stmtInsert.setLong(1, preguntaId);

                stmtSelect2.setLong(1, Long.parseLong(vals[1]));
                Long cursoId = queryLong(stmtSelect2);
                if (cursoId == null) {
                    continue;
                }
                stmtSelect3.setLong(1, cursoId);
                stmtSelect3.setLong(2, Long.parseLong(vals[2]));
                // The topic is matched on both the resolved course id and its own derby_id, not on
                // derby_id alone.
                Long topicId = queryLong(stmtSelect3);
                if (topicId == null) {
                    continue;
                }

                // For example, topics A, A, B, A in CSV order get orden 1, 2, 1, 1, so numbering
                // per topic is contiguous only when the CSV is grouped by topic. Skipped rows
                // leave both the counter and the previous topic untouched.
                if (!topicId.equals(topicIdAnterior)) {
                    topicIdAnterior = topicId;
                    orden = 1;
                }
                stmtInsert.setLong(2, topicId);
                stmtInsert.setLong(3, orden++);
                numRegAutor++;
                stmtInsert.execute();
            }

            if (testMode) {
                migrationConnection.commit();
            }
            // numRegAutor is the count returned, and it grows once per executed insert.
            return numRegAutor;

        } catch (SQLException exc) {
            exc.printStackTrace();
            if (testMode && migrationConnection != null) {
                migrationConnection.rollback();
            }
            throw new FlywayException(this.getClass().getSimpleName() + ": " + exc.getLocalizedMessage());
        } finally {
            if (stmtSelect1 != null && !stmtSelect1.isClosed()) {
                stmtSelect1.close();
            }
            if (stmtSelect2 != null && !stmtSelect2.isClosed()) {
                stmtSelect2.close();
            }
            if (stmtSelect3 != null && !stmtSelect3.isClosed()) {
                stmtSelect3.close();
            }
            if (stmtInsert != null && !stmtInsert.isClosed()) {
                stmtInsert.close();
            }
        }
    }

}
