package app.alumnos.importacion;

import app.exam2.ExamUtils;
import app.exam2.ExamUtils.ExportFormat;

import com.midanix.base.tool.FileMisc;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.validation.ConstraintViolation;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Ventana de importación de fichero.
 */
public abstract class FileImportDialog extends AbstractAplDialog {

  private static final long serialVersionUID = 1916960854841676766L;

  public static final String SEPARADOR_DEFECTO = ";";
  public static final int INDICE_FORMATO_DEFECTO = 1;

  /** The combo formato. */
  protected AplComboBox<ExportFormat> comboFormato;

  /** Etiqueta del fichero. */
  protected AplLabel etiquetaFichero;

  /** Campo del fichero. */
  protected AplTextField campoFichero;

  /** Campo del separador. */
  protected AplTextField campoSeparador;

  /** Botón examinar. */
  protected JButton botonExaminar;

  /**
   * The Enum ResultadoImportacion.
   */
  protected enum ResultadoImportacion {
    /** Aceptada. */
    ACEPTADO,
    /** Cancelada. */
    CANCELADO,
    /** Sin datos. */
    SIN_DATOS;
  }

  /**
   * The Enum Encoding. Codificaciones soportadas.
   */
  @AllArgsConstructor
  public enum Codificacion {

    UTF_8("UTF-8"), ISO_8859_1("ISO-8859-1");

    @Getter
    String valor;

    /**
     * Gets the encoding.
     *
     * @param valor the value
     * @return the encoding
     */
    public static Codificacion fromValor(final String valor) {
      // Matching is exact and case-sensitive against the two supported names. Any other value,
      // including a lower-case spelling, returns null, so callers must handle null.
      for (Codificacion e : Codificacion.values()) {
        if (e.valor.equals(valor)) {
          return e;
        }
      }
      // En vez de windows 1252
      if ("WINDOWS-1252".equals(valor)) {
        // Only UTF-8 and ISO-8859-1 are supported, so a file detected as WINDOWS-1252 is read as
        // ISO-8859-1.
        return ISO_8859_1;
      }
      return null;
    }
  };

  /**
   * Instantiates a new file import dialog.
   *
   * @param padre the padre
   * @param recurso the recurso
   * @param clase the clase
   */
  public FileImportDialog(final Window padre, final String recurso, final String clase) {
    super(padre, recurso, clase);
    inicializarComponentes();
  }

  /**
   * Ajustar controles.
   */
  @Override
  protected void ajustarControles() {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    MiscComponent.setFocusEnter(getContentPane(), true);
    ajustarCarga();
    controles.activar();
    setFoco();
  }

  /**
   * Evento de aceptar.
   */
  protected abstract void aceptar();

  /*
   * (non-Javadoc)
   * @see com.midanix.components.form.AbstractAplDialog#salir()
   */
  @Override
  public void salir() {
    // Closing the dialog runs the same path as accepting, so subclasses decide in aceptar() what
    // closing means.
    aceptar();
  }

  /**
   * No realiza validación de componentes.
   *
   * @param element the element
   * @return null
   */
  @Override
  protected Set<ConstraintViolation<?>> validar(final Component element) {
    // Returns null rather than an empty set. The file check is done separately in
    // validarFichero().
    return null;
  }

  /**
   * Validar.
   *
   * @return true, cuando el fichero pasa la validación
   */
  protected boolean validarFichero() {
    // Si está vacío, lo indicamos con una advertencia.
    if (campoFichero.isEmpty()) {
      AplOptionPane.showDialog(getContentPane(),
          Misc.getBundle("msg.requerido", campoFichero.getToolTipText()),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      campoFichero.requestFocus();
      return false;
    }

    return true;
  }

  /** Inicializar componentes. */
  private void inicializarComponentes() {
    // Formato
    getLabel("lblFormato", "lblFormato.text");
    // Only the export formats registered for this dialog's CLASE are offered, and the same set
    // feeds the chooser filters.
    this.comboFormato = getComboBox("cmbFormato", ExportFormat.getFormatsFor(CLASE), "cmbFormato.toolTipText");

    // Selección de formato inicial
    comboFormato.setSelectedIndex(-1);

    // Separador
    getLabel("lblSeparador", "lblSeparador.text");
    this.campoSeparador = getTextField("texSeparador", "texSeparador.toolTipText");
    this.campoSeparador.setDocument(new TextDocument(1));

    // Fichero
    this.etiquetaFichero = getLabel("lblFichero", "lblFichero.text");
    this.campoFichero = getTextField("texFichero", "texFichero.toolTipText", false);

    // Botones
    this.botonExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18",
        AbstractKeyHandler.getText(19));
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    super.actionPerformed(e);

    if (e.getSource() == botonExaminar) {
      examinarFichero();
    }
  }

