// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// sex of a person, stored as a one-character code (column sexo IN ('H', 'M', '')) by com.midanix.base.type.EnumType.
package com.midanix.components.type;

public enum TipoSexo {
	HOMBRE('H'), MUJER('M'), INDEFINIDO(' ');

	private final char codigo;

	TipoSexo(char codigo) {
		this.codigo= codigo;
	}

	/** Código de una letra que se guarda en la base de datos (INDEFINIDO = ' ', guardado como cadena vacía). */
	public char getCodigo() {
		return codigo;
	}

	/** Código como texto ("H", "M" o "" para INDEFINIDO). */
	public String getTipo() {
		return String.valueOf(codigo).trim();
	}

}
