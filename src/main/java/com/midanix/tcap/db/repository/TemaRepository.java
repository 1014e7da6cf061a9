package com.midanix.tcap.db.repository;

import app.exam.Topic;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio para tema.
 */
@Repository
@Transactional(readOnly = true)
public interface TemaRepository extends JpaRepository<Topic, Long> {

    // --------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------

    /**
     * Cargamos el tema junto con su curso y asignatura.
     *
     * @param idTema Id del tema
     *
     * @return Tema con su curso y asignatura
     */
    @Override
    @Query("          SELECT t\n" +
           "            FROM Tema t\n" +
           "INNER JOIN FETCH t.curso k\n" +
           "INNER JOIN FETCH k.asignatura a\n" +
           "           WHERE t.id = :idTema\n")
    Optional<Topic> findById(Long idTema);
}
