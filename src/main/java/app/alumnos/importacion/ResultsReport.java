/*
 * A dialog that shows a grid of exam results and prints them as a report through the base report
 * form. The constructor stores the rows, subject and exam session and builds the table from the
 * rows. It then loads the default output format and file before enabling the controls. When the
 * report is generated, each row becomes a ResultRow bean, and the center, subject and exam data
 * are put into the report parameters.
 */
package app.alumnos.importacion;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import lombok.Setter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import app.dto.ExamSession;
import app.exam.Subject;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

public class ResultsReport extends AbstractAplReport {

	private static final long serialVersionUID = -1968594641994849775L;

	private AplTable table;
	private AplTableModel tableModel;

	private final String[][] rows;
	private final Subject subject;
	private final ExamSession exam;

	/**
	 * Instancia y ajusta los atributos de la clase.
	 *
	 * @param padre {@link Window} ventana de la aplicación.
	 */
	public ResultsReport(final Window padre, final String[][] datos, final Subject asignatura, final ExamSession examenDto) {
		super(padre, "jfd/TablaResultados.jfd", "TablaResultados", false, false, false);
		this.rows = datos;
		this.subject = asignatura;
		this.exam = examenDto;
		// The exam description is appended to the title here; initView then copies the result to
		// the window title.
		this.setTitulo(getTitulo() + " " + examenDto.getDescription());
		initView();

		// Tab order runs from the format combo to the output file field.
		setFocusTraversalPolicy(new Component[] { cmbFormato, texFichero });
		//  Cargamos parámetros
		cargarParametros();
		ajustarControles();
	}

	@Override
	public void salir() {
		dispose();
	}

	@Override
	public void setFoco() {
		cmbFormato.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected void cargarParametros() {
		//  Formato de listados.
		cmbFormato.setSelectedItem(EnumData.FormatoListado.PDF);
		// The default output file sits in the user's folder, with a bundle-provided base name and
		// the PDF extension, matching the format just selected.
		texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("TablaResultados.fichero") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
	}

	protected boolean comprobar() {
		// No checks run before generation, so any format and path reach the base class.
		return true;
	}

	protected JasperPrint generarInforme() throws JRException {
		 // Each raw String[] row is wrapped as a report bean. Collectors.toList never yields null,
		 // so only an empty result matters, and it produces no report.
		 List<ResultRow> rows2 = Arrays.asList(rows).stream().map(r -> new ResultRow(r)).collect(Collectors.toList()); 
		if (rows2 != null && !rows2.isEmpty()) {
			setParametros();
			return rellenarInforme("/jasper/TablaResultados.jasper", parametros, rows2);
		} else
			return null;
	}

	protected void guardarParametros() {
	}

	protected void setParametros() {
		// Starts from the shared report parameters and adds the logo only when the center has one.
		parametros = ExamUtils.getReportParams();
		if (this.subject.getCenter().getLogo() != null)
			parametros.put("logo", this.subject.getCenter().getLogo().getImagenIcon().getImage());
		parametros.put("textoCentro", this.subject.getCenter().getName() + " (" + this.subject.getCenter().getCode() + ")");
		parametros.put("textoAsignatura", this.subject.getName() + " (" + this.subject.getCode() + ")");
		parametros.put("fecha", Misc.formatDate(ExamUtils.toLocalDate2(this.exam.getDate())));
		parametros.put("tarea", this.exam.getDescription());
	}

	protected Set<ConstraintViolation<?>> validar(final Component componente) {
		return null;
	}

	@SuppressWarnings("synthetic-access")
	private void initView() {
		table = getTable("tblResultados");
		getLabel("lblRespuestas");
		populateTable();
		// Post-population
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	@SuppressWarnings("synthetic-access")
	private void populateTable() {
		// The column count comes from the first row, so at least one row is expected.
		ColumnConfig[] columnNames = new ColumnConfig[rows[0].length];
		for (int i = 0; i < columnNames.length; i++)
			columnNames[i] = new ColumnConfig(String.valueOf(i), String.class);
		//  Creación del modelo de la tabla.
		tableModel = new AplTableModel(columnNames);
		for (int i = 0; i < rows.length; i++) {
			// The first cell shows the 1-based row number instead of the row's own first value.
			// Later cells keep their positions, and the extra last slot stays null, e.g. row 0
			// {"x","A","B"} becomes {1,"A","B",null}.
			Object[] data = new Object[rows[i].length + 1];
			data[0] = i + 1;
			for (int j = 1; j < rows[i].length; j++)
				data[j] = rows[i][j]; // Object donde cada elemento es una celda
			tableModel.addRow(data);
		}
		MiscComponent.initBasicTable(tableModel, table, new SubtleBackgroundCellRenderer());
		// Sorting is off, so the row numbers stay in the order of the data.
		table.setColumnSorting(false);
	}


	/**
	 * Report bean with a Lombok setter for its record. getCell returns null past the end, e.g.
	 * getCell(5) on a 3-cell record gives null.
	 */
	@Setter
	public class ResultRow implements Serializable {

		private static final long serialVersionUID = 6321869145980986108L;

		private String[] record;
		public ResultRow(final String... registro) {
			this.setRecord(registro);
		}

		public String getCell(final Integer index) {
			return index < record.length ? record[index] : null;
		}
	}
}
