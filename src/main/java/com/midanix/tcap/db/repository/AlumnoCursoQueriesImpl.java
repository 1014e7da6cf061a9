/*
 * Deletes one enrolment, found again by its id inside a transaction, either together with its
 * whole student or on its own.
 */
package com.midanix.tcap.db.repository;

import app.exam.Student;
import app.exam.StudentCourse;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Transactional;

public class AlumnoCursoQueriesImpl implements AlumnoCursoQueries {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	@Transactional
	public void deleteAlumnoCurso(final StudentCourse alumnoCurso, final boolean eliminarAlumno) {
		final StudentCourse matricula = entityManager.find(StudentCourse.class, alumnoCurso.getId());
		// An id with no stored enrolment is ignored rather than reported.
		if (matricula == null) {
			return;
		}
		if (eliminarAlumno) {
			// Las matrículas y la imagen se eliminan con el alumno
			entityManager.remove(entityManager.find(Student.class, matricula.getStudent().getId()));
		} else {
			// Removing the enrolment from the student's collection first keeps the managed student
			// from still referring to a deleted entity.
			matricula.getStudent().getCursos().remove(matricula);
			entityManager.remove(matricula);
		}
	}
}
