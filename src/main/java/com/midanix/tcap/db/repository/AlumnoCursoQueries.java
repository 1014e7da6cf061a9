package com.midanix.tcap.db.repository;

import app.exam.StudentCourse;

import org.springframework.transaction.annotation.Transactional;

/**
 * Operaciones sobre la matrícula de un alumno que necesitan el gestor de entidades.
 */
@Transactional(readOnly = true)
public interface AlumnoCursoQueries {

	/**
	 * Elimina la matrícula del alumno en su curso y, si se pide, el alumno con todas sus matrículas e imagen.
	 */
	@Transactional
	void deleteAlumnoCurso(StudentCourse alumnoCurso, boolean eliminarAlumno);
}
