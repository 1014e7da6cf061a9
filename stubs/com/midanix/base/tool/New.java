// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: collection factory.
package com.midanix.base.tool;

import java.util.HashMap;
import java.util.Map;

/**
 * Creación abreviada de colecciones.
 */
public final class New {

	private New() {
	}

	public static <K, V> Map<K, V> map() {
		return new HashMap<>();
	}
}
