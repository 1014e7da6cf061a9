/*
 * Builds, corrects and reports on exams through the injected EntityManager. To create an exam it
 * picks bank questions, copies them with their answers into the exam and stores one or more
 * models; each model is an ExamResponses that records the order of the questions and of their
 * answers. It can also build an exam from a spreadsheet of correct letters. Answer sheets are
 * written as PDF, read back by the optical reader into ExamResult objects, matched to a model and
 * to a course student, and graded by calificar with the exam's Formula. Saved grades keep each
 * sheet's mark matrix, which contarRespuestas replays in the order of the lowest-coded model to
 * feed the statistics, the HTML reports, the mailed results and the Excel workbook.
 */
package com.midanix.tcap.db.repository;

import app.alumnos.importacion.AnswerOption;
import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.alumnos.importacion.PdfSheetGenerator;
import app.alumnos.importacion.ProcessReport;
import app.alumnos.importacion.QuestionDto;
import app.answersheet.AnswerSheetLayout;
import app.attachment.Attachment;
import app.bean.HeaderTemplateBean;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.ExamStatistics;
import app.dto.InterpretationDto;
import app.dto.StudentDto;
import app.dto.StudentGradeDto;
import app.enums.BlankAnswerRule;
import app.enums.EstadoExamen;
import app.enums.ExamResponses;
import app.enums.ExamSettings;
import app.enums.FileFormat;
import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.exam.Answer2;
import app.exam.Correction;
import app.exam.Course;
import app.exam.Exam;
import app.exam.ExamAnswer;
import app.exam.ExamModel;
import app.exam.ExamQuestion;
import app.exam.Formula;
import app.exam.Grade;
import app.exam.Pregunta;
import app.exam.StudentCourse;
import app.exam.StudentCourseId;
import app.exam.Tag;
import app.exam.Topic;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils.SheetTemplate;
import app.exam2.ExamUtils;
import app.exam3.ExamResult;
import app.exam3.ExamSheetReader;
import app.exam3.ProcessExamConfig;
import app.model.CorrectionImage;
import app.model.ExamAnswerImage;
import app.model.ExamQuestionImage;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessListener;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.TCap;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Motor de generación y corrección de exámenes: selección de preguntas y creación de la prueba con sus modelos, búsqueda
 * de pruebas por estado, hojas de respuestas, corrección de las hojas leídas, notas, estadísticas y borrado.
 * <p>
 * Los métodos que ningún formulario llama avisan de que no están implementados.
 */
public class ProcessRepositoryImpl implements ProcessRepository {

  /** Gestor de persistencia. */
  @PersistenceContext
  private EntityManager entityManager;
  /** Notas (rectificar). */
  @org.springframework.beans.factory.annotation.Autowired
  private NotaRepository notaRepository;

  @Override
  public void saveProcessDetails(List<QuestionDto> processList, List<ExamSettings> excludedUserIds, boolean preserveOrder) {
    throw new NotImplementedException("método", "ProcessRepository.saveProcessDetails");
  }

