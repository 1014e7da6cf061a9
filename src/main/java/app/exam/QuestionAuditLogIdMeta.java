/*
 * Static JPA metamodel of the embedded key QuestionAuditLogId; the persistence provider fills the
 * volatile attribute fields when the persistence unit starts, so they are null before that.
 */
package app.exam;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(QuestionAuditLogId.class)
public abstract class QuestionAuditLogIdMeta {

    //Atributos
    public static volatile SingularAttribute<QuestionAuditLogId, DmlType> dmlType;
    public static volatile SingularAttribute<QuestionAuditLogId, LocalDateTime> dmlTimestamp;
    public static volatile SingularAttribute<QuestionAuditLogId, Long> pregunta;

    //Nombre de atributos
    public static final String DML_TYPE_NAME = "dmlType";
    public static final String DML_TIMESTAMP_NAME = "dmlTimestamp";
    /**
     * Names the pregunta attribute, which holds the question's id as a Long.
     */
    public static final String QUESTION_NAME = "pregunta";

}
