/*
 * Builds the JPA queries behind the grade listings of a course. It covers three things: one exam's
 * results per enrolled student, the exams of a course within a date range and question type, and a
 * per-student grid of grades across several exams. The range lookup and the grid both use
 * estadosDelTipo to turn a question type into the allowed exam states. The per-exam list and the
 * grid both use sortByName for name order, and both mask the identity number with the same
 * ExamConfig settings. The grid writes each grade at its exam's index in the list it is given,
 * such as the list from findExamenesByFechas.
 */
package com.midanix.tcap.db.repository;

import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.StudentGradeDto;
import app.enums.EstadoExamen;
import app.enums.TipoPregunta;
import app.exam.CorrectionMeta;
import app.exam.CourseMetamodel;
import app.exam.ExamMetamodel;
import app.exam.Grade;
import app.exam.GradeMetamodel;
import app.exam.StudentCourse;
import app.exam.StudentCourseMetamodel;
import app.exam.StudentMetamodel;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Holds no state besides the injected EntityManager, and each method builds a fresh query on every
 * call.
 */
public class RankingRepositoryImpl implements RankingRepository {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Returns one row per enrolment of the chosen course, or of every course with grades for the
     * exam, with that student's grade and correction counts for the given exam. Rows come back
     * ordered by national id unless mostrarNombre re-sorts them by full name. With ocultarDni,
     * each id is masked in place after the query.
     */
    @Override
    public List<StudentGradeDto> findResultadosRanking(
            final CourseOption cursoDto,
            final ExamSession examenDto,
            final boolean mostrarNombre,
            final boolean ocultarDni,
            final boolean noPresentados) {

        final CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        final CriteriaQuery<StudentGradeDto> cq = cb.createQuery(StudentGradeDto.class);

        final Root<StudentCourse> sc = cq.from(StudentCourse.class);
        final Join alumno = sc.join(StudentCourseMetamodel.student, JoinType.INNER);
        final Join curso = sc.join(StudentCourseMetamodel.course, JoinType.INNER);
        // The join type decides whether absent students are kept: with INNER, enrolments with no
        // grade row for this exam are dropped, and with LEFT they come back with null grade
        // fields.
        final Join nota = sc.join(StudentCourseMetamodel.grades,
                noPresentados ? JoinType.LEFT : JoinType.INNER);
        // The exam condition sits in the ON clause, not in WHERE. With the LEFT join, a student
        // whose grades are only for other exams still yields one row with nulls instead of being
        // filtered out.
        nota.on(cb.equal(nota.get(GradeMetamodel.exam).get(ExamMetamodel.examId), examenDto.getId()));
        // LEFT, so a grade without a correction row still appears, with null model and counts.
        final Join correccion = nota.join(GradeMetamodel.correction, JoinType.LEFT);

        // The argument order must match a StudentGradeDto constructor taking these thirteen values
        // in this order; a mismatch only shows at run time.
        cq.select(cb.construct(StudentGradeDto.class,
            alumno.get(StudentMetamodel.nationalId),
            alumno.get(StudentMetamodel.identifier),
            alumno.get(StudentMetamodel.firstName),
            alumno.get(StudentMetamodel.lastNames),
            alumno.get(StudentMetamodel.sendEmail),
            alumno.get(StudentMetamodel.email),
            nota.get(GradeMetamodel.id),
            nota.get(GradeMetamodel.score),
            nota.get(GradeMetamodel.barcode),
            correccion.get(CorrectionMeta.model),
            correccion.get(CorrectionMeta.hits),
            correccion.get(CorrectionMeta.blanks),
            correccion.get(CorrectionMeta.misses)
        ));


        final List<Predicate> predicates = new ArrayList<>();
        if (cursoDto != null) {
            predicates.add(cb.equal(curso.get(CourseMetamodel.courseId), cursoDto.getId()));
        } else { // solo cursos con notas de este examen
            // The subquery collects the course id of every grade of this exam. Enrolments in
            // courses where nobody took it are excluded even when noPresentados is set.
            final Subquery<Long> subquery = cq.subquery(Long.class);
            final Root<Grade> notaExamen = subquery.from(Grade.class);
            subquery.select(notaExamen.get(GradeMetamodel.studentCourse).get(StudentCourseMetamodel.course).get(CourseMetamodel.courseId));
            subquery.where(cb.equal(notaExamen.get(GradeMetamodel.exam).get(ExamMetamodel.examId), examenDto.getId()));
            predicates.add(curso.get(CourseMetamodel.courseId).in(subquery));
        }
        // Exactly one predicate reaches this point, since each branch above adds one.
        cq.where(predicates.stream().toArray(Predicate[]::new));
        // National id is the base order; sortByName replaces it only when names are shown.
        cq.orderBy(cb.asc(alumno.get(StudentMetamodel.nationalId)));


        final TypedQuery<StudentGradeDto> query = entityManager.createQuery(cq);
        final List<StudentGradeDto> resultado = query.getResultList();

        if (mostrarNombre) {
            sortByName(resultado);
        }

        // Masking happens on the returned DTOs after the query, so the database still orders by
        // the full id.
        if (ocultarDni) {
            for (StudentGradeDto dto : resultado) {
                dto.setDni(ExamUtils.maskText(
                        dto.getDni(),
                        ExamConfig.getInstance().getSymbol(),
                        ExamConfig.getInstance().isInvertirCaracteres(),
                        ExamConfig.getInstance().getStartCharacters(),
                        ExamConfig.getInstance().getEndCharacters()));
            }
        }

        return resultado;
    }

