/*
 * Lets the user choose a centre, subject, course, language and a set of topics, preview the
 * matching questions in a table, and export them to a document through the question repository.
 * Loading runs as a chain of background workers: centres, then the selected centre's subjects,
 * then its courses, then the course's topics, each starting the next once its combo is filled. The
 * shared flag actualizandoCombos mutes the combo listener while a worker fills a combo, so the
 * chain loads each level once. The preview stores its result in preguntas, which the export later
 * sends. A successful export sets the accepted flag and closes the dialog.
 */
package app.alumnos.importacion;

import app.exam.Course;
import app.exam.Topic;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.QuestionData;
import app.dto.SubjectRef;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;

import com.midanix.components.AplCheckboxList;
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
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container build a new dialog for each request, so each opening has its
 * own loaded questions and accepted flag. Loading does not begin in the constructor but in the
 * post-construct step.
 */
@Component
@Scope("prototype")
public class ExportarPreguntasDialog extends AbstractAplDialog implements OptionDialog<Boolean>
{
    private static final long serialVersionUID = 1546660544684089716L;

    /**
     * Message type passed to AplOptionPane.showDialog for the informational notices this dialog
     * shows.
     */
    private static final int INFORMATION_MESSAGE = 1;
    private static final int WARNING_MESSAGE = 2;

    /**
     * DAO para el acceso a la asignaturas almacenadas en la BBDD
     */
    @Autowired
    private AsignaturaRepository asignaturaRepository;

    /**
     * DAO para el acceso a los centros almacenados en la BBDD
     */
    @Autowired
    private CentroRepository centroRepository;

    /**
     * Acceso a los cursos de la BBDD
     */
    @Autowired
    private CursoRepository cursoRepository;

    /**
     * Acceso a las preguntas de la BBDD
     */
    @Autowired
    private PreguntaRepository preguntaRepository;

    /**
     * Acceso a las preguntas traducidas de la BBDD
     */
    @Autowired
    private PreguntaIdiomaRepository preguntaIdiomaRepository;

    /**
     * Topic titles shown as checkboxes; the checked titles are turned back into topic ids through
     * temaItemsPorNombre.
     */
    private AplCheckboxList<String> temasList;
    private AplComboBox<CenterRef> centroCombo;
    private AplComboBox<SubjectRef> asignaturaCombo;
    private AplComboBox<CourseOption> cursoCombo;
    private AplComboBox<SheetLanguage> idiomaCombo;
    private AplTable preguntasTable;

    private JButton marcarButton;
    private JButton desmarcarButton;
    private JButton verPreguntasButton;
    private JButton limpiarButton;

    private JButton aceptarButton;

    /**
     * One listener shared by the centre, subject and course combos, which tells them apart by
     * event source.
     */
    private final CentroAsignaturaCursoListener itemListener = new CentroAsignaturaCursoListener();
    /**
     * Values to preselect once the centre, subject and course combos have been filled.
     */
    private final CenterRef centroItem;
    private final SubjectRef asignaturaItem;
    private final CourseOption cursoItem;
    /**
     * Handed to the repository when the document is generated; tipoPregunta also filters the
     * base-language question search in verPreguntas.
     */
    private final QuestionConverter exportador;
    private final TipoPregunta tipoPregunta;
    private final ExamUtils.ExportFormat formato;
    private final String imagenesDir;

    /**
     * Built by configurarTabla, which must run before ajustarControles, because limpiarForm
     * empties this model.
     */
    private AplTableModel tableModel;
    /**
     * Questions found by the last preview; the export sends this list, so it comes from
     * verPreguntas and not from a new query.
     */
    private List<QuestionData> preguntas;

    /**
     * Datos de los temas y su correspondencia con el nombre que se muestra en la lista
     */
    private final Map<String, Topic> temaItemsPorNombre = new Hashtable<>();

    /**
     * Set only after the export worker returns true; read through isAceptado, getResultado and
     * getValue.
     */
    private boolean aceptado = false;
    /**
     * True while a worker fills a combo, so the item listener ignores the selection events that
     * adding and preselecting items fire.
     */
    private boolean actualizandoCombos = false;

