/*
 * Swing form for browsing, creating, editing, translating, deleting and previewing exam questions.
 * A question is either multiple-choice, with up to five answers of which exactly one is marked
 * correct, or open-ended, with a model answer and a scoring rubric. The user picks a center,
 * subject and course in cascading combos and ticks topics. The navigation buttons then load
 * questions of one topic through repository calls wrapped in AbstractAplSwingWorker: construct
 * fetches the data and finished refreshes the widgets. The form state (CLAVE while choosing
 * filters, CONSULTA while viewing, ALTA for a new question, EDICION while editing, BAJA during a
 * delete) drives ajustarControles, which enables or disables nearly every control. The loaded
 * entity lives in pregunta. When a language other than the base one is chosen, its translation
 * lives in traduccion and codigoIdioma, and a save then writes the translation instead of the
 * question.
 */
package com.midanix.tcap.gui.main;

import com.inet.jortho.SpellChecker;
import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.EtiquetaRepository;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;

import app.search.QuestionSearch;

import app.alumnos.importacion.ExtendedTextDialog;
import app.alumnos.importacion.ImageKeyHandler;
import app.alumnos.importacion.LanguageDialog;
import app.dto.QuestionDto;
import app.alumnos.importacion.QuestionEditDialog;
import app.alumnos.importacion.QuestionHistoryDialog;
import app.alumnos.importacion.TagSelectionDialog;
import app.alumnos.importacion.TranslateDialog;
import app.alumnos.importacion.TranslateQuestionsDialog;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamQuestionDateDto;
import app.dto.NamedChoice;
import app.dto.SubjectRef;

import app.enums.SheetLanguage;
import app.enums.TipoPregunta;

import app.alumnos.DeleteQuestionsDialog;
import app.alumnos.HistorialPreguntasReport;
import app.alumnos.ImportExportQuestionsDialog;
import app.alumnos.PreguntasPruebasReport;

import app.model.AnswerImage;
import app.model.DevelopmentAnswerImage;
import app.model.QuestionImage;
import app.model.QuestionLanguageImage;
import app.model.ResponseImageLocale;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import app.exam.Answer2;
import app.exam.AnswerTranslation;
import app.exam.Course;
import app.exam.Criterion;
import app.exam.DevelopmentAnswer;
import app.exam.Pregunta;
import app.exam.PreguntaIdioma;
import app.exam.Tag;
import app.exam.Topic;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.miginfocom.swing.MigLayout;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

@Component
@Scope("prototype")
@Primary
public class QuestionEditorForm extends AbstractAplForm<Pregunta> {

    private static final long serialVersionUID = 7773679475436486024L;

    /**
     * Tab indices of pestanas. The rubric tab at TAB_RUBRICAS is not always present:
     * crearComponentes removes it, and TipoItemListener inserts it only while a non-test question
     * type is selected. Code that uses index 4 must therefore check that the tab is there.
     */
    public static final int TAB_PREGUNTA = 0;
    private static final int TAB_IMAGENES = 1;
    private static final int TAB_OBSERVACIONES = 2;
    public static final int TAB_EXAMENES = 3;
    private static final int TAB_RUBRICAS = 4;

    /**
     * Slot indices into the five-entry answer arrays. SELECCION_1 is also compared with
     * posicionActual in actualizarNavegacion to detect that the first question is shown.
     */
    private static final int SELECCION_0 = 0;
    private static final int SELECCION_1 = 1;
    private static final int SELECCION_2 = 2;
    private static final int SELECCION_3 = 3;
    private static final int SELECCION_4 = 4;

    private static final int VISTA_0 = 0;
    private static final int VISTA_1 = 1;
    private static final int VISTA_2 = 2;
    private static final int VISTA_3 = 3;

    private static final int MODO_0 = 0;
    private static final int MODO_1 = 1;
    private static final int MODO_2 = 2;
    private static final int MODO_3 = 3;

    /**
     * Length of every per-answer array. botonesIdioma uses one slot more because there are six
     * language buttons.
     */
    private static final int MAX_RESPUESTAS = 5;
    /**
     * Widest rendered LaTeX icon, in pixels, that comprobarAnchoFormula accepts without asking the
     * user to confirm.
     */
    private static final int ANCHO_MAX_IMAGEN = 874;

    /**
     * Card names for the CardLayout panels. pnlTipo switches between the test and open-ended
     * layouts. pnlTest, pnlDesarrollo and pnlRespuesta each switch between the plain text area
     * used for LaTeX and the HTML editor. The strings must match the card names registered in the
     * form definition.
     */
    private static final String CARD_TEST = "cardTest";
    private static final String CARD_DESARROLLO = "cardDesarrollo";
    private static final String CARD_TEST_HTML = "cardTestHtml";
    private static final String CARD_TEST_AREA = "cardTestArea";
    private static final String CARD_DESARROLLO_HTML = "cardDesarrolloHtml";
    private static final String CARD_DESARROLLO_AREA = "cardDesarrolloArea";
    private static final String CARD_RESPUESTA_HTML = "cardRespuestaHtml";
    private static final String CARD_RESPUESTA_AREA = "cardRespuestaArea";

    @Autowired
    private AsignaturaRepository asignaturas;

    @Autowired
    private CentroRepository centros;

    @Autowired
    private CursoRepository cursos;

    @Autowired
    private EtiquetaRepository etiquetas;

    @Autowired
    protected PreguntaRepository preguntas;

    @Autowired
    protected PreguntaIdiomaRepository preguntasIdioma;

    @Autowired
    private PreguntaEnExamenRepository preguntasEnExamen;

    @Autowired
    private PreguntaDesarrolloEnExamenRepository preguntasDesarrolloEnExamen;

    /**
     * Question currently shown or edited. It is null after limpiarForm, or when a lookup finds
     * nothing. Most display and save methods dereference it without checking, so callers must make
     * sure it is set.
     */
    protected Pregunta pregunta;
    /**
     * Translation of pregunta into codigoIdioma, or null when the base language is shown. salir
     * and ajustarControles treat a translation whose id is null as not yet saved.
     */
    protected PreguntaIdioma traduccion;
    /**
     * Rollback point written by mostrarIdioma together with codigoIdiomaAnterior, so that
     * confirmarCambioIdioma can undo a language switch the user does not complete.
     */
    private PreguntaIdioma traduccionAnterior;

    protected AplCheckboxList<String> temas;
    protected AplComboBox<CenterRef> comboCentro;
    protected AplComboBox<SubjectRef> comboAsignatura;
    protected AplComboBox<CourseOption> comboCurso;
    private AplComboBox<TipoPregunta> comboTipo;
    private AplComboBox<Integer> comboDificultad;
    private AplImageField imagenPregunta;
    private AplImageField imagenRespuesta1;
    private AplImageField imagenRespuesta2;
    private AplImageField imagenRespuesta3;
    private AplImageField imagenRespuesta4;
    private AplImageField imagenRespuesta5;
    private AplLabel lblIdioma;
    private AplTable tblTemas;
    private AplTable tblExamenes;
    private AplTable tblCriterios;
    private AplTextArea texPreguntaTest;
    private AplTextArea texPreguntaDesarrollo;
    private AplTextArea texRespuestaDesarrollo;
    private AplTextArea texObservaciones;
    private AplTextField texIdioma;
    private AplTextField texEtiquetas;
    private AplTextField texPuntuacionTotal;
    private ButtonGroup grupoRadios;
    private HTMLEditorPane htmlPreguntaTest;
    private HTMLEditorPane htmlPreguntaDesarrollo;
    private HTMLEditorPane htmlRespuestaDesarrollo;
    private JButton btnIdiomaEs;
    private JButton btnIdiomaCa;
    private JButton btnIdiomaEn;
    private JButton btnIdiomaFr;
    private JButton btnIdiomaGl;
    private JButton btnIdiomaIt;
    private JButton btnBuscarEtiquetas;
    private JButton btnVerImagenPreguntaTest;
    private JButton btnVerImagenPreguntaDesarrollo;
    private JButton btnVerPreguntaTest;
    private JButton btnVerPreguntaDesarrollo;
    private JButton btnVerRespuestaDesarrollo;
    private JButton btnVerImagenRespuesta1;
    private JButton btnVerImagenRespuesta2;
    private JButton btnVerImagenRespuesta3;
    private JButton btnVerImagenRespuesta4;
    private JButton btnVerImagenRespuesta5;
    private JButton btnVerImagenRespuestaDesarrollo;
    private JButton btnVerFormula1;
    private JButton btnVerFormula2;
    private JButton btnVerFormula3;
    private JButton btnVerFormula4;
    private JButton btnVerFormula5;
    private JButton btnExtendida1;
    private JButton btnExtendida2;
    private JButton btnExtendida3;
    private JButton btnExtendida4;
    private JButton btnExtendida5;
    private JButton btnImagenPregunta;
    private JButton btnImagenRespuesta1;
    private JButton btnImagenRespuesta2;
    private JButton btnImagenRespuesta3;
    private JButton btnImagenRespuesta4;
    private JButton btnImagenRespuesta5;
    private JButton btnInsertarCriterio;
    private JButton btnBorrarCriterio;
    private JButton btnSubir;
    private JButton btnBajar;
    protected JButton btnTraducir;
    protected JButton btnPrevisualizar;
    protected JButton btnHistorial;
    protected JButton btnImportar;
    protected JButton btnExportar;
    protected JButton btnHistorialPreguntas;
    protected JButton btnPreguntasPruebas;
    protected JButton btnBorrarPreguntas;
    protected JButton btnBorrarEtiquetas;
    private JCheckBox chkBasica;
    private JCheckBox chkBarajarRespuestas;
    private JCheckBox chkRespuesta1;
    private JCheckBox chkRespuesta2;
    private JCheckBox chkRespuesta3;
    private JCheckBox chkRespuesta4;
    private JCheckBox chkRespuesta5;
    private JPanel pnlIdioma;
    private JPanel pnlTipo;
    private JPanel pnlTest;
    private JPanel pnlDesarrollo;
    private JPanel pnlRespuesta;
    private JPanel pnlRubricas;
    private JRadioButton radPregunta;
    private JRadioButton radRespuesta1;
    private JRadioButton radRespuesta2;
    private JRadioButton radRespuesta3;
    private JRadioButton radRespuesta4;
    private JRadioButton radRespuesta5;
    protected JTabbedPane pestanas;
    private JTextPane texRespuesta1;
    private JTextPane texRespuesta2;
    private JTextPane texRespuesta3;
    private JTextPane texRespuesta4;
    private JTextPane texRespuesta5;
    private JToggleButton btnLatexPreguntaTest;
    private JToggleButton btnLatexPreguntaDesarrollo;
    private JToggleButton btnLatexRespuesta1;
    private JToggleButton btnLatexRespuesta2;
    private JToggleButton btnLatexRespuesta3;
    private JToggleButton btnLatexRespuesta4;
    private JToggleButton btnLatexRespuesta5;
    private JToggleButton btnLatexRespuestaDesarrollo;

    /**
     * Listener instances shared by several components. listenerTemas is also called directly by
     * nuevo, with a null event.
     */
    private final ComboChangeListener listenerCombos = new ComboChangeListener();
    private final TemaMouseListener listenerTemas = new TemaMouseListener();
    private final RespuestaFocusListener listenerRespuestas = new RespuestaFocusListener();

    /**
     * Key helpers for the question image and the five answer images. FormKeyListener forwards keys
     * it does not handle to the helper whose radio button on the images tab is selected.
     */
    private ImageKeyHandler ayudanteImagenPregunta;
    private ImageKeyHandler ayudanteImagenRespuesta1;
    private ImageKeyHandler ayudanteImagenRespuesta2;
    private ImageKeyHandler ayudanteImagenRespuesta3;
    private ImageKeyHandler ayudanteImagenRespuesta4;
    private ImageKeyHandler ayudanteImagenRespuesta5;

    /**
     * Table models. modeloTemas keeps the Topic entity in hidden column 4 and modeloCriterios
     * keeps the Criterion in hidden column 3. getTema and getCriterio read them back by row.
     */
    protected AplTableModel modeloTemas;
    protected AplTableModel modeloExamenes;
    protected AplTableModel modeloCriterios;

    /**
     * Pending load request consumed by recargarPregunta. Slots 0 to 2 hold the center, subject and
     * course, slot 3 the topic id, slot 4 the question id and slot 5 the SheetLanguage. It is set
     * back to null once the load finishes.
     */
    private Object[] parametrosCarga;
    /**
     * Language code of the translation being shown, or null for the base language. Every lookup of
     * traduccion is keyed on this value.
     */
    protected String codigoIdioma;
    private String codigoIdiomaAnterior;
    /**
     * 1-based position of pregunta within its topic. Together with totalPreguntas it feeds the
     * pagination label and the enabling of the First, Previous, Next and Last buttons.
     */
    private int posicionActual;
    private int totalPreguntas;
    /**
     * Number of translations in codigoIdioma for the topic. actualizarPaginacion shows it next to
     * the main count.
     */
    private int totalTraducciones;

    /**
     * Maps each topic title in the checkbox list to its Topic. cargarTemas rebuilds it for every
     * course. Because titles are the keys, two topics with the same title keep only the one put
     * last.
     */
    private final Map<String, Topic> temasPorNombre = new Hashtable<>();

    /**
     * Parallel arrays indexed by answer slot 0 to 4 and filled by configurarListeners. Every loop
     * over answers assumes that slot i of each array belongs to the same answer.
     */
    private final AplImageField[] imagenesRespuesta = new AplImageField[MAX_RESPUESTAS];
    private final JTextPane[] textosRespuesta = new JTextPane[MAX_RESPUESTAS];
    private final JButton[] botonesIdioma = new JButton[MAX_RESPUESTAS + 1];
    private final JButton[] botonesVerImagenRespuesta = new JButton[MAX_RESPUESTAS];
    private final JButton[] botonesVerFormula = new JButton[MAX_RESPUESTAS];
    private final JButton[] botonesExtendida = new JButton[MAX_RESPUESTAS];
    private final JButton[] botonesImagenRespuesta = new JButton[MAX_RESPUESTAS];
    private final JCheckBox[] chkRespuestas = new JCheckBox[MAX_RESPUESTAS];
    private final JRadioButton[] radRespuestas = new JRadioButton[MAX_RESPUESTAS];
    private final JToggleButton[] botonesLatexRespuesta = new JToggleButton[MAX_RESPUESTAS];

    /**
     * Selection to restore in the combos after a search or an external load. The subject and
     * course entries are cleared by the combo loaders once they have been applied.
     */
    private CenterRef centroSeleccionado;
    private SubjectRef asignaturaSeleccionada;
    private CourseOption cursoSeleccionado;
    /**
     * Holds a topic id, not a question id. getIdPregunta and TemaMouseListener set it from Topic
     * ids, and it is passed to countByTema, findByTema and getOrden.
     */
    private Long idPreguntaSeleccionada;

    /**
     * Set while the combos are filled from code, so that ComboChangeListener ignores the resulting
     * selection events and does not start a second reload cascade.
     */
    private boolean cargandoCombos = false;
    /**
     * True until the first course load. Until then the loaders select through
     * ExamUtils.selectClientItem, using the ids stored by configurarSeleccion, instead of the
     * first item.
     */
    private boolean primeraVez = true;

    /**
     * Never added to the layout. It is used only for removeInvalidTags, which cleans answer HTML
     * before it is saved or measured.
     */
    private final HTMLEditorPane editorHtmlAuxiliar = new HTMLEditorPane();

    public QuestionEditorForm(Window padre) {
        super(padre, "jfd/Preguntas.jfd", "Preguntas", false);
        crearComponentes();
        inicializarTablaTemas();
        inicializarTablaExamenes();
        inicializarTablaCriterios();
        // pestanas appears several times so that the tab order passes through the tab strip
        // between the controls of each tab. TabFocusListener then selects the next tab when the
        // strip gains focus.
        setFocusTraversalPolicy(new java.awt.Component[]{comboCentro, comboAsignatura, comboCurso, comboTipo, comboDificultad, texEtiquetas, chkBasica, chkBarajarRespuestas, texPreguntaTest, htmlPreguntaTest, texRespuesta1, chkRespuesta1, texRespuesta2, chkRespuesta2, texRespuesta3, chkRespuesta3, texRespuesta4, chkRespuesta4, texRespuesta5, chkRespuesta5, texPreguntaDesarrollo, htmlPreguntaDesarrollo, texRespuestaDesarrollo, htmlRespuestaDesarrollo, pestanas, radPregunta, radRespuesta1, radRespuesta2, radRespuesta3, radRespuesta4, radRespuesta5, pestanas, texObservaciones, pestanas, tblExamenes, pestanas, tblCriterios, pestanas});
        configurarListeners();
        inicializarCombos();
        ajustarControles();
        configurarSeleccion();
    }

    /**
     * Dispatches on the event source after the base class has handled its own buttons. Language
     * buttons carry their SheetLanguage under client property "". The bottom-bar buttons checked
     * by esBotonAccionBarra are blocked in evaluation mode and refocus the form afterwards.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);
        // All six language buttons share one branch. The target language is read from the button's
        // client property, not from which field matched.
        if (e.getSource() == btnIdiomaEs || e.getSource() == btnIdiomaCa || e.getSource() == btnIdiomaEn || e.getSource() == btnIdiomaFr || e.getSource() == btnIdiomaGl || e.getSource() == btnIdiomaIt) {
            cambiarIdioma((SheetLanguage) ((JButton) e.getSource()).getClientProperty(""));
        } else if (e.getSource() == btnBuscarEtiquetas) {
            abrirSelectorEtiquetas();
        } else if (e.getSource() == btnVerImagenPreguntaTest) {
            // Both question-image buttons pass null, so mostrarTabImagenes selects the question
            // radio. The open-ended answer button passes its event, and its client property 0
            // selects the first answer radio.
            mostrarTabImagenes(null);
        } else if (e.getSource() == btnVerImagenPreguntaDesarrollo) {
            mostrarTabImagenes(null);
        } else if (e.getSource() == btnVerImagenRespuestaDesarrollo) {
            mostrarTabImagenes(e);
        } else if (e.getSource() == btnLatexPreguntaTest) {
            cambiarModoEditor(btnLatexPreguntaTest, btnVerPreguntaTest, texPreguntaTest, htmlPreguntaTest);
        } else if (e.getSource() == btnVerPreguntaTest) {
            mostrarFormula(texPreguntaTest);
        } else if (e.getSource() == btnLatexPreguntaDesarrollo) {
            cambiarModoEditor(btnLatexPreguntaDesarrollo, btnVerPreguntaDesarrollo, texPreguntaDesarrollo, htmlPreguntaDesarrollo);
        } else if (e.getSource() == btnVerPreguntaDesarrollo) {
            mostrarFormula(texPreguntaDesarrollo);
        } else if (e.getSource() == btnLatexRespuestaDesarrollo) {
            cambiarModoEditor(btnLatexRespuestaDesarrollo, btnVerRespuestaDesarrollo, texRespuestaDesarrollo, htmlRespuestaDesarrollo);
        } else if (e.getSource() == btnVerRespuestaDesarrollo) {
            mostrarFormula(texRespuestaDesarrollo);
        } else if (e.getSource() == btnImagenPregunta) {
            // Each image button opens the popup menu of its own image field, anchored at the
            // button.
            imagenPregunta.getPopupMenu().showPopup(btnImagenPregunta, true);
        } else if (e.getSource() == btnImagenRespuesta1) {
            imagenRespuesta1.getPopupMenu().showPopup(btnImagenRespuesta1, true);
        } else if (e.getSource() == btnImagenRespuesta2) {
            imagenRespuesta2.getPopupMenu().showPopup(btnImagenRespuesta2, true);
        } else if (e.getSource() == btnImagenRespuesta3) {
            imagenRespuesta3.getPopupMenu().showPopup(btnImagenRespuesta3, true);
        } else if (e.getSource() == btnImagenRespuesta4) {
            imagenRespuesta4.getPopupMenu().showPopup(btnImagenRespuesta4, true);
        } else if (e.getSource() == btnImagenRespuesta5) {
            imagenRespuesta5.getPopupMenu().showPopup(btnImagenRespuesta5, true);
        } else if (e.getSource() == btnInsertarCriterio) {
            // Rubric buttons act on the selected row of tblCriterios and keep the order column
            // numbered from 1.
            insertarCriterio();
        } else if (e.getSource() == btnBorrarCriterio) {
            borrarCriterio();
        } else if (e.getSource() == btnSubir) {
            moverCriterioArriba();
        } else if (e.getSource() == btnBajar) {
            moverCriterioAbajo();
        } else if (e.getSource() == btnTraducir) {
            ((TranslateQuestionsDialog) TCap.resolveBean("seleccionarTraducir", TranslateQuestionsDialog.class, TCap.getInstance(), idPreguntaSeleccionada)).setVisible(true);
            // Focus returns to the form once the translation dialog has been handled.
            setFoco();
        } else if (e.getSource() == btnPrevisualizar) {
            previsualizarPregunta();
        } else if (e.getSource() == btnImportar || e.getSource() == btnExportar) {
            // Import and export open the same dialog. The last argument tells it which of the two
            // was pressed, and the current filters and topic are passed along.
            TCap.resolveBean("importarExportarPreguntas", ImportExportQuestionsDialog.class, TCap.getInstance(), comboCentro.getSelectedItem(), comboAsignatura.getSelectedItem(), comboCurso.getSelectedItem(), idPreguntaSeleccionada, Boolean.valueOf(e.getSource() == btnImportar));
        } else if (esBotonAccionBarra(e.getSource())) {
            // In evaluation mode none of the dialogs below opens; showEvaluationMessage is called
            // instead.
            if (ExamConfig.getInstance().isModoEvaluacion()) {
                TCap.getInstance().showEvaluationMessage();
            } else if (e.getSource() == btnHistorial) {
                // The history dialog receives the question id and type, so it needs a question
                // loaded. btnHistorial is enabled only in CONSULTA.
                TCap.resolveBean("historial", QuestionHistoryDialog.class, TCap.getInstance(), pregunta.getId(), pregunta.getType());
            } else if (e.getSource() == btnHistorialPreguntas) {
                TCap.resolveBean("historialPreguntas", HistorialPreguntasReport.class, TCap.getInstance());
            } else if (e.getSource() == btnPreguntasPruebas) {
                TCap.resolveBean("preguntasPruebas", PreguntasPruebasReport.class, TCap.getInstance());
            } else if (e.getSource() == btnBorrarPreguntas) {
                TCap.resolveBean("borrarPreguntas", DeleteQuestionsDialog.class, TCap.getInstance(), comboCentro.getSelectedItem(), comboAsignatura.getSelectedItem(), comboCurso.getSelectedItem());
            } else if (e.getSource() == btnBorrarEtiquetas) {
                // The tag-deletion button reuses the tag search in non-selecting mode, which
                // queries without a filter and so lists every tag.
                buscarEtiquetas(false);
            }
            setFoco();
        }
    }

    /**
     * Without a pending request this only refreshes the language layout. It may ask for the
     * initial base language, and it reloads pregunta in the base language when languages have been
     * switched off. With parametrosCarga set, it loads that question through a worker and shows it
     * in CONSULTA, or falls back to CLAVE when the id is not found.
     */
    public void recargarPregunta() {
        if (parametrosCarga == null) {
            // The language controls stay visible while a base language is set or while one still
            // has to be asked for.
            ajustarLayout(ExamConfig.getInstance().getBaseLanguage() != SheetLanguage.NINGUNO || ExamConfig.getInstance().isPreguntarIdioma());
            if (ExamConfig.getInstance().isPreguntarIdioma()) {
                establecerIdiomaInicial();
            }
            // If languages are now off but a translation was showing, the same question is
            // reloaded in its base text.
            if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO && codigoIdioma != null) {
                codigoIdioma = null;
                cargarPreguntaPorCodigo(pregunta);
            }
        } else {
            cargandoDatos(Misc.getBundle("Preguntas.cargando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPregunta") {

                public Boolean construct() {
                    centroSeleccionado = (CenterRef) parametrosCarga[0];
                    asignaturaSeleccionada = (SubjectRef) parametrosCarga[1];
                    cursoSeleccionado = (CourseOption) parametrosCarga[2];
                    idPreguntaSeleccionada = (Long) parametrosCarga[3];
                    final SheetLanguage idioma = (SheetLanguage) parametrosCarga[5];
                    // Choosing the base language maps to null, so no translation is fetched.
                    // Example: with Spanish as base, a request in Spanish gives null, and a
                    // request in English gives the English code and triggers a lookup in
                    // preguntasIdioma.
                    codigoIdioma = ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO || ExamConfig.getInstance().getBaseLanguage().equals(idioma) ? null : idioma.getCode();
                    pregunta = preguntas.findWithDetailsById((Long) parametrosCarga[4]).orElse(null);
                    if (pregunta != null) {
                        // Position and count are taken within the topic id from slot 3 of the
                        // request.
                        posicionActual = pregunta.getOrden(idPreguntaSeleccionada);
                        totalPreguntas = preguntas.countByTema(idPreguntaSeleccionada);
                    }
                    traduccion = (codigoIdioma == null ? null : preguntasIdioma.findByPreguntaAndIdioma(pregunta.getId(), codigoIdioma).orElse(null));
                    if (traduccion != null) {
                        totalTraducciones = preguntasIdioma.countByTopicAndIdioma(idPreguntaSeleccionada, codigoIdioma);
                    }
                    return true;
                }

                public void finished(final Boolean data) {
                    if (data != null) {
                        // An id that no longer exists returns the form to the filter state instead
                        // of showing stale data.
                        if (pregunta == null) {
                            setEstado(CLAVE);
                        } else {
                            setEstado(CONSULTA);
                            // The combos are moved only when the request carried a filter
                            // selection. prepararCargaPregunta leaves slots 0 to 2 null, so its
                            // loads keep the current filters.
                            if (centroSeleccionado != null) {
                                sincronizarCombos();
                            }
                            mostrarDatos();
                        }
                    }
                    // The request is consumed whether or not the load succeeded, so the next call
                    // takes the light path above.
                    parametrosCarga = null;
                    ajustarControles();
                }

            }.queue(getContentPane());
        }
    }

