/*
 * Shows the login form for two modes chosen by ExamConfig's isTitleCase flag: a folder-based
 * database path, or a MariaDB server given by host, port and schema. buildForm loads the widgets
 * from a form file, registers this panel as their action listener and attaches the inner key and
 * focus handlers; setBusy and updateActionButtons then recompute which cards, buttons and fields
 * are shown or enabled. Accept validates the input, stores the database URL in ExamUtils and hands
 * email and password to the owning TCap. The connect button tests the credentials through
 * DatabaseAdmin and opens a DatabaseConnectPanel on success. The edit buttons save a field's value
 * in client property "" so the key and focus handlers can restore it.
 */
package app.auth.ui;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import app.alumnos.importacion.DbUpdater;
import app.bean.TCapSettings;
import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Acts as the single ActionListener for every button it wires in buildForm, and actionPerformed
 * tells them apart by comparing the event source against each field by identity.
 */
public class AuthPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = -3981934882064292624L;

	/**
	 * These names must match the card names defined in the form file; MARIA and DERBY select cards
	 * in both dbPanel and buttonsPanel, while TEXTO and COMBO select cards in schemaPanel.
	 */
	private static final String CARD_DERBY = "cardDerby", CARD_MARIA = "cardMaria", CARD_TEXTO = "cardTexto", CARD_COMBO = "cardCombo";

	private AplComboBox<Object> schemaCombo;
	private AplLabel dbLabel;
	private AplTextField databaseField, teamField, portField, schemaField, emailField;
	private JButton browseButton, editTeamButton, editPortButton, editSchemaButton, acceptButton, cancelButton, connectButton, settingsButton, helpButton;
	private JPanel dbPanel, buttonsPanel, schemaPanel;
	private JPasswordField passwordField;
	private JProgressBar progressBar;
	private JToggleButton showPasswordToggle;
	private final TCap parent;
	private final KeyNavHandler keyHandler;
	private final FieldFocusHandler focusHandler;
	private final DatabaseAdmin credentialsChecker;
	/**
	 * Set only through setValidated; while true, onConnect skips copying the form's host, port,
	 * schema and credentials into DatabaseAdmin and tests the settings already there.
	 */
	private boolean validated;
	/**
	 * Created in buildForm but not started there; once started it fires after 180000 ms, which is
	 * three minutes, and its listener stops it, so it fires at most once per start.
	 */
	protected Timer idleTimer;

	public AuthPanel(final TCap parentWindow) {
		super();
		keyHandler = new KeyNavHandler();
		focusHandler = new FieldFocusHandler();
		credentialsChecker = new DatabaseAdmin();
		validated = false;
		parent = parentWindow;
		// buildForm has to run first, because every component referenced on the next lines is
		// assigned only inside it.
		buildForm();
		// Tab order follows this array, so server fields come between the path field and the email
		// field; setFocusCycleRoot keeps traversal inside this panel.
		setFocusTraversalPolicy(new CustomFocusPolicy(new Component[] { databaseField, teamField, portField, schemaField, schemaCombo, emailField, passwordField }));
		setFocusCycleRoot(true);
		databaseField.setText(ExamUtils.getDbUrl());
		emailField.setText(ExamConfig.getInstance().getMailAddress());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == browseButton) {
			onBrowse();
		} else if (e.getSource() == editTeamButton) {
			onEditHost();
		} else if (e.getSource() == editPortButton) {
			onEditPort();
		} else if (e.getSource() == editSchemaButton) {
			onEditSchema();
		} else if (e.getSource() == showPasswordToggle) {
			togglePasswordVisible(true);
		} else if (e.getSource() == connectButton) {
			onConnect();
		} else if (e.getSource() == settingsButton) {
			onSettings();
		} else if (e.getSource() == helpButton) {
			onHelp();
		} else if (e.getSource() == acceptButton) {
			onAccept();
		} else if (e.getSource() == cancelButton) {
			onCancel();
		}
	}

	/**
	 * Recomputes the whole form state from ExamConfig, so callers can use it both to lock the form
	 * during work and to refresh it after the mode changes. Accept is enabled only when the form
	 * is not busy, the email is non-empty and the password is not blank after trimming, so a
	 * password of three spaces still leaves it disabled.
	 */
	public void setBusy(final boolean deshabilitar) {
		acceptButton.setEnabled(!deshabilitar && !emailField.isEmpty() && String.valueOf(passwordField.getPassword()).trim().length() != 0);
		progressBar.setVisible(deshabilitar);
		progressBar.setIndeterminate(deshabilitar);
		editTeamButton.setEnabled(!deshabilitar);
		editPortButton.setEnabled(!deshabilitar);
		editSchemaButton.setEnabled(!deshabilitar);
		databaseField.setEnabled(!deshabilitar);
		browseButton.setEnabled(!deshabilitar);
		schemaCombo.setEnabled(!deshabilitar);
		emailField.setEnabled(!deshabilitar);
		passwordField.setEnabled(!deshabilitar);
		showPasswordToggle.setEnabled(!deshabilitar);
		dbLabel.setText(Misc.getBundle(ExamConfig.getInstance().isTitleCase() ? "lblEquipo.text" : "lblBaseDatos.text"));
		// In folder mode settings needs an existing path; in server mode this value is replaced
		// below by updateActionButtons.
		settingsButton.setEnabled(!deshabilitar && (ExamConfig.getInstance().isTitleCase() || isDirectoryValid()));
		MiscComponent.setToolTip(settingsButton, Misc.getBundle(ExamConfig.getInstance().isTitleCase() ? "Autenticacion.btnAjustes.toolTipText.clave" : "Autenticacion.btnAjustes.toolTipText",
				AbstractKeyHandler.getCtrlText(KeyEvent.VK_J)));
		MiscComponent.setButtonIcon(settingsButton, ExamConfig.getInstance().isTitleCase() ? "editarClave22" : "ajustes22");
		cancelButton.setEnabled(!deshabilitar);
		// When busy, the progress text depends on the mode; when not busy, null clears the text.
		setProgressText(deshabilitar ? ExamConfig.getInstance().isTitleCase() ? Misc.getBundle("Autenticacion.iniciar") : Misc.getBundle("Autenticacion.desencriptar") : null);
		// A visible password is hidden again whenever the form goes busy, and the toggle is reset
		// to match.
		if (deshabilitar && showPasswordToggle.isSelected()) {
			showPasswordToggle.setSelected(false);
			togglePasswordVisible(false);
		}
		((CardLayout) dbPanel.getLayout()).show(dbPanel, ExamConfig.getInstance().isTitleCase() ? CARD_MARIA : CARD_DERBY);
		((CardLayout) buttonsPanel.getLayout()).show(buttonsPanel, ExamConfig.getInstance().isTitleCase() ? CARD_MARIA : CARD_DERBY);
		((CardLayout) schemaPanel.getLayout()).show(schemaPanel, ExamConfig.getInstance().getDatabase() != null && schemaField.isEmpty() ? CARD_COMBO : CARD_TEXTO);
		// The edit buttons are shown only when the schema text card is in use, which is the
		// reverse of the combo condition above and in getSchema.
		editTeamButton.setVisible(ExamConfig.getInstance().getDatabase() == null || !schemaField.isEmpty());
		editPortButton.setVisible(ExamConfig.getInstance().getDatabase() == null || !schemaField.isEmpty());
		editSchemaButton.setVisible(ExamConfig.getInstance().getDatabase() == null || !schemaField.isEmpty());
		browseButton.setVisible(!ExamConfig.getInstance().isTitleCase());
		if (ExamConfig.getInstance().isTitleCase()) {
			// In folder mode the connect button is always hidden; in server mode its state comes
			// from updateActionButtons.
			updateActionButtons(deshabilitar);
		} else {
			connectButton.setVisible(false);
		}
	}

	/** Muestra el panel de conexión a la base de datos con los datos introducidos. */
	public void connect() {
		// The email is lowercased with Locale.ENGLISH, so the letters do not depend on the default
		// locale's case rules.
		TCap.getInstance().showPanel(new DatabaseConnectPanel(getHost(), getPort(), getSchema(), emailField.getText().toLowerCase(Locale.ENGLISH), String.valueOf(passwordField.getPassword()), false, true),
				Misc.getBundle("ConectarBD.title"));
	}

	/**
	 * @return La IP/nombre del host del servidor de base de datos.
	 */
	public String getHost() {
		return teamField.getText();
	}

	/**
	 * @return El nombre en la base de datos del esquema.
	 */
	public String getSchema() {
		// The same condition picks the combo card in setBusy, so the value read here always comes
		// from the widget that is visible.
		return ExamConfig.getInstance().getDatabase() != null && schemaField.isEmpty() ? schemaCombo.getSelectedItem().toString() : schemaField.getText();
	}

	/**
	 * @return Puerto en el que el servidor MariaDB está esperando.
	 */
	public String getPort() {
		return portField.getText();
	}

	/**
	 * @return La URL JDBC de MariaDB formada por el host, el puerto y el esquema.
	 */
	public String getUrl() {
		return "jdbc:mariadb://" + getHost() + ":" + getPort() + "/" + getSchema();
	}

	/**
	 * @return Si se ha validado correctamente este servidor y esquema.
	 */
	public boolean isValidated() {
		return validated;
	}

	/**
	 * Actualiza los campos del servidor y esquema y visibilidad del combo.
	 * 
	 * @param esquemas
	 *                Lista del catálogo de esquemas del servidor.
	 */
	@SuppressWarnings("boxing")
	public void fillFields(final List<String> esquemas) {
		// With no database configured, host and port become editable and the schema starts from
		// the panel's default name.
		if (ExamConfig.getInstance().getDatabase() == null) {
			teamField.setEnabled(true);
			portField.setEnabled(true);
			schemaField.setText(DatabaseConnectPanel.DEFAULT_SCHEMA);
		} else {
			teamField.setText(ExamUtils.getServerHost());
			portField.setText(ExamUtils.getServerPort());
			// A null list or a single schema keeps the text field with the configured name; two or
			// more fill the combo and preselect the configured one; an empty list leaves both
			// widgets unchanged.
			if (esquemas == null || esquemas.size() == 1) {
				schemaField.setText(ExamUtils.getServerDatabase());
			} else if (!esquemas.isEmpty()) {
				schemaCombo.setModel(new DefaultComboBoxModel<>(esquemas.toArray()));
				schemaCombo.setSelectedItem(ExamUtils.getServerDatabase());
			}
			// The admin password is cached in the field's "" client property on the first call
			// only, so later calls reload that cached value even if DatabaseAdmin.adminPassword
			// has changed since.
			if (passwordField.getClientProperty("") == null) {
				passwordField.putClientProperty("", DatabaseAdmin.adminPassword);
			}
			passwordField.setText(passwordField.getClientProperty("").toString());
		}
		// The schema row is hidden only when a database is configured and the list is non-null
		// with a size other than one, which is the case where the combo supplies the schema.
		schemaPanel.setVisible(ExamConfig.getInstance().getDatabase() == null || esquemas == null || esquemas.size() == 1);
		emailField.setText(ExamConfig.getInstance().getMailAddress());
	}

	/**
	 * Server mode skips host and port fields that are disabled, which is their normal state unless
	 * they are being edited or no database is configured.
	 */
	public void focusFirstEmpty() {
		if (ExamConfig.getInstance().isTitleCase()) {
			if (teamField.isEmpty() && teamField.isEnabled()) {
				teamField.requestFocus();
			} else if (portField.isEmpty() && portField.isEnabled()) {
				portField.requestFocus();
			} else if (emailField.isEmpty()) {
				emailField.requestFocus();
			} else {
				passwordField.requestFocus();
			}
		} else if (databaseField.isEmpty()) {
			databaseField.requestFocus();
		} else if (emailField.isEmpty()) {
			emailField.requestFocus();
		} else {
			passwordField.requestFocus();
		}
	}

	/**
	 * Actualiza el texto del componente de progreso que indica el estado de la
	 * autenticación.
	 * 
	 * @param mensaje
	 *                Texto a mostrar en la barra de progreso con el estado actual del
	 *                proceso de autenticación.
	 */
	public void setProgressText(final String mensaje) {
		progressBar.setString(mensaje);
	}

	public void setValidated(final boolean validado) {
		validated = validado;
	}

	/**
	 * Almacena en la configuración la dirección de correo electrónico de este campo
	 * si aún no tiene ninguna.
	 * 
	 * @param bean
	 *                Configuración a completar y guardar.
	 */
	public void saveConfig(final TCapSettings bean) {
		// Runs only while the settings have no email yet; the stored email is lowercased while the
		// sender keeps the case as typed, and the settings file is written only in that case.
		if (bean.getEmail() == null) {
			bean.setEmail(emailField.getText().toLowerCase(Locale.ENGLISH));
			bean.setSender(emailField.getText());
			Misc.saveBean(Misc.getConfigFilename(), bean);
		}
	}

	/**
	 * The parameter is the busy flag; both buttons are enabled only when not busy and host, port
	 * and schema are all non-null.
	 */
	private void updateActionButtons(final boolean mostrar) {
		connectButton.setVisible(true);
		connectButton.setEnabled(!mostrar && getHost() != null && getPort() != null && getSchema() != null);
		settingsButton.setEnabled(!mostrar && getHost() != null && getPort() != null && getSchema() != null);
	}

	private void onAccept() {
		// Moving focus to the accept button makes any host, port or schema field being edited lose
		// focus, so FieldFocusHandler disables it again.
		if (ExamConfig.getInstance().isTitleCase()) {
			acceptButton.requestFocus();
		}
		// Every failed check shows its own warning and focuses the offending field, so nothing
		// below runs on invalid input.
		if (validateInput()) {
			setBusy(true);
			if (ExamConfig.getInstance().isTitleCase()) {
				ExamConfig.getInstance().setSchema(true);
				// In server mode the URL is stored as host, port and schema joined by commas, such
				// as "db,3306,exams", not as the JDBC form built by getUrl.
				ExamUtils.setDbUrl(String.join(",", getHost(), getPort(), getSchema()));
				parent.setExpectedPassword((String) null);
			} else {
				ExamUtils.setDbUrl(databaseField.getText());
			}
			// The form stays locked by setBusy(true); nothing in this method unlocks it again.
			parent.validateAndConnect(emailField.getText(), String.valueOf(passwordField.getPassword()));
		}
	}

	private void onSettings() {
		if (ExamConfig.getInstance().isTitleCase()) {
			// In server mode the settings button opens the password change dialog; in folder mode
			// the path is stored first so the settings dialog works on the current field value.
			TCap.getInstance().showPanel(new ChangePasswordDialog(TCap.getInstance(), getHost(), portField.getText(), emailField.getText()), Misc.getBundle("CambiarClave.title"));
		} else {
			ExamUtils.setDbUrl(databaseField.getText());
			TCap.getInstance().showPanel(new SettingsDialog(TCap.getInstance()), Misc.getBundle("Ajustes.title"));
		}
	}

	private void onHelp() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	private void onCancel() {
		// Cancel has three exits: restart authentication in create mode, return to the startup
		// flow when server mode has a schema chosen, or leave server mode and restart
		// authentication.
		if (TCap.getInstance().createMode) {
			TCap.getInstance().startAuthentication();
		} else if (ExamConfig.getInstance().isTitleCase() && ExamConfig.getInstance().isSchema()) {
			TCap.getInstance().startupFlow(true);
		} else {
			ExamConfig.getInstance().setServerMode(false);
			TCap.getInstance().startAuthentication();
		}
	}

	private void onConnect() {
		// construct performs the connection test, exceptionManagement turns a failure into a
		// warning dialog, and finished acts on the result; queue(this) starts the work with this
		// panel as owner.
		new AbstractAplSwingWorker<Boolean, Void>("Autenticacion.btnConectarBDActionPerformed") {
			@Override
			public Boolean construct() throws Exception {
				if (!isValidated()) {
					DatabaseAdmin.setHost(getHost());
					DatabaseAdmin.setPort(getPort());
					DatabaseAdmin.setSchema(getSchema());
					// The database user is the lowercased text before the first "@", so
					// "Jo.Doe@host" gives "jo.doe"; an address without "@" is used whole.
					DatabaseAdmin.adminUser = emailField.getText().toLowerCase(Locale.ENGLISH).split("@")[0];
					DatabaseAdmin.adminPassword = String.valueOf(passwordField.getPassword());
				}
				return credentialsChecker.testConnection();
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				var mensaje = e.getLocalizedMessage();
				if (e instanceof SQLInvalidAuthorizationSpecException) {
					// Pulls the quoted "'user'@'host'" pair out of the driver's message; when it
					// is absent, the stored admin user name is shown instead.
					var pat = Pattern.compile("user ((?:'[^']+'@'[^']+'))");
					var m = pat.matcher(mensaje);
					mensaje = Misc.getBundle("msg.accesoDenegado", m.find() ? m.group(1) : DatabaseAdmin.adminUser);
				} else if (e instanceof SQLNonTransientConnectionException) {
					// Connection failures are reported with the host and port from ExamUtils
					// rather than the text currently in the fields.
					mensaje = Misc.getBundle("TCap.errorUrl", ExamUtils.getServerHost(), ExamUtils.getServerPort());
				}

				JOptionPane.showMessageDialog(AuthPanel.this, mensaje, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean authenticated) {
				// Checking for null before unboxing means a failed task, which yields no result,
				// is treated like a rejected login and focus returns to the form.
				if (authenticated != null && authenticated) {
					try {
						// Pending migrations need confirmation: the first option, index 0, marks
						// the database for update and connects; any other choice returns focus to
						// the form. Errors here are only printed.
						if (DbUpdater.hasMigrations()) {
							var option = new AplOptionPane(AuthPanel.this, TCap.getInstance().createUpdateMessage(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
							option.showDialog();
							if (option.getValue() == 0) {
								ExamConfig.getInstance().setActualizarDb(true);
								connect();
							} else {
								focusFirstEmpty();
							}
						} else {
							connect();
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				} else {
					focusFirstEmpty();
				}
			}
		}.queue(this);
	}

	// region Acciones
	/** Permite editar el nombre del equipo guardando su valor actual para poder restaurarlo. */
	private void onEditHost() {
		// The current value is kept as the restore value used by FieldFocusHandler and clearField
		// when editing is abandoned or leaves the field empty.
		teamField.putClientProperty("", getHost());
		teamField.setEnabled(true);
		teamField.requestFocus();
	}

	/** Permite editar el nombre del esquema guardando su valor actual para poder restaurarlo. */
	private void onEditSchema() {
		// getSchema is saved rather than the field text, so a value chosen in the combo can become
		// the text to restore.
		schemaField.putClientProperty("", getSchema());
		schemaField.setEnabled(true);
		schemaField.requestFocus();
	}

	/** Permite editar el puerto guardando su valor actual para poder restaurarlo. */
	private void onEditPort() {
		portField.putClientProperty("", getPort());
		portField.setEnabled(true);
		portField.requestFocus();
	}

	/** Muestra un selector de carpetas para elegir el directorio de la base de datos. */
	private void onBrowse() {
		final var chooser = new JFileChooser();
		ExamUtils.configureFileChooser(chooser);
		chooser.setDialogTitle(databaseField.getToolTipText());
		// With an empty path the chooser receives null and falls back to its default directory.
		chooser.setCurrentDirectory(databaseField.isEmpty() ? null : new File(databaseField.getText()));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(TCap.getInstance().getGeneralPanel()) == JFileChooser.APPROVE_OPTION) {
			databaseField.setText(chooser.getSelectedFile().toString());
			// After a selection, settings is enabled only if the chosen path exists.
			settingsButton.setEnabled(isDirectoryValid());
		}
		// Focus moves on even if the dialog was cancelled: to the email when it is empty,
		// otherwise to the password.
		if (emailField.isEmpty()) {
			emailField.requestFocus();
		} else {
			passwordField.requestFocus();
		}
	}

	/**
	 * Activa o desactiva si el campo de clave se muestra en claro u oculta. Comprueba el
	 * estado del botón selector y actualiza su icono y cambia el carácter a mostrar en el
	 * campo.
	 * 
	 * @param enfocar
	 *                Si se debe colocar el cursor en el campo de clave.
	 */
	private void togglePasswordVisible(final boolean enfocar) {
		// Reads the toggle's new selection; when selected, echo char 0 makes the password field
		// show plain text, and otherwise the look-and-feel echo character is restored.
		MiscComponent.setButtonIcon(showPasswordToggle, showPasswordToggle.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(showPasswordToggle, Misc.getBundle("btnMostrarClave.toolTipText" + (showPasswordToggle.isSelected() ? ".ocultar" : ""),
				AbstractKeyHandler.getText(11)));
		passwordField.setEchoChar(showPasswordToggle.isSelected() ? (char) 0 : ((Character) UIManager.get("PasswordField.echoChar")).charValue());
		if (enfocar) {
			passwordField.requestFocus();
		}
	}
	//endregion

	/**
	 * @return Si los datos introducidos en el formulario son válidos.
	 */
	private boolean validateInput() {
		// Verificar que la base de datos está rellena
		if (!ExamConfig.getInstance().isTitleCase() && databaseField.isEmpty()) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", databaseField.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			databaseField.requestFocus();
			return false;
		}

		// The path must be a directory, and isDirectoryValid must also report that it exists.
		if (!ExamConfig.getInstance().isTitleCase() && (!new File(databaseField.getText()).isDirectory() || !isDirectoryValid())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			databaseField.requestFocus();
			return false;
		}

		// Verificar que el formato del correo es el correcto
		if (!MiscBase.isEmail(emailField.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			emailField.requestFocus();
			return false;
		}

		// Verificar que el esquema de MariaDB no está bloqueado
		if (ExamConfig.getInstance().isTitleCase()) {
			// A null result counts as not locked, so only an explicit true blocks the login.
			var locked = credentialsChecker.isSchemaLocked(getSchema());
			if (locked != null && locked) {
				AplOptionPane.showDialog(this, Misc.getBundle("Autenticacion.msg.bloqueado", getSchema()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				schemaCombo.requestFocus();
				return false;
			}
		}

		return true;
	}

	/**
	 * @return Si la ruta indicada para la base de datos existe.
	 */
	private boolean isDirectoryValid() {
		// Returns true for any existing path, file or directory; an empty field gives false, and a
		// path that cannot be parsed is logged and also gives false.
		var valid = false;
		try {
			valid = databaseField.isEmpty() ? false : Paths.get(databaseField.getText()).toFile().exists();
		} catch (final Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
		return valid;
	}

	private void buildForm() {
		JPanel mainPanel = null;
		try {
			// Obtener el formulario generado por el JFormDesigner (.jfd)
			FormCreator formCreator = new FormCreator(FormLoader.load("jfd/Autenticacion.jfd"));

			mainPanel = formCreator.createPanel();

			// Obtener los paneles con cards que cambian según el tipo de base de datos
			dbPanel = formCreator.getPanel("pnlBaseDatos");
			((CardLayout) dbPanel.getLayout()).show(dbPanel, ExamConfig.getInstance().isTitleCase() ? CARD_MARIA : CARD_DERBY);
			buttonsPanel = formCreator.getPanel("pnlBotones");
			((CardLayout) buttonsPanel.getLayout()).show(buttonsPanel, ExamConfig.getInstance().isTitleCase() ? CARD_MARIA : CARD_DERBY);
			schemaPanel = formCreator.getPanel("pnlEsquema");
			((CardLayout) schemaPanel.getLayout()).show(schemaPanel, ExamConfig.getInstance().getDatabase() == null ? CARD_TEXTO : CARD_COMBO);

			// Obtener todos los componentes e inicializar sus atributos más complejos
			dbLabel = (AplLabel) formCreator.getLabel("lblBaseDatos");
			dbLabel.setText(Misc.getBundle("lblBaseDatos.text"));

			databaseField = (AplTextField) formCreator.getTextField("texBaseDatos");
			MiscComponent.setToolTip(databaseField, Misc.getBundle("texBaseDatos.toolTipText"));
			databaseField.addKeyListener(keyHandler);
			// The path field can be edited only in folder mode.
			databaseField.setEnabled(!ExamConfig.getInstance().isTitleCase());

			browseButton = formCreator.getButton("btnExaminar");
			MiscComponent.setToolTip(browseButton, Misc.getBundle("Autenticacion.btnExaminar.toolTipText", AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(browseButton, "examinar18");
			browseButton.addKeyListener(keyHandler);
			browseButton.addActionListener(this);
			browseButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			teamField = (AplTextField) formCreator.getTextField("texEquipo");
			MiscComponent.setToolTip(teamField, Misc.getBundle("texEquipo.toolTipText"));
			teamField.addKeyListener(keyHandler);
			teamField.addFocusListener(focusHandler);
			// Host, port and schema start disabled; the edit buttons or fillFields enable them,
			// and FieldFocusHandler disables them again when they lose focus.
			teamField.setEnabled(false);

			editTeamButton = formCreator.getButton("btnEditarEquipo");
			MiscComponent.setToolTip(editTeamButton, Misc.getBundle("btnEditarEquipo.toolTipText", AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(editTeamButton, "editar18");
			editTeamButton.addKeyListener(keyHandler);
			editTeamButton.addActionListener(this);
			editTeamButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			var portLabel = formCreator.getLabel("lblPuerto");
			portLabel.setText(Misc.getBundle("lblPuerto.text"));
			portField = (AplTextField) formCreator.getTextField("texPuerto");
			MiscComponent.setToolTip(portField, Misc.getBundle("texPuerto.toolTipText"));
			portField.setDocument(new NumericDocument(4));
			portField.addKeyListener(keyHandler);
			portField.addFocusListener(focusHandler);
			portField.setEnabled(false);

			editPortButton = formCreator.getButton("btnEditarPuerto");
			MiscComponent.setToolTip(editPortButton, Misc.getBundle("btnEditarPuerto.toolTipText", AbstractKeyHandler.getCtrlText(KeyEvent.VK_P)));
			MiscComponent.setButtonIcon(editPortButton, "editar18");
			editPortButton.addKeyListener(keyHandler);
			editPortButton.addActionListener(this);
			editPortButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			var schemaLabel = formCreator.getLabel("lblEsquema");
			schemaLabel.setText(Misc.getBundle("lblEsquema.text"));
			schemaField = (AplTextField) formCreator.getTextField("texEsquema");
			MiscComponent.setToolTip(schemaField, Misc.getBundle("texEsquema.toolTipText"));
			schemaField.addKeyListener(keyHandler);
			schemaField.addFocusListener(focusHandler);
			schemaField.setEnabled(false);

			editSchemaButton = formCreator.getButton("btnEditarEsquema");
			MiscComponent.setToolTip(editSchemaButton, Misc.getBundle("btnEditarEsquema.toolTipText", AbstractKeyHandler.getText(22)));
			MiscComponent.setButtonIcon(editSchemaButton, "editar18");
			editSchemaButton.addKeyListener(keyHandler);
			editSchemaButton.addActionListener(this);
			editSchemaButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			schemaCombo = (AplComboBox) formCreator.getComboBox("cmbEsquema");
			MiscComponent.setToolTip(schemaCombo, Misc.getBundle("Autenticacion.cmbEsquema.toolTipText"));
			schemaCombo.addKeyListener(keyHandler);

			var emailLabel = formCreator.getLabel("lblCorreo");
			emailLabel.setText(Misc.getBundle("lblCorreo.text"));
			emailField = (AplTextField) formCreator.getTextField("texCorreo");
			MiscComponent.setToolTip(emailField, Misc.getBundle("texCorreo.toolTipText"));
			emailField.addKeyListener(keyHandler);

			var passwordLabel = formCreator.getLabel("lblClave");
			passwordLabel.setText(Misc.getBundle("lblClave.text"));
			passwordField = formCreator.getPasswordField("texClave");
			MiscComponent.setToolTip(passwordField, Misc.getBundle("texClave.toolTipText"));
			passwordField.addKeyListener(keyHandler);

			showPasswordToggle = formCreator.getToggleButton("btnMostrarClave");
			MiscComponent.setToolTip(showPasswordToggle, Misc.getBundle("btnMostrarClave.toolTipText", AbstractKeyHandler.getText(11)));
			MiscComponent.setButtonIcon(showPasswordToggle, "ocultar18");
			showPasswordToggle.addKeyListener(keyHandler);
			showPasswordToggle.addActionListener(this);
			showPasswordToggle.setCursor(new Cursor(Cursor.HAND_CURSOR));
			showPasswordToggle.setSelected(false);

			progressBar = formCreator.getProgressBar("progressBar");
			progressBar.setStringPainted(true);
			// Hidden until setBusy(true) shows it in indeterminate mode.
			progressBar.setVisible(false);

			connectButton = formCreator.getButton("btnConectarBD");
			MiscComponent.setToolTip(connectButton, Misc.getBundle("Autenticacion.btnConectarBD.toolTipText", AbstractKeyHandler.getCtrlText(KeyEvent.VK_B)));
			MiscComponent.setButtonIcon(connectButton, "baseDatos22");
			connectButton.addKeyListener(keyHandler);
			connectButton.addActionListener(this);
			connectButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			settingsButton = formCreator.getButton("btnAjustes");
			// Only a starting icon; setBusy replaces it with the icon for the current mode.
			MiscComponent.setButtonIcon(settingsButton, "editarClave22");
			settingsButton.addKeyListener(keyHandler);
			settingsButton.addActionListener(this);
			settingsButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			helpButton = formCreator.getButton("btnAyuda");
			MiscComponent.setToolTip(helpButton, Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("Autenticacion.title"), AbstractKeyHandler.getText(4)));
			MiscComponent.setButtonIcon(helpButton, "ayuda22");
			helpButton.addKeyListener(keyHandler);
			helpButton.addActionListener(this);
			helpButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			acceptButton = formCreator.getButton("btnAceptar");
			MiscComponent.setToolTip(acceptButton, Misc.getBundle("btnAceptar.toolTipText", AbstractKeyHandler.getText(42)));
			acceptButton.setText(Misc.getBundle("btnAceptar.text"));
			acceptButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			acceptButton.addKeyListener(keyHandler);
			acceptButton.addActionListener(this);
			// Stays disabled until keyReleased or setBusy finds both an email and a non-blank
			// password.
			acceptButton.setEnabled(false);
			acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			cancelButton = formCreator.getButton("btnCancelar");
			MiscComponent.setToolTip(cancelButton, Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
			cancelButton.setText(Misc.getBundle("btnCancelar.text"));
			cancelButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			cancelButton.addKeyListener(keyHandler);
			cancelButton.addActionListener(this);
			cancelButton.setEnabled(true);
			cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			add(mainPanel);
			idleTimer = new Timer(180000, new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent timer) {
					idleTimer.stop();
				}
			});
		} catch (final Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Ends an edit of host, port or schema: it disables the field, puts back the saved value if
	 * the field was left empty, stores the URL when possible, then refreshes the action buttons.
	 */
	private class FieldFocusHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			// Only the custom text fields carry a saved value and an emptiness check, so any other
			// component is ignored.
			if (!(e.getComponent() instanceof AbstractAplField)) {
				return;
			}

			var component = (AbstractAplField) e.getComponent();
			component.setEnabled(false);
			if (component.isEmpty()) {
				component.setText((String) component.getClientProperty(""));
			}
			// The URL is stored only when host and port are both filled, and then either the port
			// is the field leaving or the host is not local; for a local host, editing the host
			// alone does not store the URL.
			if (!teamField.isEmpty() && !portField.isEmpty() && (component == portField || !ExamUtils.isLocalHost(teamField.getText()))) {
				ExamUtils.setDbUrl(String.join(",", getHost(), getPort(), getSchema()));
			}

			updateActionButtons(false);
		}
	}

	/**
	 * Handles keyboard shortcuts and Enter-style navigation for every registered component, and
	 * updates the accept and settings buttons as the user types.
	 */
	private class KeyNavHandler extends AbstractKeyHandler {
		// region Key Pressed
		@SuppressWarnings("incomplete-switch")
		@Override
		public void keyPressed(final KeyEvent e) {
			var component = e.getComponent();

			// The shortcuts need Control with no other modifier; P and B apply only in server
			// mode, while J works in both modes.
			if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
				if (ExamConfig.getInstance().isTitleCase()) {
					if (e.getKeyCode() == KeyEvent.VK_P) {
						editPortButton.doClick();
						e.consume();
					} else if (e.getKeyCode() == KeyEvent.VK_B) {
						connectButton.doClick();
						e.consume();
					}
				}
				if (e.getKeyCode() == KeyEvent.VK_J) {
					settingsButton.doClick();
					e.consume();
				}
			}

			// getAction maps modifiers and key to numeric codes, and the same codes are passed to
			// getText for the tooltips, so each tooltip matches the case that handles it.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 1:
					// With no server field being edited this code cancels the form; otherwise it
					// abandons the edit and restores the saved value.
					if (!teamField.isEnabled() && !portField.isEnabled() && !schemaField.isEnabled()) {
						cancelButton.doClick();
					} else {
						clearField(component);
					}
					break;

				case 11:
					if (component == passwordField) {
						showPasswordToggle.doClick();
					}
					break;

				case 19:
					if (ExamConfig.getInstance().isTitleCase()) {
						editTeamButton.doClick();
					} else {
						browseButton.doClick();
					}
					break;

				case 22:
					if (ExamConfig.getInstance().isTitleCase()) {
						editSchemaButton.doClick();
					}
					break;

				case 4:
					helpButton.doClick();
					break;

				case 42:
					// From the path field focus goes to the email, and in folder mode from the
					// email to the password; server fields, email and password press accept when
					// it is enabled and otherwise jump to the first empty field, and any other
					// component presses accept.
					if (component == databaseField) {
						emailField.requestFocus();
					} else if (component == emailField && !ExamConfig.getInstance().isTitleCase()) {
						passwordField.requestFocus();
					} else if (component == teamField || component == portField || component == emailField || component == passwordField) {
						if (acceptButton.isEnabled()) {
							acceptButton.doClick();
						} else {
							focusFirstEmpty();
						}
					} else {
						acceptButton.doClick();
					}
					break;

				case 46:
					// Moves focus between the main fields: from the path to the password, from the
					// email to the password or the path depending on the mode, and from anything
					// else to the email.
					if (component == databaseField) {
						passwordField.requestFocus();
					} else if (component == emailField) {
						if (ExamConfig.getInstance().isTitleCase()) {
							passwordField.requestFocus();
						} else {
							databaseField.requestFocus();
						}
					} else {
						emailField.requestFocus();
					}
					break;

				default:
					// Keys with no mapped action return without consuming, so ordinary typing
					// still reaches the field.
					return;
			}

			e.consume();
		}
		// endregion

		@Override
		public void keyReleased(final KeyEvent e) {
			// Runs on release so the field already holds the typed character when the path or the
			// credentials are checked.
			if (e.getComponent() == databaseField) {
				settingsButton.setEnabled(isDirectoryValid());
			} else if (e.getComponent() == emailField || e.getComponent() == passwordField) {
				// The accept button needs host and port in server mode, or an existing path in
				// folder mode, plus an email and a password that is not blank.
				final var ready = ExamConfig.getInstance().isTitleCase() ? !teamField.isEmpty() && !portField.isEmpty() : isDirectoryValid();
				acceptButton.setEnabled(ready && !emailField.isEmpty() && String.valueOf(passwordField.getPassword()).trim().length() != 0);
			}
		}

		/**
		 * Restaura el valor del campo actual con el que tenía al empezar a editarlo y
		 * pasa el foco al campo de clave.
		 * 
		 * @param componente
		 *                   Componente invocador.
		 */
		private void clearField(final Component componente) {
			// Only the custom text fields keep a saved value under "", so other components are
			// left untouched.
			if (!(componente instanceof AbstractAplField)) {
				return;
			}

			final var field = (AbstractAplField) componente;

			field.setEnabled(false);
			field.setText((String) field.getClientProperty(""));
			passwordField.requestFocus();
		}
	}
}
