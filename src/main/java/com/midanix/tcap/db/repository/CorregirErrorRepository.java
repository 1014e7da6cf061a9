/*
 * Loads and deletes an exam's correction errors, split by the asignar flag: false selects the
 * plain list and true the assigned one. Reads fetch each error's image in the same query. Deletes
 * first load the matching entities and then remove them.
 */
package com.midanix.tcap.db.repository;

import app.exam.CorregirError;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface CorregirErrorRepository extends CorreccionRepository, JpaRepository<CorregirError, Long> {

    /**
     *
     * @param idExamen identificador del examen
     * @param asignar cierto para los asignados
     * @return lista de errores de corrección del examen, con su imagen
     */
    @Query(
              "          SELECT c\n"
            + "            FROM CorregirError c\n"
            + "LEFT JOIN FETCH c.imagen i\n"
            + "          WHERE c.examen.id = :idExamen\n"
            + "            AND c.asignar = :asignar\n"
    )
    List<CorregirError> findByExamenAndAsignar(
            final Long idExamen,
            final boolean asignar);

    /**
     * Unassigned errors only, meaning asignar is false.
     */
    default List<CorregirError> findByExamen(final Long idExamen) {
        return findByExamenAndAsignar(idExamen, false);
    }

    /**
     * Assigned errors only, meaning asignar is true.
     */
    default List<CorregirError> findAsignadosByExamen(final Long idExamen) {
        return findByExamenAndAsignar(idExamen, true);
    }

    /**
     * @param idCorregirError identificador de la correción
     */
    @Transactional
    default void deleteCorregirError(final Long idCorregirError) {
        deleteById(idCorregirError);
    }

    /**
     * Marked read-write, overriding the interface's read-only default. The two wrappers below only
     * fix the flag.
     */
    @Transactional
    default void deleteByExamenAndAsignar(final Long idExamen, final boolean asignar) {
        // deleteAll removes each loaded entity through the entity manager, so entity-level
        // cascades apply. An exam with no matching errors deletes nothing.
        deleteAll(findByExamenAndAsignar(idExamen, asignar));
    }

    @Transactional
    default void deleteByExamen(final Long idExamen) {
        deleteByExamenAndAsignar(idExamen, false);
    }

    @Transactional
    default void deleteAsignadosByExamen(final Long idExamen) {
        deleteByExamenAndAsignar(idExamen, true);
    }
}
