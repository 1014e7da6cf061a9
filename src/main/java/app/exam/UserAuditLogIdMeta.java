/*
 * JPA static metamodel for UserAuditLogId: the provider assigns the volatile attribute fields for
 * typed criteria queries, and the string constants hold the same attribute names for string-based
 * paths.
 */
package app.exam;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link UserAuditLogId}.
 *
 * @see UserAuditLogId
 */
@StaticMetamodel(UserAuditLogId.class)
public abstract class UserAuditLogIdMeta {

	public static volatile SingularAttribute<UserAuditLogId, DmlType> dmlType;
	public static volatile SingularAttribute<UserAuditLogId, LocalDateTime> dmlTimestamp;
	public static volatile SingularAttribute<UserAuditLogId, Long> usuario;

	public static final String DML_TYPE = "dmlType";
	public static final String DML_TIMESTAMP = "dmlTimestamp";
	public static final String USUARIO = "usuario";

}
