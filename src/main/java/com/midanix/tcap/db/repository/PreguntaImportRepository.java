/*
 * Declares how translations of a topic's questions are imported in one language, overriding the
 * read-only default with a writable transaction.
 */
package com.midanix.tcap.db.repository;

import app.alumnos.importacion.ExamQuestion;
import app.enums.TipoPregunta;
import app.exam.Pregunta;
import app.exam.Topic;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface PreguntaImportRepository {
    @Transactional
    Pregunta importarPreguntas(List<ExamQuestion> lista, TipoPregunta tipo, Topic tema, String idioma);
}
