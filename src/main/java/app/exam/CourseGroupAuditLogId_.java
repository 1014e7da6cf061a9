/*
 * JPA static metamodel of the audit key's three fields for typed criteria queries; the persistence
 * provider fills the volatile attributes, and the string constants give the same field names for
 * string-based lookups.
 */
package app.exam;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CourseGroupAuditLogId.class)
public abstract class CourseGroupAuditLogId_ {

	public static volatile SingularAttribute<CourseGroupAuditLogId, DmlType> dmlType;
	public static volatile SingularAttribute<CourseGroupAuditLogId, Long> grupo;
	public static volatile SingularAttribute<CourseGroupAuditLogId, LocalDateTime> dmlTimestamp;

	public static final String DML_TYPE = "dmlType";
	public static final String GRUPO = "grupo";
	public static final String DML_TIMESTAMP = "dmlTimestamp";

}
