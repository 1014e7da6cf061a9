/*
 * Reads and writes course groups through a JPA EntityManager. Two Criteria searches return
 * GroupDto rows filtered by a name fragment and a code range. Four JPQL lookups step through
 * groups in code order, and two write methods reattach or persist a CourseGroup. Every read
 * branches on the current user held by ExamConfig: a set, non-admin user sees only groups where a
 * membership row marks them as coordinator, while no user or an admin user sees every group. The
 * navigation queries fetch-join memberships and their users so the returned group carries them
 * loaded.
 */
package com.midanix.tcap.db.repository;

import app.dto.GroupDto;
import app.exam.CourseGroup;
import app.exam.CourseGroup_;
import app.exam.User;
import app.exam.UserGroup;
import app.exam.UserGroupMeta;
import app.exam.UserMeta;
import app.exam2.ExamConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.hibernate.Session;
import org.springframework.transaction.annotation.Transactional;

public class GroupRepositoryImpl implements GroupRepository {
	
	/**
	 * Container-injected persistence context; every query and write in the class goes through it.
	 */
	@PersistenceContext
	private EntityManager entityManager;
	
	@Override
	public List<GroupDto> searchGroups(final String nombre, final String codigoDesde, final String codigoHasta) {
		final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
		final CriteriaQuery<GroupDto> query = criteriaBuilder.createQuery(GroupDto.class);
		
		final Root<CourseGroup> root = query.from(CourseGroup.class);
		
		// The constructor expression builds GroupDto directly from three columns, so no
		// CourseGroup entities are loaded.
		query.select(criteriaBuilder.construct(GroupDto.class, 
				root.get(CourseGroup_.id),
				root.get(CourseGroup_.code),
				root.get(CourseGroup_.name)));
		
		final List<Predicate> conditions = new ArrayList<>();
		// The name match is a case-insensitive substring: nombre "Mat" becomes pattern "%mat%",
		// which matches a lowered name such as "matemáticas". The between test includes both
		// bounds, so codes "A01" to "A05" keep "A01" and "A05".
		conditions.add(criteriaBuilder.and(criteriaBuilder.like(criteriaBuilder.lower(root.get(CourseGroup_.name)), ("%" + nombre + "%").toLowerCase()), criteriaBuilder.between(root.get(CourseGroup_.code), codigoDesde, codigoHasta)));
		
		/* Si no es admin, exigir que el curso sea un grupo que el usuario coordine */
		if(ExamConfig.getInstance().getUser()!=null && !ExamConfig.getInstance().getUser().isAdmin())
			conditions.add(root.get(CourseGroup_.id).in(buildCoordinatorSubquery(query, criteriaBuilder)));
		
		/* Establish where. */
		query.where(conditions.stream().toArray(Predicate[]::new));
		
		/* Establish order by. */
		query.orderBy(criteriaBuilder.asc(root.get(CourseGroup_.code)));
		
		/* Execute the query. */
		return entityManager.createQuery(query).getResultList();
	}

	@Override
	public List<GroupDto> searchGroupsWithUsers(final String nombre, final String codigoDesde, final String codigoHasta) {
		final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
		final CriteriaQuery<GroupDto> query = criteriaBuilder.createQuery(GroupDto.class);
		
		final Root<CourseGroup> root = query.from(CourseGroup.class);
		// Left joins keep groups that have no memberships; those rows carry nulls in the four user
		// columns. A group with several members yields one row per membership, so its id, code and
		// name repeat.
		final Join<CourseGroup, UserGroup> joinGroupCodigo = root.join(CourseGroup_.memberships, JoinType.LEFT);
		final Join<UserGroup, User> joinUsuario = joinGroupCodigo.join(UserGroupMeta.userAttribute, JoinType.LEFT);
		
		// Uses the seven-argument GroupDto constructor, which adds the user id, code, name and
		// coordinator flag to the group columns.
		query.select(criteriaBuilder.construct(GroupDto.class, 
				root.get(CourseGroup_.id),
				root.get(CourseGroup_.code),
				root.get(CourseGroup_.name),
				joinUsuario.get(UserMeta.idAttribute),
				joinUsuario.get(UserMeta.codeAttribute),
				joinUsuario.get(UserMeta.nameAttribute),
				joinGroupCodigo.get(UserGroupMeta.coordinatorAttribute)));
		
		final List<Predicate> conditions = new ArrayList<>();
		conditions.add(criteriaBuilder.and(criteriaBuilder.like(criteriaBuilder.lower(root.get(CourseGroup_.name)), ("%" + nombre + "%").toLowerCase()), criteriaBuilder.between(root.get(CourseGroup_.code), codigoDesde, codigoHasta)));
		
		/* Si no es admin, exigir que el curso sea un grupo que el usuario coordine */
		if(ExamConfig.getInstance().getUser()!=null && !ExamConfig.getInstance().getUser().isAdmin())
			conditions.add(root.get(CourseGroup_.id).in(buildCoordinatorSubquery(query, criteriaBuilder)));
		
		/* Establish where. */
		query.where(conditions.stream().toArray(Predicate[]::new));
		
		/* Establish order by. */
		query.orderBy(criteriaBuilder.asc(root.get(CourseGroup_.code)));
		
		/* Execute the query. */
		return entityManager.createQuery(query).getResultList();
	}
	
