/*
 * A Spring prototype Swing dialog that filters exams by center, subject, course and question type,
 * lists the matches in a table, previews a selected exam as a Jasper report, and deletes a
 * selected exam. The three filter combos cascade: loading centers triggers a subject load, and
 * loading subjects triggers a course load, each through its own AbstractAplSwingWorker whose
 * construct result is passed to finished. The ajustandoCombos flag keeps StateItemListener from
 * starting extra loads while code fills a combo, and primeraCarga makes only the first cascade
 * restore saved selections. Columns of the table that are given no width carry the exam id, course
 * id and raw state, which preview and delete read from the selected row. Data loading starts in
 * cargarDatosIniciales rather than the constructor, because the repositories are field-injected
 * only after construction.
 */
package app.answersheet;

import app.exam.Course;
import app.exam.Exam;
import app.exam.ExamModel;

import com.midanix.components.AplComboBox;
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
import com.midanix.tcap.db.repository.AsignarErrorRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CorregirErrorRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.gui.main.TCap;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Dialogo para consultar y borrar las pruebas de un curso.
 */
@Component
@Scope("prototype")
public class DeleteExamsDialog extends AbstractAplDialog {
    private static final long serialVersionUID = 3666187042074386951L;

    /**
     * Indexes into each table row; they must match the order of the ColumnConfig array in
     * configurarTabla, where columns 4 to 6 are given width 0 and only carry data.
     */
    private static final int COLUMNA_TIPO = 0;
    private static final int COLUMNA_FECHA = 1;
    private static final int COLUMNA_DESCRIPCION = 2;
    private static final int COLUMNA_ESTADO = 3;
    /**
     * Read by getExamenId, so preview and delete act on the exam id of the selected row rather
     * than on its description.
     */
    private static final int COLUMNA_ID = 4;
    private static final int COLUMNA_CURSO = 5;
    /**
     * Holds the raw EstadoExamen; borrarExamen uses it to choose the delete path and
     * StateCellRenderer uses it as the tooltip text.
     */
    private static final int COLUMNA_ESTADO_EXAMEN = 6;

    /**
     * Field injection happens after the constructor returns, so these repositories may be used
     * only from cargarDatosIniciales onward and from the worker methods.
     */
    @Autowired
    private AsignarErrorRepository asignarErrorRepository;
    @Autowired
    private AsignaturaRepository asignaturaRepository;
    @Autowired
    private CentroRepository centroRepository;
    @Autowired
    private CorregirErrorRepository corregirErrorRepository;
    @Autowired
    private CursoRepository cursoRepository;
    @Autowired
    private ExamenRepository examenRepository;
    @Autowired
    private ExamenDesarrolloRepository examenDesarrolloRepository;
    @Autowired
    private PreguntaEnExamenRepository preguntaEnExamenRepository;
    @Autowired
    private PreguntaDesarrolloEnExamenRepository preguntaDesarrolloEnExamenRepository;

    /**
     * Center, subject and course form a cascade: a selected center drives the subject list, and a
     * selected subject drives the course list.
     */
    private AplComboBox<CenterRef> centroComboBox;
    private AplComboBox<SubjectRef> asignaturaComboBox;
    private AplComboBox<CourseOption> cursoComboBox;
    /**
     * Filled with every TipoPregunta value; NINGUNO is sent to the search as null, so it means no
     * type filter.
     */
    private AplComboBox<TipoPregunta> tipoComboBox;

    private AplTable examenesTable;

    private JButton verExamenesButton;
    private JButton limpiarButton;
    private JButton mostrarExamenButton;
    private JButton borrarExamenButton;

    /**
     * One listener instance is shared by the center, subject and course combos; the type combo has
     * none, so changing the type never triggers a reload.
     */
    private final StateItemListener stateItemListener = new StateItemListener();
    private AplTableModel tableModel;
    /**
     * Filled in showAsignaturas and keyed by subject id, each time a center's subjects are loaded.
     */
    private final Map<Long, SubjectRef> asignaturasById = new Hashtable<>();

    /**
     * Created on the first preview and then reused; rellenarParametrosReporte removes optional
     * keys that no longer apply instead of building a new map.
     */
    private Map<String, Object> reportParams;
    /**
     * Assigned by the preview worker and read by rellenarParametrosReporte, which runs later
     * inside that same worker.
     */
    private Exam examenActual;

