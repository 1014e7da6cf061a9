// Administración de MariaDB desde el inicio del programa, como la hace un usuario: conexión al servidor (J3),
// "Conectar BD" con Ctrl+B desde el login (J9), esquemas: actualizar, crear copiando, borrar (J10), copia y restauración (J11), cuentas y bloqueo (J12)
// y cambio de la clave propia (J13). Cuentas h24_*, esquemas tcap_test_h24_*; root sin clave.
package app.auth.ui;

import static app.auth.ui.Pantalla.aviso;
import static app.auth.ui.Pantalla.buscar;
import static app.auth.ui.Pantalla.buscarEn;
import static app.auth.ui.Pantalla.conecta;
import static app.auth.ui.Pantalla.enEdt;
import static app.auth.ui.Pantalla.esperar;
import static app.auth.ui.Pantalla.esperarFormulario;
import static app.auth.ui.Pantalla.formulario;
import static app.auth.ui.Pantalla.foto;
import static app.auth.ui.Pantalla.pulsar;
import static app.auth.ui.Pantalla.sql;
import static app.auth.ui.Pantalla.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.main.TCap;

import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.migration.DatabaseMigrator;
import app.migration.DbMigrationCallback;

/**
 * The tests share one running window, one schema and the accounts each test leaves behind, so they
 * depend on this order: test 4 renames the teacher's database account to the name ending in "2",
 * and test 5 logs in only with that name.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdministracionBdTest {

	/**
	 * Main schema. Setup drops and recreates it, and every later test works on it.
	 */
	private static final String ESQUEMA= "tcap_test_h24_a";
	/**
	 * Schema that test 2 creates by copying from the main one and then drops again in the same
	 * test.
	 */
	private static final String NUEVO= "tcap_test_h24_b";
	/**
	 * The database account that setup creates takes its name from the part of this address before
	 * the at sign, and the connection checks use that name.
	 */
	private static final String CORREO= "h24_ana@tcap.test";
	private static final String CLAVE= "Clave.Ana1";
	/**
	 * Temporary home folder, kept because test 3 reads the backup file from its "backup"
	 * subfolder.
	 */
	private static Path home;

	@BeforeAll
	static void preparar() throws Exception {
		Pantalla.instalarServidor();
		// Removes what earlier runs left: both schemas and the accounts that tests 2 and 4 create,
		// so the create and copy steps start from nothing.
		sql("DROP DATABASE IF EXISTS " + ESQUEMA, "DROP DATABASE IF EXISTS " + NUEVO, "DROP USER IF EXISTS 'h24_eva'@'%'",
				"DROP USER IF EXISTS 'h24_ana2'@'%'");
		// Esquema como lo crea el programa, con un segundo docente y un segundo grupo que copiar
		DatabaseAdmin.setHost("127.0.0.1");
		// These static settings are assigned before the migrator is built, so it reaches the test
		// schema through the root account with an empty password.
		DatabaseAdmin.setPort("3306");
		DatabaseAdmin.setSchema(ESQUEMA);
		DatabaseAdmin.adminUser= "root";
		DatabaseAdmin.adminPassword= "";
		// The callback gets no local database path and gets the teacher's mail as its user name.
		DbMigrationCallback.databasePath= null;
		DbMigrationCallback.derbyUsername= CORREO;
		new DatabaseMigrator();
		// The INSERT ... SELECT links the user and the group by their codes, not by generated ids.
		// Test 2 later expects both the name and the coordinator flag 'T' in the copied schema.
		sql("INSERT INTO " + ESQUEMA + ".usuario (codigo, email, nombre, es_admin, creado_por) VALUES ('h24_luis', 'h24_luis@tcap.test', 'Luis', 'F', 'h24_ana')",
				"INSERT INTO " + ESQUEMA + ".grupo (codigo, nombre) VALUES ('G2', 'Segundo')",
				"INSERT INTO " + ESQUEMA + ".usuario_grupo (usuario_id, grupo_id, es_coordinador) SELECT u.id, g.id, 'T' FROM "
						+ ESQUEMA + ".usuario u, " + ESQUEMA + ".grupo g WHERE u.codigo = 'h24_luis' AND g.codigo = 'G2'");
		// Database account with the teacher's password. The login, the Ctrl+B shortcut and the
		// connection checks all use it.
		Pantalla.crearCuenta("h24_ana", CLAVE);

		// Programa ya configurado en modo MariaDB: se abre con la conexión al servidor
		home= Files.createTempDirectory("h24_home");
		// Set before the main window is created, so the settings and backup folders the program
		// resolves fall under the temporary home.
		System.setProperty("user.home", home.toString());
		// The window is created first, so TCap.getInstance() in the next block returns it.
		enEdt(() -> new TCap().setVisible(true));
		enEdt(() -> {
			ExamConfig.getInstance().setTitleCase(true);
			ExamConfig.getInstance().setSchema(true);
			ExamConfig.getInstance().setMailAddress(CORREO);
			// Host, port and schema in one comma-separated value. Test 1 expects the connection
			// dialog with "localhost" and a schema list that contains this schema.
			ExamUtils.setDbUrl("localhost,3306," + ESQUEMA);
			TCap.getInstance().startupFlow(false);
		});
	}

	@AfterAll
	static void limpiar() throws Exception {
		// Only the accounts are dropped here. The schemas stay until setup drops them on the next
		// run.
		sql("DROP USER IF EXISTS 'h24_ana'@'%'", "DROP USER IF EXISTS 'h24_ana2'@'%'", "DROP USER IF EXISTS 'h24_eva'@'%'");
	}

	@Test
	@Order(1)
	void conexionAlServidorListaLosEsquemas() throws Exception {
		// The connection dialog is the first form that startupFlow(false) shows.
		esperarFormulario(ConnectionDialog.class);
		ConnectionDialog dialogo= formulario();
		enEdt(() -> {
			((JComboBox<?>) buscarEn(dialogo, "cmbEquipo")).setSelectedItem("localhost");
			escribir(dialogo, "texCorreo", CORREO);
			escribir(dialogo, "texClave", CLAVE);
		});
		foto("conexion");
		pulsar(dialogo, "btnAceptar");
		esperarFormulario(AuthPanel.class);
		// The schema list is filled only after the dialog connects with the teacher's mail and
		// password.
		assertTrue(TCap.getInstance().connectionOptions.contains(ESQUEMA), "la lista no tiene el esquema");
		AuthPanel auth= formulario();
		// The login panel preselects the schema that setup configured.
		assertEquals(ESQUEMA, enEdt(auth::getSchema));
		foto("login");
	}

	@Test
	@Order(2)
	void esquemasConRootActualizarCrearCopiarYBorrar() throws Exception {
		// Esquema con una migración pendiente: Ctrl+B pregunta si se actualiza y lleva a Esquemas con root
		sql("DELETE FROM " + ESQUEMA + ".flyway_schema_history WHERE version = '1.24.1'");
		pedirConectarBd();
		// Button 0 accepts the update question, which leads to the connect panel.
		aviso(t -> t.contains("JTextPane"), 0);
		esperarFormulario(DatabaseConnectPanel.class);
		DatabaseConnectPanel actualizar= formulario();
		// For the update the panel proposes root without being told.
		enEdt(() -> assertEquals("root", ((JComboBox<?>) buscarEn(actualizar, "cmbUsuario")).getSelectedItem()));
		elegirUsuario(actualizar, "root", "");
		pulsar(actualizar, "btnAceptar");
		esperarFormulario(SchemaDialog.class);
		// The update button enables itself only after the dialog has loaded, so pressing it
		// earlier would do nothing.
		esperar(() -> buscarEn(formulario(), "btnActualizar").isEnabled(), "no se puede actualizar");
		pulsar(formulario(), "btnActualizar");
		aviso(t -> t.equals(Misc.getBundle("Esquemas.msg.actualizar")), 0);
		esperarFormulario(AuthPanel.class);
		assertEquals("1", valor("SELECT COUNT(*) FROM " + ESQUEMA + ".flyway_schema_history WHERE version = '1.24.1' AND success = 1"));

		// No migration is pending now, so Ctrl+B goes straight to the connect panel.
		DatabaseConnectPanel panel= conectarBd();
		List<Object> usuarios= enEdt(() -> {
			JComboBox<?> c= buscarEn(panel, "cmbUsuario");
			List<Object> l= new ArrayList<>();
			for (int i= 0; i < c.getItemCount(); i++) {
				l.add(c.getItemAt(i));
			}
			return l;
		});
		// Order of the user combo: the backup account first, root last, and the admin account
		// somewhere between them.
		assertEquals("backupuser", usuarios.get(0));
		assertTrue(usuarios.contains("tcapadmin"), usuarios.toString());
		assertEquals("root", usuarios.get(usuarios.size() - 1));

		// root con una clave que no es la suya
		elegirUsuario(panel, "root", "Mala.Clave1");
		pulsar(panel, "btnAceptar");
		// The bundle message is built with "#" as its argument, and the text before the first "#"
		// is its fixed opening. For example, a template "Access denied for {0}" gives "Access
		// denied for #" and the prefix "Access denied for ". The real notice, which names root,
		// must start with it.
		assertTrue(aviso(t -> t.contains("root"), 0).startsWith(Misc.getBundle("msg.accesoDenegado", "#").split("#")[0]));
		// After the refusal the panel stays disabled until the connection attempt ends. Retrying
		// before then would press a dead button.
		esperar(() -> ((JButton) buscarEn(panel, "btnCancelar")).isEnabled(), "el panel no vuelve a estar disponible");
		elegirUsuario(panel, "root", "");
		pulsar(panel, "btnAceptar");
		esperarFormulario(SchemaDialog.class);
		SchemaDialog esquemas= formulario();
		// The schema list fills after the dialog opens, so the test waits for at least one entry.
		esperar(() -> ((JList<?>) buscarEn(esquemas, "lisEsquemas")).getModel().getSize() > 0, "no se listan los esquemas");

		// Un nombre sin el prefijo tcap
		enEdt(() -> escribir(esquemas, "texEsquema", "pruebas"));
		pulsar(esquemas, "btnCrearEsquema");
		// A name without the required prefix only gets a notice and creates nothing.
		aviso(t -> t.equals(Misc.getBundle("Esquemas.msg.esquema", "tcap")), 0);

		// Nuevo esquema copiando el segundo docente y su grupo del primero
		enEdt(() -> escribir(esquemas, "texEsquema", NUEVO));
		pulsar(esquemas, "btnCrearEsquema");
		// A valid name first asks whether to copy from an existing schema. Button 0 opens the
		// selection dialog.
		aviso(t -> t.equals(Misc.getBundle("Esquemas.msg.copiar")), 0);
		UserGroupSelectionDialog seleccion= Pantalla.ventana(UserGroupSelectionDialog.class);
		enEdt(() -> {
			((JList<?>) buscarEn(seleccion, "lisEsquemas")).setSelectedValue(ESQUEMA, false);
			((AplCheckboxList<?>) buscarEn(seleccion, "lisUsuarios")).setSelectedCheckboxValue("h24_luis@tcap.test");
			((AplCheckboxList<?>) buscarEn(seleccion, "lisGrupos")).setSelectedCheckboxValue("G2 - Segundo");
		});
		Pantalla.foto(seleccion, "copiar");
		pulsar(seleccion, "btnAceptar");
		aviso(t -> t.equals(Misc.getBundle("Esquemas.msg.crearEsquema", NUEVO)), 0);
		// The copied user keeps its name, its group and its coordinator flag.
		assertEquals("Luis", valor("SELECT nombre FROM " + NUEVO + ".usuario WHERE codigo = 'h24_luis'"));
		assertEquals("T", valor("SELECT ug.es_coordinador FROM " + NUEVO + ".usuario_grupo ug JOIN " + NUEVO + ".usuario u ON u.id = ug.usuario_id JOIN "
				+ NUEVO + ".grupo g ON g.id = ug.grupo_id WHERE u.codigo = 'h24_luis' AND g.codigo = 'G2'"));
		// The new schema also grants SELECT to the TCapUser role, and the account created in setup
		// still connects afterwards.
		assertEquals("1", valor("SELECT COUNT(*) FROM mysql.db WHERE db = '" + NUEVO + "' AND user = 'TCapUser' AND select_priv = 'Y'"));
		assertTrue(conecta("h24_ana", CLAVE), "el docente no entra");

		// Borrar el esquema nuevo: se retiran sus permisos
		enEdt(() -> ((AplCheckboxList<?>) buscarEn(esquemas, "lisEsquemas")).setSelectedCheckboxValue(NUEVO));
		foto("esquemas");
		pulsar(esquemas, "btnBorrarEsquema");
		aviso(t -> t.equals(Misc.getBundle("Esquemas.msg.borrarEsquema")), 0);
		// Dropping the schema also deletes its rows in mysql.db, so no grant is left behind.
		assertNull(valor("SELECT schema_name FROM information_schema.schemata WHERE schema_name = '" + NUEVO + "'"));
		assertEquals("0", valor("SELECT COUNT(*) FROM mysql.db WHERE db = '" + NUEVO + "'"));
		// Leaving the schema dialog returns to the login form, where the next test starts.
		pulsar(esquemas, "btnSalir");
		esperarFormulario(AuthPanel.class);
	}

	@Test
	@Order(3)
	void copiaDeSeguridadYRestauracion() throws Exception {
		DatabaseConnectPanel panel= conectarBd();
		// The backup account is chosen without typing a password.
		enEdt(() -> ((JComboBox<?>) buscarEn(panel, "cmbUsuario")).setSelectedItem("backupuser"));
		pulsar(panel, "btnAceptar");
		esperarFormulario(BackupPanel.class);
		BackupPanel copias= formulario();
		// Trigger count taken before the backup, to compare with the count after the restore.
		String disparadores= valor("SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_schema = '" + ESQUEMA + "'");
		// Sin el esquema mysql: el servidor es compartido
		enEdt(() -> ((JCheckBox) buscarEn(copias, "chkIncluirMysql")).setSelected(false));
		pulsar(copias, "btnCopiar");
		aviso(t -> t.equals(Misc.getBundle("msg.copiaSeguridad")), 0);
		// The first backup of the schema is numbered _0000001 and is written under the temporary
		// home.
		Path copia= Paths.get(home.toString(), "backup", ESQUEMA + "_0000001.sql");
		String volcado= Files.readString(copia);
		assertTrue(volcado.contains("INSERT INTO `usuario`"), "la copia no tiene los datos");
		// The dump must end with the statement that restores the id default from the sequence.
		assertTrue(volcado.endsWith("ALTER TABLE usuario ALTER COLUMN id SET DEFAULT nextval(`" + ESQUEMA + "`.`usu_sequence`);\n"));
		// No intermediate file with the "_in_" infix may remain next to the backup.
		assertFalse(Files.exists(Paths.get(home.toString(), "backup", ESQUEMA + "_in_0000001.sql")));
		assertTrue(TCap.getInstance().settingsBean.getCopyDates().containsKey(ESQUEMA), "no se guarda la fecha de la copia");

		// Cambios tras la copia, y la restauración los deshace y conserva los permisos
		sql("UPDATE " + ESQUEMA + ".usuario SET nombre = 'Cambiado' WHERE codigo = 'h24_luis'");
		// Row 0 is the only backup taken so far.
		enEdt(() -> ((AplTable) buscarEn(copias, "tblCopias")).setSelectedRow(0));
		foto("copias");
		pulsar(copias, "btnRestaurar");
		// First the confirmation that names the file, then the success notice.
		aviso(t -> t.contains(ESQUEMA + "_0000001.sql"), 0);
		aviso(t -> t.equals(Misc.getBundle("CopiaSeguridad.msg.restaurar")), 0);
		esperarFormulario(AuthPanel.class);
		assertEquals("Luis", valor("SELECT nombre FROM " + ESQUEMA + ".usuario WHERE codigo = 'h24_luis'"));
		assertEquals(disparadores, valor("SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_schema = '" + ESQUEMA + "'"));
		assertEquals("1", valor("SELECT COUNT(*) FROM mysql.db WHERE db = '" + ESQUEMA + "' AND user = 'TCapUser' AND select_priv = 'Y'"));

		// Los permisos leídos antes de restaurar (listGrants) se vuelven a aplicar aunque el volcado de mysql los haya quitado
		DatabaseAdmin.adminUser= "backupuser";
		DatabaseAdmin.adminPassword= DatabaseAdmin.backupPassword;
		DatabaseAdmin admin= new DatabaseAdmin();
		// The grants are read while they still exist, then revoked, then applied again. The count
		// check proves that applyGrants puts back what listGrants returned.
		List<String> permisos= admin.listGrants();
		sql("REVOKE SELECT, INSERT, UPDATE, DELETE, CREATE VIEW, TRIGGER ON `" + ESQUEMA + "`.* FROM TCapUser");
		admin.applyGrants(permisos);
		admin.disconnect();
		assertEquals("1", valor("SELECT COUNT(*) FROM mysql.db WHERE db = '" + ESQUEMA + "' AND user = 'TCapUser' AND select_priv = 'Y'"));
	}

	@Test
	@Order(4)
	void cuentasCorreoYBloqueoConElAdministrador() throws Exception {
		DatabaseConnectPanel panel= conectarBd();
		// The admin account opens the users dialog.
		elegirUsuario(panel, "tcapadmin", "Tcap.Admin1");
		pulsar(panel, "btnAceptar");
		esperarFormulario(DatabaseUsersDialog.class);
		DatabaseUsersDialog cuentas= formulario();
		// The schema table loads after the dialog opens.
		esperar(() -> ((AplTable) buscarEn(cuentas, "tblEsquemas")).getRowCount() > 0, "no se cargan los esquemas");

		// Crear una cuenta, y la misma otra vez
		for (int vez= 0; vez < 2; vez++) {
			enEdt(() -> {
				escribir(cuentas, "texCorreo", "h24_eva@tcap.test");
				((JTextComponent) buscarEn(cuentas, "texClave")).setText("Clave.Eva1");
			});
			pulsar(cuentas, "btnCrearUsuario");
			aviso(t -> t.equals(Misc.getBundle("BaseDatos.msg.crearUsuario", "h24_eva")) || t.equals(Misc.getBundle("BaseDatos.msg.existe", "h24_eva")), 0);
		}
		// A new account gets TCapUser as its default role and can connect with the password it was
		// given.
		assertEquals("TCapUser", valor("SELECT default_role FROM mysql.user WHERE user = 'h24_eva'"));
		assertTrue(conecta("h24_eva", "Clave.Eva1"));
		enEdt(() -> ((AplCheckboxList<?>) buscarEn(cuentas, "lisUsuarios")).setSelectedCheckboxValue("h24_eva"));
		foto("cuentas");
		pulsar(cuentas, "btnBorrarUsuario");
		aviso(t -> t.equals(Misc.getBundle("BaseDatos.msg.borrarUsuario")), 0);
		assertNull(valor("SELECT user FROM mysql.user WHERE user = 'h24_eva'"));

		// Bloquear y desbloquear el esquema
		AplTable tabla= buscar(cuentas, "tblEsquemas");
		enEdt(() -> {
			((JTabbedPane) buscarEn(cuentas, "tabbedPane")).setSelectedIndex(3);
			for (int i= 0; i < tabla.getRowCount(); i++) {
				if (ESQUEMA.equals(tabla.getValueAt(i, 0))) {
					tabla.setSelectedRow(i);
				}
			}
		});
		pulsar(cuentas, "btnBloquear");
		// Each press is checked by polling the lock flag in dbinfo. The last press leaves the
		// schema locked for the login check at the end of this test.
		esperar(() -> "T".equals(valor("SELECT is_locked FROM " + ESQUEMA + ".dbinfo")), "no se bloquea");
		pulsar(cuentas, "btnDesbloquear");
		esperar(() -> "F".equals(valor("SELECT is_locked FROM " + ESQUEMA + ".dbinfo")), "no se desbloquea");
		pulsar(cuentas, "btnBloquear");
		esperar(() -> "T".equals(valor("SELECT is_locked FROM " + ESQUEMA + ".dbinfo")), "no se bloquea");

		// Clave del administrador: cada aviso dice lo que comprueba (repetición distinta; clave nueva igual a la actual)
		for (String[] mala : new String[][] { { "Tcap.Admin2", "Tcap.Admin3", "msg.claveCoincide" }, { "Tcap.Admin1", "Tcap.Admin1", "msg.claveIgual" } }) {
			enEdt(() -> {
				((JTabbedPane) buscarEn(cuentas, "tabbedPane")).setSelectedIndex(1);
				escribir(cuentas, "texClaveNueva", mala[0]);
				escribir(cuentas, "texClaveRepetir", mala[1]);
			});
			pulsar(cuentas, "btnCambiarClave");
			aviso(t -> t.equals(Misc.getBundle(mala[2])), 0);
		}

		// Cambiar el correo del docente (sin el nuevo se pide por su nombre): cuenta nueva y fila de usuario
		enEdt(() -> ((JTabbedPane) buscarEn(cuentas, "tabbedPane")).setSelectedIndex(2));
		// With the new address empty, the required-field message names the field by its tooltip
		// text.
		pulsar(cuentas, "btnCambiarCorreo");
		aviso(t -> t.equals(Misc.getBundle("msg.requerido", Misc.getBundle("BaseDatos.texCorreoNuevo.toolTipText"))), 0);
		enEdt(() -> {
			((JTabbedPane) buscarEn(cuentas, "tabbedPane")).setSelectedIndex(2);
			escribir(cuentas, "texCorreoNuevo", "h24_ana2@tcap.test");
			((JTextComponent) buscarEn(cuentas, "texClaveActual")).setText(CLAVE);
		});
		// A successful change of address closes the dialog and returns to the login form.
		pulsar(cuentas, "btnCambiarCorreo");
		aviso(t -> t.equals(Misc.getBundle("BaseDatos.msg.cambiarCorreo")), 0);
		esperarFormulario(AuthPanel.class);
		// The account is recreated under the new name, the old name no longer connects, and the
		// user row gets the new code and address.
		assertTrue(conecta("h24_ana2", CLAVE));
		assertFalse(conecta("h24_ana", CLAVE));
		assertEquals("h24_ana2@tcap.test", valor("SELECT email FROM " + ESQUEMA + ".usuario WHERE codigo = 'h24_ana2'"));

		// El esquema bloqueado no deja entrar
		AuthPanel auth= formulario();
		enEdt(() -> {
			escribir(auth, "texCorreo", "h24_ana2@tcap.test");
			escribir(auth, "texClave", CLAVE);
		});
		pulsar(auth, "btnAceptar");
		// The lock set above makes the login refuse this schema with a message naming it.
		aviso(t -> t.equals(Misc.getBundle("Autenticacion.msg.bloqueado", ESQUEMA)), 0);
		// Unlocked directly in the database, so the next test can log in.
		sql("UPDATE " + ESQUEMA + ".dbinfo SET is_locked = 'F'");
	}

	@Test
	@Order(5)
	void cambiarMiClave() throws Exception {
		// Login form left by test 4. The account is now the renamed one.
		AuthPanel auth= formulario();
		enEdt(() -> escribir(auth, "texCorreo", "h24_ana2@tcap.test"));
		pulsar(auth, "btnAjustes");
		esperarFormulario(ChangePasswordDialog.class);
		ChangePasswordDialog dialogo= formulario();
		// Cada aviso dice lo que comprueba: repetición distinta, clave nueva igual a la actual
		for (String[] mala : new String[][] { { "Clave.Ana2", "Clave.Ana3", "msg.claveCoincide" }, { CLAVE, CLAVE, "msg.claveIgual" } }) {
			enEdt(() -> {
				((JTextComponent) buscarEn(dialogo, "texClaveActual")).setText(CLAVE);
				((JTextComponent) buscarEn(dialogo, "texClaveNueva")).setText(mala[0]);
				((JTextComponent) buscarEn(dialogo, "texClaveRepetir")).setText(mala[1]);
			});
			pulsar(dialogo, "btnCambiarClave");
			aviso(t -> t.equals(Misc.getBundle(mala[2])), 0);
		}
		// A wrong current password first, then the right one. The check with == works because
		// CLAVE in the array and in the comparison are the same constant object.
		for (String actual : new String[] { "Clave.Mala1", CLAVE }) {
			enEdt(() -> {
				((JTextComponent) buscarEn(dialogo, "texClaveActual")).setText(actual);
				((JTextComponent) buscarEn(dialogo, "texClaveNueva")).setText("Clave.Ana2");
				((JTextComponent) buscarEn(dialogo, "texClaveRepetir")).setText("Clave.Ana2");
			});
			pulsar(dialogo, "btnCambiarClave");
			aviso(t -> t.equals(Misc.getBundle(actual == CLAVE ? "msg.cambiarClave" : "msg.claveIncorrecta")), 0);
		}
		// A successful change returns to login. From then on only the new password connects.
		esperarFormulario(AuthPanel.class);
		assertTrue(conecta("h24_ana2", "Clave.Ana2"));
		assertFalse(conecta("h24_ana2", CLAVE));
	}

	// ------------------------------------------------------------------------------------------ utilidades

	/** Desde el login, con la cuenta del docente: Ctrl+B */
	private static DatabaseConnectPanel conectarBd() throws Exception {
		// Ctrl+B is handled by the login form, so the connect panel appears only after the key
		// event is processed.
		pedirConectarBd();
		esperarFormulario(DatabaseConnectPanel.class);
		return formulario();
	}

	private static void pedirConectarBd() throws Exception {
		// The mail comes from the configuration, and at this point that is still the original
		// teacher's mail.
		esperarFormulario(AuthPanel.class);
		AuthPanel auth= formulario();
		JTextComponent clave= buscar(auth, "texClave");
		enEdt(() -> {
			escribir(auth, "texCorreo", ExamConfig.getInstance().getMailAddress());
			clave.setText(CLAVE);
		});
		// Posted with invokeLater and not run through enEdt, because the shortcut can open a modal
		// notice that would block the calling thread.
		SwingUtilities.invokeLater(() -> clave.dispatchEvent(
				new KeyEvent(clave, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_B, 'b')));
	}

	private static void elegirUsuario(final DatabaseConnectPanel panel, final String usuario, final String clave) throws Exception {
		enEdt(() -> {
			((JComboBox<?>) buscarEn(panel, "cmbUsuario")).setSelectedItem(usuario);
			((JTextComponent) buscarEn(panel, "texClave")).setText(clave);
			// Aceptar se habilita al escribir una clave; el root de pruebas no tiene
			((JButton) buscarEn(panel, "btnAceptar")).setEnabled(true);
		});
	}

	private static void escribir(final Object formulario, final String campo, final String texto) {
		JTextComponent c= buscarEn(formulario, campo);
		c.setText(texto);
		// setText alone fires no key event. The synthetic KEY_RELEASED lets the form's key
		// listeners react as if the user had typed.
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
	}
}
