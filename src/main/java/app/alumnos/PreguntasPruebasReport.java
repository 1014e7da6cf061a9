/*
 * Lists the questions used in exams, filtered by centre, subject, course, topic, question type and
 * date range, and shows the matches in a table that can be turned into a Jasper report. The
 * centre, subject, course and topic combos form a cascade: picking a centre loads its subjects, a
 * subject its courses and a course its topics, each through a background worker. While a loader
 * adds items, the cargandoCombos flag keeps the item listener quiet. A search queries one of two
 * repositories depending on the chosen type and stores the list in preguntas, which fills the
 * table and later feeds the report. Whether the table has rows decides which controls are enabled,
 * what Exit does and where focus goes, and changing a filter clears the table.
 */
package app.alumnos;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamQuestionUsageDto;
import app.dto.SubjectRef;
import app.enums.TipoPregunta;
import app.alumnos.importacion.QuestionEditDialog;
import app.bean.QuestionListingReport;
import app.exam.Center;
import app.exam.Course;
import app.exam.Topic;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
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
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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
import javax.swing.SwingUtilities;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Consultas de preguntas utilizadas en pruebas
 */
@Component
@Scope("prototype")
public class PreguntasPruebasReport extends AbstractAplReport {

    private static final long serialVersionUID = 2_550_672_655_087_498_096L;

    /**
     * Column indexes into each table row, in the column order built in crearTabla; colObjeto holds
     * the whole ExamQuestionUsageDto so a row can be mapped back to its question.
     */
    private static final int colCentro      = 0;
    private static final int colAsignatura  = 1;
    private static final int colCurso       = 2;
    private static final int colTema        = 3;
    private static final int colFecha       = 4;
    private static final int colExamen      = 5;
    private static final int colPregunta    = 6;
    private static final int colObjeto      = 7;

    @Autowired
    private AsignaturaRepository  asignaturaRepository;
    @Autowired
    private CentroRepository      centroRepository;
    @Autowired
    private CursoRepository       cursoRepository;
    @Autowired
    private PreguntaEnExamenRepository preguntaEnExamenRepository;
    @Autowired
    private PreguntaDesarrolloEnExamenRepository preguntaDesarrolloRepository;
    
    private AplComboBox<Object>   centroCombo;
    private AplComboBox<Object>   asignaturaCombo;
    private AplComboBox<Object>   cursoCombo;
    private AplComboBox<String>   temaCombo;
    private AplComboBox<TipoPregunta> tipoCombo;
    private AplDateField          fechaDesdeField;
    private AplDateField          fechaHastaField;
    private AplTable              tablaPreguntas;
    private JButton               verButton;
    private JButton               preguntaButton;

    /**
     * One item listener serves all four filter combos and tells them apart by event source; one
     * focus handler serves both date fields.
     */
    private final FilterItemListener itemListener = new FilterItemListener();
    private final FocusLostHandler   focusHandler = new FocusLostHandler();
    /**
     * Maps each topic title shown in temaCombo to its Topic, because the combo holds only titles.
     * It is filled by cargarTemas and cleared when the course changes. If two topics share a
     * title, the later put replaces the earlier, so that title resolves to the last one added.
     */
    private final Map<String, Topic> temasPorNombre = new Hashtable<>();
    
    protected AplTableModel tableModel;

    /**
     * Result of the last search. The background worker in buscarPreguntas writes it, and
     * cargarFilas and generarInforme read it.
     */
    private List<ExamQuestionUsageDto> preguntas;
    /**
     * Set while a loader adds items to a combo, so FilterItemListener ignores the resulting
     * selection events instead of resetting the dependent combos.
     */
    private boolean cargandoCombos = false;

