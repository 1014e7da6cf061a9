/*
 * Lists the student records for one merit of a course, with sort order, filters and display
 * options that persist between uses. The constructor builds the radio buttons and checkboxes, then
 * ajustarControles and cargarParametros restore the saved preferences, and guardarParametros
 * writes the same fields back. generarInforme queries the merit repository with the chosen
 * options. Only when rows come back does setParametros load the course and fill the header, number
 * format and flags, before the breakdown checkbox picks one of two templates.
 */
package app.report;

import app.bean.StudentMeritsReport;
import app.exam.Course;
import app.exam.Merit;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StudentMeritListReport extends AbstractAplReport {

	private static final long serialVersionUID = 3318222393291451777L;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private MeritoRepository meritoRepository;

	private JCheckBox soloAdmitidosCheckBox;
	private JCheckBox mostrarNombreCheckBox;
	private JCheckBox mostrarDesgloseCheckBox;
	private JCheckBox ocultarDniCheckBox;

	private ButtonGroup ordenButtonGroup;
	private JRadioButton dniRadioButton;
	private JRadioButton alfabeticoRadioButton;
	private JRadioButton puntuacionRadioButton;

	/**
	 * The merit whose student records are listed; it also supplies the merit name shown in the
	 * report.
	 */
	private final Merit meritoCurso;
	private final Long cursoId; // para el nombre del curso

	public StudentMeritListReport(final Window padre, final Merit meritoCurso, final Long idCurso) {
		super(padre, "jfd/ListadoMeritosAlumnos.jfd", "ListadoMeritosAlumnos", false, true, false);
		this.meritoCurso = meritoCurso;
		this.cursoId = idCurso;
		buildControls();
		setFocusTraversalPolicy(new java.awt.Component[] { dniRadioButton, alfabeticoRadioButton, puntuacionRadioButton, soloAdmitidosCheckBox, mostrarNombreCheckBox, mostrarDesgloseCheckBox,
				ocultarDniCheckBox });
		// This runs before cargarParametros, so when isModoEvaluacion is true the format combo is
		// already disabled by the time it is set to PDF.
		ajustarControles();
		cargarParametros();
	}
	
	@Override
	public void setFoco() {
		dniRadioButton.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		if (ExamConfig.getInstance().isModoEvaluacion()) {
			cmbFormato.setEnabled(false);
		}
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected void cargarParametros() {
		// obtiene el bloque de las propiedades de usuario que se asocia a este módulo y que tiene preferencias por parámetros. 
		final StudentMeritsReport bean = (StudentMeritsReport) getBean(StudentMeritsReport.class);
		// Each control is restored from the saved bean, using the same fields that
		// guardarParametros writes.
		MiscComponent.setSelectedButton(ordenButtonGroup, bean.getOrder());
		soloAdmitidosCheckBox.setSelected(bean.isOnlyAdmitted());
		mostrarNombreCheckBox.setSelected(bean.isShowName());
		mostrarDesgloseCheckBox.setSelected(bean.isShowScores());
		ocultarDniCheckBox.setSelected(bean.isHideDni());
		// When isModoEvaluacion is true, PDF overrides the saved format.
		cmbFormato.setSelectedItem(ExamConfig.getInstance().isModoEvaluacion() ? EnumData.FormatoListado.PDF : bean.getFormato());
        if (bean.getFichero() == null) {
            // With no saved file, the default path uses the saved format's extension, or the PDF
            // extension when no format was saved.
            texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("ListadoMeritosAlumnos.listado") + "." + (bean.getFormato() == null ? EnumData.FormatoListado.PDF.getExtension() : bean.getFormato().getExtension())).toString());
        } else {
            texFichero.setText(bean.getFichero());
        }
	}

	@Override
	protected boolean comprobar() {
		return true; // no hay campos obligatorios
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new TCapKeyPressHandler();
	}

	@Override
	protected net.sf.jasperreports.engine.JasperPrint generarInforme() throws JRException {
		// The sort order is the option of the selected radio button, and each checkbox is passed
		// on as a filter or display flag.
		List alumnos = meritoRepository.findRecordsForEntry(meritoCurso, (SortOrder) MiscComponent.getSelectedOption(ordenButtonGroup), soloAdmitidosCheckBox.isSelected(),
				mostrarDesgloseCheckBox.isSelected(), ocultarDniCheckBox.isSelected());
		if (alumnos != null && !alumnos.isEmpty()) {
			// Parameters are filled only when there are rows, so the course lookup is skipped for
			// an empty listing.
			setParametros();
			// The breakdown checkbox selects the per-score template; otherwise the totals-only
			// template is used.
			return rellenarInforme("/jasper/" + (mostrarDesgloseCheckBox.isSelected() ? "ListadoMeritosDesglose.jasper" : "ListadoMeritosTotal.jasper"), parametros, alumnos);
		}
		return null;
	}

	@Override
	protected void guardarParametros() {
		// guarda las preferencias del listado del usuario para este módulo.
		final StudentMeritsReport bean = new StudentMeritsReport();
		bean.setOrder((SortOrder)MiscComponent.getSelectedOption(ordenButtonGroup));
		bean.setOnlyAdmitted(soloAdmitidosCheckBox.isSelected());
		bean.setShowName(mostrarNombreCheckBox.isSelected());
		bean.setShowScores(mostrarDesgloseCheckBox.isSelected());
		bean.setHideDni(ocultarDniCheckBox.isSelected());
		bean.setFormato((EnumData.FormatoListado) cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		Misc.saveBean(ficheroBean, bean);
	}

	@Override
	protected void setParametros() {
        parametros = ExamUtils.getReportParams();
		// The course is loaded with its details because the header needs its subject, that
		// subject's center, and the center's logo, names and codes.
		final Course curso = cursoRepository.findByIdConDetalles(cursoId).orElse(null);
		// The logo parameter is added only when the center has a logo.
		if (curso.getSubject().getCenter().getLogo() != null) {
			parametros.put("logo", curso.getSubject().getCenter().getLogo().getImagenIcon().getImage());
		}
		// The header texts read as "center name (center code)" and "subject name (subject code) -
		// course code".
		parametros.put("textoCentro", curso.getSubject().getCenter().getName() + " (" + curso.getSubject().getCenter().getCode() + ")");
		parametros.put("textoAsignaturaCurso", curso.getSubject().getName() + " (" + curso.getSubject().getCode() + ") - " + curso.getCode());
		parametros.put("meritoNombre", meritoCurso.getName());
		parametros.put("mostrarNombre", mostrarNombreCheckBox.isSelected());
		// One zero is appended for each configured grade decimal, so 2 decimals give ##0.00 and 0
		// decimals give ##0.
		String formato = "##0.";
		for (int i = 0; i < ExamConfig.getInstance().getGradeDecimals(); i++) {
			formato += "0";
		}
		parametros.put("formato", formato);
		// This is true when TCap.getInstance().getEdition() returns null.
		parametros.put("alumno", TCap.getInstance().getEdition() == null);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void buildControls() {
		getPanel("pnlOrden", "orden");
        dniRadioButton = getRadioButton("radDni", SortOrder.DNI);
		getRadioButton("radAlfabetico", SortOrder.ALFABETICO);
        getRadioButton("radPuntuacion", SortOrder.PUNTUACION);
		// The group is read from the DNI button's model, which holds the ButtonGroup that button
		// was added to, so this must come after the buttons are created.
		ordenButtonGroup = ((DefaultButtonModel) dniRadioButton.getModel()).getGroup();
		soloAdmitidosCheckBox = getCheckBox("chkSoloAdmitidos");
        mostrarNombreCheckBox = getCheckBox("chkMostrarNombre", "chkMostrarNombre.text");
		mostrarDesgloseCheckBox = getCheckBox("chkMostrarDesglose");
		ocultarDniCheckBox = getCheckBox("chkOcultarDni", "chkOcultarDni.text");
		setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private class TCapKeyPressHandler extends ReportKeyHandler {

		private TCapKeyPressHandler() {
			super(StudentMeritListReport.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Key presses go to the application's global handler first, then to the base report
			// handling.
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
		}
	}
}
