// Arranque del programa (J1 inicio, J2 registro, J4 modo de inicio, J8 crear la base de datos, J5 login hasta la
// licencia) manejado desde su propia interfaz, con el servidor de licencias de prueba que siempre rechaza.
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.PantallaPrueba.contestar;
import static com.midanix.tcap.gui.main.PantallaPrueba.textoDe;
import static com.midanix.tcap.gui.main.PantallaPrueba.ventanas;
import static com.midanix.tcap.gui.main.LoggedInMainWindow.buscar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.midanix.components.misc.Misc;

import app.alumnos.importacion.LicenseClient;
import app.auth.ui.AuthPanel;
import app.auth.ui.DatabaseConnectPanel;
import app.auth.ui.RegistrationPanel;
import app.auth.ui.TwoFactorDialog;
import app.exam2.ExamConfig;
import licenseserver.LicenseServer;

/**
 * The order matters: each test starts from the screen the previous one left, going from
 * registration to database creation, then to a rejected login, then to a login that reaches the
 * rejected license, and finally to the LoggedInMainWindow fixture.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TCapStartTest {

	/**
	 * The program itself creates this schema in the second test, after arrancar drops it.
	 */
	private static final String ESQUEMA= "tcap_test_inicio";
	private static final String CORREO= "profesor.inicio@tcap.test";
	private static final String USUARIO= "profesor.inicio";
	/**
	 * The password given to the MariaDB account created in loginConClaveIncorrectaRechazado;
	 * entrar types it in for the accepted login.
	 */
	private static final String CLAVE= "Buena.Clave1";
	private static final String URL_ROOT= "jdbc:mariadb://127.0.0.1:3306/mysql";
	/**
	 * esperar polls every 100 ms, so this limit of 30 s allows about 300 checks.
	 */
	private static final long ESPERA_MS= 30_000;

	/** Peticiones que ha atendido el servidor de licencias (lo que escribe en System.out) */
	private static final AtomicInteger peticionesLicencia= new AtomicInteger();

	@BeforeAll
	static void arrancar() throws Exception {
		// Dropping the schema and the account first means the program meets a server without them
		// on every run.
		try (Connection con= DriverManager.getConnection(URL_ROOT, "root", ""); Statement st= con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + ESQUEMA);
			st.execute("DROP USER IF EXISTS '" + USUARIO + "'@'%'");
		}
		// Servidor de licencias en puertos libres; se cuentan sus respuestas
		final PrintStream salida= System.out;
		// System.out is replaced by a stream that still passes each byte to the old stream, and
		// also counts the lines that contain "-> WRONG", the line the license server writes for
		// each answer. OutputStream's default bulk writes call write(int) one byte at a time, so
		// overriding that one method sees all output.
		System.setOut(new PrintStream(new OutputStream() {
			private final StringBuilder linea= new StringBuilder();

			@Override
			public void write(final int b) {
				salida.write(b);
				// A '\n' ends a line: the buffered text is checked for the marker and then
				// cleared, so each answer is counted once.
				if (b == '\n') {
					if (linea.indexOf("-> WRONG") >= 0) {
						peticionesLicencia.incrementAndGet();
					}
					linea.setLength(0);
				} else {
					linea.append((char) b);
				}
			}
		}, true));
		// Two free ports, one for HTTP and one for the socket; the client is sent to the HTTP one.
		final int http= puertoLibre(), socket= puertoLibre();
		Thread servidor= new Thread(() -> {
			try {
				LicenseServer.main(new String[] { String.valueOf(http), String.valueOf(socket) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread, so the server, which main keeps running, does not hold the JVM open
		// after the tests.
		servidor.setDaemon(true);
		servidor.start();
		// These static fields send the program's license client to the local server started above.
		LicenseClient.defaultHost= "127.0.0.1";
		LicenseClient.defaultPort= http;

		// Primer arranque: carpeta de usuario vacía
		System.setProperty("user.home", Files.createTempDirectory("tcap_inicio").toString());
		// main runs on the EDT, and the wait below polls until the instance exists and is showing.
		SwingUtilities.invokeLater(() -> TCap.main(new String[0]));
		esperar(() -> TCap.getInstance() != null && TCap.getInstance().isShowing(), "no se muestra la ventana principal");
	}

	@AfterAll
	static void limpiar() throws Exception {
		// Only the account is dropped; the created schema is kept after the run.
		try (Connection con= DriverManager.getConnection(URL_ROOT, "root", ""); Statement st= con.createStatement()) {
			st.execute("DROP USER IF EXISTS '" + USUARIO + "'@'%'");
		}
	}

	@Test
	@Order(1)
	void primerArranqueMuestraElRegistro() throws Exception {
		TCap tcap= TCap.getInstance();
		// currentForm is read on the EDT, like every other component state in these tests.
		assertTrue(enEdt(() -> tcap.currentForm instanceof RegistrationPanel), "el formulario inicial no es el registro");
		JLabel titulo= enEdt(() -> buscar(tcap.getContentPane(), "lblTituloInicio"));
		assertEquals(Misc.getBundle("Registro.title"), enEdt(titulo::getText));
		// The translated title must not contain the bundle key, which would mean the lookup found
		// no text.
		assertFalse(titulo.getText().contains("Registro.title"), "el título es la clave sin traducir");
	}

	@Test
	@Order(2)
	void registroYCreacionDeLaBaseDeDatos() throws Exception {
		TCap tcap= TCap.getInstance();
		// Registro: el servidor no devuelve PDTE, el programa avisa y sigue como "Omitir"
		Container registro= enEdt(() -> (RegistrationPanel) tcap.currentForm);
		// invokeAndWait makes sure the fields are filled before the button is clicked on the next
		// line.
		SwingUtilities.invokeAndWait(() -> {
			((JTextComponent) buscar(registro, "texUsuario")).setText("Profesor de prueba");
			((JTextComponent) buscar(registro, "texCorreo")).setText(CORREO);
			((JTextComponent) buscar(registro, "texRepetirCorreo")).setText(CORREO);
		});
		// The click is queued with invokeLater because it opens a modal message.
		pulsar(buscar(registro, "btnAceptar"));
		// The notice about the registration contains the typed email address; index 0 dismisses it
		// and the program goes on.
		contestar(esperarDialogo(texto -> texto.contains(CORREO)), 0);

		// Modo de inicio: crear
		JDialog inicio= esperarDialogo(texto -> true, d -> buscar(d.getContentPane(), "radCrear") != null);
		// The create option is the one selected by default, so Aceptar is pressed without changing
		// it.
		assertTrue(enEdt(() -> ((AbstractButton) buscar(inicio.getContentPane(), "radCrear")).isSelected()));
		pulsar(buscar(inicio.getContentPane(), "btnAceptar"));

		// Creación en MariaDB con root sin clave
		esperar(() -> tcap.currentForm instanceof DatabaseConnectPanel, "no se muestra la creación de la base de datos");
		Container crear= enEdt(() -> (DatabaseConnectPanel) tcap.currentForm);
		SwingUtilities.invokeAndWait(() -> {
			((JTextComponent) buscar(crear, "texEquipo")).setText("127.0.0.1");
			((JTextComponent) buscar(crear, "texPuerto")).setText("3306");
			((JTextComponent) buscar(crear, "texEsquema")).setText(ESQUEMA);
			// The creation form comes pre-filled with the root user and with the email address
			// from registration.
			assertEquals("root", ((JTextComponent) buscar(crear, "texUsuario")).getText());
			assertEquals(CORREO, ((JTextComponent) buscar(crear, "texCorreo")).getText());
			((JTextComponent) buscar(crear, "texClave")).setText("");
			// El panel sólo habilita Aceptar con una clave escrita; el root de pruebas no tiene clave
			((JButton) buscar(crear, "btnAceptar")).setEnabled(true);
		});
		pulsar(buscar(crear, "btnAceptar"));
		// Index 0 confirms the creation; after that, the authentication panel must appear.
		contestar(esperarDialogo(texto -> texto.equals(Misc.getBundle("ConectarBD.msg.crear"))), 0);
		esperar(() -> tcap.currentForm instanceof AuthPanel, "tras crear no se muestra la autenticación");

		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			// Creation must leave exactly one admin user with the login code, one group and one
			// dbinfo row.
			assertEquals(1, contar(st, "SELECT COUNT(*) FROM usuario WHERE codigo = '" + USUARIO + "'"), "falta el usuario administrador");
			assertEquals(1, contar(st, "SELECT COUNT(*) FROM grupo"), "falta el grupo por defecto");
			assertEquals(1, contar(st, "SELECT COUNT(*) FROM dbinfo"), "falta la fila de dbinfo");
		}
	}

	@Test
	@Order(3)
	void loginConClaveIncorrectaRechazado() throws Exception {
		try (Connection con= DriverManager.getConnection(URL_ROOT, "root", ""); Statement st= con.createStatement()) {
			// The login account is created here with CLAVE and all rights on the schema, so that
			// only the password decides the outcome of the two logins.
			st.execute("CREATE USER '" + USUARIO + "'@'%' IDENTIFIED BY '" + CLAVE + "'");
			st.execute("GRANT ALL ON " + ESQUEMA + ".* TO '" + USUARIO + "'@'%'");
		}
		// Snapshot of the counter, so the test can prove that a wrong password sends no license
		// request.
		int antes= peticionesLicencia.get();
		AuthPanel auth= enEdt(() -> (AuthPanel) TCap.getInstance().currentForm);
		entrar(auth, "Clave.Mala");
		JDialog dialogo= esperarDialogo(texto -> texto.contains(USUARIO));
		String aviso= textoDe(dialogo);
		contestar(dialogo, 0);
		// The message is formatted with "#" as its argument and split at "#", giving the text that
		// comes before the argument; the warning shown must start with it.
		assertTrue(aviso.startsWith(Misc.getBundle("msg.accesoDenegado", "#").split("#")[0]), aviso);
		// The rejected login must enable Aceptar again, and leave no session user.
		esperar(() -> ((JButton) buscar(auth, "btnAceptar")).isEnabled(), "el login no vuelve a quedar disponible");
		assertNull(ExamConfig.getInstance().getUser(), "hay sesión con una clave incorrecta");
		assertEquals(antes, peticionesLicencia.get(), "se ha pedido la licencia con una clave incorrecta");
	}

	@Test
	@Order(4)
	void loginCorrectoTerminaEnLicenciaRechazada() throws Exception {
		TCap tcap= TCap.getInstance();
		int antes= peticionesLicencia.get();
		AuthPanel auth= enEdt(() -> (AuthPanel) tcap.currentForm);
		entrar(auth, CLAVE);
		// The warning is found by its validator text, which appears once the license server has
		// answered.
		JDialog aviso= esperarDialogo(texto -> texto.contains(Misc.getBundle("SocketValidator.validator")));
		// Exactly one new "-> WRONG" line: one request per accepted login.
		assertEquals(antes + 1, peticionesLicencia.get(), "el servidor de licencias no ha recibido la petición");
		contestar(aviso, 0);
		// A rejected license must leave no migration scripts and no group, and it must keep the
		// four data buttons disabled.
		assertNull(tcap.getMigrationScripts(), "la licencia rechazada ha dejado datos de licencia");
		assertNull(ExamConfig.getInstance().getGroup(), "hay grupo sin licencia");
		for (String boton : new String[] { "btnCentros", "btnAsignaturas", "btnAlumnos", "btnPreguntas" }) {
			assertFalse(enEdt(() -> ((JButton) buscar(tcap.getContentPane(), boton)).isEnabled()), boton + " habilitado sin licencia");
		}
		// No two-factor dialog may be showing after the rejection.
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof TwoFactorDialog));
	}

	@Test
	@Order(5)
	void fixtureAbreLaVentanaConSesion() throws Exception {
		// The fixture opens the same schema with the registered email address and must reach a
		// session with a user and a group.
		TCap tcap= LoggedInMainWindow.open(ESQUEMA, CORREO);
		assertEquals(USUARIO, ExamConfig.getInstance().getUser().getCode());
		assertNotNull(ExamConfig.getInstance().getGroup());
		for (String boton : new String[] { "btnCentros", "btnAlumnos", "btnPropiedades", "btnAcercaDe" }) {
			assertTrue(enEdt(() -> ((JButton) buscar(tcap.getContentPane(), boton)).isEnabled()), boton + " deshabilitado tras el login");
		}
		pulsar(buscar(tcap.getContentPane(), "btnCentros"));
		// The centres form counts as shown whether it is a visible window or only its content pane
		// is visible.
		esperar(() -> Arrays.stream(Window.getWindows())
				.anyMatch(w -> w instanceof CentroForm && (w.isShowing() || ((CentroForm) w).getContentPane().isShowing())),
				"no se muestra el formulario de centros");
	}

	// ------------------------------------------------------------------------------------------ utilidades

	private static void entrar(final AuthPanel auth, final String clave) throws Exception {
		// invokeAndWait finishes the typing before the enabled check that follows.
		SwingUtilities.invokeAndWait(() -> {
			((JTextComponent) buscar(auth, "texCorreo")).setText(CORREO);
			JTextComponent campo= buscar(auth, "texClave");
			campo.setText(clave);
			// setText produces no key events, so a KEY_RELEASED is sent to the password field; the
			// assertion after it checks that Aceptar has become enabled.
			campo.dispatchEvent(new KeyEvent(campo, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		});
		assertTrue(enEdt(() -> ((JButton) buscar(auth, "btnAceptar")).isEnabled()), "Aceptar deshabilitado con correo y clave");
		pulsar(buscar(auth, "btnAceptar"));
	}

	private static long contar(final Statement st, final String sql) throws Exception {
		try (ResultSet rs= st.executeQuery(sql)) {
			// COUNT(*) always returns one row, so the result of next() is not checked.
			rs.next();
			return rs.getLong(1);
		}
	}

	private static int puertoLibre() throws Exception {
		// Port 0 makes the system choose a free port; the socket closes on return so the server
		// can bind that port.
		try (ServerSocket s= new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Pulsa sin esperar: el botón puede abrir un diálogo modal */
	private static void pulsar(final AbstractButton boton) {
		assertNotNull(boton);
		SwingUtilities.invokeLater(boton::doClick);
	}

	private static <T> T enEdt(final Callable<T> c) throws Exception {
		return PantallaPrueba.enEdt(c);
	}

	private static void esperar(final Callable<Boolean> condicion, final String mensaje) throws Exception {
		long fin= System.currentTimeMillis() + ESPERA_MS;
		// The condition runs on the EDT; a null result counts as false, the same as FALSE.
		while (!Boolean.TRUE.equals(enEdt(condicion))) {
			if (System.currentTimeMillis() > fin) {
				// The failure lists the open windows, to show which screen was left waiting.
				throw new AssertionError(mensaje + "; ventanas: " + ventanas());
			}
			Thread.sleep(100);
		}
	}

	private static JDialog esperarDialogo(final Predicate<String> texto) throws Exception {
		return esperarDialogo(texto, d -> true);
	}

	/** Diálogo visible cuyo texto cumple la condición */
	private static JDialog esperarDialogo(final Predicate<String> texto, final Predicate<JDialog> condicion) throws Exception {
		// AtomicReference carries the matching dialog out of the lambda that runs on the EDT.
		AtomicReference<JDialog> r= new AtomicReference<>();
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing JDialogs are tested, with the dialog condition checked before the
				// text.
				if (w instanceof JDialog && w.isShowing() && condicion.test((JDialog) w) && texto.test(textoDe((JDialog) w))) {
					r.set((JDialog) w);
					return true;
				}
			}
			return false;
		}, "no aparece el diálogo esperado");
		return r.get();
	}

}
