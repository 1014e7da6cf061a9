/*
 * Dialog that lists the students of one course in a check-box table, lets the user mark them and
 * returns the marked StudentDto objects after accept. It is a prototype Spring bean: the
 * constructor builds the controls and an empty table, field injection then supplies the
 * repository, and the @PostConstruct method starts a worker that fills the table and refreshes the
 * controls. Marks change through the check-box editor, the mark-all and unmark-all buttons and a
 * key action, and each path updates the seleccionados counter by hand because the count is never
 * recomputed from the model. Callers check isAccepted and then read getSelectedStudents.
 */
package app.alumnos.importacion;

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
import com.midanix.tcap.gui.main.TCap;
import app.dto.StudentDto;
import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Ventana que muestra los alumnos de un curso y permite marcarlos.
 */
@Component
@Scope("prototype")
public class StudentSelectionDialog extends AbstractAplDialog {

    private static final long serialVersionUID = -1110209085006436496L;

    private static final int MODE_NONE = 0;
    private static final int MODE_ONE = 1;
    private static final int MODE_MULTIPLE = 2;

    @Autowired
    private AlumnoCursoRepository alumnoCursoRepository;

    private AplLabel lblSeleccionados;
    private AplLabel lblAlumnos;
    private AplTable tblAlumnos;
    private JButton btnMarcar;
    private JButton btnDesmarcar;
    private JButton btnAceptar;
    private AplTableModel model;
    /**
     * Initial marks, matched with contains and so with StudentDto equality; null means every
     * loaded student starts marked.
     */
    private final List<StudentDto> alreadySelected;
    private final Long idCurso;
    /**
     * Running count of checked rows shown in the label; every path that flips a check box must
     * adjust it.
     */
    private int seleccionados;
    private boolean aceptado = false;

    /**
     * Constructor
     *
     * @param parent   ventana padre
     * @param idCurso  curso cuyos alumnos se cargan
     * @param selected alumnos marcados inicialmente; si es null se marcan todos
     */
    public StudentSelectionDialog(final Window parent, final Long idCurso, final List<StudentDto> selected) {
        super(parent, "jfd/SeleccionarAlumnos.jfd", "SeleccionarAlumnos");
        this.idCurso = idCurso;
        alreadySelected = selected;
        initComponents();
        initTable();
    }

    /**
     * Se ejecuta al pulsar en uno de los botones.
     *
     * @param e Descripción del evento.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {

        // The base dialog handles the event first; then the source picks the local action.
        super.actionPerformed(e);
        if (e.getSource() == btnMarcar) {
            markAll();
        } else if (e.getSource() == btnDesmarcar) {
            unmarkAll();
        } else if (e.getSource() == btnAceptar) {
            accept();
        }
    }

    /**
     * Walks the rows in table order and collects the column-2 DTO of each checked row; with no
     * rows or no marks it returns an empty list, not null.
     */
    public List<StudentDto> getSelectedStudents() {

        List<StudentDto> selected = new ArrayList<StudentDto>();
        for (int i = 0; i < tblAlumnos.getRowCount(); i++) {
            if (isRowChecked(i)) {
                selected.add((StudentDto) model.getValueAt(i, 2));
            }
        }
        return selected;
    }

    public boolean isAccepted() {
        return aceptado;
    }

    /**
     * Cierra la ventana actual.
     */
    @Override
    public void salir() {
        dispose();
    }

