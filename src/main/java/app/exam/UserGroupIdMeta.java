/*
 * JPA static metamodel for UserGroupId, giving typed handles and matching name constants for the
 * two key parts, which the provider fills in.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link UserGroupId}.
 *
 * @see UserGroupId
 */
@StaticMetamodel(UserGroupId.class)
public abstract class UserGroupIdMeta {

	public static volatile SingularAttribute<UserGroupId, Long> grupoId;
	public static volatile SingularAttribute<UserGroupId, Long> usuarioId;

	public static final String GRUPO_ID = "grupoId";
	public static final String USUARIO_ID = "usuarioId";

}
