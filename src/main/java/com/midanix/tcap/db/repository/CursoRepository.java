/*
 * Reads and maintains courses. A course is usually loaded with its subject, centre, centre image,
 * topics and group in one query. Deleting a course also deletes its subject once no course refers
 * to it. Course lists are limited to the group in the current ExamConfig. Duplicate checks compare
 * subject and course codes without regard to case inside one centre.
 */
package com.midanix.tcap.db.repository;

import app.dto.CourseDto;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.exam.Course;
import app.exam.Subject;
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
public interface CursoRepository extends CursoQueryRepository, JpaRepository<Course, Long> {

    /**
     *
     * @param idCurso
     * @return Optional con el Curso
     */
    @Query(
              "          SELECT k\n"
            + "            FROM Curso k\n"
            + "INNER JOIN FETCH k.asignatura a\n"
            + "INNER JOIN FETCH a.centro c\n"
            + " LEFT JOIN FETCH c.imagen i\n"
            + " LEFT JOIN FETCH k.temas t\n"
            + " LEFT JOIN FETCH k.grupo g\n"
            + "           WHERE k.id = :idCurso\n"
    )
    Optional<Course> findByIdConDetalles(final Long idCurso);

    /**
     *
     * @param idAsignatura
     * @param codigoCurso
     * @return Optional con el Curso
     */
    @Query(
              "          SELECT k\n"
            + "            FROM Curso k\n"
            + "INNER JOIN FETCH k.asignatura a\n"
            + "INNER JOIN FETCH a.centro c\n"
            + " LEFT JOIN FETCH c.imagen i\n"
            + " LEFT JOIN FETCH k.temas t\n"
            + " LEFT JOIN FETCH k.grupo g\n"
            + "           WHERE a.id = :idAsignatura\n"
            + "             AND k.codigo = :codigoCurso\n"
    )
    Optional<Course> findByAsignaturaIdAndCodigo(
            final Long idAsignatura,
            final String codigoCurso);

    /**
     *
     * @param curso
     * @return Optional con el Curso
     */
    default Optional<Course> findByCurso(final Course curso) {
        // A course not saved yet is found through its subject id and course code; a saved one
        // through its id. For example, subject 7 with code "A1" is found by the pair (7, "A1").
        return (curso.getId() == null)
                ? findByAsignaturaIdAndCodigo(curso.getSubject().getId(), curso.getCode())
                : findByIdConDetalles(curso.getId());
    }

    /**
     *
     * @param idCurso id del curso
     * @return lista de DTOs con los campos necesarios
     */
    @Query(
              "    SELECT new app.dto.ExamSession (\n"
            + "        e.id, e.date, e.description)\n"
            + "      FROM Examen e\n"
            + "INNER JOIN e.course k\n"
            + "     WHERE e.course.id = :idCurso\n"
            + "  ORDER BY e.date\n"
    )
    List<ExamSession> findExamenesByCurso(final Long idCurso);

    /**
     * True while at least one course still refers to the subject.
     */
    boolean existsByAsignatura(final Subject asignatura);

    /**
     * A bulk JPQL delete that returns the number of rows removed. It does not pass through the
     * persistence context.
     */
    @Modifying
    @Query(
              "DELETE FROM Asignatura a\n"
            + "      WHERE a.id = :id\n\n"
    )
    int deleteAsignaturaById(final Long id);

    /**
     * @param idCurso el id del curso a eliminar, con
     * su asignatura, si ya no tiene ningun curso mas
     */
    @Transactional
    default void deleteCursoCascade(final Long idCurso) {
        final Course curso = findByIdConDetalles(idCurso).orElse(null);
        // The course is deleted before the check below, so the subject counts as empty once this
        // was its last course.
        deleteById(curso.getId());
        // Only a subject left without courses is removed. For example, if a subject had courses 3
        // and 8 and course 3 is deleted, the subject stays.
        if (!existsByAsignatura(curso.getSubject())) {
            deleteAsignaturaById(curso.getSubject().getId());
        }
    }


    @Transactional
    default void deleteCursos(final Set<Long> idCursos) {
        // Each id runs the full cascade. All of them share the transaction opened here, so an
        // unchecked exception on any id also rolls back the earlier deletions.
        idCursos.forEach(id -> deleteCursoCascade(id));
    }


