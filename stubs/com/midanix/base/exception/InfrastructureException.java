// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: unchecked wrapper for technical failures.
package com.midanix.base.exception;

/**
 * Error técnico (ficheros, base de datos, red...).
 */
public class InfrastructureException extends RuntimeException {

	private static final long serialVersionUID= 1L;

	public InfrastructureException(String mensaje) {
		super(mensaje);
	}

	public InfrastructureException(Throwable causa) {
		super(causa);
	}

	public InfrastructureException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
