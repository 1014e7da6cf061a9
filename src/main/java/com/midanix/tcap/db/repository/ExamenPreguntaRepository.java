package com.midanix.tcap.db.repository;

import app.exam.Exam;
import app.alumnos.importacion.QuestionDto;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * Custom fragment that Spring Data binds to ExamenPreguntaRepositoryImpl by the Impl suffix. Maps
 * are keyed by exam question id.
 */
@Transactional(readOnly = true)
public interface ExamenPreguntaRepository {

    /**
     *
     * @param examen entidad involucrada
     * @param idioma
     * @return Map con el id de la pregunta del examen como clave
     */
    Map<Long,QuestionDto> findPreguntasByIdioma(final Exam examen, final String idioma);

    /**
     *
     * @param examen este examen
     * @param preguntas las preguntas (con respuestas) en este examen
     * @param idioma
     * @return el mapa de preguntas en el idioma, como en findPreguntasByIdioma
     */
    @Transactional
    Map<Long,QuestionDto> guardarPreguntasIdioma(
            final Exam examen,
            final Map<Long,QuestionDto> preguntas,
            final String idioma);

}