    /**
     * Crea el diálogo.
     *
     * @param padre         Ventana padre que lanza el diálogo
     * @param centroItemDto Centro que se preselecciona al cargar los centros
     * @param formato       Formato de exportación de las preguntas
     */
    public ExportarPreguntasDialog(final Window padre,
                                   final CenterRef centroItemDto,
                                   final SubjectRef asignaturaItemDto,
                                   final CourseOption cursoItemDto,
                                   final QuestionConverter exportador,
                                   final TipoPregunta tipoPregunta,
                                   final ExamUtils.ExportFormat formato,
                                   final String imagenes)
    {
        super(padre, "jfd/DatosExportarPreguntas.jfd", "DatosExportarPreguntas"); //$NON-NLS-1$ //$NON-NLS-2$
        centroItem = centroItemDto;
        asignaturaItem = asignaturaItemDto;
        cursoItem = cursoItemDto;
        this.exportador = exportador;
        this.tipoPregunta = tipoPregunta;
        this.formato = formato;
        imagenesDir = imagenes;
        // Components must exist before the table is configured and before ajustarControles, which
        // clears the combos, list and table.
        crearComponentes();
        configurarTabla();
        setFocusTraversalPolicy(new java.awt.Component[]{centroCombo, asignaturaCombo, cursoCombo, idiomaCombo});
        // The form starts empty here; data only arrives once inicializar starts the centre load.
        ajustarControles();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The superclass handles its own buttons first; the rest are matched by identity against
        // the buttons created in crearComponentes.
        super.actionPerformed(e);
        if (e.getSource() == marcarButton) {
            seleccionarTodos();
        }
        else if (e.getSource() == desmarcarButton) {
            limpiarSeleccion();
        }
        else if (e.getSource() == verPreguntasButton) {
            verPreguntas();
        }
        else if (e.getSource() == limpiarButton) {
            limpiarFormulario();
        }
        else if (e.getSource() == aceptarButton) {
            exportarPreguntas();
        }
    }

    public boolean isAceptado()
    {
        return aceptado;
    }

    public Boolean getResultado()
    {
        return aceptado;
    }

    @Override
    public void salir()
    {
        dispose();
    }

    @Override
    public final void setFoco()
    {
        centroCombo.requestFocus();
    }

    /**
     * Muestra el diálogo
     */
    public void showDialog()
    {
        setVisible(true);
    }

