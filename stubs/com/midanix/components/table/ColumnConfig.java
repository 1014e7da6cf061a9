// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// description of a table column: header, value class, optional bean property and whether it is editable.
package com.midanix.components.table;

public class ColumnConfig {

	private final String cabecera;
	private final Class<?> clase;
	private final String propiedad;
	private final boolean editable;

	public ColumnConfig(String cabecera) {
		this(cabecera, Object.class, null, false);
	}

	public ColumnConfig(String cabecera, Class<?> clase) {
		this(cabecera, clase, null, false);
	}

	public ColumnConfig(String cabecera, Class<?> clase, boolean editable) {
		this(cabecera, clase, null, editable);
	}

	public ColumnConfig(String cabecera, Class<?> clase, String propiedad) {
		this(cabecera, clase, propiedad, false);
	}

	public ColumnConfig(String cabecera, Class<?> clase, String propiedad, boolean editable) {
		this.cabecera= cabecera;
		this.clase= clase == null ? Object.class : clase;
		this.propiedad= propiedad;
		this.editable= editable;
	}

	public String getCabecera() {
		return cabecera;
	}

	public Class<?> getClase() {
		return clase;
	}

	public String getPropiedad() {
		return propiedad;
	}

	public boolean isEditable() {
		return editable;
	}
}