  /**
   * Picks the questions for a new test from the given candidates and numbers the result from 0 in
   * setOrden. Either the settings rows that apply or, when none apply, the overall limit decides
   * how many are taken. Throws ProcessException with a bundle message when a row or the limit asks
   * for more questions than there are.
   */
  @Override
  public List<QuestionDto> filterProcesses(Long resourceId, TipoPregunta questionType, List<QuestionDto> questions, Set<Topic> topics, List<ExamSettings> excludedUserIds, int limit, Date startDate, boolean preserveOrder) throws ProcessException {
    // De test solo se eligen las preguntas con una única respuesta correcta (TestGenerationDialog rechaza las demás)
    final List<QuestionDto> validas = new ArrayList<>();
    for (QuestionDto pregunta : questions) {
      // For TEST only questions with exactly one correct answer pass. Calling equals on
      // Integer.valueOf(1) means a null count is excluded instead of failing on unboxing. For
      // every other type all candidates pass.
      if (questionType != TipoPregunta.TEST || Integer.valueOf(1).equals(pregunta.getCorrectas())) {
        validas.add(pregunta);
      }
    }
    final List<QuestionDto> elegidas = new ArrayList<>();
    final List<ExamSettings> filas = new ArrayList<>();
    // A row applies when it has no type or the requested type and asks for at least one question.
    // A null list, or rows whose count is zero or less, leave filas empty and send selection to
    // the limit branch.
    if (excludedUserIds != null) {
      for (ExamSettings fila : excludedUserIds) {
        if ((fila.getType() == null || fila.getType() == questionType) && fila.getCount() > 0) {
          filas.add(fila);
        }
      }
    }
    // When any row applies, the rows alone decide how many questions are taken and limit is not
    // consulted.
    if (!filas.isEmpty()) {
      // Cada fila de la configuración pide un número de preguntas de los temas de sus capítulos (mínimo a máximo)
      for (ExamSettings fila : filas) {
        final List<QuestionDto> candidatas = new ArrayList<>();
        for (QuestionDto pregunta : validas) {
          // A question qualifies if any of its chapters falls within the row's inclusive min..max
          // range and no earlier row has taken it. Overlapping ranges therefore never yield a
          // duplicate, and rows earlier in the list get first choice.
          if (!elegidas.contains(pregunta) && pregunta.getCapitulos() != null && pregunta.getCapitulos().stream()
              .anyMatch(capitulo -> capitulo >= fila.getMin() && capitulo <= fila.getMax())) {
            candidatas.add(pregunta);
          }
        }
        // Example: a row that asks for 3 questions from chapters 2 to 4 when only 2 unused
        // candidates remain throws with the arguments 3, 2, 4 and 2.
        if (candidatas.size() < fila.getCount()) {
          throw new ProcessException(Misc.getBundle("ExamenRepository.error.preguntasTemas", fila.getCount(),
              fila.getMin(), fila.getMax(), candidatas.size()));
        }
        // Shuffling before taking the first count items gives a uniform random pick of that many
        // candidates.
        Collections.shuffle(candidatas, ThreadLocalRandom.current());
        elegidas.addAll(candidatas.subList(0, fila.getCount()));
        // Sets the caller's settings objects to remaining 0 as a side effect, so the caller can
        // see that each applied row has been filled.
        fila.setRemaining(0);
      }
    } else {
      // Checking the total up front is what lets the round-robin loop below finish: the
      // per-chapter lists together hold validas.size() questions, which is at least limit.
      if (validas.size() < limit) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.preguntas", limit, validas.size()));
      }
      // Reparto entre los temas: por turnos, una pregunta al azar de cada tema que aún tenga
      final Map<Integer, List<QuestionDto>> porTema = new TreeMap<>();
      for (QuestionDto pregunta : validas) {
        porTema.computeIfAbsent(pregunta.getCapitulo(), capitulo -> new ArrayList<>()).add(pregunta);
      }
      porTema.values().forEach(lista -> Collections.shuffle(lista, ThreadLocalRandom.current()));
      // Takes one question per chapter per round. Example: limit 5 with chapters 1, 2 and 3
      // holding 3, 1 and 2 questions: round one takes one from each chapter (3 in total), and
      // round two takes from chapters 1 and 3 to reach 5.
      while (elegidas.size() < limit) {
        for (List<QuestionDto> lista : porTema.values()) {
          // The size check inside the round stops part-way through a round, so in the last round
          // lower chapters get the remaining places.
          if (!lista.isEmpty() && elegidas.size() < limit) {
            elegidas.add(lista.remove(0));
          }
        }
      }
    }
    // Orden de la prueba: el de los temas o, si se barajan los temas, al azar
    elegidas.sort(Comparator.comparingInt(questions::indexOf));
    // With preserveOrder false the whole selection is shuffled, overriding the sort above.
    if (!preserveOrder) {
      Collections.shuffle(elegidas, ThreadLocalRandom.current());
    }
    // Numbering after the final sort or shuffle keeps getOrden equal to each question's index in
    // the returned list.
    for (int i = 0; i < elegidas.size(); i++) {
      elegidas.get(i).setOrden((long) i);
    }
    return elegidas;
  
}

  /**
   * Loads the course's bank questions of one type as QuestionDto rows carrying chapters, answer
   * counts and how many exams each question has appeared in. With a positive limit the rows are
   * passed to filterProcesses to make the selection.
   */
  @Override
  public List<QuestionDto> findProcesses(Long resourceId, TipoPregunta questionType, Set<Topic> topics, List<ExamSettings> excludedUserIds, int limit, Date startDate, boolean preserveOrder) {
    // Los temas llegan sin identificador (los da CursoQueryRepository.findTemasConPreguntas): se buscan por capítulo
    final Set<Integer> capitulos = new HashSet<>();
    // A null or empty topic set leaves capitulos empty, which turns off the chapter filter below.
    if (topics != null) {
      topics.forEach(tema -> capitulos.add(tema.getChapter()));
    }
    // Preguntas del tipo en los temas del curso, sin las usadas en pruebas desde la fecha indicada
    final TypedQuery<Object[]> consulta = entityManager.createQuery(
          "    SELECT p, t.capitulo, t.titulo, t.id\n"
        + "      FROM PreguntaTema pt\n"
        + "INNER JOIN pt.pregunta p\n"
        + "INNER JOIN pt.tema t\n"
        + "     WHERE t.curso.id = :idCurso\n"
        + "       AND p.tipo = :tipo\n"
        + (startDate == null ? "" : "       AND p.id NOT IN (SELECT pe.question.id FROM PreguntaEnExamen pe\n"
        + "                         WHERE pe.question IS NOT NULL AND pe.exam.date >= :fecha)\n")
        + "  ORDER BY t.capitulo, pt.orden, p.id\n", Object[].class)
        .setParameter("idCurso", resourceId).setParameter("tipo", questionType);
    // The date parameter is bound only when the NOT IN subquery text was added; JPA rejects
    // binding a parameter that the query does not declare.
    if (startDate != null) {
      consulta.setParameter("fecha", ExamUtils.toLocalDate2(startDate));
    }
    // The LinkedHashMap keyed by bank id keeps the query order (chapter, topic order, id). It also
    // folds a question that is linked to several topics into a single DTO.
    final Map<Long, QuestionDto> preguntas = new LinkedHashMap<>();
    for (Object[] fila : consulta.getResultList()) {
      final Pregunta pregunta = (Pregunta) fila[0];
      final Integer capitulo = (Integer) fila[1];
      // The chapter filter is applied here, in Java, rather than in the query.
      if (!capitulos.isEmpty() && !capitulos.contains(capitulo)) {
        continue;
      }
      // Only the first row of a question creates its DTO, so the topic id, chapter and title come
      // from its lowest chapter. Later rows for the same question only add their chapter to
      // getCapitulos.
      QuestionDto dto = preguntas.get(pregunta.getId());
      if (dto == null) {
        // fila[3] is the topic id from the SELECT list, passed as the DTO's first argument.
        dto = new QuestionDto((Long) fila[3], pregunta.getId(), pregunta.getIdioma());
        dto.setCuestion(pregunta.getCuestion());
        dto.setDificultad(pregunta.getDificultad());
        dto.setTipo(pregunta.getTipo());
        dto.setLatex(pregunta.isLatex());
        dto.setBarajarRespuestas(pregunta.isBarajar());
        dto.setObservaciones(pregunta.getObservaciones());
        dto.setEtiquetas(Tag.joinTags(pregunta.getEtiquetas()));
        dto.setCapitulo(capitulo);
        dto.setTema((String) fila[2]);
        dto.setCapitulos(new TreeSet<>());
        dto.setNumRespuestas(pregunta.getRespuestas().size());
        // The number of correct answers is what filterProcesses uses to keep only single-answer
        // TEST questions.
        dto.setCorrectas((int) pregunta.getRespuestas().stream().filter(Answer2::isCorrect).count());
        // The initial order is the question's position of first appearance in the map.
        dto.setOrden((long) preguntas.size());
        preguntas.put(pregunta.getId(), dto);
      }
      dto.getCapitulos().add(capitulo);
    }
    // Número de pruebas en las que ha salido cada pregunta
    if (!preguntas.isEmpty()) {
      for (Object[] fila : entityManager.createQuery("SELECT pe.question.id, COUNT(pe) FROM PreguntaEnExamen pe"
          + " WHERE pe.question.id IN :ids GROUP BY pe.question.id", Object[].class)
          .setParameter("ids", preguntas.keySet()).getResultList()) {
        // Questions that have never appeared in an exam get no row from the grouped query, so
        // their exam count stays at the DTO's default.
        preguntas.get((Long) fila[0]).setExamenes(((Long) fila[1]).intValue());
      }
    }
    final List<QuestionDto> resultado = new ArrayList<>(preguntas.values());
    // A limit of zero or less returns every candidate unchosen; an empty result is returned as is
    // without calling filterProcesses.
    return limit <= 0 || resultado.isEmpty() ? resultado
        : filterProcesses(resourceId, questionType, resultado, topics, excludedUserIds, limit, startDate, preserveOrder);
  
}

  /**
   * Creates the exam and its formula copy through crearPrueba. It then copies each chosen bank
   * question in processList order, with its answers and images, and persists maxValue models (at
   * least 1). Model 1 keeps the chosen order; later models may shuffle questions and answers.
   */
  @Override
  public Exam createProcess(Long resourceId, String autor, Formula formula, Date startDate, List<QuestionDto> processList, List<ExamSettings> excludedUserIds, Integer maxValue, final boolean preserveOrder) {
    // An empty or null selection is rejected before anything is persisted.
    if (processList == null || processList.isEmpty()) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.configuracion"));
    }
    final Exam examen = crearPrueba(resourceId, autor, startDate, formula);

    // Copia de las preguntas del banco, en el orden elegido, con sus respuestas e imágenes
    final Map<Long, Pregunta> banco = new HashMap<>();
    // The fetch joins load images, answers and answer images in one query; DISTINCT removes the
    // duplicate question rows that the answer join produces.
    for (Pregunta pregunta : entityManager.createQuery("SELECT DISTINCT p FROM Pregunta p LEFT JOIN FETCH p.imagen"
        + " LEFT JOIN FETCH p.respuestas r LEFT JOIN FETCH r.image WHERE p.id IN :ids", Pregunta.class)
        .setParameter("ids", processList.stream().map(QuestionDto::getId).collect(Collectors.toSet())).getResultList()) {
      banco.put(pregunta.getId(), pregunta);
    }
    final List<ExamQuestion> enExamen = new ArrayList<>();
    final List<Integer> capitulos = new ArrayList<>();
    for (QuestionDto dto : processList) {
      final Pregunta pregunta = banco.get(dto.getId());
      // A selected id that is not in the bank stops creation with the same configuration error.
      if (pregunta == null) {
        throw new ProcessException(Misc.getBundle("ExamenRepository.error.configuracion"));
      }
      final ExamQuestion copia = ExamQuestion.builder().text(pregunta.getCuestion())
          .observations(pregunta.getObservaciones()).basic(pregunta.isBasica()).latex(pregunta.isLatex())
          .type(pregunta.getTipo()).exam(examen).question(pregunta).build();
      if (pregunta.getImagen() != null) {
        // The exam keeps its own image entity built from the bank image's bytes, rather than a
        // link to the bank image.
        copia.linkImage(new ExamQuestionImage(pregunta.getImagen().getImagen(), pregunta.getImagen().getOriginal()));
      }
      for (Answer2 respuesta : pregunta.getRespuestasSorted()) {
        final ExamAnswer copiaRespuesta = ExamAnswer.builder().preguntaEnExamen(copia).texto(respuesta.getText()).correcta(respuesta.isCorrect())
            .latex(respuesta.isLatex()).sortKey(String.format("%05d", copia.getAnswers().size())).build();
        if (respuesta.getImage() != null) {
          copiaRespuesta.attachImage(new ExamAnswerImage(respuesta.getImage().getImagen(), respuesta.getImage().getOriginal()));
        }
        copia.addAnswer(copiaRespuesta);
      }
      // Las respuestas se guardan en el orden del banco: sus identificadores crecientes dan ese orden
      entityManager.persist(copia);
      examen.getQuestions().add(copia);
      enExamen.add(copia);
      // capitulos runs parallel to enExamen by index. barajarPreguntas depends on questions of the
      // same chapter being next to each other in this list.
      capitulos.add(dto.getCapitulo());
    }

    // Modelos: el 1 en el orden elegido; los demás barajan las preguntas (dentro de cada tema si no se barajan
    // los temas) y las respuestas de las preguntas que lo admiten, según la configuración del tipo de prueba
    final ExamSettings ajustes = excludedUserIds == null ? null : excludedUserIds.stream()
        .filter(fila -> fila.getType() == null || fila.getType() == enExamen.get(0).getType()).findFirst().orElse(null);
    // The settings row is the first one that is untyped or matches the first question's type (that
    // question exists because processList is not empty). With no such row, both question and
    // answer shuffling are on.
    final boolean barajarPreguntas = ajustes == null || ajustes.isShuffleQuestions();
    final boolean barajarRespuestas = ajustes == null || ajustes.isShuffleAnswers();
    // A null maxValue or one below 1 yields a single model.
    final int modelos = maxValue == null || maxValue < 1 ? 1 : maxValue;
    for (int codigo = 1; codigo <= modelos; codigo++) {
      // orden holds indexes into enExamen, starting as the identity order. Model 1 is never
      // shuffled, so it matches the chosen order.
      final List<Integer> orden = IntStream.range(0, enExamen.size()).boxed().collect(Collectors.toList());
      if (codigo > 1 && barajarPreguntas) {
        barajarPreguntas(orden, capitulos, preserveOrder);
      }
      final ExamResponses configuracion = new ExamResponses(enExamen.size());
      for (int i = 0; i < orden.size(); i++) {
        final ExamQuestion pregunta = enExamen.get(orden.get(i));
        // Answer ids start in sortKey order, that is, the bank order.
        final List<Long> respuestas = pregunta.getSortedAnswers().stream().map(ExamAnswer::getAnswerId)
            .collect(Collectors.toList());
        // Answers are shuffled only for models after the first, when the settings allow it and the
        // bank question is marked as shuffleable.
        if (codigo > 1 && barajarRespuestas && pregunta.getQuestion().isBarajar()) {
          Collections.shuffle(respuestas, ThreadLocalRandom.current());
        }
        // Position i of the model holds the question at enExamen index orden.get(i), with that
        // question's answer ids in this model's order.
        configuracion.setAnswer(i, pregunta.getId(), respuestas.toArray(new Long[0]));
      }
      // Model codes run 1..modelos; corrections later match sheets to models by this code.
      final ExamModel modelo = ExamModel.builder().code(codigo).configuration(configuracion).exam(examen).build();
      entityManager.persist(modelo);
      examen.getModels().add(modelo);
    }
    return examen;
  }

  /** Crea la prueba nueva del curso con una copia de los criterios de corrección elegidos. */
  private Exam crearPrueba(final Long idCurso, final String descripcion, final Date fecha, final Formula formula) {
    // The new exam starts in state NUEVO. getReference supplies the course without loading it.
    final Exam examen = Exam.builder().setDescription(descripcion).setDate(ExamUtils.toLocalDate2(fecha))
        .setCourse(entityManager.getReference(Course.class, idCurso)).setState(EstadoExamen.NUEVO).build();
    entityManager.persist(examen);
    // Criterios de corrección: copia de los elegidos, con el identificador de la prueba
    final Formula criterio = formula == null ? new Formula() : Formula.builder().setCriterio(formula.getCriterio())
        .setParametro(formula.getParametro()).setInvalidado(formula.getInvalidado()).setFormula(formula.getFormula())
        .setBasicas(formula.getBasicas()).setMinimoCorrectas(formula.getMinimoCorrectas())
        .setNotaMaxima(formula.getNotaMaxima()).setNotaMaximaSuspenso(formula.getNotaMaximaSuspenso())
        .setNotaMinima(formula.getNotaMinima()).setPenalizacionEnBlanco(formula.getPenalizacionEnBlanco())
        .setPenalizacionFallo(formula.getPenalizacionFallo()).setPesoEnBlanco(formula.getPesoEnBlanco())
        .setPesoFallo(formula.getPesoFallo()).setTotalPreguntas(formula.getTotalPreguntas()).setCorte(formula.getCorte())
        .setPenalizacionPorcentaje(formula.isPenalizacionPorcentaje()).build();
    // With no formula given, the exam gets a default Formula. Otherwise it gets a field-by-field
    // copy, so the exam's criteria are separate from the formula that was passed in.
    examen.attachFormula(criterio);
    entityManager.persist(criterio);
    return examen;
  }

  /** Baraja las posiciones de las preguntas; si se mantiene el orden de los temas, solo dentro de cada tema. */
  private static void barajarPreguntas(final List<Integer> orden, final List<Integer> capitulos, final boolean mantenerTemas) {
    if (!mantenerTemas) {
      Collections.shuffle(orden, ThreadLocalRandom.current());
      return;
    }
    // Splits positions into runs of equal consecutive chapters and shuffles each run through a
    // subList view that writes back into orden. Example: chapters [1,1,2,2,2,3] shuffle [0,2),
    // [2,5) and [5,6). Indexing capitulos by position works because orden starts as the identity,
    // and Objects.equals puts null chapters into one run.
    int inicio = 0;
    for (int i = 1; i <= orden.size(); i++) {
      if (i == orden.size() || !Objects.equals(capitulos.get(i), capitulos.get(inicio))) {
        Collections.shuffle(orden.subList(inicio, i), ThreadLocalRandom.current());
        inicio = i;
      }
    }
  
}

  /**
   * Here examId is used as the course id; no subject or type filter is applied.
   */
  @Override
  public List<ExamSession> findRecordsByCodes(Long examId, EstadoExamen... codes) {
    // Pruebas del curso en los estados indicados
    return buscarPruebas(null, examId, null, codes);
  }

  /**
   * Pruebas de la asignatura y del curso (si se indican), en los estados indicados (todos si no se indica ninguno)
   * que sean del tipo (test o desarrollo, por su estado), por fecha.
   */
  private List<ExamSession> buscarPruebas(final Long idAsignatura, final Long idCurso, final TipoPregunta tipo,
      final EstadoExamen... estados) {
    // A null or empty state list means every EstadoExamen value. With a null or NINGUNO type every
    // state is kept. DESARROLLO keeps the states whose isDesarrollo is true, and any other type
    // keeps those where it is false.
    final List<EstadoExamen> lista = new ArrayList<>();
    for (EstadoExamen estado : estados == null || estados.length == 0 ? EstadoExamen.values() : estados) {
      if (tipo == null || tipo == TipoPregunta.NINGUNO || (tipo == TipoPregunta.DESARROLLO) == estado.isDesarrollo()) {
        lista.add(estado);
      }
    }
    // When the type filter removes every state, an empty list is returned and the query with an
    // empty IN list is never run.
    if (lista.isEmpty()) {
      return new ArrayList<>();
    }
    // A null subject or course parameter switches its condition off through the IS NULL OR
    // pattern. Results are ordered by date, then by exam id.
    return entityManager.createQuery(
          "    SELECT new app.dto.ExamSession (e.examId, e.description, e.date, e.state, k.id, k.codigo)\n"
        + "      FROM Examen e\n"
        + "INNER JOIN e.course k\n"
        + "     WHERE (:idAsignatura IS NULL OR k.asignatura.id = :idAsignatura)\n"
        + "       AND (:idCurso IS NULL OR k.id = :idCurso)\n"
        + "       AND e.state IN :estados\n"
        + "  ORDER BY e.date, e.examId\n", ExamSession.class)
        .setParameter("idAsignatura", idAsignatura).setParameter("idCurso", idCurso).setParameter("estados", lista)
        .getResultList();
  
}

  /**
   * Here examId is the subject id and codigoCurso the course id, with no type filter.
   */
  @Override
  public List<ExamSession> findRecordsByCodesForOwner(Long examId, Long codigoCurso, EstadoExamen... codes) {
    // Pruebas de la asignatura y el curso en los estados indicados
    return buscarPruebas(examId, codigoCurso, null, codes);
  
}

  @Override
  public List<ExamSession> findRecordsByFilter(Long examId, Long codigoCurso, TipoPregunta questionType, EstadoExamen... codes) {
    // Pruebas de la asignatura y el curso del tipo indicado (todas si no se indica) en los estados indicados
    return buscarPruebas(examId, codigoCurso, questionType, codes);
  
}

  /**
   * Builds the rows used to lay out a model. Each question row is followed by its answer rows, and
   * the answer letters restart at 'a' for every question.
   */
  @Override
  public List<QuestionDto> buildProcessList(final Map<Long, QuestionDto> gradesMap, final ExamModel template, boolean excludeDeleted, boolean doSort, boolean includeFinalScore) {
    // Preguntas de la prueba (por su identificador en la prueba) en el orden del modelo y, tras cada una, sus
    // respuestas en el orden del modelo con su letra. excludeDeleted: sin fórmulas ni imágenes adaptadas (texto);
    // doSort: enunciados en negrita; includeFinalScore: anchos de dos columnas.
    final List<QuestionDto> lista = new ArrayList<>();
    // A null model, null configuration or null map yields an empty list.
    if (template == null || template.getConfiguration() == null || gradesMap == null) {
      return lista;
    }
    final ExamResponses configuracion = template.getConfiguration();
    int numero = 1;
    // Questions that are absent from gradesMap are skipped without using up a number, so
    // numPregunta stays consecutive.
    for (int i = 0; i < configuracion.getQuestionIds().length; i++) {
      final QuestionDto pregunta = gradesMap.get(configuracion.getQuestionIds()[i]);
      if (pregunta == null) {
        continue;
      }
      final QuestionDto fila = new QuestionDto();
      fila.setId(pregunta.getId());
      fila.setNumPregunta(numero++);
      // The "#onlyImage" marker means the question has no text to show, only its image.
      if (!"#onlyImage".equals(pregunta.getCuestion())) {
        fila.setCuestion(ExamUtils.appendScore(pregunta.getCuestion(), doSort, null));
        if (!excludeDeleted && pregunta.isLatex()) {
          // When the formula renders, the text is cleared so that only the rendered formula shows.
          // If rendering throws, the text set just above stays in place.
          try {
            fila.renderFormula(pregunta.getCuestion(), includeFinalScore ? ExamUtils.FormulaBand.PREGUNTA_DOBLE
                : ExamUtils.FormulaBand.PREGUNTA_NORMAL);
            fila.setCuestion((String) null);
          } catch (Exception e) {
            // Se deja el texto de la fórmula
          }
        }
      }
      if (pregunta.getImagen() != null) {
        // With excludeDeleted the original image bytes are kept. Otherwise the image is adapted to
        // the configured resolution and to the width of the single or double-column band.
        fila.setImagen(excludeDeleted ? pregunta.getImagen() : FileMisc.adapt(pregunta.getImagen(),
            ExamConfig.getInstance().getResolution().intValue(), includeFinalScore ? ExamUtils.FormulaBand.PREGUNTA_DOBLE.width
                : ExamUtils.FormulaBand.PREGUNTA_NORMAL.width, true));
      }
      lista.add(fila);
      // The letter advances only for answers that are found in the question's map, so skipped
      // answer ids leave no gap in the letters.
      char letra = 'a';
      for (Long idRespuesta : configuracion.getAnswersFor(i)) {
        final AnswerOption opcion = pregunta.getRespuestas() == null ? null : pregunta.getRespuestas().get(idRespuesta);
        if (opcion == null) {
          continue;
        }
        final QuestionDto respuesta = new QuestionDto();
        respuesta.setId(idRespuesta);
        respuesta.setLetra(String.valueOf(letra++));
        if (!"#onlyImage".equals(opcion.getTexto())) {
          respuesta.setRespuesta(opcion.getTexto());
          if (!excludeDeleted && opcion.isLatex()) {
            try {
              respuesta.renderFormula(opcion.getTexto(), includeFinalScore ? ExamUtils.FormulaBand.RESPUESTA_DOBLE
                  : ExamUtils.FormulaBand.RESPUESTA_NORMAL);
              respuesta.setRespuesta(null);
            } catch (Exception e) {
              // Se deja el texto de la fórmula
            }
          }
        }
        if (opcion.getImagen() != null) {
          respuesta.setImagen(excludeDeleted ? opcion.getImagen() : FileMisc.adapt(opcion.getImagen(),
              ExamConfig.getInstance().getResolution().intValue(), includeFinalScore ? ExamUtils.FormulaBand.RESPUESTA_DOBLE.width
                  : ExamUtils.FormulaBand.RESPUESTA_NORMAL.width, false));
        }
        lista.add(respuesta);
      }
    }
    return lista;
  
}

  /**
   * Builds a table with a header row followed by one row per grade, sorted by surname and then by
   * first name. Column 0 holds the grade id, which importRows reads back.
   */
  @Override
  public String[][] exportProcessTable(Exam process) {
    // Fila 0: cabecera; después una fila por nota: identificador, alumno, DNI, modelo, aciertos, fallos, en blanco y nota
    final List<Object[]> notas = process == null ? new ArrayList<>() : entityManager.createQuery(
          "   SELECT n.id, a.apellidos, a.nombre, a.dni, c.model, c.hits, c.misses, c.blanks, n.score\n"
        + "     FROM Nota n\n"
        + "     JOIN n.studentCourse s\n"
        + "     JOIN s.alumno a\n"
        + "LEFT JOIN n.correction c\n"
        + "    WHERE n.exam.examId = :idExamen\n"
        + " ORDER BY a.apellidos, a.nombre\n", Object[].class).setParameter("idExamen", process.getExamId()).getResultList();
    if (notas.isEmpty()) {
      throw new ProcessException(Misc.getBundle("msg.resultados"));
    }
    // The table has one more row than there are grades, to hold the header.
    final String[][] tabla = new String[notas.size() + 1][];
    tabla[0] = new String[] { "", Misc.getBundle("lblAlumno.text"), Misc.getBundle("lblDni.text"), Misc.getBundle("lblModelo.text"),
        Misc.getBundle("aciertos"), Misc.getBundle("fallos"), Misc.getBundle("blancos"), Misc.getBundle("lblNota.text") };
    for (int i = 0; i < notas.size(); i++) {
      final Object[] nota = notas.get(i);
      // stripTrailingZeros shortens the score before formatting, for example 7.50 becomes 7.5. A
      // null score gives an empty cell.
      tabla[i + 1] = new String[] { String.valueOf(nota[0]), ExamUtils.replaceNamePlaceholders((String) nota[1], (String) nota[2]),
          (String) nota[3], Objects.toString(nota[4], ""), Objects.toString(nota[5], ""), Objects.toString(nota[6], ""),
          Objects.toString(nota[7], ""), nota[8] == null ? "" : MiscBase.formatNumber(((BigDecimal) nota[8]).stripTrailingZeros()) };
    }
    return tabla;
  
}

  /**
   * Returns the number of exam questions that have answers and the largest answer count among
   * them, taken from one COUNT per question.
   */
  @Override
  public Integer[] getStatusCodes(Long examId) {
    // [0] preguntas de la prueba, [1] respuestas de la pregunta que más tiene
    final List<Long> respuestas = entityManager.createQuery("SELECT COUNT(r) FROM RespuestaEnExamen r"
        + " WHERE r.preguntaEnExamen.exam.examId = :idExamen GROUP BY r.preguntaEnExamen.id", Long.class)
        .setParameter("idExamen", examId).getResultList();
    // Example: questions with 4, 5 and 4 answers give [3, 5]. With no answer rows the result is
    // [0, 0].
    return new Integer[] { respuestas.size(), respuestas.stream().mapToInt(Long::intValue).max().orElse(0) };
  
}

  @Override
  public Map<Long, QuestionDto> mapProcessesById(Long process, Exam templateProcess, TipoPregunta questionType, boolean doSort) {
    throw new NotImplementedException("método", "ProcessRepository.mapProcessesById");
  }

  /**
   * Builds one row per model question for the GIFT writer.
   */
  @Override
  public List<String[]> buildRows(final Map<Long, QuestionDto> grades, final ExamModel template) {
    // Una fila por pregunta del modelo, en su orden, para el escritor GIFT: enunciado, etiquetas, dificultad (desde 1)
    // y las respuestas en el orden del modelo con "=" la correcta y "~" las demás; las fórmulas con su delimitador.
    final List<String[]> filas = new ArrayList<>();
    if (template == null || template.getConfiguration() == null || grades == null) {
      return filas;
    }
    final ExamResponses configuracion = template.getConfiguration();
    for (int i = 0; i < configuracion.getQuestionIds().length; i++) {
      final QuestionDto pregunta = grades.get(configuracion.getQuestionIds()[i]);
      if (pregunta == null) {
        continue;
      }
      // The bank question is loaded only to supply tags and difficulty. Without a bank id both
      // cells are left empty.
      final Pregunta origen = pregunta.getIdPregunta() == null ? null : entityManager.find(Pregunta.class, pregunta.getIdPregunta());
      final List<String> fila = new ArrayList<>();
      fila.add(textoGift(pregunta.getCuestion(), pregunta.isLatex()));
      fila.add(origen == null ? "" : Tag.joinTags(origen.getEtiquetas()));
      // The stored difficulty is shifted by one, so a stored 0 is written as "1".
      fila.add(origen == null ? "" : String.valueOf(origen.getDificultad() + 1));
      for (Long idRespuesta : configuracion.getAnswersFor(i)) {
        final AnswerOption opcion = pregunta.getRespuestas() == null ? null : pregunta.getRespuestas().get(idRespuesta);
        if (opcion != null) {
          // Answer ids that are absent from the question's map are left out of the row, so rows
          // can differ in length.
          fila.add((opcion.isCorrecta() ? "=" : "~") + textoGift(opcion.getTexto(), opcion.isLatex()));
        }
      }
      filas.add(fila.toArray(new String[0]));
    }
    return filas;
  
}

  /**
   * Turns a null text or the "#onlyImage" marker into an empty string. Otherwise it converts the
   * HTML to trimmed plain text, and adds the exporter's inline math delimiter in front for LaTeX
   * texts.
   */
  private static String textoGift(final String texto, final boolean latex) {
    final String plano = texto == null || "#onlyImage".equals(texto) ? "" : Misc.html2text(texto).trim();
    return latex ? app.alumnos.importacion.Exportador.MATH_INLINE_DELIM + plano : plano;
  }

  /**
   * Returns a new matrix of the same shape and leaves the input untouched.
   */
  @Override
  public Object[][] normalizeRows(final Object[][] rows) {
    // Matriz de prueba (una columna por pregunta): fila 0 válida, fila 1 número de respuestas, fila 2 correctas (0 si
    // la pregunta está anulada) y desde la 3 la respuesta de cada alumno (1 acierto, -1 fallo, 0 o vacío en blanco).
    final Object[][] filas = new Object[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      filas[i] = new Object[rows[i].length];
      for (int j = 0; j < rows[i].length; j++) {
        // Only Boolean.FALSE marks a column invalid; null or any other value counts as valid.
        final boolean valida = !Boolean.FALSE.equals(rows[0][j]);
        if (i == 0) {
          filas[i][j] = valida;
        } else {
          // Example: a column [false, 4, 1, "1"] becomes [false, 4, 0, 1], because the
          // correct-answer count of an invalid question is forced to 0.
          filas[i][j] = i == 2 && !valida ? 0 : numeroCelda(rows[i][j]);
        }
      }
    }
    return filas;
  
}

  /**
   * Turns null, blank or "-" into 0, and parses anything else as an integer after trimming. Text
   * such as "1.5" throws NumberFormatException.
   */
  private static Integer numeroCelda(final Object celda) {
    final String texto = celda == null ? "" : celda.toString().trim();
    return texto.isEmpty() || "-".equals(texto) ? 0 : Integer.valueOf(texto);
  }

  @Override
  public BigDecimal[] sumColumn(final Object[][] rows, final String columnName) {
    // Evalúa la fórmula avanzada (JavaScript) sobre la matriz normalizada con MATRIZ[i][j], ALUMNOS, PREGUNTAS,
    // RESPUESTAS[j], CORRECTAS[j] y NOTAS[i] (empieza en 0); devuelve la nota de cada alumno.
    final int preguntas = rows.length == 0 ? 0 : rows[0].length;
    final int alumnos = Math.max(rows.length - 3, 0);
    final double[][] matriz = new double[alumnos][preguntas];
    final double[] respuestas = new double[preguntas];
    final double[] correctas = new double[preguntas];
    for (int j = 0; j < preguntas; j++) {
      // Every cell must be a Number, which normalizeRows guarantees.
      respuestas[j] = ((Number) rows[1][j]).doubleValue();
      correctas[j] = ((Number) rows[2][j]).doubleValue();
      for (int i = 0; i < alumnos; i++) {
        matriz[i][j] = ((Number) rows[i + 3][j]).doubleValue();
      }
    }
    final double[] notas = new double[alumnos];
    // Each call creates a new Nashorn engine, so bindings from one call cannot leak into the next.
    final javax.script.ScriptEngine motor = new org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory().getScriptEngine();
    motor.put("MATRIZ", matriz);
    motor.put("ALUMNOS", alumnos);
    motor.put("PREGUNTAS", preguntas);
    motor.put("RESPUESTAS", respuestas);
    motor.put("CORRECTAS", correctas);
    // NOTAS is the same Java array that is read after eval, so whatever the script assigns to
    // NOTAS[i] becomes student i's grade.
    motor.put("NOTAS", notas);
    final BigDecimal[] resultado = new BigDecimal[alumnos];
    try {
      // The text passed in as the column name is evaluated as the script.
      motor.eval(columnName);
      for (int i = 0; i < alumnos; i++) {
        // Grades are rounded HALF_UP to 6 decimals. A student the script never assigns keeps 0.
        resultado[i] = BigDecimal.valueOf(notas[i]).setScale(6, java.math.RoundingMode.HALF_UP);
      }
    } catch (javax.script.ScriptException | NumberFormatException e) {
      // Script errors and bad numbers come back as InfrastructureException.
      throw new InfrastructureException(e);
    }
    return resultado;
  
}

  /**
   * Writes a PDF of answer sheets to the path given as author and returns a list holding only that
   * path.
   */
  @Override
  public List<String> listReportValues(IdentificationType dateType, SheetTemplate template, HeaderTemplateBean headerDTO, String reportTitle, FileFormat format, SheetLanguage language, String author, Long version, List<StudentDto> enabledUsers, final List<String[]> headers, Integer origin, Integer width, Integer height, Integer rotationAxis) {
    // Hoja dinámica: preguntas, respuestas, columnas y preguntas por columna del formulario; si no, las de la plantilla
    final boolean dinamica = origin != null && origin > 0 && width != null && width > 0 && height != null && height > 0
        && rotationAxis != null && rotationAxis > 0;
    final int preguntas = dinamica ? origin : template.getQuestions();
    final int respuestas = dinamica ? width : template.getLetters().length();
    final int preguntasColumna = dinamica ? rotationAxis : template.getQuestionsPerColumn();
    // Una hoja por código de barras, por alumno del curso (o los seleccionados) o una hoja en blanco
    final List<String[]> hojas = new ArrayList<>();
    // There is one sheet per header row (its first cell used as the code), otherwise one per
    // selected student of the course version, otherwise a single blank sheet.
    if (headers != null) {
      headers.forEach(codigo -> hojas.add(new String[] { codigo[0], null }));
    } else if (version != null) {
      // When no student list is passed in, the course's students are loaded through the Spring
      // context.
      final List<StudentDto> alumnos = enabledUsers != null ? enabledUsers
          : TCap.springContext.getBean(AlumnoCursoRepository.class).findDtosByCurso(version);
      alumnos.stream().filter(StudentDto::isSelected).forEach(a -> hojas.add(new String[] { a.getDni(), a.getFullName() }));
    } else {
      hojas.add(new String[] { null, null });
    }
    try (PDDocument documento = new PDDocument()) {
      final AnswerSheetLayout hoja = new AnswerSheetLayout(documento, language, buildSheetHeader(headerDTO, reportTitle));
      for (final String[] h : hojas) {
        // A barcode is printed only for barcode identification. Example label with 40 questions
        // and 4 answers: the template text followed by " 40 x ABCD - 2/30". indexOf finds the
        // array by identity, which gives its position.
        hoja.addSheet(dateType == IdentificationType.CODIGO_BARRAS ? h[0] : null, h[1], preguntas, respuestas, preguntasColumna,
            (dinamica ? SheetTemplate.DINAMICA : template) + " " + preguntas + " x " + "ABCDE".substring(0, respuestas) + " - "
            + (hojas.indexOf(h) + 1) + "/" + hojas.size());
      }
      documento.save(author);
    } catch (final IOException e) {
      throw new InfrastructureException(e);
    }
    return List.of(author);
  }

  /** Cabecera de las hojas: la imagen elegida, el banner de los textos y el logo, o la cabecera por defecto. */
  private static File buildSheetHeader(final HeaderTemplateBean cabecera, final String logo) throws IOException {
    // A selected image takes priority over the texts and the logo.
    if (cabecera.isSelected()) {
      return AnswerSheetHeaderDialog.buildHeaderFile(cabecera.getSelectedImage());
    }
    // With no texts and no logo, the bundled default header is copied into a session file and
    // used.
    if (cabecera.getText1() == null && cabecera.getText2() == null && logo == null) {
      final File defecto = FileMisc.createSessionFile("header", "jpg");
      try (InputStream in = AnswerSheetHeaderDialog.class.getResourceAsStream("/img/plantillas/cabecera.jpg")) {
        Files.copy(in, defecto.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      return defecto;
    }
    // Otherwise a banner is drawn from the two texts, each with its own font and alignment, plus
    // the logo read from the given path when there is one.
    return new PdfSheetGenerator(FileMisc.createSessionFile("header", "jpg").getPath(), cabecera.getText1(), cabecera.getText2(),
        ExamUtils.createFont(cabecera.isBold1(), cabecera.isItalic1(), cabecera.getFont1(), cabecera.getSize1()),
        ExamUtils.createFont(cabecera.isBold2(), cabecera.isItalic2(), cabecera.getFont2(), cabecera.getSize2()),
        cabecera.isCentered1(), cabecera.isCentered2(), logo == null ? null : ImageIO.read(new File(logo))).writeBannerImage();
  }

  @Override
  public List<String> listFilteredValues(String courseCode, HeaderTemplateBean headerDTO, String reportTitle, FileFormat format, SheetLanguage language, String author, List<String[]> columnFilter) {
    throw new NotImplementedException("método", "ProcessRepository.listFilteredValues");
  }

  @Override
  public Correction findProcessStep(Exam process, Long version, int stepIndex) {
    throw new NotImplementedException("método", "ProcessRepository.findProcessStep");
  }

  /**
   * Regrades every corrected sheet of the exam and passes the new scores and counts to
   * NotaRepository.
   */
  @Override
  public void runProcess(ProcessListener<String, ?> listener, Exam process) {
    // Rectificar: vuelve a calificar cada hoja corregida de la prueba con sus marcas guardadas, la clave y las
    // preguntas anuladas actuales y la fórmula de la prueba, y guarda las notas y los recuentos
    final Exam examen = entityManager.find(Exam.class, process.getExamId());
    final Map<Long, ExamQuestion> preguntas = new HashMap<>();
    examen.getQuestions().forEach(pregunta -> preguntas.put(pregunta.getId(), pregunta));
    final List<StudentGradeDto> notas = new ArrayList<>();
    // JOIN FETCH on correction leaves out grades that have no correction.
    for (Grade nota : entityManager.createQuery("SELECT n FROM Nota n JOIN FETCH n.correction WHERE n.exam.examId = :idExamen",
        Grade.class).setParameter("idExamen", examen.getExamId()).getResultList()) {
      final Correction correccion = nota.getCorrection();
      // If a correction names a model the exam no longer has, orElseThrow throws
      // NoSuchElementException and no grades are updated.
      final ExamModel modelo = examen.getModels().stream().filter(m -> m.getCode() == correccion.getModel()).findFirst().orElseThrow();
      final ExamResult hoja = new ExamResult();
      for (int i = 0; i < correccion.getResults().length; i++) {
        for (int j = 0; j < correccion.getResults()[i].length; j++) {
          // The stored Boolean marks are rebuilt as 1/0 cells, because calificar reads marks as
          // int values.
          hoja.getExam().getTest().setCell(Boolean.TRUE.equals(correccion.getResults()[i][j]) ? 1 : 0, i, j);
        }
      }
      // The exam's own formula is used here, not one passed in from outside.
      calificar(hoja, modelo.getConfiguration(), preguntas, examen.getFormula());
      notas.add(new StudentGradeDto(null, null, null, null, false, null, nota.getId(), hoja.getGrade(), null,
          correccion.getModel(), hoja.getTotalCorrect(), hoja.getTotalBlank(), hoja.getTotalWrong()));
    }
    notaRepository.updateGrades(notas);
  }

  /**
   * Sets up the optical reader for the sheet template and its geometry, then reads and corrects
   * the sheets in the given folder.
   */
  @Override
  public ProcessReport executeProcess(ProcessListener<String, ?> listener, CourseOption option, Exam process, String reportTitle, IdentificationType dateType, SheetTemplate sheetTemplate, Integer origin, Integer width, Integer height, Integer rotationAxis, Formula statType, boolean withColumn, boolean column, boolean withExam, boolean exam) throws ProcessException {
    // reportTitle: carpeta de las hojas; origin, width, height, rotationAxis: preguntas, respuestas, columnas y preguntas
    // por columna (DINAMICA); withColumn: renombrar; column: borrar las notas anteriores; exam: corregir sin alumno
    final ProcessExamConfig lector = configurarLector(reportTitle, dateType, sheetTemplate, origin, width, height, rotationAxis);
    return leerHojas(listener, lector, option, process, dateType, statType, withColumn, column, exam);
  }

  /** Parámetros del lector óptico para la plantilla de la hoja y los umbrales de la configuración. */
  private static ProcessExamConfig configurarLector(final String carpeta, final IdentificationType tipo,
      final SheetTemplate plantilla, final Integer preguntas, final Integer respuestas, final Integer columnas,
      final Integer preguntasColumna) {
    // Each reader threshold is overridden only when the configuration sets it; otherwise the
    // reader keeps its defaults.
    final ProcessExamConfig lector = new ProcessExamConfig();
    final ExamConfig config = ExamConfig.getInstance();
    lector.setExamDir(carpeta);
    lector.setPs(tipo == IdentificationType.CODIGO_BARRAS);
    if (config.getLowerThresholdCorrect() != null) {
      lector.setAnswerMeans(config.getLowerThresholdCorrect());
    }
    if (config.getLowerThresholdVoid() != null) {
      lector.setBottomFromTop(config.getLowerThresholdVoid());
    }
    if (config.getLowerThresholdId() != null) {
      lector.setBottomFromBottomFromTop(config.getLowerThresholdId());
    }
    if (config.getStrength() != null) {
      lector.setSolidity(config.getStrength().toPlainString());
    }
    if (config.getMinColumnArea() != null) {
      lector.setAreaColMin(config.getMinColumnArea());
    }
    if (config.getPositionY() != null) {
      lector.setYTop(config.getPositionY());
    }
    // The dynamic template takes its whole geometry from the form values.
    if (plantilla == SheetTemplate.DINAMICA) {
      lector.setDyn(true);
      lector.setMaxQuestions(preguntas);
      lector.setNumAnswers(respuestas);
      lector.setAnswerLetters("ABCDE".substring(0, respuestas));
      lector.setMaxCols(columnas);
      lector.setNumAnswersPerCol(preguntasColumna);
    } else if (plantilla != null && plantilla.name().startsWith("HR_")) {
      // HR_<preguntas>x<respuestas>
      final int total = Integer.parseInt(plantilla.name().substring(3, plantilla.name().indexOf('x')));
      // Example with a name such as HR_60x5: total is 60. numAnswersPerCol is total divided by the
      // reader's default column count, rounded up with (total + cols − 1) / cols, so 3 columns
      // give 20.
      lector.setMaxQuestions(total);
      lector.setNumAnswers(plantilla.getLetters().length());
      lector.setAnswerLetters(plantilla.getLetters());
      lector.setNumAnswersPerCol((total + lector.getMaxCols() - 1) / lector.getMaxCols());
    }
    return lector;
  }

  /**
   * Lee con el lector óptico las hojas de la carpeta, corrige las leídas y devuelve el resultado con los avisos del
   * fichero de fallos.
   */
  private ProcessReport leerHojas(final ProcessListener<String, ?> informador, final ProcessExamConfig lector,
      final CourseOption curso, final Exam examen, final IdentificationType tipo, final Formula formula,
      final boolean renombrar, final boolean borrarNotas, final boolean sinAlumno) throws ProcessException {
    // The results CSV, the failure CSV and the files left in the failure folder are deleted first,
    // so that results from an earlier run are not read or counted again.
    final Path fallos = Paths.get(ProcessExamConfig.failDir);
    try {
      Files.deleteIfExists(Paths.get(ProcessExamConfig.resultsCsv));
      Files.deleteIfExists(Paths.get(ProcessExamConfig.failDir + ".csv"));
      if (Files.isDirectory(fallos)) {
        try (Stream<Path> anteriores = Files.list(fallos)) {
          for (Path fichero : (Iterable<Path>) anteriores::iterator) {
            Files.delete(fichero);
          }
        }
      }
    } catch (IOException e) {
      throw new ProcessException(e.getLocalizedMessage());
    }
    informador.notifyChunck(Misc.getBundle("CorregirPrueba.msg.leyendo"));
    // The reader writes the results CSV and the failed sheets, which are read back just below.
    new ExamSheetReader().runCommand(lector);
    final List<ExamResult> hojas = ExamSheetReader.readCsvSheets(ProcessExamConfig.resultsCsv, lector.getExamDir(), false);
    final ProcessReport informe = new ProcessReport(false);
    informe.addCsvWarnings();
    int fallidas = 0;
    if (Files.isDirectory(fallos)) {
      try (Stream<Path> ficheros = Files.list(fallos)) {
        // The number of failed sheets is the number of files in the failure folder after this run.
        fallidas = (int) ficheros.count();
      } catch (IOException e) {
        throw new ProcessException(e.getLocalizedMessage());
      }
    }
    // When asked, all of the exam's grades are removed before correcting. The flush sends the
    // deletes to the database before guardarNota queries for existing grades.
    if (borrarNotas) {
      entityManager.createQuery("SELECT n FROM Nota n WHERE n.exam.examId = :idExamen", Grade.class)
          .setParameter("idExamen", examen.getExamId()).getResultList().forEach(entityManager::remove);
      entityManager.flush();
    }
    informador.notifyChunck(Misc.getBundle("CorregirPrueba.msg.corrigiendo", String.valueOf(hojas.size())));
    corregirHojas(informe, curso, examen, tipo, formula, renombrar, sinAlumno, hojas);
    informe.setProcessDate(new Date());
    // successCount counts every sheet read, including those that corregirHojas left as correctable
    // errors.
    informe.setSuccessCount(hojas.size());
    informe.setErrorCount(fallidas);
    informe.setFileCount(hojas.size() + fallidas);
    return informe;
  }

  /**
   * Passes null geometry, so only a named template, or the reader's defaults, shape the reading.
   */
  @Override
  public ProcessReport executeProcessSimple(ProcessListener<String, ?> listener, CourseOption option, Exam process, String reportTitle, IdentificationType dateType, SheetTemplate sheetTemplate, Formula statType, boolean withColumn, boolean column, boolean withExam, boolean exam) throws ProcessException {
    // Hoja de secundaria: sin geometría propia, con las opciones por defecto del lector
    final ProcessExamConfig lector = configurarLector(reportTitle, dateType, sheetTemplate, null, null, null, null);
    return leerHojas(listener, lector, option, process, dateType, statType, withColumn, column, exam);
  }

  /**
   * The sheets arrive already read, so no file is scanned. The null identification type means
   * students are always matched by the DNI read from the sheet.
   */
  @Override
  public ProcessReport executeWithGroups(CourseOption option, Exam process, Formula formula, boolean withProject, boolean withMerit, List<ExamResult> groupList) throws ProcessException {
    // Corrección de hojas ya leídas (revisadas a mano): withProject = renombrar, withMerit = corregir sin alumno
    final ProcessReport informe = new ProcessReport(false);
    corregirHojas(informe, option, process, null, formula, withProject, withMerit, groupList);
    // The first correctable error is copied into the summary so it shows up there too.
    if (!informe.getErrorEntries().isEmpty()) {
      informe.addSummaryEntry(informe.getErrorEntries().get(0).getFileName(), informe.getErrorEntries().get(0).getMessage());
    }
    informe.setProcessDate(new Date());
    informe.setSuccessCount(groupList.size());
    informe.setErrorCount(0);
    informe.setFileCount(groupList.size());
    return informe;
  }

  /**
   * Corrige cada hoja leída: la asigna al alumno del curso (DNI, identificador o código de barras) y al modelo, la
   * califica con la fórmula de la prueba y guarda la nota y la corrección. Las hojas sin alumno o sin modelo quedan
   * como errores corregibles del informe. La prueba con alguna nota pasa a corregida.
   */
  private void corregirHojas(final ProcessReport informe, final CourseOption curso, final Exam proceso,
      final IdentificationType tipo, final Formula formula, final boolean renombrar, final boolean sinAlumno,
      final List<ExamResult> hojas) {
    // Students are fetched with their student record, because buscarAlumno reads DNI and
    // identifier for every sheet.
    final Exam examen = entityManager.find(Exam.class, proceso.getExamId());
    final List<StudentCourse> alumnos = entityManager.createQuery(
        "SELECT sc FROM AlumnoCurso sc JOIN FETCH sc.alumno WHERE sc.curso.id = :idCurso", StudentCourse.class)
        .setParameter("idCurso", curso.getId()).getResultList();
    final Map<Long, ExamQuestion> preguntas = new HashMap<>();
    examen.getQuestions().forEach(pregunta -> preguntas.put(pregunta.getId(), pregunta));
    boolean corregida = false;
    for (ExamResult hoja : hojas) {
      // The barcode is used when barcode identification is on and a barcode was read; otherwise
      // the DNI read from the sheet is used.
      final String identificacion = tipo == IdentificationType.CODIGO_BARRAS && hoja.getExam().getBarcode() != null
          ? hoja.getExam().getBarcode() : hoja.getExam().getDni().getDni();
      final String fichero = Paths.get(hoja.getFileName()).getFileName().toString();
      ExamModel modelo = null;
      for (ExamModel m : examen.getModels()) {
        // A sheet matches a model by code. A sheet read as type 0 matches only when the exam has
        // exactly one model. The loop does not break, so the last match wins.
        if (m.getCode() == hoja.getExam().getTipo() || hoja.getExam().getTipo() == 0 && examen.getModels().size() == 1) {
          modelo = m;
        }
      }
      if (modelo == null) {
        informe.addEntry(hoja, true, hoja.getFileName(),
            Misc.getBundle("CorregirPrueba.msg.sinModelo", fichero, String.valueOf(hoja.getExam().getTipo())));
        continue;
      }
      // Grading comes before the student lookup so that the missing-student message can show the
      // grade. A formula passed in overrides the exam's formula.
      final Boolean[][] resultados = calificar(hoja, modelo.getConfiguration(), preguntas, formula != null ? formula : examen.getFormula());
      final StudentCourse alumno = buscarAlumno(alumnos, identificacion);
      if (alumno == null) {
        informe.addEntry(hoja, true, hoja.getFileName(), Misc.getBundle("CorregirPrueba.msg.sinAlumno", fichero,
            identificacion, hoja.getGrade().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()));
        continue;
      }
      // The barcode is stored only under barcode identification; otherwise null is written.
      guardarNota(examen, alumno, modelo.getCode(), hoja, resultados, tipo == IdentificationType.CODIGO_BARRAS ? identificacion : null);
      corregida = true;
      if (renombrar) {
        renombrarHoja(Paths.get(hoja.getFileName()), alumno);
      }
    }
    // The exam moves from NUEVO to CORREGIDO only when at least one grade was saved; any other
    // state is left as it is.
    if (corregida && examen.getState() == EstadoExamen.NUEVO) {
      examen.setState(EstadoExamen.CORREGIDO);
    }
  }

  /** Alumno del curso cuyo DNI (sus cifras) o identificador coincide con lo leído en la hoja. */
  private static StudentCourse buscarAlumno(final List<StudentCourse> alumnos, final String leido) {
    // Keeps only the digits and strips leading zeros, except for the last one. Example:
    // "00123456-X" becomes "123456" and "000" becomes "0".
    final String cifras = leido == null ? "" : leido.replaceAll("\\D", "").replaceFirst("^0+(?!$)", "");
    if (cifras.isEmpty()) {
      return null;
    }
    // A DNI match is tried across all students before any identifier match, so a DNI match wins
    // over an identifier.
    for (StudentCourse alumno : alumnos) {
      final String dni = alumno.getStudent().getDni() == null ? "" : alumno.getStudent().getDni();
      if (cifras.equals(dni.replaceAll("\\D", "").replaceFirst("^0+(?!$)", ""))) {
        return alumno;
      }
    }
    for (StudentCourse alumno : alumnos) {
      final Integer identificador = alumno.getStudent().getIdentifier();
      // Null and zero identifiers never match.
      if (identificador != null && identificador != 0 && cifras.equals(String.valueOf(identificador))) {
        return alumno;
      }
    }
    return null;
  }

  /**
   * Califica la hoja con la plantilla del modelo: pregunta acertada si las opciones marcadas son exactamente las
   * correctas, en blanco si no hay marcas y fallada en otro caso; las preguntas invalidadas siguen la regla de la
   * fórmula. Deja los recuentos y la nota en la hoja y devuelve la matriz de marcas (preguntas x opciones).
   */
  private Boolean[][] calificar(final ExamResult hoja, final ExamResponses plantilla,
      final Map<Long, ExamQuestion> preguntas, final Formula formula) {
    // The grade is computed by counts or by the advanced script. Before grading, the sheet's
    // correct, wrong and blank marker rows are filled in by model position.
    final Long[] ids = plantilla.getQuestionIds();
    final int[][] marcas = hoja.getExam().getTest().getTest();
    int opciones = 0;
    // opciones is the widest answer list in the model. It is both the formula's option count and
    // the width of the returned results.
    for (Long id : ids) {
      opciones = Math.max(opciones, plantilla.getAnswersByQuestion().get(id).length);
    }
    int aciertos = 0;
    int fallos = 0;
    int blancos = 0;
    int basicas = 0;
    // Matriz de la fórmula avanzada para esta hoja (véase normalizeRows)
    final Object[][] avanzada = new Object[4][ids.length];
    for (int i = 0; i < ids.length; i++) {
      final ExamQuestion pregunta = preguntas.get(ids[i]);
      final Map<Long, ExamAnswer> respuestas = new HashMap<>();
      pregunta.getAnswers().forEach(respuesta -> respuestas.put(respuesta.getAnswerId(), respuesta));
      boolean marcada = false;
      boolean exacta = true;
      final Long[] orden = plantilla.getAnswersByQuestion().get(ids[i]);
      for (int j = 0; j < orden.length; j++) {
        // Row i is the question's position in the model and column j the option's position; only
        // the value 1 counts as a mark.
        final boolean marca = marcas[i][j] == 1;
        marcada |= marca;
        // Correct means every option's mark matches its correctness. Example: with B correct,
        // marking B alone is correct, marking B and C is wrong, and marking nothing is blank.
        exacta &= marca == respuestas.get(orden[j]).isCorrect();
      }
      // Status codes: 0 correct, 1 wrong, 2 blank.
      int estado = !marcada ? 2 : exacta ? 0 : 1;
      // The advanced-formula column is filled before the invalid rule is applied, so it holds the
      // raw result (1, −1 or 0) and a validity flag for normalizeRows.
      avanzada[0][i] = !pregunta.isInvalid();
      avanzada[1][i] = orden.length;
      avanzada[2][i] = pregunta.getAnswers().stream().filter(ExamAnswer::isCorrect).count();
      avanzada[3][i] = estado == 0 ? 1 : estado == 1 ? -1 : 0;
      // For an invalid question, ELIMINA leaves it out of all counts and marker rows. SUMA_A_TODOS
      // counts it as correct. Any other rule counts it as correct if something was marked and as
      // blank if not.
      if (pregunta.isInvalid()) {
        final BlankAnswerRule regla = formula.getInvalidado();
        if (regla == BlankAnswerRule.ELIMINA) {
          continue;
        }
        estado = regla == BlankAnswerRule.SUMA_A_TODOS || marcada ? 0 : 2;
      }
      final int[][] destino = estado == 0 ? hoja.getCorrectAnswers() : estado == 1 ? hoja.getWrongAnswers() : hoja.getBlankAnswers();
      // The index is checked against the marker row's length before writing, so a shorter marker
      // row is not written past its end.
      if (i < destino[0].length) {
        destino[0][i] = 1;
      }
      if (estado == 0) {
        aciertos++;
      } else if (estado == 1) {
        fallos++;
        // Failed basic questions are counted separately for the formula's basic-question rule.
        basicas += pregunta.isBasic() ? 1 : 0;
      } else {
        blancos++;
      }
    }
    hoja.setTotalCorrect(aciertos);
    hoja.setTotalWrong(fallos);
    hoja.setTotalBlank(blancos);
    // The advanced criterion builds a one-student matrix and takes that student's grade, element
    // 0. Other criteria grade from the counts.
    hoja.setGrade(formula.getCriterio() == app.enums.GradingCriteria.AVANZADO
        ? sumColumn(normalizeRows(avanzada), formula.getFormula())[0]
        : formula.gradeFromCounts(opciones, aciertos, fallos, blancos, basicas));
    return Correction.buildResults(hoja.getExam().getTest(), new Integer[] { ids.length, opciones });
  }

  /** Guarda (o actualiza) la nota del alumno en la prueba con su corrección y la imagen de la hoja. */
  private void guardarNota(final Exam examen, final StudentCourse alumno, final int modelo, final ExamResult hoja,
      final Boolean[][] resultados, final String codigoBarras) {
    // The existing grade for this exam and student is reused, so correcting a student again
    // updates that grade instead of adding a second one.
    Grade nota = entityManager.createQuery(
        "SELECT n FROM Nota n WHERE n.exam.examId = :idExamen AND n.studentCourse = :alumno", Grade.class)
        .setParameter("idExamen", examen.getExamId()).setParameter("alumno", alumno).getResultList().stream()
        .findFirst().orElse(null);
    final boolean nueva = nota == null;
    if (nueva) {
      nota = Grade.builder().exam(examen).studentCourse(alumno).build();
    }
    nota.setScore(hoja.getGrade());
    // The barcode is always overwritten, with null when not using barcodes.
    nota.setBarcode(codigoBarras);
    Correction correccion = nota.getCorrection();
    if (correccion == null) {
      correccion = new Correction();
      nota.attachCorrection(correccion);
    }
    correccion.setResults(resultados);
    correccion.setHits(hoja.getTotalCorrect());
    correccion.setMisses(hoja.getTotalWrong());
    correccion.setBlanks(hoja.getTotalBlank());
    correccion.setModel(modelo);
    // The stored image is replaced only when the new sheet has one; otherwise the earlier image is
    // kept.
    if (hoja.getImage() != null) {
      if (correccion.getImage() == null) {
        correccion.linkImage(new CorrectionImage(hoja.getImage()));
      } else {
        correccion.getImage().setImagen(new CorrectionImage(hoja.getImage()).getImagen());
      }
    }
    // Only a new grade is persisted; an existing one is already managed and is updated when the
    // context flushes.
    if (nueva) {
      entityManager.persist(nota);
    }
  }

  /** Renombra la hoja (y los ficheros con su mismo nombre) con el DNI y el nombre del alumno. */
  private static void renombrarHoja(final Path hoja, final StudentCourse alumno) {
    // A file name without a dot gives an empty base, and the method returns without renaming
    // anything.
    final String nombre = hoja.getFileName().toString();
    final String base = nombre.substring(0, Math.max(nombre.lastIndexOf('.'), 0));
    // The new base is "<dni>_<surnames>_<first name>", with characters that Windows forbids in
    // file names removed.
    final String nuevo = (alumno.getStudent().getDni() + "_" + alumno.getStudent().getSurnames() + "_"
        + alumno.getStudent().getFirstName()).replaceAll("[\\\\/:*?\"<>|]", "");
    if (base.isEmpty() || base.equals(nuevo)) {
      return;
    }
    try (Stream<Path> ficheros = Files.list(hoja.getParent())) {
      for (Path fichero : (Iterable<Path>) ficheros::iterator) {
        final String otro = fichero.getFileName().toString();
        // Every sibling whose name starts with the base followed by a dot is renamed and keeps its
        // suffix, so "scan01.png" and "scan01.png.txt" move together. Existing targets are not
        // overwritten.
        if (otro.startsWith(base + ".")) {
          final Path destino = fichero.resolveSibling(nuevo + otro.substring(base.length()));
          if (!Files.exists(destino)) {
            Files.move(fichero, destino);
          }
        }
      }
    } catch (IOException e) {
      throw new ProcessException(e.getLocalizedMessage());
    }
  }

  @Override
  public void linkRecord(StudentCourseId stepId, Long realVersionId) {
    throw new NotImplementedException("método", "ProcessRepository.linkRecord");
  }

  /**
   * Returns per-question statistics numbered from 1 in the order of the lowest-coded model. The
   * row layout [correct, blank, wrong] maps onto the constructor in that order.
   */
  @Override
  public List<ExamStatistics> findStepsByProcess(Exam process) {
    // Por pregunta (en el orden del modelo 1): alumnos que la acertaron, la dejaron en blanco y la fallaron
    final List<ExamStatistics> estadisticas = new java.util.ArrayList<>();
    for (int[] fila : contarRespuestas(process.getExamId())) {
      estadisticas.add(new ExamStatistics((long) estadisticas.size() + 1, fila[0], fila[1], fila[2]));
    }
    return estadisticas;
  }

  /**
   * Recuentos de las notas de la prueba por pregunta, en el orden del primer modelo: aciertos, blancos, fallos y, a
   * continuación, las veces que se marcó cada opción (en el orden de las opciones del primer modelo).
   */
  private List<int[]> contarRespuestas(final Long idExamen) {
    final Exam examen = entityManager.find(Exam.class, idExamen);
    final List<int[]> recuentos = new java.util.ArrayList<>();
    // The reference model is the one with the lowest code, not necessarily code 1. An exam with no
    // models gives an empty list.
    final ExamModel primero = examen.getModels().stream().min(java.util.Comparator.comparingInt(ExamModel::getCode)).orElse(null);
    if (primero == null) {
      return recuentos;
    }
    final Map<Long, ExamQuestion> preguntas = new HashMap<>();
    examen.getQuestions().forEach(pregunta -> preguntas.put(pregunta.getId(), pregunta));
    final Long[] orden = primero.getConfiguration().getQuestionIds();
    final Map<Long, Integer> posicion = new HashMap<>();
    for (Long id : orden) {
      posicion.put(id, recuentos.size());
      // Each row has 3 count cells plus one cell per option of that question in the reference
      // model.
      recuentos.add(new int[3 + primero.getConfiguration().getAnswersByQuestion().get(id).length]);
    }
    // Only grades with a correction are fetched. Grades whose model is gone or whose marks are
    // null are skipped.
    for (Grade nota : entityManager.createQuery("SELECT n FROM Nota n JOIN FETCH n.correction WHERE n.exam.examId = :idExamen",
        Grade.class).setParameter("idExamen", idExamen).getResultList()) {
      final ExamModel modelo = examen.getModels().stream().filter(m -> m.getCode() == nota.getCorrection().getModel())
          .findFirst().orElse(null);
      final Boolean[][] marcas = nota.getCorrection().getResults();
      if (modelo == null || marcas == null) {
        continue;
      }
      final Long[] ids = modelo.getConfiguration().getQuestionIds();
      // Questions and options are bounded by both the model and the stored marks, so shorter mark
      // matrices are read without overrun.
      for (int i = 0; i < ids.length && i < marcas.length; i++) {
        final int[] fila = recuentos.get(posicion.get(ids[i]));
        final List<Long> opcionesPrimero = java.util.Arrays.asList(primero.getConfiguration().getAnswersByQuestion().get(ids[i]));
        final Long[] opciones = modelo.getConfiguration().getAnswersByQuestion().get(ids[i]);
        boolean marcada = false;
        boolean exacta = true;
        for (int j = 0; j < opciones.length && j < marcas[i].length; j++) {
          final boolean marca = Boolean.TRUE.equals(marcas[i][j]);
          final Long opcion = opciones[j];
          final boolean correcta = preguntas.get(ids[i]).getAnswers().stream()
              .anyMatch(r -> r.getAnswerId().equals(opcion) && r.isCorrect());
          marcada |= marca;
          exacta &= marca == correcta;
          if (marca) {
            // Marks are counted at the option's position in the reference model, so the columns
            // line up across models. Example: an option shown first in model 2 but third in the
            // reference model is counted in column 3 + 2.
            fila[3 + opcionesPrimero.indexOf(opciones[j])]++;
          }
        }
        // Correct, blank and wrong come from the marks and correctness alone, without the
        // invalid-question rule that calificar applies.
        fila[!marcada ? 1 : exacta ? 0 : 2]++;
      }
    }
    return recuentos;
  }

  /**
   * stepId is the exam id. Each row also copies the per-option mark counts, in the reference
   * model's option order.
   */
  @Override
  public List<ExamStatistics> findStepsById(Long stepId) {
    // Totales por pregunta con las veces que se marcó cada opción (A, B, C... del modelo 1)
    final List<ExamStatistics> totales = new java.util.ArrayList<>();
    for (int[] fila : contarRespuestas(stepId)) {
      final Integer[] opciones = new Integer[fila.length - 3];
      for (int j = 0; j < opciones.length; j++) {
        opciones[j] = fila[3 + j];
      }
      totales.add(new ExamStatistics((long) totales.size() + 1, fila[0], fila[1], fila[2], opciones));
    }
    return totales;
  }

  @Override
  public List<Attachment> findAttachmentsByType(Formula formula) {
    // Los criterios de corrección no guardan adjuntos en este esquema (no hay tabla de adjuntos): sin página de resumen
    return new java.util.ArrayList<>();
  }

  @Override
  public Correction findLatestStep(Long processId) {
    throw new NotImplementedException("método", "ProcessRepository.findLatestStep");
  }

  /**
   * Writes an XHTML report for one grade into a new temporary folder and returns that file. Images
   * are written next to it and linked by file URI.
   */
  @Override
  public File generateReportFile(final Long id, final Exam exam, final Long customReportId, final BigDecimal weight, final int fileNumber, final boolean includePeso) {
    // id: centro (su logo); customReportId: nota; weight: nota mostrada; fileNumber: modelo; includePeso: marcar
    // las respuestas acertadas y falladas
    final Grade nota = entityManager.find(Grade.class, customReportId);
    final Correction correccion = nota.getCorrection();
    final app.exam.Student alumno = nota.getStudentCourse().getStudent();
    final Exam examen = entityManager.find(Exam.class, exam.getExamId());
    final StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>").append(xml(examen.getDescription()))
        .append("</title><style>td, th { border: 1px solid #999; padding: 2px 6px; text-align: center; }"
            + " .acierto { background: #c8f0c8; } .fallo { background: #f4c0c0; } .anulada { background: #d3d3d3; }</style></head><body>");
    try {
      // A new folder for each call means the fixed names logo.png and hoja.png never collide
      // between reports.
      final Path carpeta = Files.createTempDirectory("tcap_notas");
      final app.exam.Center centro = id == null ? null : entityManager.find(app.exam.Center.class, id);
      if (centro != null && centro.getLogo() != null && centro.getLogo().getImagen() != null) {
        html.append("<p><img src=\"").append(imagen(carpeta, "logo.png", centro.getLogo().getImagen())).append("\" height=\"60\"/></p>");
      }
      html.append("<h2>").append(xml(examen.getDescription())).append(examen.getDate() == null ? "" : " (" + examen.getDate() + ")")
          .append("</h2><p>").append(xml(alumno.getSurnames() + ", " + alumno.getFirstName() + " (" + alumno.getDni() + ")"))
          .append("</p><p><b>").append(Misc.getBundle("Notas.nota")).append(": ")
          .append((weight == null ? nota.getScore() : weight).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
          .append("</b> - ").append(Misc.getBundle("Notas.modelo")).append(' ').append(fileNumber);
      if (correccion != null) {
        html.append(" - ").append(Misc.getBundle("Notas.aciertos")).append(' ').append(correccion.getHits())
            .append(", ").append(Misc.getBundle("Notas.fallos")).append(' ').append(correccion.getMisses())
            .append(", ").append(Misc.getBundle("Notas.blancos")).append(' ').append(correccion.getBlanks()).append("</p>");
        // The answer table and the counts appear only when the grade has a correction.
        html.append(tablaRespuestas(examen, fileNumber, correccion.getResults(), includePeso));
        if (correccion.getImage() != null && correccion.getImage().getImagen() != null) {
          html.append("<p><img src=\"").append(imagen(carpeta, "hoja.png", correccion.getImage().getImagen())).append("\"/></p>");
        }
      } else {
        html.append("</p>");
      }
      html.append("</body></html>");
      // The file name is the description and DNI, with path-forbidden characters and spaces turned
      // into underscores.
      final File fichero = carpeta.resolve((examen.getDescription() + "_" + alumno.getDni()).replaceAll("[\\\\/:*?\"<>| ]", "_") + ".html").toFile();
      Files.writeString(fichero.toPath(), html, java.nio.charset.StandardCharsets.UTF_8);
      return fichero;
    } catch (IOException e) {
      throw new ProcessException(e.getLocalizedMessage(), e);
    }
  }

  /** Tabla de la hoja: por pregunta del modelo, las letras marcadas, las correctas y si acertó, falló o la dejó en blanco. */
  private static String tablaRespuestas(final Exam examen, final int modelo, final Boolean[][] marcas, final boolean marcar) {
    // Returns an empty string when the model is not found or there are no marks.
    final ExamModel plantilla = examen.getModels().stream().filter(m -> m.getCode() == modelo).findFirst().orElse(null);
    if (plantilla == null || marcas == null) {
      return "";
    }
    final Map<Long, ExamAnswer> respuestas = new HashMap<>();
    examen.getQuestions().forEach(p -> p.getAnswers().forEach(r -> respuestas.put(r.getAnswerId(), r)));
    final StringBuilder tabla = new StringBuilder("<table><tr><th>#</th><th>").append(Misc.getBundle("Notas.marcadas"))
        .append("</th><th>").append(Misc.getBundle("Notas.correctas")).append("</th></tr>");
    final Long[] ids = plantilla.getConfiguration().getQuestionIds();
    for (int i = 0; i < ids.length && i < marcas.length; i++) {
      final Long[] orden = plantilla.getConfiguration().getAnswersByQuestion().get(ids[i]);
      final StringBuilder marcadas = new StringBuilder();
      final StringBuilder correctas = new StringBuilder();
      for (int j = 0; j < orden.length; j++) {
        if (j < marcas[i].length && Boolean.TRUE.equals(marcas[i][j])) {
          // Letters come from the option's position in this model: A is position 0.
          marcadas.append((char) ('A' + j));
        }
        if (respuestas.get(orden[j]).isCorrect()) {
          correctas.append((char) ('A' + j));
        }
      }
      // The invalid flag is read from the question that owns the model's first option.
      final boolean anulada = respuestas.get(orden[0]).getPreguntaEnExamen().isInvalid();
      // Both letter strings are built in the same position order, so equal strings mean the same
      // set of options. With marking off, or with no marks, the row gets no class.
      final String clase = anulada ? "anulada" : !marcar || marcadas.length() == 0 ? "" : marcadas.toString().equals(correctas.toString()) ? "acierto" : "fallo";
      tabla.append("<tr class=\"").append(clase).append("\"><td>").append(i + 1).append("</td><td>").append(marcadas)
          .append("</td><td>").append(anulada ? Misc.getBundle("Rectificar.anulada") : correctas).append("</td></tr>");
    }
    return tabla.append("</table>").toString();
  }

  /** Escribe la imagen en la carpeta del fichero y devuelve su dirección. */
  private static String imagen(final Path carpeta, final String nombre, final byte[] bytes) throws IOException {
    // Writes the bytes under the given name and returns the file URI used in the img src.
    return Files.write(carpeta.resolve(nombre), bytes).toUri().toString();
  }

  /** Texto escapado para XHTML. */
  private static String xml(final String texto) {
    // The ampersand is replaced first so that the entities added afterwards are not escaped a
    // second time. Only &, < and > are escaped.
    return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Sends each student's result by mail.
   */
  @Override
  public List<StudentGradeDto> processGroupItems(ProcessListener<String, ?> listener, Long userId, Exam process, List<StudentGradeDto> items, boolean shuffleOptions) {
    // Envía a cada alumno con correo el resultado de la prueba: userId = centro (su logo), shuffleOptions = marcar las
    // respuestas. Devuelve los alumnos a los que se ha enviado; los demás quedan con el error en la lista recibida.
    final Exam examen = entityManager.find(Exam.class, process.getExamId());
    final app.exam.Center centro = userId == null ? null : entityManager.find(app.exam.Center.class, userId);
    final byte[] logo = centro == null || centro.getLogo() == null ? null : centro.getLogo().getImagen();
    final app.alumnos.importacion.MailSender correo = ExamUtils.createMailSender();
    final List<StudentGradeDto> enviados = new ArrayList<>();
    for (StudentGradeDto item : items) {
      final Grade nota = item.getGradeId() == null ? null : entityManager.find(Grade.class, item.getGradeId());
      // Items with no email, no grade or no correction are skipped with no error set, so they are
      // in neither the returned list nor marked as failed.
      if (item.getEmail() == null || item.getEmail().isBlank() || nota == null || nota.getCorrection() == null) {
        continue;
      }
      final Correction correccion = nota.getCorrection();
      final ExamModel modelo = examen.getModels().stream().filter(m -> m.getCode() == correccion.getModel()).findFirst().orElse(null);
      // If the correction's model is gone, the correct-answer template and the invalid flags are
      // empty.
      final Long[] ids = modelo == null ? new Long[0] : modelo.getConfiguration().getQuestionIds();
      final Boolean[][] plantilla = new Boolean[ids.length][];
      final Boolean[] invalidada = new Boolean[ids.length];
      for (int i = 0; i < ids.length; i++) {
        final Long id = ids[i];
        final ExamQuestion pregunta = examen.getQuestions().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
        final Long[] orden = modelo.getConfiguration().getAnswersByQuestion().get(id);
        plantilla[i] = new Boolean[orden.length];
        for (int j = 0; j < orden.length; j++) {
          final Long respuesta = orden[j];
          // plantilla[i][j] is true when the option at position j of the model's question i is
          // correct, the same layout as the stored marks.
          plantilla[i][j] = pregunta.getAnswers().stream().anyMatch(r -> r.getAnswerId().equals(respuesta) && r.isCorrect());
        }
        invalidada[i] = pregunta.isInvalid();
      }
      listener.notifyChunck(item.getEmail());
      try {
        correo.sendExamResult(examen.getDescription(), item.getEmail(), logo,
            correccion.getImage() == null ? null : correccion.getImage().getImagen(), correccion.getResults(), plantilla,
            invalidada, nota.getScore().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
            String.valueOf(correccion.getHits()), String.valueOf(correccion.getMisses()),
            String.valueOf(correccion.getBlanks()), correccion.getModel(), shuffleOptions);
        enviados.add(item);
      } catch (RuntimeException e) {
        item.setError(e.getLocalizedMessage());
      }
    }
    return enviados;
  }

  /**
   * Creates one HTML report per grade id, each written by generateReportFile.
   */
  @Override
  public List<File> exportFiles(Exam process, List<Long> elements, boolean shuffleOptions) throws IOException {
    // elements: notas; shuffleOptions: marcar las respuestas
    final List<File> ficheros = new java.util.ArrayList<>();
    for (Long idNota : elements) {
      final Grade nota = entityManager.find(Grade.class, idNota);
      // The logo's centre comes from the grade's course subject. A grade without a correction is
      // shown as model 1.
      ficheros.add(generateReportFile(nota.getStudentCourse().getCourse().getSubject().getCenter().getId(), process, idNota,
          nota.getScore(), nota.getCorrection() == null ? 1 : nota.getCorrection().getModel(), shuffleOptions));
    }
    return ficheros;
  }

  @Override
  public void attachRecord(Exam process, EstadoExamen status) {
    throw new NotImplementedException("método", "ProcessRepository.attachRecord");
  }

  @Override
  public void updateStatus(CourseOption course, Exam detailedProcess, String filterParam, boolean filterByGroup) {
    throw new NotImplementedException("método", "ProcessRepository.updateStatus");
  }

  @Override
  public void saveGroupItems(Long associatedObjectId, String courseName, List<StudentGradeDto> grouppingList) {
    throw new NotImplementedException("método", "ProcessRepository.saveGroupItems");
  }

  @Override
  public List<InterpretationDto> findPagedEntries(int lengthLimit, int employeesPerTutor, String numberName, boolean resetCurrent, boolean hasAccess) {
    throw new NotImplementedException("método", "ProcessRepository.findPagedEntries");
  }

  @Override
  public boolean checkAccess(int lengthLimit, int employeesPerTutor, String numberName, String processName, IdentificationType language, boolean hasAccess, boolean isSubmission) {
    throw new NotImplementedException("método", "ProcessRepository.checkAccess");
  }

  @Override
  public void importRows(CourseOption currentCourse, Exam process, Formula formula, String[][] values, String sheetName, String sheetTemplate) throws Exception {
    // Estadísticas de la prueba en Excel: se rellena una copia de la plantilla (sheetTemplate) y se guarda en sheetName.
    // Hoja 1: curso, prueba, fecha, alumnos, nota media y aprobados (nota de al menos la mitad de la máxima del
    // criterio) y, desde la fila 8, la tabla de notas de values (getExamenGrid, sin la columna del identificador).
    // Hoja 2: alumnos de los grupos superior e inferior y, desde la fila 4, por pregunta del modelo 1: aciertos, blancos,
    // fallos, índice de dificultad (aciertos / alumnos corregidos) y de discriminación ((aciertos del grupo superior -
    // aciertos del inferior) / alumnos del grupo). Los grupos son el statisticsValue % de los alumnos ordenados por nota
    // si hay al menos statisticsStudents alumnos o se piden estadísticas especiales; si no, las dos mitades.
    final Exam examen = entityManager.find(Exam.class, process.getExamId());
    final List<Grade> notas = new ArrayList<>();
    // values row 0 is the header, and column 0 of each other row is a grade id, as written by
    // exportProcessTable.
    for (int i = 1; i < values.length; i++) {
      notas.add(entityManager.find(Grade.class, Long.valueOf(values[i][0])));
    }
    // Without a formula the maximum grade is taken as 10.
    final BigDecimal maxima = formula == null ? BigDecimal.TEN : formula.getNotaMaxima();
    try (InputStream entrada = Files.newInputStream(Paths.get(sheetTemplate)); Workbook libro = WorkbookFactory.create(entrada)) {
      final org.apache.poi.ss.usermodel.Sheet hoja = libro.getSheetAt(0);
      celda(hoja, 0, 1, String.valueOf(currentCourse));
      celda(hoja, 1, 1, examen.getDescription());
      celda(hoja, 2, 1, examen.getDate() == null ? "" : Misc.formatDate(examen.getDate()));
      celda(hoja, 3, 1, notas.size());
      celda(hoja, 4, 1, notas.stream().mapToDouble(n -> n.getScore().doubleValue()).average().orElse(0));
      // A student passes when score × 2 ≥ maximum; for example, with a maximum of 10 a score of 5
      // passes.
      celda(hoja, 5, 1, notas.stream().filter(n -> n.getScore().multiply(BigDecimal.valueOf(2)).compareTo(maxima) >= 0).count());
      for (int i = 0; i < values.length; i++) {
        for (int j = 1; j < values[i].length; j++) {
          // Rows are written from row 7 on, moved one column left to drop the id. In data rows the
          // last column is replaced by the numeric score, and non-empty cells after the DNI column
          // are written as integers.
          celda(hoja, 7 + i, j - 1, i > 0 && j == values[i].length - 1 ? notas.get(i - 1).getScore().doubleValue()
              : i > 0 && j > 2 && !values[i][j].isEmpty() ? Integer.valueOf(values[i][j]) : values[i][j]);
        }
      }
      // Only grades with a correction enter the group analysis, sorted from highest to lowest
      // score.
      final List<Grade> corregidas = notas.stream().filter(n -> n.getCorrection() != null)
          .sorted(Comparator.comparing(Grade::getScore).reversed()).collect(Collectors.toList());
      final int total = corregidas.size();
      // Example: 40 corrected students with a threshold of 30 and a 27% value give round(10.8) =
      // 11 per group. Below the threshold, without special statistics, the group is half the
      // students. The group size is never below 1.
      final int grupo = Math.max(1, total >= ExamConfig.getInstance().getStatisticsStudents() || ExamConfig.getInstance().isEstadisticasEspeciales()
          ? Math.round(total * ExamConfig.getInstance().getStatisticsValue() / 100f) : total / 2);
      final List<Set<Long>> aciertos = corregidas.stream().map(n -> preguntasAcertadas(examen, n)).collect(Collectors.toList());
      final Long[] orden = examen.getModels().stream().min(Comparator.comparingInt(ExamModel::getCode))
          .map(m -> m.getConfiguration().getQuestionIds()).orElse(new Long[0]);
      final List<ExamStatistics> recuentos = findStepsByProcess(examen);
      final org.apache.poi.ss.usermodel.Sheet preguntas = libro.getSheetAt(1);
      celda(preguntas, 0, 1, grupo);
      // The counts follow the lowest-coded model's question order, the same order as orden, so the
      // same index matches a question with its counts.
      for (int q = 0; q < recuentos.size(); q++) {
        final Long id = orden[q];
        final ExamStatistics fila = recuentos.get(q);
        final long superior = aciertos.stream().limit(grupo).filter(a -> a.contains(id)).count();
        // The lower group is the last grupo students. When there are fewer than two groups' worth
        // of students, the two groups overlap.
        final long inferior = aciertos.stream().skip(Math.max(0, total - grupo)).filter(a -> a.contains(id)).count();
        // Example discrimination: 9 correct answers in the upper group and 3 in the lower, with a
        // group of 11, give 6 / 11 ≈ 0.545.
        final Object[] celdas = { q + 1, fila.getCorrect(), fila.getBlank(), fila.getWrong(),
            total == 0 ? 0 : fila.getCorrect() / (double) total, (superior - inferior) / (double) grupo };
        for (int j = 0; j < celdas.length; j++) {
          celda(preguntas, 3 + q, j, celdas[j]);
        }
      }
      try (java.io.OutputStream salida = Files.newOutputStream(Paths.get(sheetName))) {
        libro.write(salida);
      }
    }
  }

  /** Escribe en la celda (fila y columna desde 0) el número o el texto. */
  private static void celda(final org.apache.poi.ss.usermodel.Sheet hoja, final int fila, final int columna, final Object valor) {
    // Existing rows and cells are reused, so the template's formatting is kept.
    final Row row = hoja.getRow(fila) == null ? hoja.createRow(fila) : hoja.getRow(fila);
    final org.apache.poi.ss.usermodel.Cell cell = row.getCell(columna) == null ? row.createCell(columna) : row.getCell(columna);
    // Numbers are written as doubles; any other value, null included, is written as text.
    if (valor instanceof Number) {
      cell.setCellValue(((Number) valor).doubleValue());
    } else {
      cell.setCellValue(Objects.toString(valor, ""));
    }
  }

  /** Preguntas que acertó el alumno de la nota: las opciones marcadas son exactamente las correctas. */
  private static Set<Long> preguntasAcertadas(final Exam examen, final Grade nota) {
    final Set<Long> acertadas = new HashSet<>();
    final Correction correccion = nota.getCorrection();
    final ExamModel modelo = examen.getModels().stream().filter(m -> m.getCode() == correccion.getModel()).findFirst().orElse(null);
    if (modelo == null || correccion.getResults() == null) {
      return acertadas;
    }
    // Correctness is checked against the set of every correct answer id in the exam, rather than
    // against each question separately.
    final Set<Long> correctas = examen.getQuestions().stream().flatMap(p -> p.getAnswers().stream())
        .filter(ExamAnswer::isCorrect).map(ExamAnswer::getAnswerId).collect(Collectors.toSet());
    final Long[] ids = modelo.getConfiguration().getQuestionIds();
    for (int i = 0; i < ids.length && i < correccion.getResults().length; i++) {
      final Long[] opciones = modelo.getConfiguration().getAnswersByQuestion().get(ids[i]);
      boolean marcada = false;
      boolean exacta = true;
      for (int j = 0; j < opciones.length; j++) {
        // Options beyond the stored marks count as unmarked.
        final boolean marca = j < correccion.getResults()[i].length && Boolean.TRUE.equals(correccion.getResults()[i][j]);
        marcada |= marca;
        exacta &= marca == correctas.contains(opciones[j]);
      }
      // A question with no marks is never counted as correct, even if it has no correct options.
      if (marcada && exacta) {
        acertadas.add(ids[i]);
      }
    }
    return acertadas;
  }

  /**
   * Deletes the exam's grades with native DELETE … JOIN statements. Image and correction rows
   * share their id with the grade, so they are removed before the grade rows they join to.
   */
  @Override
  public void deleteProcess(Long id) {
    // Notas de la prueba con su corrección y la imagen de la hoja corregida
    for (String sql : new String[] {
        "DELETE i FROM cor_imagen i JOIN nota n ON n.id = i.id WHERE n.examen_id = ?",
        "DELETE c FROM correccion c JOIN nota n ON n.id = c.id WHERE n.examen_id = ?",
        "DELETE FROM nota WHERE examen_id = ?" }) {
      // Native statements go straight to the database, so entities already loaded in the
      // persistence context do not see these deletions.
      entityManager.createNativeQuery(sql).setParameter(1, id).executeUpdate();
    }
  
}

  /**
   * Deletes the exam's question copies, translated ones first. In each group the order is answer
   * images, answers, question images, then questions, so every row is removed after the rows that
   * join to it. The exam and its models are not touched.
   */
  @Override
  public void cancelProcess(Long id) {
    // Preguntas de la prueba con sus respuestas, sus traducciones y sus imágenes
    for (String sql : new String[] {
        "DELETE i FROM rex_imagen_idioma i JOIN respuesta_en_examen_idioma r ON r.id = i.id"
            + " JOIN pregunta_en_examen_idioma p ON p.id = r.pregunta_en_examen_idioma_id WHERE p.examen_id = ?",
        "DELETE r FROM respuesta_en_examen_idioma r JOIN pregunta_en_examen_idioma p ON p.id = r.pregunta_en_examen_idioma_id"
            + " WHERE p.examen_id = ?",
        "DELETE i FROM prex_imagen_idioma i JOIN pregunta_en_examen_idioma p ON p.id = i.id WHERE p.examen_id = ?",
        "DELETE FROM pregunta_en_examen_idioma WHERE examen_id = ?",
        "DELETE i FROM rex_imagen i JOIN respuesta_en_examen r ON r.id = i.id"
            + " JOIN pregunta_en_examen p ON p.id = r.pregunta_en_examen_id WHERE p.examen_id = ?",
        "DELETE r FROM respuesta_en_examen r JOIN pregunta_en_examen p ON p.id = r.pregunta_en_examen_id WHERE p.examen_id = ?",
        "DELETE i FROM prex_imagen i JOIN pregunta_en_examen p ON p.id = i.id WHERE p.examen_id = ?",
        "DELETE FROM pregunta_en_examen WHERE examen_id = ?" }) {
      entityManager.createNativeQuery(sql).setParameter(1, id).executeUpdate();
    }
  
}

  /**
   * Builds an exam from a spreadsheet of correct letters. examId is the course id, name the
   * description, duration the number of answers and description the XLSX path. Each model moves
   * the correct answer to the position given in the sheet.
   */
  @Override
  public Exam createProcessWithDate(Long examId, String name, Date startDate, Integer duration, String description, Formula source) {
    // Matriz: primera hoja del XLSX. La fila 1 nombra los modelos (columnas B en adelante); cada fila siguiente es una
    // pregunta: su enunciado en la columna A (puede quedar vacío) y la letra de su respuesta correcta en cada modelo
    final List<String[]> filas = new ArrayList<>();
    final List<Integer> numeros = new ArrayList<>();
    // The workbook is opened read-only with no password.
    try (Workbook libro = WorkbookFactory.create(new File(description), null, true)) {
      final DataFormatter formato = new DataFormatter();
      for (Row fila : libro.getSheetAt(0)) {
        // getLastCellNum returns −1 for a row with no cells, which max turns into an empty array.
        final String[] celdas = new String[Math.max(fila.getLastCellNum(), 0)];
        for (int c = 0; c < celdas.length; c++) {
          celdas[c] = formato.formatCellValue(fila.getCell(c)).trim();
        }
        // Blank rows are dropped, while their 1-based sheet row numbers are kept for error
        // messages.
        if (Arrays.stream(celdas).anyMatch(celda -> !celda.isEmpty())) {
          filas.add(celdas);
          numeros.add(fila.getRowNum() + 1);
        }
      }
    } catch (IOException | RuntimeException e) {
      throw new ProcessException(Misc.getBundle("GenerarPruebaMatriz.msg.formatoFichero"), e);
    }
    // The number of models is the number of non-empty cells after column A in the first row kept.
    final int modelos = filas.isEmpty() ? 0 : (int) Arrays.stream(filas.get(0)).skip(1).filter(c -> !c.isEmpty()).count();
    final int respuestas = duration == null ? 0 : duration;
    // The sheet must name between 1 and 9 models and have at least one question row.
    if (modelos < 1 || modelos > 9 || filas.size() < 2) {
      throw new ProcessException(Misc.getBundle("GenerarPruebaMatriz.msg.formatoFichero"));
    }
    // Posición de la respuesta correcta de cada pregunta en cada modelo
    final int[][] correctas = new int[filas.size() - 1][modelos];
    for (int p = 0; p < correctas.length; p++) {
      for (int m = 0; m < modelos; m++) {
        final String letra = m + 1 < filas.get(p + 1).length ? filas.get(p + 1)[m + 1].toUpperCase() : "";
        // Example: "c" becomes index 2. Empty or multi-letter cells become −1. The index must be
        // below the answer count; with 4 answers the message names D as the last allowed letter,
        // and a null duration rejects every letter.
        correctas[p][m] = letra.length() == 1 ? letra.charAt(0) - 'A' : -1;
        if (correctas[p][m] < 0 || correctas[p][m] >= respuestas) {
          throw new ProcessException(Misc.getBundle("GenerarPruebaMatriz.msg.fila", numeros.get(p + 1),
              String.valueOf((char) ('A' + respuestas - 1))));
        }
      }
    }

    // Preguntas sin banco con las respuestas A, B, C…: la correcta es la del modelo 1; cada modelo lleva la correcta
    // a la posición que indica la matriz y deja las demás en su orden
    final Exam examen = crearPrueba(examId, name, startDate, source);
    final ExamResponses[] configuraciones = new ExamResponses[modelos];
    for (int m = 0; m < modelos; m++) {
      configuraciones[m] = new ExamResponses(correctas.length);
    }
    for (int p = 0; p < correctas.length; p++) {
      // An empty statement gets the bundle's question label and the question's number.
      final String texto = filas.get(p + 1).length == 0 || filas.get(p + 1)[0].isEmpty()
          ? Misc.getBundle("lblPregunta.text") + " " + (p + 1) : filas.get(p + 1)[0];
      final ExamQuestion pregunta = ExamQuestion.builder().text(texto).exam(examen).build();
      for (int r = 0; r < respuestas; r++) {
        // The answers are the letters A, B, C…; the correct one is where model 1 puts it.
        pregunta.addAnswer(ExamAnswer.builder().preguntaEnExamen(pregunta).texto(String.valueOf((char) ('A' + r)))
            .correcta(r == correctas[p][0]).sortKey(String.format("%05d", r)).build());
      }
      entityManager.persist(pregunta);
      examen.getQuestions().add(pregunta);
      // The answer ids are read after persist, because the models store ids.
      final List<Long> ids = pregunta.getSortedAnswers().stream().map(ExamAnswer::getAnswerId).collect(Collectors.toList());
      final Long correcta = ids.get(correctas[p][0]);
      for (int m = 0; m < modelos; m++) {
        final List<Long> orden = new ArrayList<>(ids);
        // Example: answers [a,b,c,d] with b correct in model 1; if model 2 wants position 3, it
        // gets [a,c,d,b], and the other answers keep their relative order.
        orden.remove(correcta);
        orden.add(correctas[p][m], correcta);
        configuraciones[m].setAnswer(p, pregunta.getId(), orden.toArray(new Long[0]));
      }
    }
    for (int m = 0; m < modelos; m++) {
      // Model codes are 1..modelos, in the column order of the sheet.
      final ExamModel modelo = ExamModel.builder().code(m + 1).configuration(configuraciones[m]).exam(examen).build();
      entityManager.persist(modelo);
      examen.getModels().add(modelo);
    }
    return examen;
  
}
}
