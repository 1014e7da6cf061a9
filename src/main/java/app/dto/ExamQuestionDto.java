/*
 * Immutable, serializable question summary holding difficulty, chapter, exam and answer counts,
 * and a date. Lombok @Value generates final fields, getters, an all-args constructor and
 * equals/hashCode.
 */
package app.dto;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;

import lombok.Value;

/**
 * Question with its chapter, exam and answer counts and date.
 */
@Value
public class ExamQuestionDto implements Serializable {
	
	@Serial
	private static final long serialVersionUID = -2830300962429024380L;
	private Long questionId;
	private String text;
	private int difficulty;
	private int chapter;
	private Long examCount;
	private Long answerCount;
	private LocalDate date;

	@Override
	public String toString() {
		// The Long counts and the date are objects, so they print as null when the constructor was
		// given null.
		return "PreguntaEnExamenDto(id=" + getQuestionId() + ", cuestion=" + getText() + ", dificultad="
				+ getDifficulty() + ", capitulo=" + getChapter() + ", numExamenes=" + getExamCount()
				+ ", numRespuestas=" + getAnswerCount() + ", fecha=" + getDate() + ")";
	}
}
