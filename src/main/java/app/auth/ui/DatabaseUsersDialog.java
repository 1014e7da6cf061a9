/*
 * Swing dialog for administering database accounts: it creates and drops users, changes the
 * connected user's password, changes the configured mail address and locks or unlocks schemas. The
 * constructor builds the widgets from a form description, sets up the schema table and then calls
 * loadData. loadData reads users and schema states on a queued worker and fills the list and table
 * in afterWork. Each button goes through actionPerformed to a method that validates the fields,
 * calls cargandoDatos, runs a DatabaseAdmin call in a queued worker and ends with
 * ajustarControles. Workers write existingUsers and schemaStates, which the UI code then reads;
 * lock and unlock call the DAO directly, without a worker.
 */
package app.auth.ui;

import app.exam.User;
import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

/**
 * Four tabs (users, password, mail, schemas) share one key handler and one focus-cycling scheme
 * that moves between tabs.
 */
public class DatabaseUsersDialog extends AbstractAplDialog {
  private static final long serialVersionUID = -4287997790855713507L;

  /**
   * Estados posibles de los esquemas.
   *
   */
  private enum SchemaState {
    /**
     * Estado de bloqueo. El esquema está bloqueado.
     */
    BLOQUEADO,
    /**
     * Estado de desbloqueo. El esquema está desbloqueado.
     */
    DESBLOQUEADO,
    /**
     * Estado de actualización. El esquema está desactualizado.
     */
    DESACTUALIZADO
  }

  // Pestañas
  private static final int TAB_USERS = 0;
  /**
   * These indices must match the order in which initComponents calls iniciarTab; setFoco,
   * hideRevealedPasswords, TabFocusListener and DialogKeys all switch on them.
   */
  private static final int TAB_PASSWORD = 1;
  private static final int TAB_EMAIL = 2;
  private static final int TAB_SCHEMAS = 3;
  // Estados de los esquemas
  private static final int LOCKED = 0;
  private static final int UNLOCKED = 1;

  /**
   * Backing list given to userList by setCheckboxModel; refreshUserList clears and refills this
   * same instance rather than replacing it.
   */
  private final List<String> userNames = new ArrayList<>();
  /**
   * Single DAO used by every operation in the dialog, both in workers and directly for lock and
   * unlock.
   */
  private final DatabaseAdmin userDao = new DatabaseAdmin();

  private AplTableModel schemaTableModel;
  private AplCheckboxList<String> userList;
  private AplTable schemaTable;
  private AplTextField newUserEmailField;
  private AplTextField currentEmailField;
  private AplTextField newEmailField;
  private JButton createUserButton;
  private JButton deleteUserButton;
  private JButton changePasswordButton;
  private JButton changeEmailButton;
  private JButton lockButton;
  private JButton unlockButton;
  private JPasswordField newUserPasswordField;
  private JPasswordField newPasswordField;
  private JPasswordField repeatPasswordField;
  private JPasswordField currentPasswordField;
  private JTabbedPane tabbedPane;
  private JToggleButton showNewUserPasswordToggle;
  private JToggleButton showNewPasswordToggle;
  private JToggleButton showRepeatPasswordToggle;
  private JToggleButton showCurrentPasswordToggle;
  /**
   * Snapshot of listUsers, replaced by the load, create and delete workers; validateNewUser checks
   * a new name against it.
   */
  private List<String> existingUsers;
  /**
   * Schema name to state, rebuilt by each loadData; rows look up their state here through the name
   * in table column 0, so the two must stay in step.
   */
  private Map<String, SchemaState> schemaStates;
  /**
   * The three status labels are shared cell values: each row holds one of these instances, and the
   * renderer recolours it before it is painted.
   */
  private JLabel lockedLabel;
  private JLabel unlockedLabel;
  private JLabel outdatedLabel;

