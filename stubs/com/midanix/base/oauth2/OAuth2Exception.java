// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: checked error of the OAuth2 sign-in.
package com.midanix.base.oauth2;

/**
 * Error al obtener la autorización OAuth2.
 */
public class OAuth2Exception extends Exception {

	private static final long serialVersionUID= 1L;

	public OAuth2Exception(String mensaje) {
		super(mensaje);
	}

	public OAuth2Exception(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
