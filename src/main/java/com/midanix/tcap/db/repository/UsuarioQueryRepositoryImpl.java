package com.midanix.tcap.db.repository;

import app.dto.UserDto;
import app.exam.CourseGroup;
import app.exam.CourseGroup_;
import app.exam.User;
import app.exam.UserGroup;
import app.exam.UserGroupMeta;
import app.exam.UserMeta;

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
import javax.persistence.criteria.Root;

import org.springframework.transaction.annotation.Transactional;

public class UsuarioQueryRepositoryImpl implements UsuarioQueryRepository {
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Recuperar un listado de {@link User} ordenados por 'codigo', que cumplan los criterios.
     *
     * - nombre contenga el texto especificado, indistintamente de mayúsculas / minúsculas
     * - codigo entre codigoDesde y codigoHasta
     *
     * @param nombre Nombre del usuario con que se debe comprobar.
     * @param codigoDesde Código mínimo que se debe comprobar.
     * @param codigoHasta Código máximo que se debe comprobar.
     * @return Listado de usuarios que cumplen los criterios.
     */
    @Override
    public List<UserDto> findUsuariosByRango(final String nombre, final String codigoDesde, final String codigoHasta) {
        // Both sides are lowercased, so "ana" matches "Ana". BETWEEN includes both bounds, so the
        // range "A" to "C" keeps "C". The name goes into the LIKE pattern as given, so % or _ in
        // it act as wildcards.
        final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<UserDto> criteriaQuery = criteriaBuilder.createQuery(UserDto.class);

        final Root<User> usuarioRoot = criteriaQuery.from(User.class);

        // Seleccionar campos basicos

        criteriaQuery.select(criteriaBuilder.construct(UserDto.class,
                usuarioRoot.get(UserMeta.idAttribute),
                usuarioRoot.get(UserMeta.codeAttribute),
                usuarioRoot.get(UserMeta.nameAttribute)));

        // Definir criterios búsqueda
        // LIKE :nombre AND codigo BETWEEN :codigoDesde :codigoHasta

        criteriaQuery.where(
                criteriaBuilder.and(
                        criteriaBuilder.like(
                                criteriaBuilder.lower(usuarioRoot.get(UserMeta.nameAttribute)),
                                criteriaBuilder.lower(criteriaBuilder.literal("%" + nombre + "%"))),
                        criteriaBuilder.between(
                                usuarioRoot.get(UserMeta.codeAttribute), codigoDesde, codigoHasta)));

        criteriaQuery.orderBy(criteriaBuilder.asc(usuarioRoot.get(UserMeta.codeAttribute)));

        return (entityManager.createQuery(criteriaQuery)).getResultList();
    }

    /**
     * Recuperar un list de {@link User} ordenados por 'codigo', que cumplan los criterios.
     *
     * - nombre contenga el texto especificado, indistintamente de mayúsculas / minúsculas
     * - codigo entre codigoDesde y codigoHasta
     *
     * Los usuarios se devuelven con los grupos donde trabaja.
     *
     * @param nombre Nombre del usuario con que se debe comprobar.
     * @param codigoDesde Código mínimo que se debe comprobar.
     * @param codigoHasta Código máximo que se debe comprobar.
     * @return Listado de usuarios, con sus grupos, que cumplen los criterios.
     */
    @Override
    public List<UserDto> findUsuariosConGrupos(final String nombre, final String codigoDesde, final String codigoHasta) {
        final CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<UserDto> criteriaQuery = criteriaBuilder.createQuery(UserDto.class);

        final Root<User> usuarioRoot = criteriaQuery.from(User.class);

        // Relacionar los usuario con sus grupos

        final Join<User, UserGroup> grupoJoin = usuarioRoot.join(UserMeta.groupsAttribute, JoinType.LEFT);
        // Both joins are LEFT, so a user without groups still appears once with null group fields.
        // A user in three groups gives three rows.
        final Join<UserGroup, CourseGroup> grupoEntidadJoin = grupoJoin.join(UserGroupMeta.groupAttribute, JoinType.LEFT);

        // Seleccionar campos basicos

        criteriaQuery.select(criteriaBuilder.construct(UserDto.class,
                usuarioRoot.get(UserMeta.idAttribute),
                usuarioRoot.get(UserMeta.codeAttribute),
                usuarioRoot.get(UserMeta.nameAttribute),
                grupoEntidadJoin.get(CourseGroup_.id),
                grupoEntidadJoin.get(CourseGroup_.code),
                grupoEntidadJoin.get(CourseGroup_.name),
                criteriaBuilder.coalesce(grupoJoin.get(UserGroupMeta.coordinatorAttribute), false)));

        // Definir criterios búsqueda

        criteriaQuery.where(
                criteriaBuilder.and(
                        criteriaBuilder.like(
                                criteriaBuilder.lower(usuarioRoot.get(UserMeta.nameAttribute)),
                                criteriaBuilder.lower(criteriaBuilder.literal("%" + nombre + "%"))),
                        criteriaBuilder.between(
                                usuarioRoot.get(UserMeta.codeAttribute), codigoDesde, codigoHasta)));

        criteriaQuery.orderBy(criteriaBuilder.asc(usuarioRoot.get(UserMeta.codeAttribute)));

        return (entityManager.createQuery(criteriaQuery)).getResultList();
    }

    @Override
    public Optional<User> findPrimerUsuario() {
        // First user in code order, with groups fetched; empty when there are no users.
        return entityManager.createQuery("""
                  SELECT u
                    FROM Usuario u
               LEFT JOIN FETCH u.groups r
               LEFT JOIN FETCH r.grupo g
                ORDER BY u.codigo
                """, User.class).getResultStream().findFirst();
    }

    @Override
    public Optional<User> findUsuarioAnterior(final String codigo) {
        // Descending order puts the closest lower code first.
        return entityManager.createQuery("""
                  SELECT u
                    FROM Usuario u
               LEFT JOIN FETCH u.groups r
               LEFT JOIN FETCH r.grupo g
                   WHERE u.codigo < :codigo
                ORDER BY u.codigo DESC
                """, User.class).setParameter("codigo", codigo).getResultStream().findFirst();
    }

    @Override
    public Optional<User> findUsuarioSiguiente(final String codigo) {
        return entityManager.createQuery("""
                  SELECT u
                    FROM Usuario u
               LEFT JOIN FETCH u.groups r
               LEFT JOIN FETCH r.grupo g
                   WHERE u.codigo > :codigo
                ORDER BY u.codigo
                """, User.class).setParameter("codigo", codigo).getResultStream().findFirst();
    }

    @Override
    public Optional<User> findUltimoUsuario() {
        // Descending order puts the highest code first; empty when there are no users.
        return entityManager.createQuery("""
                  SELECT u
                    FROM Usuario u
               LEFT JOIN FETCH u.groups r
               LEFT JOIN FETCH r.grupo g
                ORDER BY u.codigo DESC
                """, User.class).getResultStream().findFirst();
    }

    @Override
    @Transactional
    public void guardarUsuario(final User usuario) {
        // Los grupos se vuelven a asignar con las entidades gestionadas antes de persistir el usuario
        final Set<UserGroup> grupos = new HashSet<>(usuario.getGroups());
        // The copy is made first because clear empties the same collection the loop reads from.
        usuario.getGroups().clear();
        // Each link is rebuilt with the CourseGroup loaded by id and keeps its original
        // coordinator flag.
        grupos.forEach(g -> usuario.addGroup(entityManager.find(CourseGroup.class, g.getGroup().getId()), g.getCoordinator()));
        entityManager.persist(usuario);
    }
}
