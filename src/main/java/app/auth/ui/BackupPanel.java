/*
 * Shows the backup files in the backup directory and lets the user create a new dump or restore a
 * selected one, each on a background worker. While a job runs, setBusy disables the controls and
 * shows an indeterminate progress bar. The backup directory lives in the static
 * DatabaseAdmin.backupDir, which resetView reads and copyBackup writes back from the location
 * field. After a successful restore, or when the exit button is pressed, reconnectDatabase reloads
 * the schema list into TCap and restarts authentication.
 */
package app.auth.ui;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.gui.main.TCap;
import com.inet.jortho.SpellChecker;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * @brief Backup/restore panel with MySQL option and progress status.
 */
public class BackupPanel extends JPanel implements ActionListener {

  private static final long serialVersionUID = -4967809439158837021L;

  /**
   * Serves both as index 0 (name column, first row) and as the success code compared against the
   * dump, restore and confirmation-dialog results.
   */
  private static final int OPTION_NONE = 0;

  /**
   * Serves as the date column index, the lowest backup number and the step added to the highest
   * existing number.
   */
  private static final int OPTION_ONE = 1;

  private AplTable backupTable;
  private AplTextField locationField;
  private JButton restoreButton;
  private JButton copyButton;
  private JButton helpButton;
  private JButton exitButton;
  private JCheckBox includeMysqlCheckBox;
  private JPanel panel;
  private JProgressBar progressBar;

  private final BackupKeyHandler keyHandler = new BackupKeyHandler();
  /**
   * Instance used for the dump, restore and grant calls; the install and backup directories are
   * read and written through DatabaseAdmin's static members.
   */
  private final app.db.DatabaseAdmin backupManager = new app.db.DatabaseAdmin();
  private AplTableModel tableModel;

  public BackupPanel(final Window padre) {
    buildForm();
    initTable();
    resetView();
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    if (e.getSource() == this.restoreButton) {
      restoreBackup();
    } else if (e.getSource() == this.copyButton) {
      copyBackup();
    } else if (e.getSource() == this.helpButton) {
      showHelp();
    } else if (e.getSource() == this.exitButton) {
      reconnectDatabase();
    }
  }

  /**
   * Focuses the table when it has rows, otherwise the form panel, so focus never lands on an empty
   * table.
   */
  public void focusContent() {
    if (this.backupTable.getRowCount() != 0) {
      this.backupTable.requestFocus();
    } else {
      this.panel.requestFocus();
    }
  }

  /**
   * While busy, every control is disabled and the progress bar takes focus. When idle, focus goes
   * to the table, or to the copy button if there is nothing to restore.
   */
  private void setBusy(final boolean deshabilitar) {
    this.backupTable.setEnabled(!deshabilitar);
    this.includeMysqlCheckBox.setEnabled(!deshabilitar);
    this.copyButton.setEnabled(!deshabilitar);
    // Restore also needs at least one listed file, because restoreBackup reads the selected row.
    this.restoreButton.setEnabled(!deshabilitar && this.backupTable.getRowCount() != 0);
    this.helpButton.setEnabled(!deshabilitar);
    this.exitButton.setEnabled(!deshabilitar);
    this.progressBar.setVisible(deshabilitar);
    this.progressBar.setIndeterminate(deshabilitar);
    if (deshabilitar) {
      this.progressBar.requestFocus();
    } else {
      if (this.backupTable.getRowCount() != 0) {
        this.backupTable.requestFocus();
      } else {
        this.copyButton.requestFocus();
      }
    }
  }

