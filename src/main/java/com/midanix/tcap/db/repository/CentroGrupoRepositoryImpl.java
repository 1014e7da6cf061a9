/*
 * Walks centres in code order, optionally within one group, and lists filtered centre summaries.
 * The four navigation queries share one JPQL shape that reaches the group through subjects and
 * courses and fetches the image. They differ only in a strict code bound and the sort direction,
 * and each returns the first row or an empty result.
 */
package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import app.dto.CenterDto;
import app.exam.Center;
import app.exam.CenterMetamodel;
import app.exam.CourseGroup_;
import app.exam.CourseMetamodel;
import app.exam.SubjectMetamodel;

public class CentroGrupoRepositoryImpl implements CentroGrupoRepository {
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public Optional<Center> findFirstByGrupo(final Long idGrupo) {
		// The left joins through subjects and courses can repeat a centre once per course, and
		// findFirst keeps only the first row. A null idGrupo lets every centre through.
		final String jpql = """
				 SELECT c
				   FROM Centro c
				LEFT JOIN c.asignaturas a
				LEFT JOIN a.cursos k
				LEFT JOIN k.grupo g
				LEFT JOIN FETCH c.imagen i
				  WHERE (:idGrupo IS NULL OR g.id = :idGrupo)
				 ORDER BY c.codigo
				""";

		return entityManager.createQuery(jpql, Center.class)
			.setParameter("idGrupo", idGrupo)
			.getResultStream().findFirst();
	}

	@Override
	public Optional<Center> findPreviousByGrupoAndCodigo(final Long idGrupo, final String codigo) {
		// A strictly lower code sorted in descending order gives the nearest lower centre. With
		// codes A10, A20 and A30, previous of A20 is A10 and next is A30. At either end the result
		// is empty.
		final String jpql = """
				 SELECT c
				    FROM Centro c
				LEFT JOIN c.asignaturas a
				LEFT JOIN a.cursos k
				LEFT JOIN k.grupo g
				LEFT JOIN FETCH c.imagen i
				  WHERE (:idGrupo IS NULL OR g.id = :idGrupo)
				    AND c.codigo < :codigo
				 ORDER BY c.codigo DESC
				""";

		return entityManager.createQuery(jpql, Center.class)
			.setParameter("idGrupo", idGrupo)
			.setParameter("codigo", codigo).getResultStream()
			.findFirst();
	}

	@Override
	public Optional<Center> findNextByGrupoAndCodigo(final Long idGrupo, final String codigo) {
		final String jpql = """
				 SELECT c
				    FROM Centro c
				LEFT JOIN c.asignaturas a
				LEFT JOIN a.cursos k
				LEFT JOIN k.grupo g
				LEFT JOIN FETCH c.imagen i
				  WHERE (:idGrupo IS NULL OR g.id = :idGrupo)
				    AND c.codigo > :codigo
				 ORDER BY c.codigo
				""";

		return entityManager.createQuery(jpql, Center.class)
			.setParameter("idGrupo", idGrupo)
			.setParameter("codigo", codigo)
			.getResultStream()
			.findFirst();
	}

	@Override
	public Optional<Center> findLastByGrupo(final Long idGrupo) {
		// Uses the same filter as findFirstByGrupo with the sort reversed, so it returns the
		// highest code.
		final String jpql = """
				 SELECT c
				   FROM Centro c
				LEFT JOIN c.asignaturas a
				LEFT JOIN a.cursos k
				LEFT JOIN k.grupo g
				LEFT JOIN FETCH c.imagen i
				  WHERE :idGrupo IS NULL OR g.id = :idGrupo
				 ORDER BY c.codigo DESC
				""";

		return entityManager.createQuery(jpql, Center.class)
			.setParameter("idGrupo", idGrupo)
			.getResultStream()
			.findFirst();
	}

	@Override
	public List<CenterDto> findCentrosByGrupoFiltros(final Long idGrupo, final String desde, final String hasta,
		final String nombre) {
		// Builds a distinct list of id, code and name DTOs with the Criteria API. The joins to
		// subjects and courses are left joins, so centres without them still qualify unless a
		// group is given.
		CriteriaBuilder cb = entityManager.getCriteriaBuilder();
		CriteriaQuery<CenterDto> query = cb.createQuery(CenterDto.class);
		Root<Center> raizCentro = query.from(Center.class);
		Join joinAsignaturas = raizCentro.join(CenterMetamodel.subjects, JoinType.LEFT);
		Join joinCursos = joinAsignaturas.join(SubjectMetamodel.courses, JoinType.LEFT);

		query
			.select(cb.construct(CenterDto.class,
				raizCentro.get(CenterMetamodel.id),
				raizCentro.get(CenterMetamodel.code),
				raizCentro.get(CenterMetamodel.name)))
			.distinct(true);

		List<Predicate> filtros = new ArrayList<>();
		// Null bounds widen the code range: desde becomes empty and hasta becomes ten z
		// characters. With only desde = B, codes from B up to zzzzzzzzzz are listed, both ends
		// included.
		final String desdeDB = desde == null ? "" : desde;
		final String hastaDB = hasta == null ? "zzzzzzzzzz" : hasta;
		final String nombreDB = nombre == null ? "" : nombre;

		filtros.add(cb.between(raizCentro.get(CenterMetamodel.code), desdeDB, hastaDB));
		// Case-insensitive contains. An empty name gives %%, which matches any non-null name.
		filtros.add(cb.like(cb.lower(raizCentro.get(CenterMetamodel.name)), '%' + nombreDB.toLowerCase() + '%'));

		if (idGrupo != null) {
			Join joinCurGroups = joinCursos.join(CourseMetamodel.subject, JoinType.LEFT);
			filtros.add(cb.equal(joinCurGroups.get(CourseGroup_.id), idGrupo));
		}

		query
			.where(filtros.stream().toArray(Predicate[]::new))
			.orderBy(cb.asc(raizCentro.get(CenterMetamodel.code)));

		TypedQuery<CenterDto> tquery = entityManager.createQuery(query);

		return tquery.getResultList();
	}
}
