package app.auth.ui;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;

import app.db.DatabaseAdmin;
import app.exam2.ExamUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.validation.ConstraintViolation;

/**
 * Ventana para cambiar la clave del usuario obtenido del correo, en el equipo y puerto indicados.
 */
public class ChangePasswordDialog extends AbstractAplDialog {
	
	private static final long serialVersionUID = 3236053260168781138L;
	
	private JPasswordField currentPassword;
	private JPasswordField newPassword;
	private JPasswordField repeatPassword;
	private JButton changeButton;
	private JToggleButton showCurrentToggle;
	private JToggleButton showNewToggle;
	private JToggleButton showRepeatToggle;
	
	private final String host;
	private final String port;
	private final String email;
	
	public ChangePasswordDialog(final Window padre, final String equipo,
			final String puerto, final String correo) {
		super(padre, "jfd/CambiarClave.jfd", "CambiarClave");//$NON-NLS-1$
		
		this.host = equipo;
		this.port = puerto;
		this.email = correo;
		
		initComponents();
		
		setFocusTraversalPolicy(new Component[] {currentPassword,
				newPassword, repeatPassword});
		MiscComponent.setFocusEnter(pnlGeneral, true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		
		if (e.getSource() == showCurrentToggle
				|| e.getSource() == showNewToggle
				|| e.getSource() == showRepeatToggle) {
			updateToggleVisibility((JToggleButton) e.getSource(), true);
		} else if (e.getSource() == changeButton) {
			changePassword();
		}
	}
	
	@Override
	public void salir() {
		TCap.getInstance().startAuthentication();
	}

	@Override
	public void setFoco() {
		currentPassword.requestFocus();
	}
	
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		setFoco();
	}
	
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(pnlGeneral,
				Misc.getBundle("msg.enDesarrolloAyuda"), //$NON-NLS-1$
				Misc.getBundle("msg.informacion"), //$NON-NLS-1$
				1);
	}
	
	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new ChangePasswordKeyHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final Component component) {
		// la validación se hace en validateFields
		return null;
	}
	
	private void changePassword() {
		pnlGeneral.requestFocus();
		
		// validar los campos
		if (!validateFields())
			return;
		
		cargandoDatos(Misc.getBundle("cambiandoClave")); //$NON-NLS-1$
		// ocultar la clave
		hidePasswords();
		
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCambiarClave") { //$NON-NLS-1$

			@Override
			public Boolean construct() throws Exception {
				
				// se conecta con el usuario del correo y la clave actual, y cambia la clave
				synchronized (this) {
					DatabaseAdmin.setHost(host);
					DatabaseAdmin.setPort(port);
					DatabaseAdmin.adminUser = email.toLowerCase(Locale.ENGLISH).split("@")[0]; //$NON-NLS-1$
					DatabaseAdmin.adminPassword = getPasswordText(currentPassword);
					new DatabaseAdmin().changePassword(getPasswordText(newPassword));
	            }
				
				return true;
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				String message = e.getLocalizedMessage();
				// para errores de autenticación se muestra un mensaje predefinido
				if (e instanceof SQLInvalidAuthorizationSpecException) {
					message = Misc.getBundle("msg.claveIncorrecta"); //$NON-NLS-1$
				}
				AplOptionPane.showDialog(pnlGeneral,
						message,
					Misc.getComponentBundle("msg.aviso"), //$NON-NLS-1$
					2);
			}

			@Override
			protected void finished(final Boolean data) {
				if (data == null || !data) {
					ajustarControles();
				} else {
					AplOptionPane.showDialog(pnlGeneral,
							Misc.getBundle("msg.cambiarClave"), //$NON-NLS-1$
							Misc.getBundle("msg.informacion"), //$NON-NLS-1$
							1);
					salir();
				}
			}
		}.queue(getContentPane());
	}

	private boolean validateFields() {
		if (currentPassword.getPassword().length == 0) {
			AplOptionPane.showDialog(pnlGeneral,
					Misc.getBundle("msg.requerido", currentPassword.getToolTipText()), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			currentPassword.requestFocus();
			return false;
		}

		if (newPassword.getPassword().length == 0
				|| repeatPassword.getPassword().length == 0) {
			AplOptionPane.showDialog(pnlGeneral, 
					Misc.getBundle("msg.requerido", 
							newPassword.getPassword().length == 0 
									? newPassword.getToolTipText()
									: repeatPassword.getToolTipText()), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			if (newPassword.getPassword().length == 0) {
				newPassword.requestFocus();
			} else {
				repeatPassword.requestFocus();
			}
			return false;
		}
			
		if (!getPasswordText(newPassword).equals(getPasswordText(repeatPassword))) {
			AplOptionPane.showDialog(pnlGeneral, 
					Misc.getBundle("msg.claveCoincide"), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			newPassword.requestFocus();
			return false;
		}

		if (getPasswordText(currentPassword).equals(getPasswordText(newPassword))) {
			AplOptionPane.showDialog(pnlGeneral,
					Misc.getBundle("msg.claveIgual"), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			newPassword.requestFocus();
			return false;
		}

		if (!ExamUtils.isValidPassword(getPasswordText(newPassword))) {
			AplOptionPane.showDialog(pnlGeneral,
					Misc.getBundle("msg.claveRequisitos"), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			newPassword.requestFocus();
			return false;
		}
		
		return true;
	}
	
	private String getPasswordText(final JPasswordField campo) {
		return String.valueOf(campo.getPassword());
	}

	private void initComponents() {
		//<editor-fold defaultstate="collapsed" desc="formulario">
		getLabel("lblClaveActual", "lblClaveActual.text"); //$NON-NLS-1$ //$NON-NLS-2$
		currentPassword = getPasswordField("texClaveActual", "texClaveActual.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
		
		showCurrentToggle = getToggleButton("btnMostrarClaveActual", "btnMostrarClave.toolTipText",  //$NON-NLS-1$ //$NON-NLS-2$
				"ocultar18", AbstractKeyHandler.getText(11));  //$NON-NLS-1$
		showCurrentToggle.setSelected(false);
		showCurrentToggle.putClientProperty("", currentPassword); //$NON-NLS-1$
		
		getLabel("lblClaveNueva", "lblClaveNueva.text"); //$NON-NLS-1$ //$NON-NLS-2$
		newPassword = getPasswordField("texClaveNueva", "texClaveNueva.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
		
		showNewToggle = getToggleButton("btnMostrarClaveNueva", "btnMostrarClave.toolTipText",  //$NON-NLS-1$ //$NON-NLS-2$
				"ocultar18", AbstractKeyHandler.getText(11));  //$NON-NLS-1$
		showNewToggle.setSelected(false);
		showNewToggle.putClientProperty("", newPassword); //$NON-NLS-1$
		
		getLabel("lblClaveRepetir", "lblClaveRepetir.text"); //$NON-NLS-1$ //$NON-NLS-2$
		repeatPassword = getPasswordField("texClaveRepetir", "texClaveRepetir.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
		
		showRepeatToggle = getToggleButton("btnMostrarClaveRepetir", "btnMostrarClave.toolTipText",  //$NON-NLS-1$ //$NON-NLS-2$
				"ocultar18", AbstractKeyHandler.getText(11)); //$NON-NLS-1$
		showRepeatToggle.setSelected(false);
		showRepeatToggle.putClientProperty("", repeatPassword); //$NON-NLS-1$
		
		changeButton = getButton("btnCambiarClave", "btnCambiarClave.toolTipText",  //$NON-NLS-1$ //$NON-NLS-2$
				"guardar22", AbstractKeyHandler.getText(18)); //$NON-NLS-1$
		//</editor-fold>
		
		
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private void updateToggleVisibility(final JToggleButton btn, final boolean focus) {
		// cambia icono y tooltip
		MiscComponent.setButtonIcon(btn, btn.isSelected() ? "ver18" : "ocultar18"); //$NON-NLS-1$ //$NON-NLS-2$
		MiscComponent.setToolTip(btn, Misc.getBundle("btnMostrarClave.toolTipText" + (btn.isSelected() ? ".ocultar" : ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				AbstractKeyHandler.getText(11)));
		
		// cambia el caracter del campo de clave asociado
		final JPasswordField clientProperty = (JPasswordField)btn.getClientProperty(""); //$NON-NLS-1$
		clientProperty.setEchoChar(btn.isSelected() ? '\u0000' : (Character) UIManager.get("PasswordField.echoChar")); //$NON-NLS-1$
		if (focus)
			clientProperty.requestFocus();
	}

	private void hidePasswords() {
		if (showCurrentToggle.isSelected()) {
			showCurrentToggle.setSelected(false);
			updateToggleVisibility(showCurrentToggle, false);
		}
		if (showNewToggle.isSelected()) {
			showNewToggle.setSelected(false);
			updateToggleVisibility(showNewToggle, false);
		}
		if (showRepeatToggle.isSelected()) {
			showRepeatToggle.setSelected(false);
			updateToggleVisibility(showRepeatToggle, false);
		}
	}
	
	private class ChangePasswordKeyHandler extends AbstractAplDialog.DialogKeyHandler {
		
		private ChangePasswordKeyHandler() {
			super(ChangePasswordDialog.this);
		}
		
		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			
			final Component component = e.getComponent();
			
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 11) {
				if (component == currentPassword) {
					showCurrentToggle.doClick();
					e.consume();
				} else if (component == newPassword) {
					showNewToggle.doClick();
					e.consume();
				} else if (component == repeatPassword) {
					showRepeatToggle.doClick();
					e.consume();
				}
			}
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
				changeButton.doClick();
				e.consume();
			}
		}

	}

}
