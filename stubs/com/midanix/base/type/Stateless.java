// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: marker for processes that report no state.
package com.midanix.base.type;

/**
 * Marca de un proceso sin estado (argumento genérico de ProcessListener).
 */
public interface Stateless {
}
