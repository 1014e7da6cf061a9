/*
 * Adapts the English setter names used by the sheet reader to the inherited setters for validity,
 * first name and surnames.
 */
package app.exam3;

/**
 * Nombre y apellidos leídos de una hoja.
 */
public class NombreRecord extends ExNombre {

	private static final long serialVersionUID = -4430226404522919226L;

	public void setValid(final boolean valido) {
		setOk(valido);
	}

	public void setFirstName(final String nombre) {
		setNombre(nombre);
	}

	public void setLastName(final String apellidos) {
		setApellidos(apellidos);
	}
}
