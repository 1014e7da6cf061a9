/*
 * Drives a Swing form that shows and edits one student's enrolment in a course: a StudentCourse
 * linking a Student to a Course, plus that enrolment's grade rows. Three cascading combos (centre,
 * subject, course) pick the course, and every lookup, count and save runs through the injected
 * repositories inside AbstractAplSwingWorker jobs, whose construct step does the work and whose
 * finished step updates the screen. A state machine from the base form (CLAVE, ALTA, CONSULTA,
 * EDICION, EDICION_CLAVE, BAJA) decides which controls are enabled and where focus goes. After
 * each state change, ajustarControles must be called to bring the screen in line. The shared
 * fields alumno, alumnoCurso, posicionAlumno and totalAlumnos hold the record on screen and its
 * place in the course. The pending* fields carry a target selection through the asynchronous combo
 * reloads.
 */
package com.midanix.tcap.gui.main;

import app.alumnos.DeleteStudentsDialog;
import app.alumnos.EnviarCorreoDialog;
import app.alumnos.ImportarExportarAlumnosDialog;
import app.alumnos.MoverAlumnosDialog;
import app.alumnos.StudentMeritsDialog;
import app.alumnos.importacion.HelpViewer;
import app.alumnos.importacion.ImageKeyHandler;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamGrade;
import app.dto.SubjectRef;
import app.exam.Correction;
import app.exam.Course;
import app.exam.Grade;
import app.exam.Merit;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;
import app.model.StudentImage;
import app.report.StudentListReport;
import app.report.StudentMeritListReport;
import app.search.StudentSearchDialog;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AbstractEditorDelegate;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellEditor;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AlumnoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.MeritoRepository;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class AlumnoForm extends AbstractAplForm<StudentCourse> {

	private static final long serialVersionUID = 564682967434017734L;

	/**
	 * Tab indexes in tabbedPane: the general data panel is initialised at 0 and the grades panel
	 * at 1 in crearControles.
	 */
	protected static final int TAB_GENERAL = 0;

	protected static final int TAB_NOTAS = 1;

	/**
	 * Column indexes of the grades table. INDICE_0 to INDICE_8 match, in order, the nine
	 * ColumnConfig entries in configurarTabla and the slots filled by cargarNotas.
	 */
	private static final int INDICE_0 = 0;

	protected static final int INDICE_1 = 1;

	private static final int INDICE_2 = 2;

	private static final int INDICE_3 = 3;

	private static final int INDICE_4 = 4;

	private static final int INDICE_5 = 5;

	private static final int INDICE_6 = 6;

	private static final int INDICE_7 = 7;

	private static final int INDICE_8 = 8;

	@Autowired
	protected AlumnoRepository alumnoRepository;

	@Autowired
	protected AlumnoCursoRepository alumnoCursoRepository;

	@Autowired
	private AsignaturaRepository asignaturaRepository;

	@Autowired
	private CentroRepository centroRepository;

	@Autowired
	private CursoRepository cursoRepository;

	@Autowired
	private ExamenRepository examenRepository;

	@Autowired
	private MeritoRepository meritoRepository;

	/**
	 * Student currently shown. It is taken from alumnoCurso by mostrarDatos. During ALTA it may
	 * instead hold an existing student found by identifier, or a new one built in guardarAlumno.
	 */
	protected Student alumno;

	/**
	 * Enrolment currently shown. It is null in CLAVE and after limpiarForm, and a null value is
	 * what buscarCodigo reads as "no record loaded yet".
	 */
	protected StudentCourse alumnoCurso;

	private AplComboBox<CenterRef> centroCombo;

	private AplComboBox<SubjectRef> asignaturaCombo;

	private AplComboBox<CourseOption> cursoCombo;

	private AplImageField fotoField;

	private AplLabel niuLabel;

	private AplTable tablaNotas;

	protected AplTextArea observacionesArea;

	private AplTextField dniField;

	private AplTextField identificadorField;

	protected AplTextField nombreField;

	protected AplTextField apellidosField;

	protected AplTextField movilField;

	protected AplTextField niuField;

	protected AplTextField correoField;

	private JButton correoButton;

	protected JButton imagenButton;

	protected JButton importarButton;

	protected JButton exportarButton;

	protected JButton meritosButton;

	protected JButton listadoMeritosButton;

	protected JButton moverButton;

	protected JButton enviarCorreosButton;

	protected JButton borrarButton;

	private JCheckBox correoCheckBox;

	protected JTabbedPane tabbedPane;

	/**
	 * One listener instance is shared by the centre and subject combos. It tells them apart by the
	 * event source.
	 */
	private final ComboItemListener comboListener = new ComboItemListener();

	private AplTableModel tableModel;

	/**
	 * A single label is reused as the rendered cell of the grade-file column in every row, and
	 * StripedCellRenderer only recolours it.
	 */
	private JLabel cellRendererLabel;

	/**
	 * A single button serves as the editing component for the grade-file column.
	 * ButtonEditorDelegate attaches itself to it as the action listener.
	 */
	private JButton editorButton;

	/**
	 * Course id set through setCursoPendiente and consumed by cargarAlumnoPendiente, which resets
	 * it to null once its load finishes.
	 */
	private Long pendingCursoId;

	/**
	 * Subject to select once cargarAsignaturas has refilled its combo. It is set by
	 * seleccionarCombos and cleared when used.
	 */
	private SubjectRef pendingAsignatura;

	/**
	 * Course to select once cargarCursos has refilled its combo. While it is non-null,
	 * getIdCursoActual returns its id instead of the combo selection, so queries stay on the right
	 * course before the combos catch up.
	 */
	private CourseOption pendingCurso;

	/**
	 * Number of enrolments in the current course, as counted by the repository. It is compared
	 * with posicionAlumno to enable the navigation buttons.
	 */
	private int totalAlumnos;

	/**
	 * One-based position of the shown enrolment within its course. buscarPrimero sets it to 1,
	 * buscarUltimo to totalAlumnos, and each neighbour step moves it by one.
	 */
	protected int posicionAlumno;

	/**
	 * While true, ComboItemListener ignores selection events, so programmatic selections do not
	 * start another asynchronous reload.
	 */
	private boolean actualizandoCombos = false;

	/**
	 * Stays true until the first non-empty course list is loaded. Until then the combos pick the
	 * item stored through restaurarSeleccion instead of index 0.
	 */
	private boolean primeraCarga = true;

	protected ImageKeyHandler fotoHandler;

	public AlumnoForm(final Window owner) {
		// The layout and the widget names looked up below come from the form description passed to
		// the base constructor.
		super(owner, "jfd/Alumnos.jfd", "Alumnos");
		// crearControles must run before configurarTabla, because the table configuration needs
		// tablaNotas and the shared renderer label created there.
		this.crearControles();
		this.configurarTabla();
		// Sets the keyboard traversal order: the three combos, then the general-tab fields in
		// screen order, then the tab pane and the grades table.
		this.setFocusTraversalPolicy(new java.awt.Component[] { this.centroCombo,
				this.asignaturaCombo, this.cursoCombo, this.dniField,
				this.identificadorField, this.nombreField, this.apellidosField,
				this.movilField, this.niuField, this.correoCheckBox, this.correoField,
				this.observacionesArea, this.tabbedPane, this.tablaNotas,
				this.tabbedPane });
		this.ajustarControles();
		// Only tags the combos with the saved ids. The combos are filled later, when cargarCentros
		// runs after injection.
		this.restaurarSeleccion();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base form handles its own toolbar buttons first. The checks below only react to this
		// form's extra buttons.
		super.actionPerformed(e);
		if (e.getSource() == this.correoButton) {
			Misc.launchMail(this.correoField.getText());
		} else if (e.getSource() == this.imagenButton) {
			this.fotoField.getPopupMenu().showPopup(this.imagenButton, false);
		} else if (e.getSource() == this.importarButton
				|| e.getSource() == this.exportarButton) {
			// A single dialog bean serves both import and export. The last argument is true for
			// import and false for export, and the current centre, subject and course selections
			// are passed along.
			TCap.resolveBean("importarExportarAlumnos",
					ImportarExportarAlumnosDialog.class, TCap.getInstance(),
					this.centroCombo.getSelectedItem(),
					this.asignaturaCombo.getSelectedItem(),
					this.cursoCombo.getSelectedItem(),
					e.getSource() == this.importarButton);
			this.setFoco();
		} else if (e.getSource() == this.meritosButton) {
			this.editarMeritos();
		} else if (e.getSource() == this.listadoMeritosButton) {
			this.mostrarMeritos();
		} else if (this.esBotonAccion(e.getSource())) {
			// The move, bulk-mail and bulk-delete buttons are refused in evaluation mode, which
			// shows a message instead of opening the dialog.
			if (ExamConfig.getInstance().isModoEvaluacion()) {
				TCap.getInstance().showEvaluationMessage();
			} else if (e.getSource() == this.moverButton) {
				TCap.resolveBean("moverAlumnos",
						MoverAlumnosDialog.class, TCap.getInstance(),
						this.centroCombo.getSelectedItem(),
						this.asignaturaCombo.getSelectedItem(),
						this.cursoCombo.getSelectedItem());
			} else if (e.getSource() == this.enviarCorreosButton) {
				TCap.resolveBean("enviarCorreo",
						EnviarCorreoDialog.class, TCap.getInstance(),
						this.centroCombo.getSelectedItem(),
						this.asignaturaCombo.getSelectedItem(),
						this.cursoCombo.getSelectedItem());
			} else if (e.getSource() == this.borrarButton) {
				TCap.resolveBean("borrarAlumnos",
						DeleteStudentsDialog.class, TCap.getInstance(),
						this.centroCombo.getSelectedItem(),
						this.asignaturaCombo.getSelectedItem(),
						this.cursoCombo.getSelectedItem());
			}
			// Returns focus to the form after any of the bulk dialogs, as well as after the
			// evaluation-mode message.
			this.setFoco();
		}
	}

	@Override
	public void salir() {
		int resp;
		// Exiting steps back one level. From viewing or adding it returns to course selection.
		// From course selection it saves the combo choice and shows the logo. From an edit it asks
		// whether to save.
		switch (this.getEstado()) {
		case ALTA:
		case CONSULTA:
			this.setEstado(Estado.CLAVE);
			this.ajustarControles();
			break;
		case CLAVE:
			this.guardarSeleccion();
			TCap.getInstance().showLogo();
			break;
		case EDICION:
		case EDICION_CLAVE:
			if (this.getEstado() == Estado.ALTA && this.alumnoCurso == null) {
				this.setEstado(Estado.CLAVE);
				this.ajustarControles();
				return;

			}
			// A YES_NO dialog: 0 is yes, 1 is no, and any other value, such as a closed dialog,
			// keeps the user in the edit.
			resp = AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle("msg.guardar"),
					Misc.getBundle("msg.salir"),
					JOptionPane.QUESTION_MESSAGE,
					AplOptionPane.Opcion.YES_NO,
					1);
			if (resp == 0) {
				// Saving is delegated to the save button, so the same validation and background
				// save as a normal click take place.
				this.btnGuardar.doClick();
			} else if (resp == 1
					&& (this.getEstado() == Estado.EDICION || this.getEstado() == Estado.EDICION_CLAVE)) {
				this.setEstado(Estado.CONSULTA);
				// Answering no discards the edit by redrawing the fields from the enrolment last
				// loaded into alumnoCurso.
				this.mostrarDatos();
				this.ajustarControles();
			} else {
				this.setFoco();
			}
			break;
		default:
			break;
		}
	}

	public void setCursoPendiente(final Long curso) {
		this.pendingCursoId = curso;
	}

	@Override
	public boolean setEstado(final Estado estado) {
		// A new student is refused when the configured limit for the current course is zero or
		// less. Example: a course whose limit returns 0 gets the warning and the method returns
		// false, so the state does not change.
		if (estado == Estado.ALTA
				&& ExamConfig.getInstance().getMaxStudentsForCourse(
						this.getIdCursoActual()).intValue() <= 0) {
			AplOptionPane.showDialog(this.getContentPane(),
					Misc.getBundle("Alumnos.msg.limite"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			return false;
		} else {
			return super.setEstado(estado);
		}
	}

	@Override
	public void setFoco() {
		switch (this.getEstado()) {
		case ALTA:
		case EDICION:
			// The DNI field's "" client property holds the component that must get the focus next
			JComponent errorField = (JComponent) this.dniField.getClientProperty("");
			
			// With no pending target, focus goes to the first editable field of the visible tab.
			// That is the DNI when adding, otherwise the identifier if it is enabled, else the
			// name; on the grades tab it is row 0 of the table.
			if (errorField == null) {
				switch (this.tabbedPane.getSelectedIndex()) {
				case TAB_GENERAL:
					if (this.getEstado() == Estado.ALTA) {
						this.dniField.requestFocus();
					} else if (this.identificadorField.isEnabled()) {
						this.identificadorField.requestFocus();
					} else {
						this.nombreField.requestFocus();
					}
					break;
				case TAB_NOTAS:
					this.tablaNotas.setSelectedRow(0);
					this.tablaNotas.requestFocus();
					break;
				default:
					break;
				}
			} else {
				// The pending target is used only once. It is cleared before focusing it, and the
				// grades tab is brought forward first when the target is the table.
				this.dniField.putClientProperty("", null);
				if (errorField == this.tablaNotas) {
					this.tabbedPane.setSelectedIndex(TAB_NOTAS);
				}
				errorField.requestFocus();
			}
			break;
		case CLAVE:
			this.centroCombo.requestFocus();
			break;
		case CONSULTA:
			if (this.tabbedPane.getSelectedIndex() == TAB_NOTAS
					&& this.tablaNotas.getRowCount() != 0) {
				// Keeps the current row when one is selected, and falls back to row 0 when the
				// selection is -1.
				this.tablaNotas
						.setSelectedRow(this.tablaNotas.getSelectedRow() == -1 ? 0
								: this.tablaNotas.getSelectedRow());
				this.tablaNotas.requestFocus();
			} else {
				this.pnlGeneral.requestFocus();
			}
			break;
		case EDICION_CLAVE:
			if (this.tabbedPane.getSelectedIndex() == TAB_GENERAL) {
				this.dniField.requestFocus();
			} else {
				this.pnlGeneral.requestFocus();
			}
			break;
		default:
			this.pnlGeneral.requestFocus();
			break;
		}
		
	}

	protected StudentCourse guardarAlumno() throws Exception {
		// Editing the key changes only the DNI and identifier. All other student data and the
		// observations stay as loaded.
		if (this.getEstado() == Estado.EDICION_CLAVE) {
			this.alumno.setDni(this.dniField.getText());
			this.alumno.setIdentifier(this.identificadorField.getNumber());
		} else if (this.getEstado() == Estado.ALTA) {
			// When the DNI lookup in cargarPorCodigo found an existing student, that object is
			// reused, so saving adds a new enrolment for the existing student rather than a new
			// student.
			if (this.alumno == null) {
				this.alumno = Student.builder()
					.setDni(this.dniField.getText())
					.setMobile("")
					.setEmail("")
					.build();
			}
			// Only the course id is set on the Course built here. The repository save is relied on
			// to attach it.
			this.alumnoCurso = new StudentCourse(this.alumno, Course.builder()
					.setId(this.getIdCursoActual())
					.build());
		}
		if (this.getEstado() != Estado.EDICION_CLAVE) {
			this.alumno.setIdentifier(this.identificadorField.getNumber());
			this.alumno.setNiu(this.niuField.getText());
			this.alumno.setName(this.nombreField.getText());
			this.alumno.setSurnames(this.apellidosField.getText());
			this.alumno.setEmail(this.correoField.getText());
			this.alumno.setMobile(this.movilField.getText());
			this.alumno.setSendEmail(this.correoCheckBox.isSelected());
			// Photo rule: no icon removes the stored photo, and an icon with a description is
			// stored as a new StudentImage. An icon without a description leaves the photo
			// untouched.
			if (this.fotoField.getImageIcon() == null) {
				this.alumno.detachPhoto((StudentImage) null);
			} else if (this.fotoField.getImageIcon().getDescription() != null) {
				final StudentImage imagen = new StudentImage(this.fotoField
						.getImageIcon(), this.fotoField.getOriginal());
				imagen.setStudent(this.alumno);
				this.alumno.attachPhoto(imagen);
			}
			this.alumnoCurso.setObservations(this.observacionesArea.getText());
		}
		// After saving, the enrolment is fetched again by course id and student id, so the caller
		// gets the stored copy. The result is null if that lookup finds nothing.
		final StudentCourse guardado = this.alumnoCursoRepository.guardarAlumnoCurso(this.alumnoCurso);
	 	return this.alumnoCursoRepository.findAlumnoByIdAndCursoId(guardado.getCourse().getId(), guardado.getStudent().getId()).orElse(null);
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		final boolean esClave = this.getEstado() == Estado.CLAVE;
		final boolean esConsulta = this.getEstado() == Estado.CONSULTA;
		final boolean esEdicion = this.getEstado() == Estado.EDICION;
		final boolean esEdicionClave = this.getEstado() == Estado.EDICION_CLAVE;
		final boolean esAlta = this.getEstado() == Estado.ALTA;
		// Enter-to-move-focus is active in course selection, adding and editing. It is applied to
		// the whole content pane in CLAVE and to the tab pane otherwise.
		MiscComponent.setFocusEnter(esClave ? this.getContentPane() : this.tabbedPane, esClave || esEdicion || esAlta);
		this.centroCombo.setEnabled(esClave);
		this.asignaturaCombo.setEnabled(esClave);
		this.cursoCombo.setEnabled(esClave);
		this.dniField.setEnabled(esEdicionClave || esAlta);
		// The identifier can only be edited when adding or editing, with no edition configured in
		// TCap and with identifier changes allowed by ExamConfig.
		this.identificadorField.setEnabled((esEdicion || esAlta) && TCap.getInstance().getEdition() == null
				&& ExamConfig.getInstance().isModificarIdentificador());
		this.nombreField.setEnabled(esEdicion || esAlta);
		this.apellidosField.setEnabled(esEdicion || esAlta);
		this.movilField.setEnabled(esEdicion || esAlta);
		this.niuField.setEnabled(esEdicion || esAlta);
		this.correoCheckBox.setEnabled(esEdicion || esAlta);
		this.correoField.setEnabled(esEdicion || esAlta);
		this.observacionesArea.setEnabled(esEdicion || esAlta);
		this.fotoField.setEnabled(esEdicion || esAlta);
		this.tablaNotas.setEnabled(esConsulta || esEdicion || esAlta);
		// Navigation example: in CONSULTA at position 3 of 5, all four buttons are enabled. At 1
		// of 5, Primero and Anterior are disabled. At 5 of 5, Último and Siguiente are disabled.
		// In CLAVE, Primero and Último only need a selected course.
		this.btnPrimero.setEnabled(esClave && this.cursoCombo.getSelectedItem() != null
						|| esConsulta && this.posicionAlumno != 1);
		this.btnAnterior.setEnabled(esConsulta && this.btnPrimero.isEnabled());
		this.btnUltimo.setEnabled(esClave && this.cursoCombo.getSelectedItem() != null
						|| esConsulta && this.posicionAlumno != this.totalAlumnos);
		this.btnSiguiente.setEnabled(esConsulta && this.btnUltimo.isEnabled());
		this.btnNuevo.setEnabled(esClave && this.cursoCombo.getSelectedItem() != null
				|| esConsulta);
		// The mail button follows the address text in every state. keyReleased in AlumnoKeyHandler
		// refreshes it while typing.
		this.correoButton.setEnabled(MiscBase.isEmail(this.correoField.getText()));
		this.imagenButton.setEnabled(esConsulta && this.fotoField.getImageIcon() != null
						|| esEdicion || esAlta);
		this.importarButton.setEnabled(esClave || esConsulta);
		this.exportarButton.setEnabled(esClave || esConsulta);
		this.meritosButton.setEnabled(esClave || esConsulta);
		this.listadoMeritosButton.setEnabled(esClave || esConsulta);
		if (esConsulta) {
			// When viewing, the tooltip names the student shown. The key text for action 87 is the
			// same one AlumnoKeyHandler maps to this button.
			MiscComponent.setToolTip(this.meritosButton, Misc.getBundle(
					"MeritosAlumnos.title.alumno", this.getNombreCompleto(),
					AbstractKeyHandler.getText(87)));
		} else {
			MiscComponent.setToolTip(this.meritosButton, Misc.getBundle(
					"Alumnos.btnMeritos.toolTipText",
					AbstractKeyHandler.getText(87)));
		}
		this.moverButton.setEnabled(esClave);
		this.enviarCorreosButton.setEnabled(esClave);
		this.borrarButton.setEnabled(esClave);
		if (esConsulta) {
			// The status line shows the position and the total, for example 3 and 12 filled into
			// the paging message.
			this.lblEstado.setText(Misc.getBundle("paginacion",
					String.valueOf(this.posicionAlumno), String.valueOf(this.totalAlumnos)));
		}
		// Every state change ends here, so focus is always placed again to match the new state.
		this.setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	protected void borrar() {
		// The state is kept so it can be restored if the user cancels. BAJA is shown while the
		// confirmation is open.
		final Estado estado = this.getEstado();
		this.setEstado(Estado.BAJA);
		this.ajustarControles();
		final int resp = AplOptionPane.showDialog(
				this.getContentPane(),
				Misc.getBundle("Alumnos.msg.confirmarBorrar"),
				Misc.getBundle("msg.borrar"),
				JOptionPane.QUESTION_MESSAGE,
				AplOptionPane.Opcion.YES_NO,
				1
		);
		if (resp == 0) {
			cargandoDatos(Misc.getBundle("Alumnos.borrando"));
			new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".borrar") {

				@Override
				public Boolean construct() {
					// The total is lowered before the delete so that finished can tell whether any
					// enrolment is left in the course.
					AlumnoForm.this.totalAlumnos--;
					boolean eliminarAlumno;
					// The student record itself is only offered for removal when this is the
					// student's only enrolment. Otherwise only the enrolment is deleted.
					if (AlumnoForm.this.alumnoCursoRepository.countByAlumno(AlumnoForm.this.alumno.getId()) == 1) {
						final int r = (Integer) ask((OptionDialog) new AplOptionPane(
								AlumnoForm.this.getContentPane(),
								Misc.getBundle("Alumnos.msg.borrar"),
								Misc.getBundle("msg.borrar"),
								JOptionPane.QUESTION_MESSAGE,
								AplOptionPane.Opcion.YES_NO,
								1
						));
						eliminarAlumno = r == 0;
					} else {
						eliminarAlumno = false;
					}
					AlumnoForm.this.alumnoCursoRepository.deleteAlumnoCurso(AlumnoForm.this.alumnoCurso, eliminarAlumno);
					return true;
				}

				@Override
				public void finished(final Boolean data) {
					if (data != null) {
						AlumnoForm.this.setEstado(Estado.CONSULTA);
						// After a delete the form moves to a neighbour. Example: deleting 3 of 3
						// leaves total 2 and goes back to 2. Deleting 1 of 3 sets the position to
						// 0 so that buscarSiguiente's increment shows the new first record as 1.
						// An empty course returns to CLAVE.
						if (AlumnoForm.this.totalAlumnos > 0) {
							if (AlumnoForm.this.posicionAlumno > 1) {
								AlumnoForm.this.buscarAnterior();
							} else {
								AlumnoForm.this.posicionAlumno--;
								AlumnoForm.this.buscarSiguiente();
							}
						} else {
							AlumnoForm.this.setEstado(Estado.CLAVE);
						}
					}
					AlumnoForm.this.ajustarControles();
				}
			}.queue(this.getContentPane());
		} else {
			this.setEstado(estado);
			this.ajustarControles();
		}
	}

	protected void buscar() {
		// The search dialog is opened with the current combo selections and is asked afterwards
		// for the chosen enrolment. Null means nothing was chosen.
		StudentSearchDialog d =
		(StudentSearchDialog) TCap.resolveBean("buscarAlumnos",
				StudentSearchDialog.class,
				TCap.getInstance(),
				this.centroCombo.getSelectedItem(),
				this.asignaturaCombo.getSelectedItem(),
				this.cursoCombo.getSelectedItem());
		final StudentCourse seleccionado = d.getSelectedAlumno();
		if (seleccionado == null) {
			this.setFoco();
		} else {
			this.alumnoCurso = seleccionado;
			// The combos are pointed at the found enrolment's course first, so getIdCursoActual
			// returns that course while cargarPorCodigo counts its enrolments.
			this.seleccionarCombos(this.alumnoCurso);
			this.cargarPorCodigo(this.alumnoCurso);
		}
	}
	
	protected void cargarAlumnoPendiente() {
		if (this.pendingCursoId == null) {
			return;
		}
		
		cargandoDatos(Misc.getBundle("Alumnos.cargandoAlumno"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAlumno") {

			@Override
			public Boolean construct() {
				AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findPrimerAlumnoCurso(AlumnoForm.this.pendingCursoId).orElse(null);
				// Position and total are both computed against the pending course, so the paging
				// text and buttons are right on arrival.
				AlumnoForm.this.posicionAlumno = AlumnoForm.this.alumnoCursoRepository.countPrecedingInCurso(AlumnoForm.this.alumnoCurso);
				AlumnoForm.this.totalAlumnos = AlumnoForm.this.alumnoCursoRepository.countByCurso(AlumnoForm.this.pendingCursoId);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (AlumnoForm.this.alumnoCurso == null) {
						AlumnoForm.this.setEstado(Estado.CLAVE);
					} else {
						AlumnoForm.this.setEstado(Estado.CONSULTA);
						AlumnoForm.this.seleccionarCombos(AlumnoForm.this.alumnoCurso);
						AlumnoForm.this.mostrarDatos();					
					}
				}
				AlumnoForm.this.pendingCursoId = null;
				AlumnoForm.this.ajustarControles();
			}
		}.queue(this.getContentPane());	
	}

	protected void buscarAnterior() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoAnterior"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {

			@Override
			public Boolean construct() {
				if (AlumnoForm.this.alumnoCurso != null) {
					// The neighbour is looked up from the current course id and student. If none
					// exists, alumnoCurso becomes null and the position is left unchanged.
					AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findPreviousAlumnoCurso(
						AlumnoForm.this.alumnoCurso.getCourse().getId(), AlumnoForm.this.alumno).orElse(null);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null && AlumnoForm.this.alumnoCurso != null) {
					AlumnoForm.this.mostrarDatos();
					// The position only moves when a previous enrolment was actually found and
					// shown.
					AlumnoForm.this.posicionAlumno--;
				}
				AlumnoForm.this.ajustarControles();
			}
		}.queue(this.getContentPane());
	}

	protected void buscarCodigo() {
		if (this.alumnoCurso == null) {
			// Only a valid DNI triggers a lookup. validarDni shows its own warning and puts focus
			// back on the field when the DNI is invalid.
			if (this.validarDni()) {
				Course curso = Course.builder()
					.setId(this.getIdCursoActual())
					.build();
				// The probe carries the DNI and an explicitly null identifier, so the match is
				// driven by DNI and course.
				Student alumno = Student.builder()
					.setDni(this.dniField.getText())
					.setIdentifier((Integer) null)
					.build();
				StudentCourse buscado = StudentCourse.builder()
					.setCourse(curso)
					.setStudent(alumno)
					.build();
				this.cargarPorCodigo(buscado);				
			}
		} else {
			this.setFoco();
		}
	}

	protected void cargarPorCodigo(final StudentCourse buscado) {
		cargandoDatos(Misc.getBundle("cargandoAlumno"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {

			@Override
			public Boolean construct() {
				// The position is 0 when nothing matches, which keeps the paging buttons
				// consistent with an empty record.
				AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findMatching(buscado).orElse(null);
				AlumnoForm.this.posicionAlumno =
						AlumnoForm.this.alumnoCurso == null ? 0 : AlumnoForm.this.alumnoCursoRepository.countPrecedingInCurso(AlumnoForm.this.alumnoCurso);
				AlumnoForm.this.totalAlumnos = AlumnoForm.this.alumnoCursoRepository.countByCurso(AlumnoForm.this.getIdCursoActual());
				// When adding and no enrolment matches, it looks for a student with the identifier
				// taken from the DNI's number, so a student known from another course can be
				// reused.
				if (AlumnoForm.this.alumnoCurso == null && AlumnoForm.this.getEstado() == Estado.ALTA) {
					AlumnoForm.this.alumno = AlumnoForm.this.alumnoRepository.findAlumnoByIdentificador(ExamUtils.parseDniNumber(
							AlumnoForm.this.dniField.getText())).orElse(null);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				// Three outcomes: an existing enrolment switches to CONSULTA on the general tab; a
				// known student fills the fields but stays in ALTA; nothing found only pre-fills
				// the identifier from the DNI.
				if (AlumnoForm.this.alumnoCurso != null) {
					AlumnoForm.this.setEstado(Estado.CONSULTA);
					AlumnoForm.this.mostrarDatos();
					AlumnoForm.this.tabbedPane.setSelectedIndex(TAB_GENERAL);
				} else if (AlumnoForm.this.alumno != null) {
					AlumnoForm.this.mostrarAlumno(AlumnoForm.this.alumno);
				} else {
					AlumnoForm.this.identificadorField.setNumber(ExamUtils.parseDniNumber(AlumnoForm.this.dniField.getText()));
				}

				AlumnoForm.this.ajustarControles();
			}
		}.queue(this.getContentPane());
	}

	protected void buscarPrimero() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoPrimero"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {

			@Override
			public Boolean construct() {
				// Loads the first enrolment and the course total together, so the paging numbers
				// agree with the record shown.
				AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findPrimerAlumnoCurso(
					AlumnoForm.this.getIdCursoActual())	.orElse(null);
				AlumnoForm.this.totalAlumnos =AlumnoForm.this.alumnoCursoRepository.countByCurso(
					AlumnoForm.this.getIdCursoActual());
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (AlumnoForm.this.alumnoCurso == null) {
						// An empty course falls back to course selection and tells the user there
						// are no students.
						AlumnoForm.this.setEstado(Estado.CLAVE);
						AplOptionPane.showDialog(
							AlumnoForm.this.getContentPane(),
							Misc.getBundle("Alumnos.msg.noExisten"),
							Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE
						);
					} else {
						AlumnoForm.this.setEstado(Estado.CONSULTA);
						AlumnoForm.this.mostrarDatos();
						AlumnoForm.this.posicionAlumno = 1;
					}
					AlumnoForm.this.ajustarControles();
				}
			}
		}.queue(this.getContentPane());
	}

	protected void buscarSiguiente() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoSiguiente"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {

			@Override
			public Boolean construct() {
				if (AlumnoForm.this.alumnoCurso != null) {
					// Mirrors buscarAnterior: if no next enrolment is found, alumnoCurso becomes
					// null and the position is left as it was.
					AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findNextAlumnoCurso(
						AlumnoForm.this.alumnoCurso.getCourse().getId(), AlumnoForm.this.alumno).orElse(null);
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null && AlumnoForm.this.alumnoCurso != null) {
					AlumnoForm.this.mostrarDatos();
					AlumnoForm.this.posicionAlumno++;
				}
				AlumnoForm.this.ajustarControles();
			}
		}.queue(this);				
	}

	protected void buscarUltimo() {
		cargandoDatos(Misc.getBundle("Alumnos.cargandoUltimo"));
		// The current enrolment is dropped before the background load, so nothing refers to the
		// old record while the last one is fetched.
		this.alumnoCurso = null;
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {

			@Override
			public Boolean construct() {
				AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findUltimoAlumnoCurso(
						AlumnoForm.this.getIdCursoActual()).orElse(null);
				AlumnoForm.this.totalAlumnos = AlumnoForm.this.alumnoCursoRepository.countByCurso(
						AlumnoForm.this.getIdCursoActual());
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (AlumnoForm.this.alumnoCurso == null) {
						AlumnoForm.this.setEstado(Estado.CLAVE);
						AplOptionPane.showDialog(
								AlumnoForm.this.getContentPane(),
								Misc.getBundle("Alumnos.msg.noExisten"),
								Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE
						);
					} else {
						AlumnoForm.this.setEstado(Estado.CONSULTA);
						AlumnoForm.this.mostrarDatos();
						// The last enrolment's position is the course total. Example: 12
						// enrolments put it at 12 of 12.
						AlumnoForm.this.posicionAlumno = AlumnoForm.this.totalAlumnos;
					}
					AlumnoForm.this.ajustarControles();
				}
			}
		}.queue(this.getContentPane());
	}

	protected boolean comprobar() {
		// An empty identifier is filled from the DNI's number before the required-field checks.
		if (this.identificadorField.isEmpty()) {
			this.identificadorField.setNumber(ExamUtils.parseDniNumber(this.dniField.getText()));
		}
		if (this.nombreField.isEmpty()) {
			this.tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle(
							"msg.requerido",
							this.nombreField.getToolTipText()),
					Misc.getBundle(
							"msg.aviso"),
					JOptionPane.WARNING_MESSAGE
			);
			// The DNI field's client property records which field failed, so setFoco moves focus
			// there once the save attempt ends.
			this.dniField.putClientProperty("", this.nombreField);
			return false;
		}
		if (this.apellidosField.isEmpty()) {
			this.tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle(
							"msg.requerido",
							this.apellidosField.getToolTipText()),
					Misc.getBundle(
							"msg.aviso"),
					JOptionPane.WARNING_MESSAGE
			);
			this.dniField.putClientProperty("", this.apellidosField);
			return false;
		}
		// The e-mail is optional, but if it is present it must pass MiscBase.isEmail.
		if (!this.correoField.isEmpty()
				&& !MiscBase.isEmail(this.correoField.getText())) {
			this.tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle("msg.correo"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE
			);
			this.correoField.requestFocus();
			return false;
		}
		return true;
	}

	protected void crear() {
	}

	@Override
	protected AbstractAplForm.FormKeyHandler createKeyHandler() {
		return new AlumnoKeyHandler();
	}

	protected void editar() {
		// The state becomes EDICION before the reload, so the fields are enabled for the fresh
		// copy loaded in the background.
		this.setEstado(Estado.EDICION);
		cargandoDatos(Misc.getBundle("Alumnos.cargando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {

			@Override
			public Boolean construct() {
				// Edits start from a fresh read by course id and student id. If the record has
				// disappeared, the form goes back to course selection.
				AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findAlumnoByIdAndCursoId(
					AlumnoForm.this.alumnoCurso.getCourse().getId(),
					AlumnoForm.this.alumnoCurso.getStudent().getId()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (AlumnoForm.this.alumnoCurso == null) {
						AlumnoForm.this.setEstado(Estado.CLAVE);
					} else {
						AlumnoForm.this.mostrarDatos();
					}
				}
				AlumnoForm.this.ajustarControles();
			}
		}.queue(this.getContentPane());
	}

	protected void editarClave() {
		this.setEstado(Estado.EDICION_CLAVE);
		cargandoDatos(Misc.getBundle("Alumnos.cargando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave") {

			@Override
			public Boolean construct() {
				// Key edits reload by course id and the current DNI, so the DNI comparison in
				// guardar uses stored data.
				AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findAlumnoByIdAndDni(
					AlumnoForm.this.alumnoCurso.getCourse().getId(),
					AlumnoForm.this.alumnoCurso.getStudent().getDni()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null) {
					if (AlumnoForm.this.alumnoCurso == null) {
						AlumnoForm.this.setEstado(Estado.CLAVE);
					} else {
						AlumnoForm.this.mostrarDatos();
					}
				}
				AlumnoForm.this.ajustarControles();
			}
		}.queue(this.getContentPane());
	}

	protected String getDni() {
		return this.dniField.getText();
	}

	protected void guardar() {
		// Moving focus off the fields first makes any pending focus-lost handling of the field
		// being edited run before the checks.
		this.pnlGeneral.requestFocus();
		if (this.dniField.isEmpty()) {
			this.tabbedPane.setSelectedIndex(TAB_GENERAL);
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle(
							"msg.requerido",
							this.dniField.getToolTipText()),
					Misc.getBundle(
							"msg.aviso"),
					JOptionPane.WARNING_MESSAGE
			);
			this.dniField.requestFocus();
			return;
		}
		if (!this.validarDni()) {
			return;
		}
		if (this.getEstado() == Estado.EDICION_CLAVE) {
			// An unchanged DNI in a key edit ends the edit without saving. A changed DNI
			// recalculates the identifier from the new number.
			if (this.alumno.getDni().equals(this.dniField.getText())) {
				this.setEstado(Estado.CONSULTA);
				this.ajustarControles();
				return;
			} else {
				this.identificadorField.setNumber(
						ExamUtils.parseDniNumber(this.dniField.getText()));
			}
		}
		cargandoDatos(Misc.getBundle("Alumnos.guardando"));
		new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {

			Long idAlumno = null;

			@Override
			public Boolean construct() throws Exception {
				if (AlumnoForm.this.getEstado() == Estado.EDICION_CLAVE) {
					// Key edit: checks whether another student already holds the new identifier.
					boolean existe = AlumnoForm.this.alumnoRepository.existsByIdentificadorExcludingId(
						AlumnoForm.this.alumno.getId(), AlumnoForm.this.identificadorField.getNumber());
					// When the identifier is taken and the current student's name and surnames
					// still start with the form's own label texts, the enrolment is merged into
					// that student via mergeAlumno. This only happens when that student is not
					// already enrolled in the course. The first grade row's id is passed, or null
					// when the table is empty.
					if (existe
							&& AlumnoForm.this.alumno.getName().startsWith(
									Misc.getBundle("lblNombre.text"))
							&& AlumnoForm.this.alumno.getSurnames().startsWith(
									Misc.getBundle("lblApellidos.text"))) {
						this.idAlumno = AlumnoForm.this.alumno.getId();
						if (!AlumnoForm.this.alumnoCursoRepository.existsAlumnoInCurso(this.idAlumno,
								AlumnoForm.this.alumnoCurso.getCourse().getId(), AlumnoForm.this.identificadorField.getNumber())) {
							StudentCourse guardado = AlumnoForm.this.alumnoCursoRepository.mergeAlumno(AlumnoForm.this.alumnoCurso,
								(AlumnoForm.this.tablaNotas.getRowCount() == 0 ? null : AlumnoForm.this.getAlumnoFila(0).getId()),
								AlumnoForm.this.identificadorField.getNumber());		
							AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findAlumnoByIdAndCursoId(guardado.getCourse().getId(), guardado.getStudent().getId()).orElse(null);		
							return true;
						}
					}
					// Any other clash with an existing identifier is refused with the duplicate
					// warning, and the form stays in its current state.
					if (existe) {
						ask(
							new AplOptionPane(
								AlumnoForm.this.getContentPane(),
								Misc.getBundle(
										"Alumnos.msg.duplicado"),
								Misc.getBundle(
										"msg.aviso"),
								JOptionPane.WARNING_MESSAGE
							)
						);
						return false;
					}
				}
				if (AlumnoForm.this.getEstado() == Estado.ALTA) {
					// When adding a DNI that is already enrolled in this course, that enrolment is
					// simply shown instead of creating another one.
					AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository
						.findAlumnoByIdAndDni(AlumnoForm.this.getIdCursoActual(), AlumnoForm.this.dniField.getText())
							.orElse(null);
					if (AlumnoForm.this.alumnoCurso != null) {
						return true;
					}
				}
				// A failed check returns false, which keeps the edit open. comprobar has already
				// shown its warning.
				if (!AlumnoForm.this.comprobar()) {
					return false;
				}
				try {
					AlumnoForm.this.alumnoCurso = AlumnoForm.this.guardarAlumno();
					AlumnoForm.this.posicionAlumno =
						AlumnoForm.this.alumnoCurso == null ? 0 : AlumnoForm.this.alumnoCursoRepository.countPrecedingInCurso(AlumnoForm.this.alumnoCurso);
					AlumnoForm.this.totalAlumnos = AlumnoForm.this.alumnoCursoRepository.countByCurso(AlumnoForm.this.getIdCursoActual());
				} catch (final Exception e) {
					// After a failed save, the enrolment is re-read by DNI so the form holds
					// stored data again. A failure of that re-read is only logged.
					try {					
						AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findAlumnoByIdAndDni(AlumnoForm.this.alumnoCurso.getCourse().getId(), 
								AlumnoForm.this.alumnoCurso.getStudent().getDni()).orElse(null);				
						AlumnoForm.this.alumno = AlumnoForm.this.alumnoCurso == null ? null : AlumnoForm.this.alumnoCurso.getStudent();
					} catch (final Exception e1) {
						AplLogger.LOG.error(e1.getLocalizedMessage(), e1);
					}
					if (e instanceof DataIntegrityViolationException) {
						// The lowercased cause message is searched for four markers. Each marker
						// selects a warning and the field to focus, and a recognised clash returns
						// false instead of failing the job.
						final String mensaje = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
						String mensajeError = null;
						if (mensaje.contains("alu_unq_dni")) {
							mensajeError = Misc.getBundle("Alumnos.errorDni");
							AlumnoForm.this.dniField.putClientProperty("", AlumnoForm.this.dniField);
						} else if (mensaje.contains("alu_unq_identificador")) {
							mensajeError = Misc.getBundle("Alumnos.msg.duplicado");
							AlumnoForm.this.dniField.putClientProperty("", AlumnoForm.this.identificadorField);
						} else if (mensaje.contains("alu_unq_niu")) {
							mensajeError = Misc.getBundle("Alumnos.errorNiu");
							AlumnoForm.this.dniField.putClientProperty("", AlumnoForm.this.niuField);
						} else if (mensaje.contains("alu_unq_correo")) {
							mensajeError = Misc.getBundle("Alumnos.errorCorreo");
							AlumnoForm.this.dniField.putClientProperty("", AlumnoForm.this.correoField);
						}
						if (mensajeError != null) {
							AplOptionPane.showDialog(
								AlumnoForm.this.getContentPane(),
								mensajeError,
								Misc.getBundle("msg.aviso"),
								JOptionPane.WARNING_MESSAGE
							);
							return false;
						}
					}
					// Unrecognised failures are rethrown and left to the worker's own error
					// handling.
					throw e;
				}
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null && data) {
					AlumnoForm.this.alumno = AlumnoForm.this.alumnoCurso.getStudent();
					AlumnoForm.this.mostrarDatos();
				}
				// Result mapping: null goes back to CLAVE, true to CONSULTA, and false keeps the
				// current state so the user can correct the data.
				AlumnoForm.this.setEstado(
						data == null ? Estado.CLAVE
								: data != null && data ? Estado.CONSULTA
										: AlumnoForm.this.getEstado()
				);
				AlumnoForm.this.ajustarControles();
			}
		}.queue(this.getContentPane());
	}

	@Override
	protected void limpiarForm() {
		// The three combo selections are captured before the base reset and put back afterwards.
		// actualizandoCombos stops the listener from reloading subjects and courses during the
		// restore.
		CenterRef seleccionadoCentro = (CenterRef) this.centroCombo.getSelectedItem();
		SubjectRef seleccionadaAsignatura = (SubjectRef) this.asignaturaCombo.getSelectedItem();
		CourseOption seleccionadoCurso = (CourseOption) this.cursoCombo.getSelectedItem();
		super.limpiarForm();
		this.dniField.putClientProperty("", null);
		this.alumno = null;
		this.alumnoCurso = null;
		this.posicionAlumno = 0;
		this.totalAlumnos = 0;
		this.pendingCurso = null;
		this.tableModel.removeAll();
		this.actualizandoCombos = true;
		this.centroCombo.setSelectedItem(seleccionadoCentro);
		this.asignaturaCombo.setSelectedItem(seleccionadaAsignatura);
		this.cursoCombo.setSelectedItem(seleccionadoCurso);
		this.actualizandoCombos = false;
	}

	protected void listado() {
		TCap.resolveBean("listadoAlumnos", StudentListReport.class, TCap.getInstance(),
				this.centroCombo.getSelectedItem(),
				this.asignaturaCombo.getSelectedItem(),
				this.cursoCombo.getSelectedItem());
		this.setFoco();
	}

	protected void mostrarDatos() {
		// Requires a loaded enrolment. The displayed student always comes from it, replacing
		// whatever alumno held.
		this.alumno = this.alumnoCurso.getStudent();
		this.mostrarAlumno(this.alumno);
		this.cargarNotas();
		this.observacionesArea.setText(this.alumnoCurso.getObservations());
	}

	protected void nuevo() {
		// Clears the record and asks for ALTA. If the course limit refuses ALTA, ajustarControles
		// reflects the state that remains.
		this.limpiarForm();
		this.setEstado(Estado.ALTA);
		this.ajustarControles();
		this.tabbedPane.setSelectedIndex(TAB_GENERAL);
	}

	protected void refrescar() {
		cargandoDatos(Misc.getBundle("Alumnos.refrescando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {

			@Override
			public Boolean construct() {
				// Re-reads the shown enrolment by course id and DNI. If it no longer exists, the
				// old data stays on screen.
				AlumnoForm.this.alumnoCurso = AlumnoForm.this.alumnoCursoRepository.findAlumnoByIdAndDni(
					AlumnoForm.this.alumnoCurso.getCourse().getId(),
					AlumnoForm.this.alumnoCurso.getStudent().getDni()).orElse(null);
				return true;
			}

			@Override
			public void finished(final Boolean data) {
				if (data != null && AlumnoForm.this.alumnoCurso != null) {
					AlumnoForm.this.mostrarDatos();
				}
				AlumnoForm.this.ajustarControles();
			}
		}.queue(this.getContentPane());
	}

	protected void seleccionarCombos(final StudentCourse alumnoCurso) {
		// Sets only the first combo that differs. The rest follow through the pending values and
		// the reload chain. Example: a different centre triggers cargarAsignaturas, which picks
		// pendingAsignatura and calls cargarCursos, which picks pendingCurso.
		final CenterRef centro = new CenterRef(alumnoCurso.getCourse().getSubject().getCentro());
		this.pendingAsignatura = new SubjectRef(alumnoCurso.getCourse().getSubject());
		this.pendingCurso = new CourseOption(alumnoCurso.getCourse());

		if (this.centroCombo.getSelectedItem() == null
				|| !this.centroCombo.getSelectedItem().equals(centro)) {
			this.centroCombo.setSelectedItem(centro);
		} else if (this.asignaturaCombo.getSelectedItem() == null
				|| !this.asignaturaCombo.getSelectedItem().equals(this.pendingAsignatura)) {
			// Same centre but another subject: the listener reloads the courses, which then pick
			// pendingCurso.
			this.asignaturaCombo.setSelectedItem(this.pendingAsignatura);
		} else if (this.cursoCombo.getSelectedItem() == null
				|| !this.cursoCombo.getSelectedItem().equals(this.pendingCurso)) {
			this.cursoCombo.setSelectedItem(this.pendingCurso);
			// When only the course differs, or nothing differs, no reload follows, so both pending
			// values are cleared here.
			this.pendingAsignatura = null;
			this.pendingCurso = null;
		} else {
			this.pendingAsignatura = null;
			this.pendingCurso = null;
		}
	}

	protected void setDni(final String dni) {
		this.dniField.setText(dni);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
		// Returns no violations for any component. This form's checks are in comprobar and
		// validarDni.
		return null;
	}

	private void mostrarMeritos() {
		// The merit listing needs a merit setup for the course and at least one student score.
		// Each missing piece shows its own message and stops.
		Merit merito = this.meritoRepository.findMeritByCourseId(this.getIdCursoActual()).orElse(null);
		if (merito == null) {
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle("Alumnos.msg.noMeritos"),
					Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE
			);
			this.setFoco();
			return;
		}
		if (this.meritoRepository.countMeritoAlumnos(merito.getCourse().getId()) == 0) {
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle("Alumnos.msg.noPuntuaciones"),
					Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE
			);
			this.setFoco();
			return;
		}
		((StudentMeritListReport) TCap.resolveBean("listadoMeritosAlumnos", StudentMeritListReport.class,
				TCap.getInstance(), merito, this.getIdCursoActual()))
			.setVisible(true);					
		this.setFoco();
	}

	private void editarMeritos() {
		// Merit editing needs at least one enrolment in the course and a merit setup. The dialog
		// also receives the shown enrolment, which is null in course selection.
		if (this.alumnoCursoRepository.findDtosByCurso(this.getIdCursoActual()).isEmpty()) {
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle("Alumnos.msg.noExisten"),
					Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
			this.setFoco();
			return;
		}

		Merit merito = this.meritoRepository.findMeritByCourseId(this.getIdCursoActual()).orElse(null);
		if (merito == null) {
			AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle("Alumnos.msg.noMeritos"),
					Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
			this.setFoco();
			return;
		}

		TCap.resolveBean("meritosAlumnos", StudentMeritsDialog.class,
				TCap.getInstance(), this.centroCombo.getSelectedItem(),
				this.asignaturaCombo.getSelectedItem(),
				this.cursoCombo.getSelectedItem(), merito, this.alumnoCurso);
	}

	private void cargarAsignaturas() {
		// The old subjects are removed before the load, so an outdated list is never shown while
		// the query runs.
		this.asignaturaCombo.removeAllItems();
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

			@Override
			protected List<SubjectRef> construct() throws Exception {
				return AlumnoForm.this.asignaturaRepository.findItemsByCentro(((CenterRef) AlumnoForm.this.centroCombo.getSelectedItem()).getId());
			}

			@Override
			protected void finished(final List<SubjectRef> lista) {
				// An empty result clears the subject and course selection and disables navigation
				// through limpiarAsignaturas.
				if (lista == null || lista.size() == 0) {
					AlumnoForm.this.limpiarAsignaturas();
					return;
				}
				AlumnoForm.this.actualizandoCombos = true;
				for (final SubjectRef asignatura : lista) {
					AlumnoForm.this.asignaturaCombo.addItem(asignatura);
				}
				// Selection priority: the pending subject from seleccionarCombos, then the saved
				// one on first load, then the first item.
				if (AlumnoForm.this.pendingAsignatura != null) {
					AlumnoForm.this.asignaturaCombo.setSelectedItem(AlumnoForm.this.pendingAsignatura);
					AlumnoForm.this.pendingAsignatura = null;
				} else if (AlumnoForm.this.primeraCarga) {
					ExamUtils.selectClientItem(AlumnoForm.this.asignaturaCombo);
				} else {
					AlumnoForm.this.asignaturaCombo.setSelectedIndex(0);
				}
				AlumnoForm.this.actualizandoCombos = false;
				// The listener is suppressed during the fill, so the course reload has to be
				// started here directly.
				AlumnoForm.this.cargarCursos();
			}
		}.queue(this.getContentPane());
	}

	private void cargarCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

			@Override
			public List<CenterRef> construct() {
				// A valid user sees centres of every group, because null is passed. Otherwise the
				// list is limited to the configured group's id.
				return AlumnoForm.this.centroRepository.findItemsByGrupo(ExamConfig
					.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
			}

			@Override
			public void finished(final List<CenterRef> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(
							AlumnoForm.this.getContentPane(),
							Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE
					);
					AlumnoForm.this.centroCombo.setSelectedIndex(-1);
				} else {
					AlumnoForm.this.actualizandoCombos = true;
					for (final CenterRef centro : lista) {
						AlumnoForm.this.centroCombo.addItem(centro);
					}
					ExamUtils.selectClientItem(AlumnoForm.this.centroCombo);
					AlumnoForm.this.actualizandoCombos = false;
					// Refreshes the controls once centres exist, then starts the subject and
					// course loads that depend on the selected centre.
					AlumnoForm.this.ajustarControles();
					AlumnoForm.this.cargarAsignaturas();
				}
			}
		}.queue(this.getContentPane());
	}

	private void cargarCursos() {
		this.cursoCombo.removeAllItems();
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

			@Override
			protected List<CourseOption> construct() throws Exception {
				// Reads the selected subject from the combo. This runs only after
				// cargarAsignaturas or the listener has left a subject selected.
				return AlumnoForm.this.cursoRepository.findCursoItemsByAsignatura(((SubjectRef) AlumnoForm.this.asignaturaCombo.getSelectedItem()).getId());
			}

			@Override
			protected void finished(final List<CourseOption> lista) {
				// The course combo has no item listener, so selecting here starts no further
				// reload.
				for (final CourseOption curso : lista) {
					AlumnoForm.this.cursoCombo.addItem(curso);
				}
				if (AlumnoForm.this.cursoCombo.getItemCount() > 0) {
					if (AlumnoForm.this.pendingCurso != null) {
						AlumnoForm.this.cursoCombo.setSelectedItem(AlumnoForm.this.pendingCurso);
						AlumnoForm.this.pendingCurso = null;
					} else {
						// The navigation and new buttons are enabled directly, because the
						// state-based rules in ajustarControles are not re-run after this
						// asynchronous fill.
						AlumnoForm.this.btnPrimero.setEnabled(true);
						AlumnoForm.this.btnUltimo.setEnabled(true);
						AlumnoForm.this.btnNuevo.setEnabled(true);
						if (AlumnoForm.this.primeraCarga) {
							ExamUtils.selectClientItem(AlumnoForm.this.cursoCombo);
							AlumnoForm.this.primeraCarga = false;
						} else {
							AlumnoForm.this.cursoCombo.setSelectedIndex(0);
						}
					}
				}
			}

		}.queue(this.getContentPane());
	}

	private void restaurarSeleccion() {
		// Stores the ids saved in ExamConfig on each combo under seleccionarId.
		// ExamUtils.selectClientItem is called on these combos during the first load.
		this.centroCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
		this.asignaturaCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
		this.cursoCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
	}

	private Long getIdCursoActual() {
		// Example: while seleccionarCombos has a pending course with id 7, this returns 7 even if
		// the combo still shows another course. It returns null when neither is set.
		return this.pendingCurso != null ? this.pendingCurso.getId() : (this.cursoCombo.getSelectedItem() == null ? null : ((CourseOption) this.cursoCombo.getSelectedItem()).getId());
	}

	private String getNombreCompleto() {
		return this.nombreField.getText() + " " + this.apellidosField.getText();
	}

	private void guardarSeleccion() {
		// The selection is only written back when no exam id is set in ExamConfig. An index of -1
		// stores null for that level.
		if (ExamConfig.getInstance().getExamId() == null) {
			ExamConfig.getInstance().setCenterId(this.centroCombo.getSelectedIndex() == -1 ? null : ((CenterRef) this.centroCombo.getSelectedItem()).getId());
			ExamConfig.getInstance().setSubjectId(this.asignaturaCombo.getSelectedIndex() == -1 ? null : ((SubjectRef) this.asignaturaCombo.getSelectedItem()).getId());
			ExamConfig.getInstance().setCourseId(this.cursoCombo.getSelectedIndex() == -1 ? null : ((CourseOption) this.cursoCombo.getSelectedItem()).getId());
		}
	}

	private void crearControles() {
		this.getLabel("lblCentro", "lblCentro.text");
		this.centroCombo = this.getComboBox("cmbCentro", "cmbCentro.toolTipText");
		// Only the centre and subject combos get the listener. Course changes need no reload.
		this.centroCombo.addItemListener(this.comboListener);
		// The prototype value fixes the combo width from the length of the given text instead of
		// measuring every item.
		this.centroCombo
				.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		this.getLabel("lblAsignatura", "lblAsignatura.text");
		this.asignaturaCombo = this.getComboBox("cmbAsignatura",
				"cmbAsignatura.toolTipText");
		this.asignaturaCombo.addItemListener(this.comboListener);
		this.asignaturaCombo
				.setPrototypeDisplayValue(new SubjectRef(
						"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		this.getLabel("lblCurso", "lblCurso.text");
		this.cursoCombo = this.getComboBox("cmbCurso", "cmbCurso.toolTipText");
		this.cursoCombo.setPrototypeDisplayValue(new CourseOption(
				"XXXXXXXXXXXXXXX"));
		this.tabbedPane = this.getTabbedPane("tabbedPane");
		this.tabbedPane.addChangeListener(new TabChangeListener());
		this.tabbedPane.addFocusListener(new FormFocusGainedHandler());
		this.iniciarTab(this.tabbedPane, TAB_GENERAL, "pnlGeneral");
		this.getLabel("lblDni", "lblDni.text");
		this.dniField = this.getTextField("texDni", Student.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");
		// Leaving the DNI field while adding starts the lookup in DniFocusLostHandler.
		this.dniField.addFocusListener(new DniFocusLostHandler());
		this.getLabel("lblIdentificador", "lblIdentificador.text");
		this.identificadorField = this.getTextField("texIdentificador", Student.class, "identificador",
				AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");
		this.getLabel("lblNombre", "lblNombre.text");
		this.nombreField = this.getTextField("texNombre", Student.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");
		this.getLabel("lblApellidos", "lblApellidos.text");
		this.apellidosField = this.getTextField("texApellidos", Student.class, "apellidos", AbstractAplField.DocumentType.TEXT,
				"texApellidos.toolTipText");
		this.getLabel("lblMovil");
		this.movilField = this.getTextField("texMovil", Student.class, "movil", AbstractAplField.DocumentType.TEXT);
		this.niuLabel = this.getLabel("lblNiu", "lblNiu.text");
		this.niuField = this.getTextField("texNiu", Student.class, "niu", AbstractAplField.DocumentType.TEXT, "texNiu.toolTipText");
		this.correoCheckBox = this.getCheckBox("chkCorreo");
		this.getLabel("lblCorreo", "lblCorreo.text");
		this.correoField = this.getTextField("texCorreo", Student.class, "correo", AbstractAplField.DocumentType.TEXT, "texCorreo.toolTipText", false);
		// The number passed to getText is the same action code AlumnoKeyHandler matches to click
		// this button.
		this.correoButton = this.getButton("btnCorreo", "btnCorreo.toolTipText", "correoAlumno18", AbstractKeyHandler.getText(19));
		this.getLabel("lblObservaciones", "lblObservaciones.text");
		this.observacionesArea = this.getTextArea("texObservaciones", StudentCourse.class, "observaciones", "texObservaciones.toolTipText");
		this.fotoField = this.getImageField("imgFoto");
		this.fotoField.setChooseTitle(Misc.getBundle("Alumnos.imgFoto.dialogTitle"));
		this.fotoHandler = new ImageKeyHandler(this.fotoField);
		this.imagenButton = this.getButton("btnImagen", null, "imagen18", AbstractKeyHandler.getText(29));
		this.iniciarTab(this.tabbedPane, TAB_NOTAS, "pnlNotas");
		this.tablaNotas = this.getTable("tblNotas");
		this.importarButton = this.getButton("btnImportar", "ImportarExportarAlumnos.btnImportar.toolTipText", "importar22",
				AbstractKeyHandler.getText(27));
		this.exportarButton = this.getButton("btnExportar", "ImportarExportarAlumnos.btnExportar.toolTipText", "exportar22",
				AbstractKeyHandler.getText(28));
		this.meritosButton = this.getButton("btnMeritos", null, "meritos22", AbstractKeyHandler.getText(87));
		// The two merit buttons are only shown to a valid user.
		this.meritosButton.setVisible(ExamConfig.getInstance().isValidUser());
		this.listadoMeritosButton = this.getButton("btnListadoMeritos", null, "listadoMeritos22", AbstractKeyHandler.getText(88));
		this.listadoMeritosButton.setVisible(ExamConfig.getInstance().isValidUser());
		this.moverButton = this.getButton("btnMoverAlumnos", null, "mover22", AbstractKeyHandler.getText(85));
		this.enviarCorreosButton = this.getButton("btnEnviarCorreos", "btnCorreo.toolTipText", "correo22",
				AbstractKeyHandler.getText(41));
		this.borrarButton = this.getButton("btnBorrarAlumnos", "BorrarAlumnos.btnBorrarAlumnos.toolTipText", "borrarTodo22",
				AbstractKeyHandler.getText(34));
		this.cellRendererLabel = new JLabel(MiscComponent.getIcon("ver18.png"));
		this.cellRendererLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.cellRendererLabel.setOpaque(true);
		this.editorButton = new JButton(MiscComponent.getIcon("ver18.png"));
		this.editorButton.setContentAreaFilled(false);
		this.editorButton.setFocusPainted(false);
		// When TCap reports an edition, the NIU label and field are hidden.
		if (TCap.getInstance().getEdition() != null) {
			this.niuLabel.setVisible(false);
			this.niuField.setVisible(false);
		}
	}

	private void configurarTabla() {
		// Column 8 holds the ExamGrade itself, so a row can be mapped back to its grade by
		// getAlumnoFila.
		this.tableModel = new AlumnoTableModel(
				new ColumnConfig(Misc.getBundle("lblFecha.text"), Date.class),
				new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
				new ColumnConfig(Misc.getBundle("Alumnos.codigoBarras"), String.class),
				new ColumnConfig(Misc.getBundle("aciertos"), Correction.class, "aciertos"),
				new ColumnConfig(Misc.getBundle("fallos"), Correction.class, "fallos"),
				new ColumnConfig(Misc.getBundle("blancos"), Correction.class, "blancos"),
				new ColumnConfig(Misc.getBundle("lblNota.text"), Grade.class, "nota"),
				new ColumnConfig(Misc.getBundle("hojaRespuestas")),
				new ColumnConfig("", ExamGrade.class));
		// Column widths depend on the edition. Without one, columns 2 and 8 get width 0. With one,
		// column 2 gets 18 and column 7 gets 18 instead of 15.
		MiscComponent.initTable(
			this.tableModel,
			this.tablaNotas,
			new DecimalCellRenderer(),
			TCap.getInstance().getEdition() == null
				? new int[] {12, 75, 0, 10, 10, 10, 10, 15, 0}
				: new int[] {12, 75, 18, 10, 10, 10, 10, 18, 0}
		);
		// Column 7 shows the shared icon label and edits through a button, so a click there opens
		// that row's result file.
		this.tablaNotas.getColumnModel().getColumn(INDICE_7).setCellRenderer(new StripedCellRenderer());
		this.tablaNotas.setColumnEditor(INDICE_7, new ButtonCellEditor(this.tablaNotas.getColumnConfig(INDICE_7)));
		this.tablaNotas.setRowHeight(26);
	}

	@PostConstruct
	private void cargarDatosIniciales() {
		// Runs after injection, because cargarCentros needs the repositories that are still null
		// in the constructor.
		this.cargarCentros();
	}

	private boolean esBotonAccion(final Object aux) {
		// These three buttons act on the whole selected course and are blocked together in
		// evaluation mode.
		return aux == this.moverButton || aux == this.enviarCorreosButton
				|| aux == this.borrarButton;
	}

	private void limpiarAsignaturas() {
		// Example: a centre with no subjects leaves the subject unselected, the course list empty,
		// navigation disabled, and a message naming the centre's code.
		this.asignaturaCombo.setSelectedIndex(-1);
		this.cursoCombo.removeAllItems();
		this.btnPrimero.setEnabled(false);
		this.btnUltimo.setEnabled(false);
		this.btnNuevo.setEnabled(false);
		AplOptionPane.showDialog(
				this.getContentPane(),
				Misc.getBundle(
						"msg.noExistenAsignaturas",
						((CenterRef) this.centroCombo.getSelectedItem()).getCode()),
				Misc.getBundle(
						"msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE
		);
	}

	private void mostrarAlumno(final Student alumno) {
		this.dniField.setText(alumno.getDni());
		this.identificadorField.setNumber(alumno.getIdentifier());
		this.niuField.setText(alumno.getNiu());
		this.nombreField.setText(alumno.getName());
		this.apellidosField.setText(alumno.getSurnames());
		this.correoField.setText(alumno.getEmail());
		this.movilField.setText(alumno.getMobile());
		this.correoCheckBox.setSelected(alumno.isSendEmail());
		// A student without a photo gets DefaultImage.noImage in both the shown and the original
		// slot.
		this.fotoField.setImageIcon(
			alumno.getPhoto() == null ? DefaultImage.noImage : alumno.getPhoto().getImagenIcon(),
			alumno.getPhoto() == null ? DefaultImage.noImage : alumno.getPhoto().getOriginalIcon());
	}

	private void cargarNotas() {
		this.tableModel.removeAll();
		// Every call empties the table first, then adds one row per grade of the shown enrolment.
		final List<ExamGrade> list = this.alumnoCursoRepository.findNotasByAlumnoCurso(this.alumnoCurso.getId());
		final Object[] fila = new Object[this.tableModel.getColumnCount()];
		for (final ExamGrade nota : list) {
			fila[INDICE_0] = ExamUtils.formatDateTime(
					nota.getFechaExamen());
			fila[INDICE_1] = nota.getDescripcionExamen();
			fila[INDICE_2] = nota.getCodigoBarras();
			fila[INDICE_3] = nota.getAciertosCorreccion();
			fila[INDICE_4] = nota.getFallosCorreccion();
			fila[INDICE_5] = nota.getBlancosCorreccion();
			fila[INDICE_6] = nota.getNota();
			// Columns 0 to 6 get the formatted date, description, barcode, the three correction
			// counts and the grade. Column 7 gets the shared icon label and column 8 the grade
			// object.
			fila[INDICE_7] = this.cellRendererLabel;
			fila[INDICE_8] = nota;
			this.tableModel.addRow(fila);
		}
	}

	private boolean validarDni() {
		// The DNI is upper-cased with the configured locale, even when validation is switched off.
		this.dniField.setText(this.dniField.getText().toUpperCase(
				ExamConfig.getInstance().getLocale()));
		if (ExamConfig.getInstance().isValidarDni()) {
			String texto = this.dniField.getText();
			// An 8-character entry is completed with the letter from MiscBase.getDniLetter.
			// Example: 8 digits become 9 characters before nifValidation runs, and the completed
			// text is written back only if it validates.
			if (texto.length() == 8) {
				texto += String.valueOf(MiscBase.getDniLetter(this.dniField
						.getText()));
			}
			final boolean nifValidation = Misc.nifValidation(texto);
			if (nifValidation) {
				this.dniField.setText(texto);
			} else {
				AplOptionPane.showDialog(
					this.getContentPane(),
					Misc.getBundle("msg.dni"),
					Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE
				);
				this.dniField.requestFocus();
			}
			return nifValidation;
		} else {
			return true;
		}
	}

	private ExamGrade getAlumnoFila(final int fila) {
		// Reads the ExamGrade stored in column 8 of the given model row.
		return (ExamGrade)this.tableModel.getValueAt(fila, INDICE_8);
	}

	@Override
	protected void buscarCodigo(final StudentCourse o) {
		this.cargarPorCodigo(o);
	}

	@Override
	protected StudentCourse actualizar() throws Exception {	
		return this.guardarAlumno();
	}

	private class AlumnoKeyHandler extends AbstractAplForm.FormKeyHandler {

		private AlumnoKeyHandler() {
			super(AlumnoForm.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Keys go first to the application-wide handler, then to the base form handler, before
			// the form-specific mapping below.
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			// Inside the grades table while adding or editing, only actions 43 and 44 move to the
			// general tab. 43 goes to the first editable field and 44 to the observations. Any
			// other key is consumed.
			if ((AlumnoForm.this.getEstado() == Estado.EDICION || AlumnoForm.this.getEstado() == Estado.ALTA)
					&& e.getComponent() == AlumnoForm.this.tablaNotas) {
				// Inside the grades table only the actions 43 and 44 leave the table; 43 goes to the first field
				if (this.getAction(e.getModifiersEx(), e.getKeyCode()) == 43
						|| this.getAction(e.getModifiersEx(), e.getKeyCode()) == 44) {
					AlumnoForm.this.tabbedPane.setSelectedIndex(TAB_GENERAL);
					if (this.getAction(e.getModifiersEx(), e.getKeyCode()) == 43) {
						if (AlumnoForm.this.getEstado() == Estado.ALTA) {
							AlumnoForm.this.dniField.requestFocus();
						} else if (AlumnoForm.this.identificadorField.isEnabled()) {
							AlumnoForm.this.identificadorField.requestFocus();
						} else {
							AlumnoForm.this.nombreField.requestFocus();
						}
					} else {
						AlumnoForm.this.observacionesArea.requestFocus();
					}
				} else {
					e.consume();
				}
			}
			// Each action code clicks the button whose key text used the same code in
			// crearControles.
			switch (this.getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 19:
				AlumnoForm.this.correoButton.doClick();
				break;
			case 29:
				AlumnoForm.this.imagenButton.doClick();
				break;
			case 27:
				AlumnoForm.this.importarButton.doClick();
				break;
			case 28:
				AlumnoForm.this.exportarButton.doClick();
				break;
			case 87:
				AlumnoForm.this.meritosButton.doClick();
				break;
			case 88:
				AlumnoForm.this.listadoMeritosButton.doClick();
				break;
			case 85:
				AlumnoForm.this.moverButton.doClick();
				break;
			case 41:
				AlumnoForm.this.enviarCorreosButton.doClick();
				break;
			case 34:
				AlumnoForm.this.borrarButton.doClick();
				break;
			// -1 returns without consuming the event.
			case -1:
				return;
			default:
				// Codes not listed here go to the photo field's key handler and return without
				// consuming the event here.
				AlumnoForm.this.fotoHandler.keyPressed(e);
				return;
			}
			e.consume();
		}

		@Override
		public void keyReleased(final KeyEvent e) {
			// Re-checks the address after each key in the e-mail field, so the mail button is
			// enabled as soon as the text is a valid address.
			if (e.getComponent() == AlumnoForm.this.correoField) {
				AlumnoForm.this.correoButton
						.setEnabled(MiscBase.isEmail(AlumnoForm.this.correoField
								.getText()));
			}
		}

	}

	private class ComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Reacts only to selections, not deselections, and not while actualizandoCombos is set
			// by code that fills or restores the combos.
			if (e.getStateChange() == ItemEvent.SELECTED
					&& !AlumnoForm.this.actualizandoCombos) {
				final Object source = e.getSource();
				if (source == AlumnoForm.this.centroCombo) {
					AlumnoForm.this.cargarAsignaturas();
				} else if (source == AlumnoForm.this.asignaturaCombo) {
					AlumnoForm.this.cargarCursos();
				}
			}
		}

	}

	private class StripedCellRenderer extends SubtleBackgroundCellRenderer {

		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table,
				final Object value, final boolean isSelected, final boolean hasFocus,
				final int row, final int column) {
					
			// Selected rows use SELECTED. Other rows alternate: even rows use BASE and odd rows
			// ExamUtils.LIGHT_GRAY.
			if (isSelected) {
				AlumnoForm.this.cellRendererLabel.setBackground(SELECTED);
			} else if (row % 2 == 0) {
				AlumnoForm.this.cellRendererLabel.setBackground(BASE);
			} else {
				AlumnoForm.this.cellRendererLabel.setBackground(ExamUtils.LIGHT_GRAY);
			}
			return AlumnoForm.this.cellRendererLabel;
		}
	}

	private class ButtonCellEditor extends AplTableCellEditor {

		private static final long serialVersionUID = 9055848367220422969L;

		public ButtonCellEditor(final ColumnConfig column) {
			super(column);
		}

		@Override
		protected void setEditor(final ColumnConfig config) {
			// Swaps the base editor's delegate for the button delegate, so editing column 7 means
			// pressing the shared editor button.
			this.delegate = new ButtonEditorDelegate(this);
		}

	}

	private class FormFocusGainedHandler extends FocusAdapter {

		@Override
		public void focusGained(final FocusEvent e) {
			// Runs when the tab pane itself gets focus. In CLAVE, arriving from the course combo
			// sends focus on to the centre combo, and arriving from the centre combo sends it back
			// to the course combo.
			if (AlumnoForm.this.getEstado() == Estado.CLAVE) {
				final java.awt.Component oppositeComponent = e.getOppositeComponent();
				if (oppositeComponent == AlumnoForm.this.cursoCombo) {
					AlumnoForm.this.centroCombo.requestFocus();
				} else if (oppositeComponent == AlumnoForm.this.centroCombo) {
					AlumnoForm.this.cursoCombo.requestFocus();
				}
			} else if (AlumnoForm.this.getEstado() == Estado.ALTA
						|| AlumnoForm.this.getEstado() == Estado.EDICION) {
				final java.awt.Component oppositeComponent = e.getOppositeComponent();
				// While adding or editing, arriving from the general tab's first or last fields
				// flips to the grades tab. Arriving from the table flips back to general, and
				// moving backward lands on the observations.
				if (oppositeComponent == AlumnoForm.this.observacionesArea
						|| oppositeComponent == AlumnoForm.this.dniField
						|| (oppositeComponent == AlumnoForm.this.nombreField && !AlumnoForm.this.identificadorField.isEnabled())
						|| oppositeComponent == AlumnoForm.this.identificadorField) {
					AlumnoForm.this.tabbedPane.setSelectedIndex(TAB_NOTAS);
				} else if (oppositeComponent == AlumnoForm.this.tablaNotas) {
					AlumnoForm.this.tabbedPane.setSelectedIndex(TAB_GENERAL);
					if (!Misc.isTraversalForward(e)) {
						AlumnoForm.this.observacionesArea.requestFocus();
					}
				}
			}
		}

	}

	private class DniFocusLostHandler extends FocusAdapter {

		@Override
		public void focusLost(final FocusEvent e) {
			// Only adding and key editing react when the DNI loses focus. An empty DNI clears the
			// identifier in both states.
			if (AlumnoForm.this.getEstado() == Estado.ALTA
					|| AlumnoForm.this.getEstado() == Estado.EDICION_CLAVE) {
				if (AlumnoForm.this.dniField.isEmpty()) {
					AlumnoForm.this.identificadorField.setText(null);
				} else if (AlumnoForm.this.getEstado() == Estado.ALTA) {
					// The lookup starts only when focus moves to an ordinary component: not null,
					// not save, not exit, not the general panel, and not a control whose
					// grandparent is a JOptionPane.
					if (e.getOppositeComponent() != null
							&& e.getOppositeComponent() != AlumnoForm.this.btnGuardar
							&& e.getOppositeComponent() != AlumnoForm.this.btnSalir
							&& e.getOppositeComponent() != AlumnoForm.this.pnlGeneral
							&& !AlumnoForm.this.dniField.isEmpty()
							&& !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane)) {
						if (e.getOppositeComponent() instanceof JComponent) {
							// Records where focus was going, so setFoco can return it there once
							// the lookup finishes.
							AlumnoForm.this.dniField.putClientProperty("", e.getOppositeComponent());
							AlumnoForm.this.buscarCodigo();
						}
					}
				}
			}
		}

	}

	private class TabChangeListener implements ChangeListener {

		@Override
		public void stateChanged(final ChangeEvent e) {
			// Switching tabs places focus again by the same rules as every state change.
			AlumnoForm.this.setFoco();
		}

	}

	private class ButtonEditorDelegate extends AbstractEditorDelegate<Void, JButton> {

		private static final long serialVersionUID = -4285464787999811767L;

		public ButtonEditorDelegate(final AplTableCellEditor editor) {
			super(editor, AlumnoForm.this.editorButton);
			this.getComponent().addActionListener(this);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			new AbstractAplSwingWorker<File, Void>(AlumnoForm.this.CLASE + ".ButtonDelegateActionPerformed") {

				// The selected row is captured when the worker is created, on the event thread,
				// and both grade reads in construct use it.
				int fila = AlumnoForm.this.tablaNotas.getSelectedRow();

				@Override
				public File construct() throws Exception {
					final ExamGrade nota = AlumnoForm.this.getAlumnoFila(this.fila);
					// Builds the row's result file from the centre of the shown course, the
					// grade's exam id, the grade id, its value and model. The last argument is
					// true.
					return AlumnoForm.this.examenRepository.generarFicheroNota(AlumnoForm.this.alumnoCurso.getCourse().getSubject().getCentro().getId(),
						AlumnoForm.this.getAlumnoFila(this.fila).getIdExamen(), nota.getId(), nota.getNota(), nota.getModelo(), true);
				}

				@Override
				public void finished(final File data) {
					AlumnoForm.this.ajustarControles();
					if (data != null) {
						// The file opens in a viewer titled with the student's surnames and name.
						new HelpViewer(data, Misc.getBundle(
								"Notas.resultados", ExamUtils.replaceNamePlaceholders(AlumnoForm.this.alumno.getSurnames(),
										AlumnoForm.this.alumno.getName())));
					}
				}
			}.queue(AlumnoForm.this.getContentPane());
		}

		public Void valorNulo() {
			return null;
		}

		@Override
		public void setValue(final Object value) {
		}

		@Override
		public Void getCellEditorValue() {
			// The button column holds no value, so the editor always returns null and setValue
			// ignores what it receives.
			return this.valorNulo();
		}

	}

	private class AlumnoTableModel extends AplTableModel {

		private static final long serialVersionUID = -4721330108506135476L;

		public AlumnoTableModel(final ColumnConfig ... config) {
			super(config);
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// Only the file button column can be edited. Every other cell is read-only.
			if (column == INDICE_7) {
				return true;
			} else {
				return false;
			}
		}

	}

	private class DecimalCellRenderer extends SubtleBackgroundCellRenderer {

		@Override
		protected void setValue(final JComponent componente, final Object value) {
			// BigDecimal cells are right-aligned and formatted with the configured number of grade
			// decimals. Any other value uses the base renderer.
			if (value instanceof BigDecimal) {
				((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.RIGHT);
				((AplTableCellRenderer.InertLabel) componente).setText(MiscBase.formatNumber(ExamConfig.getInstance().getGradeDecimals().intValue(),
						(BigDecimal) value));
			} else {
				super.setValue(componente, value);
			}
		}

	}

}
