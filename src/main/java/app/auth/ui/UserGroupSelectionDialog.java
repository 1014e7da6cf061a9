/*
 * Shows a modal dialog where the user picks a schema and then checks users and groups loaded for
 * that schema. At construction it builds the form and reads every connection option from TCap. For
 * each option it fetches the entries of DatabaseAdmin.listEmails and listGroupNames into two maps
 * keyed by schema, then makes itself visible. Because the dialog is application-modal, setVisible
 * blocks the constructor until the dialog is disposed. Choosing a schema swaps both checkbox lists
 * to that schema's entries, all checked. Once the constructor returns, callers read isAccepted and
 * the getSelected methods for the outcome.
 */
package app.auth.ui;

import app.db.DatabaseAdmin;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Diálogo para seleccionar usuarios y grupos de varios esquemas o plataformas.
 *
 */
public class UserGroupSelectionDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = -6972535603193389284L;
	private AplCheckboxList<String> userList, groupList;
	private JButton markUsersButton, unmarkUsersButton, markGroupsButton,
			unmarkGroupsButton, acceptButton, cancelButton;
	private JList<String> schemaList;

	/**
	 * Both maps are filled once in loadSchemas and only read afterwards by
	 * SchemaSelectionListener. Looking up a schema that has no entry yields null.
	 */
	final Map<String, List<String>> usersBySchema = new HashMap<>();
	final Map<String, List<String>> groupsBySchema = new HashMap<>();

	/**
	 * Only the accept button sets this. Cancel, or closing the window, leaves it false.
	 */
	private boolean accepted = false;

	/**
	 * Created lazily by getKeyHandler, so every component shares one DialogKeyHandler.
	 */
	private KeyListener keyHandler;

	/**
	 * Order matters here. buildForm creates schemaList and registers its listener. loadSchemas
	 * then fills the list and selects index 0, which fires the listener and fills both checkbox
	 * lists before the dialog appears. The constructor returns only after the dialog closes.
	 */
	public UserGroupSelectionDialog(final JPanel parent) {
		super(TCap.getInstance(), Dialog.ModalityType.APPLICATION_MODAL);
		buildForm();
		loadSchemas();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	@SuppressWarnings("nls")
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Mark and unmark buttons check or clear every entry of one list. Accept sets the flag
		// before dispose, so isAccepted already reports true when the blocked constructor returns.
		if (e.getSource() == this.markUsersButton) {
			this.userList.selectAll();
		} else if (e.getSource() == this.unmarkUsersButton) {
			this.userList.clearSelection();
		} else if (e.getSource() == this.markGroupsButton) {
			this.groupList.selectAll();
		} else if (e.getSource() == this.unmarkGroupsButton) {
			this.groupList.clearSelection();
		} else if (e.getSource() == this.acceptButton) {
			this.accepted = true;
			dispose();
		} else if (e.getSource() == this.cancelButton) {
			dispose();
		}
	}

	@SuppressWarnings("nls")
	protected String getSelectedSchema() {
		return this.schemaList.getSelectedValue();
	}

	/**
	 * Group entries are stored as text. Each checked entry is cut at every " - " and only the
	 * leading part is kept. Example: "G12 - Algebra" gives "G12"; an entry without the separator
	 * comes back whole.
	 */
	@SuppressWarnings("nls")
	protected List<String> getSelectedGroups() {
		final List<String> groups = new ArrayList<>();
		for (final String group : this.groupList.getSelectedCheckboxsList()) {
			groups.add(group.split(" - ")[0]);
		}
		return groups;
	}

	protected List<String> getSelectedUsers() {
		// Users come back exactly as listed, that is, as the entries loaded by listEmails for the
		// schema.
		return this.userList.getSelectedCheckboxsList();
	}

	/**
	 * Carga la lista de esquemas junto con los usuarios y grupos de cada uno.
	 */
	private void loadSchemas() {
		// Two database queries per connection option run here on the calling thread before the
		// dialog appears, so opening time grows with the number of options.
		final DatabaseAdmin da = new DatabaseAdmin();

		final DefaultListModel model = new DefaultListModel<String>();
		TCap.getInstance().connectionOptions.forEach(option -> {
			model.addElement(option);

			// Cargar los usuarios y grupos
			this.usersBySchema.put(option, da.listEmails(option));
			this.groupsBySchema.put(option, da.listGroupNames(option));
		});

		this.schemaList.setModel(model);
		// Selecting index 0 picks the first schema. With no options, JList ignores the
		// out-of-range index, so nothing is selected and the checkbox lists stay as built.
		this.schemaList.setSelectedIndex(0);
	}

	private KeyListener getKeyHandler() {
		if (this.keyHandler == null) {
			this.keyHandler = new DialogKeyHandler();
		}
		return this.keyHandler;
	}

	@SuppressWarnings("unchecked")
	private void buildForm() {
		JPanel mainPanel;
		FormCreator creator = null;
		try {
			creator = new FormCreator(FormLoader.load("jfd/SeleccionarUsuariosGrupos.jfd")); //$NON-NLS-1$
			mainPanel = creator.createPanel();
			mainPanel.addKeyListener(getKeyHandler());
			getContentPane().add(mainPanel, BorderLayout.CENTER);

			// Esquemas
			this.schemaList = creator.getList("lisEsquemas"); //$NON-NLS-1$
			this.schemaList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			MiscComponent.setToolTip(
					this.schemaList, Misc
							.getBundle("SeleccionarUsuariosGrupos.lisEsquemas.toolTipText")); //$NON-NLS-1$
			this.schemaList.addKeyListener(getKeyHandler());
			this.schemaList.addListSelectionListener(new SchemaSelectionListener());

			// Usuarios
			this.userList = (AplCheckboxList<String>) creator.getList("lisUsuarios"); //$NON-NLS-1$
			this.userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			MiscComponent.setToolTip(
					this.userList, Misc
							.getBundle("SeleccionarUsuariosGrupos.lisUsuarios.toolTipText")); //$NON-NLS-1$
			this.userList.addKeyListener(getKeyHandler());

			this.markUsersButton = creator.getButton("btnMarcarUsuarios"); //$NON-NLS-1$
			MiscComponent.setToolTip(
					this.markUsersButton,
					Misc.getBundle(
							"SeleccionarUsuariosGrupos.btnMarcarUsuarios.toolTipText", new String[]{AbstractKeyHandler.getText(23)})); //$NON-NLS-1$
			MiscComponent.setButtonIcon(
					this.markUsersButton, "marcar18");
			this.markUsersButton.addKeyListener(getKeyHandler());
			this.markUsersButton.addActionListener(this);
			this.markUsersButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			this.unmarkUsersButton = creator.getButton("btnDesmarcarUsuarios"); //$NON-NLS-1$
			MiscComponent.setToolTip(
					this.unmarkUsersButton,
					Misc.getBundle(
							"SeleccionarUsuariosGrupos.btnDesmarcarUsuarios.toolTipText", new String[]{AbstractKeyHandler.getText(24)})); //$NON-NLS-1$
			MiscComponent.setButtonIcon(
					this.unmarkUsersButton, "desmarcar18");
			this.unmarkUsersButton.addKeyListener(getKeyHandler());
			this.unmarkUsersButton.addActionListener(this);
			this.unmarkUsersButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			// Grupos
			this.groupList = (AplCheckboxList<String>) creator.getList("lisGrupos"); //$NON-NLS-1$
			this.groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			MiscComponent.setToolTip(
					this.groupList, Misc
							.getBundle("SeleccionarUsuariosGrupos.lisGrupos.toolTipText")); //$NON-NLS-1$
			this.groupList.addKeyListener(getKeyHandler());

			this.markGroupsButton = creator.getButton("btnMarcarGrupos"); //$NON-NLS-1$
			MiscComponent.setToolTip(
					this.markGroupsButton,
					Misc.getBundle(
							"SeleccionarUsuariosGrupos.btnMarcarGrupos.toolTipText", new String[]{AbstractKeyHandler.getText(20)})); //$NON-NLS-1$
			MiscComponent.setButtonIcon(
					this.markGroupsButton, "marcar18");
			this.markGroupsButton.addKeyListener(getKeyHandler());
			this.markGroupsButton.addActionListener(this);
			this.markGroupsButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			this.unmarkGroupsButton = creator.getButton("btnDesmarcarGrupos"); //$NON-NLS-1$
			MiscComponent.setToolTip(
					this.unmarkGroupsButton,
					Misc.getBundle(
							"SeleccionarUsuariosGrupos.btnDesmarcarGrupos.toolTipText", new String[]{AbstractKeyHandler.getText(22)})); //$NON-NLS-1$
			MiscComponent.setButtonIcon(
					this.unmarkGroupsButton, "desmarcar18");
			this.unmarkGroupsButton.addKeyListener(getKeyHandler());
			this.unmarkGroupsButton.addActionListener(this);
			this.unmarkGroupsButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

			// Botones
			this.acceptButton = creator.getButton("btnAceptar"); //$NON-NLS-1$
			this.acceptButton.setText(Misc.getBundle("btnAceptar.text")); //$NON-NLS-1$
			this.acceptButton.setMnemonic(Misc
					.getMnemonic(Misc.getBundle("btnAceptar.mnemonic"))); //$NON-NLS-1$
			this.acceptButton.addKeyListener(getKeyHandler());
			this.acceptButton.addActionListener(this);
			this.acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			// The accept and cancel tooltips repeat the button text rather than a key text.
			// DialogKeyHandler maps action code 1 to cancel and has no case for accept.
			MiscComponent.setToolTip(
					this.acceptButton, Misc.getBundle("btnAceptar.text")); //$NON-NLS-1$

			this.cancelButton = creator.getButton("btnCancelar"); //$NON-NLS-1$
			this.cancelButton.setText(Misc.getBundle("btnCancelar.text")); //$NON-NLS-1$
			this.cancelButton.setMnemonic(Misc
					.getMnemonic(Misc.getBundle("btnCancelar.mnemonic"))); //$NON-NLS-1$
			this.cancelButton.addKeyListener(getKeyHandler());
			this.cancelButton.addActionListener(this);
			this.cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			MiscComponent.setToolTip(
					this.cancelButton, Misc.getBundle("btnCancelar.text")); //$NON-NLS-1$

			setTitle(Misc
					.getBundle("SeleccionarUsuariosGrupos.title"));
			MiscComponent.setWindowSize(
					this, 0, TCap.getInstance().getGeneralPanel());
		} catch (final Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Returns the accepted.
	 *
	 * @return the accepted
	 */
	public boolean isAccepted() {
		return this.accepted;
	}

	/**
	 * Clase que maneja los atajos de teclado de los botones.
	 */
	private class DialogKeyHandler extends AbstractKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			final int action = getAction(e.getModifiersEx(), e.getKeyCode());
			switch (action) {
			case -1:
				return;
			case 1:
				UserGroupSelectionDialog.this.cancelButton.doClick();
				break;
			case 23:
				UserGroupSelectionDialog.this.markUsersButton.doClick();
				break;
			case 24:
				UserGroupSelectionDialog.this.unmarkUsersButton.doClick();
				break;
			case 20:
				UserGroupSelectionDialog.this.markGroupsButton.doClick();
				break;
			case 22:
				UserGroupSelectionDialog.this.unmarkGroupsButton.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}
	}

	/**
	 * Actualiza las listas de usuarios y grupos al seleccionar un esquema.
	 */
	private class SchemaSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				final String schemaSelected = UserGroupSelectionDialog.this.schemaList
						.getSelectedValue();

				UserGroupSelectionDialog.this.userList.setCheckboxModel(UserGroupSelectionDialog.this.usersBySchema
						.get(schemaSelected));
				UserGroupSelectionDialog.this.userList.selectAll();

				UserGroupSelectionDialog.this.groupList.setCheckboxModel(UserGroupSelectionDialog.this.groupsBySchema
						.get(schemaSelected));
				UserGroupSelectionDialog.this.groupList.selectAll();
			}
		}

	}
}
