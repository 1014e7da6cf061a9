/*
 * Groups dni, name and test parts with a type and a flag. Equality and hash use only nombre and
 * test, so two instances that differ in tipo, ok or dni still compare equal.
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
public class ExExamen implements Serializable {

	private static final long serialVersionUID = -1021064366009120901L;

	private int tipo;

	private boolean ok;

	@Builder.Default
	private ExDni dni	= new ExDni();

	@Builder.Default
	private ExNombre nombre	= new ExNombre();

	@Builder.Default
	private ExTest test	= new ExTest();

	@Override
	public int hashCode() {
		return Objects.hash(this.nombre, this.test);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || this.getClass() != obj.getClass())
			return false;
		var exa = (ExExamen) obj;
		if (Objects.equals(this.nombre, exa.getNombre()) && Objects.equals(this.test, exa.getTest()))
			return true;
		return false;
	}
}
