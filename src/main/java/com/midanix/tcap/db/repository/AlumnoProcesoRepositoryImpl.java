/*
 * Reads, writes and exports a course's enrolments through the injected JPA EntityManager. Lookups
 * by DNI, student id or identifier share one fetch-join query that narrows to a course and appends
 * a condition on a single bound value. Saving goes through saveAlumno, which persists or merges
 * the student, finds or creates the enrolment keyed by student and course, and flushes; bulk
 * import builds each row's student and calls it. Removal and merging take the enrolment out of the
 * student's course collection before removing it, so the in-memory student stays consistent.
 * Export maps each header to a field of the export DTO and hands the rows to the converter.
 */
package com.midanix.tcap.db.repository;

import app.alumnos.importacion.PersonForm;
import app.alumnos.importacion.ProcessReport;
import app.alumnos.importacion.QuestionConverter;
import app.dto.AlumnoCursoExportarDto;
import app.dto.AlumnoCursoFindDto;
import app.dto.ExamSession;
import app.dto.MatriculaResumenDto;
import app.enums.ColumnAliases;
import app.exam.Course;
import app.exam.Grade;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam.StudentCourseId;
import app.exam2.ExamUtils.ExportFormat;
import app.exam3.ExamResult;
import app.view.ExamView;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.tool.ProcessListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import org.springframework.transaction.annotation.Transactional;

/**
 * Proceso de matrículas y calificaciones de alumnos: búsqueda, alta, modificación, importación, exportación y baja de
 * los alumnos de un curso.
 * <p>
 * Los métodos que ningún formulario llama avisan de que no están implementados.
 */
public class AlumnoProcesoRepositoryImpl implements AlumnoProcesoRepository {

	/** Matrícula con su alumno, imagen, curso, asignatura y centro cargados */
	private static final String MATRICULA = "          SELECT u\n"
		+ "            FROM AlumnoCurso u\n"
		+ "INNER JOIN FETCH u.alumno l\n"
		+ "INNER JOIN FETCH u.curso k\n"
		+ "INNER JOIN FETCH k.asignatura a\n"
		+ "INNER JOIN FETCH a.centro c\n"
		+ " LEFT JOIN FETCH l.imagen i\n"
		+ "           WHERE k.id = :idCurso\n";

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<AlumnoCursoFindDto> findCursoAlumnos(final Long id_centro, final Long id_asignatura, final Long idCurso, final String nombre, final Integer identificador, final String apellidos) {
		// Los formularios pasan en «nombre» el texto del DNI y en «apellidos» el del nombre del alumno
		final String jpql = "    SELECT new app.dto.AlumnoCursoFindDto (\n"
			+ "           l.dni, l.identificador, l.nombre, l.apellidos, c.codigo, a.codigo, k.id, k.codigo)\n"
			+ "      FROM AlumnoCurso u\n"
			+ "INNER JOIN u.alumno l\n"
			+ "INNER JOIN u.curso k\n"
			+ "INNER JOIN k.asignatura a\n"
			+ "INNER JOIN a.centro c\n"
			+ "     WHERE (:idCentro IS NULL OR c.id = :idCentro)\n"
			+ "       AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n"
			+ "       AND (:idCurso IS NULL OR k.id = :idCurso)\n"
			+ "       AND (:dni IS NULL OR l.dni LIKE :dni)\n"
			+ "       AND (:identificador IS NULL OR l.identificador = :identificador)\n"
			+ "       AND (:texto IS NULL OR UPPER(CONCAT(l.nombre, ' ', l.apellidos)) LIKE :texto\n"
			+ "            OR UPPER(CONCAT(l.apellidos, ', ', l.nombre)) LIKE :texto)\n"
			+ "  ORDER BY c.codigo, a.codigo, k.codigo, l.apellidos, l.nombre\n";
		// Every filter is optional: a null parameter makes its OR branch true. The DNI pattern
		// only matches DNIs that start with the typed text, while the name text can appear
		// anywhere in "nombre apellidos" or "apellidos, nombre", both compared in upper case.
		return entityManager.createQuery(jpql, AlumnoCursoFindDto.class)
			.setParameter("idCentro", id_centro)
			.setParameter("idAsignatura", id_asignatura)
			.setParameter("idCurso", idCurso)
			.setParameter("dni", patron(nombre, ""))
			.setParameter("identificador", identificador)
			.setParameter("texto", patron(apellidos, "%"))
			.getResultList();
	}

