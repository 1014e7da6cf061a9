/*
 * Counts, lists and loads the per-language versions of questions, filtering through each
 * question's topic links. Unlike the other repositories, it declares no interface-level
 * transaction.
 */
package com.midanix.tcap.db.repository;

import app.dto.QuestionData;
import app.exam.PreguntaIdioma;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PreguntaIdiomaRepository
		extends PreguntaImportRepository, JpaRepository<PreguntaIdioma, Long> {

	/**
	 * Counts the rows of the translation-to-topic-link join that match the topic and language.
	 */
	@Query(value = "    SELECT COUNT(d)\n"
			+ "      FROM PreguntaIdioma d\n"
			+ "INNER JOIN d.pregunta p\n"
			+ "INNER JOIN p.temas t\n"
			+ "     WHERE t.tema.id = :idTema\n"
			+ "       AND d.idioma = :idioma\n")
	int countByTopicAndIdioma(final Long idTema, final String idioma);

	/**
	 * There is no DISTINCT, so a question linked to two of the given topics yields two rows. Rows
	 * are ordered by type descending, then by translation id.
	 */
	@Query(value = "    SELECT new app.dto.QuestionData (\n"
			+ "      d.id, d.cuestion, p.observaciones, p.dificultad, p.tipo)\n"
			+ "      FROM PreguntaIdioma d\n"
			+ "INNER JOIN d.pregunta p\n"
			+ "INNER JOIN p.temas t\n"
			+ "     WHERE t.tema.id IN :idTemas\n"
			+ "       AND d.idioma = :idioma\n"
			+ "  ORDER BY p.tipo DESC, d.id\n")
	List<QuestionData> findQuestionDataByTopics(final Set<Long> idTemas, final String idioma);

	/**
	 * The left fetch join still returns a translation that has no answers.
	 */
	@Query(value = "         SELECT i\n"
			+ "           FROM PreguntaIdioma i\n"
			+ "LEFT JOIN FETCH i.respuestas r\n"
			+ "          WHERE i.pregunta.id = :idPregunta\n"
			+ "            AND i.idioma = :idioma\n")
	Optional<PreguntaIdioma> findByPreguntaAndIdioma(final Long idPregunta, final String idioma);

	/**
	 * Flushes at once, so database constraint errors surface at this call rather than at commit.
	 */
	@Transactional
	default PreguntaIdioma savePreguntaIdioma(final PreguntaIdioma preguntaIdioma) {
		return saveAndFlush(preguntaIdioma);
	}

}