    /**
     * Crea el formulario
     */
    public PreguntasPruebasReport(final Window padre) {
        super(padre, "jfd/PreguntasPruebas.jfd", "PreguntasPruebas", false, false, false);
        crearControles();
        crearTabla();
        // Tab order runs through the filters, then the date text fields, then the report format
        // and file controls.
        setFocusTraversalPolicy(
            new java.awt.Component[]{centroCombo, asignaturaCombo, cursoCombo, temaCombo, tipoCombo,
                            fechaDesdeField.getTextField(), fechaHastaField.getTextField(),
                            cmbFormato, texFichero});
        // This needs the table made by crearTabla. The table is still empty here, so the output
        // controls start disabled and focus goes to the centre combo.
        ajustarControles();
        cargarParametros();
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        // The superclass handles its own buttons first; the checks below cover the search, clear
        // and question buttons.
        super.actionPerformed(evt);
        if (evt.getSource() == verButton) {
            buscarPreguntas();
        } else if (evt.getSource() == btnLimpiar) {
            limpiarFiltros();
        } else if (evt.getSource() == preguntaButton) {
            modificarPregunta();
        }
    }

    @Override
    public void salir() {
        // Exit works in two steps. While results are shown it only clears the table and returns to
        // the filters; with an empty table it saves the format and file and closes the window.
        if (tablaPreguntas.getRowCount() == 0) {
            guardarParametros();
            dispose();
        } else {
            // Se está visualizando la lista de preguntas => Volver a la pantalla de filtros
            limpiarForm();
            setFoco();
        }
    }

    @Override
    public void setFoco() {
        // With results shown, the first row is selected so the question button and keyboard
        // actions have a row to act on.
        if (tablaPreguntas.getRowCount() != 0) {
            tablaPreguntas.setSelectedRow(0);
            tablaPreguntas.requestFocus();
        } else {
            centroCombo.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        actualizarLimpiar();
        // Output controls are enabled only while the table has rows, and the status label shows
        // the row count or nothing.
        setControlesActivos(tablaPreguntas.getRowCount() != 0);
        lblEstado.setText(tablaPreguntas.getRowCount() == 0 ? null : 
            Misc.getBundle("totalPreguntas", new String[] {String.valueOf(tablaPreguntas.getRowCount())}));
        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), 
                                 Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    protected void cargarParametros() {
        // The bean holds the format and file last stored by guardarParametros.
        final QuestionListingReport bean = (QuestionListingReport) getBean(QuestionListingReport.class);

        cmbFormato.setSelectedItem(bean.getFormat());
        // With no saved file, the name is built from the default user folder, a bundle text, a dot
        // and the extension of the saved format. When no format was saved either, the PDF
        // extension is used.
        if (bean.getFile() == null) {
            texFichero.setText(Paths.get(
                Misc.getDefaultUserFolder(), Misc.getBundle("PreguntasPruebas.listado") + "." +
                    (bean.getFormat() == null ?
                        EnumData.FormatoListado.PDF.getExtension() :
                        bean.getFormat().getExtension())).toString());
        } else {
            texFichero.setText(bean.getFile());
        }
    }

    @Override
    protected ReportKeyHandler createKeyHandler() {
        return new ReportKeyListener();
    }

    protected boolean comprobar() {
        // The range is checked only when both dates are filled, so a single empty date always
        // passes. A from date later than the to date shows a warning, moves focus to the from
        // field and returns false.
        if (!fechaDesdeField.isEmpty() && !fechaHastaField.isEmpty() &&
                fechaDesdeField.isGreater(fechaHastaField)) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ListadoNotas.msg.rangoFechas"),
                                     Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            fechaDesdeField.requestFocus();
            return false;
        }
        return true;
    }

    protected JasperPrint generarInforme() throws JRException {
        // An empty or missing result list yields null instead of a report.
        if (preguntas == null || preguntas.isEmpty()) {
            return null;
        }

        // Parameters are rebuilt for each report so the logo matches the centre selected at that
        // moment.
        setParametros(); 

        // The result list is passed as the report's data, together with the parameters.
        return rellenarInforme("/jasper/PreguntasPruebas.jasper", parametros, preguntas);
    }

