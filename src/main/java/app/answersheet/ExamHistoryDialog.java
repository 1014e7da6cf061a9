/*
 * Shows a dialog that lists past exams filtered by center, subject, course and question type, and
 * opens the selected exam for consultation. The constructor builds the controls and table, and
 * inicializar starts a chain of background loads: centers, then subjects for the chosen center,
 * then courses for the chosen subject. The loads are chained through each worker's finished step.
 * FilterChangeListener repeats the later steps when the user changes a combo, and the updating
 * flag mutes it while combos are filled from code. Searching fills the table from a worker;
 * consulting opens the exam form and then searches again.
 */
package app.answersheet;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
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
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import app.alumnos.importacion.ExamConsultForm;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.SubjectRef;

import app.enums.EstadoExamen;
import app.enums.TipoPregunta;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Diálogo con el histórico de pruebas. Permite filtrar por centro, asignatura, curso y tipo,
 * muestra las pruebas encontradas y permite consultar la seleccionada.
 */
@Component
@Scope("prototype")
public class ExamHistoryDialog extends AbstractAplDialog {

    private static final long serialVersionUID = -6460982510088793790L;

    /**
     * Column indexes into tableModel; they must follow the ColumnConfig order in configurarTabla,
     * where the last two columns get width 0 and hold the id and state used by getExamenId and
     * getEstadoExamen.
     */
    private static final int COL_TIPO = 0;
    private static final int COL_FECHA = 1;
    private static final int COL_DESCRIPCION = 2;
    private static final int COL_ESTADO = 3;
    private static final int COL_ID = 4;
    private static final int COL_ESTADO_EXAMEN = 5;

    @Autowired
    private AsignaturaRepository asignaturaRepository;
    @Autowired
    private CentroRepository centroRepository;
    @Autowired
    private CursoRepository cursoRepository;
    @Autowired
    private ExamenRepository examenRepository;

    private AplComboBox<CenterRef> centroCombo;
    protected AplComboBox<SubjectRef> asignaturaCombo;
    protected AplComboBox<CourseOption> cursoCombo;
    private AplComboBox<TipoPregunta> tipoCombo;
    private AplTable examTable;
    private JButton verButton;
    private JButton limpiarButton;
    private JButton consultarButton;
    /**
     * One listener is shared by the center, subject and course combos; tipoCombo never gets it, so
     * changing the type does not clear the table.
     */
    private final ItemListener itemListener = new FilterChangeListener();
    private AplTableModel tableModel;
    /**
     * Filled by cargarAsignaturas and read by seleccionarExamen; entries from earlier centers are
     * kept. Hashtable rejects null keys and values, so each loaded subject needs a non-null id.
     */
    private final Map<Long, SubjectRef> asignaturasById = new Hashtable<>();

    private final TipoPregunta tipoPregunta;
    private final CenterRef centro;
    /**
     * Constructor preselections for subject and course; each is set to null after its first use,
     * so later reloads fall back to the default selection rules.
     */
    private SubjectRef asignaturaInicial;
    private CourseOption cursoInicial;
    /**
     * Window that salir returns to once the dialog is closed.
     */
    private final Window ownerDialog;
    /**
     * One label per exam state, placed as the cell value of every row with that state;
     * EstadoCellRenderer changes its background on each paint.
     */
    private JLabel nuevoLabel;
    private JLabel corregidoLabel;
    private JLabel cerradoLabel;
    private JLabel cerradoSinDificultadLabel;
    private JLabel desarrolloNuevoLabel;
    private JLabel desarrolloCorregidoLabel;
    private JLabel desarrolloCerradoLabel;
    /**
     * True while combos are filled or selected from code, so FilterChangeListener ignores those
     * events and each load can start the next one itself.
     */
    private boolean updating = false;
    /**
     * Stays true until a non-empty course list has been applied; until then cargarAsignaturas and
     * cargarCursos use ExamUtils.selectClientItem instead of picking index 0.
     */
    private boolean initialLoad = true;

    public ExamHistoryDialog(final Window padre) {
	// Without preselections or an owner dialog, the type combo falls back to NINGUNO and salir
	// ends at the logo.
	this(padre, null, null, null, null, null);
    }

