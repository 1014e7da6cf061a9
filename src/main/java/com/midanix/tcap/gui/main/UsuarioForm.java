/*
 * Swing maintenance form for user records, built on AbstractAplForm's state machine (ALTA,
 * CONSULTA, EDICION, CLAVE, BAJA). Each lookup, save, refresh and delete runs its repository call
 * in an AbstractAplSwingWorker's construct, then updates the screen in finished through
 * mostrarDatos and ajustarControles. The currentUser, selectedSchemas and removedGroups fields
 * carry state between those steps: mostrarDatos fills the table and schema list from currentUser,
 * and buildUser turns the edits back into a saved User. When more than one connection option
 * exists, buildUser and borrar also copy the user and group changes to the other schemas through
 * DatabaseAdmin.
 */
package com.midanix.tcap.gui.main;

import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;
import app.exam.CourseGroup;
import app.exam.User;
import app.exam.UserGroup;
import app.report.UserListReport;
import app.search.GroupSearchDialog;
import app.search.UserSearchDialog;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.UsuarioRepository;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Formulario encargado de mantener la tabla de usuarios
 */
@Component
@Scope("prototype")
public class UsuarioForm extends AbstractAplForm<User> {

	private static final long serialVersionUID = -7721597294126197408L;

    /**
     * Values compared against the result of AplOptionPane.showDialog; 0 is the first option, which
     * salir and borrar treat as confirming.
     */
    private static final int OPTION_NONE = 0;
    private static final int OPTION_ONE = 1;
    private static final int OPTION_TWO = 2;
    private static final int OPTION_THREE = 3;

    /**
     * Result of the save worker: EXISTE on success or when an ALTA email matches a stored user,
     * NO_EXISTE when the code is not in dbAdmin.listUsers, COMPROBAR when validation fails or the
     * email breaks the unique constraint.
     */
    private enum SaveResult {
        EXISTE, NO_EXISTE, COMPROBAR
    }

    @Autowired
    private UsuarioRepository usuarioRepository;
    /**
     * User on screen, or null in ALTA and after a failed lookup; every worker replaces it.
     */
    private User currentUser;
    private AplCheckboxList<String> schemasList;
    private AplTable groupsTable;
    private AplTextField emailField;
    private AplTextField nameField;
    private JButton addGroupButton;
    private JButton removeGroupButton;
    private JButton markButton;
    private JButton unmarkButton;
    private JCheckBox adminCheckBox;

    /**
     * Scrolls the groups table to keep the selected row visible.
     */
    private final SelectionScroller selectionScroller =
            new SelectionScroller();

    private final DatabaseAdmin dbAdmin = new DatabaseAdmin();
    /**
     * Id passed to the constructor; init loads that user if it is not null.
     */
    private final Long userId;
    private AplTableModel groupsModel;
    /**
     * Schemas the user belonged to when last loaded; buildUser compares it with the checked list
     * and then shrinks it in place.
     */
    private List<String> selectedSchemas;
    /**
     * Groups taken out of the table since the last load, so buildUser can detach them from
     * currentUser and the other schemas.
     */
    private List<CourseGroup> removedGroups;

    /**
     * Constructor de clase.
     *
     * @param padre Ventana "padre" de la aplicación.
     * @param id    Identificador del usuario.
     */
    public UsuarioForm(final Window padre, final Long id) {
        // Controls must exist before initTable configures groupsTable, and both before
        // ajustarControles reads them.
        super(padre, "jfd/Usuarios.jfd", "Usuarios", false);
        userId = id;
        initControls();
        initTable();
        setFocusTraversalPolicy(
                new java.awt.Component[]{emailField, adminCheckBox, nameField});
        ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base class handles the shared toolbar buttons first; only this form's own buttons
        // are dispatched here.
        super.actionPerformed(e);
        if (e.getSource() == addGroupButton) {
            searchGroups();
        } else if (e.getSource() == removeGroupButton) {
            removeSelectedRow();
        } else if (e.getSource() == markButton) {
            schemasList.selectAll();
        } else if (e.getSource() == unmarkButton) {
            schemasList.clearSelection();
        }
    }

