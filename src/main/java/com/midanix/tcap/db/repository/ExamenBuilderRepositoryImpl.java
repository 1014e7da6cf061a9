package com.midanix.tcap.db.repository;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;

import app.alumnos.importacion.QuestionDto;
import app.dto.QuestionUpload;
import app.enums.EstadoExamen;
import app.exam.Course;
import app.exam.Exam;
import app.exam.ExamCriterion;
import app.exam.ExamDevelopmentQuestion;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.model.ExamEssayQuestionImage;
import app.exam.Pregunta;

/**
 * Implementación del repositorio de exámenes.
 */
public class ExamenBuilderRepositoryImpl implements ExamenBuilderRepository {

  /** Gestor de persistencia. */
  @PersistenceContext
  private EntityManager entityManager;

  /*
   * ########################################################################################################################
   * ################## GESTION DE LOS DATOS
   * ########################################################################################################################
   */

  @Override
  @Transactional
  public Exam crearExamen(final Long idCurso, final String descripcion, final Date fecha, final List<QuestionDto> preguntas) {

    // A new exam starts in DESARROLLO_NUEVO. The course is a reference with only its id set.
    final Exam examen = Exam.builder().setDescription(descripcion).setDate(ExamUtils.toLocalDate2(fecha))
        .setCourse(Course.builder().setId(idCurso).build()).setState(EstadoExamen.DESARROLLO_NUEVO).build();

    // The exam is persisted before its questions so they can point to it.
    entityManager.persist(examen);
    asociarPreguntas(examen, crearPreguntasExamen(examen, preguntas));
    return examen;
  }

  /*
   * ########################################################################################################################
   * ################## GESTION DE LOS DATOS
   * ########################################################################################################################
   */

  /**
   * Crear las preguntas de un examen accediendo a la base de datos para obtener la información
   * completa de las preguntas y sus criterios.
   * @param examen   Examen al que pertenecen las preguntas.
   * @param preguntas Listado de pregunta ordenadas seleccionadas.
   * @return Listado de preguntas de desarrollo
   * @throws ProcessException Excepcion de procesamiento del examen
   */
  private List<ExamDevelopmentQuestion> crearPreguntasExamen(final Exam examen, final List<QuestionDto> preguntas) throws ProcessException {
    // Duplicate ids in preguntas collapse here. Duplicates make the size check below fail only if
    // a selected question does not exist.
    final Set<Long> ids = new HashSet<>();
    final Map<Long, ExamDevelopmentQuestion> hPreguntas = new Hashtable<>();

    // Obtención de las preguntas y sus criterios.
    for (QuestionDto pregunta : preguntas) {
      ids.add(pregunta.getId());
    }

    // The query returns one row per criterion. A question without criteria still gives one row,
    // with null criterion fields.
    final List<QuestionUpload> lista = entityManager.createQuery(
        "   SELECT new app.dto.QuestionUpload (\n"
            + "     p.id, p.cuestion, p.latex, p.tipo, i.imagen, i.original, c.order, c.description, c.score)\n"
            + "     FROM Pregunta p\n"
            + "LEFT JOIN p.imagen i\n"
            + "LEFT JOIN p.criterios c\n"
            + "    WHERE p.id IN :ids\n"
            + " ORDER BY p.id, c.order\n", QuestionUpload.class)
        .setParameter("ids", ids).getResultList();
    ExamDevelopmentQuestion pregunta = null;
    int orden = 1;

    // Asociación de pregunta y criterios.
    for (QuestionUpload preguntaDto : lista) {
      pregunta = hPreguntas.get(preguntaDto.getId());
      if (pregunta == null) {
        // Order values 1, 2, … follow ascending question id, the query order, not the selection
        // order.
        pregunta = ExamDevelopmentQuestion.builder().setText(preguntaDto.getCuestion()).setLatex(preguntaDto.isLatex())
            .setType(preguntaDto.getTipo()).setExam(examen).setQuestion(Pregunta.builder().setId(preguntaDto.getId()).build())
            .setOrder(orden++).build();
        if (preguntaDto.getImagenOrOriginal() != null) {
          pregunta.linkImage(new ExamEssayQuestionImage(preguntaDto.getImagenOrOriginal()));
        }
        hPreguntas.put(preguntaDto.getId(), pregunta);
      }

      // A null criterion order marks the row of a question that has no criteria.
      if (preguntaDto.getOrdenCriterio() != null) {
        pregunta.addCriterion(ExamCriterion.builder().setOrder(preguntaDto.getOrdenCriterio())
            .setDescription(preguntaDto.getDescripcionCriterio()).setScore(preguntaDto.getPuntuacionCriterio()).setQuestion(pregunta)
            .setComparable(String.valueOf(preguntaDto.getOrdenCriterio())).build());
      }
    }

    // Se añade un valor temporal para poder ordenar las preguntas según el orden seleccionado.
    for (QuestionDto pregunta01 : preguntas) {
      pregunta = hPreguntas.get(pregunta01.getId());
      if (pregunta != null) {
        // The comparable value is 100 plus the selected order, e.g. orden 3 gives "103". The
        // offset keeps the value three characters wide for orden 0 to 899.
        pregunta.setComparable(String.valueOf(100L + pregunta01.getOrden().longValue()));
      }
    }

    // Any selected id with no Pregunta row makes the counts differ, and the method throws.
    if (ids.size() != hPreguntas.size()) {
      throw new ProcessException(Misc.getBundle("ExamenRepository.error.configuracion"));
    }

    final ArrayList<ExamDevelopmentQuestion> resultado = new ArrayList<>(hPreguntas.values());
    Collections.sort(resultado);

    return resultado;
  }

