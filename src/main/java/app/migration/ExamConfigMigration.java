/*
 * Rewrites each exam model's stored configuration so that its question and answer ids point at the
 * migrated rows. Each CSV row gives an exam model code and a binary-file path followed by an
 * offset and a length. That slice is deserialized into an AnswerSheet, whose question ids are
 * mapped through pregunta_en_examen.derby_id and answer ids through respuesta_en_examen.derby_id,
 * and the result is stored as a serialized ExamResponses in modelo_de_examen.configuracion. Once
 * every row is written, the column is made a NOT NULL longblob.
 */
package app.migration;

import app.answers.AnswerSheet;
import app.enums.ExamResponses;
import com.midanix.base.tool.FileMisc;
import com.opencsv.exceptions.CsvException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.core.api.FlywayException;
import org.springframework.util.SerializationUtils;

public class ExamConfigMigration {
  /**
   * Returns how many configurations were written; rows with a non-numeric code or a length of -1
   * are not counted.
   */
  public int migrateExamConfigs(String csvFilePath)
      throws IOException, SQLException, CsvException {
    PreparedStatement psExamen = null;
    PreparedStatement psPiex = null;
    PreparedStatement psReex = null;
    // Obtenemos los datos del CSV
    List<String[]> rows = MigrationUtils.readCsv(csvFilePath);
    int num = 0;
    String[] fields;
    int index, pos, len;
    byte[] data;
    ObjectInputStream ois;
    AnswerSheet hoja;
    ExamResponses respuestas;
    Long[] ids;
    Map<Long, Long[]> resMap;
    Map<Long, Long[]> resMapitama;
    Long pid;
    Long[] ans;
    Statement updateExams;
    try {
      psExamen =
          MigrationUtils.migrationConnection.prepareStatement(
              "UPDATE modelo_de_examen SET configuracion = ?\n" + "     WHERE derby_id = ?\n");
      psPiex =
          MigrationUtils.migrationConnection.prepareStatement(
              "  SELECT id\n" + "    FROM pregunta_en_examen\n" + "   WHERE derby_id = ?\n");
      psReex =
          MigrationUtils.migrationConnection.prepareStatement(
              "  SELECT id\n" + "    FROM respuesta_en_examen\n" + "   WHERE derby_id = ?\n");
      for (String[] row : rows) {
        try {
          psExamen.setLong(2, Long.valueOf(Long.parseLong(row[0])));
        } catch (NumberFormatException ignored) {
          // En Derby hay códigos que no son números
          continue;
        }
        // Separamos la ruta del fichero binario de los dos números que la siguen
        index = MigrationUtils.lastIndexOfNth(row[1], ".", 2);
        fields = new String[2];
        fields[0] = row[1].substring(0, index);
        // With row[1] as "data.bin.120.45/" and index at the dot before 120, fields[0] is
        // "data.bin", pos is 120 and, once the slash is stripped, len is 45; a non-numeric offset
        // or length throws NumberFormatException out of the method.
        pos = Integer.parseInt(row[1].substring(index + 1).split("\\.")[0]);
        fields[1] = row[1].substring(index + 1).split("\\.")[1].replace("/", "");
        len = Integer.parseInt(fields[1]);
        // A length of -1 means no sheet was stored, so the row is left unchanged.
        if (len == -1) {
          continue;
        }
        data = FileMisc.readDataFromBinaryFile(fields[0], pos, len);
        ois = new ObjectInputStream(new ByteArrayInputStream(data));
        // A class missing at runtime raises ClassNotFoundException here, which is rethrown below
        // as FlywayException.
        hoja = (AnswerSheet) ois.readObject();
        ois.close();
        respuestas = new ExamResponses(hoja.getTotal());
        // Hay que volver a enlazar las preguntas y respuestas
        ids = hoja.getIds();
        // Cambiamos los IDs de las preguntas
        for (int i = 0; i < ids.length; i++) {
          pid = ids[i];
          if (pid != null) {
            psPiex.setLong(1, pid);
            ids[i] = MigrationUtils.queryLong(psPiex);
          }
        }
        respuestas.setQuestionIds(ids);
        // Cambiamos los identificadores del mapa de preguntas y respuestas
        resMap = hoja.getResponseMap();
        // Keys go into a new map because they change, while each answer array is rewritten in
        // place; if two old question ids resolve to the same new id, the later entry wins.
        resMapitama = new HashMap<>(resMap.size());
        for (Map.Entry<Long, Long[]> entry : resMap.entrySet()) {
          // Cambiamos los IDs de las preguntas
          psPiex.setLong(1, entry.getKey());
          pid = MigrationUtils.queryLong(psPiex);
          // Cambiamos los IDs de las respuestas de cada pregunta
          ans = entry.getValue();
          for (int i = 0; i < ans.length; i++) {
            psReex.setLong(1, ans[i]);
            ans[i] = MigrationUtils.queryLong(psReex);
          }
          resMapitama.put(pid, ans);
        }
        respuestas.setAnswersByQuestion(resMapitama);
        // Guardamos todo en la base de datos
        psExamen.setBytes(1, SerializationUtils.serialize(respuestas));
        num++;
        psExamen.execute();
      }
      // Runs after the loop, so the column becomes NOT NULL only once all updates are done.
      updateExams = MigrationUtils.migrationConnection.createStatement();
      updateExams.executeUpdate(
          "ALTER TABLE modelo_de_examen\n" + "    CHANGE COLUMN configuracion configuracion longblob NOT NULL\n");
      updateExams.close();
      // Commits only in test mode; otherwise this method neither commits nor rolls back.
      if( MigrationUtils.testMode ) {
        MigrationUtils.migrationConnection.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      if( MigrationUtils.testMode && MigrationUtils.migrationConnection != null ) {
        MigrationUtils.migrationConnection.rollback();
      }
      // SQL failures are rethrown as FlywayException prefixed with the class name; IOException and
      // CsvException propagate unwrapped.
      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      if( MigrationUtils.testMode && MigrationUtils.migrationConnection != null ) {
        MigrationUtils.migrationConnection.rollback();
      }
      throw new FlywayException(getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    } finally {
      if (psPiex != null && !psPiex.isClosed()) {
        psPiex.close();
      }
      if (psReex != null && !psReex.isClosed()) {
        psReex.close();
      }
      if (psExamen != null && !psExamen.isClosed()) {
        psExamen.close();
      }
    }
    return num;
  }
}