    public ExamHistoryDialog(final Window padre, final TipoPregunta tipoPregunta, final CenterRef centroItemDto,
	    final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto, final Window dialogo) {
	super(padre, "jfd/HistorialPruebas.jfd", "HistorialPruebas");
	this.tipoPregunta = tipoPregunta;
	centro = centroItemDto;
	asignaturaInicial = asignaturaItemDto;
	cursoInicial = cursoItemDto;
	ownerDialog = dialogo;
	// The controls must exist before configurarTabla, the focus order and ajustarControles use
	// them. The seleccionarId properties are set here, before any load, because loading starts
	// only in inicializar.
	crearControles();
	configurarTabla();
	setFocusTraversalPolicy(new java.awt.Component[] { centroCombo, asignaturaCombo, cursoCombo, tipoCombo }); // Tab/Shift+Tab
	ajustarControles();
	aplicarIdsSeleccion();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
	// The superclass handles its own sources first; the three buttons are then told apart by
	// identity.
	super.actionPerformed(e);
	if (e.getSource() == verButton) {
	    buscarExamenes();
	} else if (e.getSource() == limpiarButton) {
	    limpiarFiltros();
	} else if (e.getSource() == consultarButton) {
	    consultarPrueba();
	}
    }

    /** Carga los exámenes de la asignatura y curso seleccionados, aplicando el filtro de tipo */
    public void buscarExamenes() {
	// The table is cleared before the worker starts, so an old result never stays beside the new
	// filter.
	cargandoDatos(Misc.getBundle("cargandoExamenes"));
	limpiarForm();
	new AbstractAplSwingWorker<List<ExamSession>, Void>(CLASE + ".btnVerExamenes") {
	    @Override
	    protected List<ExamSession> construct() {
		// NINGUNO in the type combo is sent as null, while any other type is passed through as the
		// filter.
		return examenRepository.findRecordsByFilter(getAsignaturaSeleccionada().getId(), getCursoSeleccionado().getId(),
			tipoCombo.getSelectedItem() == TipoPregunta.NINGUNO ? null : (TipoPregunta) tipoCombo.getSelectedItem());
	    }

	    @Override
	    protected void finished(final List<ExamSession> lista) {
		// An empty list still clears the table and shows the no-exams message. ajustarControles
		// runs in every case to restore buttons, status text and focus.
		if (lista != null) { // Si es nulo se ha producido algún error
		    mostrarExamenes(lista);
		    if (examTable.getRowCount() == 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		    }
		}
		ajustarControles();
	    }
	}.queue(getContentPane());
    }

    @Override
    public void salir() {
	// Exit takes two steps: with rows listed, the first call only clears the table; a call with an
	// empty table closes the dialog and shows the owner dialog if its type is known, or the logo
	// otherwise.
	if (examTable.getRowCount() == 0) {
	    dispose(); // No hay nada que limpiar
	    if (ownerDialog instanceof AppWindow) { // Volver a dialogo padre
		TCap.getInstance().showDialog((AppWindow) ownerDialog);
	    } else if (ownerDialog instanceof GenerateMatrixExamDialog) {
		TCap.getInstance().showDialog((GenerateMatrixExamDialog) ownerDialog);
	    } else {
		TCap.getInstance().showLogo();
	    }
	} else {
	    limpiarForm();
	}
    }

    public void seleccionarExamen(final Long asignatura, final Long examen) {
	// The subject is found by id among the subjects loaded so far; an unknown id selects null.
	asignaturaCombo.setSelectedItem(asignaturasById.get(asignatura));
	if (examen != null) {
	    for (int i = 0; i < examTable.getRowCount(); i++) {
		if (getExamenId(i).equals(examen)) {
		    examTable.setSelectedRow(i);
		    // Setting i to the row count ends the loop after the first matching id.
		    i = examTable.getRowCount();
		}
	    }
	}
    }

    @Override
    public void setFoco() {
	if (examTable.getRowCount() == 0) {
	    centroCombo.requestFocus();
	} else {
	    // When rows exist but none is selected, row 0 is selected so the table takes focus on a
	    // real row.
	    if (examTable.getSelectedRow() == -1) {
		examTable.setSelectedRow(0);
	    }
	    examTable.requestFocus();
	}
    }