  private void showHelp() {
    AplOptionPane.showDialog(this,
            Misc.getBundle("msg.enDesarrolloAyuda"),
            Misc.getBundle("msg.informacion"),
            JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Runs the dump off the event thread. onBackupDone always calls setBusy(false), whatever the
   * outcome. If the target directory cannot be created, the method returns before anything is
   * disabled and shows no message.
   */
  private void copyBackup() {
    if (!ensureDirectoryExists()) {
      return;
    }
    setBusy(true);
    this.backupTable.clearSelection();
    setStatus(Misc.getBundle("copiando"));
    new AbstractAplSwingWorker<Boolean, Void>("CopiaSeguridad.btnCopiarActionPerformed") {
      public Boolean doBackup() throws Exception {
        app.db.DatabaseAdmin.setInstallDir(app.db.DatabaseAdmin.getBaseDir());
        // Copies the location field into the shared static directory so DatabaseAdmin writes the
        // dump there.
        app.db.DatabaseAdmin.backupDir = BackupPanel.this.locationField.getText();
        File[] files = BackupPanel.this.listBackupFiles(true);
        // The next number is one more than the highest numbered dump of the current schema, or 1
        // if none exists. Example: paths ending "<schema>_0000003" and "<schema>_0000005" keep the
        // digits after the schema name, giving max(1, 4, 6) = 6.
        int nextNumber = OPTION_ONE;
        for (File f : files) {
          nextNumber = Math.max(nextNumber, Integer.parseInt(f.getPath()
                  .split(app.db.DatabaseAdmin.getSchema())[1].replaceAll("[^0-9]", "")) + OPTION_ONE);
        }
        // A result of 0 counts as success; prepareDumpFile then runs on the same number so it
        // works on the file just written.
        if (BackupPanel.this.backupManager.dumpDatabase(nextNumber, BackupPanel.this.includeMysqlCheckBox.isSelected()) == OPTION_NONE) {
          BackupPanel.this.backupManager.prepareDumpFile(nextNumber);
          return Boolean.TRUE;
        }
        return Boolean.FALSE;
      }

      public void onBackupDone(final Boolean data) {
        if (data != null && data) {
          AplOptionPane.showDialog(BackupPanel.this,
                  Misc.getBundle("msg.copiaSeguridad"),
                  Misc.getBundle("msg.informacion"),
                  JOptionPane.INFORMATION_MESSAGE);
          BackupPanel.this.refreshBackupList();
          // The list is sorted newest first, so row 0 is the dump just created.
          BackupPanel.this.backupTable.setSelectedRow(OPTION_NONE);
          TCap.getInstance().saveLastAccess();
        } else {
          AplOptionPane.showDialog(BackupPanel.this,
                  Misc.getBundle("CopiaSeguridad.msg.errorCopia"),
                  Misc.getBundle("msg.aviso"),
                  JOptionPane.WARNING_MESSAGE);
        }
        BackupPanel.this.setBusy(false);
      }

      @Override
      public Object construct() throws Exception {
        return doBackup();
      }

      @Override
      public void finished(Boolean result) {
        onBackupDone((Boolean) result);
      }

    }.queue(this);
  }

  /**
   * Restores the file named in the selected row's first column after the user confirms. The
   * database grants are read before the restore and reapplied after it.
   */
  private void restoreBackup() {
    String backupName = (String) this.tableModel.getValueAt(this.backupTable.getSelectedRow(), OPTION_NONE);
    // Only a dialog result of 0 continues; any other answer puts focus back on the table and does
    // nothing.
    if (AplOptionPane.showDialog(this,
            Misc.getBundle("CopiaSeguridad.msg.confirmar", backupName),
            Misc.getBundle("CopiaSeguridad.title"),
            JOptionPane.QUESTION_MESSAGE,
            AplOptionPane.Opcion.YES_NO,
            OPTION_ONE) != OPTION_NONE) {
      this.backupTable.requestFocus();
      return;
    }
    setBusy(true);
    setStatus(Misc.getBundle("CopiaSeguridad.restaurando"));
    new AbstractAplSwingWorker<Boolean, Void>("CopiaSeguridad.btnRestaurarActionPerformed") {
      public Boolean doRestore() throws Exception {
        backupManager.setInstallDir(backupManager.getBaseDir());
        // Grants are captured before the dump replaces the database, so applyGrants can put them
        // back afterwards.
        List list = BackupPanel.this.backupManager.listGrants();
        if (BackupPanel.this.backupManager.restoreDump(Paths.get(backupManager.backupDir, backupName).toString()) == OPTION_NONE) {
          BackupPanel.this.backupManager.applyGrants(list);
          return Boolean.TRUE;
        }
        return Boolean.FALSE;
      }

      public void onRestoreDone(final Boolean data) {
        if (data != null && data) {
          AplOptionPane.showDialog(BackupPanel.this,
                  Misc.getBundle("CopiaSeguridad.msg.restaurar"),
                  Misc.getBundle("msg.informacion"),
                  JOptionPane.INFORMATION_MESSAGE);
          // On success the panel is left disabled and control passes to reauthentication; only the
          // failure branch re-enables it.
          BackupPanel.this.reconnectDatabase();
        } else {
          AplOptionPane.showDialog(BackupPanel.this,
                  Misc.getBundle("CopiaSeguridad.msg.errorRestaurar"),
                  Misc.getBundle("msg.aviso"),
                  JOptionPane.WARNING_MESSAGE);
          BackupPanel.this.setBusy(false);
        }
      }

      @Override
      public Object construct() throws Exception {
        return doRestore();
      }

      @Override
      public void finished(Boolean result) {
        onRestoreDone((Boolean) result);
      }

    }.queue(this);
  }

  /**
   * Loads the current schema list into TCap and restarts authentication. An SQLException is only
   * printed, which leaves the panel as it was.
   */
  private void reconnectDatabase() {
    try {
      TCap.getInstance().connectionOptions = this.backupManager.listSchemas();
      TCap.getInstance().startAuthentication();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The location field starts from the shared backup directory, which is created if missing. The
   * first row is selected and the MySQL option is checked by default.
   */
  private void resetView() {
    this.locationField.setText(app.db.DatabaseAdmin.backupDir);
    if (!this.backupManager.backupDirExists()) {
      new File(app.db.DatabaseAdmin.backupDir).mkdir();
    }
    refreshBackupList();
    this.backupTable.setSelectedRow(OPTION_NONE);
    this.includeMysqlCheckBox.setSelected(true);
    setBusy(false);
  }

  /**
   * Rebuilds the table from files matching the backup prefix, newest first: column 0 holds the
   * file name and column 1 the modification time as dd/MM/yyyy HH:mm:ss.
   */
  private void refreshBackupList() {
    this.tableModel.removeAll();
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    Object[] os = new Object[this.tableModel.getColumnCount()];
    File[] files = listBackupFiles(false);
    Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
    for (File file : files) {
      os[OPTION_NONE] = file.getName();
      os[OPTION_ONE] = format.format(new Date(file.lastModified()));
      this.tableModel.addRow(os);
    }
  }

  /**
   * Returns false only when the path is absent and mkdir fails; mkdir creates just the last path
   * element, so a missing parent also yields false.
   */
  private boolean ensureDirectoryExists() {
    File file = Paths.get(this.locationField.getText()).toFile();
    if (!file.exists() && !file.mkdir()) {
      return false;
    }
    return true;
  }

  /**
   * Tests the part of each name before the first underscore followed by seven digits. With copia
   * it looks for the schema name (used for numbering dumps); otherwise it looks for
   * DialogOwner.BACKUP_PREFIX (used for the listing).
   */
  private File[] listBackupFiles(final boolean copia) {
    return Paths.get(this.locationField.getText()).toFile()
            .listFiles((file, name) -> name.split("_\\d{7}")[OPTION_NONE].startsWith(copia ? app.db.DatabaseAdmin.getSchema() : DialogOwner.BACKUP_PREFIX));
  }

  private void buildForm() {
    try {
      FormCreator creator = new FormCreator(FormLoader.load("jfd/CopiaSeguridad.jfd"));
      this.panel = creator.createPanel();
      this.panel.addKeyListener(this.keyHandler);
      creator.getLabel("lblUbicacion").setText(
              Misc.buildString(Misc.getBundle("lblUbicacion.text")));
      this.locationField = (AplTextField) creator.getTextField("texUbicacion");
      MiscComponent.setToolTip(this.locationField, Misc.getBundle("CopiaSeguridad.texUbicacion.toolTipText"));
      // The field is display-only; the path changes only through DatabaseAdmin.backupDir.
      this.locationField.setEnabled(false);
      SpellChecker.unregister(this.locationField);

      this.backupTable = (AplTable) creator.getTable("tblCopias");
      this.backupTable.addKeyListener(this.keyHandler);
      this.includeMysqlCheckBox = creator.getCheckBox("chkIncluirMysql");
      this.includeMysqlCheckBox.setText(Misc.getBundle("CopiaSeguridad.chkIncluirMysql.text"));
      this.includeMysqlCheckBox.addKeyListener(this.keyHandler);
      this.includeMysqlCheckBox.addActionListener(this);

      this.restoreButton = creator.getButton("btnRestaurar");
      MiscComponent.setToolTip(this.restoreButton, Misc.getBundle("CopiaSeguridad.btnRestaurar.toolTipText",
              AbstractKeyHandler.getText(27)));
      MiscComponent.setButtonIcon(this.restoreButton, "restaurarBaseDatos22");
      this.restoreButton.addKeyListener(this.keyHandler);
      this.restoreButton.addActionListener(this);
      this.restoreButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

      this.copyButton = creator.getButton("btnCopiar");
      MiscComponent.setToolTip(this.copyButton, Misc.getBundle("CopiaSeguridad.btnCopiar.toolTipText",
              AbstractKeyHandler.getText(28)));
      MiscComponent.setButtonIcon(this.copyButton, "copiarBaseDatos22");
      this.copyButton.addKeyListener(this.keyHandler);
      this.copyButton.addActionListener(this);
      this.copyButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

      this.helpButton = creator.getButton("btnAyuda");
      MiscComponent.setToolTip(this.helpButton, Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("CopiaSeguridad.title"),
              AbstractKeyHandler.getText(4)));
      MiscComponent.setButtonIcon(this.helpButton, "ayuda22");
      this.helpButton.addKeyListener(this.keyHandler);
      this.helpButton.addActionListener(this);
      this.helpButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

      this.exitButton = creator.getButton("btnSalir");
      MiscComponent.setToolTip(this.exitButton, Misc.getBundle("btnSalir.toolTipText", AbstractKeyHandler.getText(1)));
      MiscComponent.setButtonIcon(this.exitButton, "salir22");
      this.exitButton.addKeyListener(this.keyHandler);
      this.exitButton.addActionListener(this);
      this.exitButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

      this.progressBar = creator.getProgressBar("progressBar");
      this.progressBar.setStringPainted(true);
      this.progressBar.setVisible(false);

      add(this.panel);
    } catch (Exception e) {
      AplOptionPane.showDialog(this,
              e.getLocalizedMessage(),
              Misc.getBundle("msg.errorCargarForm"),
              JOptionPane.ERROR_MESSAGE);
      AplLogger.LOG.error(e.getLocalizedMessage(), e);
    }
  }

  private void initTable() {
    ColumnConfig[] cols = {new ColumnConfig(Misc.getBundle("nombre"), String.class),
      new ColumnConfig(Misc.getBundle("lblFecha.text"))};
    this.tableModel = new AplTableModel(cols);

    // Two columns with widths 30 and 20; the renderer centers the date column.
    MiscComponent.initTable(this.tableModel, this.backupTable, new CenteredColumnRenderer(),
            new int[]{30, 20},
            new int[]{});
  }

  private void setStatus(final String mensaje) {
    this.progressBar.setString(mensaje);
  }

  private class CenteredColumnRenderer extends SubtleBackgroundCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // Only the date column (index 1) is centered; the name keeps the default alignment.
      if (column == OPTION_ONE) {
        ((AplTableCellRenderer.InertLabel) tableCellRendererComponent).setHorizontalAlignment(SwingConstants.CENTER);
      }
      return tableCellRendererComponent;
    }
  }

  /**
   * Maps action codes 1, 27 and 28 to clicks on exit, restore and copy, so keyboard use takes the
   * same actionPerformed path as the mouse; matched events are consumed.
   */
  private class BackupKeyHandler extends AbstractKeyHandler {

    @Override
    public void keyPressed(final KeyEvent e) {
      if (getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
        BackupPanel.this.exitButton.doClick();
        e.consume();
      } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 27) {
        BackupPanel.this.restoreButton.doClick();
        e.consume();
      } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 28) {
        BackupPanel.this.copyButton.doClick();
        e.consume();
      }
    }
  }

}
