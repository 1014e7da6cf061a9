/*
 * Queries and updates student-course enrollments, each linking one student to one course, and adds
 * default methods that combine the annotated queries. Lookups find an enrollment by student id,
 * identifier or DNI. The listing, counting and navigation queries all sort students by surnames
 * and then first name, so a student's position, previous and next match the listed order. Batch
 * methods move or add enrollments for a list of student DTOs and return the total row count, and
 * every method runs read-only unless it declares its own transaction.
 */
package com.midanix.tcap.db.repository;

import app.dto.AlumnoCursoExportarDto;
import app.dto.ExamGrade;
import app.dto.StudentDto;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam.StudentCourseId;
import app.exam2.ExamUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio para las relaciones alumno/curso
 */
@Repository
@Transactional(readOnly = true)
public interface AlumnoCursoRepository extends AlumnoProcesoRepository, AlumnoCursoQueries, JpaRepository<StudentCourse, StudentCourseId> {
	
	/**
	 * Chooses the lookup from what the given enrollment carries: the student id when set,
	 * otherwise the identifier, and the DNI only when both are null. The enrollment's student and
	 * course must be non-null.
	 */
	public default Optional<StudentCourse> findMatching(final StudentCourse alumnoCurso) {
		if (alumnoCurso.getStudent().getId() != null)
			return findAlumnoByIdAndCursoId(alumnoCurso.getCourse().getId(), alumnoCurso.getStudent().getId());
		else {
			if (alumnoCurso.getStudent().getIdentifier() == null) {
				StudentCourse tempAlumnoCurso = 
				findAlumnoByIdAndDni(alumnoCurso.getCourse().getId(), 
						alumnoCurso.getStudent().getDni()).orElse(null);
				// The row found by DNI is fetched again by its course and student ids; when no row
				// matches the DNI, the result is empty and no second query runs.
				return tempAlumnoCurso == null ? Optional.empty(): 
					findAlumnoByIdAndCursoId(tempAlumnoCurso.getCourse().getId(), tempAlumnoCurso.getStudent().getId());
			} else {
			    return findAlumnoByIdAndIdentificador(alumnoCurso.getCourse().getId(), alumnoCurso.getStudent().getIdentifier());
			}
		}
	}
	
	/**
	 * A null course id switches to a search by subject id and DNI; when a course id is given, the
	 * subject id is ignored.
	 */
	default Optional<StudentCourse> findByAsignaturaCursoDni(final Long idAsignatura, final Long idCurso, final String dni) {
		return idCurso == null ? findAlumnoByIdAndCodigo(idAsignatura, dni) : findAlumnoByIdAndDni(idCurso, dni);
	}
	
	/**
	 * Each DTO also gets the course id and the enrollment entity itself; the sort by surnames then
	 * first name is the one countPrecedingByName and the navigation queries use.
	 */
	@Query("    SELECT new app.dto.StudentDto (\n"
		 + "      l.id, l.dni, l.identificador, l.nombre, l.apellidos, l.enviarCorreo,"
		 + " l.correo, k.id, u)\n"
		 + "      FROM AlumnoCurso u\n"
		 + "INNER JOIN u.alumno l\n"
		 + "INNER JOIN u.curso k\n"
		 + "     WHERE k.id = :idCurso\n"
		 + "  ORDER BY l.apellidos, l.nombre\n")
	List<StudentDto> findDtosByCurso(Long idCurso); 

	@Query("    SELECT new app.dto.AlumnoCursoExportarDto (\n"
		 + "      l.id, l.dni, l.identificador, l.nombre, l.apellidos, l.movil, l.sexo, l.niu, l.correo, u.observaciones)\n"
		 + "      FROM AlumnoCurso u\n"
		 + "INNER JOIN u.alumno l\n"
		 + "INNER JOIN u.curso k\n"
		 + "     WHERE k.id = :idCurso\n"
		 + "  ORDER BY l.apellidos, l.nombre\n")
	List<AlumnoCursoExportarDto> findExportDtosByCurso(Long idCurso);

	@Query("SELECT u\n"
		 + "  FROM AlumnoCurso u\n"
		 + " WHERE u.curso.id = :idCurso\n")
	List<StudentCourse> findByCurso(Long idCurso);

	@Query("    SELECT COUNT(u) > 0\n"
		 + "      FROM AlumnoCurso u\n"
		 + "INNER JOIN u.curso k\n"
		 + "     WHERE k.id = :idCurso\n")
	boolean existsByCurso(Long idCurso);

