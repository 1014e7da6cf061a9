/*
 * Runs the correction of a test from a folder of scanned answer sheets and opens the results once
 * it finishes. Four combos form a chain (centre → subject → course → exam), and each level is
 * filled by a background worker that then starts the next. The `cargando` flag stops the item
 * listener from reacting while a combo is being filled. `primeraCarga` makes the first pass
 * restore the selections saved in `ExamConfig` instead of picking the first item. Parameters are
 * read when the dialog is built and written back on exit and before each correction, which calls
 * `examenRepository.generarExamen` and sends its progress to the status label.
 */
package app.answersheet;

import app.alumnos.importacion.CorrectionResultsDialog;
import app.alumnos.importacion.ProcessReport;
import app.bean.CorrectTestBean;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.SubjectRef;
import app.enums.EstadoExamen;
import app.enums.IdentificationType;
import app.exam.Formula;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.ExamUtils.IdentifierOption;
import app.exam2.ExamUtils.SheetTemplate;

import com.midanix.base.tool.ProcessAdapter;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Corrección de una prueba (botón "Corregir" de TCap): se elige la prueba, el tipo y la plantilla de la hoja de
 * respuestas y la carpeta con las hojas escaneadas; el proceso de corrección lee las hojas, guarda las notas y su
 * resultado se revisa en {@link CorrectionResultsDialog}.
 */
@Component
@Scope("prototype")
public class CorrectTestForm extends AbstractAplDialog {

	private static final long serialVersionUID = -5238001772309484156L;

	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private ExamenRepository examenRepository;

	private AplComboBox<CenterRef> comboCentro;
	private AplComboBox<SubjectRef> comboAsignatura;
	private AplComboBox<CourseOption> comboCurso;
	private AplComboBox<ExamSession> comboExamen;
	private JRadioButton radIdentificador;
	private JRadioButton radCodigoBarras;
	private ButtonGroup grupoTipoHoja;
	private JRadioButton rad140x2;
	private JRadioButton radDinamica;
	private ButtonGroup grupoPlantilla;
	private AplTextField texPreguntas;
	private AplTextField texRespuestas;
	private AplTextField texColumnas;
	private AplTextField texPreguntasColumna;
	private AplTextField texDirectorio;
	private JButton btnExaminar;
	private JCheckBox chkRenombrar;
	private JButton btnCorregir;
	/**
	 * One listener instance of each kind is shared by all combos and all template radios; each
	 * tells the source apart with `e.getSource()`.
	 */
	private final CambioComboListener cambioListener = new CambioComboListener();
	private final CambioPlantillaListener plantillaListener = new CambioPlantillaListener();
	/**
	 * True while a worker adds items to a combo. Adding the first item to an empty `JComboBox`
	 * selects it and fires a SELECTED event, and `CambioComboListener` ignores events while this
	 * flag is set so the chain is not started twice.
	 */
	private boolean cargando = false;
	/**
	 * Stays true until the first chain ends (no course selected, or exams loaded). While true,
	 * each level selects the saved id through `ExamUtils.selectClientItem` instead of index 0.
	 */
	private boolean primeraCarga = true;

