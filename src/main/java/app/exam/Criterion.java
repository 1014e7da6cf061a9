/*
 * Maps one marking criterion for a Pregunta: a description of up to 500 characters, a position
 * from 0 to 99 within the question, and a score from -150 to 150 with three decimals. The shared
 * COMPARATOR sorts criteria by question id and then by position. The nested builder supplies
 * defaults for an unset position or score. Equality compares id, question and position, while
 * hashing uses only question and position.
 */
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
 * Información para crear un criterio de evaluación de las preguntas de tipo desarrollo.
 *
 * @see Question
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "Criterio")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "criterio", indexes = {
    @Index(name = "cri_idx_pregunta", columnList = "pregunta_id")
})
@org.hibernate.annotations.Table(appliesTo = "criterio", comment = "Criterios de corrección para las preguntas de tipo desarrollo")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Criterion implements Serializable, Cloneable {
  private static final long serialVersionUID = -704388166583111004L;

  // One shared instance is enough because the comparator keeps no state; as a static field it is
  // never mapped to a column.
  @Transient
  public static final Comparator<Criterion> COMPARATOR = new CriterionComparator();

  /**
   * Identificador del criterio. Es autogenerado para generar la clave primaria.
   */
  @Id
  @Column(updatable = false, nullable = false)
  @SequenceGenerator(name = "criterioSequence", sequenceName = "cri_sequence", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "criterioSequence")
  @ColumnDefault("(next value for cri_sequence)")
  @Setter(AccessLevel.NONE)
  private Long id;

  /**
   * Nombre descriptivo del criterio.
   */
  @Column(name = "descripcion", length = 500, nullable = false)
  @NotNull
  @Size(max = 500)
  private String description;

  /**
   * Número de orden del criterio dentro de su pregunta.
   */
  @Column(name = "orden", precision = 2, nullable = false)
  @ColumnDefault("0")
  @Digits(integer = 2, fraction = 0)
  @Max(99)
  @Min(0)
  @NotNull
  private int order = 0;

  /**
   * Puntuación que se asigna si se cumple ese criterio.
   */
  @Column(name = "puntuacion", precision = 6, scale = 3, nullable = false)
  @ColumnDefault("0.000")
  @DecimalMax("150.000")
  @DecimalMin("-150.000")
  @Digits(integer = 3, fraction = 3)
  @NotNull
  private BigDecimal score = BigDecimal.ZERO;

  /**
   * Pregunta de tipo desarrollo asociada al criterio.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "pregunta_id", referencedColumnName = "id", nullable = false,
      foreignKey = @ForeignKey(name = "cri_fk_pregunta"))
  @NotNull
  @NotAudited
  private Pregunta question;

  public static CriterionBuilder builder() {
    return new CriterionBuilder();
  }

  // Because equals also requires question and order to match, equal criteria always hash alike;
  // criteria differing only by id share a hash value.
  @Override
  public int hashCode() {
    return Objects.hash(question, order);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final Criterion criterio = (Criterion) obj;
    // Two criteria with null ids, the same question and the same order are therefore equal, while
    // a saved copy and an unsaved copy are not.
    return Objects.equals(id, criterio.getId())
        && Objects.equals(question, criterio.getQuestion())
        && Objects.equals(order, criterio.getOrder());
  }

  @Override
  public String toString() {
    // Leaves out the question, so printing does not read the lazy association.
    return "Criterio(id=" + getId() + ", descripcion=" + getDescription() + ", orden=" + getOrder() + ", puntuacion="
        + getScore() + ")";
  }

  /**
   * Ordena los criterios por pregunta y, dentro de la misma pregunta, por número de orden.
   */
  public static class CriterionComparator implements Serializable, Comparator {
    private static final long serialVersionUID = 5312379673966084231L;

    /**
     * Orders by question id only when both criteria have a question and those ids differ.
     * Otherwise, including when either question is missing, it compares the order numbers. For
     * question ids 1 and 2 the result is MiscBase.compare(1, 2); for two criteria of one question
     * with orders 3 and 1 it is MiscBase.compare(3, 1).
     */
    public int compareCriteria(final Criterion o1, final Criterion o2) {
      if (o1.getQuestion() != null && o2.getQuestion() != null && MiscBase.compare(o1.getQuestion().getId(),
          o2.getQuestion().getId()) != 0) {
        return MiscBase.compare(o1.getQuestion().getId(), o2.getQuestion().getId());
      } else {
        return MiscBase.compare(o1.getOrder(), o2.getOrder());
      }
    }

    /**
     * The casts throw ClassCastException for anything but Criterion, and a null argument throws
     * NullPointerException inside compareCriteria.
     */
    @Override
    public int compare(Object o1, Object o2) {
      return compareCriteria((Criterion) o1, (Criterion) o2);
    }
  }

  /**
   * Constructor paso a paso de {@link Criterion}; el orden y la puntuación no indicados toman su valor por defecto.
   */
  public static class CriterionBuilder {
    /**
     * The setX methods forward to the fluent ones, so a value given through them also raises its
     * flag.
     */
    public CriterionBuilder setOrder(final int order) {
      return order(order);
    }

    public CriterionBuilder setQuestion(final Pregunta question) {
      return question(question);
    }

    public CriterionBuilder setDescription(final String description) {
      return description(description);
    }

    public CriterionBuilder setScore(final BigDecimal score) {
      return score(score);
    }

    private Long id;
    private String description;
    private int order;
    /**
     * orderSet and scoreSet tell build whether to keep the given value or use the default.
     */
    private boolean orderSet;
    private BigDecimal score;
    private boolean scoreSet;
    private Pregunta question;

    CriterionBuilder() {
    }

    public CriterionBuilder id(final Long id) {
      this.id = id;
      return this;
    }

    public CriterionBuilder description(final String description) {
      this.description = description;
      return this;
    }

    public CriterionBuilder order(final int order) {
      this.order = order;
      orderSet = true;
      return this;
    }

    /**
     * An explicit score(null) still marks the score as set, so build keeps null instead of using
     * zero.
     */
    public CriterionBuilder score(final BigDecimal score) {
      this.score = score;
      scoreSet = true;
      return this;
    }

    public CriterionBuilder question(final Pregunta question) {
      this.question = question;
      return this;
    }

    /**
     * Uses 0 for an unset order and BigDecimal.ZERO for an unset score, then calls the
     * all-argument constructor in field order: id, description, order, score, question. For
     * example, builder().description("x").build() gives order 0, score 0, and a null id and
     * question.
     */
    public Criterion build() {
      int order = this.order;
      if (!orderSet) {
        order = 0;
      }
      BigDecimal score = this.score;
      if (!scoreSet) {
        score = BigDecimal.ZERO;
      }
      return new Criterion(id, description, order, score, question);
    }

    @Override
    public String toString() {
      // Prints raw builder fields, so an unset order shows 0 and an unset score shows null, though
      // build uses zero for both.
      return "Criterio.CriterioBuilder(id=" + id + ", descripcion=" + description + ", orden$value=" + order
          + ", puntuacion$value=" + score + ", pregunta=" + question + ")";
    }
  }
}