    /**
     *
     * @param idCentro id del centro
     * @return lista de DTOs con los campos necesarios
     */
    @Query(
            """
                SELECT new app.dto.CourseDto (
                    k.id, k.codigo, a.codigo, a.nombre)
                  FROM Curso k
            INNER JOIN k.asignatura a
            INNER JOIN k.grupo g
                 WHERE g.id = :idGrupo
                   AND a.centro.id = :idCentro
              ORDER BY k.codigo ASC
            """
    )
    List<CourseDto> findCursoDtosByGrupoAndCentro(
            final Long idGrupo,
            final Long idCentro);

    /**
     * Always uses the configured group. Unlike the centre lookups, there is no null branch here.
     */
    default List<CourseDto> findCursoDtosByCentro(final Long idCentro) {
        return findCursoDtosByGrupoAndCentro(ExamConfig.getInstance().getGroup().getId(), idCentro);
    }

    @Query(
            """
                SELECT new app.dto.CourseOption (
                    k.id, k.codigo)
                  FROM Curso k
            INNER JOIN k.grupo g
                 WHERE g.id = :idGrupo
                   AND k.asignatura.id = :idAsignatura
              ORDER BY k.codigo DESC
            """
    )
    List<CourseOption> findCursoItemsByGrupoAndAsignatura(
            final Long idGrupo,
            final Long idAsignatura);

    /**
     * Same group rule as findCursoDtosByCentro. The options come back in descending code order.
     */
    default List<CourseOption> findCursoItemsByAsignatura(final Long idAsignatura) {
        return findCursoItemsByGrupoAndAsignatura(ExamConfig.getInstance().getGroup().getId(), idAsignatura);
    }

    /**
     * LOWER on both sides makes the match case-insensitive, and LIKE makes % and _ in the code act
     * as wildcards. Because courses are counted, a subject with no course never counts.
     */
    @Query(
            """
               SELECT COUNT(k) > 0
                 FROM Curso k
           INNER JOIN k.asignatura a
                WHERE a.centro.id = :idCentro
                  AND a.id <> :idAsignatura
                  AND LOWER (a.codigo) LIKE LOWER(:asignaturaCodigo)
           """
    )
    boolean existsOtraAsignaturaConCodigo(
            final Long idCentro,
            final Long idAsignatura,
            final String asignaturaCodigo
    );

    /**
     * True when the centre already has a course with this course code under a subject with this
     * subject code.
     */
    @Query(
            """
               SELECT COUNT(k) > 0
                 FROM Curso k
           INNER JOIN k.asignatura a
                WHERE a.centro.id = :idCentro
                  AND LOWER (a.codigo) LIKE LOWER(:asignaturaCodigo)
                  AND LOWER (k.codigo) LIKE LOWER(:cursoCodigo)
           """
    )
    boolean existsCursoConCodigo(
            final Long idCentro,
            final String asignaturaCodigo,
            final String cursoCodigo
    );

    /**
     * Example: centre 5, subject 7, codes "mat" and "A1". The result is true if the centre already
     * has course "A1" under a subject coded "MAT". It is also true if subject 9, coded "Mat", has
     * any course.
     */
    default boolean existsDuplicado(
            final Long idCentro,
            final Long idAsignatura,
            final String codigoAsignatura,
            final String codigoCurso
    ) {
        // The cheaper exact-pair check runs first. Its true result skips the second query.
        if (existsCursoConCodigo(idCentro, codigoAsignatura, codigoCurso))
            return true;
        return existsOtraAsignaturaConCodigo(idCentro, idAsignatura, codigoAsignatura);
    }

    /**
     * @param curso objeto a persistir
     * @return el curso guardado
     */
    @Transactional
    default Course guardarCurso(final Course curso) {
        if (curso.getId() != null) {
            final Course k = findByIdConDetalles(curso.getId()).orElse(null);
        }
        // Spring Data's save persists an entity it considers new and merges any other, returning
        // the managed instance.
        return save(curso);
    }

    // carga el curso con sus detalles
    @Override
    @Query(
              "          SELECT k\n"
            + "            FROM Curso k\n"
            + "INNER JOIN FETCH k.asignatura a\n"
            + "INNER JOIN FETCH a.centro c\n"
            + " LEFT JOIN FETCH c.imagen i\n"
            + " LEFT JOIN FETCH k.temas t\n"
            + " LEFT JOIN FETCH k.grupo g\n"
            + "           WHERE k.id = :idCurso\n"
    )
    default Optional<Course> findById(final Long idCurso) {
        // Sends plain findById calls to the detailed query, so id lookups bring the subject,
        // centre, image, topics and group. The inner joins mean a course lacking a subject or
        // centre is not found.
        return findByIdConDetalles(idCurso);
    }
}
