/*
 * Shows the outcome of correcting a batch of answer sheets. fillTables splits the entries of data
 * into an errors table (correctable rows that have a result) and an info table (all other rows,
 * each with an image count), and the labels work out the corrected total from both. Editing an
 * error row opens CorrectTestSheetDialog, and once it reports success the row and its stored
 * CorregirError are removed. Info rows can be opened in the default viewer or in an external image
 * editor. On exit the rows still pending are saved through the repository, or the exam's stored
 * errors are deleted when nothing remains.
 */
package app.alumnos.importacion;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.CorregirErrorRepository;
import com.midanix.tcap.gui.main.TCap;
import com.zaxxer.nuprocess.NuAbstractProcessHandler;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import app.dto.CourseOption;
import app.enums.IdentificationType;
import app.exam.CorregirError;
import app.exam.Formula;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

/**
 * Prototype scope makes Spring build a new dialog for each request to the context, which fits the
 * per-batch constructor arguments.
 */
@Component
@Scope("prototype")
public class CorrectionResultsDialog extends AbstractAplDialog {
  private static final long serialVersionUID = -821472021799710940L;
  private static final int ESTADO_ERROR = 0;
  private static final int ESTADO_INFO = 1;
  /**
   * The info table uses all three columns (message, image count, ResultRow). The errors table
   * keeps its ResultRow at index 1, which is why getErrorRow reads COLUMNA_FILA - 1.
   */
  private static final int COLUMNA_MENSAJE = 0;
  private static final int COLUMNA_CONTADOR = 1;
  private static final int COLUMNA_FILA = 2;
  @Autowired
  private CorregirErrorRepository repository;
  private AplLabel correctedLabel;
  private AplLabel errorsLabel;
  private AplLabel infoLabel;
  private AplTable errorsTable;
  private AplTable infoTable;
  private JButton editButton;
  private JButton viewButton;
  private JButton editSheetButton;
  private final ResultsMouseHandler mouseHandler = new ResultsMouseHandler();
  /**
   * The stored errors the dialog was opened with, or null when it comes from the second
   * constructor. When saving, rows that carry an error id are matched back to these entries by id.
   */
  private final List<CorregirError> errors;
  private final ExamData data;
  private final CourseOption courseItem;
  private final Long examId;
  private final ExamUtils.SheetTemplate templateType;
  private final IdentificationType identificationType;
  private final Formula formula;
  private final boolean renaming;
  private final boolean printing;
  private AplTableModel errorsTableModel;
  private AplTableModel infoTableModel;

  /**
   * The order matters: the tables must exist before initErrorsTable and initInfoTable build their
   * models, the models must exist before refreshAll fills them, and ajustarControles runs last
   * because it reads the final row counts.
   */
  public CorrectionResultsDialog(Window padre, List<CorregirError> errores, ExamData datos, CourseOption cursoItemDto, Long idExamen, ExamUtils.SheetTemplate tipoPlantilla,
      IdentificationType tipoIdentificacion, Formula formula, boolean renombrar, boolean ps) {
      super(padre, "jfd/ResultadosCorregir.jfd", "ResultadosCorregir");
    errors = errores;
    data = datos;
    courseItem = cursoItemDto;
    examId = idExamen;
    templateType = tipoPlantilla;
    identificationType = tipoIdentificacion;
    this.formula = formula;
    renaming = renombrar;
    printing = ps;
    initComponents();
    initErrorsTable();
    initInfoTable();
    refreshAll();
    ajustarControles();
  }

  /**
   * Leaves errors null, so saveAndExit skips deleteByExamen when both tables end up empty.
   */
  public CorrectionResultsDialog(Window padre, ExamData datos, CourseOption cursoDto, Long idExamen, ExamUtils.SheetTemplate tipoPlantilla,
      IdentificationType tipoIdentificacion, Formula formula, boolean renombrar, boolean ps) {
    this(padre, null, datos, cursoDto, idExamen, tipoPlantilla, tipoIdentificacion, formula, renombrar, ps);
  }

  /**
   * super.actionPerformed runs first, and then only the three buttons of this dialog are
   * dispatched here.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    if (e.getSource() == editButton) {
      editSelected();
    } else if (e.getSource() == viewButton) {
      viewFile();
    } else if (e.getSource() == editSheetButton) {
      openPaint();
    }
  }

  /**
   * Exiting goes through saveAndExit, so pending rows are either persisted or cleared before the
   * dialog is disposed.
   */
  @Override
  public void salir() {
    saveAndExit();
  }

