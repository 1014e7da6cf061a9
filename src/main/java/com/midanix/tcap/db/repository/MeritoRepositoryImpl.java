/*
 * Runs hand-written JPA queries for merits over an injected EntityManager, its only state.
 * Centre-level merits, those with no course, are listed as code/name pairs and browsed by code:
 * the lowest, the highest, and the nearest code below or above a given one. A student's merit
 * record is read and saved by its enrollment. findRecordsForEntry builds the score listing for a
 * merit's course: one row per student with a total, sorted and optionally masked, then optionally
 * split into per-detail rows and filtered to students who meet every contest minimum.
 */
package com.midanix.tcap.db.repository;

import app.dto.CodeNamePair;
import app.dto.StudentMerit;
import app.enums.EvaluationType;
import app.exam.CenterMetamodel;
import app.exam.Merit;
import app.exam.MeritDetail;
import app.exam.MeritMetamodel;
import app.exam.Student;
import app.exam.StudentCourse;
import app.exam.StudentCourseMetamodel;
import app.exam.StudentMetamodel;
import app.exam.StudentMeritMetamodel;
import app.exam.CourseMetamodel;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.report.SortOrder;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.transaction.annotation.Transactional;

public class MeritoRepositoryImpl implements CatalogRepository {


	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Builds CodeNamePair(id, code, name) for merits with no course, sorted by code; a null
	 * idCentro drops the centre filter and lists them for all centres.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<CodeNamePair> findEntriesByParent(Long idCentro) {
		CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
		CriteriaQuery<CodeNamePair> criteria = criteriaBuilder.createQuery(CodeNamePair.class);

		Root<Merit> meritoRoot = criteria.from(Merit.class);
		Join centroJoin = meritoRoot.join("center", JoinType.LEFT);
		
		criteria.select(criteriaBuilder.construct(CodeNamePair.class,
				meritoRoot.get(MeritMetamodel.id),
				meritoRoot.get(MeritMetamodel.codigo),
				meritoRoot.get("name")
				));
		
		List<Predicate> predicates = new ArrayList<>();
		if (idCentro != null)
			predicates.add(criteriaBuilder.equal(centroJoin.get(CenterMetamodel.id), idCentro));
		predicates.add(criteriaBuilder.isNull(meritoRoot.get("course")));
		criteria.where(predicates.stream().toArray(size -> new Predicate[size]));
		criteria.orderBy(criteriaBuilder.asc(meritoRoot.get(MeritMetamodel.codigo)));

		return entityManager.createQuery(criteria).getResultList();
	}

	/**
	 * Takes the first row by ascending code, which is the centre's lowest-coded merit with no
	 * course, with its details fetched.
	 */
	@Override
	public Optional<Merit> findEntry(final Long idCentro) {
		TypedQuery<Merit> query = entityManager.createQuery(
			  "         SELECT m\n" +
			  "           FROM Merito m\n" +
			  "LEFT JOIN FETCH m.details d\n" +
			  "          WHERE m.course IS NULL\n" +
			  "            AND m.center.id = :idCentro\n" +
			  "       ORDER BY m.codigo\n",
          Merit.class);
		query.setParameter("idCentro", idCentro);
		Stream<Merit> stream = query.getResultStream();
		return stream.findFirst();
	}

	/**
	 * Returns the merit with the greatest code strictly below the given code, or empty when the
	 * given code is already the lowest.
	 */
	@Override
	public Optional<Merit> findEntryByCode(final Long idCentro, final String codigo) {
		TypedQuery<Merit> query = entityManager.createQuery(
			  "          SELECT m\n" +
			  "           FROM Merito m\n" +
			  "LEFT JOIN FETCH m.details d\n" +
			  "          WHERE m.course IS NULL\n" +
			  "            AND m.center.id = :idCentro\n" +
			  "            AND m.codigo < :codigo\n" +
			  "       ORDER BY m.codigo DESC\n",
          Merit.class);
		query.setParameter("idCentro", idCentro);
		query.setParameter("codigo", codigo);
		Stream<Merit> stream = query.getResultStream();
		return stream.findFirst();
	}

