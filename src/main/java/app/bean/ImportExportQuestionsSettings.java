package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.NumberingType;

/**
 * Bean para la importaci贸n/exportaci贸n de preguntas
 */
@XStreamAlias("ImportarExportarPreguntasBean")
public class ImportExportQuestionsSettings extends ImportSettings {

	/**
	 * The ImportSettings constructor runs first, so format TXT, the default-folder file and the
	 * ";" separator are already set when these defaults apply.
	 */
	private static final long serialVersionUID = 1793797758915763426L;

	/**
	 * Importar o exportar las preguntas con numeraci贸n consecutiva del examen
	 */
	@Getter @Setter private boolean sequentialQuestion;

	/**
	 * Importar o exportar las respuestas con numeraci贸n consecutiva del examen
	 */
	@Getter @Setter private boolean sequentialAnswer;

	/**
	 * Incluir l铆nea en blanco entre preguntas
	 */
	@Getter @Setter private boolean blankLineQuestion;

	/**
	 * Incluir l铆nea en blanco entre respuestas
	 */
	@Getter @Setter private boolean blankLineAnswer;

	/**
	 * Importar o exportar las im谩genes de las preguntas
	 */
	@Getter @Setter private boolean imageQuestion;

	/**
	 * Importar o exportar las im谩genes de las respuestas
	 */
	@Getter @Setter private boolean imageAnswer;

	/**
	 * Tipo de numeraci贸n del inicio de la pregunta
	 */
	@Getter @Setter private NumberingType questionStart;

	/**
	 * Tipo de numeraci贸n del inicio de la respuesta
	 */
	@Getter @Setter private NumberingType answerStart;

	/**
	 * Directorio con las im谩genes de las preguntas
	 */
	@Getter @Setter private	String images;

	/**
	 * Car谩cter de inicio de la pregunta
	 */
	@Getter @Setter private	String questionChar;

	/**
	 * Car谩cter de inicio de la respuesta
	 */
	@Getter @Setter private	String answerChar;

	/**
	 * Car谩cter de seguimiento de la pregunta
	 */
	@Getter @Setter private	String questionFollow;

	/**
	 * Car谩cter de seguimiento de la respuesta
	 */
	@Getter @Setter private	String answerFollow;

	/**
	 * Constructor b谩sico
	 */
	public ImportExportQuestionsSettings() {
		// No image directory and no custom start or follow characters by default. Numbering relies
		// on the NUMERICO type instead.
		setImages(null);
		setQuestionStart(NumberingType.NUMERICO);
		setQuestionChar(null);
		setSequentialQuestion(true);
		setQuestionFollow(null);
		setBlankLineQuestion(true);
		setImageQuestion(false);

		// Answer defaults mirror the question defaults one for one. Each side has its own fields,
		// so changing one leaves the other alone.
		setAnswerStart(NumberingType.NUMERICO);
		setAnswerChar(null);
		setSequentialAnswer(true);
		setAnswerFollow(null);
		setBlankLineAnswer(true);
		setImageAnswer(false);
	}
}
