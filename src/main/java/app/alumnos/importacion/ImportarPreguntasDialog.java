/*
 * Shows a preview of a list of parsed exam questions and then saves them under a chosen centre,
 * subject, course and topic. The combos load one after another in background workers (centres,
 * then subjects, then courses, then topics), and `cargaEnCurso` keeps the item listener from
 * starting a second chain while a combo is being filled. `cargarTabla` flattens each question into
 * one question row followed by its answer rows. It also flags duplicate questions, duplicate
 * answers and test questions with no correct answer, and counts them in fields that
 * `validarFormulario` reads. When a translation language is selected, `traducirPreguntas` fills a
 * second table that stays row-aligned and scroll-synced with the base table. `aceptar` removes
 * duplicates and hands the questions to the repositories in a worker.
 */
package app.alumnos.importacion;

import app.exam.Course;
import app.exam.Pregunta;
import app.exam.Topic;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.enums.ChangeType;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.base.tool.GoogleTranslate;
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
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Declared as a Spring prototype bean, so each lookup yields a fresh dialog. Its injected
 * repositories are only usable after construction, which is why all database loading starts in
 * `inicializar` rather than in the constructor.
 */
@Component
@Scope("prototype")
public class ImportarPreguntasDialog extends AbstractAplDialog implements OptionDialog<Boolean> {

    private static final long serialVersionUID = 578183582205808317L;

    /**
     * Model column indices shared by all three tables. `COL_CHECK_1` holds whether a question row
     * has a correct answer. `COL_CHECK_2` holds whether a row is a duplicate. Both stay in the
     * model but are removed from the visible columns by `configurarTablas`.
     */
    private static final int COL_NUM = 0;
    private static final int COL_TIPO = 1;
    private static final int COL_ETIQUETAS = 2;
    private static final int COL_DIFICULTAD = 3;
    private static final int COL_LATEX = 4;
    private static final int COL_TEXTO = 5;
    private static final int COL_CHECK_1 = 6;
    private static final int COL_CHECK_2 = 7;

    /**
     * Localized labels written into the type column. Later steps compare row types against these
     * same strings, so the type column must always hold exactly one of them.
     */
    private static final String TIPO_PREGUNTA = Misc.getBundle("DatosImportarPreguntas.pregunta");
    private static final String TIPO_RESPUESTA = Misc.getBundle("DatosImportarPreguntas.respuesta");
    private static final String TIPO_RESPUESTA_CORRECTA = Misc.getBundle("DatosImportarPreguntas.respuestaCorrecta");
    private static final String TIPO_RESPUESTA_INCORRECTA = Misc.getBundle("DatosImportarPreguntas.respuestaIncorrecta");

    /**
     * Card names in `pnlPreguntas`'s `CardLayout`: one shows the single table, the other shows the
     * base and translated tables side by side.
     */
    private static final String CARD_PREGUNTAS = "cardPreguntas";
    private static final String CARD_PREGUNTAS_TRADUCIR = "cardPreguntasTraducir";

    /**
     * Backgrounds for duplicate answer rows: `COLOR_RESPUESTA_DUPLICADA` when unselected,
     * `COLOR_PREGUNTA_DUPLICADA` when selected.
     */
    private static final Color COLOR_RESPUESTA_DUPLICADA = new Color(204, 246, 255);
    private static final Color COLOR_PREGUNTA_DUPLICADA = new Color(170, 221, 255);

    /**
     * Field-injected by Spring after the constructor returns, so none of these may be used from
     * the constructor.
     */
    @Autowired
    private AsignaturaRepository asignaturaRepository;
    @Autowired
    private CentroRepository centroRepository;
    @Autowired
    private CursoRepository cursoRepository;
    @Autowired
    private PreguntaRepository preguntaRepository;
    @Autowired
    private PreguntaIdiomaRepository preguntaIdiomaRepository;

    private AplComboBox<CenterRef> comboCentro;
    private AplComboBox<SubjectRef> comboAsignatura;
    private AplComboBox<CourseOption> comboCurso;
    private AplComboBox<String> comboTema;
    private AplComboBox<SheetLanguage> comboIdioma;
    private AplComboBox<SheetLanguage> comboTraducir;

    private AplLabel lblPreguntasDuplicadas;
    private AplLabel lblRespuestasDuplicadas;
    private AplLabel lblSinCorrecta;

    private AplTable tblPreguntas;
    private AplTable tblPreguntasBase;
    private AplTable tblPreguntasTraducir;

    private JButton btnTraducir;
    private JButton btnAceptar;
    private JCheckBox chkBarajarPreguntas;
    private JCheckBox chkBarajarRespuestas;
    private JPanel pnlPreguntas;

    /**
     * Two listeners: one drives the centre/subject/course cascade, the other reacts to
     * sheet-language and translation-language changes.
     */
    private final ComboItemListener itemListenerCombos = new ComboItemListener();
    private final IdiomaItemListener itemListenerIdioma = new IdiomaItemListener();
    /**
     * Initial selections passed by the caller. The loaders reselect them after each combo is
     * refilled, and `idTema` picks the preselected topic by id.
     */
    private final CenterRef centroSeleccionado;
    private final SubjectRef asignaturaSeleccionada;
    private final CourseOption cursoSeleccionado;
    private final Long idTema;
    /**
     * Questions as parsed from the sheet. They are copied before display, deduplication or
     * translation, so the loaded table rows are built from copies rather than from these objects.
     */
    private final List<ExamQuestion> listaPreguntas;
    private final TipoPregunta tipoPregunta;
    /**
     * Topic title to `Topic`, rebuilt by `cargarTemas` and read by `aceptar` to turn the selected
     * title back into an entity. If two topics share a title, the later one wins.
     */
    private final Map<String, Topic> adjuntosPorTema = new Hashtable<>();

    /**
     * Stays null until a translation run finishes. It holds one translated copy per entry of
     * `listaPreguntas`, in the same order.
     */
    private List<ExamQuestion> preguntasTraducidas;
    /**
     * One model per table. All three are built from the same column configuration, so the column
     * constants apply to each.
     */
    private AplTableModel modeloBase;
    private AplTableModel modeloBaseIdioma;
    private AplTableModel modeloTraducir;
    /**
     * Set only after a successful save. Callers read it through `isAceptado` or `getValue` once
     * the dialog closes.
     */
    private boolean aceptado = false;
    /**
     * Starts from the configured translation language and then follows the `comboTraducir`
     * selection. It decides which card is shown and whether translated questions are saved.
     */
    private boolean traduccionActiva = false;
    /**
     * True only while a loader adds items and restores the caller's selection. `ComboItemListener`
     * ignores events during that time, and the loader starts the next stage itself.
     */
    private boolean cargaEnCurso = false;
    /**
     * Written by each `cargarTabla` call, so they describe the table loaded last.
     * `validarFormulario` reads them.
     */
    private int numSinCorrecta;
    private int numPreguntasDuplicadas;
    private int numRespuestasDuplicadas;
    private int numPreguntas;

