package app.alumnos.importacion;

import com.midanix.base.model.FindValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import app.exam2.ExamUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Describe una pregunta con todos los campos necesarios para transferir la información.
 */
@Getter
@Setter
public class ImportedQuestion extends FindValue implements Cloneable {

	private static final long serialVersionUID = -4447814206462909206L;
	//Marcas de tipo de línea: pregunta, respuesta correcta y respuesta
	public static final String QUESTION_MARK = "Q"; //$NON-NLS-1$
	public static final String CORRECT_ANSWER_MARK = "A+"; //$NON-NLS-1$
	public static final String ANSWER_MARK = "A"; //$NON-NLS-1$
	/**
	 * Indica si la pregunta debe tratar el texto como código LaTeX
	 */
	private Boolean latex;
	private String questionText;
	private String etiquetas;
	private String tipo;
	/**
	 * Es la dificultad de la pregunta.
	 */
	private Integer difficulty;
	private byte[] imagen;
	/**
	 * Identificadores de los temas de la pregunta.
	 */
	private List<Long> temas;
	private Map<Integer, String[]> respuestas = new HashMap<>();
	private Map<Integer, Boolean> respuestaLatex = new HashMap<>();
	private Map<Integer, ImageIcon> respuestaImagen = new HashMap<>();

	/**
	 * Asigna el texto de la pregunta.
	 *
	 * @param pregunta
	 * 	, el texto plano
	 */
	public void parseQuestionText(final String pregunta) {
		String texto = pregunta.trim();
		// Only one trailing double quote is removed; a leading one is kept.
		if (texto.endsWith("\"")) { //$NON-NLS-1$
			texto = texto.substring(0, texto.length() - 1);
		}
		// The display delimiter is tested before the inline one, so text starting with it is never
		// handled as inline.
		if (texto.startsWith(QuestionConverter.MATH_DISPLAY_DELIM)) {
			setLatex(true);
			// In display mode every literal "\$" becomes "\$\$"; this is a plain replace, not a
			// regular expression.
			texto = texto.substring(QuestionConverter.MATH_DISPLAY_DELIM.length()).replace("\\$", "\\$\\$"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (texto.startsWith(QuestionConverter.MATH_INLINE_DELIM)) {
			setLatex(true);
			texto = texto.substring(QuestionConverter.MATH_INLINE_DELIM.length());
		} else {
			setLatex(false);
		}
		// When tags are balanced the text is kept as markup; otherwise every '<' becomes "&lt;" so
		// it is shown literally.
		if (!ExamUtils.isBalancedTags(texto)) {
			//Escapa los '<' si las etiquetas no están equilibradas
			texto = texto.replaceAll("\\<", "&lt;");
		}
		this.questionText = texto.trim();
	}

	public Integer getDifficulty() {
		return difficulty;
	}

	/**
	 * @param valor
	 * 	, la dificultad, si es {@code null} se debe asumir que no está especificada.
	 */
	public void setDifficulty(final Integer valor) {
		difficulty = valor;
	}

	/**
	 * Devuelve la representación como una cadena numérica del nivel de dificultad si está especificada, o {@code null} si no está especificada.
	 *
	 * @return {@link #getDifficulty()}
	 */
	public String getDifficultyText() {
		return difficulty == null ? null : difficulty.toString();
	}

	public void parseDifficulty(final String dificultad) {
		if (dificultad != null && dificultad.length() > 0) {
			// Null or empty input keeps the previous difficulty; non-numeric text throws
			// NumberFormatException.
			difficulty = Integer.valueOf(dificultad);
		}
	}

	public void addTopic(final Long tema) {
		// The list is created even for a null topic, so addTopic(null) turns a null list into an
		// empty one.
		if (temas == null) {
			temas = new ArrayList<>();
		}
		if (tema != null) {
			temas.add(tema);
		}
	}

	/**
	 * Añade el texto de una respuesta. Si empieza por {@code =} se marca como correcta; los prefijos {@code =} y {@code ~} se eliminan.
	 *
	 * @param respuesta
	 * 	, el texto plano.
	 */
	public void addAnswer(final String respuesta) {
		// Only respuestas is checked; respuestaLatex is recreated with it, and respuestaImagen is
		// left untouched.
		if (respuestas == null) {
			respuestas = new HashMap<>();
			respuestaLatex = new HashMap<>();
		}
		if (respuesta != null) {
			String texto = stripAnswerPrefix(respuesta.trim());
			if (texto.endsWith("\"")) { //$NON-NLS-1$
				texto = texto.substring(0, texto.length() - 1);
			}
			boolean latex;
			if (texto.startsWith(QuestionConverter.MATH_DISPLAY_DELIM)) {
				texto = texto.substring(QuestionConverter.MATH_DISPLAY_DELIM.length()).replace("\\$", "\\$\\$"); //$NON-NLS-1$ //$NON-NLS-2$
				latex = true;
			} else if (texto.toString().startsWith(QuestionConverter.MATH_INLINE_DELIM)) {
				texto = texto.substring(QuestionConverter.MATH_INLINE_DELIM.length());
				latex = true;
			} else {
				latex = false;
			}
			// Keys run 0..n-1 in insertion order, so the next key is the current size, e.g. after
			// two answers the next key is 2.
			int size = respuestas.size();
			respuestas.put(size, new String[] {
				answerPrefix(respuesta.trim()), texto.trim()
			});
			respuestaLatex.put(size, latex);
		}
	}

	private String answerPrefix(final String s) {
		return s.startsWith("=") ? CORRECT_ANSWER_MARK : ANSWER_MARK; //$NON-NLS-1$
	}

	private String stripAnswerPrefix(final String s) {
		// Only one leading "=" or "~" is removed.
		return s.startsWith("=") || s.startsWith("~") ? s.substring(1) : s; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Equivalente a llamar a {@link #parseQuestionText(String)}
	 *
	 * @param question
	 * 	Es el texto de la pregunta.
	 */
	public void setQuestionText(final String question) {
		parseQuestionText(question);
	}

	/**
	 * Equivalente a llamar a {@link #addAnswer(String)}
	 */
	public void addAnswerText(final String answer) {
		addAnswer(answer);
	}

	/**
	 * Equivalente a llamar a {@link #parseDifficulty(String)}
	 *
	 * @param difficulty
	 * 	el nivel de dificultad como texto numérico.
	 */
	public void setDifficultyText(final String difficulty) {
		parseDifficulty(difficulty);
	}

	public void setTagsText(final String tags) {
		setEtiquetas(tags);
	}

	/**
	 * Answer arrays are cloned, but the image, topic list, LaTeX map and image map are shared with
	 * the copy.
	 */
	public ExamQuestion copy() {
		ExamQuestion obj = new ExamQuestion();
		Map<Integer, String[]> answers = new HashMap<>();
		obj.parseQuestionText(questionText);
		// Set after parseQuestionText so the copy keeps this flag instead of one re-derived from
		// the stored text.
		obj.setLatex(latex);
		obj.setEtiquetas(etiquetas);
		obj.setTipo(tipo);
		obj.setDifficulty(difficulty);
		obj.setImagen(imagen);
		obj.setTemas(temas);
		for (Integer i : respuestas.keySet()) {
			answers.put(i, respuestas.get(i).clone());
		}
		obj.setRespuestas(answers);
		obj.setRespuestaLatex(respuestaLatex);
		obj.setRespuestaImagen(respuestaImagen);
		return obj;
	}

	@Override
	public Object clone() {
		return copy();
	}
}