	/** 
	 * Subquery para buscar IDs de grupo donde el usuario coordina.
	 */
	private Subquery<Long> buildCoordinatorSubquery(final CriteriaQuery<GroupDto> query, final CriteriaBuilder builder) {
		// Precondition: a current user must be set, since its id is read below. Both callers only
		// build the subquery after finding a non-admin user.
		final Subquery<Long> subquery = query.subquery(Long.class); //ID de grupo a retornar
		final Root<UserGroup> usuarioGroupCode = subquery.from(UserGroup.class);
		final Join<UserGroup, User> join = usuarioGroupCode.join(UserGroupMeta.userAttribute, JoinType.INNER);
		// Inner joins drop membership rows without a user or a group, so only complete rows
		// contribute ids.
		final Join<UserGroup, CourseGroup> joinGroupCodigo = usuarioGroupCode.join(UserGroupMeta.groupAttribute, JoinType.INNER);
		subquery.select(joinGroupCodigo.get(CourseGroup_.id));
		// Keeps only rows for the current user whose coordinator attribute is true; the outer
		// query then tests its group id with IN.
		subquery.where(builder.and(builder.equal(join.get(UserMeta.idAttribute), ExamConfig.getInstance().getUser().getId()),
				builder.equal(usuarioGroupCode.get(UserGroupMeta.coordinatorAttribute), true)));
		return subquery;
	}
	
	@Override
	public Optional<CourseGroup> findFirstGroup() {		
		/* Usuario no es admin */
		if(ExamConfig.getInstance().getUser()!=null && !ExamConfig.getInstance().getUser().isAdmin()) {
			// Ascending code order makes the first result the coordinated group with the lowest
			// code. The fetch joins load memberships and users in the same query. The subquery
			// compares the coordinator flag with the stored value 'T'.
			return entityManager.createQuery("         SELECT g\n" + 
				"           FROM Grupo g\n" + 
				"LEFT JOIN FETCH g.usuarios s\n" + 
				"LEFT JOIN FETCH s.usuario u\n" + 
				"          WHERE g.id IN (SELECT r.grupo.id\n" + 
				"                           FROM UsuarioGrupo r\n" + 
				"                          WHERE r.usuario.id = :idUsuario\n" + 
				"                            AND r.coordinador = 'T')\n" + 
				"       ORDER BY g.codigo\n", CourseGroup.class)
					.setParameter("idUsuario", ExamConfig.getInstance().getUser().getId()).getResultStream().findFirst();
		}else /* Usuario es admin */ {
			// Admin or no user: the group with the lowest code overall, or an empty Optional when
			// there are no groups.
			return entityManager.createQuery("         SELECT g\n" + 
				"           FROM Grupo g\n" + 
				"LEFT JOIN FETCH g.usuarios s\n" + 
				"LEFT JOIN FETCH s.usuario u\n" + 
				"       ORDER BY g.codigo\n", CourseGroup.class).getResultStream().findFirst();
		}
	}

	@Override
	public Optional<CourseGroup> findPreviousGroup(final String codigo) {
		/* Usuario no es admin */
		if(ExamConfig.getInstance().getUser()!=null && !ExamConfig.getInstance().getUser().isAdmin()) {
			// A less-than test with descending order picks the nearest smaller code. With codes
			// A01, A02 and A05, codigo A05 gives A02, and codigo A01 matches nothing, so an empty
			// Optional is returned.
			return entityManager.createQuery("         SELECT g\n" + 
				"           FROM Grupo g\n" + 
				"LEFT JOIN FETCH g.usuarios s\n" + 
				"LEFT JOIN FETCH s.usuario u\n" + 
				"          WHERE g.codigo < :codigo\n" + 
				"            AND g.id IN (SELECT r.grupo.id\n" + 
				"                           FROM UsuarioGrupo r\n" + 
				"                          WHERE r.usuario.id = :idUsuario\n" + 
				"                            AND r.coordinador = 'T')\n" + 
				"       ORDER BY g.codigo DESC\n", CourseGroup.class).setParameter("codigo", codigo)
					.setParameter("idUsuario", ExamConfig.getInstance().getUser().getId()).getResultStream().findFirst();
		}else /* Usuario es admin */ {
			return entityManager.createQuery("         SELECT g\n" + 
				"           FROM Grupo g\n" + 
				"LEFT JOIN FETCH g.usuarios s\n" + 
				"LEFT JOIN FETCH s.usuario u\n" + 
				"          WHERE g.codigo < :codigo\n" + 
				"       ORDER BY g.codigo DESC\n", CourseGroup.class)
					.setParameter("codigo", codigo).getResultStream().findFirst();
		}
	}

