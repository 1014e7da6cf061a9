// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: base of the values returned by the search dialogs.
package com.midanix.base.model;

import java.io.Serializable;

/**
 * Valor devuelto por una búsqueda. Las subclases añaden sus datos.
 */
public class FindValue implements Serializable, Cloneable {

	private static final long serialVersionUID= 1L;

	public FindValue() {
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