  /**
   * Focus goes first to the errors table, then to the info table, and to the exit button only when
   * both are empty.
   */
  @Override
  public void setFoco() {
    if (errorsTable.getRowCount() != 0) {
      errorsTable.setSelectedRow(0);
      errorsTable.requestFocus();
    } else if (infoTable.getRowCount() != 0) {
      infoTable.setSelectedRow(0);
      infoTable.requestFocus();
    } else {
      btnSalir.requestFocus();
    }
  }

  @Override
  protected void ajustarControles() {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    MiscComponent.setFocusEnter(getContentPane(), true);
    ajustarCarga();
    controles.activar();
    // The total is shown only once a process date exists. Otherwise the status text is cleared to
    // null.
    lblEstado.setText(data.getProcessDate() == null ? null : Misc.getBundle("lblTotal.text", data.getTotalCount().toString()));
    // Editing makes sense only for error rows, so the edit button is enabled only when that table
    // has rows.
    editButton.setEnabled(errorsTable.getRowCount() != 0);
    setFoco();
  }

  protected void ayuda() {
    AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
  }

  protected DialogKeyHandler createKeyHandler() {
    return new ResultsKeyHandler();
  }

  protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
    return null;
  }

  private void refreshLabels() {
    // The corrected count follows the same process-date rule as the status label. The errors label
    // turns red as soon as one error row remains.
    correctedLabel.setText(data.getProcessDate() == null ? null : Misc.getBundle("lblCorregidos.text", getCorrectedCount()));
    errorsLabel.setForeground(errorsTable.getRowCount() > 0 ? Color.RED : Color.BLACK);
    errorsLabel.setText(Misc.getBundle("lblErrores.text", String.valueOf(errorsTable.getRowCount())));
  }

  /**
   * Works on the row selected in the errors table. Rows that are not correctable only show their
   * own message, and rows without an icon report an answer-sheet error instead of opening the
   * editor.
   */
  private void editSelected() {
    int selectedRow = errorsTable.getSelectedRow();
    ResultRow row = getErrorRow(selectedRow);
    if (!row.isCorrectable()) {
      AplOptionPane.showDialog(getContentPane(), row.getMessage(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      return;
    }
    // El caso que sea un error en Corregir
    if (row.getIcon() == null) {
      AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.errorHojaRespuesta"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      errorsTable.requestFocus();
      return;
    }
    CorrectTestSheetDialog dialog = (CorrectTestSheetDialog) TCap.resolveBean("corregirHojaPrueba", CorrectTestSheetDialog.class, TCap.getInstance(),
        row, courseItem, examId, templateType, identificationType, formula, renaming, printing);
    dialog.setVisible(true);
    // Only a successful correction changes anything. In that case the stored error is deleted when
    // the row has an id, and the row is removed from the model.
    if (dialog.isCorrected()) {
      if (row.getErrorId() != null) {
        repository.deleteCorregirError(row.getErrorId());
      }
      errorsTableModel.removeRow(selectedRow);
      refreshLabels();
      // When no error rows are left, the dialog either clicks exit (both tables empty) or moves
      // focus to the info table.
      if (errorsTable.getRowCount() == 0) {
        if (infoTable.getRowCount() == 0) {
          btnSalir.doClick();
        } else {
          infoTable.setSelectedRow(0);
          infoTable.requestFocus();
        }
      } else {
        // Keeps the same index, clamped to the last row. Example: with 3 rows and row 2 selected,
        // removing it leaves 2 rows, 2 > 1, so row 1 is selected.
        errorsTable.setSelectedRow(selectedRow > errorsTable.getRowCount() - 1 ? errorsTable.getRowCount() - 1 : selectedRow);
        errorsTable.requestFocus();
      }
    }
  }

  private void openPaint() {
    // The editor comes from the system property tcap.editorImagenes. Without it, the default
    // depends on whether the OS is Windows.
    String app = System.getProperty("tcap.editorImagenes", MiscComponent.isWindowsOS() ? "mspaint.exe" : "/Applications/Paint S.app/Contents/MacOS/Paint S");
    // The editor is started with the file of the selected info row as its only argument.
    NuProcessBuilder nuProcessBuilder = new NuProcessBuilder(new String[] {app, getInfoRow(infoTable.getSelectedRow()).getFileName()});
    // The process listener is an empty handler, so the launched editor's output and exit are not
    // acted on.
    nuProcessBuilder.setProcessListener(new NuAbstractProcessHandler() {
    });
    nuProcessBuilder.start();
    infoTable.requestFocus();
  }

  private void viewFile() {
    Misc.openFile(Paths.get(getInfoRow(infoTable.getSelectedRow()).getFileName()).toFile());
    infoTable.requestFocus();
  }

  private void refreshAll() {
    fillTables();
    refreshLabels();
    // Unlike the errors label, the info label counts images (the sum from getInfoCount), not rows,
    // and turns purple when info rows exist.
    infoLabel.setForeground(infoTable.getRowCount() > 0 ? ExamUtils.PURPLE : Color.BLACK);
    infoLabel.setText(Misc.getBundle("lblInformacion.text", String.valueOf(getInfoCount())));
  }

  private String getCorrectedCount() {
    // Corrected sheets are the total minus the error rows minus the info images. Example: with a
    // total of 30, 2 error rows and info images summing to 3, the label shows 27.
    return String.valueOf(data.getTotalCount().intValue() - errorsTable.getRowCount() - getInfoCount());
  }

  private ResultRow getErrorRow(int fila) {
    // Row indexes come straight from the table and are used on the model, which works because
    // sorting is turned off for both tables.
    return (ResultRow) errorsTableModel.getValueAt(fila, COLUMNA_FILA - 1);
  }

  private ResultRow getInfoRow(int fila) {
    return (ResultRow) infoTableModel.getValueAt(fila, COLUMNA_FILA);
  }

  /**
   * Counts ".jpg" and ".jpeg" in the message, ignoring case, and treats a message that names no
   * image as one sheet. Example: "a.JPG, b.jpeg" gives 1 + 1 = 2, and "sin archivo" gives 1.
   */
  private int countImages(String mensaje) {
    String texto = mensaje.toLowerCase(Misc.getLocale());
    int contador =  StringUtils.countMatches(texto, ".jpg") + StringUtils.countMatches(texto, ".jpeg");
    return contador == 0 ? 1 : contador;
  }  

  /**
   * Sums the image counts stored in column 1, so several info rows can add up to more images than
   * rows.
   */
  private int getInfoCount() {
    int count = 0;
    for(int row = 0; row < infoTable.getRowCount(); row++) {
      count += (int) infoTableModel.getValueAt(row, 1);
    }
    return count;
  }

  private void saveAndExit() {
    // When nothing is pending, stored errors for the exam are deleted, but only if the dialog was
    // opened with stored errors. A dialog built without them just closes.
    if (errorsTable.getRowCount() == 0 && infoTable.getRowCount() == 0) {
      if (errors != null) {
        repository.deleteByExamen(examId);
      }
      dispose();
      return;
    }
    cargandoDatos(Misc.getBundle("guardandoErrores"));
    // construct hands the work to guardar, and finished passes the saved count to notificar, which
    // disposes the dialog.
    new AbstractAplSwingWorker<Integer, Void>(CLASE + ".guardarErrores") {
      protected Integer guardar() throws Exception {
        List<CorregirError> saveList = new ArrayList<>();
        for (int row = 0; row < errorsTable.getRowCount(); row++) {
          ResultRow result = getErrorRow(row);
          // Only correctable error rows are saved. Every info row is saved, whether or not it is
          // correctable.
          if (result.isCorrectable()) {
            Long index = result.getErrorId();
            if (index == null) {
              saveList.add(new CorregirError(result));
            } else {
              // Rows that already have an id reuse the matching entry from errors instead of
              // building a new CorregirError.
              saveList.add(errors.stream().filter(item -> item.getId().equals(index)).findFirst().orElse(null));
            }
          }
        }
        for (int row = 0; row < infoTable.getRowCount(); row++) {
          ResultRow result = getInfoRow(row);
          Long index = result.getErrorId();
          if (index == null) {
            saveList.add(new CorregirError(result.getMessage(), result.getFileName()));
          } else {
            saveList.add(errors.stream().filter(item -> item.getId().equals(index)).findFirst().orElse(null));
          }
        }
        // When the list is empty the repository is not called at all, and a count of 0 is
        // returned.
        if (!saveList.isEmpty()) {
          repository.guardarCorrecciones(examId, identificationType, saveList);
        }
        return saveList.size();
      }

      protected void notificar(Integer data) {
        // The warning appears only when something was saved. A null or zero count closes the
        // dialog silently.
        if (data != null && data.intValue() > 0) {
          AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.resultados"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
        }
        dispose();
      }

      protected Object construct() throws Exception {
        return guardar();
      }

      protected void finished(Integer obj) {
        notificar((Integer) obj);
      }
    }.execute(getContentPane());
  }

  private void initComponents() {
    correctedLabel = getLabel("lblCorregidos", "lblCorregidos.text");
    errorsLabel = getLabel("lblErrores", "lblErrores.text");
    errorsTable = getTable("tblErrores");
    // The Ctrl+H text shown here matches the shortcut handled in ResultsKeyHandler.
    editButton = getButton("btnEditar", null, "editar18", AbstractKeyHandler.getCtrlText(KeyEvent.VK_H));
    infoLabel = getLabel("lblInformacion", "lblInformacion.text");
    infoTable = getTable("tblInformacion");
    // getText(18) matches case 18 of the key handler, which clicks this button from the info
    // table.
    viewButton = getButton("btnVer", null, "ver18", AbstractKeyHandler.getText(18));
    editSheetButton = getButton("btnEditarHoja", null, "editar18", AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_H));
    setTitle(getTitulo());
    MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
  }

  private void initErrorsTable() {
    errorsTableModel = new AplTableModel(new ColumnConfig[] {
        new ColumnConfig(Misc.getBundle("ResultadosCorregir.errores"), String.class),
        new ColumnConfig("", ResultRow.class)
    });
    MiscComponent.initTable(errorsTableModel, errorsTable, new SubtleBackgroundCellRenderer(), new int[] {50, 0}, new int[] {ESTADO_ERROR});
    // Sorting stays off because getErrorRow and getInfoRow read model rows at view indexes, and
    // sorting would make those differ.
    errorsTable.setColumnSorting(false);
    errorsTable.addMouseListener(mouseHandler);
  }

  private void initInfoTable() {
    infoTableModel = new AplTableModel(new ColumnConfig[] {
        new ColumnConfig(Misc.getBundle("ResultadosCorregir.informacion"), String.class),
        new ColumnConfig("", Integer.class),
        new ColumnConfig("", ResultRow.class)
    });
    // Unlike the errors table, the info table gets a selection listener, which enables the view
    // and edit-sheet buttons.
    MiscComponent.initTable(infoTableModel, infoTable, new InfoSelectionHandler(), new SubtleBackgroundCellRenderer(),new int[] {150, 0, 0}, new int[] {});
    infoTable.setColumnSorting(false);
    infoTable.addMouseListener(mouseHandler);
  }

  private void fillTables() {
    Object[] errorRow = new Object[errorsTableModel.getColumnCount()];
    Object[] infoRow = new Object[infoTableModel.getColumnCount()];
    // load tables
    for (ResultRow result : data.getErrorEntries()) {
      if (result.isCorrectable() && (result.getResult() != null)) {
        errorRow[COLUMNA_MENSAJE] = result.getMessage();
        errorRow[COLUMNA_CONTADOR] = result;
        errorsTableModel.addRow(errorRow);
      } else {
        infoRow[COLUMNA_MENSAJE] = result.getMessage();
        infoRow[COLUMNA_CONTADOR] = countImages(result.getMessage());
        infoRow[COLUMNA_FILA] = result;
        infoTableModel.addRow(infoRow);
      }
    }
    // Automatic column resizing is switched off only when the info table has rows.
    if (infoTable.getRowCount() != 0) {
      infoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }
  }

  private class InfoSelectionHandler implements ListSelectionListener {
    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Waits for the selection to settle, then enables the view and edit-sheet buttons only when
      // the selected row names a file.
      if (!e.getValueIsAdjusting()) {
        boolean habilitar = getInfoRow(infoTable.getSelectedRow()).getFileName() != null;
        viewButton.setEnabled(habilitar);
        editSheetButton.setEnabled(habilitar);
      }
    }
  }

  private class ResultsKeyHandler extends DialogKeyHandler {
    private ResultsKeyHandler() {
      super(CorrectionResultsDialog.this);
    }

    @Override
    public void keyPressed(java.awt.event.KeyEvent e) {
      super.keyPressed(e);
      // The modifiers must match exactly, so Ctrl+Shift+H does not also trigger the Ctrl+H branch.
      if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getKeyCode() == KeyEvent.VK_H) {
        editButton.doClick();
        e.consume();
      }
      if (e.getModifiersEx() == (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK) && e.getKeyCode() == KeyEvent.VK_H) {
        editSheetButton.doClick();
        e.consume();
      }

      // Action 42 opens the focused table's entry: edit for the errors table, view for the info
      // table. Action 18 only views, from the info table. Both consume the key.
      switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
        case -1:
          break;
        case 42:
          if (e.getComponent() == errorsTable) {
            editButton.doClick();
          } else if (e.getComponent() == infoTable) {
            viewButton.doClick();
          }
          e.consume();
          break;
        case 18:
          if (e.getComponent() == infoTable) {
            viewButton.doClick();
          }
          e.consume();
          break;
      }
    }
  }

  private class ResultsMouseHandler extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double-click acts only when the clicked table has a selected row, and it reuses the same
      // buttons as the keyboard.
      if (e.getClickCount() == 2) {
        if (e.getComponent() == errorsTable && errorsTable.getSelectedRow() != -1) {
          editButton.doClick();
        } else if (e.getComponent() == infoTable && infoTable.getSelectedRow() != -1) {
          viewButton.doClick();
        }
      }
    }
  }
}
