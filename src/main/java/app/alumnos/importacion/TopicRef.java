package app.alumnos.importacion;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Tema de una pregunta elegida en la búsqueda: identificadores del tema y de la pregunta y código de la pregunta.
 */
@Getter
@AllArgsConstructor
public class TopicRef {

	private final Long temaId;

	private final Long preguntaId;

	private final String codigo;
}