    /**
     * First step of the combo cascade below the center. It reloads the subjects of the selected
     * center, picks one and then calls cargarCursosTras, which loads courses and then topics. It
     * assumes a center is selected.
     */
    public void cargarCursos() {
        comboAsignatura.removeAllItems();
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

            public List<SubjectRef> construct() {
                return asignaturas.findItemsByCentro(((CenterRef) comboCentro.getSelectedItem()).getId());
            }

            public void finished(final List<SubjectRef> lista) {
                // With no subjects the cascade stops here; mostrarSinAsignaturas clears the lower
                // combos and informs the user.
                if (lista == null || lista.size() == 0) {
                    mostrarSinAsignaturas();
                } else {
                    // The guard keeps ComboChangeListener from starting cargarCursosTras for each
                    // added item. The chain is started once, explicitly, after the selection is
                    // made.
                    cargandoCombos = true;
                    for (SubjectRef asignatura : lista) {
                        comboAsignatura.addItem(asignatura);
                    }
                    // Selection priority: a pending subject from a search or load, then the
                    // remembered subject on the first load, otherwise the first item. The pending
                    // value is cleared once used.
                    if (asignaturaSeleccionada != null) {
                        comboAsignatura.setSelectedItem(asignaturaSeleccionada);
                        asignaturaSeleccionada = null;
                    } else if (primeraVez) {
                        ExamUtils.selectClientItem(comboAsignatura);
                    } else {
                        comboAsignatura.setSelectedIndex(SELECCION_0);
                    }
                    cargandoCombos = false;
                    cargarCursosTras();
                }
            }

        }.queue(getContentPane());
    }

    /**
     * Exit goes back one level. From ALTA or CONSULTA it returns to the filter state. From CLAVE
     * it remembers the filters and closes. From EDICION it asks whether to save first.
     */
    @Override
    public void salir() {
        switch (getEstado()) {
            case ALTA:
            case CONSULTA:
                // Leaving a question also leaves its language, so the next question starts in the
                // base language.
                traduccion = null;
                codigoIdioma = null;
                setEstado(CLAVE);
                ajustarControles();
                break;
            case CLAVE:
                guardarSeleccionFiltros();
                dispose();
                TCap.getInstance().showLogo();
                break;
            case EDICION:
                // NO is the default button, so pressing Enter discards the edits.
                final int showDialog = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION);
                if (showDialog == JOptionPane.YES_OPTION) {
                    // Saving goes through the base form's save button, so a save from here takes
                    // the same path as a normal click.
                    btnGuardar.doClick();
                } else if (showDialog == JOptionPane.NO_OPTION) {
                    // An unsaved new translation is thrown away, so redisplaying falls back to the
                    // base text.
                    if (traduccion != null && traduccion.getId() == null) {
                        traduccion = null;
                        codigoIdioma = null;
                    }
                    setEstado(CONSULTA);
                    mostrarDatos();
                    ajustarControles();
                } else {
                    setFoco();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the control to focus from the state and the selected tab. In CONSULTA on the rubric
     * tab it also refreshes the total score field.
     */
    @Override
    public void setFoco() {
        switch (getEstado()) {
            case ALTA:
            case EDICION:
                switch (pestanas.getSelectedIndex()) {
                    case TAB_PREGUNTA:
                        // comboTipo is enabled only in ALTA, so EDICION falls through. For a
                        // translation, where difficulty is disabled, focus goes to the statement
                        // editor instead.
                        if (comboTipo.isEnabled()) {
                            comboTipo.requestFocus();
                        } else {
                            if (traduccion == null) {
                                comboDificultad.requestFocus();
                            } else {
                                enfocarRespuestaActual();
                            }
                        }
                        break;
                    case TAB_IMAGENES:
                        radPregunta.requestFocus();
                        break;
                    case TAB_OBSERVACIONES:
                        texObservaciones.requestFocus();
                        break;
                    case TAB_EXAMENES:
                        tblExamenes.requestFocus();
                        break;
                    case TAB_RUBRICAS:
                        tblCriterios.requestFocus();
                        break;
                    default:
                        break;
                }
                break;
            case CLAVE:
                comboCentro.requestFocus();
                break;
            case CONSULTA:
                // Selects the first row when none is selected, so that keyboard navigation in the
                // table starts on a row.
                if (pestanas.getSelectedIndex() == TAB_EXAMENES && tblExamenes.getRowCount() != 0) {
                    tblExamenes.setSelectedRow(tblExamenes.getSelectedRow() == -1 ? 0 : tblExamenes.getSelectedRow());
                    tblExamenes.requestFocus();
                } else if (pestanas.getSelectedIndex() == TAB_RUBRICAS && tblCriterios.getRowCount() != 0) {
                    tblCriterios.setSelectedRow(tblCriterios.getSelectedRow() == -1 ? 0 : tblCriterios.getSelectedRow());
                    tblCriterios.requestFocus();
                    texPuntuacionTotal.setText(formatearPuntuacionTotal());
                } else {
                    // With nothing specific to focus, the general panel takes focus so form-wide
                    // keys still reach the key handler.
                    pnlGeneral.requestFocus();
                }
                break;
            default:
                pnlGeneral.requestFocus();
        }
    }

    /**
     * Queues a reload of one question within the current topic. Slots 0 to 2 stay null, so
     * recargarPregunta leaves the filter combos as they are.
     */
    public void prepararCargaPregunta(final Long idPregunta, final SheetLanguage idioma) {
        Object[] parametros = new Object[6];
        parametros[3] = idPreguntaSeleccionada;
        parametros[4] = idPregunta;
        parametros[5] = idioma;
        parametrosCarga = parametros;
    }

    /**
     * Guarda los parámetros con los que se cargará la pregunta en la siguiente recarga.
     */
    public void prepararCargaParametros(final Object... pregunta) {
        // The center is deselected first, so that sincronizarCombos later finds no match, selects
        // the requested center and restarts the cascade from the top.
        comboCentro.setSelectedIndex(-1);
        parametrosCarga = pregunta;
    }

    /**
     * Copies the form into pregunta, stores it with saveOrReplace and returns a freshly loaded
     * copy with its details. It runs inside guardar's worker. Translations are not handled here;
     * guardarTraduccion writes them.
     */
    protected Pregunta construirPregunta() throws Exception {
        pregunta.setType((TipoPregunta) comboTipo.getSelectedItem());
        // The combo shows difficulty 1 to 10 while the entity stores 0 to 9, and mostrarDatos adds
        // the 1 back. Example: combo value 5 is stored as 4.
        pregunta.setDifficulty((Integer) comboDificultad.getSelectedItem() - 1);
        pregunta.setBasica(chkBasica.isSelected());
        pregunta.setShuffle(chkBarajarRespuestas.isSelected());
        // Tags are synced by difference. Entity tags missing from the parsed text are collected
        // first and removed afterwards, so the collection is not changed while it is being
        // iterated. Then every parsed tag is added.
        final Set<Tag> set = Tag.parseTags(texEtiquetas.getText());
        final List<Tag> lista = new ArrayList<>();
        pregunta.getEtiquetas().forEach(etiqueta -> {
            if (!set.contains(etiqueta)) {
                lista.add(etiqueta);
            }
        });
        lista.forEach(etiqueta -> pregunta.removeEtiqueta(etiqueta));
        set.forEach(etiqueta -> pregunta.addEtiqueta(etiqueta));
        // Only the editor that matches the LaTeX toggle is read. The hidden editor of the pair may
        // still hold older text.
        if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
            pregunta.setStatement(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest.getText());
            pregunta.setLatex(btnLatexPreguntaTest.isSelected());
            guardarRespuestasTest();
        } else {
            pregunta.setStatement(btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo.getText() : htmlPreguntaDesarrollo.getText());
            pregunta.setLatex(btnLatexPreguntaDesarrollo.isSelected());
            guardarRespuestaDesarrollo();
            guardarCriterios();
        }
        // With no icon the image is detached. An icon with a description counts as newly loaded
        // and is attached as a new QuestionImage. An icon without a description leaves the current
        // image untouched.
        if (imagenPregunta.getImageIcon() == null) {
            pregunta.detachImagen(null);
        } else if (imagenPregunta.getImageIcon().getDescription() != null) {
            final QuestionImage imagen = new QuestionImage(imagenPregunta.getImageIcon(), imagenPregunta.getOriginal());
            imagen.setPregunta(pregunta);
            pregunta.attachImagen(imagen);
        }
        // Topics are linked last, after the content, so getOrden and countByTema see the
        // question's current topic list.
        guardarTemas();
        pregunta.setObservations(texObservaciones.getText());
        // The saved instance is loaded again with its details, so ids and collections match what
        // was stored.
        final Pregunta guardada = preguntas.saveOrReplace(pregunta);
        return preguntas.findWithDetailsById(guardada.getId()).orElse(null);
    }

    /**
     * Central enable and disable pass, run after every state change. Most content controls are
     * editable only in EDICION or ALTA. Those tied to the base question (filters, topics, tags,
     * difficulty, shuffle, observations, LaTeX toggles) also need traduccion to be null, so while
     * a translation is shown only texts and images can change.
     */
    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        boolean esClave = getEstado() == CLAVE;
        boolean esConsulta = getEstado() == CONSULTA;
        boolean esEdicion = getEstado() == EDICION;
        boolean esAlta = getEstado() == ALTA;
        MiscComponent.setFocusEnter(esClave ? getContentPane() : pestanas, esClave || esEdicion || esAlta);
        // Language buttons are enabled only while viewing, so the language cannot be switched in
        // the middle of an edit.
        btnIdiomaEs.setEnabled(ExamConfig.getInstance().getBaseLanguage() != null && esConsulta);
        btnIdiomaCa.setEnabled(ExamConfig.getInstance().getBaseLanguage() != null && esConsulta);
        btnIdiomaEn.setEnabled(ExamConfig.getInstance().getBaseLanguage() != null && esConsulta);
        btnIdiomaFr.setEnabled(ExamConfig.getInstance().getBaseLanguage() != null && esConsulta);
        btnIdiomaGl.setEnabled(ExamConfig.getInstance().getBaseLanguage() != null && esConsulta);
        btnIdiomaIt.setEnabled(ExamConfig.getInstance().getBaseLanguage() != null && esConsulta);
        // The filter combos stay usable in ALTA and EDICION because ticking topics for the
        // question needs a course selected.
        comboCentro.setEnabled(traduccion == null && (esClave || esEdicion || esAlta));
        comboAsignatura.setEnabled(traduccion == null && (esClave || esEdicion || esAlta));
        comboCurso.setEnabled(traduccion == null && (esClave || esEdicion || esAlta));
        tblTemas.setEnabled(traduccion == null && (esClave || esEdicion || esAlta));
        temas.setEnabled(traduccion == null && (esClave || esEdicion || esAlta));
        comboTipo.setEnabled(esAlta);
        comboDificultad.setEnabled(traduccion == null && (esEdicion || esAlta));
        texEtiquetas.setEnabled(traduccion == null && (esEdicion || esAlta));
        chkBasica.setEnabled(esEdicion || esAlta);
        chkBarajarRespuestas.setEnabled(traduccion == null && (esEdicion || esAlta));
        // With a translation shown, only answer slots that already have text can be edited, so a
        // translation cannot add answers the base question lacks.
        texRespuesta1.setEnabled((traduccion == null || !estaVacio(texRespuesta1)) && (esEdicion || esAlta));
        texRespuesta2.setEnabled((traduccion == null || !estaVacio(texRespuesta2)) && (esEdicion || esAlta));
        texRespuesta3.setEnabled((traduccion == null || !estaVacio(texRespuesta3)) && (esEdicion || esAlta));
        texRespuesta4.setEnabled((traduccion == null || !estaVacio(texRespuesta4)) && (esEdicion || esAlta));
        texRespuesta5.setEnabled((traduccion == null || !estaVacio(texRespuesta5)) && (esEdicion || esAlta));
        // Resets each answer background for its new enabled state. This also removes any duplicate
        // highlight set by marcarRespuestasRepetidas.
        List.of(textosRespuesta).forEach(pane -> actualizarFondo(pane));
        texObservaciones.setEnabled(traduccion == null && (esEdicion || esAlta));
        radPregunta.setEnabled(esConsulta || esEdicion || esAlta);
        radPregunta.setSelected(esConsulta || esEdicion || esAlta);
        imagenPregunta.setEnabled(esEdicion || esAlta);
        for (int i = 0; i < chkRespuestas.length; i++) {
            // Moves each answer caret to the start, so long answers show their first line.
            posicionarCursor(textosRespuesta[i], true);
            // In CONSULTA a checkbox stays enabled only when it carries the tick icon set by
            // mostrarRespuestasTest for the correct answer.
            chkRespuestas[i].setEnabled(traduccion == null && (esEdicion || esAlta || chkRespuestas[i].getIcon() != null));
            // && binds tighter than ||. The extended-text button is enabled when viewing a
            // non-empty answer, or when editing an answer that the translation rule lets the user
            // change.
            botonesExtendida[i].setEnabled(esConsulta && !estaVacio(textosRespuesta[i]) || (traduccion == null || !estaVacio(textosRespuesta[i])) && (esEdicion || esAlta));
            radRespuestas[i].setEnabled(esConsulta && !estaVacio(textosRespuesta[i]) || esEdicion || esAlta);
            imagenesRespuesta[i].setEnabled(esEdicion || esAlta);
            botonesLatexRespuesta[i].setEnabled(traduccion == null && (esEdicion || esAlta));
        }
        // For open-ended questions slot 0 holds the model answer image, so its radio stays usable
        // even though the test answer pane is empty.
        if (comboTipo.getSelectedItem() == TipoPregunta.DESARROLLO) {
            radRespuestas[0].setEnabled(esConsulta || esEdicion || esAlta);
        }
        tblCriterios.setEnabled(esConsulta || esEdicion || esAlta);
        btnBuscarEtiquetas.setEnabled(traduccion == null && (esEdicion || esAlta));
        // Image buttons stay enabled in CONSULTA so the image popup can be opened while viewing.
        btnImagenPregunta.setEnabled(esConsulta || esEdicion || esAlta);
        btnImagenRespuesta1.setEnabled(esConsulta || esEdicion || esAlta);
        btnImagenRespuesta2.setEnabled(esConsulta || esEdicion || esAlta);
        btnImagenRespuesta3.setEnabled(esConsulta || esEdicion || esAlta);
        btnImagenRespuesta4.setEnabled(esConsulta || esEdicion || esAlta);
        btnImagenRespuesta5.setEnabled(esConsulta || esEdicion || esAlta);
        btnLatexPreguntaTest.setEnabled(traduccion == null && (esEdicion || esAlta));
        btnLatexPreguntaDesarrollo.setEnabled(traduccion == null && (esEdicion || esAlta));
        btnLatexRespuestaDesarrollo.setEnabled(traduccion == null && (esEdicion || esAlta));
        btnInsertarCriterio.setEnabled(esEdicion || esAlta);
        btnBorrarCriterio.setEnabled(esEdicion || esAlta);
        btnSubir.setEnabled(esEdicion || esAlta);
        btnBajar.setEnabled(esEdicion || esAlta);
        // Delete and refresh keep the base form's decision but are turned off while an unsaved
        // translation is shown.
        btnBorrar.setEnabled((traduccion == null || traduccion.getId() != null) && btnBorrar.isEnabled());
        btnRefrescar.setEnabled((traduccion == null || traduccion.getId() != null) && btnRefrescar.isEnabled());
        // New needs a course chosen in CLAVE, or a question on screen, and is never offered while
        // a translation is shown.
        btnNuevo.setEnabled(traduccion == null && ((esClave && comboCurso.getSelectedItem() != null) || esConsulta));
        btnTraducir.setEnabled(traduccion == null && esConsulta);
        btnImportar.setEnabled(esClave || esConsulta);
        btnExportar.setEnabled(esClave || esConsulta);
        // Whole-bank actions are offered only in CLAVE, where no single question is loaded.
        btnHistorialPreguntas.setEnabled(esClave);
        btnPreguntasPruebas.setEnabled(esClave);
        btnBorrarPreguntas.setEnabled(esClave);
        btnBorrarEtiquetas.setEnabled(esClave);
        actualizarBotonesVer();
        actualizarAreasTexto();
        actualizarNavegacion();
        // In CLAVE the question tab is forced. In CONSULTA pagination and image tooltips are
        // refreshed before focusing.
        if (esClave) {
            pestanas.setSelectedIndex(TAB_PREGUNTA);
            setFoco();
        } else if (esConsulta) {
            actualizarPaginacion();
            actualizarTooltipsImagenes();
            setFoco();
        } else {
            setFoco();
        }
    }

    /**
     * Focuses the statement editor of the current type, either the LaTeX area or the HTML editor
     * depending on its toggle.
     */
    protected void enfocarRespuestaActual() {
        Object marcador = null;
        java.awt.Component component;
        if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
            component = btnLatexPreguntaTest.isSelected() ? texPreguntaTest : htmlPreguntaTest;
        } else {
            component = btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo : htmlPreguntaDesarrollo;
        }
        component.requestFocus();
    }

    /**
     * Enables navigation from posicionActual and totalPreguntas. First and Previous are off at
     * position 1, Next and Last at the final position. Example: at position 3 of 3, First and
     * Previous are enabled, Next and Last are not.
     */
    protected void actualizarNavegacion() {
        boolean esConsulta = getEstado() == CONSULTA;
        boolean esEdicion = getEstado() == EDICION;
        boolean esAlta = getEstado() == ALTA;
        btnPrimero.setEnabled(esConsulta && posicionActual != SELECCION_1);
        btnAnterior.setEnabled(esConsulta && btnPrimero.isEnabled());
        btnUltimo.setEnabled(esConsulta && posicionActual != totalPreguntas);
        btnSiguiente.setEnabled(esConsulta && btnUltimo.isEnabled());
        btnEditar.setEnabled(esConsulta);
        btnBorrar.setEnabled(esConsulta || esEdicion);
        btnPrevisualizar.setEnabled(esConsulta || esEdicion || esAlta);
        btnHistorial.setEnabled(esConsulta);
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Enters BAJA while the confirmation shows. On YES it deletes either the question with its
     * dependents or only the shown translation, then moves to a neighbour through buscarAnterior.
     * On NO it restores the previous state.
     */
    protected void borrar() {
        final AbstractAplDialog.Estado estado = getEstado();
        setEstado(BAJA);
        ajustarControles();
        if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
            cargandoDatos(Misc.getBundle("Preguntas.borrando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {

                public Boolean construct() {
                    // The counts are decreased before the delete query, so the pagination shown by
                    // buscarAnterior already reflects the removal.
                    totalPreguntas--;
                    // Refreshes the navigation topic from the checkbox list. It becomes null
                    // unless exactly one topic is ticked.
                    idPreguntaSeleccionada = getIdPregunta();
                    if (traduccion == null) {
                        preguntas.deleteCascade(pregunta.getId());
                    } else {
                        totalTraducciones--;
                        preguntasIdioma.deleteById(traduccion.getId());
                    }
                    return true;
                }

                public void finished(final Boolean data) {
                    // The state goes back to CONSULTA before the neighbour is looked up, so its
                    // navigation checks apply.
                    setEstado(CONSULTA);
                    if (data != null) {
                        buscarAnterior();
                    }
                    ajustarControles();
                }

            }.queue(getContentPane());
        } else {
            setEstado(estado);
            ajustarControles();
        }
    }

    /**
     * Opens the search dialog with the current filters. A chosen result is loaded in its own
     * language, its filters are kept for sincronizarCombos, and its topic becomes the navigation
     * topic.
     */
    protected void buscar() {
        final QuestionSearch filtros = (QuestionSearch) TCap.resolveBean("buscarPreguntas", QuestionSearch.class, TCap.getInstance(), comboCentro.getSelectedItem(), comboAsignatura.getSelectedItem(),
                comboCurso.getSelectedItem(), idPreguntaSeleccionada);
        final QuestionDto dto = filtros.getSelectedQuestion();
        if (dto == null) {
            setFoco();
        } else {
            // The result's language maps to null when it is the base language or languages are
            // off. Otherwise its code triggers a translation lookup.
            codigoIdioma = ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO || ExamConfig.getInstance().getBaseLanguage().getCode().equals(dto.getLanguage()) ? null : dto.getLanguage();
            centroSeleccionado = filtros.getCentroSeleccionado();
            asignaturaSeleccionada = filtros.getAsignaturaSeleccionada();
            cursoSeleccionado = filtros.getCursoSeleccionado();
            idPreguntaSeleccionada = dto.getTopicId();
            // Only the id is needed; cargarPreguntaPorCodigo loads the full entity.
            cargarPreguntaPorCodigo(Pregunta.builder().setId(dto.getId()).build());
        }
    }

    /**
     * Loads the neighbour returned by findNextInTema for the current question and lowers
     * posicionActual by one. When there is none, it falls back to buscarPrimero.
     */
    protected void buscarAnterior() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoAnterior"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {

            public Boolean construct() {
                pregunta = preguntas.findNextInTema(idPreguntaSeleccionada, pregunta).orElse(null);
                if (pregunta != null) {
                    // The translation is looked up only when a neighbour exists and a language
                    // other than the base one is active.
                    traduccion = (codigoIdioma == null ? null : preguntasIdioma.findByPreguntaAndIdioma(pregunta.getId(), codigoIdioma).orElse(null));
                }
                return true;
            }

            public void finished(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else {
                    // A question without a translation in the active language is handled here.
                    // When confirmarCambioIdioma returns false, nothing is shown and the screen is
                    // left as it was.
                    if (!confirmarCambioIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        buscarPrimero();
                    } else {
                        mostrarDatos();
                        posicionActual--;
                        ajustarControles();
                    }
                }
            }

        }.queue(getContentPane());
    }

    protected void buscarCodigo() {
    }

    /**
     * Loads a question by id with its details, its position and topic count, and its translation
     * into codigoIdioma. Language switches and search results use it. confirmarCambioIdioma can
     * still stop the display when the translation is missing.
     */
    protected void cargarPreguntaPorCodigo(final Pregunta preguntaBuscada) {
        cargandoDatos(Misc.getBundle("Preguntas.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {

            public Boolean construct() {
                pregunta = preguntas.findWithDetailsById(preguntaBuscada.getId()).orElse(null);
                posicionActual = pregunta.getOrden(idPreguntaSeleccionada);
                totalPreguntas = preguntas.countByTema(idPreguntaSeleccionada);
                traduccion = (codigoIdioma == null ? null : preguntasIdioma.findByPreguntaAndIdioma(pregunta.getId(), codigoIdioma).orElse(null));
                if (traduccion != null) {
                    totalTraducciones = preguntasIdioma.countByTopicAndIdioma(idPreguntaSeleccionada, codigoIdioma);
                }
                // Filters are synchronised only when a search supplied them.
                if (centroSeleccionado != null) {
                    sincronizarCombos();
                }
                return true;
            }

            public void finished(final Boolean data) {
                // Runs before the data is shown, so a refused language switch leaves the previous
                // question on screen.
                if (!confirmarCambioIdioma(false)) {
                    return;
                }
                if (pregunta != null) {
                    setEstado(CONSULTA);
                    mostrarDatos();
                }
                ajustarControles();
            }

        }.queue(getContentPane());
    }

    /**
     * Loads the first question of the topic and sets position 1. When the topic has none, it
     * returns to CLAVE and warns, naming the last ticked topic.
     */
    protected void buscarPrimero() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoPrimera"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {

            public Boolean construct() {
                pregunta = preguntas.findByTema(idPreguntaSeleccionada).orElse(null);
                totalPreguntas = preguntas.countByTema(idPreguntaSeleccionada);
                // The null checks guard against an empty topic before the translation lookup.
                traduccion = (codigoIdioma == null || pregunta == null ? null : preguntasIdioma.findByPreguntaAndIdioma(pregunta.getId(), codigoIdioma).orElse(null));
                if (traduccion != null) {
                    totalTraducciones = preguntasIdioma.countByTopicAndIdioma(idPreguntaSeleccionada, codigoIdioma);
                }
                return true;
            }

            public void finished(final Boolean data) {
                if (data != null) {
                    if (!confirmarCambioIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        setEstado(CLAVE);
                        // The warning uses the last selected checkbox index, which
                        // TemaMouseListener keeps in step with the topic being navigated.
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noExisten", (String) temas.getItem(temas.getLastSelectedIndex())), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                        posicionActual = 1;
                    }
                }
                ajustarControles();
                // First and Previous are turned off again after ajustarControles, since the
                // question shown is known to be the first.
                if (getEstado() == CONSULTA) {
                    btnPrimero.setEnabled(false);
                    btnAnterior.setEnabled(false);
                }
            }

        }.queue(getContentPane());
    }

    /**
     * Loads the neighbour returned by findPreviousInTema and raises posicionActual by one. When
     * there is none, it falls back to buscarUltimo.
     */
    protected void buscarSiguiente() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoSiguiente"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {

            public Boolean construct() {
                pregunta = preguntas.findPreviousInTema(idPreguntaSeleccionada, pregunta).orElse(null);
                if (pregunta != null) {
                    traduccion = (codigoIdioma == null ? null : preguntasIdioma.findByPreguntaAndIdioma(pregunta.getId(), codigoIdioma).orElse(null));
                }
                return true;
            }

            public void finished(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else {
                    if (!confirmarCambioIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        buscarUltimo();
                    } else {
                        mostrarDatos();
                        posicionActual++;
                        ajustarControles();
                    }
                }
            }

        }.queue(getContentPane());
    }

    /**
     * Loads the last question of the topic and sets the position to the topic count. When there is
     * none, it warns the same way buscarPrimero does.
     */
    protected void buscarUltimo() {
        cargandoDatos(Misc.getBundle("Preguntas.cargandoUltima"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {

            public Boolean construct() {
                pregunta = preguntas.findLastByTema(idPreguntaSeleccionada).orElse(null);
                totalPreguntas = preguntas.countByTema(idPreguntaSeleccionada);
                traduccion = (codigoIdioma == null || pregunta == null ? null : preguntasIdioma.findByPreguntaAndIdioma(pregunta.getId(), codigoIdioma).orElse(null));
                if (traduccion != null) {
                    totalTraducciones = preguntasIdioma.countByTopicAndIdioma(idPreguntaSeleccionada, codigoIdioma);
                }
                return true;
            }

            public void finished(final Boolean data) {
                if (data != null) {
                    if (!confirmarCambioIdioma(true)) {
                        return;
                    }
                    if (pregunta == null) {
                        setEstado(CLAVE);
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noExisten", (String) temas.getItem(temas.getLastSelectedIndex())), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                        posicionActual = totalPreguntas;
                    }
                }
                ajustarControles();
                // Next and Last are turned off again after ajustarControles, since the question
                // shown is known to be the last.
                if (getEstado() == CONSULTA) {
                    btnSiguiente.setEnabled(false);
                    btnUltimo.setEnabled(false);
                }
            }

        }.queue(getContentPane());
    }

    /**
     * Validation before saving, stopping at the first failure. A topic row is required. The active
     * statement editor must be non-empty and at most 5000 characters. Test answers then go through
     * validarRespuestas, and changed LaTeX texts through validarTextosModificados. On failure the
     * question tab is selected and the offending field focused.
     */
    protected boolean comprobar() {
        // Topics are checked through tblTemas, which guardarTemas reads, not through the ticked
        // checkboxes.
        if (tblTemas.getRowCount() == 0) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.seleccionarTema"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            comboCentro.requestFocus();
            return false;
        }
        // Which editor is validated follows the LaTeX toggle, matching what construirPregunta will
        // read.
        if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
            if (btnLatexPreguntaTest.isSelected()) {
                if (texPreguntaTest.isEmpty()) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texPreguntaTest.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    texPreguntaTest.requestFocus();
                    return false;
                } else if (texPreguntaTest.getText().length() > 5000) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.longitudMaxima", texPreguntaTest.getToolTipText(), String.valueOf(5000)), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    texPreguntaTest.requestFocus();
                    return false;
                }
            } else {
                if (htmlPreguntaTest.isEmpty()) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", htmlPreguntaTest.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    htmlPreguntaTest.requestFocus();
                    return false;
                } else if (htmlPreguntaTest.getText().length() > 5000) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.longitudMaxima", htmlPreguntaTest.getToolTipText(), String.valueOf(5000)), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    htmlPreguntaTest.requestFocus();
                    return false;
                }
            }
            // && short-circuits, so the formula width prompts appear only once the answers are
            // valid.
            return validarRespuestas() && validarTextosModificados();
        } else {
            if (btnLatexPreguntaDesarrollo.isSelected()) {
                if (texPreguntaDesarrollo.isEmpty()) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texPreguntaDesarrollo.getToolTipText()), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
                    texPreguntaDesarrollo.requestFocus();
                    return false;
                } else if (texPreguntaDesarrollo.getText().length() > 5000) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.longitudMaxima", texPreguntaDesarrollo.getToolTipText(), String.valueOf(5000)), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    texPreguntaDesarrollo.requestFocus();
                    return false;
                }
            } else {
                if (htmlPreguntaDesarrollo.isEmpty()) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", htmlPreguntaDesarrollo.getToolTipText()), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
                    htmlPreguntaDesarrollo.requestFocus();
                    return false;
                } else if (htmlPreguntaDesarrollo.getText().length() > 5000) {
                    pestanas.setSelectedIndex(TAB_PREGUNTA);
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.longitudMaxima", htmlPreguntaDesarrollo.getToolTipText(), String.valueOf(5000)), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
                    htmlPreguntaDesarrollo.requestFocus();
                    return false;
                }
            }
            // The model answer is optional; only its length is limited.
            if (!texRespuestaDesarrollo.isEmpty() && texRespuestaDesarrollo.getText().length() > 5000) {
                pestanas.setSelectedIndex(TAB_PREGUNTA);
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.longitudMaxima", texRespuestaDesarrollo.getToolTipText(), String.valueOf(5000)), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
                texRespuestaDesarrollo.requestFocus();
                return false;
            } else if (!htmlRespuestaDesarrollo.isEmpty() && htmlRespuestaDesarrollo.getText().length() > 5000) {
                pestanas.setSelectedIndex(TAB_PREGUNTA);
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.longitudMaxima", htmlRespuestaDesarrollo.getToolTipText(), String.valueOf(5000)), Misc.getBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
                htmlRespuestaDesarrollo.requestFocus();
                return false;
            }
        }
        return validarTextosModificados();
    }

    protected void crear() {
    }

    /**
     * Supplies the form-wide key handler defined below.
     */
    @Override
    protected FormKeyHandler createKeyHandler() {
        return new FormKeyListener();
    }

    /**
     * Enters EDICION and loads the question again, so editing starts from the stored data rather
     * than from what was displayed.
     */
    protected void editar() {
        setEstado(EDICION);
        cargandoDatos(Misc.getBundle("Preguntas.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {

            public Boolean construct() {
                pregunta = preguntas.findWithDetailsById(pregunta.getId()).orElse(null);
                return true;
            }

            public void finished(final Boolean data) {
                if (data != null) {
                    // If the question disappeared in the meantime the form goes back to CLAVE.
                    if (pregunta == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                }
                ajustarControles();
            }

        }.execute(getContentPane());
    }

    protected Pregunta getPregunta() {
        return pregunta;
    }

    /**
     * Validates, then in a worker saves either the base question or the translation. For a new
     * question or a translation, position and counts are recomputed from its first topic. On
     * failure pregunta is reloaded from the database to drop half-applied changes, and the
     * exception is thrown again.
     */
    protected void guardar() {
        if (comprobar()) {
            cargandoDatos(Misc.getBundle("Preguntas.guardando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".guardar") {

                Topic tema = null;

                public Boolean construct() throws Exception {
                    try {
                        // Taken before saving, because the save gives a new question its id.
                        final boolean esNueva = pregunta.getId() == null;
                        if (codigoIdioma == null) {
                            pregunta = construirPregunta();
                        } else {
                            traduccion = guardarTraduccion();
                        }
                        if (esNueva || codigoIdioma != null) {
                            // get(0) needs at least one topic; comprobar enforces this through
                            // tblTemas.
                            tema = pregunta.getTemaList().get(0);
                            if (tema != null) {
                                posicionActual = pregunta.getOrden(tema.getId());
                                totalPreguntas = preguntas.countByTema(tema.getId());
                                // The translation count is refreshed only when a translation was
                                // saved.
                                if (traduccion != null) {
                                    totalTraducciones = preguntasIdioma.countByTopicAndIdioma(tema.getId(), codigoIdioma);
                                }
                            }
                        }
                    } catch (final Exception ex) {
                        try {
                            // A failure while reloading is only logged, so the exception reported
                            // to the user is the one from the save.
                            pregunta = preguntas.findWithDetailsById(pregunta.getId()).orElse(null);
                        } catch (final Exception ex2) {
                            AplLogger.LOG.error(ex2.getLocalizedMessage(), ex2);
                        }
                        throw ex;
                    }
                    return true;
                }

                public void finished(final Boolean data) {
                    if (data != null) {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                    ajustarControles();
                }

            }.execute(getContentPane());
        }
    }

    /**
     * Clears the form but keeps the three filter combos. Their selections are read before the base
     * clear and restored with cargandoCombos set, so no reload cascade starts.
     */
    @Override
    protected void limpiarForm() {
        final CenterRef selectedItem = (CenterRef) comboCentro.getSelectedItem();
        final SubjectRef selectedItem2 = (SubjectRef) comboAsignatura.getSelectedItem();
        final CourseOption selectedItem3 = (CourseOption) comboCurso.getSelectedItem();
        super.limpiarForm();
        // Answer panes, images and language icons are not handled by the base clear and are reset
        // here.
        limpiarRespuestas();
        restaurarIconos();
        modeloTemas.removeAll();
        modeloExamenes.removeAll();
        modeloCriterios.removeAll();
        idPreguntaSeleccionada = null;
        pregunta = null;
        posicionActual = 0;
        totalPreguntas = 0;
        cursoSeleccionado = null;
        lblEstado.setText(null);
        cargandoCombos = true;
        comboCentro.setSelectedItem(selectedItem);
        comboAsignatura.setSelectedItem(selectedItem2);
        comboCurso.setSelectedItem(selectedItem3);
        cargandoCombos = false;
    }

    protected void listado() {
    }

    /**
     * Copies pregunta into the widgets, using the translation where it has content, and shows the
     * matching editor cards. For TEST the statement, answers and image can come from the
     * translation; open-ended questions show the base statement and model answer.
     */
    protected void mostrarDatos() {
        // Setting the type first fires TipoItemListener, which switches the layout and the rubric
        // tab before the texts are filled in.
        comboTipo.setSelectedItem(pregunta.getType());
        mostrarIdioma();
        // The stored 0 to 9 difficulty is shown as 1 to 10.
        comboDificultad.setSelectedItem(pregunta.getDifficulty() + 1);
        chkBasica.setSelected(pregunta.isBasic());
        chkBarajarRespuestas.setSelected(pregunta.isShuffle());
        texEtiquetas.setText(Tag.joinTags(pregunta.getEtiquetas()));
        if (pregunta.getType() == TipoPregunta.TEST) {
            if (pregunta.isLatex()) {
                // html2text converts the stored text to plain text for the LaTeX area; the HTML
                // editor receives the text as stored.
                texPreguntaTest.setText(traduccion == null ? Misc.html2text(pregunta.getStatement()) : Misc.html2text(traduccion.getCuestion()));
            } else {
                htmlPreguntaTest.setText(traduccion == null ? pregunta.getStatement() : traduccion.getCuestion());
            }
            btnLatexPreguntaTest.setSelected(pregunta.isLatex());
            actualizarLatexToolTip(btnLatexPreguntaTest);
            mostrarRespuestasTest();
            ((CardLayout) pnlTest.getLayout()).show(pnlTest, pregunta.isLatex() ? CARD_TEST_AREA : CARD_TEST_HTML);
        } else {
            if (pregunta.isLatex()) {
                texPreguntaDesarrollo.setText(Misc.html2text(pregunta.getStatement()));
            } else {
                htmlPreguntaDesarrollo.setText(pregunta.getStatement());
            }
            btnLatexPreguntaDesarrollo.setSelected(pregunta.isLatex());
            actualizarLatexToolTip(btnLatexPreguntaDesarrollo);
            mostrarRespuestaDesarrollo();
            mostrarCriterios();
            ((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo, pregunta.isLatex() ? CARD_DESARROLLO_AREA : CARD_DESARROLLO_HTML);
        }
        // Image priority: the translated test image, then the base image, otherwise the
        // placeholder.
        if (pregunta.getImagen() == null && (traduccion == null || traduccion.getImagen() == null)) {
            imagenPregunta.setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
        } else if (pregunta.getType() == TipoPregunta.TEST && traduccion != null && traduccion.getImagen() != null) {
            imagenPregunta.setImageIcon(traduccion.getImagen().getImagenIcon(), traduccion.getImagen().getOriginalIcon());
        } else {
            imagenPregunta.setImageIcon(pregunta.getImagen().getImagenIcon(), pregunta.getImagen().getOriginalIcon());
        }
        mostrarTemas();
        mostrarExamenes();
        texObservaciones.setText(pregunta.getObservations());
    }

    /**
     * Clears the form, enters ALTA and sets defaults: TEST type, difficulty 5 and shuffled
     * answers. The new Pregunta takes the base language code, or null when languages are off.
     */
    protected void nuevo() {
        //si está seleccionado solo un tema se mantiene seleccionado tras dar de alta
        final String temaSeleccionado = temas.getSelectedCheckboxsCount() == 1 ? (String) temas.getItem(temas.getLastSelectedIndex()) : null;
        limpiarForm();
        setEstado(ALTA);
        ajustarControles();
        comboTipo.setSelectedItem(TipoPregunta.TEST);
        comboDificultad.setSelectedItem(5);
        chkBarajarRespuestas.setSelected(true);
        ((CardLayout) pnlTest.getLayout()).show(pnlTest, btnLatexPreguntaTest.isSelected() ? CARD_TEST_AREA : CARD_TEST_HTML);
        ((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo, btnLatexPreguntaDesarrollo.isSelected() ? CARD_DESARROLLO_AREA : CARD_DESARROLLO_HTML);
        ((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta, btnLatexRespuestaDesarrollo.isSelected() ? CARD_RESPUESTA_AREA : CARD_RESPUESTA_HTML);
        pregunta = new Pregunta();
        pregunta.setLanguage(ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO ? null : ExamConfig.getInstance().getBaseLanguage().getCode());
        mostrarIdioma();
        pestanas.setSelectedIndex(TAB_PREGUNTA);
        if (temaSeleccionado != null) {
            temas.setSelectedCheckboxValue(temaSeleccionado);
            // The listener is called directly to add the kept topic to tblTemas; mouseClicked
            // never reads its event argument.
            listenerTemas.mouseClicked(null);
            if (comboTipo.isEnabled()) {
                comboTipo.requestFocus();
            } else {
                comboDificultad.requestFocus();
            }
        }
    }

    /**
     * Reloads pregunta from the database and shows it again, dropping any change not yet saved.
     */
    protected void refrescar() {
        cargandoDatos(Misc.getBundle("Preguntas.refrescando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {

            public Boolean construct() {
                pregunta = preguntas.findWithDetailsById(pregunta.getId()).orElse(null);
                return true;
            }

            public void finished(final Boolean data) {
                if (data != null && pregunta != null) {
                    mostrarDatos();
                }
                ajustarControles();
            }

        }.execute(getContentPane());
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * Writes the rubric rows into pregunta. Rows with an empty description are skipped, and the
     * order is renumbered from 1 over the rows kept. Example: rows "A", "" and "B" become criteria
     * with order 1 and 2. Stored criteria are reused from hidden column 3; other rows are built as
     * new criteria.
     */
    private void guardarCriterios() {
        // Commits a cell still being edited so its value is read below.
        if (tblCriterios.isEditing()) {
            tblCriterios.editingStopped(null);
        }
        // Nothing to do when the question has no criteria and the table is empty.
        if (pregunta.getCriterios() == null && tblCriterios.getRowCount() == 0) {
            return;
        }
        int orden = 1;
        for (int i = 0; i < tblCriterios.getRowCount(); i++) {
            String texto = getDescripcionCriterio(i);
            if (texto != null && !texto.isEmpty()) {
                Criterion criterio = getCriterio(i);
                // A row without a stored Criterion gets a new one linked to pregunta.
                if (criterio == null) {
                    criterio = Criterion.builder().setOrder(orden++).setQuestion(pregunta).build();
                } else {
                    criterio.setOrder(orden++);
                }
                criterio.setDescription(texto);
                criterio.setScore(getPuntuacion(i));
                pregunta.addCriterio(criterio);
            }
        }
    }

    /**
     * Fills traduccion from the test statement editors and the question image, merges the
     * translated answers and saves it, returning the stored translation.
     */
    private PreguntaIdioma guardarTraduccion() throws Exception {
        traduccion.setPregunta(pregunta);
        traduccion.setIdioma(codigoIdioma);
        traduccion.setCuestion(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest.getText());
        // Same rule as the base question: no icon clears the image, an icon with a description
        // replaces it, and any other icon leaves it as is.
        if (imagenPregunta.getImageIcon() == null) {
            traduccion.setImagen((QuestionLanguageImage) null);
        } else if (imagenPregunta.getImageIcon().getDescription() != null) {
            traduccion.setImagen(new QuestionLanguageImage(imagenPregunta.getImageIcon(), imagenPregunta.getOriginal()));
        }
        guardarRespuestasTraducidas();
        return preguntasIdioma.savePreguntaIdioma(traduccion);
    }

    /**
     * Reúne las respuestas traducidas que tienen texto o imagen y las asigna a la traducción.
     */
    private void guardarRespuestasTraducidas() {
        // The loop covers only as many slots as the base question has answers. Each slot's Answer2
        // is read from its pane's client property "".
        final Set<AnswerTranslation> set = new HashSet<>();
        for (int i = 0; i < pregunta.getRespuestas().size(); i++) {
            final Answer2 respuesta = (Answer2) textosRespuesta[i].getClientProperty("");
            // Answers with neither text nor image are left out of the merged set.
            if (!respuesta.getText().isEmpty() || imagenesRespuesta[i].getImageIcon() != null) {
                AnswerTranslation traduccionRespuesta = buscarTraduccion(respuesta);
                if (traduccionRespuesta == null) {
                    // A new translated answer copies correctness, LaTeX flag and order from the
                    // base answer; buscarTraduccion later matches on that order. An answer with
                    // only an image stores the marker #onlyImage as its text.
                    traduccionRespuesta = AnswerTranslation.builder().setQuestionTranslation(traduccion).setCorrect(respuesta.isCorrect()).setLatex(respuesta.isLatex()).setOrder(respuesta.getOrder()).setText(estaVacio(textosRespuesta[i]) ? "#onlyImage" : editorHtmlAuxiliar.removeInvalidTags(textosRespuesta[i].getText())).build();
                } else {
                    traduccionRespuesta.setText(estaVacio(textosRespuesta[i]) ? "#onlyImage" : editorHtmlAuxiliar.removeInvalidTags(textosRespuesta[i].getText()));
                }
                // A description marks a newly loaded image. With no icon the image is cleared;
                // otherwise the existing image stays.
                if (imagenesRespuesta[i].getDescription() != null) {
                    traduccionRespuesta.setImage(new ResponseImageLocale(imagenesRespuesta[i].getImageIcon(), imagenesRespuesta[i].getOriginal()));
                } else if (imagenesRespuesta[i].getImageIcon() == null) {
                    traduccionRespuesta.setImage(null);
                }
                set.add(traduccionRespuesta);
            }
        }
        // mergeRespuestas receives only the answers kept above.
        traduccion.mergeRespuestas(set);
    }

    /**
     * Syncs the five slots into the question's answers. An empty slot (no text and no image)
     * removes its existing answer while editing. Other slots update or build an Answer2 whose
     * order equals the 0-based slot index, with cleaned HTML as text and the checkbox as the
     * correct flag. Example: the third slot gets order 2.
     */
    private void guardarRespuestasTest() {
        Object marcador = null;
        for (int i = 0; i < textosRespuesta.length; i++) {
            final Answer2 respuesta = (Answer2) textosRespuesta[i].getClientProperty("");
            // In ALTA an empty slot has no stored answer to remove.
            if (estaVacio(textosRespuesta[i]) && imagenesRespuesta[i].getImageIcon() == null) {
                if (getEstado() == EDICION && respuesta != null) {
                    pregunta.removeRespuesta(respuesta);
                }
            } else {
                final Answer2 respuesta2;
                if (respuesta == null) {
                    // An image-only answer stores #onlyImage, which getTextoRespuesta turns back
                    // into a blank pane or a label.
                    respuesta2 = Answer2.builder().setOrder(i).setText(estaVacio(textosRespuesta[i]) ? "#onlyImage" : editorHtmlAuxiliar.removeInvalidTags(textosRespuesta[i].getText())).setCorrect(chkRespuestas[i].isSelected()).setQuestion(pregunta).build();
                } else {
                    respuesta.setOrder(i);
                    respuesta.setText(estaVacio(textosRespuesta[i]) ? "#onlyImage" : editorHtmlAuxiliar.removeInvalidTags(textosRespuesta[i].getText()));
                    respuesta.setCorrect(chkRespuestas[i].isSelected());
                    respuesta2 = respuesta;
                }
                // Answer images are rebuilt from the icon on every save; unlike the question
                // image, the description is not checked.
                if (imagenesRespuesta[i].getImageIcon() == null) {
                    respuesta2.detachImage(null);
                } else {
                    final AnswerImage imagen = new AnswerImage(imagenesRespuesta[i].getImageIcon(), imagenesRespuesta[i].getOriginal());
                    imagen.setRespuesta(respuesta2);
                    respuesta2.attachImage(imagen);
                }
                respuesta2.setLatex(botonesLatexRespuesta[i].isSelected());
                pregunta.addRespuesta(respuesta2);
            }
        }
    }

    /**
     * Saves the model answer of an open-ended question, which uses imagenRespuesta1 as its image.
     * Returns early when there is no existing answer, no text and no image, so no empty answer is
     * created.
     */
    private void guardarRespuestaDesarrollo() {
        DevelopmentAnswer respuestaDesarrollo = pregunta.getRespuestaDesarrollo();
        final String texto = (btnLatexRespuestaDesarrollo.isSelected() ? texRespuestaDesarrollo.getText() : htmlRespuestaDesarrollo.getText());
        if (respuestaDesarrollo == null && (texto == null || texto.length() == 0) && imagenRespuesta1.getImageIcon() == null) {
            return;
        }
        if (respuestaDesarrollo == null) {
            respuestaDesarrollo = DevelopmentAnswer.builder().setText(texto).setLatex(btnLatexRespuestaDesarrollo.isSelected()).setQuestion(pregunta).build();
        } else {
            respuestaDesarrollo.setText(texto);
            respuestaDesarrollo.setLatex(btnLatexRespuestaDesarrollo.isSelected());
        }
        // Same image rule as the question: no icon detaches, an icon with a description attaches a
        // new image, anything else keeps the current one.
        if (imagenRespuesta1.getImageIcon() == null) {
            respuestaDesarrollo.detachImage(null);
        } else if (imagenRespuesta1.getImageIcon().getDescription() != null) {
            final DevelopmentAnswerImage imagen = new DevelopmentAnswerImage(imagenRespuesta1.getImageIcon(), imagenRespuesta1.getOriginal());
            imagen.setRespuesta(respuestaDesarrollo);
            respuestaDesarrollo.setImage(imagen);
        }
        pregunta.setRespuestaDesarrollo(respuestaDesarrollo);
    }

    /**
     * Links each topic row to the question with an order index. A new link gets the topic's
     * current question count plus one, so it is appended at the end; an existing link keeps its
     * order. Example: a topic holding 7 questions places the new one at 8.
     */
    private void guardarTemas() {
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            final Topic tema = getTema(i);
            int indice;
            if (pregunta.getId() == null || !pregunta.getTemaList().contains(tema)) {
                indice = preguntas.countByTema(tema.getId());
                indice++;
            } else {
                indice = pregunta.getOrden(tema.getId());
            }
            pregunta.addTema(tema, indice);
        }
    }

    /**
     * Enables the view buttons. In CONSULTA and EDICION an image viewer needs an image and a
     * formula viewer needs its LaTeX toggle; in ALTA all image viewers are on. When LaTeX is
     * configured as the default, empty answers in EDICION and all editors in ALTA start in LaTeX
     * mode.
     */
    private void actualizarBotonesVer() {
        if (getEstado() == CONSULTA || getEstado() == EDICION) {
            btnVerImagenPreguntaTest.setEnabled(comboTipo.getSelectedItem() == TipoPregunta.TEST && imagenPregunta.getImageIcon() != null);
            btnVerImagenPreguntaDesarrollo.setEnabled(comboTipo.getSelectedItem() == TipoPregunta.DESARROLLO && imagenPregunta.getImageIcon() != null);
            btnVerImagenRespuestaDesarrollo.setEnabled(comboTipo.getSelectedItem() == TipoPregunta.DESARROLLO && imagenRespuesta1.getImageIcon() != null);
            btnVerPreguntaTest.setEnabled(btnLatexPreguntaTest.isSelected());
            btnVerPreguntaDesarrollo.setEnabled(btnLatexPreguntaDesarrollo.isSelected());
            btnVerRespuestaDesarrollo.setEnabled(btnLatexRespuestaDesarrollo.isSelected());
            for (int i = 0; i < botonesVerImagenRespuesta.length; i++) {
                botonesVerImagenRespuesta[i].setEnabled(imagenesRespuesta[i].getImageIcon() != null);
                botonesVerFormula[i].setEnabled(botonesLatexRespuesta[i].isSelected());
                // An empty answer being edited switches to LaTeX when LaTeX is the configured
                // default.
                if (getEstado() == EDICION && estaVacio(textosRespuesta[i]) && ExamConfig.getInstance().isLatex()) {
                    botonesLatexRespuesta[i].setSelected(true);
                    botonesVerFormula[i].setEnabled(true);
                }
            }
            // An open-ended model answer whose text is null is switched to LaTeX mode, and its
            // editor pair is swapped.
            if (getEstado() == EDICION && pregunta.getType() == TipoPregunta.DESARROLLO && pregunta.getRespuestaDesarrollo() != null && pregunta.getRespuestaDesarrollo().getText() == null) {
                btnLatexRespuestaDesarrollo.setSelected(true);
                cambiarModoEditor(btnLatexRespuestaDesarrollo, btnVerRespuestaDesarrollo, texRespuestaDesarrollo, htmlRespuestaDesarrollo);
            }
        } else if (getEstado() == ALTA) {
            btnVerImagenPreguntaTest.setEnabled(true);
            btnVerImagenPreguntaDesarrollo.setEnabled(true);
            btnVerImagenRespuestaDesarrollo.setEnabled(true);
            for (int i = 0; i < botonesVerImagenRespuesta.length; i++) {
                botonesVerImagenRespuesta[i].setEnabled(true);
            }
            // New questions start in LaTeX mode everywhere when LaTeX is the configured default.
            if (ExamConfig.getInstance().isLatex()) {
                btnLatexPreguntaTest.setSelected(true);
                btnVerPreguntaTest.setEnabled(true);
                btnLatexPreguntaDesarrollo.setSelected(true);
                btnVerPreguntaDesarrollo.setEnabled(true);
                btnLatexRespuestaDesarrollo.setSelected(true);
                btnVerRespuestaDesarrollo.setEnabled(true);
                for (int i = 0; i < botonesLatexRespuesta.length; i++) {
                    botonesLatexRespuesta[i].setSelected(true);
                    botonesVerFormula[i].setEnabled(true);
                }
            }
        }
    }

    /**
     * Activa o desactiva los botones de la rúbrica; al desactivarlos elimina las filas sin descripción.
     */
    private void activarEdicionCriterios(final boolean activar) {
        // Leaving rubric editing commits the edit and drops rows whose description is null. The
        // scan runs backwards so a removal does not shift rows still to be checked.
        if (!activar) {
            tblCriterios.editingStopped(null);
            tblCriterios.clearSelection();
            for (int i = tblCriterios.getRowCount() - 1; i >= 0; i--) {
                if (tblCriterios.getValueAt(i, 1) == null) {
                    modeloCriterios.removeRow(i);
                }
            }
        }
        btnBorrarCriterio.setEnabled(activar);
        btnSubir.setEnabled(activar);
        btnBajar.setEnabled(activar);
    }

    /**
     * Of each text area and HTML editor pair, only the one that matches the LaTeX toggle is
     * enabled, and only in EDICION or ALTA.
     */
    private void actualizarAreasTexto() {
        boolean esEdicion = getEstado() == EDICION;
        boolean esAlta = getEstado() == ALTA;
        texPreguntaTest.setEnabled((esEdicion || esAlta) && btnLatexPreguntaTest.isSelected());
        htmlPreguntaTest.setEnabled((esEdicion || esAlta) && !btnLatexPreguntaTest.isSelected());
        texPreguntaDesarrollo.setEnabled((esEdicion || esAlta) && btnLatexPreguntaDesarrollo.isSelected());
        htmlPreguntaDesarrollo.setEnabled((esEdicion || esAlta) && !btnLatexPreguntaDesarrollo.isSelected());
        texRespuestaDesarrollo.setEnabled((esEdicion || esAlta) && btnLatexRespuestaDesarrollo.isSelected());
        htmlRespuestaDesarrollo.setEnabled((esEdicion || esAlta) && !btnLatexRespuestaDesarrollo.isSelected());
    }

    /**
     * Handles a loaded question that has no translation in codigoIdioma. Returns true when the
     * caller may go on to show the data and false when it must skip it. Open-ended questions
     * cannot be translated, so the previous language is restored. Otherwise the user may open the
     * translation dialog; a completed translation also returns false. Declining during navigation
     * drops to the base language, and declining a direct switch restores the previous language.
     */
    private boolean confirmarCambioIdioma(final boolean navegacion) {
        // Nothing to decide when the base language is active, a translation exists or no question
        // was found.
        if (codigoIdioma == null || traduccion != null || pregunta == null) {
            return true;
        }
        if (comboTipo.getSelectedItem() == TipoPregunta.DESARROLLO) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noIdiomaDesarrollo"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
            codigoIdioma = codigoIdiomaAnterior;
            traduccion = traduccionAnterior;
            ajustarControles();
            return false;
        }
        // NO is the default, so pressing Enter does not start a translation.
        if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.traducir", Misc.getBundle("Preguntas.msg.noIdioma")), Misc.getBundle("Preguntas.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
            ajustarControles();
            final TranslateDialog dialogo = (TranslateDialog) TCap.resolveBean("traducir", TranslateDialog.class, TCap.getInstance(), pregunta, SheetLanguage.fromCode(codigoIdioma));
            dialogo.setVisible(true);
            if (dialogo.isTranslated()) {
                return false;
            }
            codigoIdioma = codigoIdiomaAnterior;
            traduccion = traduccionAnterior;
            actualizarPaginacion();
        } else if (navegacion) {
            codigoIdioma = null;
            ajustarControles();
        } else {
            codigoIdioma = codigoIdiomaAnterior;
            traduccion = traduccionAnterior;
            ajustarControles();
        }
        return true;
    }

    /**
     * Swaps the selected row with the next one, unless the selected row is the last.
     */
    private void moverCriterioAbajo() {
        if (tblCriterios.getSelectedRow() < tblCriterios.getRowCount() - 1) {
            intercambiarCriterios(tblCriterios.getSelectedRow() + 1);
        }
    }

    /**
     * Removes the selected criterion from the table and, when it is stored, from pregunta. It
     * renumbers the order column from 1, selects the row now in that place or the new last row,
     * and recomputes the total. Example: deleting the last of three rows (index 2) leaves two rows
     * and selects index 1.
     */
    private void borrarCriterio() {
        tblCriterios.editingStopped(null);
        final int selectedRow = tblCriterios.getSelectedRow();
        // Nothing happens without a selected row.
        if (selectedRow == -1) {
            return;
        }
        if (pregunta != null && getCriterio(selectedRow) != null) {
            pregunta.removeCriterio(getCriterio(selectedRow));
        }
        modeloCriterios.removeRow(tblCriterios.getSelectedRow());
        for (int i = 0; i < tblCriterios.getRowCount(); i++) {
            tblCriterios.setValueAt(i + 1, i, 0);
        }
        if (tblCriterios.getRowCount() == 0) {
            // An empty table leaves rubric editing mode and refocuses the form.
            activarEdicionCriterios(false);
            setFoco();
        } else {
            tblCriterios.setSelectedRow((selectedRow == 0) ? 0 : selectedRow == tblCriterios.getRowCount() ? tblCriterios.getRowCount() - 1 : selectedRow);
            tblCriterios.requestFocus();
        }
        texPuntuacionTotal.setText(formatearPuntuacionTotal());
    }

    /**
     * Busca las etiquetas existentes para seleccionarlas en el campo de etiquetas.
     */
    private void abrirSelectorEtiquetas() {
        buscarEtiquetas(true);
    }

    /**
     * Hace que solo una respuesta quede marcada como correcta.
     */
    private void soloUnaRespuesta(final ActionEvent e) {
        final JCheckBox source = (JCheckBox) e.getSource();
        // Unticking needs no change. Ticking one box clears the others, so at most one answer is
        // marked correct from mouse input. alternarSeleccionRespuesta calls setSelected directly,
        // which fires no action event, so this listener does not run for it.
        if (!source.isSelected()) {
            return;
        }
        for (final JCheckBox box : chkRespuestas) {
            if (!source.equals(box)) {
                box.setSelected(false);
            }
        }
    }

    /**
     * Opens the extended editor for the slot stored in the button's client property, then returns
     * focus to that answer while editing.
     */
    private void abrirExtendida(final ActionEvent e) {
        final int intValue = (Integer) ((JButton) e.getSource()).getClientProperty("");
        editarExtendida(intValue);
        if (getEstado() == EDICION || getEstado() == ALTA) {
            textosRespuesta[intValue].requestFocus();
        }
    }

    private void cambiarIdioma(final SheetLanguage tipo) {
        // Clicking the language already shown does nothing. Clicking the base language while it is
        // shown still reloads, because codigoIdioma is null and the comparison is false.
        if (tipo.getCode().equals(codigoIdioma)) {
            return;
        }
        // The base language maps to null, so the base text is loaded instead of a translation.
        codigoIdioma = ExamConfig.getInstance().getBaseLanguage().equals(tipo) ? null : tipo.getCode();
        cargarPreguntaPorCodigo(pregunta);
    }

    /**
     * Appends a row numbered one past the current count and starts editing its description.
     * Example: with 3 rows the new row gets order 4.
     */
    private void insertarCriterio() {
        final Object[] valores = new Object[modeloCriterios.getColumnCount()];
        valores[0] = (tblCriterios.getRowCount() + 1);
        modeloCriterios.addRow(valores);
        tblCriterios.editCellAt(tblCriterios.getRowCount() - 1, 1);
    }

    /**
     * Switches an editor pair between LaTeX and HTML mode and copies the text across. Going to
     * LaTeX converts the HTML to plain text; going back sets the plain text into the HTML editor.
     * It then shows the matching card and focuses the newly active editor.
     */
    private void cambiarModoEditor(final JToggleButton toggleButton, final JButton button, final AplTextArea area, final HTMLEditorPane html) {
        final boolean selected = toggleButton.isSelected();
        button.setEnabled(selected);
        actualizarLatexToolTip(toggleButton);
        if (area != null && html != null) {
            area.setEnabled(selected);
            html.setEnabled(!selected);
            if (selected) {
                area.setText(Misc.html2text(html.getText()));
            } else {
                html.setText(area.getText());
            }
        }
        // Cards are chosen by which toggle was passed, so each pair switches only its own panel.
        if (toggleButton == btnLatexPreguntaTest) {
            ((CardLayout) pnlTest.getLayout()).show(pnlTest, selected ? CARD_TEST_AREA : CARD_TEST_HTML);
        } else if (toggleButton == btnLatexPreguntaDesarrollo) {
            ((CardLayout) pnlDesarrollo.getLayout()).show(pnlDesarrollo, selected ? CARD_DESARROLLO_AREA : CARD_DESARROLLO_HTML);
        } else if (toggleButton == btnLatexRespuestaDesarrollo) {
            ((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta, selected ? CARD_RESPUESTA_AREA : CARD_RESPUESTA_HTML);
        }
        if (area != null && html != null) {
            if (selected) {
                area.requestFocus();
            } else {
                html.requestFocus();
            }
        }
    }

    /**
     * The per-answer LaTeX toggle only changes the formula button and the tooltip. Answers use one
     * JTextPane for both modes, so no text is moved.
     */
    private void alternarLatexRespuesta(final ActionEvent e) {
        final int intValue = (Integer) ((JToggleButton) e.getSource()).getClientProperty("");
        botonesVerFormula[intValue].setEnabled(botonesLatexRespuesta[intValue].isSelected());
        actualizarLatexToolTip(botonesLatexRespuesta[intValue]);
        textosRespuesta[intValue].requestFocus();
    }

    /**
     * Builds a report of the question, as stored or as being edited, and opens it in a viewer. A
     * null print means no model rows were found, and a warning is shown instead.
     */
    private void previsualizarPregunta() {
        cargandoDatos(Misc.getBundle("previsualizandoPregunta"));
        new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".btnPrevisualizarPregunta") {

            public JasperPrint construct() throws Exception {
                // Outside CONSULTA this writes the form values into pregunta itself before
                // printing, without saving them.
                return generarInformePregunta(construirPreviaPregunta());
            }

            public void finished(final JasperPrint data) {
                if (data == null) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                } else {
                    new JasperViewer(TCap.getInstance(), data, Misc.getComponentBundle("visor"));
                }
                ajustarControles();
            }

        }.queue(getContentPane());
    }

    private void moverCriterioArriba() {
        if (tblCriterios.getSelectedRow() > 0) {
            intercambiarCriterios(tblCriterios.getSelectedRow() - 1);
        }
    }

    /**
     * Switches to the images tab and selects a radio: the question radio for a null event,
     * otherwise the answer radio at the slot stored on the button.
     */
    private void mostrarTabImagenes(final ActionEvent e) {
        pestanas.setSelectedIndex(TAB_IMAGENES);
        if (e == null) {
            radPregunta.setSelected(true);
        } else {
            final int intValue = (Integer) ((JButton) e.getSource()).getClientProperty("");
            radRespuestas[intValue].setSelected(true);
        }
    }

    private void mostrarFormula(final JTextComponent componente) {
        // Only a null text is refused; the preview is drawn from the component's text and tooltip.
        if (!validarCampoNoNulo(componente)) {
            return;
        }
        ExamUtils.previewFormula(getContentPane(), componente.getText(), componente.getToolTipText());
        if (getEstado() == EDICION || getEstado() == ALTA) {
            componente.requestFocus();
        }
    }

    /**
     * Same as mostrarFormula for an answer slot, identified by the button's client property.
     */
    private void mostrarFormulaRespuesta(final ActionEvent e) {
        final int intValue = (Integer) ((JButton) e.getSource()).getClientProperty("");
        if (!validarCampoNoNulo(textosRespuesta[intValue])) {
            return;
        }
        ExamUtils.previewFormula(getContentPane(), textosRespuesta[intValue].getText(), botonesVerFormula[intValue].getToolTipText());
        if (getEstado() == EDICION || getEstado() == ALTA) {
            textosRespuesta[intValue].requestFocus();
        }
    }

    /**
     * The tooltip and icon follow the toggle. The tooltip includes the Ctrl+Shift+Space shortcut
     * text, which FormKeyListener handles through alternarLatexSegunFoco.
     */
    private void actualizarLatexToolTip(final JToggleButton toggleButton) {
        String s = "btnLatex.toolTipText.desactivado";
        if (toggleButton.isSelected()) {
            s = "btnLatex.toolTipText.activado";
        }
        MiscComponent.setToolTip(toggleButton, Misc.getBundle(s, AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_SPACE)));
        MiscComponent.setButtonIcon(toggleButton, toggleButton.isSelected() ? "latex18" : "noLatex18");
    }

    /**
     * Fills the per-slot arrays from the individual fields and wires the shared listeners. Buttons
     * receive their slot index under client property "", which the shared handlers read to know
     * which answer fired. botonesIdioma gets six entries, one more than MAX_RESPUESTAS.
     */
    private void configurarListeners() {
        botonesVerImagenRespuesta[SELECCION_0] = btnVerImagenRespuesta1;
        botonesVerImagenRespuesta[SELECCION_1] = btnVerImagenRespuesta2;
        botonesVerImagenRespuesta[SELECCION_2] = btnVerImagenRespuesta3;
        botonesVerImagenRespuesta[SELECCION_3] = btnVerImagenRespuesta4;
        botonesVerImagenRespuesta[SELECCION_4] = btnVerImagenRespuesta5;
        // Each view-image button passes its event, so mostrarTabImagenes selects the answer radio
        // for its index.
        final ActionListener listenerImagen = this::mostrarTabImagenes;
        for (int i = 0; i < botonesVerImagenRespuesta.length; i++) {
            botonesVerImagenRespuesta[i].putClientProperty("", i);
            botonesVerImagenRespuesta[i].addActionListener(listenerImagen);
        }
        textosRespuesta[SELECCION_0] = texRespuesta1;
        textosRespuesta[SELECCION_1] = texRespuesta2;
        textosRespuesta[SELECCION_2] = texRespuesta3;
        textosRespuesta[SELECCION_3] = texRespuesta4;
        textosRespuesta[SELECCION_4] = texRespuesta5;
        for (int i = 0; i < textosRespuesta.length; i++) {
            MiscComponent.setToolTip(textosRespuesta[i], Misc.getBundle("texRespuestaTest.toolTipText", String.valueOf(i + 1)));
            // The shared focus listener checks for duplicate answers each time focus leaves an
            // answer.
            textosRespuesta[i].addFocusListener(listenerRespuestas);
        }
        chkRespuestas[SELECCION_0] = chkRespuesta1;
        chkRespuestas[SELECCION_1] = chkRespuesta2;
        chkRespuestas[SELECCION_2] = chkRespuesta3;
        chkRespuestas[SELECCION_3] = chkRespuesta4;
        chkRespuestas[SELECCION_4] = chkRespuesta5;
        final ActionListener listenerChk = this::soloUnaRespuesta;
        for (final JCheckBox box : chkRespuestas) {
            // The tooltip shows the Ctrl+Space shortcut that toggles the correct flag of the
            // focused answer.
            MiscComponent.setToolTip(box, AbstractKeyHandler.getCtrlText(KeyEvent.VK_SPACE));
            box.addActionListener(listenerChk);
        }
        botonesLatexRespuesta[SELECCION_0] = btnLatexRespuesta1;
        botonesLatexRespuesta[SELECCION_1] = btnLatexRespuesta2;
        botonesLatexRespuesta[SELECCION_2] = btnLatexRespuesta3;
        botonesLatexRespuesta[SELECCION_3] = btnLatexRespuesta4;
        botonesLatexRespuesta[SELECCION_4] = btnLatexRespuesta5;
        final ActionListener listenerLatex = this::alternarLatexRespuesta;
        for (int i = 0; i < botonesLatexRespuesta.length; i++) {
            MiscComponent.setToolTip(botonesLatexRespuesta[i], Misc.getBundle("btnLatex.toolTipText.desactivado", AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_SPACE)));
            botonesLatexRespuesta[i].putClientProperty("", i);
            botonesLatexRespuesta[i].addActionListener(listenerLatex);
        }
        botonesVerFormula[SELECCION_0] = btnVerFormula1;
        botonesVerFormula[SELECCION_1] = btnVerFormula2;
        botonesVerFormula[SELECCION_2] = btnVerFormula3;
        botonesVerFormula[SELECCION_3] = btnVerFormula4;
        botonesVerFormula[SELECCION_4] = btnVerFormula5;
        final ActionListener listenerFormula = this::mostrarFormulaRespuesta;
        for (int i = 0; i < botonesVerFormula.length; i++) {
            MiscComponent.setToolTip(botonesVerFormula[i], Misc.getBundle("btnVerFormula.toolTipText", String.valueOf(i + 1)));
            botonesVerFormula[i].putClientProperty("", i);
            botonesVerFormula[i].addActionListener(listenerFormula);
        }
        botonesExtendida[SELECCION_0] = btnExtendida1;
        botonesExtendida[SELECCION_1] = btnExtendida2;
        botonesExtendida[SELECCION_2] = btnExtendida3;
        botonesExtendida[SELECCION_3] = btnExtendida4;
        botonesExtendida[SELECCION_4] = btnExtendida5;
        final ActionListener listenerExtendida = this::abrirExtendida;
        for (int i = 0; i < botonesExtendida.length; i++) {
            MiscComponent.setToolTip(botonesExtendida[i], Misc.getBundle("btnExtendida.toolTipText", String.valueOf(i + 1)));
            botonesExtendida[i].putClientProperty("", i);
            botonesExtendida[i].addActionListener(listenerExtendida);
        }
        radRespuestas[SELECCION_0] = radRespuesta1;
        radRespuestas[SELECCION_1] = radRespuesta2;
        radRespuestas[SELECCION_2] = radRespuesta3;
        radRespuestas[SELECCION_3] = radRespuesta4;
        radRespuestas[SELECCION_4] = radRespuesta5;
        for (int i = 0; i < radRespuestas.length; i++) {
            radRespuestas[i].setText(Misc.getBundle("radRespuestas.text", String.valueOf(i + 1)));
        }
        imagenesRespuesta[SELECCION_0] = imagenRespuesta1;
        imagenesRespuesta[SELECCION_1] = imagenRespuesta2;
        imagenesRespuesta[SELECCION_2] = imagenRespuesta3;
        imagenesRespuesta[SELECCION_3] = imagenRespuesta4;
        imagenesRespuesta[SELECCION_4] = imagenRespuesta5;
        for (int i = 0; i < imagenesRespuesta.length; i++) {
            MiscComponent.setToolTip(imagenesRespuesta[i], Misc.getBundle("imgRespuestas.toolTipText", String.valueOf(i + 1)));
        }
        botonesImagenRespuesta[SELECCION_0] = btnImagenRespuesta1;
        botonesImagenRespuesta[SELECCION_1] = btnImagenRespuesta2;
        botonesImagenRespuesta[SELECCION_2] = btnImagenRespuesta3;
        botonesImagenRespuesta[SELECCION_3] = btnImagenRespuesta4;
        botonesImagenRespuesta[SELECCION_4] = btnImagenRespuesta5;
        botonesIdioma[SELECCION_0] = btnIdiomaEs;
        botonesIdioma[SELECCION_1] = btnIdiomaCa;
        botonesIdioma[SELECCION_2] = btnIdiomaEn;
        botonesIdioma[SELECCION_3] = btnIdiomaFr;
        botonesIdioma[SELECCION_4] = btnIdiomaGl;
        botonesIdioma[SELECCION_4 + 1] = btnIdiomaIt;
    }

    /**
     * Top of the combo cascade. Loads the centers, limited to the user's group unless ExamConfig
     * reports a valid user, selects the remembered one and calls cargarCursos.
     */
    private void cargarCentros() {
        comboCentro.removeAllItems();
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

            public List<CenterRef> construct() {
                return centros.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            public void finished(final List<CenterRef> lista) {
                // With no centers, nothing further is loaded and the form stays empty.
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    comboCentro.setSelectedIndex(-1);
                } else {
                    cargandoCombos = true;
                    for (CenterRef centro : lista) {
                        comboCentro.addItem(centro);
                    }
                    ExamUtils.selectClientItem(comboCentro);
                    cargandoCombos = false;
                    cargarCursos();
                }
            }

        }.queue(getContentPane());
    }

    /**
     * Loads the courses of the selected subject and picks one, using the same priority as
     * subjects: a pending selection, then the remembered id on the first load, otherwise the first
     * item. It then loads the topics. primeraVez is cleared after the remembered course is
     * applied, so the remembered ids are used only once.
     */
    private void cargarCursosTras() {
        comboCurso.removeAllItems();
        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

            public List<CourseOption> construct() {
                return cursos.findCursoItemsByAsignatura(((SubjectRef) comboAsignatura.getSelectedItem()).getId());
            }

            public void finished(final List<CourseOption> lista) {
                cargandoCombos = true;
                for (CourseOption curso : lista) {
                    comboCurso.addItem(curso);
                }
                // With no courses the topics are not reloaded.
                if (comboCurso.getItemCount() > 0) {
                    if (cursoSeleccionado != null) {
                        comboCurso.setSelectedItem(cursoSeleccionado);
                        cursoSeleccionado = null;
                    } else if (primeraVez) {
                        ExamUtils.selectClientItem(comboCurso);
                        primeraVez = false;
                    } else {
                        comboCurso.setSelectedIndex(SELECCION_0);
                    }
                    cargarTemas();
                }
                cargandoCombos = false;
            }

        }.queue(getContentPane());
    }

    /**
     * Difficulty offers 1 to 10 with 5 as the default, matching the stored 0 to 9 range through
     * construirPregunta.
     */
    private void inicializarCombos() {
        comboTipo.setSelectedItem(TipoPregunta.TEST);
        for (int i = 1; i <= 10; i++) {
            comboDificultad.addItem(i);
        }
        comboDificultad.setSelectedItem(5);
    }

    /**
     * Stores the remembered filter ids on each combo, where ExamUtils.selectClientItem reads them
     * during the first load.
     */
    private void configurarSeleccion() {
        comboCentro.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
        comboAsignatura.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
        comboCurso.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
    }

    /**
     * Loads the selected course with its topics, fills the checkbox list with their titles in
     * sortedTopics order, maps titles back to topics, and ticks the topics already linked to the
     * question shown.
     */
    private void cargarTemas() {
        temasPorNombre.clear();
        new AbstractAplSwingWorker<Course, Void>(CLASE + ".cargarTemas") {

            public Course construct() {
                // An empty course combo yields no course, and nothing is changed.
                return comboCurso.getSelectedItem() == null ? null : cursos.findByIdConDetalles(((CourseOption) comboCurso.getSelectedItem()).getId()).orElse(null);
            }

            public void finished(final Course curso) {
                if (curso != null) {
                    final List<String> lista = new ArrayList<>();
                    curso.sortedTopics().forEach(tema -> {
                        lista.add(tema.getTitle());
                        temasPorNombre.put(tema.getTitle(), tema);
                    });
                    temas.setCheckboxModel(lista);
                    // A loaded course lets the user create questions.
                    btnNuevo.setEnabled(true);
                    seleccionarTemasCurso();
                }
            }

        }.queue(getContentPane());
    }

    private boolean validarCampoNoNulo(final JTextComponent componente) {
        if (componente.getText() == null) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.campoVacio"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
            componente.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Test answer rules, checked in order. For a translation, every enabled answer needs text or
     * an image. No answer may be highlighted as a duplicate. At most one may be ticked correct. At
     * least two must have text or an image. Cleaned text may be at most 2048 characters. The
     * ticked answer must be one that has content. Example: only answer 1 filled and ticked fails
     * the two-answer rule.
     */
    private boolean validarRespuestas() {
        if (traduccion != null) {
            for (int i = 0; i < textosRespuesta.length; i++) {
                if (textosRespuesta[i].isEnabled() && estaVacio(textosRespuesta[i]) && imagenesRespuesta[i].getImageIcon() == null) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaIdioma"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                    textosRespuesta[i].requestFocus();
                    return false;
                }
            }
        }
        for (int i = 0; i < textosRespuesta.length; i++) {
            // Duplicates are detected from the background colour set by marcarRespuestasRepetidas.
            if (textosRespuesta[i].getBackground().equals(AplTableCellRenderer.ERROR)) {
                pestanas.setSelectedIndex(TAB_PREGUNTA);
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestasRepetidas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                textosRespuesta[i].requestFocus();
                return false;
            }
        }
        int marcadas = 0;
        for (int j = 0; j < chkRespuestas.length; j++) {
            // ++marcadas runs only for ticked boxes because of the short-circuit, so the check
            // fails at the second ticked box.
            if (chkRespuestas[j].isSelected() && ++marcadas > 1) {
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaUnica"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                textosRespuesta[j].requestFocus();
                return false;
            }
        }
        int respuestas = 0;
        for (int k = 0; k < textosRespuesta.length; k++) {
            if (!estaVacio(textosRespuesta[k]) || imagenesRespuesta[k].getImageIcon() != null) {
                respuestas++;
            }
        }
        if (respuestas < 2) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.minimoRespuestas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            textosRespuesta[1].requestFocus();
            return false;
        }
        for (int k = 0; k < textosRespuesta.length; k++) {
            // The length is measured after removeInvalidTags, the same text that
            // guardarRespuestasTest stores.
            if (!estaVacio(textosRespuesta[k]) && editorHtmlAuxiliar.removeInvalidTags(textosRespuesta[k].getText()).length() > 2048) {
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.longitudMaxima", textosRespuesta[k].getToolTipText(), String.valueOf(2048)), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                textosRespuesta[1].requestFocus();
                return false;
            }
        }
        // A ticked but empty slot does not count as the correct answer.
        for (int k = 0; k < textosRespuesta.length; k++) {
            if (!estaVacio(textosRespuesta[k]) || imagenesRespuesta[k].getImageIcon() != null) {
                if (chkRespuestas[k].isSelected()) {
                    return true;
                }
            }
        }
        pestanas.setSelectedIndex(TAB_PREGUNTA);
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.respuestaCorrecta"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
        texRespuesta1.requestFocus();
        return false;
    }

    /**
     * Checks the rendered formula width only for LaTeX texts that are new (ALTA) or differ from
     * the stored text, so an unchanged wide formula accepted earlier is not asked about again.
     * ExamUtils.skipFormulaWidthCheck turns the whole check off.
     */
    private boolean validarTextosModificados() {
        if (!ExamUtils.skipFormulaWidthCheck()) {
            if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
                if (btnLatexPreguntaTest.isSelected() && (getEstado() == ALTA || !pregunta.getStatement().equals(texPreguntaTest.getText())) && !comprobarAnchoFormula(texPreguntaTest)) {
                    return false;
                }
                Object marcador = null;
                // The loop stops at the first empty answer slot, so answers after a gap are not
                // measured.
                for (int i = 0; i < textosRespuesta.length && !estaVacio(textosRespuesta[i]); i++) {
                    final Answer2 respuesta = (Answer2) textosRespuesta[i].getClientProperty("");
                    if (getEstado() == ALTA || (respuesta != null && !respuesta.getText().equals(textosRespuesta[i].getText()))) {
                        if (botonesLatexRespuesta[i].isSelected() && !comprobarAnchoFormula(textosRespuesta[i])) {
                            return false;
                        }
                    }
                }
            } else {
                if (btnLatexPreguntaDesarrollo.isSelected() && (getEstado() == ALTA || !pregunta.getStatement().equals(texPreguntaDesarrollo.getText())) && !comprobarAnchoFormula(texPreguntaDesarrollo)) {
                    return false;
                }
                // For the model answer, a missing stored answer counts as changed; a stored answer
                // with null text is not measured.
                if (btnLatexRespuestaDesarrollo.isSelected() && (getEstado() == ALTA || pregunta.getRespuestaDesarrollo() == null || (pregunta.getRespuestaDesarrollo().getText() != null && !pregunta.getRespuestaDesarrollo().getText().equals(texRespuestaDesarrollo.getText()))) && !comprobarAnchoFormula(texRespuestaDesarrollo)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks for the base language through LanguageDialog. Choosing none or NINGUNO turns languages
     * off and hides the language controls. Choosing a language stamps every question with its code
     * through updateIdiomaAll, then stores the base language and stops asking.
     */
    private void establecerIdiomaInicial() {
        final SheetLanguage idioma = new LanguageDialog(TCap.getInstance()).getSelectedLanguage();
        if (idioma == null || idioma == SheetLanguage.NINGUNO) {
            ExamConfig.getInstance().setBaseLanguage(SheetLanguage.NINGUNO);
            ExamConfig.getInstance().setPreguntarIdioma(false);
            // The settings are saved immediately, so the question is not asked again on the next
            // opening.
            TCap.getInstance().saveFallbackSettings();
            ajustarLayout(false);
            return;
        }
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".establecerIdioma") {

            public Boolean construct() throws Exception {
                preguntas.updateIdiomaAll(idioma.getCode());
                return true;
            }

            public void finished(final Boolean data) {
                if (data != null && data) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.actualizarIdioma"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    ExamConfig.getInstance().setBaseLanguage(idioma);
                    ExamConfig.getInstance().setPreguntarIdioma(false);
                    TCap.getInstance().saveFallbackSettings();
                    ajustarControles();
                }
            }

        }.queue(getContentPane());
    }

    /**
     * Fills a Jasper report from the question's model rows with the preview flags set. The
     * template is the two-column one when double column is configured. Returns null when there are
     * no rows.
     */
    private JasperPrint generarInformePregunta(final Pregunta pregunta) throws JRException {
        final List lista = preguntas.listModelos(pregunta);
        if (lista == null || lista.isEmpty()) {
            return null;
        }
        final Map<String, Object> parametros = ExamUtils.getReportParams();
        parametros.put("previsualizacion", Boolean.TRUE);
        parametros.put("ajustarAncho", ExamConfig.getInstance().isAjustarAncho());
        // The template is loaded from the /jasper resources on the classpath.
        return JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/" + (ExamConfig.getInstance().isDobleColumna() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper")), parametros, new DataSource(lista));
    }

    /**
     * Hidden column 3 holds the stored Criterion, or null for rows not saved yet.
     */
    private Criterion getCriterio(final int fila) {
        return (Criterion) modeloCriterios.getValueAt(fila, 3);
    }

    private String getDescripcionCriterio(final int fila) {
        return (String) tblCriterios.getValueAt(fila, 1);
    }

    /**
     * Devuelve una copia de la pregunta con el texto y las respuestas de la traducción.
     */
    private Pregunta copiarPreguntaTraducida() throws Exception {
        final Pregunta copia = pregunta.copy();
        copia.setStatement(traduccion.getCuestion());
        // Translated answers are matched to the answers of the copy by order through
        // buscarTraduccion.
        for (Answer2 respuesta : copia.getRespuestas()) {
            final AnswerTranslation traduccionRespuesta = buscarTraduccion(respuesta);
            respuesta.setText(traduccionRespuesta.getText());
            if (traduccionRespuesta.getImage() != null) {
                respuesta.setImage(new AnswerImage(traduccionRespuesta.getImage().getImagen(), traduccionRespuesta.getImage().getOriginal()));
            }
        }
        return copia;
    }

    /**
     * In CONSULTA the stored question, or a copy carrying the translation, is previewed. Otherwise
     * the current form contents are written into pregunta itself without saving, and its test
     * answers are cleared and rebuilt.
     */
    private Pregunta construirPreviaPregunta() throws Exception {
        if (getEstado() == CONSULTA) {
            //si no se ha traducido se devuelve la pregunta original sin modificar
            return traduccion == null ? pregunta : copiarPreguntaTraducida();
        }
        if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
            pregunta.setStatement(btnLatexPreguntaTest.isSelected() ? texPreguntaTest.getText() : htmlPreguntaTest.getText());
            pregunta.setLatex(btnLatexPreguntaTest.isSelected());
            // Clearing first means guardarRespuestasTest adds only the answers currently in the
            // form.
            pregunta.clearRespuestas();
            guardarRespuestasTest();
        } else {
            pregunta.setStatement(btnLatexPreguntaDesarrollo.isSelected() ? texPreguntaDesarrollo.getText() : htmlPreguntaDesarrollo.getText());
            final DevelopmentAnswer respuestaDesarrollo = new DevelopmentAnswer();
            respuestaDesarrollo.setText(btnLatexRespuestaDesarrollo.isSelected() ? texRespuestaDesarrollo.getText() : htmlRespuestaDesarrollo.getText());
            if (imagenRespuesta1.getDescription() != null) {
                respuestaDesarrollo.setImage(new DevelopmentAnswerImage(imagenRespuesta1.getImageIcon(), imagenRespuesta1.getOriginal()));
            }
            pregunta.setRespuestaDesarrollo(respuestaDesarrollo);
        }
        if (imagenPregunta.getDescription() != null) {
            pregunta.setImagen(new QuestionImage(imagenPregunta.getImageIcon(), imagenPregunta.getOriginal()));
        }
        return pregunta;
    }

    /**
     * An empty score cell counts as zero.
     */
    private BigDecimal getPuntuacion(final int fila) {
        final BigDecimal valueAt = (BigDecimal) tblCriterios.getValueAt(fila, 2);
        return valueAt == null ? BigDecimal.ZERO : valueAt;
    }

    /**
     * Totals the criterion scores: from the entity in CONSULTA, from the table rows in EDICION and
     * ALTA, formatted with the configured grade decimals. Returns null when viewing a question
     * without criteria. Example: rows scored 2.5 and 1 give 3.5 before formatting.
     */
    private String formatearPuntuacionTotal() {
        if (getEstado() == CONSULTA && pregunta.getCriterios().isEmpty()) {
            return null;
        }
        BigDecimal decimal = BigDecimal.ZERO;
        if (getEstado() == CONSULTA) {
            for (Criterion criterio : pregunta.getCriterios()) {
                decimal = decimal.add(criterio.getScore());
            }
        } else if (getEstado() == EDICION || getEstado() == ALTA) {
            for (int i = 0; i < tblCriterios.getRowCount(); i++) {
                decimal = decimal.add(getPuntuacion(i));
            }
        }
        return MiscBase.formatNumber(ExamConfig.getInstance().getGradeDecimals(), decimal);
    }

    /**
     * Finds the translated answer whose order equals the base answer's order. Returns null when
     * there is no translation, no translated answers or no match.
     */
    private AnswerTranslation buscarTraduccion(final Answer2 respuesta) {
        if (traduccion == null || traduccion.getRespuestas() == null || traduccion.getRespuestas().size() == 0) {
            return null;
        }
        for (final AnswerTranslation traduccionRespuesta : traduccion.getRespuestas()) {
            if (traduccionRespuesta.getOrder() == respuesta.getOrder()) {
                return traduccionRespuesta;
            }
        }
        return null;
    }

    private Topic getTema(final int fila) {
        return (Topic) modeloTemas.getValueAt(fila, 4);
    }

    /**
     * Returns the id of the topic last clicked, when exactly one checkbox is ticked; otherwise
     * null.
     */
    private Long getIdPregunta() {
        return temas.getSelectedCheckboxsCount() == 1 ? temasPorNombre.get(temas.getItem(temas.getLastSelectedIndex())).getId() : null;
    }

    /**
     * Prefers the translated text. The #onlyImage marker becomes null in EDICION, leaving the pane
     * blank, and otherwise the bundle text under the key onlyImage.
     */
    private String getTextoRespuesta(final Answer2 respuesta, final AnswerTranslation respuestaIdioma) {
        final String s = (respuestaIdioma == null ? respuesta.getText() : respuestaIdioma.getText());
        if ("#onlyImage".equals(s)) {
            return getEstado() == EDICION ? null : Misc.getBundle("#onlyImage".substring(1));
        }
        return s;
    }

    /**
     * Remembers the filter ids in ExamConfig for the next opening, only when no exam is set. An
     * empty combo stores null.
     */
    private void guardarSeleccionFiltros() {
        if (ExamConfig.getInstance().getExamId() == null) {
            ExamConfig.getInstance().setCenterId(comboCentro.getSelectedIndex() == -1 ? null : ((CenterRef) comboCentro.getSelectedItem()).getId());
            ExamConfig.getInstance().setSubjectId(comboAsignatura.getSelectedIndex() == -1 ? null : ((SubjectRef) comboAsignatura.getSelectedItem()).getId());
            ExamConfig.getInstance().setCourseId(comboCurso.getSelectedIndex() == -1 ? null : ((CourseOption) comboCurso.getSelectedItem()).getId());
        }
    }

    /**
     * Binds every widget by name to its definition in the form file, then sets icons, tooltips and
     * shortcut texts and attaches listeners. Each language button keeps its SheetLanguage and
     * three icons as client properties, which mostrarIdioma and restaurarIconos swap.
     */
    private void crearComponentes() {
        pnlIdioma = getPanel("pnlIdioma");
        btnIdiomaEs = getButton("btnIdiomaEs", null, "españa22", AbstractKeyHandler.getText(15));
        btnIdiomaEs.putClientProperty("", SheetLanguage.ESPANOL);
        btnIdiomaEs.putClientProperty("icon", MiscComponent.getIcon("españa22.png"));
        btnIdiomaEs.putClientProperty("disabledIcon", MiscComponent.getIcon("españa22Disabled.png"));
        btnIdiomaEs.putClientProperty("selectedIcon", MiscComponent.getIcon("españa22Selected.png"));
        btnIdiomaCa = getButton("btnIdiomaCa", null, "cataluña22", AbstractKeyHandler.getText(15));
        btnIdiomaCa.putClientProperty("", SheetLanguage.CATALAN);
        btnIdiomaCa.putClientProperty("icon", MiscComponent.getIcon("cataluña22.png"));
        btnIdiomaCa.putClientProperty("disabledIcon", MiscComponent.getIcon("cataluña22Disabled.png"));
        btnIdiomaCa.putClientProperty("selectedIcon", MiscComponent.getIcon("cataluña22Selected.png"));
        btnIdiomaEn = getButton("btnIdiomaEn", null, "reinoUnido22", AbstractKeyHandler.getText(15));
        btnIdiomaEn.putClientProperty("", SheetLanguage.INGLES);
        btnIdiomaEn.putClientProperty("icon", MiscComponent.getIcon("reinoUnido22.png"));
        btnIdiomaEn.putClientProperty("disabledIcon", MiscComponent.getIcon("reinoUnido22Disabled.png"));
        btnIdiomaEn.putClientProperty("selectedIcon", MiscComponent.getIcon("reinoUnido22Selected.png"));
        btnIdiomaFr = getButton("btnIdiomaFr", null, "francia22", AbstractKeyHandler.getText(15));
        btnIdiomaFr.putClientProperty("", SheetLanguage.FRANCES);
        btnIdiomaFr.putClientProperty("icon", MiscComponent.getIcon("francia22.png"));
        btnIdiomaFr.putClientProperty("disabledIcon", MiscComponent.getIcon("francia22Disabled.png"));
        btnIdiomaFr.putClientProperty("selectedIcon", MiscComponent.getIcon("francia22Selected.png"));
        btnIdiomaGl = getButton("btnIdiomaGl", null, "galicia22", AbstractKeyHandler.getText(15));
        btnIdiomaGl.putClientProperty("", SheetLanguage.GALLEGO);
        btnIdiomaGl.putClientProperty("icon", MiscComponent.getIcon("galicia22.png"));
        btnIdiomaGl.putClientProperty("disabledIcon", MiscComponent.getIcon("galicia22Disabled.png"));
        btnIdiomaGl.putClientProperty("selectedIcon", MiscComponent.getIcon("galicia22Selected.png"));
        btnIdiomaIt = getButton("btnIdiomaIt", null, "italia22", AbstractKeyHandler.getText(15));
        btnIdiomaIt.putClientProperty("", SheetLanguage.ITALIANO);
        btnIdiomaIt.putClientProperty("icon", MiscComponent.getIcon("italia22.png"));
        btnIdiomaIt.putClientProperty("disabledIcon", MiscComponent.getIcon("italia22Disabled.png"));
        btnIdiomaIt.putClientProperty("selectedIcon", MiscComponent.getIcon("italia22Selected.png"));
        getLabel("lblCentro", "lblCentro.text");
        comboCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        comboCentro.addItemListener(listenerCombos);
        // The prototype values fix the combo widths from placeholder text instead of measuring the
        // longest item.
        comboCentro.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
        getLabel("lblAsignatura", "lblAsignatura.text");
        comboAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        comboAsignatura.addItemListener(listenerCombos);
        comboAsignatura.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
        getLabel("lblCurso", "lblCurso.text");
        comboCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        comboCurso.addItemListener(listenerCombos);
        comboCurso.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
        getLabel("lblTemas", "lblTemas.text");
        temas = getCheckboxList("lisTemas", 2, "lisTemas.toolTipText");
        // The topic list cannot take focus, so keyboard traversal skips it; topics are ticked with
        // the mouse.
        temas.setFocusable(false);
        temas.addMouseListener(listenerTemas);
        tblTemas = getTable("tblTemas");
        pestanas = getTabbedPane("tabbedPane");
        pestanas.addChangeListener(new TabChangeListener());
        pestanas.addFocusListener(new TabFocusListener());
        iniciarTab(pestanas, TAB_PREGUNTA, "pnlPregunta");
        getLabel("lblTipo", "lblTipo.text");
        comboTipo = getComboBox("cmbTipo", TipoPregunta.opciones(), "cmbTipoPregunta.toolTipText");
        comboTipo.addItemListener(new TipoItemListener());
        lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
        texIdioma = getTextField("texIdioma");
        getLabel("lblDificultad", "lblDificultad.text");
        comboDificultad = getComboBox("cmbDificultad", "cmbDificultad.toolTipText");
        chkBasica = getCheckBox("chkBasica", "chkBasica.text");
        // The basic flag is hidden but still read and written by construirPregunta and
        // mostrarDatos.
        chkBasica.setVisible(false);
        chkBarajarRespuestas = getCheckBox("chkBarajarRespuestas", "chkBarajarRespuestas.text");
        getLabel("lblEtiquetas", "lblEtiquetas.text");
        texEtiquetas = getTextField("texEtiquetas", "texEtiquetas.toolTipText");
        texEtiquetas.setTextPrompt(Misc.getBundle("ejemploEtiquetas"));
        btnBuscarEtiquetas = getButton("btnBuscarEtiquetas", "btnBuscarEtiquetas.toolTipText", "buscar18", AbstractKeyHandler.getText(15));
        pnlTipo = getPanel("pnlTipo");
        getPanel("pnlPreguntaTest", "Preguntas.pnlPregunta.title");
        btnVerImagenPreguntaTest = getButton("btnVerImagenPreguntaTest", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        pnlTest = getPanel("pnlTest");
        htmlPreguntaTest = getHtmlEditorPane("htmlPreguntaTest", Pregunta.class, "cuestion", "htmlTextoPregunta.toolTipText");
        texPreguntaTest = getTextArea("texPreguntaTest", Pregunta.class, "cuestion", "texTextoPregunta.toolTipText");
        btnLatexPreguntaTest = getToggleButton("btnLatexPreguntaTest", "btnLatex.toolTipText.desactivado", "noLatex18", AbstractKeyHandler.getCtrlShiftText(32));
        btnVerPreguntaTest = getButton("btnVerPreguntaTest", "btnVerFormula.toolTipText", "ver18", KeyEvent.getKeyText(79));
        getPanel("pnlRespuestasTest", "pnlRespuestas.title");
        btnVerImagenRespuesta1 = getButton("btnVerImagenRespuesta1", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getCtrlText(112));
        btnVerImagenRespuesta2 = getButton("btnVerImagenRespuesta2", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getCtrlText(113));
        btnVerImagenRespuesta3 = getButton("btnVerImagenRespuesta3", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getCtrlText(114));
        btnVerImagenRespuesta4 = getButton("btnVerImagenRespuesta4", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getCtrlText(115));
        btnVerImagenRespuesta5 = getButton("btnVerImagenRespuesta5", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getCtrlText(116));
        texRespuesta1 = getTextPane("texRespuesta1", "");
        texRespuesta2 = getTextPane("texRespuesta2", "");
        texRespuesta3 = getTextPane("texRespuesta3", "");
        texRespuesta4 = getTextPane("texRespuesta4", "");
        texRespuesta5 = getTextPane("texRespuesta5", "");
        chkRespuesta1 = getCheckBox("chkRespuesta1", "");
        chkRespuesta2 = getCheckBox("chkRespuesta2", "");
        chkRespuesta3 = getCheckBox("chkRespuesta3", "");
        chkRespuesta4 = getCheckBox("chkRespuesta4", "");
        chkRespuesta5 = getCheckBox("chkRespuesta5", "");
        btnLatexRespuesta1 = getToggleButton("btnLatexRespuesta1", "", "noLatex18");
        btnLatexRespuesta2 = getToggleButton("btnLatexRespuesta2", "", "noLatex18");
        btnLatexRespuesta3 = getToggleButton("btnLatexRespuesta3", "", "noLatex18");
        btnLatexRespuesta4 = getToggleButton("btnLatexRespuesta4", "", "noLatex18");
        btnLatexRespuesta5 = getToggleButton("btnLatexRespuesta5", "", "noLatex18");
        btnVerFormula1 = getButton("btnVerFormula1", "", "ver18");
        btnVerFormula2 = getButton("btnVerFormula2", "", "ver18");
        btnVerFormula3 = getButton("btnVerFormula3", "", "ver18");
        btnVerFormula4 = getButton("btnVerFormula4", "", "ver18");
        btnVerFormula5 = getButton("btnVerFormula5", "", "ver18");
        btnExtendida1 = getButton("btnExtendida1", "", "expandir18");
        btnExtendida2 = getButton("btnExtendida2", "", "expandir18");
        btnExtendida3 = getButton("btnExtendida3", "", "expandir18");
        btnExtendida4 = getButton("btnExtendida4", "", "expandir18");
        btnExtendida5 = getButton("btnExtendida5", "", "expandir18");
        getPanel("pnlPreguntaDesarrollo", "Preguntas.pnlPregunta.title");
        btnVerImagenPreguntaDesarrollo = getButton("btnVerImagenPreguntaDesarrollo", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        pnlDesarrollo = getPanel("pnlDesarrollo");
        htmlPreguntaDesarrollo = getHtmlEditorPane("htmlPreguntaDesarrollo", Pregunta.class, "cuestion", "htmlTextoPregunta.toolTipText");
        texPreguntaDesarrollo = getTextArea("texPreguntaDesarrollo", Pregunta.class, "cuestion", "texTextoPregunta.toolTipText");
        btnLatexPreguntaDesarrollo = getToggleButton("btnLatexPreguntaDesarrollo", "btnLatex.toolTipText.desactivado", "noLatex18", AbstractKeyHandler.getCtrlShiftText(32));
        btnVerPreguntaDesarrollo = getButton("btnVerPreguntaDesarrollo", "btnVerFormula.toolTipText", "ver18", KeyEvent.getKeyText(79));
        btnVerImagenRespuestaDesarrollo = getButton("btnVerImagenRespuestaDesarrollo", "btnVerImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        // Client property 0 lets mostrarTabImagenes select the first answer radio for the model
        // answer image.
        btnVerImagenRespuestaDesarrollo.putClientProperty("", 0);
        getPanel("pnlRespuestaDesarrollo");
        getPanel("pnlRespuestaDesarrollo");
        pnlRespuesta = getPanel("pnlRespuesta");
        htmlRespuestaDesarrollo = getHtmlEditorPane("htmlRespuestaDesarrollo", DevelopmentAnswer.class, "texto", "htmlTextoRespuesta.toolTipText");
        texRespuestaDesarrollo = getTextArea("texRespuestaDesarrollo", DevelopmentAnswer.class, "texto", "texTextoRespuesta.toolTipText");
        btnLatexRespuestaDesarrollo = getToggleButton("btnLatexRespuestaDesarrollo", "btnLatex.toolTipText.desactivado", "noLatex18", AbstractKeyHandler.getCtrlShiftText(32));
        btnVerRespuestaDesarrollo = getButton("btnVerRespuestaDesarrollo", "btnVerFormula.toolTipText", "ver18", KeyEvent.getKeyText(69));
        // Los editores HTML de los enunciados y de la respuesta de desarrollo y las respuestas también pasan por el corrector ortográfico
        if (ExamConfig.getInstance().isCorrectorOrtografico()) {
            // The spell checker covers the HTML editors and the five answer panes, not the LaTeX
            // areas.
            for (final JTextComponent texto : new JTextComponent[] {htmlPreguntaTest.getEditorPane(), htmlPreguntaDesarrollo.getEditorPane(),
                    htmlRespuestaDesarrollo.getEditorPane(), texRespuesta1, texRespuesta2, texRespuesta3, texRespuesta4, texRespuesta5}) {
                SpellChecker.register(texto);
            }
        }
        iniciarTab(pestanas, TAB_IMAGENES, "pnlImagenes", "pnlImagenes.title", "pnlImagenes.mnemonic");
        radPregunta = getRadioButton("radPregunta", TAB_PREGUNTA, "lblPregunta.text");
        radRespuesta1 = getRadioButton("radRespuesta1", SELECCION_1, "");
        radRespuesta2 = getRadioButton("radRespuesta2", SELECCION_2, "");
        radRespuesta3 = getRadioButton("radRespuesta3", SELECCION_3, "");
        radRespuesta4 = getRadioButton("radRespuesta4", SELECCION_4, "");
        radRespuesta5 = getRadioButton("radRespuesta5", SELECCION_4 + 1, "");
        // All image radios share one group, taken from the question radio's model, so
        // limpiarRespuestas can clear the whole selection.
        grupoRadios = ((DefaultButtonModel) radPregunta.getModel()).getGroup();
        imagenPregunta = getImageField("imgPregunta", "imgPregunta.toolTipText");
        btnImagenPregunta = getButton("btnImagenPregunta", "btnImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        // Each helper is bound to one image field; FormKeyListener picks the helper by the
        // selected radio.
        ayudanteImagenPregunta = new ImageKeyHandler(imagenPregunta);
        imagenRespuesta1 = getImageField("imgRespuesta1", "");
        btnImagenRespuesta1 = getButton("btnImagenRespuesta1", "btnImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        ayudanteImagenRespuesta1 = new ImageKeyHandler(imagenRespuesta1);
        imagenRespuesta2 = getImageField("imgRespuesta2", "");
        btnImagenRespuesta2 = getButton("btnImagenRespuesta2", "btnImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        ayudanteImagenRespuesta2 = new ImageKeyHandler(imagenRespuesta2);
        imagenRespuesta3 = getImageField("imgRespuesta3", "");
        btnImagenRespuesta3 = getButton("btnImagenRespuesta3", "btnImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        ayudanteImagenRespuesta3 = new ImageKeyHandler(imagenRespuesta3);
        imagenRespuesta4 = getImageField("imgRespuesta4", "");
        btnImagenRespuesta4 = getButton("btnImagenRespuesta4", "btnImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        ayudanteImagenRespuesta4 = new ImageKeyHandler(imagenRespuesta4);
        imagenRespuesta5 = getImageField("imgRespuesta5", "");
        btnImagenRespuesta5 = getButton("btnImagenRespuesta5", "btnImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
        ayudanteImagenRespuesta5 = new ImageKeyHandler(imagenRespuesta5);
        iniciarTab(pestanas, TAB_OBSERVACIONES, "pnlObservaciones");
        texObservaciones = getTextArea("texObservaciones", Pregunta.class, "observaciones", "texObservaciones.toolTipText");
        iniciarTab(pestanas, TAB_EXAMENES, "pnlExamenes");
        tblExamenes = getTable("tblExamenes");
        iniciarTab(pestanas, TAB_RUBRICAS, "pnlRubricas");
        // The rubric panel is removed at start, and its title and mnemonic are kept as client
        // properties so TipoItemListener can insert it again for open-ended questions.
        pnlRubricas = (JPanel) pestanas.getComponentAt(TAB_RUBRICAS);
        pnlRubricas.putClientProperty("titulo", pestanas.getTitleAt(TAB_RUBRICAS));
        pnlRubricas.putClientProperty("mnemonic", pestanas.getMnemonicAt(TAB_RUBRICAS));
        pestanas.removeTabAt(TAB_RUBRICAS);
        tblCriterios = getTable("tblCriterios");
        btnInsertarCriterio = getButton("btnInsertarCriterio", null, "crear18", AbstractKeyHandler.getText(20));
        btnBorrarCriterio = getButton("btnBorrarCriterio", null, "borrar18", AbstractKeyHandler.getText(22));
        btnSubir = getButton("btnSubir", null, "subir18", AbstractKeyHandler.getText(25));
        btnBajar = getButton("btnBajar", null, "bajar18", AbstractKeyHandler.getText(26));
        getLabel("lblPuntuacionTotal", "lblPuntuacionTotal.text");
        texPuntuacionTotal = getTextField("texPuntuacionTotal", "texPuntuacionTotal.toolTipText");
        btnTraducir = getButton("btnTraducir", "btnTraducir.toolTipText", "traducir22", AbstractKeyHandler.getText(87));
        btnPrevisualizar = getButton("btnPrevisualizar", "btnPrevisualizarPregunta.toolTipText", "ver22", AbstractKeyHandler.getText(71));
        btnHistorial = getButton("btnHistorial", "btnHistorial.toolTipText", "historialPregunta22", AbstractKeyHandler.getText(83));
        btnImportar = getButton("btnImportar", null, "importar22", AbstractKeyHandler.getText(27));
        btnExportar = getButton("btnExportar", null, "exportar22", AbstractKeyHandler.getText(28));
        btnHistorialPreguntas = getButton("btnHistorialPreguntas", null, "historial22", AbstractKeyHandler.getCtrlShiftText(72));
        btnPreguntasPruebas = getButton("btnPreguntasPruebas", null, "prueba22", AbstractKeyHandler.getCtrlShiftText(85));
        btnBorrarPreguntas = getButton("btnBorrarPreguntas", null, "borrarTodo22", AbstractKeyHandler.getText(34));
        btnBorrarEtiquetas = getButton("btnBorrarEtiquetas", null, "borrarEtiquetas22", AbstractKeyHandler.getCtrlShiftText(69));
        // These base-form controls are hidden for this form, and the base controls start disabled.
        btnEditarClave.setVisible(false);
        btnListado.setVisible(false);
        controles.desactivar();
    }

    /**
     * Four columns: order, description, score and the hidden Criterion. Sorting is turned off so
     * that row order is the criterion order saved by guardarCriterios.
     */
    private void inicializarTablaCriterios() {
        modeloCriterios = new CriterioTableModel(new ColumnConfig(Misc.getBundle("orden"), Criterion.class, "orden"), new ColumnConfig(Misc.getBundle("Preguntas.criterio"), Criterion.class, "descripcion"), new ColumnConfig(Misc.getBundle("Preguntas.puntuacion"), Criterion.class, "puntuacion"), new ColumnConfig("", Criterion.class));
        MiscComponent.initTable(modeloCriterios, tblCriterios, new NumeroCellRenderer(), new int[]{10, 120, 20, 0}, new int[0]);
        tblCriterios.setColumnSorting(false);
        tblCriterios.addCellKeyListener(new CriterioKeyHandler());
        tblCriterios.addCellFocusListener(new CriterioFocusListener());
        tblCriterios.addListSelectionListener(new CriterioSelectionListener());
        tblCriterios.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(final FocusEvent e) {
                // Focusing an empty rubric table inserts a first row. Arriving from a panel starts
                // editing the description of the selected row, or of the first row.
                if (tblCriterios.getRowCount() == 0) {
                    btnInsertarCriterio.doClick();
                } else if (e.getOppositeComponent() instanceof JPanel) {
                    tblCriterios.editCellAt(tblCriterios.getSelectedRow() == -1 ? 0 : tblCriterios.getSelectedRow(), 1);
                }
            }

        });
    }

    private void inicializarTablaExamenes() {
        modeloExamenes = new AplTableModel(new ColumnConfig[]{new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class), new ColumnConfig(Misc.getBundle("lblExamen.text"), String.class), new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class), new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class)});
        MiscComponent.initTable(modeloExamenes, tblExamenes, new SubtleBackgroundCellRenderer(), new int[]{10, 50, 50, 15}, new int[0]);
    }

    /**
     * Hidden column 4 carries the Topic read by getTema.
     */
    private void inicializarTablaTemas() {
        modeloTemas = new AplTableModel(new ColumnConfig[]{new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class), new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class), new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class), new ColumnConfig(Misc.getBundle("lblTema.text"), String.class), new ColumnConfig("", Topic.class)});
        MiscComponent.initTable(modeloTemas, tblTemas, new CriterioRowRenderer(), new int[]{8, 20, 10, 40, 0}, new int[0]);
    }

    /**
     * Runs after injection, when the repositories can be used. QuestionEditDialog instances skip
     * loading the centers.
     */
    @PostConstruct
    private void inicializarPostConstruccion() {
        if (!(this instanceof QuestionEditDialog)) {
            cargarCentros();
        }
    }

    /**
     * Devuelve si el texto del editor está vacio.
     */
    private boolean estaVacio(final JTextPane textPane) {
        // Uses the document length, so a pane holding only spaces counts as non-empty.
        if (textPane.getDocument().getLength() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Comprueba si la acción procede de uno de los botones de historial, pruebas o borrado.
     */
    private boolean esBotonAccionBarra(final Object aux) {
        if (aux == btnHistorial || aux == btnHistorialPreguntas || aux == btnPreguntasPruebas || aux == btnBorrarPreguntas || aux == btnBorrarEtiquetas) {
            return true;
        }
        return false;
    }

    /**
     * Quita el icono de la casilla y restablece su margen.
     */
    private void resetearCheckbox(final JCheckBox chk) {
        chk.setIcon(null);
        chk.setMargin(new Insets(2, 2, 2, 2));
    }

    /**
     * Restaura los iconos a su valor inicial.
     */
    private void restaurarIconos() {
        for (JButton button : botonesIdioma) {
            button.setIcon((ImageIcon) button.getClientProperty("icon"));
            button.setDisabledIcon((ImageIcon) button.getClientProperty("disabledIcon"));
        }
    }

    /**
     * Deja los editores de las respuestas vacios.
     */
    private void limpiarRespuestas() {
        for (int i = 0; i < textosRespuesta.length; i++) {
            textosRespuesta[i].setText(null);
            // Removing the client property unlinks the slot from its Answer2, so a later save
            // builds a new answer for it.
            textosRespuesta[i].putClientProperty("", null);
            actualizarFondo(textosRespuesta[i]);
            chkRespuestas[i].setSelected(false);
            imagenesRespuesta[i].setImageIcon(null);
            resetearCheckbox(chkRespuestas[i]);
        }
        // Clears the image radio selection, which also stops keys from reaching an image helper.
        grupoRadios.clearSelection();
    }

    /**
     * Marca los editores de las respuestas repetidas.
     */
    private void marcarRespuestasRepetidas(final String texto) {
        for (JTextPane pane : textosRespuesta) {
            // Every pane with the same text is marked, including the first one with that text.
            if (!estaVacio(pane) && pane.getText().equals(texto)) {
                pane.setBackground(AplTableCellRenderer.ERROR);
            }
        }
    }

    /**
     * Informa de que el centro seleccionado no tiene asignaturas.
     */
    private void mostrarSinAsignaturas() {
        // Clears the lower combos and topics and disables navigation and New, since nothing below
        // the center can be chosen.
        comboAsignatura.setSelectedIndex(-1);
        comboCurso.removeAllItems();
        temas.removeAll();
        btnPrimero.setEnabled(false);
        btnUltimo.setEnabled(false);
        btnNuevo.setEnabled(false);
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", ((CenterRef) comboCentro.getSelectedItem()).getCode()), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    private void mostrarCriterios() {
        modeloCriterios.removeAll();
        texPuntuacionTotal.setText(null);
        // The total is left empty when there are no criteria.
        if (pregunta.getCriterios().isEmpty()) {
            return;
        }
        final Object[] valores = new Object[modeloCriterios.getColumnCount()];
        for (Criterion criterio : pregunta.getCriteriosSorted()) {
            valores[0] = criterio.getOrder();
            valores[1] = criterio.getDescription();
            valores[2] = criterio.getScore();
            // Hidden column 3 gets the criterion only when it has an id, so guardarCriterios
            // builds new ones for the rest.
            valores[3] = criterio.getId() == null ? null : criterio;
            modeloCriterios.addRow(valores);
        }
        texPuntuacionTotal.setText(formatearPuntuacionTotal());
    }

    private void mostrarExamenes() {
        modeloExamenes.removeAll();
        // Exam usage is read from the test or the open-ended link repository, depending on the
        // question type.
        final List<ExamQuestionDateDto> dtos = pregunta.getType() == TipoPregunta.TEST ? preguntasEnExamen.findExamDatesByQuestionId(pregunta.getId()) : preguntasDesarrolloEnExamen.findExamDatesByQuestionId(pregunta.getId());
        if (dtos.isEmpty()) {
            return;
        }
        final Object[] valores = new Object[modeloExamenes.getColumnCount()];
        for (ExamQuestionDateDto fecha : dtos) {
            valores[0] = ExamUtils.formatDate(fecha.getDate());
            valores[1] = fecha.getDescription();
            valores[2] = fecha.getSubjectCode();
            valores[3] = fecha.getCourseCode();
            modeloExamenes.addRow(valores);
        }
    }

    /**
     * Gestiona la disposición de los controles como el tamaño y la visibilidad.
     */
    protected void ajustarLayout(final boolean inicio) {
        // Visible while languages are on, or when inicio forces it. The MigLayout constraints then
        // reserve the language row and columns, and pack resizes the window to fit.
        final boolean esVisible = ExamConfig.getInstance().getBaseLanguage() != SheetLanguage.NINGUNO || inicio;
        pnlIdioma.setVisible(esVisible);
        lblIdioma.setVisible(esVisible);
        texIdioma.setVisible(esVisible);
        btnTraducir.setVisible(esVisible);
        final MigLayout layout = (MigLayout) pnlIdioma.getParent().getLayout();
        final MigLayout layout2 = (MigLayout) lblIdioma.getParent().getLayout();
        layout.setRowConstraints(esVisible ? "unrel[27,center]unrel[][center][center]unrel[center]unrel" : "[center]unrel[center][center][center]unrel[center]unrel");
        layout2.setColumnConstraints(esVisible ? "rel[fill][80,fill]unrel[fill][100:n,fill]unrel[fill][45:n,fill]unrel[fill][grow,fill][fill][fill]0[fill]" : "rel[fill][80,fill]unrel[fill]0[fill]0[fill][45:n,fill]unrel[fill][grow,fill][fill][fill]0[fill]");
        pack();
    }

    /**
     * Tooltips show the image size when a real image is set. For open-ended questions only slot 0
     * is updated, with the single-answer texts.
     */
    private void actualizarTooltipsImagenes() {
        ImageIcon imageIcon = imagenPregunta.getImageIcon();
        if (imageIcon == null || DefaultImage.isDefault(imageIcon)) {
            MiscComponent.setToolTip(imagenPregunta, Misc.getBundle("imgPregunta.toolTipText"));
        } else {
            MiscComponent.setToolTip(imagenPregunta, Misc.getBundle("imgPregunta.toolTipText.dim", String.valueOf(imageIcon.getIconWidth()), String.valueOf(imageIcon.getIconHeight())));
        }
        for (int i = 0; i < (comboTipo.getSelectedItem() == TipoPregunta.TEST ? imagenesRespuesta.length : 1); i++) {
            imageIcon = imagenesRespuesta[i].getImageIcon();
            if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
                if (imageIcon == null || DefaultImage.isDefault(imageIcon)) {
                    MiscComponent.setToolTip(imagenesRespuesta[i], Misc.getBundle("imgRespuestas.toolTipText", String.valueOf(i + 1)));
                } else {
                    MiscComponent.setToolTip(imagenesRespuesta[i], Misc.getBundle("imgRespuestas.toolTipText.dim", String.valueOf(i + 1), String.valueOf(imageIcon.getIconWidth()), String.valueOf(imageIcon.getIconHeight())));
                }
            } else {
                if (imageIcon == null || DefaultImage.isDefault(imageIcon)) {
                    MiscComponent.setToolTip(imagenesRespuesta[i], Misc.getBundle("imgRespuesta.toolTipText"));
                } else {
                    MiscComponent.setToolTip(imagenesRespuesta[i], Misc.getBundle("imgRespuesta.toolTipText.dim", String.valueOf(imageIcon.getIconWidth()), String.valueOf(imageIcon.getIconHeight())));
                }
            }
        }
    }

    private void actualizarPaginacion() {
        lblEstado.setText(Misc.getBundle("paginacion", String.valueOf(posicionActual), String.valueOf(totalPreguntas)));
        // texIdioma holds the code set by mostrarIdioma. The translation count is appended only
        // when it matches codigoIdioma.
        if (codigoIdioma != null && codigoIdioma.equals((String) texIdioma.getClientProperty(""))) {
            lblEstado.setText(Misc.buildString(lblEstado.getText(), " (", texIdioma.getText(), ": ", Misc.getBundle("paginacion", String.valueOf(posicionActual), String.valueOf(totalTraducciones)), ")"));
        }
    }

    /**
     * Fills up to five slots from the sorted answers; answers beyond the fifth are not shown. Text
     * and image come from the translation when it has them. Each pane keeps its Answer2 as client
     * property "", which the save and validation methods read back.
     */
    private void mostrarRespuestasTest() {
        limpiarRespuestas();
        final Insets insets = new Insets(0, 0, 0, 0);
        final List<String> repetidas = new ArrayList<>();
        int i = 0;
        for (Answer2 respuesta : pregunta.getRespuestasSorted()) {
            if (i > SELECCION_4) {
                break;
            }
            final AnswerTranslation traduccionRespuesta = buscarTraduccion(respuesta);
            textosRespuesta[i].setText(getTextoRespuesta(respuesta, traduccionRespuesta));
            chkRespuestas[i].setSelected(respuesta.isCorrect());
            botonesLatexRespuesta[i].setSelected(respuesta.isLatex());
            actualizarLatexToolTip(botonesLatexRespuesta[i]);
            // Duplicates are detected on the base texts, not on the translated ones.
            if (!"#onlyImage".equals(respuesta.getText())) {
                if (repetidas.contains(respuesta.getText())) {
                    marcarRespuestasRepetidas(respuesta.getText());
                } else {
                    repetidas.add(respuesta.getText());
                }
            }
            // In CONSULTA the correct answer's checkbox shows a tick icon with no margin; other
            // states restore the plain checkbox.
            if (getEstado() == CONSULTA) {
                if (respuesta.isCorrect()) {
                    chkRespuestas[i].setIcon(MiscComponent.getIcon("correcto16.png"));
                    chkRespuestas[i].setMargin(insets);
                }
            } else {
                resetearCheckbox(chkRespuestas[i]);
            }
            // Image priority: the translated image, then the base image, otherwise the
            // placeholder.
            if (respuesta.getImage() == null && (traduccionRespuesta == null || traduccionRespuesta.getImage() == null)) {
                imagenesRespuesta[i].setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
            } else if (traduccionRespuesta != null && traduccionRespuesta.getImage() != null) {
                imagenesRespuesta[i].setImageIcon(traduccionRespuesta.getImage().getImagenIcon(), traduccionRespuesta.getImage().getOriginalIcon());
            } else {
                imagenesRespuesta[i].setImageIcon(respuesta.getImage().getImagenIcon(), respuesta.getImage().getOriginalIcon());
            }
            textosRespuesta[i].putClientProperty("", respuesta);
            i++;
        }
    }

    /**
     * Puts the model answer into the editor that matches its LaTeX flag and its image into
     * imagenRespuesta1. limpiarRespuestas runs first, so test leftovers do not remain.
     */
    private void mostrarRespuestaDesarrollo() {
        limpiarRespuestas();
        if (pregunta.getRespuestaDesarrollo() == null) {
            return;
        }
        final DevelopmentAnswer respuestaDesarrollo = pregunta.getRespuestaDesarrollo();
        if (respuestaDesarrollo.isLatex()) {
            texRespuestaDesarrollo.setText(Misc.html2text(respuestaDesarrollo.getText()));
        } else {
            htmlRespuestaDesarrollo.setText(respuestaDesarrollo.getText());
        }
        btnLatexRespuestaDesarrollo.setSelected(respuestaDesarrollo.isLatex());
        actualizarLatexToolTip(btnLatexRespuestaDesarrollo);
        if (respuestaDesarrollo.getImage() == null) {
            imagenRespuesta1.setImageIcon(DefaultImage.noImage, DefaultImage.noImage);
        } else {
            imagenRespuesta1.setImageIcon(respuestaDesarrollo.getImage().getImagenIcon(), respuestaDesarrollo.getImage().getOriginalIcon());
        }
        ((CardLayout) pnlRespuesta.getLayout()).show(pnlRespuesta, respuestaDesarrollo.isLatex() ? CARD_RESPUESTA_AREA : CARD_RESPUESTA_HTML);
    }

    /**
     * Opens the extended text dialog, read-only in CONSULTA. Otherwise the dialog's text replaces
     * the pane and is also written into the linked Answer2.
     */
    private void editarExtendida(final int indice) {
        final ExtendedTextDialog dialogo = new ExtendedTextDialog(TCap.getInstance(), String.valueOf(indice + 1), textosRespuesta[indice].getText(), botonesLatexRespuesta[indice].isSelected(), getEstado() == CONSULTA);
        if (getEstado() != CONSULTA) {
            textosRespuesta[indice].setText(dialogo.getAnswerText());
            final Answer2 respuesta = (Answer2) textosRespuesta[indice].getClientProperty("");
            if (respuesta != null) {
                respuesta.setText(dialogo.getAnswerText());
            }
        }
    }

    /**
     * Rebuilds the topic table from the question's topics, then ticks the topics of the current
     * course unless a different course is still waiting to be selected.
     */
    private void mostrarTemas() {
        modeloTemas.removeAll();
        final Object[] valores = new Object[modeloTemas.getColumnCount()];
        for (Topic tema : pregunta.getTemaList()) {
            valores[0] = tema.getCourse().getSubject().getCenter().getName();
            valores[1] = tema.getCourse().getSubject().getCode();
            valores[2] = tema.getCourse().getCode();
            valores[3] = tema.getTitle();
            valores[4] = tema;
            modeloTemas.addRow(valores);
        }
        if (cursoSeleccionado == null || Misc.equals(comboCurso.getSelectedItem(), cursoSeleccionado)) {
            seleccionarTemasCurso();
        }
    }

    /**
     * Swaps the description and score of the selected row and filaAux, then moves the selection.
     * The hidden Criterion and the order column stay in place, and guardarCriterios renumbers the
     * order from row position.
     */
    private void intercambiarCriterios(final int filaAux) {
        // Any open edit is cancelled, not committed, before the values are read.
        tblCriterios.editingCanceled(null);
        final int selectedRow = tblCriterios.getSelectedRow();
        final String codigo = getDescripcionCriterio(selectedRow);
        final String codigoDestino = getDescripcionCriterio(filaAux);
        final BigDecimal puntos = getPuntuacion(selectedRow);
        final BigDecimal puntosDestino = getPuntuacion(filaAux);
        setDescripcionCriterio(codigo, filaAux);
        setDescripcionCriterio(codigoDestino, selectedRow);
        setPuntuacionCriterio(puntos, filaAux);
        setPuntuacionCriterio(puntosDestino, selectedRow);
        tblCriterios.setSelectedRow(filaAux);
    }

    /**
     * Moves at most one combo per call: the highest one that differs from the pending selection.
     * Its selection event starts the reload cascade, and the loaders then apply the pending
     * subject and course.
     */
    private void sincronizarCombos() {
        if (comboCentro.getSelectedItem() == null || !comboCentro.getSelectedItem().equals(centroSeleccionado)) {
            comboCentro.setSelectedItem(centroSeleccionado);
        } else if (comboAsignatura.getSelectedItem() == null || !comboAsignatura.getSelectedItem().equals(asignaturaSeleccionada)) {
            comboAsignatura.setSelectedItem(asignaturaSeleccionada);
        } else if (comboCurso.getSelectedItem() == null || !comboCurso.getSelectedItem().equals(cursoSeleccionado)) {
            comboCurso.setSelectedItem(cursoSeleccionado);
        }
    }

    /**
     * Muestra la lista de las etiquetas existentes, filtrada por las del campo de etiquetas cuando se van a seleccionar.
     */
    private void buscarEtiquetas(final boolean seleccionar) {
        new AbstractAplSwingWorker<List<NamedChoice>, Void>(CLASE + ".btnBuscarEtiquetas") {

            public List<NamedChoice> construct() {
                return etiquetas.buscarEtiquetas(seleccionar ? Tag.parseTags(texEtiquetas.getText()) : null);
            }

            public void finished(final List<NamedChoice> lista) {
                if (lista == null || lista.isEmpty()) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.noExistenEtiquetas"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    setFoco();
                } else {
                    final TagSelectionDialog selector = new TagSelectionDialog(TCap.getInstance(), etiquetas, lista, seleccionar);
                    // In selecting mode a confirmed choice replaces the text of the tag field.
                    if (seleccionar) {
                        if (selector.confirmado()) {
                            texEtiquetas.setText(Tag.joinTags(selector.seleccionadas()));
                        }
                        texEtiquetas.requestFocus();
                    } else {
                        setFoco();
                    }
                }
            }

        }.execute(getContentPane());
    }

    /**
     * Muestra el idioma de la pregunta y marca su botón con el icono de seleccionado.
     */
    private void mostrarIdioma() {
        restaurarIconos();
        // With languages off there is no language to mark, so only the icons are reset.
        if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO) {
            return;
        }
        // Saves the shown language and translation as the rollback point used by
        // confirmarCambioIdioma.
        codigoIdiomaAnterior = codigoIdioma;
        traduccionAnterior = traduccion;
        texIdioma.setText(codigoIdioma == null ? ExamConfig.getInstance().getBaseLanguage().getName() : SheetLanguage.fromCode(codigoIdioma).getName());
        texIdioma.putClientProperty("", codigoIdioma);
        // The button to mark is chosen by the question's language code, or by the translation's
        // code when one is shown.
        final String s = (codigoIdioma == null ? pregunta.getLanguage() : traduccion.getIdioma());
        for (final JButton button : botonesIdioma) {
            if (((SheetLanguage) button.getClientProperty("")).getCode().equals(s)) {
                // A disabled button shows its disabled icon, so outside CONSULTA the selected icon
                // is set as the disabled icon to keep the marker visible.
                if (getEstado() != CONSULTA && !button.isEnabled()) {
                    button.setDisabledIcon((ImageIcon) button.getClientProperty("selectedIcon"));
                } else {
                    button.setIcon((ImageIcon) button.getClientProperty("selectedIcon"));
                }
            }
        }
    }

    /**
     * Ticks the topics in tblTemas that belong to the selected course.
     */
    private void seleccionarTemasCurso() {
        temas.clearSelection();
        if (comboCurso.getItemCount() == 0) {
            return;
        }
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            if (((CourseOption) comboCurso.getSelectedItem()).getId().equals(getTema(i).getCourse().getId())) {
                temas.setSelectedCheckboxValue(getTema(i).getTitle());
            }
        }
    }

    /**
     * Moves the caret to the start or the end of the text; empty documents are skipped.
     */
    private void posicionarCursor(final Object componente, final boolean inicio) {
        final JTextComponent component = (JTextComponent) componente;
        if (component.getDocument().getLength() != 0) {
            component.setCaretPosition(inicio ? 0 : component.getDocument().getLength());
        }
    }

    private void setDescripcionCriterio(final Object valor, final int fila) {
        tblCriterios.setValueAt(valor, fila, 1);
    }

    /**
     * Repinta el fondo del componente.
     */
    public void actualizarFondo(JTextPane textPane) {
        textPane.setBackground(UIManager.getColor(textPane.isEnabled() ? "TextField.background" : "TextField.disableBackground"));
    }

    private void setPuntuacionCriterio(final Object valor, final int fila) {
        tblCriterios.setValueAt(valor, fila, 2);
    }

    /**
     * Renders the text at size 20 and compares its width with ANCHO_MAX_IMAGEN. When it is too
     * wide the user is asked: NO fails validation and focuses the field, YES keeps the text.
     */
    private boolean comprobarAnchoFormula(final JTextComponent componente) {
        final String text = componente.getText();
        if (text != null && ExamUtils.latexToIcon(text, null, 20.0F, Color.WHITE, null).getIconWidth() > ANCHO_MAX_IMAGEN && AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Preguntas.msg.anchoImagen"), Misc.getBundle("Preguntas.title"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.NO_OPTION) {
            pestanas.setSelectedIndex(TAB_PREGUNTA);
            componente.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Carga la pregunta indicada.
     */
    protected void buscarCodigo(final Pregunta preguntaBuscada) {
        cargarPreguntaPorCodigo(preguntaBuscada);
    }

    /**
     * Guarda la pregunta del formulario y la devuelve recargada.
     */
    protected Pregunta actualizar() throws Exception {
        return construirPregunta();
    }

    /**
     * Reacts to the type combo. TEST shows the test card, removes the rubric tab and shows all
     * five answer images. Other types show the open-ended card, insert the rubric tab, keep only
     * slot 0 visible and relabel it as the answer.
     */
    private class TipoItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
                    ((CardLayout) pnlTipo.getLayout()).show(pnlTipo, CARD_TEST);
                    // A tab count of 5 means the rubric tab is present and can be removed.
                    if (pestanas.getTabCount() == 5) {
                        pestanas.removeTabAt(TAB_RUBRICAS);
                    }
                } else {
                    ((CardLayout) pnlTipo.getLayout()).show(pnlTipo, CARD_DESARROLLO);
                    pestanas.insertTab((String) pnlRubricas.getClientProperty("titulo"), null, pnlRubricas, null, TAB_RUBRICAS);
                    pestanas.setMnemonicAt(TAB_RUBRICAS, (Integer) pnlRubricas.getClientProperty("mnemonic"));
                }
                chkBarajarRespuestas.setVisible(comboTipo.getSelectedItem() == TipoPregunta.TEST);
                // Slot 0 stays visible for both types because it holds the model answer image.
                for (int i = 1; i < radRespuestas.length; i++) {
                    radRespuestas[i].setVisible(comboTipo.getSelectedItem() == TipoPregunta.TEST);
                    imagenesRespuesta[i].setVisible(comboTipo.getSelectedItem() == TipoPregunta.TEST);
                    botonesImagenRespuesta[i].setVisible(comboTipo.getSelectedItem() == TipoPregunta.TEST);
                }
                radRespuestas[0].setText(comboTipo.getSelectedItem() == TipoPregunta.TEST ? Misc.getBundle("radRespuestas.text", "1") : Misc.getBundle("lblRespuesta.text"));
                MiscComponent.setToolTip(imagenesRespuesta[0], comboTipo.getSelectedItem() == TipoPregunta.TEST ? Misc.getBundle("imgRespuestas.toolTipText", "1") : Misc.getBundle("imgRespuesta.toolTipText"));
                ((MigLayout) radPregunta.getParent().getLayout()).setColumnConstraints(comboTipo.getSelectedItem() == TipoPregunta.TEST ? "[grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill][grow,fill][fill]" : "450[fill][fill]para[fill][fill]450");
            }
        }

    }

    /**
     * Gives selected rows the SELECTED colour and every other row BASE.
     */
    private class CriterioRowRenderer extends SubtleBackgroundCellRenderer {

        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
            return isSelected ? SELECTED : BASE;
        }

    }

    /**
     * Cells are editable only in EDICION or ALTA, and the order column is never editable.
     */
    private class CriterioTableModel extends AplTableModel {

        private static final long serialVersionUID = 2259765798341686978L;

        public CriterioTableModel(final ColumnConfig... columnas) {
            super(columnas);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            if (getEstado() != EDICION && getEstado() != ALTA || column == 0) {
                return false;
            }
            return true;
        }

    }

    /**
     * BigDecimal scores are right-aligned and formatted with the configured grade decimals; other
     * values use the parent's rendering.
     */
    private class NumeroCellRenderer extends SubtleBackgroundCellRenderer {

        @Override
        protected void setValue(final JComponent componente, final Object value) {
            if (value instanceof BigDecimal) {
                ((AplTableCellRenderer.InertLabel) (Object) componente).setHorizontalAlignment(SwingConstants.RIGHT);
                ((AplTableCellRenderer.InertLabel) (Object) componente).setText(MiscBase.formatNumber(ExamConfig.getInstance().getGradeDecimals(), (BigDecimal) value));
            } else {
                super.setValue(componente, value);
            }
        }

    }

    /**
     * In CLAVE, ticking topics enables First and Last only when exactly one is ticked and sets the
     * navigation topic. In EDICION or ALTA, clicking a topic toggles its row in tblTemas: it is
     * added when missing, and removed and unlinked from pregunta when present.
     */
    private class TemaMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Clicks on an empty list are ignored.
            if (temas.getModel().getSize() == 0) {
                return;
            }
            if (getEstado() == CLAVE) {
                btnPrimero.setEnabled(temas.getSelectedCheckboxsCount() == 1);
                btnUltimo.setEnabled(temas.getSelectedCheckboxsCount() == 1);
                idPreguntaSeleccionada = getIdPregunta();
            } else if (getEstado() == EDICION || getEstado() == ALTA) {
                // Uses the last clicked checkbox; nuevo relies on this after ticking the topic it
                // kept.
                final Topic tema = temasPorNombre.get(temas.getItem(temas.getLastSelectedIndex()));
                final int indice = indexOfTema(tema);
                idPreguntaSeleccionada = tema.getId();
                if (indice == -1) {
                    final Object[] valores = new Object[modeloTemas.getColumnCount()];
                    valores[0] = ((CenterRef) comboCentro.getSelectedItem()).getCode();
                    valores[1] = ((SubjectRef) comboAsignatura.getSelectedItem()).getName();
                    valores[2] = ((CourseOption) comboCurso.getSelectedItem()).getCode();
                    valores[3] = tema.getTitle();
                    valores[4] = tema;
                    modeloTemas.addRow(valores);
                } else {
                    if (pregunta != null) {
                        pregunta.removeTema(getTema(indice));
                    }
                    modeloTemas.removeRow(indice);
                }
                if (tblTemas.getRowCount() == 0) {
                    comboCentro.requestFocus();
                } else {
                    tblTemas.setSelectedRow(tblTemas.getRowCount() - 1);
                    tblTemas.scrollToSelection();
                    tblTemas.requestFocus();
                }
            }
        }

        /**
         * Matches topics by id, so a Topic loaded in another query is still found.
         */
        private int indexOfTema(final Topic tema) {
            for (int i = 0; i < tblTemas.getRowCount(); i++) {
                if (getTema(i).getId().equals(tema.getId())) {
                    return i;
                }
            }
            return -1;
        }

    }

    /**
     * Form-wide keys. While editing it first handles moving between answers and within the tables,
     * then passes the event to TCap and the base handler, then handles the fixed Ctrl, Alt and
     * Ctrl+Shift shortcuts, and finally maps action codes to buttons. Codes without a case go to
     * the image helper of the selected radio.
     */
    private class FormKeyListener extends FormKeyHandler {

        private FormKeyListener() {
            super(QuestionEditorForm.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            final java.awt.Component component = e.getComponent();
            if (getEstado() == EDICION || getEstado() == ALTA) {
                final int action = getAction(e.getModifiersEx(), e.getKeyCode());
                // Actions 43 and 44 inside an answer pane move focus through navegarRespuesta, and
                // the event is consumed.
                if (component instanceof JTextPane && (action == 43 || action == 44)) {
                    navegarRespuesta(component, action);
                    e.consume();
                } else if (component == tblExamenes) {
                    if (action == 43) {
                        pestanas.setSelectedIndex(TAB_PREGUNTA);
                        e.consume();
                    } else if (action == 44) {
                        pestanas.setSelectedIndex(TAB_OBSERVACIONES);
                        texObservaciones.requestFocus();
                        e.consume();
                    }
                } else if (component == tblCriterios) {
                    // In the rubric table, actions 43 and 44 end rubric editing. Codes 20, 22, 25
                    // and 26 are the ones whose shortcut texts label the insert, delete, up and
                    // down buttons.
                    if (action == 43 || action == 44) {
                        activarEdicionCriterios(false);
                        e.consume();
                    } else if (action == 45) {
                        tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 1);
                        e.consume();
                    } else if (action == 20) {
                        btnInsertarCriterio.doClick();
                        e.consume();
                    } else if (action == 22) {
                        btnBorrarCriterio.doClick();
                        e.consume();
                    } else if (action == 25) {
                        btnSubir.doClick();
                        e.consume();
                    } else if (action == 26) {
                        btnBajar.doClick();
                        e.consume();
                    }
                }
            }
            TCap.getInstance().handleKeyPressed(e);
            super.keyPressed(e);
            // Ctrl+F1 to Ctrl+F5 open the image of answers 1 to 5.
            if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_F1) {
                btnVerImagenRespuesta1.doClick();
                e.consume();
            } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_F2) {
                btnVerImagenRespuesta2.doClick();
                e.consume();
            } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_F3) {
                btnVerImagenRespuesta3.doClick();
                e.consume();
            } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_F4) {
                btnVerImagenRespuesta4.doClick();
                e.consume();
            } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_F5) {
                btnVerImagenRespuesta5.doClick();
                e.consume();
            } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_SPACE && component instanceof AplTextField) {
                alternarSeleccionRespuesta();
                e.consume();
            } else if (e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK) && e.getKeyCode() == KeyEvent.VK_SPACE) {
                alternarLatexSegunFoco(component);
                e.consume();
            } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && (e.getKeyChar() >= '0' && e.getKeyChar() <= '3' || e.getKeyCode() == KeyEvent.VK_O)) {
                pulsarFormulaPorTecla(e);
                e.consume();
            } else if (e.getModifiersEx() == InputEvent.ALT_DOWN_MASK && e.getKeyChar() >= '0' && e.getKeyChar() <= '3') {
                pulsarExtendidaPorTecla(e);
                e.consume();
            } else if (e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK) && e.getKeyCode() == KeyEvent.VK_H) {
                btnHistorialPreguntas.doClick();
                e.consume();
            } else if (e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK) && e.getKeyCode() == KeyEvent.VK_U) {
                btnPreguntasPruebas.doClick();
                e.consume();
            } else if (e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK) && e.getKeyCode() == KeyEvent.VK_E) {
                btnBorrarEtiquetas.doClick();
                e.consume();
            }
            // Action codes are matched after the shortcuts above. -1 returns without consuming the
            // event.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case -1:
                    return;
                case 10:
                    btnNuevo.doClick();
                    break;
                case 15:
                    if (component == texEtiquetas) {
                        btnBuscarEtiquetas.doClick();
                    }
                    break;
                case 27:
                    btnImportar.doClick();
                    break;
                case 28:
                    btnExportar.doClick();
                    break;
                // Code 29, the one shown on the image buttons, picks the image action from the
                // selected tab and, on the images tab, from the selected radio.
                case 29:
                    if (pestanas.getSelectedIndex() == TAB_PREGUNTA) {
                        if (comboTipo.getSelectedItem() == TipoPregunta.TEST) {
                            btnVerImagenPreguntaTest.doClick();
                        } else if (component == texPreguntaDesarrollo || component == htmlPreguntaDesarrollo) {
                            btnVerImagenPreguntaDesarrollo.doClick();
                        } else {
                            btnVerImagenRespuestaDesarrollo.doClick();
                        }
                    } else if (pestanas.getSelectedIndex() == TAB_IMAGENES) {
                        if (radPregunta.isSelected()) {
                            btnImagenPregunta.doClick();
                        } else if (radRespuesta1.isSelected()) {
                            btnImagenRespuesta1.doClick();
                        } else if (radRespuesta2.isSelected()) {
                            btnImagenRespuesta2.doClick();
                        } else if (radRespuesta3.isSelected()) {
                            btnImagenRespuesta3.doClick();
                        } else if (radRespuesta4.isSelected()) {
                            btnImagenRespuesta4.doClick();
                        } else if (radRespuesta5.isSelected()) {
                            btnImagenRespuesta5.doClick();
                        }
                    }
                    break;
                case 34:
                    btnBorrarPreguntas.doClick();
                    break;
                case 71:
                    btnPrevisualizar.doClick();
                    break;
                case 83:
                    btnHistorial.doClick();
                    break;
                case 87:
                    btnTraducir.doClick();
                    break;
                // Remaining keys go to the image helper of the selected radio and are not consumed
                // here.
                default:
                    if (radPregunta.isSelected()) {
                        ayudanteImagenPregunta.keyPressed(e);
                    } else if (radRespuesta1.isSelected()) {
                        ayudanteImagenRespuesta1.keyPressed(e);
                    } else if (radRespuesta2.isSelected()) {
                        ayudanteImagenRespuesta2.keyPressed(e);
                    } else if (radRespuesta3.isSelected()) {
                        ayudanteImagenRespuesta3.keyPressed(e);
                    } else if (radRespuesta4.isSelected()) {
                        ayudanteImagenRespuesta4.keyPressed(e);
                    } else if (radRespuesta5.isSelected()) {
                        ayudanteImagenRespuesta5.keyPressed(e);
                    }
                    return;
            }
            e.consume();
        }

        /**
         * Desactiva el botón de fórmula de la respuesta cuando su editor queda vacío.
         */
        @Override
        public void keyReleased(final KeyEvent e) {
            super.keyReleased(e);
            // Only the five answer panes are checked; other panes are ignored.
            if (e.getComponent() instanceof JTextPane) {
                final JTextPane pane = (JTextPane) e.getComponent();
                for (int i = 0; i < textosRespuesta.length; i++) {
                    if (textosRespuesta[i] == pane) {
                        if (estaVacio(pane)) {
                            botonesVerFormula[i].setEnabled(false);
                        }
                        break;
                    }
                }
            }
        }

        private void pulsarExtendidaPorTecla(final KeyEvent e) {
            for (final JButton button : botonesExtendida) {
                // Matches the typed digit with the button's slot index plus one.
                if (button.isEnabled() && String.valueOf((Integer) button.getClientProperty("") + 1).equals(String.valueOf(e.getKeyChar()))) {
                    button.doClick();
                    break;
                }
            }
        }

        private void alternarLatexSegunFoco(final java.awt.Component componente) {
            if (componente == texPreguntaTest || componente == htmlPreguntaTest) {
                btnLatexPreguntaTest.doClick();
            } else if (componente == texPreguntaDesarrollo || componente == htmlPreguntaDesarrollo) {
                btnLatexPreguntaDesarrollo.doClick();
            } else if (componente == texRespuestaDesarrollo || componente == htmlRespuestaDesarrollo) {
                btnLatexRespuestaDesarrollo.doClick();
            } else {
                // For an answer pane, the toggle of the pane that owns the focus is clicked.
                for (int i = 0; i < textosRespuesta.length; i++) {
                    if (textosRespuesta[i].isFocusOwner()) {
                        botonesLatexRespuesta[i].doClick();
                    }
                }
            }
        }

        /**
         * O previews the statement formula of whichever type's button is visible and enabled. The
         * VK_E branch previews the model answer under the same conditions. Otherwise the typed
         * digit selects an answer slot.
         */
        private void pulsarFormulaPorTecla(final KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_O && pestanas.getSelectedIndex() == TAB_PREGUNTA) {
                if (btnVerPreguntaTest.isVisible() && btnVerPreguntaTest.isEnabled()) {
                    btnVerPreguntaTest.doClick();
                } else if (btnVerPreguntaDesarrollo.isVisible() && btnVerPreguntaDesarrollo.isEnabled()) {
                    btnVerPreguntaDesarrollo.doClick();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_E && pestanas.getSelectedIndex() == TAB_PREGUNTA && btnVerRespuestaDesarrollo.isVisible() && btnVerRespuestaDesarrollo.isEnabled()) {
                btnVerRespuestaDesarrollo.doClick();
            } else {
                for (final JButton button : botonesVerFormula) {
                    if (button.isEnabled() && String.valueOf((Integer) button.getClientProperty("") + 1).equals(String.valueOf(e.getKeyChar()))) {
                        button.doClick();
                        break;
                    }
                }
            }
        }

        /**
         * Uses setSelected, which fires no action event, so soloUnaRespuesta does not clear the
         * other boxes here.
         */
        private void alternarSeleccionRespuesta() {
            for (int i = 0; i < textosRespuesta.length; i++) {
                if (textosRespuesta[i].isFocusOwner()) {
                    chkRespuestas[i].setSelected(!chkRespuestas[i].isSelected());
                }
            }
        }

        /**
         * Chooses the checkbox to focus from the pane's slot. Action 43 targets the same slot's
         * checkbox, any other action the previous slot's. Example: from answer 3 (index 2), 43
         * focuses checkbox 3 and 44 checkbox 2; going back from answer 1 gives -1 and focuses the
         * test statement editor.
         */
        private void navegarRespuesta(final java.awt.Component componente, final int accion) {
            final int indexOf = List.of(textosRespuesta).indexOf(componente);
            final int i = accion == 43 ? indexOf : indexOf - 1;
            if (i < 0) {
                if (btnLatexPreguntaTest.isSelected()) {
                    texPreguntaTest.requestFocus();
                } else {
                    htmlPreguntaTest.requestFocus();
                }
            } else if (i < textosRespuesta.length) {
                chkRespuestas[i].requestFocus();
            }
        }

    }

    /**
     * Cascade: a new center reloads subjects, a new subject courses and a new course topics.
     * Events are ignored while cargandoCombos is set.
     */
    private class ComboChangeListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && !cargandoCombos) {
                final Object source = e.getSource();
                if (source == comboCentro) {
                    cargarCursos();
                } else if (source == comboAsignatura) {
                    cargarCursosTras();
                } else if (source == comboCurso) {
                    cargarTemas();
                }
            }
        }

    }

    /**
     * When the tab strip gains focus, the component focus came from decides the next step. In
     * CLAVE focus goes back to the combos. In ALTA or EDICION the next tab in the constructor's
     * traversal order is selected, and leaving the exams table returns to the center combo.
     */
    private class TabFocusListener extends FocusAdapter {

        @Override
        public void focusGained(final FocusEvent e) {
            final java.awt.Component component = e.getOppositeComponent();
            if (getEstado() == CLAVE) {
                if (component == comboCurso) {
                    comboCentro.requestFocus();
                } else if (component == comboCentro) {
                    comboCurso.requestFocus();
                }
            } else if (getEstado() == ALTA || getEstado() == EDICION) {
                if (component == chkRespuesta5) {
                    pestanas.setSelectedIndex(TAB_IMAGENES);
                } else if (component == radRespuesta5) {
                    pestanas.setSelectedIndex(TAB_OBSERVACIONES);
                } else if (component == texObservaciones) {
                    pestanas.setSelectedIndex(TAB_EXAMENES);
                } else if (component == tblExamenes) {
                    comboCentro.requestFocus();
                }
            }
        }

    }

    private class CriterioSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Scrolls only once the selection has settled, and only for the rubric table's own
            // selection model.
            if (!e.getValueIsAdjusting() && e.getSource().equals(tblCriterios.getSelectionModel())) {
                tblCriterios.scrollToSelection();
            }
        }

    }

    /**
     * Keys for the rubric cell editors. Action 42 moves forward from description to score to the
     * next row's description, inserting a row after the last. Action 46 moves backwards and 47
     * forwards without inserting. Codes without a case go to the base handler unconsumed.
     */
    private class CriterioKeyHandler extends FormKeyHandler {

        private CriterioKeyHandler() {
            super(QuestionEditorForm.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case -1:
                    return;
                case 1:
                    tblCriterios.editingStopped(null);
                    break;
                case 20:
                    btnInsertarCriterio.doClick();
                    break;
                case 22:
                    btnBorrarCriterio.doClick();
                    break;
                case 42:
                    // Moving on from the score of a row that is not last starts editing the next
                    // description.
                    if (tblCriterios.getSelectedRow() + 1 < tblCriterios.getRowCount() && tblCriterios.getEditingColumn() == 2) {
                        tblCriterios.editCellAt(tblCriterios.getSelectedRow() + 1, 1);
                    } else if (tblCriterios.getEditingColumn() == 1) {
                        tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 2);
                    } else {
                        btnInsertarCriterio.doClick();
                    }
                    break;
                case 46:
                    if (tblCriterios.getSelectedColumn() == 2) {
                        tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 1);
                    } else if (tblCriterios.getSelectedRow() > 0) {
                        tblCriterios.editCellAt(tblCriterios.getSelectedRow() - 1, 2);
                    } else {
                        tblCriterios.editingCanceled(null);
                    }
                    break;
                case 47:
                    if (tblCriterios.getSelectedColumn() == 1) {
                        tblCriterios.editCellAt(tblCriterios.getSelectedRow(), 2);
                    } else if (tblCriterios.getSelectedRow() < tblCriterios.getRowCount() - 1) {
                        tblCriterios.editCellAt(tblCriterios.getSelectedRow() + 1, 1);
                    }
                    break;
                default:
                    super.keyPressed(e);
                    return;
            }
            e.consume();
        }

    }

    /**
     * Focus entering the table enables the rubric buttons while editing. Focus leaving to anything
     * other than the table, its buttons, a root pane or nothing ends rubric editing. Leaving a
     * decimal cell editor refreshes the total first.
     */
    private class CriterioFocusListener implements FocusListener {

        @Override
        public void focusGained(final FocusEvent e) {
            if (getEstado() == EDICION || getEstado() == ALTA) {
                activarEdicionCriterios(true);
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            if (getEstado() == EDICION || getEstado() == ALTA) {
                if (e.getComponent() instanceof AplDecimalField) {
                    texPuntuacionTotal.setText(formatearPuntuacionTotal());
                }
                if (e.getOppositeComponent() != null && e.getOppositeComponent() != tblCriterios && e.getOppositeComponent() != btnInsertarCriterio && e.getOppositeComponent() != btnBorrarCriterio && e.getOppositeComponent() != btnSubir
                        && e.getOppositeComponent() != btnBajar) {
                    // Focus passing to the root pane, such as when a dialog opens, keeps rubric
                    // editing active.
                    if (e.getOppositeComponent() instanceof JRootPane) {
                        return;
                    }
                    activarEdicionCriterios(false);
                }
            }
        }

    }

    /**
     * Every tab change refocuses through setFoco, which chooses the control for the new tab.
     */
    private class TabChangeListener implements ChangeListener {

        @Override
        public void stateChanged(final ChangeEvent e) {
            setFoco();
        }

    }

    /**
     * Gaining focus moves the caret to the end for typing; losing it moves the caret back to the
     * start and rechecks duplicates across all five answers.
     */
    private class RespuestaFocusListener extends FocusAdapter {

        @Override
        public void focusGained(FocusEvent e) {
            super.focusGained(e);
            posicionarCursor(e.getSource(), false);
        }

        @Override
        public void focusLost(final FocusEvent e) {
            super.focusLost(e);
            posicionarCursor(e.getSource(), true);
            comprobarRespuestasRepetidas();
        }

        /**
         * Each background is reset before checking, so an answer no longer duplicated loses its
         * highlight.
         */
        private void comprobarRespuestasRepetidas() {
            final List<String> lista = new ArrayList<>();
            for (JTextPane pane : textosRespuesta) {
                actualizarFondo(pane);
                if (!estaVacio(pane)) {
                    if (lista.contains(pane.getText())) {
                        marcarRespuestasRepetidas(pane.getText());
                    } else {
                        lista.add(pane.getText());
                    }
                }
            }
        }

    }

}