    /** Estados de las pruebas del tipo indicado (todos si no se indica). */
    private static List<EstadoExamen> estadosDelTipo(final TipoPregunta tipo) {
        // A null type or NINGUNO keeps every EstadoExamen. DESARROLLO keeps the states whose
        // isDesarrollo() is true, and any other type keeps the states where it is false. For
        // example, a type other than DESARROLLO gives false, so a state passes only when
        // isDesarrollo() is also false.
        return Arrays.stream(EstadoExamen.values())
                .filter(e -> tipo == null || tipo == TipoPregunta.NINGUNO || (tipo == TipoPregunta.DESARROLLO) == e.isDesarrollo()).toList();
    }

    /**
     * Sorts the list in place by full name with a collator for the configured locale. PRIMARY
     * strength compares base letters only, so names differing just in case or accents, such as
     * Pérez and perez, count as equal. Collections.sort is stable, so equal names keep their
     * previous order.
     */
    private void sortByName(final List<StudentGradeDto> lista) {
        final Collator collator = Collator.getInstance(ExamConfig.getInstance().getLocale());
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(lista,
                Comparator.comparing(StudentGradeDto::getFullName, collator));
    }

    /**
     * Lists the distinct exams (id and date) that have at least one grade in the course, in the
     * allowed states and inside the inclusive date range. Results are ordered oldest first, with
     * id breaking ties. Each date bound is skipped by the query when its parameter is null. The
     * state list comes from the same estadosDelTipo call as in findResultadosFiltrados.
     */
    @Override
    public List<ExamSession> findExamenesByFechas(final Long idCurso, final TipoPregunta tipo, final Date fechaInicio, final Date fechaFin) {
        return entityManager.createQuery(
                  "SELECT DISTINCT new app.dto.ExamSession (e.id, e.date)\n" +
                    "          FROM Nota n\n" +
                    "    INNER JOIN n.exam e\n" +
                    "    INNER JOIN n.studentCourse l\n" +
                    "         WHERE l.curso.id = :idCurso\n" +
                    "           AND e.state IN :estados\n" +
                    "           AND (:fechaInicio IS NULL OR e.date >= :fechaInicio)\n" +
                    "           AND (:fechaFin IS NULL OR e.date <= :fechaFin)\n" +
                    "      ORDER BY e.date, e.id\n",
                ExamSession.class)
                .setParameter("idCurso", idCurso)
                .setParameter("estados", estadosDelTipo(tipo))
                .setParameter("fechaInicio", ExamUtils.toLocalDate2(fechaInicio))
                .setParameter("fechaFin", ExamUtils.toLocalDate2(fechaFin))
                .getResultList();
    }

