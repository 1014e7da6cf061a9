/*
 * Loads students in one query together with their enrollments, courses, subjects and optional
 * image, and makes findById use that eager load.
 */
package com.midanix.tcap.db.repository;

import app.exam.Student;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface AlumnoRepository  extends AlumnoQueries, JpaRepository<Student, Long> {

    /**
     * Left joins keep students who have no enrollment.
     */
    @Query(	"          SELECT l\n" +
			"            FROM Alumno l\n" +
    		" LEFT JOIN FETCH l.cursos u\n" +
			" LEFT JOIN FETCH u.curso k\n" +
			" LEFT JOIN FETCH k.asignatura a\n" +
			"LEFT JOIN FETCH l.imagen i\n" +
    		"           WHERE l.id = :idAlumno\n" )
    Optional<Student> findConCursosById(Long idAlumno);

    /**
     * The inner joins mean a student found by email but enrolled in no course gives an empty
     * result, unlike the left-joined id lookup.
     */
    @Query(	"          SELECT l\n" +
			"            FROM Alumno l\n" +
    		"INNER JOIN FETCH l.cursos u\n" +
			"INNER JOIN FETCH u.curso k\n" +
			"INNER JOIN FETCH k.asignatura a\n" +
			"LEFT JOIN FETCH l.imagen i\n" +
    		"           WHERE l.correo = :correo\n" )
    Optional<Student> findConCursosByCorreo(String correo);
	
	@Override
	default Optional<Student> findById(Long id) {
        return findConCursosById(id);
    }
}