    /**
     * Establece el foco inicial en la ventana.
     */
    @Override
    public void setFoco() {
        tblAlumnos.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        MiscComponent.setFocusEnter(getContentPane(), false);
        // Both bulk buttons stay disabled until the load has put at least one row in the table;
        // this runs again once loading finishes.
        btnMarcar.setEnabled(tblAlumnos.getRowCount() != 0);
        btnDesmarcar.setEnabled(tblAlumnos.getRowCount() != 0);
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    protected DialogKeyHandler createKeyHandler() {
        return new SelectionKeyHandler();
    }

    protected Set<ConstraintViolation<?>> validar(java.awt.Component control) {
        return null;
    }

    /**
     * Marca la selección como aceptada y cierra la ventana.
     */
    private void accept() {
        // Only this path sets the flag, so closing the dialog any other way leaves isAccepted
        // false.
        aceptado = true;
        salir();
    }

    /**
     * Desmarca todos los alumnos.
     */
    private void unmarkAll() {
        for (int i = 0; i < tblAlumnos.getRowCount(); i++) {
            model.setValueAt(Boolean.FALSE, i, 0);
        }
        // Set directly rather than decremented, which matches the model because every row was just
        // set to false.
        seleccionados = 0;
        updateSelectedLabel();
    }

    /**
     * Marca todos los alumnos.
     */
    private void markAll() {
        for (int i = 0; i < tblAlumnos.getRowCount(); i++) {
            model.setValueAt(Boolean.TRUE, i, 0);
        }
        // Likewise set to the row count, so 12 rows give a count of 12.
        seleccionados = tblAlumnos.getRowCount();
        updateSelectedLabel();
    }

    /**
     * Carga los alumnos del curso.
     *
     * @param idCurso
     */
    private void loadStudents(final Long idCurso) {
        // construct fetches the DTOs for the course and finished passes them to applyStudents; a
        // null result leaves the table empty but still refreshes the controls.
        new AbstractAplSwingWorker<List<StudentDto>, Void>(CLASE + ".cargarAlumnos") {

            protected List<StudentDto> fetchStudents() throws Exception {
                return alumnoCursoRepository.findDtosByCurso(idCurso);
            }

            protected void applyStudents(final List<StudentDto> lista) {
                if (lista != null) {
                    fillTable(lista);
                }
                StudentSelectionDialog.this.ajustarControles();
            }

            protected Object construct() throws Exception {
                return fetchStudents();
            }

            protected void finished(List<StudentDto> data) {
                applyStudents((List<StudentDto>) data);
            }
        }.queue(getContentPane());
    }

    private void initComponents() {

        tblAlumnos = getTable("tblAlumnos");
        // The numbers given to getText are the action codes 20, 22 and 82 that SelectionKeyHandler
        // maps to these same buttons, so each button's text matches the key that clicks it.
        btnMarcar = getButton("btnMarcar", "btnMarcarAlumnos.toolTipText", "marcar18", AbstractKeyHandler.getText(20));
        btnDesmarcar = getButton("btnDesmarcar", "btnDesmarcarAlumnos.toolTipText", "desmarcar18", AbstractKeyHandler.getText(22));
        lblSeleccionados = getLabel("lblSeleccionados", "");
        lblAlumnos = getLabel("lblTotal", "");
        btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(82));
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, MODE_NONE, TCap.getInstance().getGeneralPanel());
    }

    private void initTable() {
        // Column 0 holds the Boolean mark, column 1 the full name under the header of the
        // configured student format, and column 2 the StudentDto itself, which getSelectedStudents
        // reads back.
        model = new AplTableModel(new ColumnConfig[]{
                new ColumnConfig("", Boolean.class, true),
                new ColumnConfig(ExamConfig.getInstance().getStudentFormat().getLabel(), String.class),
                new ColumnConfig("", StudentDto.class)});
        MiscComponent.initTable(model, tblAlumnos, new SubtleBackgroundCellRenderer(), new int[]{5, 45, 0}, new int[0]);
        // The column-0 editor is a JCheckBox; the listener on it keeps the count in step when a
        // box is clicked.
        JCheckBox aux = (JCheckBox) tblAlumnos.getCellEditor(0).getComponent();
        aux.addItemListener(new CheckBoxListener());
        tblAlumnos.setDefaultRenderByConfig(new CheckRowRenderer());
    }

    @PostConstruct
    private void startLoading() {
        loadStudents(idCurso);
    }

    private boolean isRowChecked(final int row) {
        // Unboxes the column-0 value, which fillTable and the mark methods always store as a
        // Boolean.
        return (Boolean) model.getValueAt(row, 0);
    }

    private void fillTable(final List<StudentDto> lista) {

        Object[] obj = new Object[model.getColumnCount()];
        for (StudentDto dto : lista) {
            // The count grows from its current value. For example, five students with
            // alreadySelected holding two of them mark two rows, so the label shows 2 and the
            // total shows 5.
            if (alreadySelected == null || alreadySelected.contains(dto)) {
                seleccionados++;
                obj[0] = true;
            } else {
                obj[0] = false;
            }
            obj[1] = dto.getFullName();
            obj[2] = dto;
            model.addRow(obj);
        }
        updateSelectedLabel();
        lblAlumnos.setText(Misc.getBundle("totalAlumnos", String.valueOf(tblAlumnos.getRowCount())));
        // Selecting the first row gives the key action a current row to toggle.
        if (tblAlumnos.getRowCount() != 0) {
            tblAlumnos.setSelectedRow(0);
            tblAlumnos.requestFocus();
        }
    }

    private void updateSelectedLabel() {
        lblSeleccionados.setText(Misc.getBundle("SeleccionarAlumnos.lblSeleccionados.text", String.valueOf(seleccionados)));
    }

    /**
     * Actualiza el contador de alumnos seleccionados al marcar o desmarcar una casilla.
     */
    private class CheckBoxListener implements ItemListener {

        /**
         * Se ejecuta al cambiar el estado de la casilla.
         *
         * @param e Descripción del evento.
         */
        @Override
        public void itemStateChanged(final ItemEvent e) {

            // Counts only when the table's active editor is a check box; its new state decides
            // between +1 and -1.
            if (tblAlumnos.getEditorComponent() instanceof JCheckBox) {
                if (((JCheckBox) tblAlumnos.getEditorComponent()).isSelected()) {
                    seleccionados++;
                } else {
                    seleccionados--;
                }
                updateSelectedLabel();
                // Ends the edit right away so the clicked value goes into the model.
                tblAlumnos.editingStopped(null);
            }
        }
    }

    private class SelectionKeyHandler extends DialogKeyHandler {

        private SelectionKeyHandler() {
            super(StudentSelectionDialog.this);
        }

        /**
         * Se ejecuta al pulsar una tecla.
         *
         * @param e Descripción del evento en cola.
         */
        @Override
        public void keyPressed(final KeyEvent e) {

            // The base handler runs first; the inherited getAction then maps modifiers and key
            // code to an action number.
            super.keyPressed(e);
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                // Action 45 flips the mark of the selected row and moves the count by one in the
                // same direction, so 3 marked rows become 4 when an unchecked row is toggled.
                case 45:
                    boolean checked = isRowChecked(tblAlumnos.getSelectedRow());
                    model.setValueAt(!checked, tblAlumnos.getSelectedRow(), 0);
                    if (checked) {
                        seleccionados--;
                    } else {
                        seleccionados++;
                    }
                    updateSelectedLabel();
                    e.consume();
                    break;
                case 20:
                    // doClick goes through actionPerformed, so the key behaves exactly like
                    // pressing the button.
                    btnMarcar.doClick();
                    e.consume();
                    break;
                case 22:
                    btnDesmarcar.doClick();
                    e.consume();
                    break;
                case 82:
                    btnAceptar.doClick();
                    e.consume();
                    break;
                default:
            }
        }
    }

    private class CheckRowRenderer extends SubtleBackgroundCellRenderer {

        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int row, final int col) {
            // Ignores row and column, so only selection changes the background.
            return isSelected ? SELECTED : BASE;
        }
    }
}