    // Iconos para la fila de la tabla
    private JLabel nuevoIconLabel;
    /**
     * Each label is a single instance returned for every row in that state, so the cell renderer
     * must set its background again on each paint.
     */
    private JLabel corregirIconLabel;
    private JLabel cerradoIconLabel;
    private JLabel cerradoSinDificultadIconLabel;
    // Iconos para la fila de la tabla de examen de desarrollo
    private JLabel desarrolloNuevoIconLabel;
    /**
     * The essay labels load the same icon files as the test labels but are separate instances, so
     * test and essay rows never share one component.
     */
    private JLabel desarrolloCorregidoIconLabel;
    private JLabel desarrolloCerradoIconLabel;

    /**
     * True while code adds items to or selects in a combo; those selection events would otherwise
     * make StateItemListener start a second, overlapping load.
     */
    private boolean ajustandoCombos = false;
    /**
     * Stays true until the first course load completes; if the first center has no subjects, it
     * stays true until a later cascade reaches cargarCursos.
     */
    private boolean primeraCarga = true;

    /**
     * The steps run in order because ajustarControles reads the combos and the table, which
     * crearControles and configurarTabla must create first.
     */
    public DeleteExamsDialog(final Window padre) {
        super(padre, "jfd/BorrarPruebas.jfd", "BorrarPruebas");
        crearControles();
        configurarTabla();
        // Focus traversal covers only the four filter combos.
        setFocusTraversalPolicy(new java.awt.Component[]{centroComboBox, asignaturaComboBox, cursoComboBox, tipoComboBox});
        ajustarControles();
        // Saved center, subject and course ids are attached to the combos before any items exist,
        // so the first cascade can select them when items arrive.
        restaurarSeleccion();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base dialog handles its shared actions first; only this dialog's four buttons are
        // dispatched here.
        super.actionPerformed(e);
        if (e.getSource() == verExamenesButton) {
            verExamenes();
        } else if (e.getSource() == limpiarButton) {
            limpiarFiltros();
        } else if (e.getSource() == mostrarExamenButton) {
            mostrarExamen();
        } else if (e.getSource() == borrarExamenButton) {
            borrarExamen();
        }
    }

    @Override
    public void salir() {
        // With no rows, exit closes the dialog and shows the main logo; with rows, the first exit
        // only empties the table, so a second exit is needed to close.
        if (examenesTable.getRowCount() == 0) {
            dispose();
            TCap.getInstance().showLogo();
        } else {
            limpiarForm();
        }
    }

