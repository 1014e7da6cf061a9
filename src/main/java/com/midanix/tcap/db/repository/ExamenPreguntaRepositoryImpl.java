/*
 * Reads and writes an exam's questions in one language. Reading returns a map from exam question
 * id to a DTO filled from the stored localized question, its image and its answers. Writing builds
 * localized questions and answers from the base-language translations found through
 * PreguntaIdiomaRepository, copies their images, and persists them. It then rereads everything
 * through the reading method.
 */
package com.midanix.tcap.db.repository;

import app.exam.AnswerTranslation;
import app.exam.Exam;
import app.exam.ExamAnswer;
import app.exam.ExamLanguageAnswer;
import app.exam.ExamQuestion;
import app.exam.LocalizedExamQuestion;
import app.exam.PreguntaIdioma;
import app.model.ExamAnswerLanguageImage;
import app.model.ExamQuestionLanguageImage;
import app.alumnos.importacion.QuestionDto;
import app.exam2.ExamUtils;

import com.midanix.base.exception.InfrastructureException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ExamenPreguntaRepositoryImpl implements ExamenPreguntaRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PreguntaIdiomaRepository preguntaIdiomaRepository;

    @Override
    public Map<Long,QuestionDto> findPreguntasByIdioma(final Exam examen, final String idioma) {
        // Rejects any exam whose state ExamUtils.isStateOpen does not accept, before running any
        // query.
        if (!ExamUtils.isStateOpen(examen.getState())) {
            throw new InfrastructureException("El examen no es de tipo TEST");
        }

        // A Hashtable refuses null keys and values, so every question must have an exam question
        // id.
        final Map<Long,QuestionDto> mapPregunta = new Hashtable<>();
        // DISTINCT is needed because fetching the answers repeats each question once per answer
        // row.
        for (LocalizedExamQuestion preguntaIdioma : entityManager.createQuery(
                  "SELECT DISTINCT p\n"
                + "           FROM PreguntaEnExamenIdioma p\n"
                + "LEFT JOIN FETCH p.imagen i\n"
                + "LEFT JOIN FETCH p.respuestas r\n"
                + "LEFT JOIN FETCH r.imagen m\n"
                + "          WHERE p.examen.id = :idExamen\n"
                + "            AND p.idioma = :idioma\n", LocalizedExamQuestion.class)
                .setParameter("idExamen", examen.getExamId())
                .setParameter("idioma", idioma)
                .getResultList()) {
            mapPregunta.put(preguntaIdioma.getExamQuestion().getId(),
                    new QuestionDto().populateFromQuestionInfo(preguntaIdioma));
        }
        return mapPregunta;
    }

    @Transactional
    @Override
    public Map<Long, QuestionDto> guardarPreguntasIdioma(
            final Exam examen,
            final Map<Long, QuestionDto> preguntas,
            final String idioma) {
        PreguntaIdioma preguntaIdioma = null;
        ExamQuestion pregunta = null;
        LocalizedExamQuestion pregunta2 = null;
        ExamAnswer respuesta = null;
        ExamLanguageAnswer respuesta2 = null;

        Set<ExamLanguageAnswer> respuestas2 = new HashSet<>();
        for (final QuestionDto p : preguntas.values()) {
            if (pregunta2 != null) {
                pregunta2.setAnswers(respuestas2);
            }
            // buscar en las preguntas base en el idioma
            preguntaIdioma = preguntaIdiomaRepository.findByPreguntaAndIdioma(p.getIdPregunta(), idioma).orElse(null);
            // A question with no translation in this language is skipped, and no localized row is
            // created for it.
            if (preguntaIdioma == null) {
                continue;
            }
            // p.getId() is the exam question id used for the link, while p.getIdPregunta()
            // identified the base question used for the translation.
            pregunta = entityManager.find(ExamQuestion.class, p.getId());
            pregunta2 = LocalizedExamQuestion.builder()
                    .setExam(examen)
                    .setExamQuestion(pregunta)
                    .setText(preguntaIdioma.getCuestion())
                    .setLatex(pregunta.isLatex())
                    .setLanguage(idioma)
                    .build();
            // copiar la imagen si la hay
            if (preguntaIdioma.getImagen() != null) {
                // The image is built from the translation's image data and copied, so the
                // localized question gets an image of its own.
                pregunta2.linkImage(new ExamQuestionLanguageImage(preguntaIdioma.getImagen().getImagen()));
                pregunta2.getImage().guardarCopia();
            }
            if (p.getRespuestas() != null) {
                respuestas2 = new HashSet<>();
                // Answers are paired by position. The n-th key of p.getRespuestas() gets the n-th
                // of the sorted translated answers, so both must list answers in the same order. A
                // DTO with more answers than the translation makes get(pos) throw
                // IndexOutOfBoundsException.
                final List<AnswerTranslation> respuestas3 = new ArrayList<>(preguntaIdioma.getSortedRespuestas());
                int pos = 0;
                for (final Long idRespuesta : p.getRespuestas().keySet()) {
                    // respuesta base en el idioma, tomada por posición
                    final AnswerTranslation respuestaIdioma = respuestas3.get(pos);
                    respuesta = entityManager.find(ExamAnswer.class, idRespuesta);
                    respuesta2 = ExamLanguageAnswer.builder()
                            .setExamQuestionLanguage(pregunta2)
                            .setExamAnswer(respuesta)
                            .setCorrect(respuestaIdioma.isCorrect())
                            .setLatex(respuestaIdioma.isLatex())
                            .setText(respuestaIdioma.getText())
                            .build();
                    // The answer text also serves as the sort key.
                    respuesta2.setSortKey(respuestaIdioma.getText());
                    // copiar la imagen si la hay
                    if (respuestaIdioma.getImage() != null) {
                        respuesta2.attachTranslation(new ExamAnswerLanguageImage(respuestaIdioma.getImage().getImagen()));
                    }
                    respuestas2.add(respuesta2);
                    pos++;
                }
                pregunta2.setAnswers(respuestas2);
            }
            // Each localized question is persisted with the answer set attached just above.
            entityManager.persist(pregunta2);
        }
        // Rereading gives the same map shape as findPreguntasByIdioma, built from the stored rows,
        // and applies the same exam-state check.
        return findPreguntasByIdioma(examen, idioma);
    }
}
