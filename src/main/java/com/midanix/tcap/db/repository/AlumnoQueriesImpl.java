/*
 * Validates batches of imported students and looks them up through JPQL on the Alumno entity.
 * validarAlumnos first checks the batch against itself and keeps the first record seen for each
 * numeric identifier. It then compares each kept record with stored students through
 * findAlumnoByDni and findAlumnoByIdentificador and sets flags on the records.
 */
package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import app.alumnos.importacion.PersonForm;
import app.exam.Student;
import app.exam2.ExportUtils;

public class AlumnoQueriesImpl implements AlumnoQueries {
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<PersonForm> validarAlumnos(final List<PersonForm> alumnos) {
		// Keyed by numeric identifier, it holds only the first record seen for each one. Hashtable
		// rejects null keys, so null identifiers are handled before any put.
		Map<Integer, PersonForm> mapaAlumnos = new Hashtable<>();

		List<PersonForm> generados = new ArrayList<>();
		Set<String> setDnis = new HashSet<>();
		Set<String> setNius = new HashSet<>();
		Set<String> setCorreos = new HashSet<>();

		// A repeated identifier flags the first record kept for it, not the current record.
		// Repeated DNI, NIU or email values are flagged through registrado. With two records
		// sharing identifier 5 and the same DNI, only the first record gets both flags.
		for (PersonForm alumno : alumnos) {
			// These records never enter the map. They still go through the DNI, NIU and email
			// duplicate checks and are removed from the result at the end.
			if (alumno.defaultSex()) {
				generados.add(alumno);
			} else if (alumno.getIdentificadorNumerico() == null) {
				alumno.setIdentificadorIncorrecto(true);
				continue;
			} else if (mapaAlumnos.get(alumno.getIdentificadorNumerico()) == null) {
				// A missing DNI takes precedence and skips the identifier check. Otherwise the
				// identifier is marked incorrect when it is 0, has more than eight digits
				// (123456789 fails, 12345678 passes) or its raw string contains a non-digit.
				if (alumno.getDni() == null || alumno.getDni().isEmpty())
					alumno.setDniIncorrecto(true);
				else if (alumno.getIdentificadorNumerico().equals(0)
					|| alumno.getIdentificadorNumerico().toString().length() > 8 || (alumno.getIdentificador() != null
						&& !alumno.getIdentificador().chars().allMatch(Character::isDigit)))
					alumno.setIdentificadorIncorrecto(true);

				mapaAlumnos.put(alumno.getIdentificadorNumerico(), alumno);
			} else
				(mapaAlumnos.get(alumno.getIdentificadorNumerico())).setIdentificadorDuplicado(true);

			// Verificar duplicado de DNI
			if (alumno.getDni() != null && !setDnis.add(alumno.getDni()))
				registrado(mapaAlumnos, alumno).setDniDuplicado(true);

			// Verificar duplicado de NIU
			if (alumno.getNiu() != null && !setNius.add(alumno.getNiu()))
				registrado(mapaAlumnos, alumno).setNiuDuplicado(true);

			// Verificar duplicado de correo
			if (alumno.getEmail() != null && !setCorreos.add(alumno.getEmail()))
				registrado(mapaAlumnos, alumno).setCorreoDuplicado(true);
		}

		// Records flagged as duplicated are skipped. A stored student found by DNI either supplies
		// the identifier to generated records or confirms an equal one. Otherwise, a stored
		// student with the same identifier whose name or surnames differ, ignoring case, sets
		// identificadorExiste.
		if (mapaAlumnos.size() > 0) {
			for (PersonForm alumno : mapaAlumnos.values()) {
				if (alumno.isIdentificadorDuplicado() == true)
					continue;

				Student dniAlumno = alumno.getDni() == null ? null : findAlumnoByDni(alumno.getDni()).orElse(null);
				if (alumno.isGenerado() && dniAlumno != null) {
					alumno.setIdentifier(dniAlumno.getIdentifier());
					continue;
				} else if (!alumno.isGenerado() && dniAlumno != null
					&& dniAlumno.getIdentifier().equals(alumno.getIdentificadorNumerico()))
					continue;

				Student identificadorAlumno = findAlumnoByIdentificador(alumno.getIdentificadorNumerico()).orElse(null);
				if (identificadorAlumno != null)
					if (!identificadorAlumno.getName().equalsIgnoreCase(alumno.getName())
						|| !identificadorAlumno.getSurnames().equalsIgnoreCase(alumno.getSurnames()))
						alumno.setIdentificadorExiste(true);
			}
		}

		// Mutates and returns the caller's own list, minus the defaultSex records.
		alumnos.removeAll(generados);
		return alumnos;
	}

	/**
	 * Returns the first record kept for the same identifier, so duplicate flags gather on it.
	 * Falls back to the record itself when its identifier is null or not mapped.
	 */
	private PersonForm registrado(final Map<Integer, PersonForm> mapaAlumnos, final PersonForm alumno) {
		PersonForm registrado = alumno.getIdentificadorNumerico() == null ? null
			: mapaAlumnos.get(alumno.getIdentificadorNumerico());
		return registrado != null ? registrado : alumno;
	}

	@Override
	public boolean existsByIdentificadorExcludingId(final Long id_alumno, final Integer identificador) {
		// A null id_alumno counts every student with the identifier; otherwise that one student is
		// excluded.
		String jpql = """
				      SELECT COUNT(l)
				        FROM Alumno l
				       WHERE (:id_alumno IS NULL OR  l.id <> :id_alumno)
				         AND l.identificador = :identificador
				""";

		Long count = entityManager.createQuery(jpql, Long.class).setParameter("id_alumno", id_alumno)
			.setParameter("identificador", identificador)
			.getResultList()
			.get(0);

		return count > 0 ? true : false;
	}

	@Override
	public Optional<Student> findAlumnoByDni(final String dni) {
		String jpql = """
				SELECT l
				  FROM Alumno l
				 WHERE l.dni = :dni
				    OR l.dni LIKE :dni_no_letra
				    OR l.dni LIKE :dni_no_cero
				    OR l.dni LIKE :dni_guion
				""";

		// Matches the stored DNI exactly or against three variants. If the stripped value were
		// 0012345, the second variant is 12345 and the third is 0012345-_, where _ in LIKE matches
		// exactly one character. The regex keeps at least one character, so 000 becomes 0.
		final String dni_no_letra = ExportUtils.stripDniSuffix(dni);
		final String dni_no_cero = dni_no_letra.replaceFirst("^0+(?!$)", "");
		final String dni_guion = dni_no_letra + "-_";

		return entityManager.createQuery(jpql, Student.class)
			.setParameter("dni", dni)
			.setParameter("dni_no_letra", dni_no_letra)
			.setParameter("dni_no_cero", dni_no_cero)
			.setParameter("dni_guion", dni_guion)
			.getResultStream().findFirst();
	}

	@Override
	public Student findAlumnoByDniAndIdentificador(final String dni, final Integer identificador) {
		String jpql = """
				SELECT l
				  FROM Alumno l
				 WHERE l.dni = :dni
				   AND l.identificador = :identificador
				""";

		return entityManager.createQuery(jpql, Student.class)
			.setParameter("dni", dni)
			.setParameter("identificador", identificador)
			.getResultStream().findFirst().orElse(null);
	}

	@Override
	public Optional<Student> findAlumnoByIdentificador(final Integer identificador) {
		String jpql = """
				    SELECT l
				      FROM Alumno l
				     WHERE l.identificador = :identificador
				""";

		return entityManager.createQuery(jpql, Student.class)
			.setParameter("identificador", identificador)
			.getResultStream().findFirst();
	}

}
