/*
 * Drives a dialog for generating a test exam or an essay-type exam. Choosing a centre reloads the
 * subjects, and choosing a subject reloads the courses, each in a background worker. The generate
 * button checks the fields and copies them into the bean of the current exam type. A worker then
 * finds the candidate questions and the chosen ones, and two modal TestGenerationDialog steps let
 * the user review and order them. A second worker creates the exam and opens it in
 * ExamConsultForm. The two type beans, the grading Formula and the selected ids are loaded in the
 * constructor and saved to their files when the exam is generated or the dialog is closed.
 */
package app.answersheet;

import app.alumnos.importacion.CorrectionCriteriaDialog;
import app.alumnos.importacion.ExamConsultForm;
import app.alumnos.importacion.QuestionDto;
import app.alumnos.importacion.TestGenerationDialog;
import app.bean.GenerateDevelopmentTestBean;
import app.bean.GenerateTestBean;
import app.bean.GradingCriteriaBean;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.enums.ExamSettings;
import app.enums.GradingCriteria;
import app.enums.ScoringMode;
import app.enums.TipoPregunta;
import app.exam.Course;
import app.exam.Exam;
import app.exam.Formula;
import app.exam.Topic;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generación de una prueba (botón "Prueba" de TCap). Se eligen el centro, la asignatura, el curso y el tipo de
 * prueba, los datos de la prueba y las opciones de selección de preguntas; las preguntas encontradas se revisan en
 * {@link TestGenerationDialog} y con ellas se crea la prueba, que se abre en {@link ExamConsultForm}. Desde aquí se
 * abren el {@link ExamHistoryDialog historial} y la {@link GenerateMatrixExamDialog generación desde matriz}, que
 * vuelven a este diálogo al salir.
 */
@Component
@Scope("prototype")
public class AppWindow extends AbstractAplDialog {

	private static final long serialVersionUID = -2618016893127502414L;

	/** Fichero de los parámetros de las pruebas de desarrollo */
	private static final String FICHERO_DESARROLLO = "GenerarPruebaDesarrollo";
	/** Fichero de los criterios de corrección (compartido con la generación desde matriz) */
	private static final String FICHERO_CRITERIOS = "CriteriosCorreccion";

	/**
	 * These repositories are field-injected by Spring after the constructor has run, so only code
	 * that runs from inicializarDatos onwards may use them.
	 */
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private ExamenRepository examenRepository;
	@Autowired
	private ExamenDesarrolloRepository examenDesarrolloRepository;

	private AplComboBox<CenterRef> comboCentro;
	private AplComboBox<SubjectRef> comboAsignatura;
	private AplComboBox<CourseOption> comboCurso;
	private AplComboBox<TipoPregunta> comboTipo;
	private AplTextField texPrueba;
	private AplDateField texFecha;
	private AplTextField texPreguntas;
	private AplTextField texRespuestas;
	private AplTextField texModelos;
	private JCheckBox chkSaltar;
	private AplDateField texFechaSaltar;
	private JCheckBox chkBarajarTemas;
	private JCheckBox chkTemas;
	private JPanel pnlTemas;
	private AplTable tblTemas;
	private AplTableModel modeloTemas;
	private JButton btnInsertarTema;
	private JButton btnBorrarTema;
	private JPanel pnlCriterios;
	private AplLabel lblCriterios;
	private JButton btnEditarCriterios;
	private JButton btnHistorial;
	private JButton btnMatriz;
	private JButton btnGenerar;

	/**
	 * One listener serves all four combos; it tells them apart by the event source.
	 */
	private final CambioComboListener cambioListener = new CambioComboListener();
	/** Parámetros de las pruebas tipo test */
	private GenerateTestBean beanTest;
	/** Parámetros de las pruebas de desarrollo */
	private GenerateDevelopmentTestBean beanDesarrollo;
	/** Tipo cuyos parámetros se muestran */
	private TipoPregunta tipoActual;
	/** Criterios de corrección de la prueba tipo test */
	private Formula criterio;
	/**
	 * Set to true while a worker adds items to the centre or subject combo, so the SELECTED events
	 * that addItem fires do not start a second, overlapping reload; the worker then starts the
	 * next load itself.
	 */
	private boolean cargando = false;
	/**
	 * True until the first course list arrives, so that only the first cascade restores the
	 * centre, subject and course saved in ExamConfig; later loads select the first item instead.
	 */
	private boolean primeraCarga = true;

