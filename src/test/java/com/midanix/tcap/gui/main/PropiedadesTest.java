// Opciones (btnPropiedades → PropertiesDialog) desde la ventana principal abierta tras la licencia: ajustes de las cuatro
// pestañas guardados en ~/.tcap/config.xml y vueltos a leer al arrancar, idioma base de las preguntas, comprobación del
// correo contra un servidor SMTP local (GreenMail), de la clave de traducción y de LaTeX, y la salida del programa
// (confirmación, ajustes de la ventana, aviso de copia antigua, importación de la configuración de GexCat).
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.PantallaPrueba.sql;
import static com.midanix.tcap.gui.main.LoggedInMainWindow.buscar;
import static com.midanix.tcap.gui.main.PantallaPrueba.contestar;
import static com.midanix.tcap.gui.main.PantallaPrueba.enEdt;
import static com.midanix.tcap.gui.main.PantallaPrueba.esperar;
import static com.midanix.tcap.gui.main.PantallaPrueba.mensaje;
import static com.midanix.tcap.gui.main.PantallaPrueba.pulsar;
import static com.midanix.tcap.gui.main.PantallaPrueba.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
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

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.midanix.components.misc.Misc;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import app.alumnos.importacion.StartupDialog;
import app.bean.AppSettings;
import app.bean.TCapSettings;
import app.db.DatabaseAdmin;
import app.enums.SheetLanguage;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils.MailSecurity;
import app.exam2.ExamUtils.StudentNameFormat;

