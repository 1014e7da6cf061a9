/*
 * Swing dialog that picks a centre, subject, course and exam through four cascading combo boxes,
 * then either renders a development exam's document with JasperReports for viewing or printing,
 * or, for an exam whose state passes ExamUtils.isStateOpen, lists its questions so their key and
 * annulment can be edited and saved. Loading starts in inicializarDatos and flows down: each
 * loader fills its combo with `cargando` set so CambioComboListener ignores the programmatic
 * changes, then starts the next level itself. `primeraCarga` makes the first pass restore the ids
 * saved in ExamConfig and later passes take the first item. Database work runs in
 * AbstractAplSwingWorker tasks whose construct fetches and whose finished applies the result to
 * the widgets.
 */
package app.answersheet;

import app.alumnos.importacion.QuestionDto;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.SubjectRef;
import app.enums.EstadoExamen;
import app.exam.Course;
import app.exam.Exam;
import app.exam.ExamAnswer;
import app.exam.ExamModel;
import app.exam.ExamQuestion;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.components.AplComboBox;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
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
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Rectificar una prueba (botón "Rectificar" de TCap). De una prueba de desarrollo se muestra o imprime su documento
 * con las preguntas copiadas en modo rectificar, es decir, con los enunciados tal como están (sin generar las fórmulas)
 * y las imágenes originales (sin adaptarlas). De una prueba tipo test corregida se listan sus preguntas (número en cada
 * modelo, clave en el orden del modelo 1) para cambiar la clave o anularlas; al rectificar se guardan y se recalculan
 * las notas de las hojas corregidas. La selección se recuerda en la configuración.
 */
@Component
@Scope("prototype")
public class RectifyForm extends AbstractAplDialog {

	private static final long serialVersionUID = 4410983376211275203L;

	/**
	 * Spring fills these by field injection after the constructor returns, so the constructor must
	 * not use them; the first data access is in inicializarDatos.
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
	@Autowired
	private PreguntaDesarrolloEnExamenRepository preguntaDesarrolloEnExamenRepository;
	@Autowired
	private PreguntaEnExamenRepository preguntaEnExamenRepository;

	/**
	 * Each combo's items depend on the selection in the one above it: centre, then subject, then
	 * course, then exam.
	 */
	private AplComboBox<CenterRef> comboCentro;
	private AplComboBox<SubjectRef> comboAsignatura;
	private AplComboBox<CourseOption> comboCurso;
	private AplComboBox<ExamSession> comboExamen;
	private JButton btnVer;
	private JButton btnImprimir;
	private JButton btnRectificar;
	/**
	 * Table of the selected exam's questions, filled only for exams whose state passes
	 * ExamUtils.isStateOpen.
	 */
	private AplTable tblPreguntas;
	/**
	 * Columns: 0 number in each model, 1 statement, 2 editable key, 3 editable annulled flag, 4
	 * the ExamQuestion itself, which rectificar reads back.
	 */
	private AplTableModel modeloPreguntas;
	/** Orden de las respuestas de cada pregunta en el modelo 1 */
	private ExamModel primerModelo;
	/**
	 * One listener serves all four combos and tells them apart by event source.
	 */
	private final CambioComboListener cambioListener = new CambioComboListener();
	/**
	 * True while a loader adds items or selects one, so the listener does not start a second
	 * reload for the same change.
	 */
	private boolean cargando = false;
	/**
	 * True until the course or exam stage finishes its first load; while true, loaders select the
	 * saved id instead of the first item.
	 */
	private boolean primeraCarga = true;

