/*
 * Shows a panel, built from a form definition, where the user picks the course group for the
 * current exam configuration; the user and mail fields are display-only. The constructor builds
 * the form, fills the user fields and loads the groups, in that order, because the later two steps
 * write into components that buildForm creates. Mouse clicks and mapped key presses both end in
 * actionPerformed, which runs accept, cancel or help. Accepting writes the chosen group into the
 * shared ExamConfig singleton and then either restarts authentication or finishes the login
 * through the TCap singleton.
 */
package app.auth.ui;

import app.exam.CourseGroup;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class GroupSelectionPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = -1845679808258721824L;
	private AplComboBox<Object> groupCombo;
	private AplTextField userField;
	private AplTextField emailField;
	private JButton acceptButton;
	private JButton cancelButton;
	private JButton helpButton;
	/**
	 * One handler instance is shared by the combo and all three buttons, so a shortcut works
	 * whichever of them has focus.
	 */
	private final GroupKeyHandler keyHandler = new GroupKeyHandler();

	@SuppressWarnings("nls")
	public GroupSelectionPanel() {
		super();
		buildForm();
		fillUserFields();
		loadGroups();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Dispatches by the identity of the event source. Only the three buttons registered with
		// addActionListener(this) reach this method, and any other source does nothing.
		if (e.getSource() == this.helpButton) {
			showHelp();
		} else if (e.getSource() == this.acceptButton) {
			acceptSelection();
		} else if (e.getSource() == this.cancelButton) {
			cancelSelection();
		}
	}

	/**
	 * Refills the combo with the user's groups in the order getSortedGroups returns them, then
	 * selects one. The current ExamConfig group wins. Only when that group is null is the group
	 * whose id equals the settings' default id preselected. If neither case applies, no explicit
	 * selection is made.
	 */
	@SuppressWarnings("nls")
	public void loadGroups() {

		// Clearing first lets this method be called again without duplicating entries.
		this.groupCombo.removeAllItems();

		CourseGroup group = ExamConfig.getInstance().getGroup();

		// Example: with no current group and a settings id of "7", every group is added and the
		// first one with id "7" is remembered. After that match, group is no longer null, so later
		// groups are not compared.
		for (final CourseGroup group2 : ExamConfig.getInstance().getUser().getSortedGroups()) {
			this.groupCombo.addItem(group2);

			// Sin grupo actual, se preselecciona el grupo por defecto de la configuración
			if (group == null) {
				// Without a configured default id, nothing is preselected here.
				if (TCap.getInstance().settingsBean.getGroupId() != null) {
					if (group2.getId().equals(
							TCap.getInstance().settingsBean.getGroupId())) {
						group = group2;
					}
				}
			}
		}

		if (group != null) {
			this.groupCombo.setSelectedItem(group);
		}
	}

	/**
	 * Puts keyboard focus on the combo, where the shared key handler listens.
	 */
	public void focusGroupCombo() {
		this.groupCombo.requestFocus();
	}

	/**
	 * With a local server configured, the user field shows the teacher name from ExamConfig;
	 * otherwise it shows the logged-in user's name. buildForm disables both fields, so they only
	 * display values.
	 */
	public void fillUserFields() {
		this.userField
				.setText(ExamUtils.isLocalServerConfigured() ? ExamConfig
						.getInstance().getTeacher() : ExamConfig.getInstance()
						.getUser().getUserName());
		this.emailField.setText(ExamConfig.getInstance().getMailAddress());
	}

	/**
	 * The selection is written to ExamConfig before the test, so the test sees what was just
	 * chosen. A null selection, as with an empty combo, sends the user back to authentication.
	 * Otherwise the logo is shown, the menu state is refreshed and the login is completed, in that
	 * order.
	 */
	private void acceptSelection() {
		ExamConfig.getInstance().setGroup(
				(CourseGroup) this.groupCombo.getSelectedItem());
		if (ExamConfig.getInstance().getGroup() == null) {
			TCap.getInstance().startAuthentication();
		} else {
			TCap.getInstance().showLogo();
			TCap.getInstance().updateMenuState();
			TCap.getInstance().completeLogin();
		}
	}

	/**
	 * Help only shows an information dialog with a message taken from the bundle.
	 */
	private void showHelp() {
		AplOptionPane.showDialog(this, Misc.getBundle(
				"msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), //$NON-NLS-1$ //$NON-NLS-2$
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Cancel leaves ExamConfig untouched. With no group set earlier there is nothing to fall back
	 * on, so authentication restarts; otherwise the earlier group stays and the logo is shown.
	 */
	private void cancelSelection() {
		if (ExamConfig.getInstance().getGroup() == null) {
			TCap.getInstance().startAuthentication();
		} else {
			TCap.getInstance().showLogo();
		}
	}

	/**
	 * Loads the form file, takes each component out by its name in that file, sets localized texts
	 * and tooltips, and wires listeners. The names must match the form file. A load error, failed
	 * lookup or failed cast goes to the catch, which shows an error dialog and logs it; components
	 * after the failure stay unassigned.
	 */
	@SuppressWarnings({"unchecked"})
	private void buildForm() {
		JLabel label;
		JPanel selectPanel;
		FormCreator creator = null;
		try {
			creator = new FormCreator(FormLoader.load("jfd/SeleccionarGrupo.jfd")); //$NON-NLS-1$
			selectPanel = creator.createPanel();

			label = (AplLabel) creator.getLabel("lblUsuario"); //$NON-NLS-1$
			label.setText(Misc.getBundle("lblUsuario.text")); //$NON-NLS-1$
			this.userField = (AplTextField) creator.getTextField("texUsuario"); //$NON-NLS-1$
			MiscComponent.setToolTip(this.userField, Misc.getBundle(
					"texUsuario.toolTipText")); //$NON-NLS-1$
			this.userField.setEnabled(false);

			label = (AplLabel) creator.getLabel("lblCorreo"); //$NON-NLS-1$
			label.setText(Misc.getBundle("lblCorreo.text")); //$NON-NLS-1$

			this.emailField = (AplTextField) creator.getTextField("texCorreo"); //$NON-NLS-1$
			MiscComponent.setToolTip(this.emailField, Misc.getBundle(
					"texCorreo.toolTipText")); //$NON-NLS-1$
			this.emailField.setEnabled(false);

			label = (AplLabel) creator.getLabel("lblGrupo"); //$NON-NLS-1$
			label.setText(Misc.getBundle("lblGrupo.text")); //$NON-NLS-1$
			this.groupCombo = (AplComboBox) creator.getComboBox("cmbGrupo"); //$NON-NLS-1$
			MiscComponent.setToolTip(this.groupCombo, Misc.getBundle(
					"SeleccionarGrupo.cmbGrupo.toolTipText")); //$NON-NLS-1$
			this.groupCombo.addKeyListener(this.keyHandler);
			this.groupCombo.setRenderer(new GroupCellRenderer());

			this.helpButton = creator.getButton("btnAyuda");
			// The help tooltip gets the panel title and the key text for action code 4, the same
			// code GroupKeyHandler maps to the help button. The accept and cancel tooltips follow
			// the same pattern with codes 42 and 1.
			MiscComponent.setToolTip(
					this.helpButton,
					Misc.getBundle(
							"btnAyuda.toolTipText", new String[]{ Misc.getBundle("SeleccionarGrupo.title"), AbstractKeyHandler .getText(4) })); //$NON-NLS-1$
			MiscComponent.setButtonIcon(this.helpButton, "ayuda22");
			this.helpButton.addKeyListener(this.keyHandler);
			this.helpButton.addActionListener(this);
			this.helpButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			this.acceptButton = creator.getButton("btnAceptar"); //$NON-NLS-1$
			MiscComponent.setToolTip(
					this.acceptButton,
					Misc.getBundle(
							"btnAceptar.toolTipText", new String[]{AbstractKeyHandler.getText(42)})); //$NON-NLS-1$

			this.acceptButton.setText(Misc.getBundle("btnAceptar.text")); //$NON-NLS-1$
			this.acceptButton.setMnemonic(Misc.getMnemonic(Misc
					.getBundle("btnAceptar.mnemonic"))); //$NON-NLS-1$
			this.acceptButton.addKeyListener(this.keyHandler);
			this.acceptButton.addActionListener(this);
			this.acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			this.cancelButton = creator.getButton("btnCancelar"); //$NON-NLS-1$
			MiscComponent.setToolTip(
					this.cancelButton,
					Misc.getBundle(
							"btnCancelar.toolTipText", new String[]{AbstractKeyHandler.getText(1)})); //$NON-NLS-1$
			this.cancelButton.setText(Misc.getBundle("btnCancelar.text")); //$NON-NLS-1$
			this.cancelButton.setMnemonic(Misc.getMnemonic(Misc
					.getBundle("btnCancelar.mnemonic"))); //$NON-NLS-1$
			this.cancelButton.addKeyListener(this.keyHandler);
			this.cancelButton.addActionListener(this);
			this.cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The built form is added only after all wiring has succeeded, so on an exception this
			// panel stays empty.
			this.add(selectPanel);
		} catch (final Exception e) {
			AplOptionPane.showDialog(
					this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Turns a key press into an action code through AbstractKeyHandler.getAction and clicks the
	 * matching button, so shortcuts take the same actionPerformed path as mouse clicks. Unmapped
	 * codes return without touching the event. The event is consumed only after a button was
	 * clicked.
	 */
	private class GroupKeyHandler extends AbstractKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			final int action = getAction(e.getModifiersEx(), e.getKeyCode());
			switch (action) {
			case -1:
				return;
			case 42:
				GroupSelectionPanel.this.acceptButton.doClick();
				break;
			case 1:
				GroupSelectionPanel.this.cancelButton.doClick();
				break;
			case 4:
				GroupSelectionPanel.this.helpButton.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}
	}

	/**
	 * Muestra cada grupo como "código - nombre".
	 */
	private class GroupCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 857765416830873647L;

		/**
		 * Overwritten on every render call, so it only holds the value rendered last.
		 */
		CourseGroup group;

		@SuppressWarnings("nls")
		@Override
		public Component getListCellRendererComponent(final JList<?> list,
				final Object value, final int index, final boolean isSelected,
				final boolean cellHasFocus) {

			final JLabel etiqueta = (JLabel) super
					.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);

			// The cast assumes every combo item is a CourseGroup, which loadGroups ensures. A null
			// value, as with an empty selection, keeps the text set by the superclass.
			this.group = (CourseGroup) value;

			if (this.group != null) {
				// Example: code "A1" and name "Math" render as "A1 - Math".
				etiqueta.setText(Misc.buildString(
						this.group.getCode(),
						" - ",
						this.group.getName()));
			}

			return etiqueta;
		}
	}
}