	/**
	 * Only builds the controls and reads the saved parameters; loading the centres waits for
	 * inicializarDatos, because it needs the injected repositories.
	 */
	public AppWindow(final Window padre) {
		super(padre, "jfd/GenerarPrueba.jfd", "GenerarPrueba");
		initComponents();
		setFocusTraversalPolicy(new java.awt.Component[] { comboCentro, comboAsignatura, comboCurso, comboTipo, texPrueba,
				texFecha.getTextField(), texPreguntas, texRespuestas, texModelos, chkSaltar, texFechaSaltar.getTextField(),
				chkBarajarTemas, chkTemas, tblTemas });
		// ajustarControles runs before cargarParametros, so the visibility of the test-only
		// controls is set from the default type TEST and is set again by the later
		// ajustarControles calls in the load cascade.
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own buttons first; the chain below only covers the buttons
		// and check boxes that this dialog registers.
		super.actionPerformed(e);
		if (e.getSource() == btnGenerar) {
			buscarPreguntas();
		} else if (e.getSource() == btnHistorial) {
			abrirHistorial();
		} else if (e.getSource() == btnMatriz) {
			abrirMatriz();
		} else if (e.getSource() == btnEditarCriterios) {
			editarCriterios();
		} else if (e.getSource() == chkSaltar) {
			texFechaSaltar.setEnabled(chkSaltar.isSelected());
		} else if (e.getSource() == chkTemas) {
			pnlTemas.setVisible(chkTemas.isSelected());
			sumarPreguntas();
		} else if (e.getSource() == btnInsertarTema) {
			// Adds an empty row with one null cell per column and opens the first cell for
			// editing, so the user can type the first topic at once; leerTemas ignores the row
			// until it has a first topic and a positive count.
			modeloTemas.addRow(new Object[modeloTemas.getColumnCount()]);
			tblTemas.setSelectedRow(tblTemas.getRowCount() - 1);
			tblTemas.editCellAt(tblTemas.getRowCount() - 1, 0);
			tblTemas.requestFocus();
		} else if (e.getSource() == btnBorrarTema && tblTemas.getSelectedRow() != -1) {
			// Cancels any edit in progress before the row is removed, so the editor does not write
			// its value into whichever row then takes the removed index.
			tblTemas.editingCanceled(null);
			modeloTemas.removeRow(tblTemas.getSelectedRow());
		}
	}

	@Override
	public void salir() {
		// Saving comes before dispose, because guardarParametros still reads the combos, the
		// fields and the topic table.
		guardarParametros();
		dispose();
		TCap.getInstance().showLogo();
	}

	@Override
	public void setFoco() {
		comboCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		// The cursor is reset here because cargandoDatos changes it while a worker runs, and each
		// worker ends by calling this method.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		// The history, criteria and generate buttons need a course, so they stay disabled until
		// the course list of the selected subject has at least one entry.
		final boolean hayCursos = comboCurso.getItemCount() != 0;
		// Answers per question, topic shuffling and grading criteria apply only to test exams, so
		// they are hidden for the DESARROLLO type.
		final boolean test = getTipoSeleccionado() != TipoPregunta.DESARROLLO;
		texRespuestas.setVisible(test);
		getLabel("lblRespuestas").setVisible(test);
		chkBarajarTemas.setVisible(test);
		pnlCriterios.setVisible(test);
		pnlTemas.setVisible(chkTemas.isSelected());
		sumarPreguntas();
		texFechaSaltar.setEnabled(chkSaltar.isSelected());
		btnHistorial.setEnabled(hayCursos);
		btnEditarCriterios.setEnabled(hayCursos);
		btnGenerar.setEnabled(hayCursos);
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new TeclasHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	@Override
	protected boolean comprobar() {
		// Checks run in the order the fields appear, and the first failure shows a warning,
		// focuses that field and returns false; nothing is searched or saved until every check
		// passes.
		if (comboCurso.getSelectedIndex() == -1) {
			return requerido(comboCurso, comboCurso.getToolTipText());
		}
		if (texPrueba.isEmpty()) {
			return requerido(texPrueba, texPrueba.getToolTipText());
		}
		if (!MiscComponent.checkValidFilename(getContentPane(), texPrueba.getText(), Misc.getBundle("msg.pruebaNoValida"))) {
			texPrueba.requestFocus();
			return false;
		}
		if (texFecha.isEmpty()) {
			// An empty date is filled with today, but the check still fails, so the user sees the
			// warning and the new value before trying again.
			texFecha.setValue(new Date());
			return requerido(texFecha, texFecha.getToolTipText());
		}
		if (texPreguntas.getNumber(true) <= 0) {
			return requerido(texPreguntas, texPreguntas.getToolTipText());
		}
		// The answer count must be 2 to 5 only for test exams; for example 6 shows the
		// answer-count warning, while an essay exam skips this check.
		if (getTipoSeleccionado() == TipoPregunta.TEST
				&& (texRespuestas.getNumber(true) < 2 || texRespuestas.getNumber(true) > 5)) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.numeroRespuestas"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texRespuestas.requestFocus();
			return false;
		}
		if (texModelos.getNumber(true) <= 0) {
			return requerido(texModelos, texModelos.getToolTipText());
		}
		if (chkSaltar.isSelected() && texFechaSaltar.isEmpty()) {
			return requerido(texFechaSaltar, texFechaSaltar.getToolTipText());
		}
		return true;
	}

