/*
 * Drives a grades report dialog whose combos cascade from center to subject to course to question
 * type to exam, each level loaded in a background worker whose completion starts the next level.
 * The inherited view, print and save actions then fill a Jasper report from the ranking rows of
 * the chosen course and exam. The shared flag actualizando mutes the item listener while a worker
 * fills a combo, so a programmatic fill never starts a second load. On the first pass,
 * primeraCarga lets the subject and course combos pick ids restored from ExamConfig. On exit the
 * selections go back to ExamConfig and the check options to a GradesReport bean. Statistics,
 * export and e-mail each read the same ranking rows in a worker and report the outcome when it
 * finishes.
 */
package app.answersheet;

import app.alumnos.ConsultarEstadisticasDialog;
import app.bean.GradesReport;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.StudentGradeDto;
import app.dto.SubjectRef;
import app.enums.TipoPregunta;
import app.exam.Subject;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import com.midanix.base.tool.ProcessAdapter;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Notas de una prueba (botón "Notas" de TCap): se elige la prueba corregida (o de desarrollo) de un curso y se
 * muestran, imprimen o guardan las notas de sus alumnos con las opciones elegidas. También se consultan las
 * estadísticas de la prueba y se exportan los ficheros de resultados de los alumnos. Las pruebas del curso se cargan
 * con {@link ExamenesWorker}.
 */
@Component
@Scope("prototype")
public class GradesForm extends AbstractAplReport {

	private static final long serialVersionUID = 7730149611546087421L;

	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	ExamenRepository examRepository;
	@Autowired
	private NotaRepository notaRepository;

	private AplComboBox<CenterRef> comboCentro;
	private AplComboBox<SubjectRef> comboAsignatura;
	private AplComboBox<CourseOption> comboCurso;
	AplComboBox<TipoPregunta> tipoCombo;
	AplComboBox<ExamSession> examCombo;
	private JCheckBox chkOcultarDni;
	private JCheckBox chkMostrarNombre;
	private JCheckBox chkMostrarAciertos;
	private JCheckBox chkMostrarCodigo;
	private JCheckBox chkExcluirAusentes;
	private JButton btnEstadisticas;
	private JButton btnExportar;
	private JButton btnCorreo;
	/**
	 * One listener instance serves all five combos and tells them apart by event source.
	 */
	private final CambioComboListener cambioListener = new CambioComboListener();
	/** Carga de combos en curso (sin eventos de selección) */
	boolean actualizando = false;
	/** Prueba que se selecciona al terminar la carga de las pruebas */
	ExamSession examPendiente;
	/** La primera carga de las pruebas selecciona la guardada en la configuración */
	boolean primerCargaExamenes = true;
	/**
	 * Stays true until the first course list has been shown. While it is true, the subject and
	 * course combos select the saved id instead of their first item.
	 */
	private boolean primeraCarga = true;
	/** Carpeta de exportación de los resultados */
	private String carpetaExportar;

	/**
	 * Order matters: initComponents must create the combos before the focus policy and
	 * ajustarControles read them, and the saved ids are set before any data arrives.
	 */
	public GradesForm(final Window padre) {
		super(padre, "jfd/Notas.jfd", "Notas", true, false, false);
		initComponents();
		setFocusTraversalPolicy(new java.awt.Component[] { comboCentro, comboAsignatura, comboCurso, tipoCombo, examCombo,
				chkOcultarDni, chkMostrarNombre, chkMostrarAciertos, chkMostrarCodigo, chkExcluirAusentes, cmbFormato,
				texFichero });
		// examCombo is still empty here, so every report button starts disabled.
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles the inherited buttons first. Only this dialog's own buttons are
		// dispatched below.
		super.actionPerformed(e);
		if (e.getSource() == btnEstadisticas) {
			consultarEstadisticas();
		} else if (e.getSource() == btnExportar) {
			exportarNotas();
		} else if (e.getSource() == btnCorreo) {
			enviarCorreo();
		}
	}

