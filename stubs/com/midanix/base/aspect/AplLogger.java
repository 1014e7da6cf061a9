// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: holder of the application's Log4j 2 logger.
package com.midanix.base.aspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registro de trazas de la aplicación.
 */
public final class AplLogger {

	/** Logger de la aplicación. */
	public static final Logger LOG= LogManager.getLogger("com.midanix");

	private AplLogger() {
	}
}
