/*
 * A modal dialog for the second step of login that compares an entered code with a stored value.
 * The constructor starts the authenticator's idle timer and then blocks in setVisible until the
 * dialog is disposed. validateCode either accepts the code, which stops the timer and starts the
 * session, or rejects it. Closing the window or action code 1 runs cancelAuthentication, which
 * returns the AuthPanel to its unvalidated, editable state.
 */
package app.auth.ui;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.FileCrypto;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * @brief Two-factor authentication dialog that checks the entered code.
 */
public class TwoFactorDialog extends JDialog implements ActionListener {

  private static final long serialVersionUID = -3679434384206340665L;

  private AplTextField codeField;
  private JButton acceptButton;
  private JPanel panel;
  private AuthPanel authenticator;
  private KeyListener keyListener;

  public TwoFactorDialog(final AuthPanel autenticacion) {
    super(TCap.getInstance(), Dialog.ModalityType.APPLICATION_MODAL);
    this.authenticator = autenticacion;
    buildForm();
    // The timer starts before the dialog is shown, so the time limit covers the whole time the
    // code is being typed.
    autenticacion.idleTimer.start();
    // The dialog is application modal, so this call does not return until dispose runs.
    setVisible(true);
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    if (e.getSource() == acceptButton) {
      validateCode();
    }
  }

  /**
   * Validate the entered code.
   */
  private void validateCode() {
    // The checks run in order: empty field, expired timer, matching code, wrong code.
    if (codeField.isEmpty()) {
      AplOptionPane.showDialog(this, Misc.getBundle("DobleAutenticacion.msg.obligatorio"),
              Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      codeField.requestFocus();
    } else if (!authenticator.idleTimer.isRunning()) {
      AplOptionPane.showDialog(this, Misc.getBundle("DobleAutenticacion.msg.tiempo"),
              Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      dispose();
      TCap.getInstance().clearMigrationScripts();
      authenticator.setValidated(false);
      authenticator.setBusy(false);
      authenticator.focusFirstEmpty();
    } else if (TCap.getInstance().getMigrationScripts()[0] != null
            && FileCrypto.decrypt2(TCap.getInstance().getMigrationScripts()[0]).equals(codeField.getText())) {
      dispose();
      // The timer is stopped before the session starts, so it no longer counts as running.
      authenticator.idleTimer.stop();
      TCap.getInstance().initializeSession();
    } else {
      AplOptionPane.showDialog(this, Misc.getBundle("DobleAutenticacion.msg.incorrecto"),
              Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
      codeField.requestFocus();
    }
  }

  /**
   * Creates the handler lazily and reuses it, so every component shares one instance.
   */
  private KeyListener createKeyHandler() {
    if (this.keyListener == null) {
      this.keyListener = new AuthKeyHandler();
    }
    return this.keyListener;
  }

  private void buildForm() {
    try {
      FormCreator creator = new FormCreator(FormLoader.load("jfd/DobleAutenticacion.jfd"));
      this.panel = creator.createPanel();
      this.panel.addKeyListener(createKeyHandler());
      getContentPane().add(this.panel, BorderLayout.CENTER);
      creator.getLabel("lblIcono").setIcon(UIManager.getIcon("OptionPane.warningIcon"));
      creator.getLabel("lblTexto").setText(Misc.getBundle("DobleAutenticacion.lblTexto.text"));
      this.codeField = (AplTextField) creator.getTextField("texCodigo");
      MiscComponent.setToolTip(this.codeField, Misc.getBundle("DobleAutenticacion.texCodigo.toolTipText"));
      // Reads the field directly; it is non-null only because createKeyHandler already ran for the
      // panel above.
      this.codeField.addKeyListener(this.keyListener);
      this.codeField.setDocument(new NumericDocument(6));
      this.acceptButton = creator.getButton("btnAceptar");
      this.acceptButton.setText(Misc.getBundle("btnAceptar.text"));
      this.acceptButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
      this.acceptButton.addKeyListener(createKeyHandler());
      this.acceptButton.addActionListener(this);
      this.acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
      MiscComponent.setToolTip(this.acceptButton, Misc.getBundle("btnAceptar.text"));
      // The default close is disabled so that closing the window goes through cancelAuthentication
      // and resets the authenticator.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(final WindowEvent evt) {
          cancelAuthentication();
        }
      });
      setTitle(Misc.getBundle("DobleAutenticacion.title"));
      pack();
      setLocationRelativeTo(authenticator);
    } catch (Exception ex) {
      AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
    }
  }

  private class AuthKeyHandler extends AbstractKeyHandler {

    @Override
    public void keyPressed(final KeyEvent e) {

      int act = getAction(e.getModifiersEx(), e.getKeyCode());

      // Action code 42 submits the code; unlike code 1, it does not consume the event.
      if (act == 42) {
        validateCode();
      } else if (act == 1) {
        cancelAuthentication();
        e.consume();
      }
    }

  }

  /**
   * Cancel two-factor authentication.
   */
  private void cancelAuthentication() {
    // Shared by the window close and action code 1; the idle timer is not stopped here.
    dispose();
    authenticator.setValidated(false);
    authenticator.setBusy(false);
    authenticator.focusFirstEmpty();
  }

}
