/*
 * Immutable, serializable pairing of a question id with its topic's chapter, title and order.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

/**
 * Datos del tema de una pregunta.
 */
@Value
public class QuestionTopicDto implements Serializable {

	private static final long serialVersionUID = 7332663779501366488L;

	Long questionId;

	int chapter;

	String topicTitle;

	/**
	 * Unlike chapter, order is boxed, so it can be null.
	 */
	Integer order;

	@Override
	public String toString() {
		return "PreguntaTemaDto(idPregunta=" + getQuestionId() + ", capituloTema=" + getChapter()
				+ ", tituloTema=" + getTopicTitle() + ", orden=" + getOrder() + ")";
	}

}
