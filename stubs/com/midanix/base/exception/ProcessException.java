// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: unchecked failure of a business process, with a message for the user.
package com.midanix.base.exception;

/**
 * Error en un proceso de negocio.
 */
public class ProcessException extends RuntimeException {

	private static final long serialVersionUID= 1L;

	public ProcessException(String mensaje) {
		super(mensaje);
	}

	public ProcessException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
