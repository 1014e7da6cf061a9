/*
 * Declares the operations behind exam sheet templates and printed documents. It covers finding a
 * template by its id, by course, exam and question type, or by exam id, and filtering questions by
 * centre, subject, course, topic, type, difficulty, text, tag and language. It also lists models,
 * builds a question from imported data, generates a document in a chosen export format and lists
 * corrections by exam or course.
 */
package com.midanix.tcap.db.repository;

import app.alumnos.importacion.ExamQuestion;
import app.alumnos.importacion.QuestionConverter;
import app.dto.IdDto;
import app.dto.QuestionAudit;
import app.dto.QuestionData;
import app.dto.QuestionDto;
import app.enums.TipoPregunta;
import app.exam.Pregunta;
import app.exam.Topic;
import app.exam2.ExamUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Every method runs in a read-only transaction unless it overrides this setting itself.
 */
@Transactional(readOnly = true)
public interface ExamenPdfRepository {
    Optional<IdDto> findPlantillaById(Long idPlantilla);

    Optional<IdDto> findPlantillaByCursoAndTipo(Long idCurso, Long idExamen, TipoPregunta tipo);

    Optional<IdDto> findPlantillaModelo(Long idCurso, Long idExamen, TipoPregunta tipo);

    Optional<IdDto> findPlantillaByExamenId(final Long idExamen);

    List<QuestionDto> findPreguntasFiltradas(Long idCentro, Long idAsignatura, Long idCurso, Long idTema, TipoPregunta tipo,
                                             String dificultad, Integer desde, Integer hasta, String texto, String etiqueta,
                                             String idioma);

    List<app.alumnos.importacion.QuestionDto> listModelos(final Pregunta pregunta);

    List<app.alumnos.importacion.QuestionDto> listModelosFromMap(Map<Long, app.alumnos.importacion.QuestionDto> mapa);

    Pregunta crearPreguntaDesdeImport(ExamQuestion importer, TipoPregunta tipo, Topic topic, int idioma,
                                      String imagePath, boolean guardarCopia);

    void generarDocumento(String form, List<QuestionData> dat, QuestionConverter converter, TipoPregunta tipo,
                          ExamUtils.ExportFormat format, String imagePath);

    List<QuestionAudit> listCorreccionesByExamen(Long idExamen);

    List<QuestionAudit> listCorreccionesByCurso(Long idCurso);

    /**
     * Replaces the interface-wide read-only setting, so that deleting a question runs in a
     * writable transaction.
     */
    @Transactional
    void eliminarPregunta(Pregunta pregunta);
}
