/*
 * Reads, builds and exports exam questions through JPA, for PDF layout, file export and revision
 * history. The four single-id lookups step through a topic's questions in one fixed order: type
 * descending, then id ascending. A filtered search returns one summary row per question and topic.
 * The rendering path loads questions with their images and answers and flattens them into numbered
 * question rows, each followed by lettered answer rows. Export runs one flat query, folds its
 * result rows into one string array per question, then hands them to a converter chosen by format.
 * Page settings such as double column and bold come from the ExamConfig singleton.
 */
package com.midanix.tcap.db.repository;

import app.alumnos.importacion.ExamQuestion;
import app.alumnos.importacion.QuestionConverter;
import app.alumnos.importacion.QuestionDto;
import app.dto.IdDto;
import app.dto.QuestionAudit;
import app.dto.QuestionData;
import app.dto.QuestionExportDto;
import app.enums.TipoPregunta;
import app.exam.Answer2;
import app.exam.AnswerMetamodel;
import app.exam.AnswerTranslationMetamodel;
import app.exam.CenterMetamodel;
import app.exam.CourseGroup_;
import app.exam.CourseMetamodel;
import app.exam.Criterion;
import app.exam.PreguntaIdioma;
import app.exam.PreguntaIdiomaMeta;
import app.exam.PreguntaTema;
import app.exam.PreguntaTemaMeta;
import app.exam.Pregunta;
import app.exam.QuestionMetamodel;
import app.exam.RevisionInfo;
import app.exam.SubjectMetamodel;
import app.exam.Tag;
import app.exam.TagMetamodel;
import app.exam.Topic;
import app.exam.TopicMeta;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.model.AnswerImage;
import app.model.QuestionImage;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.springframework.transaction.annotation.Transactional;

public class ExamenPdfRepositoryImpl implements ExamenPdfRepository {

    /**
     * Container-injected persistence context that every query, lookup and persist in this class
     * runs against.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Gives the first question of the topic in the navigation order (type descending, id
     * ascending), or empty when the topic has no questions.
     */
    @Override
    public Optional<IdDto> findPlantillaById(final Long idTema) {
        return entityManager.createQuery("""
                    SELECT new app.dto.IdDto (p.id)
                      FROM Pregunta p
                INNER JOIN p.temas t
                     WHERE t.tema.id = :idTema
                  ORDER BY p.tipo DESC, p.id
                """, IdDto.class)
                .setParameter("idTema", idTema)
                .getResultStream()
                .findFirst();
    }

    /**
     * Gives the question just before idPregunta in the navigation order. It keeps only questions
     * that come earlier (higher type, or same type with a smaller id), reverses the sort and takes
     * the first one. Empty when idPregunta is already first.
     */
    @Override
    public Optional<IdDto> findPlantillaByCursoAndTipo(final Long idTema, final Long idPregunta, final TipoPregunta tipo) {
        return entityManager.createQuery("""
                    SELECT new app.dto.IdDto (p.id)
                      FROM Pregunta p
                INNER JOIN p.temas t
                     WHERE t.tema.id = :idTema
                       AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id < :idPregunta))
                  ORDER BY p.tipo, p.id DESC
                """, IdDto.class)
                .setParameter("idTema", idTema)
                .setParameter("idPregunta", idPregunta)
                .setParameter("tipo", tipo)
                .getResultStream()
                .findFirst();
    }

    /**
     * Gives the question just after idPregunta in the navigation order: lower type, or same type
     * with a larger id, sorted the normal way. Empty when idPregunta is last.
     */
    @Override
    public Optional<IdDto> findPlantillaModelo(final Long idTema, final Long idPregunta, final TipoPregunta tipo) {
        return entityManager.createQuery("""
                    SELECT new app.dto.IdDto (p.id)
                      FROM Pregunta p
                INNER JOIN p.temas t
                     WHERE t.tema.id = :idTema
                       AND (p.tipo < :tipo OR (p.tipo = :tipo AND p.id > :idPregunta))
                  ORDER BY p.tipo DESC, p.id
                """, IdDto.class)
                .setParameter("idTema", idTema)
                .setParameter("idPregunta", idPregunta)
                .setParameter("tipo", tipo)
                .getResultStream()
                .findFirst();
    }

