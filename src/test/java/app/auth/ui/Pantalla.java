// Utilidades de las pruebas de administración de la base de datos: manejar la ventana principal como un usuario
// (esperar formularios y diálogos, pulsar, cerrar avisos) y preparar el servidor (instalacion.sql, cuentas, esquemas).
package app.auth.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.midanix.tcap.gui.main.PantallaPrueba;
import com.midanix.tcap.gui.main.TCap;

final class Pantalla {

	/**
	 * URL_ROOT points at the mysql system schema on the local server. Each call to sql or valor
	 * opens a new root connection through it and closes it before returning.
	 */
	static final String URL_ROOT= "jdbc:mariadb://127.0.0.1:3306/mysql";
	/**
	 * Deadline for every esperar loop. At one poll per 100 ms it allows roughly 600 checks before
	 * the test fails.
	 */
	private static final long ESPERA_MS= 60_000;

	private Pantalla() {
	}

	/** Ejecuta la preparación del servidor que hace la instalación (idempotente) */
	static void instalarServidor() throws Exception {
		// The script comes from the test classpath. If the resource is missing, in is null and
		// readAllBytes throws a NullPointerException.
		try (InputStream in= Pantalla.class.getResourceAsStream("/db/instalacion.sql")) {
			// Whole-line comments are blanked first, with (?m) making ^ and $ match at each line,
			// so a semicolon inside a comment cannot cut a statement. The split then needs a
			// semicolon followed by a line break, so "a;\n\nb;\n" gives "a", "b" and a trailing
			// empty piece.
			String sql= new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
			sql(sql.split(";\\s*\\n"));
		}
	}

	/** Sentencias como root */
	static void sql(final String... sentencias) throws SQLException {
		// All sentences share one connection and run in order. The first failure throws
		// SQLException and skips the rest, while the earlier ones stay applied under JDBC's
		// default auto-commit.
		try (Connection con= DriverManager.getConnection(URL_ROOT, "root", ""); Statement st= con.createStatement()) {
			for (String s : sentencias) {
				// Skips the empty pieces the split in instalarServidor leaves, such as the one
				// after the last semicolon.
				if (!s.isBlank()) {
					st.execute(s);
				}
			}
		}
	}

