/*
 * Maps one scored line of a merit to table merito_det, and adds the ordering, equality and
 * building rules that callers rely on. Each row belongs to one Merit through a lazy, non-null
 * merito_id link, and is placed within that merit by orden, from 0 to 99. The shared comparator
 * sorts details by their merit's id and then by orden. equals and hashCode key on the merit and
 * orden, so a detail keeps the same hash when its id is generated on persist. The nested builder
 * fills in the field initializers' defaults for any values it was never given, then passes every
 * field to the all-arguments constructor.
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

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import app.enums.EvaluationType;

/**
 * With DynamicInsert, columns whose value is null are left out of the INSERT, so a score left null
 * takes its database default of zero instead of breaking its not-null column. DIRTY optimistic
 * locking checks only the old values of changed columns in the UPDATE's where clause, and it
 * requires DynamicUpdate. The check constraint accepts only 'T' or 'F' in the two flag columns,
 * which is the form the true_false type writes.
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "MeritoDetalle")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "merito_det", indexes = @Index(name = "med_idx_merito", columnList = "merito_id"))
@org.hibernate.annotations.Table(appliesTo = "merito_det", comment = "Líneas de detalle del mérito")
@Check(constraints = "es_agrupar IN ('T', 'F') AND es_valorar IN ('T', 'F')")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MeritDetail implements Serializable, Cloneable {

   private static final long serialVersionUID = 9118213747508757790L;

   /**
    * One stateless instance is shared by all callers. Static fields are not mapped columns in any
    * case.
    */
   @Transient
   public static final Comparator<MeritDetail> comparator = new MeritDetailComparator();

   /**
    * The JPA generator and the column default both draw from med_sequence, one value per insert,
    * so ids from either path come from the same series. There is no setter, so the id comes only
    * from the constructor, the builder or the generator.
    */
   @Column(updatable = false, nullable = false)
   @SequenceGenerator(name = "meritoDetSequence", sequenceName = "med_sequence", allocationSize = 1)
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meritoDetSequence")
   @ColumnDefault("(next value for med_sequence)")
   @Id
   @Setter(AccessLevel.NONE)
   private Long id;

   @Column(name = "descripcion", nullable = false, length = 500)
   @NotNull
   @Size(max = 500)
   private String descripcion;

   /**
    * Both the validation rules and the two-digit column keep this between 0 and 99. Together with
    * merito it is the comparator's key, so two details of one merit that share an orden are not
    * told apart by it.
    */
   @Column(name = "orden", nullable = false, precision = 2)
   @ColumnDefault("0")
   @Digits(integer = 2, fraction = 0)
   @Max(value = 99)
   @Min(value = 0)
   @NotNull
   private int orden = 0;

   /**
    * The six score columns share the range -150 to 150 but differ in scale: 2 decimals here, 9 for
    * puntuacionDiaria and 4 for puntuacionHora. None of them carries NotNull, so a null score
    * passes validation and relies on the column default at insert.
    */
   @Column(name = "puntuacion", nullable = false, precision = 5, scale = 2)
   @ColumnDefault("0.00")
   @DecimalMax(value = "150.00")
   @DecimalMin(value = "-150.00")
   @Digits(integer = 3, fraction = 2)
   private BigDecimal puntuacion;

   @Column(name = "puntuacion_anual", nullable = false, precision = 5, scale = 2)
   @ColumnDefault("0.00")
   @DecimalMax(value = "150.00")
   @DecimalMin(value = "-150.00")
   @Digits(integer = 3, fraction = 2)
   private BigDecimal puntuacionAnual;

   @Column(name = "puntuacion_diaria", nullable = false, precision = 12, scale = 9)
   @ColumnDefault("0.000000000")
   @DecimalMax(value = "150.000000000")
   @DecimalMin(value = "-150.000000000")
   @Digits(integer = 3, fraction = 9)
   private BigDecimal puntuacionDiaria;

   @Column(name = "puntuacion_hora", nullable = false, precision = 7, scale = 4)
   @ColumnDefault("0.0000")
   @DecimalMax(value = "150.0000")
   @DecimalMin(value = "-150.0000")
   @Digits(integer = 3, fraction = 4)
   private BigDecimal puntuacionHora;

   @Column(name = "puntuacion_maxima", nullable = false, precision = 5, scale = 2)
   @ColumnDefault("0.00")
   @DecimalMax(value = "150.00")
   @DecimalMin(value = "-150.00")
   @Digits(integer = 3, fraction = 2)
   private BigDecimal puntuacionMaxima;

   @Column(name = "puntuacion_minima", nullable = false, precision = 5, scale = 2)
   @ColumnDefault("0.00")
   @DecimalMax(value = "150.00")
   @DecimalMin(value = "-150.00")
   @Digits(integer = 3, fraction = 2)
   private BigDecimal puntuacionMinima;

   /**
    * Stored in a one-character column through the custom EnumType. The database default is 'M' and
    * the Java default is MERITO.
    */
   @Column(name = "tipo", nullable = false, length = 1)
   @ColumnDefault("'M'")
   @NotNull
   @Type(type = "com.midanix.base.type.EnumType", parameters = {
         @Parameter(name = "enumClass", value = "app.enums.EvaluationType") })
   private EvaluationType tipo = EvaluationType.MERITO;

   /**
    * true_false writes true as 'T' and false as 'F', the only values the table check allows.
    */
   @Column(name = "es_agrupar", nullable = false, length = 1)
   @ColumnDefault("'F'")
   @NotNull
   @Type(type = "true_false")
   private boolean agrupar = false;

   @Column(name = "es_valorar", nullable = false, length = 1)
   @ColumnDefault("'F'")
   @NotNull
   @Type(type = "true_false")
   private boolean valorar = false;

   /**
    * The link is lazy, so a loaded detail may hold an uninitialized proxy here. equals, hashCode
    * and the comparator all read it.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "merito_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "med_fk_merito"))
   @NotNull
   private Merit merito;

   /**
    * Overrides the {@link Object#hashCode()} method.
    *
    * @return A hash code value for this object.
    */
   @Override
   public int hashCode() {
      // The id is left out, so the hash is the same before and after the generator assigns it.
      // Equal details always share merito and orden, and so share this hash.
      return Objects.hash(this.merito, this.orden);
   }
   
   /**
    * Overrides the {@link Object#equals(Object)} method.
    *
    * @param other
    *           The object with which this object is to be compared.
    *
    * @return {@link Boolean#TRUE} If and only if the given object is
    *         another instance of the class, and has the same
    *         ID, merit and order.
    */
   @Override
   public boolean equals(final Object other) {
      if (this == other) {
         return true;
      }
      if ((other == null) || (this.getClass() != other.getClass())) {
         return false;
      }

      MeritDetail that = (MeritDetail) other;
      // Details with the same merit and orden but different ids are not equal. Two unsaved details
      // with null ids and the same merit and orden are equal.
      if (Objects.equals(this.id, that.getId()) && Objects.equals(this.merito, that.getMerito())
            && Objects.equals(this.orden, that.getOrden())) {
         return true;
      }

      return false;
   }

   @Override
   public String toString() {
      // Returns only the description, which is null on a detail built without one.
      return this.descripcion;
   }

   public EvaluationType getType() {
      return tipo;
   }

   /** Valores de la fila del baremo, por el orden de sus columnas. */
   public BigDecimal getScore() {
      // Each of these accessors reads a column with a different name: getScore gives
      // puntuacionMaxima, getLowerBound gives puntuacion, getUpperBound gives puntuacionAnual,
      // getFactor gives puntuacionDiaria and getMaxScore gives puntuacionHora.
      return puntuacionMaxima;
   }

   public BigDecimal getLowerBound() {
      return puntuacion;
   }

   public BigDecimal getUpperBound() {
      return puntuacionAnual;
   }

   public BigDecimal getFactor() {
      return puntuacionDiaria;
   }

   public BigDecimal getMaxScore() {
      return puntuacionHora;
   }

   public static MeritDetailBuilder builder() {
      return new MeritDetailBuilder();
   }

   /**
    * Orders details by merit and then by their order within the merit.
    */
   public static class MeritDetailComparator implements Serializable, Comparator {

      private static final long serialVersionUID = 8176577916474662818L;

      /**
       * If both merits are present and their ids differ, the merit ids decide. In every other
       * case, including when either merit is null, orden decides. Example: details of merits 3 and
       * 5 are ordered by MiscBase.compare(3, 5) whatever their orden. Two details of merit 3 with
       * orden 1 and 4 fall through to MiscBase.compare(1, 4). Neither detail may itself be null,
       * since both are dereferenced.
       */
      public int compareDetails(final MeritDetail left, final MeritDetail right) {
         if ((left.getMerito() != null) && (right.getMerito() != null) && (MiscBase.compare(left.getMerito().getId(),
               right.getMerito().getId()) != 0)) {
            return MiscBase.compare(left.getMerito().getId(), right.getMerito().getId());
         }

         return MiscBase.compare(left.getOrden(), right.getOrden());
      }

      @Override
      public int compare(Object left, Object right) {
         // Because the Comparator is raw, any argument that is not a MeritDetail fails here with
         // ClassCastException.
         return this.compareDetails((MeritDetail) left, (MeritDetail) right);
      }
   }

   public static class MeritDetailBuilder {
      /**
       * These setter-named aliases delegate to the fluent methods, so setOrden also marks orden as
       * given.
       */
      public MeritDetailBuilder setOrden(final int orden) {
         return orden(orden);
      }

      public MeritDetailBuilder setMerito(final Merit merito) {
         return merito(merito);
      }


      private Long id;

      private String descripcion;

      private int orden;

      // The *Set flags tell whether a defaulted value was given explicitly
      private boolean ordenSet;

      /**
       * Score fields have no Set flag, so any score left unset reaches the entity as null.
       */
      private BigDecimal puntuacion;

      private BigDecimal puntuacionAnual;

      private BigDecimal puntuacionDiaria;

      private BigDecimal puntuacionHora;

      private BigDecimal puntuacionMaxima;

      private BigDecimal puntuacionMinima;

      private EvaluationType tipo;

      private boolean tipoSet;

      private boolean agrupar;

      private boolean agruparSet;

      private boolean valorar;

      private boolean valorarSet;

      private Merit merito;

      MeritDetailBuilder() {}

      public MeritDetailBuilder id(final Long id) {
         this.id = id;
         return this;
      }

      public MeritDetailBuilder descripcion(final String descripcion) {
         this.descripcion = descripcion;
         return this;
      }

      public MeritDetailBuilder orden(final int orden) {
         this.orden = orden;
         this.ordenSet = true;
         return this;
      }

      public MeritDetailBuilder puntuacion(final BigDecimal puntuacion) {
         this.puntuacion = puntuacion;
         return this;
      }

      public MeritDetailBuilder puntuacionAnual(final BigDecimal puntuacionAnual) {
         this.puntuacionAnual = puntuacionAnual;
         return this;
      }

      public MeritDetailBuilder puntuacionDiaria(final BigDecimal puntuacionDiaria) {
         this.puntuacionDiaria = puntuacionDiaria;
         return this;
      }

      public MeritDetailBuilder puntuacionHora(final BigDecimal puntuacionHora) {
         this.puntuacionHora = puntuacionHora;
         return this;
      }

      public MeritDetailBuilder puntuacionMaxima(final BigDecimal puntuacionMaxima) {
         this.puntuacionMaxima = puntuacionMaxima;
         return this;
      }

      public MeritDetailBuilder puntuacionMinima(final BigDecimal puntuacionMinima) {
         this.puntuacionMinima = puntuacionMinima;
         return this;
      }

      public MeritDetailBuilder tipo(final EvaluationType tipo) {
         this.tipo = tipo;
         this.tipoSet = true;
         return this;
      }

      public MeritDetailBuilder agrupar(final boolean agrupar) {
         this.agrupar = agrupar;
         this.agruparSet = true;
         return this;
      }

      public MeritDetailBuilder valorar(final boolean valorar) {
         this.valorar = valorar;
         this.valorarSet = true;
         return this;
      }

      public MeritDetailBuilder merito(final Merit merito) {
         this.merito = merito;
         return this;
      }

      /**
       * Each flagged value falls back to the entity's own default when its method was never
       * called: orden 0, tipo MERITO, and agrupar and valorar false. Example:
       * builder().descripcion("x").merito(m).build() yields orden 0 and tipo MERITO, while
       * tipo(null) sets the flag and passes null through.
       */
      public MeritDetail build() {
         int orden = this.orden;
         if (!this.ordenSet) {
            orden = 0;
         }
         EvaluationType tipo = this.tipo;
         if (!this.tipoSet) {
            tipo = EvaluationType.MERITO;
         }
         boolean agrupar = this.agrupar;
         if (!this.agruparSet) {
            agrupar = false;
         }
         boolean valorar = this.valorar;
         if (!this.valorarSet) {
            valorar = false;
         }
         // The arguments follow the field declaration order that the Lombok all-arguments
         // constructor uses, so reordering or adding entity fields means changing this call.
         return new MeritDetail(this.id, this.descripcion, orden, this.puntuacion, this.puntuacionAnual,
               this.puntuacionDiaria, this.puntuacionHora, this.puntuacionMaxima, this.puntuacionMinima, tipo,
               agrupar, valorar, this.merito);
      }

      @Override
      public String toString() {
         // Prints the raw builder fields, so an unset tipo shows null even though build would use
         // MERITO.
         return "MeritoDet.MeritoDetBuilder(id=" + this.id + ", descripcion=" + this.descripcion + ", orden$value="
               + this.orden + ", puntuacion=" + this.puntuacion + ", puntuacionAnual=" + this.puntuacionAnual
               + ", puntuacionDiaria=" + this.puntuacionDiaria + ", puntuacionHora=" + this.puntuacionHora
               + ", puntuacionMaxima=" + this.puntuacionMaxima + ", puntuacionMinima=" + this.puntuacionMinima
               + ", tipo$value=" + this.tipo + ", agrupar$value=" + this.agrupar + ", valorar$value=" + this.valorar
               + ", merito=" + this.merito + ")";
      }
   }
}
