package app.exam;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Embeddable class for primary key of UserGroup
 */

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class UserGroupId implements Serializable {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -5377860977978429890L;

	/**
	 * clave foránea: usuario de la aplicación
	 */
	@NotNull
	private Long usuarioId;

	/**
	 * clave foránea: grupo de un usuario de la aplicación
	 */
	@NotNull
	private Long grupoId;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hash over the same two ids that equals compares.
		return Objects.hash(this.usuarioId, this.grupoId);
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
		final UserGroupId other = (UserGroupId) o;
		// Objects.equals compares Long values rather than references. Two boxed 1000s are equal
		// here, though == could find them different.
		if (!Objects.equals(this.usuarioId, other.getUsuarioId()))
			return false;
		if (!Objects.equals(this.grupoId, other.getGrupoId()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints both ids; either may be null on an instance made by the no-argument constructor.
		return "UsuarioGrupoId(usuarioId=" + this.getUsuarioId() + ", grupoId=" + this.getGrupoId() + ")";
	}
}