    public ImportarPreguntasDialog(final Window padre, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto,
                                   final CourseOption cursoItemDto, final Long idTema, final List<ExamQuestion> lista,
                                   final TipoPregunta tipoPregunta) {
        // The form file path and name passed here are what the `getLabel`, `getComboBox` and
        // `getTable` lookups in `initComponents` rely on.
        super(padre, "jfd/DatosImportarPreguntas.jfd", "DatosImportarPreguntas");
        this.centroSeleccionado = centroItemDto;
        this.asignaturaSeleccionada = asignaturaItemDto;
        this.cursoSeleccionado = cursoItemDto;
        this.idTema = idTema;
        this.listaPreguntas = lista;
        this.tipoPregunta = tipoPregunta;
        // A configured translation language other than NINGUNO opens the dialog with translation
        // active.
        this.traduccionActiva = ExamConfig.getInstance().getTranslationLanguage() != SheetLanguage.NINGUNO;
        // Order matters: `configurarTablas` needs the tables found by `initComponents`, and the
        // focus order array needs the combos and check boxes to exist.
        initComponents();
        configurarTablas();
        setFocusTraversalPolicy(new java.awt.Component[] {comboCentro, comboAsignatura, comboCurso, comboTema, comboIdioma,
                comboTraducir, chkBarajarPreguntas, chkBarajarRespuestas});
        ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        if (e.getSource() == btnTraducir) {
            traducirPreguntas();
        } else if (e.getSource() == btnAceptar) {
            aceptar();
        }
    }

    /**
     * False unless `aceptar`'s worker finished with a true result.
     */
    public Boolean isAceptado() {
        return aceptado;
    }

    @Override
    public void salir() {
        modeloBase.removeAll();
        dispose();
    }

    @Override
    public final void setFoco() {
        if (traduccionActiva) {
            tblPreguntasBase.setSelectedRow(0);
            tblPreguntasBase.requestFocus();
        } else {
            tblPreguntas.setSelectedRow(0);
            tblPreguntas.requestFocus();
        }
    }