    @Override
    protected void ajustarControles() {
	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	MiscComponent.setFocusEnter(getContentPane(), true);
	ajustarCarga();
	controles.activar();
	// Ver and Limpiar need at least one course; Consultar needs at least one row. With 3 rows, for
	// example, the status shows the totalExamenes text with "3".
	verButton.setEnabled(cursoCombo.getItemCount() != 0);
	limpiarButton.setEnabled(cursoCombo.getItemCount() != 0);
	consultarButton.setEnabled(examTable.getRowCount() != 0);
	lblEstado.setText(examTable.getRowCount() == 0 ? null : Misc.getBundle("totalExamenes", String.valueOf(examTable.getRowCount())));
	setFoco();
    }

    @Override
    protected void ayuda() {
	AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
	return new ExamKeyHandler();
    }

    @Override
    protected void limpiarForm() {
	// Only the results are cleared; the combo selections stay as they are.
	tableModel.removeAll();
	consultarButton.setEnabled(false);
	lblEstado.setText(null);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
	// No validation runs for this dialog; null is returned for any component.
	return null;
    }

    /** Abre la consulta de la prueba seleccionada y recarga la lista de exámenes */
    private void consultarPrueba() {
	// The subject is looked up again together with its center; if it is not found, null is passed
	// to the form. The id and state come from the hidden columns of the selected row.
	TCap.resolveBean("consultarPrueba", ExamConsultForm.class, TCap.getInstance(), asignaturaRepository.findByIdWithCentro(getAsignaturaSeleccionada().getId()).orElse(null), getExamenId(examTable.getSelectedRow()),
		getEstadoExamen(examTable.getSelectedRow()));
	// The list is searched again once the form call returns.
	buscarExamenes();
    }

    private void limpiarFiltros() {
	// Index -1 fires no SELECTED event, so no subject reload starts; the subject and course lists
	// are emptied directly instead.
	centroCombo.setSelectedIndex(-1);
	asignaturaCombo.removeAllItems();
	cursoCombo.removeAllItems();
	// Index 0 is the first TipoPregunta value, in the order used to fill the combo in
	// crearControles.
	tipoCombo.setSelectedIndex(0);
	verButton.setEnabled(false);
	limpiarButton.setEnabled(false);
	limpiarForm();
	setFoco();
    }

