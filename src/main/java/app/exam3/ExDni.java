/*
 * Holds a DNI string with a validity flag and compares instances by the dni string alone, so ok
 * plays no part in equals or hashCode.
 */
package app.exam3;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class ExDni implements Serializable {

	private static final long serialVersionUID = -7791730548649822037L;

	private boolean ok;

	private String dni;

	@Override
	public int hashCode() {
		return Objects.hash(this.dni);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		var dni = (ExDni) obj;
		// A null dni is never equal to anything but the same instance, not even to another ExDni
		// whose dni is also null.
		if (this.dni != null) {
			if (this.dni.equals(dni.getDni()))
				return true;
			else
				return false;
		}
		return false;
	}
}
