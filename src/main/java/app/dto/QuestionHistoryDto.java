/*
 * Immutable, serializable entry in a question's history, built either from all fields or from one
 * query result row.
 */
package app.dto;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;

import javax.persistence.Tuple;

import app.enums.TipoPregunta;
import app.exam2.ExamUtils;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Entrada del historial de una pregunta.
 */
@Value
@AllArgsConstructor
public class QuestionHistoryDto implements Serializable {

	private static final long serialVersionUID = 3065761500012486784L;

	Long id;

	TipoPregunta type;

	String question;

	String user;

	String date;

	String time;

	int order;

	Long topicId;

	String topicTitle;

	String courseCode;

	String subjectCode;

	String centerCode;

	/**
	 * Reads each field from the Tuple by its column alias, so the query must return exactly these
	 * aliases with these Java types, or a ClassCastException is thrown.
	 */
	public QuestionHistoryDto(final Tuple tuple) {
		// The id column must come back as a BigInteger; a null value throws NullPointerException
		// on longValue.
		id = ((BigInteger) tuple.get("id")).longValue();
		type = TipoPregunta.fromString((String) tuple.get("tipo"));
		question = (String) tuple.get("cuestion");
		user = (String) tuple.get("usuario");
		// The single "fecha" timestamp feeds both date and time, formatted separately by
		// ExamUtils.
		date = ExamUtils.formatDateTime((Timestamp) tuple.get("fecha"));
		time = ExamUtils.formatTime((Timestamp) tuple.get("fecha"));
		// Casting Object to int needs an Integer value; a null order throws NullPointerException
		// on unboxing.
		order = (int) tuple.get("orden");
		// Topic id follows the same BigInteger rule as the question id.
		topicId = ((BigInteger) tuple.get("idTema")).longValue();
		topicTitle = (String) tuple.get("tituloTema");
		courseCode = (String) tuple.get("codigoCurso");
		subjectCode = (String) tuple.get("codigoAsignatura");
		centerCode = (String) tuple.get("codigoCentro");
	}

	@Override
	public String toString() {
		return "PreguntaHistorialDto(id=" + getId() + ", tipo=" + getType() + ", cuestion=" + getQuestion()
				+ ", usuario=" + getUser() + ", fecha=" + getDate() + ", hora=" + getTime() + ", orden="
				+ getOrder() + ", idTema=" + getTopicId() + ", tituloTema=" + getTopicTitle() + ", codigoCurso="
				+ getCourseCode() + ", codigoAsignatura=" + getSubjectCode() + ", codigoCentro=" + getCenterCode()
				+ ")";
	}

}