    public void showDialog() {
        setVisible(true);
    }

    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
    }

    /**
     * Adds the translate and accept shortcuts on top of the standard dialog keys.
     */
    protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
        return new ShortcutKeyHandler();
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * Confirms and saves. It validates the form, warns about questions whose answer count differs
     * from the most common one, removes duplicates, asks for confirmation, and then writes
     * everything in a background worker.
     */
    private void aceptar() {
        if (!validarFormulario()) {
            return;
        }
        // Gets a comma-separated list of 1-based positions, for example "3, 7". The string is
        // empty when every question has the same number of answers.
        final String duplicados = obtenerPosicionesDistintas(listaPreguntas);
        if (duplicados != null && !duplicados.isEmpty()) {
            // Any return other than 0 is treated as the user declining to continue, and the dialog
            // stays open.
            final boolean noModa = AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.noModa", duplicados),
                    Misc.getBundle("msg.aviso"), 2, AplOptionPane.Opcion.YES_NO, 1) != 0;
            if (noModa) {
                setFoco();
                return;
            }
        }
        // Only the first of each set of questions with the same `claveDuplicado` key is kept, so
        // what gets saved can be fewer than the rows shown.
        final List<ExamQuestion> base = sinDuplicados(listaPreguntas);
        final List<ExamQuestion> traducidas = traduccionActiva && preguntasTraducidas != null
                ? sinDuplicados(preguntasTraducidas) : new ArrayList<>();
        // With translation active, the count shown is that of the deduplicated translated list.
        // For example, 10 translated questions with 2 duplicates give 8.
        final int total = traduccionActiva ? traducidas.size() : base.size();
        final String mensaje = traduccionActiva
                ? Misc.getBundle("DatosImportarPreguntas.msg.importarTraducir", String.valueOf(total),
                ((SheetLanguage) comboIdioma.getSelectedItem()).getDisplayName(),
                ((SheetLanguage) comboTraducir.getSelectedItem()).getDisplayName())
                : Misc.getBundle("DatosImportarPreguntas.msg.importar", String.valueOf(total),
                ((SheetLanguage) comboIdioma.getSelectedItem()).getDisplayName());
        // With no base language configured, the confirmation is skipped entirely and the import
        // proceeds.
        final boolean importar = ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO ||
                AplOptionPane.showDialog(this, mensaje, Misc.getBundle("DatosImportarPreguntas.title"),
                3, AplOptionPane.Opcion.YES_NO, 1) == 0;
        if (importar) {
            cargandoDatos("cargar");
            // The worker's result is always true once `load` returns, so `onResult` closes the
            // dialog unless the worker yields null.
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {

                final Topic tema;
                Pregunta pregunta;

                {
                    // Resolved on the thread that builds the worker, before it is queued, so a
                    // later change of the topic combo does not affect this save.
                    tema = adjuntosPorTema.get(comboTema.getSelectedItem());
                }

                public Boolean load() {
                    // When the sheet is in the base language (or none is configured), new
                    // questions are created. With no base language, the language code passed is
                    // null.
                    if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO ||
                            ExamConfig.getInstance().getBaseLanguage() == comboIdioma.getSelectedItem()) {
                        pregunta = preguntaRepository.createFromPlantillas(base, tipoPregunta, tema,
                                ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO ? null
                                        : ((SheetLanguage) comboIdioma.getSelectedItem()).getCode(),
                                chkBarajarPreguntas.isSelected(), chkBarajarRespuestas.isSelected());
                    }
                    // When the sheet is in another language, the questions are imported as a
                    // language version and that result becomes `pregunta`. Otherwise, if
                    // translation is active, the translated copies are saved in the translation
                    // language and `pregunta` keeps the created base question.
                    if (ExamConfig.getInstance().getBaseLanguage() != SheetLanguage.NINGUNO &&
                            comboIdioma.getSelectedItem() != ExamConfig.getInstance().getBaseLanguage()) {
                        pregunta = preguntaIdiomaRepository.importarPreguntas(base, tipoPregunta, tema,
                                ((SheetLanguage) comboIdioma.getSelectedItem()).getCode());
                    } else if (traduccionActiva) {
                        // The return value is discarded, so the id passed to the questions form
                        // after saving is the base question's id.
                        preguntaIdiomaRepository.importarPreguntas(traducidas, tipoPregunta, tema,
                                ((SheetLanguage) comboTraducir.getSelectedItem()).getCode());
                    }
                    return true;
                }

                public void onResult(final Boolean data) {
                    // A null result skips closing: the controls are restored and the dialog stays
                    // open for another attempt.
                    if (data == null) {
                        ajustarControles();
                        setFoco();
                    } else if (data) {
                        // Passes the chosen centre, subject, course, topic, saved question id and
                        // language to the main questions form before the dialog closes.
                        TCap.getInstance().getQuestionsForm().prepararCargaParametros(comboCentro.getSelectedItem(),
                                comboAsignatura.getSelectedItem(), comboCurso.getSelectedItem(), tema.getId(), pregunta.getId(),
                                comboIdioma.getSelectedItem());
                        aceptado = true;
                        dispose();
                    }
                }

                public Boolean construct() throws Exception {
                    return load();
                }

                public void finished(final Boolean data) {
                    onResult(data);
                }
            }.queue(getContentPane());
        } else {
            setFoco();
        }
    }

    /**
     * Translates every question from the configured base language into the `comboTraducir`
     * language in a worker, then reloads the translated table. Each translated copy keeps the same
     * answer keys, so its rows line up with the base table.
     */
    private void traducirPreguntas() {
        cargandoDatos(Misc.getBundle("traduciendo"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnTraducir") {

            // Created once per run and reused for every text in the run.
            final GoogleTranslate translator = ExamUtils.createTranslator();

            public Boolean load() {
                // A new list is built on every run, replacing any earlier translation.
                preguntasTraducidas = new ArrayList<>();
                for (ExamQuestion pregunta : listaPreguntas) {
                    final ExamQuestion q1 = pregunta.copy();
                    // The question text goes back through `parseQuestionText` rather than a plain
                    // setter.
                    q1.parseQuestionText(translate(q1.getQuestionText()));
                    for (Integer i : q1.getAnswers().keySet()) {
                        // Only the text slot (index 1) of each answer is translated. The marker in
                        // slot 0 is kept, so correct answers stay correct.
                        q1.getAnswers().get(i)[1] = translate(q1.getAnswers().get(i)[1]);
                    }
                    preguntasTraducidas.add(q1);
                }
                return true;
            }

            private String translate(final String texto) {
                return translator.translate(texto, ExamConfig.getInstance().getBaseLanguage().getCode(),
                        ((SheetLanguage) comboTraducir.getSelectedItem()).getCode());
            }

            // A null result is reported as a translation error, and the previous translated table
            // is left as it was.
            public void onResult(Boolean data) {
                ajustarControles();
                if (data == null) {
                    AplOptionPane.showDialog(ImportarPreguntasDialog.this, Misc.getBundle("msg.errorTraducir"),
                            Misc.getBundle("msg.aviso"), 2);
                    setFoco();
                } else if (data) {
                    // The translated table is cleared first so rows from an earlier run are not
                    // appended twice. Loading it also resets the counters to the translated
                    // questions' values.
                    modeloTraducir.removeAll();
                    cargarTabla(modeloTraducir, tblPreguntasTraducir, preguntasTraducidas);
                    tblPreguntasTraducir.setSelectedRow(0);
                    tblPreguntasTraducir.requestFocus();
                }
            }

            public Boolean construct() throws Exception {
                return load();
            }

            public void finished(final Boolean data) {
                onResult(data);
            }
        }.queue(getContentPane());
    }

    /**
     * Finds the most common answer count and returns the 1-based positions of questions with a
     * different count. For example, counts 4, 4, 3, 4 give usual = 4 and the result "3". An empty
     * list gives "".
     */
    private String obtenerPosicionesDistintas(final List<ExamQuestion> lista) {
        final Map<Integer, Integer> frecuencias = new Hashtable<>();
        final List<Integer> nums = new ArrayList<>();
        for (ExamQuestion pregunta : lista) {
            final int numRespuestas = pregunta.getAnswers() != null ? pregunta.getAnswers().size() : 0;
            nums.add(numRespuestas);
            frecuencias.put(numRespuestas, frecuencias.getOrDefault(numRespuestas, 0) + 1);
        }
        // On a tie, the entry met first in the `Hashtable`'s iteration order is kept, because only
        // a strictly higher count replaces it.
        int usual = -1;
        int max = -1;
        for (Map.Entry<Integer, Integer> e : frecuencias.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                usual = e.getKey();
            }
        }
        final List<Integer> posiciones = new ArrayList<>();
        for (int i = 0; i < nums.size(); i++) {
            if (nums.get(i) != usual) {
                posiciones.add(i + 1);
            }
        }
        // Joined with ", " so the text can go straight into the warning message.
        return posiciones.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /**
     * Builds the identity used for duplicate checks: the trimmed, lower-cased question text, then
     * the trimmed answers sorted so their order does not matter. For example, " Capital? " with
     * answers "Rome " and "Paris" gives "capital?|Paris|Rome". Answer case is kept, and which
     * answer is correct is not part of the key.
     */
    private String claveDuplicado(final ExamQuestion pregunta) {
        final String texto = pregunta.getQuestionText() != null ? pregunta.getQuestionText().trim().toLowerCase() : "";
        final List<String> respuestas = new ArrayList<>();
        if (pregunta.getAnswers() != null) {
            for (Integer i : pregunta.getAnswers().keySet()) {
                String respuesta = pregunta.getAnswers().get(i)[1];
                // An answer with no text but with an image gets a placeholder, so image-only
                // answers compare equal to each other but not to empty text.
                if ((respuesta == null || respuesta.isEmpty()) && pregunta.getAnswerImages().get(i) != null) {
                    respuesta = "#onlyImage";
                }
                respuestas.add(respuesta != null ? respuesta.trim() : "");
            }
        }
        // Sorting makes answer order irrelevant: B, A and A, B give the same key.
        Collections.sort(respuestas);
        return texto + "|" + String.join("|", respuestas);
    }

    /**
     * Keeps the first question for each `claveDuplicado` key, in input order, and returns copies.
     * The input list is left as it is.
     */
    private List<ExamQuestion> sinDuplicados(final List<ExamQuestion> lista) {
        final List<ExamQuestion> resultado = new ArrayList<>();
        final List<String> vistos = new ArrayList<>();
        for (ExamQuestion pregunta : lista) {
            final String clave = claveDuplicado(pregunta);
            if (!vistos.contains(clave)) {
                vistos.add(clave);
                // Copies are returned so the repositories receive objects separate from the
                // displayed list.
                resultado.add(pregunta.copy());
            }
        }
        return resultado;
    }

    /**
     * Reloads subjects for the selected centre. On success it restores the caller's subject and
     * goes on to `cargarCursos`. On an empty result it clears the rest and disables accept.
     */
    private void cargarAsignaturas() {
        comboAsignatura.removeAllItems();
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
            public List<SubjectRef> load() {
                return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
            }

            public void onResult(final List<SubjectRef> lista) {
                // A null or empty result goes to `sinAsignaturas`, which ends the cascade at this
                // stage.
                if (lista == null || lista.size() == 0) {
                    sinAsignaturas();
                } else {
                    // The flag is raised while filling so the listener does not start its own
                    // `cargarCursos`. The explicit call after lowering the flag is the single
                    // trigger.
                    cargaEnCurso = true;
                    for (SubjectRef asignatura : lista) {
                        comboAsignatura.addItem(asignatura);
                    }
                    comboAsignatura.setSelectedItem(asignaturaSeleccionada);
                    cargaEnCurso = false;
                    cargarCursos();
                }
            }

            public List<SubjectRef> construct() throws Exception {
                return load();
            }

            public void finished(final List<SubjectRef> lista) {
                onResult(lista);
            }
        }.queue(getContentPane());
    }

    /**
     * First stage of the cascade, started once from `inicializar`. It does not clear the combo, so
     * calling it again would append the centres a second time.
     */
    private void cargarCentros() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

            public List<CenterRef> load() {
                // When the user is valid, the group filter is null. Otherwise the configured
                // group's id is used.
                return centroRepository.findItemsByGrupo(
                        ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            public void onResult(List<CenterRef> lista) {
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
                            Misc.getBundle("msg.informacion"), 1);
                    // With no centres, nothing further loads and the remaining combos stay empty.
                    comboCentro.setSelectedIndex(-1);
                } else {
                    cargaEnCurso = true;
                    for (CenterRef centro : lista) {
                        comboCentro.addItem(centro);
                    }
                    // Restores the caller's centre. If it is not among the loaded items, the
                    // combo's normal `setSelectedItem` behaviour applies.
                    comboCentro.setSelectedItem(centroSeleccionado);
                    cargaEnCurso = false;
                    cargarAsignaturas();
                }
            }

            public List<CenterRef> construct() throws Exception {
                return load();
            }

            public void finished(final List<CenterRef> lista) {
                onResult(lista);
            }
        }.queue(getContentPane());
    }

    /**
     * Reloads courses for the selected subject and then chains to `cargarTemas`.
     */
    private void cargarCursos() {
        comboCurso.removeAllItems();
        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

            public List<CourseOption> load() {
                return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
            }

            public void onResult(List<CourseOption> lista) {
                // A null result stops the cascade, so topics are not reloaded. An empty list still
                // goes on to `cargarTemas`, which then finds no selected course.
                if (lista == null) {
                    return;
                }
                cargaEnCurso = true;
                for (CourseOption curso : lista) {
                    comboCurso.addItem(curso);
                }
                // The caller's course is restored under the loading flag, and `cargarTemas` is
                // then called once explicitly.
                comboCurso.setSelectedItem(cursoSeleccionado);
                cargaEnCurso = false;
                cargarTemas();
            }

            public List<CourseOption> construct() throws Exception {
                return load();
            }

            public void finished(final List<CourseOption> lista) {
                onResult(lista);
            }
        }.queue(getContentPane());
    }

    /**
     * Appends rows to `modelo` for a copy of `lista` and recomputes all four counters and the
     * summary labels. It does not clear the model, so callers that reload must empty it first.
     * Question rows are numbered 1, 2, 3 and so on; answer rows follow their question.
     */
    private void cargarTabla(final AplTableModel modelo, final AplTable tabla, final List<ExamQuestion> lista) {
        // One array is filled and added for every row. The check columns set by earlier rows must
        // be read back from the model, not from this array.
        final Object[] fila = new Object[modelo.getColumnCount()];
        final List<ExamQuestion> preguntas = new ArrayList<>();
        final List<String> respuestas = new ArrayList<>();
        final List<String> claves = new ArrayList<>();
        final List<Integer> filas = new ArrayList<>();
        // `fRow` is the model index of the current question row. `soloDificultad` becomes true
        // once that question has shown a correct answer.
        int fRow = 0;
        boolean soloDificultad = false;
        numSinCorrecta = 0;
        numPreguntasDuplicadas = 0;
        numRespuestasDuplicadas = 0;
        numPreguntas = 0;
        // Duplicate keys are computed from these copies, indexed by `numPreguntas`, which matches
        // the order of the question rows.
        lista.forEach(p -> preguntas.add(p.copy()));
        for (Object f : construirFilas(preguntas)) {
            // Slot 0 of each built row is the marker that `getTipoFila` turns into a label.
            final String tipo = getTipoFila(((Object[]) f)[0]);
            // Only question rows get a number. It is one more than the questions already seen, so
            // it starts at "1".
            fila[COL_NUM] = tipo.equals(TIPO_PREGUNTA) ? String.valueOf(numPreguntas + 1) : "";
            fila[COL_TIPO] = tipo;
            fila[COL_ETIQUETAS] = tipo.equals(TIPO_PREGUNTA) ? ((Object[]) f)[1] : null;
            fila[COL_DIFICULTAD] = ((Object[]) f)[2];
            fila[COL_LATEX] = isLatexVerdadero(((Object[]) f)[3]);
            fila[COL_TEXTO] = ((Object[]) f)[4];
            if (tipo.equals(TIPO_PREGUNTA)) {
                // When a new question starts, the previous test question is checked. If it had no
                // correct answer, its row gets false in `COL_CHECK_1` and it is counted. The last
                // question is checked again after the loop.
                if (tipoPregunta == TipoPregunta.TEST && numPreguntas > 0 && !soloDificultad) {
                    modelo.setValueAt(false, fRow, COL_CHECK_1);
                    numSinCorrecta++;
                }
                // The new question starts out marked as having a correct answer until the next
                // question or the end of the list shows otherwise.
                fila[COL_CHECK_1] = Boolean.TRUE;
                // `claves` and `filas` are parallel lists: a key and the row index of its first
                // question. A repeat marks both the new row and that first row as duplicates, but
                // only the repeat is counted. So three equal questions give a count of 2.
                final String clave = claveDuplicado(preguntas.get(numPreguntas));
                if (claves.contains(clave)) {
                    fila[COL_CHECK_2] = Boolean.TRUE;
                    numPreguntasDuplicadas++;
                    final int index = filas.get(claves.indexOf(clave));
                    if (Boolean.FALSE.equals(modelo.getValueAt(index, COL_CHECK_2))) {
                        modelo.setValueAt(Boolean.TRUE, index, COL_CHECK_2);
                    }
                } else {
                    claves.add(clave);
                    filas.add(modelo.getRowCount());
                    fila[COL_CHECK_2] = Boolean.FALSE;
                }
                // Set before `addRow`, so the current row count is the index this question row is
                // about to take.
                fRow = modelo.getRowCount();
                numPreguntas++;
                respuestas.clear();
                soloDificultad = false;
            } else {
                // Answers are compared trimmed and only within the same question; `respuestas` is
                // cleared at each question row.
                final String texto = fila[COL_TEXTO] != null ? fila[COL_TEXTO].toString().trim() : "";
                // Image-only answers show a localized label and never count as duplicates.
                if ("#onlyImage".equals(fila[COL_TEXTO])) {
                    fila[COL_TEXTO] = Misc.getBundle("#onlyImage".substring(1));
                    fila[COL_CHECK_2] = Boolean.FALSE;
                } else if (respuestas.contains(texto)) {
                    // Assumes the first copy sits `indexOf` rows below the question. For example,
                    // with `fRow` = 10 and the text first seen at position 1, row 12 is flagged.
                    final int index = fRow + 1 + respuestas.indexOf(texto);
                    if (Boolean.FALSE.equals(modelo.getValueAt(index, COL_CHECK_2))) {
                        modelo.setValueAt(Boolean.TRUE, index, COL_CHECK_2);
                    }
                    fila[COL_CHECK_2] = Boolean.TRUE;
                    numRespuestasDuplicadas++;
                } else {
                    respuestas.add(texto);
                    fila[COL_CHECK_2] = Boolean.FALSE;
                }
                // Any correct-answer row satisfies the correct-answer check for its question.
                if (fila[COL_TIPO].equals(TIPO_RESPUESTA_CORRECTA)) {
                    soloDificultad = true;
                }
            }
            modelo.addRow(fila);
        }
        // Same check as in the loop, applied to the final question, whose row index is still in
        // `fRow`.
        if (tipoPregunta == TipoPregunta.TEST && numPreguntas > 0 && !soloDificultad) {
            modelo.setValueAt(false, fRow, COL_CHECK_1);
            numSinCorrecta++;
        }
        // The summary labels and status text reflect this call's counters.
        lblRespuestasDuplicadas.setText(Misc.getBundle("DatosImportarPreguntas.lblRespuestasDuplicadas.text",
                String.valueOf(numRespuestasDuplicadas)));
        lblPreguntasDuplicadas.setText(Misc.getBundle("DatosImportarPreguntas.lblPreguntasDuplicadas.text",
                String.valueOf(numPreguntasDuplicadas)));
        lblSinCorrecta.setText(Misc.getBundle("DatosImportarPreguntas.lblSinCorrecta.text",
                String.valueOf(numSinCorrecta)));
        lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(numPreguntas)));
        setFoco();
    }

    /**
     * Fills the topic combo with the selected course's topics, in `sortedTopics` order, and
     * restores the caller's topic by id.
     */
    private void cargarTemas() {
        // Both are cleared before the worker runs, so the map and the combo never hold topics of
        // two courses.
        adjuntosPorTema.clear();
        comboTema.removeAllItems();
        new AbstractAplSwingWorker<Course, Void>(CLASE + ".cargarTemas") {

            public Course load() {
                return getCursoSeleccionado() == null ? null : cursoRepository.findByIdConDetalles(getCursoSeleccionado().getId()).orElse(null);
            }

            public void onResult(Course curso) {
                if (curso != null) {
                    curso.sortedTopics().forEach(tema -> {
                        comboTema.addItem(tema.getTitle());
                        // Titles are the combo items, so the map is the only link from a selection
                        // back to its `Topic`.
                        adjuntosPorTema.put(tema.getTitle(), tema);
                    });
                    // If no topic has the given id, the combo keeps its default selection.
                    if (idTema != null) {
                        adjuntosPorTema.values()
                                .stream()
                                .filter(tema -> tema.getId().equals(idTema))
                                .findFirst()
                                .ifPresent(tema -> comboTema.setSelectedItem(tema.getTitle()));
                    }
                }
            }

            public Course construct() throws Exception {
                return load();
            }

            public void finished(final Course curso) {
                onResult(curso);
            }
        }.queue(getContentPane());
    }

    /**
     * Runs the checks in order and stops at the first failure. The four combos must have a
     * selection. The duplicate and missing-correct warnings each let the user continue or stop.
     * With translation active, the translated table must have exactly as many rows as the base
     * table, so an empty or stale translation blocks saving.
     */
    private boolean validarFormulario() {
        if (comboCentro.getSelectedIndex() == -1) {
            AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCentro"),
                    Misc.getBundle("msg.aviso"), 2);
            comboCentro.requestFocus();
            return false;
        } else if (comboAsignatura.getSelectedIndex() == -1) {
            AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinAsignatura"),
                    Misc.getBundle("msg.aviso"), 2);
            comboAsignatura.requestFocus();
            return false;
        } else if (comboCurso.getSelectedIndex() == -1) {
            AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinCurso"),
                    Misc.getBundle("msg.aviso"), 2);
            comboCurso.requestFocus();
            return false;
        } else if (comboTema.getSelectedIndex() == -1) {
            AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.sinTema"), Misc.getBundle("msg.aviso"),
                    2);
            comboTema.requestFocus();
            return false;
        } else if ((numPreguntasDuplicadas != 0 || numRespuestasDuplicadas != 0) &&
                AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.duplicadas"),
                        Misc.getBundle("msg.aviso"), 2, AplOptionPane.Opcion.YES_NO, 1) == 1) {
            // Reached when the duplicates warning returns 1, which is read as the user choosing
            // not to continue.
            setFoco();
            return false;
        } else if (numSinCorrecta != 0 && AplOptionPane.showDialog(this, Misc.getBundle(
                "DatosImportarPreguntas.msg.sinCorrecta." + (numSinCorrecta == 1 ? "1" : "n"), String.valueOf(numSinCorrecta)),
                Misc.getBundle("msg.aviso"), 2, AplOptionPane.Opcion.YES_NO, 1) == 1) {
            // The message key ends in "1" or "n" depending on whether exactly one question lacks a
            // correct answer.
            setFoco();
            return false;
        } else if (traduccionActiva && tblPreguntasBase.getRowCount() != tblPreguntasTraducir.getRowCount()) {
            AplOptionPane.showDialog(this, Misc.getBundle("DatosImportarPreguntas.msg.traducir"), Misc.getBundle("msg.aviso"),
                    2);
            tblPreguntasBase.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Flattens questions into five-slot rows: type marker, tags, difficulty, LaTeX flag and text.
     * Each question gives one "Q" row followed by one row per answer, in the answers map's key
     * order.
     */
    private List<Object[]> construirFilas(final List<?> lista) {
        final List<Object[]> filas = new ArrayList<>();
        for (ExamQuestion pregunta : (List<ExamQuestion>) lista) {
            // Tags are trimmed and runs of whitespace become single spaces. A null tag or
            // difficulty stays null.
            filas.add(new Object[] {"Q",
                    pregunta.getTags() == null ? null : pregunta.getTags().trim().replaceAll("\\s+", " "),
                    pregunta.getDifficulty() == null ? null : pregunta.getDifficulty().toString(),
                    pregunta.getLatex(), pregunta.getQuestionText()});
            // Each answer is a two-slot array: slot 0 is its marker, which becomes the row type,
            // and slot 1 is its text.
            for (Integer i : pregunta.getAnswers().keySet()) {
                String texto = pregunta.getAnswers().get(i)[1];
                if ((texto == null || texto.length() == 0) && pregunta.getAnswerImages().get(i) != null) {
                    texto = "#onlyImage";
                }
                // Answer rows carry no tags or difficulty, only their marker, LaTeX flag and text.
                filas.add(new Object[] {pregunta.getAnswers().get(i)[0], null, null, pregunta.getAnswerLatex().get(i), texto});
            }
        }
        return filas;
    }

    private SubjectRef getAsignaturaSeleccionada() {
        return (SubjectRef) comboAsignatura.getSelectedItem();
    }

    private CenterRef getCentroSeleccionado() {
        return (CenterRef) comboCentro.getSelectedItem();
    }

    /**
     * Centres the number and difficulty cells. This assumes the renderer component is the
     * library's `InertLabel`.
     */
    private java.awt.Component alinearCelda(final java.awt.Component cel, final int col) {
        if (col == COL_NUM || col == COL_DIFICULTAD) {
            ((AplTableCellRenderer.InertLabel) cel).setHorizontalAlignment(SwingConstants.CENTER);
        }
        return cel;
    }

    private CourseOption getCursoSeleccionado() {
        return (CourseOption) comboCurso.getSelectedItem();
    }

    /**
     * Picks a row background in priority order. A question without a correct answer comes first,
     * then a duplicate question, then a duplicate answer. Otherwise the plain colours apply: green
     * when selected, one shade for question rows, one for correct answers, and the base colour for
     * the rest. The check columns are read from the model because they are hidden from view.
     */
    private Color getColorFila(final AplTableModel modelo, final boolean isSelected, final int fila, final int col) {
        final boolean isFilaPregunta = modeloBase.getValueAt(fila, 1).toString().equals(TIPO_PREGUNTA);
        final boolean hasCorrecta = Boolean.TRUE.equals(modeloBase.getValueAt(fila, COL_CHECK_1));
        final boolean isFilaDuplicadaPregunta = isFilaPregunta && Boolean.TRUE.equals(modeloBase.getValueAt(fila, COL_CHECK_2));
        final boolean isFilaDuplicadaRespuesta = !isFilaPregunta && Boolean.TRUE.equals(modeloBase.getValueAt(fila, COL_CHECK_2));
        final boolean esRespuestaCorrecta = modeloBase.getValueAt(fila, COL_TIPO).toString().equals(TIPO_RESPUESTA_CORRECTA);
        // A missing correct answer outranks a duplicate flag, so a duplicate question with no
        // correct answer shows the missing-answer colour.
        if (isFilaPregunta && !hasCorrecta) {
            return isSelected ? ChangeType.MODIFICACION.getSelectionColor() : ChangeType.MODIFICACION.getColor();
        } else if (isFilaDuplicadaPregunta) {
            return isSelected ? AplTableCellRenderer.ERROR_SELECTED : AplTableCellRenderer.ERROR;
        } else if (isFilaDuplicadaRespuesta) {
            return isSelected ? COLOR_PREGUNTA_DUPLICADA : COLOR_RESPUESTA_DUPLICADA;
        }
        // Selected plain rows are always green, whatever their type.
        return isSelected ? ExamUtils.GREEN : isFilaPregunta ? ChangeType.CREACION.getSelectionColor()
                : esRespuestaCorrecta ? ChangeType.CREACION.getColor() : AplTableCellRenderer.BASE;
    }

    /**
     * Maps a row marker to its label. "Q" is a question. In test mode "A+" is a correct answer and
     * "A" an incorrect one. Any other question type uses the generic answer label.
     */
    private String getTipoFila(final Object tipo) {
        if ("Q".equals(tipo)) {
            return TIPO_PREGUNTA;
        }
        if (tipoPregunta == TipoPregunta.TEST) {
            // In test mode, an answer marker other than "A+" or "A" gives null.
            return "A+".equals(tipo) ? TIPO_RESPUESTA_CORRECTA : "A".equals(tipo) ? TIPO_RESPUESTA_INCORRECTA : null;
        }
        return TIPO_RESPUESTA;
    }

    /**
     * Binds the form's components. It wires only the centre, subject and course combos to the
     * cascade listener; the topic combo is a leaf and reloads nothing. It also shows or hides
     * controls depending on the language configuration and the question type.
     */
    private void initComponents() {
        getLabel("lblCentro", "lblCentro.text");
        comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        comboCentro.addItemListener(itemListenerCombos);
        // Prototype values fix each combo's width up front, so loading long names does not resize
        // the form.
        comboCentro.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));

        getLabel("lblAsignatura", "lblAsignatura.text");
        comboAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        comboAsignatura.addItemListener(itemListenerCombos);
        comboAsignatura.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXX"));

        getLabel("lblCurso", "lblCurso.text");
        comboCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        comboCurso.addItemListener(itemListenerCombos);
        comboCurso.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));

        getLabel("lblTema", "lblTema.text");
        comboTema = getComboBox("cmbTema", "cmbTema.toolTipText");
        comboTema.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");

        final AplLabel lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
        // The sheet-language combo lists every available language, sized to show them all without
        // scrolling.
        comboIdioma = getComboBox("cmbIdioma", SheetLanguage.availableLanguages(), "cmbIdioma.toolTipText");
        comboIdioma.setMaximumRowCount(comboIdioma.getItemCount());
        comboIdioma.addItemListener(itemListenerIdioma);

        final AplLabel lblTraducir = getLabel("lblTraducir", "lblTraducir.text");
        // The translation combo also offers NINGUNO, which turns translation off. The base
        // language is removed because translating into it would be a no-op.
        comboTraducir = getComboBox("cmbTraducir", SheetLanguage.availableWithNoneOption(), "cmbIdioma.toolTipText");
        comboTraducir.setMaximumRowCount(comboTraducir.getItemCount());
        comboTraducir.removeItem(ExamConfig.getInstance().getBaseLanguage());
        comboTraducir.addItemListener(itemListenerIdioma);

        chkBarajarPreguntas = getCheckBox("chkBarajarPreguntas", "chkBarajarPreguntas.text");
        chkBarajarRespuestas = getCheckBox("chkBarajarRespuestas", "chkBarajarRespuestas.text");

        // With no base language, the language controls are hidden and the panel's column
        // constraints are replaced to fit the remaining fields.
        if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO) {
            lblIdioma.setVisible(false);
            comboIdioma.setVisible(false);
            lblTraducir.setVisible(false);
            comboTraducir.setVisible(false);
            ((MigLayout) lblIdioma.getParent().getLayout())
                    .setColumnConstraints("[fill][100:n,fill]unrel[fill][450:n,grow,fill]unrel[fill][140:n,fill]unrel[fill][200:n,grow,fill]" +
                            "0[fill]0[fill]0[fill]0[fill]");
        } else {
            // With a base language configured, the shuffle options are hidden. They are still read
            // by `aceptar`, using whatever state they have.
            chkBarajarPreguntas.setVisible(false);
            chkBarajarRespuestas.setVisible(false);
        }

        pnlPreguntas = getPanel("pnlPreguntas");

        tblPreguntas = getTable("tblPreguntas");
        tblPreguntasBase = getTable("tblPreguntasBase");
        tblPreguntasTraducir = getTable("tblPreguntasTraducir");

        // Shortcut code 87 is shown on the translate button; `ShortcutKeyHandler` maps the same
        // code to a click.
        btnTraducir = getButton("btnTraducir", "btnTraducir.toolTipText", "traducir22",
                new String[] {AbstractKeyHandler.getText(87)});

        getLabel("lblColorPreguntasDuplicadas", "").setBackground(AplTableCellRenderer.ERROR_SELECTED);
        lblPreguntasDuplicadas = getLabel("lblPreguntasDuplicadas", "");
        getLabel("lblColorRespuestasDuplicadas", "").setBackground(COLOR_RESPUESTA_DUPLICADA);
        lblRespuestasDuplicadas = getLabel("lblRespuestasDuplicadas", "");
        getLabel("lblColorSinCorrecta", "").setBackground(ChangeType.MODIFICACION.getSelectionColor());
        lblSinCorrecta = getLabel("lblSinCorrecta", "");

        // Essay-type questions have no answers to shuffle or check, so those panels are hidden.
        if (tipoPregunta == TipoPregunta.DESARROLLO) {
            chkBarajarPreguntas.getParent().setVisible(false);
            lblRespuestasDuplicadas.getParent().setVisible(false);
        }

        // Shortcut code 14 is shown on the accept button and handled the same way as the translate
        // shortcut.
        btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
                new String[] {AbstractKeyHandler.getText(14)});
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 6);
    }

    @PostConstruct
    private void inicializar() {
        aceptado = false;
        cargaEnCurso = false;
        numSinCorrecta = 0;
        numPreguntasDuplicadas = 0;
        numRespuestasDuplicadas = 0;
        numPreguntas = 0;
        adjuntosPorTema.clear();
        ((CardLayout) pnlPreguntas.getLayout()).show(pnlPreguntas, traduccionActiva ? CARD_PREGUNTAS_TRADUCIR : CARD_PREGUNTAS);
        // The base-language table is only loaded when a base language exists. Both loads use the
        // same list, so the counters come out the same either way.
        cargarTabla(modeloBase, tblPreguntas, listaPreguntas);
        if (ExamConfig.getInstance().getBaseLanguage() != SheetLanguage.NINGUNO) {
            cargarTabla(modeloBaseIdioma, tblPreguntasBase, listaPreguntas);
        }
        // Started last so the preview is visible while the combos load in the background.
        cargarCentros();
        // Selecting languages here fires `IdiomaItemListener`, which can switch the card and
        // enable or disable translation.
        comboIdioma.setSelectedItem(ExamConfig.getInstance().getBaseLanguage());
        comboTraducir.setSelectedItem(ExamConfig.getInstance().getTranslationLanguage());
    }

    /**
     * Null is treated as false.
     */
    private boolean isLatexVerdadero(final Object latex) {
        return (Boolean) latex != null && (Boolean) latex != Boolean.FALSE;
    }

    /**
     * Creates the three models and tables, hides the two check columns from view, disables
     * sorting, and links the base and translated tables so selection and scrolling follow each
     * other.
     */
    private void configurarTablas() {
        final ColumnConfig[] columnas = new ColumnConfig[] {new ColumnConfig("Nº", String.class), //0
                new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class),
                new ColumnConfig("LaTeX", Boolean.class),
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", Boolean.class), //6
                new ColumnConfig("", Boolean.class), //7
        };
        modeloBase = new AplTableModel(columnas);
        modeloBaseIdioma = new AplTableModel(columnas);
        modeloTraducir = new AplTableModel(columnas);
        // Relative widths in model column order. The text column gets most of the space, and the
        // two hidden check columns get 0.
        final int[] anchos = new int[] {7, 12, 20, 8, 8, 120, 0, 0};
        MiscComponent.initTable(modeloBase, tblPreguntas, new PreguntaCellRenderer(), anchos, new int[] {});
        MiscComponent.initTable(modeloBaseIdioma, tblPreguntasBase, new BaseSelectionListener(), new BaseCellRenderer(), anchos,
                new int[] {});
        MiscComponent.initTable(modeloTraducir, tblPreguntasTraducir, new TraducirSelectionListener(), new TraducirCellRenderer(),
                anchos, new int[] {});
        // Sorting stays off because the code relies on model order: answers follow their question,
        // duplicate lookups use row offsets, and the two tables are matched by row index.
        tblPreguntas.setColumnSorting(false);
        tblPreguntasBase.setColumnSorting(false);
        tblPreguntasTraducir.setColumnSorting(false);
        // Each scroll listener copies its bar's value to the other table. An echo back stops once
        // both already hold the same value.
        tblPreguntasBase.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new BaseScrollListener());
        tblPreguntasTraducir.getScrollPane().getVerticalScrollBar().addAdjustmentListener(new TraducirScrollListener());
        // `COL_CHECK_2` is removed before `COL_CHECK_1` because removing a column shifts the view
        // indices after it. Done in the other order, index 7 would no longer exist.
        tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(COL_CHECK_2));
        tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(COL_CHECK_2));
        tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(COL_CHECK_2));
        tblPreguntas.getColumnModel().removeColumn(tblPreguntas.getColumnModel().getColumn(COL_CHECK_1));
        tblPreguntasBase.getColumnModel().removeColumn(tblPreguntasBase.getColumnModel().getColumn(COL_CHECK_1));
        tblPreguntasTraducir.getColumnModel().removeColumn(tblPreguntasTraducir.getColumnModel().getColumn(COL_CHECK_1));
    }

    /**
     * Handles a centre with no subjects by clearing the dependent combos and disabling accept
     * until a later selection re-enables it.
     */
    private void sinAsignaturas() {
        comboAsignatura.setSelectedIndex(-1);
        comboCurso.removeAllItems();
        comboTema.removeAllItems();
        btnAceptar.setEnabled(false);
        AplOptionPane.showDialog(getContentPane(),
                Misc.getBundle("msg.noExistenAsignaturas", ((CenterRef) comboCentro.getSelectedItem()).getCode()),
                Misc.getBundle("msg.informacion"), 1);
    }

    public Boolean getValue() {
        return isAceptado();
    }

    /**
     * Renders the translated table using the shared colour rules and alignment.
     */
    private class TraducirCellRenderer extends SubtleBackgroundCellRenderer {

        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int fila, final int col) {
            return getColorFila(modeloTraducir, isSelected, fila, col);
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                final boolean isSelected, final boolean hasFocus, final int row,
                                                                final int column) {
            return alinearCelda(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), column);
        }
    }

    /**
     * Mirrors the translated table's selected row onto the base table and scrolls it into view.
     */
    private class TraducirSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            tblPreguntasBase.setSelectedRow(tblPreguntasTraducir.getSelectedRow());
            tblPreguntasBase.scrollToSelection();
        }
    }

    /**
     * Keeps the base table's vertical scroll position equal to the translated table's.
     */
    private class TraducirScrollListener implements AdjustmentListener {

        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
            tblPreguntasBase.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
        }
    }

    /**
     * Renders the single-table card.
     */
    private class PreguntaCellRenderer extends SubtleBackgroundCellRenderer {

        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int fila, final int col) {
            return getColorFila(modeloBase, isSelected, fila, col);
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                final boolean isSelected, final boolean hasFocus, final int row,
                                                                final int column) {
            return alinearCelda(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), column);
        }
    }

    /**
     * Renders the base side of the translation card.
     */
    private class BaseCellRenderer extends SubtleBackgroundCellRenderer {

        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int fila, final int col) {
            return getColorFila(modeloBaseIdioma, isSelected, fila, col);
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                final boolean isSelected, final boolean hasFocus, final int row,
                                                                final int column) {
            return alinearCelda(super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column), column);
        }
    }

    /**
     * Mirrors the base table's selected row onto the translated table. Together with
     * `TraducirSelectionListener`, this keeps both on the same row.
     */
    private class BaseSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            tblPreguntasTraducir.setSelectedRow(tblPreguntasBase.getSelectedRow());
            tblPreguntasTraducir.scrollToSelection();
        }
    }

    /**
     * Keeps the translated table's vertical scroll position equal to the base table's.
     */
    private class BaseScrollListener implements AdjustmentListener {

        @Override
        public void adjustmentValueChanged(final AdjustmentEvent e) {
            tblPreguntasTraducir.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
        }
    }

    /**
     * Adds the translate and accept shortcuts on top of the standard dialog keys.
     */
    private class ShortcutKeyHandler extends DialogKeyHandler {

        private ShortcutKeyHandler() {
            super(ImportarPreguntasDialog.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // Clicking the buttons sends shortcuts through `actionPerformed`, the same path as a
            // mouse click. The event is then consumed so no other handler sees it.
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 87) {
                btnTraducir.doClick();
                e.consume();
            } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 14) {
                btnAceptar.doClick();
                e.consume();
            }
        }
    }

    /**
     * Reacts only to user selections in the centre, subject and course combos, reloading the next
     * stage of the cascade.
     */
    private class ComboItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Deselection events and events raised while a loader fills a combo are ignored, so
            // each stage is triggered only once.
            if (e.getStateChange() == ItemEvent.SELECTED && !cargaEnCurso) {
                final Object combo = e.getSource();
                // Accept is enabled only when the current course combo has items.
                btnAceptar.setEnabled(comboCurso.getItemCount() != 0);
                if (combo == comboCentro) {
                    cargarAsignaturas();
                } else if (combo == comboAsignatura) {
                    cargarCursos();
                } else if (combo == comboCurso) {
                    cargarTemas();
                }
            }
        }
    }

    /**
     * Keeps the translation settings consistent with the sheet language and switches the card when
     * translation is turned on or off.
     */
    private class IdiomaItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (e.getSource() == comboIdioma) {
                    // Translation is only offered when the sheet is in the base language, because
                    // `traducirPreguntas` always translates from the base language.
                    final boolean ok = comboIdioma.getSelectedItem() == ExamConfig.getInstance().getBaseLanguage();
                    comboTraducir.setEnabled(ok);
                    if (!ok) {
                        // Resetting to NINGUNO fires this listener again for `comboTraducir`,
                        // which turns translation off and shows the single-table card.
                        comboTraducir.setSelectedItem(SheetLanguage.NINGUNO);
                    }
                } else if (e.getSource() == comboTraducir) {
                    // Only the flag and the visible card change; translated questions already
                    // computed stay in `preguntasTraducidas`.
                    traduccionActiva = comboTraducir.getSelectedItem() != SheetLanguage.NINGUNO;
                    ((CardLayout) pnlPreguntas.getLayout()).show(pnlPreguntas,
                            traduccionActiva ? CARD_PREGUNTAS_TRADUCIR : CARD_PREGUNTAS);
                    // A changed target language invalidates the translated rows. Clearing them
                    // makes the row-count check in `validarFormulario` block saving until a new
                    // translation is run.
                    if (traduccionActiva && tblPreguntasTraducir.getRowCount() != 0) {
                        modeloTraducir.removeAll();
                    }
                }
            }
        }
    }
}