	@Override
	public void salir() {
		// Each id is stored as null when its combo has no selection, so the next opening restores
		// nothing for that level.
		guardarParametros();
		ExamConfig.getInstance().setCenterId(comboCentro.getSelectedIndex() == -1 ? null : getCentroSeleccionado().getId());
		ExamConfig.getInstance().setSubjectId(comboAsignatura.getSelectedIndex() == -1 ? null : getAsignaturaSeleccionada().getId());
		ExamConfig.getInstance().setCourseId(comboCurso.getSelectedIndex() == -1 ? null : getCursoSeleccionado().getId());
		ExamConfig.getInstance().setExamId(examCombo.getSelectedIndex() == -1 ? null : getExamenSeleccionado().getId());
		dispose();
		TCap.getInstance().showLogo();
	}

	@Override
	public void setFoco() {
		comboCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Evaluation mode locks the format combo; cargarParametros has already forced PDF in that
		// case.
		if (ExamConfig.getInstance().isModoEvaluacion()) {
			cmbFormato.setEnabled(false);
		}
		final boolean hayExamen = examCombo.getSelectedIndex() != -1;
		// A null state counts as neither test nor development. For example, a development exam
		// enables view, print and save, but not statistics or export.
		final boolean test = hayExamen && getExamenSeleccionado().getState() != null
				&& !getExamenSeleccionado().getState().isDesarrollo();
		btnExaminar.setEnabled(hayExamen);
		btnVer.setEnabled(hayExamen);
		btnImprimir.setEnabled(hayExamen);
		btnGuardar.setEnabled(hayExamen);
		btnEstadisticas.setEnabled(test);
		btnExportar.setEnabled(test);
		// This runs after every worker finishes, so focus returns to the center combo each time.
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected AbstractAplReport.ReportKeyHandler createKeyHandler() {
		return new TeclasInformeHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	@Override
	protected boolean comprobar() {
		// An exam is the only required selection. The warning names the field by the combo's
		// tooltip text.
		if (examCombo.getSelectedIndex() == -1) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", examCombo.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			examCombo.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	protected void cargarParametros() {
		// The saved ids are stored on each combo as a client property, so they are already present
		// when the items arrive later from the workers.
		comboCentro.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
		comboAsignatura.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
		comboCurso.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
		examCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getExamId());
		final GradesReport bean = (GradesReport) getBean(GradesReport.class);
		chkOcultarDni.setSelected(bean.isHideDni());
		chkMostrarNombre.setSelected(bean.isShowName());
		chkMostrarAciertos.setSelected(bean.isShowScores());
		chkMostrarCodigo.setSelected(bean.isShowCode());
		chkExcluirAusentes.setSelected(bean.isExcludeAbsent());
		// PDF is used in evaluation mode or when no format was saved.
		final EnumData.FormatoListado formato = ExamConfig.getInstance().isModoEvaluacion() || bean.getFormato() == null
				? EnumData.FormatoListado.PDF : bean.getFormato();
		cmbFormato.setSelectedItem(formato);
		// When no file was saved, or the saved path is a directory, the name is built from the
		// bundle text plus the chosen format's extension, placed in that directory or in the
		// user's default folder.
		if (bean.getFichero() == null || new File(bean.getFichero()).isDirectory()) {
			texFichero.setText(Paths.get(bean.getFichero() == null ? Misc.getDefaultUserFolder() : bean.getFichero(),
					Misc.getBundle("Notas.fichero") + '.' + formato.getExtension()).toString());
		} else {
			texFichero.setText(bean.getFichero());
		}
		// The saved export folder becomes the starting directory of the chooser in exportarNotas.
		carpetaExportar = bean.getImportExportOption();
	}

	@Override
	protected void guardarParametros() {
		final GradesReport bean = (GradesReport) getBean(GradesReport.class);
		bean.setHideDni(chkOcultarDni.isSelected());
		bean.setShowName(chkMostrarNombre.isSelected());
		bean.setShowScores(chkMostrarAciertos.isSelected());
		bean.setShowCode(chkMostrarCodigo.isSelected());
		bean.setExcludeAbsent(chkExcluirAusentes.isSelected());
		bean.setFormato((EnumData.FormatoListado) cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		bean.setImportExportOption(carpetaExportar);
		// ficheroBean is the inherited bean file; the export folder is stored alongside the check
		// options.
		Misc.saveBean(ficheroBean, bean);
	}

	@Override
	protected void setValoresDefecto() {
		// Only the check boxes are reset to the defaults of a fresh bean. Format and file name
		// keep their current values.
		final GradesReport bean = new GradesReport();
		chkOcultarDni.setSelected(bean.isHideDni());
		chkMostrarNombre.setSelected(bean.isShowName());
		chkMostrarAciertos.setSelected(bean.isShowScores());
		chkMostrarCodigo.setSelected(bean.isShowCode());
		chkExcluirAusentes.setSelected(bean.isExcludeAbsent());
	}

	@Override
	protected JasperPrint generarInforme() throws JRException {
		// The flags go in this order: show name, hide DNI, and include absent, which is the
		// inverse of the exclude box.
		final List<StudentGradeDto> notas = notaRepository.findResultadosRanking(getCursoSeleccionado(),
				getExamenSeleccionado(), chkMostrarNombre.isSelected(), chkOcultarDni.isSelected(),
				!chkExcluirAusentes.isSelected());
		// With no rows, null is returned before any report parameter is built.
		if (notas == null || notas.isEmpty()) {
			return null;
		}
		setParametros();
		return rellenarInforme("/jasper/Notas.jasper", parametros, notas);
	}

	@Override
	protected void setParametros() {
		// This starts from the shared ExamUtils parameters and adds this report's own keys on top.
		parametros = ExamUtils.getReportParams();
		final Subject asignatura = asignaturaRepository.findByIdWithCentro(getAsignaturaSeleccionada().getId()).orElse(null);
		if (asignatura.getCenter().getLogo() != null) {
			parametros.put("logo", asignatura.getCenter().getLogo().getImagenIcon().getImage());
		}
		parametros.put("textoCentro", asignatura.getCenter().getName() + " (" + asignatura.getCenter().getCode() + ")");
		parametros.put("textoAsignatura", asignatura.getName() + " (" + asignatura.getCode() + ")");
		parametros.put("curso", getCursoSeleccionado().getCode());
		parametros.put("examen", getExamenSeleccionado().getDescription());
		parametros.put("fecha", Misc.formatLargeDate(getExamenSeleccionado().getDate(), null));
		parametros.put("ocultarDni", chkOcultarDni.isSelected());
		parametros.put("mostrarNombre", chkMostrarNombre.isSelected());
		parametros.put("mostrarAciertos", chkMostrarAciertos.isSelected());
		parametros.put("mostrarCodigo", chkMostrarCodigo.isSelected());
		// The desarrollo flag is false when the exam has no state.
		parametros.put("desarrollo", getExamenSeleccionado().getState() != null && getExamenSeleccionado().getState().isDesarrollo());
		// The alumno flag is true when TCap reports no edition.
		parametros.put("alumno", TCap.getInstance().getEdition() == null);
	}

	/** Estadísticas de la prueba seleccionada (total de alumnos con nota) */
	private void consultarEstadisticas() {
		if (!comprobar()) {
			return;
		}
		cargandoDatos(Misc.getBundle("Notas.cargando"));
		new AbstractAplSwingWorker<List<StudentGradeDto>, Void>(CLASE + ".btnEstadisticas") {
			// The course and exam are captured when the worker is created, on the event thread,
			// before it runs.
			final CourseOption curso = getCursoSeleccionado();
			final ExamSession examen = getExamenSeleccionado();
			Subject asignatura;

			protected List<StudentGradeDto> buscarNotas() throws Exception {
				asignatura = asignaturaRepository.findByIdWithCentro(getAsignaturaSeleccionada().getId()).orElse(null);
				// All flags are false here. Only the row count reaches the dialog, so the display
				// options do not matter.
				return notaRepository.findResultadosRanking(curso, examen, false, false, false);
			}

			protected void mostrarEstadisticas(final List<StudentGradeDto> notas) {
				// Controls are readjusted whether or not rows arrived; a null result skips the
				// dialog.
				ajustarControles();
				if (notas != null) {
					((ConsultarEstadisticasDialog) TCap.resolveBean("consultarEstadisticas", ConsultarEstadisticasDialog.class,
							TCap.getInstance(), asignatura, curso, examen, notas.size())).setVisible(true);
				}
			}

			@Override
			protected Object construct() throws Exception {
				return buscarNotas();
			}

			@Override
			protected void finished(final List<StudentGradeDto> result) {
				mostrarEstadisticas(result);
			}
		}.queue(getContentPane());
	}

	/** Exporta los ficheros de resultados de los alumnos con nota a la carpeta elegida */
	private void exportarNotas() {
		if (!comprobar()) {
			return;
		}
		final JFileChooser selector = new JFileChooser();
		ExamUtils.configureFileChooser(selector);
		selector.setDialogTitle(btnExportar.getToolTipText());
		selector.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The chooser opens on the last export folder.
		setSelectedFile(selector, carpetaExportar, true);
		if (selector.showSaveDialog(getContentPane()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		// If the dialog is approved with nothing selected, the current directory is used.
		carpetaExportar = (selector.getSelectedFile() == null ? selector.getCurrentDirectory() : selector.getSelectedFile()).getPath();
		cargandoDatos(Misc.getBundle("Notas.exportando"));
		new AbstractAplSwingWorker<List<File>, Void>(CLASE + ".btnExportar") {
			final CourseOption curso = getCursoSeleccionado();
			final ExamSession examen = getExamenSeleccionado();
			// The folder is copied into the worker, so later changes to carpetaExportar do not
			// affect a running export.
			final String carpeta = carpetaExportar;

			protected List<File> exportar() throws Exception {
				final List<Long> idsNota = new ArrayList<>();
				for (StudentGradeDto nota : notaRepository.findResultadosRanking(curso, examen, false, false, false)) {
					// Rows without a grade id produce no file to export.
					if (nota.getGradeId() != null) {
						idsNota.add(nota.getGradeId());
					}
				}
				final List<File> exportados = new ArrayList<>();
				// With no grade ids the repository is not called, and the empty list leads to the
				// no-data warning.
				if (idsNota.isEmpty()) {
					return exportados;
				}
				for (File fichero : examRepository.exportarNotas(examen.getId(), idsNota, true)) {
					// Each file is copied under its own name into the chosen folder, overwriting
					// any file there. For example, three returned files give three copies, and the
					// message reports 3.
					exportados.add(Files.copy(fichero.toPath(), Paths.get(carpeta, fichero.getName()),
							StandardCopyOption.REPLACE_EXISTING).toFile());
				}
				return exportados;
			}

			protected void mostrarExportados(final List<File> ficheros) {
				ajustarControles();
				if (ficheros == null) {
					return;
				}
				if (ficheros.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				} else {
					// The parameters are saved only after files were written, so only a folder
					// that was actually used is remembered.
					guardarParametros();
					AplOptionPane.showDialog(getContentPane(),
							Misc.getBundle("Notas.msg.exportar", String.valueOf(ficheros.size()), carpeta),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
				}
			}

			@Override
			protected Object construct() throws Exception {
				return exportar();
			}

			@Override
			protected void finished(final List<File> result) {
				mostrarExportados(result);
			}
		}.queue(getContentPane());
	}

	/** Envía a los alumnos con correo el resultado de la prueba seleccionada (guardarNotas) */
	private void enviarCorreo() {
		if (!comprobar()) {
			return;
		}
		cargandoDatos(Misc.getBundle("enviandoCorreo"));
		new AbstractAplSwingWorker<List<StudentGradeDto>, Void>(CLASE + ".btnCorreo") {
			final CourseOption curso = getCursoSeleccionado();
			final ExamSession examen = getExamenSeleccionado();
			// The center id is read on the event thread when the worker is created.
			final Long idCentro = getCentroSeleccionado().getId();
			List<StudentGradeDto> notas;

			@Override
			protected Object construct() throws Exception {
				// The rows are kept in a field so that finished can inspect them after
				// guardarNotas returns.
				notas = notaRepository.findResultadosRanking(curso, examen, false, false, false);
				return examRepository.guardarNotas(new ProcessAdapter<>(), idCentro, examen.getId(), notas, true);
			}

			@Override
			protected void finished(final List<StudentGradeDto> enviados) {
				ajustarControles();
				if (enviados == null) {
					return;
				}
				// Only the first non-null error among the rows is shown, and it turns the message
				// into a warning. For example, 8 graded rows, 2 of them without e-mail, give
				// sinCorreo = 2.
				final String error = notas.stream().map(StudentGradeDto::getError).filter(Objects::nonNull).findFirst().orElse(null);
				final long sinCorreo = notas.stream().filter(n -> n.getGradeId() != null && n.getEmail() == null).count();
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("EnviarCorreo.msg.correoAlumno", String.valueOf(enviados.size()))
						+ "\n" + Misc.getBundle("EnviarCorreo.lblNoIncluidos.text", String.valueOf(sinCorreo)) + (error == null ? "" : "\n" + error),
						Misc.getBundle(error == null ? "msg.informacion" : "msg.aviso"),
						error == null ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
			}
		}.queue(getContentPane());
	}

	/** Carga las pruebas del curso y del tipo seleccionados */
	private void cargarExamenes() {
		// The flag keeps the listener from reacting to events fired while the combo is cleared.
		actualizando = true;
		examCombo.removeAllItems();
		actualizando = false;
		// With no course the exam combo stays empty and ajustarControles disables the report
		// buttons.
		if (getCursoSeleccionado() == null) {
			ajustarControles();
			return;
		}
		new ExamenesWorker(this, CLASE + ".cargarExamenes").queue(getContentPane());
	}

	/** No hay pruebas con notas en el curso */
	void mostrarSinExamenes() {
		// Clearing the flag stops a later load from trying to restore the saved exam.
		primerCargaExamenes = false;
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	private void cargarCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
			public List<CenterRef> buscarCentros() {
				// A valid user passes no group id; any other user is filtered by their own group.
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null
						: ExamConfig.getInstance().getGroup().getId());
			}

			public void mostrarCentros(final List<CenterRef> lista) {
				// With no centers the cascade stops here after the message.
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					comboCentro.setSelectedIndex(-1);
				} else {
					// Items are added with the listener muted. The cascade then continues
					// explicitly with cargarAsignaturas, because the selection made here fired no
					// load.
					actualizando = true;
					for (CenterRef centro : lista) {
						comboCentro.addItem(centro);
					}
					ExamUtils.selectClientItem(comboCentro);
					actualizando = false;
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
		// The combo is cleared before the query runs, so an old subject cannot stay selectable
		// while new ones load.
		comboAsignatura.removeAllItems();
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
			protected List<SubjectRef> buscarAsignaturas() throws Exception {
				return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
			}

			protected void mostrarAsignaturas(final List<SubjectRef> lista) {
				if (lista == null || lista.size() == 0) {
					mostrarSinAsignaturas();
				} else {
					actualizando = true;
					for (SubjectRef asignatura : lista) {
						comboAsignatura.addItem(asignatura);
					}
					// After the first pass, a center change always selects the first subject.
					if (primeraCarga) {
						// Primera carga: se selecciona la asignatura guardada
						ExamUtils.selectClientItem(comboAsignatura);
					} else {
						comboAsignatura.setSelectedIndex(0);
					}
					actualizando = false;
					// The next level is started explicitly, because the listener ignored the
					// selection made above.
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
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
			protected List<CourseOption> buscarCursos() throws Exception {
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}

			protected void mostrarCursos(final List<CourseOption> lista) {
				// Only a null list stops the cascade. An empty list still reaches cargarExamenes,
				// which finds no course and disables the buttons.
				if (lista == null) {
					return;
				}
				actualizando = true;
				for (CourseOption curso : lista) {
					comboCurso.addItem(curso);
				}
				// If the popup is open it is closed and reopened, so it is drawn with the newly
				// added items.
				if (comboCurso.isPopupVisible()) {
					comboCurso.hidePopup();
					comboCurso.showPopup();
				}
				if (primeraCarga) {
					ExamUtils.selectClientItem(comboCurso);
					// The flag is cleared only here, once center, subject and course have all had
					// their saved ids applied.
					primeraCarga = false;
				} else if (comboCurso.getItemCount() != 0) {
					comboCurso.setSelectedIndex(0);
				}
				actualizando = false;
				cargarExamenes();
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
		// The downstream combos are cleared too, so no course or exam from the previous center
		// remains.
		comboAsignatura.setSelectedIndex(-1);
		comboCurso.removeAllItems();
		examCombo.removeAllItems();
		ajustarControles();
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas", getCentroSeleccionado().getCode()),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Each getter returns null when its combo has no selection.
	 */
	private CenterRef getCentroSeleccionado() {
		return (CenterRef) comboCentro.getSelectedItem();
	}

	private SubjectRef getAsignaturaSeleccionada() {
		return (SubjectRef) comboAsignatura.getSelectedItem();
	}

	CourseOption getCursoSeleccionado() {
		return (CourseOption) comboCurso.getSelectedItem();
	}

	private ExamSession getExamenSeleccionado() {
		return (ExamSession) examCombo.getSelectedItem();
	}

	private void initComponents() {
		getLabel("lblCentro", "lblCentro.text");
		comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		comboCentro.addItemListener(cambioListener);
		// Prototype values fix the width of each combo, independent of the loaded items.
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
		tipoCombo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
		// NINGUNO is selected before the listener is attached, so this initial choice starts no
		// load.
		tipoCombo.setSelectedItem(TipoPregunta.NINGUNO);
		tipoCombo.addItemListener(cambioListener);
		getLabel("lblExamenes", "lblExamenes.text");
		examCombo = getComboBox("cmbExamen", "cmbExamen.toolTipText");
		examCombo.addItemListener(cambioListener);
		getPanel("pnlNotas");
		chkOcultarDni = getCheckBox("chkOcultarDni", "chkOcultarDni.text");
		chkMostrarNombre = getCheckBox("chkMostrarNombre", "Notas.chkMostrarNombre.text");
		chkMostrarAciertos = getCheckBox("chkMostrarAciertos", "Notas.chkMostrarAciertos.text");
		chkMostrarCodigo = getCheckBox("chkMostrarCodigo", "Notas.chkMostrarCodigo.text");
		chkExcluirAusentes = getCheckBox("chkExcluirAusentes", "Notas.chkExcluirAusentes.text");
		btnEstadisticas = getButton("btnEstadisticas", "Notas.btnEstadisticas.toolTipText", "resultados22",
				AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_R));
		btnExportar = getButton("btnExportar", "Notas.btnExportar.toolTipText", "exportar22",
				AbstractKeyHandler.getText(28));
		btnCorreo = getButton("btnCorreo", "btnCorreo.toolTipText", "correo22", AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_M));
		MiscComponent.setToolTip(texFichero, Misc.getBundle("Notas.texFichero.toolTipText"));
		MiscComponent.setToolTip(btnVer, Misc.getBundle("Notas.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
		MiscComponent.setToolTip(btnImprimir, Misc.getBundle("Notas.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
		MiscComponent.setToolTip(btnGuardar, Misc.getBundle("Notas.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));
	}

	@PostConstruct
	private void inicializarDatos() {
		cargarCentros();
	}

	private class CambioComboListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Deselection events and events fired while actualizando is set are ignored, so each
			// user change starts exactly one load.
			if (e.getStateChange() == ItemEvent.SELECTED && !actualizando) {
				if (e.getSource() == comboCentro) {
					cargarAsignaturas();
				} else if (e.getSource() == comboAsignatura) {
					cargarCursos();
				} else if (e.getSource() == comboCurso) {
					cargarExamenes();
				} else if (e.getSource() == tipoCombo) {
					// Se mantiene la prueba si es del nuevo tipo
					examPendiente = getExamenSeleccionado();
					cargarExamenes();
				} else if (e.getSource() == examCombo) {
					// An exam change reloads nothing; it only re-enables the buttons to match the
					// exam's state.
					ajustarControles();
				}
			}
		}
	}

	private class TeclasInformeHandler extends ReportKeyHandler {
		private TeclasInformeHandler() {
			super(GradesForm.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Global TCap keys are handled first, then the base report keys, then this dialog's
			// own shortcuts.
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			// The modifiers must be exactly Ctrl+Shift; for example, Ctrl+Alt+Shift+R does not
			// open the statistics.
			if (e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK) && e.getKeyCode() == KeyEvent.VK_R) {
				btnEstadisticas.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 28) {
				btnExportar.doClick();
				e.consume();
			}
		}
	}
}
