/*
 * Modal start-up dialog that asks whether to migrate, create or connect, and returns one of the
 * StartOption values or null. The db argument switches the form: null hides the migrate option,
 * preselects create and replaces the layout rows, while a value is inserted into the prompt text
 * and preselects migrate. Each radio button is tagged with its StartOption under an empty
 * client-property key, and after closing getSelectedOption asks MiscComponent for the selection in
 * the form's button group. Because the dialog is application-modal and shown in the constructor,
 * the constructor returns only after the user has closed it.
 */
package app.alumnos.importacion;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Ventana que pregunta si migrar, crear o conectar la base de datos.
 */
public class StartupDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 853628447501833897L;

    public static enum StartOption {MIGRAR, CREAR, CONECTAR}

    private ButtonGroup baseGrp;
    private JButton btnAceptar;
    private JButton btnCancelar;

    /**
     * True only when the dialog was closed by the accept button; cancel and the key handler leave
     * it false.
     */
    private boolean aceptado = false;
    private KeyListener keyHandler;

    /**
     * Constructor
     *
     * @param db
     */
    public StartupDialog(final String db) {
        super(TCap.getInstance(), Dialog.ModalityType.APPLICATION_MODAL);
        buildUi(db);
        setVisible(true);
    }

    /**
     * Se ejecuta al pulsar en uno de los botones inferiores.
     *
     * @param e Descripción del evento.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {

        // Both buttons share this listener, so any source other than accept counts as a cancel.
        aceptado = e.getSource() == btnAceptar;
        dispose();
    }

    public StartOption getSelectedOption() {
        // Returns null after a cancel; otherwise the result of MiscComponent.getSelectedOption on
        // the group is cast to StartOption.
        return aceptado ? (StartOption) MiscComponent.getSelectedOption(baseGrp) : null;
    }

    private KeyListener getKeyListener() {
        if (keyHandler == null) {
            keyHandler = new StartupEscapeKeyHandler();
        }
        return keyHandler;
    }

    private void buildUi(final String db) {

        try {
            FormCreator formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarInicio.jfd"));

            JPanel mainPanel = formCreator.createPanel();
            mainPanel.addKeyListener(getKeyListener());
            getContentPane().add(mainPanel, BorderLayout.CENTER);

            JLabel label = formCreator.getLabel("lblIcono");
            label.setIcon(UIManager.getIcon("OptionPane.warningIcon"));

            label = formCreator.getLabel("lblTexto");
            // With a database name, the migrate variant of the text receives it as a bundle
            // argument.
            label.setText(db == null ? Misc.getBundle("SeleccionarInicio.lblTexto.text") : Misc.getBundle("SeleccionarInicio.lblTexto.text.migrar", db));

            JRadioButton radio = formCreator.getRadioButton("radMigrar");
            radio.setText(Misc.getBundle("SeleccionarInicio.radMigrar.text"));
            radio.addKeyListener(getKeyListener());
            radio.putClientProperty("", StartOption.MIGRAR);

            JRadioButton radio1 = formCreator.getRadioButton("radCrear");
            radio1.setText(Misc.getBundle("SeleccionarInicio.radCrear.text"));
            radio1.addKeyListener(getKeyListener());
            radio1.putClientProperty("", StartOption.CREAR);

            JRadioButton radio2 = formCreator.getRadioButton("radConectar");
            radio2.setText(Misc.getBundle("SeleccionarInicio.radConectar.text"));
            radio2.addKeyListener(getKeyListener());
            radio2.putClientProperty("", StartOption.CONECTAR);

            // Without a database the migrate button is hidden and create is selected, and the row
            // constraints of the parent MigLayout are replaced to fit the remaining options.
            if (db == null) {
                radio.setVisible(false);
                radio1.setSelected(true);
                ((MigLayout) ((JPanel) radio1.getParent()).getLayout()).setRowConstraints("unrel[top]unrel[center]0[center][center]25[center]unrel");
            } else {
                radio.setSelected(true);
            }
            // The group is taken from the migrate button's model, so it is whichever ButtonGroup
            // the form assigned; this works the same when that button is hidden.
            baseGrp = ((DefaultButtonModel) radio.getModel()).getGroup();

            btnAceptar = formCreator.getButton("btnAceptar");
            btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
            btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
            btnAceptar.addKeyListener(getKeyListener());
            btnAceptar.addActionListener(this);
            btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.text"));

            btnCancelar = formCreator.getButton("btnCancelar");
            btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
            btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
            btnCancelar.addKeyListener(getKeyListener());
            btnCancelar.addActionListener(this);
            btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.text"));
            setTitle(Misc.getBundle("msg.aviso"));

            // pack sizes the dialog before its width and height are used for placement.
            pack();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // x centres the dialog; y divides the free height by 1.2 on screens up to 768 pixels
            // high and by 1.5 otherwise, placing it below centre. For a 300-pixel-high dialog,
            // 1080 gives (1080-300)/1.5 = 520 and 768 gives (768-300)/1.2 = 390.
            setLocation((screen.width - getWidth()) / 2, (int) ((screen.height - getHeight()) / (screen.height <= 768 ? 1.2 : 1.5)));

        } catch (Exception e) {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Manejador de teclado que cierra el cuadro de diálogo.
     */
    private class StartupEscapeKeyHandler extends AbstractKeyHandler {

        /**
         * Se ejecuta al pulsar una tecla.
         *
         * @param e Descripción del evento en cola.
         */
        @Override
        public void keyPressed(final KeyEvent e) {

            // Disposes the dialog and consumes the key when the inherited mapping yields action 1;
            // aceptado stays false, so the result is null.
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
                StartupDialog.this.dispose();
                e.consume();
            }
        }
    }
}
