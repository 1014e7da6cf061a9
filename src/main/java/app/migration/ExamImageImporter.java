/*
 * Copies image data for exam answers into rex_imagen, reading the bytes from a binary file at
 * offsets listed in a CSV. Each row's first column is an old answer id, resolved through
 * respuesta_en_examen.derby_id, so ExamAnswerImporter must have run first; the resolved id becomes
 * the rex_imagen id. The image and the original are each described by path, offset and length, and
 * a length of -1 marks that one as absent.
 */
package app.migration;

import static app.migration.DbMigrationCallback.lastIndexOfNth;
import static app.migration.DbMigrationCallback.migrationConnection;
import static app.migration.DbMigrationCallback.queryLong;
import static app.migration.DbMigrationCallback.testMode;

import com.midanix.base.tool.FileMisc;
import com.opencsv.exceptions.CsvException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

/**
 * importar las imágenes de las respuestas en examen.
 */
@Deprecated
public class ExamImageImporter {

    public int importExamImages(final String csvFilePath) throws IOException, SQLException, CsvException {
        PreparedStatement stmtInsert = null, stmtSelect = null;
        List<String[]> csv = DbMigrationCallback.readCsv(csvFilePath);
        int numReg = 0, numRegFaltan = 0;
        int pos1 = -1, pos2 = -1;
        try {
            stmtInsert = migrationConnection.prepareStatement("INSERT INTO rex_imagen (id, imagen, original)\n"
                    + "     VALUES (?, ?, ?)\n");
            stmtSelect = migrationConnection.prepareStatement("  SELECT id\n"
                    + "    FROM respuesta_en_examen\n"
                    + "   WHERE derby_id = ?\n");
            // "IdRespuesta;Imagen";"Original"
            for (String[] vals : csv) {
                stmtSelect.setLong(1, Long.parseLong(vals[0]));
                Long preguntaId = queryLong(stmtSelect);
                if (preguntaId == null) {
                    continue;
                }
                stmtInsert.setLong(1, preguntaId);

                // ruta del fichero, seguida de ".desde.longitud"
                pos1 = lastIndexOfNth(vals[1], ".", 2);
                // With pos1 at the dot before the offset, as the comment above says,
                // 'blobs.dat.100.20' yields path 'blobs.dat', from1 100 and len1 20. Slashes in
                // the length part are removed before parsing.
                String path = vals[1].substring(0, pos1);
                int from1 = Integer.parseInt(vals[1].substring(pos1 + 1).split("\\.")[0]);
                int len1 = Integer.parseInt(vals[1].substring(pos1 + 1).split("\\.")[1].replace("/", ""));
                // The original's length is cut from vals[2] at pos1, a position found in vals[1],
                // and its bytes are read from the same path. Both columns therefore need a prefix
                // of the same length.
                int len2 = Integer.parseInt(vals[2].substring(pos1 + 1).split("\\.")[1].replace("/", ""));

                // When neither image is present, the row is skipped and not counted.
                if (len1 == -1 && len2 == -1) {
                    continue;
                }
                // Every path below binds both parameters 2 and 3. This matters because a
                // PreparedStatement keeps the values bound for the previous row.
                if (len1 != -1) {
                    stmtInsert.setBytes(2, FileMisc.readDataFromBinaryFile(path, from1, len1));
                }
                // With no original, the image bytes are read a second time and stored as the
                // original.
                if (len2 == -1) {
                    stmtInsert.setBytes(3, FileMisc.readDataFromBinaryFile(path, from1, len1));
                } else {
                    byte[] data = FileMisc.readDataFromBinaryFile(path, Integer.parseInt(vals[2].substring(pos1 + 1).split("\\.")[0]), len2);
                    stmtInsert.setBytes(3, data);
                    // With no image, the original's bytes fill the image column too.
                    if (len1 == -1) {
                        stmtInsert.setBytes(2, data);
                    }
                }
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
        }
    }
}
