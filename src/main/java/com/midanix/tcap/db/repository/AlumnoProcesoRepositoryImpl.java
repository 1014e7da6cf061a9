package com.midanix.tcap.db.repository;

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
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.tool.ProcessListener;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Proceso de matrículas y calificaciones de alumnos: pendiente de las tareas que lo necesitan.
 * <p>
 * Existe para que Spring Data encuentre la implementación del fragmento y no intente derivar consultas de estos nombres;
 * cada método avisa de que no está implementado todavía.
 */
public class AlumnoProcesoRepositoryImpl implements AlumnoProcesoRepository {

	@Override
	public List<AlumnoCursoFindDto> findCursoAlumnos(final Long id_centro, final Long id_asignatura, final Long idCurso, final String nombre, final Integer identificador, final String apellidos) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findCursoAlumnos");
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
		throw new NotImplementedException("método", "AlumnoProcesoRepository.importAlumnos");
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
	public void removeAlumnosFromCurso(final Long idCurso, final Set<Long> ids) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.removeAlumnosFromCurso");
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndDni(final Long idCurso, final String dni) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoByIdAndDni");
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndCodigo(final Long idCurso, final String codigo) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoByIdAndCodigo");
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndCursoId(final Long id, final Long idCurso) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoByIdAndCursoId");
	}

	@Override
	public Optional<StudentCourse> findAlumnoByIdAndIdentificador(final Long id, final Integer identificador) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.findAlumnoByIdAndIdentificador");
	}

	@Override
	public StudentCourse saveAlumno(final StudentCourse alumnoCurso) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.saveAlumno");
	}

	@Override
	public void saveAlumnos(final Course curso, final List<PersonForm> alumnos) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.saveAlumnos");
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
		throw new NotImplementedException("método", "AlumnoProcesoRepository.existsAlumnoInCurso");
	}

	@Override
	public StudentCourse mergeAlumno(final StudentCourse alumnoCurso, final Long idCurso, final Integer identificador) {
		throw new NotImplementedException("método", "AlumnoProcesoRepository.mergeAlumno");
	}
}
