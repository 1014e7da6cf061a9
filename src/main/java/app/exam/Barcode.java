/*
 * Maps a barcode row that holds an initial and a final code of at most eight characters for one
 * exam, keyed by a sequence-generated id. Objects come from the no-argument constructor JPA needs,
 * from the all-argument constructor, or from the nested builder. Every path except the no-argument
 * constructor rejects a null exam. Equality and hashing use the exam plus both codes, the same
 * triple the table's unique constraint covers, so the id plays no part. After construction only
 * the two codes and the exam can be changed.
 */
package app.exam;

import java.io.Serializable;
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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Clase Código de barras, almacena el código de un examen.
 * @see Exam
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "CodigoBarras")
@OptimisticLocking
@Table(name = "codigo_de_barras", indexes = {
    @Index(name = "cod_idx_examen", columnList = "examen_id")
}, uniqueConstraints = {
    @UniqueConstraint(name = "cod_unq_examen_inicial_final", columnNames = {"examen_id", "inicial", "final"})
})
@org.hibernate.annotations.Table(appliesTo = "codigo_de_barras", comment = "Códigos de barras generados para un examen")
@Getter
public class Barcode implements Serializable, Cloneable {

  private static final long serialVersionUID = 8336784557302805931L;

  /**
   * Identificador del código.
   */
  @Id
  @Column(updatable = false, nullable = false)
  @SequenceGenerator(name = "codigoBarrasSequence", sequenceName = "cod_sequence", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "codigoBarrasSequence")
  @ColumnDefault("(next value for cod_sequence)")
  private Long id;

  /**
   * Código inicial.
   */
  @Column(name = "inicial", length = 8, nullable = false)
  @NotNull
  @Size(max = 8)
  @Setter
  private String initialCode;

  /**
   * Código final.
   */
  @Column(name = "final", length = 8, nullable = false)
  @NotNull
  @Size(max = 8)
  @Setter
  private String finalCode;

  /**
   * Examen asociado al código.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false,
      foreignKey = @ForeignKey(name = "cod_fk_examen"))
  @NotNull
  @NotAudited
  private @NonNull Exam exam;

  // Leaves the exam null, so bean validation rejects the object until setExam is called.
  public Barcode() {
  }

  // Checks the exam before assigning any field, so a null exam throws NullPointerException without
  // a half-filled object. The id may be null while the sequence has not yet numbered the row.
  public Barcode(final Long id, final String initialCode, final String finalCode, @NonNull final Exam exam) {
    if (exam == null) {
      throw new NullPointerException("examen is marked non-null but is null");
    }
    this.id = id;
    this.initialCode = initialCode;
    this.finalCode = finalCode;
    this.exam = exam;
  }

  public static BarcodeBuilder builder() {
    return new BarcodeBuilder();
  }

  // Guards later reassignment with the same null check as the constructor; the class-level getter
  // still supplies getExam.
  public void setExam(@NonNull final Exam exam) {
    if (exam == null) {
      throw new NullPointerException("examen is marked non-null but is null");
    }
    this.exam = exam;
  }

  // Hashes the same three values that equals compares, so equal barcodes hash alike; this calls
  // the exam's own hashCode whenever a barcode enters a hash set or map.
  @Override
  public int hashCode() {
    return Objects.hash(exam, initialCode, finalCode);
  }

  // Equal when both point to equal exams with the same initial and final codes, ignoring the id,
  // so a saved row and a new object with those values compare equal; getClass must match exactly.
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final Barcode codigoBarras = (Barcode) obj;
    return Objects.equals(exam, codigoBarras.getExam())
        && Objects.equals(initialCode, codigoBarras.getInitialCode())
        && Objects.equals(finalCode, codigoBarras.getFinalCode());
  }

  @Override
  public String toString() {
    // Leaves the exam out, so printing a barcode does not read the lazily loaded association.
    return "CodigoBarras(id=" + getId() + ", codigoInicial=" + getInitialCode() + ", codigoFinal=" + getFinalCode()
        + ")";
  }

  /**
   * Constructor paso a paso de {@link Barcode}.
   */
  public static class BarcodeBuilder {
    /**
     * The setX methods only forward to the fluent methods below, so both naming styles fill the
     * same builder fields.
     */
    public BarcodeBuilder setExam(final Exam exam) {
      return exam(exam);
    }

    public BarcodeBuilder setInitialCode(final String initialCode) {
      return initialCode(initialCode);
    }

    public BarcodeBuilder setFinalCode(final String finalCode) {
      return finalCode(finalCode);
    }

    private Long id;
    private String initialCode;
    private String finalCode;
    private Exam exam;

    BarcodeBuilder() {
    }

    public BarcodeBuilder id(final Long id) {
      this.id = id;
      return this;
    }

    public BarcodeBuilder initialCode(final String initialCode) {
      this.initialCode = initialCode;
      return this;
    }

    public BarcodeBuilder finalCode(final String finalCode) {
      this.finalCode = finalCode;
      return this;
    }

    /**
     * Rejects null at once, with the same message the constructor would raise later.
     */
    public BarcodeBuilder exam(@NonNull final Exam exam) {
      if (exam == null) {
        throw new NullPointerException("examen is marked non-null but is null");
      }
      this.exam = exam;
      return this;
    }

    /**
     * Hands the collected values to the checking constructor, so building without ever setting an
     * exam throws NullPointerException.
     */
    public Barcode build() {
      return new Barcode(id, initialCode, finalCode, exam);
    }

    @Override
    public String toString() {
      // Unlike the entity's toString, this one includes the exam and so calls its toString.
      return "CodigoBarras.CodigoBarrasBuilder(id=" + id + ", codigoInicial=" + initialCode + ", codigoFinal="
          + finalCode + ", examen=" + exam + ")";
    }
  }
}
