// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: unchecked exception for a case or value that is not supported.
package com.midanix.base.exception;

/**
 * Funcionalidad o valor no implementado.
 */
public class NotImplementedException extends RuntimeException {

	private static final long serialVersionUID= 1L;

	public NotImplementedException() {
		super("No implementado");
	}

	/**
	 * @param que   qué no está implementado (p. ej. "tipo")
	 * @param valor valor no soportado
	 */
	public NotImplementedException(String que, Object valor) {
		super("No implementado: " + que + "=" + valor);
	}
}
