/*
 * Reads centres, mostly loading each centre together with its image in a single query. Lookups can
 * be limited to centres that own a subject with a course in a given group. A null group id removes
 * that limit. findByCentro takes the group from the current ExamConfig and picks the lookup by id
 * or by code. The interface is read-only by default, and deleteCentro opens its own read-write
 * transaction.
 */
package com.midanix.tcap.db.repository;

import app.dto.CenterRef;
import app.exam.Center;
import app.exam2.ExamConfig;

import java.util.List;
import java.util.Optional;

import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface CentroRepository extends CentroGrupoRepository, JpaRepository<Center, Long> {

    /**
     * The fetch join loads the image in the same query, so callers can read it without a second
     * load. Because the join is LEFT, a centre with no image still matches.
     */
    @Query(
              "         SELECT c\n"
            + "           FROM Centro c\n"
            + "LEFT JOIN FETCH c.imagen i\n"
            + "          WHERE c.id = :idCentro\n"
    )
    @QueryHints(
            @QueryHint(name = "hibernate.query.passDistinctThrough", value = "false")
    )
    Optional<Center> findByIdConImagen(final Long idCentro);


    /**
     * @param idGrupo (null == usuario VALIDO)
     */
    @Query(
              "         SELECT c\n"
            + "           FROM Centro c\n"
            + "      LEFT JOIN c.asignaturas a\n"
            + "      LEFT JOIN a.cursos k\n"
            + "      LEFT JOIN k.grupo g\n"
            + "LEFT JOIN FETCH c.imagen i\n"
            + "          WHERE c.id = :idCentro\n"
            + "            AND (:idGrupo IS NULL OR g.id = :idGrupo)\n"
    )
    @QueryHints(
            @QueryHint(name = "hibernate.query.passDistinctThrough", value = "false")
    )
    Optional<Center> findByIdConGrupo(final Long idGrupo, final Long idCentro);


    /**
     * @param idGrupo (null == usuario VALIDO)
     */
    @Query(
              "         SELECT c\n"
            + "           FROM Centro c\n"
            + "      LEFT JOIN c.asignaturas a\n"
            + "      LEFT JOIN a.cursos k\n"
            + "      LEFT JOIN k.grupo g\n"
            + "LEFT JOIN FETCH c.imagen i\n"
            + "          WHERE c.codigo = :codigoCentro\n"
            + "            AND (:idGrupo IS NULL OR g.id = :idGrupo)\n"
    )
    @QueryHints(
            @QueryHint(name = "hibernate.query.passDistinctThrough", value = "false")
    )
    Optional<Center> findByCodigoConGrupo(final Long idGrupo, final String codigoCentro);



    /**
     * Looks up the given centre again through the database, applying the group rule whichever
     * lookup is used.
     */
    default Optional<Center> findByCentro(final Center centro) {
        // A valid user gets null, which makes the query's "IS NULL OR" test true, so the id or
        // code alone decides. Any other user is limited to the configured group: with group 4,
        // only a centre with a course in group 4 is found.
        final Long idGrupo = ExamConfig.getInstance().isValidUser()
                ? null
                : ExamConfig.getInstance().getGroup().getId();
        // A centre with no id yet is matched by its code; otherwise the id is used.
        return (centro.getId() == null)
                ? findByCodigoConGrupo(idGrupo, centro.getCode())
                : findByIdConGrupo(idGrupo, centro.getId());
    }

    /**
     * The inner joins mean a centre is found only when one of its subjects has a course with the
     * given id.
     */
    @Query(
              "         SELECT c\n"
            + "           FROM Centro c\n"
            + "LEFT JOIN FETCH c.imagen i\n"
            + "     INNER JOIN c.asignaturas a\n"
            + "     INNER JOIN a.cursos k\n"
            + "          WHERE k.id = :idCurso\n"
    )
    @QueryHints(
            @QueryHint(name = "hibernate.query.passDistinctThrough", value = "false")
    )
    Optional<Center> findByCurso(final Long idCurso);


    /**
     * @param idCentro el centro a eliminar
     */
    @Transactional
    default void deleteCentro(final Long idCentro) {
        // Loads the centre with its image first, then deletes by the id of the entity found.
        deleteById(findByIdConImagen(idCentro).orElse(null).getId());
    }

    /**
     * Derived queries on the codigo property: true when any centre has the code, and the number of
     * centres with it.
     */
    boolean existsByCodigo(final String codigo);
    int countByCodigo(final String codigo);
    /**
     * Returns countByCodigo's result unchanged.
     */
    default int countCentrosByCodigo(final String codigoCentro) {
        return countByCodigo(codigoCentro);
    }


    /**
     * @return lista de DTOs con los campos necesarios
     */
    @Query(
            """
               SELECT DISTINCT new app.dto.CenterRef (
                   c.id, c.codigo, c.nombre)
                 FROM Centro c
            LEFT JOIN c.asignaturas a
            LEFT JOIN a.cursos k
            LEFT JOIN k.grupo g
                WHERE :idGrupo IS NULL OR g.id = :idGrupo
             ORDER BY c.codigo
            """
    )
    List<CenterRef> findItemsByGrupo(final Long idGrupo);


    // carga el centro con su imagen
    @Override
    @Query(
              "         SELECT c\n"
            + "           FROM Centro c\n"
            + "LEFT JOIN FETCH c.imagen i\n"
            + "          WHERE c.id = :idCentro\n"
    )
    @QueryHints(
            @QueryHint(name = "hibernate.query.passDistinctThrough", value = "false")
    )
    default Optional<Center> findById(final Long idCentro) {
        // Sends plain findById calls to the image-fetching query, so every lookup by id through
        // this repository also brings the centre's image.
        return findByIdConImagen(idCentro);
    }
}
