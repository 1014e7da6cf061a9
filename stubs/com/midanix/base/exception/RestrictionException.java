// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: unchecked exception thrown when a business rule forbids an operation.
package com.midanix.base.exception;

/**
 * Operación no permitida por una regla de negocio.
 */
public class RestrictionException extends RuntimeException {

	private static final long serialVersionUID= 1L;

	public RestrictionException(String mensaje) {
		super(mensaje);
	}
}