	public CorrectTestForm(final Window padre) {
		super(padre, "jfd/CorregirPrueba.jfd", "CorregirPrueba");
		initComponents();
		setFocusTraversalPolicy(new java.awt.Component[] { comboCentro, comboAsignatura, comboCurso, comboExamen,
				radIdentificador, rad140x2, texPreguntas, texRespuestas, texColumnas, texPreguntasColumna, texDirectorio,
				chkRenombrar });
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnCorregir) {
			corregirPrueba();
		} else if (e.getSource() == btnExaminar) {
			seleccionarDirectorio();
		}
	}

	@Override
	public void salir() {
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
		final boolean dinamica = getPlantilla() == SheetTemplate.DINAMICA;
		texPreguntas.setEnabled(dinamica);
		texRespuestas.setEnabled(dinamica);
		texColumnas.setEnabled(dinamica);
		texPreguntasColumna.setEnabled(dinamica);
		btnExaminar.setEnabled(comboExamen.getItemCount() != 0);
		btnCorregir.setEnabled(comboExamen.getItemCount() != 0);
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
		if (comboExamen.getSelectedIndex() == -1) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", comboExamen.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			comboExamen.requestFocus();
			return false;
		}
		if (getPlantilla() == SheetTemplate.DINAMICA
				&& !ExamUtils.validateExamFields(getContentPane(), texPreguntas, texRespuestas, texColumnas, texPreguntasColumna)) {
			return false;
		}
		if (texDirectorio.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texDirectorio.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texDirectorio.requestFocus();
			return false;
		}
		if (!new File(texDirectorio.getText()).isDirectory()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			texDirectorio.requestFocus();
			return false;
		}
		return true;
	}

	/** Corrige las hojas escaneadas de la carpeta y muestra el resultado de la corrección */
	private void corregirPrueba() {
		if (!comprobar()) {
			return;
		}
		boolean borrarNotas = false;
		// Only an exam already in state CORREGIDO prompts. YES sets `borrarNotas`, NO keeps the
		// grades, and any other answer (cancel or closing the dialog) returns without correcting.
		if (getExamenSeleccionado().getState() == EstadoExamen.CORREGIDO) {
			// La prueba ya tiene notas: se pregunta si se borran antes de corregir
			final int respuesta = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirPrueba.msg.borrarNotas"),
					Misc.getBundle("CorregirPrueba.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO_CANCEL, 2);
			if (respuesta == JOptionPane.YES_OPTION) {
				borrarNotas = true;
			} else if (respuesta != JOptionPane.NO_OPTION) {
				setFoco();
				return;
			}
		}
		// The current choices are stored before the run starts, whatever its outcome.
		guardarParametros();
		cargandoDatos(Misc.getBundle("CorregirPrueba.corrigiendo"));
		// Copied to a final local so the anonymous worker below can capture it.
		final boolean borrar = borrarNotas;
		new AbstractAplSwingWorker<ProcessReport, Void>(CLASE + ".btnCorregir") {
			// These field initialisers run when the worker is created inside the button handler.
			// They snapshot the combos and fields at that moment, so edits made during the run do
			// not change what is corrected.
			final CourseOption curso = getCursoSeleccionado();
			final ExamSession examen = getExamenSeleccionado();
			final IdentificationType tipo = ((IdentifierOption) MiscComponent.getSelectedOption(grupoTipoHoja)).getIdentifierType();
			final SheetTemplate plantilla = getPlantilla();
			final boolean dinamica = plantilla == SheetTemplate.DINAMICA;
			// The four counts are read only for the dynamic template; for fixed templates they go
			// to the repository as null.
			final Integer preguntas = dinamica ? texPreguntas.getNumber(true) : null;
			final Integer respuestas = dinamica ? texRespuestas.getNumber(true) : null;
			final Integer columnas = dinamica ? texColumnas.getNumber(true) : null;
			final Integer preguntasColumna = dinamica ? texPreguntasColumna.getNumber(true) : null;
			final String directorio = texDirectorio.getText();
			final boolean renombrar = chkRenombrar.isSelected();
			// Not final: it is filled by `corregir` and then reused by `mostrarResultado` for the
			// results dialog.
			Formula formula;

			protected ProcessReport corregir() throws Exception {
				// The exam's formula is fetched first so the same object is passed both to grading
				// and to the results dialog.
				formula = examenRepository.getFormulaByExamen(examen.getId());
				return examenRepository.generarExamen(new Informador(), curso, examen, directorio, tipo, plantilla, preguntas,
						respuestas, columnas, preguntasColumna, formula, renombrar, borrar);
			}

			// Controls are re-enabled first. Only a non-null report opens the results dialog;
			// afterwards the exams are reloaded because a NUEVO exam may now be CORREGIDO.
			protected void mostrarResultado(final ProcessReport resultado) {
				ajustarControles();
				if (resultado != null) {
					((CorrectionResultsDialog) TCap.resolveBean("resultadosCorregir", CorrectionResultsDialog.class,
							TCap.getInstance(), resultado, curso, examen.getId(), plantilla, tipo, formula, renombrar,
							TCap.getInstance().getEdition() != null)).setVisible(true);
					// La prueba puede haber cambiado de estado
					cargarExamenes();
				}
			}

			@Override
			protected Object construct() throws Exception {
				return corregir();
			}

			@Override
			protected void finished(final ProcessReport result) {
				mostrarResultado(result);
			}
		}.queue(getContentPane());
	}

	/**
	 * Opens a directory-only chooser that starts at the folder already typed. If the user approves
	 * with nothing selected, the chooser's current directory is used instead.
	 */
	private void seleccionarDirectorio() {
		final JFileChooser selector = new JFileChooser();
		ExamUtils.configureFileChooser(selector);
		selector.setDialogTitle(texDirectorio.getToolTipText());
		selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setSelectedFile(selector, texDirectorio.getText(), true);
		if (selector.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			texDirectorio.setText((selector.getSelectedFile() == null ? selector.getCurrentDirectory() : selector.getSelectedFile()).getPath());
		}
		texDirectorio.requestFocus();
	}

	/**
	 * Returns the option bound to the selected template radio; it is null if no radio in the group
	 * is selected.
	 */
	private SheetTemplate getPlantilla() {
		return (SheetTemplate) MiscComponent.getSelectedOption(grupoPlantilla);
	}

	/**
	 * Saved ids are stored as the client property "seleccionarId" on each combo, and the first
	 * loading pass later hands those combos to `ExamUtils.selectClientItem`. Dynamic counts of 0
	 * are shown as empty fields; for example, a saved 0 questions leaves the field blank.
	 */
	private void cargarParametros() {
		comboCentro.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
		comboAsignatura.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
		comboCurso.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
		comboExamen.putClientProperty("seleccionarId", ExamConfig.getInstance().getExamId());
		final CorrectTestBean bean = (CorrectTestBean) getBean(CorrectTestBean.class);
		MiscComponent.setSelectedButton(grupoTipoHoja, bean.getSheetType());
		// A saved DINAMICA template falls back to HR_100x4 when dynamic sheets are disabled,
		// because the DINAMICA radio is then hidden.
		MiscComponent.setSelectedButton(grupoPlantilla,
				bean.getTemplateType() == SheetTemplate.DINAMICA && !ExamConfig.getInstance().isDinamica() ? SheetTemplate.HR_100x4
						: bean.getTemplateType());
		if (bean.getTemplateType() == SheetTemplate.DINAMICA) {
			texPreguntas.setNumber(bean.getQuestions() == 0 ? null : bean.getQuestions());
			texRespuestas.setNumber(bean.getAnswers() == 0 ? null : bean.getAnswers());
			texColumnas.setNumber(bean.getColumns() == 0 ? null : bean.getColumns());
			texPreguntasColumna.setNumber(bean.getQuestionsPerColumn() == 0 ? null : bean.getQuestionsPerColumn());
		}
		texDirectorio.setText(bean.getScanDirectory());
		chkRenombrar.setSelected(bean.isRename());
	}

	private void guardarParametros() {
		// An empty combo stores null, so the next opening selects nothing at that level.
		ExamConfig.getInstance().setCenterId(comboCentro.getSelectedIndex() == -1 ? null : getCentroSeleccionado().getId());
		ExamConfig.getInstance().setSubjectId(comboAsignatura.getSelectedIndex() == -1 ? null : getAsignaturaSeleccionada().getId());
		ExamConfig.getInstance().setCourseId(comboCurso.getSelectedIndex() == -1 ? null : getCursoSeleccionado().getId());
		ExamConfig.getInstance().setExamId(comboExamen.getSelectedIndex() == -1 ? null : getExamenSeleccionado().getId());
		// A new bean replaces the saved one entirely; the four counts are set only for the dynamic
		// template and otherwise keep the bean's defaults.
		final CorrectTestBean bean = new CorrectTestBean();
		bean.setSheetType((IdentifierOption) MiscComponent.getSelectedOption(grupoTipoHoja));
		bean.setTemplateType(getPlantilla());
		if (getPlantilla() == SheetTemplate.DINAMICA) {
			bean.setQuestions(texPreguntas.getNumber(true));
			bean.setAnswers(texRespuestas.getNumber(true));
			bean.setColumns(texColumnas.getNumber(true));
			bean.setQuestionsPerColumn(texPreguntasColumna.getNumber(true));
		}
		bean.setScanDirectory(texDirectorio.getText());
		bean.setRename(chkRenombrar.isSelected());
		Misc.saveBean(ficheroBean, bean);
	}

	/**
	 * Passes null as the group for a valid user and the user's group id otherwise. An empty or
	 * null list shows a message and ends the chain.
	 */
	private void cargarCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
			public List<CenterRef> buscarCentros() {
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null
						: ExamConfig.getInstance().getGroup().getId());
			}

			public void mostrarCentros(final List<CenterRef> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					comboCentro.setSelectedIndex(-1);
				} else {
					// The saved centre is selected while `cargando` is set, so the listener stays
					// quiet and subjects are loaded explicitly just below.
					cargando = true;
					for (CenterRef centro : lista) {
						comboCentro.addItem(centro);
					}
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
		// Clearing fires only DESELECTED events, which the listener ignores.
		comboAsignatura.removeAllItems();
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
			protected List<SubjectRef> buscarAsignaturas() throws Exception {
				// Subjects are always those of the centre selected when the worker runs.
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
					// Outside the first load, a change of centre always selects the first subject.
					// The selection happens under `cargando`, and the next level is then started
					// directly.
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
		// Exams are cleared together with courses, so a stale exam never stays beside a new
		// subject.
		comboCurso.removeAllItems();
		comboExamen.removeAllItems();
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
			protected List<CourseOption> buscarCursos() throws Exception {
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}

			protected void mostrarCursos(final List<CourseOption> lista) {
				// A null list leaves both combos empty and skips `ajustarControles`.
				if (lista == null) {
					return;
				}
				cargando = true;
				for (CourseOption curso : lista) {
					comboCurso.addItem(curso);
				}
				// An open popup is closed and reopened so it shows the new items.
				if (comboCurso.isPopupVisible()) {
					comboCurso.hidePopup();
					comboCurso.showPopup();
				}
				// Unlike the other levels, the selection below is made after `cargando` is
				// cleared. Its SELECTED event reaches `CambioComboListener`, which loads the
				// exams. The index is reset first so that event fires even for the item that
				// `addItem` picked by itself.
				comboCurso.setSelectedIndex(-1);
				cargando = false;
				if (primeraCarga) {
					ExamUtils.selectClientItem(comboCurso);
				} else if (comboCurso.getItemCount() != 0) {
					comboCurso.setSelectedIndex(0);
				}
				// No course is selected when the list is empty or the saved id is not found. The
				// chain stops here, so the first-load flag is ended and controls are adjusted at
				// this level.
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

	/** Carga las pruebas tipo test nuevas o corregidas del curso */
	private void cargarExamenes() {
		// The selected exam is read before clearing so a reload after a correction can keep it.
		final ExamSession seleccionado = getExamenSeleccionado();
		comboExamen.removeAllItems();
		new AbstractAplSwingWorker<List<ExamSession>, Void>(CLASE + ".cargarExamenes") {
			protected List<ExamSession> buscarExamenes() throws Exception {
				// Only exams in state NUEVO or CORREGIDO for this subject and course are listed.
				return examenRepository.findRecordsByCodesForOwner(getAsignaturaSeleccionada().getId(),
						getCursoSeleccionado().getId(), EstadoExamen.NUEVO, EstadoExamen.CORREGIDO);
			}

			protected void mostrarExamenes(final List<ExamSession> lista) {
				if (lista != null) {
					cargando = true;
					for (ExamSession examen : lista) {
						comboExamen.addItem(examen);
					}
					// The exam combo has no item listener, so selecting here starts no further
					// loading.
					comboExamen.setSelectedIndex(-1);
					cargando = false;
					if (comboExamen.getItemCount() == 0) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else if (primeraCarga) {
						ExamUtils.selectClientItem(comboExamen);
					} else if (seleccionado != null) {
						// Recarga tras la corrección: se mantiene la prueba
						for (int i = 0; i < comboExamen.getItemCount(); i++) {
							if (comboExamen.getItemAt(i).getId().equals(seleccionado.getId())) {
								comboExamen.setSelectedIndex(i);
							}
						}
					}
					// Falls back to the first exam when the saved or previous id is not in the new
					// list, for example after the exam changed to a state outside the filter.
					if (comboExamen.getSelectedIndex() == -1 && comboExamen.getItemCount() != 0) {
						comboExamen.setSelectedIndex(0);
					}
				}
				// Runs even for a null list, so the first-load mode ends after the first exam
				// query in every case.
				primeraCarga = false;
				ajustarControles();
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

	/**
	 * Clears the lower levels and refreshes controls before the message, which names the code of
	 * the selected centre.
	 */
	private void mostrarSinAsignaturas() {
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

	/**
	 * Builds a template radio bound to its `SheetTemplate`, labelled with the template's display
	 * text. It is wired to `plantillaListener` so the count fields follow the selection.
	 */
	private JRadioButton radioPlantilla(final String nombre, final SheetTemplate plantilla) {
		final JRadioButton radio = getRadioButton(nombre, plantilla, "");
		radio.setText(plantilla.getDisplayText());
		radio.addItemListener(plantillaListener);
		return radio;
	}

	/**
	 * Combos get a prototype display value so their width comes from the sample text rather than
	 * from the longest loaded item.
	 */
	private void initComponents() {
		getLabel("lblCentro", "lblCentro.text");
		comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		comboCentro.addItemListener(cambioListener);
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

		getPanel("pnlTipoHoja", "pnlTipoHojaRespuesta.title");
		radIdentificador = getRadioButton("radIdentificador", IdentifierOption.DI, "");
		radIdentificador.setText(IdentifierOption.DI.getDisplayName());
		radCodigoBarras = getRadioButton("radCodigoBarras", IdentifierOption.CODIGO_BARRAS, "");
		radCodigoBarras.setText(IdentifierOption.CODIGO_BARRAS.getDisplayName());
		// Both identification radios share a `ButtonGroup`, taken from the first radio's model;
		// `MiscComponent` reads and sets the sheet type through that group.
		grupoTipoHoja = ((DefaultButtonModel) radIdentificador.getModel()).getGroup();

		getPanel("pnlHojaRespuestas", "pnlHojaRespuestas.title");
		rad140x2 = radioPlantilla("rad140x2", SheetTemplate.HR_140x2);
		radioPlantilla("rad176x2", SheetTemplate.HR_176x2);
		radioPlantilla("rad120x3", SheetTemplate.HR_120x3);
		radioPlantilla("rad154x3", SheetTemplate.HR_154x3);
		radioPlantilla("rad100x4", SheetTemplate.HR_100x4);
		radioPlantilla("rad132x4", SheetTemplate.HR_132x4);
		radioPlantilla("rad80x5", SheetTemplate.HR_80x5);
		radioPlantilla("rad110x5", SheetTemplate.HR_110x5);
		getRadioButton("radSecundaria", SheetTemplate.SECUNDARIA, "CorregirPrueba.radSecundaria.text")
				.addItemListener(plantillaListener);
		radDinamica = getRadioButton("radDinamica", SheetTemplate.DINAMICA, "radDinamica.text");
		radDinamica.addItemListener(plantillaListener);
		// All template radios share the group of `rad140x2`, which `getPlantilla` and the saved
		// parameters use.
		grupoPlantilla = ((DefaultButtonModel) rad140x2.getModel()).getGroup();
		getLabel("lblPreguntas", "lblPreguntas.text");
		texPreguntas = getTextField("texPreguntas", "texPreguntas.toolTipText");
		getLabel("lblRespuestas", "lblRespuestas.text");
		texRespuestas = getTextField("texRespuestas", "texRespuestas.toolTipText");
		getLabel("lblColumnas", "lblColumnas.text");
		texColumnas = getTextField("texColumnas", "texColumnas.toolTipText");
		getLabel("lblPreguntasColumna", "lblPreguntasColumna.text");
		texPreguntasColumna = getTextField("texPreguntasColumna", "texPreguntasColumna.toolTipText");
		// With dynamic sheets disabled, both the DINAMICA radio and the panel holding the four
		// count fields are hidden.
		if (!ExamConfig.getInstance().isDinamica()) {
			// Sin hojas dinámicas
			radDinamica.setVisible(false);
			texPreguntas.getParent().setVisible(false);
		}

		getLabel("lblDirectorio", "CorregirPrueba.lblDirectorio.text");
		texDirectorio = getTextField("texDirectorio", "CorregirPrueba.texDirectorio.toolTipText", false);
		// The action codes 19 and 28 given to the buttons' texts are the same codes handled in
		// `TeclasHandler`.
		btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		chkRenombrar = getCheckBox("chkRenombrar", "CorregirPrueba.chkRenombrar.text");
		btnCorregir = getButton("btnCorregir", "CorregirPrueba.btnCorregir.toolTipText", "corregir22",
				AbstractKeyHandler.getText(28));
	}

	@PostConstruct
	private void inicializarDatos() {
		cargarCentros();
	}

	/** Muestra en la etiqueta de estado los avisos del proceso de corrección */
	private class Informador extends ProcessAdapter<String> {
		@Override
		public void notifyChunck(final String avance) {
			// `invokeLater` moves the label update onto the Swing event thread, whatever thread
			// the correction reports progress from.
			SwingUtilities.invokeLater(() -> lblEstado.setText(avance));
		}
	}

	private class CambioComboListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only real user selections trigger loading: each level loads the one below it, and
			// the exam combo has no listener.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				if (e.getSource() == comboCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == comboAsignatura) {
					cargarCursos();
				} else if (e.getSource() == comboCurso) {
					cargarExamenes();
				}
			}
		}
	}

	private class CambioPlantillaListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Same rule as `ajustarControles`: selecting any radio other than DINAMICA
				// disables the four count fields.
				final boolean dinamica = e.getSource() == radDinamica;
				texPreguntas.setEnabled(dinamica);
				texRespuestas.setEnabled(dinamica);
				texColumnas.setEnabled(dinamica);
				texPreguntasColumna.setEnabled(dinamica);
			}
		}
	}

	private class TeclasHandler extends DialogKeyHandler {
		private TeclasHandler() {
			super(CorrectTestForm.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The main window and the base handler see every key first. Action 19 opens the folder
			// chooser only from the folder field, and action 28 starts the correction from
			// anywhere. The event is consumed only when one of these actions ran.
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 19:
				if (e.getComponent() == texDirectorio) {
					btnExaminar.doClick();
					break;
				}
				return;
			case 28:
				btnCorregir.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}
	}
}
