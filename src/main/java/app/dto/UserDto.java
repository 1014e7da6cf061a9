/*
 * Immutable, serializable user data with optional group details and a coordinator flag.
 */
package app.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Dto con los datos de un usuario.
 */
@Value
@AllArgsConstructor
public class UserDto implements Serializable {

	private static final long serialVersionUID = 6988736091354913875L;

	Long id;

	String code;

	String name;

	Long groupId;

	String groupCode;

	String groupName;

	boolean coordinator;

	/**
	 * Builds a user without a group: the three group fields stay null and coordinator is false.
	 */
	public UserDto(final Long id, final String code, final String name) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.groupId = null;
		this.groupCode = null;
		this.groupName = null;
		this.coordinator = false;
	}

	@Override
	public String toString() {
		// Labels differ from field names; isCoordinator is the generated accessor for the boolean.
		return "UsuarioDto(id=" + getId() + ", codigo=" + getCode() + ", nombre=" + getName() + ", idGrupo="
				+ getGroupId() + ", codigoGrupo=" + getGroupCode() + ", nombreGrupo=" + getGroupName()
				+ ", coordinador=" + isCoordinator() + ")";
	}

}