/**
 * The tests must run in this order because all of them share one main window, the ExamConfig
 * singleton and the same configuration file, so each one starts from what the previous one saved.
 * The last test also points user.home at a new folder, which changes where the configuration is
 * read and written from then on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PropiedadesTest {

	/**
	 * Schema given to LoggedInMainWindow.open and written into the raw SQL that inserts and reads
	 * the pregunta table.
	 */
	private static final String ESQUEMA= "tcap_test_h14_opciones";
	/**
	 * The one main window for every test; abrirOpciones opens the options dialog by pressing its
	 * btnPropiedades.
	 */
	private static TCap tcap;
	/**
	 * Local SMTP server that the mail check in comprobarCorreo sends to.
	 */
	private static GreenMail correo;

	@BeforeAll
	static void abrir() throws Exception {
		tcap= LoggedInMainWindow.open(ESQUEMA);
		// Port 0 lets GreenMail choose a free port, and datosCorreo reads the chosen port back
		// with getSmtp().getPort() to type it into the dialog.
		correo= new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// datosCorreo types the account profe with this password, so the mail check succeeds; the
		// password "Mala" fails against it and brings up the program's error message.
		correo.setUser("profe@tcap.test", "profe", "Clave.Correo1");
		correo.start();
	}

	@Test
	@Order(1)
	void opcionesGuardadasYLeidasAlArrancar() throws Exception {
		// Each row holds the teacher, the student name format, the warning days, the LaTeX flag,
		// the resolution, the two-column flag, the mail security, the server, the subject and the
		// port. The two rows differ in every field, so the second pass proves that each value is
		// overwritten and not left over from the first.
		Object[][] juegos= {
				{ "Profesora Uno", StudentNameFormat.NOMBRE_APELLIDOS, "15", true, "150", true, MailSecurity.STARTTLS, "smtp.uno.example", "Asunto uno", "2587" },
				{ "Profesor Dos", StudentNameFormat.APELLIDOS_NOMBRE, "40", false, "96", false, MailSecurity.SSL_TLS, "smtp.dos.example", "Asunto dos", "2465" } };
		for (Object[] j : juegos) {
			PropertiesDialog d= abrirOpciones();
			// Components are only touched on the EDT through enEdt, which takes a Callable, so
			// each block ends with return null.
			enEdt(() -> {
				texto(d, "texUsuario", (String) j[0]);
				((JComboBox<?>) buscar(d, "cmbFormatoAlumno")).setSelectedItem(j[1]);
				texto(d, "texDiasAviso", (String) j[2]);
				((AbstractButton) buscar(d, "chkLatex")).setSelected((Boolean) j[3]);
				texto(d, "texResolucion", (String) j[4]);
				((AbstractButton) buscar(d, "chkDobleColumna")).setSelected((Boolean) j[5]);
				((AbstractButton) buscar(d, j[6] == MailSecurity.STARTTLS ? "radSTARTTLS" : "radSSLTLS")).setSelected(true);
				texto(d, "texServidor", (String) j[7]);
				texto(d, "texAsunto", (String) j[8]);
				texto(d, "texPuerto", (String) j[9]);
				return null;
			});
			// aceptar also answers the restart prompt when it appears, and it waits until the
			// dialog has closed before the file is read.
			aceptar(d);
			// The raw XML text is checked, so the element names written to the configuration file
			// are part of what this test asserts.
			String xml= Files.readString(new File(Misc.getConfigFilename()).toPath());
			// The name format is matched through Enum.name(), while the security value goes
			// through string concatenation and so through its toString().
			assertTrue(xml.contains("<teacher>" + j[0] + "</teacher>") && xml.contains("<studentFormat>" + ((Enum<?>) j[1]).name() + "</studentFormat>")
					&& xml.contains("<connectionType>" + j[6] + "</connectionType>") && xml.contains("<server>" + j[7] + "</server>"), xml);

			// Nuevo arranque: los ajustes se leen del fichero
			ExamConfig.getInstance().setTeacher(null);
			// Clearing these two values in the singleton before reloading proves that loadSettings
			// takes them from the file and not from the values the dialog left in memory.
			ExamConfig.getInstance().setConnectionType(null);
			// loadSettings is private in TCap, so invocar calls it by reflection to stand for a
			// new start of the program.
			enEdt(() -> invocar("loadSettings"));
			ExamConfig c= ExamConfig.getInstance();
			assertEquals(j[0], c.getTeacher());
			assertEquals(j[1], c.getStudentFormat());
			// The dialog fields hold text while the configuration holds ints, so "15" must come
			// back as 15 and "150" as 150.
			assertEquals(Integer.parseInt((String) j[2]), c.getWarningDays());
			assertEquals(j[3], c.isLatex());
			assertEquals(Integer.parseInt((String) j[4]), c.getResolution());
			assertEquals(j[5], c.isDobleColumna());
			assertEquals(j[6], c.getConnectionType());
			assertEquals(j[7], c.getServer());
			assertEquals(j[8], c.getSubject());
			// y el diálogo los muestra
			PropertiesDialog d2= abrirOpciones();
			assertEquals(j[0], enEdt(() -> ((JTextComponent) buscar(d2, "texUsuario")).getText()));
			// con el puerto guardado, no el de la seguridad elegida
			assertEquals(j[9], enEdt(() -> ((JTextComponent) buscar(d2, "texPuerto")).getText()));
			// The radio that matches the saved security must be the one selected when the dialog
			// opens again.
			assertTrue(enEdt(() -> ((AbstractButton) buscar(d2, j[6] == MailSecurity.STARTTLS ? "radSTARTTLS" : "radSSLTLS")).isSelected()));
			// btnSalir closes without saving; the wait keeps the next pass from opening a second
			// dialog while this one is still showing.
			pulsar(d2, "btnSalir");
			esperar(() -> !d2.isShowing(), "no se cierra");
		}
	}

	@Test
	@Order(2)
	void idiomaBaseDeLasPreguntas() throws Exception {
		// One question is in 'fr' and the other has no language; after the base language changes,
		// both rows must read 'es'.
		sql("INSERT INTO " + ESQUEMA + ".pregunta (cuestion, idioma) VALUES ('¿Uno?', 'fr'), ('¿Dos?', null)");
		PropertiesDialog d= abrirOpciones();
		enEdt(() -> {
			texto(d, "texUsuario", "Profesora");
			((JComboBox<?>) buscar(d, "cmbIdiomaBase")).setSelectedItem(SheetLanguage.ESPANOL);
			return null;
		});
		// pulsar is used here instead of aceptar because this path brings up its own series of
		// messages.
		pulsar(d, "btnAceptar");
		// The confirmation text carries the display name of the chosen language; answering with
		// index 0 accepts the change.
		contestar(mensaje(t -> t.equals(Misc.getBundle("Propiedades.msg.cambiarIdiomaBase", SheetLanguage.ESPANOL.getDisplayName()))), 0);
		String reiniciar= Misc.getBundle("Propiedades.msg.reiniciar");
		// Whether the update notice or the restart prompt comes next depends on the JVM language.
		// When the restart prompt comes, it is answered with index 1 and the update notice is then
		// awaited.
		JDialog m= mensaje(t -> t.equals(Misc.getBundle("msg.actualizarIdioma")) || t.equals(reiniciar));
		if (PantallaPrueba.textoDe(m).equals(reiniciar)) {
			contestar(m, 1);
			m= mensaje(t -> t.equals(Misc.getBundle("msg.actualizarIdioma")));
		}
		contestar(m, 0);
		esperar(() -> !d.isShowing(), "no se cierra");
		// consulta puts '|' after the first column of each row, so the two rows ordered by id give
		// "es|es|".
		assertEquals("es|es|", consulta("SELECT idioma FROM " + ESQUEMA + ".pregunta ORDER BY id"));
		assertEquals(SheetLanguage.ESPANOL, ExamConfig.getInstance().getBaseLanguage());
	}

	@Test
	@Order(3)
	void comprobarCorreo() throws Exception {
		PropertiesDialog d= abrirOpciones();
		// Tab index 3 holds the mail settings.
		pestana(d, 3);
		// Servidor vacío: lo pide
		datosCorreo(d, "", "Clave.Correo1");
		pulsar(d, "btnComprobarCorreo");
		contestar(mensaje(t -> t.equals(Misc.getBundle("msg.requerido", Misc.getBundle("Propiedades.texServidor.toolTipText")))), 0);
		// Buen servidor: llega el correo de prueba
		datosCorreo(d, "127.0.0.1", "Clave.Correo1");
		pulsar(d, "btnComprobarCorreo");
		// The success message is built with the sender address stored in ExamConfig.
		contestar(mensaje(t -> t.equals(Misc.getBundle("Propiedades.msg.correo", ExamConfig.getInstance().getMailAddress()))), 0);
		// Exactly one message arrives, because the attempt with the empty server sent nothing.
		assertEquals(1, correo.getReceivedMessages().length);
		assertEquals(Misc.getBundle("Propiedades.asunto"), correo.getReceivedMessages()[0].getSubject());
		// tras la comprobación el puerto escrito sigue ahí
		assertEquals(String.valueOf(correo.getSmtp().getPort()), enEdt(() -> ((JTextComponent) buscar(d, "texPuerto")).getText()));
		// Clave equivocada: mensaje del programa
		datosCorreo(d, "127.0.0.1", "Mala");
		// GreenMail rejects the wrong password and the program shows its generic mail error.
		pulsar(d, "btnComprobarCorreo");
		contestar(mensaje(t -> t.equals(Misc.getBundle("MailUtilities.msg.error"))), 0);
		// Gmail con OAuth2: sin el fichero client_secret en la carpeta del programa, el aviso del programa
		enEdt(() -> {
			((AbstractButton) buscar(d, "radOAuth2")).setSelected(true);
			// With the OAuth2 radio selected, the same button takes the OAuth path instead of
			// plain SMTP.
			return null;
		});
		pulsar(d, "btnComprobarCorreo");
		// The OAuth error text is built with Misc.getHomeDir().
		contestar(mensaje(t -> t.equals(Misc.getBundle("Propiedades.msg.errorOAuth", Misc.getHomeDir()))), 0);
		pulsar(d, "btnSalir");
		esperar(() -> !d.isShowing(), "no se cierra");
	}

	@Test
	@Order(4)
	void clavesLatexDiccionarioYPlantilla() throws Exception {
		PropertiesDialog d= abrirOpciones();
		// Tab index 1 holds the LaTeX and ImageMagick folders.
		pestana(d, 1);
		// LaTeX desde el diálogo: las carpetas de Debian (latex y convert en /usr/bin) y después una carpeta sin latex
		enEdt(() -> {
			// doClick is used only when the box is not already ticked, so the box always ends up
			// ticked and its action listeners run.
			if (!((AbstractButton) buscar(d, "chkLatex")).isSelected()) {
				((AbstractButton) buscar(d, "chkLatex")).doClick();
			}
			return null;
		});
		// carpeta also sends a focus-lost event, which is what runs the field's validation.
		carpeta(d, "texDirectorioImageMagick", "/usr/bin");
		carpeta(d, "texDirectorioMiKTeX", "/usr/bin");
		// comprobarLatex clicks asynchronously, so the result message is awaited by mensaje
		// instead of blocking this thread.
		comprobarLatex(d);
		contestar(mensaje(t -> t.equals(Misc.getBundle("Propiedades.msg.valido"))), 0);
		// The temporary folder is used as the LaTeX folder so that the check fails and shows the
		// incorrect-directory message.
		carpeta(d, "texDirectorioMiKTeX", System.getProperty("java.io.tmpdir"));
		comprobarLatex(d);
		contestar(mensaje(t -> t.equals(Misc.getBundle("msg.directorioIncorrecto"))), 0);
		// Clave de traducción que no tiene la forma de una clave de Google: la rechaza
		enEdt(() -> {
			texto(d, "texUsuario", "Profesora");
			// Accepting with this key shows the error message and leaves the dialog open, so the
			// same dialog is edited again below.
			texto(d, "texClaveGoogle", "clave-mala");
			return null;
		});
		pulsar(d, "btnAceptar");
		contestar(mensaje(t -> t.equals(Misc.getBundle("Propiedades.msg.errorClaveGoogle"))), 0);
		// Diccionario en español (el único idioma del programa) y una plantilla de correo que no es XHTML: se avisa y se vuelve a ella
		enEdt(() -> {
			// The key becomes "AIza" followed by 35 characters, 39 in all, which the check
			// accepts. setSelected fires no action event, so the two doClick calls that follow
			// turn the box off and on again, leaving it ticked with its listeners run twice. The
			// body "<p>uno<br>dos</p>" leaves <br> unclosed, so it is not XHTML.
			texto(d, "texClaveGoogle", "AIza" + "x".repeat(35));
			((AbstractButton) buscar(d, "chkCorrector")).setSelected(true);
			((AbstractButton) buscar(d, "chkCorrector")).doClick();
			((AbstractButton) buscar(d, "chkCorrector")).doClick();
			((JComboBox<?>) buscar(d, "cmbIdiomaDiccionario")).setSelectedItem("Español");
			((HTMLEditorPane) buscar(d, "htmlCuerpo")).setText("<p>uno<br>dos</p>");
			return null;
		});
		pulsar(d, "btnAceptar");
		// Answering with index 1 keeps the dialog open so the body can be replaced.
		contestar(mensaje(t -> t.equals(Misc.getBundle("Propiedades.msg.cuerpoMensaje"))), 1);
		// The new body is well-formed and contains the {examen} placeholder.
		enEdt(() -> {
			((HTMLEditorPane) buscar(d, "htmlCuerpo")).setText("<p>Resultado de <b>{examen}</b></p>");
			return null;
		});
		aceptar(d);
		// The combo entry "Español" is stored as the code "es".
		assertEquals("es", ExamConfig.getInstance().getDictionaryLanguage());
		assertTrue(ExamConfig.getInstance().isCorrectorOrtografico());
		assertTrue(Files.readString(new File(Misc.getConfigFilename()).toPath()).contains("<dictionaryLanguage>es</dictionaryLanguage>"));
	}

	@Test
	@Order(5)
	void salidaAvisoDeCopiaEImportacionDeGexCat() throws Exception {
		// Confirmación de salida: con "No" el programa sigue
		SwingUtilities.invokeLater(() -> tcap.dispatchEvent(new WindowEvent(tcap, WindowEvent.WINDOW_CLOSING)));
		// The closing event was posted with invokeLater, so this thread is free to answer the
		// modal confirmation; index 1 is "No", and the window must stay showing.
		contestar(mensaje(t -> t.equals(Misc.getBundle("TCap.salirAplicacion"))), 1);
		assertTrue(tcap.isShowing());
		// Ajustes de la ventana al salir
		enEdt(() -> {
			// The NORMAL state keeps the window out of maximized mode, so the size set next is the
			// size the window really has when saveSettings runs.
			tcap.setExtendedState(java.awt.Frame.NORMAL);
			tcap.setSize(1301, 801);
			tcap.saveSettings(true);
			return null;
		});
		// The file is read back as a TCapSettings bean to check the size and the group id that
		// saveSettings(true) wrote.
		TCapSettings guardado= Misc.loadBean(TCapSettings.class, Misc.getConfigFilename());
		assertEquals(1301, guardado.getScreenWidth());
		assertEquals(801, guardado.getScreenHeight());
		assertEquals(ExamConfig.getInstance().getGroup().getId(), guardado.getGroupId());
		// Copia de hace 40 días con 30 días de aviso: se muestra la etiqueta
		ExamConfig.getInstance().setWarningDays(30);
		// 40 days is 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, more than Integer.MAX_VALUE
		// (2,147,483,647), so the 40L literal keeps the product in long arithmetic. The copy date
		// is keyed by the current schema.
		tcap.settingsBean.setCopyDates(new HashMap<>(Map.of(DatabaseAdmin.getSchema(), new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000))));
		enEdt(() -> {
			tcap.showCopyWarning();
			return null;
		});
		assertTrue(enEdt(() -> ((JLabel) buscar(tcap, "lblAvisoCopia")).isVisible()));
		enEdt(() -> {
			// After saveLastAccess, the same check must hide the label again.
			tcap.saveLastAccess();
			tcap.showCopyWarning();
			return null;
		});
		assertFalse(enEdt(() -> ((JLabel) buscar(tcap, "lblAvisoCopia")).isVisible()));

		// Primer arranque con la configuración de GexCat: se importa y se limpian los XML anteriores
		File casa= Files.createTempDirectory("h14_gexcat").toFile();
		// Pointing user.home at an empty temporary folder makes loadSettings behave as on a first
		// start. This stays in effect for the rest of the JVM.
		System.setProperty("user.home", casa.getPath());
		AppSettings anterior= new AppSettings();
		anterior.setEmail("antiguo@tcap.test");
		anterior.setServer("smtp.antiguo.example");
		anterior.setStudentFormat(StudentNameFormat.NOMBRE_APELLIDOS);
		// The old settings go under .gexCat/config, where loadSettings looks for them to import.
		Misc.saveBean(new File(casa, ".gexCat/config").getPath(), anterior);
		new File(casa, ".tcap").mkdirs();
		// A leftover XML file in .tcap, which the import must delete.
		File viejo= new File(casa, ".tcap/Alumnos.xml");
		Files.writeString(viejo.toPath(), "<x/>");
		enEdt(() -> invocar("loadSettings"));
		assertEquals("antiguo@tcap.test", ExamConfig.getInstance().getMailAddress());
		assertEquals("smtp.antiguo.example", ExamConfig.getInstance().getServer());
		assertEquals(StudentNameFormat.NOMBRE_APELLIDOS, ExamConfig.getInstance().getStudentFormat());
		assertFalse(viejo.exists());
		// Se guarda al salir tras elegir "Conectar con una base de datos existente" (al cancelar la elección se sale sin guardar)
		SwingUtilities.invokeLater(tcap::startAuthentication);
		// startAuthentication is posted with invokeLater because the startup dialog is modal, and
		// ventana then waits for it to appear.
		StartupDialog inicio= ventana(StartupDialog.class);
		// Choosing radConectar is the path that lets the program go on and save instead of exiting
		// without saving.
		enEdt(() -> {
			((AbstractButton) buscar(inicio, "radConectar")).setSelected(true);
			return null;
		});
		pulsar(inicio, "btnAceptar");
		esperar(() -> !inicio.isShowing(), "la elección de inicio no se cierra");
		enEdt(() -> {
			// Saving now must write the imported mail address and server into the new home's
			// configuration file.
			tcap.saveSettings(true);
			return null;
		});
		String xml= Files.readString(new File(Misc.getConfigFilename()).toPath());
		assertTrue(xml.contains("<email>antiguo@tcap.test</email>") && xml.contains("<server>smtp.antiguo.example</server>"), xml);
	}

	@AfterAll
	static void cerrar() throws Exception {
		// Stops the mail server and disposes every window on the EDT, so no dialog is left open
		// for later test classes in the same JVM.
		correo.stop();
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	// ------------------------------------------------------------------------------------------------------------

	private static PropertiesDialog abrirOpciones() throws Exception {
		// pulsar only clicks the button; ventana waits until the modal PropertiesDialog is showing
		// and returns it.
		pulsar(tcap, "btnPropiedades");
		return ventana(PropertiesDialog.class);
	}

	/** Acepta las opciones; en una JVM en otro idioma que el del programa se contesta "No" a reiniciar ahora */
	private static void aceptar(final PropertiesDialog d) throws Exception {
		pulsar(d, "btnAceptar");
		String reiniciar= Misc.getBundle("Propiedades.msg.reiniciar");
		// The wait ends when the dialog has closed or when the restart prompt is among the open
		// windows, whichever happens first.
		esperar(() -> !d.isShowing() || PantallaPrueba.ventanas().contains(reiniciar), "las opciones no se cierran");
		// A dialog that is still showing means the restart prompt came up; answering index 1 lets
		// the dialog close.
		if (d.isShowing()) {
			contestar(mensaje(t -> t.equals(reiniciar)), 1);
			esperar(() -> !d.isShowing(), "las opciones no se cierran");
		}
	}

	private static void comprobarLatex(final PropertiesDialog d) throws Exception {
		pestana(d, 1);
		AbstractButton b= buscar(d, "btnComprobarMiKTeX");
		// invokeLater keeps this thread free, because the button opens a modal message that the
		// caller then answers.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Escribe la carpeta en el campo y el foco pasa al botón Comprobar, como al pulsarlo con el ratón (el campo se valida al perder el foco) */
	private static void carpeta(final PropertiesDialog d, final String campo, final String valor) throws Exception {
		JTextComponent c= buscar(d, campo);
		enEdt(() -> {
			texto(d, campo, valor);
			// setText produces no focus events, so each focus listener gets a FOCUS_LOST whose
			// opposite component is the check button, as if the user had clicked it. The field's
			// validation runs in those listeners.
			for (FocusListener l : c.getFocusListeners()) {
				l.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST, false, buscar(d, "btnComprobarMiKTeX")));
			}
			return null;
		});
	}

	private static void pestana(final PropertiesDialog d, final int indice) throws Exception {
		enEdt(() -> {
			((javax.swing.JTabbedPane) buscar(d, "tabbedPane")).setSelectedIndex(indice);
			return null;
		});
	}

	private static void datosCorreo(final PropertiesDialog d, final String servidor, final String clave) throws Exception {
		enEdt(() -> {
			((AbstractButton) buscar(d, "radNinguno")).setSelected(true);
			texto(d, "texServidor", servidor);
			// The port always comes from the running GreenMail, because port 0 was asked for at
			// start-up.
			texto(d, "texPuerto", String.valueOf(correo.getSmtp().getPort()));
			texto(d, "texUsuarioCorreo", "profe");
			texto(d, "texClave", clave);
			texto(d, "texRemitente", "profe@tcap.test");
			return null;
		});
	}

	/**
	 * Returns Object so it can be the only statement in the enEdt lambdas.
	 */
	private static Object texto(final Container c, final String nombre, final String valor) {
		((JTextComponent) buscar(c, nombre)).setText(valor);
		return null;
	}

	private static Object invocar(final String metodo) throws Exception {
		// getDeclaredMethod with no parameter types finds only the zero-argument method of that
		// name.
		Method m= TCap.class.getDeclaredMethod(metodo);
		m.setAccessible(true);
		return m.invoke(tcap);
	}

	private static String consulta(final String q) throws Exception {
		StringBuilder sb= new StringBuilder();
		// Connects as root with no password to the mysql database of the local MariaDB, so every
		// query must name its table with the schema.
		try (Connection c= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mysql", "root", ""); Statement st= c.createStatement();
				ResultSet rs= st.executeQuery(q)) {
			while (rs.next()) {
				// Only the first column is kept, and '|' follows each row; a NULL value is
				// appended as "null".
				sb.append(rs.getString(1)).append('|');
			}
		}
		return sb.toString();
	}
}
