/*
 * Runs a Swing dialog, created as a Spring prototype bean, where the user narrows exams by center,
 * subject, course and question type, lists them in a table, and switches the selected exam between
 * a corrected state and a closed state. The filters load as a chain of background workers, started
 * once after injection: centers, then subjects for the chosen center, then courses for the chosen
 * subject. In each worker, construct runs the repository query and finished applies the result to
 * the combos or the table. The loadingInProgress flag keeps the shared item listener from starting
 * the chain again while a worker fills a combo. The firstLoad flag makes the first pass reselect
 * the saved ids instead of the first entries. Opening or closing an exam writes the new state
 * through the repository and then updates that table row in place, without a new search.
 */
package app.answersheet;

import app.bean.ClosePracticeBean;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.SubjectRef;
import app.enums.EstadoExamen;
import app.enums.TipoPregunta;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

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

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ExamClosingDialog extends AbstractAplDialog {
    private static final long serialVersionUID = 6287564815550183649L;
    /**
     * Column indices of the table built in initTable. Column 3 holds the ExamSession itself;
     * examAtRow, fillTable and setExamState use these positions as literals.
     */
    private static final int COLUMN_DATE = 0;
    private static final int COLUMN_DESCRIPTION = 1;
    private static final int COLUMN_STATE = 2;
    private static final int COLUMN_EXAM = 3;
    @Autowired
    private AsignaturaRepository subjectRepository;
    @Autowired
    private CentroRepository centerRepository;
    @Autowired
    private CursoRepository courseRepository;
    @Autowired
    private ExamenRepository examRepository;
    private AplComboBox<CenterRef> centerCombo;
    private AplComboBox<SubjectRef> subjectCombo;
    private AplComboBox<CourseOption> courseCombo;
    private AplComboBox<TipoPregunta> typeCombo;
    private AplTable examTable;
    private JButton searchButton;
    private JButton clearButton;
    private JButton openButton;
    private JButton closeButton;
    private JCheckBox recalcCheckBox;
    /**
     * One listener shared by the center, subject and course combos; it tells them apart by event
     * source.
     */
    private final ItemChangeHandler itemChangeHandler = new ItemChangeHandler();
    /**
     * Filled with subjects keyed by id each time a subject list loads. Hashtable rejects null keys
     * and values, so a subject with a null id would throw in put.
     */
    private final Map<Long, SubjectRef> subjectsById = new Hashtable<Long, SubjectRef>();
    private AplTableModel tableModel;
    private JLabel stateLabelNew;
    private JLabel stateLabelCorrected;
    private JLabel stateLabelClosed;
    private JLabel stateLabelClosedNoCalc;
    private JLabel stateLabelDevNew;
    private JLabel stateLabelDevCorrected;
    private JLabel stateLabelDevClosed;
    /**
     * True while a worker fills a combo. Adding items can fire selection events, and this flag
     * makes ItemChangeHandler ignore them, so the next step of the chain starts only once,
     * explicitly, after the fill.
     */
    private boolean loadingInProgress = false;
    /**
     * Stays true until the first course load finishes. While it is set, the subject and course
     * combos select the saved ids through ExamUtils.selectClientItem instead of index 0.
     */
    private boolean firstLoad = true;
    
    /**
     * Only builds and configures the controls. Loading waits for loadInitialData, because the
     * repository fields are injected by Spring after the constructor returns and are still null
     * here.
     */
    public ExamClosingDialog(final Window padre) {
        super(padre, "jfd/CerrarPruebas.jfd", "CerrarPruebas");
        this.initComponents();
        this.initTable();
        // Focus traversal covers only the four filter combos.
        this.setFocusTraversalPolicy(new java.awt.Component[] { this.centerCombo, this.subjectCombo, this.courseCombo, this.typeCombo });
        this.ajustarControles();
        // Runs before the @PostConstruct chain starts, so the saved-id client properties are in
        // place when the workers call selectClientItem.
        this.restoreSettings();
    }
    
    /**
     * Every button routes here, either by mouse or through doClick from KeyHandler. The superclass
     * handles its own sources first.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == this.searchButton) {
            this.searchExams();
        }
        else if (e.getSource() == this.clearButton) {
            this.clearFilters();
        }
        else if (e.getSource() == this.openButton) {
            this.openExams();
        }
        else if (e.getSource() == this.closeButton) {
            this.closeExams();
        }
    }
    
    /**
     * Exit takes two steps while results are shown. With rows present, the first call only clears
     * the table. A call with an empty table saves the settings, disposes the dialog and shows the
     * main logo.
     */
    @Override
    public void salir() {
        if (this.examTable.getRowCount() == 0) {
            this.saveSettings();
            this.dispose();
            TCap.getInstance().showLogo();
        }
        else {
            this.limpiarForm();
        }
    }
    
    /**
     * With no results, focus goes to the first filter. Otherwise row 0 is selected and the table
     * takes focus.
     */
    @Override
    public void setFoco() {
        if (this.examTable.getRowCount() == 0) {
            this.centerCombo.requestFocus();
        }
        else {
            this.examTable.setSelectedRow(0);
            this.examTable.requestFocus();
        }
    }
    
    /**
     * Resets the controls after each worker finishes and after construction. Search and Clear are
     * enabled only when the course combo has entries. The status text shows the row count through
     * the bundle key "totalExamenes"; with 5 rows, its argument is "5".
     */
    @Override
    protected void ajustarControles() {
        // 0 is Cursor.DEFAULT_CURSOR.
        this.setCursor(Cursor.getPredefinedCursor(0));
        MiscComponent.setFocusEnter(this.getContentPane(), true);
        this.ajustarCarga();
        this.controles.activar();
        this.examTable.setEnabled(true);
        this.searchButton.setEnabled(this.courseCombo.getItemCount() != 0);
        this.clearButton.setEnabled(this.courseCombo.getItemCount() != 0);
        // Runs after controles.activar() so that Open, Close and the recalc box are disabled again
        // to match the selected exam's state.
        this.updateButtons();
        // Blank when the table is empty; otherwise the bundle text carries the row count.
        this.lblEstado.setText((this.examTable.getRowCount() == 0) ? null : Misc.getBundle("totalExamenes", new String[] { String.valueOf(this.examTable.getRowCount()) }));
        // When the table has rows, this selects row 0. Callers that need to keep another selection
        // restore it after this call.
        this.setFoco();
    }
    
    /**
     * Shows a fixed informational message, built from bundle keys.
     */
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda", new String[0]), Misc.getBundle("msg.informacion", new String[0]), 1);
    }
    
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }
    
    /**
     * Clears only the results and the state-dependent controls. The filter combos keep their
     * selections.
     */
    @Override
    protected void limpiarForm() {
        this.tableModel.removeAll();
        this.openButton.setEnabled(false);
        this.closeButton.setEnabled(false);
        this.recalcCheckBox.setEnabled(false);
        this.lblEstado.setText(null);
    }
    
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }
    
    /**
     * Enables actions from the selected exam's state. CORREGIDO enables Close and the recalc box.
     * DESARROLLO_CORREGIDO enables Close but not the recalc box. CERRADO, CERRADO_SIN_CALCULAR and
     * DESARROLLO_CERRADO enable Open. NUEVO and DESARROLLO_NUEVO enable nothing.
     */
    private void updateButtons() {
        if (this.examTable.getSelectedRow() == -1) {
            this.recalcCheckBox.setEnabled(false);
            this.openButton.setEnabled(false);
            this.closeButton.setEnabled(false);
        }
        else {
            final EstadoExamen estado = this.selectedExam().getState();
            this.openButton.setEnabled(estado == EstadoExamen.CERRADO || estado == EstadoExamen.CERRADO_SIN_CALCULAR || estado == EstadoExamen.DESARROLLO_CERRADO);
            this.closeButton.setEnabled(estado == EstadoExamen.CORREGIDO || estado == EstadoExamen.DESARROLLO_CORREGIDO);
            // The recalc box only matters for CORREGIDO, because closeExams ignores it for
            // development exams.
            this.recalcCheckBox.setEnabled(this.closeButton.isEnabled() && estado == EstadoExamen.CORREGIDO);
        }
    }
    
    /**
     * Reopens the selected exam. DESARROLLO_CERRADO goes back to DESARROLLO_CORREGIDO; CERRADO or
     * CERRADO_SIN_CALCULAR goes back to CORREGIDO. The table is disabled so the selection cannot
     * change while the worker runs, since both the background step and the finishing step read
     * selectedExam().
     */
    private void openExams() {
        this.cargandoDatos(Misc.getBundle("CerrarPruebas.abriendo", new String[0]));
        this.examTable.setEnabled(false);
        new AbstractAplSwingWorker<Boolean, Void>(ExamClosingDialog.CLASE + ".btnAbrir") {
            protected Boolean abrirExamen() throws Exception {
                // The target state is worked out from the row's state as it is when the worker
                // runs, and the same rule is applied again in mostrarResultado.
                ExamClosingDialog.this.examRepository.updateEstado(ExamClosingDialog.this.selectedExam().getId(), ((ExamClosingDialog.this.selectedExam().getState() == EstadoExamen.DESARROLLO_CERRADO) ? EstadoExamen.DESARROLLO_CORREGIDO : EstadoExamen.CORREGIDO));
                return true;
            }
            
            protected void mostrarResultado(final Boolean data) {
                // The selection is saved first, because ajustarControles calls setFoco, which
                // reselects row 0.
                final int selectedRow = ExamClosingDialog.this.examTable.getSelectedRow();
                // The row is updated only when a result arrives. With null, the table keeps its
                // old state and only the controls are restored.
                if (data != null) {
                    AplOptionPane.showDialog(ExamClosingDialog.this.getContentPane(), Misc.getBundle("CerrarPruebas.msg.abrir", new String[0]), Misc.getBundle("msg.informacion", new String[0]), 1);
                    // The state is read before setExamState changes it, so the table shows the
                    // same target that was written to the repository.
                    ExamClosingDialog.this.setExamState((ExamClosingDialog.this.selectedExam().getState() == EstadoExamen.DESARROLLO_CERRADO) ? EstadoExamen.DESARROLLO_CORREGIDO : EstadoExamen.CORREGIDO);
                }
                ExamClosingDialog.this.ajustarControles();
                ExamClosingDialog.this.examTable.setSelectedRow(selectedRow);
            }
            
            @Override
            protected Object construct() throws Exception {
                return this.abrirExamen();
            }
            
            @Override
            protected void finished(final Boolean result) {
                this.mostrarResultado((Boolean) result);
            }
        }.queue(this.getContentPane());
    }
    
    /**
     * Closes the selected exam in a background worker, in the same way as openExams: disable the
     * table, write the state, then patch the row and restore the selection.
     */
    private void closeExams() {
        this.cargandoDatos(Misc.getBundle("CerrarPruebas.cerrando", new String[0]));
        this.examTable.setEnabled(false);
        new AbstractAplSwingWorker<Boolean, Void>(ExamClosingDialog.CLASE + ".btnCerrar") {
            // Computed once, when the worker object is created on the calling thread, so the
            // checkbox value at click time is used. For example, CORREGIDO with the box ticked
            // becomes CERRADO and unticked becomes CERRADO_SIN_CALCULAR. DESARROLLO_CORREGIDO
            // always becomes DESARROLLO_CERRADO.
            EstadoExamen estado = (ExamClosingDialog.this.selectedExam().getState() == EstadoExamen.DESARROLLO_CORREGIDO) ? EstadoExamen.DESARROLLO_CERRADO : (ExamClosingDialog.this.recalcCheckBox.isSelected() ? EstadoExamen.CERRADO : EstadoExamen.CERRADO_SIN_CALCULAR);
            
            protected Boolean cerrarExamen() throws Exception {
                ExamClosingDialog.this.examRepository.updateEstado(ExamClosingDialog.this.selectedExam().getId(), this.estado);
                return true;
            }
            
            protected void mostrarResultado(final Boolean data) {
                final int selectedRow = ExamClosingDialog.this.examTable.getSelectedRow();
                if (data != null) {
                    AplOptionPane.showDialog(ExamClosingDialog.this.getContentPane(), Misc.getBundle("CerrarPruebas.msg.cerrar", new String[0]), Misc.getBundle("msg.informacion", new String[0]), 1);
                    // The same estado field that was written to the repository is shown in the
                    // table.
                    ExamClosingDialog.this.setExamState(this.estado);
                }
                ExamClosingDialog.this.ajustarControles();
                ExamClosingDialog.this.examTable.setSelectedRow(selectedRow);
            }
            
            @Override
            protected Object construct() throws Exception {
                return this.cerrarExamen();
            }
            
            @Override
            protected void finished(final Boolean result) {
                this.mostrarResultado((Boolean) result);
            }
        }.queue(this.getContentPane());
    }
    
    /**
     * Resets every filter. No center is selected, the subject and course lists are emptied, and
     * the type goes back to its first value. With no courses left, Search and Clear stay disabled
     * until a new center selection reloads the chain.
     */
    private void clearFilters() {
        this.centerCombo.setSelectedIndex(-1);
        this.subjectCombo.removeAllItems();
        this.courseCombo.removeAllItems();
        this.typeCombo.setSelectedIndex(0);
        this.searchButton.setEnabled(false);
        this.clearButton.setEnabled(false);
        this.limpiarForm();
        this.setFoco();
    }
    
    /**
     * Empties the table, then queries in the background with the current filters. Search is
     * enabled only when the course combo has entries, which is the case in which the subject and
     * course casts below have an item to read.
     */
    private void searchExams() {
        this.cargandoDatos(Misc.getBundle("cargandoExamenes", new String[0]));
        this.limpiarForm();
        new AbstractAplSwingWorker<List<ExamSession>, Void>(ExamClosingDialog.CLASE + ".btnVerExamenes") {
            public List<ExamSession> buscarExamenes() {
                // The type NINGUNO is passed as null, so no type filter is sent to the repository.
                return ExamClosingDialog.this.examRepository.findRecordsByFilter(((SubjectRef) ExamClosingDialog.this.subjectCombo.getSelectedItem()).getId(), ((CourseOption) ExamClosingDialog.this.courseCombo.getSelectedItem()).getId(), (ExamClosingDialog.this.typeCombo.getSelectedItem() == TipoPregunta.NINGUNO) ? null : (TipoPregunta) ExamClosingDialog.this.typeCombo.getSelectedItem());
            }
            
            public void mostrarExamenes(final List<ExamSession> lista) {
                // A null list leaves the table empty and shows no message. An empty list shows the
                // "no exams" message.
                if (lista != null) {
                    ExamClosingDialog.this.fillTable(lista);
                    if (ExamClosingDialog.this.examTable.getRowCount() == 0) {
                        AplOptionPane.showDialog(ExamClosingDialog.this.getContentPane(), Misc.getBundle("msg.noExistenExamenes", new String[0]), Misc.getBundle("msg.informacion", new String[0]), 1);
                    }
                }
                ExamClosingDialog.this.ajustarControles();
            }
            
            @Override
            public Object construct() throws Exception {
                return this.buscarExamenes();
            }
            
            @Override
            public void finished(final List<ExamSession> result) {
                this.mostrarExamenes((List<ExamSession>)result);
            }
        }.queue(this.getContentPane());
    }
    
    /**
     * Reloads the subjects for the selected center and then starts the course load itself, because
     * the listener is muted during the fill. An empty or null result stops the chain at this step.
     */
    private void loadSubjects() {
        this.subjectCombo.removeAllItems();
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(ExamClosingDialog.CLASE + ".cargarAsignaturas") {
            public List<SubjectRef> buscarAsignaturas() {
                // Needs a selected center. Callers reach this after a center was selected, either
                // by the listener or by loadCenters.
                return ExamClosingDialog.this.subjectRepository.findItemsByCentro(((CenterRef) ExamClosingDialog.this.centerCombo.getSelectedItem()).getId());
            }
            
            public void mostrarAsignaturas(final List<SubjectRef> lista) {
                if (lista == null || lista.size() == 0) {
                    ExamClosingDialog.this.showNoSubjects();
                    return;
                }
                // Without this flag, the selection events from addItem would reach
                // ItemChangeHandler and start loadCourses before the list is complete.
                ExamClosingDialog.this.loadingInProgress = true;
                for (final SubjectRef subject : lista) {
                    ExamClosingDialog.this.subjectCombo.addItem(subject);
                    ExamClosingDialog.this.subjectsById.put(subject.getId(), subject);
                }
                // The first pass reselects the saved subject. Later center changes pick the first
                // subject.
                if (ExamClosingDialog.this.firstLoad) {
                    ExamUtils.selectClientItem(ExamClosingDialog.this.subjectCombo);
                }
                else {
                    ExamClosingDialog.this.subjectCombo.setSelectedIndex(0);
                }
                ExamClosingDialog.this.loadingInProgress = false;
                ExamClosingDialog.this.loadCourses();
            }
            
            @Override
            public Object construct() throws Exception {
                return this.buscarAsignaturas();
            }
            
            @Override
            public void finished(final List<SubjectRef> result) {
                this.mostrarAsignaturas((List<SubjectRef>)result);
            }
        }.queue(this.getContentPane());
    }
    
    /**
     * Loads the centers once, from loadInitialData. The combo is not cleared first, because this
     * is its only fill.
     */
    private void loadCenters() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(ExamClosingDialog.CLASE + ".cargarCentros") {
            public List<CenterRef> buscarCentros() {
                // A user for whom isValidUser is true gets null, which asks for centers of every
                // group. Any other user gets only the centers of the configured group.
                return ExamClosingDialog.this.centerRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }
            
            public void mostrarCentros(final List<CenterRef> lista) {
                // With no centers, the dialog shows a message and leaves the center combo
                // unselected, so subjects and courses are never loaded.
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(ExamClosingDialog.this.getContentPane(), Misc.getBundle("msg.noExistenCentros", new String[0]), Misc.getBundle("msg.informacion", new String[0]), 1);
                    ExamClosingDialog.this.centerCombo.setSelectedIndex(-1);
                    return;
                }
                ExamClosingDialog.this.loadingInProgress = true;
                for (final CenterRef center : lista) {
                    ExamClosingDialog.this.centerCombo.addItem(center);
                }
                // The center always tries the saved id, because this method runs only on the first
                // pass.
                ExamUtils.selectClientItem(ExamClosingDialog.this.centerCombo);
                ExamClosingDialog.this.loadingInProgress = false;
                ExamClosingDialog.this.loadSubjects();
            }
            
            @Override
            public Object construct() throws Exception {
                return this.buscarCentros();
            }
            
            @Override
            public void finished(final List<CenterRef> result) {
                this.mostrarCentros((List<CenterRef>)result);
            }
        }.queue(this.getContentPane());
    }
    
    /**
     * Reloads the courses for the selected subject. This is the last step of the chain and it sets
     * the enabled state of Search and Clear. The fill does not set loadingInProgress, but course
     * selections only clear the table in ItemChangeHandler and start no further load.
     */
    private void loadCourses() {
        this.courseCombo.removeAllItems();
        new AbstractAplSwingWorker<List<CourseOption>, Void>(ExamClosingDialog.CLASE + ".cargarCursos") {
            protected List<CourseOption> buscarCursos() throws Exception {
                return ExamClosingDialog.this.courseRepository.findCursoItemsByAsignatura(((SubjectRef) ExamClosingDialog.this.subjectCombo.getSelectedItem()).getId());
            }
            
            protected void mostrarCursos(final List<CourseOption> lista) {
                // A null result leaves the combo empty and leaves the buttons as they were.
                if (lista == null) {
                    return;
                }
                for (final CourseOption course : lista) {
                    ExamClosingDialog.this.courseCombo.addItem(course);
                }
                // Hiding and showing again makes an open popup redisplay with the new item list.
                if (ExamClosingDialog.this.courseCombo.isPopupVisible()) {
                    ExamClosingDialog.this.courseCombo.hidePopup();
                    ExamClosingDialog.this.courseCombo.showPopup();
                }
                ExamClosingDialog.this.searchButton.setEnabled(ExamClosingDialog.this.courseCombo.getItemCount() != 0);
                ExamClosingDialog.this.clearButton.setEnabled(ExamClosingDialog.this.courseCombo.getItemCount() != 0);
                // firstLoad is cleared only here, once the whole chain has reached the courses. If
                // the first pass stops earlier, for example with no subjects, the next pass still
                // restores the saved ids.
                if (ExamClosingDialog.this.firstLoad) {
                    ExamUtils.selectClientItem(ExamClosingDialog.this.courseCombo);
                    ExamClosingDialog.this.firstLoad = false;
                }
                else if (ExamClosingDialog.this.courseCombo.getItemCount() != 0) {
                    ExamClosingDialog.this.courseCombo.setSelectedIndex(0);
                }
            }
            
            @Override
            protected Object construct() throws Exception {
                return this.buscarCursos();
            }
            
            @Override
            protected void finished(final List<CourseOption> result) {
                this.mostrarCursos((List<CourseOption>)result);
            }
        }.queue(this.getContentPane());
    }
    
    /**
     * Puts the saved center, subject and course ids on the combos as "seleccionarId" client
     * properties for ExamUtils.selectClientItem, and restores the recalc checkbox from the stored
     * ClosePracticeBean.
     */
    private void restoreSettings() {
        this.centerCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
        this.subjectCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
        this.courseCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
        final ClosePracticeBean bean = (ClosePracticeBean)this.getBean(ClosePracticeBean.class);
        this.recalcCheckBox.setSelected(bean.isRecalculate());
    }
    
    /**
     * Maps a state to its own prebuilt JLabel. The same instance is shared by every row with that
     * state, and StateCellRenderer recolors it on each paint. Development states reuse the icons
     * of their plain counterparts but have separate label instances. An unmatched state returns
     * null.
     */
    private JLabel stateLabel(final EstadoExamen estadoExamen) {
        JLabel label = null;
        switch (estadoExamen) {
            case NUEVO: {
                label = this.stateLabelNew;
                break;
            }
            case CORREGIDO: {
                label = this.stateLabelCorrected;
                break;
            }
            case CERRADO: {
                label = this.stateLabelClosed;
                break;
            }
            case CERRADO_SIN_CALCULAR: {
                label = this.stateLabelClosedNoCalc;
                break;
            }
            case DESARROLLO_NUEVO: {
                label = this.stateLabelDevNew;
                break;
            }
            case DESARROLLO_CORREGIDO: {
                label = this.stateLabelDevCorrected;
                break;
            }
            case DESARROLLO_CERRADO: {
                label = this.stateLabelDevClosed;
                break;
            }
        }
        return label;
    }
    
    /**
     * Callers use this only while a row is selected. With no selection, getSelectedRow gives -1.
     */
    private ExamSession selectedExam() {
        return this.examAtRow(this.examTable.getSelectedRow());
    }
    
    /**
     * Returns the ExamSession stored in column 3 of the given model row.
     */
    private ExamSession examAtRow(final int fila) {
        return (ExamSession) this.tableModel.getValueAt(fila, 3);
    }
    
    /**
     * Saves only the recalc checkbox to ficheroBean. The combo ids restored in restoreSettings
     * come from ExamConfig and are not written here.
     */
    private void saveSettings() {
        ClosePracticeBean bean = new ClosePracticeBean();
        bean.setRecalculate(this.recalcCheckBox.isSelected());
        Misc.saveBean(this.ficheroBean, bean);
    }
    
    /**
     * Binds the named widgets of the form loaded in the constructor and builds the seven state
     * labels.
     */
    private void initComponents() {
        this.getLabel("lblCentro", "lblCentro.text", new String[0]);
        this.centerCombo = this.getComboBox("cmbCentro", "cmbCentro.toolTipText");
        this.centerCombo.addItemListener(this.itemChangeHandler);
        // A prototype value sizes the combo from this string instead of measuring every item, so
        // its width stays fixed as the contents change.
        this.centerCombo.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
        this.getLabel("lblAsignatura", "lblAsignatura.text", new String[0]);
        this.subjectCombo = this.getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        this.subjectCombo.addItemListener(this.itemChangeHandler);
        this.subjectCombo.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        this.getLabel("lblCurso", "lblCurso.text", new String[0]);
        this.courseCombo = this.getComboBox("cmbCurso", "cmbCurso.toolTipText");
        this.courseCombo.addItemListener(this.itemChangeHandler);
        this.courseCombo.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
        this.getLabel("lblTipo", "lblTipo.text", new String[0]);
        // Filled with every TipoPregunta value. NINGUNO is selected at startup and means "no type
        // filter" in searchExams.
        this.typeCombo = this.getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
        // The number passed to getText for each button caption matches the action case that clicks
        // that button in KeyHandler.
        this.searchButton = this.getButton("btnVerExamenes", "btnVerExamenes.toolTipText", "ver22", new String[] { AbstractKeyHandler.getText(18) });
        this.clearButton = this.getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", new String[] { AbstractKeyHandler.getText(16) });
        this.examTable = this.getTable("tblExamenes");
        (this.stateLabelNew = new JLabel(MiscComponent.getIcon("nuevo18.png"))).setHorizontalAlignment(0);
        // Opaque, so the background that StateCellRenderer sets is actually painted. Every state
        // label is centered, because alignment 0 is SwingConstants.CENTER.
        this.stateLabelNew.setOpaque(true);
        (this.stateLabelCorrected = new JLabel(MiscComponent.getIcon("corregir18.png"))).setHorizontalAlignment(0);
        this.stateLabelCorrected.setOpaque(true);
        (this.stateLabelClosed = new JLabel(MiscComponent.getIcon("cerrar18.png"))).setHorizontalAlignment(0);
        this.stateLabelClosed.setOpaque(true);
        (this.stateLabelClosedNoCalc = new JLabel(MiscComponent.getIcon("cerrarSinDificultad18.png"))).setHorizontalAlignment(0);
        this.stateLabelClosedNoCalc.setOpaque(true);
        (this.stateLabelDevNew = new JLabel(MiscComponent.getIcon("nuevo18.png"))).setHorizontalAlignment(0);
        this.stateLabelDevNew.setOpaque(true);
        (this.stateLabelDevCorrected = new JLabel(MiscComponent.getIcon("corregir18.png"))).setHorizontalAlignment(0);
        this.stateLabelDevCorrected.setOpaque(true);
        (this.stateLabelDevClosed = new JLabel(MiscComponent.getIcon("cerrar18.png"))).setHorizontalAlignment(0);
        this.stateLabelDevClosed.setOpaque(true);
        this.recalcCheckBox = this.getCheckBox("chkRecalcular");
        this.closeButton = this.getButton("btnCerrar", null, "cerrar22", new String[] { AbstractKeyHandler.getText(21) });
        this.openButton = this.getButton("btnAbrir", null, "abrir22", new String[] { AbstractKeyHandler.getText(20) });
    }
    
    private void initTable() {
        // Column 2 has no declared class because it holds the shared state JLabels. Column 3 holds
        // the ExamSession for each row.
        this.tableModel = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblFecha.text", new String[0]), String.class), new ColumnConfig(Misc.getBundle("descripcion", new String[0]), String.class), new ColumnConfig(Misc.getBundle("estado", new String[0])), new ColumnConfig("", ExamSession.class) });
        // The last entry of the size array is 0 for the ExamSession column. Selection changes go
        // to SelectionHandler.
        MiscComponent.initTable(this.tableModel, this.examTable, new SelectionHandler(), new SubtleBackgroundCellRenderer(), new int[] { 10, 50, 8, 0 }, new int[0]);
        // The state column paints the stored JLabel itself instead of the default renderer's text.
        this.examTable.getColumnModel().getColumn(2).setCellRenderer(new StateCellRenderer());
        this.examTable.setRowHeight(26);
    }
    
    /**
     * Runs after Spring injects the repositories, so this is the earliest point at which the
     * loading chain can query them.
     */
    @PostConstruct
    private void loadInitialData() {
        this.loadCenters();
        this.typeCombo.setSelectedItem(TipoPregunta.NINGUNO);
    }
    
    /**
     * Stops the chain when a center has no subjects. It empties the courses, disables Search and
     * Clear, and names the center's code in the message.
     */
    private void showNoSubjects() {
        this.subjectCombo.setSelectedIndex(-1);
        this.courseCombo.removeAllItems();
        this.searchButton.setEnabled(false);
        this.clearButton.setEnabled(false);
        AplOptionPane.showDialog(this.getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", new String[] { ((CenterRef) this.centerCombo.getSelectedItem()).getCode() }), Misc.getBundle("msg.informacion", new String[0]), 1);
    }
    
    /**
     * Adds one row per exam: the formatted date, the description, the shared state label, and the
     * exam itself.
     */
    private void fillTable(final List<ExamSession> lista) {
        final Object[] rowData = new Object[this.tableModel.getColumnCount()];
        for (final ExamSession exam : lista) {
            rowData[0] = ExamUtils.formatDateTime(exam.getDate());
            rowData[1] = exam.getDescription();
            rowData[2] = this.stateLabel(exam.getState());
            rowData[3] = exam;
            this.tableModel.addRow(rowData);
        }
    }
    
    /**
     * Changes the in-memory ExamSession and writes the exam and its new label back into the
     * selected row, so the icon and the tooltip update without a new search.
     */
    private void setExamState(final EstadoExamen estadoExamen) {
        final int selectedRow = this.examTable.getSelectedRow();
        final ExamSession exam = this.selectedExam();
        exam.setState(estadoExamen);
        this.tableModel.setValueAt(exam, selectedRow, 3);
        this.tableModel.setValueAt(this.stateLabel(estadoExamen), selectedRow, 2);
    }
    
    /**
     * Skips intermediate adjusting events, so the buttons update once per completed selection
     * change.
     */
    private class SelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                ExamClosingDialog.this.updateButtons();
            }
        }
    }
    
    /**
     * Maps keyboard actions onto button clicks, so the keys follow the same actionPerformed path
     * as the mouse and respect the buttons' enabled state.
     */
    private class KeyHandler extends DialogKeyHandler
    {
        private KeyHandler() {
            super(ExamClosingDialog.this);
        }
        
        @Override
        public void keyPressed(final KeyEvent e) {
            // The application-wide handler runs first, then the base dialog handling, then the
            // actions specific to this dialog.
            TCap.getInstance().handleKeyPressed(e);
            super.keyPressed(e);
            final java.awt.Component component = e.getComponent();
            // -1 means the key maps to no action.
            switch (this.getAction(e.getModifiersEx(), e.getKeyCode())) {
                case -1: {
                    return;
                }
                case 16: {
                    ExamClosingDialog.this.clearButton.doClick();
                    break;
                }
                case 18: {
                    ExamClosingDialog.this.searchButton.doClick();
                    break;
                }
                case 20: {
                    ExamClosingDialog.this.openButton.doClick();
                    break;
                }
                case 21: {
                    ExamClosingDialog.this.closeButton.doClick();
                    break;
                }
                // Cases 43 and 44 only move focus when the key was pressed in the table; from
                // other components they do nothing.
                case 43: {
                    if (component == ExamClosingDialog.this.examTable) {
                        ExamClosingDialog.this.subjectCombo.requestFocus();
                        break;
                    }
                    break;
                }
                case 44: {
                    if (component == ExamClosingDialog.this.examTable) {
                        ExamClosingDialog.this.courseCombo.requestFocus();
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Keeps the filters and the results consistent. Any filter change empties the table because
     * the rows no longer match. A center change reloads the subjects, and a subject change reloads
     * the courses.
     */
    private class ItemChangeHandler implements ItemListener
    {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // 1 is ItemEvent.SELECTED, so deselection events are ignored. Events fired while a
            // worker fills a combo are skipped through loadingInProgress.
            if (e.getStateChange() == 1 && !ExamClosingDialog.this.loadingInProgress) {
                if (ExamClosingDialog.this.examTable.getRowCount() != 0) {
                    ExamClosingDialog.this.limpiarForm();
                }
                // A course change only clears the table; no further load follows it.
                if (e.getSource() == ExamClosingDialog.this.centerCombo) {
                    ExamClosingDialog.this.loadSubjects();
                }
                else if (e.getSource() == ExamClosingDialog.this.subjectCombo) {
                    ExamClosingDialog.this.loadCourses();
                }
            }
        }
    }
    
    /**
     * Colors the shared state label for the row being painted, because the same JLabel instance
     * appears in many rows.
     */
    private class StateCellRenderer extends SubtleBackgroundCellRenderer
    {
        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            final JLabel label = (JLabel)value;
            // A selected row uses SELECTED. Otherwise rows alternate, so row 0 gets BASE and row 1
            // gets LIGHT_GRAY.
            if (isSelected) {
                label.setBackground(StateCellRenderer.SELECTED);
            }
            else if (row % 2 == 0) {
                label.setBackground(StateCellRenderer.BASE);
            }
            else {
                label.setBackground(ExamUtils.LIGHT_GRAY);
            }
            // The tooltip comes from the row's exam rather than the label, because one label is
            // shared by every row with the same state.
            MiscComponent.setToolTip(label, ExamClosingDialog.this.examAtRow(row).getState().toString());
            return label;
        }
    }
}
