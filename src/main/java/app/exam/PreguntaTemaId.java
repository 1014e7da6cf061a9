/*
 * Embedded key of the question-topic link, holding the question id and the topic id. Two keys are
 * equal when both ids match by value, and hashCode combines the same pair, so hash lookups agree
 * with equals.
 */
package app.exam;

import static java.util.Objects.nonNull;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class PreguntaTemaId implements Serializable {
    private static final long serialVersionUid = -4853320686454690583L;
    /**
     * Filled from the question association through MapsId("preguntaId"); temaId comes from the
     * topic the same way.
     */
    @NotNull
    private Long preguntaId;
    @NotNull
    private Long temaId;

    @Override
    public int hashCode() {
        return Objects.hash(preguntaId, temaId);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (nonNull(obj) && getClass() == obj.getClass()) {
            final var that = (PreguntaTemaId) obj;
            return Objects.equals(this.preguntaId, that.getPreguntaId()) && Objects.equals(this.temaId, that.getTemaId());
        }
        return false;
    }
}
