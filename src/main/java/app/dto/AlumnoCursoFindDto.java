/*
 * Immutable search-result row linking a student to a centre, subject and course; Lombok @Data
 * generates accessors, equality and the constructor over all final fields.
 */
package app.dto;

import java.io.Serializable;

import app.exam2.ExamUtils;
import lombok.Data;

@Data
public final class AlumnoCursoFindDto implements Serializable {

	private static final long serialVersionUID = -3686269191352675415L;

	private final String dni;
	private final Integer identificador;
	private final String nombre;
	private final String apellidos;

	private final String codigoCentro;
	private final String codigoAsignatura;
	private final Long idCurso;
	private final String codigoCurso;

	/**
	 * Formatting of apellidos and nombre is delegated to ExamUtils.
	 */
	public String displayName() {
		return ExamUtils.replaceNamePlaceholders(apellidos, nombre);
	}
}
