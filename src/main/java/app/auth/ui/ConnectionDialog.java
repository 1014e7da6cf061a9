/*
 * Builds a login panel from a form definition and pre-fills the server host, port and email from
 * the exam configuration. On accept it checks the email, then runs a background worker that sets
 * the database URL and the static admin credentials in DatabaseAdmin, and stores the schema list
 * on TCap when the connection test passes. On success the lowercased email is saved and TCap
 * authentication starts; on failure a warning is shown and the form is unlocked with the password
 * cleared. One shared key handler maps shortcuts to actions and recomputes whether accept may be
 * enabled. The port field stays locked until a double click, and its saved text is restored on
 * cancel or when it is left empty.
 */
package app.auth.ui;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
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

import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * The panel is the action listener for the four buttons, and actionPerformed picks the branch by
 * comparing the event source with each field.
 */
public class ConnectionDialog extends JPanel implements ActionListener {

	private static final long serialVersionUID = -2987017295672038160L;

	private AplComboBox<Object> equipmentCombo;
	private AplTextField portField;
	private AplTextField emailField;
	private JPasswordField passwordField;
	private JToggleButton showPasswordButton;
	private JProgressBar progressBar;
	private JButton helpButton;
	private JButton acceptButton;
	private JButton cancelButton;

	/**
	 * One handler instance is registered on every input and button, so shortcuts behave the same
	 * wherever the focus is.
	 */
	private final KeyNavigationHandler keyHandler = new KeyNavigationHandler();

