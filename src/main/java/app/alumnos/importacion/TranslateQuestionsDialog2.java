package app.alumnos.importacion;

import app.exam.Answer2;
import app.exam.AnswerTranslation;
import app.exam.Pregunta;
import app.exam.PreguntaIdioma;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;
import app.enums.SheetLanguage;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope creates a new dialog for every request. The repository is field-injected, so it
 * is only available after the constructor and is used only when saving.
 */
@Scope("prototype")
@Component
public class TranslateQuestionsDialog2 extends AbstractAplDialog {

  private static final long serialVersionUID = -561457304131218620L;

  private static final int COLUMNA_TEXTO = 0;
  private static final int COLUMNA_CASILLA = 1;

  /**
   * Repositorio de objetos de la entidad PreguntaIdioma.
   */
  @Autowired
  private PreguntaIdiomaRepository preguntaIdiomaRepository;

  private AplTable tablaPreguntasBase;
  private AplTable tablaPreguntasTraducir;
  private JButton botonAceptar;

  private final List<Pregunta> preguntas;
  private final List<PreguntaIdioma> preguntasTraducir;
  private final SheetLanguage idiomaTraducir;

  private AplTableModel modeloBase;
  private AplTableModel modeloTraducir;

  private int contadorPreguntas = 0;

  /**
   * Instantiates a new traducir preguntas dialog.
   *
   * @param padre el padre
   * @param preguntas el preguntas
   * @param preguntasTraducir el preguntas traducir
   * @param idiomaTraducir el idioma traducir
   */
  public TranslateQuestionsDialog2(final Window padre, final List<Pregunta> preguntas,
      final List<PreguntaIdioma> preguntasTraducir, final SheetLanguage idiomaTraducir) {
    // Order matters: cargarTablas needs the models built in configurarTablas and the tables
    // fetched in inicializarComponentes.
    super(padre, "jfd/TraducirPreguntas.jfd", "TraducirPreguntas");
    this.preguntas = preguntas;
    this.preguntasTraducir = preguntasTraducir;
    this.idiomaTraducir = idiomaTraducir;

    inicializarComponentes();
    configurarTablas();
    ajustarControles();
    cargarTablas();
  }

  /** {@inheritDoc} */
  @Override
  public void actionPerformed(final ActionEvent e) {
    super.actionPerformed(e);
    if (e.getSource() == botonAceptar) {
      guardarTraducciones();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void salir() {
    // Closing only disposes the dialog; nothing is saved.
    dispose();
  }

  /** {@inheritDoc} */
  @Override
  public final void setFoco() {
    tablaPreguntasTraducir.setSelectedRow(0);
    tablaPreguntasTraducir.requestFocus();
  }

  /** {@inheritDoc} */
  @Override
  protected void ajustarControles() {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    MiscComponent.setFocusEnter(getContentPane(), true);
    ajustarCarga();
    controles.activar();
  }

  /** {@inheritDoc} */
  @Override
  protected void ayuda() {
    AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
        Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
  }

  /** {@inheritDoc} */
  @Override
  protected DialogKeyHandler createKeyHandler() {
    return new TranslateKeyHandler();
  }

  /** {@inheritDoc} */
  @Override
  protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
    return null;
  }

  /**
   * Guardar traducciones.
   */
  private void guardarTraducciones() {
    cargandoDatos("guardar");
    new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {
      @Override
      public Boolean construct() throws Exception {
        // Returns true only after every translation is saved. finished treats null or false as
        // failure and re-enables the controls.
        for (PreguntaIdioma pi : preguntasTraducir) {
          preguntaIdiomaRepository.savePreguntaIdioma(pi);
        }
        return true;
      }

      @Override
      public void finished(final Boolean resultado) {
        if (resultado != null && resultado) {
          AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.traducir"),
              Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);

          // Requires at least one question. The questions form then opens at the first question in
          // the target language, after this dialog closes.
          TCap.getInstance().getQuestionsForm().prepararCargaPregunta(preguntas.get(0).getId(), idiomaTraducir);
          TranslateQuestionsDialog2.this.salir();
          TCap.getInstance().showDialog(TCap.getInstance().getQuestionsForm());
        } else {
          TranslateQuestionsDialog2.this.ajustarControles();
        }
      }
    }.execute(getContentPane());
  }

