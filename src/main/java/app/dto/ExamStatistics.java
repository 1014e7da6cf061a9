/*
 * Serializable exam statistics in one of two shapes: an exam id with correct, blank and wrong
 * counts, or a bare array of values, with the other shape's fields left null.
 */
package app.dto;

import java.io.Serializable;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Estadisticas de un examen
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class ExamStatistics implements Serializable {

	private static final long serialVersionUID = 3478191729047987034L;

	private final Long id; // Id del examen
	private final Integer correct;
	private final Integer blank;
	private final Integer wrong;
	private final Integer values[];

	public ExamStatistics(Long id2, int aciertos, int blancos, int fallos) {
		id = id2;
		correct = aciertos;
		blank = blancos;
		wrong = fallos;
		values = null;
	}

	public ExamStatistics(Integer... valores) {
		id = null;
		correct = null;
		blank = null;
		wrong = null;
		values = valores;
	}

	/**
	 * Example: 7 correct, 2 wrong and 1 blank give 10. On a values-only instance the null counts
	 * unbox and throw NullPointerException.
	 */
	public int total() {
		return correct + wrong + blank;
	}

	public Integer valueAt(Integer i) {
		// An index past the end gives null instead of throwing, e.g. for values {3, 5}, index 1
		// gives 5 and index 2 gives null.
		return i >= values.length ? null : values[i];
	}

	@Override
	public String toString() {
		return "ExamenEstadisticasDto(id=" + getId() + ", aciertos=" + getCorrect() + ", blancos=" + getBlank()
				+ ", fallos=" + getWrong() + ", valores=" + Arrays.deepToString(getValues()) + ")";
	}
}
