/*
 * Lists the schemas of the current database in a checkbox list and lets the user create, delete or
 * migrate them. The constructor loads the form, then initComponents assigns the controls, then
 * loadSchemas fetches the list. Each operation shows a loading message with cargandoDatos and runs
 * its DatabaseAdmin or DatabaseMigrator work on an AbstractAplSwingWorker. It refreshes the shared
 * TCap.connectionOptions and ends in ajustarControles, which enables either the update button or
 * the create and delete controls, depending on ExamConfig.isActualizarDb. salir and a successful
 * update both hand control back to TCap.startAuthentication.
 */
package app.auth.ui;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;
import com.midanix.tcap.gui.main.TCap;

import app.db.DatabaseAdmin;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.migration.DatabaseMigrator;
import app.migration.DbMigrationCallback;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

public class SchemaDialog extends AbstractAplDialog {
    private static final long serialVersionUID = 8671265648816273893L;
    private AplCheckboxList<String> schemaList;
    private AplTextField databaseField;
    private AplTextField schemaField;
    private JButton updateButton;
    private JButton createButton;
    private JButton deleteButton;
    private final DatabaseAdmin schemaRepository = new DatabaseAdmin();
    /**
     * Captured at construction. createSchema switches DatabaseAdmin's static schema to the new
     * name, and its finished restores this value.
     */
    private final String defaultSchemaName = DatabaseAdmin.getSchema();
    /**
     * The caller's address. It becomes the migration username, is excluded from copied users, and
     * the text before its first '@' is passed as the last argument to importUsersAndGroups.
     */
    private final String email;
    /**
     * copyUsers, copyGroups and sourceSchema are reset by askCopyOptions on every create and stay
     * null unless the user chose to copy.
     */
    private List<String> copyUsers;
    private List<String> copyGroups;
    private String sourceSchema;

    public SchemaDialog(final Window padre, final String correo) {
        super(padre, "jfd/Esquemas.jfd", "Esquemas");

        email = correo;

        // initComponents must run first, because loadSchemas writes databaseField and schemaList.
        initComponents();
        loadSchemas();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base dialog handles its own buttons before the three schema buttons are checked
        // here.
        super.actionPerformed(e);

        if (e.getSource() == updateButton) {
            updateSchema();
        } else if (e.getSource() == createButton) {
            createSchema();
        } else if (e.getSource() == deleteButton) {
            deleteSelectedSchemas();
        }
    }

    @Override
    public void salir() {
        TCap.getInstance().startAuthentication();
    }

    @Override
    public void setFoco() {
        // In update mode the schema field is disabled, so focus goes to the general panel instead.
        if (ExamConfig.getInstance().isActualizarDb()) {
            pnlGeneral.requestFocus();
        } else {
            schemaField.requestFocus();
        }
    }

    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();

        // After the base controls are activated, the lines below override individual buttons. The
        // database field is always read-only, update mode enables only update, and delete needs at
        // least one checked schema.
        controles.activar();

        databaseField.setEnabled(false);
        updateButton.setEnabled(ExamConfig.getInstance().isActualizarDb());

