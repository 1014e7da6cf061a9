/*
 * Serializable course record whose identifying fields are fixed once built, while selected stays
 * mutable. Lombok's all-args constructor sets selected explicitly, the four-argument one leaves
 * centerCode null and preselects, and the five-argument one starts unselected.
 */
package app.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@AllArgsConstructor
public class CourseDto implements Serializable {

	private static final long serialVersionUID = -7380016026354665815L;

	Long id;
	String code;
	String subjectCode;
	String subjectName;
	String centerCode;
	
	@NonFinal
	@Setter
	boolean selected;
	
	// Sin centro; queda seleccionado
	public CourseDto(Long idInstance, String codeInstance, String subjectCodeInstance, String subjectNameInstance) {
		id = idInstance;
		code = codeInstance;
		subjectCode = subjectCodeInstance;
		subjectName = subjectNameInstance;
		centerCode = null;
		selected = true;		
	}

	public CourseDto(Long idInstance, String codeInstance, String subjectCodeInstance, String subjectNameInstance, String centerCodeInstance) {
		id = idInstance;
		code = codeInstance;
		subjectCode = subjectCodeInstance;
		subjectName = subjectNameInstance;
		centerCode = centerCodeInstance;
		selected = false;		
	}

	@Override
	public String toString() {
		return "CursoDto(id=" + getId() + ", codigo=" + getCode() + ", codigoAsignatura=" + getSubjectCode()
				+ ", nombreAsignatura=" + getSubjectName() + ", codigoCentro=" + getCenterCode() + ", seleccion="
				+ isSelected() + ")";
	}
	
}
