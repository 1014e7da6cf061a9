/*
 * Composite key of an image audit row: image id, operation type and time, so several changes to
 * one image are told apart by type and timestamp. Lombok NonNull makes the all-args constructor
 * throw NullPointerException on any null part, while the no-args constructor serves Hibernate.
 * Equality and hash use all three parts by value.
 */
package app.exam;

import static java.util.Objects.nonNull;

import com.midanix.components.type.DmlType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class PreguntaImagenAuditLogId implements Serializable {
    private static final long serialVersionUid = 4935338810047556464L;
    @Column(name = "pre_imagen_id", nullable = false, insertable = false, updatable = false)
    @NotNull
    @NonNull
    private Long pregunta;
    /**
     * Stored as the enum constant name; length 6 fits DELETE, INSERT and UPDATE, the values the
     * log table's check constraint allows.
     */
    @Column(name = "dml_type", nullable = false, insertable = false, updatable = false, length = 6)
    @NotNull
    @Enumerated(EnumType.STRING)
    @NonNull
    private DmlType dmlType;
    @Column(name = "dml_timestamp", insertable = false, updatable = false, nullable = false)
    @NotNull
    @NonNull
    private LocalDateTime dmlTimestamp;

    @Override
    public int hashCode() {
        return Objects.hash(pregunta, dmlType, dmlTimestamp);
    }


    @SuppressWarnings("unused")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (nonNull(obj) && getClass() == obj.getClass()) {
            final var that = (PreguntaImagenAuditLogId) obj;
            return Objects.equals(this.pregunta, that.getPregunta()) && Objects.equals(this.dmlType, that.getDmlType()) &&
                    Objects.equals(this.dmlTimestamp, that.getDmlTimestamp());
        }
        return false;
    }
}
