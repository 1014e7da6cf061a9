/*
 * Runs a question search dialog with cascading filters (center, subject, course, topic) plus type,
 * language, difficulty range and text fields, and shows the matches in a table. The constructor
 * builds the filter controls; after Spring injects the repositories, init fills the difficulty
 * combos and starts the chain of background loaders. Each loader fills its combo while the shared
 * cargando flag mutes FilterChangeListener, selects the matching initial value if one was given,
 * and then starts the next level's loader. buscarResultados turns the combos' placeholder index 0
 * into null and queries the repository; mostrarResultados fills rows whose hidden column 9 carries
 * the full QuestionDto, which the selection getters read back.
 */
package app.search;

import app.alumnos.importacion.TopicRef;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.QuestionDto;
import app.dto.SubjectRef;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.exam.Course;
import app.exam.Topic;
import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Diálogo de búsqueda de preguntas
 *
 */
@SuppressWarnings({"squid:S00107", "unchecked", "serial"})
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class QuestionSearch extends AbstractAplSearch<AplTextField> {

  private static final long serialVersionUID = 8803619708187713751L;

  // Named integers used as row-array indexes in mostrarResultados and as a column check in the
  // cell renderer.
  private static final int VALOR_1 = 1;
  private static final int VALOR_2 = 2;
  private static final int VALOR_3 = 3;
  private static final int VALOR_4 = 4;
  private static final int VALOR_5 = 5;
  private static final int VALOR_6 = 6;
  private static final int VALOR_7 = 7;
  private static final int VALOR_8 = 8;
  private static final int VALOR_9 = 9;

  // Field-injected, so the repositories are still null inside the constructor and can only be used
  // from init onward.
  @Autowired
  private AsignaturaRepository asignaturaRepository;
  @Autowired
  private CentroRepository centroRepository;
  @Autowired
  private CursoRepository cursoRepository;
  @Autowired
  private PreguntaRepository preguntaRepository;

  // Center, subject, course and topic combos keep a placeholder "all" entry at index 0, which the
  // id getters turn into null, meaning no filter on that level.
  private AplComboBox<Object> centroCombo;
  private AplComboBox<Object> asignaturaCombo;
  private AplComboBox<Object> cursoCombo;
  private AplComboBox<String> temaCombo;
  private AplComboBox<TipoPregunta> tipoCombo;
  private AplComboBox<SheetLanguage> idiomaCombo;
  // Both difficulty combos show 1 to 10; toDificultad subtracts one before the value reaches the
  // query.
  private AplComboBox<Integer> dificultadDesdeCombo;
  private AplComboBox<Integer> dificultadHastaCombo;
  private AplTextField palabrasClaveField;
  private AplTextField observacionesField;
  private AplTextField etiquetasField;

  // One listener instance is shared by the center, subject, course and both difficulty combos and
  // tells them apart by event source.
  private final FilterChangeListener filterListener = new FilterChangeListener();
  /**
   * Mapa que empareja el nombre del tema con el tema
   */
  private final Map<String, Topic> temasPorNombre = new Hashtable<>();
  /**
   * Criterios de búsqueda iniciales
   */
  private final CenterRef centroInicial;
  // Values passed in by the caller; each loader selects its own one after filling its combo, while
  // temaInicial is a topic id matched against the loaded topics.
  private final SubjectRef asignaturaInicial;
  private final CourseOption cursoInicial;
  private final Long temaInicial;


  /**
   * Indica que se están cargando los elementos de los combos
   */
  private boolean cargando = false;

  // Builds the dialog from its form description and filter controls only; data loading waits for
  // init, because the injected repositories are not available yet.
  public QuestionSearch(final Window padre,
                        final CenterRef centroItemDto,
                        final SubjectRef asignaturaItemDto,
                        final CourseOption cursoItemDto,
                        final Long idTema) {
    super(padre, "jfd/BuscarPreguntas.jfd", "BuscarPreguntas", null, false, false, false);
    this.centroInicial = centroItemDto;
    this.asignaturaInicial = asignaturaItemDto;
    this.cursoInicial = cursoItemDto;
    this.temaInicial = idTema;

    // Must run before the focus policy is set, since the combos and text fields it lists are null
    // until createFilters creates them.
    createFilters();

    setFocusTraversalPolicy(new java.awt.Component[]{centroCombo, asignaturaCombo, cursoCombo, temaCombo, tipoCombo,
        idiomaCombo, dificultadDesdeCombo, dificultadHastaCombo, palabrasClaveField, observacionesField, etiquetasField});
  }

  /**
   * Indica cuál es la asignatura asociada a la pregunta seleccionada en la tabla
   *
   * @return asignatura de la fila seleccionada
   */
  public SubjectRef getAsignaturaSeleccionada() {
    // A selected row of -1 means nothing is selected, so the method returns null instead of
    // reading the model.
    if (tblResultado.getSelectedRow() != -1) {
      // Column 9 holds the whole QuestionDto added by mostrarResultados, so the subject fields are
      // rebuilt from it rather than from the visible text.
      final QuestionDto questionDto = (QuestionDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), 9);
      return new SubjectRef(questionDto.getAsignaturaId(), questionDto.getAsignaturaNombre(), questionDto.getAsignaturaCodigo());
    }
    return null;
  }

  /**
   * Indica cuál es el centro asociado a la pregunta seleccionada en la tabla
   *
   * @return centro de la fila seleccionada
   */
  public CenterRef getCentroSeleccionado() {
    if (tblResultado.getSelectedRow() != -1) {
      final QuestionDto questionDto = (QuestionDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), 9);
      return new CenterRef(questionDto.getCentroId(), questionDto.getCentroNombre(), questionDto.getCentroCodigo());
    }
    return null;
  }

  /**
   * Indica cuál es el curso asociado a la pregunta seleccionada en la tabla
   *
   * @return curso de la fila seleccionada
   */
  public CourseOption getCursoSeleccionado() {
    if (tblResultado.getSelectedRow() != -1) {
      final QuestionDto questionDto = (QuestionDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), 9);
      return new CourseOption(questionDto.getCursoId(), questionDto.getCursoNombre());
    }
    return null;
  }

  /**
   * Indica cuál es la pregunta seleccionada en la tabla
   *
   * @return pregunta de la fila seleccionada
   */
  public QuestionDto getSelectedQuestion() {
    // Same column 9 lookup as the other getters, returning the DTO itself or null when no row is
    // selected.
    return tblResultado.getSelectedRow() == -1 ? null : (QuestionDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), 9);
  }

  @Deprecated
  public FindValue getFindValue() {
    // Always returns null.
    return null;
  }

  /**
   * Indica cuál es el tema asociado a la pregunta seleccionada en la tabla
   *
   * @return tema de la fila seleccionada
   */
  public TopicRef getTemaSeleccionado() {
    if (tblResultado.getSelectedRow() != -1) {
      final QuestionDto questionDto = (QuestionDto) modeloTabla.getValueAt(tblResultado.getSelectedRow(), 9);
      // The TopicRef is built from the question's topic id together with the question's own id and
      // code.
      return new TopicRef(questionDto.getTemaId(), questionDto.getId(), questionDto.getCodigo());
    }
    return null;
  }

  @Override
  public void setFoco() {
    centroCombo.requestFocus();
  }

  @Override
  protected void ajustarControles() {
    super.ajustarControles();

    if (idiomaCombo != null) {
      // The language combo is enabled only when a base language is configured; with NINGUNO it
      // stays disabled, and createFilters also moves it out of the layout.
      idiomaCombo.setEnabled(ExamConfig.getInstance().getBaseLanguage() != SheetLanguage.NINGUNO);
    }
    // The status label shows the row count through the bundle message, or is cleared when the
    // table is empty.
    this.lblEstado.setText(tblResultado.getRowCount() == 0 ? null : Misc.getBundle("totalPreguntas", String.valueOf(tblResultado.getRowCount())));
  }

  @Override
  protected void ayuda() {
    AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
  }

  @Override
  protected List<QuestionDto> buscarResultados() {
    // Type NINGUNO becomes null, meaning no type filter; difficulties are converted to zero-based
    // values and the three text fields are passed as typed.
    return preguntaRepository.findPreguntasFiltradas(getCentroId(), getAsignaturaId(),
        getCursoId(), getTemaId(), tipoCombo.getSelectedItem() == TipoPregunta.NINGUNO ? null : (TipoPregunta) tipoCombo.getSelectedItem(), getIdiomaCodigo(), toDificultad(dificultadDesdeCombo), toDificultad(dificultadHastaCombo),
        palabrasClaveField.getText(),
        observacionesField.getText(), etiquetasField.getText());
  }

  @Override
  protected SearchKeyHandler createKeyHandler() {
    // The custom handler keeps the clear button in step with typing in the text fields.
    return new KeyReleaseHandler();
  }

  /**
   * Buscará la última página, pero en este formulario solo permitiremos una página
   */
  @Override
  protected void buscarUltimaPagina() {
  }

  // Creates and lays out every filter control from the form; the placeholder entries added here
  // are what the id getters treat as index 0.
  protected void createFilters() {

    final JPanel filterPanel = getPanel("pnlFiltros", "lblPregunta.text");
    getLabel("lblCentro", "lblCentro.text");
    this.centroCombo = getComboBox("cmbCentro", "cmbCentro.toolTipText");
    this.centroCombo.addItem(Misc.getBundle("todos"));
    this.centroCombo.addItemListener(filterListener);
    // A prototype value fixes the combo's width, so long center names loaded later do not resize
    // the layout.
    this.centroCombo.setPrototypeDisplayValue("XXXXXXXXXX");

    getLabel("lblAsignatura", "lblAsignatura.text");
    this.asignaturaCombo = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
    // Events fired here while cursoCombo is still null are ignored by the listener's null guard.
    this.asignaturaCombo.addItemListener(filterListener);
    this.asignaturaCombo.addItem(Misc.getBundle("todas"));
    this.asignaturaCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");

    getLabel("lblCurso", "lblCurso.text");
    this.cursoCombo = getComboBox("cmbCurso", "cmbCurso.toolTipText");
    this.cursoCombo.addItem(Misc.getBundle("todos"));
    this.cursoCombo.addItemListener(filterListener);
    this.cursoCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");

    getLabel("lblTema", "lblTema.text");
    this.temaCombo = getComboBox("cmbTema", "cmbTema.toolTipText");
    this.temaCombo.addItem(Misc.getBundle("todos"));
    // The topic combo has no listener; its selection is read only when a search runs.
    this.temaCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");

    getLabel("lblTipo", "lblTipo.text");
    // Lists every TipoPregunta value, including NINGUNO, which stands for "any type".
    this.tipoCombo = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");

    // Control de idioma (se quita si no hay lenguaje base)
    final var lblIdioma = getLabel("lblIdioma", "lblIdioma.text");
    this.idiomaCombo = getComboBox("cmbIdioma", SheetLanguage.availableLanguages(), "cmbIdioma.toolTipText");
    // The popup shows as many rows as there are languages, so none are hidden behind a scroll bar.
    this.idiomaCombo.setMaximumRowCount(this.idiomaCombo.getItemCount());

    var lblDificultad = getLabel("lblDificultad", "lblDificultad.text");
    var lblDificultadDesde = getLabel("lblDificultadDesde", "desde");
    // Created empty here; initDefaults adds the values 1 to 10 later.
    dificultadDesdeCombo = (AplComboBox<Integer>) getComboBox("cmbDificultadDesde");
    dificultadDesdeCombo.addItemListener(this.filterListener);
    var lblDificultadHasta = getLabel("lblDificultadHasta", "hasta");
    dificultadHastaCombo = (AplComboBox<Integer>) getComboBox("cmbDificultadHasta");
    dificultadHastaCombo.addItemListener(this.filterListener);

    // Si no hay idioma base, la dificultad ocupa el lugar del idioma en la primera fila
    if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO) {
      filterPanel.remove(lblIdioma);
      // The difficulty label takes the filter panel cell that the language label held.
      filterPanel.add(lblDificultad, "cell 10 0,alignx right,growx 0");

      // The language combo's parent panel is reused: the combo is removed and the panel gets four
      // columns for the from/to labels and combos.
      var pnlLevel = (JPanel) idiomaCombo.getParent();
      pnlLevel.remove(idiomaCombo);
      pnlLevel.remove(lblDificultad);
      var layout = (MigLayout) pnlLevel.getLayout();
      // Label columns alternate with combo columns that are at least 30 pixels wide.
      layout.setColumnConstraints("[fill][30:n,fill][fill][30:n,fill]");
      pnlLevel.add(lblDificultadDesde, "cell 0 0,alignx right,growx 0");
      pnlLevel.add(dificultadDesdeCombo, "cell 1 0");
      pnlLevel.add(lblDificultadHasta, "cell 2 0,alignx right,growx 0");
      pnlLevel.add(dificultadHastaCombo, "cell 3 0");
    }

    getLabel("lblPalabrasClave", "lblTexto.text");
    palabrasClaveField = getTextField("texPalabrasClave");

    getLabel("lblObservaciones", "lblObservaciones.text");
    observacionesField = getTextField("texObservaciones", "texObservaciones.toolTipText");

    getLabel("lblEtiquetas", "lblEtiquetas.text");
    etiquetasField = getTextField("texEtiquetas", "texEtiquetas.toolTipText");
    etiquetasField.setTextPrompt(Misc.getBundle("ejemploEtiquetas"));

    setTitle(getTitulo());
    MiscComponent.setWindowSize(this, 6);
  }

  @Override
  protected void iniciarTabla() {
    // Column 0 is the row number and column 9 holds the QuestionDto; mostrarResultados fills
    // columns 1 to 8 from the DTO.
    this.modeloTabla = new AplTableModel(new ColumnConfig[]{new ColumnConfig("", Integer.class),// 0
        new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),// 1
        new ColumnConfig(Misc.getBundle("lblAsignatura.text"), String.class),// 2
        new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),// 3
        new ColumnConfig(Misc.getBundle("lblTema.text"), String.class),// 4
        new ColumnConfig(Misc.getBundle("lblTipo.text"), String.class),// 5
        new ColumnConfig(Misc.getBundle("lblDificultad.text"), Integer.class),// 6
        new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),  // 7
        new ColumnConfig(Misc.getBundle("respuestas"), Long.class),  // 8
        new ColumnConfig("", QuestionDto.class),// 9 - El objeto completo
    });

    // The table is set up with CenteredCellRenderer, which centers columns 5 and 7.
    MiscComponent.initBasicTable(modeloTabla, tblResultado, new CenteredCellRenderer());
  }

  @Override
  protected boolean isNavegacion() {
    // No page navigation; together with the empty buscarUltimaPagina, results always come as a
    // single page.
    return false;
  }

  @Override
  protected void mostrarResultados(final List<?> lista) {
    // Pintar los resultados
    int nFila = 0;
    // One row array is reused for every question; all ten slots are overwritten on each pass
    // before addRow.
    final Object fila[] = new Object[modeloTabla.getColumnCount()];
    for (QuestionDto pregunta : (List<QuestionDto>) cast(QuestionDto.class, lista)) {
      nFila++;
      // Row numbers start at 1: the counter is incremented before it is stored.
      fila[0] = nFila;
      fila[1] = pregunta.getCentroNombre();
      fila[2] = pregunta.getAsignaturaNombre();
      fila[VALOR_3] = pregunta.getCursoNombre();
      fila[VALOR_4] = pregunta.getTemaTitulo();
      fila[VALOR_5] = pregunta.getTipo().getDescripcion();
      // Difficulty is stored zero-based and shown one-based, so a stored 4 is displayed as 5, the
      // same scale as the difficulty combos.
      fila[VALOR_6] = pregunta.getDificultad() + 1;
      // Question text is stored as HTML and converted to plain text for the table cell.
      fila[VALOR_7] = Misc.html2text(pregunta.getTexto());
      fila[VALOR_8] = pregunta.getNumRespuestas();
      // Keeping the DTO in the hidden last column lets the selection getters rebuild center,
      // subject, course and topic without another query.
      fila[9] = pregunta;
      modeloTabla.addRow(fila);
    }
    // Ajustar el tamaño de las columnas
    MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[]{15, 20, 20, 60, 12, 12, 100, 12, 0});
  }

  @Override
  protected void setValoresDefecto() {
    // Vaciar tabla
    modeloTabla.removeAll();

    // Inicializar valores filtros
    this.centroCombo.setSelectedIndex(0);
    // Resetting the center and subject combos to index 0 puts them back on their "all"
    // placeholder.
    this.asignaturaCombo.setSelectedIndex(0);
    this.temaCombo.setSelectedIndex(0);
    this.tipoCombo.setSelectedItem(TipoPregunta.NINGUNO);

    this.idiomaCombo.setSelectedItem(ExamConfig.getInstance().getBaseLanguage());
    // 1 to 10 is the full range, which updateClearButton recognises as default by indexes 0 and 9.
    this.dificultadDesdeCombo.setSelectedItem(1);
    this.dificultadHastaCombo.setSelectedItem(10);

    lblEstado.setText(null);
  }

  @Override
  protected Set<ConstraintViolation<?>> validar(final java.awt.Component pestana) {
    // Returns null, so no constraint checks run on the filters.
    return null;
  }

  /**
   * Cargará las asignaturas relacionadas con el centro seleccionado
   */
  private void loadAsignaturas() {
    // construct fetches the subjects of the currently selected center (null id for the
    // placeholder) and finished passes the list to showData.
    new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

      public List<SubjectRef> loadData() {
        return asignaturaRepository.findItemsByCentro(getCentroId());
      }

      public void showData(final List<SubjectRef> lista) {
        if (lista != null) {
          // The flag stays raised while items are added and the initial subject is selected, so
          // the listener does not clear and reload the course combo in the meantime.
          cargando = true;

          for (SubjectRef item : lista) {
            asignaturaCombo.addItem(item);
          }
          if (asignaturaInicial != null) {
            asignaturaCombo.setSelectedItem(asignaturaInicial);
          }

          // With the listener muted, courses are loaded here explicitly; if no initial subject was
          // selected, the combo stays on its placeholder and loadCursos queries with a null
          // subject id.
          cargando = false;

          // Cargar los cursos
          loadCursos();
        }
      }

      @Override
      public Object construct() throws Exception {
        return loadData();
      }

      @Override
      public void finished(final List<SubjectRef> resultado) {
        showData((List<SubjectRef>) resultado);
      }
    }.queue(getContentPane());
  }

  /**
   * Actualizar el estado de limpiar cuando sea posible limpiar, y no lo esté y viceversa
   */
  private void updateClearButton() {
    // The clear button is enabled when a center is chosen, the difficulty range is not the full 1
    // to 10 (indexes 0 and 9), any text field has content, or the table has rows.
    btnLimpiar.setEnabled(centroCombo.getSelectedIndex() != 0 ||
        dificultadDesdeCombo.getSelectedIndex() != 0 || dificultadHastaCombo.getSelectedIndex() != 9 ||
        !palabrasClaveField.isEmpty() || !observacionesField.isEmpty() || !etiquetasField.isEmpty() ||
        tblResultado.getRowCount() != 0);
  }

  /**
   * Cargará los centros disponibles
   */
  private void loadCentros() {
    new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

      public List<CenterRef> loadData() {
        // Valid users get every center (null group id); other users get only centers of their
        // configured group.
        return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
      }

      public void showData(final List<CenterRef> lista) {
        if (lista != null) {
          cargando = true;

          for (CenterRef item : lista) {
            centroCombo.addItem(item);
          }
          // The initial center is selected while the listener is muted, so its subjects are loaded
          // by this explicit call.
          if (centroInicial != null) {
             centroCombo.setSelectedItem(centroInicial);
             // Cargar asignaturas en base a este centro
             loadAsignaturas();
          }

          cargando = false;
        }

        // Runs even when the list is null; the clear button then depends only on whether a real
        // center (index above 0) is selected.
        ajustarControles();
        btnLimpiar.setEnabled(centroCombo.getSelectedIndex() > 0);
      }

      @Override
      public Object construct() throws Exception {
        return loadData();
      }

      @Override
      public void finished(final List<CenterRef> resultado) {
        showData((List<CenterRef>) resultado);
      }
    }.queue(getContentPane());
  }

  /**
   * Cargar los cursos asociados a la asignatura seleccionada
   */
  private void loadCursos() {
    new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

      // Uses the subject currently selected, which may be the placeholder, giving a null id.
      public List<CourseOption> loadData() {
        // Cargar los cursos asociados a la asignatura seleccionada
        return cursoRepository.findCursoItemsByAsignatura(getAsignaturaId());
      }

      public void showData(final List<CourseOption> lista) {
        if (lista != null) {
          cargando = true;

          for (CourseOption item : lista) {
            cursoCombo.addItem(item);
          }
          // Selected under the raised flag so the listener does not also start loadTemas; the
          // explicit call below does it once.
          if (cursoInicial != null) {
            cursoCombo.setSelectedItem(cursoInicial);
          }

          cargando = false;

          // Cargar temas en base a este curso
          loadTemas();
        }
      }

      @Override
      public Object construct() throws Exception {
        return loadData();
      }

      @Override
      public void finished(final List<CourseOption> resultado) {
        showData((List<CourseOption>) resultado);
      }
    }.queue(getContentPane());
  }

  /**
   * Cargará los niveles de dificultad de búsqueda
   */
  private void initDefaults() {
    this.tipoCombo.setSelectedItem(TipoPregunta.NINGUNO);

    // Fills both difficulty combos with 1 to 10, so index i holds value i + 1.
    for (var index = 0; index < 10; index++) {
      this.dificultadDesdeCombo.addItem(index + 1);
      this.dificultadHastaCombo.addItem(index + 1);
    }

    // Starts on the base language and the full difficulty range, the same defaults that
    // setValoresDefecto restores.
    this.idiomaCombo.setSelectedItem(ExamConfig.getInstance().getBaseLanguage());
    this.dificultadDesdeCombo.setSelectedItem(1);
    this.dificultadHastaCombo.setSelectedItem(10);
  }

  /**
   * Cargará los temas definidos dentro del curso
   */
  private void loadTemas() {
    new AbstractAplSwingWorker<Course, Void>(CLASE + ".cargarTemas") {

      public Course loadData() {
        // An empty Optional becomes null, and showData then leaves the topic combo with only its
        // placeholder.
        return cursoRepository.findByIdConDetalles(getCursoId()).orElse(null);
      }

      public void showData(final Course curso) {
        if (curso != null) {
          // Topics are added in sortedTopics order; the map is keyed by title, so a later topic
          // with the same title replaces the earlier one in the map.
          for (Topic tema : curso.sortedTopics()) {
            temaCombo.addItem(tema.getTitle());
            temasPorNombre.put(tema.getTitle(), tema);
          }

          // The initial topic is found by id among the mapped topics and selected by title; with
          // no match the placeholder stays selected.
          if (temaInicial != null) {
             temasPorNombre.values().stream()
                           .filter(tema -> tema.getId().equals(temaInicial))
                           .findFirst().ifPresent(tema -> temaCombo.setSelectedItem(tema.getTitle()));
          }
        }
      }

      @Override
      public Object construct() throws Exception {
        return loadData();
      }

      @Override
      public void finished(final Course resultado) {
        showData((Course) resultado);
      }
    }.queue(getContentPane());
  }

  // --------------------------------------
  // Métodos privados
  // ---------------------------------------

  /**
   * @return identificador de la asignatura
   */
  private Long getAsignaturaId() {
    // Index 0 is the "all" entry, a plain string, so it must not be cast to SubjectRef.
    return this.asignaturaCombo.getSelectedIndex() == 0 ? null : ((SubjectRef) this.asignaturaCombo.getSelectedItem()).getId();
  }

  /**
   * @return identificador del centro
   */
  private Long getCentroId() {
    return this.centroCombo.getSelectedIndex() == 0 ? null : ((CenterRef) this.centroCombo.getSelectedItem()).getId();
  }

  /**
   * @return identificador del curso
   */
  private Long getCursoId() {
    return this.cursoCombo.getSelectedIndex() == 0 ? null : ((CourseOption) this.cursoCombo.getSelectedItem()).getId();
  }

  /**
   * @return código del idioma (si es diferente a por defecto)
   */
  private String getIdiomaCodigo() {
    if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO) {
      return null;
    } else {
      // Choosing the base language means no language filter (null); any other language is sent by
      // its code.
      return this.idiomaCombo.getSelectedItem() == ExamConfig.getInstance().getBaseLanguage() ? null : ((SheetLanguage) this.idiomaCombo.getSelectedItem()).getCodigo();
    }
  }

  /**
   * @return identificador del tema
   */
  private Long getTemaId() {
    // The combo holds only titles, so the id is looked up in temasPorNombre, which is filled
    // together with the combo.
    return this.temaCombo.getSelectedIndex() == 0 ? null : temasPorNombre.get(this.temaCombo.getSelectedItem()).getId();
  }

  private Integer toDificultad(final AplComboBox<Integer> combo) {
    // Converts the shown one-based value to the stored zero-based one: 1 becomes 0 and 10 becomes
    // 9.
    return ((Integer) combo.getSelectedItem()) - 1;
  }

  // Runs after Spring has injected the repositories; the difficulty values must exist before
  // loading starts, and the dialog is shown last.
  @PostConstruct
  private void init() {
    initDefaults();
    loadCentros();

    setVisible(true);
  }

  /**
   * Clase interna que centra las celdas de las columnas de tipo y texto
   */
  private class CenteredCellRenderer extends SubtleBackgroundCellRenderer {

    public CenteredCellRenderer() {
      // Column 7, the text column, is handed to the parent renderer's column list.
      super(new int[]{7});
    }

    @Override
    public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                   final boolean hasFocus, final int row, final int column) {

      java.awt.Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // Column 5 (type) and column 7 (text) are centered; the cast relies on the parent renderer
      // returning an InertLabel.
      if (column == VALOR_5 || column == 7) {
        ((AplTableCellRenderer.InertLabel) cell).setHorizontalAlignment(SwingConstants.CENTER);
      }

      return cell;
    }
  }

  /**
   * Clase privada interna que manejará los cambios en los combos
   *
   */
  private class FilterChangeListener implements ItemListener {

    @Override
    public void itemStateChanged(final ItemEvent event) {
      // Only SELECTED events are handled, which skips the DESELECTED event paired with each
      // change, and nothing happens while a loader is filling combos.
      if (event.getStateChange() == ItemEvent.SELECTED && !cargando) {
        final Object itemAfectado = event.getSource();

        // Difficulty changes alter no other combo; they only refresh the clear button.
        if (itemAfectado == dificultadDesdeCombo || itemAfectado == dificultadHastaCombo) {
          updateClearButton();
        } else if (itemAfectado == centroCombo && asignaturaCombo != null) {
          // Combo de asignaturas
          asignaturaCombo.removeAllItems();
          // The subject combo is reset to its placeholder before reloading, so an old center's
          // subjects never stay listed.
          asignaturaCombo.addItem(Misc.getBundle("todas"));
          updateClearButton();

          // Se ha elegido un centro: cargamos las asignaturas de este centro
          if (centroCombo.getSelectedIndex() != 0) {
            loadAsignaturas();
          }
        } else if (itemAfectado == asignaturaCombo && cursoCombo != null) {
          // Combo de cursos
          cursoCombo.removeAllItems();
          // The course combo is emptied and gets its placeholder back; courses are reloaded only
          // when a real subject is chosen.
          cursoCombo.addItem(Misc.getBundle("todos"));

          // Se ha elegido una asignatura: cargamos los cursos de esta asignatura
          if (asignaturaCombo.getSelectedIndex() != 0) {
            loadCursos();
          }
        } else if (itemAfectado == cursoCombo && temaCombo != null) {
          // Combo de temas
          temaCombo.removeAllItems();
          temaCombo.addItem(Misc.getBundle("todos"));
          // The title map is cleared together with the topic combo so getTemaId never resolves a
          // title from a previous course.
          temasPorNombre.clear();

          // Se ha elegido un curso: cargamos los temas de este curso
          if (cursoCombo.getSelectedIndex() != 0) {
            loadTemas();
          }
        }
      }
    }
  }

  /**
   * Actualiza el botón de limpiar al soltar teclas en los campos de texto
   *
   */
  private class KeyReleaseHandler extends SearchKeyHandler {
    @Override
    public void keyReleased(final KeyEvent e) {
      // Only key releases in text fields refresh the clear button, since text content is one of
      // its conditions.
      if (e.getComponent() instanceof AplTextField) {
        updateClearButton();
      }
    }
  }
}