    /**
     * Gives the last question of the topic in the navigation order, because the sort is reversed
     * (type ascending, id descending) before the first row is taken.
     */
    @Override
    public Optional<IdDto> findPlantillaByExamenId(final Long idTema) {
        return entityManager.createQuery("""
                    SELECT new app.dto.IdDto (p.id)
                      FROM Pregunta p
                INNER JOIN p.temas t
                     WHERE t.tema.id = :idTema
                  ORDER BY p.tipo, p.id DESC
                """, IdDto.class)
                .setParameter("idTema", idTema)
                .getResultStream()
                .findFirst();
    }

    /**
     * Builds a Criteria query whose joins depend on idioma. With no language it starts at Pregunta
     * and its answers. With a language it starts at PreguntaIdioma, reaches the base question
     * through a join and uses the translated answers. Every null or blank filter argument is
     * skipped. Each text filter is an OR of LIKE clauses, and all filters are then ANDed together.
     */
    @Override
    public List<app.dto.QuestionDto> findPreguntasFiltradas(final Long idCentro, final Long idAsignatura, final Long idCurso, final Long idTema, final TipoPregunta tipo, final String idioma, final Integer dificultadDesde, final Integer dificultadHasta, final String palabras, final String observaciones, final String etiquetas) {
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<app.dto.QuestionDto> query = cb.createQuery(app.dto.QuestionDto.class);
        Root<Pregunta> preguntaRoot = null;
        Root<PreguntaIdioma> idiomaRoot = null;
        Join<PreguntaIdioma, Pregunta> translationJoin = null;
        Join<Pregunta, Answer2> pregAnswerJoin = null;
        Join transAnswerJoin = null;
        final Join<Pregunta, PreguntaTema> pregIdiomaJoin;
        final Join<Pregunta, Tag> tagJoin;
        // Without a language the query starts at the question itself, otherwise at its translation
        if (idioma == null) {
            preguntaRoot = query.from(Pregunta.class);
            pregIdiomaJoin = preguntaRoot.join(QuestionMetamodel.criteria, JoinType.INNER);
            tagJoin = preguntaRoot.join(QuestionMetamodel.topics, JoinType.LEFT);
            pregAnswerJoin = preguntaRoot.join(QuestionMetamodel.answers, JoinType.LEFT);
        } else {
            idiomaRoot = query.from(PreguntaIdioma.class);
            translationJoin = idiomaRoot.join(PreguntaIdiomaMeta.pregunta, JoinType.INNER);
            pregIdiomaJoin = translationJoin.join(QuestionMetamodel.criteria, JoinType.INNER);
            tagJoin = translationJoin.join(QuestionMetamodel.topics, JoinType.LEFT);
            transAnswerJoin = idiomaRoot.join(PreguntaIdiomaMeta.respuestas, JoinType.LEFT);
        }
        // The topic, course, subject and center are inner joins, so a question with no topic link
        // is never returned.
        final Join<PreguntaTema, Topic> temaJoin = pregIdiomaJoin.join(PreguntaTemaMeta.tema, JoinType.INNER);
        final Join courseJoin = temaJoin.join(TopicMeta.course, JoinType.INNER);
        final Join subjectJoin = courseJoin.join(CourseMetamodel.term, JoinType.INNER);
        final Join centroJoin = subjectJoin.join(SubjectMetamodel.center, JoinType.INNER);
        // The constructor arguments must match an app.dto.QuestionDto constructor in number, order
        // and type. The last argument counts distinct answers (base or translated), which is why
        // the query is grouped below.
        query.select(cb.construct(app.dto.QuestionDto.class, idioma == null ? preguntaRoot.get(QuestionMetamodel.recordId) : translationJoin.get(QuestionMetamodel.recordId), idioma == null ? preguntaRoot.get(QuestionMetamodel.text) : idiomaRoot.get(PreguntaIdiomaMeta.cuestion), idioma == null ? preguntaRoot.get(QuestionMetamodel.imagePath) : idiomaRoot.get(PreguntaIdiomaMeta.idioma), idioma == null ? preguntaRoot.get(QuestionMetamodel.language) : translationJoin.get(QuestionMetamodel.language), idioma == null ? preguntaRoot.get(QuestionMetamodel.sequence) : translationJoin.get(QuestionMetamodel.sequence), idioma == null ? preguntaRoot.get(QuestionMetamodel.questionType) : translationJoin.get(QuestionMetamodel.questionType), temaJoin.get(TopicMeta.id), temaJoin.get(TopicMeta.chapter), temaJoin.get(TopicMeta.title), courseJoin.get(CourseMetamodel.courseId), courseJoin.get(CourseMetamodel.code), subjectJoin.get(SubjectMetamodel.id), subjectJoin.get(SubjectMetamodel.code), subjectJoin.get(SubjectMetamodel.name), centroJoin.get(CenterMetamodel.id), centroJoin.get(CenterMetamodel.code), centroJoin.get(CenterMetamodel.name), cb.countDistinct((idioma == null) ? pregAnswerJoin.get(AnswerMetamodel.id) : transAnswerJoin.get(AnswerTranslationMetamodel.answerId))));
        query.distinct(true);
        final List<Predicate> predicates = new ArrayList<Predicate>();
        // With no center given, results are limited to the group held by the ExamConfig singleton
        // instead of to a single center.
        if (idCentro == null) {
            predicates.add(cb.equal(courseJoin.join(CourseMetamodel.subject, JoinType.INNER).get(CourseGroup_.id), ExamConfig.getInstance().getGroup().getId()));
        } else {
            predicates.add(cb.equal(centroJoin.get(CenterMetamodel.id), idCentro));
        }
        if (idAsignatura != null) {
            predicates.add(cb.equal(subjectJoin.get(SubjectMetamodel.id), idAsignatura));
        }
        if (idCurso != null) {
            predicates.add(cb.equal(courseJoin.get(CourseMetamodel.courseId), idCurso));
        }
        if (idTema != null) {
            predicates.add(cb.equal(temaJoin.get(TopicMeta.id), idTema));
        }
        if (tipo != null) {
            predicates.add(cb.equal((idioma == null) ? preguntaRoot.get(QuestionMetamodel.questionType) : translationJoin.get(QuestionMetamodel.questionType), tipo));
        }
        if (idioma != null) {
            predicates.add(cb.equal(idiomaRoot.get(PreguntaIdiomaMeta.idioma), idioma));
        }
        if (dificultadDesde != null) {
            predicates.add(cb.greaterThanOrEqualTo((idioma == null) ? preguntaRoot.get(QuestionMetamodel.sequence) : translationJoin.get(QuestionMetamodel.sequence), dificultadDesde));
        }
        if (dificultadHasta != null) {
            predicates.add(cb.lessThanOrEqualTo((idioma == null) ? preguntaRoot.get(QuestionMetamodel.sequence) : translationJoin.get(QuestionMetamodel.sequence), dificultadHasta));
        }
        // The disjunction starts as an always-false predicate, and each tag is ORed onto it. The
        // lowered tag name is used as the LIKE pattern without added wildcards, so it matches
        // whole tag names.
        if (etiquetas != null && !etiquetas.isBlank()) {
            Predicate predicate = cb.disjunction();
            for (final Tag t : Tag.parseTags(etiquetas)) {
                predicate = cb.or(predicate, cb.like(cb.lower(tagJoin.get(TagMetamodel.name)), t.getName().toLowerCase()));
            }
            predicates.add(predicate);
        }
        // Splits on single spaces, skips empty pieces and wraps each word in % wildcards. A
        // question matches when any word appears in its statement or in any of its answer texts.
        // For example, "cell membrane" becomes two OR'd pairs of LIKE clauses.
        if (palabras != null && !palabras.isBlank()) {
            Predicate predicate = cb.disjunction();
            for (final String word : palabras.split(" ")) {
                if (word.trim().length() > 0) {
                    if (idioma == null) {
                        predicate = cb.or(predicate, cb.like(cb.lower(preguntaRoot.get(QuestionMetamodel.text)), "%" + word.trim().toLowerCase() + "%"), cb.like(cb.lower(pregAnswerJoin.get(AnswerMetamodel.text)), "%" + word.trim().toLowerCase() + "%"));
                    } else {
                        predicate = cb.or(predicate, cb.like(cb.lower(idiomaRoot.get(PreguntaIdiomaMeta.cuestion)), "%" + word.trim().toLowerCase() + "%"), cb.like(cb.lower(transAnswerJoin.get(AnswerTranslationMetamodel.text)), "%" + word.trim().toLowerCase() + "%"));
                    }
                }
            }
            predicates.add(predicate);
        }
        // Same word splitting as the keyword filter, but matched only against the field the
        // metamodel calls language.
        if (observaciones != null && !observaciones.isBlank()) {
            Predicate predicate = cb.disjunction();
            for (final String word : observaciones.split(" ")) {
                if (word.trim().length() > 0) {
                    predicate = cb.or(predicate, cb.like(cb.lower((idioma == null) ? preguntaRoot.get(QuestionMetamodel.language) : translationJoin.get(QuestionMetamodel.language)), "%" + word.trim().toLowerCase() + "%"));
                }
            }
            predicates.add(predicate);
        }
        query.where((Predicate[]) predicates.stream().toArray(Predicate[]::new));
        final List<Order> orders = new ArrayList<Order>();
        orders.add(cb.asc(centroJoin.get(CenterMetamodel.code)));
        orders.add(cb.asc(subjectJoin.get(SubjectMetamodel.code)));
        orders.add(cb.asc(courseJoin.get(CourseMetamodel.code)));
        orders.add(cb.asc(temaJoin.get(TopicMeta.chapter)));
        orders.add(cb.asc(pregIdiomaJoin.get(PreguntaTemaMeta.orden)));
        orders.add(cb.desc((idioma == null) ? preguntaRoot.get(QuestionMetamodel.questionType) : translationJoin.get(QuestionMetamodel.questionType)));
        orders.add(cb.asc((idioma == null) ? preguntaRoot.get(QuestionMetamodel.recordId) : translationJoin.get(QuestionMetamodel.recordId)));
        query.orderBy(orders);
        // Grouping by question id and topic gives one row per question per topic it belongs to,
        // and makes countDistinct count that question's answers.
        query.groupBy(new Expression[]{(idioma == null) ? preguntaRoot.get(QuestionMetamodel.recordId) : translationJoin.get(QuestionMetamodel.recordId), pregIdiomaJoin.get(PreguntaTemaMeta.tema)});
        return entityManager.createQuery(query).getResultList();
    }