  /**
   * Configura todo el dialogo del formulario de administración y establece el
   * estado de los componentes.
   *
   * @param padre Ventana padre
   */
  public DatabaseUsersDialog(final Window padre) {
    super(padre, "jfd/BaseDatos.jfd",
        "BaseDatos");
    // initComponents must run first, because initTable and the focus policy use the fields it
    // assigns.
    initComponents();
    initTable();
    // Orden de navegación del foco entre los componentes
    setFocusTraversalPolicy(new Component[] { newUserEmailField, newUserPasswordField, tabbedPane, newPasswordField,
      repeatPasswordField, tabbedPane, currentEmailField, newEmailField, currentPasswordField, tabbedPane });
    MiscComponent.setFocusEnter(tabbedPane, true);
    // Loading comes last, since its afterWork fills the list, mail field and table created above.
    loadData();
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // The base dialog handles its own buttons first; the branches below only match this dialog's
    // buttons, so the two never overlap.
    super.actionPerformed(e);
    // All four show/hide toggles share one handler; the event source is cast back to the toggle so
    // it can find its own field.
    if ((e.getSource() == showNewUserPasswordToggle) || (e.getSource() == showNewPasswordToggle)
        || (e.getSource() == showRepeatPasswordToggle) || (e.getSource() == showCurrentPasswordToggle)) {
      // Cambio de visibilidad de los campos claves
      togglePasswordVisibility((JToggleButton) e.getSource(), true);
    } else if (e.getSource() == createUserButton) {
      // Creación de un usuario
      createUser();
    } else if (e.getSource() == deleteUserButton) {
      // Borrado de uno o varios usuarios
      deleteUser();
    } else if (e.getSource() == changePasswordButton) {
      // Cambio de la clave
      changePassword();
    } else if (e.getSource() == changeEmailButton) {
      // Cambio del correo electrónico
      changeEmail();
    } else if (e.getSource() == lockButton) {
      // Bloqueo del esquema
      lockSchema();
    } else if (e.getSource() == unlockButton) {
      // Desbloqueo del esquema
      unlockSchema();
    }
  }

  @Override
  public void salir() {
    // Hands control back to authentication; the password and mail changes call this after they
    // succeed.
    TCap.getInstance().startAuthentication();
  }

  @Override
  public void setFoco() {
    // Sends focus to the first input of the selected tab; on the schemas tab it selects row 0
    // first, so lock and unlock can act at once.
    switch (tabbedPane.getSelectedIndex()) {
      case TAB_USERS:
        newUserEmailField.requestFocus();
        break;
      case TAB_PASSWORD:
        newPasswordField.requestFocus();
        break;
      case TAB_EMAIL:
        currentEmailField.requestFocus();
        break;
      case TAB_SCHEMAS:
        schemaTable.setSelectedRow(0);
        schemaTable.requestFocus();
        break;
    }
  }

  @Override
  protected void ajustarControles() {
    // Runs at the end of every worker's afterWork to undo cargandoDatos: default cursor, controls
    // enabled, then the selection-dependent buttons are worked out again.
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    MiscComponent.setFocusEnter(getContentPane(), true);
    ajustarCarga();
    controles.activar();
    // Delete is enabled only while at least one user checkbox is ticked; UserSelectionListener
    // keeps the same rule as the ticks change.
    deleteUserButton.setEnabled(userList.getSelectedCheckboxsCount() != 0);
    updateButtonStates();
    // Posición inicial
    setFoco();
  }