	/**
	 * Returns the first column of the first row as text. It returns null when there are no rows or
	 * when that value is SQL NULL, and ignores any further rows.
	 */
	static String valor(final String consulta) throws SQLException {
		try (Connection con= DriverManager.getConnection(URL_ROOT, "root", ""); Statement st= con.createStatement();
				ResultSet rs= st.executeQuery(consulta)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Cuenta de docente con el rol TCapUser, como la crea DatabaseAdmin.createUser */
	static void crearCuenta(final String usuario, final String clave) throws SQLException {
		// Dropping the account first lets a test call this repeatedly with the same name. The
		// default role makes TCapUser active on login without a SET ROLE.
		sql("DROP USER IF EXISTS '" + usuario + "'@'%'", "CREATE USER '" + usuario + "'@'%' IDENTIFIED BY '" + clave + "'",
				"GRANT TCapUser TO '" + usuario + "'@'%'", "SET DEFAULT ROLE TCapUser FOR '" + usuario + "'@'%'");
	}

	static boolean conecta(final String usuario, final String clave) {
		// The URL names no schema, so only the credentials are tested. Any SQLException, whatever
		// its cause, gives false.
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", usuario, clave)) {
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/** Formulario mostrado en la ventana principal (TCap.currentForm) */
	@SuppressWarnings("unchecked")
	static <T> T formulario() throws Exception {
		java.lang.reflect.Field f= TCap.class.getDeclaredField("currentForm");
		f.setAccessible(true);
		return (T) f.get(TCap.getInstance());
	}

	static void esperarFormulario(final Class<?> clase) throws Exception {
		esperar(() -> clase.isInstance(formulario()), "no se muestra " + clase.getSimpleName());
	}

	/** Componente por su nombre del .jfd */
	static <T extends Component> T buscar(final Object formulario, final String nombre) throws Exception {
		// The search runs on the EDT. When nothing matches, assertNotNull fails the test with the
		// component name as message.
		T t= enEdt(() -> buscarEn(formulario, nombre));
		assertNotNull(t, nombre);
		return t;
	}

	/** Componente del formulario: los que se muestran en la ventana principal están en su panel de inicio */
	static <T extends java.awt.Component> T buscarEn(final Object formulario, final String nombre) {
		try {
			java.awt.Container c;
			// A showing Window is searched directly. In any other case the formulario argument is
			// only used for this choice, and the search covers TCap's inicioPanel instead.
			if (formulario instanceof java.awt.Window && ((java.awt.Window) formulario).isShowing()) {
				c= (java.awt.Container) formulario;
			} else {
				java.lang.reflect.Field f= TCap.class.getDeclaredField("inicioPanel");
				f.setAccessible(true);
				c= (java.awt.Container) f.get(TCap.getInstance());
			}
			return com.midanix.tcap.gui.main.LoggedInMainWindow.buscar(c, nombre);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Pulsa sin esperar: el botón puede abrir un diálogo modal */
	static void pulsar(final Object formulario, final String boton) throws Exception {
		AbstractButton b= buscar(formulario, boton);
		// The click is queued instead of run here. If it opens a modal dialog, the test thread
		// keeps going and can find that dialog with aviso or ventana.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void enEdt(final Runnable r) throws Exception {
		// Blocks until r has run on the EDT. Calling it from the EDT itself makes invokeAndWait
		// throw an Error.
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T enEdt(final Callable<T> c) throws Exception {
		return PantallaPrueba.enEdt(c);
	}

	static void esperar(final Callable<Boolean> condicion, final String mensaje) throws Exception {
		long fin= System.currentTimeMillis() + ESPERA_MS;
		// The condition runs on the EDT every 100 ms. Boolean.TRUE.equals treats a null result as
		// not yet met.
		while (!Boolean.TRUE.equals(enEdt(condicion))) {
			if (System.currentTimeMillis() > fin) {
				// The failure message lists the text of every showing dialog and the main window
				// title, to show what was on screen when the wait ran out.
				throw new AssertionError(mensaje + "; diálogos: " + dialogos());
			}
			Thread.sleep(100);
		}
	}

	/** Espera el aviso cuyo texto cumple la condición, lo cierra con el botón indicado y devuelve su texto */
	static String aviso(final Predicate<String> texto, final int boton) throws Exception {
		AtomicReference<JDialog> r= new AtomicReference<>();
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing JDialogs that contain a JOptionPane count. The first one in
				// Window.getWindows order whose text passes the predicate is taken.
				if (w instanceof JDialog && w.isShowing() && opciones((JDialog) w) != null && texto.test(textoDe((JDialog) w))) {
					r.set((JDialog) w);
					return true;
				}
			}
			return false;
		}, "no aparece el aviso esperado");
		JDialog d= r.get();
		String mensaje= enEdt(() -> textoDe(d));
		foto(d, "aviso");
		JOptionPane panel= enEdt(() -> opciones(d));
		// Panes built from standard option types have no options array, so boton is passed as the
		// int result value, such as JOptionPane.YES_OPTION. With custom options, boton is an index
		// into that array.
		Object[] opciones= panel.getOptions();
		SwingUtilities.invokeLater(() -> {
			panel.setValue(opciones == null ? Integer.valueOf(boton) : opciones[boton]);
			d.setVisible(false);
		});
		// Waiting until the dialog is hidden stops a later aviso call from matching the same
		// dialog again.
		esperar(() -> !d.isShowing(), "el aviso no se cierra");
		return mensaje;
	}

	/** Diálogo visible (no aviso) de la clase indicada */
	static <T extends Window> T ventana(final Class<T> clase) throws Exception {
		return PantallaPrueba.ventana(clase);
	}

	/** Captura de la ventana en el directorio de la propiedad tcap.capturas, si se indica */
	static void foto(final Window w, final String nombre) {
		String dir= System.getProperty("tcap.capturas");
		// Without the property, captures are skipped entirely.
		if (dir == null) {
			return;
		}
		try {
			BufferedImage img= enEdt(() -> {
				// A window with zero width or height makes the BufferedImage constructor throw
				// IllegalArgumentException, which the catch below prints.
				BufferedImage i= new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
				w.paintAll(i.getGraphics());
				return i;
			});
			// The suffix keeps the last five digits of the millisecond clock, so a time ending in
			// 123456 gives aviso_23456.png.
			ImageIO.write(img, "png", new File(dir, nombre + "_" + System.currentTimeMillis() % 100000 + ".png"));
		} catch (Exception e) {
			// Capture errors are only printed and never fail the test.
			e.printStackTrace();
		}
	}

	static void foto(final String nombre) {
		foto(TCap.getInstance(), nombre);
	}

	/**
	 * Depth-first search through nested containers. It returns the first JOptionPane found, or
	 * null if there is none.
	 */
	private static JOptionPane opciones(final Container c) {
		for (Component h : c.getComponents()) {
			if (h instanceof JOptionPane) {
				return (JOptionPane) h;
			}
			if (h instanceof Container) {
				JOptionPane p= opciones((Container) h);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	private static String textoDe(final JDialog d) {
		JOptionPane p= opciones(d.getContentPane());
		// Dialogs without an option pane are described by their title.
		return p == null ? d.getTitle() : String.valueOf(p.getMessage());
	}

	private static String dialogos() {
		StringBuilder sb= new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog) {
				sb.append('[').append(textoDe((JDialog) w)).append("] ");
			}
		}
		// When there is no main window instance, the text reads "formulario: null".
		return sb.toString() + " formulario: " + (TCap.getInstance() == null ? null : TCap.getInstance().getTitle());
	}
}