	/** Patrón LIKE en mayúsculas que empieza por el texto (o lo contiene, con prefijo "%"); null si está vacío */
	private static String patron(final String texto, final String prefijo) {
		// Example: ("  garcia ", "%") gives "%GARCIA%", and ("1234", "") gives "1234%"; null or
		// blank input gives null, which turns its filter off in the query.
		return texto == null || texto.isBlank() ? null : prefijo + texto.trim().toUpperCase() + "%";
	}

	@Override
	public List<MatriculaResumenDto> findMatriculasByFiltros(final Long id_curso, final String nombre, final String apellidos, final Integer identificador, final boolean activos) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findMatriculasByFiltros");
	}

	@Override
	public List<ExamView> findCalificacionesByFiltros(final Long id_curso, final String nombre, final String apellidos, final Integer identificador, final boolean activos) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findCalificacionesByFiltros");
	}

	@Override
	public Optional<StudentCourse> findAlumnoById(Long id) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoById");
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndTipo(Long id, Student tipo) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoByIdAndTipo");
	}

	@Override
	public Optional<StudentCourse> findAlumnoOptionalByTipo(Long id, Student tipo) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoOptionalByTipo");
	}

	@Override
	public Optional<StudentCourse> findAlumnoProfileById(Long id) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoProfileById");
	}

	@Override
	public void importAlumnos(final List<AlumnoCursoExportarDto> alumnos, final QuestionConverter converter, final ExportFormat formato, final List<String> cabeceras) {
		// One String row is built per exported student, with its columns in the order of
		// cabeceras; the headers and rows are set on the converter before writeCsv is called.
		final List<String[]> filas = new ArrayList<>();
		for (final AlumnoCursoExportarDto alumno : alumnos) {
			final String[] fila = new String[cabeceras.size()];
			for (int i = 0; i < fila.length; i++) {
				fila[i] = valorColumna(alumno, cabeceras.get(i));
			}
			filas.add(fila);
		}
		converter.setHeaderRow(cabeceras.toArray(new String[0]));
		converter.setRows(filas);
		try {
			converter.writeCsv();
		} catch (final IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/** Valor de la columna del fichero de alumnos (alias de ColumnAliases) para un alumno exportado */
	private static String valorColumna(final AlumnoCursoExportarDto alumno, final String cabecera) {
		// The header is upper-cased and the unseparated spellings are mapped to the enum names, so
		// "Apellido1" becomes APELLIDO_1 and "nombreCompleto" becomes NOMBRE_COMPLETO; a header
		// matching no constant makes valueOf throw IllegalArgumentException.
		switch (ColumnAliases.valueOf(cabecera.toUpperCase().replace("APELLIDO1", "APELLIDO_1").replace("APELLIDO2", "APELLIDO_2")
				.replace("NOMBRECOMPLETO", "NOMBRE_COMPLETO"))) {
			case DNI: return alumno.getDni();
			// A null identifier yields a null cell instead of a NullPointerException; sex below is
			// handled the same way.
			case IDENTIFICADOR: return alumno.getIdentificador() == null ? null : alumno.getIdentificador().toString();
			case NIU: return alumno.getNiu();
			case NOMBRE: return alumno.getNombre();
			case APELLIDOS: return alumno.getApellidos();
			case APELLIDO_1: return alumno.firstSurname();
			case APELLIDO_2: return alumno.secondSurname();
			case NOMBRE_COMPLETO: return alumno.sortName();
			case CORREO: return alumno.getCorreo();
			case SEXO: return alumno.getSexo() == null ? null : alumno.getSexo().getTipo();
			case MOVIL: return alumno.getMovil();
			// Any other ColumnAliases constant gets the student's remarks.
			default: return alumno.getObservaciones();
		}
	}

	@Override
	public long countByIdCurso(final Long idCurso) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.countByIdCurso");
	}

	@Override
	public void updateEstado(final StudentCourse alumnoCurso, final boolean estado) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.updateEstado");
	}

	@Override
	@Transactional
	public void removeAlumnosFromCurso(final Long idCurso, final Set<Long> ids) {
		// Los méritos del alumno en el curso se van con su matrícula; las notas no (la base de datos lo impide)
		for (final Long idAlumno : ids) {
			// The enrolment is looked up by its composite key of student and course; ids with no
			// enrolment in this course are skipped silently.
			final StudentCourse matricula = entityManager.find(StudentCourse.class, new StudentCourseId(idAlumno, idCurso));
			if (matricula != null) {
				// The merit rows are deleted with a bulk JPQL statement first, because they
				// reference the enrolment that is removed next.
				entityManager.createQuery("DELETE FROM MeritoAlumno m WHERE m.alumnoCurso = :matricula")
					.setParameter("matricula", matricula).executeUpdate();
				// Dropping the enrolment from the student's collection keeps the managed student
				// from still holding a removed entity.
				matricula.getStudent().getCursos().remove(matricula);
				entityManager.remove(matricula);
			}
		}
		// Flushing runs the pending deletes now, so a constraint failure, such as grades still
		// pointing at an enrolment, surfaces in this call rather than at commit.
		entityManager.flush();
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndDni(final Long idCurso, final String dni) {
		return buscarMatricula("l.dni = :valor", idCurso, dni);
	}

	/** Matrícula del curso cuyo alumno cumple la condición sobre :valor */
	private Optional<StudentCourse> buscarMatricula(final String condicion, final Long idCurso, final Object valor) {
		// MATRICULA ends with a newline after its WHERE, so the appended text reads "AND
		// <condition>"; the condition must use the student alias l and the :valor parameter.
		final TypedQuery<StudentCourse> query = entityManager.createQuery(MATRICULA + "AND " + condicion, StudentCourse.class);
		// Only the first match is returned, and an empty Optional when the course has no such
		// student.
		return query.setParameter("idCurso", idCurso).setParameter("valor", valor).getResultStream().findFirst();
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndCodigo(final Long idCurso, final String codigo) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoByIdAndCodigo");
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndCursoId(final Long id, final Long idCurso) {
		// Los llamadores pasan primero el curso y después el alumno
		return buscarMatricula("l.id = :valor", id, idCurso);
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndIdentificador(final Long id, final Integer identificador) {
		// El primer parámetro es el curso
		return buscarMatricula("l.identificador = :valor", id, identificador);
	}

	@Override
	@Transactional
	public StudentCourse saveAlumno(final StudentCourse alumnoCurso) {
		Student alumno = alumnoCurso.getStudent();
		// Los datos opcionales vacíos se guardan como null: niu y correo son únicos
		alumno.setNiu(vacioANulo(alumno.getNiu()));
		alumno.setEmail(vacioANulo(alumno.getEmail()));
		alumno.setMobile(vacioANulo(alumno.getMobile()));
		// A new student is persisted first because the enrolment key below reads its id; an
		// existing one is merged, and the managed copy returned by merge replaces the local
		// reference.
		if (alumno.getId() == null) {
			entityManager.persist(alumno);
		} else {
			alumno = entityManager.merge(alumno);
		}
		// A reference is enough here because only the course's id and the association are needed,
		// so the course need not be loaded.
		final Course curso = entityManager.getReference(Course.class, alumnoCurso.getCourse().getId());
		// An existing enrolment of this student in this course is reused, so saving twice updates
		// the remarks instead of adding a second row.
		StudentCourse matricula = entityManager.find(StudentCourse.class, new StudentCourseId(alumno.getId(), curso.getId()));
		if (matricula == null) {
			matricula = new StudentCourse(alumno, curso);
			entityManager.persist(matricula);
		}
		// Only the remarks are copied from the argument; the method returns the managed enrolment,
		// not the object passed in.
		matricula.setObservations(alumnoCurso.getObservations());
		// Los errores de las restricciones únicas (dni, identificador, niu, correo) los trata el formulario
		entityManager.flush();
		return matricula;
	}

	private static String vacioANulo(final String texto) {
		// Example: " 123 " becomes "123", and "   " or null becomes null.
		return texto == null || texto.isBlank() ? null : texto.trim();
	}

	@Override
	@Transactional
	public void saveAlumnos(final Course curso, final List<PersonForm> alumnos) {
		for (final PersonForm persona : alumnos) {
			if (!persona.defaultSendEmail()) {
				// Las filas con errores no se importan
				continue;
			}
			// An existing student is matched by DNI or by identifier, taking the first result if
			// they match different students; otherwise a new student is built carrying only the
			// DNI.
			Student alumno = entityManager.createQuery("SELECT l FROM Alumno l WHERE l.dni = :dni OR l.identificador = :identificador", Student.class)
				.setParameter("dni", persona.getDni()).setParameter("identificador", persona.getIdentifier())
				.getResultStream().findFirst().orElse(null);
			if (alumno == null) {
				alumno = Student.builder().setDni(persona.getDni()).build();
			}
			// Identifier, name, surnames and sex are always overwritten from the row, but niu,
			// email and mobile only when the row has them, so a null value in the row keeps the
			// stored one.
			alumno.setIdentifier(persona.getIdentifier());
			alumno.setName(persona.getName());
			alumno.setSurnames(persona.getSurnames());
			alumno.setSex(persona.getSex());
			if (persona.getNiu() != null) {
				alumno.setNiu(persona.getNiu());
			}
			if (persona.getEmail() != null) {
				alumno.setEmail(persona.getEmail());
			}
			if (persona.getMobile() != null) {
				alumno.setMobile(persona.getMobile());
			}
			// A fresh enrolment object is passed for every row; saveAlumno finds the stored one by
			// key or persists it, and flushes after each row.
			final StudentCourse matricula = new StudentCourse(alumno, curso);
			matricula.setObservations(persona.getRemarks());
			saveAlumno(matricula);
		}
	}

	@Override
	public ProcessReport procesarImportacion(final ProcessListener<String, ?> progressListener, final Long idCurso, final ExamSession examenSesion, final String nombreFichero, final Map<String, PersonForm> mapaAlumnos, final boolean controlEstado, final boolean omitirInvalidos) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.procesarImportacion");
	}

	@Override
	public ProcessReport procesarAlumnos(final Long idCurso, final ExamSession examenSesion, final Map<String, PersonForm> mapaAlumnos, final boolean controlEstado, final List<ExamResult> listaResultados) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.procesarAlumnos");
	}

	@Override
	public boolean isRowValid(final Object[] fila, final int numColumnas) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.isRowValid");
	}

	@Override
	public Object[] generateExportRow(final String linea, final ExportFormat formato, final Character separador) throws Exception {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.generateExportRow");
	}

	@Override
	public boolean existsAlumnoInCurso(final Long alumno, final Long curso, final Integer identificador) {
		// Counts enrolments of the course whose student has the identifier but is a different
		// student, so true means another student in that course already uses the identifier.
		return entityManager.createQuery("SELECT COUNT(u) FROM AlumnoCurso u WHERE u.curso.id = :idCurso"
			+ " AND u.alumno.identificador = :identificador AND u.alumno.id <> :idAlumno", Long.class)
			.setParameter("idCurso", curso).setParameter("identificador", identificador).setParameter("idAlumno", alumno)
			.getSingleResult() > 0;
	}

	@Override
	@Transactional
	public StudentCourse mergeAlumno(final StudentCourse alumnoCurso, final Long idCurso, final Integer identificador) {
		// El alumno provisional de la matrícula (creado al corregir) pasa sus notas al alumno que tiene el identificador;
		// el segundo parámetro es la primera nota del alumno provisional (null si no tiene ninguna)
		final StudentCourse origen = entityManager.find(StudentCourse.class, alumnoCurso.getId());
		final Student provisional = origen.getStudent();
		// getSingleResult requires exactly one other student with that identifier: none throws
		// NoResultException and several throw NonUniqueResultException.
		final Student alumno = entityManager.createQuery("SELECT l FROM Alumno l WHERE l.identificador = :identificador AND l.id <> :id", Student.class)
			.setParameter("identificador", identificador).setParameter("id", provisional.getId()).getSingleResult();
		// The new enrolment keeps the course and remarks of the provisional one and is persisted
		// before any grade is attached to it.
		final StudentCourse destino = new StudentCourse(alumno, origen.getCourse());
		destino.setObservations(origen.getObservations());
		entityManager.persist(destino);
		// Grades move only when idCurso is non-null; a copy of the list is iterated so removing
		// grades from origen does not disturb the loop.
		if (idCurso != null) {
			for (final Grade nota : new ArrayList<>(origen.getNotas())) {
				origen.removeGrade(nota);
				destino.addGrade(nota);
			}
		}
		// This flush writes the new enrolment and the moved grades before the provisional
		// enrolment is deleted.
		entityManager.flush();
		provisional.getCursos().remove(origen);
		entityManager.remove(origen);
		// The provisional student is deleted only when this was its last enrolment; otherwise it
		// stays with its other courses.
		if (provisional.getCursos().isEmpty()) {
			entityManager.remove(provisional);
		}
		entityManager.flush();
		return destino;
	}
}
