/*
 * Immutable summary of one student's enrolment in a course, where sortName builds the sorting key
 * from surnames and name, so "Ruiz" and "Ana" give "Ruiz, Ana".
 */
package app.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Resumen de la matrícula de un alumno en un curso.
 */
@Data
public final class MatriculaResumenDto implements Serializable {

	private static final long serialVersionUID = -2215937105318804713L;

	private final Long alumnoId;
	private final Long cursoId;
	private final String dni;
	private final Integer identificador;
	private final String nombre;
	private final String apellidos;
	private final String correo;
	private final String observaciones;

	public String sortName() {
		// A null part is printed as the text "null", so a missing name still yields a key.
		return apellidos + ", " + nombre;
	}
}
