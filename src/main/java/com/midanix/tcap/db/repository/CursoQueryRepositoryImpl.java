/*
 * Read-only course queries for navigation and listing. findPrimerCurso, findUltimoCurso,
 * findCursoAnterior and findCursoSiguiente walk a centre's courses in the order (subject code,
 * course code), optionally limited to one group. They return the first row of an ordered query
 * that also fetches subject, centre, centre image and topics. The other methods find the last
 * course of a subject, group a course's question links by topic, search courses with optional
 * filters through the Criteria API, and count questions of one type per topic.
 */
package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import app.dto.CourseDto;
import app.dto.QuestionTopicDto;
import app.enums.TipoPregunta;
import app.exam.CenterMetamodel;
import app.exam.Course;
import app.exam.CourseGroup_;
import app.exam.CourseMetamodel;
import app.exam.SubjectMetamodel;
import app.exam.Topic;

public class CursoQueryRepositoryImpl implements CursoQueryRepository {

  /** Persistence Context. */
  @PersistenceContext
  private EntityManager entityManager;

  /**
   * A null idGrupo disables the group condition through the IS NULL test, but idCentro is always
   * applied. The first course has the lowest subject code and, within it, the lowest course code;
   * the Optional is empty when the centre has none.
   */
  @Override
  public Optional<Course> findPrimerCurso(final Long idGrupo, final Long idCentro) {

    // @formatter:off
    return entityManager.createQuery("          SELECT k\n"
            + "            FROM Curso k\n"
            + "INNER JOIN FETCH k.asignatura a\n"
            + "INNER JOIN FETCH a.centro c\n"
            + " LEFT JOIN FETCH c.imagen i\n"
            + " LEFT JOIN FETCH k.temas t\n"
            + "       LEFT JOIN k.grupo g\n"
            + "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
            + "             AND c.id = :idCentro\n"
            + "        ORDER BY a.codigo, k.codigo\n", Course.class)
        .setParameter("idGrupo", idGrupo).setParameter("idCentro", idCentro)
    // @formatter:on
        .getResultStream().findFirst();
  }

  /**
   * The course must have its subject and centre loaded, since their code and id are read before
   * the query runs. The condition compares the pair (subject code, course code) as a tuple: for
   * subject MAT and course 2, it accepts any lower subject code, or MAT with a course code below
   * 2. The descending order puts the nearest predecessor first.
   */
  @Override
  public Optional<Course> findCursoAnterior(final Long idGrupo, final Course curso) {

    // @formatter:off
    return entityManager.createQuery("          SELECT k\n"
            + "            FROM Curso k\n"
            + "INNER JOIN FETCH k.asignatura a\n"
            + "INNER JOIN FETCH a.centro c\n"
            + " LEFT JOIN FETCH c.imagen i\n"
            + " LEFT JOIN FETCH k.temas t\n"
            + "       LEFT JOIN k.grupo g\n"
            + "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
            + "             AND c.id = :idCentro\n"
            + "             AND (a.codigo < :codigoAsignatura OR (a.codigo = :codigoAsignatura AND k.codigo < :codigo))\n"
            + "        ORDER BY a.codigo DESC, k.codigo DESC\n", Course.class)
        .setParameter("idGrupo", idGrupo).setParameter("idCentro", curso.getSubject().getCenter().getId())
        .setParameter("codigoAsignatura", curso.getSubject().getCode())
        .setParameter("codigo", curso.getCode())
    // @formatter:on
        .getResultStream().findFirst();
  }