    /**
     * Renders a single question into its question row plus its answer rows.
     */
    @Override
    public List<QuestionDto> listModelos(final Pregunta pre) {
        return this.buildDtos(Arrays.asList(pre));
    }

    /**
     * Loads every requested question with its image, answers and answer images in one fetch query.
     * It sorts the questions using the order carried in the map values, then renders them. Ids
     * that match no question are left out.
     */
    @Override
    public List<QuestionDto> listModelosFromMap(final Map<Long, QuestionDto> preguntas) {
        final List<Pregunta> pregus = new ArrayList<Pregunta>();
        final Set<Long> preQuery = new HashSet<Long>(preguntas.keySet());
        for (final Pregunta p : entityManager.createQuery(" SELECT DISTINCT p\n" + "           FROM Pregunta p\n" + "LEFT JOIN FETCH p.imagen i\n" + "LEFT JOIN FETCH p.respuestas r\n" + "LEFT JOIN FETCH r.image m\n" + "          WHERE p.id IN :ids\n", Pregunta.class).setParameter("ids", preQuery).getResultList()) {
            // Removing each id after its first use lets the fetch joins' repeated rows add a
            // question only once.
            if (preQuery.contains(p.getId())) {
                preQuery.remove(p.getId());
                // Numbers offset by 100 keep the same digit count for orders 0 to 899, so as
                // strings they compare in numeric order. For example, orders 5 and 12 give "105"
                // and "112", whereas "5" would sort after "12". A null order leaves the question's
                // comparable value untouched.
                if (preguntas.get(p.getId()).getOrden() != null) {
                    p.setComparable(String.valueOf(100L + preguntas.get(p.getId()).getOrden()));
                }
                pregus.add(p);
            }
        }
        Collections.sort(pregus);
        return this.buildDtos(pregus);
    }

