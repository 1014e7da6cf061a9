/*
 * Runs a student-in-course search dialog filtered by center, subject, course, DNI, identifier and
 * name. Center, subject and course combos cascade: picking a center loads its subjects, and
 * picking a subject loads its courses, each through a queued worker. In each combo, index 0 is a
 * localized "all" placeholder that maps to a null filter id. After injection, initialize loads the
 * centers and shows the dialog; preselected items passed to the constructor are chosen in turn as
 * each list arrives. The shared ignoreEvents flag stops these programmatic fills from triggering
 * the listener's reloads.
 */
package app.search;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.AlumnoCursoFindDto;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup from the container its own dialog instance, so preselected
 * items and combo contents are never shared between dialogs.
 */
@Component
@Scope("prototype")
public class StudentSearchDialog extends AbstractAplSearch<AplTextField> {

    private static final long               serialVersionUID = -8037783258885398461L;

    private static final int                SEARCH_MODE_1 = 1;
    private static final int                SEARCH_MODE_2 = 2;
    private static final int                SEARCH_MODE_3 = 3;
    private static final int                SEARCH_MODE_4 = 4;
    private static final int                SEARCH_MODE_5 = 5;
    private static final int                SEARCH_MODE_6 = 6;
    private static final int                SEARCH_MODE_7 = 7;

    /**
     * These are field-injected, so they are still null while the constructor runs; the first query
     * is made from initialize, which runs after injection.
     */
    @Autowired private AlumnoCursoRepository alumnoCursoRepository;
    @Autowired private AsignaturaRepository asignaturaRepository;
    @Autowired private CentroRepository     centroRepository;
    @Autowired private CursoRepository      cursoRepository;

    /**
     * The element type is Object because index 0 holds a bundle String while later items are DTOs;
     * the id getters check for index 0 before casting.
     */
    private AplComboBox<Object>             centroComboBox;
    private AplComboBox<Object>             asignaturaComboBox;
    private AplComboBox<Object>             cursoComboBox;

    private AplTextField                    dniField;
    private AplTextField                    identificadorField;

    private final ComboChangeListener       comboChangeListener = new ComboChangeListener();

    /**
     * These are the preselected center, subject and course, any of which may be null; a null
     * center stops the preselection cascade.
     */
    private final CenterRef                 centroItem;
    private final SubjectRef                asignaturaItem;
    private final CourseOption              cursoItem;
    /**
     * Loaders set this to true while they add items and select the preselected one, so the
     * SELECTED events those calls fire do not clear and reload the dependent combo.
     */
    private boolean                         ignoreEvents        = false;


    /**
     * crearControles must run before the focus policy is set, because the policy array references
     * the combos and fields it creates.
     */
    public StudentSearchDialog(final Window padre, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto) {
        super(padre, "jfd/BuscarAlumnos.jfd", "BuscarAlumnos", null, false, false, true);
        centroItem = centroItemDto;
        asignaturaItem = asignaturaItemDto;
        cursoItem = cursoItemDto;
        crearControles();
        this.setFocusTraversalPolicy(new java.awt.Component[] { centroComboBox, asignaturaComboBox, cursoComboBox, dniField, identificadorField, texDescripcion });
    }

    /**
     * Devuelve el alumno seleccionado en la tabla
     *
     * @return el alumno seleccionado o null
     */
    public StudentCourse getSelectedAlumno() {
        // -1 means no row is selected.
        if (tblResultado.getSelectedRow() == -1) {
            return null;
        }

        // Column 7 holds the course id and column 4 holds the DNI, as filled by mostrarResultados;
        // if the repository finds no match, the empty Optional becomes null.
        Long cursoId = (Long) modeloTabla.getValueAt(tblResultado.getSelectedRow(), 7);
        String dni = (String) modeloTabla.getValueAt(tblResultado.getSelectedRow(), 4);
        return alumnoCursoRepository.findAlumnoByIdAndDni(cursoId, dni).orElse(null);
    }

