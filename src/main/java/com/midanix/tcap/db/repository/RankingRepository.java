package com.midanix.tcap.db.repository;

import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.StudentGradeDto;
import app.enums.TipoPregunta;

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
	 * Recupera los exámenes del tipo indicado (todos si no se indica) entre las fechas indicadas
	 */
	List<ExamSession> findExamenesByFechas(Long idCurso, TipoPregunta tipo, Date fechaDesde, Date fechaHasta);

	/**
	 * Recupera los resultados de los alumnos en los exámenes del tipo indicado (todos si no se indica) entre las fechas indicadas
	 */
	List<StudentGradeDto> findResultadosFiltrados(Long idCurso, TipoPregunta tipo, Date fechaDesde, Date fechaHasta, boolean incluirCeros, List<ExamSession> examenes);
}
