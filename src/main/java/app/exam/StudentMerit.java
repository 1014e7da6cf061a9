/*
 * Stores two maps for one student course. The converters write each map into a longtext column and
 * read it back, and a required lazy link ties the record to StudentCourse through its alumno_id
 * and curso_id columns. Only meritos, puntuaciones and alumnoCurso have setters; the id comes from
 * the constructor, the builder or mea_sequence. Equality needs both the id and the course to
 * match, while the hash uses the course alone. The nested builder passes its values unchanged to
 * the all-arguments constructor.
 */
package app.exam;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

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

import app.converter.BigDecimalMapConverter;
import app.converter.IntegerArrayMapConverter;

@DynamicInsert
@DynamicUpdate
@Entity(name = "MeritoAlumno")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "merito_alumno")
@org.hibernate.annotations.Table(appliesTo = "merito_alumno", comment = "Méritos por alumno y curso")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StudentMerit implements Serializable, Cloneable {

   private static final long serialVersionUID = -1163434077317230998L;

   @Column(updatable = false, nullable = false)
   @SequenceGenerator(name = "meritoAlumnoSequence", sequenceName = "mea_sequence", allocationSize = 1)
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "meritoAlumnoSequence")
   @ColumnDefault("(next value for mea_sequence)")
   @Id
   private Long id;

   /**
    * The whole map is one column value, so reading or writing any entry goes through the full
    * converted text.
    */
   @Column(name = "meritos", nullable = false, columnDefinition = "longtext")
   @NotNull
   @Convert(converter = IntegerArrayMapConverter.class)
   @Setter
   private Map<Long, Integer[]> meritos;

   @Column(name = "puntuaciones", nullable = false, columnDefinition = "longtext")
   @NotNull
   @Convert(converter = BigDecimalMapConverter.class)
   @Setter
   private Map<Long, BigDecimal> puntuaciones;

   /**
    * Two join columns, alumnoId and cursoId, refer to StudentCourse's alumno_id and curso_id under
    * a single foreign key. NotAudited keeps this relation out of Envers history.
    */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumns(foreignKey = @ForeignKey(name = "mea_fk_alumno_curso"), value = {
         @JoinColumn(name = "alumnoId", referencedColumnName = "alumno_id", nullable = false),
         @JoinColumn(name = "cursoId", referencedColumnName = "curso_id", nullable = false) })
   @NotNull
   @NotAudited
   @Setter
   private StudentCourse alumnoCurso;

   /**
    * Overrides the {@link Object#hashCode()} method.
    *
    * @return A hash code value for this object.
    */
   @Override
   public int hashCode() {
      // The id is left out, so the hash stays stable when the sequence assigns it. Equal records
      // share alumnoCurso and so share this hash.
      return Objects.hash(this.alumnoCurso);
   }

   /**
    * Overrides the {@link Object#equals(Object)} method.
    *
    * @param other
    *           The object with which this object is to be compared.
    *
    * @return {@link Boolean#TRUE} If and only if the given object is
    *         another instance of the class, and has both the same
    *         ID and student course.
    */
   @Override
   public boolean equals(final Object other) {
      if (this == other) {
         return true;
      }
      if ((other == null) || (getClass() != other.getClass())) {
         return false;
      }

      StudentMerit that = (StudentMerit) other;
      // Two records for one student course are equal only if their ids also match. Two unsaved
      // records with null ids and the same course are equal.
      if (Objects.equals(this.id, that.getId()) && Objects.equals(this.alumnoCurso, that.getAlumnoCurso())) {
         return true;
      }

      return false;
   }

   /**
    * Returns the same value as the Lombok getAlumnoCurso, under an English name.
    */
   public StudentCourse getStudentCourse() {
      return alumnoCurso;
   }

   public static StudentMeritBuilder builder() {
      return new StudentMeritBuilder();
   }

   @Override
   public String toString() {
      // alumnoCurso is left out, so printing does not read the lazy relation. Both maps are
      // printed whole.
      return "MeritoAlumno(id=" + getId() + ", meritos=" + getMeritos() + ", puntuaciones=" + getPuntuaciones()
            + ")";
   }

   public static class StudentMeritBuilder {

      private Long id;

      private Map<Long, Integer[]> meritos;

      private Map<Long, BigDecimal> puntuaciones;

      private StudentCourse alumnoCurso;

      /**
       * The constructor is package-private, so outside code starts from StudentMerit.builder().
       */
      StudentMeritBuilder() {}

      public StudentMeritBuilder id(final Long id) {
         this.id = id;
         return this;
      }

      public StudentMeritBuilder meritos(final Map<Long, Integer[]> meritos) {
         this.meritos = meritos;
         return this;
      }

      public StudentMeritBuilder puntuaciones(final Map<Long, BigDecimal> puntuaciones) {
         this.puntuaciones = puntuaciones;
         return this;
      }

      public StudentMeritBuilder alumnoCurso(final StudentCourse alumnoCurso) {
         this.alumnoCurso = alumnoCurso;
         return this;
      }

      /**
       * A setter-named alias that delegates to alumnoCurso.
       */
      public StudentMeritBuilder setAlumnoCurso(final StudentCourse alumnoCurso) {
         return alumnoCurso(alumnoCurso);
      }

      /**
       * No checks or defaults are applied: unset maps or an unset course reach the entity as null,
       * and only the NotNull constraints catch them when validated. The entity holds the same map
       * objects that were given to the builder.
       */
      public StudentMerit build() {
         return new StudentMerit(this.id, this.meritos, this.puntuaciones, this.alumnoCurso);
      }

      @Override
      public String toString() {
         return "MeritoAlumno.MeritoAlumnoBuilder(id=" + this.id + ", meritos=" + this.meritos + ", puntuaciones="
               + this.puntuaciones + ", alumnoCurso=" + this.alumnoCurso + ")";
      }
   }
}
