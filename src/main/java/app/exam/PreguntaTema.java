/*
 * Join entity placing a question in a topic at a position. The composite key holds both ids,
 * filled from the two associations through MapsId, so a question appears at most once per topic.
 * Envers audits these rows but keeps only the ids of the linked question and topic, not their
 * history. Equality follows the two linked entities.
 */
package app.exam;

import static java.util.Objects.nonNull;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Audited
@org.hibernate.annotations.Table(appliesTo = "pregunta_tema", comment = "Preguntas y temas a los que pertenece")
@Table(name = "pregunta_tema")
public class PreguntaTema implements Serializable {
    private static final long serialVersionUid = 2214802860714162156L;
    @EmbeddedId
    private PreguntaTemaId id;

    /**
     * Marked not updatable, so an update never changes which question a row links.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pregunta_id", updatable = false, nullable = false, foreignKey = @ForeignKey(name = "pret_fk_pregunta"))
    @MapsId("preguntaId")
    @NotNull
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @ToString.Exclude
    private Pregunta pregunta;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tema_id", updatable = false, nullable = false, foreignKey = @ForeignKey(name = "pret_fk_tema"))
    @MapsId("temaId")
    @NotNull
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @ToString.Exclude
    private Topic tema;

    /**
     * Positions run from 1 to 99999999; the builder default and the column default both give 1
     * when none is set.
     */
    @Column(name = "orden", nullable = false, precision = 8)
    @ColumnDefault("1")
    @Digits(integer = 8, fraction = 0)
    @Max(99999999L)
    @Min(1L)
    @NotNull
    @Builder.Default
    private Integer orden = 1;

    /**
     * Copies both ids into the key at once, so pregunta and tema must be non-null and already
     * carry ids for the key to be complete.
     */
    public PreguntaTema(final Pregunta pregunta, final Topic tema, final int orden) {
        this.pregunta = pregunta;
        this.tema = tema;
        this.orden = orden;
        this.id = new PreguntaTemaId(pregunta.getId(), tema.getId());
    }

    /**
     * Hash and equality use the linked question and topic, so they rest on those classes' own
     * equals and hashCode.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pregunta, tema);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (nonNull(obj) && getClass() == obj.getClass()) {
            final var that = (PreguntaTema) obj;
            return Objects.equals(this.pregunta, that.getPregunta()) && Objects.equals(this.tema, that.getTema());
        }
        return false;
    }
}