  @Override
  protected void ayuda() {
    AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
        JOptionPane.INFORMATION_MESSAGE);
  }

  @Override
  protected DialogKeyHandler createKeyHandler() {
    return new DialogKeys();
  }

  @Override
  protected Set<ConstraintViolation<?>> validar(final Component component) {
    return null;
  }

  /**
   * With no row selected both buttons are off. Otherwise lock is on only for DESBLOQUEADO and
   * unlock only for BLOQUEADO, so DESACTUALIZADO, or a name absent from schemaStates (null),
   * disables both.
   */
  private void updateButtonStates() {
    if (schemaTable.getSelectedRow() == -1) {
      lockButton.setEnabled(false);
      unlockButton.setEnabled(false);
    } else {
      final SchemaState state = getSchemaState(schemaTable.getSelectedRow());
      lockButton.setEnabled(state == SchemaState.DESBLOQUEADO);
      unlockButton.setEnabled(state == SchemaState.BLOQUEADO);
    }
  }

  /**
   * Runs on the calling thread. The database is changed first, then the cell label, then the map;
   * the map must be updated before updateButtonStates, which reads it.
   */
  private void lockSchema() {
    try {
      int selectedRow = schemaTable.getSelectedRow();
      String valueAt = (String) schemaTableModel.getValueAt(selectedRow, 0);
      userDao.setSchemaLocked(valueAt, true);
      schemaTableModel.setValueAt(lockedLabel, selectedRow, 1);
      schemaStates.put(valueAt, SchemaState.BLOQUEADO);
      updateButtonStates();
    } catch (SQLException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * Borra un usuario.
   */
  private void deleteUser() {
    // Shows a busy message; ajustarControles in afterWork restores the controls whatever the
    // result.
    cargandoDatos(Misc.getBundle("BaseDatos.borrandoUsuario"));
    new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarUsuario") {
      public Boolean work() throws Exception {
        synchronized (this) {
          // Drops each ticked user in list order; an exception stops the loop, so later names are
          // not dropped and existingUsers is not re-read.
          for (String string : userList.getSelectedCheckboxsList()) {
            userDao.dropUser(string);
          }
        }
        // The list is re-read from the database instead of removing names locally, so the UI shows
        // what really remains.
        existingUsers = userDao.listUsers();
        return true;
      }

      protected void afterWork(final Boolean data) {
        // Only a non-null true result shows the message and reloads the list; any other value just
        // restores the controls.
        if ((data != null) && data) {
          // Mensaje correcto
          AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.borrarUsuario"),
              Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
          // Se recarga la lista
          refreshUserList();
        }
        ajustarControles();
      }

      @Override
      public Object construct() throws Exception {
        // construct delegates to work, and finished passes its result to afterWork; the same
        // wiring repeats in every worker in this dialog.
        return work();
      }

      @Override
      protected void finished(final Boolean result) {
        afterWork((Boolean) result);
      }
    }.queue(getContentPane());
  }

  /**
   * Cambia la clave del usuario.
   */
  private void changePassword() {
    // Validación previa al cambio
    if (validatePasswords()) {
      // Checks run before anything is queued; a failed check has already shown its warning and
      // moved focus.
      cargandoDatos(Misc.getBundle("cambiandoClave"));
      // Revealed passwords on the current tab are masked again before the dialog goes busy.
      hideRevealedPasswords();
      new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCambiarClave") {
        public Boolean work() throws Exception {
          synchronized (this) {
            // Only the new password text is passed; no user name is sent with it.
            userDao.changePassword(getPasswordText(newPasswordField));
          }
          return true;
        }

        protected void afterWork(final Boolean data) {
          if ((data != null) && data) {
            AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.cambiarClave"), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
            // After a successful change the dialog leaves to authentication; ajustarControles
            // still runs afterwards.
            salir();
          }
          // Fin
          ajustarControles();
        }

        @Override
        public Object construct() throws Exception {
          return work();
        }

        @Override
        protected void finished(final Boolean result) {
          afterWork((Boolean) result);
        }
      }.queue(getContentPane());
    }
  }

  private void changeEmail() {
    if (validateEmails()) {
      cargandoDatos(Misc.getBundle("BaseDatos.cambiandoCorreo"));
      hideRevealedPasswords();
      new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCambiarCorreo") {
        public Boolean work() throws Exception {
          synchronized (this) {
            // Both addresses are lowercased with Locale.ENGLISH so the result does not depend on
            // the default locale's case rules, such as the Turkish dotted and dotless i.
            userDao.changeUserEmail(currentEmailField.getText().toLowerCase(Locale.ENGLISH),
                newEmailField.getText().toLowerCase(Locale.ENGLISH), getPasswordText(currentPasswordField));
          }
          return true;
        }

        @Override
        protected void exceptionManagement(final Exception e) {
          // Replaces the worker's default error display. When the cause is an authorization
          // failure, the text from the first to the last single quote, quotes included, goes into
          // the access-denied message; for example "denied for 'x'@'y' now" gives "'x'@'y'".
          String mensaje = e.getLocalizedMessage();
          if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
            mensaje = Misc.getBundle("msg.accesoDenegado",
                mensaje.substring(mensaje.indexOf("'"), mensaje.lastIndexOf("'") + 1));
          }
          JOptionPane.showMessageDialog(tabbedPane, mensaje, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
        }

        protected void afterWork(final Boolean data) {
          if ((data != null) && data) {
            AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.cambiarCorreo"),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
            // The new address is stored lowercased in ExamConfig; validateEmails compares against
            // this stored value on the next change.
            ExamConfig.getInstance().setMailAddress(newEmailField.getText().toLowerCase(Locale.ENGLISH));
            salir();
          }
          // Fin
          ajustarControles();
        }

        @Override
        public Object construct() throws Exception {
          return work();
        }

        @Override
        protected void finished(final Boolean result) {
          afterWork((Boolean) result);
        }
      }.queue(getContentPane());
    }
  }

  /**
   * Crea un usuario y lo agrega a la lista.
   */
  private void createUser() {
    // Focus is moved to the general panel before the fields are validated.
    pnlGeneral.requestFocus();
    // Validación previa a la creación
    if (validateNewUser()) {
      cargandoDatos(Misc.getBundle("BaseDatos.creandoUsuario"));
      hideRevealedPasswords();
      new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCrearUsuario") {
        public Boolean work() throws Exception {
          synchronized (this) {
            // The user name is taken from the mail's local part (getNewUserName), not from a
            // separate field.
            userDao.createUser(getNewUserName(), getPasswordText(newUserPasswordField));
          }
          // Re-reads the users so the list and the duplicate check in validateNewUser include the
          // new one.
          existingUsers = userDao.listUsers();
          return true;
        }

        protected void afterWork(final Boolean data) {
          if ((data != null) && data) {
            // Mensaje correcto
            AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.crearUsuario", getNewUserName()),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
            // Se recarga la lista
            refreshUserList();
            // Los campos se limpiarán en este caso
            newUserEmailField.setText(null);
            newUserPasswordField.setText(null);
          }
          ajustarControles();
        }

        @Override
        public Object construct() throws Exception {
          return work();
        }

        @Override
        protected void finished(final Boolean result) {
          afterWork((Boolean) result);
        }
      }.queue(getContentPane());
    }
  }

  private void unlockSchema() {
    try {
      int selectedRow = schemaTable.getSelectedRow();
      String valueAt = (String) schemaTableModel.getValueAt(selectedRow, 0);
      userDao.setSchemaLocked(valueAt, false);
      schemaTableModel.setValueAt(unlockedLabel, selectedRow, 1);
      schemaStates.put(valueAt, SchemaState.DESBLOQUEADO);
      updateButtonStates();
    } catch (SQLException e1) {
      e1.printStackTrace();
    }
  }

  // Carga los datos de manera asincrónica
  private void loadData() {
    // Carga los datos de los usuarios
    cargandoDatos(Misc.getComponentBundle("cargar"));
    new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarDatos") {
      protected Boolean work() throws Exception {
        // Runs in the worker: the users, then one isSchemaLocked call per schema returned by
        // listSchemas.
        existingUsers = userDao.listUsers();
        // A fresh map replaces any earlier one, so schemas that no longer exist drop out.
        schemaStates = new HashMap<>();
        for (String schema : userDao.listSchemas()) {
          Boolean locked = userDao.isSchemaLocked(schema);
          // A null lock flag means DESACTUALIZADO, true means BLOQUEADO and false means
          // DESBLOQUEADO; only the first two can later be toggled.
          schemaStates.put(schema,
              locked == null ? SchemaState.DESACTUALIZADO : locked ? SchemaState.BLOQUEADO : SchemaState.DESBLOQUEADO);
        }
        return true;
      }

      protected void afterWork(final Boolean data) {
        // Recarga de la lista de usuarios
        refreshUserList();
        // Correo electrónico
        currentEmailField.setText(ExamConfig.getInstance().getMailAddress());
        // Carga los esquemas
        fillSchemaTable();
        ajustarControles();
      }

      @Override
      protected Object construct() throws Exception {
        return work();
      }

      @Override
      protected void finished(final Boolean result) {
        afterWork((Boolean) result);
      }
    }.queue(getContentPane());
  }

  /**
   * Validación para el cambio de la clave.
   */
  private boolean validatePasswords() {
    // Checks run in order and stop at the first failure, which shows a warning, focuses the field
    // at fault and returns false. The order is: both fields filled, equal, not the admin password,
    // then ExamUtils.isValidPassword.
    pnlGeneral.requestFocus();
    // Los campos de la clave son requeridos
    if ((newPasswordField.getPassword().length == 0) || (repeatPasswordField.getPassword().length == 0)) {
      // When both fields are empty, the message names the new-password field because it is tested
      // first.
      AplOptionPane.showDialog(tabbedPane,
          Misc.getBundle("msg.requerido",
              (newPasswordField.getPassword().length == 0 ? newPasswordField.getToolTipText()
                  : repeatPasswordField.getToolTipText())),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      if (newPasswordField.getPassword().length == 0) {
        newPasswordField.requestFocus();
      } else {
        repeatPasswordField.requestFocus();
      }
    } // La clave y su repetición deben ser iguales
    else if (!getPasswordText(newPasswordField).equals(getPasswordText(repeatPasswordField))) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.claveCoincide"), Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);
      newPasswordField.requestFocus();
    } // La clave y la clave de administración no deben coincidir
    else if (DatabaseAdmin.adminPassword.equals(getPasswordText(newPasswordField))) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.claveIgual"), Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);
      newPasswordField.requestFocus();
    } // No cumple ciertos criterios
    else if (!ExamUtils.isValidPassword(getPasswordText(newPasswordField))) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.claveRequisitos"), Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);
      newPasswordField.requestFocus();
    } else {
      return true;
    }
    return false;
  }

  /**
   * Validación para el cambio de correo electrónico.
   */
  private boolean validateEmails() {
    // Same first-failure pattern for the mail change: the current address must be present,
    // well-formed and equal to the stored one; the new address must be present, well-formed and
    // different; the current password must be given.
    pnlGeneral.requestFocus();
    // EL EMAIL ACTUAL ES REQUERIDO
    if (currentEmailField.isEmpty()) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", currentEmailField.getToolTipText()),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      currentEmailField.requestFocus();
    } // EL EMAIL ACTUAL DEBE SER UN EMAIL
    else if (!MiscBase.isEmail(currentEmailField.getText())) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);
      currentEmailField.requestFocus();
    } // EL EMAIL ACTUAL DEBE SER COINCIDENTE
    else if (!currentEmailField.getText().equalsIgnoreCase(ExamConfig.getInstance().getMailAddress())) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.correoNoCoincide"),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      currentEmailField.requestFocus();
    } // El nuevo Email es requerido
    else if (newEmailField.isEmpty()) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", newEmailField.getToolTipText()),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      newEmailField.requestFocus();
    } // El nuevo Email debe ser un correo
    else if (!MiscBase.isEmail(newEmailField.getText())) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"),
          JOptionPane.WARNING_MESSAGE);
      newEmailField.requestFocus();
    } // El nuevo Email no debe coincidir con el actual
    else if (currentEmailField.getText().equalsIgnoreCase(newEmailField.getText())) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.correoCoincide"),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      newEmailField.requestFocus();
    } // Se requiere la clave actual
    else if (currentPasswordField.getPassword().length == 0) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", currentPasswordField.getToolTipText()),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      currentPasswordField.requestFocus();
    } else {
      return true;
    }
    return false;
  }

  /**
   * Validación para la creación de un usuario.
   */
  private boolean validateNewUser() {
    // El nombre de usuario es requerido
    if (newUserEmailField.isEmpty()) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", newUserEmailField.getToolTipText()),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      newUserEmailField.requestFocus();
    } // El nombre de usuario no debe existir
    else if (existingUsers.contains(getNewUserName())) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("BaseDatos.msg.existe", getNewUserName()),
          Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
      newUserEmailField.requestFocus();
    } // La clave es requerida
    else if (newUserPasswordField.getPassword().length == 0) {
      AplOptionPane.showDialog(tabbedPane, Misc.getBundle("msg.requerido", newUserPasswordField.getToolTipText()),
          Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      newUserPasswordField.requestFocus();
    } else {
      return true;
    }
    return false;
  }

  /**
   * Obtiene el texto de los campos claves.
   *
   * @return El texto del campo clave
   */
  private String getPasswordText(final JPasswordField campo) {
    // String.valueOf(char[]) copies the field's characters into a new String; an empty field gives
    // "".
    return String.valueOf(campo.getPassword());
  }

  /**
   * Obtiene el nombre del nuevo usuario a partir de su correo electrónico.
   *
   * @return El nombre del usuario
   */
  private String getNewUserName() {
    return newUserEmailField.getText().toLowerCase(Locale.ENGLISH).split("@")[0];
  }

  /**
   * Cambio de las pestañas.
   */
  private class TabChangeListener implements ChangeListener {
    /**
     * Every tab switch, by mouse, keyboard or setSelectedIndex, sends focus into the new tab
     * through setFoco.
     */
    @Override
    public void stateChanged(final ChangeEvent e) {
      // Posición del foco
      setFoco();
    }
  }

  /**
   * Cambio de las pestañas utilizando el teclado.
   */
  private class TabFocusListener extends FocusAdapter {
    /**
     * The tabbed pane sits in the traversal order after the last field of each tab, so when it
     * gains focus, the component that lost focus tells which tab to show. Tab from
     * newUserPasswordField selects the password tab, and setFoco then focuses newPasswordField. In
     * the backward cases, the explicit requestFocus after setSelectedIndex replaces setFoco's
     * first-field focus with the previous tab's last field.
     */
    @Override
    public void focusGained(final FocusEvent e) {
      // Componente que pierde el foco
      final Component oppositeComponent = e.getOppositeComponent();
      if (oppositeComponent != null) {
        if (oppositeComponent == newUserPasswordField) {
          tabbedPane.setSelectedIndex(TAB_PASSWORD);
        } else if (oppositeComponent == repeatPasswordField) {
          tabbedPane.setSelectedIndex(TAB_EMAIL);
        } else if (oppositeComponent == currentPasswordField) {
          tabbedPane.setSelectedIndex(TAB_SCHEMAS);
        } else if (oppositeComponent == schemaTable) {
          if (Misc.isTraversalForward(e)) {
            tabbedPane.setSelectedIndex(TAB_USERS);
          } else {
            tabbedPane.setSelectedIndex(TAB_EMAIL);
            currentPasswordField.requestFocus();
          }
        } else if (oppositeComponent == newUserEmailField) {
          if (!Misc.isTraversalForward(e)) {
            tabbedPane.setSelectedIndex(TAB_SCHEMAS);
            schemaTable.requestFocus();
          }
        } else if (oppositeComponent == newPasswordField) {
          if (!Misc.isTraversalForward(e)) {
            tabbedPane.setSelectedIndex(TAB_USERS);
            newUserPasswordField.requestFocus();
          }
        } else if (oppositeComponent == currentEmailField) {
          if (!Misc.isTraversalForward(e)) {
            tabbedPane.setSelectedIndex(TAB_PASSWORD);
            repeatPasswordField.requestFocus();
          }
        }
      }
    }
  }

  /**
   * getAction maps modifiers and key code to the same action numbers that initComponents gives
   * AbstractKeyHandler.getText for the button hints: 9 delete, 11 show/hide, 15 unlock, 18 create
   * or save, 21 lock.
   */
  private class DialogKeys extends DialogKeyHandler {
    private DialogKeys() {
      super(DatabaseUsersDialog.this);
    }

    @Override
    public void keyPressed(final KeyEvent e) {
      // The base handler runs first; after that, a matched action is consumed at the end, while
      // the default branch returns and leaves the event unconsumed.
      super.keyPressed(e);
      final Component component = e.getComponent();
      switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
        case 9:
          // Atajo que borra el usuario
          if (tabbedPane.getSelectedIndex() == TAB_USERS) {
            // Delete by key works only on the users tab.
            deleteUserButton.doClick();
          }
          break;
        case 15:
          // Atajo que desbloquea el esquema
          unlockButton.doClick();
          break;
        case 21:
          // Atajo que bloquea el esquema
          lockButton.doClick();
          break;
        case 11:
          // Atajo que muestra u oculta la clave
          if (component == newUserPasswordField) {
            showNewUserPasswordToggle.doClick();
          } else if (component == newPasswordField) {
            showNewPasswordToggle.doClick();
          } else if (component == repeatPasswordField) {
            showRepeatPasswordToggle.doClick();
          } else if (component == currentPasswordField) {
            showCurrentPasswordToggle.doClick();
          }
          break;
        case 18:
          // Atajo que crea un usuario
          if (tabbedPane.getSelectedIndex() == TAB_USERS) {
            // The same action saves on the password and mail tabs; on the schemas tab it does
            // nothing but is still consumed.
            createUserButton.doClick();
          } else if (tabbedPane.getSelectedIndex() == TAB_PASSWORD) {
            // Atajo que cambia la clave
            changePasswordButton.doClick();
          } else if (tabbedPane.getSelectedIndex() == TAB_EMAIL) {
            // Atajo que cambia el correo electrónico
            changeEmailButton.doClick();
          }
          break;
        default:
          return;
      }
      e.consume();
    }
  }

  private void initComponents() {
    // Opciones
    tabbedPane = getTabbedPane("tabbedPane");
    tabbedPane.addChangeListener(new TabChangeListener());
    tabbedPane.addFocusListener(new TabFocusListener());
    // Gestión de la base de datos
    iniciarTab(tabbedPane, TAB_USERS, "pnlUsuarios");
    getLabel("lblCorreo", "lblCorreo.text");
    newUserEmailField = getTextField("texCorreo", User.class, "email", AbstractAplField.DocumentType.TEXT,
        "texCorreo.toolTipText", false);
    getLabel("lblClave", "lblClave.text");
    newUserPasswordField = getPasswordField("texClave", "texClave.toolTipText");
    // Mostrar la clave
    showNewUserPasswordToggle = getToggleButton("btnMostrarClave", "btnMostrarClave.toolTipText", "ocultar18",
        AbstractKeyHandler.getText(11));
    showNewUserPasswordToggle.setSelected(false);
    // The toggle keeps its password field under the "" client property; togglePasswordVisibility
    // reads it back from there.
    showNewUserPasswordToggle.putClientProperty("", newUserPasswordField);
    // Creación de usuarios
    createUserButton = getButton("btnCrearUsuario", null, "crear22", AbstractKeyHandler.getText(18));
    // Lista de usuarios
    userList = getCheckboxList("lisUsuarios", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, null);
    // Keeps the delete button in step with the ticked users.
    userList.addListSelectionListener(new UserSelectionListener());
    // Borrado de usuarios
    deleteUserButton = getButton("btnBorrarUsuario", null, "borrar18", AbstractKeyHandler.getText(9));
    // Cambio de clave
    iniciarTab(tabbedPane, TAB_PASSWORD, "pnlClave", "pnlClave.title", "pnlClave.mnemonic");
    getLabel("lblClaveNueva", "lblClaveNueva.text");
    newPasswordField = getPasswordField("texClaveNueva", "texClaveNueva.toolTipText");
    // Mostrar la clave
    showNewPasswordToggle = getToggleButton("btnMostrarClaveNueva", "btnMostrarClave.toolTipText", "ocultar18",
        AbstractKeyHandler.getText(11));
    showNewPasswordToggle.setSelected(false);
    showNewPasswordToggle.putClientProperty("", newPasswordField);
    // Repetir el campo
    getLabel("lblClaveRepetir", "lblClaveRepetir.text");
    repeatPasswordField = getPasswordField("texClaveRepetir", "texClaveRepetir.toolTipText");
    // Mostrar la clave
    showRepeatPasswordToggle = getToggleButton("btnMostrarClaveRepetir", "btnMostrarClave.toolTipText", "ocultar18",
        AbstractKeyHandler.getText(11));
    showRepeatPasswordToggle.setSelected(false);
    showRepeatPasswordToggle.putClientProperty("", repeatPasswordField);
    // Botón de cambio de clave
    changePasswordButton = getButton("btnCambiarClave", "btnCambiarClave.toolTipText", "guardar22",
        AbstractKeyHandler.getText(18));
    // Correo electrónico
    iniciarTab(tabbedPane, TAB_EMAIL, "pnlCorreo");
    getLabel("lblCorreoActual");
    currentEmailField = getTextField("texCorreoActual", null, false);
    getLabel("lblCorreoNuevo");
    newEmailField = getTextField("texCorreoNuevo", null, false);
    getLabel("lblClaveActual", "lblClaveActual.text");
    currentPasswordField = getPasswordField("texClaveActual", "texClaveActual.toolTipText");
    // Mostrar la clave
    showCurrentPasswordToggle = getToggleButton("btnMostrarClaveActual", "btnMostrarClave.toolTipText", "ocultar18",
        AbstractKeyHandler.getText(11));
    showCurrentPasswordToggle.setSelected(false);
    showCurrentPasswordToggle.putClientProperty("", currentPasswordField);
    // Modifica el correo
    changeEmailButton = getButton("btnCambiarCorreo", null, "guardar22", AbstractKeyHandler.getText(18));
    // Esquemas
    iniciarTab(tabbedPane, TAB_SCHEMAS, "pnlBloquearEsquemas");
    schemaTable = getTable("tblEsquemas");
    // The labels are made opaque so that the background set by SchemaStateRenderer is actually
    // painted.
    lockedLabel = new JLabel(MiscComponent.getIcon("cerrar18.png"));
    lockedLabel.setHorizontalAlignment(SwingConstants.CENTER);
    lockedLabel.setOpaque(true);
    unlockedLabel = new JLabel(MiscComponent.getIcon("abrir18.png"));
    unlockedLabel.setHorizontalAlignment(SwingConstants.CENTER);
    unlockedLabel.setOpaque(true);
    outdatedLabel = new JLabel(MiscComponent.getIcon("actualizar18.png"));
    outdatedLabel.setHorizontalAlignment(SwingConstants.CENTER);
    outdatedLabel.setOpaque(true);
    // Bloqueo del esquema
    lockButton = getButton("btnBloquear", null, "cerrar22", AbstractKeyHandler.getText(21));
    // Desbloqueo del esquema
    unlockButton = getButton("btnDesbloquear", null, "abrir22", AbstractKeyHandler.getText(15));
    // Tamaño de la ventana
    setTitle(getTitulo());
    // Window size is set relative to the application's general panel.
    MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
  }

  private void initTable() {
    // Tabla
    schemaTableModel = new AplTableModel(new ColumnConfig[] { new ColumnConfig(Misc.getBundle("lblEsquema.text"), String.class),
        new ColumnConfig(Misc.getBundle("estado")) });
    MiscComponent.initTable(schemaTableModel, schemaTable, new SchemaSelectionListener(), new SubtleBackgroundCellRenderer(),
        new int[] { 40, 12 });
    // The state column holds JLabels, so it needs its own renderer; the default one in initTable
    // only covers the rest.
    schemaTable.getColumnModel().getColumn(1).setCellRenderer(new SchemaStateRenderer());
    schemaTable.setRowHeight(26);
  }

  /**
   * Finds the row's state by the name in column 0; the result is null if that name is not in
   * schemaStates.
   */
  private SchemaState getSchemaState(int fila) {
    return schemaStates.get(schemaTableModel.getValueAt(fila, 0));
  }

  /**
   * Cambiar la visibilidad de los caracteres en una clave.
   *
   * @param btn
   *          Botón con el campo de la clave
   * @param focus
   *          Si se pasa el foco al campo de la clave
   */
  private void togglePasswordVisibility(final JToggleButton btn, final boolean focus) {
    // Selected means revealed: the icon becomes "ver18" and the tooltip key gets the ".ocultar"
    // suffix.
    MiscComponent.setButtonIcon(btn, btn.isSelected() ? "ver18" : "ocultar18");
    MiscComponent.setToolTip(btn,
        Misc.getBundle("btnMostrarClave.toolTipText" + (btn.isSelected() ? ".ocultar" : ""), AbstractKeyHandler.getText(11)));
    final JPasswordField clientProperty = (JPasswordField) btn.getClientProperty("");
    // An echo char of 0 makes Swing show the plain text; deselecting restores the look-and-feel's
    // echo char from UIManager.
    clientProperty.setEchoChar(btn.isSelected() ? (char) 0 : (Character) UIManager.get("PasswordField.echoChar"));
    // Clicks pass true so typing can continue in the field; hideRevealedPasswords passes false so
    // focus does not jump.
    if (focus) {
      clientProperty.requestFocus();
    }
  }

  private void fillSchemaTable() {
    Object[] array = new Object[schemaTableModel.getColumnCount()];
    SchemaState state;
    // Rows follow the HashMap's iteration order, not an alphabetical one.
    for (String string : schemaStates.keySet()) {
      state = schemaStates.get(string);
      array[0] = string;
      // Each row gets one of the shared labels: DESACTUALIZADO maps to outdatedLabel, BLOQUEADO to
      // lockedLabel, anything else to unlockedLabel.
      array[1] = state == SchemaState.DESACTUALIZADO ? outdatedLabel
          : state == SchemaState.BLOQUEADO ? lockedLabel : unlockedLabel;
      schemaTableModel.addRow(array);
    }
  }

  private void refreshUserList() {
    // Does nothing while existingUsers is still null, before the first load has set it.
    if (existingUsers != null) {
      userNames.clear();
      userNames.addAll(existingUsers);
      userList.setCheckboxModel(userNames);
    }
  }

  private void hideRevealedPasswords() {
    // Only the selected tab's toggles are reset. The last branch covers the password tab and also
    // the schemas tab, which has no password fields.
    if (tabbedPane.getSelectedIndex() == TAB_EMAIL) {
      if (showCurrentPasswordToggle.isSelected()) {
        // The toggle is deselected first, because togglePasswordVisibility picks the icon and echo
        // char from isSelected.
        showCurrentPasswordToggle.setSelected(false);
        togglePasswordVisibility(showCurrentPasswordToggle, false);
      }
    } else if (tabbedPane.getSelectedIndex() == TAB_USERS) {
      if (showNewUserPasswordToggle.isSelected()) {
        showNewUserPasswordToggle.setSelected(false);
        togglePasswordVisibility(showNewUserPasswordToggle, false);
      }
    } else {
      if (showNewPasswordToggle.isSelected()) {
        showNewPasswordToggle.setSelected(false);
        togglePasswordVisibility(showNewPasswordToggle, false);
      }
      if (showRepeatPasswordToggle.isSelected()) {
        showRepeatPasswordToggle.setSelected(false);
        togglePasswordVisibility(showRepeatPasswordToggle, false);
      }
    }
  }

  /**
   * Renderizador de las celdas de los esquemas.
   */
  private class SchemaStateRenderer extends SubtleBackgroundCellRenderer {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
        final boolean hasFocus, final int row, final int column) {
      // The cell value is one of the shared labels, so the background set here is changed again
      // for every row painted.
      final JLabel label = (JLabel) value;
      if (isSelected) {
        label.setBackground(SELECTED);
      } else {
        // Unselected rows alternate colours: even rows get BASE, odd rows LIGHT_GRAY, with rows
        // counted from 0.
        if ((row % 2) == 0) {
          label.setBackground(BASE);
        } else {
          label.setBackground(ExamUtils.LIGHT_GRAY);
        }
      }
      // The tooltip key follows the row's state, in the same order of checks as fillSchemaTable.
      final SchemaState state = getSchemaState(row);
      MiscComponent.setToolTip(label, Misc.getBundle(
          state == SchemaState.DESACTUALIZADO ? "BaseDatos.desactualizado" : state == SchemaState.BLOQUEADO ? "BaseDatos.bloqueado" : "BaseDatos.desbloqueado"));
      return label;
    }
  }

  private class SchemaSelectionListener implements ListSelectionListener {
    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // Intermediate events during a drag are ignored, so the buttons update once, on the final
      // selection.
      if (!e.getValueIsAdjusting()) {
        updateButtonStates();
      }
    }
  }

  private class UserSelectionListener implements ListSelectionListener {
    @Override
    public void valueChanged(final ListSelectionEvent e) {
      if (!e.getValueIsAdjusting()) {
        // El borrado solo se habilita con usuarios seleccionados
        deleteUserButton.setEnabled(userList.getSelectedCheckboxsCount() != 0);
      }
    }
  }
}