    /**
     * Flattens questions into one list. Each question gets a row numbered from 1 across the whole
     * list, followed by one row per answer lettered from 'a', in getRespuestasSorted order.
     * Formula and image widths follow the double-column setting.
     */
    private List<QuestionDto> buildDtos(final List<Pregunta> preguntas) {
        final List<QuestionDto> ret = new ArrayList<QuestionDto>();
        int qNum = 1;
        final boolean dobleColumna = ExamConfig.getInstance().isDobleColumna();
        for (final Pregunta p : preguntas) {
            final QuestionDto pre = new QuestionDto();
            pre.setId(p.getId());
            pre.setNumPregunta(qNum++);
            // Scores is null when the question has no criteria, and appendScore is called with
            // that null.
            final List<BigDecimal> scores = (p.getCriterios() == null || p.getCriterios().isEmpty()) ? null : p.getCriterios().stream().map(Criterion::getScore).collect(Collectors.toList());
            // The "#onlyImage" marker means the statement is only its image, so no text is set.
            if ("#onlyImage".equals(p.getStatement())) {
                pre.setCuestion((String) null);
            } else if (p.isLatex()) {
                try {
                    pre.renderFormula(p.getStatement(), dobleColumna ? ExamUtils.FormulaBand.PREGUNTA_DOBLE : ExamUtils.FormulaBand.PREGUNTA_NORMAL);
                } catch (Exception e) {
                    pre.setCuestion(ExamUtils.appendScore(p.getStatement(), ExamConfig.getInstance().isNegrita(), scores));
                }
            } else {
                pre.setCuestion(ExamUtils.appendScore(p.getStatement(), ExamConfig.getInstance().isNegrita(), scores));
            }
            if (p.getImagen() != null) {
                pre.setImagen(FileMisc.adapt(p.getImagen().getImagenIcon(), ExamConfig.getInstance().getResolution(), (ExamConfig.getInstance().isDobleColumna()) ? ExamUtils.FormulaBand.PREGUNTA_DOBLE.width : ExamUtils.FormulaBand.PREGUNTA_NORMAL.width, true));
            }
            ret.add(pre);
            // The letter restarts at 'a' for each question, so three answers are lettered a, b and
            // c.
            Character letter = 'a';
            for (final Answer2 r : p.getRespuestasSorted()) {
                final QuestionDto resp = new QuestionDto();
                resp.setId(r.getAnswerId());
                resp.setLetra(String.valueOf(letter++));
                if ("#onlyImage".equals(r.getText())) {
                    resp.setCuestion((String) null);
                } else if (r.isLatex()) {
                    resp.renderFormula(r.getText(), dobleColumna ? ExamUtils.FormulaBand.RESPUESTA_DOBLE : ExamUtils.FormulaBand.RESPUESTA_NORMAL);
                } else {
                    resp.setRespuesta(r.getText());
                }
                if (r.getImage() != null) {
                    resp.setImagen(FileMisc.adapt(r.getImage().getImagenIcon(), ExamConfig.getInstance().getResolution(), (ExamConfig.getInstance().isDobleColumna()) ? ExamUtils.FormulaBand.RESPUESTA_DOBLE.width : ExamUtils.FormulaBand.RESPUESTA_NORMAL.width, false));
                }
                ret.add(resp);
            }
        }
        return ret;
    }