	/**
	 * initComponents must run first because the focus policy, ajustarControles and
	 * cargarParametros all use the combos. At this point the exam combo is empty, so
	 * ajustarControles disables all three action buttons.
	 */
	public RectifyForm(final Window padre) {
		super(padre, "jfd/Rectificar.jfd", "Rectificar");
		initComponents();
		setFocusTraversalPolicy(new java.awt.Component[] { comboCentro, comboAsignatura, comboCurso, comboExamen });
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnVer) {
			generarPrueba(false);
		} else if (e.getSource() == btnImprimir) {
			generarPrueba(true);
		} else if (e.getSource() == btnRectificar) {
			rectificar();
		}
	}

	@Override
	public void salir() {
		// The selection is written to ExamConfig before dispose so the next opening of the dialog
		// restores it.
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
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		// `test` is true only when an exam is selected and its state passes ExamUtils.isStateOpen;
		// that kind is edited in the table, the other kind is viewed or printed.
		final boolean test = comboExamen.getSelectedIndex() != -1 && ExamUtils.isStateOpen(getExamenSeleccionado().getState());
		btnVer.setEnabled(comboExamen.getItemCount() != 0 && !test);
		btnImprimir.setEnabled(comboExamen.getItemCount() != 0 && !test);
		// Rectifying also needs loaded rows, so the button stays off until cargarPreguntas has
		// filled the table.
		btnRectificar.setEnabled(test && tblPreguntas.getRowCount() != 0);
		// Focus returns to the centre combo after every adjustment, including those run when a
		// worker finishes.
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
		// No constraint checks are made here; the only requirement, a selected exam, is checked in
		// comprobar.
		return null;
	}

	@Override
	protected boolean comprobar() {
		if (comboExamen.getSelectedIndex() == -1) {
			// The warning names the missing field by the exam combo's tooltip text.
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", comboExamen.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			comboExamen.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Genera el documento de la prueba seleccionada con las preguntas rectificadas y lo muestra o lo imprime.
	 *
	 * @param imprimir Indica si se imprime en lugar de mostrarse
	 */
	private void generarPrueba(final boolean imprimir) {
		if (!comprobar()) {
			return;
		}
		// The loading state set here is undone by the ajustarControles call at the start of
		// mostrarInforme, which resets the cursor and controls.
		cargandoDatos(Misc.getBundle("Rectificar.cargando"));
		new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + (imprimir ? ".btnImprimir" : ".btnVer")) {
			// The exam id is captured when the worker is created, so changing the combo while the
			// report is built does not change which exam is printed.
			final Long idExamen = getExamenSeleccionado().getId();

			@SuppressWarnings({ "rawtypes", "unchecked" })
			protected JasperPrint crearInforme() throws JRException {
				final Exam examen = examenRepository.findExamenWithFormula(idExamen).orElse(null);
				final Map<Long, QuestionDto> preguntas = preguntaDesarrolloEnExamenRepository.mapQuestionsByExam(examen);
				final boolean dobleColumna = ExamConfig.getInstance().isDobleColumna();
				// The true argument requests the rectify-mode copy, and the double-column flag is
				// passed so the copied data matches the template chosen below.
				final List datos = examenDesarrolloRepository.copiarPreguntas(preguntas, true,
						ExamConfig.getInstance().isNegrita(), dobleColumna, examen.getState());
				// Returning null here makes mostrarInforme show the no-data warning instead of an
				// empty report.
				if (datos == null || datos.isEmpty()) {
					return null;
				}
				// The compiled template is read from the classpath under /jasper/, the two-column
				// one when ExamConfig asks for double columns.
				return JasperFillManager.fillReport(
						getClass().getResourceAsStream("/jasper/" + (dobleColumna ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")),
						getParametros(examen), new DataSource(datos));
			}

			protected void mostrarInforme(final JasperPrint informe) {
				ajustarControles();
				if (informe == null) {
					AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				} else if (imprimir) {
					try {
						// The true argument makes JasperPrintManager show the print dialog first;
						// a print failure is reported to the user rather than thrown.
						JasperPrintManager.printReport(informe, true);
					} catch (JRException e) {
						AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.error"),
								JOptionPane.ERROR_MESSAGE);
					}
				} else {
					new JasperViewer(TCap.getInstance(), informe, Misc.getComponentBundle("visor"));
				}
			}

			@Override
			protected Object construct() throws Exception {
				return crearInforme();
			}

			@Override
			protected void finished(final JasperPrint result) {
				mostrarInforme(result);
			}
		}.queue(getContentPane());
	}

	/** Carga las preguntas de la prueba tipo test seleccionada, en el orden del modelo 1 */
	private void cargarPreguntas() {
		// The table is cleared first so that choosing an exam of the other kind, or no exam,
		// leaves it empty with the rectify button disabled.
		modeloPreguntas.removeAll();
		if (comboExamen.getSelectedIndex() == -1 || !ExamUtils.isStateOpen(getExamenSeleccionado().getState())) {
			ajustarControles();
			return;
		}
		new AbstractAplSwingWorker<List<ExamQuestion>, Void>(CLASE + ".cargarPreguntas") {
			// The exam id is read now, before the worker runs, so a later combo change does not
			// mix data from two exams.
			final Long idExamen = getExamenSeleccionado().getId();
			List<ExamModel> modelos;

			@Override
			protected Object construct() throws Exception {
				// Models are sorted by code so index 0 is the lowest-coded model, used as model 1;
				// orElseThrow stops the load if the exam is no longer found.
				modelos = new ArrayList<>(examenRepository.findExamenWithFormula(idExamen).orElseThrow().getModels());
				modelos.sort(Comparator.comparingInt(ExamModel::getCode));
				return preguntaEnExamenRepository.findExamQuestionsByExamId(idExamen);
			}

			@Override
			protected void finished(final List<ExamQuestion> preguntas) {
				// Cleared again just before filling so rows from a load that finished in between
				// are not duplicated.
				modeloPreguntas.removeAll();
				// Kept in a field because clave and rectificar both map letters to answers through
				// this model's order.
				primerModelo = modelos.get(0);
				// Rows follow model 1's question order, so the key letters shown match what that
				// model printed.
				for (Long id : primerModelo.getConfiguration().getQuestionIds()) {
					// Each id in model 1 must have a matching question, otherwise orElseThrow ends
					// the load.
					final ExamQuestion pregunta = preguntas.stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
					final StringBuilder numeros = new StringBuilder();
					for (ExamModel modelo : modelos) {
						// Number of the question in each model is its position in that model's id
						// array plus one, joined with " · ". Example: third in model 1 and first
						// in model 2 gives "3 · 1".
						numeros.append(numeros.length() == 0 ? "" : " · ")
								.append(List.of(modelo.getConfiguration().getQuestionIds()).indexOf(id) + 1);
					}
					modeloPreguntas.addRow(new Object[] { numeros.toString(), pregunta.getText(), clave(pregunta),
							pregunta.isInvalid(), pregunta });
				}
				ajustarControles();
			}
		}.queue(getContentPane());
	}

	/** Letras de las respuestas correctas de la pregunta en el orden del modelo 1 */
	private String clave(final ExamQuestion pregunta) {
		// Answer ids in model 1's display order; a position j becomes letter 'A' + j.
		final Long[] orden = primerModelo.getConfiguration().getAnswersByQuestion().get(pregunta.getId());
		final StringBuilder letras = new StringBuilder();
		for (int j = 0; j < orden.length; j++) {
			final Long idRespuesta = orden[j];
			// Example: order [12, 7, 30, 5] with answers 7 and 5 marked correct appends B and D,
			// giving "BD".
			if (pregunta.getAnswers().stream().anyMatch(r -> r.getAnswerId().equals(idRespuesta) && r.isCorrect())) {
				letras.append((char) ('A' + j));
			}
		}
		return letras.toString();
	}

	/**
	 * Guarda la clave cambiada de las preguntas y las preguntas anuladas y recalcula las notas de las hojas corregidas
	 * de la prueba.
	 */
	private void rectificar() {
		// Changes are gathered first and saved in one worker, so a key error found in the first
		// pass leaves nothing saved.
		final List<ExamQuestion> cambiadas = new ArrayList<>();
		final List<Long> validas = new ArrayList<>();
		final List<Long> invalidas = new ArrayList<>();
		for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
			final ExamQuestion pregunta = (ExamQuestion) modeloPreguntas.getValueAt(i, 4);
			final int respuestas = primerModelo.getConfiguration().getAnswersByQuestion().get(pregunta.getId()).length;
			// The allowed letters depend on the question's answer count: 4 answers build "[A-D]+".
			// Input is trimmed and upper-cased, so " bd" passes, an empty key fails the +
			// quantifier, and the message gives the 1-based row number.
			if (!String.valueOf(modeloPreguntas.getValueAt(i, 2)).trim().toUpperCase().matches("[A-" + (char) ('A' + respuestas - 1) + "]+")) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Rectificar.msg.clave", String.valueOf(i + 1)),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				// The first invalid row is selected and the method stops without changing any
				// question.
				tblPreguntas.setSelectedRow(i);
				return;
			}
		}
		for (int i = 0; i < modeloPreguntas.getRowCount(); i++) {
			final ExamQuestion pregunta = (ExamQuestion) modeloPreguntas.getValueAt(i, 4);
			final String texto = String.valueOf(modeloPreguntas.getValueAt(i, 2)).trim().toUpperCase();
			final Long[] orden = primerModelo.getConfiguration().getAnswersByQuestion().get(pregunta.getId());
			// The typed key is compared with clave before any flag is changed, because clave reads
			// the current correct flags; only questions whose key really differs are marked for
			// saving.
			if (!texto.equals(clave(pregunta))) {
				for (int j = 0; j < orden.length; j++) {
					for (ExamAnswer respuesta : pregunta.getAnswers()) {
						if (respuesta.getAnswerId().equals(orden[j])) {
							// An answer becomes correct exactly when its model-1 letter appears in
							// the key. Example: key "BD" with 4 answers sets positions 1 and 3
							// correct and positions 0 and 2 not correct.
							respuesta.setCorrect(texto.indexOf('A' + j) >= 0);
						}
					}
				}
				cambiadas.add(pregunta);
			}
			(Boolean.TRUE.equals(modeloPreguntas.getValueAt(i, 3)) ? invalidas : validas).add(pregunta.getId());
		}
		cargandoDatos(Misc.getBundle("Rectificar.rectificando"));
		new AbstractAplSwingWorker<Void, Void>(CLASE + ".btnRectificar") {
			final Long idExamen = getExamenSeleccionado().getId();

			@Override
			protected Object construct() throws Exception {
				// Keys and validity are stored before runProcess, so the recalculation of grades
				// for the exam's sheets sees the new values.
				cambiadas.forEach(preguntaEnExamenRepository::saveExamQuestion);
				preguntaEnExamenRepository.updateValidity(validas, invalidas);
				examenRepository.runProcess(new ProcessAdapter<>(), examenRepository.findExamenWithFormula(idExamen).orElseThrow());
				return null;
			}

			@Override
			protected void finished(final Void result) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Rectificar.msg.rectificada"),
						Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
				// The table is reloaded from the database, so it shows the key and annulled flags
				// as saved.
				cargarPreguntas();
			}
		}.queue(getContentPane());
	}

	/** Parámetros del documento de la prueba (los de la consulta de pruebas) */
	private Map<String, Object> getParametros(final Exam examen) {
		final ExamConfig config = ExamConfig.getInstance();
		final Map<String, Object> parametros = ExamUtils.getReportParams();
		// The report locale comes from the configured sheet language code, not from the user
		// interface locale.
		parametros.put(JRParameter.REPORT_LOCALE, new Locale(config.getSheetLanguage().getCode()));
		// The header image and its flag are set only when ExamConfig has an image, so the template
		// can leave out the header.
		if (config.getImage() != null) {
			parametros.put("imagenCabecera", config.getImage());
			parametros.put("cabecera", true);
		}
		// Centre and subject texts come from the selected course loaded with its details.
		final Course curso = cursoRepository.findByIdConDetalles(getCursoSeleccionado().getId()).orElse(null);
		if (curso.getSubject().getCenter().getLogo() != null) {
			parametros.put("logo", curso.getSubject().getCenter().getLogo().getImagenIcon().getImage());
		}
		// Centre text has the form "name (code)", and the subject line adds " - " and the course
		// code.
		parametros.put("textoCentro", curso.getSubject().getCenter().getName() + " (" + curso.getSubject().getCenter().getCode() + ")");
		parametros.put("textoAsignaturaCurso", curso.getSubject().getName() + " (" + curso.getSubject().getCode() + ") - " + curso.getCode());
		parametros.put("fecha", Misc.formatLargeDate(ExamUtils.toLocalDate2(examen.getDate()), null));
		parametros.put("tarea", examen.getDescription());
		// No model is set, since this document is not tied to one exam model.
		parametros.put("modelo", null);
		parametros.put("identificador", config.getIdentifier());
		parametros.put("instrucciones", config.getInstructions());
		// Instructions are printed on the document itself, not on a separate page.
		parametros.put("instruccionesAparte", false);
		return parametros;
	}

	private void cargarParametros() {
		// Only the saved ids are attached here, under the client property "seleccionarId"; the
		// combos are still empty, and the items are selected later through
		// ExamUtils.selectClientItem as each list is loaded.
		comboCentro.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
		comboAsignatura.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
		comboCurso.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
		comboExamen.putClientProperty("seleccionarId", ExamConfig.getInstance().getExamId());
	}

	private void guardarParametros() {
		// A combo with no selection stores null, so the next opening selects nothing at that
		// level.
		ExamConfig.getInstance().setCenterId(comboCentro.getSelectedIndex() == -1 ? null : getCentroSeleccionado().getId());
		ExamConfig.getInstance().setSubjectId(comboAsignatura.getSelectedIndex() == -1 ? null : getAsignaturaSeleccionada().getId());
		ExamConfig.getInstance().setCourseId(comboCurso.getSelectedIndex() == -1 ? null : getCursoSeleccionado().getId());
		ExamConfig.getInstance().setExamId(comboExamen.getSelectedIndex() == -1 ? null : getExamenSeleccionado().getId());
	}

	private void cargarCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
			public List<CenterRef> buscarCentros() {
				// A valid user passes null as the group; any other user is limited to the
				// configured group's id.
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null
						: ExamConfig.getInstance().getGroup().getId());
			}

			public void mostrarCentros(final List<CenterRef> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// With no centres, nothing below is loaded and the chain stops here.
					comboCentro.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (CenterRef centro : lista) {
						comboCentro.addItem(centro);
					}
					// Centres are loaded once per dialog, so the saved centre is always restored
					// without checking primeraCarga.
					ExamUtils.selectClientItem(comboCentro);
					cargando = false;
					// Called directly because the listener ignored the selection made while
					// `cargando` was set.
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
		// Cleared before the query so an old subject list is not shown for the new centre.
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
						// After the first pass a centre change always selects its first subject.
						comboAsignatura.setSelectedIndex(0);
					}
					cargando = false;
					// Called directly because the listener ignored the subject selection made
					// while `cargando` was set.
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
		comboCurso.removeAllItems();
		// Exams are cleared too, since they belong to the previous course.
		comboExamen.removeAllItems();
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
			protected List<CourseOption> buscarCursos() throws Exception {
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}

			protected void mostrarCursos(final List<CourseOption> lista) {
				if (lista == null) {
					return;
				}
				cargando = true;
				for (CourseOption curso : lista) {
					comboCurso.addItem(curso);
				}
				// If the popup is open it is closed and reopened so it shows the new items at the
				// right size.
				if (comboCurso.isPopupVisible()) {
					comboCurso.hidePopup();
					comboCurso.showPopup();
				}
				// Cleared under `cargando`, but the selection below comes after `cargando` is
				// reset, so it fires the listener, which loads the exams.
				comboCurso.setSelectedIndex(-1);
				cargando = false;
				if (primeraCarga) {
					ExamUtils.selectClientItem(comboCurso);
				} else if (comboCurso.getItemCount() != 0) {
					comboCurso.setSelectedIndex(0);
				}
				// Nothing was selected, so no exam load will follow; the first pass ends here and
				// the controls are updated directly.
				if (comboCurso.getSelectedIndex() == -1) {
					primeraCarga = false;
					ajustarControles();
				}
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

	/** Carga las pruebas de desarrollo y las de tipo test corregidas del curso */
	private void cargarExamenes() {
		comboExamen.removeAllItems();
		new AbstractAplSwingWorker<List<ExamSession>, Void>(CLASE + ".cargarExamenes") {
			protected List<ExamSession> buscarExamenes() throws Exception {
				// Only exams in the four listed states are offered for the selected subject and
				// course.
				return examenRepository.findRecordsByCodesForOwner(getAsignaturaSeleccionada().getId(),
						getCursoSeleccionado().getId(), EstadoExamen.CORREGIDO, EstadoExamen.DESARROLLO_NUEVO,
						EstadoExamen.DESARROLLO_CORREGIDO, EstadoExamen.DESARROLLO_CERRADO);
			}

			protected void mostrarExamenes(final List<ExamSession> lista) {
				if (lista != null) {
					cargando = true;
					for (ExamSession examen : lista) {
						comboExamen.addItem(examen);
					}
					// Unlike the course stage, the exam selection is made while `cargando` is
					// still set, so the listener does not fire and cargarPreguntas is called once
					// below.
					comboExamen.setSelectedIndex(-1);
					if (comboExamen.getItemCount() == 0) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else if (primeraCarga) {
						ExamUtils.selectClientItem(comboExamen);
					} else {
						comboExamen.setSelectedIndex(0);
					}
					cargando = false;
				}
				// Cleared even when the list is null, so later changes always select the first
				// item instead of the saved one.
				primeraCarga = false;
				cargarPreguntas();
			}

			@Override
			protected Object construct() throws Exception {
				return buscarExamenes();
			}

			@Override
			protected void finished(final List<ExamSession> result) {
				mostrarExamenes(result);
			}
		}.queue(getContentPane());
	}

	private void mostrarSinAsignaturas() {
		// With no subjects, every lower combo is emptied and the controls are updated before the
		// message.
		comboAsignatura.setSelectedIndex(-1);
		comboCurso.removeAllItems();
		comboExamen.removeAllItems();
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

	private ExamSession getExamenSeleccionado() {
		return (ExamSession) comboExamen.getSelectedItem();
	}

	private void initComponents() {
		getLabel("lblCentro", "lblCentro.text");
		comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		comboCentro.addItemListener(cambioListener);
		// Prototype values fix each combo's width regardless of its item texts.
		comboCentro.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		comboAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		comboAsignatura.addItemListener(cambioListener);
		comboAsignatura.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		comboCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		comboCurso.addItemListener(cambioListener);
		comboCurso.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
		getLabel("lblExamenes", "lblExamenes.text");
		comboExamen = getComboBox("cmbExamen", "cmbExamen.toolTipText");
		// The shortcut texts 18, 17 and 82 match the action codes handled in TeclasHandler.
		btnVer = getButton("btnVer", "Rectificar.btnVer.toolTipText", "ver22", AbstractKeyHandler.getText(18));
		btnImprimir = getButton("btnImprimir", "Rectificar.btnImprimir.toolTipText", "imprimir22",
				AbstractKeyHandler.getText(17));
		btnRectificar = getButton("btnRectificar", "Rectificar.btnRectificar.toolTipText", "guardar22",
				AbstractKeyHandler.getText(82));
		comboExamen.addItemListener(cambioListener);
		tblPreguntas = getTable("tblPreguntas");
		modeloPreguntas = new AplTableModel(new ColumnConfig(Misc.getBundle("Rectificar.numero"), String.class),
				new ColumnConfig(Misc.getBundle("Rectificar.pregunta"), String.class),
				new ColumnConfig(Misc.getBundle("Rectificar.clave"), String.class, true),
				new ColumnConfig(Misc.getBundle("Rectificar.anulada"), Boolean.class, true), new ColumnConfig("", ExamQuestion.class));
		// The last width is 0, which hides the column that holds the ExamQuestion objects.
		MiscComponent.initTable(modeloPreguntas, tblPreguntas, new SubtleBackgroundCellRenderer(), new int[] { 16, 50, 20, 14, 0 });
	}

	@PostConstruct
	private void inicializarDatos() {
		cargarCentros();
	}

	private class CambioComboListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only selection events are handled, and none while a loader has `cargando` set.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (e.getSource() == comboCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == comboAsignatura) {
					cargarCursos();
				} else if (e.getSource() == comboCurso) {
					cargarExamenes();
				} else if (e.getSource() == comboExamen) {
					cargarPreguntas();
				}
			}
		}
	}

	private class TeclasHandler extends DialogKeyHandler {
		private TeclasHandler() {
			super(RectifyForm.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Application-wide keys are handled first, then the dialog's own keys in the base
			// class, and last this form's three actions.
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 18:
				btnVer.doClick();
				break;
			case 17:
				btnImprimir.doClick();
				break;
			case 82:
				btnRectificar.doClick();
				break;
			default:
				// Unrecognised actions return without consuming the event, so other handlers still
				// receive it.
				return;
			}
			e.consume();
		}
	}
}
