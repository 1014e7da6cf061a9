/*
 * Serializable exam session; the class-level @Setter skips final fields, so state is the only
 * mutable field. The all-args constructor fills every field, and the three shorter ones leave
 * state, courseId and courseCode null. Generated equality and hash cover every field, state
 * included.
 */
package app.dto;

import com.midanix.base.tool.MiscBase;

import app.enums.EstadoExamen;
import app.exam2.ExamUtils;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class ExamSession implements Identifiable, Serializable {

	private static final long serialVersionUID = 8727183830895254604L;

	private final Long id;
	private final String description;
	private final LocalDate date;
	private EstadoExamen state;

	private final Long courseId;
	private final String courseCode;

	/**
	 * Sesion con id y fecha, sin descripcion.
	 */
	public ExamSession(Long aId, LocalDate aFecha) {
		id = aId;
		date = aFecha;
		description = null;
		state = null;
		courseId = null;
		courseCode = null;
	}

	/**
	 * Sesion sin id, con fecha y descripcion.
	 */
	public ExamSession(LocalDate aFecha, String aDescripcion) {
		id = null;
		date = aFecha;
		description = aDescripcion;
		state = null;
		courseId = null;
		courseCode = null;
	}

	public ExamSession(Long aId, LocalDate aFecha, String aDescripcion) {
		id = aId;
		date = aFecha;
		description = aDescripcion;
		state = null;
		courseId = null;
		courseCode = null;
	}

	@Override
	public String toString() {
		// Yields the description followed by the formatted date in parentheses; a session built
		// from only an id and a date has a null description, which concatenation prints as null.
		return description + " (" + MiscBase.formatDate(ExamUtils.toDate(date)) + ")";
	}

}