  /**
   * Cargar tablas.
   */
  private void cargarTablas() {
    Object[] row = new Object[modeloBase.getColumnCount()];

    int contadorTraduccion = 0;
    for (Pregunta p : preguntas) {
      contadorPreguntas++;
      row[COLUMNA_TEXTO] = Misc.html2text(p.getStatement());
      // The check column marks question rows (true) and answer rows (false), and the renderers
      // colour question rows grey. Row i of each table matches only if both lists have the same
      // questions in order with the same number of sorted answers.
      row[COLUMNA_CASILLA] = true;
      modeloBase.addRow(row);

      for (Answer2 r : p.getRespuestasSorted()) {
        row[COLUMNA_TEXTO] = Misc.html2text(r.getText());
        row[COLUMNA_CASILLA] = false;
        modeloBase.addRow(row);
      }
    }

    for (PreguntaIdioma pi : preguntasTraducir) {
      contadorTraduccion++;
      row[0] = contadorTraduccion;
      row[COLUMNA_TEXTO] = Misc.html2text(pi.getCuestion());
      row[COLUMNA_CASILLA] = true;
      modeloTraducir.addRow(row);

      for (AnswerTranslation rt : pi.getSortedRespuestas()) {
        contadorTraduccion++;
        row[0] = contadorTraduccion;
        row[COLUMNA_TEXTO] = Misc.html2text(rt.getText());
        row[COLUMNA_CASILLA] = false;
        modeloTraducir.addRow(row);
      }
    }

    // The total counts questions from the base list only, not answers.
    lblEstado.setText(Misc.getBundle("totalPreguntas", String.valueOf(contadorPreguntas)));
    setFoco();
  }

  /**
   * Inicializar componentes.
   */
  private void inicializarComponentes() {
    // Idioma de base
    getLabel("lblIdiomaBase", "")
        .setText(ExamConfig.getInstance().getBaseLanguage().getDisplayName().toUpperCase());
    tablaPreguntasBase = getTable("tblPreguntasBase");

    // Idioma de traducción
    getLabel("lblIdiomaTraducir", "").setText(idiomaTraducir.getDisplayName().toUpperCase());
    tablaPreguntasTraducir = getTable("tblPreguntasTraducir");

    // Botones
    botonAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
        AbstractKeyHandler.getText(14));

