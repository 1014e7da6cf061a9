// Fixture de pruebas: deja la ventana principal como la deja un login correcto (esquema de prueba creado por
// DatabaseMigrator, contexto de Spring, usuario y grupo en ExamConfig, botones habilitados) sin pasar por
// LicenseValidator, para abrir cada formulario desde su botón. Uso: TCap tcap= LoggedInMainWindow.open("tcap_test_x");
package com.midanix.tcap.gui.main;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.midanix.base.dao.jpa.AuditorAwareImpl;

import app.auth.ui.AuthPanel;
import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.migration.DatabaseMigrator;
import app.migration.DbMigrationCallback;
import app.persistence.JpaConfig;

/**
 * Test fixture with only static members. Every call rewrites the static connection and session
 * state, and it reuses the TCap window if one is already open in the JVM.
 */
public final class LoggedInMainWindow {

	public static final String HOST= "127.0.0.1";
	public static final String PUERTO= "3306";
	public static final String CORREO= "docente@tcap.test";

	private LoggedInMainWindow() {
	}

	/** Abre la ventana principal con la sesión iniciada en el esquema indicado (se borra y se vuelve a crear). */
	public static TCap open(final String esquema) throws Exception {
		return open(esquema, CORREO);
	}

	public static TCap open(final String esquema, final String correo) throws Exception {
		final String usuario= correo.toLowerCase(Locale.ENGLISH).split("@")[0];
		// The schema is dropped and rebuilt before the window or the Spring context uses it.
		crearEsquema(esquema, correo);

		// Ventana principal (primer arranque con una carpeta de usuario vacía si no estaba abierta)
		if (TCap.getInstance() == null) {
			// user.home is redirected only when no window exists yet, before TCap is constructed.
			// Later calls keep the same window and folder.
			System.setProperty("user.home", Files.createTempDirectory("tcap_home").toString());
			// invokeAndWait makes construction finish before getInstance is read below.
			SwingUtilities.invokeAndWait(() -> new TCap().setVisible(true));
		}
		final TCap tcap= TCap.getInstance();

		// Lo que hace TCap.validateAndConnect en modo MariaDB hasta la licencia
		ExamConfig.getInstance().setTitleCase(true);
		ExamConfig.getInstance().setSchema(true);
		ExamConfig.getInstance().setMailAddress(correo.toLowerCase(Locale.ENGLISH));
		ExamUtils.setDbUrl(String.join(",", HOST, PUERTO, esquema));
		DatabaseAdmin.setHost(HOST);
		DatabaseAdmin.setPort(PUERTO);
		DatabaseAdmin.setSchema(esquema);
		DatabaseAdmin.adminUser= "root";
		DatabaseAdmin.adminPassword= "";
		tcap.connectionOptions= new DatabaseAdmin().listSchemas();
		TCap.dbSchema= "jdbc:mariadb://" + HOST + ":" + PUERTO + "/" + esquema;
		TCap.dbUser= "root";
		TCap.dbPassword= "";
		TCap.springContext= new AnnotationConfigApplicationContext(JpaConfig.class);
		// Private TCap methods are called by reflection, matched by name and argument count.
		invocar(tcap, "loadUsuarioRepository");
		invocar(tcap, "loadUserSession", usuario);
		asignar(tcap, "appVersion", "");
		// Read from the dbinfo row written by the migration. This is null if the table is empty.
		asignar(tcap, "dbVersion", versionBd(esquema));
		// Respuesta de una licencia válida: [0] etiqueta del segundo factor, [1] "...(licenciatario dd/mm/aaaa)"
		asignar(tcap, "migrationScripts", new String[] { null, "TCap (Centro de pruebas 31/12/2099)" });

		// This runs on the event thread and waits, so the returned window already has the session
		// initialized.
		SwingUtilities.invokeAndWait(() -> {
			// On a reused window the existing auth form is kept and only marked as validated.
			if (campo(tcap, "authForm") == null) {
				tcap.startAuthentication();
			}
			((AuthPanel) campo(tcap, "authForm")).setValidated(true);
			tcap.currentForm= null;
			// Lo que hace TwoFactorDialog al aceptar el código
			tcap.initializeSession();
		});
		return tcap;
	}

	/** Busca dentro del contenedor el componente con el nombre indicado (nombres del .jfd) */
	public static <T extends Component> T buscar(final Container contenedor, final String nombre) {
		// Depth-first search that returns the first match in component order, or null. The cast is
		// unchecked, so a wrong T fails in the caller.
		for (Component c : contenedor.getComponents()) {
			if (nombre.equals(c.getName())) {
				@SuppressWarnings("unchecked")
				T t= (T) c;
				return t;
			}
			if (c instanceof Container) {
				T t= buscar((Container) c, nombre);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Crea el esquema como DatabaseConnectPanel en modo crear: Flyway + DbMigrationCallback (usuario admin, grupo, dbinfo) */
	private static void crearEsquema(final String esquema, final String correo) throws Exception {
		// This connects to the "mysql" schema because the target schema may not exist yet.
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PUERTO + "/mysql", "root", "");
				Statement st= con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + esquema);
		}
		DatabaseAdmin.setHost(HOST);
		DatabaseAdmin.setPort(PUERTO);
		DatabaseAdmin.setSchema(esquema);
		DatabaseAdmin.adminUser= "root";
		DatabaseAdmin.adminPassword= "";
		// These migration settings are static and must be set before the DatabaseMigrator is
		// constructed.
		DbMigrationCallback.databasePath= null;
		DbMigrationCallback.derbyPassword= "1234";
		DbMigrationCallback.derbyUsername= correo.toLowerCase(Locale.ENGLISH);
		AuditorAwareImpl.USER= correo.toLowerCase(Locale.ENGLISH).split("@")[0];
		new DatabaseMigrator();
	}

	private static String versionBd(final String esquema) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PUERTO + "/" + esquema, "root", "");
				Statement st= con.createStatement();
				ResultSet rs= st.executeQuery("SELECT db_version FROM dbinfo")) {
			// Only the first row is read.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void invocar(final TCap tcap, final String metodo, final Object... args) throws Exception {
		for (Method m : TCap.class.getDeclaredMethods()) {
			if (m.getName().equals(metodo) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(tcap, args);
				return;
			}
		}
		// Thrown when no declared method has that name and argument count.
		throw new NoSuchMethodException(metodo);
	}

	private static void asignar(final TCap tcap, final String nombre, final Object valor) throws Exception {
		Field f= TCap.class.getDeclaredField(nombre);
		f.setAccessible(true);
		f.set(tcap, valor);
	}

	/**
	 * Reflection failures become an unchecked IllegalStateException, so this can be called inside
	 * the Runnable passed to invokeAndWait.
	 */
	static Object campo(final TCap tcap, final String nombre) {
		try {
			Field f= TCap.class.getDeclaredField(nombre);
			f.setAccessible(true);
			return f.get(tcap);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
