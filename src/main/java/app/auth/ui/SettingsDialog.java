package app.auth.ui;

import com.midanix.base.exception.RestrictionException;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.persistence.DatabaseManager;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.validation.ConstraintViolation;

/**
 * Ventana de ajustes del programa, con una solapa para cambiar la clave y otra para copiar la
 * base de datos, esta última se quita según la configuración.
 */
public class SettingsDialog extends AbstractAplDialog {
	
	private static final long serialVersionUID = -4287997790855713507L;
	
	private static final int TAB_PASSWORD = 0;
	private static final int TAB_BACKUP = 1;
	private JPasswordField currentPassword;
	private JPasswordField newPassword;
	private JPasswordField repeatPassword;
	private AplTextField sourceField;
	private AplTextField destinationField;
	private JButton changePasswordButton;
	private JButton browseButton;
	private JButton copyButton;
	private JTabbedPane tabbedPane;
	private JToggleButton showCurrentToggle;
	private JToggleButton showNewToggle;
	private JToggleButton showRepeatToggle;

	public SettingsDialog(final Window padre) {
		super(padre, "jfd/Ajustes.jfd", "Ajustes");//$NON-NLS-1$
		
		initComponents();
		
		setFocusTraversalPolicy(new Component[] {currentPassword,
				newPassword, repeatPassword,
				tabbedPane, destinationField, tabbedPane});
		MiscComponent.setFocusEnter(tabbedPane, true);
		
		loadDefaults();
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		
		if (e.getSource() == showCurrentToggle
				|| e.getSource() == showNewToggle
				|| e.getSource() == showRepeatToggle) {
			updateToggleVisibility((JToggleButton) e.getSource(), true);
		} else if (e.getSource() == changePasswordButton) {
			changePassword();
		} else if (e.getSource() == browseButton) {
			chooseDestination();
		} else if (e.getSource() == copyButton) {
			copyDatabase();
		}
	}
	
	@Override
	public void salir() {
		TCap.getInstance().startAuthentication();
	}
	
