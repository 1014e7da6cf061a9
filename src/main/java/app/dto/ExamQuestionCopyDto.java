/*
 * Immutable, serializable record of a question being copied, with its exam and answer counts and a
 * previousId. Lombok @Value generates final fields, getters, an all-args constructor and
 * equals/hashCode.
 */
package app.dto;

import java.io.Serial;
import java.io.Serializable;

import lombok.Value;

/**
 * Question to be copied, with its exam and answer counts.
 */
@Value
public class ExamQuestionCopyDto implements Serializable {
	
	@Serial
	private static final long serialVersionUID = 8451084725755077963L;
	private Long questionId;
	private String text;
	private int difficulty;
	private Long examCount;
	private Long answerCount;
	private Long previousId;

	@Override
	public String toString() {
		// Replaces the Lombok toString and uses labels that differ from the field names, for
		// example text is printed as cuestion.
		return "PreguntaEnExamenCopiarDto(id=" + getQuestionId() + ", cuestion=" + getText() + ", dificultad="
				+ getDifficulty() + ", numExamenes=" + getExamCount() + ", numRespuestas=" + getAnswerCount()
				+ ", idAnterior=" + getPreviousId() + ")";
	}
}