    /**
     * Ajusta el estado de los controles que dependen de algún valor del modelo de datos
     * o del estado de la ventana
     */
    @Override
    protected void ajustarControles()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(this, true);
        ajustarCarga();
        // Clears the course, topics and table but keeps the centre and subject selections, then
        // sets the buttons from the now-empty data.
        limpiarForm();
        actualizarBotones();
    }

    /**
     * Muestra la ayuda
     */
    protected void ayuda()
    {
        AplOptionPane.showDialog(this,
                Misc.getBundle("msg.enDesarrolloAyuda"), //$NON-NLS-1$
                Misc.getBundle("msg.informacion"), //$NON-NLS-1$
                INFORMATION_MESSAGE);
    }

    protected DialogKeyHandler createKeyHandler()
    {
        return new PreguntasKeyHandler();
    }

    @Override
    protected void limpiarForm()
    {
        // The centre and subject combos are left alone so a new course can be loaded under the
        // same subject.
        cursoCombo.removeAllItems();
        temasList.removeAll();
        tableModel.removeAll();
        temaItemsPorNombre.clear();
        lblEstado.setText(null);
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component)
    {
        return null;
    }

    /**
     * The three topic buttons need at least one checked topic, Limpiar needs at least one course
     * in the combo and Aceptar needs at least one previewed row. For example, right after a course
     * loads with all topics checked, the table is still empty, so only Aceptar stays disabled.
     */
    private void actualizarBotones()
    {
        marcarButton.setEnabled(temasList.getSelectedCheckboxsCount() != 0);
        desmarcarButton.setEnabled(temasList.getSelectedCheckboxsCount() != 0);
        verPreguntasButton.setEnabled(temasList.getSelectedCheckboxsCount() != 0);
        limpiarButton.setEnabled(cursoCombo.getItemCount() != 0);
        aceptarButton.setEnabled(preguntasTable.getRowCount() != 0);
    }

    private void exportarPreguntas()
    {
        // The document is written in a background worker, using the language selected at this
        // moment and the questions from the last preview.
        cargandoDatos(Misc.getBundle("ImportarExportarPreguntas.exportando")); //$NON-NLS-1$
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar")
        {
            public Boolean construct()
            {
                preguntaRepository.generarDocumento(getIdiomaSeleccionado(),
                        preguntas,
                        exportador,
                        tipoPregunta,
                        formato,
                        imagenesDir);
                return true;
            }

            public void finished(final Boolean data)
            {
                // A null result keeps the dialog open, and ajustarControles then clears the
                // course, topics and table before focus returns to the centre combo. A true result
                // marks the dialog accepted and closes it.
                if (data == null) {
                    ajustarControles();
                    setFoco();
                }
                else if (data) {
                    aceptado = true;
                    dispose();
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Quita la selección de todos los temas
     */
    private void limpiarSeleccion()
    {
        // With no topic checked, the preview is dropped as well, since its questions no longer
        // match any selection.
        temasList.clearSelection();
        tableModel.removeAll();
        actualizarBotones();
    }

    /**
     * Limpia todo el contenido del formulario
     */
    private void limpiarFormulario()
    {
        // Deselecting the centre fires no SELECTED event, so no reload starts; the dependent
        // combos and buttons are reset here by hand.
        centroCombo.setSelectedIndex(-1);
        asignaturaCombo.removeAllItems();
        cursoCombo.removeAllItems();
        temasList.removeAll();
        marcarButton.setEnabled(false);
        desmarcarButton.setEnabled(false);
        verPreguntasButton.setEnabled(false);
        limpiarButton.setEnabled(false);
        aceptarButton.setEnabled(false);
        // limpiarForm does not refresh the buttons, which is why they are disabled explicitly just
        // above.
        limpiarForm();
        setFoco();
    }

    /**
     * Selecciona todos los temas
     */
    private void seleccionarTodos()
    {
        temasList.selectAll();
        actualizarBotones();
    }

    /**
     * Carga en la tabla las preguntas de los temas seleccionados en la lista
     */
    private void verPreguntas()
    {
        // The table is emptied before the query, so rows from an earlier preview never appear
        // beside the new result.
        tableModel.removeAll();
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerPreguntas")
        {
            protected Boolean construct() throws Exception
            {
                // With no translation language the base repository is used and filtered by
                // tipoPregunta; otherwise the translation repository is queried with that language
                // code and no type filter.
                final String idioma = getIdiomaSeleccionado();
                preguntas = idioma == null ? preguntaRepository.findDatosByTemas(getTemasSeleccionados(),
                        tipoPregunta) : preguntaIdiomaRepository.findQuestionDataByTopics(getTemasSeleccionados(), idioma);
                return true;
            }

            protected void finished(final Boolean data)
            {
                // A null result or an empty list only shows a notice. The buttons are refreshed in
                // every case, and Aceptar stays disabled while the table is empty.
                if (data == null || preguntas.isEmpty()) {
                    AplOptionPane.showDialog(getContentPane(),
                            Misc.getBundle("msg.noExistenPreguntas"), //$NON-NLS-1$
                            Misc.getBundle("msg.informacion"), //$NON-NLS-1$
                            INFORMATION_MESSAGE);
                }
                else {
                    cargarPreguntasEnTabla();
                }
                actualizarBotones();
            }
        }.queue(getContentPane());
    }

    /**
     * Carga las asignaturas disponibles en el centro seleccionado
     */
    private void cargarAsignaturas()
    {
        // Cleared first so that a centre without subjects does not keep showing the previous
        // centre's subjects.
        asignaturaCombo.removeAllItems();
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas")
        {
            public List<SubjectRef> construct()
            {
                // The query uses the centre selected when the worker runs.
                return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
            }

            public void finished(final List<SubjectRef> lista)
            {
                if (lista == null || lista.size() == 0) {
                    mostrarSinAsignaturas();
                }
                else {
                    // Adding to an empty combo selects its first item, which would otherwise reach
                    // the listener and start a course load of its own. With the listener muted,
                    // the course load is started once, explicitly, after the preselection.
                    actualizandoCombos = true;
                    for (final SubjectRef asignatura : lista) {
                        asignaturaCombo.addItem(asignatura);
                    }
                    asignaturaCombo.setSelectedItem(asignaturaItem);
                    actualizandoCombos = false;
                    cargarCursos();
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Carga los centro disponibles para las preguntas
     */
    private void cargarCentros()
    {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros")
        {
            public List<CenterRef> construct()
            {
                // A valid user is queried with a null group; any other user gets the centres of
                // the configured group's id.
                return centroRepository.findItemsByGrupo(
                        ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            public void finished(final List<CenterRef> lista)
            {
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(),
                            Misc.getBundle("msg.noExistenCentros"),
                            Misc.getBundle("msg.informacion"), //$NON-NLS-1$
                            INFORMATION_MESSAGE);
                    centroCombo.setSelectedIndex(-1);
                }
                else {
                    // Same pattern as the subjects: fill and preselect with the listener muted,
                    // then continue the chain explicitly.
                    actualizandoCombos = true;
                    for (final CenterRef centro : lista) {
                        centroCombo.addItem(centro);
                    }
                    centroCombo.setSelectedItem(centroItem);
                    actualizandoCombos = false;
                    cargarAsignaturas();
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Carga los cursos de la asignatura seleccionada
     */
    private void cargarCursos()
    {
        // Emptying the combo fires no SELECTED event, so the listener does not start a topic load
        // here.
        cursoCombo.removeAllItems();
        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos")
        {
            public List<CourseOption> construct()
            {
                return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
            }

            public void finished(final List<CourseOption> lista)
            {
                if (lista != null && !lista.isEmpty()) {
                    actualizandoCombos = true;
                    for (final CourseOption curso : lista) {
                        cursoCombo.addItem(curso);
                    }
                    cursoCombo.setSelectedItem(cursoItem);
                    actualizandoCombos = false;
                    cargarTemas();
                }
                else {
                    // With no courses, everything that depended on the previous course is cleared.
                    // The refresh then disables every button, including Limpiar, since the course
                    // combo is now empty.
                    temasList.removeAll();
                    temaItemsPorNombre.clear();
                    tableModel.removeAll();
                    actualizarBotones();
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Carga los temas del curso seleccionado
     */
    private void cargarTemas()
    {
        // The map and the preview are cleared first, so topics of the previous course can no
        // longer be resolved to ids.
        temaItemsPorNombre.clear();
        tableModel.removeAll();
        new AbstractAplSwingWorker<Course, Void>(CLASE + ".cargarTemas")
        {
            public Course construct()
            {
                // A missing course yields null, and finished then does nothing.
                return cursoRepository.findByIdConDetalles(getCursoSeleccionado().getId()).orElse(null);
            }

            public void finished(final Course curso)
            {
                if (curso != null) {
                    final List<String> temas = new ArrayList<>();
                    // Titles keep the sortedTopics order and also key the map. If two topics share
                    // a title, the map keeps the later one, and both checkboxes resolve to its id.
                    curso.sortedTopics().forEach((tema) -> {
                        temas.add(tema.getTitle());
                        temaItemsPorNombre.put(tema.getTitle(), tema);
                    });
                    temasList.setCheckboxModel(temas);
                    // Every topic of a newly loaded course starts checked, and this call also
                    // refreshes the buttons.
                    seleccionarTodos();
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Casts the current combo selection, which is null when nothing is selected.
     */
    private SubjectRef getAsignaturaSeleccionada()
    {
        return (SubjectRef) asignaturaCombo.getSelectedItem();
    }

    private CenterRef getCentroSeleccionado()
    {
        return (CenterRef) centroCombo.getSelectedItem();
    }

    private CourseOption getCursoSeleccionado()
    {
        return (CourseOption) cursoCombo.getSelectedItem();
    }

    /**
     * Código del idioma elegido, o null si se exporta en el idioma base
     */
    private String getIdiomaSeleccionado()
    {
        // Returns null when the configuration has no base language (NINGUNO) or when the selected
        // language is the base one; otherwise returns the selected SheetLanguage's code. Choosing
        // a language other than the base therefore switches verPreguntas to the translation
        // repository.
        return ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO ||
                idiomaCombo.getSelectedItem() == ExamConfig.getInstance().getBaseLanguage() ? null :
                ((SheetLanguage) idiomaCombo.getSelectedItem()).getCode();
    }

    private Set<Long> getTemasSeleccionados()
    {
        final Set<Long> ids = new HashSet<>();
        // Each checked title is mapped back to its topic id; the set drops repeated ids. The
        // double cast only changes the list's generic type.
        for (final String nombre : (List<String>) (List<?>) temasList.getSelectedCheckboxsList()) {
            ids.add(temaItemsPorNombre.get(nombre).getId());
        }
        return ids;
    }

    /**
     * Crea los componentes del formulario
     */
    private void crearComponentes()
    {
        getLabel("lblCentro", "lblCentro.text"); //$NON-NLS-1$ //$NON-NLS-2$
        centroCombo = getComboBox("cmbCentro", "cmbCentro.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        centroCombo.addItemListener(itemListener);
        // A prototype value sizes the combo from a fixed sample instead of measuring every item.
        centroCombo.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));

        getLabel("lblAsignatura", "lblAsignatura.text"); //$NON-NLS-1$ //$NON-NLS-2$
        asignaturaCombo = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        asignaturaCombo.addItemListener(itemListener);
        asignaturaCombo.setPrototypeDisplayValue(
                new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX")); //$NON-NLS-1$

        getLabel("lblCurso", "lblCurso.text"); //$NON-NLS-1$ //$NON-NLS-2$
        cursoCombo = getComboBox("cmbCurso", "cmbCurso.toolTipText"); //$NON-NLS-1$ //$NON-NLS-2$
        cursoCombo.addItemListener(itemListener);
        cursoCombo.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX")); //$NON-NLS-1$

        final AplLabel idiomaLabel = getLabel("lblIdioma", "lblIdioma.text");
        idiomaCombo = getComboBox("cmbIdioma", SheetLanguage.availableLanguages(), "cmbIdioma.toolTipText");
        // The row count equals the number of languages, so the whole list shows without scrolling.
        idiomaCombo.setMaximumRowCount(idiomaCombo.getItemCount());
        // Without a base language the language controls are hidden, and the panel's column
        // constraints are replaced with a layout for the remaining controls.
        if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO) {
            idiomaLabel.setVisible(false);
            idiomaCombo.setVisible(false);
            ((MigLayout) idiomaLabel.getParent()
                    .getLayout()).setColumnConstraints(
                    "unrel[fill][100:n,fill]unrel[fill][450:n,grow,fill]unrel[fill][140:n,fill]0[fill]0[fill][fill]unrel");
        }

        getLabel("lblTemas", "lblTemas.text");
        temasList = (AplCheckboxList<String>) getCheckboxList("lisTemas", 2,
                "lisTemas.toolTipText"); //$NON-NLS-1$
        // Clicks on the list invalidate the preview (see TemasMouseListener).
        temasList.addMouseListener(new TemasMouseListener());

        // The action code given to each button's text is the same code that PreguntasKeyHandler
        // maps back to that button.
        marcarButton = getButton("btnMarcar", "btnMarcarTemas.toolTipText",
                "marcar18",
                AbstractKeyHandler.getText(20)); //$NON-NLS-1$

        desmarcarButton = getButton("btnDesmarcar", "btnDesmarcarTemas.toolTipText",
                "desmarcar18",
                AbstractKeyHandler.getText(22)); //$NON-NLS-1$

        verPreguntasButton = getButton("btnVerPreguntas",
                "btnVerPreguntas.toolTipText",
                "ver22", AbstractKeyHandler.getText(18)); //$NON-NLS-1$

        limpiarButton = getButton("btnLimpiar",
                "btnLimpiar.toolTipText",
                "limpiar22",
                AbstractKeyHandler.getText(16)); //$NON-NLS-1$

        preguntasTable = getTable("tblPreguntas"); //$NON-NLS-1$

        aceptarButton = getButton("btnAceptar", "btnAceptar.toolTipText",
                "guardar22",
                AbstractKeyHandler.getText(14)); //$NON-NLS-1$

        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 6);
    }

    /**
     * Configura la tabla de preguntas
     */
    private void configurarTabla()
    {
        // Three columns: the row number, the question type's display name and the question text.
        tableModel = new AplTableModel(new ColumnConfig[]{
                new ColumnConfig("", Integer.class),
                new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class)
        });
        MiscComponent.initTable(tableModel,
                preguntasTable,
                new SubtleBackgroundCellRenderer(),
                new int[]{0, 10, 130},
                new int[0]);
        ExamUtils.setupRowHeader(tableModel, preguntasTable);
    }

    @PostConstruct
    private void inicializar()
    {
        aceptado = false;
        actualizandoCombos = false;
        // Starts the centre, subject, course and topic chain. The language combo has no listener,
        // so setting it next starts no load.
        cargarCentros();
        idiomaCombo.setSelectedItem(ExamConfig.getInstance().getBaseLanguage());
        setFoco();
    }

    /**
     * Muestra el mensaje indicando que no hay asignaturas definidas para el centro seleccionado.
     */
    private void mostrarSinAsignaturas()
    {
        // Called with an empty subject combo; it clears everything below the centre before telling
        // the user, whose message includes the selected centre's code.
        asignaturaCombo.setSelectedIndex(-1);
        cursoCombo.removeAllItems();
        temasList.removeAll();
        tableModel.removeAll();
        actualizarBotones();
        AplOptionPane.showDialog(getContentPane(),
                Misc.getBundle("msg.noExistenAsignaturas",
                        ((CenterRef) centroCombo.getSelectedItem()).getCode()),
                Misc.getBundle("msg.informacion"), //$NON-NLS-1$
                INFORMATION_MESSAGE);
    }

    /**
     * Carga todas las preguntas en la tabla
     */
    private void cargarPreguntasEnTabla()
    {
        // Rows are numbered from 1 in list order, and each question's HTML is converted to plain
        // text for display. For three questions the rows read 1, 2 and 3, and the status label
        // reports the table's row count, 3.
        int rowNumber = 0;
        final Object[] rowValues = new Object[tableModel.getColumnCount()];
        for (final QuestionData question : preguntas) {
            rowNumber++;
            rowValues[0] = rowNumber;
            rowValues[1] = question.getTipo().getDisplayName();
            rowValues[2] = Misc.html2text(question.getCuestion());
            tableModel.addRow(rowValues);
        }
        lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(preguntasTable.getRowCount())));
        // The first row is selected and the table focused so the preview can be browsed with the
        // keyboard at once.
        preguntasTable.setSelectedRow(0);
        preguntasTable.requestFocus();
    }

    public Boolean getValue()
    {
        return getResultado();
    }

    /**
     * <p>Listener que recibe el evento de pulsar un botón del mouse encima de la lista de temas.</p>
     * <p>Actualiza el estado de los botones.</p>
     */
    private class TemasMouseListener extends MouseAdapter
    {

        /**
         * Invocado cuando se ha pulsado y soltado un botón del mouse encima de la lista de temas.
         * <p>
         * Actualiza el estado de los botones.
         *
         * @param e Evento del mouse.
         */
        @Override
        public void mouseClicked(final MouseEvent e)
        {
            // Any click may change which topics are checked, so the preview is dropped and Aceptar
            // stays disabled until Ver preguntas runs again.
            tableModel.removeAll();
            actualizarBotones();
        }
    }


    private class PreguntasKeyHandler extends DialogKeyHandler
    {

        private PreguntasKeyHandler()
        {
            super(ExportarPreguntasDialog.this);
        }

        /**
         * Procesa las pulsaciones de las teclas de las acciones que se pueden realizar sobre la ventana, como la
         * acción de guardar, descartar, ver el listado de preguntas, ...
         *
         * @param e Evento producido
         */
        @Override
        public void keyPressed(final KeyEvent e)
        {
            super.keyPressed(e);
            // Each action code clicks the button created with the same code, so actionPerformed
            // handles it as a mouse click would, and a disabled button ignores its shortcut.
            // Unknown codes return before consume, leaving the event to other handlers.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {

                case 20:
                    marcarButton.doClick();
                    break;

                case 22:
                    desmarcarButton.doClick();
                    break;

                case 18:
                    verPreguntasButton.doClick();
                    break;

                case 16:
                    limpiarButton.doClick();
                    break;

                case 14:
                    aceptarButton.doClick();
                    break;

                default:
                    return;

            }
            e.consume();
        }
    }

    private class CentroAsignaturaCursoListener implements ItemListener
    {

        /**
         * Invoked when an item has been selected or deselected by the user.
         * The code written for this method performs the operations
         * that need to occur when an item is selected (or deselected).
         *
         * @param event Event para los combos
         */
        @Override
        public void itemStateChanged(final ItemEvent event)
        {
            // Only SELECTED events count, since a change of selection also fires DESELECTED for
            // the old item, and nothing happens while a worker is filling a combo.
            if (event.getStateChange() == ItemEvent.SELECTED && !actualizandoCombos) {
                final Object source = event.getSource();
                // Each level reloads only the level below it, whose worker then continues the
                // chain.
                if (source == centroCombo) {
                    cargarAsignaturas();
                }
                else if (source == asignaturaCombo) {
                    cargarCursos();
                }
                else if (source == cursoCombo) {
                    cargarTemas();
                }
            }
        }
    }
}
