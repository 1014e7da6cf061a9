/*
 * Persistent record of a failed identity assignment. It stores the candidate's DNI and identifier,
 * a message of up to 2048 characters, and the exam it belongs to. Where known, it also links the
 * student, the course and an already existing grade. Lombok generates the accessors, constructors
 * and builder, while equality and hashing rest only on the database id, so an instance gains its
 * identity once persisted. None of the relations is audited by Envers.
 */
package app.exam;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Inserts and updates list only the non-null or changed columns. DIRTY optimistic locking checks
 * the old values of the changed columns in the update's WHERE clause instead of a version column,
 * which Hibernate supports only together with dynamic updates.
 */
@DynamicInsert @DynamicUpdate @Entity(name = "AsignarError") @OptimisticLocking(type = OptimisticLockType.DIRTY) @Table(name = "asignar_error")
@org.hibernate.annotations.Table(appliesTo = "asignar_error", comment = "Errores de asignar identidades")
@Data @Builder(builderClassName = "AsignarErrorBuilder") @AllArgsConstructor @NoArgsConstructor
public class AssignmentError implements Serializable, Cloneable {
   
   private static final long serialVersionUID = 2645650973059326476L;
   
   /**
    * The id comes from ase_sequence, one value per row because the allocation size is 1. The
    * column default lets inserts made outside JPA draw from the same sequence, and with no setter
    * only the provider assigns it.
    */
   @Column(updatable = false, nullable = false) @SequenceGenerator(name = "asignarErrorSequence", sequenceName = "ase_sequence", allocationSize = 1)
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "asignarErrorSequence") @ColumnDefault("(next value for ase_sequence)") @Id
   @Setter(AccessLevel.NONE)
   private Long id;
   
   /** DNI del candidato. */
   @Column(name = "dni", length = 20) @Size(max = 20)
   private String dni;
   
   /** Identificador del candidato. */
   @Column(name = "identificador", length = 20) @Size(max = 20)
   private String identificador;
   
   /** Mensaje de error. */
   @Column(name = "mensaje", length = 2048) @Size(max = 2048)
   private String mensaje;
   
   /** Alumno asociado con el identificador (puede ser null). */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "alumno_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "ase_fk_alumno"))
   @NotAudited
   private Student alumno;
   
   /** Curso asociado con el identificador (puede ser null). */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "curso_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "ase_fk_curso"))
   @NotAudited
   private Course curso;
   
   /** Examen con el que está relacionado. */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "ase_fk_examen"))
   @NonNull @NotNull
   @NotAudited
   private Exam examen;
   
   /** Nota ya asociada al identificador. */
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "nota_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "ase_fk_nota"))
   @NotAudited
   private Grade nota;
   
   //@formatter:off
   /**
    * Crea una nueva instancia.
    * 
    * @param mensaje Mensaje de error.
    */
   //@formatter:on
   public AssignmentError(final String mensaje) {
      // Only the message is set; examen and every other field stay null until assigned.
      setMensaje(mensaje);
   }
   
   /*
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Persisted rows hash to the id times 12345, cut to an int, so id 2 gives 24690; every
      // unsaved instance hashes to 31.
      if (id != null) {
         return (int) (id * 12345L);
      }
      return 31;
   }
   
   /*
    * @see java.lang.Object#equals(Object)
    */
   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      final AssignmentError error = (AssignmentError) o;
      // Two distinct instances match only when both share a non-null id, so two unsaved errors are
      // never equal.
      if (id != null && id.equals(error.getId())) {
         return true;
      }
      return false;
   }
   
   /*
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Lists only scalar fields, so printing never loads the lazy relations.
      return "AsignarError(id=" + getId() + ", dni=" + getDni() + ", identificador=" + getIdentificador() + ", mensaje="
            + getMensaje() + ")";
   }
   
   /**
    * Constructor de instancias; el resto de sus miembros los genera Lombok.
    */
   public void setExam(final Exam exam) {
      // Writes examen directly, without the null check that Lombok adds to setExamen for the
      // @NonNull field.
      this.examen = exam;
   }

   public static class AsignarErrorBuilder {
      
      /*
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString() {
         // Unlike the entity's toString, the builder's text includes the related objects it holds.
         return "AsignarError.AsignarErrorBuilder(id=" + id + ", dni=" + dni + ", identificador=" + identificador
               + ", mensaje=" + mensaje + ", alumno=" + alumno + ", curso=" + curso + ", examen=" + examen + ", nota="
               + nota + ")";
      }
   }
}
