package app.exam;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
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

import app.model.CenterImage;

/**
 * DIRTY locking depends on the dynamic updates declared here. Each update compares only the
 * changed columns.
 */
@DynamicInsert @DynamicUpdate @Entity(name = "Centro") @OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "centro", uniqueConstraints = { @UniqueConstraint(name = "cen_unq_codigo", columnNames = { "codigo" }) },
       indexes = { @Index(name = "cen_idx_nombre", columnList = "nombre") })
@org.hibernate.annotations.Table(appliesTo = "centro", comment = "Información del centro")
@Data @Builder(builderClassName = "CentroBuilder", setterPrefix = "set") @AllArgsConstructor @NoArgsConstructor
public class Center implements Serializable, Cloneable {
   
   private static final long serialVersionUID = -4397424443446100208L;
   
   @Column(updatable = false, nullable = false) @SequenceGenerator(name = "centroSequence", sequenceName = "cen_sequence", allocationSize = 1)
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "centroSequence") @ColumnDefault("(next value for cen_sequence)") @Id
   @Setter(AccessLevel.NONE)
   private Long id;
   
   // Lombok's @NonNull makes the generated constructor, builder and setter throw
   // NullPointerException on a null code.
   @Column(nullable = false, length = 10) @NotNull @Size(max = 10) @NonNull
   private String codigo;
   
   @Column(nullable = false, length = 90) @NotNull @Size(max = 90)
   private String nombre;
   
   // With orphanRemoval, an image no longer referenced here is deleted at flush. Every operation
   // on the center cascades to it.
   @OneToOne(mappedBy = "center", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
   @NotAudited
   private CenterImage imagen;
   
   // The subject side owns the foreign key. Only persist and merge cascade, so removing a center
   // never deletes its subjects.
   @OneToMany(mappedBy = "centro", cascade = { CascadeType.PERSIST, CascadeType.MERGE })
   @NotAudited
   @Builder.Default
   private final Set<Subject> asignaturas = new HashSet<>();
   
   /**
    * Añade una asignatura. La asignatura añadida tendrá este centro asociado.
    * 
    * @param asignatura Asignatura a añadir.
    */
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

   public CenterImage getImage() {
      return imagen;
   }

   /** Logotipo del centro: su imagen. */
   public CenterImage getLogo() {
      return imagen;
   }

   // Both sides are set because only Subject.centro is written to the database. Adding to the set
   // alone stores nothing.
   public void addSubject(final Subject asignatura) {
      asignaturas.add(asignatura);
      asignatura.setCentro(this);
   }
   
   /**
    * Elimina una asignatura. La asignatura eliminada quedará a null pues ya no estará asociada a este centro, aunque
    * no se elimina de BD.
    * 
    * @param asignatura Asignatura a desvincular del actual.
    */
   public void removeSubject(final Subject asignatura) {
      // The set matches by codigo, so any subject with the same code is removed. Its row stays,
      // and only its center link is cleared.
      asignaturas.remove(asignatura);
      asignatura.setCentro((Center) null);
   }
   
   /**
    * Añade una nueva imagen de centro. Si ya había una, copia en ella los datos de la nueva. Asigna el centro a la
    * imagen recibida.
    * 
    * @param ci Nueva imagen de centro.
    */
   public void attachImage(final CenterImage ci) {
      // Copying into the existing image keeps its row. Replacing the reference would let
      // orphanRemoval delete the old one.
      if (imagen == null) {
         imagen = ci;
      } else {
         imagen.setImagen(ci.getImagen());
         imagen.setOriginal(ci.getOriginal());
      }
      ci.setCenter(this);
   }
   
   /**
    * Desvincula la imagen recibida del centro.
    * 
    * @param ci Imagen de centro a desvincular de este centro.
    */
   public void detachImage(final CenterImage ci) {
      // The field is cleared even when ci is not the current image. A null ci is accepted.
      this.imagen = null;
      if (ci != null) {
         ci.setCenter(null);
      }
   }
   
   /*
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // A null codigo hashes to 31, as Objects.hash does with a single null element.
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
      final Center centro = (Center) o;
      // Centers without a code are equal only to themselves.
      if (codigo != null && codigo.equals(centro.getCodigo())) {
         return true;
      }
      return false;
   }
   
   /*
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      // Only scalar fields are printed, so the lazy image and subjects are never loaded.
      return "Centro(id=" + getId() + ", codigo=" + getCodigo() + ", nombre=" + getNombre() + ")";
   }
   
   /**
    * Constructor de instancias; el resto de sus miembros los genera Lombok.
    */
   public static class CentroBuilder {

      public CentroBuilder setCode(final String code) {
         return setCodigo(code);
      }
      
      /*
       * @see java.lang.Object#toString()
       */
      @Override
      public String toString() {
         // asignaturas$value is the Lombok field that backs the @Builder.Default set.
         return "Centro.CentroBuilder(id=" + id + ", codigo=" + codigo + ", nombre=" + nombre + ", imagen=" + imagen
               + ", asignaturas$value=" + asignaturas$value + ")";
      }
   }
}
