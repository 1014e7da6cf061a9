package app.alumnos.importacion;

import app.enums.ChangeType;
import app.enums.TipoPregunta;
import app.exam.Answer2;
import app.exam.Pregunta;
import app.exam.Tag;
import app.exam.Topic;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * La clase {@code TestGenerationDialog} es un diálogo para la generación de pruebas de preguntas.
 * <p>
 * Este diálogo
 * permite seleccionar preguntas basadas en etiquetas, temas y número de preguntas, y realizar
 * acciones como aceptar la selección, marcar/desmarcar preguntas, mover preguntas, y previsualizar
 * exámenes o preguntas. También muestra contadores de preguntas seleccionadas y no seleccionadas.
 * </p>
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TestGenerationDialog extends AbstractAplDialog {
  private static final long serialVersionUID = -7540339720596985402L;
  /*
   * Índices de las columnas del modelo de la tabla.
   */
  private static final int COLUMN_CHECK = 0;
  private static final int COLUMN_ORDER = 1;
  private static final int COLUMN_DIFFICULTY = 2;
  private static final int COLUMN_LABELS = 3;
  private static final int COLUMN_EXAMS = 4;
  private static final int COLUMN_TOPICS = 5;
  private static final int COLUMN_CORRECT = 6;
  private static final int COLUMN_TEXT = 7;
  private static final int COLUMN_QUESTION = 8;
  private static final int COLUMN_MARKED = 9;
  /**
   * Color de las filas que coinciden con las etiquetas buscadas.
   */
  private static final Color COLOR_MODIFIED = ChangeType.MODIFICACION.getColor();
  private static final String CARD_MARCAR = "cardMarcar";
  private static final String CARD_MOVER = "cardMover";
  private final List<QuestionDto> questionList;
  private final Map<Long, QuestionDto> questionMap;
  private final List<Topic> topics;
  private final TipoPregunta testType;
  private final int totalQuestions;
  private final int maxAnswers;
  @Autowired
  private PreguntaRepository preguntaRepository;
  private AplLabel colorErroneasLabel;
  private AplLabel erroneasLabel;
  private AplLabel colorCoincideLabel;
  private AplLabel coincideLabel;
  private AplLabel seleccionadasLabel;
  private AplLabel noSeleccionadasLabel;
  private AplTable questionsTable;
  private AplTextField labelsField;
  private JButton marcarButton;
  private JButton desmarcarButton;
  private JButton principioButton;
  private JButton subirButton;
  private JButton bajarButton;
  private JButton finalButton;
  private JButton aceptarButton;
  private JButton preguntaButton;
  private JButton previsualizarPreguntaButton;
  private JButton previsualizarExamenButton;
  private JList<String> topicsList;
  private JPanel labelsPanel;
  private JPanel selectionPanel;
  private AplTableModel tableModel;
  /**
   * Número de preguntas seleccionadas.
   */
  private int selectedCount;

  /**
   * Construcción.
   *
   * @param padre          padre
   * @param listaPregunta  lista de preguntas
   * @param hPreguntas     mapa de preguntas
   * @param totalPreguntas número total de preguntas
   * @param temas          temas
   * @param respuestasMaximas respuestas máximas
   * @param tipo           tipo de prueba
   */
  public TestGenerationDialog(final Window padre,
                              final List<QuestionDto> listaPregunta,
                              final Map<Long, QuestionDto> hPreguntas,
                              final int totalPreguntas,
                              final int respuestasMaximas,
                              final List<Topic> temas,
                              final TipoPregunta tipo) {
    super(padre, "jfd/DatosGenerarPrueba.jfd", "DatosGenerarPrueba");
    questionList = listaPregunta;
    questionMap = hPreguntas;
    totalQuestions = totalPreguntas;
    maxAnswers = respuestasMaximas;
    topics = temas;
    testType = tipo;
    // Every map entry is loaded as a checked row, so the map size is the initial selected count.
    selectedCount = hPreguntas.size();
    // Components must exist before the table model is built, and rows must be loaded before
    // ajustarControles selects row 0 and shows the row total.
    initComponents();
    initTable();
    loadTopics();
    loadRows();
    ajustarControles();
  }

  /**
   * Construcción sin lista de preguntas candidatas.
   *
   * @param padre        padre
   * @param hPreguntas   mapa de preguntas
   * @param temas        temas
   * @param tipo         tipo
   */
  public TestGenerationDialog(final Window padre,
                              final Map<Long, QuestionDto> hPreguntas,
                              final List<Topic> temas,
                              final TipoPregunta tipo) {
    // Without a candidate list the dialog only reorders the given questions, with 0 as total and 5
    // as the maximum number of answers.
    this(padre, null, hPreguntas, 0, 5, temas, tipo);
  }

  /**
   * Procesa los eventos de acción.
   *
   * @param e evento acción
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    super.actionPerformed(e);
    if (e.getSource() == aceptarButton) {
      accept();
    } else if (e.getSource() == marcarButton) {
      markAll(true);
    } else if (e.getSource() == desmarcarButton) {
      markAll(false);
    } else if (e.getSource() == principioButton) {
      moveToStart();
    } else if (e.getSource() == subirButton) {
      moveUp();
    } else if (e.getSource() == bajarButton) {
      moveDown();
    } else if (e.getSource() == finalButton) {
      moveToEnd();
    } else if (e.getSource() == previsualizarPreguntaButton) {
      preview(true);
    } else if (e.getSource() == previsualizarExamenButton) {
      preview(false);
    } else if (e.getSource() == preguntaButton) {
      editQuestion();
    }
  }

  /**
   * Vuelve atrás.
   */
  @Override
  public void salir() {
    // In reorder mode, leaving always stores the current row order without asking.
    if (questionList == null) {
      syncSelection();
      dispose();
      return;
    }
    int respuesta = AplOptionPane.showDialog(getContentPane(),
        Misc.getBundle("msg.guardar"),
        Misc.getBundle("msg.salir"),
        JOptionPane.QUESTION_MESSAGE,
        AplOptionPane.Opcion.YES_NO_CANCEL,
        2);

    if (respuesta == JOptionPane.YES_OPTION) {
      // Goes through accept, so its confirmations apply and a declined one keeps the dialog open.
      aceptarButton.doClick();
    } else if (respuesta == JOptionPane.NO_OPTION) {
      dispose();
    } else {
      setFoco();
    }
  }

  /**
   * Establece el foco.
   */
  @Override
  public void setFoco() {
    if (questionList != null) {
      labelsField.requestFocus();
    } else if (questionsTable.getRowCount() != 0) {
      questionsTable.requestFocus();
    }
  }

  /**
   * Ajusta los controles.
   */
  @Override
  protected void ajustarControles() {
    super.ajustarControles();
    MiscComponent.setFocusEnter(getContentPane(), false);
    labelsPanel.setVisible(questionList != null);
    colorErroneasLabel.setVisible(questionList != null);
    erroneasLabel.setVisible(questionList != null);
    colorCoincideLabel.setVisible(questionList != null);
    coincideLabel.setVisible(questionList != null);
    aceptarButton.setVisible(questionList != null);
    // The label search, legend and accept button appear only with a candidate list. The exam
    // preview appears only in reorder mode.
    previsualizarExamenButton.setVisible(questionList == null);
    showCard();
    questionsTable.setSelectedRow(0);
    lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(questionsTable.getRowCount())));
    setFoco();
  }

  /**
   * Ayuda.
   */
  @Override
  protected void ayuda() {
    AplOptionPane.showDialog(this,
        Misc.getBundle("msg.enDesarrolloAyuda"),
        Misc.getBundle("msg.informacion"),
        JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Crea el manejador de teclado del diálogo.
   *
   * @return manejador
   */
  @Override
  protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
    return new QuestionKeyHandler();
  }

  /**
   * Valida.
   *
   * @param parent componente padre
   * @return conjunto de violaciones de restricción
   */
  @Override
  protected Set<ConstraintViolation<?>> validar(final java.awt.Component parent) {
    return null;
  }

  /**
   * Muestra la tarjeta de paneles de selección o movimiento.
   */
  private void showCard() {
    ((CardLayout) selectionPanel.getLayout()).show(selectionPanel, questionList == null ? CARD_MOVER : CARD_MARCAR);
  }

  /**
   * Mueve una pregunta hacia abajo en la tabla.
   */
  private void moveDown() {
    int row = questionsTable.getSelectedRow();
    // Nothing moves when the selected row is already last. Renumbering keeps the order column at
    // 1..n.
    if (row < questionsTable.getRowCount() - 1) {
      tableModel.moveRow(row, row, row + 1);
      questionsTable.setSelectedRow(row + 1);
      renumberRows();
    }
  }

  /**
   * Acciones al pulsar el botón ACEPTAR.
   */
  private void accept() {
    int cont = 0;
    boolean mayor = false;
    for (int i = 0; i < questionsTable.getRowCount(); i++) {
      if (isChecked(i)) {
        cont++;
        if (exceedsMaxAnswers(i)) {
          mayor = true;
        }
      }
    }
    // The second confirmation is only asked when the first is not needed or is answered YES.
    // Declining either one leaves the dialog open with nothing saved.
    if ((mayor && AplOptionPane.showDialog(this,
        Misc.getBundle("DatosGenerarPrueba.msg.respuestasMaximas", String.valueOf(maxAnswers)),
        Misc.getBundle("DatosGenerarPrueba.title"),
        JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) != JOptionPane.YES_OPTION)
        || (cont > totalQuestions
        && AplOptionPane.showDialog(this,
        Misc.getBundle("DatosGenerarPrueba.msg.totalPreguntas"),
        Misc.getBundle("DatosGenerarPrueba.title"),
        JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) != JOptionPane.YES_OPTION)) {
      return;
    }

    // The caller's map is updated in place: checked rows are added or replaced by id, and
    // unchecked ones are removed, so the caller sees the result after dispose.
    for (int i = 0; i < questionsTable.getRowCount(); i++) {
      final QuestionDto question = getQuestion(i);

      if (isChecked(i)) {
        questionMap.put(question.getId(), question);
      } else if (questionMap.get(question.getId()) != null) {
        questionMap.remove(question.getId());
      }
    }
    // The message is still shown and the dialog still closes when nothing is checked, only with a
    // different text.
    AplOptionPane.showDialog(getContentPane(),
        Misc.getBundle(cont == 0 ? "DatosGenerarPrueba.msg.noPreguntas" : "DatosGenerarPrueba.msg.generar"),
        Misc.getBundle("msg.informacion"),
        JOptionPane.INFORMATION_MESSAGE);
    dispose();
  }

  /**
   * Mueve una pregunta hacia arriba en la tabla.
   */
  private void moveUp() {
    int row = questionsTable.getSelectedRow();
    if (row > 0) {
      tableModel.moveRow(row, row, row - 1);
      questionsTable.setSelectedRow(row - 1);
      renumberRows();
    }
  }

  /**
   * Mueve una pregunta al final de la tabla.
   */
  private void moveToEnd() {
    int row = questionsTable.getSelectedRow();
    if (row < questionsTable.getRowCount() - 1) {
      tableModel.moveRow(row, row, questionsTable.getRowCount() - 1);
      questionsTable.setSelectedRow(questionsTable.getRowCount() - 1);
      renumberRows();
    }
  }

  /**
   * Edita una pregunta seleccionada.
   */
  private void editQuestion() {
    if (questionsTable.getSelectedRow() == -1) {
      return;
    }

    int row = questionsTable.getSelectedRow();
    final QuestionDto question = getQuestion(row);
    // Opens the edit dialog for the question id and refreshes the row from the Pregunta it
    // returns.
    final Pregunta pregunta = ((QuestionEditDialog) TCap.resolveBean("modificarPregunta",
        QuestionEditDialog.class, TCap.getInstance(), question.getId(), true)).getPregunta();
    question.setEtiquetas(Tag.joinTags(pregunta.getEtiquetas()));
    question.setCuestion(Misc.html2text(pregunta.getStatement()));
    // Counts the answers flagged correct, e.g. 2 correct out of 4 answers shows "2/4" in the
    // correct column.
    question.setCorrectas((int) pregunta.getRespuestasSorted().stream().filter(Answer2::isCorrect).count());
    question.setNumRespuestas(pregunta.getRespuestasSorted().size());
    tableModel.setValueAt(question.getEtiquetas(), row, COLUMN_LABELS);
    tableModel.setValueAt(question.getCorrectas() + "/" + question.getNumRespuestas(), row, COLUMN_CORRECT);
    tableModel.setValueAt(question.getCuestion(), row, COLUMN_TEXT);
    tableModel.setValueAt(question, questionsTable.getSelectedRow(), COLUMN_QUESTION);
  }

  /**
   * Previsualiza la pregunta seleccionada o la prueba completa.
   *
   * @param singleQuestion true para previsualizar solo la pregunta seleccionada
   */
  private void preview(final boolean singleQuestion) {
    if (questionsTable.getSelectedRow() == -1) {
      return;
    }

    // The row is kept so the selection can be restored after ajustarControles moves it back to row
    // 0.
    final int row = questionsTable.getSelectedRow();
    cargandoDatos(Misc.getBundle(singleQuestion ? "previsualizandoPregunta" : "DatosGenerarPrueba.previsualizando"));
    AbstractAplSwingWorker<JasperPrint, Void> worker = new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".previsualizar") {
      public JasperPrint loadPreview() throws JRException {
        final List<QuestionDto> lista;
        if (singleQuestion) {
          final Pregunta pregunta = preguntaRepository.findWithDetailsById(getQuestion(questionsTable.getSelectedRow()).getId()).orElse(null);
          lista = pregunta == null ? null : preguntaRepository.listModelos(pregunta);
        } else {
          // The exam preview first rewrites the map with every row in table order, so the preview
          // follows the current order.
          syncSelection();
          lista = preguntaRepository.listModelosFromMap(questionMap);
        }
        return buildReport(lista);
      }

      public void showPreview(final JasperPrint data) {
        if (data == null) {
          AplOptionPane.showDialog(getContentPane(),
              Misc.getComponentBundle("msg.sinDatos"),
              Misc.getBundle("msg.aviso"),
              JOptionPane.WARNING_MESSAGE);
        } else {
          new JasperViewer(TCap.getInstance(),
              data,
              Misc.getComponentBundle("visor"));
        }
        ajustarControles();
        questionsTable.setSelectedRow(row);
      }

      @Override
      public Object construct() throws Exception {
        return loadPreview();
      }

      @Override
      public void finished(final JasperPrint result) {
        showPreview((JasperPrint) result);
      }
    };
    worker.execute(getContentPane());
  }

  /**
   * Mueve una pregunta al principio de la tabla.
   */
  private void moveToStart() {
    int row = questionsTable.getSelectedRow();
    if (row > 0) {
      tableModel.moveRow(row, row, 0);
      questionsTable.setSelectedRow(0);
      renumberRows();
    }
  }

  /**
   * Carga las filas de la tabla con las preguntas generadas.
   */
  private void loadRows() {
    int cont = 0;
    final Object[] rowData = new Object[tableModel.getColumnCount()];
    List<QuestionDto> temporal = new ArrayList<>(questionMap.values());
    // Questions already chosen come first, checked and in their natural sort order. Candidates not
    // in the map follow unchecked and continue the numbering, e.g. 3 chosen rows and then
    // candidates 4, 5, and so on.
    Collections.sort(temporal);
    for (QuestionDto question : temporal) {
      rowData[COLUMN_CHECK] = true;
      cont++;
      rowData[COLUMN_ORDER] = cont;
      // Difficulty is shown one higher than stored, e.g. 0 appears as 1.
      rowData[COLUMN_DIFFICULTY] = question.getDificultad() + 1;
      rowData[COLUMN_LABELS] = question.getEtiquetas();
      rowData[COLUMN_EXAMS] = question.getExamenes();
      rowData[COLUMN_TOPICS] = question.chaptersText();
      if (question.getCorrectas() != null) {
        rowData[COLUMN_CORRECT] = question.getCorrectas() + "/" + question.getNumRespuestas();
      }
      rowData[COLUMN_TEXT] = Misc.html2text(question.getCuestion());
      rowData[COLUMN_QUESTION] = question;
      rowData[COLUMN_MARKED] = false;
      tableModel.addRow(rowData);
    }
    if (questionList != null) {
      for (QuestionDto question : questionList) {
        if (questionMap.get(question.getId()) == null) {
          rowData[COLUMN_CHECK] = false;
          cont++;
          rowData[COLUMN_ORDER] = cont;
          rowData[COLUMN_DIFFICULTY] = question.getDificultad() + 1;
          rowData[COLUMN_LABELS] = question.getEtiquetas();
          rowData[COLUMN_EXAMS] = question.getExamenes();
          rowData[COLUMN_TOPICS] = question.chaptersText();
          if (question.getCorrectas() != null) {
            rowData[COLUMN_CORRECT] = question.getCorrectas() + "/" + question.getNumRespuestas();
          }
          rowData[COLUMN_TEXT] = Misc.html2text(question.getCuestion());
          rowData[COLUMN_QUESTION] = question;
          rowData[COLUMN_MARKED] = false;
          tableModel.addRow(rowData);
        }
      }
      updateCounters(selectedCount);
    }
  }

  /**
   * Carga la lista de temas en el componente JList.
   */
  private void loadTopics() {
    final DefaultListModel<String> model = new DefaultListModel<>();
    topics.forEach(topic -> model.addElement(" " + topic.getChapter() + " - " + topic.getTitle()));
    topicsList.setModel(model);
  }

  /**
   * Quita la marca de coincidencia con las etiquetas de todas las filas.
   */
  private void unmarkAll() {
    for (int i = 0; i < tableModel.getRowCount(); i++) {
      tableModel.setValueAt(false, i, COLUMN_MARKED);
    }
    questionsTable.repaint();
  }

  /**
   * Construye el informe de la previsualización.
   *
   * @param lista listado.
   * @return un nuevo {@code JasperPrint}
   * @throws JRException si falla el informe
   */
  private JasperPrint buildReport(final List<QuestionDto> lista) throws JRException {
    // A null or empty list yields null, which showPreview reports as no data.
    if (lista == null || lista.isEmpty()) {
      return null;
    }

    final Map<String, Object> param;
    param = ExamUtils.getReportParams();
    param.put("previsualizacion", Boolean.TRUE);
    // The template depends on the double-column setting. The previsualizacion parameter is set to
    // true for both.
    return JasperFillManager.fillReport(this.getClass().
            getResourceAsStream("/jasper/"
                + (ExamConfig.getInstance().isDobleColumna()
                ? "ConsultarPruebaX2.jasper"
                : "ConsultarPrueba.jasper")),
        param, new DataSource(lista));
  }

  /**
   * Obtiene las etiquetas de la fila seleccionada.
   *
   * @param fila fila
   * @return etiquetas
   */
  private String getLabels(final int fila) {
    return (String) tableModel.getValueAt(fila, COLUMN_LABELS);
  }

  /**
   * Obtiene el objeto dto seleccionada.
   *
   * @param fila fila
   * @return dto
   */
  private QuestionDto getQuestion(final int fila) {
    return (QuestionDto) tableModel.getValueAt(fila, COLUMN_QUESTION);
  }

  /**
   * Inicializa los componentes visuales.
   */
  private void initComponents() {
    labelsPanel = getPanel("pnlEtiquetas");
    getLabel("lblEtiquetas", "lblEtiquetas.text");
    labelsField = getTextField("texEtiquetas", "texEtiquetas.toolTipText");
    labelsField.setTextPrompt(Misc.getBundle("ejemploEtiquetas"));
    getLabel("lblTemas", "lblTemas.text");
    topicsList = getList("lisTemas", 2, "lisTemas.toolTipText");
    // La lista de temas es solo informativa: no admite selección
    topicsList.setSelectionModel(new DefaultListSelectionModel() {
      private static final long serialVersionUID = 1L;

      @Override
      public void setSelectionInterval(final int index0, final int index1) {
        super.removeSelectionInterval(index0, index1);
      }
    });
    questionsTable = getTable("tblPreguntas");
    questionsTable.addMouseListener(new TableMouseAdapter());
    selectionPanel = getPanel("pnlSeleccionar");
    // Los números son los códigos de acción de los atajos de teclado
    marcarButton = getButton("btnMarcar", null, "marcar18", AbstractKeyHandler.getText(20));
    desmarcarButton = getButton("btnDesmarcar", null, "desmarcar18", AbstractKeyHandler.getText(22));
    principioButton = getButton("btnPrincipio", null, "principio18", AbstractKeyHandler.getText(5));
    subirButton = getButton("btnSubir", null, "subir18", AbstractKeyHandler.getText(25));
    bajarButton = getButton("btnBajar", null, "bajar18", AbstractKeyHandler.getText(26));
    finalButton = getButton("btnFinal", null, "final18", AbstractKeyHandler.getText(8));
    colorErroneasLabel = getLabel("lblColorErroneas", "");
    colorErroneasLabel.setBackground(AplTableCellRenderer.ERROR_SELECTED);
    erroneasLabel = getLabel("lblErroneas");
    colorCoincideLabel = getLabel("lblColorCoincide", "");
    colorCoincideLabel.setBackground(COLOR_MODIFIED);
    coincideLabel = getLabel("lblCoincide");
    seleccionadasLabel = getLabel("lblPreguntasSeleccionadas", "");
    noSeleccionadasLabel = getLabel("lblPreguntasNoSeleccionadas", "");
    aceptarButton = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(82));
    preguntaButton = getButton("btnPregunta", null, "preguntas22", AbstractKeyHandler.getText(84));
    previsualizarPreguntaButton = getButton("btnPrevisualizarPregunta", "btnPrevisualizarPregunta.toolTipText",
        "ver22", AbstractKeyHandler.getText(71));
    previsualizarExamenButton = getButton("btnPrevisualizarExamen", null, "prueba22", AbstractKeyHandler.getText(16));
    setTitulo(questionList == null ? Misc.getBundle("DatosGenerarPrueba.title.preguntas")
        : Misc.getBundle("DatosGenerarPrueba.title.resultados"));
    setTitle(getTitulo());
    MiscComponent.setWindowSize(this, 6);
  }

  /**
   * Inicializa la tabla con el modelo, el renderizador y los parámetros de las columnas.
   * Configura propiedades de la tabla como ordenamiento, arrastre de filas, y editores de celda.
   * Añade listeners para manejar eventos de la tabla.
   */
  private void initTable() {
    tableModel = new QuestionTableModel(new ColumnConfig("", Boolean.class),
        new ColumnConfig(Misc.getBundle("orden"), Integer.class),
        new ColumnConfig(Misc.getBundle("lblDificultad.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblEtiquetas.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblExamenes.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblTemas.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblCorrectas.text"), String.class),
        new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
        new ColumnConfig("", QuestionDto.class),
        new ColumnConfig("", Boolean.class));
    // A width of 0 hides a column: the check column in reorder mode, the correct-answers column
    // unless the type is TEST, and the two data columns.
    MiscComponent.initTable(tableModel, questionsTable, new QuestionCellRenderer(), new int[]{
        questionList == null ? 0 : 5, 8, 8, 10, 10, 8, testType == TipoPregunta.TEST ? 8 : 0, 120, 0, 0},
        new int[0]);
    // Columns are removed from the view only, highest index first, so each later getColumn call
    // still finds the intended column by view index. The model keeps all ten columns, so the
    // COLUMN_ constants stay valid for tableModel.
    questionsTable.getColumnModel().removeColumn(questionsTable.getColumnModel().getColumn(COLUMN_MARKED));
    questionsTable.getColumnModel().removeColumn(questionsTable.getColumnModel().getColumn(COLUMN_QUESTION));
    if (questionList == null) {
      questionsTable.getColumnModel().removeColumn(questionsTable.getColumnModel().getColumn(COLUMN_CHECK));
      // In reorder mode sorting is off and rows can be dragged, because row position is the
      // question order that syncSelection later stores.
      questionsTable.setColumnSorting(false);
      questionsTable.setDragEnabled(true);
    }
    ((JCheckBox) questionsTable.getCellEditor(0).getComponent()).addItemListener(new CheckBoxListener());
    questionsTable.addListSelectionListener(new TableSelectionListener());
  }

  /**
   * Indica si la pregunta está marcada.
   *
   * @param fila fila
   * @return marcada.
   */
  private Boolean isMarked(final int fila) {
    return (Boolean) tableModel.getValueAt(fila, COLUMN_MARKED);
  }

  /**
   * Indica si la fila puede ser marcada. Para las preguntas test solo se podrán marcar
   * preguntas que tengan al menos una respuesta correcta.
   *
   * @param fila fila
   * @return true si la fila cumple los criterios para ser seleccionable.
   */
  private boolean isSelectable(final int fila) {
    // Development questions are always selectable. Other types need a known, non-zero number of
    // correct answers.
    if (testType == TipoPregunta.DESARROLLO) {
      return true;
    }
    final Integer correctas = getQuestion(fila).getCorrectas();
    return correctas != null && correctas != 0;
  }

  /**
   * Indica si la pregunta excede el número máximo de respuestas.
   *
   * @param row row
   * @return exceed.
   */
  private boolean exceedsMaxAnswers(final int row) {
    return getQuestion(row).getNumRespuestas() > maxAnswers;
  }

  /**
   * Indica si la pregunta está seleccionada.
   *
   * @param fila fila
   * @return marcada.
   */
  private boolean isChecked(final int fila) {
    return (Boolean) tableModel.getValueAt(fila, COLUMN_CHECK);
  }

  /**
   * Marca o desmarca todas las filas de la tabla.
   *
   * @param marcar true para marcar, false para desmarcar.
   */
  private void markAll(final boolean marcar) {
    // Ends any active checkbox edit first, so the editor does not hold a value that differs from
    // the ones written below.
    questionsTable.editingStopped(null);
    int cont = 0;
    for (int i = 0; i < questionsTable.getRowCount(); i++) {
      // Rows that cannot be selected keep their current check. The counter becomes the number of
      // selectable rows, or 0 when unmarking.
      if (isSelectable(i)) {
        tableModel.setValueAt(marcar, i, COLUMN_CHECK);
        getQuestion(i).setOrden((long) i);
        cont++;
      }
    }
    selectedCount = marcar ? cont : 0;
    updateCounters(selectedCount);
  }

  /**
   * Filtra las filas de la tabla basándose en las etiquetas ingresadas en el campo de texto.
   * Marca visualmente las filas que contienen las etiquetas seleccionadas.
   */
  private void filterByLabels() {
    boolean marca = false;
    for (int i = 0; i < tableModel.getRowCount(); i++) {
      // A row matches when any of its tag names contains any searched name as a substring, e.g.
      // searching "alg" matches a tag named "algebra".
      final Set<Tag> buscados = Tag.parseTags(labelsField.getText());
      final Set<Tag> nuevos = Tag.parseTags(getLabels(i));
      for (final Tag n : nuevos) {
        if (marca) {
          break;
        }
        for (final Tag b : buscados) {
          if (n.getName().contains(b.getName())) {
            marca = true;
            break;
          }
        }
      }
      tableModel.setValueAt(marca, i, COLUMN_MARKED);
      // The flag is reset so each row is judged on its own tags.
      marca = false;
    }
    questionsTable.repaint();
  }

  /**
   * Sincroniza la selección actual de la tabla con el mapa de preguntas.
   * Actualiza el mapa con las preguntas seleccionadas y establece su orden basado en la posición en la tabla.
   */
  private void syncSelection() {
    // Every row is stored, checked or not, with its 0-based row position as its order.
    questionMap.clear();
    for (int i = 0; i < questionsTable.getRowCount(); i++) {
      final QuestionDto current = getQuestion(i);
      current.setOrden((long) i);
      questionMap.put(current.getId(), current);
    }
  }

  /**
   * Renumera las filas de la tabla.
   */
  private void renumberRows() {
    for (int i = 0; i < questionsTable.getRowCount(); i++) {
      tableModel.setValueAt(i + 1, i, COLUMN_ORDER);
    }
  }

  /**
   * Actualiza los contadores de preguntas seleccionadas y no seleccionadas.
   *
   * @param seleccionadas número de preguntas seleccionadas
   */
  private void updateCounters(final int seleccionadas) {
    // Example with totalQuestions 10: 7 selected leaves 3 remaining, shown in red. 12 selected
    // gives -2, so the selected count turns red and the remaining count shows 0.
    final int restantes = totalQuestions - seleccionadas;
    final boolean algoSeleccionado = restantes < 0;
    seleccionadasLabel.setForeground(algoSeleccionado ? Color.RED : Color.BLACK);
    seleccionadasLabel.setText(Misc.getBundle("lblPreguntasSeleccionadas.text", String.valueOf(seleccionadas)));
    noSeleccionadasLabel.setForeground(restantes > 0 ? Color.RED : Color.BLACK);
    noSeleccionadasLabel.setText(Misc.getBundle("lblPreguntasNoSeleccionadas.text", algoSeleccionado ? "0" : String.valueOf(restantes)));
  }

  /**
   * Listener para el checkbox de selección en la tabla.
   */
  private class CheckBoxListener implements ItemListener {
    /**
     * Gestiona cambio de estado.
     *
     * @param e evento
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
      if (questionsTable.getEditorComponent() instanceof JCheckBox) {
        final JCheckBox box = (JCheckBox) questionsTable.getEditorComponent();
        int row = questionsTable.getSelectedRow();
        if (box.isSelected()) {
          if (testType == TipoPregunta.TEST) {
            // In a TEST the check is reverted when the question has more than one correct answer,
            // and the counter is left unchanged.
            if (getQuestion(row).getCorrectas() != null && getQuestion(row).getCorrectas() > 1) {
              questionsTable.editingStopped(null);
              tableModel.setValueAt(false, row, COLUMN_CHECK);
              AplOptionPane.showDialog(getContentPane(),
                  Misc.getBundle("DatosGenerarPrueba.msg.multirespuesta"),
                  Misc.getBundle("msg.informacion"),
                  JOptionPane.INFORMATION_MESSAGE);
              return;
            }
          }
          selectedCount++;
          // A newly checked question gets the current time in milliseconds as its order, which is
          // larger than any row index set by markAll or syncSelection.
          getQuestion(row).setOrden(new Date().getTime());
        } else {
          selectedCount--;
        }
      }
      updateCounters(selectedCount);
      questionsTable.editingStopped(null);
    }
  }

  /**
   * Renderizador de celdas de la tabla.
   * Cambia el color de fondo de las celdas basándose en su selección y estado (error o marcada).
   */
  private class QuestionCellRenderer extends SubtleBackgroundCellRenderer {
    /**
     * Devuelve el color de fondo para esta celda.
     * Cambia el color basado en si está seleccionada, o si es un error o válida.
     *
     * @param isSelected si está seleccionada
     * @param row        fila
     * @param column     columna
     * @return el color apropiado
     */
    @Override
    protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
      // Priority order: a selected valid row is green, then rows that are not selectable or have
      // too many answers get the error color, then rows matched by the label search.
      if (isSelected && isSelectable(row) && !exceedsMaxAnswers(row)) {
        return ExamUtils.GREEN;
      }
      if (!isSelectable(row) || exceedsMaxAnswers(row)) {
        return ERROR;
      }
      if (isMarked(row)) {
        return COLOR_MODIFIED;
      }
      return BASE;
    }

    /**
     * Devuelve el componente de celda para renderizar.
     *
     * @param table      tabla
     * @param value      valor de la celda
     * @param isSelected si está seleccionada
     * @param hasFocus   si tiene foco
     * @param row        fila
     * @param column     columna
     * @return componente
     */
    @Override
    public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                            final boolean hasFocus, final int row, final int column) {
      final java.awt.Component l = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (column == COLUMN_ORDER || column == COLUMN_DIFFICULTY || column == COLUMN_EXAMS || column == COLUMN_TOPICS
          || column == COLUMN_CORRECT) {
        ((AplTableCellRenderer.InertLabel) l).setHorizontalAlignment(SwingConstants.CENTER);
      }
      return l;
    }
  }

  /**
   * Modelo de tabla para datos de preguntas
   * Personaliza el comportamiento de edición de celdas.
   */
  private class QuestionTableModel extends AplTableModel {
    private static final long serialVersionUID = -4721330108506135476L;

    /**
     * Construcción.
     *
     * @param columns columnas
     */
    public QuestionTableModel(final ColumnConfig... columns) {
      super(columns);
    }

    /**
     * Saber si la celda se puede editar.
     *
     * @param row    row
     * @param column columna
     * @return isCellEditable
     */
    @Override
    public boolean isCellEditable(final int row, final int column) {
      // Only the check column is editable, and only in selection mode. A row with an unknown
      // correct count stays editable.
      return column == COLUMN_CHECK && questionList != null
          && (getQuestion(row).getCorrectas() == null || isSelectable(row));
    }

    /**
     * Mueve una fila a otra posición.
     *
     * @param fromIndex posición anterior
     * @param toIndex   nueva posición
     */
    @Override
    public void dragRow(final int fromIndex, final int toIndex) {
      super.dragRow(fromIndex, toIndex);
      // Dragging renumbers too, so the order column reads 1..n after any move.
      renumberRows();
    }
  }

  /**
   * Manejador de eventos de teclado personalizado para el diálogo.
   * Maneja acciones específicas de atajos de teclado.
   */
  private class QuestionKeyHandler extends AbstractAplDialog.DialogKeyHandler {
    /**
     * Construcción.
     */
    private QuestionKeyHandler() {
      super(TestGenerationDialog.this);
    }

    /**
     * Tecla pulsada.
     *
     * @param e evento
     */
    @Override
    public void keyPressed(final KeyEvent e) {
      super.keyPressed(e);
       // La barra espaciadora alterna la selección de la pregunta actual
      if (e.getKeyCode() == KeyEvent.VK_SPACE && isSelectable(questionsTable.getSelectedRow())) {
        final int fila = questionsTable.getSelectedRow();
        final boolean marcada = isChecked(fila);
        tableModel.setValueAt(!marcada, fila, COLUMN_CHECK);
        // The counter follows the toggle. A newly checked question gets the current time as its
        // order, as with the checkbox.
        if (marcada) {
          selectedCount--;
        } else {
          selectedCount++;
          getQuestion(questionsTable.getSelectedRow()).setOrden(new Date().getTime());
        }
        updateCounters(selectedCount);
        e.consume();
        // TAB dentro de la tabla mueve el foco al campo de etiquetas
      } else if (e.getKeyCode() == KeyEvent.VK_TAB && e.getComponent() == questionsTable) {
        labelsField.requestFocus();
        /* SUBIR o BAJAR mueven la selección hacia arriba o abajo en la tabla */
      } else if (questionList != null && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
        moveSelection(e.getKeyCode());
        e.consume();
      }
      switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
        case 20: { // Marcar todas las preguntas
          marcarButton.doClick();
          break;
        }
        case 22: { // Desmarcar todas las preguntas
          desmarcarButton.doClick();
          break;
        }
        case 5: { // Mover la pregunta seleccionada al inicio de la tabla
          principioButton.doClick();
          break;
        }
        case 25: { // Subir la pregunta seleccionada una posición
          subirButton.doClick();
          break;
        }
        case 26: { // Bajar la pregunta seleccionada una posición
          bajarButton.doClick();
          break;
        }
        case 8: { // Mover la pregunta seleccionada al final de la tabla
          finalButton.doClick();
          break;
        }
        case 82: { // Aceptar el diálogo con las preguntas seleccionadas
          aceptarButton.doClick();
          break;
        }
        case 84: { // Editar la pregunta seleccionada
          preguntaButton.doClick();
          break;
        }
        case 71: { // Previsualizar la pregunta seleccionada
          previsualizarPreguntaButton.doClick();
          break;
        }
        case 16: { // Previsualizar el examen basado en las preguntas seleccionadas
          previsualizarExamenButton.doClick();
          break;
        }
        // Unmapped actions return without consuming the event.
        default: {
          return;
        }
      }
      e.consume();
    }

    /**
     * Subir o bajar la selección.
     *
     * @param tecla código de la tecla presionada (UP o DOWN)
     */
    private void moveSelection(final int tecla) {
      int row = questionsTable.getSelectedRow();
      // With no selection nothing happens. Otherwise the row stays between the first and the last
      // row.
      if (row != -1) {
        if (tecla == KeyEvent.VK_UP) {
          if (row != 0) {
            row--;
          }
        } else if (row != questionsTable.getRowCount() - 1) {
          row++;
        }
        questionsTable.setSelectedRow(row);
      }
    }

    /**
     * Tecla liberada.
     *
     * @param e evento
     */
    @Override
    public void keyReleased(final KeyEvent e) {
      super.keyReleased(e);
      // The label match is recomputed on every key release in the field. An empty field clears all
      // marks.
      if (e.getComponent() == labelsField) {
        if (labelsField.isEmpty()) {
          unmarkAll();
        } else {
          filterByLabels();
        }
      }
    }
  }

  /**
   * Adaptador de ratón para la tabla de preguntas.
   */
  private class TableMouseAdapter extends MouseAdapter {
    /**
     * El doble clic sobre la tabla abre la edición de la pregunta.
     *
     * @param e evento
     */
    @Override
    public void mouseClicked(final MouseEvent e) {
      final java.awt.Component c = e.getComponent();
      if (e.getClickCount() == 2 && c == questionsTable) {
        preguntaButton.doClick();
      }
    }
  }

  /**
   * Listener para cambios en la selección de la tabla.
   */
  private class TableSelectionListener implements ListSelectionListener {
    /**
     * Cuando cambia la fila,
     * se desplaza hasta poder verla.
     *
     * @param e evento
     */
    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // Si el valor está ajustándose o la tabla está vacía, no hacer nada
      if (e.getValueIsAdjusting() || questionsTable.getRowCount() == 0) {
        return;
      }
      questionsTable.scrollToSelection();
    }
  }
}
