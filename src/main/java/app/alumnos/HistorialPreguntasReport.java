/*
 * Builds a Swing report dialog for browsing the change history of questions and exporting it
 * through a Jasper report. The user narrows the search with cascading combos (centre, subject,
 * course, topic) and must pick a change type. A background worker then loads matching rows into
 * `preguntas`, which feeds both the table and the report data source. Each filter combo keeps a
 * fixed "all" entry at index 0, and the getters turn that entry into null. The shared listener is
 * muted through `ignorarEventos` while workers fill combos. Output format and file path are read
 * from a saved bean at construction and written back when the dialog closes with an empty table.
 */
package app.alumnos;

import app.exam.Course;
import app.exam.Subject;
import app.exam.Topic;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.QuestionHistoryDto;
import app.dto.SubjectRef;

import app.enums.ChangeType;
import app.enums.TipoPregunta;

import app.bean.QuestionHistoryReport;

import app.alumnos.importacion.QuestionHistoryDialog;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new dialog for every lookup. Field injection happens only after the
 * constructor returns, so the constructor must not touch the repositories; the first repository
 * call is made from `iniciar`.
 */
@Component
@Scope("prototype")
public class HistorialPreguntasReport extends AbstractAplReport {
	
	private static final long serialVersionUID = 6818131315376972814L;
	
	// Columnas de la tabla de preguntas
	private static final int COL_FECHA = 0;
	private static final int COL_HORA = 1;
	private static final int COL_USUARIO = 2;
	private static final int COL_CENTRO = 3;
	private static final int COL_ASIGNATURA = 4;
	private static final int COL_CURSO = 5;
	private static final int COL_TEMA = 6;
	private static final int COL_PREGUNTA = 7;
	private static final int COL_TEXTO = 8;
	/**
	 * The last two columns are given width 0 in `inicializarTabla`. They carry the id and type
	 * that `abrirHistorial` passes to the history dialog.
	 */
	private static final int COL_ID = 9;
	private static final int COL_TIPO = 10;
	
	/**
	 * These repositories are null while the constructor runs and become usable from `iniciar`
	 * onward.
	 */
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	private PreguntaRepository preguntaRepository;
	
	//Componentes
	private AplComboBox<Object> comboCentro;
	private AplComboBox<Object> comboAsignatura;
	private AplComboBox<Object> comboCurso;
	/**
	 * Holds plain topic titles; `temasPorNombre` maps each title back to its `Topic` to get the
	 * id.
	 */
	private AplComboBox<String> comboTema;
	/**
	 * Starts with no selection (index -1), so `botonVer` stays disabled until a change type is
	 * chosen.
	 */
	private AplComboBox<ChangeType> comboOperacion;
	private AplTable tablaPreguntas;
	private JButton botonVer;
	private JButton botonHistorial;
	
	/**
	 * One listener instance serves all five combos and tells them apart by event source.
	 */
	private final FiltroItemListener filtroListener = new FiltroItemListener();
	/**
	 * Keyed by title, so two topics with the same title in one course leave only the last one
	 * loaded. Hashtable rejects null keys, so titles must be non-null.
	 */
	private final Map<String, Topic> temasPorNombre = new Hashtable<String, Topic>();
	protected AplTableModel modeloTabla;
	/**
	 * Result of the last search, written by the search worker and read when filling rows and
	 * generating the report.
	 */
	private List<QuestionHistoryDto> preguntas;
	/**
	 * Set while workers add items to a combo, so the selection events those additions may fire do
	 * not trigger the cascade in `FiltroItemListener`.
	 */
	private boolean ignorarEventos = false;
	
	/**
	 * Components must exist before the table, focus policy and `ajustarControles`, because that
	 * method reads combo indices and the table row count. Saved parameters are loaded last.
	 */
	public HistorialPreguntasReport(final Window padre) {
		super(padre, "jfd/HistorialPreguntas.jfd", "HistorialPreguntas", false, false, false);
		inicializarComponentes();
		inicializarTabla();
		
		setFocusTraversalPolicy(new java.awt.Component[] { comboCentro, comboAsignatura, comboCurso, comboTema, comboOperacion, cmbFormato, texFichero });
		ajustarControles();
		cargarParametros();
	}
	
