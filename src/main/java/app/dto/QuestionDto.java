/*
 * Immutable, serializable view of one question joined with its topic, course, subject and center
 * ids, codes and names, plus its answer count. Lombok @Value supplies final fields, getters named
 * after the fields, and an all-args constructor whose parameters follow the field order below. The
 * hand-written getters expose the same values under a second set of names, so both naming schemes
 * read the same state.
 */
package app.dto;

import java.io.Serial;
import java.io.Serializable;

import app.enums.TipoPregunta;
import lombok.Value;

/**
 * Question DTO.
 */
@Value
public class QuestionDto implements Serializable {
	
	@Serial
	private static final long serialVersionUID = 3065761500012486784L;
	private Long questionId;
	private String text;
	private String language;
	private String notes;
	private int difficulty;
	private TipoPregunta type;
	private Long topicId;
	private int topicChapter;
	private String topicTitle;
	private Long courseId;
	private String courseCode;
	private Long subjectId;
	private String subjectCode;
	private String subjectName;
	private Long centerId;
	private String centerCode;
	private String centerName;
	/**
	 * This is a boxed Long, so it can be null, while difficulty and topicChapter are primitive
	 * ints and cannot be.
	 */
	private Long answerCount;

	/**
	 * Returns the same value as the generated getQuestionId.
	 */
	public Long getId() {
		return questionId;
	}

	/**
	 * Returns courseCode, which is the same value given by getCourseCode and getCursoNombre.
	 */
	public String getCodigo() {
		return courseCode;
	}

	public String getTexto() {
		return text;
	}

	public TipoPregunta getTipo() {
		return type;
	}

	public int getDificultad() {
		return difficulty;
	}

	public Long getNumRespuestas() {
		return answerCount;
	}

	public Long getTemaId() {
		return topicId;
	}

	public String getTemaTitulo() {
		return topicTitle;
	}

	public Long getCursoId() {
		return courseId;
	}

	public String getCursoNombre() {
		return courseCode;
	}

	public Long getAsignaturaId() {
		return subjectId;
	}

	public String getAsignaturaCodigo() {
		return subjectCode;
	}

	public String getAsignaturaNombre() {
		return subjectName;
	}

	public Long getCentroId() {
		return centerId;
	}

	public String getCentroCodigo() {
		return centerCode;
	}

	public String getCentroNombre() {
		return centerName;
	}

	@Override
	public String toString() {
		// Overrides the Lombok toString with labels that differ from the field names, for example
		// text appears as cuestion and answerCount appears as respuestas.
		return "PreguntaDto(id=" + getQuestionId() + ", cuestion=" + getText() + ", idioma=" + getLanguage()
				+ ", observaciones=" + getNotes() + ", dificultad=" + getDifficulty() + ", tipo=" + getType()
				+ ", idTema=" + getTopicId() + ", capituloTema=" + getTopicChapter() + ", tituloTema="
				+ getTopicTitle() + ", idCurso=" + getCourseId() + ", codigoCurso=" + getCourseCode()
				+ ", idAsignatura=" + getSubjectId() + ", codigoAsignatura=" + getSubjectCode()
				+ ", nombreAsignatura=" + getSubjectName() + ", idCentro=" + getCenterId() + ", codigoCentro="
				+ getCenterCode() + ", nombreCentro=" + getCenterName() + ", respuestas=" + getAnswerCount() + ")";
	}
}
