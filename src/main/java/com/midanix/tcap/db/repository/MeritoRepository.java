/*
 * Reads and deletes merit catalog entries, and the per-student merit records tied to courses. A
 * merit is either general to a center, with no course, or bound to one course, and the lookups
 * split on that. findMerit chooses between the id lookup and the center-plus-code lookup. Lookups
 * fetch the merit details in the same query. The delete methods run in writing transactions, while
 * the interface default is read-only.
 */
package com.midanix.tcap.db.repository;

import app.exam.Course;
import app.exam.Merit;
import app.exam.StudentMerit;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface MeritoRepository extends CatalogRepository, JpaRepository<Merit, Long> {

  /**
   * Replaces the inherited findById so the details are loaded together with the merit.
   */
  @Query(value = "         SELECT m\n"
          + "           FROM Merito m\n"
          + "LEFT JOIN FETCH m.details d\n"
          + "          WHERE m.id = :idMerito\n")
  Optional<Merit> findById(final Long idMerito);

  @Query(value = "         SELECT m\n"
          + "           FROM Merito m\n"
          + "LEFT JOIN FETCH m.details d\n"
          + "          WHERE m.course IS NULL\n"
          + "            AND m.center.id = :idCentro\n"
          + "            AND m.codigo = :codigo\n")
  Optional<Merit> findMeritByCode(final Long idCentro, final String codigo);

  /**
   * Uses the id when the merit has one. Otherwise it looks up a general merit by center id and
   * code, so a merit without an id must carry a center.
   */
  default Optional<Merit> findMerit(final Merit merito) {
    if (merito.getId() != null) {
      return findById(merito.getId());
    }
    return findMeritByCode(merito.getCenter().getId(), merito.getCode());
  }

  /**
   * Matches only merits bound to the given course, the counterpart of the course-null lookups.
   */
  @Query(value = "        SELECT m\n"
          + "          FROM Merito m\n"
          + "LEFT JOIN FETCH m.details d\n"
          + "         WHERE m.course.id = :idCurso\n")
  Optional<Merit> findMeritByCourseId(final Long idCurso);

  boolean existsByCodigoAndCourse(final String codigo, final Course curso);

  /**
   * Méritos generales (sin curso) del centro, con sus detalles, en orden de código
   */
  @Query(value = "SELECT DISTINCT m\n"
          + "           FROM Merito m\n"
          + "LEFT JOIN FETCH m.details d\n"
          + "          WHERE m.course IS NULL\n"
          + "            AND m.center.id = :idCentro\n"
          + "       ORDER BY m.codigo\n")
  List<Merit> findByCentro(final Long idCentro);

  /**
   * Wraps the inherited deleteById in a writing transaction, overriding the read-only default set
   * on the interface.
   */
  @Transactional
  default void deleteMerit(final Long idMerito) {
    deleteById(idMerito);
  }

  /**
   * A bulk JPQL delete bypasses the persistence context, so a StudentMerit already loaded in the
   * session stays there after the row is gone.
   */
  @Transactional
  @Modifying
  @Query(value 
      = "DELETE FROM MeritoAlumno\n"
      + "      WHERE id = :idMeritoAlumno\n\n")
  void deleteMeritoAlumno(final Long idMeritoAlumno);

  /**
   * Counts student merits whose student enrollment belongs to the course; findMeritoAlumnos
   * returns those same rows.
   */
  @Query(value 
      = "    SELECT COUNT(m)\n"
      + "      FROM MeritoAlumno m\n"
      + "     WHERE m.alumnoCurso.curso.id = :idCurso\n")
  int countMeritoAlumnos(final Long idCurso);

  @Query(value 
      = "SELECT m\n"
      + "  FROM MeritoAlumno m\n"
      + "     WHERE m.alumnoCurso.curso.id = :idCurso\n")
  List<StudentMerit> findMeritoAlumnos(final Long idCurso);

}