    // Ventana
    setTitle(getTitulo());
    MiscComponent.setWindowSize(this, 6);
  }

  /** Configurar tablas. */
  private void configurarTablas() {
    // Configurar columnas
    modeloBase = new AplTableModel(new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
        new ColumnConfig("", Boolean.class));
    modeloTraducir = new AplTableModel(new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
        new ColumnConfig("", Boolean.class));

    MiscComponent.initTable(modeloBase, tablaPreguntasBase, new BaseSelectionSync(),
        new BaseCellRenderer(), new int[] {40, 0}, new int[] {COLUMNA_TEXTO});
    MiscComponent.initTable(modeloTraducir, tablaPreguntasTraducir, new TranslateSelectionSync(),
        new TranslateCellRenderer(), new int[] {40, 0}, new int[] {COLUMNA_TEXTO});
    // Sorting is off so that row indexes stay aligned for the selection and scroll sync.
    tablaPreguntasBase.setColumnSorting(false);
    tablaPreguntasTraducir.setColumnSorting(false);

    // El scroll se sincroniza en ambas direcciones: al mover una tabla también movemos la otra
    tablaPreguntasBase.getScrollPane().getVerticalScrollBar()
        .addAdjustmentListener(new BaseScrollSync());
    // Scroll sync runs both ways. The loop stops because setting a scroll bar to its current value
    // fires no further event.
    tablaPreguntasTraducir.getScrollPane().getVerticalScrollBar()
        .addAdjustmentListener(new TranslateScrollSync());
  }

  /**
   * The Class TranslateKeyHandler.
   */
  private class TranslateKeyHandler extends DialogKeyHandler {
    /**
     * Instantiates a new translate key handler.
     */
    private TranslateKeyHandler() {
      super(TranslateQuestionsDialog2.this);
    }

    /*
     * (non-Javadoc)
     * @see com.midanix.components.form.AbstractAplDialog.DialogKeyHandler#keyPressed(java.awt.event.
     * KeyEvent)
     */
    @Override
    public void keyPressed(final KeyEvent ev) {
      super.keyPressed(ev);

      int accion = getAction(ev.getModifiersEx(), ev.getKeyCode());
      // Action 14 is the one shown on the Aceptar button, so the key saves the translations.
      if (accion == 14) {
        botonAceptar.doClick();
        ev.consume();
      }
    }
  }

  /**
   * Gestiona el evento de sincronización del scroll de la tabla de la izquierda con la tabla que
   * muestra las preguntas a traducir.
   */
  private class BaseScrollSync implements AdjustmentListener {
    /** {@inheritDoc} */
    @Override
    public void adjustmentValueChanged(final AdjustmentEvent e) {
      tablaPreguntasTraducir.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
    }
  }

  /**
   * Gestiona el evento de sincronización de selección de la tabla de la izquierda con la tabla de
   * la derecha que muestra las preguntas a traducir.
   */
  private class BaseSelectionSync implements ListSelectionListener {
    /** {@inheritDoc} */
    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // Selection is copied by row index, so it is correct only while both tables keep the same
      // row layout.
      tablaPreguntasTraducir.setSelectedRow(tablaPreguntasBase.getSelectedRow());
      tablaPreguntasTraducir.scrollToSelection();
    }
  }

  /**
   * Gestiona la sincronización de color de las tablas de preguntas y respuestas. Este color
   * lo establece en función de si es fila de pregunta(con casilla seleccionada) o respuesta(casilla
   * deseleccionada).
   */
  private class BaseCellRenderer extends SubtleBackgroundCellRenderer {

    @Override
    protected Color getBackgroundColor(boolean selected, int row, int column) {
      // Question rows are drawn grey unless selected; answer rows use the base colour.
      boolean aux = (Boolean) modeloBase.getValueAt(row, COLUMNA_CASILLA);

      return selected ? AplTableCellRenderer.SELECTED
          : aux ? ExamUtils.GRAY : AplTableCellRenderer.BASE;
    }
  }

  /**
   * Gestiona el evento de sincronización del scroll de la tabla de la derecha con la tabla que
   * muestra las preguntas base.
   */
  private class TranslateScrollSync implements AdjustmentListener {
    /** {@inheritDoc} */
    @Override
    public void adjustmentValueChanged(final AdjustmentEvent e) {
      tablaPreguntasBase.getScrollPane().getVerticalScrollBar().setValue(e.getValue());
    }
  }

  /**
   * Gestiona el evento de sincronización de selección de la tabla de la derecha con la tabla de la
   * izquierda que muestra las preguntas base.
   */
  private class TranslateSelectionSync implements ListSelectionListener {
    /** {@inheritDoc} */
    @Override
    public void valueChanged(final ListSelectionEvent e) {
      tablaPreguntasBase.setSelectedRow(tablaPreguntasTraducir.getSelectedRow());
      tablaPreguntasBase.scrollToSelection();
    }
  }

  /**
   * Gestiona la sincronización de color de las tablas de preguntas y respuestas. Este color
   * lo establece en función de si es fila de pregunta(con casilla seleccionada) o respuesta(casilla
   * deseleccionada).
   */
  private class TranslateCellRenderer extends SubtleBackgroundCellRenderer {

    @Override
    protected Color getBackgroundColor(boolean selected, int row, int column) {
      boolean aux = (Boolean) modeloTraducir.getValueAt(row, COLUMNA_CASILLA);
      return selected ? AplTableCellRenderer.SELECTED
          : aux ? ExamUtils.GRAY : AplTableCellRenderer.BASE;
    }
  }
}
