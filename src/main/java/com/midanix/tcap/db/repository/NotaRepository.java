/*
 * Reads grades together with their correction and image, and rewrites scores and correction counts
 * in bulk. Lookups use inner fetch joins, so a grade that lacks a correction or image is not
 * found. updateGrades and deleteGrades loop over their input inside one writing transaction, while
 * the interface default stays read-only.
 */
package com.midanix.tcap.db.repository;

import app.dto.StudentGradeDto;
import app.exam.Grade;
import app.exam.StudentCourse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface NotaRepository extends RankingRepository, JpaRepository<Grade, Long> {

  /**
   * Replaces the inherited findById so the correction and its image come back in the same query.
   */
  @Query(value 
      = "          SELECT n\n"
      + "            FROM Nota n\n"
      + "INNER JOIN FETCH n.correction c\n"
      + "INNER JOIN FETCH c.image i\n"
      + "           WHERE n.id = :idNota\n")
  Optional<Grade> findById(Long idNota);

  @Query(value 
      = "          SELECT n\n"
      + "            FROM Nota n\n"
      + "INNER JOIN FETCH n.correction c\n"
      + "INNER JOIN FETCH c.image i\n"
      + "INNER JOIN FETCH n.studentCourse l\n" 
      + "           WHERE l.alumno.id = :idAlumno\n"
      + "             AND l.curso.id = :idCurso\n" 
      + "             AND n.exam.id = :idExamen\n")
  Optional<Grade> findGradeByStudentCourseAndExam(final Long idAlumno, final Long idCurso,
      final Long idExamen);

  /**
   * Convenience overload that unpacks the student and course ids from the enrollment, so both must
   * be set.
   */
  default Optional<Grade> findGradeByStudentCourseAndExam(final StudentCourse alumnoCurso,
      final Long idExamen) {
    return findGradeByStudentCourseAndExam(alumnoCurso.getStudent().getId(), alumnoCurso.getCourse().getId(),
        idExamen);
  }

  /**
   * Bulk update that returns the affected row count, 0 when no grade has that id.
   */
  @Modifying
  @Query(value 
      = "UPDATE Nota\n" 
      + "   SET nota = :nota\n" 
      + " WHERE id = :idNota\n")
  @Transactional
  int updateScore(Long idNota, BigDecimal nota);

  @Modifying
  @Query(value 
      = "UPDATE Correccion\n"
      + "   SET modelo = :modelo, aciertos = :aciertos, fallos = :fallos, blancos = :blancos\n" 
      + " WHERE id = :idNota\n")
  @Transactional
  int updateCorrectionCounts(Long idNota, Integer modelo, Integer aciertos, Integer fallos,
      Integer blancos);

  /**
   * Issues two updates per DTO, the score first and then the counts, so three DTOs make six
   * statements. A runtime exception in any of them rolls back the whole batch. An empty list does
   * nothing.
   */
  @Transactional
  default void updateGrades(final List<StudentGradeDto> lista) {
    lista.forEach((corr) -> {
      updateScore(corr.getGradeId(), corr.getGrade());
      updateCorrectionCounts(corr.getGradeId(), corr.getModel(), corr.getHits(), corr.getFaults(),
          corr.getBlanks());
    });
  }

  /**
   * Deletes one id at a time through deleteById, all within a single transaction.
   */
  @Transactional
  default void deleteGrades(final List<Long> idsNota) {
    idsNota.forEach((idNota) -> {
      deleteById(idNota);
    });
  }

}
