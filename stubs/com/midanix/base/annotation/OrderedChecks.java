// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: group sequence for ordered Bean Validation checks (validator.validate(obj, OrderedChecks.class)).
package com.midanix.base.annotation;

import javax.validation.GroupSequence;
import javax.validation.groups.Default;

/**
 * Secuencia de validación: las comprobaciones del grupo por defecto, en orden.
 */
@GroupSequence({ Default.class })
public interface OrderedChecks {
}
