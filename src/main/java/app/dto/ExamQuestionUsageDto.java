/*
 * Immutable, serializable record of one question's use in one exam, with its center, subject,
 * course and topic codes and the exam and question ids; the exam date is stored as a LocalDate but
 * exposed as a java.util.Date.
 */
package app.dto;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Date;

import app.exam2.ExamUtils;
import lombok.Value;

/**
 * Pregunta utilizada en un examen.
 */
@Value
public class ExamQuestionUsageDto implements Serializable {

	private static final long serialVersionUID = 2918135867704458027L;

	String centerCode;

	String subjectCode;

	String courseCode;

	String topicTitle;

	LocalDate examDate;

	String examDescription;

	String question;

	Long examId;

	Long questionId;

	/**
	 * Replaces the generated getter, so callers and toString get the java.util.Date that
	 * ExamUtils.toDate builds from the stored LocalDate.
	 */
	public Date getExamDate() {
		return ExamUtils.toDate(examDate);
	}

	@Override
	public String toString() {
		// Labels here differ from the field names.
		return "PreguntasUtilizadasExamenesDto(codigoCentro=" + getCenterCode() + ", codigoAsignatura="
				+ getSubjectCode() + ", codigoCurso=" + getCourseCode() + ", tituloTema=" + getTopicTitle()
				+ ", fechaExamen=" + getExamDate() + ", descripcionExamen=" + getExamDescription()
				+ ", cuestionPregunta=" + getQuestion() + ", idExamen=" + getExamId() + ", idPregunta="
				+ getQuestionId() + ")";
	}

}