  /**
   * Mirror of findCursoAnterior with greater-than and ascending order, so the first row is the
   * nearest course after the given one.
   */
  @Override
  public Optional<Course> findCursoSiguiente(final Long idGrupo, final Course curso) {

    // @formatter:off
    return entityManager.createQuery("          SELECT k\n"
            + "            FROM Curso k\n"
            + "INNER JOIN FETCH k.asignatura a\n"
            + "INNER JOIN FETCH a.centro c\n"
            + " LEFT JOIN FETCH c.imagen i\n"
            + " LEFT JOIN FETCH k.temas t\n"
            + "       LEFT JOIN k.grupo g\n"
            + "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
            + "             AND c.id = :idCentro\n"
            + "             AND (a.codigo > :codigoAsignatura OR (a.codigo = :codigoAsignatura AND k.codigo > :codigo))\n"
            + "        ORDER BY a.codigo, k.codigo\n", Course.class)
        .setParameter("idGrupo", idGrupo).setParameter("idCentro", curso.getSubject().getCenter().getId())
        .setParameter("codigoAsignatura", curso.getSubject().getCode())
        .setParameter("codigo", curso.getCode())
    // @formatter:on
        .getResultStream().findFirst();
  }

  /**
   * Same filters as findPrimerCurso with both sort keys descending, giving the highest subject
   * code and course code.
   */
  @Override
  public Optional<Course> findUltimoCurso(final Long idGrupo, final Long idCentro) {

    // @formatter:off
    return entityManager.createQuery("          SELECT k\n"
            + "            FROM Curso k\n"
            + "INNER JOIN FETCH k.asignatura a\n"
            + "INNER JOIN FETCH a.centro c\n"
            + " LEFT JOIN FETCH c.imagen i\n"
            + " LEFT JOIN FETCH k.temas t\n"
            + "       LEFT JOIN k.grupo g\n"
            + "           WHERE (:idGrupo IS NULL OR g.id = :idGrupo)\n"
            + "             AND c.id = :idCentro\n"
            + "        ORDER BY a.codigo DESC, k.codigo DESC\n", Course.class)
        .setParameter("idGrupo", idGrupo).setParameter("idCentro", idCentro)
    // @formatter:on
        .getResultStream().findFirst();
  }

  /**
   * Highest course code within the subject, with no fetch joins and no centre or group filter.
   */
  @Override
  public Optional<Course> findUltimoCursoDeAsignatura(final Long idAsignatura) {

    // @formatter:off
    return entityManager.createQuery("  SELECT k\n"
            + "    FROM Curso k\n"
            + "   WHERE k.asignatura.id = :idAsignatura\n"
            + "ORDER BY k.codigo DESC\n", Course.class)
        .setParameter("idAsignatura", idAsignatura)
    // @formatter:on
        .getResultStream().findFirst();
  }

  @Override
  public Map<Topic, List<Object[]>> findTemasConPreguntas(final Long idAsignatura, final String codigoCurso) {

    // A linked map keeps topics in the chapter order of the query and keeps each topic's list in
    // question order.
    final Map<Topic, List<Object[]>> resultado = new LinkedHashMap<Topic, List<Object[]>>();

    // Queremos los temas del curso indicado de la asignatura en el orden capítulo y orden de pregunta.
    // @formatter:off
    final List<QuestionTopicDto> preguntas = entityManager.createQuery(
        "    SELECT new app.dto.QuestionTopicDto (\n"
            + "      p.pregunta.id, t.capitulo, t.titulo, p.orden)\n"
            + "      FROM PreguntaTema p\n"
            + "RIGHT JOIN p.tema t\n"
            + "INNER JOIN t.curso c\n"
            + "     WHERE c.asignatura.id = :idAsignatura\n"
            + "       AND c.codigo = :codigoCurso\n"
            + "  ORDER BY t.capitulo, p.orden\n", QuestionTopicDto.class)
        // @formatter:on
        .setParameter("idAsignatura", idAsignatura).setParameter("codigoCurso", codigoCurso).getResultList();

    List<Object[]> lista = null;
    for (QuestionTopicDto pregunta : preguntas) {

      // A fresh Topic is built for each row from chapter and title only, so rows merge into one
      // entry only when Topic's equality treats those keys as equal.
      final Topic tema = Topic.builder().setChapter(pregunta.getChapter()).setTitle(pregunta.getTopicTitle()).build();
      lista = resultado.get(tema);

      if (lista == null) {
        lista = new ArrayList<Object[]>();
      }

      // Each entry is {questionId, order}.
      lista.add(new Object[] {pregunta.getQuestionId(), pregunta.getOrder()});
      resultado.put(tema, lista);
    }

    return resultado;
  }

