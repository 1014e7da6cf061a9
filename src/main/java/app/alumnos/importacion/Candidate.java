/*
 * Shows a dialog listing stored barcode records in a six-column table. The constructor wires the
 * table and its model; Spring then injects the repository and calls init, which starts an
 * asynchronous load and shows the dialog. The worker fetches DTOs into records, and its completion
 * step copies them into the model row by row, refreshes the controls, warns when nothing was found
 * and sets focus. Each instance is a prototype bean, so every request gets a fresh dialog.
 */
package app.alumnos.importacion;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.gui.main.TCap;
import app.dto.BarcodeDto;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Candidate extends AbstractAplDialog {

	private static final long serialVersionUID = 6410990705958303779L;

	/**
	 * Column indexes chain from zero and must follow the order of the ColumnConfig entries in
	 * initTableModel, which fillTable relies on when placing each DTO field.
	 */
	private static final int COL_CENTRO = 0;
	private static final int COL_ASIGNATURA = COL_CENTRO + 1;
	private static final int COL_CURSO = COL_ASIGNATURA + 1;
	private static final int COL_EXAMEN = COL_CURSO + 1;
	private static final int COL_INICIAL = COL_EXAMEN + 1;
	private static final int COL_FINAL = COL_INICIAL + 1;

	@Autowired
	private CodigoBarrasRepository barcodeRepository;

	private AplTable table;
	private AplTableModel tableModel;

	private List<BarcodeDto> records;

	/**
	 * Instantiates a new dialog showing the barcode history
	 *
	 * @param padre el padre
	 */
	public Candidate(final Window padre) {
		super(padre, "jfd/HistorialCodigosBarras.jfd", "HistorialCodigosBarras");
		initComponents();
		// Runs after initComponents because the model is attached to the table that step looks up.
		initTableModel();
		ajustarControles();
	}

	@Override
	public void salir() {
		dispose();
	}

	/**
	 * Selects the first row when there is data so the keyboard lands in the table; with an empty
	 * table the exit button gets focus instead.
	 */
	@Override
	public final void setFoco() {
		if (table.getRowCount() != 0) {
			table.setSelectedRow(0);
			table.requestFocus();
		} else {
			btnSalir.requestFocus();
		}
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				1);
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
		return null;
	}

	private void loadData() {

		cargandoDatos(Misc.getComponentBundle("cargar"));

		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarDatos") {
			@Override
			protected Boolean construct() throws Exception {
				// The result is stored in the shared records field rather than returned, so
				// finished reads it from there.
				records = barcodeRepository.findAllDtos();
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				// Rows are filled only when both the result and the record list are present;
				// setFoco below still runs, so focus is set even when nothing loaded.
				if (data != null && records != null) {
					fillTable();
					ajustarControles();
					// An empty result still shows the dialog, plus an informational message.
					if (table.getRowCount() == 0) {
						AplOptionPane.showDialog(Candidate.this.getContentPane(),
								Misc.getBundle("HistorialCodigosBarras.msg.noExisten"),
								Misc.getBundle("msg.informacion"), 1);
					}
				}
				setFoco();
			}
		}.queue(getContentPane());
	}

	private void initComponents() {

		table = getTable(("tblResultados"));
		setTitle(getTitulo());

		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private void initTableModel() {
		tableModel = new AplTableModel(
				// Columnas, con sus tipos
				new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblInicial.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblFinal.text"), String.class));
		// Six relative widths, one per column in the same order as the column list above.
		MiscComponent.initTable(tableModel, table,
				new SubtleBackgroundCellRenderer(),
				// Anchos relativos
				new int[] { 20, 40, 15, 50, 15, 15 });
	}

	/**
	 * The repository is field-injected, so it is available only after construction; loading
	 * therefore starts here rather than in the constructor.
	 */
	@PostConstruct
	private void init() {
		loadData();
		this.setVisible(true);
	}

	private void fillTable() {
		// A single array is refilled for every DTO and passed to addRow each time.
		final Object[] fila = new Object[tableModel.getColumnCount()];

		for (final BarcodeDto dto : records) {
			fila[COL_CENTRO] = dto.getCenterCode();
			fila[COL_ASIGNATURA] = dto.getSubjectCode();
			fila[COL_CURSO] = dto.getCourseCode();
			fila[COL_EXAMEN] = dto.getExamDescription();
			fila[COL_INICIAL] = dto.getInitialCode();
			fila[COL_FINAL] = dto.getFinalCode();

			tableModel.addRow(fila);
		}
	}
}
