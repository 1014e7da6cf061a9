/*
 * Deletes tags in bulk by name, the tag's String key, with one JPQL statement. Being a bulk
 * statement, it skips the persistence context, so tag entities already loaded in the session are
 * not marked removed.
 */
package com.midanix.tcap.db.repository;

import app.exam.Tag;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface EtiquetaRepository extends EtiquetaRepository2, JpaRepository<Tag, String> {

    /**
     * Removes every tag whose name is in the list, in a single statement.
     */
    @Modifying
    @Query(
              "DELETE FROM Etiqueta\n"
            + "      WHERE nombre IN :etiquetas\n\n"
    )
    void deleteByNombres(final List<String> etiquetas);
}
