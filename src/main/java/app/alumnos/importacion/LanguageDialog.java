/*
 * Modal dialog that asks the user to pick a sheet language from a combo box and reports the choice
 * to its caller. The constructor builds the form and then shows the dialog; with application-wide
 * modality setVisible blocks, so the constructor returns only after the dialog has been disposed.
 * The accept button records whether an option other than NINGUNO was chosen, and
 * getSelectedLanguage reads that flag afterwards. One lazily created key handler is shared by the
 * panel, combo box and button, so the same key closes the dialog from any of them.
 */
package app.alumnos.importacion;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;
import app.enums.SheetLanguage;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Ventana que pregunta el idioma a utilizar.
 */
public class LanguageDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 787278489282059450L;

    private AplComboBox<SheetLanguage> cmbIdioma;
    private JButton btnAceptar;
    private JLabel lblIcono;
    private JLabel lblTexto;
    private JPanel mainPanel;

    /**
     * Stays false when the dialog is closed through the key handler or when NINGUNO is left
     * selected, which makes getSelectedLanguage return null.
     */
    private boolean aceptado = false;
    private KeyListener keyHandler;

    /**
     * Constructor
     *
     * @param parent
     */
    public LanguageDialog(final Window parent) {
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        buildUi();
        setVisible(true);
    }

    /**
     * Se ejecuta al pulsar en el botón inferior.
     *
     * @param e Descripción del evento.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {

        if (e.getSource() == btnAceptar) {
            // Pressing accept with NINGUNO selected still closes the dialog, but counts as no
            // choice.
            aceptado = cmbIdioma.getSelectedItem() != SheetLanguage.NINGUNO;
            dispose();
        }
    }

    public SheetLanguage getSelectedLanguage() {
        // When not accepted the combo box is never read, so null comes back even if buildUi failed
        // before creating it.
        return aceptado ? (SheetLanguage) cmbIdioma.getSelectedItem() : null;
    }

    /**
     * Creates the handler on first use and hands the same instance to every component.
     */
    private KeyListener getKeyListener() {
        if (keyHandler == null) {
            keyHandler = new LanguageEscapeKeyHandler();
        }
        return keyHandler;
    }

    private void buildUi() {

        try {
            // Any failure while loading or wiring the form is logged and not rethrown, so the
            // constructor still shows whatever was built.
            FormCreator formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarIdioma.jfd"));
            mainPanel = formCreator.createPanel();
            mainPanel.addKeyListener(getKeyListener());
            getContentPane().add(mainPanel, BorderLayout.CENTER);

            lblIcono = formCreator.getLabel("lblIcono");
            lblIcono.setIcon(UIManager.getIcon("OptionPane.warningIcon"));

            lblTexto = formCreator.getLabel("lblTexto");
            lblTexto.setText(Misc.getBundle("SeleccionarIdioma.lblTexto.text"));

            cmbIdioma = new AplComboBox<SheetLanguage>();
            cmbIdioma.setModel(new DefaultComboBoxModel<>(SheetLanguage.availableWithNoneOption()));
            cmbIdioma.addKeyListener(getKeyListener());
            // A row count equal to the item count lets the drop-down list every option without
            // scrolling.
            cmbIdioma.setMaximumRowCount(cmbIdioma.getItemCount());
            MiscComponent.setToolTip(cmbIdioma, Misc.getBundle("cmbIdioma.toolTipText"));
            mainPanel.add(cmbIdioma, "cell 1 1");

            btnAceptar = formCreator.getButton("btnAceptar");
            btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
            btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
            btnAceptar.addKeyListener(getKeyListener());
            btnAceptar.addActionListener(this);
            btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
            MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.text"));
            setTitle(Misc.getBundle("Preguntas.title"));
            MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());

        } catch (Exception e) {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Manejador de teclado que cierra el cuadro de diálogo.
     */
    private class LanguageEscapeKeyHandler extends AbstractKeyHandler {

        /**
         * Se ejecuta al pulsar una tecla.
         *
         * @param e Descripción del evento en cola.
         */
        @Override
        public void keyPressed(final KeyEvent e) {

            // Closes without touching aceptado, so the result reads as null, when the inherited
            // mapping turns the modifiers and key code into action 1.
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
                LanguageDialog.this.dispose();
                e.consume();
            }
        }
    }
}
