/*
 * JPA static metamodel for UserGroupAuditLogId: the provider assigns the volatile attribute
 * fields, which stay null until it does. The string constants repeat the attribute names for
 * string-based criteria paths.
 */
package app.exam;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link UserGroupAuditLogId}.
 *
 * @see UserGroupAuditLogId
 */
@StaticMetamodel(UserGroupAuditLogId.class)
public abstract class UserGroupAuditLogIdMeta {

	public static volatile SingularAttribute<UserGroupAuditLogId, DmlType> dmlType;
	public static volatile SingularAttribute<UserGroupAuditLogId, UserGroupId> usuarioGrupoId;
	public static volatile SingularAttribute<UserGroupAuditLogId, LocalDateTime> dmlTimestamp;

	public static final String DML_TYPE = "dmlType";
	public static final String USUARIO_GRUPO_ID = "usuarioGrupoId";
	public static final String DML_TIMESTAMP = "dmlTimestamp";

}
