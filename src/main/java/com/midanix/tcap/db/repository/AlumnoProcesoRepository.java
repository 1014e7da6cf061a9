/*
 * Declares the operations on students enrolled in courses: filtered listings of enrolments and
 * grades, lookups of a single StudentCourse by several keys, export-row building, and the writes
 * that import, save, merge, update or remove enrolments. Every method inherits the read-only
 * transaction declared on the interface. Only the methods that carry @Transactional themselves get
 * a writable transaction, and each of those commits or rolls back as one unit.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.tool.ProcessListener;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

import app.alumnos.importacion.PersonForm;
import app.alumnos.importacion.ProcessReport;
import app.alumnos.importacion.QuestionConverter;
import app.dto.AlumnoCursoExportarDto;
import app.dto.AlumnoCursoFindDto;
import app.dto.ExamSession;
import app.dto.MatriculaResumenDto;
import app.exam.Course;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam2.ExamUtils.ExportFormat;
import app.exam3.ExamResult;
import app.view.ExamView;

@Transactional(readOnly = true)
public interface AlumnoProcesoRepository {
	List<AlumnoCursoFindDto> findCursoAlumnos(final Long id_centro, final Long id_asignatura, final Long idCurso,
		final String nombre, final Integer identificador, final String apellidos);

	List<MatriculaResumenDto> findMatriculasByFiltros(final Long id_curso, final String nombre,
		final String apellidos, final Integer identificador, final boolean activos);

	List<ExamView> findCalificacionesByFiltros(final Long id_curso, final String nombre, final String apellidos,
		final Integer identificador, final boolean activos);

	Optional<StudentCourse> findAlumnoById(Long id);

	Optional<StudentCourse> findAlumnoByIdAndTipo(Long id, Student tipo);

	Optional<StudentCourse> findAlumnoOptionalByTipo(Long id, Student tipo);

	Optional<StudentCourse> findAlumnoProfileById(Long id);

	void importAlumnos(final List<AlumnoCursoExportarDto> alumnos, final QuestionConverter converter,
		final ExportFormat formato, final List<String> cabeceras);

	long countByIdCurso(final Long idCurso);

	@Transactional
	void updateEstado(final StudentCourse alumnoCurso, final boolean estado);

	@Transactional
	void removeAlumnosFromCurso(final Long idCurso, final Set<Long> ids);

	Optional<StudentCourse> findAlumnoByIdAndDni(final Long idCurso, final String dni);

	Optional<StudentCourse> findAlumnoByIdAndCodigo(final Long idCurso, final String codigo);

	Optional<StudentCourse> findAlumnoByIdAndCursoId(final Long id, final Long idCurso);

	Optional<StudentCourse> findAlumnoByIdAndIdentificador(final Long id, final Integer identificador);

	/**
	 * Also left under the read-only default; unlike saveAlumnos and mergeAlumno, it has no
	 * writable transaction of its own.
	 */
	StudentCourse saveAlumno(final StudentCourse alumnoCurso);

	@Transactional
	void saveAlumnos(final Course curso, final List<PersonForm> alumnos);

	/**
	 * The caller has already turned the file rows into PersonForm records keyed by string before
	 * this runs; the listener is typed to receive String progress values.
	 */
	@Transactional
	ProcessReport procesarImportacion(final ProcessListener<String, ?> progressListener, final Long idCurso,
		final ExamSession examenSesion, final String nombreFichero,
		final Map<String, PersonForm> mapaAlumnos, final boolean controlEstado, final boolean omitirInvalidos);

	@Transactional
	ProcessReport procesarAlumnos(final Long idCurso, final ExamSession examenSesion,
		final Map<String, PersonForm> mapaAlumnos, final boolean controlEstado,
		final List<ExamResult> listaResultados);

	@Transactional
	boolean isRowValid(final Object[] fila, final int numColumnas);

	Object[] generateExportRow(final String linea, final ExportFormat formato, final Character separador)
		throws Exception;

	boolean existsAlumnoInCurso(final Long alumno, final Long curso, final Integer identificador);

	@Transactional
	StudentCourse mergeAlumno(final StudentCourse alumnoCurso, final Long idCurso, final Integer identificador);
}