    /**
     * Guarda en el fichero los valores indicados en el formulario.
     */
    protected void guardarParametros() {
        // Counterpart of cargarParametros. It runs from salir only when the window actually
        // closes.
        final QuestionListingReport bean = (QuestionListingReport) getBean(QuestionListingReport.class);

        bean.setFormat((EnumData.FormatoListado) cmbFormato.getSelectedItem());
        bean.setFile(texFichero.getText());
        Misc.saveBean(ficheroBean, bean);
    }

    @Override
    protected void limpiarForm() {
        // Only the table, the output controls and the status are cleared; the filters keep their
        // values.
        tableModel.removeAll();
        setControlesActivos(false);
        lblEstado.setText(null);
    }

    /**
     * Establecer parámetros para el informe
     */
    protected void setParametros() {
        // Starts from the shared report parameters and adds the centre logo only when a specific
        // centre is chosen and that centre has an image.
        parametros = ExamUtils.getReportParams();
        
        if (getCentroSeleccionado() != null) {
            final Center centro = centroRepository.findByIdConImagen(getCentroSeleccionado().getId()).orElse(null);
            if (centro.getImage() != null) {
                parametros.put("logo", centro.getImage().getImagenIcon().getImage());
            }
        }
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
        return null;
    }

    /**
     * Coloca el estado indicado en todos los controles indicados (excepto el botón Salir)
     * 
     * @param activar Activar o desactivar los controles
     */
    private void setControlesActivos(final boolean activar) {
        // Every output control follows the table state here; the filter combos, date fields and
        // search and clear buttons are left untouched.
        preguntaButton.setEnabled(activar);
        cmbFormato.setEnabled(activar);
        texFichero.setEnabled(activar);
        btnExaminar.setEnabled(activar);
        btnVer.setEnabled(activar);
        btnImprimir.setEnabled(activar);
        btnGuardar.setEnabled(activar);
    }

    /**
     * Ajusta el estado del botón para limpiar los filtros.
     * Sólo se puede limpiar si hay algún filtro establecido.
     */
    private void actualizarLimpiar() {
        // Among the combos only the centre is checked. Subject, course and topic choices exist
        // only after a centre is picked, and setting the centre back to the first entry empties
        // them again. Rows in the table also count, so Clear can drop the results.
        btnLimpiar.setEnabled(centroCombo.getSelectedIndex() != 0 ||
                              !fechaDesdeField.isEmpty() ||
                              !fechaHastaField.isEmpty() ||
                              tablaPreguntas.getRowCount() != 0);
    }

    /**
     * Limpiar los filtros de búsqueda y dejarlos en su estado inicial
     */
    private void limpiarFiltros() {
        // Index 0 of each filter combo is the placeholder added in crearControles. tipoCombo is
        // left as it is.
        centroCombo.setSelectedIndex(0);
        asignaturaCombo.setSelectedIndex(0);
        cursoCombo.setSelectedIndex(0);
        temaCombo.setSelectedIndex(0);
        fechaDesdeField.setValue(null);
        fechaHastaField.setValue(null);
        btnLimpiar.setEnabled(false);
        limpiarForm();
        setFoco();
    }

    /**
     * Ir a la pregunta de la lista seleccionada
     */
    private void modificarPregunta() {
        // The DTO is read from the colObjeto column of the selected row, and its question id is
        // passed to the edit dialog. The button is enabled only while rows exist, and setFoco
        // selects row 0.
        TCap.resolveBean(
            "modificarPregunta", QuestionEditDialog.class, TCap.getInstance(),
            ((ExamQuestionUsageDto) tableModel.getValueAt(tablaPreguntas.getSelectedRow(), colObjeto)).getQuestionId(), false);      
        tablaPreguntas.requestFocus();
    }

