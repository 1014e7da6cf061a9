/*
 * Immutable, serializable value of six strings: center, subject and course codes, exam
 * description, and initial and final codes. Lombok generates the getters, equals and the all-args
 * constructor.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class BarcodeDto implements Serializable {

	private static final long serialVersionUID = -7798510376622732894L;

	String centerCode;
	String subjectCode;
	String courseCode;
	String examDescription;
	String initialCode;
	String finalCode;

	@Override
	public String toString() {
		// Each field appears under a Spanish label through its getter, and a null field prints as
		// null.
		return "CodigoBarrasDto(codigoCentro=" + getCenterCode() + ", codigoAsignatura=" + getSubjectCode()
				+ ", codigoCurso=" + getCourseCode() + ", descripcionExamen=" + getExamDescription()
				+ ", codigoInicial=" + getInitialCode() + ", codigoFinal=" + getFinalCode() + ")";
	}

}
