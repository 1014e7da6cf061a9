/*
 * Persistent subject identified by a code of up to 10 characters and a name, belonging to one
 * center and owning a set of courses. addCourse and removeCourse update both the set and the
 * course's own back-reference, which is the side JPA writes to the database. Equality and hashing
 * use only the code. The builder and the English getters wrap the Lombok-generated Spanish
 * members.
 */
package app.exam;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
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
 * The database enforces a unique code only within each center, through the constraint on centro_id
 * and codigo; the name is indexed.
 */
@DynamicInsert @DynamicUpdate @Entity(name = "Asignatura") @OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "asignatura", uniqueConstraints = { @UniqueConstraint(name = "asi_unq_centro_codigo", columnNames = { "centro_id", "codigo" }) },
       indexes = { @Index(name = "asi_idx_nombre", columnList = "nombre") })
@org.hibernate.annotations.Table(appliesTo = "asignatura", comment = "Información de la/s asignatura/s que imparte un profesor")
@Data @Builder(builderClassName = "AsignaturaBuilder", setterPrefix = "set") @AllArgsConstructor @NoArgsConstructor
public class Subject implements Serializable, Cloneable {
   
   private static final long serialVersionUID = -1556520611763127408L;
   
   @Column(updatable = false, nullable = false) @SequenceGenerator(name = "asignaturaSequence", sequenceName = "asi_sequence", allocationSize = 1)
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "asignaturaSequence") @ColumnDefault("(next value for asi_sequence)") @Id
   @Setter(AccessLevel.NONE)
   private Long id;
   
   // Lombok's @NonNull makes the generated setter and constructors, and so the builder's build,
   // throw NullPointerException when codigo is null.
   @Column(nullable = false, length = 10) @NotNull @Size(max = 10) @NonNull
   private String codigo;
   
   @Column(nullable = false, length = 60) @NotNull @Size(max = 60)
   private String nombre;
   
   // The Course side owns the link through its asignatura field, so adding to this set alone
   // stores nothing. Saving or merging a subject cascades to its courses, but deleting does not.
   // @Builder.Default starts built instances with an empty set rather than null.
   @OneToMany(mappedBy = "asignatura", cascade = { CascadeType.PERSIST, CascadeType.MERGE })
   @NotAudited
   @Builder.Default
   private final Set<Course> cursos = new HashSet<>();
   
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "centro_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "asi_fk_centro"))
   @NotAudited
   private Center centro;
   
   /**
    * Añade un curso. El curso añadido tendrá esta asignatura asociada.
    * 
    * @param curso Curso a añadir.
    */
   public void addCourse(final Course curso) {
      cursos.add(curso);
      // Without this back-reference the course row would keep its old subject, because the inverse
      // set is not written.
      curso.setSubject(this);
   }
   
   /**
    * Elimina un curso. La asignatura del curso quedará a null pues ya no estará asociado a ésta, aunque no
    * se elimina de BD.
    * 
    * @param curso Curso a desvincular del actual.
    */
   public void removeCourse(final Course curso) {
      cursos.remove(curso);
      curso.setSubject((Subject) null);
   }
   
   // Aliases for the Lombok-generated getCodigo, setCodigo, getNombre and setNombre; they read and
   // write the same fields.
   public String getCode() {
      return codigo;
   }

   public void setCode(final String code) {
      this.codigo = code;
   }

   public String getName() {
      return nombre;
   }

   public void setName(final String name) {
      this.nombre = name;
   }

   public Center getCenter() {
      return centro;
   }

   /** Área a la que pertenece la asignatura: su centro. */
   public Center getArea() {
      return centro;
   }

   /*
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Hashes only codigo, matching equals; a subject without a code hashes to 31.
      return Objects.hash(codigo);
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
      final Subject asignatura = (Subject) o;
      // Subjects with the same code are equal even under different centers, so a HashSet such as a
      // center's subject set keeps just one of them; a null code matches only the same instance.
      if (codigo != null && codigo.equals(asignatura.getCodigo())) {
         return true;
      }
      return false;
   }
   
   /*
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Prints scalar fields only, so it never loads the lazy centro or iterates cursos.
      return "Asignatura(id=" + getId() + ", codigo=" + getCodigo() + ", nombre=" + getNombre() + ")";
   }
   
   /**
    * Constructor de instancias; el resto de sus miembros los genera Lombok.
    */
   public static class AsignaturaBuilder {

      /**
       * English aliases delegating to the set-prefixed builder methods Lombok generates.
       */
      public AsignaturaBuilder setCode(final String code) {
         return setCodigo(code);
      }

      public AsignaturaBuilder setCenter(final Center center) {
         return setCentro(center);
      }
      
      /*
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString() {
         // cursos$value is the builder field Lombok creates for the @Builder.Default set.
         return "Asignatura.AsignaturaBuilder(id=" + id + ", codigo=" + codigo + ", nombre=" + nombre
               + ", cursos$value=" + cursos$value + ", centro=" + centro + ")";
      }
   }
}
