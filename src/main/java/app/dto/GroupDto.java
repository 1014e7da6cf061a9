/*
 * Immutable, serializable group record, optionally joined with one user's id, code and name and a
 * coordinator flag. The three-argument constructor leaves the user fields null and coordinator
 * false.
 */
package app.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class GroupDto implements Serializable {

	private static final long serialVersionUID = -5010929699896718170L;

	Long id;
	String code;
	String name;
	Long userId;
	String userCode;
	String userName;
	Boolean coordinator;

	public GroupDto(Long anId, String aCode, String aName) {
		id = anId;
		code = aCode;
		name = aName;
		userId = null;
		userCode = null;
		userName = null;
		coordinator = false;
	}
	
	/**
	 * Lombok names the Boolean getter getCoordinator, so this primitive accessor exists separately
	 * and reads a null flag as false.
	 */
	public boolean isCoordinator() {
		return coordinator==null? false : (boolean) coordinator;
	}

	@Override
	public String toString() {
		return "GrupoDto(id=" + getId() + ", codigo=" + getCode() + ", nombre=" + getName() + ", idUsuario="
				+ getUserId() + ", codigoUsuario=" + getUserCode() + ", nombreUsuario=" + getUserName()
				+ ", coordinador=" + getCoordinator() + ")";
	}
}
