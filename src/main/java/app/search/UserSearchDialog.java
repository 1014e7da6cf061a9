/*
 * A Swing dialog that searches users by name text, optionally including groups, and works in one
 * of two modes chosen by whether the constructor gets a list of ids. With null ids it is a plain
 * search: it restores the saved FindUsersBean parameters, hides the accept button and can open a
 * user form for the selected row. With ids it is a multiple selection dialog: it hides the search
 * panel, runs the search at once, pre-checks rows whose id is in the list and adds a select-all
 * checkbox to the header. Each row keeps its check in model column 1 and its user id in column 6.
 * getCheckedUsuarios reads the checks back only after the accept button has closed the dialog.
 * Spring creates a new instance per request, and init runs after injection to load parameters and
 * show the dialog.
 */
package app.search;

import app.exam.User;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.main.UsuarioForm;

import app.dto.UserDto;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import app.bean.FindUsersBean;
import app.exam2.SubtleBackgroundCellRenderer;

@Component
@Scope("prototype")
public class UserSearchDialog extends AbstractAplSearch<AplTextField> {

	private static final long serialVersionUID = -5688846301458951703L;

	/**
	 * These are one-based column positions, and the code subtracts 1 to get model indexes;
	 * optionSix used without the subtraction is index 6, the id column.
	 */
	private static final int optionOne = 1;

	private static final int optionTwo = 2;

	private static final int optionThree = 3;

	private static final int optionFour = 4;

	private static final int optionFive = 5;

	private static final int optionSix = 6;

	@Autowired
	private UsuarioRepository usuarioRepository;

	private JButton acceptButton;

	private JCheckBox groupsCheckBox;

	/**
	 * The renderer's constructor reads tblResultado's header, so it depends on the superclass
	 * constructor having set tblResultado; field initializers run after super(...) returns.
	 */
	private final SelectAllHeaderRenderer headerRenderer = new SelectAllHeaderRenderer();

	private final CheckListener itemListener = new CheckListener();

	// preselected ids; null when the dialog is not in multiple selection mode
	private final List<Long> selectedIds;

	// set when the dialog is closed with the accept button
	private boolean accepted = false;

	/**
	 * A null ids list gives plain search mode, and any non-null list, even an empty one, gives
	 * multiple selection mode.
	 */
	public UserSearchDialog(final Window parent, final List<Long> ids) {
		super(parent, "jfd/BuscarUsuarios.jfd", "BuscarUsuarios", null, false, false, true);
		selectedIds = ids;

		// textos para el formulario
		setTextos(new String[] { "lblUsuario.text", "lblNombre.text", "Usuarios.texNombre.toolTipText", null, null,
				"usuarios22" }, new String[] {});
		// initComponents reads selectedIds to pick the title, so selectedIds must be assigned
		// first.
		initComponents();
		setFocusTraversalPolicy(new java.awt.Component[] { texDescripcion, groupsCheckBox });

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// The inherited handler runs first for the other buttons; the accept button also marks the
		// dialog as accepted and closes it.
		if (e.getSource() == acceptButton) {
			confirmSelection();
		}
	}

	/**
	 * @deprecated NO UTILIZADO
	 */
	@Override
	@Deprecated
	public FindValue getFindValue() {
		return null;
	}

	/**
	 * Reloads the user from the repository by the id in the selected row; returns null when no row
	 * is selected or the id is not found.
	 */
	public User getSelectedUsuario() {
		return tblResultado.getSelectedRow() == -1 ? null
				: usuarioRepository.findById(getIdAt(tblResultado.getSelectedRow())).orElse(null);
	}

	public List<User> getCheckedUsuarios() {

		// Returning null tells a dialog closed without accepting apart from one accepted with
		// nothing checked, which returns an empty list.
		if (!accepted) {
			return null;
		}

		List<User> list = new ArrayList<>();
		for (int i = 0; i < tblResultado.getRowCount(); i++) {

			if (isRowChecked(i)) {
				// A checked id that is no longer in the repository adds a null entry.
				list.add(usuarioRepository.findById(getIdAt(i)).orElse(null));
			}
		}
		return list;
	}

	@Override
	public void setFoco() {
		texDescripcion.requestFocus();
	}

	@Override
	protected void abrirFicha() {
		int selectedRow = tblResultado.getSelectedRow();
		// When no row is selected, the form gets a null id instead of a row's id.
		UsuarioForm ventanaDetalle = (UsuarioForm) TCap.resolveBean("usuarios", UsuarioForm.class,
				TCap.getInstance(), selectedRow == -1 ? null : getIdAt(selectedRow));
		ventanaDetalle.setVisible(true);
		mostrar();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Counts distinct ids rather than rows, so repeated ids count once; rows with ids 4, 4 and
		// 7 report 2.
		lblEstado.setText(tblResultado.getRowCount() == 0 ? null
				: Misc.getBundle("totalUsuarios", String.valueOf(IntStream.range(0, tblResultado.getRowCount()).mapToObj(this::getIdAt).distinct().count())));
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}


