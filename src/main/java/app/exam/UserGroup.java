/*
 * Maps the usuario_grupo link between a User and a CourseGroup, with a flag marking the user as
 * coordinator of that group. @MapsId ties the composite UserGroupId to the two lazy many-to-one
 * associations, so usuarioId and grupoId mirror the linked entities' keys. Instances come from the
 * three-argument constructor, which derives the key itself, or from the builder, which passes the
 * key on as given. The no-args constructor and the builder both default the flag to false when
 * none is supplied.
 */
package app.exam;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.Type;

/**
 * Persistent class for entity stored in table "usuario_grupo"
 */

@Getter
@Setter
@AllArgsConstructor
@Entity(name = "UsuarioGrupo")
@Table(name = "usuario_grupo")
@org.hibernate.annotations.Table(appliesTo = "usuario_grupo", 
		comment = "Usuarios de la aplicación y grupos a los que pertenece")
public class UserGroup implements Serializable {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1685628543515633921L;

	/** Clave compuesta de grupos de un usuario */
	@EmbeddedId
	private UserGroupId id;

	/**
	 * Foreign Key: usuario de la aplicación
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usuario_id", updatable = false, nullable = false, 
		foreignKey = @ForeignKey(name = "usug_fk_usuario"))
	@MapsId("usuarioId")
	@NotNull
	private User usuario;

	/**
	 * Foreign Key: grupo de un usuario de la aplicación
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "grupo_id", updatable = false, nullable = false, 
		foreignKey = @ForeignKey(name = "usug_fk_grupo"))
	@MapsId("grupoId")
	@NotNull
	private CourseGroup grupo;

	/** Si es coordinador */
	@Column(name = "es_coordinador", nullable = false, length = 1)
	@ColumnDefault(value = "'F'")
	@NotNull
	@Type(type = "true_false")
	private boolean coordinador;

	/**
	 * Derives the key from user.getId() and group.getId(), so both entities must be non-null.
	 * UserGroupId has no null checks, so entities that lack ids yet produce a key with null parts.
	 */
	public UserGroup(final User user, final CourseGroup group, final boolean coordinator) {
		this.usuario = user;
		this.grupo = group;
		this.coordinador = coordinator;
		this.id = new UserGroupId(user.getId(), group.getId());
	}

	/**
	 * Used by JPA; starts the flag at the shared default, so an entity built empty reads as not
	 * coordinator.
	 */
	public UserGroup() {
		this.coordinador = defaultCoordinador();
	}

	/** Valor de coordinador cuando no se indica en el builder */
	private static boolean defaultCoordinador() {
		// Single source of the default for both the no-args constructor and the builder, so
		// changing it here changes both.
		return false;
	}

	/**
	 * English alias for the Lombok getter getUsuario; returns the lazy association as held, which
	 * may be a proxy.
	 */
	public User getUser() {
		return usuario;
	}

	public CourseGroup getGroup() {
		return grupo;
	}

	/**
	 * Alias for isCoordinador, the getter Lombok generates for the primitive boolean.
	 */
	public boolean getCoordinator() {
		return coordinador;
	}

	public static UserGroupBuilder builder() {
		return new UserGroupBuilder();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Built from the associated User and CourseGroup, not from id or coordinador, so the
		// result depends on those classes' own hashCode.
		return Objects.hash(this.usuario, this.grupo);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final UserGroup other = (UserGroup) o;
		// Compares the linked entities with their own equals and ignores the coordinator flag, so
		// two links of the same user and group with different flags are equal.
		if (!Objects.equals(this.usuario, other.getUsuario()))
			return false;
		if (!Objects.equals(this.grupo, other.getGrupo()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints only the key and the flag, leaving the lazy usuario and grupo associations
		// untouched.
		return "UsuarioGrupo(id=" + this.getId() + ", coordinador=" + this.isCoordinador() + ")";
	}

	public static class UserGroupBuilder {
		private UserGroupId id;
		private User usuario;
		private CourseGroup grupo;
		private boolean coordinador;
		/** Si se ha indicado coordinador en el builder */
		private boolean coordinadorSet;

		UserGroupBuilder() {
		}

		public UserGroupBuilder id(final UserGroupId id) {
			this.id = id;
			return this;
		}

		public UserGroupBuilder usuario(final User usuario) {
			this.usuario = usuario;
			return this;
		}

		public UserGroupBuilder grupo(final CourseGroup grupo) {
			this.grupo = grupo;
			return this;
		}

		public UserGroupBuilder coordinador(final boolean coordinador) {
			this.coordinador = coordinador;
			// Records that the flag was given explicitly, so build can tell an explicit false from
			// an unset one.
			this.coordinadorSet = true;
			return this;
		}

		public UserGroup build() {
			boolean coordinador = this.coordinador;
			// Falls back to defaultCoordinador only when coordinador was never called. Today both
			// paths give false, but an explicit value would survive any change to the default.
			if (!this.coordinadorSet) {
				coordinador = UserGroup.defaultCoordinador();
			}
			// Calls the Lombok all-args constructor with id exactly as set. Unlike the
			// three-argument constructor, it does not derive id from usuario and grupo, so
			// omitting id() leaves the key null.
			return new UserGroup(this.id, this.usuario, this.grupo, coordinador);
		}

		@Override
		public String toString() {
			// Prints usuario and grupo through their own toString, unlike UserGroup.toString.
			return "UsuarioGrupo.UsuarioGrupoBuilder(id=" + this.id + ", usuario=" + this.usuario + ", grupo="
					+ this.grupo + ", coordinador$value=" + this.coordinador + ")";
		}
	}

}
