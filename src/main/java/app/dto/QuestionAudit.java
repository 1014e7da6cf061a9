/*
 * Immutable, serializable holder for one audited question snapshot, the Envers revision it came
 * from, the kind of change and an untyped set of related items. All four fields take part in the
 * generated equals and hashCode.
 */
package app.dto;

import app.exam.Pregunta;

import app.exam.RevisionInfo;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hibernate.envers.RevisionType;

@EqualsAndHashCode
@Getter
@AllArgsConstructor
public final class QuestionAudit implements Serializable {
    private static final long serialVersionUID = 3065761500012486784L;
    private final Pregunta question;
    private final RevisionInfo auditRevisionEntity;
    private final RevisionType revisionType;
    /**
     * The element type is unknown here. Equality relies on the set's own equals, which compares
     * contents.
     */
    private final Set<?> items;

    @Override
    public String toString() {
        return "PreguntaAuditDto(pregunta=" + question + ", auditRevisionEntity=" + auditRevisionEntity + ", type="
                + revisionType + ", set=" + items + ")";
    }
}
