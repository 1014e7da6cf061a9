/*
 * Lets the user view or edit one text, either in a plain text area when the latex flag is set or
 * in an HTML editor otherwise, with a CardLayout showing only the editor for that mode. The
 * constructor stores the text and flags, picks the title by whether an index was given, builds
 * controls bound to the question statement when the index is null or to an answer's text
 * otherwise, enables them per mode, loads the text into the visible editor and makes the dialog
 * visible. Accepting, by button or key action, copies the active editor's contents into answerText
 * and disposes. getAnswerText then returns that text, or the original text if the dialog closed
 * without accepting.
 */
package app.alumnos.importacion;

import app.exam.Answer2;
import app.exam.Pregunta;

import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

public class ExtendedTextDialog extends AbstractAplDialog {
	private static final long serialVersionUID = -8036866116966856217L;
	private static final String CARD_HTML = "cardHtml";
	private static final String CARD_AREA = "cardArea";
	private AplTextArea textArea;
	private HTMLEditorPane htmlEditor;
	private JButton acceptButton;
	private JPanel cardPanel;
	/**
	 * Starts as the text passed in and is replaced only by saveAndClose, so closing by any other
	 * path leaves the original value.
	 */
	private String answerText;
	/**
	 * Null when a question statement is edited; otherwise the answer label shown in the title and
	 * passed to the answer-bound controls.
	 */
	private final String index;
	private final boolean latex;
	/**
	 * In query mode both editors and the accept button are disabled by ajustarControles.
	 */
	private final boolean query;
	private final boolean acceptVisible;

	/**
	 * Creacion del dialog.
	 *
	 * @param padre element's parent
	 * @param indice answer's index
	 * @param texto text
	 * @param latex text format ({@code true} para LaTeX, {@code false} para RichText)
	 * @param consulta mode for viewing the contents
	 * @param aceptarVisible whether the accept button is shown
	 */
	public ExtendedTextDialog(final Window padre, final String indice, final String texto, final boolean latex, final boolean consulta, final boolean aceptarVisible) {
		super(padre, "jfd/TextoExtendido.jfd", "TextoExtendido");
		index = indice;
		answerText = texto;
		this.latex = latex;
		this.query = consulta;
		acceptVisible = aceptarVisible;
		setTitulo(indice == null ?
				Misc.getBundle(CLASE + ".title") :
					Misc.getBundle(CLASE + ".title.respuesta", indice));
		// Controls must exist before ajustarControles and showCard touch them. A null index binds
		// the editors to the question statement rather than to an answer.
		initControls(indice == null);
		ajustarControles();
		// Text is loaded after the controls are enabled, and the dialog is made visible last.
		showCard();
		setVisible(true);
	}

	/**
	 * Creates the dialog with the accept button visible.
	 */
	public ExtendedTextDialog(final Window padre, final String indice, final String texto, final boolean latex, final boolean consulta) {
		this(padre, indice, texto, latex, consulta, true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own buttons first; only the accept button is handled here.
		super.actionPerformed(e);
		if (e.getSource() == acceptButton) {
			saveAndClose();
		}
	}

	public String getAnswerText() {
		return answerText;
	}

	@Override
	public void salir() {
		dispose();
	}

	@Override
	public void setFoco() {
		if (latex) {
			// Focus goes to whichever editor showCard made visible.
			textArea.requestFocus();
		} else {
			htmlEditor.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Only the editor for the current mode can be enabled. For example, latex true and query
		// false enables the text area and accept but leaves the HTML editor disabled; with query
		// true, all three are disabled.
		textArea.setEnabled(latex && !query);
		htmlEditor.setEnabled(!latex && !query);
		acceptButton.setEnabled(!query);
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this,
				Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"),
				1);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new AcceptKeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final Component component) {
		return null;
	}

	private void saveAndClose() {
		// Reads only the editor matching the mode, because the other one was never loaded with the
		// text.
		answerText = latex ? textArea.getText() : htmlEditor.getText();
		salir();
	}

	private void showCard() {
		((CardLayout) cardPanel.getLayout()).show(cardPanel, latex ? CARD_AREA : CARD_HTML);
		if (latex) {
			textArea.setText(answerText);
		} else {
			htmlEditor.setText(answerText);
		}
	}

	private void initControls(final boolean pregunta) {
		cardPanel = getPanel("pnlTexto");
		htmlEditor = pregunta ? getHtmlEditorPane("htmlTexto", Pregunta.class, "cuestion", "lblPregunta.text") :
			getHtmlEditorPane("htmlTexto", Answer2.class, "texto", null, index);
		textArea = pregunta ?
				getTextArea("texTexto", Pregunta.class, "cuestion", "TextoExtendido.texTexto.toolTipText.pregunta") :
					getTextArea("texTexto", Answer2.class, "texto", "TextoExtendido.texTexto.toolTipText.respuesta", index);
		acceptButton = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
				AbstractKeyHandler.getText(82));
		// Visibility is set here, while enabling is left to ajustarControles, which uses the query
		// flag instead.
		acceptButton.setVisible(acceptVisible);
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private class AcceptKeyHandler extends DialogKeyHandler {
		private AcceptKeyHandler() {
			super(ExtendedTextDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Action code 82 is the same code whose text labels the accept button in initControls,
			// so the key and the button trigger the same save.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 82:
					acceptButton.doClick();
					e.consume();
					break;
				case -1:
				default:
					break;
			}
		}
	}
}
