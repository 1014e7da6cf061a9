// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: base of the program's legacy (Derby) data source; connections come from DriverManager (see AbstractAplDataSource).
package com.midanix.base.persistence;

/**
 * Origen de datos de la base de datos local (antes un pool Tomcat).
 */
public abstract class AbstractAplTomcatDataSource extends AbstractAplDataSource {

	protected AbstractAplTomcatDataSource() {
	}
}
