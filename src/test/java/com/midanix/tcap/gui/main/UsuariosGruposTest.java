// Usuarios, grupos, cambio de grupo y "Acerca de" desde los botones de la ventana principal (abierta tras la licencia con
// LoggedInMainWindow): dos cuentas de MariaDB h14_*, dos grupos, un segundo esquema al que se copia un usuario, los
// listados en PDF y la regla de que sólo un administrador o coordinador ve los botones de usuarios y grupos.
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
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.form.AbstractAplDialog.Estado;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.repository.CentroRepository;

import app.auth.ui.GroupSelectionPanel;
import app.db.DatabaseAdmin;
import app.exam.CourseGroup;
import app.exam2.ExamConfig;
import app.migration.DatabaseMigrator;
import app.migration.DbMigrationCallback;
import app.report.GroupListReport;
import app.report.UserListReport;
import app.search.GroupSearchDialog;
import app.search.SubjectSearch;
import app.search.UserSearchDialog;

/**
 * The order matters: grupos creates G2 and G3, usuarios creates and deletes accounts linked to
 * them, miembrosYCursosDelGrupo deletes G3, and the counts in the listings and the group choice
 * depend on all of this.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UsuariosGruposTest {

	private static final String ESQUEMA= "tcap_test_h14_usuarios";
	/**
	 * Second schema; usuarios copies an account into it, and deleting that account must remove it
	 * from here too.
	 */
	private static final String COPIA= "tcap_test_h14_copia";
	/**
	 * MariaDB accounts that must exist before the form can save users with these codes; h14_nadie
	 * is left out on purpose.
	 */
	private static final String[] CUENTAS= { "h14_ana", "h14_luis" };
	private static TCap tcap;

	@BeforeAll
	static void preparar() throws Exception {
		for (String u : CUENTAS) {
			// Each account is recreated with a password, granted the TCapUser role and given it as
			// default role, so the role is active without a SET ROLE.
			sql("DROP USER IF EXISTS '" + u + "'@'%'", "CREATE USER '" + u + "'@'%' IDENTIFIED BY 'Clave.h14'",
					"GRANT TCapUser TO '" + u + "'@'%'", "SET DEFAULT ROLE TCapUser FOR '" + u + "'@'%'");
		}
		// Segundo esquema creado como lo crea el programa, con el grupo G2 para copiar los vínculos
		sql("DROP DATABASE IF EXISTS " + COPIA);
		// These static settings point DatabaseAdmin at COPIA as root with no password before
		// DatabaseMigrator is built, so the second schema gets the program's tables.
		DatabaseAdmin.setHost(LoggedInMainWindow.HOST);
		DatabaseAdmin.setPort(LoggedInMainWindow.PUERTO);
		DatabaseAdmin.setSchema(COPIA);
		DatabaseAdmin.adminUser= "root";
		DatabaseAdmin.adminPassword= "";
		DbMigrationCallback.databasePath= null;
		DbMigrationCallback.derbyUsername= LoggedInMainWindow.CORREO;
		AuditorAwareImpl.USER= "docente";
		new DatabaseMigrator();
		// G2 has to exist in the copy so that the link of the copied user to G2 can be written
		// there.
		sql("INSERT INTO " + COPIA + ".grupo (codigo, nombre) VALUES ('G2', 'Segundo grupo')");
		System.setProperty("user.home", Files.createTempDirectory("h14_home").toString());
		// The main window is opened on ESQUEMA only after COPIA has been built; three rows are
		// then inserted, two centres with one subject each and two courses: course 901 in group id
		// 1 and course 902 with no group.
		tcap= LoggedInMainWindow.open(ESQUEMA);
		// Dos centros con una asignatura y un curso: el del grupo inicial y uno sin grupo
		sql("INSERT INTO " + ESQUEMA + ".centro (id, codigo, nombre) VALUES (901, 'C1', 'Centro uno'), (902, 'C2', 'Centro dos')",
				"INSERT INTO " + ESQUEMA + ".asignatura (id, codigo, nombre, centro_id) VALUES (901, 'A1', 'Historia', 901), (902, 'A2', 'Física', 902)",
				"INSERT INTO " + ESQUEMA + ".curso (id, codigo, asignatura_id, grupo_id) VALUES (901, '2026', 901, 1), (902, '2026', 902, null)");
	}

	@Test
	@Order(1)
	void botonesSoloParaAdministradorOCoordinador() throws Exception {
		// Servidor en este equipo: el administrador los ve cuando la opción "Gestionar usuarios" está marcada
		enEdt(() -> {
			// With "Gestionar usuarios" ticked, the session admin sees both buttons.
			ExamConfig.getInstance().setGestionarUsuarios(true);
			tcap.updateAdminButtons();
			return null;
		});
		assertTrue(enEdt(() -> buscar(tcap, "btnUsuarios").isVisible() && buscar(tcap, "btnGrupos").isVisible()));
		// Un usuario sin privilegios no los ve
		enEdt(() -> {
			// updateAdminButtons is called after each change to the session user, because the
			// buttons only change when it runs.
			ExamConfig.getInstance().getUser().setAdmin(false);
			tcap.updateAdminButtons();
			return null;
		});
		assertFalse(enEdt(() -> buscar(tcap, "btnUsuarios").isVisible() || buscar(tcap, "btnGrupos").isVisible()));
		// Un coordinador sí
		enEdt(() -> {
			// Coordinator is set while admin is still false, so this assertion shows coordinator
			// on its own.
			ExamConfig.getInstance().getUser().setCoordinator(true);
			tcap.updateAdminButtons();
			return null;
		});
		assertTrue(enEdt(() -> buscar(tcap, "btnUsuarios").isVisible()));
		enEdt(() -> {
			// Admin is restored for the later tests; the coordinator flag stays true.
			ExamConfig.getInstance().getUser().setAdmin(true);
			return null;
		});
	}

	@Test
	@Order(2)
	void grupos() throws Exception {
		pulsar(tcap, "btnGrupos");
		GroupForm g= ventana(GroupForm.class);
		// Código vacío: el formulario lo pide
		pulsar(g, "btnNuevo");
		// The required-field message is built from the texCodigo tooltip, so it is read from the
		// form itself.
		escribir(g, "texNombre", "Sin código");
		pulsar(g, "btnGuardar");
		contestar(mensaje(t -> t.equals(Misc.getBundle("msg.requerido", ((JComponent) buscar(g, "texCodigo")).getToolTipText()))), 0);
		// G2 is saved and then btnNuevo opens a new record for G3; after G3 the form stays in
		// CONSULTA.
		for (String[] grupo : new String[][] { { "G2", "Segundo grupo" }, { "G3", "Tercer grupo" } }) {
			escribir(g, "texCodigo", grupo[0]);
			escribir(g, "texNombre", grupo[1]);
			pulsar(g, "btnGuardar");
			esperar(() -> g.getEstado() == Estado.CONSULTA, "no se guarda " + grupo[0]);
			if (grupo[0].equals("G2")) {
				pulsar(g, "btnNuevo");
			}
		}
		// GI is the group made by the fixture, with the lowest id, so it comes first in id order.
		assertEquals("GI Grupo Inicial|G2 Segundo grupo|G3 Tercer grupo|", consulta("SELECT codigo, nombre FROM " + ESQUEMA + ".grupo ORDER BY id"));

		// Navegación: primero (G2 por código) y último (GI)
		pulsar(g, "btnPrimero");
		// Navigation follows code order: "G2" < "G3" < "GI" because '2' (0x32) sorts before 'I'
		// (0x49), so the first record is G2 and the last is GI.
		esperar(() -> "G2".equals(texto(g, "texCodigo")), "primero");
		pulsar(g, "btnUltimo");
		esperar(() -> "GI".equals(texto(g, "texCodigo")), "último");

		// Búsqueda: los tres grupos
		pulsar(g, "btnBuscar");
		GroupSearchDialog b= ventana(GroupSearchDialog.class);
		pulsar(b, "btnMostrar");
		esperar(() -> ((AplTable) buscar(b, "tblResultado")).getRowCount() == 3, "la búsqueda no da los tres grupos");
		// Con filtro: la elección de grupos de los usuarios (prueba siguiente) los ofrece igualmente todos
		escribir(b, "texDescripcion", "Tercer");
		pulsar(b, "btnMostrar");
		esperar(() -> ((AplTable) buscar(b, "tblResultado")).getRowCount() == 1, "el filtro no da solo G3");
		pulsar(b, "btnSalir");
		esperar(() -> !b.isShowing(), "la búsqueda no se cierra");
		// salirForm presses Salir until the form closes.
		salirForm(g);
	}

	@Test
	@Order(3)
	void usuarios() throws Exception {
		pulsar(tcap, "btnUsuarios");
		UsuarioForm u= ventana(UsuarioForm.class);

		// Sin cuenta de MariaDB: aviso del formulario y nada guardado
		pulsar(u, "btnNuevo");
		// No MariaDB account h14_nadie exists, so the save must fail; the message names the code
		// taken from the part of the address before '@'.
		escribir(u, "texCorreo", "h14_nadie@tcap.test");
		escribir(u, "texNombre", "Nadie");
		pulsar(u, "btnGuardar");
		contestar(mensaje(t -> t.equals(Misc.getBundle("Usuarios.msg.noExiste", "h14_nadie"))), 0);

		// Ana en GI y G2 (coordinadora de G2)
		escribir(u, "texCorreo", "h14_ana@tcap.test");
		escribir(u, "texNombre", "Ana Uno");
		// elegirGrupos marks the GI and G2 rows in the group search and accepts them.
		elegirGrupos(u, "GI", "G2");
		enEdt(() -> {
			AplTable t= buscar(u, "tblGrupos");
			for (int i= 0; i < t.getRowCount(); i++) {
				// Column 2 is the coordinator flag; it is set true only on the row whose column 0
				// is G2 and false on all the others.
				t.getModel().setValueAt("G2".equals(t.getModel().getValueAt(i, 0)), i, 2);
			}
			return null;
		});
		pulsar(u, "btnGuardar");
		esperar(() -> u.getEstado() == Estado.CONSULTA, "no se guarda Ana");

		// Luis en GI y G2, copiado también al segundo esquema
		pulsar(u, "btnNuevo");
		escribir(u, "texCorreo", "h14_luis@tcap.test");
		escribir(u, "texNombre", "Luis Dos");
		// Only G2 is picked for this account.
		elegirGrupos(u, "G2");
		enEdt(() -> {
			((AplCheckboxList<?>) buscar(u, "lisEsquemas")).setSelectedCheckboxValue(COPIA);
			return null;
		});
		pulsar(u, "btnGuardar");
		esperar(() -> u.getEstado() == Estado.CONSULTA, "no se guarda Luis");

		// consulta separates columns with spaces, and es_admin is stored as 'F' for both accounts.
		assertEquals("h14_ana Ana Uno F|h14_luis Luis Dos F|", consulta("SELECT codigo, nombre, es_admin FROM " + ESQUEMA
				+ ".usuario WHERE codigo LIKE 'h14%' ORDER BY codigo"));
		// vinculos sorts by user code and then by group id, so GI (id 1) comes before G2.
		assertEquals("h14_ana GI F|h14_ana G2 T|h14_luis G2 F|", vinculos(ESQUEMA));
		assertEquals("h14_luis Luis Dos|", consulta("SELECT codigo, nombre FROM " + COPIA + ".usuario WHERE codigo LIKE 'h14%'"));
		assertEquals("h14_luis G2 F|", vinculos(COPIA));

		// Editar: nombre de Ana (navegando desde el primero)
		pulsar(u, "btnPrimero");
		// The first record is the docente account of the fixture, so one step forward reaches the
		// h14_ana account.
		esperar(() -> "docente@tcap.test".equals(texto(u, "texCorreo")), "primero");
		pulsar(u, "btnSiguiente");
		esperar(() -> "h14_ana@tcap.test".equals(texto(u, "texCorreo")), "siguiente");
		pulsar(u, "btnEditar");
		esperar(() -> u.getEstado() == Estado.EDICION, "editar");
		escribir(u, "texNombre", "Ana María Uno");
		pulsar(u, "btnGuardar");
		esperar(() -> u.getEstado() == Estado.CONSULTA, "no se guarda la edición");
		// Only the name changes; the account keeps its code h14_ana.
		assertEquals("Ana María Uno|", consulta("SELECT nombre FROM " + ESQUEMA + ".usuario WHERE codigo = 'h14_ana'"));

		// Búsqueda con los grupos
		pulsar(u, "btnBuscar");
		UserSearchDialog b= ventana(UserSearchDialog.class);
		pulsar(b, "btnMostrar");
		// Three users at this point: docente, h14_ana and h14_luis.
		esperar(() -> ((AplTable) buscar(b, "tblResultado")).getRowCount() == 3, "la búsqueda no da los tres usuarios");
		pulsar(b, "btnSalir");
		esperar(() -> !b.isShowing(), "la búsqueda no se cierra");

		// Borrar a Luis: sale de los dos esquemas
		pulsar(u, "btnUltimo");
		// The last record in order is h14_luis.
		esperar(() -> "h14_luis@tcap.test".equals(texto(u, "texCorreo")), "último");
		pulsar(u, "btnBorrar");
		contestar(mensaje(t -> t.equals(Misc.getBundle("Usuarios.msg.confirmarBorrar"))), 0);
		// After the delete, the form shows the previous record.
		esperar(() -> "h14_ana@tcap.test".equals(texto(u, "texCorreo")), "tras borrar muestra el anterior");
		// An empty string means the query returned no rows, in ESQUEMA and in COPIA alike.
		assertEquals("", consulta("SELECT codigo FROM " + ESQUEMA + ".usuario WHERE codigo = 'h14_luis'"));
		assertEquals("", consulta("SELECT codigo FROM " + COPIA + ".usuario WHERE codigo = 'h14_luis'"));
		salirForm(u);
	}

	@Test
	@Order(4)
	void miembrosYCursosDelGrupo() throws Exception {
		pulsar(tcap, "btnGrupos");
		GroupForm g= ventana(GroupForm.class);
		// G3 con Ana como miembro
		pulsar(g, "btnUltimo");
		// From GI, the last group in code order, one step back reaches G3.
		esperar(() -> "GI".equals(texto(g, "texCodigo")), "último");
		pulsar(g, "btnAnterior");
		esperar(() -> "G3".equals(texto(g, "texCodigo")), "anterior");
		// Not in edit mode yet, so editarMiembros presses Editar first, adds h14_ana with the
		// coordinator flag off, and saves.
		editarMiembros(g, "h14_ana", false);
		assertTrue(vinculos(ESQUEMA).contains("h14_ana G3 F|"));
		// Borrar un grupo que aún tiene miembros: se pide confirmación; con "No" el grupo sigue
		pulsar(g, "btnBorrar");
		// Index 1 declines, so G3 and its links stay.
		contestar(mensaje(t -> t.equals(Misc.getBundle("Grupos.msg.confirmarBorrar"))), 1);
		assertEquals("G3|", consulta("SELECT codigo FROM " + ESQUEMA + ".grupo WHERE codigo = 'G3'"));
		pulsar(g, "btnSalir");
		// The exit asks about saving; after answering with index 1, the test goes on to delete G3
		// on the same form.
		contestar(mensaje(t -> t.equals(Misc.getBundle("msg.guardar"))), 1);
		// Con "Sí" se borra con sus vínculos
		pulsar(g, "btnBorrar");
		contestar(mensaje(t -> t.equals(Misc.getBundle("Grupos.msg.confirmarBorrar"))), 0);
		// Once G3 is deleted, the form shows the previous group, G2.
		esperar(() -> "G2".equals(texto(g, "texCodigo")), "tras borrar muestra el anterior");
		assertEquals("", consulta("SELECT codigo FROM " + ESQUEMA + ".grupo WHERE codigo = 'G3'"));
		assertFalse(vinculos(ESQUEMA).contains("G3"));

		// G2: el docente entra como coordinador y se le asigna el curso del segundo centro
		pulsar(g, "btnEditar");
		esperar(() -> g.getEstado() == Estado.EDICION, "editar");
		// The subject search lists courses; marcar ticks the row whose column 3 is A2, which is
		// course 902 with no group.
		pulsar(g, "btnInsertarAsignatura");
		SubjectSearch ba= ventana(SubjectSearch.class);
		marcar(ba, 3, "A2");
		pulsar(ba, "btnAceptar");
		esperar(() -> !ba.isShowing(), "la selección de cursos no se cierra");
		// The form is already in edit mode here, so editarMiembros skips Editar and saves the
		// course and the new member together.
		editarMiembros(g, "docente", true);
		assertEquals("docente G2 T|h14_ana GI F|h14_ana G2 T|", vinculos(ESQUEMA));
		// Course 902 now belongs to G2.
		assertEquals("G2|", consulta("SELECT g.codigo FROM " + ESQUEMA + ".curso k JOIN " + ESQUEMA + ".grupo g ON g.id = k.grupo_id WHERE k.id = 902"));
		salirForm(g);
	}

	@Test
	@Order(5)
	void listadosEnPdf() throws Exception {
		File carpeta= Files.createTempDirectory("h14_listados").toFile();
		// Eva sin grupo: sale en el listado con grupos; los totales cuentan usuarios y grupos, no filas
		sql("INSERT INTO " + ESQUEMA + ".usuario (codigo, nombre, email, creado_por) VALUES ('h14_eva', 'Eva Sin Grupo', 'h14_eva@tcap.test', 'docente')");
		pulsar(tcap, "btnUsuarios");
		UsuarioForm u= ventana(UsuarioForm.class);
		// Two passes: one with the group column and one without it.
		for (boolean grupos : new boolean[] { true, false }) {
			pulsar(u, "btnListado");
			UserListReport r= ventana(UserListReport.class);
			File pdf= new File(carpeta, "usuarios" + grupos + ".pdf");
			guardarPdf(r, "chkGrupos", grupos, pdf);
			String texto= textoPdf(pdf);
			assertTrue(texto.contains("Ana María Uno") && texto.contains("docente") && texto.contains("Eva Sin Grupo"), texto);
			// Three users: docente, h14_ana and h14_eva, because h14_luis has been deleted. The
			// total counts users, not the rows the group links create.
			assertTrue(texto.contains(Misc.getBundle("totalUsuarios", "3")), texto);
			// G2 is in the text only when the groups are included.
			assertEquals(grupos, texto.contains("G2"), texto);
		}
		// La búsqueda con los grupos también lista a Eva y cuenta usuarios, no filas
		pulsar(u, "btnBuscar");
		UserSearchDialog b= ventana(UserSearchDialog.class);
		enEdt(() -> {
			((javax.swing.JCheckBox) buscar(b, "chkGrupos")).setSelected(true);
			return null;
		});
		pulsar(b, "btnMostrar");
		// The search shows the same count of three users in its status label.
		esperar(() -> Misc.getBundle("totalUsuarios", "3").equals(((javax.swing.JLabel) buscar(b, "lblEstado")).getText()), "total de la búsqueda");
		pulsar(b, "btnSalir");
		esperar(() -> !b.isShowing(), "la búsqueda no se cierra");
		salirForm(u);
		pulsar(tcap, "btnGrupos");
		GroupForm g= ventana(GroupForm.class);
		pulsar(g, "btnListado");
		GroupListReport r= ventana(GroupListReport.class);
		File pdf= new File(carpeta, "grupos.pdf");
		guardarPdf(r, "chkUsuarios", true, pdf);
		String texto= textoPdf(pdf);
		// Two groups are left, GI and G2, after G3 was deleted.
		assertTrue(texto.contains("Segundo grupo") && texto.contains("h14_ana") && texto.contains(Misc.getBundle("totalGrupos", "2")), texto);
		salirForm(g);
	}

	@Test
	@Order(6)
	void cambioDeGrupo() throws Exception {
		// Ana (sin privilegios, en GI y G2) inicia sesión: se le ofrece elegir el grupo
		enEdt(() -> {
			// The private TCap methods are called by reflection: a session as h14_ana, then no
			// group, then initializeGroup(true), which shows the group selection panel.
			invocar("loadUserSession", "h14_ana");
			ExamConfig.getInstance().setGroup(null);
			invocar("initializeGroup", true);
			return null;
		});
		GroupSelectionPanel p= enEdt(() -> PantallaPrueba.buscarClase(tcap, GroupSelectionPanel.class));
		// h14_ana belongs to GI and G2, since G3 was deleted, so the combo offers 2 groups.
		assertEquals(2, (int) enEdt(() -> ((JComboBox<?>) buscar(p, "cmbGrupo")).getItemCount()));
		elegirGrupo(p, "G2");
		assertEquals("G2", ExamConfig.getInstance().getGroup().getCode());
		assertTrue(enEdt(() -> buscar(tcap, "btnCambiarGrupo").isVisible()));
		// The Users button is shown because h14_ana coordinates G2.
		assertTrue(enEdt(() -> buscar(tcap, "btnUsuarios").isVisible()), "coordinadora de G2");
		// With group G2, both centres come back: centre 901 through GI's course and centre 902
		// through the course moved to G2.
		assertEquals(List.of("C1", "C2"), centros());

		// Cambio de grupo desde la ventana principal: GI, donde no es coordinadora, sólo con su centro
		pulsar(tcap, "btnCambiarGrupo");
		// The panel is looked up inside the main window, and the test then waits for it to be
		// shown.
		GroupSelectionPanel p2= enEdt(() -> PantallaPrueba.buscarClase(tcap, GroupSelectionPanel.class));
		esperar(() -> p2.isShowing(), "no se muestra la selección de grupo");
		elegirGrupo(p2, "GI");
		assertEquals("GI", ExamConfig.getInstance().getGroup().getCode());
		assertFalse(enEdt(() -> buscar(tcap, "btnUsuarios").isVisible()), "Ana en GI no es coordinadora");
		// In GI, only centre C1 is reached, through course 901.
		assertEquals(List.of("C1"), centros());

		// Al salir se guarda el grupo para el próximo inicio
		enEdt(() -> {
			tcap.saveSettings(false);
			return null;
		});
		// GI has id 1, which saveSettings stores as the group for the next start.
		assertTrue(Files.readString(new File(Misc.getConfigFilename()).toPath()).contains("<groupId>1</groupId>"));

		// Acerca de: correo y base de datos de la sesión (con el servidor en este equipo no muestra rol ni grupo)
		pulsar(tcap, "btnAcercaDe");
		AboutDialog a= ventana(AboutDialog.class);
		String datos= enEdt(() -> textos(a));
		// textos gathers the text of every text component in the dialog, one per line.
		assertTrue(datos.contains(ExamConfig.getInstance().getMailAddress()) && datos.contains("127.0.0.1:3306/" + ESQUEMA), datos);
		assertFalse(datos.contains("Grupo Inicial"), datos);
		pulsar(a, "btnSalir");
		esperar(() -> !a.isShowing(), "Acerca de no se cierra");
	}

	@AfterAll
	static void cerrar() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		// Only the MariaDB accounts are removed; the schemas are left in place.
		for (String u : CUENTAS) {
			sql("DROP USER IF EXISTS '" + u + "'@'%'");
		}
	}

	// ------------------------------------------------------------------------------------------------------------

	private static List<String> centros() {
		List<String> r= new ArrayList<>();
		// An admin user, as isValidUser reports it, asks for all centres by passing a null group;
		// any other user asks for those of the current group.
		TCap.springContext.getBean(CentroRepository.class).findItemsByGrupo(
				ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId()).forEach(c -> r.add(c.getCode()));
		return r;
	}

	private static void elegirGrupo(final GroupSelectionPanel p, final String codigo) throws Exception {
		enEdt(() -> {
			JComboBox<?> c= buscar(p, "cmbGrupo");
			// Selects the item whose code matches; an unknown code leaves the selection as it was,
			// and Aceptar is still pressed.
			for (int i= 0; i < c.getItemCount(); i++) {
				if (((CourseGroup) c.getItemAt(i)).getCode().equals(codigo)) {
					c.setSelectedIndex(i);
				}
			}
			return null;
		});
		pulsar(p, "btnAceptar");
		esperar(() -> !p.isShowing(), "la selección de grupo no se cierra");
	}

	private static void invocar(final String metodo, final Object arg) throws Exception {
		// Takes the first declared method with this name and one parameter; when none matches, the
		// call does nothing.
		for (Method m : TCap.class.getDeclaredMethods()) {
			if (m.getName().equals(metodo) && m.getParameterCount() == 1) {
				m.setAccessible(true);
				m.invoke(tcap, arg);
				return;
			}
		}
	}

	/** Añade el usuario a los miembros del grupo en edición (con la marca de coordinador dada) y guarda */
	private static void editarMiembros(final GroupForm g, final String usuario, final boolean coordinador) throws Exception {
		// Presses Editar only when the form is not already in edit mode.
		if (g.getEstado() != Estado.EDICION) {
			pulsar(g, "btnEditar");
			esperar(() -> g.getEstado() == Estado.EDICION, "editar");
		}
		pulsar(g, "btnInsertarUsuario");
		UserSearchDialog bu= ventana(UserSearchDialog.class);
		// In the user search, column 2 holds the user code.
		marcar(bu, 2, usuario);
		pulsar(bu, "btnAceptar");
		esperar(() -> !bu.isShowing(), "la selección de usuarios no se cierra");
		enEdt(() -> {
			AplTable t= buscar(g, "tblUsuarios");
			for (int i= 0; i < t.getRowCount(); i++) {
				// In tblUsuarios, column 0 is the user code and column 2 is the coordinator flag.
				if (usuario.equals(t.getModel().getValueAt(i, 0))) {
					t.getModel().setValueAt(coordinador, i, 2);
				}
			}
			return null;
		});
		pulsar(g, "btnGuardar");
		esperar(() -> g.getEstado() == Estado.CONSULTA, "no se guarda el grupo");
	}

	/** En el buscador de grupos (selección múltiple) marca los grupos dados y acepta */
	private static void elegirGrupos(final UsuarioForm u, final String... codigos) throws Exception {
		pulsar(u, "btnInsertarGrupo");
		GroupSearchDialog b= ventana(GroupSearchDialog.class);
		marcar(b, 2, codigos);
		pulsar(b, "btnAceptar");
		esperar(() -> !b.isShowing(), "la selección de grupos no se cierra");
	}

	/** Marca además (columna 1 del modelo) las filas cuyo valor en la columna dada es uno de los indicados */
	private static void marcar(final Window w, final int columna, final String... valores) throws Exception {
		AplTable t= buscar(w, "tblResultado");
		// The wait for rows comes first, because the search fills its table only after it opens.
		esperar(() -> t.getRowCount() > 0, "sin resultados");
		enEdt(() -> {
			for (int i= 0; i < t.getRowCount(); i++) {
				// Values are compared as strings, and only ticks are added; rows that were already
				// ticked keep their tick.
				if (List.of(valores).contains(String.valueOf(t.getModel().getValueAt(i, columna)))) {
					t.getModel().setValueAt(true, i, 1);
				}
			}
			return null;
		});
	}

	private static void guardarPdf(final Window r, final String casilla, final boolean marcada, final File pdf) throws Exception {
		enEdt(() -> {
			((javax.swing.JCheckBox) buscar(r, casilla)).setSelected(marcada);
			((JTextComponent) buscar(r, "texFichero")).setText(pdf.getPath());
			return null;
		});
		pulsar(r, "btnGuardar");
		// length() is 0 while the file does not exist, so the wait ends once the report has
		// written data.
		esperar(() -> pdf.length() > 0, "no se escribe " + pdf);
		pulsar(r, "btnSalir");
		esperar(() -> !r.isShowing(), "el listado no se cierra");
	}

	private static String textoPdf(final File pdf) throws Exception {
		try (PDDocument documento= Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(documento);
		}
	}

	private static void salirForm(final Window f) throws Exception {
		// Presses Salir again every 300 ms until the form is no longer showing, so a press that
		// does not close it is retried.
		while (enEdt(f::isShowing)) {
			pulsar(f, "btnSalir");
			Thread.sleep(300);
		}
	}

	private static void escribir(final Container c, final String nombre, final String valor) throws Exception {
		// Waits until the field is enabled, because fields are active only in new or edit mode.
		esperar(() -> buscar(c, nombre).isEnabled(), nombre + " no está activo");
		enEdt(() -> {
			JTextComponent t= buscar(c, nombre);
			t.requestFocusInWindow();
			t.setText(valor);
			return null;
		});
	}

	private static String texto(final Container c, final String nombre) {
		return ((JTextComponent) buscar(c, nombre)).getText();
	}

	private static String textos(final Container c) {
		StringBuilder sb= new StringBuilder();
		// Walks the component tree and takes the text of each JTextComponent, followed by '\n';
		// other containers are searched recursively.
		for (java.awt.Component h : c.getComponents()) {
			if (h instanceof JTextComponent) {
				sb.append(((JTextComponent) h).getText()).append('\n');
			} else if (h instanceof Container) {
				sb.append(textos((Container) h));
			}
		}
		return sb.toString();
	}

	private static String vinculos(final String esquema) throws Exception {
		// Keeps links of h14 accounts, plus any link to G2, which is why docente's link to G2
		// appears in the results.
		return consulta("SELECT u.codigo, g.codigo, ug.es_coordinador FROM " + esquema + ".usuario_grupo ug JOIN " + esquema
				+ ".usuario u ON u.id = ug.usuario_id JOIN " + esquema + ".grupo g ON g.id = ug.grupo_id WHERE u.codigo LIKE 'h14%' OR g.codigo = 'G2' ORDER BY u.codigo, g.id");
	}

	/** Filas de la consulta: columnas separadas por espacios, filas terminadas en '|' */
	private static String consulta(final String q) throws Exception {
		StringBuilder sb= new StringBuilder();
		try (Connection c= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mysql", "root", ""); Statement st= c.createStatement();
				ResultSet rs= st.executeQuery(q)) {
			// Columns are separated by spaces and every row ends with '|'; a NULL column is
			// appended as "null".
			int n= rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i= 1; i <= n; i++) {
					sb.append(rs.getString(i)).append(i < n ? " " : "|");
				}
			}
		}
		return sb.toString();
	}
}
