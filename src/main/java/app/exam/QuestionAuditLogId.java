package app.exam;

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

/**
 * Identificador de la entidad <code>QuestionAuditLog</code>,
 * con clave compuesta por el identificador de la pregunta, <code>DmlType</code> y <code>java.time.LocalDateTime</code>
 */
@Embeddable
@AllArgsConstructor
@NoArgsConstructor
public class QuestionAuditLogId implements Serializable{

    //Atributos estáticos
    private static final long serialVersionUID = -1556520611763127408L;

    /**Pregunta*/
    @Column(name = "pregunta_id",nullable = false,insertable = false,updatable = false)
    @NonNull
    @NotNull
    @Getter
    private Long pregunta;
    /**Tipo de acción*/
    @Column(name = "dml_type",nullable = false,updatable = false,insertable = false,length = 6)
    @NonNull
    @NotNull
    @Enumerated(EnumType.STRING)
    @Getter
    private DmlType dmlType;
    /**Marca de tiempo*/
    @Column(name = "dml_timestamp",insertable = false,updatable = false,nullable = false)
    @NonNull
    @NotNull
    @Getter
    private LocalDateTime dmlTimestamp;

    //hashCode, equals y toString
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys always hash alike.
        return Objects.hash(pregunta,dmlType,dmlTimestamp);
    }

    @Override
    public boolean equals(final Object o) {
        final boolean result;
        // Chequeo si es la misma instancia
        if(this == o){
            result = true;
        } else if (o == null || this.getClass() != o.getClass()) {
            // El parámetro es o nulo o un tipo distinto
            return false; // si es así, no es de la misma clase
        } else {
            // Si es de la misma clase, analizamos el id
            final QuestionAuditLogId other = (QuestionAuditLogId) o;
            // Timestamps must match in every field down to the nanosecond. Two changes to the same
            // question with the same type and timestamp would map to one key.
            if(Objects.equals(pregunta, other.getPregunta())
                    && Objects.equals(dmlType, other.getDmlType())
                    && Objects.equals(dmlTimestamp,other.getDmlTimestamp())){
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "PreguntaAuditLogId(pregunta=" + getPregunta() + ", dmlType=" + getDmlType() + ", dmlTimestamp="
                + getDmlTimestamp() + ")";
    }
}