	@Override
	public void setFoco() {
		switch (tabbedPane.getSelectedIndex()) {
		case TAB_PASSWORD:
			currentPassword.requestFocus();
			break;
		case TAB_BACKUP:
			destinationField.requestFocus();
			break;
		}
	}
	
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		setFoco();
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new SettingsKeyHandler();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this,
				Misc.getBundle("msg.enDesarrolloAyuda"), //$NON-NLS-1$
				Misc.getBundle("msg.informacion"), //$NON-NLS-1$
				1);
	}
	
	@Override
	protected Set<ConstraintViolation<?>> validar(final Component component) {
		return null;
	}
	
	private void changePassword() {
		pnlGeneral.requestFocus();
		
		// validar los campos
		if (!validatePasswordFields())
			return;
		
		cargandoDatos(Misc.getBundle("cambiandoClave")); //$NON-NLS-1$
		// ocultar la clave
		hidePasswords();
		
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCambiarClave") { //$NON-NLS-1$

			@Override
			public Boolean construct() throws Exception {
				
				// si la clave actual no es correcta se lanza el error
				synchronized (this) {
					if (!DatabaseManager.changePassword(getPasswordText(currentPassword), getPasswordText(newPassword))) {
						throw new RestrictionException(Misc.getBundle("msg.claveIncorrecta")); //$NON-NLS-1$
					}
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
				AplOptionPane.showDialog(tabbedPane,
					message,
					Misc.getComponentBundle("msg.aviso"), //$NON-NLS-1$
					2);
			}

			@Override
			protected void finished(final Boolean data) {
				if (data == null || !data) {
					ajustarControles();
				} else {
					AplOptionPane.showDialog(tabbedPane,
							Misc.getBundle("msg.cambiarClave"), //$NON-NLS-1$
							Misc.getBundle("msg.informacion"), //$NON-NLS-1$
							1);
					salir();
				}
			}
		}.queue(getContentPane());
	}

	private void copyDatabase() {
		pnlGeneral.requestFocus();
		
		// validar el directorio de destino
		if (!validateBackupFields())
			return;

		cargandoDatos(Misc.getBundle("copiando")); //$NON-NLS-1$
		
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCopiar") { //$NON-NLS-1$

			@Override
			public Boolean construct() throws Exception {
				DatabaseManager.backupDatabase(destinationField.getText());
				
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data == null || !data) {
					ajustarControles();
				} else {
					AplOptionPane.showDialog(tabbedPane,
							Misc.getBundle("msg.copiaSeguridad"), //$NON-NLS-1$
							Misc.getBundle("msg.informacion"), //$NON-NLS-1$
							1);
					salir();
				}
			}
		}.queue(getContentPane());
	}

	private void chooseDestination() {
		final JFileChooser chooser = new JFileChooser();
		ExamUtils.configureFileChooser(chooser);
		chooser.setDialogTitle(destinationField.getToolTipText());
		chooser.setCurrentDirectory(destinationField.isEmpty() ? null : new File(destinationField.getText()));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			destinationField.setText(chooser.getSelectedFile().toString());
		}
		destinationField.requestFocus();
	}

	private void loadDefaults() {
		sourceField.setText(ExamUtils.getDbUrl());
		destinationField.setText(Misc.getDefaultUserFolder());
	}
	
	private boolean validatePasswordFields() {
		if (currentPassword.getPassword().length == 0) {
			AplOptionPane.showDialog(tabbedPane,
					Misc.getBundle("msg.requerido", currentPassword.getToolTipText()), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			currentPassword.requestFocus();
			return false;
		}

		if (newPassword.getPassword().length == 0
				|| repeatPassword.getPassword().length == 0) {
			AplOptionPane.showDialog(tabbedPane, 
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
			AplOptionPane.showDialog(tabbedPane, 
					Misc.getBundle("msg.claveCoincide"), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			newPassword.requestFocus();
			return false;
		}

		return true;
	}
	
	private boolean validateBackupFields() {
		
		if (destinationField.isEmpty()
				|| !new File(destinationField.getText()).isDirectory()) {
			AplOptionPane.showDialog(tabbedPane, 
					Misc.getBundle("msg.directorioIncorrecto"), //$NON-NLS-1$
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			destinationField.requestFocus();
			return false;
		}
		
		final String url = sourceField.getText();
		final String destino = url.substring(url.lastIndexOf(File.separator) + 1);
		if (Paths.get(destinationField.getText(), destino).toFile().exists()
				&& AplOptionPane.showDialog(tabbedPane, 
					Misc.getBundle("Ajustes.msg.existeCopia"), //$NON-NLS-1$
					Misc.getBundle("pnlCopia.title"), //$NON-NLS-1$
					3, 
					AplOptionPane.Opcion.YES_NO,
					1) == 1) {
			destinationField.requestFocus();
			return false;
		}
		return true;
	}
	
	private String getPasswordText(final JPasswordField campo) {
		return String.valueOf(campo.getPassword());
	}

	private void initComponents() {
		//<editor-fold defaultstate="collapsed" desc="formulario">
		tabbedPane = getTabbedPane("tabbedPane"); //$NON-NLS-1$
		tabbedPane.addChangeListener(new TabChangeListener());
		tabbedPane.addFocusListener(new TabFocusHandler());
		
		iniciarTab(tabbedPane, TAB_PASSWORD, "pnlClave", "pnlClave.title", "pnlClave.mnemonic"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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
		
		changePasswordButton = getButton("btnCambiarClave", "btnCambiarClave.toolTipText",  //$NON-NLS-1$ //$NON-NLS-2$
				"guardar22", AbstractKeyHandler.getText(18)); //$NON-NLS-1$

		iniciarTab(tabbedPane, TAB_BACKUP, "pnlCopia", "pnlCopia.title", "pnlCopia.mnemonic"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		getLabel("lblOrigen", "lblOrigen.text"); //$NON-NLS-1$ //$NON-NLS-2$
		sourceField = getTextField("texOrigen", "texOrigen.toolTipText", false); //$NON-NLS-1$ //$NON-NLS-2$
		getLabel("lblDestino", "lblDestino.text"); //$NON-NLS-1$ //$NON-NLS-2$
		destinationField = getTextField("texDestino", "texDestino.toolTipText", false); //$NON-NLS-1$ //$NON-NLS-2$
		browseButton = getButton("btnDestino", "btnExaminar.toolTipText", "examinar18",  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				AbstractKeyHandler.getText(19));
		copyButton = getButton("btnCopiar", "btnCopiar.toolTipText", "copiarBaseDatos22", //$NON-NLS-1$ //$NON-NLS-2$
				AbstractKeyHandler.getText(18));
		
		if (ExamConfig.getInstance().isTitleCase()) {
			tabbedPane.remove(TAB_BACKUP);
		}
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

	private class TabChangeListener implements ChangeListener {
		@Override
		public void stateChanged(final ChangeEvent e) {
			setFoco();
		}
	}
	
	private class TabFocusHandler extends FocusAdapter {
		@Override
		public void focusGained(final FocusEvent e) {
			final Component oppositeComponent = e.getOppositeComponent();
			if (oppositeComponent != null) {
				if (oppositeComponent == repeatPassword
						|| oppositeComponent == currentPassword) {
					if (tabbedPane.getTabCount() > TAB_BACKUP)
						tabbedPane.setSelectedIndex(TAB_BACKUP);
				} else if (oppositeComponent == destinationField) {
					tabbedPane.setSelectedIndex(TAB_PASSWORD);
					if (Misc.isTraversalForward(e)) {
						currentPassword.requestFocus();
					} else {
						repeatPassword.requestFocus();
					}
				}
			}
		}
	}
	
	private class SettingsKeyHandler extends AbstractAplDialog.DialogKeyHandler {
		
		private SettingsKeyHandler() {
			super(SettingsDialog.this);
		}
		
		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			
			final Component component = e.getComponent();
			
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 11:
				if (component == currentPassword) {
					showCurrentToggle.doClick();
				} else if (component == newPassword) {
					showNewToggle.doClick();
				} else if (component == repeatPassword) {
					showRepeatToggle.doClick();
				}
				break;
			case 18:
				if (tabbedPane.getSelectedIndex() == TAB_PASSWORD) {
					changePasswordButton.doClick();
				} else {
					copyButton.doClick();
				}
				break;
			case 19:
				if (component == destinationField) {
					browseButton.doClick();
				}
				break;
			case -1:
			default:
				return;
			}
			
			e.consume();
		}

	}
}