	/**
	 * Counts the course's enrollments that sort at or before the given names, so the student's own
	 * row is included. Example: with Alonso Ana, Blanco Luis and Blanco Marta enrolled, passing
	 * Blanco and Luis returns 2, the student's 1-based position; students with both names the same
	 * all count.
	 */
	@Query("    SELECT COUNT(u)\n"
		 + "      FROM AlumnoCurso u\n"
		 + "INNER JOIN u.alumno l\n"
		 + "INNER JOIN u.curso k\n"
		 + "     WHERE k.id = :idCurso\n"
		 + "       AND (l.apellidos < :apellidos OR (l.apellidos = :apellidos AND l.nombre <= :nombre))\n")
	int countPrecedingByName(Long idCurso, String apellidos, String nombre);

	/**
	 * Gives the enrollment's 1-based position in its course's alphabetical list, using the names
	 * held by the given student object.
	 */
	default int countPrecedingInCurso(StudentCourse alumnoCurso) {
		return countPrecedingByName(alumnoCurso.getCourse().getId(), alumnoCurso.getStudent().getLastNames(), alumnoCurso.getStudent().getFirstName());
	}

	@Query("SELECT COUNT(u)\n"
		 + "  FROM AlumnoCurso u\n"
		 + " WHERE u.curso.id = :idCurso\n")
	int countByCurso(Long idCurso);

	/**
	 * Bulk JPQL update that moves one enrollment to another course and returns the number of rows
	 * changed, which is 0 when the student is not in the previous course; entities already loaded
	 * are not refreshed by it.
	 */
	@Modifying
	@Query("UPDATE AlumnoCurso\n"
		 + "   SET curso.id = :idCurso\n"
		 + " WHERE alumno.id = :idAlumno\n"
		 + "   AND curso.id = :idCursoAnterior\n")
	int moveToCurso(Long idCurso, Long idAlumno, Long idCursoAnterior);
	
	/**
	 * Mueve alumnos que previamente están en otros cursos
	 */
	default int moveAlumnosToCurso(Long idCurso, List<StudentDto> lista) {
		int i = 0;
		for (StudentDto studentDto : lista) {
			// Students already in the target course are skipped; for the others, the DTO's current
			// course id tells moveToCurso which enrollment to move. idCurso must be non-null, and
			// a DTO with a null course id matches no row, so it adds 0.
			if (!idCurso.equals(studentDto.getCourseId()))
				i = i + moveToCurso(idCurso, studentDto.getId(), studentDto.getCourseId());	
		}
		return i;	
	}

	/**
	 * Native insert of a bare enrollment row with only the two ids; the parameters come course
	 * first, the reverse of the column order.
	 */
	@Modifying
	@Query(value = " INSERT INTO alumno_curso(alumno_id, curso_id)\n"
				 + "      VALUES(:idAlumno, :idCurso)\n", 
	   nativeQuery = true)
	int insertAlumnoCurso(Long idCurso, Long idAlumno);
	
	/**
	 * Inserta alumnos que previamente no estaban en el curso
	 */
	default int insertAlumnosCurso(Long idCurso, List<StudentDto> lista) {
		int i = 0;
		for (StudentDto studentDto : lista) {
			// Objects.equals accepts a null idCurso; only DTOs already in the target course are
			// skipped, so a student whose DTO points at another course gets a second enrollment
			// rather than being moved.
			if (!Objects.equals(idCurso, studentDto.getCourseId()))
				i = i + insertAlumnoCurso(idCurso, studentDto.getId());	
		}
		return i;	
	}

	/**
	 * Devuelve todas las notas de un alumno en un curso
	 */
	@Query("    SELECT new app.dto.ExamGrade (\n"
		 + "          n.id, n.barcode, n.score, e.id, e.date, e.description, c.id, c.hits, c.misses, c.blanks,\n"
		 + "          c.model)\n"
		 + "      FROM Nota n\n"
		 + "INNER JOIN n.exam e\n"
		 + "INNER JOIN n.correction c\n"
		 + "     WHERE n.studentCourse.id = :idAlumnoCurso\n")
	List<ExamGrade> findNotasByAlumnoCurso(StudentCourseId idAlumnoCurso);
	
	@Query("SELECT COUNT(u)\n"
		 + "  FROM AlumnoCurso u\n"
		 + " WHERE u.alumno.id = :idAlumno\n")
	int countByAlumno(Long idAlumno);