  /** Examina el fichero. */
  private void examinarFichero() {
    // Creación del selector de ficheros y configuración según propiedades
    JFileChooser selectorFicheros = new JFileChooser();

    ExamUtils.configureFileChooser(selectorFicheros);
    selectorFicheros.setDialogTitle(campoFichero.getToolTipText());
    // A format must be selected before browsing. The combo starts with no selection, and the
    // selected item is cast and dereferenced here.
    setFileFilters(selectorFicheros, ExportFormat.getDisplayMapFor(CLASE),
        ((ExportFormat) comboFormato.getSelectedItem()).getDisplayName());
    setSelectedFile(selectorFicheros, campoFichero.getText(), true);
    selectorFicheros.addPropertyChangeListener(new MiscComponent.JFileChooserListener());

    if (selectorFicheros.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
      String path = selectorFicheros.getSelectedFile().getPath();
      // The combo follows the filter chosen in the chooser. Every filter must be a
      // FileNameExtensionFilter whose description maps back through fromDisplayName.
      comboFormato.setSelectedItem(ExportFormat.fromDisplayName(
          ((FileNameExtensionFilter) selectorFicheros.getFileFilter()).getDescription()));

      // Guardamos path
      campoFichero.setText(path);
    }

    // Focus returns to the file field whether the chooser was approved or cancelled.
    campoFichero.requestFocus();
  }

  /**
   * Leer codificación.
   *
   * @param importar the importar
   * @return the string
   * @throws IOException Excepción disparada al leer fichero.
   */
  protected String leerCodificacion(final boolean importar) throws IOException {
    File fichero = new File(campoFichero.getText());
    if (fichero.exists()) {
      String promptEncode = FileMisc.getFileEncoding(fichero.getPath());
      // When importing, an empty detected encoding becomes null. Otherwise the detected string is
      // returned as is, possibly empty.
      return importar ? (promptEncode.length() != 0 ? promptEncode : null) : promptEncode;
    }
    // A missing file gives UTF-8 whatever the value of importar.
    return Codificacion.UTF_8.getValor(); // valor por defecto si el fichero no existe
  }

  /*
   * (non-Javadoc)
   * @see com.midanix.components.form.AbstractAplDialog#setFoco()
   */
  @Override
  public void setFoco() {
    comboFormato.requestFocus();
  }

  /*
   * (non-Javadoc)
   * @see com.midanix.components.form.AbstractAplDialog#createKeyHandler()
   */
  @Override
  protected DialogKeyHandler createKeyHandler() {
    return new FileDialogKeyHandler();
  }

  /**
   * The Class FileDialogKeyHandler.
   */
  protected class FileDialogKeyHandler extends DialogKeyHandler {
    protected FileDialogKeyHandler() {
      super(FileImportDialog.this);
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
     */
    @Override
    public void keyPressed(final KeyEvent ev) {
      TCap.getInstance().handleKeyPressed(ev);
      super.keyPressed(ev);

      int action = getAction(ev.getModifiersEx(), ev.getKeyCode());
      switch (action) {
        // Action 19 is the one shown on the Examinar button. It opens the chooser only from the
        // file field, but the key is consumed from any component.
        case 19:
          if (ev.getComponent() == campoFichero) {
            botonExaminar.doClick();
          }
          ev.consume();
          break;
        default:
          break;
      }
    }
  }
}