    @Override
    public void salir() {
        // ALTA and CONSULTA step back to CLAVE, CLAVE closes the window, and EDICION asks whether
        // to save first.
        switch (getEstado()) {
            case ALTA:
            case CONSULTA:
                setEstado(CLAVE);
                ajustarControles();
                break;
            case CLAVE:
                dispose();
                break;
            case EDICION:
                int answer = AplOptionPane.showDialog(this, Misc.getBundle(
                        "msg.guardar"), Misc.getBundle("msg.salir"),
                        JOptionPane.QUESTION_MESSAGE,
                        AplOptionPane.Opcion.YES_NO_CANCEL,
                        2);

                // 0 saves through the save button, 1 discards by showing the stored data again,
                // and cancel or closing returns focus to the form.
                if (answer == OPTION_NONE) {
                    btnGuardar.doClick();
                } else if (answer == OPTION_ONE && getEstado() == EDICION) {
                    mostrarDatos();
                    setEstado(CONSULTA);
                    ajustarControles();
                } else {
                    setFoco();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setFoco() {
        switch (getEstado()) {
            case ALTA:
            case EDICION:
                // A component stored under the "" client property of emailField is a pending focus
                // target set by comprobar, guardar or the email focus listener; it is used once
                // and then cleared.
                JComponent clientProperty =
                        (JComponent) emailField.getClientProperty("");
                if (clientProperty != null) {
                    emailField.putClientProperty("", null);
                    clientProperty.requestFocus();
                } else if (getEstado() == EDICION) {
                    nameField.requestFocus();
                } else {
                    emailField.requestFocus();
                }
                break;
            default:
                pnlGeneral.requestFocus();
                break;
        }
    }

    /**
     * Construye una instancia de {@link User} a partir de los campos del
     * formulario.
     *
     * @return Instancia de {@link User} construida a partir de los campos del
     *         formulario.
     * @throws Exception Si existe error al generar la instancia.
     */
    protected User buildUser() throws Exception {
        // In ALTA a new User is built from the email; in EDICION the loaded currentUser is changed
        // in place.
        if (getEstado() == ALTA) {
            currentUser = User.builder().setCode(codeFromEmail())
                    .setEmail(emailField.getText()).build();
        }
        currentUser.setName(nameField.getText());
        currentUser.setAdmin(adminCheckBox.isSelected());
        // Removed groups are detached before the table rows are added back, so a group deleted and
        // then chosen again ends up attached.
        removedGroups.forEach(group -> currentUser.removeGroup(group));
        for (int row = 0; row < groupsTable.getRowCount(); row++) {
            currentUser.addGroup(getGroupAt(row), isCoordinatorAt(row));
        }
        User saved = usuarioRepository.saveOrUpdate(currentUser);
        // Schema sync only runs with several connection options. Example: stored [A, B] and
        // checked [B, C] add the user to C, assign groups in B and C, then leave selectedSchemas
        // as [A], from which the user is removed.
        if (TCap.getInstance().connectionOptions.size() > 1) {
            List<String> actualizar = schemasList.getSelectedCheckboxsList();
            // A user with no stored schemas is compared against the server database, which
            // loadSchemas always checks, so that schema is never added again.
            actualizar.removeAll(selectedSchemas.isEmpty() ? Arrays
                    .asList(ExamUtils.getServerDatabase()) : selectedSchemas);

            dbAdmin.addUsersToSchemas(saved, actualizar);
            dbAdmin.assignUserGroups(saved,
                    schemasList.getSelectedCheckboxsList());

            // After this, selectedSchemas holds only the schemas that were unchecked.
            selectedSchemas.removeAll(schemasList.getSelectedCheckboxsList());

            dbAdmin.assignGroupsToUser(saved, selectedSchemas, null);
            dbAdmin.removeUserFromSchemas(saved.getCode(), selectedSchemas);

            // Removed groups are also applied in every checked schema so that they are detached
            // there too.
            if (!removedGroups.isEmpty()) {
                dbAdmin.assignGroupsToUser(saved,
                        schemasList.getSelectedCheckboxsList(), removedGroups);
            }
        }
        return saved;
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        boolean consulta = getEstado() == CONSULTA;
        boolean edicion = getEstado() == EDICION;
        boolean alta = getEstado() == ALTA;
        // The email is the key and can only be typed in ALTA; name, groups and schemas can be
        // edited in ALTA and EDICION.
        emailField.setEnabled(alta);
        nameField.setEnabled(edicion || alta);
        // Only a logged-in admin can change the admin flag.
        adminCheckBox.setEnabled((edicion || alta)
                && ExamConfig.getInstance().getUser().isAdmin());
        schemasList.setEnabled(edicion || alta);
        addGroupButton.setEnabled(edicion || alta);
        removeGroupButton
                .setEnabled((edicion || alta) && groupsTable.getRowCount() != 0);
        markButton.setEnabled(edicion || alta);
        unmarkButton.setEnabled(edicion || alta);
        // Delete is allowed only for users created by the logged-in user; the short-circuit skips
        // currentUser, which may be null in ALTA or CLAVE.
        btnBorrar.setEnabled((consulta || edicion)
                && currentUser.getCreatedBy()
                        .equals(ExamConfig.getInstance().getUser().getCode()));
        setFoco();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this,
                Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected void borrar() {
        // Asking for the BAJA state comes first; the dialog shows only if the base class accepts
        // it, and answer 0 confirms.
        if (setEstado(BAJA) && AplOptionPane.showDialog(this,
                Misc.getBundle("Usuarios.msg.confirmarBorrar"),
                Misc.getBundle("msg.borrar"),
                JOptionPane.QUESTION_MESSAGE,
                AplOptionPane.Opcion.YES_NO, 1) == OPTION_NONE) {
            cargandoDatos(Misc.getBundle("Usuarios.borrando"));
            new AbstractAplSwingWorker<Boolean, Void>(
                    CLASE + ".borrar") {

                @Override
                public Boolean construct() throws SQLException {
                    usuarioRepository
                            .deleteUsuarioById(currentUser.getId());
                    // With several connections the user is also removed from each checked schema
                    // except the server database, which was handled by the repository delete.
                    if (TCap.getInstance().connectionOptions.size() > 1) {
                        List<String> remover =
                                schemasList.getSelectedCheckboxsList();
                        remover.remove(ExamUtils.getServerDatabase());
                        dbAdmin.assignGroupsToUser(currentUser, remover,
                                null);
                        dbAdmin.removeUserFromSchemas(currentUser.getCode(),
                                remover);
                    }
                    return true;
                }

                @Override
                public void finished(final Boolean data) {
                    // After a delete, currentUser still holds the deleted user, whose code
                    // buscarAnterior uses to move to the previous record.
                    setEstado(CONSULTA);
                    if (data != null && data) {
                        buscarAnterior();
                    }
                    ajustarControles();
                }
            }.queue(this);
        } else {
            // Reached when BAJA is refused or the user declines, and the form goes back to
            // EDICION.
            setEstado(EDICION);
            ajustarControles();
        }
    }

    @Override
    protected void buscar() {
        // The dialog returns null when nothing is chosen, and the form keeps its state.
        User selected =
                ((UserSearchDialog) TCap.resolveBean("buscarUsuarios",
                        UserSearchDialog.class, TCap.getInstance(), null))
                                .getSelectedUsuario();
        if (selected == null) {
            setFoco();
        } else {
            currentUser = selected;
            mostrarDatos();
            setEstado(CONSULTA);
            ajustarControles();
        }
    }

    @Override
    protected void buscarAnterior() {
        cargandoDatos(Misc.getBundle("Usuarios.cargandoAnterior"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {

            @Override
            public Boolean construct() {
                currentUser = usuarioRepository.findUsuarioAnterior(currentUser.getCode()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // A null result leaves the screen as it was; no previous user falls back to
                // buscarPrimero, so moving back from the first record stays there.
                if (data == null) {
                    ajustarControles();
                } else if (currentUser == null) {
                    buscarPrimero();
                } else {
                    mostrarDatos();
                    ajustarControles();
                }
            }
        }.queue(this);
    }

    @Override
    protected void buscarCodigo() {
        // Looks the user up by the code taken from the email and the email itself.
        loadUser(User.builder().setCode(codeFromEmail())
                .setEmail(emailField.getText()).build());
    }

    /**
     * Carga los datos de un usuario a partir de un elemento del tipo
     * {@link User}.
     */
    protected void loadUser(final User user) {
        cargandoDatos(Misc.getBundle("Usuarios.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {

            @Override
            public Boolean construct() {
                // The sample user may carry only an id (from init) or only code and email (from
                // buscarCodigo); findByIdOrCodigo takes whichever is set.
                currentUser = usuarioRepository.findByIdOrCodigo(user)
                        .orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // When nothing is found the state stays unchanged, so in ALTA the typed email can
                // still be saved as a new user.
                if (currentUser != null) {
                    mostrarDatos();
                    setEstado(CONSULTA);
                }
                ajustarControles();
            }
        }.queue(this);
    }

    @Override
    protected void buscarPrimero() {
        cargandoDatos(Misc.getBundle("Usuarios.cargandoPrimero"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {

            @Override
            public Boolean construct() {
                currentUser = usuarioRepository.findPrimerUsuario().orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                // An empty repository returns to CLAVE; on success the first and previous buttons
                // are turned off because there is nothing before this record.
                if (data != null) {
                    if (currentUser == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                        setEstado(CONSULTA);
                    }
                }
                ajustarControles();
                if (getEstado() == CONSULTA) {
                    btnPrimero.setEnabled(false);
                    btnAnterior.setEnabled(false);
                }
            }
        }.queue(this);
    }

    @Override
    protected void buscarSiguiente() {
        cargandoDatos(Misc.getBundle("Usuarios.cargandoSiguiente"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {

            @Override
            public Boolean construct() {
                currentUser = usuarioRepository.findUsuarioSiguiente(currentUser.getCode()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else if (currentUser == null) {
                    buscarUltimo();
                } else {
                    mostrarDatos();
                    ajustarControles();
                }
            }
        }.queue(this);
    }

    @Override
    protected void buscarUltimo() {
        cargandoDatos(Misc.getBundle("Usuarios.cargandoUltimo"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {

            @Override
            public Boolean construct() {
                currentUser = usuarioRepository.findUltimoUsuario().orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (currentUser == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                        setEstado(CONSULTA);
                    }
                }
                ajustarControles();
                if (getEstado() == CONSULTA) {
                    btnSiguiente.setEnabled(false);
                    btnUltimo.setEnabled(false);
                }
            }
        }.queue(this);
    }

    /**
     * Indica si los campos obligatorios están informados.
     *
     * @return true si los campos obligatorios están informados, false en otro
     *         caso.
     */
    protected boolean comprobar() {
        // Only the name is checked here; guardar checks the email before the worker starts.
        if (nameField.isEmpty()) {
            AplOptionPane.showDialog(this,
                    Misc.getBundle("msg.requerido", nameField.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            // Stores the name field as the pending focus target so that setFoco moves there after
            // the warning.
            emailField.putClientProperty("", nameField);
            return false;
        }
        return true;
    }

    @Override
    protected void crear() {
    }

    @Override
    protected AbstractAplForm.FormKeyHandler createKeyHandler() {
        // Installs the handler that maps the form's shortcut actions to the group and schema
        // buttons.
        return new UsuarioKeyHandler();
    }

    @Override
    protected void editar() {
        if (setEstado(EDICION)) {
            cargandoDatos(Misc.getBundle("Usuarios.cargando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {

                @Override
                public Boolean construct() {
                    // Editing reloads the user by id so changes start from stored data; if the
                    // user is gone the form returns to CLAVE.
                    currentUser =  usuarioRepository.findById(
                            currentUser.getId()).orElse(null);
                    return true;
                }

                @Override
                public void finished(final Boolean data) {
                    if (currentUser == null || data == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                    ajustarControles();
                }
            }.queue(this);
        }
    }

    @Override
    protected Permiso getPermiso() {
        return Permiso.CONTROL_TOTAL;
    }

    @Override
    protected void guardar() {
        // Moving focus away first lets an open field commit its text before it is checked.
        pnlGeneral.requestFocus();
        if (emailField.isEmpty()) {
            AplOptionPane.showDialog(this,
                    Misc.getBundle("msg.requerido",
                            emailField.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            emailField.requestFocus();
            return;
        }
        // MiscBase.isEmail decides whether the text is an email address; the save stops here if it
        // is not.
        if (!MiscBase.isEmail(emailField.getText())) {
            AplOptionPane.showDialog(this, Misc.getBundle("msg.correo"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            emailField.requestFocus();
            return;
        }

        cargandoDatos(Misc.getBundle("Usuarios.guardando"));
        new AbstractAplSwingWorker<SaveResult, Void>(CLASE + ".guardar") {

            @Override
            public SaveResult construct() throws Exception {
                // In ALTA an email matching a stored user shows that user instead of creating one,
                // and a code unknown to dbAdmin.listUsers stops the save with NO_EXISTE.
                if (getEstado() == ALTA) {
                    currentUser = usuarioRepository.findByIdOrCodigo(User.builder().setCode(codeFromEmail())
                            .setEmail(emailField.getText()).build()).orElse(null);
                    if (currentUser != null) {
                        return SaveResult.EXISTE;
                    } else if (!dbAdmin.listUsers()
                            .contains(codeFromEmail())) {
                        emailField.putClientProperty("", emailField);
                        return SaveResult.NO_EXISTE;
                    }
                }
                if (!comprobar()) {
                    setFoco();
                    return SaveResult.COMPROBAR;
                }
                try {
                    currentUser = buildUser();
                    // When the saved user is the logged-in user, ExamConfig is updated so that
                    // admin checks read the new values.
                    if (currentUser != null && ExamConfig.getInstance().getUser()
                            .getId().equals(currentUser.getId())) {
                        ExamConfig.getInstance().setUser(currentUser);
                    }
                } catch (Exception e) {
                    // On failure currentUser is reloaded from the repository so that the screen
                    // does not keep half-applied changes.
                    try {
                        currentUser =
                                usuarioRepository.findById(
                                        currentUser.getId()).orElse(null);
                    } catch (Exception ex) {
                        AplLogger.LOG
                                .error(ex.getLocalizedMessage(), ex);
                    }
                    // A unique-email violation is recognised by "usu_unq_email" in the message two
                    // causes down; it gives a warning and COMPROBAR, and any other error is
                    // rethrown.
                    if (e instanceof DataIntegrityViolationException
                            && e.getCause().getCause().getMessage()
                                    .toLowerCase(Misc.getLocale())
                                    .contains("usu_unq_email")) {
                        AplOptionPane.showDialog(getContentPane(),
                                Misc.getBundle("Usuarios.errorCorreo"),
                                Misc.getBundle("msg.aviso"),
                                JOptionPane.WARNING_MESSAGE);
                        emailField.putClientProperty("", emailField);
                        return SaveResult.COMPROBAR;
                    } else {
                        throw e;
                    }
                }
                return SaveResult.EXISTE;
            }

            @Override
            public void finished(final SaveResult data) {
                // The data is shown again on success, or when the result is null and a user is
                // loaded.
                if (currentUser != null
                        && (data == null || data == SaveResult.EXISTE)) {
                    mostrarDatos();
                } else if (data == SaveResult.NO_EXISTE) {
                    AplOptionPane.showDialog(UsuarioForm.this, Misc.getBundle(
                            "Usuarios.msg.noExiste", codeFromEmail()),
                            Misc.getBundle("msg.aviso"),
                            JOptionPane.WARNING_MESSAGE);

                }
                // A null result goes to CLAVE, EXISTE to CONSULTA, and NO_EXISTE or COMPROBAR keep
                // the state so the user can correct the input.
                setEstado(data == null ? CLAVE
                        : data == SaveResult.EXISTE ? CONSULTA : getEstado());
                ajustarControles();
            }
        }.queue(this);
    }

	@SuppressWarnings("unchecked")
    protected final void initControls() {
        getLabel("lblCorreo", "lblCorreo.text");
        // The email field has its own focus listener that runs the lookup when leaving it in ALTA.
        emailField = getTextField("texCorreo", User.class, "email",
                AbstractAplField.DocumentType.TEXT, "texCorreo.toolTipText", false);
        emailField.addFocusListener(new EmailFocusListener());
        getLabel("lblNombre", "lblNombre.text");
        nameField = getTextField("texNombre", User.class, "nombre", AbstractAplField.DocumentType.TEXT);
        adminCheckBox = getCheckBox("chkAdministrador");
        getLabel("lblGrupos");
        groupsTable = getTable("tblGrupos");
        groupsTable
                .addKeyListener(new GroupTableKeyHandler());
        // The numbers passed to AbstractKeyHandler.getText match the action codes that
        // UsuarioKeyHandler maps to these buttons.
        addGroupButton = getButton("btnInsertarGrupo", null, "crear18",
                AbstractKeyHandler.getText(23));
        removeGroupButton = getButton("btnBorrarGrupo", null, "borrar18",
                AbstractKeyHandler.getText(24));
        getLabel("lblEsquemas");
        schemasList = getCheckboxList("lisEsquemas", 2, null);
        markButton = getButton("btnMarcar", null, "marcar18",
                AbstractKeyHandler.getText(20));
        unmarkButton = getButton("btnDesmarcar", null, "desmarcar18",
                AbstractKeyHandler.getText(22));
        // With a single connection option the schema panel is hidden, and buildUser and borrar
        // skip schema sync.
        if (TCap.getInstance().connectionOptions.size() == 1) {
            getPanel("pnlEsquemas").setVisible(false);
        }
        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    @Override
    protected void limpiarForm() {
        super.limpiarForm();
        currentUser = null;
        // selectedSchemas goes back to empty, so a new user's schema diff is computed against the
        // server database.
        selectedSchemas = new ArrayList<>();
        emailField.putClientProperty("", null);
        groupsModel.removeAll();
        schemasList.removeAll();
    }

    @Override
    protected void listado() {
        UserListReport repor = (UserListReport) TCap
                .resolveBean("listadoUsuarios", UserListReport.class,
                        TCap.getInstance());
        repor.setVisible(true);
        setFoco();
    }

    @Override
    protected void mostrarDatos() {
        // Requires currentUser to be set; each caller checks this or has just loaded it.
        emailField.setText(currentUser.getEmail());
        nameField.setText(currentUser.getName());
        adminCheckBox.setSelected(currentUser.isAdmin());
        loadGroupRows();
        loadSchemas();
    }

    @Override
    protected void nuevo() {
        // loadSchemas runs after clearing with currentUser null, so only the server database is
        // checked.
        limpiarForm();
        setEstado(ALTA);
        ajustarControles();
        loadSchemas();
        removedGroups = new ArrayList<>();
    }

    @Override
    protected void refrescar() {
        cargandoDatos(Misc.getBundle("Usuarios.refrescando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {

            @Override
            public Boolean construct() {
                currentUser = usuarioRepository.findById(currentUser.getId()).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null && currentUser != null) {
                    mostrarDatos();
                }
                ajustarControles();
            }
        }.queue(this);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(
            final java.awt.Component component) {
        // No se utiliza validación.
        return null;
    }

    /**
     * Removes the selected row and selects a nearby row; nothing happens if no row is selected.
     */
    private void removeSelectedRow() {
        int selectedRow = groupsTable.getSelectedRow();
        if (selectedRow < 0) {
            return;
        }
        // Only groups already saved for the user are recorded, since new rows have nothing to
        // detach.
        if (currentUser != null && !currentUser.getGroups().isEmpty()) {
            removedGroups.add(getGroupAt(selectedRow));
        }
        groupsModel.removeRow(selectedRow);
        if (groupsTable.getRowCount() == 0) {
            setFoco();
        } else {
            // Keeps the same index unless the last row went away. Example: with 3 rows, removing
            // row 2 leaves 2 rows and selects row 1; removing row 1 selects row 1.
            groupsTable.setSelectedRow(selectedRow == 0 ? 0
                    : selectedRow == groupsTable.getRowCount()
                            ? groupsTable.getRowCount() - 1 : selectedRow);
            groupsTable.requestFocus();
        }
    }

    private void searchGroups() {
        // Saves each row's coordinator flag by group id so it survives the rebuild of the table.
        Map<Long, Boolean> currentValues = new HashMap<>();
        for (int i = 0; i < groupsTable.getRowCount(); i++) {
            currentValues.put(getGroupAt(i).getId(), isCoordinatorAt(i));
        }
        @SuppressWarnings("unchecked")
        List<CourseGroup> checked = ((GroupSearchDialog) TCap.resolveBean(
                "buscarGrupos", GroupSearchDialog.class, TCap.getInstance(),
                new ArrayList<>(currentValues.keySet())))
                        .getCheckedGroups();
        // A null result means the dialog was cancelled, and the table is left as it was.
        if (checked != null) {
            groupsModel.removeAll();
            // No checked groups: every group of the loaded user is marked as removed.
            if (checked.isEmpty()) {
                if (currentUser != null) {
                    currentUser.getSortedGroups().forEach(removedGroups::add);
                }
            } else {
                // Checked groups keep their old coordinator flag or start as false. Ids left in
                // currentValues afterwards are rows the user unchecked.
                checked.forEach(group -> {
                    Boolean value = currentValues.get(group.getId());
                    if (value == null) {
                        value = false;
                    }
                    groupsModel.addRow(new Object[]{group.getCode(),
                            group.getName(), value, group});
                    currentValues.remove(group.getId());
                });
                if (currentUser != null) {
                    // Example: table {1, 2}, checked {2, 3} leaves id 1, which is added to
                    // removedGroups if the loaded user has that group.
                    currentValues.keySet().forEach(id -> {
                        for (CourseGroup checkedGroup : currentUser
                                .getSortedGroups()) {
                            if (checkedGroup.getId().equals(id)) {
                                removedGroups.add(checkedGroup);
                                break;
                            }
                        }
                    });
                }
            }
        }
        removeGroupButton
                .setEnabled(groupsTable.getRowCount() != 0);
        if (groupsTable.getRowCount() != 0) {
            groupsTable.setSelectedRow(0);
            groupsTable.requestFocus();
        } else {
            setFoco();
        }
    }

    private CourseGroup getGroupAt(final int row) {
        // Column 3 holds the CourseGroup object behind the row; columns 0 to 2 only show its code,
        // name and coordinator flag.
        return (CourseGroup) groupsModel.getValueAt(row, 3);
    }

    /**
     * Obtiene el código del usuario a partir de su correo.
     *
     * @return Código del usuario a partir de su correo.
     */
    private String codeFromEmail() {
        // Lowercases and keeps the text before the first "@": "Abc.Def@host" gives "abc.def". Text
        // without "@" is returned whole, and text starting with "@" gives an empty code.
        return emailField.getText().toLowerCase(Locale.ENGLISH).split("@")[0];
    }

    private void initTable() {
        groupsModel = new GroupTableModel(
                new ColumnConfig(Misc.getBundle("lblGrupo.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
                new ColumnConfig(Misc.getBundle("coordinador"),
                        Boolean.class),
                new ColumnConfig("", CourseGroup.class));
        // The fourth column, holding the CourseGroup object, gets 0 in the width array.
        MiscComponent.initTable(groupsModel, groupsTable,
                new SubtleBackgroundCellRenderer(), new int[]{10, 40, 5, 0},
                new int[0]);
        groupsTable.addListSelectionListener(selectionScroller);
        // Sorting is turned off, which keeps view rows the same as model rows for getGroupAt and
        // isCoordinatorAt.
        groupsTable.setColumnSorting(false);
        ((JCheckBox) groupsTable.getCellEditor(2).getComponent())
                .addItemListener(new CheckBoxItemListener());
    }

    @PostConstruct
    private void init() {
        // Runs once Spring has injected the repository, which the constructor cannot use; empty
        // code and email make the lookup go by id.
        if (userId != null) {
            loadUser(User.builder().setId(userId).setCode("").setEmail("")
                    .build());
        }
    }

    private boolean isCoordinatorAt(final int row) {
            return (Boolean) groupsModel.getValueAt(row, 2);
    }


    /**
     * Carga los esquemas de la base de datos en una lista.
     */
    private void loadSchemas() {
        // The server database is always checked and disabled, so it cannot be unchecked; other
        // schemas are checked from dbAdmin.findUserSchemas.
        schemasList.setCheckboxModel(TCap.getInstance().connectionOptions);
        if (currentUser != null) {
            selectedSchemas = dbAdmin.findUserSchemas(currentUser.getCode(),
                    TCap.getInstance().connectionOptions);
            for (String schema : selectedSchemas) {
                schemasList.setSelectedCheckboxValue(schema);
            }
        }
        schemasList.setSelectedCheckboxValue(ExamUtils.getServerDatabase());
        schemasList.setEnabledCheckboxValue(ExamUtils.getServerDatabase(),
                false);
    }

    /**
     * Retorna true si el usuario es coordinador del grupo indicado,
     * false en otro caso.
     */
    private boolean isCoordinatorOf(final CourseGroup group) {
        // Reads the flag from the user's UserGroup links; a group the user is not linked to gives
        // false.
        for (UserGroup ug : currentUser.getGroups()) {
            if (ug.getGroup().getId().equals(group.getId())) {
                return ug.getCoordinator();
            }
        }
        return false;
    }

    private void loadGroupRows() {
        groupsModel.removeAll();
        // Loading a user starts a new list of removed groups, so changes that were dropped are not
        // applied later.
        removedGroups = new ArrayList<>();
        Object[] values = new Object[groupsModel.getColumnCount()];
        currentUser.getSortedGroups().forEach(group -> {
            values[0] = group.getCode();
            values[1] = group.getName();
            values[2] = isCoordinatorOf(group);
            values[3] = group;
            groupsModel.addRow(values);
        });
    }

    @Override
    protected void buscarCodigo(final User user) {
        loadUser(user);
    }

    @Override
    protected User actualizar() throws Exception {
        return buildUser();
    }

    private class GroupTableModel extends AplTableModel {

        private static final long serialVersionUID = -279704468782531364L;

        public GroupTableModel(final ColumnConfig... config) {
            super(config);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            // Only the coordinator column is editable, and only in ALTA or EDICION for an admin;
            // the key handler uses this same check before toggling.
            if ((getEstado() == ALTA || getEstado() == EDICION) && column == 2
                    && ExamConfig.getInstance().getUser().isAdmin()) {
                return true;
            }
            return false;
        }
    }

    private class GroupTableKeyHandler extends UsuarioKeyHandler {

        @Override
        public void keyPressed(final KeyEvent e) {
            // Alterna la marca de coordinador de la fila seleccionada
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 45) {
                if (groupsTable.getSelectedRow() >= 0 && groupsModel.isCellEditable(
                        groupsTable.getSelectedRow(), 2)) {
                    groupsModel.setValueAt(
                            !isCoordinatorAt(
                                    groupsTable.getSelectedRow()),
                            groupsTable.getSelectedRow(), 2);
                }
                e.consume();
            } else {
                super.keyPressed(e);
            }
        }
    }

    private class EmailFocusListener extends FocusAdapter {

        @Override
        public void focusLost(final FocusEvent e) {
            // The lookup runs only in ALTA with a non-empty email, and not when focus goes to the
            // buttons listed here, the save or exit buttons, or a component inside a JOptionPane.
            if (getEstado() == ALTA
                    && e.getOppositeComponent() != null
                    && e.getOppositeComponent() != addGroupButton
                    && e.getOppositeComponent() != markButton
                    && e.getOppositeComponent() != unmarkButton
                    && e.getOppositeComponent() != btnGuardar
                    && e.getOppositeComponent() != btnSalir
                    && !emailField.isEmpty()
                    && !(e.getOppositeComponent().getParent()
                            .getParent() instanceof JOptionPane)) {
                if (e.getOppositeComponent() instanceof JComponent) {
                    // The target component is stored as the pending focus target, so after
                    // buscarCodigo setFoco returns to where the user was going.
                    emailField.putClientProperty("",
                            e.getOppositeComponent());
                    buscarCodigo();
                }
            }
        }
    }

    private class SelectionScroller implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Reacts only to the final event of a selection change, and only for the groups
            // table's own selection model.
            if (!e.getValueIsAdjusting()) {
                if (e.getSource()
                        .equals(groupsTable.getSelectionModel())) {
                    groupsTable.scrollToSelection();
                }
            }
        }
    }

    /** Detiene la edición de la celda al cambiar la casilla de coordinador. */
    private class CheckBoxItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Stopping the edit at once commits the flag to the model, so isCoordinatorAt reads
            // the new value without leaving the cell.
            if (groupsTable
                    .getEditorComponent() instanceof JCheckBox) {
                groupsTable.editingStopped(null);
            }
        }
    }


    /** Manejador de eventos de teclado para el formulario. */
    private class UsuarioKeyHandler extends AbstractAplForm.FormKeyHandler {

        private UsuarioKeyHandler() {
            super(UsuarioForm.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            // Shortcuts work only in EDICION and ALTA; actions 20, 22, 23 and 24 click the mark,
            // unmark, add-group and remove-group buttons and consume the key.
            if ((getEstado() == EDICION || getEstado() == ALTA)) {
                switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                // No action or an unknown action returns without consuming, so the key event is
                // passed on.
                case -1:
                    return;
                case 20:
                    markButton.doClick();
                    break;
                case 22:
                    unmarkButton.doClick();
                    break;
                case 23:
                    addGroupButton.doClick();
                    break;
                case 24:
                    removeGroupButton.doClick();
                    break;
                default:
                    return;
                }
                e.consume();
            }
        }
    }
}
