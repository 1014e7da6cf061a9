/*
 * Loads test-type exam questions with their image and answers, maps an exam's questions to import
 * DTOs, saves them, reports question usage, and marks questions and their answers valid or
 * invalid. It mirrors the development-question repository, with the state check reversed and its
 * own set of exam states in the usage query. updateValidity runs the two bulk update queries in a
 * fixed order inside one writing transaction.
 */
package com.midanix.tcap.db.repository;

import app.dto.ExamQuestionDateDto;
import app.dto.ExamQuestionUsageDto;
import app.alumnos.importacion.QuestionDto;
import app.exam.Exam;
import app.exam.ExamQuestion;
import app.exam2.ExamUtils;

import com.midanix.base.exception.InfrastructureException;

import java.time.LocalDate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.persistence.QueryHint;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface PreguntaEnExamenRepository extends ExamenPreguntaRepository, JpaRepository<ExamQuestion, Long> {

	/**
	 * Left joins keep questions that have no image, no answers, or answers without images.
	 */
	@Query(value = "         SELECT p\n"
			+ "           FROM PreguntaEnExamen p\n"
			+ "LEFT JOIN FETCH p.image i\n"
			+ "LEFT JOIN FETCH p.answers r\n"
			+ "LEFT JOIN FETCH r.imagen m\n"
			+ "          WHERE p.id = :idPreguntaEnExamen\n")
	Optional<ExamQuestion> findById(final Long idPreguntaEnExamen);

	/**
	 * Returns one row per exam placement of the question. Because the joins are inner, exams
	 * lacking a course or subject drop out.
	 */
	@Query(value = "    SELECT new app.dto.ExamQuestionDateDto (\n"
			+ "      e.date, e.description, k.codigo, a.codigo)\n"
			+ "      FROM PreguntaEnExamen p\n"
			+ "INNER JOIN p.exam e\n"
			+ "INNER JOIN e.course k\n"
			+ "INNER JOIN k.asignatura a\n"
			+ "     WHERE p.question.id = :idPregunta\n")
	List<ExamQuestionDateDto> findExamDatesByQuestionId(final Long idPregunta);

	/**
	 * The answer fetch repeats each question once per answer, and DISTINCT with pass-through off
	 * removes the duplicates in memory. There is no ORDER BY, so the row order is left to the
	 * database.
	 */
	@Query(value = "SELECT DISTINCT p\n"
			+ "           FROM PreguntaEnExamen p\n"
			+ "LEFT JOIN FETCH p.image i\n"
			+ "LEFT JOIN FETCH p.answers r\n"
			+ "LEFT JOIN FETCH r.imagen m\n"
			+ "LEFT JOIN FETCH p.question e\n"
			+ "          WHERE p.exam.id = :idExamen\n")
	@QueryHints(value = @QueryHint(name = org.hibernate.jpa.QueryHints.HINT_PASS_DISTINCT_THROUGH,
			value = "false"))
	List<ExamQuestion> findExamQuestionsByExamId(final Long idExamen);

	/**
	 * Accepts only exams whose state ExamUtils.isStateOpen accepts. The result is a Hashtable
	 * keyed by exam-question id, so its iteration order does not follow the query order.
	 */
	default Map<Long, QuestionDto> mapQuestionsByExam(final Exam examen) {
		if (!ExamUtils.isStateOpen(examen.getState())) {
			throw new InfrastructureException("El examen no es de tipo TEST");
		}
		Map<Long, QuestionDto> result = new Hashtable<>();
		for (ExamQuestion pregunta : findExamQuestionsByExamId(examen.getExamId())) {
			result.put(pregunta.getId(), new QuestionDto().populateFromQuestionDetail(pregunta));
		}
		return result;
	}

	/**
	 * The writing transaction overrides the read-only default, so the fetch-join lookup and the
	 * save share one persistence context.
	 */
	@Transactional
	default ExamQuestion saveExamQuestion(final ExamQuestion preguntaEnExamen) {
		// Carga la pregunta existente antes de guardarla
		ExamQuestion entityTest = findById(preguntaEnExamen.getId()).orElse(null);
		return save(preguntaEnExamen);
	}

	/**
	 * Follows the same filter rules as the development variant: a null argument disables its
	 * filter, the date bounds are inclusive, and there is one row per topic. Only the state list
	 * differs.
	 */
	@Query(value = " SELECT new app.dto.ExamQuestionUsageDto (\n"
			+ "c.codigo, a.codigo, k.codigo, t.titulo, e.date, e.description, p.cuestion, e.id, p.id)\n"
			+ "  FROM PreguntaEnExamen pe\n"
			+ " INNER JOIN pe.exam e\n"
			+ " INNER JOIN pe.question p\n"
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
			+ "   AND e.state IN ('N', 'O', 'C', 'S')\n"
			+ "   ORDER BY c.codigo, a.codigo, k.codigo, t.titulo, e.date, e.description, pt.orden\n")
	List<ExamQuestionUsageDto> findExamQuestionUsages(final Long idCentro, final Long idAsignatura,
			final Long idCurso, final Long idTema, final LocalDate fechaDesde,
			final LocalDate fechaHasta);

	/**
	 * Date overload that converts both bounds through ExamUtils.toLocalDate2 before delegating.
	 */
	default List<ExamQuestionUsageDto> findExamQuestionUsages(final Long idCentro,
			final Long idAsignatura, final Long idCurso, final Long idTema, final Date fechaDesde,
			final Date fechaHasta) {
		return findExamQuestionUsages(idCentro, idAsignatura, idCurso, idTema,
				ExamUtils.toLocalDate2(fechaDesde), ExamUtils.toLocalDate2(fechaHasta));
	}

	@Modifying
	@Query(value = "    UPDATE PreguntaEnExamen pe\n"
			+ "       SET pe.invalid = :aux\n"
			+ "     WHERE pe.id IN :idsValidas\n")
	int updateQuestionsInvalid(final List<Long> idsValidas, final boolean aux);

	/**
	 * Selects answers by the id of their exam question, not by answer id, so every answer of each
	 * listed question is flagged.
	 */
	@Modifying
	@Query(value = "    UPDATE RespuestaEnExamen re\n"
			+ "       SET re.invalida = :aux\n"
			+ "     WHERE re.preguntaEnExamen.id IN :idsValidas\n")
	int updateAnswersInvalid(final List<Long> idsValidas, final boolean aux);

	/**
	 * Valid ids are cleared before invalid ids are set, so an id present in both lists ends up
	 * invalid. Questions and their answers always get the same flag. With valid [1,2] and invalid
	 * [3], questions 1 and 2 and their answers become valid, and question 3 and its answers become
	 * invalid.
	 */
	@Transactional
	default void updateValidity(final List<Long> idsValidas, final List<Long> idsInvalidas) {
		updateQuestionsInvalid(idsValidas, false);
		updateAnswersInvalid(idsValidas, false);
		updateQuestionsInvalid(idsInvalidas, true);
		updateAnswersInvalid(idsInvalidas, true);
	}

}