    /**
     * Builds a new, unpersisted Pregunta from one imported question. It sets language, type,
     * difficulty, HTML-converted statement, LaTeX flag, image, topic link, answers and tags. Only
     * TEST and DESARROLLO are accepted. Any other type throws, after the question fields have
     * already been filled in.
     */
    @Override
    public Pregunta crearPreguntaDesdeImport(final ExamQuestion importer, final TipoPregunta tipo, final Topic tema, final int orden, final String idioma, final boolean barajarRespuestas) {
        final HTMLEditorPane pane = new HTMLEditorPane();
        // Difficulty is kept within 1..10 on the importer, defaulting to 5
        if (importer.getDifficulty() == null) {
            importer.setDifficulty(5);
        } else if (importer.getDifficulty() > 10) {
            importer.setDifficulty(10);
        } else if (importer.getDifficulty() < 1) {
            importer.setDifficulty(1);
        }
        final Pregunta pre = new Pregunta();
        pre.setLanguage(idioma);
        pre.setType(tipo);
        // Stored difficulty is zero-based. For example, an imported 12 is clamped to 10 and stored
        // as 9, and the export adds 1 back to give "10".
        pre.setDifficulty(importer.getDifficulty() - 1);
        pre.setStatement(pane.convertText(importer.getQuestionText()));
        pre.setLatex(importer.getLatex());
        pre.addTema(tema, orden);
        if (importer.getImageBytes() != null) {
            pre.attachImagen(new QuestionImage(importer.getImageBytes()));
        }
        if (tipo == TipoPregunta.TEST) {
            // Each answer entry holds a marker at index 0 ("A+" means correct) and the text at
            // index 1. Entries are read in key order, and an entry whose raw text was already seen
            // is skipped, so only the first of two identical answers is kept.
            if (importer.getAnswers() != null && importer.getAnswers().size() > 0) {
                final Set<String> repetidos = new HashSet<String>();
                for (final Integer i : importer.getAnswers().keySet()) {
                    if (repetidos.add(importer.getAnswers().get(i)[1])) {
                        final Answer2 r = new Answer2();
                        r.setCorrect("A+".equals(importer.getAnswers().get(i)[0]));
                        r.setLatex(importer.getAnswerLatex().get(i));
                        r.setText(pane.convertText(importer.getAnswers().get(i)[1]));
                        if (importer.getAnswerImages().get(i) != null) {
                            r.attachImage(new AnswerImage(importer.getAnswerImages().get(i), importer.getAnswerImages().get(i)));
                            // An answer with an image but no text after conversion gets the
                            // "#onlyImage" marker, which the rendering path turns into an
                            // image-only answer.
                            if (r.getText().trim().length() == 0) {
                                r.setText("#onlyImage");
                            }
                        }
                        // Without shuffling, an answer's order is its importer key, so skipped
                        // duplicates leave gaps in the numbering.
                        r.setOrder(i);
                        r.setQuestion(pre);
                        pre.addRespuesta(r);
                    }
                }
            }
        } else if (tipo != TipoPregunta.DESARROLLO) {
            throw new NotImplementedException("tipo", tipo);
        }
        // A tag whose name already exists is reused as the managed entity. Otherwise the parsed
        // tag is attached as a new one.
        for (final Tag tag : Tag.parseTags(importer.getTags())) {
            final Tag eTag = entityManager.find(Tag.class, tag.getName());
            pre.addEtiqueta((eTag == null) ? tag : eTag);
        }
        // Shuffling copies the answers, clears them from the question and adds them back in random
        // order, renumbering them from 0.
        if (barajarRespuestas) {
            final List<Answer2> backRsp = new ArrayList<Answer2>(pre.getRespuestas());
            Collections.shuffle(backRsp);
            pre.clearRespuestas();
            int z = 0;
            for (final Answer2 r2 : backRsp) {
                r2.setOrder(z++);
                pre.addRespuesta(r2);
            }
        }
        return pre;
    }

