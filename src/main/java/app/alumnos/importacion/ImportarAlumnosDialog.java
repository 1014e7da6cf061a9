/*
 * Shows a list of people parsed for import in a table, lets the user pick a centre, subject and
 * course in three chained combos, and reports whether the import was confirmed. The constructor
 * wires the widgets; after Spring injects the repositories, the @PostConstruct step builds the
 * people table, fills the rows and starts the combo chain. Each centre load triggers a subject
 * load, which triggers a course load, on background workers. The user's later combo changes re-run
 * the dependent load through a shared item listener. Selecting a person row fills a second table
 * with that person's errors, taken from flags and validation violations on the row's PersonForm.
 */
package app.alumnos.importacion;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.enums.ColumnAliases;
import app.exam.Course;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ImportarAlumnosDialog extends AbstractAplDialog implements OptionDialog<Boolean> {

    private static final long serialVersionUID = -1937059032775186351L;

    /**
     * The hidden model column that stores the PersonForm itself, placed right after the last
     * visible data column, so any row can be mapped back to its person.
     */
    private static final int ROW_OBJECT_COLUMN = ColumnAliases.OBSERVACIONES.getModelIndex() + 1;
    
    /**
     * Used both as the first row index and as column 0 (row number or column header) in the data
     * arrays.
     */
    private static final int START_INDEX = 0;
    /**
     * Used as column 1 (the error text) in error rows, and also as the message type for the "no
     * centres" dialog.
     */
    private static final int INFO_TYPE = 1;

    @Autowired
    private AsignaturaRepository asignaturaRepository;

    @Autowired
    private CentroRepository centroRepository;

    @Autowired
    private CursoRepository cursoRepository;
    
    private AplLabel errorCountLabel;

    /**
     * Centre and subject carry the shared item listener; the course combo has none, so choosing a
     * course reloads nothing.
     */
    private AplComboBox<CenterRef> centroCombo;
    private AplComboBox<SubjectRef> asignaturaCombo;
    private AplComboBox<CourseOption> cursoCombo;

    private AplTable alumnosTable;
    private AplTable erroresTable;
    
    private JButton acceptButton;

    /**
     * One listener instance serves both the centre and subject combos; it tells them apart by
     * event source.
     */
    private final ItemChangeHandler itemChangeHandler = new ItemChangeHandler();

    /**
     * Initial selections, reapplied each time the matching combo is reloaded.
     */
    private final CenterRef centro;
    private final SubjectRef asignatura;
    private final CourseOption curso;
    /**
     * People shown one per row. Each PersonForm also supplies the error flags read by the
     * selection handler and the renderer.
     */
    private final List<PersonForm> alumnos;
    /**
     * Aliases of the columns present in the imported data; they decide which table columns stay
     * visible and how name violations are reported.
     */
    private final String[] columnas;

    private AplTableModel alumnosModel;
    private AplTableModel erroresModel;

    /**
     * Set to true only by confirmar, after the course check passes. getValue returns it, so
     * closing any other way yields false.
     */
    private boolean confirmed = false;
    /**
     * Raised while a worker fills a combo, so selection events fired by addItem and
     * setSelectedItem do not start a second, overlapping load.
     */
    private boolean loadingCombos = false;

    public ImportarAlumnosDialog(final Window padre, 
            final CenterRef centroItemDto, final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto,
            final List<PersonForm> lista, 
            final String... columnas) {        
        // The form layout and its widgets come from the named resource; the
        // getLabel/getComboBox/getTable calls in initCampos look widgets up by their names in it.
        super(padre, "jfd/DatosImportarAlumnos.jfd", "DatosImportarAlumnos");
        this.centro = centroItemDto;
        this.asignatura = asignaturaItemDto;
        this.curso = cursoItemDto;
        this.alumnos = lista;
        this.columnas = columnas;
        // The widgets must exist before the focus order is set. The people table model is built
        // later, in inicializar, because its loads need the injected repositories, and field
        // injection happens only after the constructor returns.
        this.initCampos();
        this.initErroresTable();
        this.setFocusTraversalPolicy(new java.awt.Component[] {this.centroCombo, this.asignaturaCombo, this.cursoCombo});
        this.ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == this.acceptButton) {
            this.confirmar();
        }
    }    

    /**
     * Returns null when no course is selected; otherwise a Course criterion carrying only the
     * selected course's id.
     */
    public Course buildCursoCriteria() {
        if (this.cursoCombo.getSelectedItem() == null) {
            return null;
        }
        return Course.builder().setId(((CourseOption) this.cursoCombo.getSelectedItem()).getId()).build();
    }

    @Override
    public Boolean getValue() {
        return this.isConfirmed();
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    @Override
    public void salir() {
        // Clears both tables before closing. confirmar sets the confirmed flag first, so the flag
        // is still set after this runs.
        this.alumnosModel.removeAll();
        this.erroresModel.removeAll();
        this.dispose();
    }

    @Override
    public final void setFoco() {
        // Puts the selection on the first row and gives the table focus; cargarFilas calls this
        // once all rows are loaded.
        this.alumnosTable.setSelectedRow(START_INDEX);
        this.alumnosTable.requestFocus();
    }

    public void showDialog() {
        this.setVisible(true);
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        // Enables the Enter-key focus behaviour for the whole dialog on top of the base
        // adjustments.
        MiscComponent.setFocusEnter(this, true);
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), 1);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new EnterKeyHandler();
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        // No field validation: this dialog always returns null here.
        return null;
    }

    private void confirmar() {
        // Only the course combo is checked. With no course selected, the message names the subject
        // label and focus goes to the subject combo, since courses depend on the subject chosen.
        if (this.cursoCombo.getSelectedIndex() == -1) {
            AplOptionPane.showDialog(this.getContentPane(),
                    Misc.getBundle("msg.requerido", new String[] {
                        Misc.getBundle("lblAsignatura.text")
                    }), Misc.getBundle("msg.aviso"), 2);
            this.asignaturaCombo.requestFocus();
            return;
        }        
        this.confirmed = true;
        this.salir();
    }

    private void cargarFilas() {
        // One buffer holds one row's values. Each slot is overwritten on every pass before addRow,
        // so no value carries over from the previous person.
        Object[] data = new Object[this.alumnosModel.getColumnCount() + 1];
        int rowNumber = 1;
        int errorCount = 0;
        for (PersonForm person : this.alumnos) {
            data[START_INDEX] = rowNumber++;
            data[ColumnAliases.DNI.getModelIndex()] = person.getDni();
            // Generated identifiers show as empty. Otherwise getIdentificador is preferred, and
            // getIdentifier is used only when it is null.
            data[ColumnAliases.IDENTIFICADOR.getModelIndex()] = person.isGenerado()? null : person.getIdentificador() != null? person.getIdentificador() : person.getIdentifier();
            data[ColumnAliases.NIU.getModelIndex()] = person.getNiu();
            data[ColumnAliases.NOMBRE.getModelIndex()] = person.getNombre();
            data[ColumnAliases.APELLIDOS.getModelIndex()] = person.getApellidos();
            data[ColumnAliases.APELLIDO_1.getModelIndex()] = person.defaultCourses();
            data[ColumnAliases.APELLIDO_2.getModelIndex()] = person.getSegundoApellido();
            data[ColumnAliases.NOMBRE_COMPLETO.getModelIndex()] = person.getNombreCompleto();
            data[ColumnAliases.CORREO.getModelIndex()] = person.getEmail();
            data[ColumnAliases.SEXO.getModelIndex()] = person.getSexo();
            data[ColumnAliases.MOVIL.getModelIndex()] = person.getMovil();
            data[ColumnAliases.OBSERVACIONES.getModelIndex()] = person.getObservaciones();
            data[ROW_OBJECT_COLUMN] = person;
            this.alumnosModel.addRow(data);
            // A person whose defaultSendEmail() is false counts as erroneous. The renderer uses
            // the same test for its error colours, and the selection handler uses it to decide
            // whether to list errors.
            if (!person.defaultSendEmail()) {
                errorCount++;
            }
        }        
        // Example: with 10 people of whom 3 fail the check above, the error label gets "3" and the
        // status label gets "10".
        this.errorCountLabel.setText(Misc.getBundle("DatosImportarAlumnos.lblErroneos.text", new String[] {
            String.valueOf(errorCount)
        }));
        this.lblEstado.setText(Misc.getBundle("totalAlumnos", new String[] {
            String.valueOf(this.alumnos.size())
        }));
        MiscComponent.resizeTableColumns(this.alumnosTable, this.alumnosModel);
        this.setFoco();
    }

    private void cargarAsignaturas() {
        // Clears the old subjects at once so a stale list from the previous centre never stays
        // visible while the worker queries.
        this.asignaturaCombo.removeAllItems();
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

            @Override
            public List<SubjectRef> construct() {
                // Runs off the event thread and reads the centre selected when the worker starts.
                return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
            }

            @Override
            public void finished(final List<SubjectRef> lista) {
                // An empty or null result clears the subject selection and the courses, disables
                // accept and tells the user. The chain stops here.
                if (lista == null || lista.size() == 0) {
                    mostrarSinAsignaturas();
                    return;
                }
                loadingCombos = true;
                for (SubjectRef subject : lista) {
                    asignaturaCombo.addItem(subject);
                }
                asignaturaCombo.setSelectedItem(asignatura);
                loadingCombos = false;
                // Accept is enabled again, since mostrarSinAsignaturas may have disabled it for an
                // earlier centre. The course load is chained by hand because loadingCombos kept
                // the listener from doing it.
                acceptButton.setEnabled(true);
                cargarCursos();
            }

        }.queue(this.getContentPane());
    }

    private void cargarCentros() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

            @Override
            public List<CenterRef> construct() {
                // When the configured user is valid, null is passed as the group, so the
                // repository is not given a group id. Otherwise only centres of the configured
                // group are requested.
                return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null :
                        ExamConfig.getInstance().getGroup().getId());
            }

            @Override
            public void finished(final List<CenterRef> lista) {
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(),
                            Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), INFO_TYPE);
                    // With no centres, the subject and course loads never start, so both combos
                    // stay empty.
                    centroCombo.setSelectedIndex(-1);
                    return;
                }
                loadingCombos = true;
                for (CenterRef center : lista) {
                    centroCombo.addItem(center);
                }
                centroCombo.setSelectedItem(centro);
                loadingCombos = false;
                // Starts the chained load explicitly, because the selection made above was ignored
                // by the listener while loadingCombos was set.
                cargarAsignaturas();
            }

        }.queue(this.getContentPane());
    }

    private void cargarCursos() {
        // Clears courses first, so a null result from the worker leaves the combo empty rather
        // than showing the previous subject's courses.
        this.cursoCombo.removeAllItems();
        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

            @Override
            protected List<CourseOption> construct() throws Exception {
                return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
            }
            
            @Override
            protected void finished(final List<CourseOption> lista) {
                if (lista != null) {
                    for (CourseOption course : lista) {
                        cursoCombo.addItem(course);
                    }            
                    // loadingCombos is not raised here because the course combo has no listener to
                    // suppress.
                    cursoCombo.setSelectedItem(curso);
                }
            }
            
        }.queue(this.getContentPane());
    }
    
    private void mostrarErrores() {
        // Rebuilds the error list for the selected row from scratch. Every check below reads the
        // currently selected row, so a selection must exist when this is called.
        this.erroresModel.removeAll();
        final Object[] data = new Object[this.erroresModel.getColumnCount()];    
        // When DNI validation is configured, the cell's DNI must be non-null and pass NIF
        // validation. Otherwise DNI counts as valid here, and only the person's own incorrect-DNI
        // flag can add the row below.
        boolean dniValido = (!ExamConfig.getInstance().isValidarDni() || (this.getDniSeleccionado() != null && Misc.nifValidation(this.getDniSeleccionado())));
        if (dniValido == false || this.tieneDniInvalido()) {
            data[START_INDEX] = ColumnAliases.DNI.getHeader();
            data[INFO_TYPE] = Misc.getBundle("msg.noValido");
            this.erroresModel.addRow(data);
        }        
        if (this.tieneIdentificadorNoValido()) {
            data[START_INDEX] = ColumnAliases.IDENTIFICADOR.getHeader();
            data[INFO_TYPE] = Misc.getBundle("DatosImportarAlumnos.msg.identificadorNoValido");
            this.erroresModel.addRow(data);
        }
        if (this.tieneIdentificadorDuplicado()) {
            data[START_INDEX] = ColumnAliases.IDENTIFICADOR.getHeader();
            data[INFO_TYPE] = Misc.getBundle("msg.identificadorDuplicado",
                    new String[]{MiscBase.formatNumber(this.getAlumnoEnFila(this.alumnosTable.getSelectedRow()).getIdentifier())});
            this.erroresModel.addRow(data);
        }
        if (this.tieneIdentificadorExistente()) {
            data[START_INDEX] = ColumnAliases.IDENTIFICADOR.getHeader();
            data[INFO_TYPE] = Misc.getBundle("DatosImportarAlumnos.msg.identificadorExiste",
                    new String[]{MiscBase.formatNumber(this.getAlumnoEnFila(this.alumnosTable.getSelectedRow()).getIdentifier())});
            this.erroresModel.addRow(data);
        }
        if (this.tieneDniDuplicado()) {
            data[START_INDEX] = ColumnAliases.DNI.getHeader();
            data[INFO_TYPE] = Misc.getBundle("msg.dniDuplicado",
                    new String[]{this.getAlumnoEnFila(this.alumnosTable.getSelectedRow()).getDni()});
            this.erroresModel.addRow(data);
        }
        if (this.tieneNiuDuplicado()) {
            data[START_INDEX] = ColumnAliases.NIU.getHeader();
            data[INFO_TYPE] = Misc.getBundle("msg.niuDuplicado",
                    new String[]{this.getAlumnoEnFila(this.alumnosTable.getSelectedRow()).getNiu()});
            this.erroresModel.addRow(data);
        }
        // A missing email is not reported; only a present value that fails the email check is.
        if ((this.getCorreoSeleccionado() != null) && !MiscBase.isEmail(this.getCorreoSeleccionado())) {
            data[START_INDEX] = ColumnAliases.CORREO.getHeader();
            data[INFO_TYPE] = Misc.getBundle("msg.correo");
            this.erroresModel.addRow(data);
        }
        if (this.tieneCorreoDuplicado()) {
            data[START_INDEX] = ColumnAliases.CORREO.getHeader();
            data[INFO_TYPE] = Misc.getBundle("msg.correoDuplicado",
                    new String[]{this.getAlumnoEnFila(this.alumnosTable.getSelectedRow()).getEmail()});
            this.erroresModel.addRow(data);
        }
        // The violation set comes from defaultIdentifier(); the flags are computed before the
        // early return so the loop can use them.
        Set<ConstraintViolation<PersonForm>> violations = this.getAlumnoEnFila(this.alumnosTable.getSelectedRow()).defaultIdentifier();
        // Name violations are reported differently when the import supplied a single full-name
        // column instead of separate name parts.
        final boolean usarNombreCompleto = Arrays.asList(this.columnas).contains(ColumnAliases.NOMBRE_COMPLETO.getAlias());
        final boolean estaApellido1 = Arrays.asList(this.columnas).contains(ColumnAliases.APELLIDO_1.getAlias());
        final boolean errorEnApellidos = violations != null && contieneErrorApellidos(violations);        
        if (violations == null || violations.isEmpty()) {
            return;
        }
        for (ConstraintViolation v : violations) {
            if ("nombre".equals(v.getPropertyPath().toString()) || "apellidos".equals(v.getPropertyPath().toString())) {
                // With a full-name column, a null "nombre" is reported under the full-name header.
                // Its text is the violation's own message when there is also an "apellidos"
                // violation, and a generic full-name message otherwise. A null "apellidos" adds no
                // row, because the full-name row already covers it.
                if (usarNombreCompleto) {
                    if ("nombre".equals(v.getPropertyPath().toString()) && v.getInvalidValue() == null) {
                        data[START_INDEX] = ColumnAliases.NOMBRE_COMPLETO.getHeader();
                        data[INFO_TYPE] = errorEnApellidos ? Misc.firstToUpper(v.getMessage()) : Misc.getBundle("msg.nombreCompleto");
                    } else if ("apellidos".equals(v.getPropertyPath().toString()) && v.getInvalidValue() == null) {
                        continue;
                    }
                } else {
                    // Without a full-name column, a null "apellidos" is shown under the
                    // first-surname header when that column was imported; any other name violation
                    // uses its capitalised property name.
                    data[START_INDEX] = estaApellido1 && "apellidos".equals(v.getPropertyPath().toString()) && (v.getInvalidValue() == null) ? 
                            ColumnAliases.APELLIDO_1.getHeader() : Misc.firstToUpper(v.getPropertyPath().toString());
                    data[INFO_TYPE] = Misc.firstToUpper(v.getMessage());                    
                }
            } else if (v.getPropertyPath().toString().equals("identificador")) {
                // Identificador violations add no row; identifier problems are shown only through
                // the flag checks above.
                continue;
            } else {
                // A violation on "codigo" is shown under the DNI label. Other properties are shown
                // under their capitalised property name.
                data[START_INDEX] = v.getPropertyPath().toString().equals("codigo") ? Misc.getBundle("lblDni.text") :
                        Misc.firstToUpper(v.getPropertyPath().toString());
                data[INFO_TYPE] = Misc.firstToUpper(v.getMessage());
            }
            this.erroresModel.addRow(data);
        }        
    }

    private PersonForm getAlumnoEnFila(final int fila) {
        // Reads the hidden object column. The column was removed only from the view, so the model
        // still holds the PersonForm for every row.
        return (PersonForm) this.alumnosModel.getValueAt(fila, ROW_OBJECT_COLUMN);
    }

    private SubjectRef getAsignaturaSeleccionada() {
        return (SubjectRef) this.asignaturaCombo.getSelectedItem();
    }

    private CenterRef getCentroSeleccionado() {
        return (CenterRef) this.centroCombo.getSelectedItem();
    }

    private String getCorreoSeleccionado() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).getEmail();
    }

    private String getDniSeleccionado() {
        // Reads the DNI from the table cell, not from the PersonForm, so it is the value
        // cargarFilas put in the DNI column.
        return (String) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ColumnAliases.DNI.getModelIndex());
    }

    private void initCampos() {
        this.getLabel("lblCentro", "lblCentro.text");
        this.centroCombo = this.getComboBox("cmbCentro", "cmbCentro.toolTipText");
        this.centroCombo.addItemListener(this.itemChangeHandler);
        // The prototype values fix each combo's preferred width by the length of the placeholder
        // text, not by the longest loaded item.
        this.centroCombo.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
        this.getLabel("lblAsignatura", "lblAsignatura.text");
        this.asignaturaCombo = this.getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        this.asignaturaCombo.addItemListener(this.itemChangeHandler);
        this.asignaturaCombo.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        this.getLabel("lblCurso", "lblCurso.text");
        this.cursoCombo = this.getComboBox("cmbCurso", "cmbCurso.toolTipText");
        this.cursoCombo.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
        this.alumnosTable = this.getTable("tblAlumnos");        
        // This label's background takes the selected-error colour, matching the colour the
        // renderer gives selected erroneous rows.
        this.getLabel("lblColor", "", new String[0]).setBackground(AplTableCellRenderer.ERROR_SELECTED);
        this.errorCountLabel = this.getLabel("lblErroneos", "", new String[0]);
        this.erroresTable = this.getTable("tblErrores");
        // The button's text includes the shortcut text for action 14, the same action
        // EnterKeyHandler maps to a click on this button.
        this.acceptButton = this.getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", new String[] {
             AbstractKeyHandler.getText(14)
        });        	
        this.setTitle(this.getTitulo());
        MiscComponent.setWindowSize(this, 6);
    }

    private void initAlumnosTable() {
        // Column order here has to match the ColumnAliases model indexes used in cargarFilas, with
        // the PersonForm column last at ROW_OBJECT_COLUMN.
        this.alumnosModel = new AplTableModel(new ColumnConfig[] {
            new ColumnConfig("", Integer.class),
            new ColumnConfig(ColumnAliases.DNI.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.IDENTIFICADOR.getHeader(), Integer.class),
            new ColumnConfig(ColumnAliases.NIU.getHeader(), String.class),            
            new ColumnConfig(ColumnAliases.NOMBRE.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.APELLIDOS.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.APELLIDO_1.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.APELLIDO_2.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.NOMBRE_COMPLETO.getHeader(), String.class),            
            new ColumnConfig(ColumnAliases.CORREO.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.SEXO.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.MOVIL.getHeader(), String.class),
            new ColumnConfig(ColumnAliases.OBSERVACIONES.getHeader(), String.class),
            new ColumnConfig("", PersonForm.class)
        });
        MiscComponent.initBasicTable(this.alumnosModel, this.alumnosTable, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, 
                new RowSelectionHandler(), new ImportTableRenderer());
        // The object column is removed from the view first. Because it is the last column, this
        // leaves the indexes of every data column unchanged.
        this.alumnosTable.getColumnModel().removeColumn(this.alumnosTable.getColumnModel().getColumn(ROW_OBJECT_COLUMN));
        final boolean[] colPresentes = ColumnAliases.columnsPresent(this.columnas);
        // colPresentes[c] maps to view column c + 1, because view column 0 is the row number. The
        // loop walks from the end, so a removal shifts only columns already handled. For example,
        // if colPresentes[2] is false, view column 3 is removed, and columns 1 and 2 keep their
        // indexes for the checks still to come.
        for (int c = colPresentes.length - 1; c >= 0; c--) {
            if (!colPresentes[c]) {
                this.alumnosTable.getColumnModel().removeColumn(this.alumnosTable.getColumnModel().getColumn(c + 1));
            }
        }
    }

    private void initErroresTable() {                
        this.erroresModel = new AplTableModel(new ColumnConfig[] {
            new ColumnConfig(Misc.getBundle("columna"), String.class), new ColumnConfig(Misc.getBundle("error"), String.class)
        });
        // A two-column table (column name and error text), with widths of 20 and 100 passed to the
        // column setup.
        MiscComponent.initTable(this.erroresModel, this.erroresTable, new SubtleBackgroundCellRenderer(), new int[] {20, 100}, new int[] {});	
    }

    /**
     * Runs after Spring has injected the repositories, which cargarCentros needs. The table model
     * must exist before cargarFilas adds rows.
     */
    @PostConstruct        
    private void inicializar() {
        this.confirmed = false;
        this.loadingCombos = false;
        this.initAlumnosTable();
        this.cargarFilas();
        this.cargarCentros();
    }

    private boolean tieneDniDuplicado() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).isDniDuplicado();
    }

    private boolean tieneDniInvalido() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).isDniIncorrecto();
    }
    
    private boolean tieneIdentificadorDuplicado() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).isIdentificadorDuplicado();
    }
    
    private boolean tieneIdentificadorNoValido() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).isIdentificadorIncorrecto();
    }
    
    private boolean tieneIdentificadorExistente() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).isIdentificadorExiste();
    }

    private boolean tieneNiuDuplicado() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).isNiuDuplicado();
    }

    private boolean tieneCorreoDuplicado() {
        return ((PersonForm) this.alumnosModel.getValueAt(this.alumnosTable.getSelectedRow(), ROW_OBJECT_COLUMN)).isCorreoDuplicado();
    }

    private void mostrarSinAsignaturas() {
        // Precondition: a centre is selected, because its code is put into the message; this is
        // only called after loading subjects for the selected centre.
        this.asignaturaCombo.setSelectedIndex(-1);
        this.cursoCombo.removeAllItems();
        this.acceptButton.setEnabled(false);
        AplOptionPane.showDialog(this.getContentPane(),
                Misc.getBundle("msg.noExistenAsignaturas", new String[] {
                    ((CenterRef) this.centroCombo.getSelectedItem()).getCode()
                }), Misc.getBundle("msg.informacion"), 1);
    }

    /**
     * Returns true as soon as any violation's property path is exactly "apellidos"; an empty set
     * gives false.
     */
    private boolean contieneErrorApellidos(Set<ConstraintViolation<PersonForm>> set) {
        
        Iterator<ConstraintViolation<PersonForm>> it = set.iterator();
        while (it.hasNext()) {
            if ("apellidos".equals(it.next().getPropertyPath().toString())) {
                return true;
            }
        }
        return false;
    }

    private class RowSelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Skips intermediate events while the user is still dragging a selection, so errors
            // are rebuilt once per final selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            // Errors are cleared before the no-selection check, so deselecting leaves the error
            // table empty.
            ImportarAlumnosDialog.this.erroresModel.removeAll();
            if (ImportarAlumnosDialog.this.alumnosTable.getRowCount() != 0) {
                ImportarAlumnosDialog.this.alumnosTable.scrollToSelection();
            }
            if (ImportarAlumnosDialog.this.alumnosTable.getSelectedRow() == -1) {
                return;
            }
            // Only rows counted as erroneous in cargarFilas get an error list; valid rows leave it
            // empty.
            if (!ImportarAlumnosDialog.this.getAlumnoEnFila(ImportarAlumnosDialog.this.alumnosTable.getSelectedRow()).defaultSendEmail()) {
                ImportarAlumnosDialog.this.mostrarErrores();
            }
        }

    }

    private class EnterKeyHandler extends DialogKeyHandler {

        private EnterKeyHandler() {
            super(ImportarAlumnosDialog.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // Only action 14 triggers accept; the click goes through acceptButton, so
            // actionPerformed runs confirmar the same way a mouse click would.
            if (this.getAction(e.getModifiersEx(), e.getKeyCode()) == 14) {
                ImportarAlumnosDialog.this.acceptButton.doClick();
                e.consume();
            }
        }

    }

    private class ItemChangeHandler implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Deselection events and events fired while a worker is filling a combo are ignored.
            // This stops the chained loads in cargarCentros and cargarAsignaturas from starting
            // twice.
            if (e.getStateChange() != ItemEvent.SELECTED || ImportarAlumnosDialog.this.loadingCombos) {
                return;
            }
            // Accept is enabled only while the subject combo holds items.
            ImportarAlumnosDialog.this.acceptButton.setEnabled(ImportarAlumnosDialog.this.asignaturaCombo.getItemCount() != 0);
            if (e.getSource() == ImportarAlumnosDialog.this.centroCombo) {
                // A new centre reloads subjects, which then reload courses. A new subject reloads
                // only courses.
                ImportarAlumnosDialog.this.cargarAsignaturas();
            } else if (e.getSource() == ImportarAlumnosDialog.this.asignaturaCombo) {
                ImportarAlumnosDialog.this.cargarCursos();
            }
        }

    }

    private class ImportTableRenderer extends SubtleBackgroundCellRenderer {

        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
            // The row index is passed straight to getAlumnoEnFila, so colours follow the same
            // success test as the error count: green or base colour for valid rows, error colours
            // otherwise, with separate shades when the row is selected.
            final boolean exito = ImportarAlumnosDialog.this.getAlumnoEnFila(row).defaultSendEmail();
            if (isSelected) {
                return exito ? ExamUtils.GREEN : ERROR_SELECTED;
            }
            return exito ? BASE : ERROR;
        }

    }

}
