/*
 * Manages course groups and the courses attached to them. Lookups by id or by code fetch the
 * group's member links together with their users. Each lookup has a variant that only returns the
 * group when the given user is its coordinator. findGrupoByCodigoOrId chooses among the four
 * lookups from the current user in ExamConfig. Saving and deleting keep the group link on courses
 * in step through bulk JPQL updates inside writable transactions.
 */
package com.midanix.tcap.db.repository;

import app.dto.CourseDto;
import app.dto.GroupDto;
import app.exam.CourseGroup;
import app.exam.User;
import app.exam2.ExamConfig;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface GrupoRepository extends GroupRepository, JpaRepository<CourseGroup, Long> {
    @Query("""
            SELECT g
              FROM Grupo g
         LEFT JOIN FETCH g.usuarios s
         LEFT JOIN FETCH s.usuario u
             WHERE g.id = :idGrupo
            """)
    Optional<CourseGroup> findGrupoWithUsuarios(final Long idGrupo);

    /**
     * The subquery keeps only groups where the user's membership has coordinador = 'T'. For any
     * other user the result is empty.
     */
    @Query("""
            SELECT g
              FROM Grupo g
         LEFT JOIN FETCH g.usuarios s
         LEFT JOIN FETCH s.usuario u
             WHERE g.id = :idGrupo
               AND g.id IN (SELECT r.grupo.id
                              FROM UsuarioGrupo r
                             WHERE r.usuario.id = :idUsuario
                               AND r.coordinador = 'T')
            """)
    Optional<CourseGroup> findGrupoCoordinado(final Long idGrupo, final Long idUsuario);

    @Query("""
            SELECT g
              FROM Grupo g
         LEFT JOIN FETCH g.usuarios s
         LEFT JOIN FETCH s.usuario u
             WHERE g.codigo = :codigo
            """)
    Optional<CourseGroup> findGrupoByCodigo(final String codigo);

    /**
     * Spring Data derives this query from the method name, so no JPQL is needed.
     */
    boolean existsGrupoByCodigo(final String codigo);

    @Query("""
            SELECT g
              FROM Grupo g
         LEFT JOIN FETCH g.usuarios s
         LEFT JOIN FETCH s.usuario u
             WHERE g.codigo = :codigo
               AND g.id IN (SELECT r.grupo.id
                              FROM UsuarioGrupo r
                             WHERE r.usuario.id = :idUsuario
                               AND r.coordinador = 'T')
            """)
    Optional<CourseGroup> findGrupoByCodigoCoordinado(final String codigo, final Long idUsuario);

    /**
     * The id takes priority over the code. Administrators see any group; other users only see
     * groups they coordinate. For example, a non-admin asking for id 5 gets findGrupoCoordinado(5,
     * their id).
     */
    default Optional<CourseGroup> findGrupoByCodigoOrId(final CourseGroup grupo) {
        final User usuario = ExamConfig.getInstance().getUser();
        if (grupo.getId() != null) {
            return usuario.isAdmin() ? findGrupoWithUsuarios(grupo.getId()) : findGrupoCoordinado(grupo.getId(), usuario.getId());
        } else {
            return usuario.isAdmin() ? findGrupoByCodigo(grupo.getCode()) : findGrupoByCodigoCoordinado(grupo.getCode(), usuario.getId());
        }
    }

    @Query("""
           SELECT new app.dto.CourseDto (
               k.id, k.codigo, a.codigo, a.nombre, c.codigo)
             FROM Curso k
       INNER JOIN k.asignatura a
       INNER JOIN a.centro c
            WHERE k.grupo.id = :idGrupo
         ORDER BY c.codigo, a.codigo, k.codigo
        """)
    List<CourseDto> findCursosByGrupoId(final Long idGrupo);

    /**
     * Null inputs become "" for the name and the lower code bound and "zzzzzzzzzz" for the upper
     * bound, so the search methods always receive three non-null strings.
     */
    default List<GroupDto> findGruposByFiltro(final String nombre, final String codigoDesde, final String codigoHasta, final boolean usuarios) {
        final String nombreFiltro = nombre == null ? "" : nombre;
        final String codigoDesdeFiltro = codigoDesde == null ? "" : codigoDesde;
        final String codigoHastaFiltro = codigoHasta == null ? "zzzzzzzzzz" : codigoHasta;

        if (usuarios) {
            return searchGroupsWithUsers(nombreFiltro, codigoDesdeFiltro, codigoHastaFiltro);
        } else {
            return searchGroups(nombreFiltro, codigoDesdeFiltro, codigoHastaFiltro);
        }
    }

    /**
     * Detaches the listed courses from whatever group they belong to, and returns the number of
     * courses changed.
     */
    @Modifying
    @Query("""
               UPDATE Curso k
                  SET k.grupo = null
                WHERE k.id IN :ids
            """)
    int clearGrupoFromCursos(final Set<Long> ids);

    /**
     * Points every listed course at the group with the given id, and returns the number of courses
     * changed.
     */
    @Modifying
    @Query("""
               UPDATE Curso k
                  SET k.grupo.id = :idGrupo
                WHERE k.id IN :ids
            """)
    int assignGrupoToCursos(final Set<Long> ids, final Long idGrupo);

    @Transactional
    default CourseGroup saveGrupo(final CourseGroup grupo) {
        // A new group is persisted first so that it has an id before any course is pointed at it.
        // It is then reloaded with its users.
        if (grupo.getId() == null) {
            persistGroup(grupo);

            // The bulk update is skipped when no courses were added.
            if (!grupo.getAddedCourseIds().isEmpty()) {
                assignGrupoToCursos(grupo.getAddedCourseIds(), grupo.getId());
            }
            return findGrupoWithUsuarios(grupo.getId()).orElse(null);
        } else {
            CourseGroup actual = findGrupoWithUsuarios(grupo.getId()).orElse(null);

            // Removed courses are cleared before added ones are assigned. A course id present in
            // both sets therefore ends up attached to the group.
            if (!grupo.getRemovedCourseIds().isEmpty()) {
                clearGrupoFromCursos(grupo.getRemovedCourseIds());
            }
            if (!grupo.getAddedCourseIds().isEmpty()) {
                assignGrupoToCursos(grupo.getAddedCourseIds(), grupo.getId());
            }
            return save(grupo);
        }
    }

    @Modifying
    @Query("""
               UPDATE Curso k
                  SET k.grupo = null
                WHERE k.grupo.id = :idGrupo
            """)
    int removeGrupoFromCursos(final Long idGrupo);

    @Transactional
    default void deleteGrupo(final Long idGrupo) {
        // Detaches every course from the group before the group row itself is deleted.
        removeGrupoFromCursos(idGrupo);
        deleteById(findGrupoWithUsuarios(idGrupo).orElse(null).getId());
    }

    /**
     * Delegates the standard lookup so that findById also fetches the members and their users.
     */
    @Override
    @Query("""
            SELECT g
              FROM Grupo g
         LEFT JOIN FETCH g.usuarios s
         LEFT JOIN FETCH s.usuario u
             WHERE g.id = :idGrupo
            """)
    default Optional<CourseGroup> findById(final Long idGrupo) {
        return findGrupoWithUsuarios(idGrupo);
    }
}