    /**
     * Builds the rows first, then calls the converter writer that matches the format. Any
     * IOException becomes an InfrastructureException. Formats other than TXT, GIFT and CSV throw.
     */
    @Override
    public void generarDocumento(final String idioma, final List<QuestionData> dtos, final QuestionConverter exportador, final TipoPregunta tipo, final ExamUtils.ExportFormat formato, final String imagenes) {
        exportador.setRows(this.buildExportRows(idioma, dtos, exportador.isImageQ(), exportador.isImageA(), imagenes, tipo, formato));
        switch (formato) {
            case TXT:
                try {
                    exportador.exportLines();
                    break;
                } catch (IOException e) {
                    throw new InfrastructureException(e);
                }
            case GIFT:
                try {
                    exportador.writeGift();
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new InfrastructureException(e);
                }
            case CSV:
                try {
                    // The CSV header has 13 columns: question, tags, difficulty and ten answer
                    // columns. It does not include image columns.
                    final String[] head = new String[13];
                    head[0] = "pregunta";
                    head[1] = "etiquetas";
                    head[2] = "dificultad";
                    for (int i = 3; i < 13; ++i) {
                        head[i] = "respuesta";
                    }
                    exportador.setHeaderRow(head);
                    exportador.writeCsv();
                    break;
                } catch (IOException e) {
                    throw new InfrastructureException(e);
                }
            default:
                throw new NotImplementedException();
        }
    }

