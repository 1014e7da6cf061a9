/*
 * Loads development-type exam questions, maps an exam's questions to import DTOs, and reports
 * where and when questions were used. Lookups fetch the image, the source question and the
 * criteria up front. mapQuestionsByExam builds on findDevelopmentQuestionsByExamId and keeps its
 * order. The usage report has a LocalDate form that holds the query and a Date overload that
 * converts its bounds and delegates.
 */
package com.midanix.tcap.db.repository;

import app.dto.ExamQuestionDateDto;
import app.dto.ExamQuestionUsageDto;
import app.alumnos.importacion.QuestionDto;
import app.exam.Exam;
import app.exam.ExamDevelopmentQuestion;
import app.exam2.ExamUtils;

import com.midanix.base.exception.InfrastructureException;

import java.time.LocalDate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaDesarrolloEnExamenRepository
		extends JpaRepository<ExamDevelopmentQuestion, Long> {

	@Query(value = "         SELECT p\n"
			+ "           FROM PreguntaDesarrolloEnExamen p\n"
			+ "LEFT JOIN FETCH p.imagen i\n"
			+ "          WHERE p.id = :idPreguntaDesarrolloEnExamen\n")
	Optional<ExamDevelopmentQuestion> findById(
			final Long idPreguntaDesarrolloEnExamen);

	/**
	 * Returns one row per exam placement of the question. Because the joins are inner, exams
	 * lacking a course or subject drop out.
	 */
	@Query(value = "    SELECT new app.dto.ExamQuestionDateDto (\n"
			+ "      e.date, e.description, k.codigo, a.codigo)\n"
			+ "      FROM PreguntaDesarrolloEnExamen p\n"
			+ "INNER JOIN p.examen e\n"
			+ "INNER JOIN e.course k\n"
			+ "INNER JOIN k.asignatura a\n"
			+ "     WHERE p.pregunta.id = :idPregunta\n")
	List<ExamQuestionDateDto> findExamDatesByQuestionId(final Long idPregunta);

	/**
	 * The fetch joins repeat each question once per criterion. DISTINCT with the pass-through hint
	 * off removes the duplicates in memory and keeps DISTINCT out of the SQL.
	 */
	@Query(value = "SELECT DISTINCT p\n"
			+ "           FROM PreguntaDesarrolloEnExamen p\n"
			+ "LEFT JOIN FETCH p.imagen\n"
			+ "LEFT JOIN FETCH p.pregunta\n"
			+ "LEFT JOIN FETCH p.criterios\n"
			+ "          WHERE p.examen.id = :idExamen\n"
			+ "       ORDER BY p.orden\n")
	@QueryHints(value = @QueryHint(name = org.hibernate.jpa.QueryHints.HINT_PASS_DISTINCT_THROUGH,
			value = "false"))
	List<ExamDevelopmentQuestion> findDevelopmentQuestionsByExamId(final Long idExamen);

	/**
	 * Rejects exams whose state ExamUtils.isStateOpen accepts, the reverse of the check in the
	 * test-question repository. The LinkedHashMap keeps the p.orden order of the query and is
	 * keyed by exam-question id.
	 */
	default Map<Long, QuestionDto> mapQuestionsByExam(final Exam examen) {
		if (ExamUtils.isStateOpen(examen.getState())) {
			throw new InfrastructureException("El examen no es de tipo DESARROLLO");
		}
		Map<Long, QuestionDto> result = new LinkedHashMap<>();
		for (ExamDevelopmentQuestion pregunta : findDevelopmentQuestionsByExamId(
				examen.getExamId())) {
			result.put(pregunta.getId(), new QuestionDto().populateFromQuestionSummary(pregunta));
		}
		return result;
	}

	/**
	 * Each null argument switches its filter off, and both date bounds are inclusive. With
	 * idCentro 5 and every other argument null, every usage in center 5 is returned. Joining
	 * p.temas gives one row per topic, so a question filed under two topics appears twice. The
	 * state list here shares no code with the test-question query.
	 */
	@Query(value = " SELECT new app.dto.ExamQuestionUsageDto (\n"
			+ "c.codigo, a.codigo, k.codigo, t.titulo, e.date, e.description, p.cuestion, e.id, p.id)\n"
			+ "  FROM PreguntaDesarrolloEnExamen pe\n"
			+ " INNER JOIN pe.examen e\n"
			+ " INNER JOIN pe.pregunta p\n"
			+ " INNER JOIN p.temas pt\n"
			+ " INNER JOIN pt.tema t\n"
			+ " INNER JOIN t.curso k\n"
			+ " INNER JOIN k.asignatura a\n"
			+ " INNER JOIN a.centro c\n"
			+ " WHERE (:idCentro IS NULL OR c.id = :idCentro)\n"
			+ "   AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n"
			+ "   AND (:idCurso IS NULL OR k.id = :idCurso)\n"
			+ "   AND (:idTema IS NULL OR t.id = :idTema)\n"
			+ "   AND (:fechaDesde IS NULL OR e.date >= :fechaDesde)\n"
			+ "   AND (:fechaHasta IS NULL OR e.date <= :fechaHasta)\n"
			+ "   AND e.state IN ('D', 'R', 'E')\n"
			+ "   ORDER BY c.codigo, a.codigo, k.codigo, t.titulo, e.date, e.description, pt.orden\n")
	List<ExamQuestionUsageDto> findExamQuestionUsages(final Long idCentro, final Long idAsignatura,
			final Long idCurso, final Long idTema, final LocalDate fechaDesde,
			final LocalDate fechaHasta);

	/**
	 * Converts both Date bounds with ExamUtils.toLocalDate2 and delegates to the query above.
	 */
	default List<ExamQuestionUsageDto> findExamQuestionUsages(final Long idCentro,
			final Long idAsignatura, final Long idCurso, final Long idTema, final Date fechaDesde,
			final Date fechaHasta) {
		return findExamQuestionUsages(idCentro, idAsignatura, idCurso, idTema,
				ExamUtils.toLocalDate2(fechaDesde), ExamUtils.toLocalDate2(fechaHasta));
	}

}
