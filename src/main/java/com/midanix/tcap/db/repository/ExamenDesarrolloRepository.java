/*
 * Removes an exam and its related data in one read-write transaction. It first calls
 * eliminarPreguntasExamen, then runs a bulk delete on Formula by the given id, and finally runs a
 * bulk delete on the exam row itself.
 */
package com.midanix.tcap.db.repository;

import app.exam.Exam;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface ExamenDesarrolloRepository extends ExamenBuilderRepository, JpaRepository<Exam, Long> {

    @Modifying
    @Query(
          """
          DELETE FROM Formula f
                WHERE f.id = :idExamen

          """
    )
    void deleteFormulasByExamen(final Long idExamen);

    @Modifying
    @Query(
          """
          DELETE FROM Examen e
                WHERE e.id = :idExamen

          """
    )
    void deleteExamenById(final Long idExamen);

    /**
     * @param idExamen id del examen a eliminar
     */
    @Transactional
    default void deleteExamenCompleto(final Long idExamen) {
        // The exam row is deleted last, after both other steps that take the same id. The bulk
        // statements bypass the persistence context, so entities already loaded stay in memory as
        // they were.
        eliminarPreguntasExamen(idExamen);
        deleteFormulasByExamen(idExamen);
        deleteExamenById(idExamen);
    }
}