	/**
	 * Returns the merit with the smallest code strictly above the given one; the second parameter
	 * is compared as a code.
	 */
	@Override
	public Optional<Merit> findEntryByName(final Long idCentro, final String codigo) {
		TypedQuery<Merit> query = entityManager.createQuery(
			  "          SELECT m\n" +
			  "           FROM Merito m\n" +
			  "LEFT JOIN FETCH m.details d\n" +
			  "          WHERE m.course IS NULL\n" +
			  "            AND m.center.id = :idCentro\n" +
			  "            AND m.codigo > :codigo\n" +
			  "       ORDER BY m.codigo\n",
          Merit.class);
		query.setParameter("idCentro", idCentro);
		query.setParameter("codigo", codigo);
		Stream<Merit> stream = query.getResultStream();
		return stream.findFirst();
	}

	/**
	 * Descending order makes this the centre's highest-coded merit with no course.
	 */
	@Override
	public Optional<Merit> findEntryWithDetails(final Long idCentro) {
	  TypedQuery<Merit> query = entityManager.createQuery(
	      "         SELECT m\n" +
		  "           FROM Merito m\n" +
		  "LEFT JOIN FETCH m.details d\n" +
		  "          WHERE m.course IS NULL\n" +
		  "            AND m.center.id = :idCentro\n" +
		  "       ORDER BY m.codigo DESC\n",
          Merit.class);
		query.setParameter("idCentro", idCentro);
		Stream<Merit> stream = query.getResultStream();
		return stream.findFirst();
	}

	/**
	 * Recupera el mérito de un alumno en un curso
	 */
	@Override
	public Optional<app.exam.StudentMerit> findConfigByKey(StudentCourse alumnoCurso) {

		// Looks up the record by the enrollment's id; only the first match is returned.
		TypedQuery<app.exam.StudentMerit> query = entityManager.createQuery(
		"SELECT m\n" +
			"  FROM MeritoAlumno m\n" +
			" WHERE m.alumnoCurso.id = :idAlumnoCurso\n", app.exam.StudentMerit.class);
		query.setParameter("idAlumnoCurso", alumnoCurso.getId());
		return query.getResultStream().findFirst();
	}

	/**
	 * Almacena el mérito de un alumno en un curso
	 */
	@Override
	@Transactional
	public Optional<app.exam.StudentMerit> saveConfig(app.exam.StudentMerit meritoAlumno) {
		// A null id means a new record, which is persisted; otherwise merge copies its state onto
		// the managed instance. The record is then read back by its enrollment within the same
		// transaction.
		if (meritoAlumno.getId() == null)
			entityManager.persist(meritoAlumno);
		else
			entityManager.merge(meritoAlumno);
		return findConfigByKey(meritoAlumno.getStudentCourse());
	}

