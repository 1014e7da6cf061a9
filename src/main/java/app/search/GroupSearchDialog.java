/*
 * Shows course groups from the group repository in a Swing search dialog, filtered by the
 * description text and the users checkbox, in one of two modes chosen by whether the constructor's
 * id list is null. With a null list it is a plain search: the last filter is restored from
 * FindGroupsBean, the accept button is hidden, and getSelectedGroup reloads the highlighted row's
 * group. With a list it becomes a multi-select picker: the filter controls are hidden, results
 * load on construction with listed ids pre-checked, and the header checkbox, space key and cell
 * editor keep row checks and header state in step. getCheckedGroups reads the checked rows only
 * after accept() has run.
 */
package app.search;

import app.exam.CourseGroup;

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
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.bean.FindGroupsBean;
import app.dto.GroupDto;
import app.exam2.SubtleBackgroundCellRenderer;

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

@Component
@Scope("prototype")
public class GroupSearchDialog extends AbstractAplSearch<AplTextField> {
	private static final long serialVersionUID = -4566755967428671078L;
	/**
	 * Column indexes into modeloTabla; column 0 holds the running row number and COLUMN_ID the id
	 * that getIdAt and the getters read back.
	 */
	private static final int COLUMN_SELECTED = 1;
	private static final int COLUMN_GROUP = 2;
	private static final int COLUMN_NAME = 3;
	private static final int COLUMN_USER = 4;
	private static final int COLUMN_COORDINATOR = 5;
	private static final int COLUMN_ID = 6;
	@Autowired
	private GrupoRepository groupRepository;
	private JButton acceptButton;
	private JCheckBox usersCheckBox;
	/**
	 * Field initializers run after the superclass constructor returns, so this renderer's
	 * constructor can already read tblResultado's header.
	 */
	private final SelectAllHeaderRenderer selectAllHeaderRenderer = new SelectAllHeaderRenderer();
	private final EditorCheckBoxListener editorListener = new EditorCheckBoxListener();
	/**
	 * Null selects plain search mode; otherwise it switches the dialog to picker mode and supplies
	 * the ids pre-checked in mostrarResultados.
	 */
	private final List<Long> selectedIds;
	/**
	 * Set only by accept(), so getCheckedGroups returns null when the dialog is closed any other
	 * way.
	 */
	private boolean accepted = false;

