package app.exam;

import com.midanix.base.annotation.ExtendedEmail;
import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * Entidad de los usuarios de la aplicación
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "Usuario")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "usuario",
        uniqueConstraints = {
                @UniqueConstraint(name = "usu_unq_codigo",columnNames = "codigo"),
                @UniqueConstraint(name = "usu_unq_email",columnNames = "email")
        },
        indexes = @Index(name = "usu_idx_nombre",columnList = "nombre"))
@org.hibernate.annotations.Table(appliesTo = "usuario",comment = "Usuarios con acceso a la aplicación")
@Check(constraints = "es_admin IN ('T', 'F')")
@Builder(setterPrefix = "set")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class User implements Serializable,Cloneable{

    //Atributos estáticos
    private static final long serialVersionUID = -1727050150865646371L;
    /**Identificador de la entidad*/
    @Id
    @Column(updatable = false,nullable = false)
    @SequenceGenerator(name="usuarioSequence",sequenceName="usu_sequence", allocationSize=1)
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "usuarioSequence")
    @ColumnDefault("(next value for usu_sequence)")
    private Long id;
    /**Código*/
    @NotNull
    @Column(nullable = false, length = 30)
    @Size(max = 30)
    @NonNull
    @Setter
    private String codigo;
    /**Dirección de correo electrónico*/
    @Size(max = 60)
    @ExtendedEmail
    @Column(length = 60)
    @Setter
    private String email;
    /**Nombre del usuario*/
    @NotNull
    @Size(max = 100)
    @Column(nullable = false, length = 100)
    @Setter
    private String nombre;
    /**El usuario es administrador*/
    @Type(type = "true_false")
    @Column(name = "es_admin",nullable = false,length = 1)
    @NotNull
    @ColumnDefault("'F'")
    @Builder.Default
    @Setter
    private boolean admin = false;
    /**Usuario que ha creado el registro*/
    @Column(name = "creado_por",length = 128,nullable = false,updatable = false)
    private String createdBy;
    /**Fecha de creación*/
    @Column(name = "creado_fecha",nullable = false,updatable = false)
    private LocalDateTime createdDate;
    //Relación one to many a grupos de usuario
    /**Grupos de pertenencia del usuario*/
    @OneToMany(mappedBy = "usuario", cascade = {CascadeType.PERSIST,CascadeType.MERGE},orphanRemoval = true)
    @NotAudited
    @Builder.Default
    private final Set<UserGroup> groups = new HashSet<>();

    //Atributos transient
    /**El usuario es coordinador*/
    @Transient
    @Builder.Default
    @Setter
    private boolean coordinator = false;

    // Returns the same field as getCodigo.
    public String getCode() {
        return codigo;
    }

    public String getName() {
        return nombre;
    }

    public void setName(final String name) {
        this.nombre = name;
    }

    // Returns nombre, the same value as getName, not codigo.
    public String getUserName() {
        return nombre;
    }

    //Métodos de usuario
    /**
     * Añade un grupo de usuarios al usuario con la pertenencia
     * de coordinador según corresponda.
     *
     * @param group       Grupo de usuario
     * @param coordinator <code>True</code> si el usuario es coordinador
     */
    public void addGroup(final CourseGroup group, final boolean coordinator) {
        //Instancio el grupo de usuario
        UserGroup ug = new UserGroup(this, group, coordinator);
        //Si la colección de grupos contiene el objeto
        if (this.groups.contains(ug)) {
            //Lo elimino
            this.groups.remove(ug);
        }
        //Añado el nuevo miembro
        this.groups.add(ug);
    }

    /**
     * Método para eliminar un grupo de pertenencia del usuario
     * @param group Grupo atado al usuario
     */
    public void removeGroup(final CourseGroup group) {
        // The break stops iteration right after the removal. Continuing the loop after changing
        // the HashSet would throw ConcurrentModificationException. Only the first membership with
        // a matching group id is removed, and a stored group with a null id throws
        // NullPointerException.
        for (final UserGroup ug : this.groups) {
            if (ug.getGroup().getId().equals(group.getId())) {
                // With orphanRemoval, the UserGroup taken out of the set is deleted at flush.
                groups.remove(ug);
                break;
            }
        }
    }

    /**
     * Devuelve la lista de grupos de usuario donde está matriculado ordenada.
     */
    public List<CourseGroup> getSortedGroups() {
        // An empty set gives a new mutable list, the same as the non-empty path.
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }
        // This local list shadows the field, so sorting it leaves the set unchanged.
        List<CourseGroup> groups = this.groups.stream().map(UserGroup::getGroup).collect(Collectors.toList());
        Collections.sort(groups, (g1, g2) -> MiscBase.compare(g1.getCode(), g2.getCode()));
        return groups;
    }

    //Métodos de callback
    /**
     * Método que rellena campos relacionados con la creación del registro
     */
    @PrePersist
    private void stampCreation(){
        // Runs only before the first persist. Both columns are not updatable, so later changes to
        // these fields are never written.
        this.createdBy = AuditorAwareImpl.USER;
        // Uses the JVM's default time zone.
        this.createdDate = LocalDateTime.now();
    }

    //hashCode, equals y toString
    @Override
    public int hashCode() {
        // Hashes only email, matching equals. The hash changes if setEmail is called while the
        // user is in a hash-based collection.
        return Objects.hash(email);
    }

    @Override
    public boolean equals(final Object o) {
        final boolean result;
        // Chequeo si es la misma instancia
        if(this == o){
            result = true;
        } else if (o == null || this.getClass() != o.getClass()) {
            // El parámetro es o nulo o un tipo distinto
            return false; // si es así, no es de la misma clase
        } else {
            // Si es de la misma clase, analizamos el email
            final User other = (User) o;
            // A user with a null email equals only itself. Two users with the same email are equal
            // even when their ids differ.
            if(email != null && email.equals(other.getEmail())){
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        // Leaves out groups, so printing never loads the lazy collection.
        return "Usuario(id=" + getId() + ", codigo=" + getCodigo() + ", email=" + getEmail() + ", nombre=" + getNombre()
                + ", admin=" + isAdmin() + ", createdBy=" + getCreatedBy() + ", createdDate=" + getCreatedDate()
                + ", coordinador=" + isCoordinator() + ")";
    }

    /**
     * Constructor de <code>User</code>; el resto de métodos los genera Lombok.
     */
    public static class UserBuilder {

        public UserBuilder setCode(final String code) {
            return setCodigo(code);
        }

        @Override
        public String toString() {
            // The $value fields hold builder values for the @Builder.Default fields; the defaults
            // apply at build() when no value was set.
            return "Usuario.UsuarioBuilder(id=" + id + ", codigo=" + codigo + ", email=" + email + ", nombre=" + nombre
                    + ", admin$value=" + admin$value + ", createdBy=" + createdBy + ", createdDate=" + createdDate
                    + ", grupos$value=" + groups$value + ", coordinador$value=" + coordinator$value + ")";
        }
    }
}