	@Override
	protected List<UserDto> buscarResultados() {
		return usuarioRepository.findByNombreAndCodigoRango(texDescripcion.getText(), null, null,
				groupsCheckBox.isSelected());
	}


	@Override
	protected void buscarUltimaPagina() {
		// sin uso
	}

	@Override
	protected void cargarParametros() {
		FindUsersBean params = (FindUsersBean) getBean(FindUsersBean.class);
		// In multiple selection mode the saved parameters are ignored, so the text is empty and
		// groups are off.
		texDescripcion.setText(selectedIds != null ? "" : params.getDescription());
		groupsCheckBox.setSelected(selectedIds != null ? false : params.isIncludeGroups());
		// The first width is 5 only in multiple selection mode, and the two group-related widths
		// are 15 only when groups are included, otherwise 0.
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { selectedIds != null ? 5 : 0, 15, 50,
				groupsCheckBox.isSelected() ? 15 : 0, groupsCheckBox.isSelected() ? 15 : 0, 0 });

		if (selectedIds != null) {
			pnlDescripcion.setVisible(false);
			btnMostrar.setVisible(false);
			btnLimpiar.setVisible(false);
			((JCheckBox) tblResultado.getCellEditor(0).getComponent()).addItemListener(itemListener);
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(headerRenderer);
			tblResultado.removeMouseListener(mouseHandler);
		} else {
			// if not, we have to resize the layout to fit remaining components
			((MigLayout) acceptButton.getParent().getLayout())
					.setRowConstraints("unrel[center]unrel[center]unrel[fill]unrel[center]0[center]unrel");
			acceptButton.setVisible(false);
		}
		// Packs after the visibility changes so the window fits the components that remain.
		pack();
	}

	@Override
	protected AbstractAplSearch.SearchKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void guardarParametros() {
		FindUsersBean params = new FindUsersBean();
		params.setDescription(texDescripcion.getText());
		params.setIncludeGroups(groupsCheckBox.isSelected());
		// Saved only from this dialog; cargarParametros reads it back in plain search mode.
		Misc.saveBean(ficheroBean, params);
	}

	/**
	 * Columnas de la tabla, con una columna de casillas editable para la
	 * selección múltiple y el id del usuario en la última
	 */
	@Override
	protected void iniciarTabla() {
		// The columns are row number, check, code, name, group, coordinator and id. Only the check
		// column is editable.
		modeloTabla = new AplTableModel(new ColumnConfig("", String.class),
				new ColumnConfig("", Boolean.class, true),
				new ColumnConfig(Misc.getBundle("lblUsuario.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblGrupo.text"), String.class),
				new ColumnConfig(Misc.getBundle("coordinador"), Boolean.class),
				new ColumnConfig("",Long.class));

		MiscComponent.initBasicTable(modeloTabla, tblResultado, new SubtleBackgroundCellRenderer());
	}

	@Override
	protected boolean isNavegacion() {
		return false;
	}

	@Override
	protected void mostrarResultados(List<?> resultados) {
		// Row numbers go on across pages: on page 3 with 50 per page, (3 - 1) * 50 = 100, so the
		// first row shows 101.
		int id = (paginaActual - 1) * getPaginacion();
		Object[] fila = new Object[modeloTabla.getColumnCount()];
		for (UserDto usuario : cast(UserDto.class, resultados)) {
			fila[optionOne - 1] = ++id;
			// A row starts checked only when its id is among the preselected ids.
			fila[optionTwo - 1] = selectedIds != null && selectedIds.contains(usuario.getId()) ? true : false;
			fila[optionThree - 1] = usuario.getCode();
			fila[optionFour - 1] = usuario.getName();
			fila[optionFive - 1] = usuario.getGroupCode();
			fila[optionSix - 1] = usuario.isCoordinator();
			fila[optionSix] = usuario.getId();
			modeloTabla.addRow(fila);
		}
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { selectedIds != null ? 5 : 0, 15, 50,
				groupsCheckBox.isSelected() ? 15 : 0, groupsCheckBox.isSelected() ? 15 : 0, 0 });
		// in multiple selection mode the first column header shows the
		// select-all checkbox, cleared for the new results
		if (selectedIds != null) {
			// New results clear the select-all box, because none of the new rows has been checked
			// from the header.
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(headerRenderer);
			headerRenderer.selectAllBox.setSelected(false);
		}
	}
	@Override
	protected void setValoresDefecto() {
		// Empties the table and status text and disables the clear button until keyReleased
		// enables it again.
		modeloTabla.removeAll();
		lblEstado.setText(null);
		btnLimpiar.setEnabled(false);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(java.awt.Component componente) {
		return null;
	}

	private void confirmSelection() {
		// The flag must be set before salir so that callers reading getCheckedUsuarios after the
		// close get the list.
		accepted = true;
		salir();
	}

	private void syncSelection(final boolean byKey) {

		// key modification does not trigger the editor stop for checkboxes so
		// we have to update the model manually; checkbox selection does sync
		// the model but we need to keep track of the multiple selection
		if (byKey) {
			// Toggles the check of the selected row directly in the model.
			modeloTabla.setValueAt(!isRowChecked(tblResultado.getSelectedRow()), tblResultado.getSelectedRow(),
					optionTwo - 1);
		}
		// this is necessary to refresh the checkbox state from the editor and
		// immediately use getCheckedUsuarios() when accepting
		tblResultado.editingStopped(null);
		// immediatly reflect selections
		int selected = 0;
		for (int i = 0; i < tblResultado.getRowCount(); i++) {
			if (isRowChecked(i)) {
				selected++;
			}
		}

		// The header is changed only when its state disagrees with the rows; with 3 rows all
		// checked and the box clear, the box is set and the header repainted.
		if (selected == tblResultado.getRowCount() && !headerRenderer.selectAllBox.isSelected()
				|| selected != tblResultado.getRowCount() && headerRenderer.selectAllBox.isSelected()) {
			headerRenderer.selectAllBox.setSelected(selected == tblResultado.getRowCount());
			tblResultado.getTableHeader().repaint();
		}
	}

	/**
	 * Id of the user stored in the last column of the row
	 */
	private Long getIdAt(final int fila) {
		// Column 6 is the id column filled in mostrarResultados.
		return (Long) modeloTabla.getValueAt(fila, 6);
	}

	private void initComponents() {
		pnlDescripcion = getPanel("pnlDescripcion", "lblUsuario.text");
		// The text field's document type is taken from User's nombre property.
		texDescripcion.setDocumentType(User.class, "nombre", AbstractAplField.DocumentType.TEXT);
		groupsCheckBox = getCheckBox("chkGrupos");
		acceptButton = getButton("btnAceptar", null, "guardar22", AbstractKeyHandler.getText(KeyEvent.VK_R));
		// Multiple selection mode uses its own title instead of the default one.
		setTitle(selectedIds == null ? getTitulo()
				: Misc.getBundle("BuscarUsuarios.title.seleccionar"));
		// set width
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	@PostConstruct
	private void init() {
		// Runs after Spring injection, so usuarioRepository is set before the automatic search.
		cargarParametros();
		if (selectedIds != null) {
			// search automatically for the users selected in parent dialog
			btnMostrar.doClick();
		}
		setVisible(true);
	}

	private boolean isRowChecked(final int fila) {
		// mostrarResultados always stores a Boolean in column 1, and the header handler writes
		// Booleans there too, so the unboxing has a value.
		return (Boolean) modeloTabla.getValueAt(fila, 1);
	}

	/**
	 * Checkbox in first column to select/clear all
	 */
	private class SelectAllHeaderRenderer extends SubtleBackgroundCellRenderer {

		private final JCheckBox selectAllBox;
		private final JTableHeader header;

		private SelectAllHeaderRenderer() {
			selectAllBox = new JCheckBox();
			header = tblResultado.getTableHeader();

			header.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					// check if click is within first column
					if (tblResultado.columnAtPoint(e.getPoint()) != 0) {
						return;
					}
					if (modeloTabla.getRowCount() == 0) {
						return;
					}
					// Flips the box and writes the new value into the check column of every row,
					// checking or clearing all of them.
					selectAllBox.setSelected(!selectAllBox.isSelected());
					Boolean selected = selectAllBox.isSelected();
					for (int i = 0; i < modeloTabla.getRowCount(); i++) {
						modeloTabla.setValueAt(selected, i, 1);
					}
					header.repaint();
				}
			});
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean selected, final boolean focused, final int row, final int column) {
			// The same checkbox is returned for the header cell, styled with the look and feel's
			// header border and background.
			header.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			selectAllBox.setBackground(UIManager.getColor("TableHeader.Background"));
			selectAllBox.setHorizontalAlignment(SwingConstants.CENTER);
			return selectAllBox;
		}
	}

	/**
	 * Triggered by clicking the checkbox to sync the checkbox at the header
	 */
	private class CheckListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Reacts only while the table is editing through a checkbox editor, which is when a
			// check cell is clicked.
			if (tblResultado.getEditorComponent() instanceof JCheckBox) {
				syncSelection(false);
			}
		}
	}

	private class KeyHandler extends SearchKeyHandler {

		private KeyHandler() {
			super();
		}

		@Override
		public void keyPressed(final KeyEvent e) {

			// Action 42 from getAction is consumed in multiple selection mode before the inherited
			// handler sees it.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42
					&& selectedIds != null) {
				// this action is ignored in multiple selection mode
				e.consume();
				return;
			}

			// change select state by key
			super.keyPressed(e);
			// Space on the table toggles the selected row through syncSelection(true), because a
			// key does not stop the checkbox editor.
			if (e.getComponent() == tblResultado && e.getKeyCode() == KeyEvent.VK_SPACE) {
				syncSelection(true);
				e.consume();
			}
			// Action 82 presses accept only when the accept button is visible, which is only in
			// multiple selection mode.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 82
					&& acceptButton.isVisible()) {
				// accept
				acceptButton.doClick();
				e.consume();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			if (e.getComponent() instanceof AplTextField) {
				// The clear button stays enabled while there is search text or any result row.
				btnLimpiar.setEnabled(!texDescripcion.isEmpty() || tblResultado.getRowCount() != 0);
			}
		}
	}
}