    /**
     * Produces one string array per question. The layout is: text, space-joined tags, one-based
     * difficulty, an optional question image path, then for TEST questions each answer with an
     * optional image path. For translations, the ids are translation ids, while the LaTeX flag and
     * difficulty come from the base question.
     */
    private List<String[]> buildExportRows(final String idioma, final List<QuestionData> dtos, final boolean imagenPregunta, final boolean imagenRespuesta, final String imagenes, final TipoPregunta tipo, final ExamUtils.ExportFormat formato) {
        final Set<Long> query = new HashSet<Long>();
        final List<String[]> ret = new ArrayList<String[]>();
        final List<String> row = new ArrayList<String>();
        for (final QuestionData ql : dtos) {
            query.add(ql.getId());
        }
        String sql;
        // DESARROLLO selects question columns only. Otherwise the LEFT JOIN on answers returns one
        // result row per answer, ordered by question and then answer order, which the grouping
        // loop below relies on.
        if (tipo == TipoPregunta.DESARROLLO) {
            sql = "     SELECT new app.dto.QuestionExportDto (\n" + "     p.id, p.cuestion, p.latex, p.dificultad, i.imagen, i.original)\n" + "     FROM Pregunta p\n" + "LEFT JOIN p.imagen i\n" + "    WHERE p.id IN :ids\n" + " ORDER BY p.id\n";
        } else if (idioma == null) {
            sql = "     SELECT new app.dto.QuestionExportDto (\n" + "     p.id, p.cuestion, p.latex, p.dificultad, i.imagen, i.original, r.answerId, r.text, r.correct, r.latex,\n" + "     m.imagen, m.original)\n" + "     FROM Pregunta p\n" + "LEFT JOIN p.imagen i\n" + "LEFT JOIN p.respuestas r\n" + "LEFT JOIN r.image m\n" + "    WHERE p.id IN :ids\n" + " ORDER BY p.id, r.order\n";
        } else {
            sql = "     SELECT new app.dto.QuestionExportDto (\n" + "     d.id, d.cuestion, p.latex, p.dificultad, i.imagen, i.original, e.id, e.texto, e.correcta, e.latex,\n" + "     m.imagen, m.original)\n" + "     FROM PreguntaIdioma d\n" + "LEFT JOIN d.imagen i\n" + "LEFT JOIN d.respuestas e\n" + "LEFT JOIN e.imagen m\n" + "LEFT JOIN d.pregunta p\n" + "    WHERE d.id IN :ids\n" + " ORDER BY d.id, e.orden\n";
        }
        // -1 works as a sentinel that no question id equals, so the first result row always starts
        // a new output row.
        Long pR = -1L;
        // One result row per answer; a new output row starts whenever the question changes
        for (final QuestionExportDto r : entityManager.createQuery(sql, QuestionExportDto.class).setParameter("ids", query).getResultList()) {
            if (!pR.equals(r.getQuestionId())) {
                if (row.size() > 0) {
                    ret.add(row.toArray(new String[0]));
                    row.clear();
                }
                row.add(this.wrapLatex(Misc.html2text(r.getText()), r.isLatex()));
                pR = r.getQuestionId();
                // Tags are looked up once per question. A translation takes the tags of its base
                // question, and DESARROLLO always uses the base lookup.
                row.add((idioma == null || tipo == TipoPregunta.DESARROLLO) ? this.findTagNames(pR) : this.findTranslationTagNames(pR));
                row.add(String.valueOf(r.getDifficulty() + 1));
                if (imagenPregunta) {
                    // When no image directory is given, an empty string is still added so later
                    // columns keep their positions.
                    row.add((imagenes == null) ? "" : this.writeImageToTempFile(r.getImage(), imagenes, true).toString());
                }
            }
            if (tipo == TipoPregunta.TEST) {
                // A correct answer is prefixed "=". A wrong answer is prefixed "~" in GIFT and
                // gets no prefix in other formats.
                row.add((r.isAnswerCorrect() ? "=" : ((formato == ExamUtils.ExportFormat.GIFT) ? "~" : "")) + this.wrapLatex(Misc.html2text(r.getAnswerText()), r.isAnswerLatex()));
                if (imagenRespuesta) {
                    row.add((imagenes == null) ? "" : this.writeImageToTempFile(r.getAnswerImage(), imagenes, false).toString());
                }
            }
        }
        // The last question is never followed by an id change, so its row is added after the loop.
        if (row.size() > 0) {
            ret.add(row.toArray(new String[0]));
        }
        return ret;
    }

    /**
     * Joins the question's tag names with single spaces, for example "a" then "a b". Returns ""
     * when the question has no tags.
     */
    private String findTagNames(final Long idPregunta) {
        String etiquetas = "";
        for (final String tag : entityManager.createQuery("    SELECT e.name\n" + "      FROM Pregunta p\n" + "INNER JOIN p.etiquetas e\n" + "     WHERE p.id = :idPregunta\n", String.class).setParameter("idPregunta", idPregunta).getResultList()) {
            etiquetas = ((etiquetas.length() == 0) ? tag : (etiquetas + " " + tag));
        }
        return etiquetas;
    }

    /**
     * Same joining as findTagNames, but reached from a translation id through its base question.
     */
    private String findTranslationTagNames(final Long idTraduccion) {
        String etiquetas = "";
        for (final String tag : entityManager.createQuery("    SELECT e.name\n" + "      FROM PreguntaIdioma d\n" + "INNER JOIN d.pregunta p\n" + "INNER JOIN p.etiquetas e\n" + "     WHERE d.id = :idTraduccion\n", String.class).setParameter("idTraduccion", idTraduccion).getResultList()) {
            etiquetas = ((etiquetas.length() == 0) ? tag : (etiquetas + " " + tag));
        }
        return etiquetas;
    }