    /**
     * Buscar las preguntas que cumplen los criterios
     */
    private void buscarPreguntas() {
        // The table is cleared before querying so old rows never sit beside a new search.
        cargandoDatos(Misc.getBundle("cargandoPreguntas"));
        limpiarForm();

        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerPreguntas") {
            @Override
            protected Boolean construct() throws Exception {
                // The TEST type queries the test question repository and every other type goes to
                // the development question repository. Each unset combo filter is passed as null:
                // with only a centre chosen, the call gets the centre id followed by null for
                // subject, course and topic.
                if (tipoCombo.getSelectedItem() == TipoPregunta.TEST) {
                    preguntas = preguntaEnExamenRepository.findExamQuestionUsages(
                        getCentroSeleccionado() == null ? null : getCentroSeleccionado().getId(),
                        getAsignaturaSeleccionada() == null ? null : getAsignaturaSeleccionada().getId(),
                        getCursoSeleccionadoId(), getTemaSeleccionadoId(),
                        fechaDesdeField.getValue(), fechaHastaField.getValue());

                } else { 
                    preguntas = preguntaDesarrolloRepository.findExamQuestionUsages(
                        getCentroSeleccionado() == null ? null : getCentroSeleccionado().getId(),
                        getAsignaturaSeleccionada() == null ? null : getAsignaturaSeleccionada().getId(),
                        getCursoSeleccionadoId(), getTemaSeleccionadoId(),
                        fechaDesdeField.getValue(), fechaHastaField.getValue());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // Rows are loaded only when the worker returned a value and the list is set, and
                // an empty match shows an information message. ajustarControles runs in every case
                // to refresh the controls, status and focus.
                if (data != null && preguntas != null) {
                    cargarFilas();

                    if (tablaPreguntas.getRowCount() == 0) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenPreguntas"),
                                                 Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                ajustarControles();
            }
        }.queue(getContentPane());
    }

    /**
     * Cargar todas las asignaturas del centro seleccionado
     */
    private void cargarAsignaturas() {
        // Runs only after the listener has seen a real centre, so the id lookup has a selection.
        // Items are appended after the placeholder the listener put back.
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
            @Override
            public List<SubjectRef> construct() {
               return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
            }

            @Override
            public void finished(final List<SubjectRef> lista) {
                if (lista != null) {
                    for (final SubjectRef item : lista) {
                        asignaturaCombo.addItem(item);
                    }
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Cargar todos los centros a los que tiene permisos el usuario
     */
    private void cargarCentros() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
            @Override
            public List<CenterRef> construct() {
                // Users for whom isValidUser is true get a null group filter; all other users are
                // limited to their group's centres.
                return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            @Override
            public void finished(final List<CenterRef> lista) {
                if (lista != null) {
                    // The flag stops each addItem from being handled as a user selection.
                    cargandoCombos = true;
                    for (final CenterRef item : lista) {
                        centroCombo.addItem(item);
                    }
                    cargandoCombos = false;
                }
                // Refreshes after loading so the clear button and focus reflect the filled combo.
                ajustarControles();
            }
        }.queue(getContentPane());
    }

    /**
     * Cargar todos los cursos de la asignatura seleccionada
     */
    private void cargarCursos() {
        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
            @Override
            public List<CourseOption> construct() {
               // Called only when a subject is selected, after the listener has reset the course
               // combo to its placeholder.
               return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
            }

            @Override
            public void finished(final List<CourseOption> lista) {
                if (lista != null) {
                    cargandoCombos = true;
                    for (final CourseOption item : lista) {
                        cursoCombo.addItem(item);
                    }
                    cargandoCombos = false;
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Cargar todos los temas del curso seleccionado
     */
    private void cargarTemas() {
        new AbstractAplSwingWorker<Course, Void>(CLASE + ".cargarTemas") {
            @Override
            public Course construct() {
               // The course is loaded with its details so sortedTopics can be read. A course that
               // is not found gives null, and the combo keeps only the placeholder.
               return cursoRepository.findByIdConDetalles(getCursoSeleccionado().getId()).orElse(null);
            }

            @Override
            public void finished(final Course curso) {
                if (curso != null) {
                    cargandoCombos = true;
                    // Titles go into the combo in the course's sorted order, and each title is
                    // recorded in temasPorNombre for getTemaSeleccionadoId.
                    curso.sortedTopics().forEach(tema -> {
                        temaCombo.addItem(tema.getTitle());
                        temasPorNombre.put(tema.getTitle(), tema);
                    });
                    cargandoCombos = false;
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Devolver la asignatura seleccionada
     * 
     * @return  Asignatura seleccionada o <b>null</b> si no hay seleccionada ninguna.
     */
    private SubjectRef getAsignaturaSeleccionada() {
        // Index 0 is the placeholder and maps to null, meaning no filter; any other index holds a
        // loaded SubjectRef. The centre and course getters below follow the same rule.
        return asignaturaCombo.getSelectedIndex() == 0 ? null : (SubjectRef) asignaturaCombo.getSelectedItem();
    }
    
    /**
     * Devolver el centro seleccionado
     * 
     * @return  Centro seleccionado o <b>null</b> si no hay seleccionado ninguno
     */
    private CenterRef getCentroSeleccionado() {
        return centroCombo.getSelectedIndex() == 0 ? null : (CenterRef) centroCombo.getSelectedItem();
    }
    
    /**
     * Devolver el código del curso seleccionado
     * 
     * @return  Código del curso seleccionado o <b>null</b> si no hay seleccionado ninguno
     */
    private Long getCursoSeleccionadoId() {
        return getCursoSeleccionado() == null ? null : getCursoSeleccionado().getId();
    }
    
    /**
     * Devolver el curso seleccionado
     * 
     * @return  Curso seleccionado o <b>null</b> si no hay seleccionado ninguno
     */
    private CourseOption getCursoSeleccionado() {
        return cursoCombo.getSelectedIndex() == 0 ? null : (CourseOption) cursoCombo.getSelectedItem();
    }
    
    /**
     * Devolver el ID del tema seleccionado
     * 
     * @return  ID del tema seleccionado o <b>null</b> si no hay seleccionado ninguno
     */
    private Long getTemaSeleccionadoId() {
        // The combo holds titles, so the id is found through temasPorNombre using the selected
        // title.
        return temaCombo.getSelectedIndex() == 0 ? null : temasPorNombre.get(temaCombo.getSelectedItem()).getId();
    }

    /**
     * Crear todos los controles y ajustar sus propiedades.
     */
    private void crearControles() {
        // Each filter combo gets its placeholder as the first item before the listener is
        // attached; the getters and limpiarFiltros rely on index 0 being that placeholder. The
        // prototype values only fix the combo widths.
        getLabel("lblCentro", "lblCentro.text");
        centroCombo = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        centroCombo.addItem(Misc.getBundle("todos"));
        centroCombo.addItemListener(itemListener);
        centroCombo.setPrototypeDisplayValue("XXXXXXXXXX");

        getLabel("lblAsignatura", "lblAsignatura.text");
        asignaturaCombo = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        asignaturaCombo.addItem(Misc.getBundle("todas"));
        asignaturaCombo.addItemListener(itemListener);
        asignaturaCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

        getLabel("lblCurso", "lblCurso.text");
        cursoCombo = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cursoCombo.addItem(Misc.getBundle("todos"));
        cursoCombo.addItemListener(itemListener);
        cursoCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");

        getLabel("lblTema", "lblTema.text");
        temaCombo = getComboBox("cmbTema", "cmbTema.toolTipText");
        temaCombo.addItem(Misc.getBundle("todos"));
        temaCombo.addItemListener(itemListener);
        temaCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");

        getLabel("lblTipo", "lblTipo.text");
        // The type combo gets no item listener, so changing the type neither clears results nor
        // reloads anything.
        tipoCombo = getComboBox("cmbTipo", TipoPregunta.getItems(), "cmbTipoPregunta.toolTipText");
        
        // The from field carries the shared date label, and both date fields get the focus handler
        // that clears results when focus leaves them.
        fechaDesdeField = getDateField("texFechaDesde", 
                               getLabel("lblFechas", "ListadoNotas.lblFechas.text"), "ListadoNotas.texFechaDesde.toolTipText");
        fechaDesdeField.addFocusListener(focusHandler);
        fechaHastaField = getDateField("texFechaHasta", null, "ListadoNotas.texFechaHasta.toolTipText");
        fechaHastaField.addFocusListener(focusHandler);
        // The shortcut texts 18 and 16 match the action codes handled in ReportKeyListener.
        verButton = getButton("btnVerPreguntas", "btnVerPreguntas.toolTipText", "ver22", new String[]{AbstractKeyHandler.getText(18)});
        btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", new String[]{AbstractKeyHandler.getText(16)});
        
        tablaPreguntas = getTable("tblPreguntas");

        preguntaButton = getButton("btnPregunta", "DatosGenerarPrueba.btnPregunta.toolTipText", "preguntas18", new String[]{AbstractKeyHandler.getText(84)});
        getPanel("pnlPreguntasExamenes");

        MiscComponent.setToolTip(texFichero, Misc.getBundle("PreguntasPruebas.texFichero.toolTipText"));
        MiscComponent.setToolTip(btnVer, Misc.getBundle("PreguntasPruebas.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
        MiscComponent.setToolTip(btnImprimir, Misc.getBundle("PreguntasPruebas.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
        MiscComponent.setToolTip(btnGuardar, Misc.getBundle("PreguntasPruebas.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));

        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    /**
     * Crear y configurar la tabla con los datos
     */
    private void crearTabla() {
        // Nine columns: seven visible text columns, then the slot holding the row's DTO and one
        // more column, both given width 0 below.
        tableModel = new AplTableModel(new ColumnConfig[]{
                new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblTema.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class),
                new ColumnConfig("", Long.class),   // Objeto con todos los datos
                new ColumnConfig("", Long.class)
        });
        // Widths follow the column order, for example 80 for the question text and 0 for the last
        // two columns.
        MiscComponent.initTable(
            tableModel, tablaPreguntas, new CenteredCellRenderer(),
            // Ancho de las columnas
            new int[]{20, 30, 35, 35, 22, 50, 80, 0, 0}, 
            // Anchura mínima o 0 si no se usan
            new int[0]);	
    }

    /**
     * Inicializador de la clase
     */
    @PostConstruct
    private void initialize() {
        // Runs after Spring has injected the repositories, which the constructor cannot use yet.
        // Centres load in the background, and TEST is the default type.
        cargarCentros();
        tipoCombo.setSelectedItem(TipoPregunta.TEST);
        setVisible(true);
    }

    /**
     * Cargar todas las preguntas encontradas
     */
    private void cargarFilas() {
        // One array is filled for each DTO and handed to addRow. The question HTML is turned into
        // plain text for display, while the DTO itself goes into colObjeto.
        final Object[] row = new Object[tableModel.getColumnCount()];
        for (final ExamQuestionUsageDto pregunta: preguntas) {
            row[colCentro] = pregunta.getCenterCode();
            row[colAsignatura] = pregunta.getSubjectCode();
            row[colCurso] = pregunta.getCourseCode();
            row[colTema] = pregunta.getTopicTitle();
            row[colFecha] = pregunta.getExamDate();
            row[colExamen] = pregunta.getExamDescription();
            row[colPregunta] = Misc.html2text(pregunta.getQuestion());
            row[colObjeto] = pregunta;
            tableModel.addRow(row);
        }
    }

    // -------------------------------------------------------------------------------
    //  Clases internas privadas
    // -------------------------------------------------------------------------------

    /**
     * Clase de renderer para que la fecha aparezca centrada en la tabla
     */
    private class CenteredCellRenderer extends SubtleBackgroundCellRenderer {

        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            // Only the date column is centred; the cast relies on the parent renderer returning an
            // InertLabel.
            final java.awt.Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (column == colFecha) {
                ((AplTableCellRenderer.InertLabel) renderer).setHorizontalAlignment(SwingUtilities.CENTER);
            }
            return renderer;
        }
    }

    /**
     * Listener para controlar las pulsaciones de teclas
     */
    private class ReportKeyListener extends ReportKeyHandler {
        private ReportKeyListener() {
            super(PreguntasPruebasReport.this);
        }

        @Override
        public void keyPressed(final KeyEvent evt) {
            // The application's global key handler and the report's own handler see each key
            // first.
            TCap.getInstance().handleKeyPressed(evt);
            super.keyPressed(evt);
            final java.awt.Component source = evt.getComponent();
            // Ctrl+U with no other modifier acts as a click on the question button.
            if (evt.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && evt.getKeyCode() == KeyEvent.VK_U) {
                preguntaButton.doClick();
                evt.consume();
            }
            switch (getAction(evt.getModifiersEx(), evt.getKeyCode())) {
                // Action 18 starts the search while the table is empty, and once results exist it
                // shows the report instead.
                case 18:
                    if (tablaPreguntas.getRowCount() == 0) {
                        verButton.doClick();
                    } else {
                        btnVer.doClick();
                    }
                    evt.consume();
                    break;

                case 16:
                    btnLimpiar.doClick();
                    evt.consume();
                    break;

                // Action 43 pressed on the table moves focus to the format combo when it is
                // enabled, otherwise to the subject combo. From any other component the key is
                // simply consumed.
                case 43:
                    if (source == tablaPreguntas) {
                        if (cmbFormato.isEnabled()) {
                            cmbFormato.requestFocus();
                        } else {
                            asignaturaCombo.requestFocus();
                        }
                    }
                    evt.consume();
                    break;

                default:
            }
        }

        /**
         * Actualizar el estado del botón para limpiar los filtros.
         * 
         * @param evt Evento de pulsación de teclas
         */
        @Override
        public void keyReleased(final KeyEvent evt) {
            // Typing in a date field's text component can set or clear a date, so the clear button
            // is rechecked on each key release there.
            if (evt.getComponent().getParent() instanceof AplDateField) {
                actualizarLimpiar();
            }
        }
    }

    /**
     *  Controlar el cambio de selección en els combos de filtro.
     * 
     *  Si se elige un centro hay que cargar sus asignaturas
     *  Si se elige una asignatura hay que cargar los cursos
     *  Si se elige un curso hay que cargar los temas
     */
    private class FilterItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent evt) {
            // Only selections count, and only those not made while a loader fills a combo.
            if (evt.getStateChange() == ItemEvent.SELECTED && !cargandoCombos) {
                final Object source = evt.getSource();

                // Any filter change makes the shown results stale, so they are cleared.
                if (tablaPreguntas.getRowCount() != 0) {
                    limpiarForm();
                }
                // A new centre empties the subject list back to its placeholder and loads subjects
                // only for a real centre. The next two branches do the same for courses and
                // topics; a topic change needs nothing more.
                if (source == centroCombo) {
                    asignaturaCombo.removeAllItems();
                    asignaturaCombo.addItem(Misc.getBundle("todas"));
                    actualizarLimpiar();
                    if (getCentroSeleccionado() != null) {
                        cargarAsignaturas();
                    }

                } else if (source == asignaturaCombo) {
                    cursoCombo.removeAllItems();
                    cursoCombo.addItem(Misc.getBundle("todos"));
                    if (getAsignaturaSeleccionada() != null) {
                        cargarCursos();
                    }

                } else if (source == cursoCombo) {
                    temaCombo.removeAllItems();
                    temaCombo.addItem(Misc.getBundle("todos"));
                    // Clearing the map stops titles from the previous course from resolving to a
                    // topic id.
                    temasPorNombre.clear();
                    if (getCursoSeleccionado() != null) {
                        cargarTemas();
                    }
                }
            }
        }
    }
    
    /**
     * Detección de que el componente pierde el foco
     */
    private class FocusLostHandler extends FocusAdapter  {

        @Override
        public void focusLost(final FocusEvent evt) {
            // Leaving a date field while results are shown clears them, because the date may have
            // changed.
            if (tablaPreguntas.getRowCount() != 0) {
                limpiarForm();
            }
        }
    }
}
