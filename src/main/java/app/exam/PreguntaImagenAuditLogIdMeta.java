/*
 * Static JPA metamodel for the audit key. The provider fills the volatile fields at startup for
 * typed criteria paths, and the string constants give the same attribute names for string-based
 * access.
 */
package app.exam;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreguntaImagenAuditLogId.class)
public abstract class PreguntaImagenAuditLogIdMeta {
    public static final String DML_TYPE_ATTR = "dmlType";
    public static final String DML_TIMESTAMP_ATTR = "dmlTimestamp";
    public static final String PREGUNTA_ATTR = "pregunta";

    public static volatile SingularAttribute<PreguntaImagenAuditLogId, DmlType> dmlType;
    public static volatile SingularAttribute<PreguntaImagenAuditLogId, LocalDateTime> dmlTimestamp;
    public static volatile SingularAttribute<PreguntaImagenAuditLogId, Long> pregunta;
}
