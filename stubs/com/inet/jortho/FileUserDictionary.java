// Stand-in for JOrtho (com.inet.jortho), not served by any registry: user dictionary kept in a folder, one
// UTF-8 file per language named UserDictionary_<language>.txt with one word a line.
package com.inet.jortho;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;

public class FileUserDictionary implements UserDictionaryProvider {
	private final Path carpeta;

	public FileUserDictionary(String carpeta) {
		this.carpeta= Path.of(carpeta);
	}

	@Override
	public List<String> getWords(Locale idioma) {
		Path fichero= fichero(idioma);

		try {
			return Files.exists(fichero) ? Files.readAllLines(fichero, StandardCharsets.UTF_8) : List.of();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public void addWord(Locale idioma, String palabra) {
		try {
			Files.createDirectories(carpeta);
			Files.writeString(fichero(idioma), palabra + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private Path fichero(Locale idioma) {
		return carpeta.resolve("UserDictionary_" + idioma.getLanguage() + ".txt");
	}
}
