/*
 * JPA static metamodel for UserGroup: provider-assigned attributes for id, usuario, grupo and
 * coordinador, plus a second set of attribute fields and constants with English names.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link UserGroup}.
 *
 * @see UserGroup
 */
@StaticMetamodel(UserGroup.class)
public abstract class UserGroupMeta {

	public static volatile SingularAttribute<UserGroup, Boolean> coordinador;
	public static volatile SingularAttribute<UserGroup, CourseGroup> grupo;
	public static volatile SingularAttribute<UserGroup, User> usuario;
	public static volatile SingularAttribute<UserGroup, UserGroupId> id;
	public static volatile SingularAttribute<UserGroup, Boolean> coordinatorAttribute;
	public static volatile SingularAttribute<UserGroup, CourseGroup> groupAttribute;
	public static volatile SingularAttribute<UserGroup, User> userAttribute;

	public static final String COORDINADOR = "coordinador";
	public static final String GRUPO = "grupo";
	public static final String USUARIO = "usuario";
	public static final String ID = "id";
	/**
	 * The English-named constants hold the same strings as the Spanish ones, so either set
	 * resolves to the same attribute names.
	 */
	public static final String COORDINATOR = "coordinador";
	public static final String GROUP = "grupo";
	public static final String USER = "usuario";

}
