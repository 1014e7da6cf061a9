/*
 * Lists the merits belonging to one center id in a Swing search dialog and loads them as soon as
 * the dialog is built. The constructor hides the show button's container and sizes the window;
 * afterConstruct, run after injection, clicks that button to fill the table and then shows the
 * dialog. Each row holds a number, code, label and hidden id, and getSelectedMerit reloads the
 * highlighted row's merit by that id.
 */
package app.search;

import app.exam.Merit;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CodeNamePair;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MeritSearchDialog extends AbstractAplSearch<AplTextField> {
	private static final long serialVersionUID = -7519307351888430894L;
	/**
	 * Column indexes into modeloTabla; column 0 holds the running row number and COLUMN_ID the id
	 * read by getSelectedMerit.
	 */
	private static final int COLUMN_MERIT = 1;
	private static final int COLUMN_NAME = 2;
	private static final int COLUMN_ID = 3;
	@Autowired
	private MeritoRepository meritRepository;
	/**
	 * Fixed for the dialog's life and passed to findEntriesByParent on each search.
	 */
	private final Long centerId;

	public MeritSearchDialog(final Window padre, final Long idCentro) {
		super(padre, "jfd/BuscarMeritos.jfd", "BuscarMeritos", null, false, false, false);
		centerId = idCentro;
		configureWindow();
		setFocusTraversalPolicy(new java.awt.Component[] { texDescripcion });
	}

	public Merit getSelectedMerit() {
		// With no row selected the result is null, as it is when findById finds nothing for the
		// row's id.
		return tblResultado.getSelectedRow() == -1 ? null
				: meritRepository.findById((Long) modeloTabla.getValueAt(tblResultado.getSelectedRow(), COLUMN_ID)).orElse(null);
	}

	@Override
	@Deprecated
	public FindValue getFindValue() {
		return null;
	}

	@Override
	public void setFoco() {
		pnlGeneral.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Here the total is simply the number of table rows.
		lblEstado.setText(
				tblResultado.getRowCount() == 0 ? null : Misc.getBundle("totalMeritos", String.valueOf(tblResultado.getRowCount())));
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected List<CodeNamePair> buscarResultados() {
		return meritRepository.findEntriesByParent(centerId);
	}

	@Override
	protected void buscarUltimaPagina() {
	}

	@Override
	protected boolean isNavegacion() {
		return false;
	}

	@Override
	protected void iniciarTabla() {
		modeloTabla = new AplTableModel(
				new ColumnConfig[] { new ColumnConfig("", String.class), new ColumnConfig(Misc.getBundle("lblMerito.text"), String.class),
						new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class), new ColumnConfig("", Long.class) });
		MiscComponent.initBasicTable(modeloTabla, tblResultado, new SubtleBackgroundCellRenderer());
	}

	@Override
	protected void mostrarResultados(final List<?> list) {
		// Numbering continues across pages: page 2 with a page size of 25 starts at 26.
		int numero = (paginaActual - 1) * getPaginacion();
		final Object[] rowValues = new Object[modeloTabla.getColumnCount()];
		for (final CodeNamePair bean : cast(CodeNamePair.class, list)) {
			numero++;
			rowValues[0] = numero;
			rowValues[COLUMN_MERIT] = bean.getCode();
			rowValues[COLUMN_NAME] = bean.getLabel();
			rowValues[COLUMN_ID] = bean.getId();
			modeloTabla.addRow(rowValues);
		}
		// The trailing zero width keeps the id column hidden.
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { 15, 50, 0 });
	}

	@Override
	protected void setValoresDefecto() {
		modeloTabla.removeAll();
		lblEstado.setText(null);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void configureWindow() {
		// Hides the whole container holding the show button, so the list is loaded only by the
		// click in afterConstruct.
		btnMostrar.getParent().setVisible(false);
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	@PostConstruct
	private void afterConstruct() {
		// Field injection happens after the constructor, so the search is triggered here, once
		// meritRepository is set.
		btnMostrar.doClick();
		setVisible(true);
	}
}