    /**
     * Draws the stored image onto an RGB buffer (type 1 has no alpha channel) so it can be written
     * as JPEG. The result goes to a new temp file in ruta and the method returns that file's
     * absolute path. It returns "" for null bytes or a write error.
     */
    private String writeImageToTempFile(final byte[] imagen, final String ruta, final boolean pregunta) {
        if (imagen != null) {
            final Image img = pregunta ? new QuestionImage(imagen).getImagenIcon().getImage() : new AnswerImage(imagen).getImagenIcon().getImage();
            final BufferedImage bImage = new BufferedImage(img.getWidth(null), img.getHeight(null), 1);
            final Graphics2D bGr = bImage.createGraphics();
            bGr.drawImage(img, 0, 0, null);
            bGr.dispose();
            try {
                final File file = File.createTempFile("img", ".jpg", new File(ruta));
                ImageIO.write(bImage, "jpg", file);
                return file.getAbsolutePath();
            } catch (IOException e) {
                return "";
            }
        }
        return "";
    }

    private String wrapLatex(final String pregunta, final Boolean latex) {
        // The delimiter is only prefixed to the text, never appended after it.
        return latex ? (QuestionConverter.MATH_INLINE_DELIM + pregunta) : pregunta;
    }

    /**
     * Replaces the question's topic links and tags with managed entities before persisting. Each
     * topic is reloaded by id and keeps its order. Each tag is reused by name, or rebuilt from the
     * name alone when none exists yet.
     */
    @Override
    @Transactional
    public void eliminarPregunta(final Pregunta pregunta) {
        // The sets are copied before clearing, because addTema and addEtiqueta change the same
        // collections being read.
        final Set<PreguntaTema> pTemas = new HashSet<PreguntaTema>(pregunta.getTemas());
        pregunta.getTemas().clear();
        pTemas.forEach((Consumer<? super PreguntaTema>) (t -> pregunta.addTema(entityManager.find(Topic.class, t.getTema().getId()), t.getOrden())));
        final Set<Tag> backRsp = new HashSet<Tag>(pregunta.getEtiquetas());
        pregunta.getEtiquetas().clear();
        backRsp.forEach((Consumer<? super Tag>) (r -> {
            final Tag eTag = entityManager.find(Tag.class, r.getName());
            pregunta.addEtiqueta((eTag == null) ? Tag.builder().setName(r.getName()).build() : eTag);
        }));
        entityManager.persist(pregunta);
    }

    /**
     * Lists the question's Envers revisions, loading a snapshot of each one and its date. The
     * revision type and changed-property fields are left null.
     */
    @Override
    public List<QuestionAudit> listCorreccionesByCurso(final Long idPregunta) {
        final AuditReader ar = AuditReaderFactory.get(entityManager);
        final List<QuestionAudit> preguntas = new ArrayList<QuestionAudit>();
        for (final Number rev : ar.getRevisions(Pregunta.class, idPregunta)) {
            final Pregunta pre = ar.find(Pregunta.class, idPregunta, rev);
            final RevisionInfo info = new RevisionInfo();
            info.setTimestamp(ar.getRevisionDate(rev));
            info.setId((Long) rev);
            preguntas.add(new QuestionAudit(pre, info, null, null));
        }
        return preguntas;
    }

    @Override
    public List<QuestionAudit> listCorreccionesByExamen(final Long idPregunta) {
        // The true flag makes Envers include deletion revisions. Each result row holds the entity,
        // the revision entity, the RevisionType and the set of changed property names, and they
        // are read in that order below.
        final AuditQuery auPre = AuditReaderFactory.get(entityManager).createQuery().forRevisionsOfEntityWithChanges(Pregunta.class, true);
        auPre.add(AuditEntity.id().eq(idPregunta));
        final List<Object[]> result = auPre.getResultList();
        final List<QuestionAudit> preguntas = new ArrayList<QuestionAudit>();
        for (final Object[] o : result) {
            preguntas.add(new QuestionAudit((Pregunta) o[0], (RevisionInfo) o[1], (RevisionType) o[2], (Set) o[3]));
        }
        return preguntas;
    }
}
