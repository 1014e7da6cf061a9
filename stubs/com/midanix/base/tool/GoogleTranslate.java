// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry.
// The Google translation web service cannot be reached here: this stand-in does not translate;
// it answers with the text marked with the target language ("[en] texto"), so callers run through.
package com.midanix.base.tool;

/**
 * Traductor de textos (sustituto sin servicio web: marca el texto con el idioma destino).
 */
public class GoogleTranslate {

	/** Clave de la API de Google. */
	private final String clave;

	public GoogleTranslate(String clave) {
		this.clave= clave;
	}

	/**
	 * "Traduce" un texto: devuelve el texto precedido del idioma destino entre
	 * corchetes; si el origen y el destino coinciden, o el texto está vacío, lo
	 * devuelve igual.
	 *
	 * @param texto   texto a traducir
	 * @param origen  código del idioma de origen ("es")
	 * @param destino código del idioma de destino ("en")
	 */
	public String translate(String texto, String origen, String destino) {
		if (texto == null || texto.trim().isEmpty() || destino == null || destino.equalsIgnoreCase(origen)) {
			return texto;
		}
		return "[" + destino + "] " + texto;
	}
}
