/*
 * Removes selected students from a course: the user picks a center, a subject and a course in
 * cascading combo boxes, loads that course's students into a checkbox table, marks the students to
 * remove, confirms, and a background worker passes the marked ids to the repository. Loading
 * starts in the @PostConstruct hook and chains center → subjects → courses, while the
 * loadingCombos flag keeps the shared item listener quiet during programmatic fills. Marks live
 * both in table column 2 and in each StudentDto's selected flag, with selectedCount tracked beside
 * them, and ajustarControles recomputes button states after each load or delete.
 */
package app.alumnos;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.StudentDto;
import app.dto.SubjectRef;
import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeleteStudentsDialog extends AbstractAplDialog {

    private static final long serialVersionUID = 8500998076314230351L;
    private static final int STATE_NONE = 0;
    private static final int STATE_ONE = 1;
    private static final int STATE_TWO = 2;
    private static final int STATE_THREE = 3;
    /**
     * Serves both halves of the workflow: listing a course's students and removing the chosen ids
     * from that course.
     */
    @Autowired
    AlumnoCursoRepository alumnoCursoRepository;
    @Autowired
    private AsignaturaRepository asignaturaRepository;
    @Autowired
    private CentroRepository centroRepository;
    @Autowired
    private CursoRepository cursoRepository;
    private AplComboBox<CenterRef> centroComboBox;
    private AplComboBox<SubjectRef> asignaturaComboBox;
    private AplComboBox<CourseOption> cursoComboBox;
    private AplLabel selectedCountLabel;
    private AplTable studentTable;
    private JButton verAlumnosButton;
    private JButton limpiarButton;
    private JButton marcarButton;
    private JButton desmarcarButton;
    private JButton borrarButton;
    /**
     * One listener is shared by the three combos; only center and subject selections trigger a
     * reload, and a course selection just clears stale results.
     */
    private final ComboItemListener comboListener = new ComboItemListener();
    /**
     * The initial center, subject and course are reapplied with setSelectedItem after each
     * matching list is filled, so the dialog can open on a preselected course.
     */
    private final CenterRef initialCentro;
    private final SubjectRef initialAsignatura;
    private final CourseOption initialCurso;
    private AplTableModel tableModel;
    /**
     * Written by the loadAlumnos worker and read by the delete worker; the delete worker takes its
     * ids from these DTOs' selected flags, not from the table cells.
     */
    List<StudentDto> alumnos;
    /**
     * Number of marked rows; it starts at the full list size because fillTable marks every row.
     */
    private int selectedCount;
    /**
     * True only while a worker's finished method adds items and sets the initial selection, so the
     * listener does not start a reload for each added item.
     */
    private boolean loadingCombos = false;

    /**
     * initComponents must run before initTable because it creates the table and combos that
     * initTable and the focus policy use; ajustarControles then runs with empty combos and table,
     * so every action button starts disabled.
     */
    public DeleteStudentsDialog(final Window padre, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto,
            final CourseOption cursoItemDto) {
        super(padre, "jfd/BorrarAlumnos.jfd", "BorrarAlumnos");
        initialCentro = centroItemDto;
        initialAsignatura = asignaturaItemDto;
        initialCurso = cursoItemDto;
        initComponents();
        initTable();
        setFocusTraversalPolicy(new java.awt.Component[]{centroComboBox, asignaturaComboBox, cursoComboBox});
        ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The superclass handles its own buttons first; the source checks below handle only this
        // dialog's buttons.
        super.actionPerformed(e);
        if (e.getSource() == verAlumnosButton) {
            loadAlumnos();
        } else if (e.getSource() == limpiarButton) {
            resetSearch();
        } else if (e.getSource() == marcarButton) {
            checkAll();
        } else if (e.getSource() == desmarcarButton) {
            uncheckAll();
        } else if (e.getSource() == borrarButton) {
            confirmDelete();
        }
    }

    @Override
    public void salir() {
        // Exiting with results shown only clears the table, so closing the dialog takes a second
        // exit once the table is empty.
        if (studentTable.getRowCount() == 0) {
            dispose();
        } else {
            limpiarForm();
        }
    }

    @Override
    public void setFoco() {
        if (studentTable.getRowCount() != 0) {
            studentTable.setSelectedRow(0);
            studentTable.requestFocus();
        } else {
            centroComboBox.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        // Runs after every load and delete, so it also resets the wait cursor set by cargandoDatos
        // before the worker ran.
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
        // The search and clear buttons depend on the course list, while mark, unmark and delete
        // depend on the table; for example, with 25 loaded rows the three table buttons are
        // enabled and the status text receives 25.
        verAlumnosButton.setEnabled(cursoComboBox.getItemCount() != 0);
        limpiarButton.setEnabled(cursoComboBox.getItemCount() != 0);
        marcarButton.setEnabled(studentTable.getRowCount() != 0);
        desmarcarButton.setEnabled(studentTable.getRowCount() != 0);
        borrarButton.setEnabled(studentTable.getRowCount() != 0);
        lblEstado.setText(studentTable.getRowCount() == 0 ? null : Misc.getBundle("totalAlumnos", String.valueOf(studentTable.getRowCount())));
        setFoco();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new KeyHandler();
    }

    @Override
    protected void limpiarForm() {
        // Clears only the results; combo selections, alumnos and selectedCount stay as they are
        // until the next load or toggle overwrites them.
        tableModel.removeAll();
        marcarButton.setEnabled(false);
        desmarcarButton.setEnabled(false);
        borrarButton.setEnabled(false);
        selectedCountLabel.setText(null);
        lblEstado.setText(null);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
        // The dialog does no field validation, so null is returned for every component.
        return null;
    }

    private void confirmDelete() {
        // When every row is marked, the message names only the subject and course; otherwise it
        // also includes the count, so 12 marked out of 30 rows uses the selection message with 12.
        String msgString = selectedCount == studentTable.getRowCount() ? Misc.getBundle("BorrarAlumnos.msg.confirmarBorrar",
                selectedAsignatura().getCode(),
                selectedAsignatura().getName(), selectedCurso().getCode()) : Misc.getBundle("BorrarAlumnos.msg.confirmarBorrarSeleccion",
                String.valueOf(selectedCount), selectedAsignatura().getCode(),
                selectedAsignatura().getName(), selectedCurso().getCode());
        // NO is passed as the default option, so confirming needs an explicit YES; any other
        // answer just returns focus.
        int resp = AplOptionPane.showDialog(getContentPane(), msgString,
                Misc.getBundle("BorrarAlumnos.title"),
                JOptionPane.QUESTION_MESSAGE,
                AplOptionPane.Opcion.YES_NO,
                JOptionPane.NO_OPTION);
        if (resp == JOptionPane.YES_OPTION) {
            cargandoDatos(Misc.getBundle("BorrarAlumnos.borrando"));
            ((AbstractAplSwingWorker<Boolean, Void>) new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarAlumnos") {
                private String count;

                @Override
                protected Boolean construct() throws Exception {
                    // The HashSet drops duplicate ids, and count is taken from the set's size, so
                    // the success message reports distinct students removed.
                    Set<Long> alumnoIds = new HashSet<>(alumnos.stream().filter(alumno -> alumno.isSelected()).map(alumno -> alumno.getId()).collect(Collectors.toList()));
                    count = String.valueOf(alumnoIds.size());
                    // The course id is read from the combo when the worker runs, which is also the
                    // course whose students were loaded.
                    alumnoCursoRepository.removeAlumnosFromCurso(selectedCurso().getId(), alumnoIds);
                    return true;
                }

                @Override
                protected void finished(final Boolean data) {
                    // Only a non-null result shows the success message and clears the table;
                    // ajustarControles runs in either case to restore the cursor and buttons.
                    if (data != null) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("BorrarAlumnos.msg.alumnosBorrados", count), Misc.getBundle("msg.informacion"),
                                JOptionPane.INFORMATION_MESSAGE);
                        limpiarForm();
                    }
                    ajustarControles();
                }

            }).queue(getContentPane());
        } else {
            setFoco();
        }
    }

    private void uncheckAll() {
        // The count is set outright rather than adjusted per row; the loop writes through the
        // model and the DTO, not the editor checkbox, so CheckBoxListener does not count these
        // changes again.
        selectedCount = 0;
        updateSelectedCount();
        for (int i = 0; i < studentTable.getRowCount(); i++) {
            tableModel.setValueAt(false, i, 2);
            getAlumno(i).setSelected(false);
        }
    }

    private void resetSearch() {
        // Index -1 fires only a DESELECTED event, which the combo listener ignores, so no subject
        // reload starts here.
        centroComboBox.setSelectedIndex(-1);
        asignaturaComboBox.removeAllItems();
        cursoComboBox.removeAllItems();
        verAlumnosButton.setEnabled(false);
        limpiarButton.setEnabled(false);
        limpiarForm();
        setFoco();
    }

    private void checkAll() {
        // Every row becomes marked, so the count is simply the row count.
        selectedCount = studentTable.getRowCount();
        updateSelectedCount();
        for (int i = 0; i < studentTable.getRowCount(); i++) {
            tableModel.setValueAt(true, i, 2);
            getAlumno(i).setSelected(true);
        }
    }

    private void loadAlumnos() {
        cargandoDatos(Misc.getBundle("BorrarAlumnos.cargando"));
        // Old rows are cleared before the query so the table never mixes two courses.
        limpiarForm();
        ((AbstractAplSwingWorker<Boolean, Void>) new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerAlumnos") {
            @Override
            protected Boolean construct() throws Exception {
                alumnos = alumnoCursoRepository.findDtosByCurso(selectedCurso().getId());
                // Set to the full size because fillTable marks every loaded row as selected.
                selectedCount = alumnos.size();
                return true;
            }

            @Override
            protected void finished(final Boolean data) {

                if ((data != null) && (alumnos != null)) {
                    fillTable();
                    // An empty course shows a notice and leaves the count label blank instead of
                    // showing zero.
                    if (studentTable.getRowCount() == 0) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAlumnos"), Misc.getBundle("msg.informacion"),
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        updateSelectedCount();
                    }
                }
                ajustarControles();
            }

        }).queue(getContentPane());
    }

    private void loadAsignaturas() {
        // Items are removed before the worker starts, so the old subjects vanish at once even if
        // the query is slow.
        asignaturaComboBox.removeAllItems();
        ((AbstractAplSwingWorker<List<SubjectRef>, Void>) new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
            @Override
            public List<SubjectRef> construct() {
                return asignaturaRepository.findItemsByCentro(selectedCentro().getId());
            }

            @Override
            public void finished(final List<SubjectRef> lista) {
                // With no subjects the course combo is emptied too and the search buttons are
                // disabled by showNoAsignaturas.
                if (lista == null || lista.size() == 0) {
                    showNoAsignaturas();
                } else {
                    // Adding to an empty combo selects its first item and fires SELECTED; the flag
                    // suppresses that, and loadCursos is then called once explicitly.
                    loadingCombos = true;
                    for (SubjectRef i : lista) {
                        asignaturaComboBox.addItem(i);
                    }
                    asignaturaComboBox.setSelectedItem(initialAsignatura);
                    loadingCombos = false;
                    loadCursos();
                }
            }
        }).queue(getContentPane());
    }

    private void loadCentros() {
        ((AbstractAplSwingWorker<List<CenterRef>, Void>) new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
            @Override
            public List<CenterRef> construct() {
                // When isValidUser is true the repository receives null instead of a group id;
                // otherwise centers are filtered by the configured group's id.
                return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            @Override
            public void finished(final List<CenterRef> lista) {
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // With no centers the chain stops here, so the subject and course combos stay
                    // empty.
                    centroComboBox.setSelectedIndex(-1);
                } else {
                    loadingCombos = true;
                    for (CenterRef i : lista) {
                        centroComboBox.addItem(i);
                    }
                    centroComboBox.setSelectedItem(initialCentro);
                    loadingCombos = false;
                    // A found center list continues the cascade with that center's subjects.
                    loadAsignaturas();
                }
            }
        }).queue(getContentPane());
    }

    private void loadCursos() {
        cursoComboBox.removeAllItems();
        ((AbstractAplSwingWorker<List<CourseOption>, Void>) new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
            @Override
            public List<CourseOption> construct() {
                return cursoRepository.findCursoItemsByAsignatura(selectedAsignatura().getId());
            }

            @Override
            public void finished(final List<CourseOption> lista) {
                // A null result leaves the buttons as they were; an empty list disables them
                // because the item count is zero.
                if (lista != null) {
                    loadingCombos = true;
                    for (CourseOption i : lista) {
                        cursoComboBox.addItem(i);
                    }
                    cursoComboBox.setSelectedItem(initialCurso);

                    loadingCombos = false;
                    verAlumnosButton.setEnabled(cursoComboBox.getItemCount() != 0);
                    limpiarButton.setEnabled(cursoComboBox.getItemCount() != 0);
                }
            }
        }).queue(getContentPane());
    }

    /**
     * All three accessors return whatever the combo holds, which is null when nothing is selected.
     */
    private SubjectRef selectedAsignatura() {
        return (SubjectRef) asignaturaComboBox.getSelectedItem();
    }

    private CenterRef selectedCentro() {
        return (CenterRef) centroComboBox.getSelectedItem();
    }

    final CourseOption selectedCurso() {
        return (CourseOption) cursoComboBox.getSelectedItem();
    }

    private StudentDto getAlumno(final int fila) {
        // Column 3 has width 0 in initTable, so it carries the row's StudentDto without showing
        // it.
        return (StudentDto) tableModel.getValueAt(fila, 3);
    }

    private void initComponents() {
        getLabel("lblCentro", "lblCentro.text");
        centroComboBox = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        centroComboBox.addItemListener(comboListener);
        // The prototype values fix each combo's preferred width, so long names do not resize the
        // layout.
        centroComboBox.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
        getLabel("lblAsignatura", "lblAsignatura.text");
        asignaturaComboBox = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        asignaturaComboBox.addItemListener(comboListener);
        asignaturaComboBox.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        getLabel("lblCurso", "lblCurso.text");
        cursoComboBox = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cursoComboBox.addItemListener(comboListener);
        cursoComboBox.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
        // The numbers passed to getText are the same action codes the KeyHandler switch maps back
        // to these buttons.
        verAlumnosButton = getButton("btnVerAlumnos", "btnVerAlumnos.toolTipText", "ver22", AbstractKeyHandler.getText(18));
        limpiarButton = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));
        studentTable = getTable("tblAlumnos");
        selectedCountLabel = getLabel("lblAlumnosSeleccionados", "");
        marcarButton = getButton("btnMarcar", null, "marcar18", AbstractKeyHandler.getText(20));
        desmarcarButton = getButton("btnDesmarcar", null, "desmarcar18", AbstractKeyHandler.getText(22));
        borrarButton = getButton("btnBorrarAlumnos", null, "borrar22", AbstractKeyHandler.getText(9));
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    private void initTable() {
        // Columns are DNI, the name with its label from the configured student format, an editable
        // Boolean mark, and the hidden DTO.
        tableModel = new AplTableModel(new ColumnConfig[]{
            new ColumnConfig(Misc.getBundle("lblDni.text"), String.class),
            new ColumnConfig(ExamConfig.getInstance().getStudentFormat().getLabel(), String.class),
            new ColumnConfig("", Boolean.class, true),
            new ColumnConfig("", StudentDto.class),});
        MiscComponent.initTable(tableModel, studentTable, new SubtleBackgroundCellRenderer(), new int[]{15, 60, 5, 0}, new int[]{});
        ((JCheckBox) studentTable.getCellEditor(2).getComponent()).addItemListener(new CheckBoxListener());
    }

    /**
     * Spring injects the repository fields after the constructor returns, so the first query must
     * start here rather than in the constructor.
     */
    @PostConstruct
    private void initialize() {
        loadCentros();
        setVisible(true);
    }

    private void showNoAsignaturas() {
        // Clears the subject selection and the course list so no stale course can be searched for
        // a center without subjects.
        asignaturaComboBox.setSelectedIndex(-1);
        cursoComboBox.removeAllItems();
        verAlumnosButton.setEnabled(false);
        limpiarButton.setEnabled(false);
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", ((CenterRef) centroComboBox.getSelectedItem()).getCode()), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void fillTable() {
        Object[] data = new Object[tableModel.getColumnCount()];
        for (StudentDto item : alumnos) {
            data[0] = item.getDni();
            data[1] = item.getFullName();
            // Every row starts marked, which matches selectedCount being set to the list size in
            // loadAlumnos.
            data[2] = true;
            data[3] = item;
            tableModel.addRow(data);
        }
    }

    private void updateSelectedCount() {
        selectedCountLabel.setText(Misc.getBundle("BorrarAlumnos.lblAlumnosSeleccionados.text", String.valueOf(selectedCount)));
    }

    private class ComboItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Only selections made by the user count: DESELECTED events and programmatic fills are
            // skipped.
            if (e.getStateChange() == ItemEvent.SELECTED && !loadingCombos) {
                // Shown rows belong to the previous selection, so any change clears them before
                // reloading.
                if (studentTable.getRowCount() != 0) {
                    limpiarForm();
                }
                if (e.getSource() == centroComboBox) {
                    loadAsignaturas();
                } else if (e.getSource() == asignaturaComboBox) {
                    loadCursos();
                }
            }
        }
    }

    private class CheckBoxListener implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // The check makes sure the event comes from an active checkbox edit before it touches
            // the count.
            if (studentTable.getEditorComponent() instanceof JCheckBox) {
                JCheckBox editor = (JCheckBox) studentTable.getEditorComponent();
                // The count moves by one per toggle; for example, unmarking a row when 10 are
                // marked leaves 9.
                if (editor.isSelected()) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                updateSelectedCount();
                // Writing the flag to the DTO is what makes this row's choice reach the delete
                // worker.
                getAlumno(studentTable.getSelectedRow()).setSelected(editor.isSelected());
                // Stopping the edit commits the new checkbox value to the model, keeping column 2
                // in step with the DTO.
                studentTable.editingStopped(null);
            }
        }
    }

    private class KeyHandler extends DialogKeyHandler {

        private KeyHandler() {
            super(DeleteStudentsDialog.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // The application-wide handler runs before the dialog's own key handling on every key
            // press.
            TCap.getInstance().handleKeyPressed(e);
            super.keyPressed(e);
            int row = studentTable.getSelectedRow();
            // Space toggles the selected row's mark in the model, the count and the DTO together,
            // then consumes the key so the table does not act on it too.
            if (e.getKeyCode() == KeyEvent.VK_SPACE && row != -1) {
                Boolean marked = (Boolean) tableModel.getValueAt(row, 2);
                tableModel.setValueAt(!marked, row, 2);
                if (marked) {
                    selectedCount--;
                } else {
                    selectedCount++;
                }
                updateSelectedCount();
                getAlumno(row).setSelected(!marked);
                e.consume();
            } else if ((row != -1) && ((e.getKeyCode() == KeyEvent.VK_UP) || (e.getKeyCode() == KeyEvent.VK_DOWN))) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    if (row != 0) {
                        row--;
                    }
                } else {
                    if (row != (studentTable.getRowCount() - 1)) {
                        row++;
                    }
                }
                studentTable.setSelectedRow(row);
                e.consume();
            }
            // Action codes match the shortcuts given to the buttons in initComponents
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 18:
                    verAlumnosButton.doClick();
                    break;
                case 16:
                    limpiarButton.doClick();
                    break;
                case 20:
                    marcarButton.doClick();
                    break;
                case 22:
                    desmarcarButton.doClick();
                    break;
                case 9:
                    borrarButton.doClick();
                    break;
                // An unmapped key returns here without the final consume, so it is left for other
                // handlers.
                case -1:
                default:
                    return;
            }
            // Reached only after one of the buttons was clicked, so the shortcut key goes no
            // further.
            e.consume();
        }
    }
}