	@Override
	public void actionPerformed(final ActionEvent event) {
		super.actionPerformed(event);
		if (event.getSource() == botonVer) {
			buscarPreguntas();
		} else if (event.getSource() == btnLimpiar) {
			limpiarFiltros();
		} else if (event.getSource() == botonHistorial) {
			abrirHistorial();
		}
	}
	
	@Override
	public void salir() {
		if (tablaPreguntas.getRowCount() == 0) {
			guardarParametros();
			dispose();
		} else {
			limpiarForm();
			setFoco();
		}
	}
	
	@Override
	public void setFoco() {
		if (tablaPreguntas.getRowCount() != 0) {
			tablaPreguntas.setSelectedRow(0);
			tablaPreguntas.requestFocus();
		} else {
			comboCentro.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		
		botonVer.setEnabled(comboOperacion.getSelectedIndex() != -1);
		btnLimpiar.setEnabled(comboCentro.getSelectedIndex() != 0);
		
		habilitarControles(tablaPreguntas.getRowCount() != 0);
		// With 12 rows, the status label shows the `totalPreguntas` message filled with "12". With
		// no rows, it is emptied.
		lblEstado.setText(tablaPreguntas.getRowCount() == 0 ? null : Misc.getBundle("totalPreguntas", new String[] { String.valueOf(tablaPreguntas.getRowCount()) }));
		
		// Every call moves focus, so anything that calls this method, such as the end of a search,
		// also repositions focus.
		setFoco();
	}
	
	protected void ayuda()  {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda", new String[] { }), Misc.getBundle("msg.informacion", new String[] { }), JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Without a saved file, the path defaults to the user folder plus a bundle-supplied name. The
	 * extension comes from the saved format, or from PDF when no format was saved.
	 */
	protected void cargarParametros() {
		QuestionHistoryReport bean = (QuestionHistoryReport)getBean(QuestionHistoryReport.class);
		
		cmbFormato.setSelectedItem(bean.getFormato());
		if (bean.getFichero() == null) {
			texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("HistorialPreguntas.listado", new String[] {  }) + "." + 
					(bean.getFormato() == null ? EnumData.FormatoListado.PDF.getExtension() : bean.getFormato().getExtension())).toString());
		} else {
			texFichero.setText(bean.getFichero());
		}
	}
	
