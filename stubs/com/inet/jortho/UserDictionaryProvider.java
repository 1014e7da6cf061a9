// Stand-in for JOrtho (com.inet.jortho), not served by any registry: source of the words the user has added
// to the spell checker, per language.
package com.inet.jortho;

import java.util.List;
import java.util.Locale;

public interface UserDictionaryProvider {
	/** Las palabras del usuario para el idioma dado. */
	List<String> getWords(Locale idioma);

	/** Guarda una palabra nueva del usuario en el idioma dado. */
	void addWord(Locale idioma, String palabra);
}
