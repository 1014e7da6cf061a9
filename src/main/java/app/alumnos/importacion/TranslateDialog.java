/*
 * Builds a translation of a question and its answers into a target language. It shows the base
 * texts on one side and editable machine translations on the other. The constructor creates the
 * controls, collects the five answer slots into parallel arrays indexed 0 to 4, and fills the base
 * side from the question. translateContent then runs every text through the translator, builds a
 * PreguntaIdioma holding ordered AnswerTranslation children, and shows the results on the target
 * side. Accepting runs a background worker that writes the edited target texts back into that
 * entity, saves it, asks the questions form to load the question in the target language and closes
 * the dialog. Expand buttons, clicked directly or through Ctrl or Alt plus a digit, open an
 * ExtendedTextDialog for one answer.
 */
package app.alumnos.importacion;

import app.enums.SheetLanguage;
import app.exam.Answer2;
import app.exam.AnswerTranslation;
import app.exam.Pregunta;
import app.exam.PreguntaIdioma;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TranslateDialog extends AbstractAplDialog {
	private static final long serialVersionUID = -328128497124944997L;
	private static final String INDEX_KEY = "indice";
	/**
	 * Spring fills this field after the constructor returns, so only saveTranslation uses it,
	 * never the constructor path.
	 */
	@Autowired
	private PreguntaIdiomaRepository questionTranslationRepository;
	private final Pregunta question;
	/**
	 * Built by translateContent and later filled with the user's edits and saved by
	 * saveTranslation.
	 */
	private PreguntaIdioma translation;
	private AplTextArea baseQuestionArea;
	private AplTextArea targetQuestionArea;
	private AplTextField baseAnswer1;
	private AplTextField baseAnswer2;
	private AplTextField baseAnswer3;
	private AplTextField baseAnswer4;
	private AplTextField baseAnswer5;
	private AplTextField targetAnswer1;
	private AplTextField targetAnswer2;
	private AplTextField targetAnswer3;
	private AplTextField targetAnswer4;
	private AplTextField targetAnswer5;
	private JButton baseExpand1;
	private JButton baseExpand2;
	private JButton baseExpand3;
	private JButton baseExpand4;
	private JButton baseExpand5;
	private JButton targetExpand1;
	private JButton targetExpand2;
	private JButton targetExpand3;
	private JButton targetExpand4;
	private JButton targetExpand5;
	private JButton acceptButton;
	private JCheckBox baseCheck1;
	private JCheckBox baseCheck2;
	private JCheckBox baseCheck3;
	private JCheckBox baseCheck4;
	private JCheckBox baseCheck5;
	private JCheckBox targetCheck1;
	private JCheckBox targetCheck2;
	private JCheckBox targetCheck3;
	private JCheckBox targetCheck4;
	private JCheckBox targetCheck5;
	/**
	 * The arrays hold the numbered fields so loops can address answer slot i; bindComponents fills
	 * them.
	 */
	private final AplTextField[] baseAnswers = new AplTextField[5];
	private final AplTextField[] targetAnswers = new AplTextField[5];
	private final JButton[] baseExpands = new JButton[5];
	private final JButton[] targetExpands = new JButton[5];
	private final JCheckBox[] baseChecks = new JCheckBox[5];
	private final JCheckBox[] targetChecks = new JCheckBox[5];
	private final SheetLanguage targetLanguage;
	/**
	 * Set only after a successful save, just before the dialog closes.
	 */
	private boolean translated = false;

	/**
	 * Creación de dialog.
	 *
	 * @param padre element's parent
	 * @param pregunta question
	 * @param idiomaTraducir language to translate into
	 */
	public TranslateDialog(final Window padre, final Pregunta pregunta, final SheetLanguage idiomaTraducir) {
		super(padre, "jfd/Traducir.jfd", "Traducir");
		question = pregunta;
		targetLanguage = idiomaTraducir;
		initComponents();
		// Tab and Enter traversal cycle only through the editable target question and answers.
		setFocusTraversalPolicy(new java.awt.Component[] {
				targetQuestionArea, targetAnswer1, targetAnswer2, targetAnswer3, targetAnswer4, targetAnswer5
		});
		loadQuestion();
		// Translation needs the target fields created by initComponents and fills them before
		// ajustarControles reads them.
		translateContent();
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == acceptButton) {
			saveTranslation();
		}
	}

	public boolean isTranslated() {
		return translated;
	}

	@Override
	public void salir() {
		dispose();
		TCap.getInstance().showDialog(TCap.getInstance().getQuestionsForm());	// Se muestra el formulario principal
	}

	@Override
	public final void setFoco() {
		targetQuestionArea.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));		// El ajustarControles se asegura de volver a dejar el cursor en su estado normal
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.desactivar();
		targetQuestionArea.setEnabled(true);
		// A slot whose base answer is empty gets no target field or expand buttons. For example,
		// with three answers, slots 3 and 4 stay disabled.
		for (int i = 0; i < targetAnswers.length; i++) {
			baseExpands[i].setEnabled(!baseAnswers[i].isEmpty());
			targetAnswers[i].setEnabled(!baseAnswers[i].isEmpty());
			targetExpands[i].setEnabled(!baseAnswers[i].isEmpty());
		}
		acceptButton.setEnabled(true);
		btnAyuda.setEnabled(true);
		btnSalir.setEnabled(true);
		// The caret is reset before focus is taken so long texts show their start.
		resetCaretPositions();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this,
				Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"),
				1);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new TranslateKeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void saveTranslation() {
		// Puts the dialog into its loading state; ajustarControles restores the cursor and
		// controls if the save does not complete.
		cargandoDatos("guardar");
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {
			public Boolean doSave() {
				int index = 0;
				final HTMLEditorPane htmlEditor = new HTMLEditorPane();
				// Edited plain text goes back through the HTML editor's conversion before it is
				// stored on the entity.
				translation.setCuestion(htmlEditor.convertText(targetQuestionArea.getText()));
				// Answers are matched to fields by position in sorted order. This holds because
				// translateContent copied each source answer's order in the same sequence the
				// fields were filled.
				for (final AnswerTranslation answer : translation.getSortedRespuestas()) {
					answer.setText(htmlEditor.convertText(targetAnswers[index].getText()));
					index++;
				}
				questionTranslationRepository.save(translation);
				return true;
			}

			public void onSaved(final Boolean data) {
				// doSave only returns true, so the else branch covers any null or false result the
				// worker may deliver.
				if (data != null && data) {
					AplOptionPane.showDialog(getContainer(),
							Misc.getBundle("msg.traducir"),
							Misc.getBundle("msg.informacion"),
							1);

					// Se cierra la ventana y se solicita la carga de la pregunta recién guardada
					TCap.getInstance().getQuestionsForm().prepararCargaPregunta(question.getId(), targetLanguage);
					translated = true;
					salir();
				} else {
					ajustarControles();
				}
			}

			public Boolean construct() throws Exception {
				return doSave();
			}

			public void finished(final Boolean data) {
				onSaved(data);
			}
		}.execute(getContentPane());
	}

	private void onBaseExpandClick(final ActionEvent e) {
		// The empty-key client property holds the 0-based slot set in bindComponents.
		final int indice = (Integer) ((JButton) e.getSource()).getClientProperty("");
		editAnswer(indice, true);
		// Focus returns to the field only in states where it can be edited.
		if (getEstado() == EDICION || getEstado() == ALTA) {
			baseAnswers[indice].requestFocus();
		}
	}

	private void onTargetExpandClick(final ActionEvent e) {
		final int indice = (Integer) ((JButton) e.getSource()).getClientProperty("");
		editAnswer(indice, false);
		if (getEstado() == EDICION || getEstado() == ALTA) {
			targetAnswers[indice].requestFocus();
		}
	}

	private void bindComponents() {
		baseAnswers[0] = baseAnswer1;
		baseAnswers[1] = baseAnswer2;
		baseAnswers[2] = baseAnswer3;
		baseAnswers[3] = baseAnswer4;
		baseAnswers[4] = baseAnswer5;
		for (int i = 0; i < baseAnswers.length; i++) {
			MiscComponent.setToolTip(baseAnswers[i], Misc.getBundle("texRespuestaTest.toolTipText", String.valueOf(i + 1)));
		}
		baseChecks[0] = baseCheck1;
		baseChecks[1] = baseCheck2;
		baseChecks[2] = baseCheck3;
		baseChecks[3] = baseCheck4;
		baseChecks[4] = baseCheck5;
		baseExpands[0] = baseExpand1;
		baseExpands[1] = baseExpand2;
		baseExpands[2] = baseExpand3;
		baseExpands[3] = baseExpand4;
		baseExpands[4] = baseExpand5;
		targetAnswers[0] = targetAnswer1;
		targetAnswers[1] = targetAnswer2;
		targetAnswers[2] = targetAnswer3;
		targetAnswers[3] = targetAnswer4;
		targetAnswers[4] = targetAnswer5;
		for (int i = 0; i < targetAnswers.length; i++) {
			MiscComponent.setToolTip(targetAnswers[i], Misc.getBundle("texRespuestaTest.toolTipText", String.valueOf(i + 1)));
		}
		targetChecks[0] = targetCheck1;
		targetChecks[1] = targetCheck2;
		targetChecks[2] = targetCheck3;
		targetChecks[3] = targetCheck4;
		targetChecks[4] = targetCheck5;
		targetExpands[0] = targetExpand1;
		targetExpands[1] = targetExpand2;
		targetExpands[2] = targetExpand3;
		targetExpands[3] = targetExpand4;
		targetExpands[4] = targetExpand5;
		// Both button sets share one listener each; the slot is read back from the button rather
		// than captured per button.
		final ActionListener baseExpandListener = this::onBaseExpandClick;
		final ActionListener targetExpandListener = this::onTargetExpandClick;
		for (int i = 0; i < targetExpands.length; i++) {
			MiscComponent.setToolTip(baseExpands[i], Misc.getBundle("btnExtendida.toolTipText.base", String.valueOf(i + 1)));
			baseExpands[i].putClientProperty("", i);
			// INDEX_KEY holds the shortcut digit as a string, for example "3" for slot 2. The "0"
			// branch applies only from a tenth slot, which five buttons never reach.
			baseExpands[i].putClientProperty(INDEX_KEY, i < 9 ? String.valueOf(i + 1) : "0");
			baseExpands[i].addActionListener(baseExpandListener);
			MiscComponent.setToolTip(targetExpands[i], Misc.getBundle("btnExtendida.toolTipText", String.valueOf(i + 1)));
			targetExpands[i].putClientProperty("", i);
			targetExpands[i].putClientProperty(INDEX_KEY, i < 9 ? String.valueOf(i + 1) : "0");
			targetExpands[i].addActionListener(targetExpandListener);
		}
	}

	private void loadQuestion() {
		int i = 0;
		baseQuestionArea.setText(Misc.html2text(question.getStatement()));
		// Each sorted answer fills the next slot, so the question may have at most five answers.
		// Plain text from html2text is shown rather than markup.
		for (final Answer2 sourceAnswer : question.getRespuestasSorted()) {
			baseAnswers[i].setText(Misc.html2text(sourceAnswer.getText()));
			baseChecks[i].setSelected(sourceAnswer.isCorrect());
			++i;
		}
	}

	private void triggerShortcut(final KeyEvent e, final boolean base) {
		// Clicks the first enabled button whose digit matches the typed character, so shortcuts
		// for disabled empty slots do nothing.
		for (final JButton button : base ? baseExpands : targetExpands) {
			if (button.isEnabled() && button.getClientProperty(INDEX_KEY).toString().equals(String.valueOf(e.getKeyChar()))) {
				button.doClick();
				break;
			}
		}
	}

	private void initComponents() {
		((JLabel) getLabel("lblIdiomaBase", "")).setText(ExamConfig.getInstance().getBaseLanguage().getDisplayName().toUpperCase());
		getPanel("pnlPreguntaBase", "Preguntas.pnlPregunta.title");
		baseQuestionArea = getTextArea("texPreguntaBase", Pregunta.class, "cuestion", "htmlTextoPregunta.toolTipText");
		getPanel("pnlRespuestasBase", "pnlRespuestas.title");
		baseAnswer1 = getTextField("texRespuestaBase1", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		baseAnswer2 = getTextField("texRespuestaBase2", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		baseAnswer3 = getTextField("texRespuestaBase3", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		baseAnswer4 = getTextField("texRespuestaBase4", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		baseAnswer5 = getTextField("texRespuestaBase5", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		baseCheck1 = getCheckBox("chkRespuestaBase1", "");
		baseCheck2 = getCheckBox("chkRespuestaBase2", "");
		baseCheck3 = getCheckBox("chkRespuestaBase3", "");
		baseCheck4 = getCheckBox("chkRespuestaBase4", "");
		baseCheck5 = getCheckBox("chkRespuestaBase5", "");
		baseExpand1 = getButton("btnExtendidaBase1", "", "expandir18");
		baseExpand2 = getButton("btnExtendidaBase2", "", "expandir18");
		baseExpand3 = getButton("btnExtendidaBase3", "", "expandir18");
		baseExpand4 = getButton("btnExtendidaBase4", "", "expandir18");
		baseExpand5 = getButton("btnExtendidaBase5", "", "expandir18");
		((JLabel) getLabel("lblIdiomaTraducir", "")).setText(targetLanguage.getDisplayName().toUpperCase());
		getPanel("pnlPreguntaTraducir", "Preguntas.pnlPregunta.title");
		targetQuestionArea = getTextArea("texPreguntaTraducir", Pregunta.class, "cuestion", "htmlTextoPregunta.toolTipText");
		getPanel("pnlRespuestasTraducir", "pnlRespuestas.title");
		targetAnswer1 = getTextField("texRespuestaTraducir1", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		targetAnswer2 = getTextField("texRespuestaTraducir2", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		targetAnswer3 = getTextField("texRespuestaTraducir3", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		targetAnswer4 = getTextField("texRespuestaTraducir4", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		targetAnswer5 = getTextField("texRespuestaTraducir5", Answer2.class, "texto", AbstractAplField.DocumentType.TEXT, "");
		targetCheck1 = getCheckBox("chkRespuestaTraducir1", "");
		targetCheck2 = getCheckBox("chkRespuestaTraducir2", "");
		targetCheck3 = getCheckBox("chkRespuestaTraducir3", "");
		targetCheck4 = getCheckBox("chkRespuestaTraducir4", "");
		targetCheck5 = getCheckBox("chkRespuestaTraducir5", "");
		targetExpand1 = getButton("btnExtendidaTraducir1", "", "expandir18");
		targetExpand2 = getButton("btnExtendidaTraducir2", "", "expandir18");
		targetExpand3 = getButton("btnExtendidaTraducir3", "", "expandir18");
		targetExpand4 = getButton("btnExtendidaTraducir4", "", "expandir18");
		targetExpand5 = getButton("btnExtendidaTraducir5", "", "expandir18");
		bindComponents();
		// Action code 14 both labels this button and triggers it in TranslateKeyHandler.
		acceptButton = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(14));

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	private void editAnswer(final int indice, final boolean base) {
		// The same code edits either side; base selects the base fields array and otherwise the
		// target fields array.
		final AplTextField[] fields = base ? baseAnswers : targetAnswers;
		// latex false opens the HTML editor, and CONSULTA state opens it read-only. The result is
		// read right after construction, so edits are picked up only if the constructor's
		// setVisible call returns once the dialog has closed.
		final ExtendedTextDialog dialog = new ExtendedTextDialog(TCap.getInstance(), String.valueOf(indice + 1),
				fields[indice].getText(), false, getEstado() == CONSULTA);
		if (getEstado() != CONSULTA) {
			fields[indice].setText(dialog.getAnswerText());
			// If the field carries an Answer2 under the empty-key client property, the entity's
			// text is updated too.
			final Answer2 answer = (Answer2) fields[indice].getClientProperty("");
			if (answer != null) {
				answer.setText(dialog.getAnswerText());
			}
		}
	}

	/**
	 * Coloca el cursor al inicio de cada respuesta.
	 */
	private void resetCaretPositions() {
		for (int i = 0; i < baseAnswers.length; i++) {
			// Target carets are reset under the base field's null check, since the slots are
			// paired.
			if (baseAnswers[i].getText() != null) {
				baseAnswers[i].setCaretPosition(0);
				targetAnswers[i].setCaretPosition(0);
			}
		}
	}

	private void translateContent() {
		final SheetLanguage sourceLanguage = ExamConfig.getInstance().getBaseLanguage();
		final GoogleTranslate translate = ExamUtils.createTranslator();
		// A LinkedHashSet keeps answers in the sorted insertion order when they are handed to
		// mergeRespuestas.
		final Set<AnswerTranslation> translations = new LinkedHashSet<>();
		int i = 0;
		// The statement is translated with its markup; only the displayed copy below is reduced to
		// plain text, while the entity keeps the translator's output.
		final String question2 = translate.translate(question.getStatement(), sourceLanguage.getCode(), targetLanguage.getCode());
		translation = PreguntaIdioma.builder()
				.setPregunta(question)
				.setCuestion(question2)
				.setIdioma(targetLanguage.getCode())
				.build();
		targetQuestionArea.setText(Misc.html2text(translation.getCuestion()));
		for (final Answer2 sourceAnswer : question.getRespuestasSorted()) {
			final AnswerTranslation answer = AnswerTranslation.builder()
					.setQuestionTranslation(translation)		// bidireccional
					.setCorrect(sourceAnswer.isCorrect())
					.setLatex(sourceAnswer.isLatex())
					.setOrder(sourceAnswer.getOrder())
					.setText(translate.translate(sourceAnswer.getText(), sourceLanguage.getCode(), targetLanguage.getCode()))
					.build();
			translations.add(answer);
			targetAnswers[i].setText(Misc.html2text(answer.getText()));
			// Correctness flags are copied from the source, so the target checkboxes mirror the
			// base ones.
			targetChecks[i].setSelected(answer.isCorrect());
			i++;
		}
		translation.mergeRespuestas(translations);
	}

	private class TranslateKeyHandler extends DialogKeyHandler {
		private TranslateKeyHandler() {
			super(TranslateDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Modifiers must equal exactly Ctrl or exactly Alt, so Ctrl+Shift+2 does not match.
			// Ctrl picks the base buttons and Alt the target buttons, so Ctrl+2 clicks the base
			// expand button for slot 1 when it is enabled.
			if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK || e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) {
				if (e.getKeyChar() >= '0' && e.getKeyChar() <= '9') {
					triggerShortcut(e, e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK);
					e.consume();
					// A digit shortcut consumes the event and returns before the general action
					// lookup runs.
					return;
				}
			}
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 14:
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
