// Entradas de línea de órdenes: DatabaseMigrator, DatabaseAdmin (reescritura del volcado de tcap_ps_demo),
// LicenseClient (contra el servidor de licencias de prueba de esta máquina) y HelpViewer (XHTML en una ventana).
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

import app.alumnos.importacion.HelpViewer;
import app.alumnos.importacion.LicenseClient;
import app.db.DatabaseAdmin;
import app.migration.DatabaseMigrator;
import app.migration.DbMigrationCallback;
import licenseserver.LicenseServer;

class LineaDeComandosTest {

	/**
	 * The schema is dropped first so the first migration starts from an empty database. The second
	 * run must then leave the history as it was.
	 */
	@Test
	void migradorSegundaVezNoAplicaNada() throws Exception {
		String esquema= "tcap_test_h24_m";
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306", "root", ""); Statement st= con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + esquema);
		}
		DatabaseAdmin.setHost("127.0.0.1");
		DatabaseAdmin.setSchema(esquema);
		// These settings go in through static fields, since main is then called with no arguments.
		DbMigrationCallback.databasePath= null;
		DbMigrationCallback.derbyUsername= "h24_demo@tcap.test";
		DatabaseMigrator.main();
		// The query returns one row: applied migrations, the time of the latest one, and users in
		// the schema. The same row after the second run shows that nothing new was applied.
		String historia= "SELECT COUNT(*), MAX(installed_on), (SELECT COUNT(*) FROM " + esquema + ".usuario) FROM " + esquema + ".flyway_schema_history";
		String primera= fila(historia);
		DatabaseMigrator.main();
		assertEquals(primera, fila(historia));
		// The third field is the user count, so migrating must leave exactly one user.
		assertTrue(primera.endsWith("|1"), primera);
	}

	@Test
	void volcadoDeTcapPsDemoReescrito() throws Exception {
		Path dir= Files.createTempDirectory("h24_copias");
		DatabaseAdmin.backupDir= dir.toString();
		// Sin volcado: el error de la propia lectura, y no se escribe nada
		DatabaseAdmin.main(new String[0]);
		// With no input dump in the folder, no output dump may be written.
		assertFalse(Files.exists(dir.resolve("tcap_ps_demo_0000000.sql")));

		// The input dump has the "_in_" infix, and its DEFAULT nextval clause on id is what the
		// rewrite must handle.
		Files.writeString(dir.resolve("tcap_ps_demo_in_0000000.sql"), "CREATE TABLE `centro` (\n"
				+ "  `id` bigint(20) NOT NULL DEFAULT nextval(`tcap_ps_demo`.`cen_sequence`),\n  `codigo` varchar(10) NOT NULL\n);\n");
		DatabaseAdmin.main(new String[0]);
		String salida= Files.readString(dir.resolve("tcap_ps_demo_0000000.sql"));
		// The output keeps the table without the DEFAULT. Sequence defaults come back as ALTER
		// TABLE statements after a USE of the schema, and the one checked names the alumno table.
		assertTrue(salida.startsWith("CREATE TABLE `centro` (\n  `id` bigint(20) NOT NULL,\n"), salida);
		assertTrue(salida.contains("USE `tcap_ps_demo`;\nALTER TABLE alumno ALTER COLUMN id SET DEFAULT nextval(`tcap_ps_demo`.`alu_sequence`);\n"));
		// After the rewrite, the input dump is gone.
		assertFalse(Files.exists(dir.resolve("tcap_ps_demo_in_0000000.sql")));
	}

	@Test
	void clienteDeLicenciasRecibeElRechazo() throws Exception {
		int http;
		// Port 0 makes the system choose a free port. The socket is closed at once so the license
		// server can bind that port.
		try (ServerSocket s= new ServerSocket(0)) {
			http= s.getLocalPort();
		}
		final int puerto= http;
		Thread servidor= new Thread(() -> {
			try {
				LicenseServer.main(new String[] { String.valueOf(puerto), "0" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon thread, the server does not keep the JVM alive after the tests.
		servidor.setDaemon(true);
		servidor.start();
		// This gives the server time to listen before the client connects.
		Thread.sleep(500);
		// The request "consulta" is answered with a reply starting with WRONG, the rejection this
		// test expects.
		assertTrue(new LicenseClient().requestHttpLicense("consulta", "127.0.0.1", puerto).startsWith("WRONG"));
	}

	@Test
	void ayudaXhtmlEnUnaVentana() throws Exception {
		HelpViewer.main(new String[] { "-url", "/ayuda/prueba.xhtml" });
		Frame ventana= Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElseThrow();
		XHTMLPanel panel= panelXhtml(ventana);
		// The title is read on the event dispatch thread, and invokeAndWait waits for the check to
		// finish.
		SwingUtilities.invokeAndWait(() -> assertEquals("Ayuda de TCap", panel.getDocumentTitle()));
		ventana.dispose();
	}

	private static XHTMLPanel panelXhtml(final java.awt.Container c) {
		for (java.awt.Component h : c.getComponents()) {
			// Depth-first search: a child is either the panel itself or a container searched
			// recursively. The first panel found is returned, or null if there is none.
			XHTMLPanel p= h instanceof XHTMLPanel ? (XHTMLPanel) h : h instanceof java.awt.Container ? panelXhtml((java.awt.Container) h) : null;
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Each call opens its own connection and reads only the first row, joining its three columns
	 * with "|".
	 */
	private static String fila(final String consulta) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306", "root", ""); Statement st= con.createStatement();
				ResultSet rs= st.executeQuery(consulta)) {
			rs.next();
			return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3);
		}
	}
}