    @Override
    public void setFoco() {
        // With rows present, focus lands on the first row; otherwise it goes to the center combo.
        if (examenesTable.getRowCount() != 0) {
            examenesTable.setSelectedRow(0);
            examenesTable.requestFocus();
        } else {
            centroComboBox.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
        // The search and clear buttons need at least one course, since the search reads the
        // selected course id.
        verExamenesButton.setEnabled(cursoComboBox.getItemCount() != 0);
        limpiarButton.setEnabled(cursoComboBox.getItemCount() != 0);
        mostrarExamenButton.setEnabled(examenesTable.getRowCount() != 0);
        borrarExamenButton.setEnabled(examenesTable.getRowCount() != 0);
        // With 3 rows, the status text is the "totalExamenes" bundle entry with "3" as its
        // argument; with 0 rows, the text is cleared.
        lblEstado.setText(examenesTable.getRowCount() == 0 ? null : Misc.getBundle("totalExamenes", new String[]{String.valueOf(examenesTable.getRowCount())}));
        setFoco();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda", new String[]{}), Misc.getBundle("msg.informacion", new String[]{}), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    /**
     * Empties the table and disables the row actions, but leaves the filter combos and their
     * buttons as they are.
     */
    @Override
    protected void limpiarForm() {
        tableModel.removeAll();
        mostrarExamenButton.setEnabled(false);
        borrarExamenButton.setEnabled(false);
        lblEstado.setText(null);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        // No form fields need validating in this dialog, so no violations are reported.
        return null; // no se requiere
    }

    private void borrarExamen() {
        // Proceeds only when a row is selected and the dialog returns 0; any other answer, or no
        // selection, just returns focus to the table.
        if (examenesTable.getSelectedRow() != -1
                && AplOptionPane.showDialog(getContentPane(), Misc.getBundle("BorrarPruebas.msg.confirmarBorrar", new String[]{(String) tableModel.getValueAt(examenesTable.getSelectedRow(), COLUMNA_DESCRIPCION)}),
                    Misc.getBundle("BorrarPruebas.title", new String[]{}), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == 0) {

            cargandoDatos(Misc.getBundle("BorrarPruebas.borrando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarExamen") {

                // Reads the selected row again here and in onDeleted, so the selection must stay
                // on the same row while the worker runs.
                protected Boolean deleteSelected() throws Exception {
                    Long examenId = getExamenId();
                    // Exams in an open state take the test path, where the three per-exam error
                    // cleanups run before deleteExamenCompleto; any other state takes the essay
                    // path.
                    if (ExamUtils.isStateOpen((EstadoExamen) tableModel.getValueAt(examenesTable.getSelectedRow(), COLUMNA_ESTADO_EXAMEN))) {
                        corregirErrorRepository.deleteByExamen(examenId);
                        corregirErrorRepository.deleteAsignadosByExamen(examenId);
                        asignarErrorRepository.removeByExamen(examenId);
                        examenRepository.deleteExamenCompleto(examenId);
                    } else {
                        // Las notas de la prueba de desarrollo se borran con ella
                        examenRepository.deleteProcess(examenId);
                        examenDesarrolloRepository.deleteExamenCompleto(examenId);
                    }
                    return Boolean.TRUE;
                }

                protected void onDeleted(final Boolean result) {
                    // deleteSelected either returns TRUE or throws, so a null result means the
                    // deletion did not complete normally, and the row is kept.
                    if (result != null){
                        tableModel.removeRow(examenesTable.getSelectedRow());
                    }
                    // Runs on both outcomes so the buttons and the row count match the table.
                    ajustarControles();
                }

                @Override
                protected Object construct() throws Exception {
                    return deleteSelected();
                }

                @Override
                protected void finished(Boolean data) {
                    onDeleted((Boolean) data);    
                }

            }.queue(getContentPane());
        } else {
            examenesTable.requestFocus();
        }
    }

    /**
     * Index -1 fires no SELECTED event, so StateItemListener does not reload subjects while the
     * filters are being reset.
     */
    private void limpiarFiltros() {
        centroComboBox.setSelectedIndex(-1);
        asignaturaComboBox.removeAllItems();
        cursoComboBox.removeAllItems();
        // Puts the type combo back on its first value; it has no listener, so this starts no load.
        tipoComboBox.setSelectedIndex(0);
        verExamenesButton.setEnabled(false);
        limpiarButton.setEnabled(false);
        limpiarForm();
        setFoco();
    }

    /**
     * The preview builds the report data and fills the report in construct, then shows a viewer or
     * a "no data" warning in finished.
     */
    private void mostrarExamen() {
        cargandoDatos(Misc.getBundle("BorrarPruebas.cargando"));

        new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".btnMostrarExamen") {

            // The selected row is captured when the worker is created, because ajustarControles
            // calls setFoco, which moves the selection to row 0.
            final int selectedRow = examenesTable.getSelectedRow();

            public JasperPrint buildPrint() throws JRException {
                JasperPrint jasperPrint = null;
                List datosReport;

                // Stored in examenActual because rellenarParametrosReporte reads the exam's
                // course, date, description and state from it.
                examenActual = examenRepository.findExamenWithFormula(getExamenId()).orElse(null);

                if (ExamUtils.isStateOpen(examenActual.getState())) {
                    // Open (test) exams are printed using only their first model; essay exams
                    // instead pass their state to copiarPreguntas.
                    ExamModel examModel = examenActual.getModels().stream().findFirst().orElse(null);
                    Map preguntasExamenMap = preguntaEnExamenRepository.mapQuestionsByExam(examenActual);
                    datosReport = examenRepository.buildProcessList(preguntasExamenMap, examModel, false, ExamConfig.getInstance().isNegrita(), ExamConfig.getInstance().isDobleColumna());
                } else {
                    Map preguntasExamenDesarrolloMap = preguntaDesarrolloEnExamenRepository.mapQuestionsByExam(examenActual);
                    datosReport = examenDesarrolloRepository.copiarPreguntas(preguntasExamenDesarrolloMap, false, ExamConfig.getInstance().isNegrita(), ExamConfig.getInstance().isDobleColumna(), examenActual.getState());
                }
                // An empty or null data list leaves jasperPrint null, and showPrint then shows the
                // "no data" warning instead of a viewer.
                if (datosReport != null && !datosReport.isEmpty()) {
                    rellenarParametrosReporte();
                    // The double-column setting picks the template here and is also passed when
                    // the rows are built, so both always agree.
                    jasperPrint = JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/" + (ExamConfig.getInstance().isDobleColumna() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")), reportParams,
                            new DataSource(datosReport));
                }
                return jasperPrint;
            }

            public void showPrint(final JasperPrint jasperPrint) {
                if (jasperPrint == null) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos", new String[]{}), Misc.getBundle("msg.aviso", new String[]{}), JOptionPane.WARNING_MESSAGE);    
                } else {
                    new JasperViewer(TCap.getInstance(), jasperPrint, Misc.getComponentBundle("visor", new String[]{}));
                }
                ajustarControles();
                // Selects the row that was previewed again, after ajustarControles has moved the
                // selection to row 0.
                examenesTable.setSelectedRow(selectedRow);
            }

            @Override
            public Object construct() throws Exception {
                return buildPrint();
            }

            @Override
            public void finished(JasperPrint data) {
                showPrint((JasperPrint) data); 
            }

        }.queue(getContentPane());
    }

    /**
     * The table is emptied before the search so a failed search does not leave earlier results on
     * screen.
     */
    private void verExamenes() {
        cargandoDatos(Misc.getBundle("cargandoExamenes"));
        limpiarForm();

        new AbstractAplSwingWorker<List<ExamSession>, Void>(CLASE + ".btnVerExamenes") {

            public List<ExamSession> searchExams() {
                // Both the subject and the course combo must have a selection here; the search
                // button is enabled only when the course combo has items.
                return examenRepository.findRecordsByFilter(((SubjectRef) asignaturaComboBox.getSelectedItem()).getId(), ((CourseOption) cursoComboBox.getSelectedItem()).getId(), 
                    (tipoComboBox.getSelectedItem() == TipoPregunta.NINGUNO) ? null : (TipoPregunta) tipoComboBox.getSelectedItem());
            }

            public void showResults(final List<ExamSession> result) {
                // A null result changes nothing; an empty list fills no rows and leads to the "no
                // exams" message.
                if (result != null) {
                    mostrarExamenes(result);
                    // Mensaje en el caso de que no hubiera examenes
                    if (examenesTable.getRowCount() == 0) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                ajustarControles();
            }

            @Override
            public Object construct() throws Exception {
                return searchExams();
            }

            @Override
            public void finished(List<ExamSession> data) {
                showResults((List<ExamSession>) data); 
            }

        }.queue(getContentPane());
    }

    /**
     * Empties the subject combo, loads the selected center's subjects, then chains cargarCursos;
     * with no subjects, it resets the course side and reports it.
     */
    private void cargarAsignaturas() {
        asignaturaComboBox.removeAllItems();

        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

            public List<SubjectRef> loadAsignaturas() {
                return asignaturaRepository.findItemsByCentro(((CenterRef) centroComboBox.getSelectedItem()).getId());
            }

            public void showAsignaturas(final List<SubjectRef> result) {
                if ((result != null) && (result.size() != 0)) {
                    // Adding and selecting items fires selection events; with the flag set, the
                    // listener ignores them, and cargarCursos is called once explicitly
                    // afterwards.
                    ajustandoCombos = true;
                    for (SubjectRef asignatura : result) {
                        asignaturaComboBox.addItem(asignatura);
                        asignaturasById.put(asignatura.getId(), asignatura);
                    }
                    // On the first cascade the saved subject is selected; on later center changes
                    // the first subject is selected.
                    if (primeraCarga)  ExamUtils.selectClientItem(asignaturaComboBox);
                    else  asignaturaComboBox.setSelectedIndex(0);
                    ajustandoCombos = false;
                    // Carga los cursos de la asignatura seleccionada
                    cargarCursos();
                } else {
                    mostrarSinAsignaturas();
                }
            }

            @Override
            public Object construct() throws Exception {
                return loadAsignaturas();
            }

            @Override
            public void finished(List<SubjectRef> data) {
                showAsignaturas((List<SubjectRef>) data); 
            }

        }.queue(getContentPane());
    }

    /**
     * Loads the centers at startup; a valid user passes null as the group, and any other user
     * passes the id of their configured group.
     */
    private void cargarCentros() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

            public List<CenterRef> loadCentros() {
                return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            public void showCentros(final List<CenterRef> result) {
                if ((result != null) && (result.size() != 0)) {
                    ajustandoCombos = true;
                    for (CenterRef centro : result) {
                        centroComboBox.addItem(centro);
                    }
                    // The saved center is selected only here; this method runs only from
                    // cargarDatosIniciales, so it always belongs to the first cascade.
                    ExamUtils.selectClientItem(centroComboBox);
                    ajustandoCombos = false;
                    // Carga las asignaturas del centro seleccionado
                    cargarAsignaturas();
                } else {
                    // With no centers, the combo is left with no selection and no subject load
                    // starts, so every later filter stays empty.
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros", new String[]{}), Misc.getBundle("msg.informacion", new String[]{}), JOptionPane.INFORMATION_MESSAGE);
                    centroComboBox.setSelectedIndex(-1);
                }
            }

            @Override
            public Object construct() throws Exception {
                return loadCentros();
            }

            @Override
            public void finished(List<CenterRef> data) {
                showCentros((List<CenterRef>) data); 
            }

        }.queue(getContentPane());

    }

    /**
     * Empties the course combo and loads the courses of the selected subject; only a null result
     * leaves the combo and the buttons untouched.
     */
    private void cargarCursos() {
        cursoComboBox.removeAllItems();

        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

            protected List<CourseOption> loadCursos() throws Exception {
                return cursoRepository.findCursoItemsByAsignatura(((SubjectRef) asignaturaComboBox.getSelectedItem()).getId());
            }

            protected void showCursos(final List<CourseOption> cursos) {
                if (cursos != null) {
                    ajustandoCombos = true;
                    for (CourseOption curso : cursos) {
                        cursoComboBox.addItem(curso);
                    }
                    // An open drop-down is hidden and shown again so its list is redrawn with the
                    // new items.
                    if (cursoComboBox.isPopupVisible()){
                        cursoComboBox.hidePopup();
                        cursoComboBox.showPopup();
                    }
                    // An empty course list disables the search and clear buttons, because a search
                    // needs a selected course.
                    verExamenesButton.setEnabled(cursoComboBox.getItemCount() != 0);
                    limpiarButton.setEnabled(cursoComboBox.getItemCount() != 0);
                    // Clearing primeraCarga here ends the restore phase, so later cascades select
                    // index 0 instead of the saved ids.
                    if (primeraCarga) {
                        ExamUtils.selectClientItem(cursoComboBox);
                        primeraCarga = false;
                    } else if (cursoComboBox.getItemCount() != 0) {
                        cursoComboBox.setSelectedIndex(0);
                    }
                    ajustandoCombos = false;
                }
            }

            @Override
            protected Object construct() throws Exception {
                return loadCursos();
            }

            @Override
            protected void finished(List<CourseOption> data) {
                showCursos((List<CourseOption>) data);  
            }

        }.queue(getContentPane());
    }

    /**
     * The saved ids come from ExamConfig and are stored under the "seleccionarId" client property
     * on each combo.
     */
    private void restaurarSeleccion() {
        centroComboBox.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
        asignaturaComboBox.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
        cursoComboBox.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
    }

    /**
     * A row must be selected first; both callers run only when a row is selected or after a row
     * has been chosen.
     */
    private Long getExamenId() {
        return (Long) tableModel.getValueAt(examenesTable.getSelectedRow(), COLUMNA_ID);
    }

    /**
     * Maps each state to its shared icon label; any state not listed gets null, which the
     * state-column renderer cannot draw.
     */
    private JLabel getEstadoLabel(final EstadoExamen estadoExamen) {
        JLabel icono;
        switch (estadoExamen) {
            case NUEVO: icono = nuevoIconLabel;
                break;
            case CORREGIDO: icono = corregirIconLabel;
                break;
            case CERRADO: icono = cerradoIconLabel;
                break;
            case CERRADO_SIN_CALCULAR: icono = cerradoSinDificultadIconLabel;
                break;
            case DESARROLLO_NUEVO: icono = desarrolloNuevoIconLabel;
                break;
            case DESARROLLO_CORREGIDO: icono = desarrolloCorregidoIconLabel;
                break;
            case DESARROLLO_CERRADO: icono = desarrolloCerradoIconLabel;
                break;
            default: icono = null;
        }
        return icono;
    }

    private TipoPregunta getTipoDeEstado(final EstadoExamen estado) {
        // Only the three DESARROLLO states map to DESARROLLO; every other state, open or closed,
        // is shown as TEST.
        return ((estado == EstadoExamen.DESARROLLO_NUEVO) || (estado == EstadoExamen.DESARROLLO_CORREGIDO) || (estado == EstadoExamen.DESARROLLO_CERRADO)) ? TipoPregunta.DESARROLLO : TipoPregunta.TEST;
    }

    private void crearControles() {
        getLabel("lblCentro", "lblCentro.text", new String[]{});
        centroComboBox = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        centroComboBox.addItemListener(stateItemListener);
        // Prototype values fix each combo's width from the string length, here 10, 45 and 15
        // characters for center, subject and course, instead of from the loaded items.
        centroComboBox.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));

        getLabel("lblAsignatura", "lblAsignatura.text", new String[]{});
        asignaturaComboBox = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        asignaturaComboBox.addItemListener(stateItemListener);
        asignaturaComboBox.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

        getLabel("lblCurso", "lblCurso.text", new String[]{});
        cursoComboBox = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cursoComboBox.addItemListener(stateItemListener);
        cursoComboBox.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));

        getLabel("lblTipo", "lblTipo.text", new String[]{});
        tipoComboBox = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");

        // The shortcut text shown on each button uses the same action codes that KeyHandler
        // matches: 18 for search, 16 for clear, 9 for delete and Ctrl+O for preview.
        verExamenesButton = getButton("btnVerExamenes", "btnVerExamenes.toolTipText", "ver22", AbstractKeyHandler.getText(18));
        limpiarButton = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));

        examenesTable = getTable("tblExamenes");

        nuevoIconLabel = new JLabel(MiscComponent.getIcon("nuevo18.png"));
        nuevoIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        nuevoIconLabel.setOpaque(true);

        corregirIconLabel = new JLabel(MiscComponent.getIcon("corregir18.png"));
        corregirIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        corregirIconLabel.setOpaque(true);

        cerradoIconLabel = new JLabel(MiscComponent.getIcon("cerrar18.png"));
        cerradoIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        cerradoIconLabel.setOpaque(true);

        cerradoSinDificultadIconLabel = new JLabel(MiscComponent.getIcon("cerrarSinDificultad18.png"));
        cerradoSinDificultadIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        cerradoSinDificultadIconLabel.setOpaque(true);

        desarrolloNuevoIconLabel = new JLabel(MiscComponent.getIcon("nuevo18.png"));
        desarrolloNuevoIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        desarrolloNuevoIconLabel.setOpaque(true);

        desarrolloCorregidoIconLabel = new JLabel(MiscComponent.getIcon("corregir18.png"));
        desarrolloCorregidoIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        desarrolloCorregidoIconLabel.setOpaque(true);

        desarrolloCerradoIconLabel = new JLabel(MiscComponent.getIcon("cerrar18.png"));
        desarrolloCerradoIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        desarrolloCerradoIconLabel.setOpaque(true);

        mostrarExamenButton = getButton("btnMostrarExamen", null, "ver18", AbstractKeyHandler.getCtrlText(KeyEvent.VK_O));
        borrarExamenButton = getButton("btnBorrarExamen", null, "borrar18", AbstractKeyHandler.getText(9));
    }

    /**
     * The column order here must match the COLUMNA_ constants; the state column has no class and
     * holds the JLabel itself, drawn by StateCellRenderer.
     */
    private void configurarTabla() {
        tableModel = new AplTableModel(new ColumnConfig[]{
            new ColumnConfig(Misc.getBundle("lblTipo.text", new String[0]), TipoPregunta.class), 
            new ColumnConfig(Misc.getBundle("lblFecha.text", new String[0]), String.class), 
            new ColumnConfig(Misc.getBundle("descripcion", new String[0]), String.class), 
            new ColumnConfig(Misc.getBundle("estado", new String[0])),
            new ColumnConfig("", Long.class), // COLUMNA_ID examenId
            new ColumnConfig("", Long.class), // COLUMNA_CURSO cursoId
            new ColumnConfig("", EstadoExamen.class) // COLUMNA_ESTADO_EXAMEN estado
        });
        // Widths are 5, 5, 50 and 5 for the visible columns, and 0 for the id, course and
        // raw-state columns.
        MiscComponent.initTable(tableModel, examenesTable, new SubtleBackgroundCellRenderer(), new int[]{5, 5, 50, 5, 0, 0, 0}, new int[0]);
        // Column 3 is COLUMNA_ESTADO, the icon column.
        examenesTable.getColumnModel().getColumn(3).setCellRenderer(new StateCellRenderer());
        examenesTable.setRowHeight(26);
    }

    /**
     * Runs after injection, so the repositories are set; cargarCentros only queues its worker, so
     * the type is set to NINGUNO before any center arrives.
     */
    @PostConstruct
    private void cargarDatosIniciales() {
        cargarCentros();
        tipoComboBox.setSelectedItem(TipoPregunta.NINGUNO);
    }

    /**
     * Called when a center has no subjects: the course combo is emptied and the filter buttons are
     * disabled, since no search is possible.
     */
    private void mostrarSinAsignaturas() {
        asignaturaComboBox.setSelectedIndex(-1);
        cursoComboBox.removeAllItems();
        verExamenesButton.setEnabled(false);
        limpiarButton.setEnabled(false);
        // The message includes the selected center's code, so the center combo must still have a
        // selection at this point.
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", new String[]{((CenterRef) centroComboBox.getSelectedItem()).getCode()}), Misc.getBundle("msg.informacion", new String[]{}), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Builds each row by index; for example, a DESARROLLO_CERRADO exam gets the DESARROLLO type
     * label, the closed essay icon and the raw state in column 6.
     */
    private void mostrarExamenes(final List<ExamSession> examenes){
        Object[] rowData = new Object[tableModel.getColumnCount()];
        for (ExamSession examen : examenes) {
            rowData[COLUMNA_TIPO] = getTipoDeEstado(examen.getState()).getLabel();
            rowData[COLUMNA_FECHA] = ExamUtils.formatDateTime(examen.getDate());
            rowData[COLUMNA_DESCRIPCION] = examen.getDescription();
            rowData[COLUMNA_ESTADO] = getEstadoLabel(examen.getState());
            rowData[COLUMNA_ID] = examen.getId();
            rowData[COLUMNA_CURSO] = examen.getCourseId();
            rowData[COLUMNA_ESTADO_EXAMEN] = examen.getState();
            tableModel.addRow(rowData);
        }
    }

    /**
     * Fills the report parameters from ExamConfig, from the course loaded with its details, and
     * from examenActual, which must already be set by the preview worker.
     */
    private void rellenarParametrosReporte() {
        ExamConfig examConfig = ExamConfig.getInstance();
        if (reportParams == null) {
            reportParams = new HashMap<>();
        }

        // The report locale is built from the code of the configured sheet language.
        reportParams.put(JRParameter.REPORT_LOCALE, new Locale(examConfig.getSheetLanguage().getCode()));
        // The header image and the cabecera flag are added or removed together, so the reused map
        // never keeps a header from an earlier preview.
        if (examConfig.getImage() != null) {
            reportParams.put("imagenCabecera", examConfig.getImage());
            reportParams.put("cabecera", true);
        } else {
            reportParams.remove("imagenCabecera");
            reportParams.remove("cabecera");
        }
        Course course = cursoRepository.findByIdConDetalles(examenActual.getCourse().getId()).orElse(null);
        // The logo comes from the center that owns the exam's course, and is removed when that
        // center has none.
        if (course.getSubject().getCenter().getLogo() != null) {
            reportParams.put("logo", course.getSubject().getCenter().getLogo().getImagenIcon().getImage());
        } else {
            reportParams.remove("logo");
        }
        // For example, a center named "Norte" with code "N1" gives "Norte (N1)"; the subject text
        // follows the pattern "Name (CODE) - courseCode".
        reportParams.put("textoCentro", course.getSubject().getCenter().getName() + " (" + course.getSubject().getCenter().getCode() + ")");
        reportParams.put("textoAsignaturaCurso", course.getSubject().getName() + " (" + course.getSubject().getCode() + ") - " + course.getCode());
        reportParams.put("fecha", Misc.formatLargeDate(ExamUtils.toLocalDate2(examenActual.getDate()), null));
        reportParams.put("tarea", examenActual.getDescription());
        // "1" is passed only for open (test) exams; essay exams pass null.
        reportParams.put("modelo", ExamUtils.isStateOpen(examenActual.getState()) ? "1" : null);
        reportParams.put("identificador", examConfig.getIdentifier());
        reportParams.put("instrucciones", examConfig.getInstructions());
        // Always false in this dialog.
        reportParams.put("instruccionesAparte", false);
    }

    /**
     * The value of each cell is the shared state JLabel, so the renderer returns that label after
     * setting its colors instead of configuring itself.
     */
    @SuppressWarnings("serial")
    private class StateCellRenderer extends SubtleBackgroundCellRenderer {

        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object label, final boolean seleccionado, final boolean sinFoco, final int row, final int column) {
            JLabel etiqueta = (JLabel) label;
            // Selected rows use SELECTED; other rows alternate, with even rows BASE and odd rows
            // LIGHT_GRAY, matching the striping of the other columns.
            if (seleccionado) {
                etiqueta.setBackground(SELECTED);
            } else {
                if (row % 2 == 0) {
                    etiqueta.setBackground(BASE);
                } else {
                    etiqueta.setBackground(ExamUtils.LIGHT_GRAY);
                }
            }
            // The tooltip shows the raw EstadoExamen text from the column that carries no width.
            MiscComponent.setToolTip(etiqueta, tableModel.getValueAt(row, COLUMNA_ESTADO_EXAMEN).toString());
            return etiqueta;
        }
    }

    /**
     * Maps the dialog's action codes to button clicks; doClick on a disabled button fires no
     * action, so shortcuts follow the same enablement as the buttons.
     */
    @SuppressWarnings("serial")
    private class KeyHandler extends DialogKeyHandler {

        private KeyHandler() {
            super(DeleteExamsDialog.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // The main window sees each key before the dialog's base handler and the action
            // mapping below.
            TCap.getInstance().handleKeyPressed(e);

            super.keyPressed(e);

            // Controles generales
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
                verExamenesButton.doClick();
                e.consume();
            } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 16) {
                limpiarButton.doClick();
                e.consume();
            } else if ((getAction(e.getModifiersEx(), e.getKeyCode()) == 42) && (e.getComponent() == examenesTable)) {
                mostrarExamenButton.doClick();
                e.consume();
            } else if ((getAction(e.getModifiersEx(), e.getKeyCode()) == 9)) {
                borrarExamenButton.doClick();
                e.consume();
            }

            // Codigos especiales
            if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_O) {
                mostrarExamenButton.doClick();
                e.consume();
            }
        }
    }

    /**
     * Any new selection made by the user clears the results, which no longer match the filters;
     * centers reload subjects, subjects reload courses, and course changes only clear.
     */
    private class StateItemListener implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // DESELECTED events and events raised while code fills the combos are ignored.
            if ((e.getStateChange() == ItemEvent.SELECTED) && !ajustandoCombos) {

                if (examenesTable.getRowCount() != 0) {
                    limpiarForm();    
                }

                if (e.getSource() == centroComboBox) {
                    cargarAsignaturas();
                } else if (e.getSource() == asignaturaComboBox) {
                    cargarCursos();
                }
            }
        }
    }
}
