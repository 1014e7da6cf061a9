/*
 * Declares the student queries that validate a batch of imported PersonForm records and look up
 * Student rows by DNI or identifier.
 */
package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

import app.alumnos.importacion.PersonForm;
import app.exam.Student;

/**
 * Every query here runs read-only, validarAlumnos included.
 */
@Transactional(readOnly = true)
public interface AlumnoQueries {
	List<PersonForm> validarAlumnos(final List<PersonForm> alumnos);

	boolean existsByIdentificadorExcludingId(final Long idAlumno, final Integer identificador);

	Optional<Student> findAlumnoByDni(final String dni);

	Student findAlumnoByDniAndIdentificador(final String dni, final Integer identificador);

	Optional<Student> findAlumnoByIdentificador(final Integer id);

}