	/**
	 * Alumnos del curso en orden de apellidos y nombre, con su alumno, curso y asignatura cargados
	 */
	@Query("          SELECT u\n"
		 + "            FROM AlumnoCurso u\n"
		 + "INNER JOIN FETCH u.alumno l\n"
		 + "INNER JOIN FETCH u.curso k\n"
		 + "INNER JOIN FETCH k.asignatura a\n"
		 + "INNER JOIN FETCH a.centro c\n"
		 + " LEFT JOIN FETCH l.imagen i\n"
		 + "           WHERE k.id = :idCurso\n"
		 + "        ORDER BY l.apellidos, l.nombre\n")
	List<StudentCourse> findPrimerosByCurso(Long idCurso, Pageable pagina);

	@Query("          SELECT u\n"
		 + "            FROM AlumnoCurso u\n"
		 + "INNER JOIN FETCH u.alumno l\n"
		 + "INNER JOIN FETCH u.curso k\n"
		 + "INNER JOIN FETCH k.asignatura a\n"
		 + " LEFT JOIN FETCH l.imagen i\n"
		 + "           WHERE k.id = :idCurso\n"
		 + "        ORDER BY l.apellidos DESC, l.nombre DESC\n")
	List<StudentCourse> findUltimosByCurso(Long idCurso, Pageable pagina);

	/**
	 * Returns strictly earlier names in descending order, so the first row is the immediate
	 * predecessor; a student with exactly the same surnames and first name as the reference is
	 * skipped.
	 */
	@Query("          SELECT u\n"
		 + "            FROM AlumnoCurso u\n"
		 + "INNER JOIN FETCH u.alumno l\n"
		 + "INNER JOIN FETCH u.curso k\n"
		 + "INNER JOIN FETCH k.asignatura a\n"
		 + " LEFT JOIN FETCH l.imagen i\n"
		 + "           WHERE k.id = :idCurso\n"
		 + "             AND (l.apellidos < :apellidos OR (l.apellidos = :apellidos AND l.nombre < :nombre))\n"
		 + "        ORDER BY l.apellidos DESC, l.nombre DESC\n")
	List<StudentCourse> findAnterioresByCurso(Long idCurso, String apellidos, String nombre, Pageable pagina);

	/**
	 * Mirror of findAnterioresByCurso: strictly later names in ascending order, so the first row
	 * is the immediate successor.
	 */
	@Query("          SELECT u\n"
		 + "            FROM AlumnoCurso u\n"
		 + "INNER JOIN FETCH u.alumno l\n"
		 + "INNER JOIN FETCH u.curso k\n"
		 + "INNER JOIN FETCH k.asignatura a\n"
		 + " LEFT JOIN FETCH l.imagen i\n"
		 + "           WHERE k.id = :idCurso\n"
		 + "             AND (l.apellidos > :apellidos OR (l.apellidos = :apellidos AND l.nombre > :nombre))\n"
		 + "        ORDER BY l.apellidos, l.nombre\n")
	List<StudentCourse> findSiguientesByCurso(Long idCurso, String apellidos, String nombre, Pageable pagina);

	/**
	 * A one-row first page turns each list query into an Optional, which is empty when there is no
	 * enrollment in that direction.
	 */
	default Optional<StudentCourse> findPrimerAlumnoCurso(Long idCurso) {
		return findPrimerosByCurso(idCurso, PageRequest.of(0, 1)).stream().findFirst();
	}

	default Optional<StudentCourse> findUltimoAlumnoCurso(Long idCurso) {
		return findUltimosByCurso(idCurso, PageRequest.of(0, 1)).stream().findFirst();
	}

	default Optional<StudentCourse> findPreviousAlumnoCurso(Long idCurso, Student alumno) {
		return findAnterioresByCurso(idCurso, alumno.getLastNames(), alumno.getFirstName(), PageRequest.of(0, 1)).stream().findFirst();
	}

	default Optional<StudentCourse> findNextAlumnoCurso(Long idCurso, Student alumno) {
		return findSiguientesByCurso(idCurso, alumno.getLastNames(), alumno.getFirstName(), PageRequest.of(0, 1)).stream().findFirst();
	}

	/**
	 * Declares a writable transaction in place of the interface's read-only default and hands the
	 * save to saveAlumno from an extended repository interface.
	 */
	@Transactional
	default StudentCourse guardarAlumnoCurso(StudentCourse alumnoCurso) {
		return saveAlumno(alumnoCurso);
	}

}