  @Override
  public List<CourseDto> buscarCursos(final Long idGrupo, final Long idCentro, final Long idAsignatura, final String nombre) {

    // @formatter:off
    final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
    final CriteriaQuery<CourseDto> query = builder.createQuery(CourseDto.class);
    final Root<Course> pRaiz = query.from(Course.class);
    final Join pAsignatura = pRaiz.join(CourseMetamodel.term, JoinType.INNER);
    final Join pCentro = pAsignatura.join(SubjectMetamodel.center, JoinType.INNER);

    // SELECT
    query.select(builder.construct(CourseDto.class, pRaiz.get(CourseMetamodel.courseId), pRaiz.get(CourseMetamodel.code),
        pAsignatura.get(SubjectMetamodel.code), pAsignatura.get(SubjectMetamodel.name), pCentro.get(CenterMetamodel.code)));

    // WHERE
    final List<Predicate> filtros = new ArrayList<Predicate>();

    if (idGrupo != null) {
      // This join is added only when a group filter is requested, so an unfiltered search does not
      // drop courses because of it.
      final Join pGrupo = pRaiz.join(CourseMetamodel.subject, JoinType.INNER);
      filtros.add(builder.equal(pGrupo.get(CourseGroup_.id), idGrupo));
    }
    if (idCentro != null) {
      filtros.add(builder.equal(pCentro.get(CenterMetamodel.id), idCentro));
    }
    if (idAsignatura != null) {
      filtros.add(builder.equal(pAsignatura.get(SubjectMetamodel.id), idAsignatura));
    }

    // The name filter is always applied, case-insensitively: "Mat" becomes "%mat%", and a null
    // name becomes "%%", which matches every non-null subject name.
    filtros.add(builder.like(builder.lower(pAsignatura.get(SubjectMetamodel.name)), "%" + ((nombre == null) ? "" : nombre.toLowerCase()) + "%"));

    // All predicates are combined with AND.
    query.where(filtros.stream().toArray(Predicate[]::new));

    // ORDER BY
    query.orderBy(builder.asc(pCentro.get(CenterMetamodel.code)), builder.asc(pAsignatura.get(SubjectMetamodel.code)),
        builder.asc(pRaiz.get(CourseMetamodel.code)));

    return entityManager.createQuery(query).getResultList();
    // @formatter:on
  }

  @Override
  public Map<Long, Integer> contarPreguntasPorTema(final Long idCurso, final TipoPregunta tipo) {

    // Topics with no question of the requested type are absent from the map rather than mapped to
    // zero.
    final Map<Long, Integer> resultado = new Hashtable<Long, Integer>();

    // @formatter:off
    final List<Tuple> tuplas = entityManager.createQuery("       SELECT t.id as id, COUNT(r.pregunta) as preguntas\n"
            + "         FROM PreguntaTema r\n"
            + "   INNER JOIN r.tema t\n"
            + "   INNER JOIN r.pregunta p\n"
            + "        WHERE t.curso.id = :idCurso\n"
            + "          AND p.tipo = :tipo\n"
            + "     GROUP BY t.id\n", Tuple.class)
        .setParameter("idCurso", idCurso).setParameter("tipo", tipo).getResultList();
    // @formatter:on

    for (Tuple tupla : tuplas) {
      // COUNT yields a Long, narrowed here to int.
      resultado.put((Long) tupla.get("id"), ((Long) tupla.get("preguntas")).intValue());
    }

    return resultado;
  }

}