	@Override
	public Optional<CourseGroup> findNextGroup(final String codigo) {
		/* Usuario no es admin */
		if(ExamConfig.getInstance().getUser()!=null && !ExamConfig.getInstance().getUser().isAdmin()) {
			// A greater-than test with ascending order picks the nearest larger code. With codes
			// A01, A02 and A05, codigo A02 gives A05.
			return entityManager.createQuery("         SELECT g\n" + 
				"           FROM Grupo g\n" + 
				"LEFT JOIN FETCH g.usuarios s\n" + 
				"LEFT JOIN FETCH s.usuario u\n" + 
				"          WHERE g.codigo > :codigo\n" + 
				"            AND g.id IN (SELECT r.grupo.id\n" + 
				"                           FROM UsuarioGrupo r\n" + 
				"                          WHERE r.usuario.id = :idUsuario\n" + 
				"                            AND r.coordinador = 'T')\n" + 
				"       ORDER BY g.codigo\n", CourseGroup.class).setParameter("codigo", codigo)
				.setParameter("idUsuario", ExamConfig.getInstance().getUser().getId()).getResultStream().findFirst();
		}else /* Usuario es admin */ {
			return entityManager.createQuery("         SELECT g\n" + 
					"           FROM Grupo g\n" + 
					"LEFT JOIN FETCH g.usuarios s\n" + 
					"LEFT JOIN FETCH s.usuario u\n" + 
					"          WHERE g.codigo > :codigo\n" + 
					"       ORDER BY g.codigo\n", CourseGroup.class).setParameter("codigo", codigo)
					.getResultStream().findFirst();
		}
	}

	@Override
	public Optional<CourseGroup> findLastGroup() {
		/* Usuario no es admin */
		if(ExamConfig.getInstance().getUser()!=null && !ExamConfig.getInstance().getUser().isAdmin()) {
			// Descending order makes the first result the coordinated group with the highest code.
			return entityManager.createQuery("         SELECT g\n" + 
				"           FROM Grupo g\n" + 
				"LEFT JOIN FETCH g.usuarios s\n" + 
				"LEFT JOIN FETCH s.usuario u\n" + 
				"          WHERE g.id IN (SELECT r.grupo.id\n" + 
				"                           FROM UsuarioGrupo r\n" + 
				"                          WHERE r.usuario.id = :idUsuario\n" + 
				"                            AND r.coordinador = 'T')\n" + 
				"       ORDER BY g.codigo DESC\n", CourseGroup.class)
					.setParameter("idUsuario", ExamConfig.getInstance().getUser().getId()).getResultStream().findFirst();
		}else /* Usuario es admin */ {
			return entityManager.createQuery("         SELECT g\n" + 
				"           FROM Grupo g\n" + 
				"LEFT JOIN FETCH g.usuarios s\n" + 
				"LEFT JOIN FETCH s.usuario u\n" + 
				"       ORDER BY g.codigo DESC\n", CourseGroup.class).getResultStream().findFirst();
		}
	}

	@Override
	@Transactional
	public Optional<CourseGroup> updateGroup(final CourseGroup grupo) {
		// Unwraps the Hibernate Session to use update, which reattaches a detached instance so its
		// state is written when the transaction flushes.
		final Session session = (Session) entityManager.unwrap(Session.class);
		/* Registrar cambios */
		session.update(grupo);
		// Returns the same instance passed in, so the Optional is never empty.
		return Optional.of(grupo);
	}

	@Override
	@Transactional
	public void persistGroup(final CourseGroup grupo) {
		// The memberships are copied first because the next line empties the live collection that
		// the loop reads from.
		final Set<UserGroup> relaciones = new HashSet<>(grupo.getMemberships());
		// After clearing, each copied membership is re-enrolled with a User loaded by id through
		// the EntityManager, so the group links to managed users and keeps each coordinator flag.
		// Only then is the group persisted.
		grupo.getMemberships().clear();
		/* Volver a agregar los usuarios al grupo */
		relaciones.forEach(g->grupo.enrollUser(entityManager.find(User.class, g.getUser().getId()), g.getCoordinator()));
		/* Registrar cambios */
		entityManager.persist(grupo);
	}

}
