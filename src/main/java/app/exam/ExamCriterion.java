package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Criterio de corrección de una pregunta de desarrollo de un examen.
 */
@Builder(setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Entity(name = "CriterioEnExamen")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@org.hibernate.annotations.Table(appliesTo = "criterio_en_examen",
        comment = "Criterios de corrección para las preguntas de tipo desarrollo que han aparecido en exámenes")
@Table(name = "criterio_en_examen", indexes = @Index(name = "crx_idx_pre_desarollo_en_examen",
        columnList = "pre_desarrollo_en_examen_id"))
public class ExamCriterion implements Serializable, Cloneable {
    /** Número de serie. */
    private static final long serialVersionUID = 2782481315148338362L;

    /** Comparador de criterios por pregunta y orden. */
    public static final @Transient Comparator<ExamCriterion> COMPARATOR = new ExamCriterionComparator();

    /**
     * Obtiene el identificador, se genera automáticamente, no es actualizable.
     *
     * @return identificador
     */
    @Id
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "criterioEnExamenSequence", sequenceName = "crx_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "criterioEnExamenSequence")
    @ColumnDefault(value = "(next value for crx_sequence)")
    @Setter(AccessLevel.NONE)
    private Long id;

    /**
     * Obtiene la descripción del criterio de corrección.
     *
     * @param descripcion nueva descripción del criterio de corrección.
     * @return descripción del criterio de corrección.
     */
    @NotNull()
    @Size(max = 500)
    @Column(name = "descripcion", nullable = false, length = 500)
    private String descripcion;

    /**
     * Obtiene el orden respecto a los demás criterios de la pregunta.
     *
     * @param orden nuevo orden respecto de los demás criterios de la pregunta.
     * @return orden respecto de los demás criterios de la pregunta.
     */
    @NotNull()
    @Digits(integer = 2, fraction = 0)
    @Max(value = 99)
    @Min(value = 0)
    @ColumnDefault(value = "0")
    @Column(name = "orden", nullable = false, precision = 2)
    private @Builder.Default int orden = 0;

    /**
     * Obtiene la puntuación del criterio.
     *
     * @param puntuacion nueva puntuación del criterio.
     * @return puntuación del criterio.
     */
    @NotNull()
    @Digits(integer = 3, fraction = 3)
    @DecimalMax(value = "150.000")
    @DecimalMin(value = "-150.000")
    @ColumnDefault(value = "0.000")
    @Column(name = "puntuacion", nullable = false, precision = 6, scale = 3)
    private @Builder.Default BigDecimal puntuacion = BigDecimal.ZERO;

    /** Pregunta de desarrollo a la que corresponde el criterio. */
    @NotNull()
    @NotAudited()
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pre_desarrollo_en_examen_id", referencedColumnName = "id", nullable = false,
            foreignKey = @ForeignKey(name = "cri_fk_pre_desarrollo_en_examen"))
    private ExamDevelopmentQuestion preguntaDesarrolloEnExamen;

    /** Valor auxiliar, no persistido. */
    private @Transient String comparable;

    /**
     * Alias of puntuacion, which validation keeps within -150.000 to 150.000 with at most three
     * decimals.
     */
    public BigDecimal getScore() {
        return puntuacion;
    }

    /** Métodos del constructor con los nombres que usan los repositorios. */
    public static class ExamCriterionBuilder {
        /**
         * Bean validation, not the builder, enforces 0 to 99 on orden. An orden never set stays 0.
         */
        public ExamCriterionBuilder setOrder(final int order) {
            return setOrden(order);
        }

        public ExamCriterionBuilder setDescription(final String description) {
            return setDescripcion(description);
        }

        public ExamCriterionBuilder setScore(final BigDecimal score) {
            return setPuntuacion(score);
        }

        /**
         * The question is mandatory (not null, non-nullable join column), so a criterion built
         * without it fails validation.
         */
        public ExamCriterionBuilder setQuestion(final ExamDevelopmentQuestion question) {
            return setPreguntaDesarrolloEnExamen(question);
        }
    }

    @Override
    public int hashCode() {
        // Leaves out the id, which is only set on persist, so the hash is the same before and
        // after saving. Changing orden or the question while the criterion is in a hash-based set
        // leaves it filed under the old hash.
        return Objects.hash(this.preguntaDesarrolloEnExamen, this.orden);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        ExamCriterion other =
                (ExamCriterion) obj;

        // Also requires equal ids, so two unsaved criteria, both with null id, match on question
        // and orden alone.
        return Objects.equals(this.id, other.getId()) && Objects.equals(this.preguntaDesarrolloEnExamen, other.getPreguntaDesarrolloEnExamen()) && Objects.equals(this.orden, other.getOrden());
    }

    @Override
    public String toString() {
        // Leaves out the lazy question so printing does not load it. The comparable value is
        // transient and never stored.
        return "CriterioEnExamen(id=" + this.getId() + ", descripcion=" + this.getDescripcion() + ", orden="
                + this.getOrden() + ", puntuacion=" + this.getPuntuacion() + ", comparable=" + this.getComparable() + ")";
    }

    /**
     * Comparador de criterios por pregunta y orden.
     */
    public static class ExamCriterionComparator implements Serializable, Comparator<ExamCriterion> {
        /** Número de serie */
        private static final long serialVersionUID = 5312379673966084231L;

        /**
         * Compara dos criterios de una pregunta de desarrollo de examen, primero por su pregunta y después por su orden.
         *
         * @param first primer criterio
         * @param other segundo criterio
         * @return resultado de la comparación.
         */
        public int compareByScoreThenOrder(ExamCriterion first, ExamCriterion other) {
            int compare;
            // Compares by question id only when both questions are set and their ids differ.
            // Otherwise, including when either question is null, it falls back to orden. For
            // example, question ids 3 and 5 decide the result whatever orden holds, while two
            // criteria of question 4 are ranked by their orden, say 1 and 2.
            if ((first.getPreguntaDesarrolloEnExamen() != null) && (other.getPreguntaDesarrolloEnExamen() != null) && 0 != MiscBase.compare(first.getPreguntaDesarrolloEnExamen().getId(), other.getPreguntaDesarrolloEnExamen().getId())) {
                compare = MiscBase.compare(first.getPreguntaDesarrolloEnExamen().getId(), other.getPreguntaDesarrolloEnExamen().getId());

            } else {
                compare = MiscBase.compare(first.getOrden(), other.getOrden());
            }

            return compare;
        }

        @Override
        public int compare(ExamCriterion o1, ExamCriterion o2) {
            // Ranks by question id and orden only; puntuacion plays no part.
            return this.compareByScoreThenOrder(o1, o2);
        }
    }
}