	/**
	 * Shows the required-field message with the field's tooltip as its name, focuses the component
	 * and returns false, so callers can return its result directly.
	 */
	private boolean requerido(final java.awt.Component componente, final String campo) {
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", campo), Misc.getBundle("msg.aviso"),
				JOptionPane.WARNING_MESSAGE);
		componente.requestFocus();
		return false;
	}

	/**
	 * Busca las preguntas candidatas de los temas del curso (sin las usadas desde la fecha indicada) y elige entre
	 * ellas las de la prueba según la configuración; ambas se muestran para su revisión.
	 */
	private void buscarPreguntas() {
		if (!comprobar()) {
			return;
		}
		// The current fields must be copied into the type's bean before the worker starts, because
		// getConfiguracion reads the topic rows from the bean and not from the table.
		guardarCampos(getTipoSeleccionado());
		cargandoDatos(Misc.getBundle("GenerarPrueba.buscando"));
		new AbstractAplSwingWorker<List<QuestionDto>, Void>(CLASE + ".buscarPreguntas") {
			// These fields of the anonymous worker are set when it is created, on the calling
			// thread, so the background search uses the values the controls held when the button
			// was pressed.
			final TipoPregunta tipo = getTipoSeleccionado();
			final CourseOption curso = getCursoSeleccionado();
			final int totalPreguntas = texPreguntas.getNumber(true);
			final Date fechaSaltar = chkSaltar.isSelected() ? texFechaSaltar.getValue() : null;
			final boolean mantenerOrden = tipo == TipoPregunta.DESARROLLO || !chkBarajarTemas.isSelected();
			List<Topic> temas;
			List<QuestionDto> elegidas;

			protected List<QuestionDto> buscar() throws Exception {
				// The topics come from the key set of the map that the repository returns for the
				// subject and course code; they are copied to a list for the review dialogs and to
				// a set for the queries.
				temas = new ArrayList<>(cursoRepository.findTemasConPreguntas(getAsignaturaSeleccionada().getId(),
						curso.getCode()).keySet());
				final Set<Topic> conjunto = new HashSet<>(temas);
				// Todas las candidatas (sin límite) y, entre ellas, las elegidas para la prueba
				final List<QuestionDto> candidatas = examenRepository.findProcesses(curso.getId(), tipo, conjunto,
						getConfiguracion(tipo), 0, fechaSaltar, mantenerOrden);
				// The choice is made only when there are candidates; for null or an empty list,
				// elegidas takes the same value and finished either stops quietly or tells the
				// user that no questions were found.
				elegidas = candidatas == null || candidatas.isEmpty() ? candidatas
						: examenRepository.filterProcesses(curso.getId(), tipo, candidatas, conjunto, getConfiguracion(tipo),
								totalPreguntas, fechaSaltar, mantenerOrden);
				return candidatas;
			}

			protected void mostrarPreguntas(final List<QuestionDto> candidatas) {
				ajustarControles();
				if (candidatas == null) {
					return;
				}
				if (candidatas.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("DatosGenerarPrueba.msg.noPreguntas"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The search returns all candidates, and elegidas holds the subset chosen from
				// them, which the review dialog shows pre-selected.
				seleccionarPreguntas(candidatas, elegidas, temas, tipo, totalPreguntas);
			}

			@Override
			protected Object construct() throws Exception {
				return buscar();
			}

			@Override
			protected void finished(final List<QuestionDto> result) {
				mostrarPreguntas(result);
			}
		}.queue(getContentPane());
	}

	/**
	 * Revisión de las preguntas (las elegidas marcadas y el resto de candidatas sin marcar) y ordenación de las
	 * marcadas; si queda alguna se genera la prueba.
	 */
	private void seleccionarPreguntas(final List<QuestionDto> candidatas, final List<QuestionDto> elegidas,
			final List<Topic> temas, final TipoPregunta tipo, final int totalPreguntas) {
		// The map is keyed by question id and keeps insertion order, so the chosen questions
		// appear in the order the repository returned them; the modal dialogs change this same
		// map.
		final Map<Long, QuestionDto> seleccion = new LinkedHashMap<>();
		if (elegidas != null) {
			for (QuestionDto pregunta : elegidas) {
				seleccion.put(pregunta.getId(), pregunta);
			}
		}
		((TestGenerationDialog) TCap.resolveBean("datosGenerarPrueba", TestGenerationDialog.class, TCap.getInstance(),
				candidatas, seleccion, totalPreguntas, tipo == TipoPregunta.TEST ? texRespuestas.getNumber(true) : 5, temas,
				tipo)).setVisible(true);
		// When the user leaves the review with no questions selected, no exam is created and the
		// focus goes back to the first combo.
		if (seleccion.isEmpty()) {
			setFoco();
			return;
		}
		// Orden de las preguntas elegidas
		((TestGenerationDialog) TCap.resolveBean("datosGenerarPrueba", TestGenerationDialog.class, TCap.getInstance(),
				seleccion, temas, tipo)).setVisible(true);
		// This runs only after the second modal dialog closes, with the map as that dialog left
		// it.
		generarPrueba(seleccion, tipo);
	}

	/** Crea la prueba con las preguntas elegidas y la abre en la consulta de pruebas */
	private void generarPrueba(final Map<Long, QuestionDto> seleccion, final TipoPregunta tipo) {
		cargandoDatos(Misc.getBundle("GenerarPrueba.generando"));
		new AbstractAplSwingWorker<Exam, Void>(CLASE + ".btnGenerar") {
			final CourseOption curso = getCursoSeleccionado();
			final String descripcion = texPrueba.getText();
			final Date fecha = texFecha.getValue();
			final int modelos = texModelos.getNumber(true);
			// Computed like the one in buscarPreguntas, so creation keeps the topic order under
			// the same rule used for the search.
			final boolean mantenerOrden = tipo == TipoPregunta.DESARROLLO || !chkBarajarTemas.isSelected();
			Course course;

			@SuppressWarnings("unchecked")
			protected Exam crearPrueba() throws Exception {
				final List<QuestionDto> preguntas = new ArrayList<>(seleccion.values());
				// The questions are sorted by QuestionDto's natural order before the exam is
				// created.
				Collections.sort(preguntas);
				final Exam examen;
				if (tipo == TipoPregunta.DESARROLLO) {
					// Essay exams are created without the grading criteria, the topic
					// configuration or the model count, all of which only the test creation uses.
					examen = examenDesarrolloRepository.crearExamen(curso.getId(), descripcion, fecha, preguntas);
				} else {
					examen = examenRepository.createProcess(curso.getId(), descripcion, criterio, fecha, preguntas,
							getConfiguracion(tipo), modelos, mantenerOrden);
				}
				// The course is loaded with its details after creation, because its subject is
				// needed to open the exam in the consultation form; it is null if the id is not
				// found.
				course = cursoRepository.findByIdConDetalles(curso.getId()).orElse(null);
				return examen;
			}

			protected void mostrarPrueba(final Exam examen) {
				ajustarControles();
				if (examen != null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.generar"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// The parameters are saved only when an exam was created, so a failed attempt
					// leaves the stored settings as they were.
					guardarParametros();
					TCap.resolveBean("consultarPrueba", ExamConsultForm.class, TCap.getInstance(), course.getSubject(),
							examen.getExamId(), examen.getState());
				}
			}

			@Override
			protected Object construct() throws Exception {
				return crearPrueba();
			}

			@Override
			protected void finished(final Exam result) {
				mostrarPrueba(result);
			}
		}.queue(getContentPane());
	}

	private void abrirHistorial() {
		// Passes this dialog to the history dialog, which returns to it on exit.
		TCap.getInstance().showDialog((ExamHistoryDialog) TCap.resolveBean("historialPruebas", ExamHistoryDialog.class,
				TCap.getInstance(), getTipoSeleccionado(), getCentroSeleccionado(), getAsignaturaSeleccionada(),
				getCursoSeleccionado(), this));
	}

	private void abrirMatriz() {
		TCap.getInstance().showDialog((GenerateMatrixExamDialog) TCap.resolveBean("generarPruebaMatriz",
				GenerateMatrixExamDialog.class, TCap.getInstance(), this));
	}

	private void editarCriterios() {
		((CorrectionCriteriaDialog) TCap.resolveBean("criteriosCorreccion", CorrectionCriteriaDialog.class,
				TCap.getInstance(), criterio)).setVisible(true);
		// The dialog edits the Formula object in place, so the label is rebuilt from the same
		// instance once the modal dialog closes.
		lblCriterios.setText(ExamUtils.getFormulaLabel(criterio));
		texModelos.requestFocus();
	}

	/** Filas de preguntas por temas del tipo de prueba, si se eligen así (si no, el total se reparte entre los temas) */
	private List<ExamSettings> getConfiguracion(final TipoPregunta tipo) {
		// Without per-topic configuration an empty list is returned, and the repository then
		// spreads the total question count over the topics.
		if (!(tipo == TipoPregunta.DESARROLLO ? beanDesarrollo.isTopicsConfig() : beanTest.isTopicsConfig())) {
			return new ArrayList<>();
		}
		return tipo == TipoPregunta.DESARROLLO ? beanDesarrollo.getConfiguration() : beanTest.getConfiguration();
	}

	/** Filas completas de la tabla de temas: desde el tema, hasta el tema (o el mismo) y número de preguntas */
	private List<ExamSettings> leerTemas(final TipoPregunta tipo) {
		// Keeps only rows with a start topic and a positive count; a missing end topic means a
		// single topic. For example the row (3, empty, 4) becomes topics 3 to 3 with 4 questions,
		// and (5, 7, 0) is dropped.
		final List<ExamSettings> filas = new ArrayList<>();
		for (int i = 0; i < modeloTemas.getRowCount(); i++) {
			final Integer desde = (Integer) modeloTemas.getValueAt(i, 0);
			final Integer hasta = (Integer) modeloTemas.getValueAt(i, 1);
			final Integer cantidad = (Integer) modeloTemas.getValueAt(i, 2);
			if (desde != null && cantidad != null && cantidad > 0) {
				filas.add(new ExamSettings(desde, hasta == null ? desde : hasta, cantidad, true, true, tipo));
			}
		}
		return filas;
	}

	/** Con preguntas por temas, el total de preguntas es la suma de las filas */
	private void sumarPreguntas() {
		// The type argument is null because only the counts are summed here. For example the rows
		// (1, 2, 5) and (4, empty, 3) give a total of 8.
		final int total = leerTemas(null).stream().mapToInt(ExamSettings::getCount).sum();
		// The total stays editable when topics are not used or no row counts yet; otherwise it is
		// locked to the sum of the rows, for example 8.
		texPreguntas.setEnabled(!chkTemas.isSelected() || total == 0);
		if (!texPreguntas.isEnabled()) {
			texPreguntas.setNumber(total);
		}
	}

	private void cargarParametros() {
		// The saved ids are stored as client properties and read later by
		// ExamUtils.selectClientItem, once the workers have filled each combo.
		comboCentro.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
		comboAsignatura.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
		comboCurso.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
		beanTest = (GenerateTestBean) getBean(GenerateTestBean.class);
		// The test bean is read from the dialog's default bean file and the essay bean from its
		// own file; guardarParametros writes them back to the same two files.
		beanDesarrollo = (GenerateDevelopmentTestBean) getBean(GenerateDevelopmentTestBean.class, FICHERO_DESARROLLO);
		// The type combo has no selection yet at this point, so getTipoSeleccionado gives TEST and
		// the test parameters are shown first.
		tipoActual = getTipoSeleccionado();
		mostrarCampos(tipoActual);
		cargarCriterios();
	}

	/** Muestra los parámetros guardados del tipo de prueba */
	private void mostrarCampos(final TipoPregunta tipo) {
		if (tipo == TipoPregunta.DESARROLLO) {
			// A stored count of zero is shown as an empty field rather than as 0.
			texPreguntas.setNumber(beanDesarrollo.getTotalQuestions() == 0 ? null : beanDesarrollo.getTotalQuestions());
			texModelos.setNumber(beanDesarrollo.getModels());
			chkSaltar.setSelected(beanDesarrollo.isSkip());
			texFechaSaltar.setValue(beanDesarrollo.getSkipDate());
			chkTemas.setSelected(beanDesarrollo.isTopicsConfig());
		} else {
			texPreguntas.setNumber(beanTest.getTotalQuestions() == 0 ? null : beanTest.getTotalQuestions());
			texRespuestas.setNumber(beanTest.getAnswers() == 0 ? null : beanTest.getAnswers());
			texModelos.setNumber(beanTest.getModels());
			chkSaltar.setSelected(beanTest.isSkip());
			texFechaSaltar.setValue(beanTest.getSkipDate());
			chkBarajarTemas.setSelected(beanTest.isShuffleTopics());
			chkTemas.setSelected(beanTest.isTopicsConfig());
		}
		// The topic table is rebuilt from the bean of the given type, so switching type swaps the
		// rows as well as the fields.
		modeloTemas.removeAll();
		for (ExamSettings fila : tipo == TipoPregunta.DESARROLLO ? beanDesarrollo.getConfiguration() : beanTest.getConfiguration()) {
			modeloTemas.addRow(new Object[] { fila.getMin(), fila.getMax(), fila.getCount() });
		}
		texFechaSaltar.setEnabled(chkSaltar.isSelected());
	}

	/** Pasa los campos al bean del tipo de prueba */
	private void guardarCampos(final TipoPregunta tipo) {
		// Commits a cell that is still being edited, so leerTemas sees the value just typed.
		tblTemas.editingStopped(null);
		if (tipo == TipoPregunta.DESARROLLO) {
			beanDesarrollo.setTotalQuestions(texPreguntas.getNumber(true));
			beanDesarrollo.setModels(texModelos.getNumber(true));
			beanDesarrollo.setSkip(chkSaltar.isSelected());
			beanDesarrollo.setSkipDate(texFechaSaltar.getValue());
			beanDesarrollo.setTopicsConfig(chkTemas.isSelected());
			beanDesarrollo.setConfiguration(leerTemas(tipo));
		} else {
			beanTest.setTotalQuestions(texPreguntas.getNumber(true));
			beanTest.setAnswers(texRespuestas.getNumber(true));
			beanTest.setModels(texModelos.getNumber(true));
			beanTest.setSkip(chkSaltar.isSelected());
			beanTest.setSkipDate(texFechaSaltar.getValue());
			beanTest.setShuffleTopics(chkBarajarTemas.isSelected());
			beanTest.setTopicsConfig(chkTemas.isSelected());
			beanTest.setConfiguration(leerTemas(tipo));
		}
	}

	private void guardarParametros() {
		// An id is stored only when its combo has a selection, otherwise null, so an empty combo
		// does not restore an old choice next time.
		ExamConfig.getInstance().setCenterId(comboCentro.getSelectedIndex() == -1 ? null : getCentroSeleccionado().getId());
		ExamConfig.getInstance().setSubjectId(comboAsignatura.getSelectedIndex() == -1 ? null : getAsignaturaSeleccionada().getId());
		ExamConfig.getInstance().setCourseId(comboCurso.getSelectedIndex() == -1 ? null : getCursoSeleccionado().getId());
		guardarCampos(getTipoSeleccionado());
		Misc.saveBean(ficheroBean, beanTest);
		Misc.saveBean(FICHERO_DESARROLLO, beanDesarrollo);
		guardarCriterios();
	}

	/**
	 * Rebuilds the grading Formula from the criteria file, which is shared with the matrix
	 * generation; which bean fields are copied depends on the criteria mode.
	 */
	private void cargarCriterios() {
		final GradingCriteriaBean bean = (GradingCriteriaBean) getBean(GradingCriteriaBean.class, FICHERO_CRITERIOS);
		final GradingCriteria modo = bean.getCriteriaType();
		criterio = new Formula();
		criterio.setCriterio(modo);
		if (modo == GradingCriteria.PARAMETROS) {
			criterio.setParametro(bean.getParameterType());
			// Under the PESOS scoring mode the weights for incorrect and blank answers are loaded;
			// under any other mode the penalties are loaded instead.
			if (bean.getParameterType() == ScoringMode.PESOS) {
				criterio.setPesoFallo(bean.getIncorrectWeight());
				criterio.setPesoEnBlanco(bean.getBlankWeight());
			} else {
				criterio.setPenalizacionFallo(bean.getIncorrectPenalty());
				criterio.setPenalizacionEnBlanco(bean.getBlankPenalty());
			}
			criterio.setNotaMaxima(bean.getMaxScore());
			criterio.setNotaMinima(bean.getMinScore());
			criterio.setMinimoCorrectas(bean.getMinCorrect());
			criterio.setNotaMaximaSuspenso(bean.getMaxFailScore());
		} else if (modo == GradingCriteria.FORMULA) {
			criterio.setFormula(bean.getExpression());
			// In FORMULA mode the Formula's penalty, maximum score and total fields hold the
			// partial, failed, valid and N values, and guardarCriterios must keep this mapping in
			// the same places.
			criterio.setPenalizacionFallo(bean.getPartialValue());
			criterio.setPenalizacionEnBlanco(bean.getFailedValue());
			criterio.setNotaMaxima(bean.getValidValue());
			criterio.setTotalPreguntas(bean.getNValue());
			criterio.setPenalizacionPorcentaje(bean.isPercentagePenalty());
		} else if (modo == GradingCriteria.ESPECIFICO) {
			// In ESPECIFICO mode the incorrect-answer penalty and the total-questions fields carry
			// the penalty and the total.
			criterio.setPenalizacionFallo(bean.getPenalty());
			criterio.setCorte(bean.getCutoff());
			criterio.setTotalPreguntas(bean.getTotal());
		} else if (modo == GradingCriteria.AVANZADO) {
			criterio.setFormula(bean.getAdvancedFormula());
		}
		criterio.setInvalidado(bean.getInvalidatedType());
		lblCriterios.setText(ExamUtils.getFormulaLabel(criterio));
	}

	private void guardarCriterios() {
		final GradingCriteriaBean bean = new GradingCriteriaBean();
		final GradingCriteria modo = criterio.getCriterio();
		bean.setCriteriaType(modo);
		if (modo == GradingCriteria.PARAMETROS) {
			// A null scoring mode is saved as the default mode, but the branch below still tests
			// the original value, so it saves the penalties rather than the weights.
			bean.setParameterType(criterio.getParametro() == null ? ScoringMode.defaultMode() : criterio.getParametro());
			if (criterio.getParametro() == ScoringMode.PESOS) {
				bean.setIncorrectWeight(criterio.getPesoFallo());
				bean.setBlankWeight(criterio.getPesoEnBlanco());
			} else {
				bean.setIncorrectPenalty(criterio.getPenalizacionFallo());
				bean.setBlankPenalty(criterio.getPenalizacionEnBlanco());
			}
			bean.setMaxScore(criterio.getNotaMaxima());
			bean.setMinScore(criterio.getNotaMinima());
			bean.setMinCorrect(criterio.getMinimoCorrectas());
			bean.setMaxFailScore(criterio.getNotaMaximaSuspenso());
		} else if (modo == GradingCriteria.FORMULA) {
			bean.setExpression(criterio.getFormula());
			bean.setValidValue(criterio.getNotaMaxima());
			bean.setPartialValue(criterio.getPenalizacionFallo());
			bean.setFailedValue(criterio.getPenalizacionEnBlanco());
			bean.setNValue(criterio.getTotalPreguntas());
			bean.setPercentagePenalty(criterio.isPenalizacionPorcentaje());
		} else if (modo == GradingCriteria.ESPECIFICO) {
			bean.setPenalty(criterio.getPenalizacionFallo());
			bean.setCutoff(criterio.getCorte());
			bean.setTotal(criterio.getTotalPreguntas());
		} else if (modo == GradingCriteria.AVANZADO) {
			bean.setAdvancedFormula(criterio.getFormula());
		}
		bean.setInvalidatedType(criterio.getInvalidado());
		Misc.saveBean(FICHERO_CRITERIOS, bean);
	}

	private void cargarCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
			public List<CenterRef> buscarCentros() {
				// For a valid user the group is passed as null; otherwise the id of the configured
				// group is used to select the centres.
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null
						: ExamConfig.getInstance().getGroup().getId());
			}

			public void mostrarCentros(final List<CenterRef> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// With no centres, the cascade stops here and the subject and course combos
					// stay empty.
					comboCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CenterRef centro : lista) {
						comboCentro.addItem(centro);
					}
					// Only the centre is restored from the saved id; subjects are loaded
					// explicitly afterwards, because the listener is muted while cargando is true.
					ExamUtils.selectClientItem(comboCentro);
					cargando = false;
					cargarAsignaturas();
				}
			}

			@Override
			public Object construct() throws Exception {
				return buscarCentros();
			}

			@Override
			public void finished(final List<CenterRef> result) {
				mostrarCentros(result);
			}
		}.queue(getContentPane());
	}

	private void cargarAsignaturas() {
		// The subjects are cleared before the worker is queued, so the old list is not shown while
		// the new one loads.
		comboAsignatura.removeAllItems();
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
			protected List<SubjectRef> buscarAsignaturas() throws Exception {
				return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
			}

			protected void mostrarAsignaturas(final List<SubjectRef> lista) {
				if (lista == null || lista.size() == 0) {
					mostrarSinAsignaturas();
				} else {
					cargando = true;
					for (SubjectRef asignatura : lista) {
						comboAsignatura.addItem(asignatura);
					}
					if (primeraCarga) {
						// Primera carga: se selecciona la asignatura guardada
						ExamUtils.selectClientItem(comboAsignatura);
					} else {
						comboAsignatura.setSelectedIndex(0);
					}
					cargando = false;
					cargarCursos();
				}
			}

			@Override
			protected Object construct() throws Exception {
				return buscarAsignaturas();
			}

			@Override
			protected void finished(final List<SubjectRef> result) {
				mostrarAsignaturas(result);
			}
		}.queue(getContentPane());
	}

	private void cargarCursos() {
		// The course combo is filled without setting cargando, because the listener has no branch
		// for this combo.
		comboCurso.removeAllItems();
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
			protected List<CourseOption> buscarCursos() throws Exception {
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}

			protected void mostrarCursos(final List<CourseOption> lista) {
				if (lista == null) {
					return;
				}
				for (CourseOption curso : lista) {
					comboCurso.addItem(curso);
				}
				// Closes and reopens an open popup so that it is resized to the items just added.
				if (comboCurso.isPopupVisible()) {
					comboCurso.hidePopup();
					comboCurso.showPopup();
				}
				// The first course load ends the restore phase; after that, each subject change
				// selects the first course, or nothing when the list is empty.
				if (primeraCarga) {
					ExamUtils.selectClientItem(comboCurso);
					primeraCarga = false;
				} else {
					comboCurso.setSelectedIndex(comboCurso.getItemCount() == 0 ? -1 : 0);
				}
				// Called after the course is selected, because enabling the buttons depends on the
				// number of courses.
				ajustarControles();
			}

			@Override
			protected Object construct() throws Exception {
				return buscarCursos();
			}

			@Override
			protected void finished(final List<CourseOption> result) {
				mostrarCursos(result);
			}
		}.queue(getContentPane());
	}

	private void mostrarSinAsignaturas() {
		// Clears the subject selection and the courses, so that a subject or course from the
		// previous centre cannot be used with this centre.
		comboAsignatura.setSelectedIndex(-1);
		comboCurso.removeAllItems();
		ajustarControles();
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", getCentroSeleccionado().getCode()),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	private CenterRef getCentroSeleccionado() {
		return (CenterRef) comboCentro.getSelectedItem();
	}

	private SubjectRef getAsignaturaSeleccionada() {
		return (SubjectRef) comboAsignatura.getSelectedItem();
	}

	private CourseOption getCursoSeleccionado() {
		return (CourseOption) comboCurso.getSelectedItem();
	}

	private TipoPregunta getTipoSeleccionado() {
		// An empty type combo counts as TEST, which lets parameter loading run before the combo
		// has a selection.
		return comboTipo.getSelectedItem() == null ? TipoPregunta.TEST : (TipoPregunta) comboTipo.getSelectedItem();
	}

	private void initComponents() {
		getLabel("lblCentro", "lblCentro.text");
		comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		comboCentro.addItemListener(cambioListener);
		// The prototype values set the widths of the combos from fixed text rather than from items
		// that load later.
		comboCentro.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		comboAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		comboAsignatura.addItemListener(cambioListener);
		comboAsignatura.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		comboCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		comboCurso.addItemListener(cambioListener);
		comboCurso.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
		getLabel("lblTipo", "lblTipo.text");
		comboTipo = getComboBox("cmbTipo", new TipoPregunta[] { TipoPregunta.TEST, TipoPregunta.DESARROLLO },
				"cmbTipoPregunta.toolTipText");
		comboTipo.addItemListener(cambioListener);
		// The key codes given to the buttons here are the same ones that TeclasHandler maps back
		// to button clicks.
		btnHistorial = getButton("btnHistorial", "GenerarPrueba.btnHistorial.toolTipText", "historial18",
				AbstractKeyHandler.getText(KeyEvent.VK_S));
		btnMatriz = getButton("btnMatriz", null, "xlsx22", AbstractKeyHandler.getText(KeyEvent.VK_M));
		getLabel("lblPrueba", "lblExamen.text");
		texPrueba = getTextField("texPrueba", Exam.class, "descripcion", AbstractAplField.DocumentType.TEXT,
				"texExamen.toolTipText");
		texFecha = getDateField("texFecha", getLabel("lblFecha", "lblFecha.text"), "texFecha.toolTipText");
		getLabel("lblPreguntas", "lblPreguntas.text");
		texPreguntas = getTextField("texPreguntas", "texPreguntas.toolTipText");
		getLabel("lblRespuestas", "lblRespuestas.text");
		texRespuestas = getTextField("texRespuestas", "texRespuestas.toolTipText");
		getLabel("lblModelos", "lblModelos.text");
		texModelos = getTextField("texModelos", "GenerarPrueba.texModelos.toolTipText");
		chkSaltar = getCheckBox("chkSaltar", "GenerarPrueba.chkSaltar.text");
		chkSaltar.addActionListener(this);
		texFechaSaltar = getDateField("texFechaSaltar", null, "GenerarPrueba.texFechaSaltar.toolTipText");
		chkBarajarTemas = getCheckBox("chkBarajarTemas", "GenerarPrueba.chkBarajarTemas.text");
		chkTemas = getCheckBox("chkTemas", "GenerarPrueba.chkTemas.text");
		chkTemas.addActionListener(this);
		pnlTemas = getPanel("pnlTemas");
		tblTemas = getTable("tblTemas");
		modeloTemas = new AplTableModel(new ColumnConfig(Misc.getBundle("desde"), Integer.class, true),
				new ColumnConfig(Misc.getBundle("hasta"), Integer.class, true),
				new ColumnConfig(Misc.getBundle("preguntas"), Integer.class, true));
		MiscComponent.initTable(modeloTemas, tblTemas, new SubtleBackgroundCellRenderer(), new int[] { 33, 33, 34 });
		tblTemas.setColumnSorting(false);
		// Any change to the topic table recomputes the total question field.
		modeloTemas.addTableModelListener(e -> sumarPreguntas());
		btnInsertarTema = getButton("btnInsertarTema", "GenerarPrueba.btnInsertarTema.toolTipText", "crear18",
				AbstractKeyHandler.getText(20));
		btnBorrarTema = getButton("btnBorrarTema", "GenerarPrueba.btnBorrarTema.toolTipText", "borrar18",
				AbstractKeyHandler.getText(22));
		pnlCriterios = getPanel("pnlCriterios", "pnlCriterios.title");
		lblCriterios = getLabel("lblCriterios", "");
		btnEditarCriterios = getButton("btnEditarCriterios", "btnEditarCriterios.toolTipText", "criterio18",
				AbstractKeyHandler.getText(30));
		btnGenerar = getButton("btnGenerar", "GenerarPrueba.btnGenerarPrueba.toolTipText", "guardar22",
				AbstractKeyHandler.getText(86));
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	@PostConstruct
	private void inicializarDatos() {
		// Spring calls this after injection, so the repositories are set when the first centre
		// search starts.
		texFecha.setValue(new Date());
		cargarCentros();
	}

	private class CambioComboListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only selections count, and none made while a worker fills a combo, so each real user
			// change starts exactly one reload.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (e.getSource() == comboCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == comboAsignatura) {
					// The type check also skips a repeated selection of the same type; the fields
					// of the old type are saved first, so switching back shows what the user had
					// typed.
					cargarCursos();
				} else if (e.getSource() == comboTipo && tipoActual != null && tipoActual != e.getItem()) {
					// Se guardan los valores del tipo anterior y se muestran los del nuevo
					guardarCampos(tipoActual);
					tipoActual = (TipoPregunta) e.getItem();
					mostrarCampos(tipoActual);
					ajustarControles();
				}
			}
		}
	}

	private class TeclasHandler extends DialogKeyHandler {
		private TeclasHandler() {
			super(AppWindow.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The application-wide handler sees the key before the dialog handler and this class's
			// own mappings.
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case KeyEvent.VK_S:
				btnHistorial.doClick();
				break;
			case KeyEvent.VK_M:
				btnMatriz.doClick();
				break;
			case 20:
				btnInsertarTema.doClick();
				break;
			case 22:
				btnBorrarTema.doClick();
				break;
			case 30:
				btnEditarCriterios.doClick();
				break;
			case 86:
				btnGenerar.doClick();
				break;
			default:
				// Keys without a mapping return without consume, so other handlers still receive
				// them.
				return;
			}
			e.consume();
		}
	}
}
