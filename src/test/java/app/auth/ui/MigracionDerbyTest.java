// Base de datos local del programa anterior (Derby): ajustes (J14: cambiar la clave de cifrado, copiar la carpeta) y
// migración a MariaDB (J8: modo MIGRAR, login con la carpeta y la clave, actualización pendiente, licencia, panel de migración,
// importación).
package app.auth.ui;

import static app.auth.ui.Pantalla.aviso;
import static app.auth.ui.Pantalla.buscarEn;
import static app.auth.ui.Pantalla.enEdt;
import static app.auth.ui.Pantalla.esperar;
import static app.auth.ui.Pantalla.esperarFormulario;
import static app.auth.ui.Pantalla.formulario;
import static app.auth.ui.Pantalla.pulsar;
import static app.auth.ui.Pantalla.sql;
import static app.auth.ui.Pantalla.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.util.SerializationUtils;

import com.midanix.base.tool.FileCrypto;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;

import app.answers.AnswerSheet;
import app.exam2.ExamConfig;
import licenseserver.LicenseServer;

/**
 * Order matters: test 1 changes the encryption password, and test 2 shows that only the new one
 * opens the database.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MigracionDerbyTest {

	/** Carpeta de db.properties (recurso de pruebas) */
	private static final Path LEGADO= Paths.get("target", "h24_legado", "gexcat.db").toAbsolutePath();
	/**
	 * Target schema of the migration. Setup drops it first, so the migration creates it fresh.
	 */
	private static final String ESQUEMA= "tcap_test_h24_derby";
	private static final String CORREO= "h24_derby@tcap.test";
	private static final String CLAVE= "Clave.Derby1";
	/**
	 * Set by test 1, used by test 2.
	 */
	private static final String CLAVE_NUEVA= "Clave.Derby2";
	/**
	 * Destination of the folder copy checked in test 1.
	 */
	private static Path copias;

	@BeforeAll
	static void preparar() throws Exception {
		Pantalla.instalarServidor();
		sql("DROP DATABASE IF EXISTS " + ESQUEMA);
		// The encrypted database is built and shut down before the program starts and opens it.
		crearLegado();
		copias= Files.createTempDirectory("h24_copias_derby");
		System.setProperty("user.home", Files.createTempDirectory("h24_home_derby").toString());
		// Servidor de licencias de prueba (siempre rechaza)
		int puerto;
		// Port 0 makes the system pick a free port. The socket is closed again so the license
		// server can bind that port.
		try (java.net.ServerSocket s= new java.net.ServerSocket(0)) {
			puerto= s.getLocalPort();
		}
		final String[] args= { String.valueOf(puerto), "0" };
		Thread servidor= new Thread(() -> {
			try {
				LicenseServer.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon thread, so the JVM can exit with the server still running.
		servidor.setDaemon(true);
		servidor.start();
		// Points the license client at the local server.
		app.alumnos.importacion.LicenseClient.defaultHost= "127.0.0.1";
		app.alumnos.importacion.LicenseClient.defaultPort= puerto;

		// Programa en modo anterior (GexCat): elección del modo de inicio
		enEdt(() -> new TCap().setVisible(true));
		enEdt(() -> {
			// False here, where the MariaDB administration test sets true.
			ExamConfig.getInstance().setTitleCase(false);
			ExamConfig.getInstance().setMailAddress(CORREO);
		});
		// Posted, not run through enEdt, because the startup dialog it shows is modal.
		// volverAlLogin answers it.
		SwingUtilities.invokeLater(() -> TCap.getInstance().startAuthentication());
		volverAlLogin();
		AuthPanel auth= formulario();
		// The login form takes the folder of the encrypted database.
		enEdt(() -> escribir(auth, "texBaseDatos", LEGADO.toString()));
	}

	/** En el modo anterior la vuelta al login pregunta de nuevo el modo de inicio: migrar */
	private static void volverAlLogin() throws Exception {
		// The dialog is found as an open window. Choosing migrate returns to the login form.
		JDialog inicio= Pantalla.ventana(app.alumnos.importacion.StartupDialog.class);
		enEdt(() -> ((AbstractButton) buscarEn(inicio, "radMigrar")).setSelected(true));
		pulsar(inicio, "btnAceptar");
		esperarFormulario(AuthPanel.class);
	}

	@Test
	@Order(1)
	void ajustesCambiarClaveYCopiarCarpeta() throws Exception {
		pulsar(formulario(), "btnAjustes");
		esperarFormulario(SettingsDialog.class);
		SettingsDialog ajustes= formulario();
		enEdt(() -> {
			((JTextComponent) buscarEn(ajustes, "texClaveActual")).setText(CLAVE);
			((JTextComponent) buscarEn(ajustes, "texClaveNueva")).setText(CLAVE_NUEVA);
			((JTextComponent) buscarEn(ajustes, "texClaveRepetir")).setText(CLAVE_NUEVA);
		});
		// After the change the program returns to the startup dialog, so the mode is chosen again.
		pulsar(ajustes, "btnCambiarClave");
		aviso(t -> t.equals(Misc.getBundle("msg.cambiarClave")), 0);
		volverAlLogin();

		pulsar(formulario(), "btnAjustes");
		esperarFormulario(SettingsDialog.class);
		SettingsDialog copia= formulario();
		// The folder is copied into the destination under its own name. service.properties in the
		// copied folder proves the copy.
		enEdt(() -> ((JTextComponent) buscarEn(copia, "texDestino")).setText(copias.toString()));
		pulsar(copia, "btnCopiar");
		aviso(t -> t.equals(Misc.getBundle("msg.copiaSeguridad")), 0);
		assertTrue(Files.exists(copias.resolve("gexcat.db").resolve("service.properties")), "no se copia la carpeta");
		volverAlLogin();
	}

	@Test
	@Order(2)
	void migrarLaBaseDeDatosAnteriorAMariaDb() throws Exception {
		AuthPanel auth= formulario();
		// La clave anterior ya no abre la base de datos
		entrar(auth, CLAVE);
		// Any notice is accepted here, but its text must not contain that word.
		String error= aviso(t -> true, 0);
		assertTrue(!error.contains("WRONG"), error);
		// Before trying again, the test waits for the login to enable Aceptar.
		esperar(() -> ((JButton) buscarEn(auth, "btnAceptar")).isEnabled(), "el login no vuelve a estar disponible");
		// Con la clave nueva se llega a la licencia, que el servidor de prueba rechaza
		entrar(auth, CLAVE_NUEVA);
		// The new password opens the database and reaches the license check, which the test server
		// rejects.
		aviso(t -> t.contains(Misc.getBundle("SocketValidator.validator")), 0);

		// Tras la licencia (como TCap.validateAndConnect con MIGRAR): panel de migración
		enEdt(() -> TCap.getInstance().showPanel(new DatabaseConnectPanel(CORREO, CLAVE_NUEVA), Misc.getBundle("ConectarBD.title.migrar")));
		DatabaseConnectPanel panel= formulario();
		pulsar(panel, "btnEditarEsquema");
		esperar(() -> buscarEn(panel, "texEsquema").isEnabled(), "no se edita el esquema");
		// The schema becomes editable only after the edit button is pressed. With an empty
		// password Aceptar has to be forced on.
		enEdt(() -> {
			((JTextComponent) buscarEn(panel, "texEsquema")).setText(ESQUEMA);
			((JTextComponent) buscarEn(panel, "texClave")).setText("");
			((JButton) buscarEn(panel, "btnAceptar")).setEnabled(true);
		});
		pulsar(panel, "btnAceptar");
		aviso(t -> t.equals(Misc.getBundle("ConectarBD.msg.migrar")), 0);
		// Vuelta al modo de inicio: ahora conectar con MariaDB
		JDialog inicio= Pantalla.ventana(app.alumnos.importacion.StartupDialog.class);
		enEdt(() -> ((AbstractButton) buscarEn(inicio, "radConectar")).setSelected(true));
		pulsar(inicio, "btnAceptar");
		esperarFormulario(AuthPanel.class);
		Pantalla.foto("migrado");

		// Prefix that qualifies each table with the migrated schema.
		String s= ESQUEMA + ".";
		assertEquals("IES Norte,IES Sur", valor("SELECT GROUP_CONCAT(nombre ORDER BY codigo) FROM " + s + "centro"));
		assertEquals("Historia:IES Sur,Matemáticas:IES Norte", valor("SELECT GROUP_CONCAT(a.nombre, ':', c.nombre ORDER BY a.nombre) FROM "
				+ s + "asignatura a JOIN " + s + "centro c ON c.id = a.centro_id"));
		assertEquals("Ana:Matemáticas,Eva:Historia,Luis:Matemáticas", valor("SELECT GROUP_CONCAT(al.nombre, ':', a.nombre ORDER BY al.nombre) FROM "
				+ s + "alumno_curso ac JOIN " + s + "alumno al ON al.id = ac.alumno_id JOIN " + s + "curso c ON c.id = ac.curso_id JOIN " + s
				+ "asignatura a ON a.id = c.asignatura_id"));
		// es_enviar_correo lo añade la actualización pendiente de la base anterior (/dbUpdate/GexCat-4.1.11.sql)
		assertEquals("Ana:T,Eva:T,Luis:F", valor("SELECT GROUP_CONCAT(nombre, ':', es_enviar_correo ORDER BY nombre) FROM " + s + "alumno"));
		assertEquals("Examen final,Primer parcial", valor("SELECT GROUP_CONCAT(descripcion ORDER BY descripcion) FROM " + s + "examen"));
		assertEquals("Ana:7.50,Eva:9.00,Luis:4.25", valor("SELECT GROUP_CONCAT(al.nombre, ':', ROUND(n.nota, 2) ORDER BY al.nombre) FROM "
				+ s + "nota n JOIN " + s + "alumno al ON al.id = n.alumno_id"));
		assertEquals("2", valor("SELECT COUNT(*) FROM " + s + "pregunta"));
		// Four answers in all, two of them marked correct.
		assertEquals("4:2", valor("SELECT CONCAT(COUNT(*), ':', SUM(es_correcta = 'T')) FROM " + s + "respuesta"));
		assertEquals("Números:¿Cuánto es 2+2?", valor("SELECT CONCAT(t.titulo, ':', p.cuestion) FROM " + s + "pregunta_tema pt JOIN " + s
				+ "tema t ON t.id = pt.tema_id JOIN " + s + "pregunta p ON p.id = pt.pregunta_id WHERE t.titulo = 'Números'"));
		assertEquals("Básicas,Repaso", valor("SELECT GROUP_CONCAT(pe.etiqueta_nombre ORDER BY pe.etiqueta_nombre) FROM " + s
				+ "pregunta_etiqueta pe JOIN " + s + "pregunta p ON p.id = pe.pregunta_id WHERE p.cuestion = '¿Cuánto es 2+2?'"));
		// One question placed in an exam, with two answers in the exam.
		assertEquals("1:2", valor("SELECT CONCAT(COUNT(DISTINCT pe.id), ':', COUNT(re.id)) FROM " + s + "pregunta_en_examen pe JOIN " + s
				+ "respuesta_en_examen re ON re.pregunta_en_examen_id = pe.id"));
		assertEquals("h24_derby", valor("SELECT codigo FROM " + s + "usuario"));
	}

	// ------------------------------------------------------------------------------------------ utilidades

	/** Base de datos anterior cifrada como la abre el login (clave = FileCrypto de la clave del usuario) */
	private static void crearLegado() throws Exception {
		// Keeps the database log inside the build folder.
		System.setProperty("derby.stream.error.file", "target/derby.log");
		// Deletes the parent folder, so create=true always starts a new database.
		FileUtils.deleteDirectory(LEGADO.getParent().toFile());
		// The encryption key is derived from the password with FileCrypto.encrypt, the same way
		// the login opens it. After test 1 changes the password, this key no longer opens the
		// database.
		String url= "jdbc:derby:" + LEGADO + ";create=true;dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey="
				+ FileCrypto.encrypt(CLAVE);
		try (Connection con= DriverManager.getConnection(url); Statement st= con.createStatement()) {
			String sql= new String(MigracionDerbyTest.class.getResourceAsStream("/legado/gexcat.sql").readAllBytes(), StandardCharsets.UTF_8);
			// Lines starting with "--" are removed, and the script is split at each semicolon that
			// ends a line. Blank pieces, such as the one after the last statement, are skipped.
			for (String s : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
				if (!s.isBlank()) {
					st.execute(s);
				}
			}
			// Configuración de la hoja del modelo de examen: objeto serializado
			AnswerSheet hoja= new AnswerSheet(1);
			hoja.recordResponse(0, 131L, 141L, 142L);
			// The serialized sheet goes into every row of modelo_examen, since the UPDATE has no
			// WHERE clause.
			try (PreparedStatement ps= con.prepareStatement("UPDATE modelo_examen SET configuracion = ?")) {
				ps.setBytes(1, SerializationUtils.serialize(hoja));
				ps.executeUpdate();
			}
		}
		try {
			// Shutting the database down releases its files before the program opens the folder.
			DriverManager.getConnection("jdbc:derby:" + LEGADO + ";shutdown=true");
		} catch (SQLException e) {
			// Derby avisa de la parada con una excepción
		}
	}

	private static void entrar(final AuthPanel auth, final String clave) throws Exception {
		enEdt(() -> {
			escribir(auth, "texCorreo", CORREO);
			escribir(auth, "texClave", clave);
		});
		pulsar(auth, "btnAceptar");
	}

	private static void escribir(final Object formulario, final String campo, final String texto) {
		JTextComponent c= buscarEn(formulario, campo);
		c.setText(texto);
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
	}
}
