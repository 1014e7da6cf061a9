package com.midanix.tcap.db.repository;

import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.StudentGradeDto;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio con los resultados de exámenes por alumnos de un curso.
 */
@Transactional(readOnly = true)
public interface RankingRepository {

	/**
	 * Recupera los resultados de los alumnos del curso en el examen.
	 */
	List<StudentGradeDto> findResultadosRanking(CourseOption curso, ExamSession examen, boolean agruparPorGrupos, boolean incluirCeros, boolean ocultarIdentificador);

	/**
	 * Recupera los exámenes entre las fechas indicadas
	 */
	List<ExamSession> findExamenesByFechas(Long idCurso, Date fechaDesde, Date fechaHasta);

	/**
	 * Recupera los resultados de los alumnos entre las fechas indicadas
	 */
	List<StudentGradeDto> findResultadosFiltrados(Long idCurso, Date fechaDesde, Date fechaHasta, boolean incluirCeros, List<ExamSession> examenes);
}
