/*
 * A modal dialog lets the user pick a target language and then machine-translates those questions
 * of one topic that lack that language. It hands the drafts to TranslateQuestionsDialog2 for
 * review. buildForm wires the JFormDesigner layout, combo and buttons during construction.
 * Pressing Accept runs translateQuestions, which puts the UI into a busy state through showBusy
 * and starts a background worker. The worker fills the questions, sourceQuestions and translations
 * fields off the event thread, and handleResult reads them when it finishes. The repository is
 * field-injected, so it is set only after construction and is used only inside the worker.
 */
package app.alumnos.importacion;

import app.dto.QuestionData;
import app.enums.SheetLanguage;
import app.exam.Answer2;
import app.exam.AnswerTranslation;
import app.exam.Pregunta;
import app.exam.PreguntaIdioma;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes each bean resolution create a new dialog, each bound to its own topic id.
 */
@Component
@Scope("prototype")
public class TranslateQuestionsDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 495842202783609301L;

	@Autowired
	private PreguntaRepository questionRepository;

	private AplComboBox<SheetLanguage> languageCombo;
	private JButton acceptButton;
	private JButton cancelButton;
	private JPanel formPanel;
	private JProgressBar progressBar;
	/**
	 * Topic whose questions are translated; fixed at construction.
	 */
	private final Long topicId;
	private List<QuestionData> questions;
	/**
	 * sourceQuestions and translations are filled in step, so the same index holds a question and
	 * its draft translation.
	 */
	private List<Pregunta> sourceQuestions;
	private List<PreguntaIdioma> translations;
	private KeyListener keyHandler;

	public TranslateQuestionsDialog(final Window padre, final Long idTema)
	{
		super(padre, ModalityType.APPLICATION_MODAL);
		topicId = idTema;
		buildForm();
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		if (e.getSource() == acceptButton)
		{
			translateQuestions();
		}
		else if (e.getSource() == cancelButton)
		{
			dispose();
		}
	}

	/**
	 * Undoes showBusy; it is called only on the error path, so the user can pick a language again
	 * and retry.
	 */
	private void resetUi()
	{
		progressBar.setVisible(false);
		progressBar.setString(null);
		progressBar.setIndeterminate(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		languageCombo.setEnabled(true);
		acceptButton.setEnabled(true);
		cancelButton.setEnabled(true);
		languageCombo.requestFocus();
	}

	/**
	 * Traduce las preguntas.
	 */
	private void translateQuestions()
	{
		// With no language selected nothing starts; this is the initial state when the configured
		// translation language is NINGUNO.
		if (languageCombo.getSelectedItem() == null)
		{
			AplOptionPane.showDialog(this, Misc.getBundle("SeleccionarTraducir.msg.idioma"), Misc.getBundle("msg.aviso"),
				JOptionPane.WARNING_MESSAGE);
			languageCombo.requestFocus();
			return;
		}

		showBusy(Misc.getBundle("traduciendo"));

		// Traduce las preguntas en segundo plano
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>(
			getName() + ".btnAceptar")
		{
			// Both fields are set when the worker object is created on the calling thread, so the
			// selected language is read before background work starts and later combo changes do
			// not affect it.
			final GoogleTranslate translator = ExamUtils.createTranslator();
			final String language = ((SheetLanguage)languageCombo.getSelectedItem()).getCode();

			public Boolean loadTranslations()
			{
				// Only questions of the topic with no translation in the chosen language are
				// fetched; an empty list returns FALSE, which handleResult reports as nothing to
				// translate.
				questions = questionRepository.findDatosByTemaSinIdioma(topicId, language);

				if (questions.isEmpty())
				{
					return Boolean.FALSE;
				}

				sourceQuestions = new ArrayList<>();
				translations = new ArrayList<>();

				for (final QuestionData questionData : questions)
				{
					// Each question is reloaded with its details so its statement and answers are
					// available for translation.
					final Pregunta pregunta = questionRepository.findWithDetailsById(questionData.getId()).orElse(null);

					final PreguntaIdioma questionTranslation = PreguntaIdioma.builder()
						.setPregunta(pregunta)
						.setCuestion(translateText(pregunta.getStatement()))
						.setIdioma(language)
						.build();

					// Answers are copied in sorted order, keeping the correct flag, the LaTeX flag
					// and the order; only the text is translated. There is one call per answer
					// plus one for the statement, so a question with four answers makes five
					// translator calls.
					for (final Answer2 answer : pregunta.getRespuestasSorted())
					{
						questionTranslation.addRespuesta(
							AnswerTranslation.builder()
								.setQuestionTranslation(questionTranslation)
								.setCorrect(answer.isCorrect())
								.setLatex(answer.isLatex())
								.setOrder(answer.getOrder())
								.setText(translateText(answer.getText()))
								.build());
					}

					sourceQuestions.add(pregunta);
					translations.add(questionTranslation);
				}

				return Boolean.TRUE;
			}

			private String translateText(final String texto)
			{
				// The source is always the configured base language, which buildForm removes from
				// the combo, so source and target never coincide.
				return translator.translate(texto, ExamConfig.getInstance().getBaseLanguage().getCode(), language);
			}

			public void handleResult(final Boolean data)
			{
				// A null result is shown as a translation error and the dialog returns to its
				// editable state; the other two outcomes close this dialog.
				if (data == null)
				{
					AplOptionPane.showDialog(TranslateQuestionsDialog.this, Misc.getBundle("msg.errorTraducir"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);

					resetUi();
				}
				else if (data.booleanValue())
				{
					// This dialog is disposed before the review dialog opens; the review dialog
					// receives the source questions, their translations in matching order, and the
					// selected language.
					TranslateQuestionsDialog.this.dispose();

					// Muestro la ventana con las preguntas para traducir
					final TranslateQuestionsDialog2 dialog =
						TCap.resolveBean("traducirPreguntas", TranslateQuestionsDialog2.class, TCap.getInstance(), sourceQuestions,
							translations, languageCombo.getSelectedItem());

					dialog.setVisible(true);
				}
				else
				{
					AplOptionPane.showDialog(TranslateQuestionsDialog.this, Misc.getBundle("SeleccionarTraducir.msg.noTraducir"),
						Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					TranslateQuestionsDialog.this.dispose();
				}
			}

			@Override
			public Object construct() throws Exception
			{
				return loadTranslations();
			}

			@Override
			public void finished(final Boolean data)
			{
				// Delegates to handleResult once the background work has completed.
				handleResult((Boolean)data);
			}
		};

		worker.execute(this.getContentPane());
	}

	/**
	 * Muestra la barra de progreso, deshabilitando los componentes del diálogo
	 * 
	 * @param texto
	 *        Texto a mostrar en la barra de progreso
	 */
	private void showBusy(final String texto)
	{
		progressBar.setVisible(true);
		progressBar.setString(texto);
		progressBar.setIndeterminate(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		languageCombo.setEnabled(false);
		acceptButton.setEnabled(false);
		cancelButton.setEnabled(false);
		// Focus moves to the form panel, whose key handler still lets the close shortcut dispose
		// the dialog while the controls are disabled.
		formPanel.requestFocus();
	}

	private KeyListener getKeyHandler()
	{
		// Created lazily once and shared by the panel, the combo and both buttons.
		if (keyHandler == null)
		{
			keyHandler = new DialogKeyHandler();
		}

		return keyHandler;
	}

	/**
	 * Crea el formulario
	 */
	private void buildForm()
	{
		try
		{
			final FormCreator creator = new FormCreator(FormLoader.load("jfd/SeleccionarTraducir.jfd")); // NOI18N
			formPanel = creator.createPanel();
			formPanel.addKeyListener(getKeyHandler());
			getContentPane().add(formPanel, "Center");

			// // Contenido de los componentes //
			// Icono
			creator.getLabel("lblIcono").setIcon(UIManager.getIcon("OptionPane.questionIcon")); // NOI18N

			// Texto
			creator.getLabel("lblTraducir").setText(Misc.getBundle("SeleccionarTraducir.lblTraducir.text")); // NOI18N

			// Combo con los idiomas disponibles
			languageCombo = new AplComboBox<SheetLanguage>();
			languageCombo.setModel(new DefaultComboBoxModel<SheetLanguage>(SheetLanguage.availableLanguages()));
			languageCombo.addKeyListener(getKeyHandler());
			// The row count is taken before the base language is removed, so it is one more than
			// the number of languages listed.
			languageCombo.setMaximumRowCount(languageCombo.getItemCount());

			// El idioma base no lo muestro en la lista
			languageCombo.removeItem(ExamConfig.getInstance().getBaseLanguage());

			MiscComponent.setToolTip(languageCombo, Misc.getBundle("cmbIdioma.toolTipText"));
			formPanel.add(languageCombo, "cell 1 1");

			// NINGUNO means no translation language is configured, so nothing is preselected and
			// the user must choose before accepting.
			if (ExamConfig.getInstance().getTranslationLanguage() == SheetLanguage.NINGUNO)
			{
				languageCombo.setSelectedIndex(-1);
			}
			else
			{
				languageCombo.setSelectedItem(ExamConfig.getInstance().getTranslationLanguage());
			}

			// // Botón Aceptar
			acceptButton = creator.getButton("btnAceptar"); // NOI18N
			acceptButton.setText(Misc.getBundle("btnAceptar.text")); // NOI18N
			acceptButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			acceptButton.addKeyListener(getKeyHandler());
			acceptButton.addActionListener(this);
			acceptButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			MiscComponent.setToolTip(acceptButton, Misc.getBundle("btnAceptar.text"));

			// Botón Cancelar
			cancelButton = creator.getButton("btnCancelar");
			cancelButton.setText(Misc.getBundle("btnCancelar.text"));
			cancelButton.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			cancelButton.addKeyListener(getKeyHandler());
			cancelButton.addActionListener(this);
			cancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
			MiscComponent.setToolTip(cancelButton, Misc.getBundle("btnCancelar.text"));

			// Barra de progreso
			progressBar = creator.getProgressBar("pgbCarga");
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);

			// Título y tamaño de la ventana
			setTitle(Misc.getBundle("Preguntas.title"));
			MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
		}
		catch (final Exception e)
		{
			// Any failure while building the form is logged with its stack trace, and construction
			// still completes.
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Manejador para las teclas de acceso rápido en el diálogo
	 */
	private class DialogKeyHandler extends AbstractKeyHandler
	{
		@Override
		public void keyPressed(final KeyEvent e)
		{
			// Only action 1 is handled and consumed; other keys pass on unchanged.
			final int action = getAction(e.getModifiersEx(), e.getKeyCode());

			// Acción de cerrar el diálogo
			if (action == 1)
			{
				TranslateQuestionsDialog.this.dispose();
				e.consume();
			}
		}
	}
}
