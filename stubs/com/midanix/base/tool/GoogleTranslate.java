// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry.
// The Google translation web service cannot be reached here: this stand-in does not translate;
// it answers with the text marked with the target language ("[en] texto"), so callers run through; a key given that
// does not have the form of a Google API key ("AIza" and 35 more characters) gets the service's refusal (code=400).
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
		if (clave != null && !clave.isEmpty() && !clave.matches("AIza[0-9A-Za-z_-]{35}")) {
			return "code=400, message=API key not valid. Please pass a valid API key.";
		}
		if (texto == null || texto.trim().isEmpty() || destino == null || destino.equalsIgnoreCase(origen)) {
			return texto;
		}
		return "[" + destino + "] " + texto;
	}
}
