/*
 * Immutable, serializable row for exporting a question, optionally flattened with one answer's id,
 * text, correctness, LaTeX flag and images. Either the Lombok all-args constructor fills every
 * field, or the six-argument constructor builds a question-only row. The image getters fall back
 * to the original bytes when the primary image is null.
 */
package app.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Question DTO for export purposes.
 */
@Value
@AllArgsConstructor
public class QuestionExportDto implements Serializable {
	
	@Serial
	private static final long serialVersionUID = 8528765733511744781L;
	private Long questionId;
	private String text;
	private boolean latex;
	private int difficulty;
	private byte[] image;
	private byte[] originalImage;
	private Long answerId;
	private String answerText;
	private boolean answerCorrect;
	private boolean answerLatex;
	private byte[] answerImage;
	private byte[] answerOriginalImage;
	
	/**
	 * Constructor for a question without answer data.
	 */
	public QuestionExportDto(Long id, String cuestion, boolean latex, int dificultad, byte[] imagen,
			byte[] imagenOriginal) {
		
		super();
		
		this.questionId = id;
		this.text = cuestion;
		this.latex = latex;
		this.difficulty = dificultad;
		this.image = imagen;
		this.originalImage = imagenOriginal;
		
		// Fields are final under @Value, so every answer field must be assigned here; each one
		// gets null or false.
		this.answerId = null;
		this.answerText = null;
		this.answerCorrect = false;
		this.answerLatex = false;
		this.answerImage = null;
		this.answerOriginalImage = null;
	}

	/**
	 * @return question's image
	 */
	public byte[] getImage() {
		
		// Overrides the Lombok getter: if image is null and originalImage is set, the original is
		// returned; if both are null, the result is null.
		return image == null ? originalImage : image;
	}

	/**
	 * @return answer's image
	 */
	public byte[] getAnswerImage() {
		
		return answerImage == null ? answerOriginalImage : answerImage;
	}

	@Override
	public String toString() {
		// Prints the whole byte arrays. The imagen label goes through getImage, so it shows
		// originalImage whenever image is null.
		return "PreguntaExportarDto(id=" + getQuestionId() + ", cuestion=" + getText() + ", latex=" + isLatex()
				+ ", dificultad=" + getDifficulty() + ", imagen=" + Arrays.toString(getImage())
				+ ", imagenOriginal=" + Arrays.toString(getOriginalImage()) + ", idRespuesta=" + getAnswerId()
				+ ", textoRespuesta=" + getAnswerText() + ", correctaRespuesta=" + isAnswerCorrect()
				+ ", latexRespuesta=" + isAnswerLatex() + ", imagenRespuesta=" + Arrays.toString(getAnswerImage())
				+ ", imagenRespuestaOriginal=" + Arrays.toString(getAnswerOriginalImage()) + ")";
	}
}