	/**
	 * Order matters: buildForm assigns the component fields that the focus policy and the pre-fill
	 * below dereference; if buildForm fails part way, the fields it had not reached are still
	 * null.
	 */
	public ConnectionDialog() {
		buildForm();
		setFocusTraversalPolicy(new CustomFocusPolicy(equipmentCombo, portField, emailField, passwordField));
		setFocusCycleRoot(true);

		// The teams list becomes the combo entries only when it is configured; because the combo
		// is editable, a host not in the list can still be selected or typed.
		if (ExamConfig.getInstance().getTeams() != null) {
			equipmentCombo.setModel(new DefaultComboBoxModel<>(ExamConfig.getInstance().getTeams().toArray()));
		}
		equipmentCombo.setSelectedItem(ExamUtils.getServerHost());
		portField.setText(ExamUtils.getServerPort());
		emailField.setText(ExamConfig.getInstance().getMailAddress());

		// Passing false unlocks the inputs, hides the progress bar and focuses the password, while
		// accept stays disabled until a key release finds every value filled in.
		setFormEnabled(false);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == this.showPasswordButton) {
			togglePasswordVisibility(true);
		} else if (e.getSource() == this.helpButton) {
			showHelp();
		} else if (e.getSource() == this.acceptButton) {
			submitLogin();
		} else if (e.getSource() == this.cancelButton) {
			// Settings are saved before System.exit, since nothing runs after the exit call.
			TCap.getInstance().saveSettings(true);
			System.exit(0);
		}
	}

	/**
	 * Focus goes to the email when it is empty and to the password otherwise.
	 */
	public void focusFirstEmptyField() {
		if (this.emailField.isEmpty()) {
			this.emailField.requestFocus();
		} else {
			this.passwordField.requestFocus();
		}
	}

	/**
	 * true locks the inputs and shows an indeterminate progress bar with the connecting text;
	 * false unlocks them, clears the password and focuses it. In both cases accept is disabled
	 * here, so only KeyNavigationHandler.keyReleased turns it back on.
	 */
	private void setFormEnabled(final boolean deshabilitar) {
		this.acceptButton.setEnabled(false);
		this.progressBar.setVisible(deshabilitar);
		if (deshabilitar) {
			this.progressBar.setIndeterminate(true);
		}
		this.equipmentCombo.setEnabled(!deshabilitar);
		this.emailField.setEnabled(!deshabilitar);
		this.passwordField.setEnabled(!deshabilitar);
		this.showPasswordButton.setEnabled(!deshabilitar);
		this.cancelButton.setEnabled(!deshabilitar);
		this.progressBar.setString(deshabilitar ? Misc.getBundle("Conexion.iniciar") : null);
		if (deshabilitar) {
			// Before the form is locked a visible password is masked again; the call with false
			// refreshes the icon, tooltip and echo char without moving the focus.
			if (this.showPasswordButton.isSelected()) {
				this.showPasswordButton.setSelected(false);
				togglePasswordVisibility(false);
			}
		} else {
			this.passwordField.setText(null);
			this.passwordField.requestFocus();
		}
	}

	@SuppressWarnings("serial")
	private void submitLogin() {
		// An invalid email only shows a warning; the form is locked just before the worker is
		// queued, so nothing is left locked on that path.
		if (isEmailValid()) {
			setFormEnabled(true);
			new AbstractAplSwingWorker<Boolean, Void>("Conexion.btnAceptarActionPerformed") {

				@Override
				public Boolean construct() throws Exception {
					// The URL joins host, port and database with commas, so host srv, port 3306
					// and database exam give "srv,3306,exam".
					String url = String.join(",", //
							ConnectionDialog.this.equipmentCombo.getSelectedItem().toString(), //
							ConnectionDialog.this.portField.getText(), //
							ExamUtils.getServerDatabase() //
					);
					ExamUtils.setDbUrl(url);

					DatabaseAdmin admin = new DatabaseAdmin();
					DatabaseAdmin.setHost(ExamUtils.getServerHost());
					DatabaseAdmin.setPort(ExamUtils.getServerPort());
					DatabaseAdmin.setSchema("");
					// The user is the lowercased email text up to the first '@', so "Admin@Site"
					// gives "admin"; the password char array is copied into a String for
					// DatabaseAdmin.
					DatabaseAdmin.adminUser = ConnectionDialog.this.emailField.getText().toLowerCase(Locale.ENGLISH)
							.split("@")[0];
					DatabaseAdmin.adminPassword = String.valueOf(ConnectionDialog.this.passwordField.getPassword());

					// Schemas are listed only when testConnection returns true, yet true is
					// returned either way, so finished starts authentication in both cases.
					if (admin.testConnection()) {
						TCap.getInstance().connectionOptions = admin.listSchemas();
					}
					return true;
				}

				@Override
				protected void exceptionManagement(Exception e) {
					String localizedMessage = e.getLocalizedMessage();
					if (e instanceof SQLInvalidAuthorizationSpecException) {
						Matcher matcher = Pattern.compile("user ((?:'[^']+'@'[^']+'))").matcher(localizedMessage);
						localizedMessage = Misc.getBundle("msg.accesoDenegado", //
								matcher.find() ? matcher.group(1) : DatabaseAdmin.adminUser);
					} else if (e instanceof SQLNonTransientConnectionException) {
						localizedMessage = Misc.getBundle("TCap.errorUrl", ExamUtils.getServerHost(),
								ExamUtils.getServerPort());
					}

					JOptionPane.showMessageDialog(ConnectionDialog.this, localizedMessage, //
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);

					// Unlocks the form and clears the password so the user can try again.
					ConnectionDialog.this.setFormEnabled(false);
				}

				@Override
				public void finished(final Boolean data) {
					if (data != null && data) {
						ExamConfig.getInstance()
								.setMailAddress(ConnectionDialog.this.emailField.getText().toLowerCase(Locale.ENGLISH));
						TCap.getInstance().startAuthentication();
					}
				}
			}.queue(this);
		}
	}

	private void showHelp() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The icon, tooltip and echo char all follow the toggle's selected state: selected sets echo
	 * char 0 so the text is plain, unselected restores the look and feel's echo char.
	 */
	private void togglePasswordVisibility(final boolean focus) {
		MiscComponent.setButtonIcon(this.showPasswordButton,
				this.showPasswordButton.isSelected() ? "ver18" : "ocultar18");
		MiscComponent.setToolTip(this.showPasswordButton,
				Misc.getBundle("btnMostrarClave.toolTipText" + (showPasswordButton.isSelected() ? ".ocultar" : ""),
						AbstractKeyHandler.getText(11)));

		this.passwordField.setEchoChar(this.showPasswordButton.isSelected() ? (char) 0
				: ((Character) UIManager.get("PasswordField.echoChar")).charValue());

		if (focus) {
			this.passwordField.requestFocus();
		}
	}

	/**
	 * When MiscBase.isEmail rejects the text, a warning is shown, the email field gets the focus
	 * and false is returned.
	 */
	private boolean isEmailValid() {
		if (!MiscBase.isEmail(this.emailField.getText())) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			this.emailField.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Loads the form definition, looks up each named component, sets localized texts and tooltips
	 * and wires the listeners; any failure is shown in an error dialog and logged, and the panel
	 * is not added.
	 */
	private void buildForm() {
		Object o = null;
		try {
			FormCreator creator = new FormCreator(FormLoader.load("jfd/Conexion.jfd"));
			JPanel panel = (JPanel) creator.createPanel();

			creator.getLabel("lblEquipo").setText(Misc.getBundle("lblEquipo.text"));
			this.equipmentCombo = (AplComboBox<Object>) creator.getComboBox("cmbEquipo");
			MiscComponent.setToolTip(this.equipmentCombo, Misc.getBundle("Conexion.cmbEquipo.toolTipText"));
			// The listener goes on the editor component because keys are typed there and not on
			// the combo itself, which is why the handler's focus-move case compares the
			// component's parent with the combo.
			equipmentCombo.getEditor().getEditorComponent().addKeyListener(this.keyHandler);
			this.equipmentCombo.setEditable(true);

			creator.getLabel("lblPuerto").setText(Misc.getBundle("lblPuerto.text"));
			this.portField = (AplTextField) creator.getTextField("texPuerto");
			MiscComponent.setToolTip(this.portField, Misc.getBundle("texPuerto.toolTipText"));
			// Restricts what can be typed into the port to what NumericDocument accepts.
			this.portField.setDocument(new NumericDocument(4));
			this.portField.addKeyListener(this.keyHandler);
			this.portField.addFocusListener(new PortFocusListener());
			this.portField.addMouseListener(new PortMouseListener());
			// The port starts locked, and PortMouseListener unlocks it on a double click.
			this.portField.setEnabled(false);

			creator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));
			this.emailField = (AplTextField) creator.getTextField("texCorreo");
			MiscComponent.setToolTip(this.emailField, Misc.getBundle("texCorreo.toolTipText"));
			this.emailField.addKeyListener(this.keyHandler);

			creator.getLabel("lblClave").setText(Misc.getBundle("lblClave.text"));
			this.passwordField = creator.getPasswordField("texClave");
			MiscComponent.setToolTip(this.passwordField, Misc.getBundle("texClave.toolTipText"));
			this.passwordField.addKeyListener(this.keyHandler);

			this.showPasswordButton = (JToggleButton) creator.getToggleButton("btnMostrarClave");
			MiscComponent.setToolTip(this.showPasswordButton, Misc.getBundle("btnMostrarClave.toolTipText",
					AbstractKeyHandler.getText(11)));
			MiscComponent.setButtonIcon(this.showPasswordButton, "ocultar18");
			this.showPasswordButton.addKeyListener(this.keyHandler);
			this.showPasswordButton.addActionListener(this);
			this.showPasswordButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The toggle starts unselected to match the hidden-password icon set above.
			this.showPasswordButton.setSelected(false);

			this.progressBar = (JProgressBar) creator.getProgressBar("progressBar");
			this.progressBar.setStringPainted(true);
			// The progress bar is shown only while setFormEnabled(true) is in effect.
			this.progressBar.setVisible(false);

			this.helpButton = (JButton) creator.getButton("btnAyuda");
			MiscComponent.setToolTip(this.helpButton, Misc.getBundle("btnAyuda.toolTipText", //
					Misc.getBundle("Conexion.title"), AbstractKeyHandler.getText(4)));
			MiscComponent.setButtonIcon(this.helpButton, "ayuda22");
			this.helpButton.addKeyListener(this.keyHandler);
			this.helpButton.addActionListener(this);
			this.helpButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			this.acceptButton = (JButton) creator.getButton("btnAceptar");
			MiscComponent.setToolTip(this.acceptButton,
					Misc.getBundle("btnAceptar.toolTipText", AbstractKeyHandler.getText(42)));
			this.acceptButton.setText(Misc.getBundle("btnAceptar.text"));
			this.acceptButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			this.acceptButton.addKeyListener(this.keyHandler);
			this.acceptButton.addActionListener(this);
			// Accept starts disabled and is enabled only by keyReleased once all values are
			// present.
			this.acceptButton.setEnabled(false);
			this.acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			this.cancelButton = (JButton) creator.getButton("btnCancelar");
			MiscComponent.setToolTip(this.cancelButton,
					Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
			this.cancelButton.setText(Misc.getBundle("btnCancelar.text"));
			this.cancelButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			this.cancelButton.addKeyListener(this.keyHandler);
			this.cancelButton.addActionListener(this);
			this.cancelButton.setEnabled(true);
			this.cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			add(panel);
		} catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"),
					JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * getAction turns modifiers and key code into the action numbers whose shortcut texts appear
	 * in the tooltips; every handled key is consumed so it does not also reach the focused
	 * component.
	 */
	private class KeyNavigationHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {
			Component component = e.getComponent();
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			// The -1 and default cases return before consume, so those keys keep their normal
			// behavior.
			case -1:
				return;
			// While the port is being edited, cancel relocks it, restores its saved text and moves
			// to the password; only when the port is locked does it click the cancel button and
			// exit.
			case 1: // cancel
				if (ConnectionDialog.this.portField.isEnabled()) {
					ConnectionDialog.this.portField.setEnabled(false);
					ConnectionDialog.this.portField
							.setText((String) ConnectionDialog.this.portField.getClientProperty(""));
					ConnectionDialog.this.passwordField.requestFocus();
				} else {
					ConnectionDialog.this.cancelButton.doClick();
				}
				break;
			case 4: // help
				ConnectionDialog.this.helpButton.doClick();
				break;
			case 11: // show or hide the password
				// The show-password shortcut only works while the password field has the focus.
				if (component == ConnectionDialog.this.passwordField) {
					ConnectionDialog.this.showPasswordButton.doClick();
				}
				break;
			case 42: // accept
				// Accept is clicked only when the focus is on neither the port nor the email and
				// accept is enabled; otherwise the focus goes to the first empty field.
				if (component != ConnectionDialog.this.portField && component != ConnectionDialog.this.emailField
						&& ConnectionDialog.this.acceptButton.isEnabled()) {
					if (component == ConnectionDialog.this.emailField) {
						ConnectionDialog.this.passwordField.requestFocus();
					} else if (component == ConnectionDialog.this.passwordField
							&& !ConnectionDialog.this.acceptButton.isEnabled()) {
						ConnectionDialog.this.emailField.requestFocus();
					} else {
						ConnectionDialog.this.acceptButton.doClick();
					}
				} else {
					ConnectionDialog.this.focusFirstEmptyField();
				}
				break;
			case 46: // move the focus between the input fields
				// Focus moves in a cycle: the combo editor goes to the password, the email goes to
				// the combo, and any other component goes to the email.
				if (component.getParent() == ConnectionDialog.this.equipmentCombo) {
					ConnectionDialog.this.passwordField.requestFocus();
				} else if (component == ConnectionDialog.this.emailField) {
					ConnectionDialog.this.equipmentCombo.requestFocus();
				} else {
					ConnectionDialog.this.emailField.requestFocus();
				}
				break;
			default:
				return;
			}

			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			if (e.getComponent() == ConnectionDialog.this.emailField
					|| e.getComponent() == ConnectionDialog.this.passwordField) {
				ConnectionDialog.this.acceptButton.setEnabled(ConnectionDialog.this.equipmentCombo.getSelectedItem() != null
						&& !ConnectionDialog.this.portField.isEmpty() && !ConnectionDialog.this.emailField.isEmpty()
						&& String.valueOf(ConnectionDialog.this.passwordField.getPassword()).trim().length() != 0);
			}
		}
	}

	/**
	 * Leaving the port locks it again and puts back the text saved on the double click if the
	 * field was left empty.
	 */
	private class PortFocusListener extends FocusAdapter {

		@Override
		public void focusLost(final FocusEvent e) {
			ConnectionDialog.this.portField.setEnabled(false);
			if (ConnectionDialog.this.portField.isEmpty()) {
				ConnectionDialog.this.portField.setText((String) ConnectionDialog.this.portField.getClientProperty(""));
			}
		}
	}

	private class PortMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(final MouseEvent e) {
			// The current port text is saved before unlocking, so cancel or an empty field on
			// focus loss can restore it.
			if (e.getClickCount() == 2) {
				ConnectionDialog.this.portField.putClientProperty("", ConnectionDialog.this.portField.getText());
				ConnectionDialog.this.portField.setEnabled(true);
				ConnectionDialog.this.portField.requestFocus();
			}
		}
	}

}