	/**
	 * Accepts every state; nothing is checked before the report is generated.
	 */
	protected boolean comprobar() {
		return true;
	}
	
	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new HistorialKeyHandler();
	}

	/**
	 * Returns null when the last search found nothing. Otherwise it rebuilds the parameters and
	 * fills the compiled report with one record per history entry.
	 */
	protected JasperPrint generarInforme() throws JRException {
		if (preguntas != null && !preguntas.isEmpty()) {
			setParametros();
			return rellenarInforme("/jasper/HistorialPreguntas.jasper", parametros, preguntas);
		}
		return null;
	}

	/**
	 * Stores the current format and path so `cargarParametros` can restore them the next time the
	 * dialog opens.
	 */
	protected void guardarParametros()  {
		QuestionHistoryReport bean = (QuestionHistoryReport) getBean(QuestionHistoryReport.class);
		
		bean.setFormato((EnumData.FormatoListado) cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());
		
		Misc.saveBean(ficheroBean, bean);
	}
	
	@Override
	protected void limpiarForm() {
		modeloTabla.removeAll();
		
		habilitarControles(false);
		lblEstado.setText(null);
	}
	
	/**
	 * Starts from the shared report parameters. A logo is added only when a subject is selected
	 * and its centre has one. `modificadas` is true only for the modification change type.
	 */
	protected void setParametros() {
		parametros = ExamUtils.getReportParams();
		if (getAsignaturaSeleccionada() != null) {
			Subject asignatura = asignaturaRepository.findByIdWithCentro(getAsignaturaSeleccionada().getId()).orElse(null);
			if (asignatura.getCenter().getLogo() != null) {
				parametros.put("logo", asignatura.getCenter().getLogo().getImagenIcon().getImage());
			}
		}
		parametros.put("modificadas", comboOperacion.getSelectedItem() == ChangeType.MODIFICACION);
	}
	
	/**
	 * Returns null for every component.
	 */
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Ties the history button and every output control (format, file, browse, view, print, save)
	 * to whether results are shown.
	 */
	private void habilitarControles(final boolean activar) {
		botonHistorial.setEnabled(activar);
		
		cmbFormato.setEnabled(activar);
		texFichero.setEnabled(activar);
		btnExaminar.setEnabled(activar);
		btnVer.setEnabled(activar);
		btnImprimir.setEnabled(activar);
		btnGuardar.setEnabled(activar);
	}
	
	/**
	 * Uses the selected row's hidden id and type columns to open the per-question history dialog.
	 * Focus then returns to the table.
	 */
	private void abrirHistorial() {
		TCap.resolveBean("historial", QuestionHistoryDialog.class, TCap.getInstance(), modeloTabla.getValueAt(tablaPreguntas.getSelectedRow(), COL_ID), modeloTabla.getValueAt(tablaPreguntas.getSelectedRow(), COL_TIPO));
		tablaPreguntas.requestFocus();
	}
	
	/**
	 * A `setSelectedIndex` call that changes the selection fires the shared listener, which
	 * rebuilds the dependent combo. Resetting the operation to -1 produces no SELECTED event, so
	 * both buttons are disabled here by hand.
	 */
	private void limpiarFiltros() {
		comboCentro.setSelectedIndex(0);
		comboAsignatura.setSelectedIndex(0);
		comboTema.setSelectedIndex(0);
		comboOperacion.setSelectedIndex(-1);
		
		botonVer.setEnabled(false);
		btnLimpiar.setEnabled(false);
		
		limpiarForm();
		
		setFoco();
	}
	
	/**
	 * Clears old rows before the query so a failed or empty search never shows stale results next
	 * to the loading message.
	 */
	private void buscarPreguntas() {
		cargandoDatos(Misc.getBundle("cargandoPreguntas", new String[]{ }));
		limpiarForm();
		
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerPreguntas") {
			protected Boolean consultarPreguntas() throws Exception {
				// Passes null for each level left at its "all" entry, plus the chosen change type.
				preguntas = preguntaRepository.findRevisionesDto(getCentroSeleccionado() == null ? null : getCentroSeleccionado().getId(), getAsignaturaSeleccionada() == null ? null : getAsignaturaSeleccionada().getId(), getIdCursoSeleccionado(), getIdTemaSeleccionado(), (ChangeType)comboOperacion.getSelectedItem());
				return true;
			}
			
			protected void mostrarResultadoPreguntas(final Boolean data) {
				// If the worker produced no result, the rows are skipped, but controls are still
				// readjusted so the buttons and status reflect the empty table.
				if (data != null && preguntas != null) {
					cargarFilas();
					if (tablaPreguntas.getRowCount() == 0) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenPreguntas", new String[]{ }), Misc.getBundle("msg.informacion", new String[]{ }),
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
				ajustarControles();
			}
			
			@Override
			protected Boolean construct() throws Exception {
				return consultarPreguntas();
			}
			
			@Override
			protected void finished(final Boolean data) {
				mostrarResultadoPreguntas(data);
			}
			
		}.queue(getContentPane());
	}
	
	/**
	 * Called only after the listener has reset the subject combo to its "all" entry. The loaded
	 * subjects are appended after that entry.
	 */
	private void cargarAsignaturas() {
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
			public List<SubjectRef> consultarAsignaturas() {
				// Runs only when a centre is selected, so the selected centre is non-null here.
				return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
			}
			
			public void mostrarAsignaturas(final List<SubjectRef> lista) {
				if (lista != null) {
					for (SubjectRef asignatura : lista) {
						comboAsignatura.addItem(asignatura);
					}
				}
			}
			
			@Override
			public List<SubjectRef> construct() throws Exception {
				return consultarAsignaturas();
			}
			
			@Override
			public void finished(final List<SubjectRef> lista) {
				mostrarAsignaturas(lista);
			}
			
		}.queue(getContentPane());
	}
	
	private void cargarCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
			public List<CenterRef> consultarCentros() {
				// Valid users see centres from every group (filter null); any other user sees only
				// centres of their own group.
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
			}
			
			public void mostrarCentros(final List<CenterRef> lista) {
				if (lista != null) {
					// Adding items must not re-enter the cascade, so the listener is muted for the
					// loop.
					ignorarEventos = true;
					for (CenterRef centro : lista) {
						comboCentro.addItem(centro);
					}
					ignorarEventos = false;
				}
				// Recomputes button states and focus once the centre list is in place, including
				// when the load returned nothing.
				ajustarControles();
			}
			
			@Override
			public List<CenterRef> construct() throws Exception {
				return consultarCentros();
			}
			
			@Override
			public void finished(final List<CenterRef> lista) {
				mostrarCentros(lista);
			}
			
		}.queue(getContentPane());
	}

	/**
	 * Runs only when a subject is selected. Courses are appended after the "all" entry added by
	 * the listener.
	 */
	private void cargarCursos() {
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
			public List<CourseOption> consultarCursos() {
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}
			
			public void mostrarCursos(final List<CourseOption> lista) {
				if (lista != null) {
					ignorarEventos = true;
					for (CourseOption curso : lista) {
						comboCurso.addItem(curso);
					}
					ignorarEventos = false;
				}
			}
			
			@Override
			public List<CourseOption> construct() throws Exception {
				return consultarCursos();
			}
			
			@Override
			public void finished(final List<CourseOption> lista) {
				mostrarCursos(lista);
			}
			
		}.queue(getContentPane());
	}

	/**
	 * Loads the full course with its topics. Titles are added in `sortedTopics` order, and each
	 * title is recorded in `temasPorNombre` so the id can be recovered later.
	 */
	private void cargarTemas() {
		new AbstractAplSwingWorker<Course, Void>(CLASE + ".cargarTemas") {
			public Course consultarCursoDetalle() {
				return cursoRepository.findByIdConDetalles(getCursoSeleccionado().getId()).orElse(null);
			}
			
			public void mostrarTemas(final Course curso) {
				if (curso != null) {
					ignorarEventos = true;
					curso.sortedTopics().forEach(tema -> {
						comboTema.addItem(tema.getTitle());
						temasPorNombre.put(tema.getTitle(), tema);
					});
					ignorarEventos = false;
				}
			}
			
			@Override
			public Course construct() throws Exception {
				return consultarCursoDetalle();
			}
			
			@Override
			public void finished(final Course curso) {
				mostrarTemas(curso);
			}
		}.queue(getContentPane());
	}
	
	/**
	 * Index 0 is the "all" entry, so it yields null, meaning no subject filter.
	 */
	private SubjectRef getAsignaturaSeleccionada() {
		return comboAsignatura.getSelectedIndex() == 0 ? null : (SubjectRef)comboAsignatura.getSelectedItem();
	}
	
	private CenterRef getCentroSeleccionado() {
		return comboCentro.getSelectedIndex() == 0 ? null : (CenterRef)comboCentro.getSelectedItem();
	}
	
	private Long getIdCursoSeleccionado() {
		return getCursoSeleccionado() == null ? null : getCursoSeleccionado().getId();
	}
	
	private CourseOption getCursoSeleccionado() {
		return comboCurso.getSelectedIndex() == 0 ? null : (CourseOption)comboCurso.getSelectedItem();
	}
	
	/**
	 * Translates the selected title back to a topic id through `temasPorNombre`. Index 0 means no
	 * topic filter.
	 */
	private Long getIdTemaSeleccionado() {
		return comboTema.getSelectedIndex() == 0 ? null : temasPorNombre.get(comboTema.getSelectedItem()).getId();
	}
	
	/**
	 * Each filter combo receives its "all" entry before its listener, so index 0 always means no
	 * filter. Prototype values only size the combos. The tooltip shortcut codes (18, 16, 83, 17,
	 * 14) are the same action codes the key handler reacts to.
	 */
	private void inicializarComponentes() {
		getLabel("lblCentro", "lblCentro.text", new String[]{ });
		comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		comboCentro.addItem(Misc.getBundle("todos", new String[]{ }));
		comboCentro.addItemListener(filtroListener);
		comboCentro.setPrototypeDisplayValue("XXXXXXXXXX");
				
		getLabel("lblAsignatura", "lblAsignatura.text", new String[]{ });
		comboAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		comboAsignatura.addItem(Misc.getBundle("todas", new String[]{ }));
		comboAsignatura.addItemListener(filtroListener);
		comboAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		
		getLabel("lblCurso", "lblCurso.text", new String[]{ });
		comboCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		comboCurso.addItem(Misc.getBundle("todos", new String[]{ }));
		comboCurso.addItemListener(filtroListener);
		comboCurso.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
		
		getLabel("lblTema", "lblTema.text", new String[]{ });
		comboTema = getComboBox("cmbTema", "cmbTema.toolTipText");
		comboTema.addItem(Misc.getBundle("todos", new String[]{ }));
		comboTema.addItemListener(filtroListener);
		comboTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		
		getLabel("lblOperacion", "lblOperacion.text", new String[]{ });
		comboOperacion = getComboBox("cmbOperacion", "cmbOperacion.toolTipText");
		comboOperacion.addItem(ChangeType.MODIFICACION);
		comboOperacion.addItem(ChangeType.BORRADO);
		// The selection is cleared before the listener is attached, so this reset fires no event.
		comboOperacion.setSelectedIndex(-1);
		comboOperacion.addItemListener(filtroListener);
		
		tablaPreguntas = getTable("tblPreguntas");
		
		botonVer = getButton("btnVerPreguntas", "btnVerPreguntas.toolTipText", "ver22", new String[]{ AbstractKeyHandler.getText(18) });
		btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", new String[]{ AbstractKeyHandler.getText(16) });
		botonHistorial = getButton("btnHistorial", "btnHistorial.toolTipText", "historialPregunta18", new String[]{ AbstractKeyHandler.getText(83) });
		
		getPanel("pnlHistorial");
		
		MiscComponent.setToolTip(texFichero, Misc.getBundle("HistorialPreguntas.texFichero.toolTipText", new String[]{ }));
		MiscComponent.setToolTip(btnVer, Misc.getBundle("HistorialPreguntas.btnVer.toolTipText", new String[]{ AbstractKeyHandler.getText(18) }));
		MiscComponent.setToolTip(btnImprimir, Misc.getBundle("HistorialPreguntas.btnImprimir.toolTipText", new String[]{ AbstractKeyHandler.getText(17) }));
		MiscComponent.setToolTip(btnGuardar, Misc.getBundle("HistorialPreguntas.btnGuardar.toolTipText", new String[]{ AbstractKeyHandler.getText(14) }));
		
		setTitle(getTitulo());
		
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}
	
	/**
	 * Column order must match the `COL_` constants, because `cargarFilas` and the renderer index
	 * by them. The 11 widths follow the same order.
	 */
	private void inicializarTabla() {
		modeloTabla = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig(Misc.getBundle("lblFecha.text", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("hora", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("lblUsuario.text", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("lblCentro.text", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("lblAsignatura.text", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("lblCurso.text", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("lblTema.text", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("lblPregunta.text", new String[]{ }), String.class),
				new ColumnConfig(Misc.getBundle("lblTexto.text", new String[]{ }), String.class),
				new ColumnConfig("", Long.class),
				new ColumnConfig("", TipoPregunta.class)
		});

		MiscComponent.initTable(modeloTabla, tablaPreguntas, new HistorialCellRenderer(), 
				new int[] { 25, 15, 15, 20, 30, 30, 35, 18, 75, 0, 0 }, new int[0]);
	}
	
	/**
	 * Runs after injection, so loading centres here can use the repositories. The window is shown
	 * once centre loading has been queued.
	 */
	@PostConstruct
	private void iniciar() {
		cargarCentros();
		setVisible(true);
	}
	
	/**
	 * Fills one row per entry, in `COL_` order. The question HTML is converted to plain text for
	 * display, while the id and type go into the hidden columns.
	 */
	private void cargarFilas() {
		Object[] fila = new Object[modeloTabla.getColumnCount()];
		for (QuestionHistoryDto pregunta : preguntas) {
			fila[COL_FECHA] = pregunta.getDate();
			fila[COL_HORA] = pregunta.getTime();
			fila[COL_USUARIO] = pregunta.getUser();
			fila[COL_CENTRO] = pregunta.getCenterCode();
			fila[COL_ASIGNATURA] = pregunta.getSubjectCode();
			fila[COL_CURSO] = pregunta.getCourseCode();
			fila[COL_TEMA] = pregunta.getTopicTitle();
			fila[COL_PREGUNTA] = pregunta.getOrder();
			fila[COL_TEXTO] = Misc.html2text(pregunta.getQuestion());
			fila[COL_ID] = pregunta.getId();
			fila[COL_TIPO] = pregunta.getType();
			
			modeloTabla.addRow(fila);
		}
	}
	
	/**
	 * Centres the date and time cells. The cast assumes the superclass returns an `InertLabel`.
	 */
	private class HistorialCellRenderer extends SubtleBackgroundCellRenderer {
		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == COL_FECHA || column == COL_HORA) ((AplTableCellRenderer.InertLabel)c).setHorizontalAlignment(SwingConstants.CENTER);
			return c;
		}
	}
	
	private class FiltroItemListener implements ItemListener {
		
		@Override
		public void itemStateChanged(final ItemEvent event) {
			// Only selections are handled, never deselections, and nothing is handled while a
			// worker is filling a combo.
			if (event.getStateChange() == ItemEvent.SELECTED && !ignorarEventos) {
				Object o = event.getSource();
				
				//Borrar los resultados si se cambia alguno de los filtros
				if (tablaPreguntas.getRowCount() != 0) {
					limpiarForm();
				}
				
				if (o == comboCentro) {
					// Adding the "all" entry to an emptied combo selects it, which fires SELECTED
					// on the subject combo. That event resets courses, and the course reset in
					// turn resets topics. So one centre change clears the whole chain below it.
					comboAsignatura.removeAllItems();
					comboAsignatura.addItem(Misc.getBundle("todas", new String[]{ }));
					
					btnLimpiar.setEnabled(comboCentro.getSelectedIndex() != 0);
					
					if (getCentroSeleccionado() != null) {
						cargarAsignaturas();
					}
				} else if (o == comboAsignatura) {
					comboCurso.removeAllItems();
					comboCurso.addItem(Misc.getBundle("todos", new String[]{ }));
					
					if (getAsignaturaSeleccionada() != null) {
						cargarCursos();
					}
				} else if (o == comboCurso) {
					comboTema.removeAllItems();
					comboTema.addItem(Misc.getBundle("todos", new String[]{ }));
					// The map is cleared together with the topic combo so stale titles from the
					// previous course cannot resolve to wrong ids.
					temasPorNombre.clear();
					
					if (getCursoSeleccionado() != null) {
						cargarTemas();
					}
				} else if (o == comboOperacion) {
					// The first chosen change type enables search and clear, mirroring the rule in
					// `ajustarControles`.
					botonVer.setEnabled(true);
					btnLimpiar.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Maps report shortcuts onto this dialog's buttons, after the application-wide handler and the
	 * base report handler have seen the key.
	 */
	private class HistorialKeyHandler extends ReportKeyHandler {
		
		private HistorialKeyHandler() {
			super(HistorialPreguntasReport.this);
		}
		
		@Override
		public void keyPressed(final KeyEvent event) {
			TCap.getInstance().handleKeyPressed(event);
			super.keyPressed(event);
			
			java.awt.Component component = event.getComponent();	
			// -1 and unknown codes return without consuming the event. 18 runs the search when the
			// table is empty and views the report when rows exist. 43 and 44 move focus out of the
			// table only when the key comes from the table.
			switch(getAction(event.getModifiersEx(), event.getKeyCode())) {
			case -1:
				return;
			case 16:
				btnLimpiar.doClick();
				break;
			case 18:
				if (tablaPreguntas.getRowCount() == 0) {
					botonVer.doClick();
				} else {
					btnVer.doClick();
				}
				break;
			case 42:
			case 83:
				botonHistorial.doClick();
				break;
			case 43:
				if (component == tablaPreguntas) cmbFormato.requestFocus();
				break;
			case 44:
				if (component == tablaPreguntas) comboOperacion.requestFocus();
				break;
			default:
				return;
			}

			// Reached only for handled codes (including 43 and 44 when the key does not come from
			// the table), so those keys are not passed on to other listeners.
			event.consume();
		}
	}
	
}
