/*
 * Builds a report dialog that lists the rows alumnoCursoRepository.findCursoAlumnos returns for
 * optional center, subject and course filters plus DNI, identifier and name text. The three combos
 * cascade: picking a center clears and reloads the subjects, and picking a subject clears and
 * reloads the courses, each load running in an AbstractAplSwingWorker queued on the content pane.
 * Index 0 of every combo holds an "all" entry that the selected*Id helpers turn into null. While
 * workers add items or preselect the references passed to the constructor, the filling flag makes
 * StudentFilterListener ignore those selections. Center loading starts in init, once Spring has
 * injected the repositories.
 */
package app.report;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.exam.Center;
import app.exam.Student;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class StudentListReport extends AbstractAplReport {

	private static final long serialVersionUID = -861000692026993186L;

	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;

	private AplComboBox<Object> centroComboBox;
	private AplComboBox<Object> asignaturaComboBox;
	private AplComboBox<Object> cursoComboBox;

	private AplTextField dniField;
	private AplTextField identificadorField;

	/**
	 * A single listener instance is shared by all three combos and tells them apart by event
	 * source.
	 */
	private final StudentFilterListener filterListener = new StudentFilterListener();
	/**
	 * These three references may be null; when set, the matching combo selects them once its items
	 * have loaded.
	 */
	private final CenterRef centroDto;
	private final SubjectRef asignaturaDto;
	private final CourseOption cursoDto;
	/**
	 * While this is true, StudentFilterListener ignores selection events, so filling a combo from
	 * code does not clear or reload the combos that depend on it.
	 */
	private boolean filling = false;

	public StudentListReport(final Window padre, final CenterRef centroItemDto, SubjectRef asignaturaItemDto, CourseOption cursoItemDto) {
		super(padre, "jfd/ListadoAlumnos.jfd", "ListadoAlumnos", false, false, true, false, true, false);

		this.centroDto = centroItemDto;
		this.asignaturaDto = asignaturaItemDto;
		this.cursoDto = cursoItemDto;

		// buildFields must run first because the focus array and setFoco inside ajustarControles
		// use the combos it creates.
		buildFields();

		// Orden de acceso por teclado
		setFocusTraversalPolicy(new java.awt.Component[] { centroComboBox, asignaturaComboBox, cursoComboBox, dniField, identificadorField, texDescripcion, cmbFormato, texFichero });

		// Ajustar los controles y proponer el fichero de salida
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void setFoco() {
		centroComboBox.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}

	protected void cargarParametros() {
		// Sustituir el contenido de Fichero
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoAlumnos.listado"), ".", ((EnumData.FormatoListado) cmbFormato.getSelectedItem()).getExtension()));
	}

	protected boolean comprobar() {
		return true;
	}

	protected JasperPrint generarInforme() throws JRException {
		// A combo left on its "all" entry passes null for that filter, and the identifier goes in
		// as a number from the numeric field.
		List datos = alumnoCursoRepository.findCursoAlumnos(selectedCenterId(), selectedSubjectId(), selectedCourseId(), dniField.getText(), identificadorField.getNumber(), texDescripcion.getText());

		if (datos != null && !datos.isEmpty()) {
			fillReportParams(datos.size());

			return rellenarInforme("/jasper/ListadoAlumnos.jasper", parametros, datos);
		}
		else {
			// An empty or null result returns null without building any parameters.
			return null;
		}
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new StudentKeyHandler();
	}

	protected void guardarParametros() {
		// No hay datos que guardar
	}

	protected void setParametros() {
		// No hay parámetros en este listado
	}

	/**
	 * Putting centroComboBox back on "all" fires StudentFilterListener only if the selection
	 * actually changes, and that rebuilds the subject list.
	 */
	protected void setValoresDefecto() {
		centroComboBox.setSelectedIndex(0);
		asignaturaComboBox.setSelectedIndex(0);
		lblEstado.setText(null);
	}

	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}

	private void updateClearButton() {
		// The clear button is enabled when a center is chosen or any of the three text fields has
		// content; the subject and course combos are not counted.
		btnLimpiar.setEnabled(centroComboBox.getSelectedIndex() != 0 || !dniField.isEmpty() || !identificadorField.isEmpty() || !texDescripcion.isEmpty());
	}

	/**
	 * Subjects for the currently selected center are queried off the event thread, and the result
	 * is appended after the "all" entry already in the combo. Once the asignaturaDto preselection
	 * is done, loadCourses is called, so loading always continues down to the course combo.
	 */
	private void loadSubjects() {
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

			public List<SubjectRef> querySubjects() {
				return asignaturaRepository.findItemsByCentro(selectedCenterId());
			}

			public void showSubjects(final List<SubjectRef> lista) {
				if (lista != null) {
					filling = true;
					for (SubjectRef subject : lista) {
						asignaturaComboBox.addItem(subject);
					}
					if (asignaturaDto != null) {
						asignaturaComboBox.setSelectedItem(asignaturaDto);
					}
					filling = false;
					loadCourses();
				}
			}

			public Object construct() throws Exception {
				return querySubjects();
			}

			public void finished(final List<SubjectRef> value) {
				showSubjects((List<SubjectRef>) value);
			}
		}.queue(getContentPane());
	}

	/* ====================================================
	 * Métodos de carga de los valores de los campos select
	 * ==================================================== */

	private void loadCenters() {
		// Centers are queried with the same group rule as the report: null when isValidUser,
		// otherwise the group's id.
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

			public List<CenterRef> queryCenters() {
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
			}

			public void showCenters(final List<CenterRef> lista) {
				if (lista != null) {
					// Without the flag, selecting centroDto would let the listener clear the
					// subjects and start a load of its own. Here loadSubjects is called
					// explicitly, and only when a center was preselected.
					filling = true;
					for (CenterRef center : lista) {
						centroComboBox.addItem(center);
					}
					if (centroDto != null) {
						centroComboBox.setSelectedItem(centroDto);
						loadSubjects();
					}
					filling = false;
				}
				// Focus is reset after loading, and the clear button starts enabled only if a
				// preselected center was found.
				ajustarControles();
				btnLimpiar.setEnabled(centroComboBox.getSelectedIndex() > 0);
			}

			public Object construct() throws Exception {
				return queryCenters();
			}

			public void finished(final List<CenterRef> value) {
				showCenters((List<CenterRef>) value);
			}
		}.queue(getContentPane());
	}

	/**
	 * Courses are queried for the selected subject, so a subject left on "all" queries with a null
	 * id.
	 */
	private void loadCourses() {
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

			public List<CourseOption> queryCourses() {
				return cursoRepository.findCursoItemsByAsignatura(selectedSubjectId());
			}

			public void showCourses(final List<CourseOption> lista) {
				if (lista != null) {
					filling = true;
					for (CourseOption course : lista) {
						cursoComboBox.addItem(course);
					}
					if (cursoDto != null) {
						cursoComboBox.setSelectedItem(cursoDto);
					}
					filling = false;
				}
			}

			public Object construct() throws Exception {
				return queryCourses();
			}

			public void finished(final List<CourseOption> value) {
				showCourses((List<CourseOption>) value);
			}
		}.queue(getContentPane());
	}

	/* ============================================
	 * Métodos para obtener el contenido de los combo
	 * ============================================ */

	private Long selectedSubjectId() {
		// Index 0 is the "all" entry; with a subject at index 1 this returns that subject's id,
		// and on index 0 it returns null.
		return asignaturaComboBox.getSelectedIndex() == 0 ? null : ((SubjectRef) asignaturaComboBox.getSelectedItem()).getId();
	}

	private Long selectedCenterId() {
		return centroComboBox.getSelectedIndex() == 0 ? null : ((CenterRef) centroComboBox.getSelectedItem()).getId();
	}

	private Long selectedCourseId() {
		return cursoComboBox.getSelectedIndex() == 0 ? null : ((CourseOption) cursoComboBox.getSelectedItem()).getId();
	}

	/* =========================================
	 * Construir todos los campos del formulario
	 * ========================================= */

	private void buildFields() {
		// Centro
		getLabel("lblCentro", "lblCentro.text");
		// The "all" entry is added first so that index 0 always means no center filter.
		centroComboBox = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		centroComboBox.addItem(Misc.getBundle("todos"));
		centroComboBox.addItemListener(filterListener);
		centroComboBox.setPrototypeDisplayValue("XXXXXXXXXX");

		// Asignatura
		getLabel("lblAsignatura", "lblAsignatura.text");
		asignaturaComboBox = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		// Any event from adding the first item here is ignored, because cursoComboBox is still
		// null at this point.
		asignaturaComboBox.addItemListener(filterListener);
		asignaturaComboBox.addItem(Misc.getBundle("todas"));
		asignaturaComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

		// Curso
		getLabel("lblCurso", "lblCurso.text");
		cursoComboBox = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cursoComboBox.addItem(Misc.getBundle("todos"));
		cursoComboBox.addItemListener(filterListener);
		cursoComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");

		// Dni
		getLabel("lblDni", "lblDni.text");
		dniField = getTextField("texDni", Student.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");

		// Identificador
		getLabel("lblIdentificador", "lblIdentificador.text");
		// NUMERIC is the document type that lets generarInforme read this field through getNumber.
		identificadorField = getTextField("texIdentificador", Student.class, "identificador", AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");

		// Descripcion
		pnlDescripcion = getPanel("pnlDescripcion", "lblAlumno.text");
		// The student-format label is used for this label and its tooltip, and fillReportParams
		// passes the same text to the report as formatoAlumno.
		lblDescripcion.setText(ExamConfig.getInstance().getStudentFormat().getLabel());
		texDescripcion.setDocumentType(Student.class, "nombre", AbstractAplField.DocumentType.TEXT);
		MiscComponent.setToolTip(texDescripcion, ExamConfig.getInstance().getStudentFormat().getLabel());

		// Definir el título de la ventana después de inicializar el panel del nombre
		setTitle(getTitulo());

		// Ajustar el tamaño de la ventana al tamaño de la ventana principal
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	@PostConstruct
	private void init() {
		loadCenters();
		setVisible(true);
	}

	/**
	 * A logo is added only when a center is selected and findByIdConImagen returns an image for
	 * it.
	 */
	private void fillReportParams(int tamano) {
		parametros = ExamUtils.getReportParams();
		if (selectedCenterId() != null) {
			Center center = centroRepository.findByIdConImagen(selectedCenterId()).orElse(null);
			if (center.getImage() != null) {
				parametros.put("logo", center.getImage().getImagenIcon().getImage());
			}
		}
		parametros.put("formatoAlumno", ExamConfig.getInstance().getStudentFormat().getLabel());
		parametros.put("total", Misc.getBundle("totalAlumnos", String.valueOf(tamano)));
	}

	/* =========================================================
	 * Clase para procesar el evento ItemStateChanged de los combos de filtro
	 * ========================================================= */

	private class StudentFilterListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED && !filling) {
				Object source = e.getSource();
				if (source == centroComboBox && asignaturaComboBox != null) {
					asignaturaComboBox.removeAllItems();
					asignaturaComboBox.addItem(Misc.getBundle("todas"));
					updateClearButton();
					if (centroComboBox.getSelectedIndex() != 0) {
						loadSubjects();
					}
				}
				else if (source == asignaturaComboBox && cursoComboBox != null) {
					cursoComboBox.removeAllItems();
					cursoComboBox.addItem(Misc.getBundle("todos"));
					if (asignaturaComboBox.getSelectedIndex() != 0) {
						loadCourses();
					}
				}
			}
		}
	}

	private class StudentKeyHandler extends ReportKeyHandler {

		private StudentKeyHandler() {
			super(StudentListReport.this);
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			if (e.getComponent() instanceof AplTextField) {
				updateClearButton();
			}
		}
	}
}
