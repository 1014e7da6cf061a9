/*
 * Shows a form that collects database connection details and, on accept, either tests a connection
 * and opens the next panel for the chosen user, or, in import mode, checks the server credentials
 * and then creates or migrates the application database. The constructor builds the components
 * from a form-designer file, sets the focus order, fills the fields and puts the form into its
 * idle state. Accepting copies the field values into static DatabaseAdmin settings, and a
 * background worker reads them from there. Host, port and schema are locked until an edit action
 * saves their current text as a client property, which the cancel key or a focus loss uses to put
 * back an abandoned or emptied value.
 */
package app.auth.ui;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.migration.DatabaseMigrator;
import app.migration.DbMigrationCallback;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.flywaydb.core.api.FlywayException;

/**
 * Acts as the single ActionListener for all its buttons and tells them apart by event source.
 */
public class DatabaseConnectPanel extends JPanel implements ActionListener {
	/**
	 * Shared by the host, port and schema fields, so leaving any one of them locks all three
	 * again.
	 */
	private class FocusLossHandler extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent e) {
			restoreFieldsOnFocusLost();
		}
	}

	/**
	 * Attached to most fields and buttons; it maps each key press to an action code through
	 * AbstractKeyHandler.getAction and consumes the event only when a case below handled it.
	 */
	private class KeyShortcutHandler extends AbstractKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			final Component comp = e.getComponent();
			// This shortcut is tested directly instead of through getAction; after it fires, the
			// event still goes through the switch.
			if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_P && importMode) {
				editPortButton.doClick();
				e.consume();
			}
			// Action codes as returned by AbstractKeyHandler.getAction
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				// Unhandled codes return without consuming the event, so the key keeps its normal
				// Swing behaviour.
				case -1:
					return;
				// Cancels an open edit in a fixed order (host, then port, then schema) and puts
				// back the text saved by the matching enable...Edit method; only when none of them
				// is being edited does the key press Cancel.
				case 1:
					if (hostField.isEnabled()) {
						hostField.setEnabled(false);
						hostField.setText((String) hostField.getClientProperty(""));
						passwordField.requestFocus();
					} else if (portField.isEnabled()) {
						portField.setEnabled(false);
						portField.setText((String) portField.getClientProperty(""));
						passwordField.requestFocus();
					} else if (schemaField.isEnabled()) {
						schemaField.setEnabled(false);
						schemaField.setText((String) schemaField.getClientProperty(""));
						passwordField.requestFocus();
					} else {
						cancelButton.doClick();
					}
					break;
				case 4:
					helpButton.doClick();
					break;
				// Toggles password visibility only while the password field itself has focus.
				case 11:
					if (comp == passwordField) {
						showPasswordButton.doClick();
					}
					break;
				// The host and schema shortcuts act only in import mode, the only mode where their
				// edit buttons are visible.
				case 19:
					if (importMode) {
						editHostButton.doClick();
					}
					break;
				case 22:
					if (importMode) {
						editSchemaButton.doClick();
					}
					break;
				// Moves forward through the form: from the connection fields or the user combo to
				// the password; from the password to the e-mail when it is shown, else it accepts,
				// or returns to the user combo if accept is disabled; from the e-mail it accepts
				// or goes back to the password.
				case 42:
					if (comp == hostField || comp == portField || comp == schemaField || comp == userCombo) {
						passwordField.requestFocus();
					} else if (comp == passwordField) {
						if (isSchemaAvailable() && !hideEmailFields) {
							emailField.requestFocus();
						} else {
							if (acceptButton.isEnabled()) {
								acceptButton.doClick();
							} else {
								userCombo.requestFocus();
							}
						}
					} else if (comp == emailField) {
						if (acceptButton.isEnabled()) {
							acceptButton.doClick();
						} else {
							passwordField.requestFocus();
						}
					}
					break;
				// Moves backward: from the user combo or e-mail to the password. From anything
				// else it goes to the user combo when no schema is available, or to the e-mail
				// when shown; if the schema is available but the e-mail is hidden, focus stays put
				// but the key is still consumed.
				case 46:
					if (comp == userCombo || comp == emailField) {
						passwordField.requestFocus();
					} else {
						if (!isSchemaAvailable()) {
							userCombo.requestFocus();
						} else if (!hideEmailFields) {
							emailField.requestFocus();
						}
					}
					break;
				default:
					return;
			}
			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Runs on release, so the field already holds the typed character; accept needs a
			// non-blank password and, in import mode, a non-empty e-mail, the same rule
			// setFormBusy(false) applies.
			if (e.getComponent() == passwordField || e.getComponent() == emailField) {
				acceptButton.setEnabled(String.valueOf(passwordField.getPassword()).trim().length() != 0 && (!importMode || !emailField.isEmpty()));
			}
		}
	}

	/**
	 * Installed on the port field; an inserted string is kept only if StringUtils.isNumeric
	 * accepts it, so pasting "33a6" inserts nothing at all rather than just the digits.
	 */
	private class NumericOnlyDocument extends PlainDocument {
		private static final long serialVersionUID = 5135360940930636375L;

		@Override
		public void insertString(final int offs, final String str, final AttributeSet a)
				throws BadLocationException {
			if (StringUtils.isNumeric(str)) {
				super.insertString(offs, str, a);
			}
		}
	}

	/**
	 * Picking the backup user disables password entry, fills in DatabaseAdmin.backupPassword and
	 * enables accept at once. Picking any other user clears the password and disables accept until
	 * keyReleased sees a typed password.
	 */
	private class UserSelectionListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			final boolean enabled = BACKUP_USER.equals(userCombo.getSelectedItem());
			passwordField.setEnabled(!enabled);
			passwordField.setText(enabled ? DatabaseAdmin.backupPassword : null);
			showPasswordButton.setEnabled(!enabled);
			acceptButton.setEnabled(enabled);
		}
	}

	private static final long serialVersionUID = 3435036673566456086L;

	private static final String ROOT_USER = "root";
	private static final String ADMIN_SCHEMA = "tcapadmin";
	private static final String BACKUP_USER = "backupuser";
	private static final String DEFAULT_PORT = "3306";
	private static final String MANAGER_SCHEMA = "TCapManager";
	/**
	 * On Windows this is "backup" under the working directory, elsewhere under the user's home;
	 * submitForm copies it into DatabaseAdmin and createOrMigrateDatabase creates it when missing.
	 */
	private static final String BACKUP_DIR = Paths.get(MiscComponent.isWindowsOS() ? System.getProperty("user.dir") : System.getProperty("user.home"), "backup").toString();

	/**
	 * Computed once at class load from the TCap edition; validateSchema requires every schema name
	 * to start with it, so with "tcap" the name "tcap_test" passes and "mytcap" is rejected.
	 */
	public static final String DEFAULT_SCHEMA = TCap.getInstance().getEdition() == null ? "tcap" : "tcap_ps";

	/**
	 * Card names in cardPanel: the read-only user text field is shown in import mode, the user
	 * combo otherwise.
	 */
	private static final String CARD_TEXT = "cardTex";
	private static final String CARD_COMBO = "cardCmb";

	private final KeyShortcutHandler keyHandler = new KeyShortcutHandler();
	private final FocusLossHandler focusHandler = new FocusLossHandler();
	/**
	 * Used to list manager users, create users and test connections; the connection settings it
	 * relies on are the static fields submitForm sets on DatabaseAdmin.
	 */
	private final DatabaseAdmin database = new DatabaseAdmin();

	/**
	 * Fixed at construction. A null password makes createOrMigrateDatabase create a new database,
	 * a non-null one makes it migrate; host decides whether local-only options such as the backup
	 * user appear.
	 */
	private final String host, port, schema, email, password;
	/**
	 * Import mode shows the edit buttons, fixes the user to root, requires an e-mail and runs
	 * createOrMigrateDatabase instead of connectToDatabase.
	 */
	private final boolean importMode;
	private final boolean hideEmailFields;
	private AplComboBox<Object> userCombo;
	private AplTextField hostField;

	private AplTextField portField;

	private AplTextField schemaField;
	private AplTextField userField;

	private AplTextField emailField;

	private JButton editHostButton;

	private JButton editPortButton;

	private JButton editSchemaButton;

	private JButton acceptButton;

	private JButton cancelButton;

	private JButton helpButton;

	private JPanel cardPanel;

	private JPasswordField passwordField;

	private JProgressBar progressBar;

	private JToggleButton showPasswordButton;

	/**
	 * The order is required: buildForm creates the components that the focus policy,
	 * loadFormValues and setFormBusy all use. When a schema is available and the e-mail is shown,
	 * Tab cycles only between password and e-mail.
	 */
	public DatabaseConnectPanel(final String host, final String port, final String schema, final String email,
			final String password, final boolean importMode, final boolean hideEmailFields) {
		this.host = host;
		this.port = port;
		this.schema = schema;
		this.email = email;
		this.password = password;
		this.importMode = importMode;
		this.hideEmailFields = hideEmailFields;
		buildForm();
		if (isSchemaAvailable() && !hideEmailFields) {
			setFocusTraversalPolicy(new CustomFocusPolicy(new Component[]{passwordField, emailField}));
		} else {
			setFocusTraversalPolicy(new CustomFocusPolicy(new Component[]{hostField, portField, schemaField, userCombo, passwordField}));
		}
		// Keeps Tab traversal inside this panel instead of leaving for the enclosing window.
		setFocusCycleRoot(true);
		loadFormValues();
		setFormBusy(false);
	}

	/**
	 * Import-mode form on the default local host, port and schema with the e-mail hidden; a
	 * non-null password turns the import into a migration.
	 */
	public DatabaseConnectPanel(final String email, final String password) {
		this("localhost", DEFAULT_PORT, DEFAULT_SCHEMA, email, password, true, true);
	}

	/**
	 * Import-mode form with no password, so accepting creates a new database.
	 */
	public DatabaseConnectPanel(final String email, final boolean hideEmail) {
		this("localhost", DEFAULT_PORT, DEFAULT_SCHEMA, email, null, true, hideEmail);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == editHostButton) {
			enableHostEdit();
		} else if (e.getSource() == editPortButton) {
			enablePortEdit();
		} else if (e.getSource() == editSchemaButton) {
			enableSchemaEdit();
		} else if (e.getSource() == showPasswordButton) {
			updatePasswordEcho(true);
		} else if (e.getSource() == helpButton) {
			showHelp();
		} else if (e.getSource() == acceptButton) {
			submitForm();
		} else if (e.getSource() == cancelButton) {
			toggleMainWindow();
		}
	}

	/**
	 * The backup user's password field is disabled and cannot take focus, so the combo gets it
	 * instead.
	 */
	public void focusCredentialField() {
		if (BACKUP_USER.equals(userCombo.getSelectedItem())) {
			userCombo.requestFocus();
		} else {
			passwordField.requestFocus();
		}
	}

	/**
	 * Locks or unlocks the form around a background worker. Accept is disabled on both paths and
	 * re-enabled on return to idle only under the same rule keyReleased uses. The host, port and
	 * schema fields are not changed here.
	 */
	private void setFormBusy(final boolean busy) {
		progressBar.setVisible(busy);
		progressBar.setIndeterminate(busy);
		editHostButton.setEnabled(!busy);
		editPortButton.setEnabled(!busy);
		editSchemaButton.setEnabled(!busy);
		userCombo.setEnabled(!busy);
		passwordField.setEnabled(!busy && !BACKUP_USER.equals(userCombo.getSelectedItem()));
		emailField.setEnabled(!busy);
		showPasswordButton.setEnabled(!busy && !BACKUP_USER.equals(userCombo.getSelectedItem()));
		acceptButton.setEnabled(false);
		cancelButton.setEnabled(!busy);
		// Hides a revealed password before the worker starts; passing false avoids moving focus
		// onto a disabled field.
		if (busy) {
			if (showPasswordButton.isSelected()) {
				showPasswordButton.setSelected(false);
				updatePasswordEcho(false);
			}
		} else {
			// Returning to idle clears the progress text and resets the password, so after a
			// failed attempt the user types it again; the backup user gets backupPassword back.
			setProgressMessage(null);
			passwordField.setText(BACKUP_USER.equals(userCombo.getSelectedItem()) ? DatabaseAdmin.backupPassword : null);
			acceptButton.setEnabled(String.valueOf(passwordField.getPassword()).trim().length() != 0 && (!importMode || !emailField.isEmpty()));
			focusCredentialField();
		}
	}

	/**
	 * Field values go into static DatabaseAdmin settings before either worker starts, because the
	 * workers read those settings rather than the fields. Import mode takes the user from the text
	 * field, otherwise from the combo; the schema is stored lower-cased.
	 */
	private void submitForm() {
		if (!validateSchema()) {
			return;
		}
		DatabaseAdmin.setHost(hostField.getText());
		DatabaseAdmin.setPort(portField.getText());
		DatabaseAdmin.setSchema(getSchemaName());
		DatabaseAdmin.adminUser = importMode ? userField.getText() : userCombo.getSelectedItem().toString();
		DatabaseAdmin.adminPassword = String.valueOf(passwordField.getPassword());
		DatabaseAdmin.backupDir = Paths.get(BACKUP_DIR).toString();
		DatabaseAdmin.incrementalPrefix = Paths.get(BACKUP_DIR, "inc_").toString();
		if (importMode) {
			createOrMigrateDatabase();
		} else {
			connectToDatabase();
		}
	}

	private void showHelp() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Cancel action. If ExamConfig has a schema, it returns to authentication and first clears the
	 * schema flag unless title case or TCap create mode is set; otherwise it restarts the startup
	 * flow.
	 */
	private void toggleMainWindow() {
		if (ExamConfig.getInstance().isSchema()) {
			if (!ExamConfig.getInstance().isTitleCase() && !TCap.getInstance().createMode) {
				ExamConfig.getInstance().setSchema(false);
			}
			TCap.getInstance().startAuthentication();
		} else {
			TCap.getInstance().startupFlow(true);
		}
	}

	/**
	 * Saves the current host as a client property so the cancel key or a focus loss can restore
	 * it.
	 */
	private void enableHostEdit() {
		hostField.putClientProperty("", hostField.getText());
		hostField.setEnabled(true);
		hostField.requestFocus();
	}

	/**
	 * Saves the lower-cased schema name, so a restore shows the name in lower case even if the
	 * user typed capitals.
	 */
	private void enableSchemaEdit() {
		schemaField.putClientProperty("", getSchemaName());
		schemaField.setEnabled(true);
		schemaField.requestFocus();
	}

	private void enablePortEdit() {
		portField.putClientProperty("", portField.getText());
		portField.setEnabled(true);
		portField.requestFocus();
	}

	/**
	 * An echo char of 0 shows the password as plain text; otherwise the look-and-feel default echo
	 * char comes back. The icon and tooltip follow the toggle's selected state.
	 */
	private void updatePasswordEcho(final boolean requestFocus) {
		MiscComponent.setButtonIcon(showPasswordButton, showPasswordButton.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(showPasswordButton,
				Misc.getBundle("btnMostrarClave.toolTipText" + (showPasswordButton.isSelected() ? ".ocultar" : ""), AbstractKeyHandler.getText(11)));
		passwordField.setEchoChar(showPasswordButton.isSelected() ? 0 : (char) UIManager.get("PasswordField.echoChar"));
		if (requestFocus) {
			passwordField.requestFocus();
		}
	}

	/**
	 * Import mode fixes the user to root and fills in the e-mail. Otherwise the combo is filled in
	 * this order: the backup user only for a local host, then the manager users read from the
	 * database, then root.
	 */
	private void loadFormValues() {
		hostField.setText(host);
		portField.setText(port);
		schemaField.setText(schema);
		((CardLayout) cardPanel.getLayout()).show(cardPanel, importMode ? CARD_TEXT : CARD_COMBO);
		if (importMode) {
			userField.setText(ROOT_USER);
			emailField.setText(email);
		} else {
			if (ExamUtils.isLocalHost(host)) {
				userCombo.addItem(BACKUP_USER);
			}
			try {
				// If listing fails, the stack trace is printed and the combo keeps the other
				// entries.
				database.listManagers().forEach(userName -> userCombo.addItem(userName));
			} catch (final SQLException e1) {
				e1.printStackTrace();
			}
			userCombo.addItem(ROOT_USER);
			// When ExamConfig asks for a database update, root is preselected.
			if (ExamConfig.getInstance().isActualizarDb()) {
				userCombo.setSelectedItem(ROOT_USER);
			}
		}
	}

	/**
	 * Compares the lower-cased name; on a mismatch it warns, naming the required prefix, and
	 * returns focus to the schema field.
	 */
	private boolean validateSchema() {
		if (!getSchemaName().startsWith(DEFAULT_SCHEMA)) {
			AplOptionPane.showDialog(this, Misc.getBundle("Esquemas.msg.esquema", DEFAULT_SCHEMA), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			schemaField.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Switches to busy and runs the connection work on a background worker. A user name containing
	 * the admin schema name creates a user in the manager schema instead of testing the
	 * connection. finished chooses the next panel from DatabaseAdmin.adminUser, and a null or
	 * false result restores the idle form.
	 */
	private void connectToDatabase() {
		setFormBusy(true);
		setProgressMessage(Misc.getBundle("ConectarBD.conectando"));
		new AbstractAplSwingWorker<Boolean, Void>("ConectarBD.conectarBD") {
			@Override
			public Boolean construct() throws SQLException {
				if (DatabaseAdmin.adminUser.contains(ADMIN_SCHEMA)) {
					return database.createUser(MANAGER_SCHEMA, DatabaseAdmin.adminUser, true);
				}
				if (BACKUP_USER.equals(userCombo.getSelectedItem())) {
					// The backup user's field is disabled and already holds backupPassword, so
					// this copies the same value back.
					DatabaseAdmin.backupPassword = String.valueOf(passwordField.getPassword());
				}
				return database.testConnection();
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				String message = e.getLocalizedMessage();
				if (e instanceof SQLInvalidAuthorizationSpecException) {
					final Matcher m = Pattern.compile("user ((?:'[^']+'@'[^']+'))").matcher(message);
					message = Misc.getBundle("msg.accesoDenegado", m.find() ? m.group(1) : DatabaseAdmin.adminUser);
				} else if (e instanceof SQLException && e.getCause() != null && e.getCause() instanceof LoginException) {
					message = Misc.getBundle("msg.accesoDenegado", "'" + DatabaseAdmin.adminUser + "'");
				} else if (e instanceof SQLNonTransientConnectionException) {
					message = Misc.getBundle("ConectarBD.msg.conexionEsquema", hostField.getText(), portField.getText(), getSchemaName());
				} else if (e instanceof SQLSyntaxErrorException && ((SQLSyntaxErrorException) e).getSQLState().equals("42000")) {
					message = Misc.getBundle("TCap.errorEsquema", getSchemaName());
				}
				AplOptionPane.showDialog(DatabaseConnectPanel.this, message, Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean result) {
				if (result != null && result) {
					if (BACKUP_USER.equals(DatabaseAdmin.adminUser)) {
						TCap.getInstance().showPanel(new BackupPanel(TCap.getInstance()), Misc.getBundle("CopiaSeguridad.title"));
					} else if (DatabaseAdmin.adminUser.contains(ADMIN_SCHEMA)) {
						TCap.getInstance().showPanel(new DatabaseUsersDialog(TCap.getInstance()), Misc.getBundle("BaseDatos.title"));
					} else {
						// Stores the connection as "host,port,schema", e.g. "localhost,3306,tcap",
						// using the schema text as typed rather than the lower-cased name.
						ExamUtils.setDbUrl(String.join(",", hostField.getText(), portField.getText(), schemaField.getText()));
						TCap.getInstance().showPanel(new SchemaDialog(TCap.getInstance(), email), Misc.getBundle("Esquemas.title"));
					}
				} else {
					setFormBusy(false);
				}
			}
		}.queue(this);
	}

	/**
	 * Lower-cases with the application locale, so this value, not the raw field text, is what
	 * validation and DatabaseAdmin see.
	 */
	private String getSchemaName() {
		return schemaField.getText().toLowerCase(Misc.getLocale());
	}

	/**
	 * Loads the form-designer file, looks up each component by its name in that file, and wires
	 * tooltips, icons and listeners. Any exception is shown in a dialog and logged; fields not yet
	 * assigned when it occurs stay null.
	 */
	private void buildForm() {
		try {
			final FormCreator fc = new FormCreator(FormLoader.load("jfd/ConectarBD.jfd"));
			final JPanel panel = fc.createPanel();
			fc.getLabel("lblEquipo").setText(Misc.buildString(Misc.getBundle("lblEquipo.text")));
			hostField = (AplTextField) fc.getTextField("texEquipo");
			MiscComponent.setToolTip(hostField, Misc.getBundle("texEquipo.toolTipText"));
			hostField.addKeyListener(keyHandler);
			hostField.addFocusListener(focusHandler);
			// Host, port and schema start locked; only the edit buttons or their shortcuts unlock
			// them.
			hostField.setEnabled(false);

			editHostButton = fc.getButton("btnEditarEquipo");
			MiscComponent.setToolTip(editHostButton, Misc.getBundle("btnEditarEquipo.toolTipText", AbstractKeyHandler.getText(19)));
			MiscComponent.setButtonIcon(editHostButton, "editar18");
			editHostButton.addKeyListener(keyHandler);
			editHostButton.addActionListener(this);
			editHostButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The edit buttons are visible only in import mode, which is also the only mode where
			// their shortcuts act.
			editHostButton.setVisible(importMode);

			fc.getLabel("lblPuerto").setText(Misc.buildString(Misc.getBundle("lblPuerto.text")));
			portField = (AplTextField) fc.getTextField("texPuerto");
			MiscComponent.setToolTip(portField, Misc.getBundle("texPuerto.toolTipText"));
			portField.setDocument(new NumericOnlyDocument());
			portField.addKeyListener(keyHandler);
			portField.addFocusListener(focusHandler);
			portField.setEnabled(false);

			editPortButton = fc.getButton("btnEditarPuerto");
			MiscComponent.setToolTip(editPortButton, Misc.getBundle("btnEditarPuerto.toolTipText", AbstractKeyHandler.getCtrlText(KeyEvent.VK_P)));
			MiscComponent.setButtonIcon(editPortButton, "editar18");
			editPortButton.addKeyListener(keyHandler);
			editPortButton.addActionListener(this);
			editPortButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			editPortButton.setVisible(importMode);

			fc.getLabel("lblEsquema").setText(Misc.buildString(Misc.getBundle("lblEsquema.text")));
			schemaField = (AplTextField) fc.getTextField("texEsquema");
			MiscComponent.setToolTip(schemaField, Misc.getBundle("texEsquema.toolTipText"));
			schemaField.addKeyListener(keyHandler);
			schemaField.addFocusListener(focusHandler);
			schemaField.setEnabled(false);

			editSchemaButton = fc.getButton("btnEditarEsquema");
			MiscComponent.setToolTip(editSchemaButton, Misc.getBundle("btnEditarEsquema.toolTipText", AbstractKeyHandler.getText(22)));
			MiscComponent.setButtonIcon(editSchemaButton, "editar18");
			editSchemaButton.addKeyListener(keyHandler);
			editSchemaButton.addActionListener(this);
			editSchemaButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			editSchemaButton.setVisible(importMode);

			fc.getLabel("lblUsuario").setText(Misc.buildString(Misc.getBundle("lblUsuario.text")));
			cardPanel = fc.getPanel("pnlUsuario");
			userField = (AplTextField) fc.getTextField("texUsuario");
			MiscComponent.setToolTip(userField, Misc.getBundle("texUsuario.toolTipText"));
			// The user text field stays disabled; import mode always uses the root user loaded
			// into it.
			userField.setEnabled(false);
			userCombo = (AplComboBox<Object>) fc.getComboBox("cmbUsuario");
			MiscComponent.setToolTip(userCombo, Misc.getBundle("ConectarBD.cmbUsuario.toolTipText"));
			userCombo.addKeyListener(keyHandler);
			// The combo is usable only outside import mode, where cardPanel shows it.
			userCombo.setEnabled(!importMode);
			userCombo.addItemListener(new UserSelectionListener());

			fc.getLabel("lblClave").setText(Misc.getBundle("lblClave.text"));
			passwordField = fc.getPasswordField("texClave");
			MiscComponent.setToolTip(passwordField, Misc.getBundle("texClave.toolTipText"));
			passwordField.addKeyListener(keyHandler);

			showPasswordButton = fc.getToggleButton("btnMostrarClave");
			MiscComponent.setToolTip(showPasswordButton, Misc.getBundle("btnMostrarClave.toolTipText", AbstractKeyHandler.getText(11)));
			MiscComponent.setButtonIcon(showPasswordButton, "ocultar18");
			showPasswordButton.addKeyListener(keyHandler);
			showPasswordButton.addActionListener(this);
			showPasswordButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			showPasswordButton.setSelected(false);

			final AplLabel lblCorreo = (AplLabel) fc.getLabel("lblCorreo");
			lblCorreo.setText(Misc.getBundle("lblCorreo.text"));
			emailField = (AplTextField) fc.getTextField("texCorreo");
			MiscComponent.setToolTip(emailField, Misc.getBundle("texCorreo.toolTipText"));
			emailField.addKeyListener(keyHandler);
			// Hiding the e-mail also reduces the parent MigLayout to three rows so no empty row is
			// left where the e-mail was.
			if (hideEmailFields) {
				lblCorreo.setVisible(false);
				emailField.setVisible(false);
				((MigLayout) ((JPanel) lblCorreo.getParent()).getLayout()).setRowConstraints("[center][center][center]");
			}

			progressBar = fc.getProgressBar("progressBar");
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);

			helpButton = fc.getButton("btnAyuda");
			MiscComponent.setToolTip(helpButton, Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("ConectarBD.title"), AbstractKeyHandler.getText(4)));
			MiscComponent.setButtonIcon(helpButton, "ayuda22");
			helpButton.addKeyListener(keyHandler);
			helpButton.addActionListener(this);
			helpButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			acceptButton = fc.getButton("btnAceptar");
			MiscComponent.setToolTip(acceptButton, Misc.getBundle("btnAceptar.toolTipText", AbstractKeyHandler.getText(42)));
			acceptButton.setText(Misc.getBundle("btnAceptar.text"));
			acceptButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			acceptButton.addKeyListener(keyHandler);
			acceptButton.addActionListener(this);
			acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			cancelButton = fc.getButton("btnCancelar");
			MiscComponent.setToolTip(cancelButton, Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
			cancelButton.setText(Misc.getBundle("btnCancelar.text"));
			cancelButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			cancelButton.addKeyListener(keyHandler);
			cancelButton.addActionListener(this);
			cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			cancelButton.setEnabled(true);

			add(panel);
		} catch (final Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The e-mail is checked before anything else. The static migration settings depend on the
	 * password: null means create, with no source database path and a fixed default password;
	 * non-null means migrate from the stored ExamUtils URL with that password. The auditor user is
	 * the lower-cased part of the e-mail before "@".
	 */
	private void createOrMigrateDatabase() {
		if (!MiscBase.isEmail(emailField.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			emailField.requestFocus();
			return;
		}
		setFormBusy(true);
		setProgressMessage(Misc.getBundle(password == null ? "ConectarBD.creando" : "ConectarBD.migrando"));
		// Parametros de conexión
		DbMigrationCallback.databasePath = password == null ? null : ExamUtils.getDbUrl();
		DbMigrationCallback.derbyPassword = password == null ? "1234" : password;
		DbMigrationCallback.derbyUsername = emailField.getText().toLowerCase(Locale.ENGLISH);
		// Parametros de auditoría
		AuditorAwareImpl.USER = emailField.getText().toLowerCase(Locale.ENGLISH).split("@")[0];

		new AbstractAplSwingWorker<Boolean, Void>("ConectarBD.importarBD") {
			@Override
			public Boolean construct() throws IOException, InterruptedException, SQLException {
				synchronized (this) {
					// mkdir creates only the last folder, so if a parent is missing it returns
					// false; the worker then skips the credential check and migration and returns
					// false, which restores the idle form.
					final Path npath = Paths.get(BACKUP_DIR);
					boolean created = true;
					if (!Files.exists(npath)) {
						created = npath.toFile().mkdir();
					}
					// Opens and at once closes a connection to the server's "mysql" database;
					// failing credentials stop the worker before any migration runs.
					if (created) {
						// Only checks that the server accepts the credentials
						try (Connection conn = DriverManager.getConnection("jdbc:mariadb://" + DatabaseAdmin.getHost() + ":" + DatabaseAdmin.getPort() + "/mysql",
								DatabaseAdmin.adminUser, DatabaseAdmin.adminPassword)) {
						} catch (final SQLException ex) {
							// Wrapping keeps the driver exception as the cause, which is what
							// exceptionManagement below inspects.
							throw new SQLException(ex);
						}
						new DatabaseMigrator();
					}
					return created;
				}
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				String message = e.getLocalizedMessage();
				// Messages are chosen from the exception's cause; a Flyway failure gets the create
				// or migrate error text, picked by the same password test as above.
				if (e.getCause() instanceof FlywayException) {
					message = Misc.getBundle(password == null ? "ConectarBD.msg.errorCrear" : "ConectarBD.msg.errorMigrar");
				} else if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
					final String errorMsg = e.getCause().toString();
					// Keeps the text from the first to the last single quote of the cause, e.g.
					// "'root'@'localhost'", and shows it in the access-denied message.
					message = Misc.getBundle("msg.accesoDenegado", errorMsg.substring(errorMsg.indexOf("'"), errorMsg.lastIndexOf("'") + 1));
				} else if (e.getCause() instanceof SQLNonTransientConnectionException) {
					message = Misc.getBundle("ConectarBD.msg.conexion", hostField.getText(), portField.getText(), getSchemaName());
				}
				AplOptionPane.showDialog(DatabaseConnectPanel.this, message, Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean result) {
				// On success it reports the result, marks ExamConfig for a database update with a
				// schema and the lower-cased e-mail, saves the connection string, leaves create
				// mode and goes to authentication.
				if (result != null && result) {
					AplOptionPane.showDialog(DatabaseConnectPanel.this,
							Misc.getBundle(password == null ? "ConectarBD.msg.crear" : "ConectarBD.msg.migrar"), Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					ExamConfig.getInstance().setActualizarDb(true);
					ExamConfig.getInstance().setSchema(true);
					ExamConfig.getInstance().setMailAddress(emailField.getText().toLowerCase(Locale.ENGLISH));
					// Guardar los parámetros de conexión
					ExamUtils.setDbUrl(String.join(",", hostField.getText(), portField.getText(), schemaField.getText()));
					TCap.getInstance().createMode = false;
					TCap.getInstance().startAuthentication();
				} else {
					setFormBusy(false);
				}
			}
		}.queue(this);
	}

	/**
	 * True in import mode or for a remote host; it decides the focus policy and whether focus may
	 * move to the e-mail.
	 */
	private boolean isSchemaAvailable() {
		return importMode || !ExamUtils.isLocalHost(host);
	}

	/**
	 * Locks all three connection fields on any focus loss but restores only those left empty; a
	 * non-empty edit is kept as typed.
	 */
	private void restoreFieldsOnFocusLost() {
		hostField.setEnabled(false);
		portField.setEnabled(false);
		schemaField.setEnabled(false);
		if (hostField.isEmpty()) {
			hostField.setText((String) hostField.getClientProperty(""));
		}
		if (portField.isEmpty()) {
			portField.setText((String) portField.getClientProperty(""));
		}
		if (schemaField.isEmpty()) {
			schemaField.setText((String) schemaField.getClientProperty(""));
		}
	}

	/**
	 * A null text, as passed by setFormBusy(false), clears the message.
	 */
	private void setProgressMessage(final String text) {
		progressBar.setString(text);
	}
}
