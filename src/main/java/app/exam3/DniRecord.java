package app.exam3;

/**
 * DNI leído de una hoja.
 */
public class DniRecord extends ExDni {

	private static final long serialVersionUID = -2707652255391693453L;

	public void setValid(final boolean valido) {
		setOk(valido);
	}
}
