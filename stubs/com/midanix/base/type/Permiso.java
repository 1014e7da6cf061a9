// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: permission level of a form.
package com.midanix.base.type;

/**
 * Nivel de permiso sobre un formulario.
 */
public enum Permiso {
	/** Sólo consulta. */
	CONSULTA,
	/** Alta, modificación y baja. */
	CONTROL_TOTAL
}