    /**
     * Always returns null; the selected result is read through getSelectedAlumno.
     */
    @Deprecated
    @Override
    public FindValue getFindValue() {
        return null;
    }

    @Override
    public void setFoco() {
        this.centroComboBox.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        // An empty table clears the status label; otherwise the count fills the totalAlumnos
        // bundle message, e.g. 12 rows passes "12".
        this.lblEstado.setText((tblResultado.getRowCount() == 0) ? null : Misc.getBundle("totalAlumnos", String.valueOf(tblResultado.getRowCount())));
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Each id is null when its combo is on the placeholder, so that filter is left open; the text
     * fields are passed as typed.
     */
    protected List<AlumnoCursoFindDto> buscarResultados() {
        return alumnoCursoRepository.findCursoAlumnos(getCentroId(), getAsignaturaId(), getCursoId(), dniField.getText(), identificadorField.getNumber(), texDescripcion.getText());
    }

    @Override
    protected void buscarUltimaPagina() {
    }

    @Override
    protected SearchKeyHandler createKeyHandler() {
        return new StudentSearchKeyHandler();
    }

    @Override
    protected void iniciarTabla() {
        // This is an eight-column model: a row number, the center, subject and course codes, the
        // DNI, the identifier, the display name headed by the configured name label, and the
        // course id that getSelectedAlumno reads back.
        modeloTabla = new AplTableModel(new ColumnConfig("",                  Integer.class),
                                        new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),            // codigoCentro
                                        new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),        // codigoAsignatura
                                        new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),             // codigoCurso
                                        new ColumnConfig(Misc.getBundle("lblDni.text"), String.class),               // dni
                                        new ColumnConfig(Misc.getBundle("lblIdentificador.text"), Integer.class),    // identificador
                                        new ColumnConfig(ExamConfig.getInstance().getNameFieldConfig().getLabel(), String.class), // nombre
                                        new ColumnConfig("",                  Long.class));        // idCurso

        MiscComponent.initBasicTable(modeloTabla, tblResultado, new SubtleBackgroundCellRenderer());
    }

    @Override
    protected boolean isNavegacion() {
        return false; // There's no navigation
    }

    @Override
    protected void mostrarResultados(final List<?> list) {
        // Numbering continues across pages, e.g. page 3 with a page size of 20 starts at 40 and
        // the first row shows 41.
        int rowNumber = (paginaActual-1) * getPaginacion();
        Object[] row = new Object[modeloTabla.getColumnCount()];
        for (AlumnoCursoFindDto alumnoCurso : cast(AlumnoCursoFindDto.class, list)) {
            rowNumber ++;
            row[0] = rowNumber;
            row[1] = alumnoCurso.getCodigoCentro();
            row[2] = alumnoCurso.getCodigoAsignatura();
            row[3] = alumnoCurso.getCodigoCurso();
            row[4] = alumnoCurso.getDni();
            row[5] = alumnoCurso.getIdentificador();
            row[6] = alumnoCurso.displayName();
            row[7] = alumnoCurso.getIdCurso();

            modeloTabla.addRow(row);
        }
        // Widths map one-to-one onto the eight columns; the course-id column gets 0.
        MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { 5, 12, 15, 15, 10, 10, 30, 0 });
    }

    @Override
    protected void setValoresDefecto() {
        // Moving the center combo back to index 0 goes through ComboChangeListener, which empties
        // the subject combo down to its placeholder when the selection actually changes.
        modeloTabla.removeAll();
        centroComboBox.setSelectedIndex(0);
        asignaturaComboBox.setSelectedIndex(0);
        lblEstado.setText(null);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        // Returns null, so no constraint violations are reported for any component.
        return null;
    }

    /**
     * After a key is released in any text field, the clear button's enabled state is recomputed.
     */
    private class StudentSearchKeyHandler extends SearchKeyHandler {
        @Override
        public void keyReleased(KeyEvent e) {
            if (e.getComponent() instanceof AplTextField) {
                updateClearButton();
            }
        }
    }

    private void updateClearButton() {
        // Subject and course can only be picked once a center is, so the center check covers them;
        // a table with results also keeps the button enabled.
        btnLimpiar.setEnabled(centroComboBox.getSelectedIndex() != 0 ||
                              !dniField.isEmpty() || !identificadorField.isEmpty() || !texDescripcion.isEmpty() ||
                              tblResultado.getRowCount() != 0);
    }

    /**
     * construct queries subjects for the current center and finished hands the list to
     * showAsignaturas; the worker is queued on the content pane.
     */
    private void cargarAsignaturas() {
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

            public List<SubjectRef> fetchAsignaturas() {
                return asignaturaRepository.findItemsByCentro(getCentroId());
            }

            public void showAsignaturas(final List<SubjectRef> lista) {
                if (lista != null) {
                    // The flag is raised before adding items, so selecting asignaturaItem does not
                    // make the listener clear the course combo.
                    ignoreEvents = true;
                    for (SubjectRef asignatura : lista) {
                        asignaturaComboBox.addItem(asignatura);
                    }
                    asignaturaComboBox.setSelectedItem(asignaturaItem);
                    ignoreEvents = false;
                    // Chaining here lets a preselected course be chosen once the subject is in
                    // place.
                    cargarCursos();
                }
            }

            @Override
            public List<SubjectRef> construct() throws Exception {
                return fetchAsignaturas();
            }

            @Override
            public void finished(final List<SubjectRef> result) {
                showAsignaturas(result);
            }

        }.queue(this.getContentPane());
    }

    private void cargarCentros() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

            public List<CenterRef> fetchCentros() {
                // A valid user gets a null group, which asks for centers across groups; any other
                // user is limited to the configured group's id.
                return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            public void showCentros(final List<CenterRef> lista) {
                if (lista != null) {
                    ignoreEvents = true;
                    for (CenterRef centro : lista) {
                        centroComboBox.addItem(centro);
                    }
                    // Subjects are loaded here only when a center was preselected; otherwise they
                    // wait for the user to pick one through the listener.
                    if (centroItem != null) {
                        centroComboBox.setSelectedItem(centroItem);
                        cargarAsignaturas();
                    }
                    ignoreEvents = false;
                }
                ajustarControles();
                // The clear button starts enabled only if a preselected center was actually
                // selected.
                btnLimpiar.setEnabled(centroComboBox.getSelectedIndex() > 0);
            }

            @Override
            public List<CenterRef> construct() throws Exception {
                return fetchCentros();
            }

            @Override
            public void finished(final List<CenterRef> result) {
                showCentros(result);
            }

        }.queue(this.getContentPane());
    }

    private void cargarCursos() {
        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

            public List<CourseOption> fetchCursos() {
                // getAsignaturaId is null while the subject combo is on its placeholder.
                return cursoRepository.findCursoItemsByAsignatura(getAsignaturaId());
            }

            public void showCursos(final List<CourseOption> lista) {
                if (lista != null) {
                    ignoreEvents = true;
                    for (CourseOption course : lista) {
                        cursoComboBox.addItem(course);
                    }
                    cursoComboBox.setSelectedItem(cursoItem);
                    ignoreEvents = false;
                }
            }

            @Override
            public List<CourseOption> construct() throws Exception {
                return fetchCursos();
            }

            @Override
            public void finished(final List<CourseOption> result) {
                showCursos(result);
            }

        }.queue(this.getContentPane());
    }

    private Long getAsignaturaId() {
        // Index 0 is the "todas" placeholder, so selecting it yields null, meaning no subject
        // filter, rather than a cast of a String.
        return (asignaturaComboBox.getSelectedIndex() == 0) ? null : ((SubjectRef) asignaturaComboBox.getSelectedItem()).getId();
    }

    private Long getCentroId() {
        return (centroComboBox.getSelectedIndex() == 0) ? null : ((CenterRef) centroComboBox.getSelectedItem()).getId();
    }

    private Long getCursoId() {
        return (cursoComboBox.getSelectedIndex() == 0) ? null : ((CourseOption) cursoComboBox.getSelectedItem()).getId();
    }

    /**
     * Builds the form's controls from bundle keys. Each combo gets its placeholder at index 0
     * before any DTO is added, which the id getters and the index checks rely on.
     */
    private void crearControles() {
        this.getLabel("lblCentro", "lblCentro.text");
        this.centroComboBox = this.getComboBox("cmbCentro", "cmbCentro.toolTipText");
        this.centroComboBox.addItem(Misc.getBundle("todos"));
        this.centroComboBox.addItemListener(comboChangeListener);
        // The prototype string sets the combo's preferred width, so a long center name does not
        // resize the layout.
        this.centroComboBox.setPrototypeDisplayValue("XXXXXXXXXX");
        this.getLabel("lblAsignatura", "lblAsignatura.text");
        this.asignaturaComboBox = this.getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        // The listener is attached before the placeholder is added, so events can arrive while
        // cursoComboBox is still null; the listener's null checks cover that.
        this.asignaturaComboBox.addItemListener(comboChangeListener);
        this.asignaturaComboBox.addItem(Misc.getBundle("todas"));
        this.asignaturaComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        this.getLabel("lblCurso", "lblCurso.text");
        this.cursoComboBox = this.getComboBox("cmbCurso", "cmbCurso.toolTipText");
        this.cursoComboBox.addItem(Misc.getBundle("todos"));
        this.cursoComboBox.addItemListener(comboChangeListener);
        this.cursoComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
        this.getLabel("lblDni", "lblDni.text");
        this.dniField = this.getTextField("texDni", Student.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");
        this.getLabel("lblIdentificador", "lblIdentificador.text");
        this.identificadorField = this.getTextField("texIdentificador", Student.class, "identificador", AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");
        this.pnlDescripcion = this.getPanel("pnlDescripcion", "lblAlumno.text");
        // The name column header, this label and the tooltip all take the configured name-field
        // label, so they stay in step.
        lblDescripcion.setText(ExamConfig.getInstance().getNameFieldConfig().getLabel());
        this.texDescripcion.setDocumentType(Student.class, "nombre", AbstractAplField.DocumentType.TEXT);
        MiscComponent.setToolTip(this.texDescripcion, ExamConfig.getInstance().getNameFieldConfig().getLabel());

        this.setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    /**
     * A center change resets the subjects to their placeholder and reloads them unless "all" was
     * chosen; a subject change does the same for courses. Course changes need no action.
     */
    private class ComboChangeListener implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Only SELECTED events are handled; the DESELECTED event that accompanies each change
            // is ignored, so each change causes one reload.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (!ignoreEvents) {
                    Object source = e.getSource();
                    if (source == centroComboBox && asignaturaComboBox != null) {
                        // The placeholder is re-added after clearing so index 0 is again "all"
                        // before any loaded items follow.
                        asignaturaComboBox.removeAllItems();
                        asignaturaComboBox.addItem(Misc.getBundle("todas"));
                        updateClearButton();
                        if (centroComboBox.getSelectedIndex() != 0) {
                            cargarAsignaturas();
                        }
                    } else if (source == asignaturaComboBox && cursoComboBox != null) {
                        cursoComboBox.removeAllItems();
                        cursoComboBox.addItem(Misc.getBundle("todos"));
                        if (asignaturaComboBox.getSelectedIndex() != 0) {
                            cargarCursos();
                        }
                    }
                }
            }
        }
    }

    /**
     * This runs after the repositories are injected, so the center query can run; the load is
     * queued before the dialog is shown.
     */
    @PostConstruct
    private void initialize() {
        cargarCentros();
        setVisible(true);
    }

}
