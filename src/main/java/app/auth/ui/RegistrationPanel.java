/*
 * Collects a user name and an email address typed twice, checks them, and registers the address
 * through LicenseValidator on a background worker. buildForm loads the form, sends every button to
 * actionPerformed, and gives every field and button the one shared key handler. The constructor
 * then fixes the tab order. Accepting disables the inputs and shows an indeterminate progress bar.
 * The worker's result either restores the inputs through enableFields or hides the panel and calls
 * TCap.startAuthentication with createMode set. Skipping reaches that same hand-off without
 * registering, and cancelling ends the JVM.
 */
package app.auth.ui;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import app.alumnos.importacion.LicenseValidator;
import app.bean.TCapSettings;
import app.exam2.ExamConfig;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class RegistrationPanel extends JPanel implements ActionListener {
    private static final long serialVersionUID = 2419434699806911676L;

    private AplTextField userField;
    private AplTextField emailField;
    private AplTextField repeatEmailField;
    private JButton helpButton;
    private JButton acceptButton;
    private JButton cancelButton;
    private JButton skipButton;
    private JProgressBar progressBar;

    /**
     * A single handler instance serves all three fields and four buttons, so the same shortcuts
     * work whichever of them has focus. It is created by the field initialiser before the
     * constructor body runs, so buildForm can register it.
     */
    private final RegistrationKeyHandler keyHandler = new RegistrationKeyHandler();

    public RegistrationPanel() {
        buildForm();

        // The policy gets the user, email, repeated-email and accept components in that order.
        // Help, cancel and skip are left out and are reached by shortcut or mouse. Because the
        // panel is made a focus cycle root, traversal stays inside it.
        setFocusTraversalPolicy(
                new CustomFocusPolicy(new Component[] { userField, emailField, repeatEmailField, acceptButton }));
        setFocusCycleRoot(true);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == helpButton) {
            onHelp();
        } else if (e.getSource() == acceptButton) {
            onAccept();
        } else if (e.getSource() == cancelButton) {
            onCancel();
        } else if (e.getSource() == skipButton) {
            onSkip();
        }
    }

    /**
     * Reverses the disabling done in onAccept and clears the bar's text. The bar stays visible but
     * stops its indeterminate animation. The failed-registration branch of register calls this so
     * the user can try again.
     */
    public void enableFields() {
        progressBar.setIndeterminate(false);
        progressBar.setString(null);
        userField.setEnabled(true);
        emailField.setEnabled(true);
        repeatEmailField.setEnabled(true);
        acceptButton.setEnabled(true);
        cancelButton.setEnabled(true);
        skipButton.setEnabled(true);
    }

    public void focusUser() {
        userField.requestFocus();
    }

    public void hidePanel() {
        setVisible(false);
    }

    private void onAccept() {
        // Focus is moved off the input fields before validation runs. validateForm puts it back on
        // the field that failed.
        progressBar.requestFocus();

        if (validateForm()) {
            progressBar.setVisible(true);
            progressBar.setIndeterminate(true);
            progressBar.setString(Misc.getBundle("Registro.progressBar.text"));

            // Every input and every button except help is disabled while the worker runs, so a
            // second registration cannot be queued. enableFields re-enables exactly this set.
            userField.setEnabled(false);
            emailField.setEnabled(false);
            repeatEmailField.setEnabled(false);
            acceptButton.setEnabled(false);
            cancelButton.setEnabled(false);
            skipButton.setEnabled(false);

            // Runs only after validateForm returned true, so the worker always sees a non-empty
            // name and two equal addresses.
            register();
        }
    }

    private void onHelp() {
        AplOptionPane.showDialog(RegistrationPanel.this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), 1);
    }

    private void onCancel() {
        AplOptionPane.showDialog(RegistrationPanel.this, Misc.getBundle("Registro.msg.registroIncompleto"),
                Misc.getBundle("msg.aviso"), 2);
        // The notice is shown first. The process then exits with status 0 whatever the dialog
        // returns.
        System.exit(0);
    }

    /**
     * Ensures the home directory exists and ignores the mkdirs result. The panel is then hidden
     * and authentication starts in create mode without saving anything. The non-PDTE branch of
     * register also ends here.
     */
    private void onSkip() {
        File f = new File(Misc.getHomeDir());

        if (!f.exists()) {
            f.mkdirs();
        }

        setVisible(false);
        // createMode is set on the shared TCap instance before startAuthentication is called, the
        // same order the successful registration path uses.
        TCap.getInstance().createMode = true;

        TCap.getInstance().startAuthentication();
    }

    /**
     * Checks run in order and stop at the first failure, each showing a message and focusing the
     * field concerned. It returns true only when the name is non-empty, the first address passes
     * MiscBase.isEmail, both address fields are non-empty and the two texts are equal.
     */
    private boolean validateForm() {
        if (userField.isEmpty()) {
            // The field's tooltip text is used as the field's name inside the required-field
            // message.
            AplOptionPane.showDialog(RegistrationPanel.this,
                    Misc.getBundle("msg.requerido", userField.getToolTipText()), Misc.getBundle("msg.aviso"),
                    2);
            userField.requestFocus();
            return false;
        }

        if (!MiscBase.isEmail(emailField.getText())) {
            AplOptionPane.showDialog(RegistrationPanel.this, Misc.getBundle("msg.correo"), Misc.getBundle("msg.aviso"),
                    2);
            emailField.requestFocus();
            return false;
        }

        if (emailField.isEmpty() || repeatEmailField.isEmpty()) {
            AplOptionPane.showDialog(RegistrationPanel.this,
                    Misc.getBundle("msg.requerido",
                            emailField.isEmpty() ? emailField.getToolTipText() : repeatEmailField.getToolTipText()),
                    Misc.getBundle("msg.aviso"), 2);

            if (emailField.isEmpty()) {
                emailField.requestFocus();
            } else {
                repeatEmailField.requestFocus();
            }

            return false;
        }

        // String.equals is case-sensitive, so "A@x" and "a@x" are rejected here even though
        // register lowercases the address afterwards.
        if (!emailField.getText().equals(repeatEmailField.getText())) {
            AplOptionPane.showDialog(RegistrationPanel.this, Misc.getBundle("Registro.msg.correo"),
                    Misc.getBundle("msg.aviso"), 2);
            emailField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Copies the teacher and address that register stored in ExamConfig into the settings bean
     * read from the config file, then writes the bean back. The address is used for both email and
     * sender. Nothing is written if the home directory neither exists nor can be created.
     */
    private void saveConfig() {
        File f = new File(Misc.getHomeDir());

        if (f.exists() || (f.mkdirs())) {
            TCapSettings setting = (TCapSettings) Misc.loadBean(TCapSettings.class,
                    Misc.getConfigFilename());

            setting.setTeacher(ExamConfig.getInstance().getTeacher());
            setting.setEmail(ExamConfig.getInstance().getMailAddress());
            setting.setSender(ExamConfig.getInstance().getMailAddress());

            Misc.saveBean(Misc.getConfigFilename(), setting);
        }
    }

    /**
     * Each component is looked up by its name in the form file and cast to the expected type. The
     * first missing name or wrong type jumps to the catch, which shows an error dialog and logs
     * it. In that case the later fields stay unassigned and formPanel is never added.
     */
    private void buildForm() {
        final String jfdName = "jfd/Registro.jfd";

        try {
            FormCreator creator = new FormCreator(FormLoader.load(jfdName));
            final JPanel formPanel = creator.createPanel();

            creator.getLabel("lblUsuario").setText(Misc.getBundle("lblUsuario.text"));

            userField = (AplTextField) creator.getTextField("texUsuario");
            MiscComponent.setToolTip(userField, Misc.getBundle("texUsuario.toolTipText"));
            userField.addKeyListener(keyHandler);
            userField.setTextPrompt(Misc.getBundle("texUsuario.textPrompt"));

            creator.getLabel("lblCorreo").setText(Misc.getBundle("lblCorreo.text"));

            emailField = (AplTextField) creator.getTextField("texCorreo");
            MiscComponent.setToolTip(emailField, Misc.getBundle("texCorreo.toolTipText"));
            emailField.addKeyListener(keyHandler);

            creator.getLabel("lblRepetirCorreo").setText(Misc.getBundle("Registro.lblRepetirCorreo.text"));

            repeatEmailField = (AplTextField) creator.getTextField("texRepetirCorreo");
            MiscComponent.setToolTip(repeatEmailField, Misc.getBundle("Registro.texRepetirCorreo.toolTipText"));
            repeatEmailField.addKeyListener(keyHandler);

            // The bar paints its string but starts hidden. onAccept makes it visible.
            progressBar = creator.getProgressBar("progressBar");
            progressBar.setStringPainted(true);
            progressBar.setVisible(false);

            helpButton = creator.getButton("btnAyuda");
            // The help tooltip includes the panel title and the key text for action 4, which the
            // key handler maps to the help button. The accept and cancel tooltips use actions 42
            // and 1 the same way.
            MiscComponent.setToolTip(helpButton, Misc.getBundle("btnAyuda.toolTipText",
                    Misc.getBundle("Registro.title"), AbstractKeyHandler.getText(4)));
            MiscComponent.setButtonIcon(helpButton, "ayuda22");
            helpButton.addKeyListener(keyHandler);
            helpButton.addActionListener(this);
            helpButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

            acceptButton = creator.getButton("btnAceptar");
            MiscComponent.setToolTip(acceptButton,
                    Misc.getBundle("btnAceptar.toolTipText", AbstractKeyHandler.getText(42)));
            acceptButton.setText(Misc.getBundle("btnAceptar.text"));
            acceptButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
            acceptButton.addKeyListener(keyHandler);
            acceptButton.addActionListener(this);
            acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

            cancelButton = creator.getButton("btnCancelar");
            MiscComponent.setToolTip(cancelButton,
                    Misc.getBundle("btnCancelar.toolTipText", AbstractKeyHandler.getText(1)));
            cancelButton.setText(Misc.getBundle("btnCancelar.text"));
            cancelButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
            cancelButton.addKeyListener(keyHandler);
            cancelButton.addActionListener(this);
            cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

            skipButton = creator.getButton("btnOmitir");
            // Skip is the only button whose shortcut, Ctrl+O, the handler checks directly instead
            // of going through getAction.
            MiscComponent.setToolTip(skipButton, Misc.getBundle("Registro.btnOmitir.toolTipText",
                    AbstractKeyHandler.getCtrlText(KeyEvent.VK_O)));
            skipButton.addKeyListener(keyHandler);
            skipButton.addActionListener(this);
            skipButton.setCursor(new Cursor(Cursor.HAND_CURSOR));

            add(formPanel);
        } catch (final Exception ex1) {
            AplOptionPane.showDialog(this, ex1.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"),
                    0);
            AplLogger.LOG.error(ex1.getLocalizedMessage(), ex1);
        }
    }

    /**
     * construct runs on the worker thread. It stores the name, and the address lowercased with
     * Locale.ENGLISH so the result does not depend on the default locale, in ExamConfig. It then
     * calls validate, whose last argument is true when TCap has an edition. Any exception there is
     * logged and turned into null, so finished gets either null or the validator's array.
     */
    private void register() {
        new AbstractAplSwingWorker<String[], Void>("Registro.registrar") {
            @Override
            public String[] construct() throws Exception {
                ExamConfig.getInstance().setTeacher(userField.getText());
                ExamConfig.getInstance().setMailAddress(emailField.getText().toLowerCase(Locale.ENGLISH));

                try {
                    LicenseValidator client = new LicenseValidator();

                    return client.validate(null, ExamConfig.getInstance().getMailAddress(), null,
                            TCap.getInstance().getEdition() != null);
                } catch (Exception e) {
                    AplLogger.LOG.error(e.getLocalizedMessage(), e);
                    return null;
                }
            }

            @Override
            protected void finished(final String[] data) {
                // null means the call failed. The fields are re-enabled and focus returns to the
                // user name for a retry.
                if (data == null) {
                    AplOptionPane.showDialog(RegistrationPanel.this,
                            Misc.getBundle("Registro.msg.registroError"), Misc.getBundle("msg.aviso"),
                            2);
                    enableFields();
                    focusUser();
                } else {
                    // If the first element contains "PDTE", the settings are saved and
                    // authentication starts in create mode. Any other answer shows a different
                    // message and takes the skip path, which saves nothing.
                    if (data[0].contains("PDTE")) {
                        AplOptionPane.showDialog(RegistrationPanel.this,
                                Misc.getBundle("Registro.msg.registro", emailField.getText()),
                                Misc.getBundle("msg.informacion"), 1);
                        saveConfig();

                        setVisible(false);
                        TCap.getInstance().createMode = true;

                        TCap.getInstance().startAuthentication();
                    } else {
                        AplOptionPane.showDialog(RegistrationPanel.this,
                                Misc.getBundle("Registro.msg.usuario", emailField.getText()),
                                Misc.getBundle("msg.informacion"), 1);
                        onSkip();
                    }
                }
            }
        }.queue(this);
    }

    /**
     * Ctrl+O is tested first and clicks skip. The event then still goes through getAction, so one
     * key press can trigger both checks.
     */
    private class RegistrationKeyHandler extends AbstractKeyHandler {
        @Override
        public void keyPressed(final KeyEvent e) {
            final Component component = e.getComponent();

            final int modifiers = e.getModifiersEx();
            final int keyCode = e.getKeyCode();

            // The modifier mask is compared with ==, so Ctrl+Shift+O or Ctrl+Alt+O does not match.
            if (modifiers == ((KeyEvent.CTRL_DOWN_MASK)) && keyCode == KeyEvent.VK_O) {
                skipButton.doClick();
                e.consume();
            }

            final int action = getAction(modifiers, keyCode);

            switch (action) {
            case 1:
                cancelButton.doClick();
                break;

            // Action 42 moves forward from user to email to the repeated email. From any other
            // component, buttons included, it clicks accept only while accept is enabled, i.e. not
            // during a running registration.
            case 42:
                if (component == userField) {
                    emailField.requestFocus();
                } else if (component == emailField) {
                    repeatEmailField.requestFocus();
                } else {
                    if (acceptButton.isEnabled()) {
                        acceptButton.doClick();
                    }
                }
                break;

            case 4:
                helpButton.doClick();
                break;

            // Action 46 moves backwards in a cycle: user goes to the repeated email, email goes to
            // user, and anything else goes to email.
            case 46:
                if (component == userField) {
                    repeatEmailField.requestFocus();
                } else if (component == emailField) {
                    userField.requestFocus();
                } else {
                    emailField.requestFocus();
                }
                break;

            default:
                return;
            }
            // Only handled actions reach this line. Unmatched keys leave through the default
            // return unconsumed, so other listeners still see them.
            e.consume();
        }
    }

}
