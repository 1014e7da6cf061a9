/*
 * Applies versioned SQL update scripts to the connected database and returns the resulting schema
 * version. applyUpdates reads the stored version from DBINFO and picks the main or the "PS" script
 * series from the oposiciones flag and that column's contents. It then sorts the matching script
 * resource names by their encoded version and runs each newer script as a JDBC batch, with
 * JAVA_PROCEDURE lines expanded into generated statements by expandProcedure. hasMigrations
 * separately compares the number of resources under /db/migration with the count of applied
 * migrations. The static filePrefix is set by applyUpdates and read by parseVersion, so that state
 * is shared across calls.
 */
package app.alumnos.importacion;

import app.db.DatabaseAdmin;
import app.exam2.ExamUtils;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DbUpdater {

    /**
     * A script statement equal to this after trimming sends every later non-procedure statement of
     * the same script to a second batch, whose failure is rolled back without stopping the update.
     */
    private static final String OPTIONAL_TAG = "OPTIONAL";
    /**
     * The text after this tag, trimmed, names a generator in expandProcedure, whose statements
     * join the main batch.
     */
    private static final String PROCEDURE_TAG = "JAVA_PROCEDURE";

    /**
     * {0} is replaced with filePrefix before the path is handed to LoginContext; {v} is left as is
     * here.
     */
    private static final String DB_UPDATE_PATH_TEMPLATE = "/dbUpdate{0}{v}.sql";

    private static final String ALUMNO_UPDATE_TEMPLATE = "UPDATE ALUMNO SET IDENTIFICADOR = {0} WHERE ID = {1}";

    /**
     * Set by applyUpdates to "/GexCatPS-" or "/GexCat-", and switched to "/GexCat-" on fallback;
     * parseVersion with pre=true uses it to find where the version starts in a resource name.
     */
    private static String filePrefix;

    /**
     * Returns true when the number of direct entries in the classpath directory /db/migration is
     * at least the applied-migration count, e.g. 5 entries against 5 applied gives true.
     */
    public static boolean hasMigrations() throws URISyntaxException, IOException, SQLException {

        URI uri = DbUpdater.class.getResource("/db/migration").toURI();
        Path myPath;
        // Inside a jar, the directory can only be listed through a zip file system; getFileSystem
        // throws when none is open for the jar yet, and then one is created and left open.
        if (uri.getScheme().equals("jar")) {
            FileSystem fileSystem;
            try {
                fileSystem = FileSystems.getFileSystem(uri);
            } catch (Exception e) {
                fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
            }
            myPath = fileSystem.getPath("/db/migration");
        } else {
            myPath = Paths.get(uri);
        }

        long migrationFilesCount = Files.list(myPath).count();
        if (migrationFilesCount >= new DatabaseAdmin().countAppliedMigrations()) {
            return true;
        }
        return false;
    }

    /**
     * @return String con la última versión actualizada o igual a la actual
     */
    public static String applyUpdates(final ProcessListener<String, ?> listener, Boolean oposiciones)
            throws IOException, URISyntaxException, SQLException {

        // One statement serves the version reads, every batch and the final version write.
        Statement stm = LoginContext.getConnection().createStatement();
        boolean updated = false;
        boolean scaled = false;
        filePrefix = oposiciones ? "/GexCatPS-" : "/GexCat-";
        String newVersion = "0.0.0";
        String currentVersion;
        try {
            // If the column is missing, as DB_VERSION_PS is before the first PS run, the
            // SQLException leads to the catch; in main mode any failure here means version 0.0.0,
            // so every main script runs.
            ResultSet rs1 = stm.executeQuery("SELECT " + (oposiciones ? "DB_VERSION_PS" : "DB_VERSION")
                    + " FROM DBINFO");
            rs1.next();
            currentVersion = rs1.getString(1);

            // A null or 0.0.0 PS version falls back to the main version and series; scaled makes
            // the end of the method write a derived PS version instead. The null check
            // short-circuits before parseVersion sees null.
            if (oposiciones && (currentVersion == null
                    || MiscBase.compare(parseVersion(currentVersion, false),
                            parseVersion("0.0.0", false)) == 0)) {
                ResultSet rs2 = stm.executeQuery("SELECT DB_VERSION FROM DBINFO");
                rs2.next();
                currentVersion = rs2.getString(1);
                oposiciones = false;
                scaled = true;
                filePrefix = "/GexCat-";
            }
        } catch (SQLException e) {
            if (oposiciones) {
                // First PS run: the column is added and committed. If the main version is exactly
                // 4.1.10, the PS series starts from 0.0.0; otherwise the main series runs in
                // scaled mode.
                stm.executeUpdate(
                        "ALTER TABLE DBINFO ADD COLUMN DB_VERSION_PS varchar(60)");
                stm.getConnection().commit();
                stm.getConnection().setAutoCommit(true);
                ResultSet rs2 = stm.executeQuery("SELECT DB_VERSION FROM DBINFO");
                rs2.next();
                currentVersion = rs2.getString(1);
                if (MiscBase.compare(parseVersion(currentVersion, false), parseVersion("4.1.10", false)) == 0) {
                    currentVersion = "0.0.0";
                } else {
                    oposiciones = false;
                    scaled = true;
                    filePrefix = "/GexCat-";
                }
            } else {
                currentVersion = "0.0.0";
            }
        }

        List<String> files;
        try {
            // When scanResources throws IllegalArgumentException, LoginContext supplies the script
            // list from the path template and the current version.
            files = FileMisc.scanResources("/dbUpdate", "sql", false);
        } catch (IllegalArgumentException e) {
            LoginContext.setDbUpdatePath(DB_UPDATE_PATH_TEMPLATE.replace("{0}", filePrefix));
            files = LoginContext.getActualizaciones(currentVersion);
        }
        List<String> filesFilter = new ArrayList<>();
        for (String file : files) {
            // PS mode keeps only names containing "GexCatPS-"; main mode keeps only names without
            // it.
            if (oposiciones ? file.contains("GexCatPS-") : !file.contains("GexCatPS-")) {
                filesFilter.add(file);
            }
        }
        // The sort is numeric, not textual: "/dbUpdate/GexCat-4.10.0.sql" becomes 41000, which
        // sorts after "GexCat-4.9.0" at 40900.
        Collections.sort(filesFilter,
                (first, second) -> MiscBase.compare(parseVersion(first, true), parseVersion(second, true)));

        for (String file : filesFilter) {
            if (!file.startsWith("/dbUpdate/" + (oposiciones ? "GexCatPS-" : "GexCat-"))) {
                continue;
            }
            // The version sits between the last '-' and the last '.': "/dbUpdate/GexCat-4.9.0.sql"
            // gives "4.9.0". newVersion keeps the last matching name even when that script is not
            // run.
            newVersion = file.substring(file.lastIndexOf("-") + 1, file.lastIndexOf("."));
            // Only scripts strictly newer than the stored version run. Because the list is sorted,
            // they run in ascending order.
            if (MiscBase.compare(parseVersion(currentVersion, false), parseVersion(newVersion, false)) < 0) {
                if (listener != null) {
                    listener.notifyChunck(newVersion);
                }
                stm.clearBatch();
                stm.getConnection().setAutoCommit(false);
                boolean optional = false;
                List<String> optionalQueries = new ArrayList<>();
                for (String query : FileMisc.getInstance().getStatements(TCap.class.getResourceAsStream(file))) {
                    if (OPTIONAL_TAG.equals(query.trim())) {
                        optional = true;
                    } else if (query.startsWith(PROCEDURE_TAG)) {
                        for (String procQ : expandProcedure(stm, query.substring(PROCEDURE_TAG.length()).trim())) {
                            stm.addBatch(procQ);
                        }
                    } else if (optional) {
                        optionalQueries.add(query);
                    } else {
                        // ":teacher" becomes the literal 'PP' only in ordinary statements;
                        // optional and generated statements keep it as written.
                        stm.addBatch(query.replace(":teacher", "'PP'"));
                    }
                }
                // On a failure, the batch is rolled back and an InfrastructureException carries
                // the version and message. The finally commit runs on both paths.
                try {
                    stm.executeBatch();
                } catch (SQLException e) {
                    stm.getConnection().rollback();
                    throw new InfrastructureException(Misc.getBundle(
                            "DBUpdate.error.actualizar", new String[]{newVersion, e.getLocalizedMessage()}));
                } finally {
                    stm.getConnection().commit();
                }
                // Optional statements run after the main batch has been committed; their failure
                // is rolled back and ignored, and the script still counts as applied.
                if (optional) {
                    stm.clearBatch();
                    for (String q : optionalQueries) {
                        stm.addBatch(q);
                    }
                    try {
                        stm.executeBatch();
                    } catch (SQLException e) {
                        stm.getConnection().rollback();
                    } finally {
                        stm.getConnection().commit();
                    }
                }
                stm.getConnection().setAutoCommit(true);
                updated = true;
            }
        }
        // In scaled mode the PS column gets the main version with its major number lowered by 4,
        // e.g. "5.2.3" becomes "1.2.3". The stored current version is used when no script name
        // matched, because newVersion is then still "0.0.0".
        if (scaled) {
            String[] appliedVersion = "0.0.0".equals(newVersion) ? currentVersion.split("\\.") : newVersion.split("\\.");
            currentVersion = String.valueOf(Integer.valueOf(appliedVersion[0]) - 4) + "." + appliedVersion[1] + "."
                    + appliedVersion[2];
            stm.executeUpdate("UPDATE DBINFO SET DB_VERSION_PS" + " = '{0}'".replace("{0}", currentVersion));
            // With no matching script the loop never switched autocommit on, so this explicit
            // commit makes the write persist.
            if ("0.0.0".equals(newVersion)) {
                stm.getConnection().commit();
                stm.getConnection().setAutoCommit(true);
            }
        } else if (updated) {
            currentVersion = newVersion;
            stm.executeUpdate("UPDATE DBINFO SET " + (oposiciones ? "DB_VERSION_PS" : "DB_VERSION") + " = '{0}'"
                    .replace("{0}", currentVersion));
        }
        // endProcess is only signalled when the statement is still open.
        if (!stm.isClosed()) {
            if (listener != null) {
                listener.endProcess(null);
            }
            stm.close();
        }
        return currentVersion;
    }

    /**
     * Packs up to three parts into one int as major, two-digit minor and two-digit patch: "4.1.10"
     * gives 40110 and "4" gives 40000. With pre=true, the text before and including filePrefix is
     * dropped and extra parts such as "sql" are ignored. Ordering holds while minor and patch stay
     * within 0–99.
     */
    private static int parseVersion(final String version, final boolean pre) {
        String[] p = pre ? version.substring(version.indexOf(filePrefix) + filePrefix.length()).split("\\.")
                : version.split("\\.");
        return Integer.parseInt(p[0] + (p.length > 1 ? String.format("%02d", Integer.valueOf(p[1])) : "00")
                + (p.length > 2 ? String.format("%02d", Integer.valueOf(p[2])) : "00"));
    }

    /**
     * An unrecognised name returns an empty list, so its tag line adds nothing to the batch.
     */
    private static List<String> expandProcedure(final Statement stm, final String metodo) throws SQLException {

        if ("idAlumno".equals(metodo)) {
            return buildStudentIdentifierUpdates(stm);
        } else if ("formulas".equals(metodo)) {
            return buildFormulaUpdates(stm);
        }
        return new ArrayList<>();
    }

    /**
     * Builds one UPDATE per ALUMNO row, with the identifier parsed from DNI by ExamUtils; both
     * values are inserted unquoted.
     */
    private static List<String> buildStudentIdentifierUpdates(final Statement stm) throws SQLException {

        List<String> updates = new ArrayList<>();
        ResultSet rs = stm.executeQuery("SELECT DNI, ID, IDENTIFICADOR FROM ALUMNO");
        while (rs.next()) {
            updates.add(MiscBase.buildParamString(ALUMNO_UPDATE_TEMPLATE,
                    new Object[]{ExamUtils.parseDniNumber(rs.getString("DNI")),
                        rs.getString("ID")}));
        }
        return updates;
    }

    /**
     * True when the first "#/for" comes after the first "#for", e.g. "a#for x#/for" gives 1 and 7.
     * "#/for" does not contain "#for", so the two searches do not overlap.
     */
    private static boolean hasForBlock(final String texto) {
        if (texto == null) {
            return false;
        }
        if (texto.indexOf("#for") != -1 &&
                texto.indexOf("#/for") > texto.indexOf("#for")) {
            return true;
        }
        return false;
    }

    private static List<String> buildFormulaUpdates(final Statement stm) throws SQLException {

        // Each pair is a table name followed by the text column to convert.
        String[][] modulos
                = // PREGUNTA/CUESTION PREGUNTA_EXAMEN/CUESTION
                // RESPUESTA/TEXTO RESPUESTA_EXAMEN/TEXTO
                // SOLUCION/RESPUESTA
                {
                    {"PREGUNTA", "CUESTION"},
                    {"PREGUNTA_EXAMEN", "CUESTION"},
                    {"RESPUESTA", "TEXTO"},
                    {"RESPUESTA_EXAMEN", "TEXTO"},
                    {"SOLUCION", "RESPUESTA"}
                };

        String updateTemplate = "UPDATE {0} SET {1} = '{2}', ES_LATEX = '{3}' WHERE ID = {4}";
        // The LIKE pattern matches rows whose column has "#for" and a later "#/for".
        String selectTemplate = "SELECT {0}, ID FROM {1} WHERE {0} LIKE '%#for%#/for%'";
        String FOR2DOLLAR = "#for";
        String DOLLAR2FOR = "#/for";
        String DOLLAR2END_FOR = "$";

        boolean daAlguna = true;

        List<String> updates = new ArrayList<>();
        for (String[] modulo : modulos) {
            ResultSet rs = stm.executeQuery(
                    MiscBase.buildParamString(selectTemplate, new Object[]{modulo[1], modulo[0]}));
            while (rs.next()) {
                String input = rs.getString(modulo[1]);
                if (input == null) {
                    input = "";
                }
                boolean esLatex = hasForBlock(input);
                if (esLatex) {
                    // Both markers become "$", so "#fora#/for" turns into "$a$"; single quotes are
                    // then doubled so the text fits the quoted SQL literal.
                    input = input.replace(FOR2DOLLAR, DOLLAR2END_FOR)
                            .replace(DOLLAR2FOR, DOLLAR2END_FOR)
                            .replace("'", "''");
                    System.out.println(MiscBase.buildParamString(updateTemplate,
                            new Object[]{modulo[0], modulo[1], input, esLatex ? "T" : "F",
                                rs.getString("ID")}));
                }
                // Rows without a block still get an update, with the text unchanged and ES_LATEX
                // 'F'; a null column was turned into an empty string above.
                try {
                    updates.add(MiscBase.buildParamString(updateTemplate,
                            new Object[]{modulo[0], modulo[1], input, esLatex ? "T" : "F",
                                rs.getLong("ID")}));
                } catch (NullPointerException e) {
                    // The row values are printed before the NullPointerException is rethrown.
                    System.out.println(
                            modulo[0] + "  " + modulo[1] + "  " + input + "  " + (esLatex ? "T" : "F") + "  "
                            + rs.getLong("ID"));
                    throw e;
                }
            }
        }
        return updates;
    }
}