    private void cargarAsignaturas() {
	// Old subjects are removed before the worker starts, so the combo is empty while the new
	// center loads.
	asignaturaCombo.removeAllItems();
	new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
	    @Override
	    protected List<SubjectRef> construct() {
		return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
	    }

	    @Override
	    protected void finished(final List<SubjectRef> lista) {
		if (lista == null || lista.size() == 0) {
		    mostrarSinAsignaturas();
		} else {
		    // The preselected subject wins once; on the first load the client selection applies;
		    // after a manual center change the first subject is taken.
		    updating = true;
		    for (final SubjectRef subject : lista) {
			asignaturaCombo.addItem(subject);
			asignaturasById.put(subject.getId(), subject);
		    }
		    if (asignaturaInicial != null) {
			asignaturaCombo.setSelectedItem(asignaturaInicial);
			asignaturaInicial = null;
		    } else if (initialLoad) { // carga inicial
			ExamUtils.selectClientItem(asignaturaCombo);
		    } else { // cambiando manualmente de centro
			asignaturaCombo.setSelectedIndex(0);
		    }
		    updating = false;
		    // Courses are loaded here by hand, because updating muted the listener that would
		    // otherwise have started that load.
		    cargarCursos();
		}
	    }
	}.queue(getContentPane());
    }

    private void cargarCentros() {
	new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
	    @Override
	    protected List<CenterRef> construct() {
		// A user for whom isValidUser is true sends null instead of the configured group id.
		return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
	    }

	    @Override
	    protected void finished(final List<CenterRef> lista) {
		if (lista == null || lista.size() == 0) {
		    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
		    centroCombo.setSelectedIndex(-1);
		} else {
		    // Centers are added without clearing first; this method runs only from inicializar. A
		    // constructor-supplied center is selected ahead of the client selection.
		    updating = true;
		    for (final CenterRef center : lista) {
			centroCombo.addItem(center);
		    }
		    if (centro != null) {
			centroCombo.setSelectedItem(centro);
		    } else {
			ExamUtils.selectClientItem(centroCombo);
		    }
		    updating = false;
		    cargarAsignaturas();
		}
	    }
	}.queue(getContentPane());
    }

    private void cargarCursos() {
	cursoCombo.removeAllItems();

	new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
	    @Override
	    protected List<CourseOption> construct() throws Exception {
		return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
	    }

	    @Override
	    protected void finished(final List<CourseOption> lista) {
		if (lista != null) {
		    updating = true;
		    for (final CourseOption course : lista) {
			cursoCombo.addItem(course);
		    }
		    // Hiding and reshowing an open popup makes it lay out again for the new item count.
		    if (cursoCombo.isPopupVisible()) {
			cursoCombo.hidePopup();
			cursoCombo.showPopup();
		    }
		    updating = false;
		    // These buttons follow the new course count; a null list leaves them as they were.
		    verButton.setEnabled(cursoCombo.getItemCount() != 0);
		    limpiarButton.setEnabled(cursoCombo.getItemCount() != 0);
		    if (cursoCombo.getItemCount() > 0) {
			if (cursoInicial != null) {
			    // With a preselected course the search starts at once, so a dialog opened with a
			    // full preselection shows its exams without a click.
			    cursoCombo.setSelectedItem(cursoInicial);
			    cursoInicial = null;
			    initialLoad = false;
			    verButton.doClick();
			} else if (initialLoad) { // Carga inicial
			    ExamUtils.selectClientItem(cursoCombo);
			    // If the first course list is empty, initialLoad stays true for the next load.
			    initialLoad = false;
			} else {
			    cursoCombo.setSelectedIndex(0);
			}
		    }
		}
	    }
	}.queue(getContentPane());
    }

    private void aplicarIdsSeleccion() { // IDs de selección rápida
	// Sets the ids that ExamUtils.selectClientItem may use during the first loads.
	centroCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
	asignaturaCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
	cursoCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
	// No hay selección rápida de exámenes
    }

    private SubjectRef getAsignaturaSeleccionada() {
	return (SubjectRef) asignaturaCombo.getSelectedItem();
    }

    private CenterRef getCentroSeleccionado() {
	return (CenterRef) centroCombo.getSelectedItem();
    }

    private CourseOption getCursoSeleccionado() {
	return (CourseOption) cursoCombo.getSelectedItem();
    }

    private EstadoExamen getEstadoExamen(final int fila) {
	return (EstadoExamen) tableModel.getValueAt(fila, COL_ESTADO_EXAMEN);
    }

    private Long getExamenId(final int fila) {
	return (Long) tableModel.getValueAt(fila, COL_ID);
    }

    private JLabel getLabelEstado(final EstadoExamen estadoExamen) {
	final JLabel label;
	// The states map one-to-one to prebuilt labels; any other value gives null. A null state makes
	// the switch throw NullPointerException.
	switch (estadoExamen) {
	case NUEVO:
	    label = nuevoLabel;
	    break;
	case CORREGIDO:
	    label = corregidoLabel;
	    break;
	case CERRADO:
	    label = cerradoLabel;
	    break;
	case CERRADO_SIN_CALCULAR:
	    label = cerradoSinDificultadLabel;
	    break;
	case DESARROLLO_NUEVO:
	    label = desarrolloNuevoLabel;
	    break;
	case DESARROLLO_CORREGIDO:
	    label = desarrolloCorregidoLabel;
	    break;
	case DESARROLLO_CERRADO:
	    label = desarrolloCerradoLabel;
	    break;
	default:
	    label = null;
	    break;
	}
	return label;
    }

    private TipoPregunta tipoPreguntaDe(final EstadoExamen estado) {
	// DESARROLLO_NUEVO, DESARROLLO_CORREGIDO and DESARROLLO_CERRADO give DESARROLLO; any other
	// state, null included, gives TEST. For example, CORREGIDO shows as TEST.
	return estado == EstadoExamen.DESARROLLO_NUEVO || estado == EstadoExamen.DESARROLLO_CORREGIDO || estado == EstadoExamen.DESARROLLO_CERRADO ? TipoPregunta.DESARROLLO
		: TipoPregunta.TEST;
    }

    private void crearControles() {
	getLabel("lblCentro", "lblCentro.text");
	centroCombo = getComboBox("cmbCentro", "cmbCentro.toolTipText");
	centroCombo.addItemListener(itemListener);
	// Prototype values fix each combo's width from a sample string instead of measuring every
	// item.
	centroCombo.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
	getLabel("lblAsignatura", "lblAsignatura.text");
	asignaturaCombo = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
	asignaturaCombo.addItemListener(itemListener);
	asignaturaCombo.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
	getLabel("lblCurso", "lblCurso.text");
	cursoCombo = getComboBox("cmbCurso", "cmbCurso.toolTipText");
	cursoCombo.addItemListener(itemListener);
	cursoCombo.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
	getLabel("lblTipo", "lblTipo.text");
	tipoCombo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
	// The action codes passed to getText also appear as cases in ExamKeyHandler; the label and the
	// key handling must stay in step.
	verButton = getButton("btnVerExamenes", "btnVerExamenes.toolTipText", "ver22", AbstractKeyHandler.getText(18));
	limpiarButton = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));
	examTable = getTable("tblExamenes");
	// Iconos de estado para la tabla
	nuevoLabel = new JLabel(MiscComponent.getIcon("nuevo18.png"));
	nuevoLabel.setHorizontalAlignment(SwingConstants.CENTER);
	nuevoLabel.setOpaque(true);
	corregidoLabel = new JLabel(MiscComponent.getIcon("corregir18.png"));
	corregidoLabel.setHorizontalAlignment(SwingConstants.CENTER);
	corregidoLabel.setOpaque(true);
	cerradoLabel = new JLabel(MiscComponent.getIcon("cerrar18.png"));
	cerradoLabel.setHorizontalAlignment(SwingConstants.CENTER);
	cerradoLabel.setOpaque(true);
	cerradoSinDificultadLabel = new JLabel(MiscComponent.getIcon("cerrarSinDificultad18.png"));
	cerradoSinDificultadLabel.setHorizontalAlignment(SwingConstants.CENTER);
	cerradoSinDificultadLabel.setOpaque(true);
	// The development states reuse the same icon files in separate labels, each with its own
	// background.
	desarrolloNuevoLabel = new JLabel(MiscComponent.getIcon("nuevo18.png"));
	desarrolloNuevoLabel.setHorizontalAlignment(SwingConstants.CENTER);
	desarrolloNuevoLabel.setOpaque(true);
	desarrolloCorregidoLabel = new JLabel(MiscComponent.getIcon("corregir18.png"));
	desarrolloCorregidoLabel.setHorizontalAlignment(SwingConstants.CENTER);
	desarrolloCorregidoLabel.setOpaque(true);
	desarrolloCerradoLabel = new JLabel(MiscComponent.getIcon("cerrar18.png"));
	desarrolloCerradoLabel.setHorizontalAlignment(SwingConstants.CENTER);
	desarrolloCerradoLabel.setOpaque(true);
	consultarButton = getButton("btnConsultarExamen", null, "prueba18", AbstractKeyHandler.getCtrlText(KeyEvent.VK_O));
    }

    private void configurarTabla() {
	// The state column has no class and is drawn by EstadoCellRenderer; the id and state columns
	// carry the data behind each row.
	tableModel = new AplTableModel( //
		new ColumnConfig(Misc.getBundle("lblTipo.text"), TipoPregunta.class), //
		new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class), //
		new ColumnConfig(Misc.getBundle("descripcion"), String.class), //
		new ColumnConfig(Misc.getBundle("estado")), //
		new ColumnConfig("", Long.class), // id
		new ColumnConfig("", EstadoExamen.class) //
	);
	MiscComponent.initTable(tableModel, examTable, new SubtleBackgroundCellRenderer(), new int[] { 5, 5, 50, 5, 0, 0 }, new int[0]);
	examTable.addMouseListener(new RowDoubleClickListener());
	examTable.getColumnModel().getColumn(COL_ESTADO).setCellRenderer(new EstadoCellRenderer());
	examTable.setRowHeight(26);
    }

    @PostConstruct
    private void inicializar() {
	// Runs after Spring has injected the repositories, which the constructor cannot use yet. The
	// type combo is set after the center load has been queued; the listener does not react to that
	// combo.
	cargarCentros();
	tipoCombo.setSelectedItem(tipoPregunta == null ? TipoPregunta.NINGUNO : tipoPregunta);
    }

    private void mostrarSinAsignaturas() {
	asignaturaCombo.setSelectedIndex(-1);
	cursoCombo.removeAllItems();
	verButton.setEnabled(false);
	limpiarButton.setEnabled(false);
	// The message shows the code of the selected center; the course list is emptied so Ver and
	// Limpiar stay off.
	AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", ((CenterRef) centroCombo.getSelectedItem()).getCode()), Misc.getBundle("msg.informacion"),
		JOptionPane.INFORMATION_MESSAGE);
    }

    private void mostrarExamenes(final List<ExamSession> lista) {
	tableModel.removeAll();
	// One array is filled for every exam and passed to addRow; the type shown comes from the
	// exam's state, not from the type filter.
	final Object[] rowValues = new Object[tableModel.getColumnCount()];
	for (final ExamSession examen : lista) {
	    rowValues[COL_TIPO] = tipoPreguntaDe(examen.getState()).getValor();
	    rowValues[COL_FECHA] = ExamUtils.formatDateTime(examen.getDate());
	    rowValues[COL_DESCRIPCION] = examen.getDescription();
	    rowValues[COL_ESTADO] = getLabelEstado(examen.getState());
	    rowValues[COL_ID] = examen.getId();
	    rowValues[COL_ESTADO_EXAMEN] = examen.getState();
	    tableModel.addRow(rowValues);
	}
    }

    private class RowDoubleClickListener extends MouseAdapter {
	@Override
	public void mouseClicked(final MouseEvent e) {
	    // The click goes through the button, so the actionPerformed path runs as with a direct
	    // press of Consultar.
	    if (e.getClickCount() == 2 && examTable.getSelectedRow() != -1) { // Doble clic
		consultarButton.doClick();
	    }
	}
    }

    private class ExamKeyHandler extends DialogKeyHandler {

	private ExamKeyHandler() {
	    super(ExamHistoryDialog.this);
	}

	@Override
	public void keyPressed(final KeyEvent e) {
	    // The application handler and the superclass see the key first. Ctrl+O matches only when
	    // Ctrl is the sole modifier.
	    TCap.getInstance().handleKeyPressed(e);
	    super.keyPressed(e);
	    final java.awt.Component component = e.getComponent();
	    if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
		if (e.getKeyCode() == KeyEvent.VK_O) {
		    consultarButton.doClick();
		    e.consume();
		}
	    }
	    // Codes 18 and 16 press Ver and Limpiar from anywhere; codes 42 to 44 act only while the
	    // table has focus.
	    switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
	    case 18:
		verButton.doClick();
		break;
	    case 16:
		limpiarButton.doClick();
		break;
	    case 42:
		if (component == examTable) {
		    consultarButton.doClick();
		}
		break;
	    case 43:
		if (component == examTable) {
		    asignaturaCombo.requestFocus();
		}
		break;
	    case 44:
		if (component == examTable) {
		    cursoCombo.requestFocus();
		}
		break;
	    }
	}
    }

    private class FilterChangeListener implements ItemListener { // Al cambiar combos limpia tabla y carga la siguiente

	@Override
	public void itemStateChanged(final ItemEvent e) {
	    // Combos fire DESELECTED for the old item as well; only SELECTED counts, and nothing
	    // happens while updating is true. A course change only clears the table.
	    if (e.getStateChange() == ItemEvent.SELECTED && !updating) {
		if (examTable.getRowCount() != 0) {
		    limpiarForm();
		}
		if (e.getSource() == centroCombo) {
		    cargarAsignaturas();
		} else if (e.getSource() == asignaturaCombo) {
		    cargarCursos();
		}
	    }
	}
    }

    private class EstadoCellRenderer extends SubtleBackgroundCellRenderer {

	@Override
	public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
		final boolean hasFocus, final int row, final int column) {
	    // The cell value is the state label stored by mostrarExamenes. Selected rows use SELECTED;
	    // other rows alternate BASE on even rows and LIGHT_GRAY on odd ones.
	    final JLabel label = (JLabel) value;
	    if (isSelected) {
		label.setBackground(SELECTED);
	    } else {
		if (row % 2 == 0) {
		    label.setBackground(BASE);
		} else {
		    label.setBackground(ExamUtils.LIGHT_GRAY);
		}
	    }
	    // The tooltip text comes from the state kept in the hidden column of the same row.
	    MiscComponent.setToolTip(label, getEstadoExamen(row).toString());
	    return label;
	}
    }
}