	/**
	 * Recupera la lista de puntuaciones de todos los alumnos
	 * @param orden DNI, alfabético o puntuación
	 */
	@Override
	public List<StudentMerit> findRecordsForEntry(Merit merito, SortOrder orden, boolean soloAdmitidos, boolean mostrarDesglose, boolean ocultarDni) {
		CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
		CriteriaQuery<StudentMerit> criteria = criteriaBuilder.createQuery(StudentMerit.class);
		Root<app.exam.StudentMerit> meritoRoot = criteria.from(app.exam.StudentMerit.class);
		Join<app.exam.StudentMerit,StudentCourse> alumnoCursoJoin = meritoRoot
				.join(StudentMeritMetamodel.alumnoCurso, JoinType.INNER);
		Join cursoJoin = alumnoCursoJoin.join(StudentCourseMetamodel.course,JoinType.INNER);
		Join<StudentCourse,Student> alumnoJoin = alumnoCursoJoin.join(StudentCourseMetamodel.student,JoinType.INNER);

		criteria.select(criteriaBuilder.construct(StudentMerit.class,
				alumnoJoin.get(StudentMetamodel.id),
				alumnoJoin.get(StudentMetamodel.nationalId),
				alumnoJoin.get(StudentMetamodel.firstName),
				alumnoJoin.get(StudentMetamodel.lastNames),
				meritoRoot.get(StudentMeritMetamodel.puntuaciones)
				));
		// Selects only records of enrollments in the merit's course, sorted first by national id;
		// SortOrder.DNI keeps that order.
		criteria.where(criteriaBuilder.equal(cursoJoin.get(CourseMetamodel.courseId), merito.getCourse().getId()));
		criteria.orderBy(criteriaBuilder.asc(alumnoJoin.get(StudentMetamodel.nationalId)));
		TypedQuery<StudentMerit> queryTipos = entityManager.createQuery(criteria);

		// Calcula la puntuación total de cada alumno
		List<StudentMerit> listaPuntuaciones = queryTipos.getResultList();
		// The total is the sum of every value in the student's score map, or ZERO for an empty
		// map; for example, scores 2.5 and 4 give 6.5.
		for (StudentMerit studentMerit : listaPuntuaciones) {
			Collection<BigDecimal> 
			puntuaciones = studentMerit.getScores().values();
			studentMerit.setTotalScore(puntuaciones.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
		}
		// A collator of strength 0 compares full names ignoring accents and case; any order other
		// than DNI or ALFABETICO sorts by total, highest first. Collections.sort is stable, so
		// ties keep the national-id order.
		if (orden != SortOrder.DNI) {
			Collator collator = Collator.getInstance(ExamConfig.getInstance().getLocale());
			collator.setStrength(0);
			Comparator<StudentMerit> comparador;
			if (orden == SortOrder.ALFABETICO)
				comparador = Comparator.comparing(StudentMerit::getFullName,collator);	// APELLIDOS
			else
				comparador = Comparator.comparing(StudentMerit::getTotalScore, Comparator.reverseOrder());	// PUNTUACIÓN
			Collections.sort(listaPuntuaciones, comparador);
		}
		// Replaces each DNI with maskText using the symbol, inversion flag and start/end counts
		// from the global configuration; this runs before detail rows copy the DNI, so they get
		// the masked value.
		if (ocultarDni) {
			for (StudentMerit studentMerit : listaPuntuaciones) {
				studentMerit.setDni(ExamUtils.maskText(studentMerit.getDni(),
						ExamConfig.getInstance().getSymbol(),
						ExamConfig.getInstance().isInvertirCaracteres(),
						ExamConfig.getInstance().getStartCharacters().intValue(),
						ExamConfig.getInstance().getEndCharacters().intValue()));
			}
		}
		// With neither breakdown nor admission filtering, the result is one row per student
		// holding only the total.
		if (!mostrarDesglose && !soloAdmitidos)
			return listaPuntuaciones;
		else {
			// Only CONCURSO and MERITO details are used, in the merit's sorted detail order; each
			// student becomes one row per such detail, and every row carries the student's total.
			List<MeritDetail> tiposMerito = merito.getSortedDetails().stream()
					.filter(d -> 	d.getTipo().equals(EvaluationType.CONCURSO) || 
									d.getTipo().equals(EvaluationType.MERITO)).collect(Collectors.toList());
			List<StudentMerit> listaPuntuacionDetalle = new ArrayList<>();
			BigDecimal puntuacionConcurso = BigDecimal.ZERO;
			HashMap<Long, BigDecimal> mapPuntuacionMinima = new HashMap<>(); 
			for (StudentMerit studentMerit : listaPuntuaciones) {
				for (MeritDetail tipoMerito : tiposMerito) {
					StudentMerit puntuacion = new StudentMerit(
							studentMerit.getStudentId(),
							studentMerit.getDni(),
							studentMerit.getName(),
							studentMerit.getSurnames(),
							studentMerit.getTotalScore());
					puntuacion.setMeritType(tipoMerito.getTipo());
					puntuacion.setMeritDescription(tipoMerito.getDescripcion());
					puntuacion.setMaxScore(tipoMerito.getPuntuacionMaxima());
					// A MERITO row takes its score from the student's map by detail id and adds it
					// to the running sum; a missing score stays null and adds nothing.
					if (tipoMerito.getTipo().equals(EvaluationType.MERITO)) {
						puntuacion.setObtainedScore(studentMerit.getScores().get(tipoMerito.getId()));
						if (puntuacion.getObtainedScore() != null)
							puntuacionConcurso = puntuacionConcurso.add(puntuacion.getObtainedScore());
					}
					else {
						// At a CONCURSO row, the contest rows still waiting receive the sum built
						// up so far, then the sum starts again and the contest's minimum is
						// recorded. The current row is added after this, so the next CONCURSO row
						// or the final call fills it.
						puntuacion.setContestId(tipoMerito.getId());
						recalcularPuntuacionConcurso(listaPuntuacionDetalle, puntuacionConcurso);
						puntuacionConcurso = BigDecimal.ZERO;
						mapPuntuacionMinima.put(tipoMerito.getId(), 
								tipoMerito.getPuntuacionMinima());
					}
					listaPuntuacionDetalle.add(puntuacion);
				}
			}
			recalcularPuntuacionConcurso(listaPuntuacionDetalle, puntuacionConcurso);
			if (soloAdmitidos)
				return filtrarAdmitidos(listaPuntuacionDetalle, mapPuntuacionMinima, mostrarDesglose);
			else
				return listaPuntuacionDetalle;
		}
	}

	/**
	 * Walks the list backwards and sets the given sum on every CONCURSO row whose score is still
	 * null. Example: with details ordered CONCURSO A, MERITO x (2), MERITO y (3), row A stays null
	 * until the next call, which passes 5.
	 */
	private void recalcularPuntuacionConcurso(final List<StudentMerit> listaPuntuacionDetalle, final BigDecimal puntuacionConcurso) {
		ListIterator<StudentMerit> iterator = listaPuntuacionDetalle.listIterator(listaPuntuacionDetalle.size());
		while (iterator.hasPrevious()) {
			StudentMerit puntuacionAlumno = iterator.previous();
			if (puntuacionAlumno.getMeritTypeName().equals(EvaluationType.CONCURSO.name()) &&
					puntuacionAlumno.getObtainedScore() == null)
				puntuacionAlumno.setObtainedScore(puntuacionConcurso);
		}
	}
	
	private List<StudentMerit> filtrarAdmitidos(final List<StudentMerit> listaPuntuacionDetalle, 
			HashMap<Long, BigDecimal> mapPuntuacionMinima, final boolean mostrarDesglose) {
		List<String> listaIdentificadoresAdmitidos = new ArrayList<>();
		for (StudentMerit puntuacionAlumno : listaPuntuacionDetalle) {
			// A contest row counts as passed when its score reaches that contest's minimum; each
			// passed row adds the student id once.
			if (puntuacionAlumno.getContestId() != null &&
					puntuacionAlumno.getObtainedScore().compareTo(mapPuntuacionMinima.get(puntuacionAlumno.getContestId())) >= 0) {
				listaIdentificadoresAdmitidos.add(String.valueOf(puntuacionAlumno.getStudentId()));
			}
		}
		// A student is kept only if the number of passes equals the number of contests. Example:
		// with two contests, student 7 passing both appears twice and is kept, while passing one
		// gives one entry and the student is dropped; with no contests, every row is removed.
		Map<String, Long> mapRepeticion =  listaIdentificadoresAdmitidos.stream()
	            .collect(Collectors.groupingBy(e -> e, Collectors.counting()));
		listaIdentificadoresAdmitidos.removeIf(nif -> mapRepeticion.get(nif) != mapPuntuacionMinima.size());
		
		listaPuntuacionDetalle.removeIf(puntuacionAlumno -> !listaIdentificadoresAdmitidos.contains(String.valueOf(puntuacionAlumno.getStudentId()))); 
		
		if (mostrarDesglose)
			return listaPuntuacionDetalle;
		else {
			List<StudentMerit> listaPuntuacionesAdmitidas = new ArrayList<>(); 
			String alumno = null;
			// Without breakdown, only the first row of each run of rows for the same student is
			// kept; this works because each student's rows were added one after another.
			for (StudentMerit puntuacionAlumno : listaPuntuacionDetalle) {
				if (alumno == null || 
						!String.valueOf(puntuacionAlumno.getStudentId()).equals(alumno)) {
					listaPuntuacionesAdmitidas.add(puntuacionAlumno);
				}
				alumno = String.valueOf(puntuacionAlumno.getStudentId());
			}
			return listaPuntuacionesAdmitidas;
		}
	}
}
