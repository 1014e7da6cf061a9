/*
 * Imports translated questions. Each imported item is matched by position to an existing question
 * of the topic that has no translation yet in the target language. For every match, it checks that
 * the answer counts agree, builds a PreguntaIdioma with its images and answers, and persists it.
 * It returns the first question translated.
 */
package com.midanix.tcap.db.repository;

import app.alumnos.importacion.ExamQuestion;
import app.dto.IdDto;
import app.enums.TipoPregunta;
import app.exam.AnswerTranslation;
import app.exam.Pregunta;
import app.exam.PreguntaIdioma;
import app.exam.Topic;
import app.model.QuestionLanguageImage;
import app.model.ResponseImageLocale;

import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class PreguntaImportRepositoryImpl implements PreguntaImportRepository {
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PreguntaRepository preguntaRepository;

    @Override
    @Transactional
    public Pregunta importarPreguntas(final List<ExamQuestion> lista, final TipoPregunta tipo, final Topic tema, final String idioma) {
        // The RIGHT JOIN with WITH d.idioma combined with d.id IS NULL keeps only the questions of
        // the topic that have no translation in this language. The result is ordered by type
        // descending and then by id, and the list is matched to that order.
        final List<IdDto> ids = entityManager.createQuery("""
            SELECT new app.dto.IdDto (p.id)
              FROM PreguntaIdioma d
        RIGHT JOIN d.pregunta p WITH d.idioma = :idioma
        INNER JOIN p.temas t
             WHERE t.tema.id = :idTema
               AND d.id IS NULL
          ORDER BY p.tipo DESC, p.id
        """, IdDto.class).setParameter("idioma", idioma).setParameter("idTema", tema.getId()).getResultList();

        Pregunta pregunta = null;
        int indice = 0;

        // The import fails when every question of the topic is already translated, or when more
        // items arrive than there are untranslated questions. Fewer items are accepted, and the
        // remaining questions stay untranslated.
        if (ids.size() == 0) {
            throw new ProcessException(Misc.getBundle("PreguntaIdiomaRepository.error.noPreguntas"));
        } else if (lista.size() > ids.size()) {
            throw new ProcessException(Misc.getBundle("PreguntaIdiomaRepository.error.totalPreguntas"));
        } else {
            for (ExamQuestion e : lista) {
                final Pregunta pre = preguntaRepository.findWithDetailsById(ids.get(indice).getId()).orElse(null);
                // Every item must carry exactly as many answers as its matched question. The
                // message gives the 1-based position, so a mismatch on the third item reports "3".
                if (pre.getRespuestas().size() != e.getAnswers().size()) {
                    throw new ProcessException(Misc.getBundle("PreguntaIdiomaRepository.error.totalRespuestas", String.valueOf(indice + 1)));
                }

                entityManager.persist(crearPreguntaIdioma(e, tipo, idioma, pre));
                // Keeps the first question handled and returns it after the loop.
                if (pregunta == null) {
                    pregunta = pre;
                }

                indice++;
            }
        }

        return pregunta;
    }

    /**
     * Builds the translation from the imported text, image and answers. It persists nothing
     * itself; the caller persists the result.
     */
    private PreguntaIdioma crearPreguntaIdioma(final ExamQuestion importer, final TipoPregunta tipo, final String idioma, final Pregunta pre) {
        final HTMLEditorPane pane = new HTMLEditorPane();
        PreguntaIdioma preguntaIdioma = PreguntaIdioma.builder().setPregunta(pre)
                .setCuestion(importer.getQuestionText()).setIdioma(idioma).build();

        if (importer.getImageBytes() != null) {
            preguntaIdioma.attachImagen(new QuestionLanguageImage(importer.getImageBytes()));
            // Saves a copy of the image as soon as it is attached.
            preguntaIdioma.getImagen().guardarCopia();
        }

        if (tipo == TipoPregunta.TEST) {
            // Only TEST questions carry answers. Each answer is keyed by its order, and its array
            // holds a marker at index 0 and the text at index 1.
            if ((importer.getAnswers() != null) && (importer.getAnswers().size() > 0)) {
                for (Integer order : importer.getAnswers().keySet()) {
                    AnswerTranslation respuesta = new AnswerTranslation();
                    respuesta.setQuestionTranslation(preguntaIdioma);
                    respuesta.setOrder(order);
                    respuesta.setText(pane.convertText(importer.getAnswers().get(order)[1]));
                    // An answer is correct only when its marker is exactly "A+".
                    respuesta.setCorrect("A+".equals(importer.getAnswers().get(order)[0]));

                    if (importer.getAnswerImages().get(order) != null) {
                        respuesta.attachImage(new ResponseImageLocale(importer.getAnswerImages().get(order), importer.getAnswerImages().get(order)));
                        respuesta.getImage().guardarCopia();

                        // An answer that has an image but blank text gets the placeholder
                        // "#onlyImage".
                        if (respuesta.getText().trim().length() == 0) {
                            respuesta.setText("#onlyImage");
                        }
                    }

                    preguntaIdioma.addRespuesta(respuesta);
                }
            }
        } else if (tipo != TipoPregunta.DESARROLLO) {
            throw new NotImplementedException("tipo", tipo);
        }

        return preguntaIdioma;
    }
}
