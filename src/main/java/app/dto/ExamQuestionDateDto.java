package app.dto;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;

import lombok.Value;

/**
 * Date, description, course and subject of an exam in which a question appears.
 */
@Value
public class ExamQuestionDateDto implements Serializable {
	
	@Serial
	private static final long serialVersionUID = -2830300962429024380L;
	private LocalDate date;
	private String description;
	private String courseCode;
	private String subjectCode;

	/**
	 * This hand-written toString replaces the one Lombok would generate, so a new field shows up
	 * here only if added by hand.
	 */
	@Override
	public String toString() {
		return "PreguntaEnExamenFechaDto(fecha=" + getDate() + ", descripcion=" + getDescription()
				+ ", codigoCurso=" + getCourseCode() + ", codigoAsignatura=" + getSubjectCode() + ")";
	}
}
