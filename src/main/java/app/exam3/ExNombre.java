/*
 * Holds a name and a surname with a flag and compares instances by apellidos and nombre only, so
 * ok plays no part in equals or hashCode.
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
public class ExNombre implements Serializable {

	private static final long serialVersionUID = 5585220986377298079L;

	private boolean ok;

	private String nombre;

	private String apellidos;

	@Override
	public int hashCode() {
		return Objects.hash(this.apellidos, this.nombre);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		var exn = (ExNombre) obj;
		// Objects.equals treats two nulls as equal, so two instances with both names null are
		// equal, unlike ExDni with a null dni.
		if (Objects.equals(this.apellidos, exn.getApellidos()) && Objects.equals(this.nombre, exn.getNombre())) return true;
		return false;
	}
}
