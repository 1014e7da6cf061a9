/*
 * Stores the outcome of marking a test-type exam: a boolean grid of answer cells, counts of hits,
 * blanks and misses, the exam model, a corrected image and the grade whose key it shares.
 * buildResults turns a test's integer grid into that boolean grid. linkImage and unlinkImage keep
 * both sides of the image association in step. Identity rests only on the id taken from the grade,
 * so equality and hashing separate records only once that id exists, and the builder supplies
 * defaults for counters left unset.
 */
package app.exam;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.val;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

import app.exam3.ExTest;
import app.model.CorrectionImage;

/**
 * Datos relativos a la corrección de un examen del que se conocen el modelo y las respuestas (exámenes tipo test).
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "Correccion")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "correccion")
@org.hibernate.annotations.Table(appliesTo = "correccion", comment = "Información extendida sobre la corrección para exámenes de tipo test")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Correction implements Serializable, Cloneable {
  private static final long serialVersionUID = -1556520611763127408L;

  /**
   * Identificador de la corrección.
   */
  @Id
  @Column(updatable = false, nullable = false)
  @Setter(AccessLevel.NONE)
  private Long id;

  /**
   * Respuestas del usuario en la corrección.
   */
  @Column(name = "resultados", nullable = false)
  @Lob
  @NotNull
  private Boolean[][] results;

  /**
   * Preguntas acertadas.
   */
  @Column(name = "aciertos", precision = 3, nullable = false)
  @ColumnDefault("0")
  @Digits(integer = 3, fraction = 0)
  @Max(999)
  @Min(0)
  @NotNull
  private int hits = 0;

  /**
   * Preguntas en blanco.
   */
  @Column(name = "blancos", precision = 3, nullable = false)
  @ColumnDefault("0")
  @Digits(integer = 3, fraction = 0)
  @Max(999)
  @Min(0)
  @NotNull
  private int blanks = 0;

  /**
   * Preguntas falladas.
   */
  @Column(name = "fallos", precision = 3, nullable = false)
  @ColumnDefault("0")
  @Digits(integer = 3, fraction = 0)
  @Max(999)
  @Min(0)
  @NotNull
  private int misses = 0;

  /**
   * Modelo del examen.
   */
  @Column(name = "modelo", precision = 1, nullable = false)
  @ColumnDefault("1")
  @Digits(integer = 1, fraction = 0)
  @Max(9)
  @Min(1)
  @NotNull
  private int model = 1;

  /**
   * Imagen del examen corregido.
   */
  @OneToOne(mappedBy = "correction", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true,
      optional = false)
  @NotAudited
  private CorrectionImage image;

  /**
   * Calificación de la corrección.
   */
  @OneToOne
  @JoinColumn(name = "id", foreignKey = @ForeignKey(name = "cor_fk_nota"))
  @MapsId
  private Grade grade;

  /**
   * Convierte el test entregado en un mapa.
   *
   * @param test Test con las respuestas como array bidimensional de enteros.
   * @param dim  Dimensiones (filas, columnas) del test.
   * @return Mapa bidimensional con los resultados.
   */
  public static Boolean[][] buildResults(final ExTest test, final Integer[] dim) {
    // dim[0] is the row count and dim[1] the column count; both are unboxed, so a null entry
    // throws NullPointerException, and a dim larger than the test grid throws
    // ArrayIndexOutOfBoundsException.
    val d1 = dim[0];
    val d2 = dim[1];

    Boolean[][] result = new Boolean[d1][d2];
    for (int i = 0; i < d1; i++) {
      for (int j = 0; j < d2; j++) {
        // Only a cell value of exactly 1 becomes true; 0 and any other value become false. For dim
        // {1, 3} and a row {1, 0, 2}, the result is {{true, false, false}}.
        result[i][j] = test.getTest()[i][j] == 1;
      }
    }
    return result;
  }

  /**
   * Enlaza el resultado con su imagen y viceversa.
   *
   * @param image Imagen del resultado.
   */
  public void linkImage(final CorrectionImage image) {
    // Sets this side first, then the image's reference back, which is the side mappedBy makes JPA
    // write; a null image throws NullPointerException after this field is already null.
    this.image = image;
    image.setCorrection(this);
  }

  /**
   * Elimina el enlace entre el resultado y su imagen.
   *
   * @param image Imagen del resultado.
   */
  public void unlinkImage(final CorrectionImage image) {
    // Clears this side even when the image is null; with orphanRemoval, the image dropped here is
    // deleted when the change is flushed.
    this.image = null;
    if (image != null) {
      image.setCorrection(null);
    }
  }

  public static CorrectionBuilder builder() {
    return new CorrectionBuilder();
  }

  @Override
  public int hashCode() {
    // Multiplies the id by 12345 as a long, then truncates to int (id 2 gives 24690); every
    // correction with a null id returns 31.
    val prime = 12345;

    val hash = 31;
    if (id != null) {
      return (int) (id * prime);
    } else {
      return hash;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final Correction correccion = (Correction) obj;
    // A correction with a null id equals only itself, even when another one holds the same
    // results.
    if (id == null || !id.equals(correccion.getId())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // deepToString prints the values of each nested row; image and grade are left out, so their
    // associations are not read.
    return "Correccion(id=" + getId() + ", resultados=" + Arrays.deepToString(getResults()) + ", aciertos="
        + getHits() + ", blancos=" + getBlanks() + ", fallos=" + getMisses() + ", modelo=" + getModel() + ")";
  }

  /**
   * Constructor paso a paso de {@link Correction}; los contadores no indicados toman su valor por defecto.
   */
  public static class CorrectionBuilder {
    private Long id;
    private Boolean[][] results;
    private int hits;
    /**
     * Each xSet flag records whether its counter was given, since an int field cannot tell an
     * explicit zero from no call.
     */
    private boolean hitsSet;
    private int blanks;
    private boolean blanksSet;
    private int misses;
    private boolean missesSet;
    private int model;
    private boolean modelSet;
    private CorrectionImage image;
    private Grade grade;

    CorrectionBuilder() {
    }

    public CorrectionBuilder id(final Long id) {
      this.id = id;
      return this;
    }

    public CorrectionBuilder results(final Boolean[][] results) {
      this.results = results;
      return this;
    }

    public CorrectionBuilder hits(final int hits) {
      this.hits = hits;
      hitsSet = true;
      return this;
    }

    public CorrectionBuilder blanks(final int blanks) {
      this.blanks = blanks;
      blanksSet = true;
      return this;
    }

    public CorrectionBuilder misses(final int misses) {
      this.misses = misses;
      missesSet = true;
      return this;
    }

    public CorrectionBuilder model(final int model) {
      this.model = model;
      modelSet = true;
      return this;
    }

    public CorrectionBuilder image(final CorrectionImage image) {
      this.image = image;
      return this;
    }

    public CorrectionBuilder grade(final Grade grade) {
      this.grade = grade;
      return this;
    }

    /**
     * Uses the entity defaults for counters never set: hits, blanks and misses become 0 and model
     * becomes 1. For example, builder().hits(5).build() gives hits 5, blanks 0, misses 0 and model
     * 1.
     */
    public Correction build() {
      int hits = this.hits;
      if (!hitsSet) {
        hits = 0;
      }
      int blanks = this.blanks;
      if (!blanksSet) {
        blanks = 0;
      }
      int misses = this.misses;
      if (!missesSet) {
        misses = 0;
      }
      int model = this.model;
      if (!modelSet) {
        model = 1;
      }
      // The all-argument constructor takes fields in declaration order: id, results, hits, blanks,
      // misses, model, image, grade.
      return new Correction(id, results, hits, blanks, misses, model, image, grade);
    }

    @Override
    public String toString() {
      // Shows the raw builder fields, so an unset model prints as 0 although build would use 1.
      return "Correccion.CorreccionBuilder(id=" + id + ", resultados=" + Arrays.deepToString(results)
          + ", aciertos$value=" + hits + ", blancos$value=" + blanks + ", fallos$value=" + misses
          + ", modelo$value=" + model + ", imagen=" + image + ", nota=" + grade + ")";
    }
  }
}