  /**
   * Asocia las preguntas al examen y las persiste.
   * @param examen    examen.
   * @param preguntas listado de preguntas de desarrollo.
   * @return Listado de preguntas de desarrollo
   */
  @Transactional(propagation = Propagation.MANDATORY)
  private List<ExamDevelopmentQuestion> asociarPreguntas(final Exam examen, final List<ExamDevelopmentQuestion> preguntas) {
    // Sets the exam again, then persists each question.
    for (ExamDevelopmentQuestion pregunta : preguntas) {
      pregunta.setExam(examen);
      entityManager.persist(pregunta);
    }

    return preguntas;
  }

  /*
   * ########################################################################################################################
   * ################## PREPARACION DE LOS DATOS
   * ########################################################################################################################
   */

  /**
   * Inicialización de las preguntas para un nuevo examen o modelo.
   * @param hPreguntas     preguntas a utilizar.
   * @param rectificar     no se generan fórmulas ni se adaptan las imágenes.
   * @param negrita        incluir puntuaciones en negrita.
   * @param dobleColumna   formato a doble columna.
   * @param estado         estado.
   */
  @Override
  public List<QuestionDto> copiarPreguntas(final Map<Long, QuestionDto> hPreguntas, final boolean rectificar, final boolean negrita, final boolean dobleColumna, final EstadoExamen estado) {

    // Only development exams are accepted. Open states are rejected.
    if (ExamUtils.isStateOpen(estado)) {
      throw new InfrastructureException("El examen no es de tipo DESARROLLO");
    }

    final List<QuestionDto> preguntas = new ArrayList<>();
    QuestionDto nuevo = null;
    QuestionDto pregunta = null;
    List<BigDecimal> puntuaciones = null;

    // Output order follows the iteration order of hPreguntas.
    for (Long id : hPreguntas.keySet()) {

      nuevo = new QuestionDto();
      pregunta = hPreguntas.get(id);
      nuevo.setId(pregunta.getId());
      nuevo.setNumPregunta(pregunta.getNumPregunta());
      nuevo.setPregunta(pregunta.getCuestion());
      // puntuaciones is null when the question has no criteria.
      puntuaciones = (pregunta.getCriterios() == null || pregunta.getCriterios().isEmpty()) ? null : pregunta.getCriterios().stream()
          .map(ExamCriterion::getScore).collect(Collectors.toList());

      // "#onlyImage" marks a question shown by its image alone, so its text is cleared.
      if ("#onlyImage".equals(pregunta.getCuestion())) {
        nuevo.setCuestion((String) null);
      } else if (!rectificar && pregunta.isLatex()) {
        // If the formula cannot be rendered, for any exception, the plain text with its scores
        // appended is used instead.
        try {
          nuevo.renderFormula(pregunta.getCuestion(), (dobleColumna) ? ExamUtils.FormulaBand.PREGUNTA_DOBLE : ExamUtils.FormulaBand.PREGUNTA_NORMAL);
        } catch (Exception e) {
          nuevo.setCuestion(ExamUtils.appendScore(pregunta.getCuestion(), negrita, puntuaciones));
        }
      } else {
        nuevo.setCuestion(ExamUtils.appendScore(pregunta.getCuestion(), negrita, puntuaciones));
      }

      if (pregunta.getImagen() != null) {
        // With rectificar set, the image is kept as is. Otherwise it is adapted to the configured
        // resolution and to the width of the single- or double-column band.
        if (rectificar) {
          nuevo.setImagen(pregunta.getImagen());
        } else {
          nuevo.setImagen(FileMisc.adapt(pregunta.getImagen(), ExamConfig.getInstance().getResolution().intValue(),
              (dobleColumna) ? ExamUtils.FormulaBand.PREGUNTA_DOBLE.width : ExamUtils.FormulaBand.PREGUNTA_NORMAL.width, true));
        }
      }

      preguntas.add(nuevo);
    }

    return preguntas;
  }

  /*
   * ########################################################################################################################
   * ################## UTILILDADES
   * ########################################################################################################################
   */

  /**
   * Elimina las preguntas seleccionadas de un examen de desarrollo.
   * @param idExamen Identificador del examen.
   */
  @Override
  @Transactional
  public void eliminarPreguntasExamen(final Long idExamen) {

    // Obtenemos las preguntas.
    final List<Long> preguntas = entityManager
        .createQuery("SELECT p.id\n" + "  FROM PreguntaDesarrolloEnExamen p\n" + " WHERE p.examen.id = :idExamen\n", Long.class)
        .setParameter("idExamen", idExamen).getResultList();

    // Borramos en orden los criterios, las imagenes y luego las preguntas.
    entityManager.createQuery("DELETE FROM CriterioEnExamen c\n" + "      WHERE preguntaDesarrolloEnExamen.id IN :ids\n")
        .setParameter("ids", preguntas).executeUpdate();

    // Image rows share the id of their question.
    entityManager.createQuery("DELETE FROM PreguntaDesarrolloEnExamenImagen i\n" + "      WHERE i.id IN :ids\n").setParameter("ids", preguntas)
        .executeUpdate();

    // Questions are deleted last, after their criteria and images.
    entityManager.createQuery("DELETE FROM PreguntaDesarrolloEnExamen p\n" + "      WHERE p.examen.id = :idExamen\n")
        .setParameter("idExamen", idExamen).executeUpdate();
  }

}