	public GroupSearchDialog(final Window padre, final List<Long> ids) {
		super(padre, "jfd/BuscarGrupos.jfd", "BuscarGrupos", null, false, false, true);
		selectedIds = ids;
		setTextos(new String[] { "lblGrupo.text", "lblNombre.text", "Grupos.texNombre.toolTipText", null, null, null });
		initControls();
		setFocusTraversalPolicy(new java.awt.Component[] { texDescripcion, usersCheckBox});
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == acceptButton) {
			accept();
		}
	}

	@Override
	@Deprecated
	public FindValue getFindValue() {
		return null;
	}

	public CourseGroup getSelectedGroup() {
		// The group is reloaded by the row's id instead of being built from table cells, so it
		// comes with its users; with no row selected the result is null.
		return tblResultado.getSelectedRow() == -1 ? null
				: groupRepository.findGrupoWithUsuarios((Long) modeloTabla.getValueAt(tblResultado.getSelectedRow(), COLUMN_ID)).orElse(null);
	}

	public List<CourseGroup> getCheckedGroups() {
		// Null means "not accepted", whereas an accepted dialog with nothing checked yields an
		// empty list.
		if (!accepted) {
			return null;
		} else {
			final List<CourseGroup> list = new ArrayList<>();
			for (int row = 0; row < tblResultado.getRowCount(); row++) {
				if (isRowChecked(row)) {
					// An id that the repository no longer finds adds a null entry to the list.
					list.add(groupRepository.findGrupoWithUsuarios(getIdAt(row)).orElse(null));
				}
			}
			return list;
		}
	}

	@Override
	public void setFoco() {
		texDescripcion.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Distinct ids are counted rather than rows, since rows can share an id: 5 rows spanning 2
		// ids report 2.
		lblEstado.setText(
				tblResultado.getRowCount() == 0 ? null : Misc.getBundle("totalGrupos", String.valueOf(IntStream.range(0, tblResultado.getRowCount()).mapToObj(this::getIdAt).distinct().count())));
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected List<GroupDto> buscarResultados() {
		return groupRepository.findGruposByFiltro(texDescripcion.getText(), null, null, usersCheckBox.isSelected());
	}

	@Override
	protected void buscarUltimaPagina() {
	}

	@Override
	protected void cargarParametros() {
		final FindGroupsBean bean = (FindGroupsBean) getBean(FindGroupsBean.class);
		// In picker mode the saved filter is ignored and reset to empty text with users excluded.
		texDescripcion.setText(selectedIds != null ? "" : bean.getDescription());
		usersCheckBox.setSelected(selectedIds != null ? false : bean.isIncludeUsers());
		// A zero width hides its column; the first entry depends on picker mode and the fourth and
		// fifth on the users checkbox.
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla,
				new int[] { selectedIds != null ? 5 : 0, 15, 50, usersCheckBox.isSelected() ? 15 : 0, usersCheckBox.isSelected() ? 15 : 0, 0 });
		if (selectedIds == null) {
			// In plain mode the accept button is hidden, so the enclosing layout's row constraints
			// are replaced.
			MigLayout layout = (MigLayout) acceptButton.getParent().getLayout();
			layout.setRowConstraints("unrel[center]unrel[center]unrel[fill]unrel[center]0[center]unrel");
			acceptButton.setVisible(false);
		} else {
			pnlDescripcion.setVisible(false);
			btnMostrar.setVisible(false);
			btnLimpiar.setVisible(false);
			((JCheckBox) tblResultado.getCellEditor(0).getComponent()).addItemListener(editorListener);
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(selectAllHeaderRenderer);
			// The base class's table mouse handler is detached in picker mode.
			tblResultado.removeMouseListener(mouseHandler);
		}
		// Packed after the visibility changes above so the window fits the remaining controls.
		pack();
	}

	@Override
	protected SearchKeyHandler createKeyHandler() {
		return new GroupSearchKeyHandler();
	}

	@Override
	protected void guardarParametros() {
		final FindGroupsBean bean = new FindGroupsBean();
		bean.setDescription(texDescripcion.getText());
		bean.setIncludeUsers(usersCheckBox.isSelected());
		// This saved bean is what cargarParametros restores in plain mode.
		Misc.saveBean(ficheroBean, bean);
	}

	@Override
	protected boolean isNavegacion() {
		return false;
	}

	@Override
	protected void iniciarTabla() {
		modeloTabla = new AplTableModel(new ColumnConfig[] { new ColumnConfig("", String.class),
				new ColumnConfig("", Boolean.class, true),
				new ColumnConfig(Misc.getBundle("lblGrupo.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblUsuario.text"), String.class),
				new ColumnConfig(Misc.getBundle("coordinador"), Boolean.class),
				new ColumnConfig("", Long.class) });
		MiscComponent.initBasicTable(modeloTabla, tblResultado, new SubtleBackgroundCellRenderer());
	}

	@Override
	protected void mostrarResultados(final List<?> list) {
		// Numbering continues across pages: page 3 with a page size of 20 starts at 21.
		int numero = (paginaActual - 1) * getPaginacion();
		// One array is refilled for every result row.
		final Object[] rowValues = new Object[modeloTabla.getColumnCount()];
		for (final GroupDto bean : cast(GroupDto.class, list)) {
			numero++;
			rowValues[0] = numero;
			rowValues[COLUMN_SELECTED] = selectedIds != null && selectedIds.contains(bean.getId());
			rowValues[COLUMN_GROUP] = bean.getCode();
			rowValues[COLUMN_NAME] = bean.getName();
			rowValues[COLUMN_USER] = bean.getUserCode();
			rowValues[COLUMN_COORDINATOR] = bean.isCoordinator();
			rowValues[COLUMN_ID] = bean.getId();
			modeloTabla.addRow(rowValues);
		}
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla,
				new int[] { selectedIds != null ? 5 : 0, 15, 50, usersCheckBox.isSelected() ? 15 : 0, usersCheckBox.isSelected() ? 15 : 0, 0 });
		if (selectedIds != null) {
			// After each load the header checkbox is reset to unchecked, even when every listed id
			// was pre-checked.
			tblResultado.getColumnModel().getColumn(0).setHeaderRenderer(selectAllHeaderRenderer);
			selectAllHeaderRenderer.selectAllCheckBox.setSelected(false);
		}
	}

	@Override
	protected void setValoresDefecto() {
		modeloTabla.removeAll();
		lblEstado.setText(null);
		btnLimpiar.setEnabled(false);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void accept() {
		// The flag is set before salir() so getCheckedGroups sees it once the dialog has closed.
		this.accepted = true;
		salir();
	}

	private void syncSelection(final boolean tecla) {
		// The space key does not go through the cell editor, so the current row's check is toggled
		// here directly.
		if (tecla) {
			modeloTabla.setValueAt(Boolean.valueOf(!isRowChecked(tblResultado.getSelectedRow())), tblResultado.getSelectedRow(),
					COLUMN_SELECTED);
		}
		// Ends any active edit before the checked rows are counted.
		tblResultado.editingStopped(null);
		int cuenta = 0;
		for (int row = 0; row < tblResultado.getRowCount(); row++) {
			if (isRowChecked(row)) {
				cuenta++;
			}
		}
		// The header flips only when out of step: 3 of 3 checked with the header off turns it on,
		// 2 of 3 with it on turns it off; an empty table counts as all checked.
		if (cuenta == tblResultado.getRowCount() && !selectAllHeaderRenderer.selectAllCheckBox.isSelected()
				|| cuenta != tblResultado.getRowCount() && selectAllHeaderRenderer.selectAllCheckBox.isSelected()) {
			selectAllHeaderRenderer.selectAllCheckBox.setSelected(cuenta == tblResultado.getRowCount());
			tblResultado.getTableHeader().repaint();
		}
	}

	private Long getIdAt(final int fila) {
		return (Long) modeloTabla.getValueAt(fila, COLUMN_ID);
	}

	private void initControls() {
		pnlDescripcion = getPanel("pnlDescripcion", "lblGrupo.text");
		texDescripcion.setDocumentType(CourseGroup.class, "nombre", AbstractAplField.DocumentType.TEXT);
		usersCheckBox = getCheckBox("chkUsuarios");
		// The accept button is labelled with the text for action code 82, the same code
		// GroupSearchKeyHandler maps to clicking it.
		acceptButton = getButton("btnAceptar", null, "guardar22", new String[] { AbstractKeyHandler.getText(82) });
		// Picker mode uses its own title.
		setTitle(selectedIds == null ? getTitulo() : Misc.getBundle("BuscarGrupos.title.seleccionar"));
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private boolean isRowChecked(final int fila) {
		return ((Boolean) modeloTabla.getValueAt(fila, COLUMN_SELECTED)).booleanValue();
	}

	@PostConstruct
	private void afterConstruct() {
		// Runs after injection, so the repository is available; picker mode loads its results at
		// once because its show button is hidden.
		cargarParametros();
		if (selectedIds != null) {
			btnMostrar.doClick();
		}
		setVisible(true);
	}

	// Header checkbox that checks or unchecks every row
	private class SelectAllHeaderRenderer extends SubtleBackgroundCellRenderer {
		private final JCheckBox selectAllCheckBox = new JCheckBox();
		private final JTableHeader headerComponent;

		private SelectAllHeaderRenderer() {
			headerComponent = tblResultado.getTableHeader();
			headerComponent.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					// Only clicks over column 0 with at least one row act.
					if (tblResultado.columnAtPoint(e.getPoint()) != 0 || modeloTabla.getRowCount() == 0) {
						return;
					}
					// Every row is set to the header's new state, e.g. checking it checks all
					// rows.
					selectAllCheckBox.setSelected(!selectAllCheckBox.isSelected());
					final Boolean valor = selectAllCheckBox.isSelected();
					for (int row = 0; row < modeloTabla.getRowCount(); row++) {
						modeloTabla.setValueAt(valor, row, COLUMN_SELECTED);
					}
					headerComponent.repaint();
				}
			});
		}

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus,
				final int row, final int column) {
			// The same checkbox is returned for any value, so the header shows only its own state.
			headerComponent.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			selectAllCheckBox.setBackground(UIManager.getColor("TableHeader.Background"));
			selectAllCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
			return selectAllCheckBox;
		}
	}

	private class EditorCheckBoxListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Reacts only while the active editor is a checkbox.
			if (tblResultado.getEditorComponent() instanceof JCheckBox) {
				syncSelection(false);
			}
		}
	}

	private class GroupSearchKeyHandler extends SearchKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			// In picker mode action code 42 is swallowed before the base handler sees it.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 42 && selectedIds != null) {
				e.consume();
				return;
			}
			super.keyPressed(e);
			// Space on the table goes through syncSelection(true), which toggles the row and
			// updates the header.
			if (e.getComponent() == tblResultado && e.getKeyCode() == KeyEvent.VK_SPACE) {
				syncSelection(true);
				e.consume();
			}
			// The accept button is visible only in picker mode, so this key does nothing in plain
			// search.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 82 && acceptButton.isVisible()) {
				acceptButton.doClick();
				e.consume();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			if (e.getComponent() instanceof AplTextField) {
				// The clear button is enabled while the text field has content or the table has
				// rows.
				btnLimpiar.setEnabled(!texDescripcion.isEmpty() || tblResultado.getRowCount() != 0);
			}
		}
	}
}
