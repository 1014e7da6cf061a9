/*
 * Immutable, serializable pair of a description and an array of integer values.
 */
package app.dto;

import java.io.Serializable;
import java.util.Arrays;

import lombok.Value;

@Value
public class InterpretationDto implements Serializable {

	private static final long serialVersionUID = -4760415784738317338L;

	String description;
	Integer[] values;

	/**
	 * An index at or past the end returns null, e.g. index 3 on three values; negative indexes
	 * still throw.
	 */
	public Integer valueAt(Integer i) {
		if (i >= values.length) {
			return null;
		}
		return values[i];
	}

	@Override
	public String toString() {
		return "InterpretarDto(descripcion=" + getDescription() + ", valores=" + Arrays.deepToString(getValues()) + ")";
	}
}