    /**
     * Builds a grid with one DTO per student of the course, each slot holding the grade of the
     * matching exam from listaExamenes. The query returns one row per grade, sorted so that all
     * rows of a student are adjacent, and the loop folds them into one. Example: rows (s1, e1, 7),
     * (s1, e3, 4), (s2, e1, 5) with listaExamenes [e1, e2, e3] give s1 slots 0=7 and 2=4, and s2
     * slot 0=5.
     */
    @Override
    public List<StudentGradeDto> findResultadosFiltrados(
            final Long idCurso,
            final TipoPregunta tipo,
            final Date fechaInicio,
            final Date fechaFin,
            final boolean ocultarDni,
            final List<ExamSession> listaExamenes) {

        final CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        final CriteriaQuery<StudentGradeDto> cq = cb.createQuery(StudentGradeDto.class);

        final Root<Grade> nota = cq.from(Grade.class);
        final Join ex = nota.join(GradeMetamodel.exam, JoinType.INNER);
        final Join sc = nota.join(GradeMetamodel.studentCourse, JoinType.INNER);
        final Join c = sc.join(StudentCourseMetamodel.course, JoinType.INNER);
        final Join a = sc.join(StudentCourseMetamodel.student, JoinType.INNER);

        // Uses a six-argument StudentGradeDto constructor, unlike the ranking query. The student
        // id is selected so the rows can be grouped per student.
        cq.select(cb.construct(StudentGradeDto.class,
                a.get(StudentMetamodel.id),
                a.get(StudentMetamodel.nationalId),
                a.get(StudentMetamodel.firstName),
                a.get(StudentMetamodel.lastNames),
                nota.get(GradeMetamodel.score),
                ex.get(ExamMetamodel.examId)));

        final List<Predicate> predicates = new ArrayList<>();
        predicates.add(cb.equal(c.get(CourseMetamodel.courseId), idCurso));
        // Same state filter as findExamenesByFechas, so the grades fetched belong to the kind of
        // exams listed as columns.
        predicates.add(ex.get(ExamMetamodel.state).in(estadosDelTipo(tipo)));
        // Unlike the JPQL query in findExamenesByFechas, these bounds are added only when a date
        // is given.
        if (fechaInicio != null) {
            predicates.add(cb.greaterThanOrEqualTo(ex.get(ExamMetamodel.date), ExamUtils.toLocalDate2(fechaInicio)));
        }
        if (fechaFin != null) {
            predicates.add(cb.lessThanOrEqualTo(ex.get(ExamMetamodel.date), ExamUtils.toLocalDate2(fechaFin)));
        }

        cq.where(predicates.stream().toArray(Predicate[]::new));

        // Student id as the last key keeps two students with the same full name from interleaving,
        // which the grouping loop below depends on.
        cq.orderBy(
                cb.asc(a.get(StudentMetamodel.lastNames)),
                cb.asc(a.get(StudentMetamodel.firstName)),
                cb.asc(a.get(StudentMetamodel.id))
        );

        // Maps each exam id to its position in listaExamenes, which is the slot its grade is
        // written to.
        int index = 0;
        final Map<Long,Integer> exams = new Hashtable<>();
        for (final ExamSession examen : listaExamenes) {
            exams.put(examen.getId(), index++);
        }

        final List<StudentGradeDto> tempList = entityManager.createQuery(cq).getResultList();
        final List<StudentGradeDto> finalList = new ArrayList<>();

        // una fila por alumno, con la nota de cada examen en su posición
        for(final StudentGradeDto fila : tempList) {
            // A new output row starts whenever the student id differs from the last kept row, and
            // that first row of each student becomes the student's grid row.
            if(finalList.isEmpty() || !fila.getStudentId().equals(finalList.get(finalList.size() - 1).getStudentId())) {
                finalList.add(fila);
            }
            // The grade of every row, including the one that started the grid row, is written into
            // the student's kept row at its exam's slot.
            if (fila.getExamId() != null) {
                final StudentGradeDto ultimo = finalList.get(finalList.size() - 1);
                ultimo.setPageGrade(exams.get(fila.getExamId()), fila.getGrade());
            }
        }
        // The database order only served the grouping; the returned order is by collated full
        // name.
        sortByName(finalList);

        // finalList holds objects taken from tempList, so masking the query rows also masks the
        // returned ones.
        if (ocultarDni) {
            for (StudentGradeDto fila : tempList) {
                fila.setDni(ExamUtils.maskText(
                        fila.getDni(),
                        ExamConfig.getInstance().getSymbol(),
                        ExamConfig.getInstance().isInvertirCaracteres(),
                        ExamConfig.getInstance().getStartCharacters(),
                        ExamConfig.getInstance().getEndCharacters()));
            }
        }
        return finalList;
    }

}