        schemaField.setEnabled(!ExamConfig.getInstance().isActualizarDb());
        schemaList.setEnabled(!ExamConfig.getInstance().isActualizarDb());
        createButton.setEnabled(!ExamConfig.getInstance().isActualizarDb());
        deleteButton.setEnabled(schemaList.getSelectedCheckboxsCount() != 0);

        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                1);
    }

    protected DialogKeyHandler createKeyHandler() {
        return new SchemaDialogKeyHandler();
    }

    protected Set<ConstraintViolation<?>> validar(final Component component) {
        return null;
    }

    private void loadSchemas() {
        // The fetched list is stored in the shared TCap.connectionOptions, which validateNewSchema
        // later checks for duplicates, and finished copies it into the checkbox list.
        databaseField.setText(ExamUtils.getDbUrl());
        cargandoDatos(Misc.getBundle("Esquemas.cargandoEsquemas"));

        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".cargarEsquemas") {
            @Override
            protected Boolean construct() throws Exception {

                TCap.getInstance().connectionOptions = schemaRepository.listSchemas();

                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                schemaList.setCheckboxModel(TCap.getInstance().connectionOptions);
                ajustarControles();
            }
        }.queue(getContentPane());
    }

    /**
     * Returns true only for a non-empty name that, lowercased with Misc.getLocale, starts with
     * DatabaseConnectPanel.DEFAULT_SCHEMA and is not already in connectionOptions. Typing "Foo" is
     * checked as "foo", so it clashes with an existing "foo".
     */
    private boolean validateNewSchema() {
        if (schemaField.isEmpty()) {
            AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("msg.requerido", schemaField.getToolTipText()),
                    Misc.getBundle("msg.aviso"), 2);
            schemaField.requestFocus();
            return false;
        }

        if (!getSchemaName().startsWith(DatabaseConnectPanel.DEFAULT_SCHEMA)) {
            AplOptionPane.showDialog(pnlGeneral,
                    Misc.getBundle("Esquemas.msg.esquema", DatabaseConnectPanel.DEFAULT_SCHEMA),
                    Misc.getBundle("msg.aviso"), 2);
            schemaField.requestFocus();
            return false;
        }

        if (TCap.getInstance().connectionOptions.contains(getSchemaName())) {
            AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("Esquemas.msg.existe", getSchemaName()),
                    Misc.getBundle("msg.informacion"), 1);
            schemaField.requestFocus();
            return false;
        }

        return true;
    }

    private String getSchemaName() {
        return schemaField.getText().toLowerCase(Misc.getLocale());
    }

    private void initComponents() {
        getPanel("pnlActualizar");

        getLabel("lblBaseDatos", "lblBaseDatos.text");

        databaseField = getTextField("texBaseDatos", "texBaseDatos.toolTipText", false);

        updateButton = getButton("btnActualizar", null, "guardar18", AbstractKeyHandler.getText(20));

        getPanel("pnlCrearBorrar");

        getLabel("lblEsquema", "lblEsquema.text");

        schemaField = getTextField("texEsquema", "texEsquema.toolTipText", false);
        schemaField.setDocument(new TextDocument(25, null, schemaField));

        createButton = getButton("btnCrearEsquema", null, "crear18", AbstractKeyHandler.getText(18));

        schemaList = getCheckboxList("lisEsquemas", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, null);
        schemaList.addListSelectionListener(new SchemaSelectionHandler());

        deleteButton = getButton("btnBorrarEsquema", null, "borrar18", AbstractKeyHandler.getText(9));

        setTitle(getTitulo());

        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    private void deleteSelectedSchemas() {
        // The URL text is split on '/' and the element at index 1 is taken as the current
        // connection's schema. If any checked schema equals it, a message is shown and nothing is
        // dropped.
        String[] tmp = databaseField.getText().split("/");
        String selSchema = tmp[1];

        // The schema of the current connection cannot be deleted
        for (Object schemaSelItem : schemaList.getSelectedCheckboxsList()) {
            if (schemaSelItem.equals(selSchema)) {
                AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("Esquemas.msg.borrarActual", selSchema),
                        Misc.getBundle("msg.aviso"), 2);
                schemaField.requestFocus();
                return;
            }
        }

        cargandoDatos(Misc.getBundle("Esquemas.borrandoEsquema"));

        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarEsquema") {

            @Override
            public Boolean construct() throws Exception {
                synchronized (this) {
                    // Drops each checked schema in list order inside a block synchronized on the
                    // worker object. The raw cast lets the Object list be iterated as strings. The
                    // list is then read again from the database.
                    for (String s : (List<String>) (List) schemaList.getSelectedCheckboxsList()) {
                        schemaRepository.dropSchema(s);
                    }
                }

                TCap.getInstance().connectionOptions = schemaRepository.listSchemas();

                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // The checkbox list is refreshed only on success, but ajustarControles runs in
                // both cases.
                if (data != null && data) {
                    AplOptionPane.showDialog(SchemaDialog.this.pnlGeneral,
                            Misc.getBundle("Esquemas.msg.borrarEsquema"),
                            Misc.getBundle("msg.informacion"), 1);
                    schemaList.setCheckboxModel(TCap.getInstance().connectionOptions);
                }

                ajustarControles();
            }
        }.queue(getContentPane());
    }

    /**
     * The worker only constructs a DatabaseMigrator with true and returns true. ajustarControles
     * runs before actualizarDb is cleared, so the controls still show update mode when
     * authentication restarts.
     */
    private void updateSchema() {
        pnlGeneral.requestFocus();

        cargandoDatos(Misc.getBundle("Esquemas.actualizandoEsquema"));

        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnActualizar") {
            @Override
            public Boolean construct() throws Exception {
                synchronized (this) {
                    new DatabaseMigrator(true);
                }

                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                ajustarControles();

                if (data != null && data) {
                    AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("Esquemas.msg.actualizar"),
                            Misc.getBundle("msg.informacion"), 1);
                    ExamConfig.getInstance().setActualizarDb(false);
                    TCap.getInstance().startAuthentication();
                }
            }
        }.queue(getContentPane());
    }

    /**
     * Validation and the copy question come first, and either one can abort before any state
     * changes. The static DbMigrationCallback fields and DatabaseAdmin's schema are then set, so
     * the DatabaseMigrator built on the worker sees the new schema name.
     */
    private void createSchema() {
        pnlGeneral.requestFocus();

        if (!validateNewSchema()) {
            return;
        }

        if (!askCopyOptions()) {
            return;
        }

        cargandoDatos(Misc.getBundle("Esquemas.creandoEsquema"));

        DbMigrationCallback.databasePath = null;
        DbMigrationCallback.derbyUsername = email;

        DatabaseAdmin.setSchema(getSchemaName());

        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnCrearEsquema") {
            @Override
            public Boolean construct() throws Exception {
                synchronized (this) {
                    new DatabaseMigrator();
                }

                // Before the import, the caller's own address is taken out of the user list and
                // the group "GI" out of the group list.
                if ((copyUsers != null && !copyUsers.isEmpty()) || (copyGroups != null && !copyGroups.isEmpty())) {
                    copyUsers.remove(email);
                    copyGroups.remove("GI");

                    // Called from the worker thread to change the loading text for the copy step.
                    cargandoDatos(Misc.getBundle("Esquemas.copiandoUsuariosGrupos"));
                    schemaRepository.importUsersAndGroups(sourceSchema, copyUsers, copyGroups, email.split("@")[0]);
                }

                TCap.getInstance().connectionOptions = schemaRepository.listSchemas();

                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // The default schema is restored before the result is checked, so it is reset on
                // both success and failure.
                DatabaseAdmin.setSchema(defaultSchemaName);

                if (data != null && data) {
                    AplOptionPane.showDialog(SchemaDialog.this.pnlGeneral,
                            Misc.getBundle("Esquemas.msg.crearEsquema", schemaField.getText()),
                            Misc.getBundle("msg.informacion"), 1);
                    schemaList.setCheckboxModel(TCap.getInstance().connectionOptions);
                    // The field is cleared after the message, which reads the typed text for the
                    // new schema's name.
                    schemaField.setText(null);
                }

                ajustarControles();
            }
        }.queue(getContentPane());
    }

    /**
     * A dialog result of 2 aborts. A result of 0 opens UserGroupSelectionDialog and aborts unless
     * it is accepted. Any other result goes on to create an empty schema with nothing copied.
     */
    private boolean askCopyOptions() {
        sourceSchema = null;
        copyUsers = null;
        copyGroups = null;

        int copyOption = AplOptionPane.showDialog(pnlGeneral, Misc.getBundle("Esquemas.msg.copiar"),
                Misc.getBundle("Esquemas.title"), 3, AplOptionPane.Opcion.YES_NO_CANCEL,
                2);

        if (copyOption == 2) {
            schemaField.requestFocus();
            return false;
        }

        if (copyOption == 0) {
            UserGroupSelectionDialog selection = new UserGroupSelectionDialog(pnlGeneral);
            if (!selection.isAccepted()) {
                schemaField.requestFocus();
                return false;
            }

            sourceSchema = selection.getSelectedSchema();
            copyUsers = selection.getSelectedUsers();
            copyGroups = selection.getSelectedGroups();
        }

        return true;
    }

    private class SchemaSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            // Events fired while the selection is still adjusting are ignored, and delete stays
            // enabled only while at least one schema is checked.
            if (!e.getValueIsAdjusting()) {
                deleteButton.setEnabled(schemaList.getSelectedCheckboxsCount() != 0);
            }
        }
    }

    private class SchemaDialogKeyHandler extends DialogKeyHandler {
        private SchemaDialogKeyHandler() {
            super(SchemaDialog.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // The base handler runs first. Actions 20, 18 and 9 match the key texts shown in the
            // update, create and delete tooltips from initComponents.
            super.keyPressed(e);

            final int action = getAction(e.getModifiersEx(), e.getKeyCode());

            switch (action) {
            case 20:
                updateButton.doClick();
                break;

            case 18:
                createButton.doClick();
                break;

            case 9:
                deleteButton.doClick();
                break;

            default:
                // Unmatched actions return without consuming the event here, leaving it to other
                // listeners.
                return;
            }
            e.consume();
        }
    }
}
