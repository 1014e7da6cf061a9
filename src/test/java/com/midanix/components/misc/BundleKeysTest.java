// Comprueba los recursos del programa leyendo sus fuentes como texto: que el bundle tcap.properties tenga todas las
// claves literales que el código pasa a Misc.getBundle y a los métodos de los formularios, y que todos los iconos que
// el código nombra existan en la carpeta /img/ del classpath.
package com.midanix.components.misc;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BundleKeysTest {

	private static final Pattern COMENTARIO= Pattern.compile("(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
	/**
	 * The lookbehind skips the JDK's ResourceBundle.getBundle, whose argument is a base name
	 * rather than a key.
	 */
	private static final Pattern LLAMADA= Pattern.compile("(?<!ResourceBundle\\.)\\b(getBundle|getLabel|getButton|getToggleButton|getCheckBox|getRadioButton|getPanel|getTextField|getComboBox|getTextArea"
			+ "|getHtmlEditorPane|getDecimalField|getDateField|getImageField|getCheckboxList|getList|getPasswordField|iniciarTab|setTextos"
			+ "|MiscComponent\\.getIcon|MiscComponent\\.setButtonIcon|createButton|createTextButton|createLicensedButton)\\s*\\(");
	/** Literal de cadena que no es el objeto de una llamada ("#x".substring(1)). */
	private static final Pattern LITERAL= Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"(?!\\s*\\.)");
	/**
	 * Captures the form name that follows a "jfd/X.jfd" path; it is the prefix tried for keys in
	 * "form.key" form.
	 */
	private static final Pattern FORMULARIO= Pattern.compile("\"jfd/\\w+\\.jfd\"\\s*,\\s*\"(\\w+)\"");
	private static final Pattern RUTA_IMG= Pattern.compile("\"(/img/[^\"]+\\.\\w+)\"");

	private final Set<String> faltanClaves= new TreeSet<>(), faltanIconos= new TreeSet<>();
	private final Properties bundle= new Properties();

	@Test
	void clavesEIconosDelCodigo() throws IOException {
		try (InputStream in= BundleKeysTest.class.getResourceAsStream("/tcap.properties")) {
			assertTrue(in != null, "tcap.properties no está en el classpath");
			bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		int ficheros= 0;
		for (String carpeta : List.of("src/main/java", "stubs")) {
			try (Stream<Path> rutas= Files.walk(Path.of(carpeta))) {
				for (Path ruta : (Iterable<Path>) rutas.filter(p -> p.toString().endsWith(".java"))::iterator) {
					// quoteReplacement keeps any $ or \ inside kept literals from being read as
					// replacement syntax.
					revisar(ruta.toString(), COMENTARIO.matcher(Files.readString(ruta)).replaceAll(m -> m.group(1) == null ? " " : Matcher.quoteReplacement(m.group())));
					ficheros++;
				}
			}
		}
		// A count this low means the working directory is not the project root; without this
		// check, scanning almost nothing would pass.
		assertTrue(ficheros > 400, "no se han encontrado las fuentes (directorio de trabajo: raíz del proyecto)");
		// assertAll reports both lists even when the first one fails.
		assertAll(() -> assertTrue(faltanClaves.isEmpty(), "Claves que faltan en tcap.properties:\n" + String.join("\n", faltanClaves)),
				() -> assertTrue(faltanIconos.isEmpty(), "Iconos que faltan en /img/:\n" + String.join("\n", faltanIconos)));
	}

	private void revisar(String fichero, String texto) {
		Matcher f= FORMULARIO.matcher(texto);
		// Only the first form path in a file is used as the key prefix; null when there is none.
		String formulario= f.find() ? f.group(1) : null;
		Matcher m= LLAMADA.matcher(texto);
		while (m.find()) {
			String metodo= m.group(1);
			// m.end() is just past the opening parenthesis, which is where argumentos expects to
			// start.
			List<String> args= argumentos(texto, m.end());
			String lugar= " (" + fichero + ")";
			switch (metodo) {
			case "getBundle" -> literales(args, 0).forEach(k -> clave(k, null, lugar));
			case "MiscComponent.getIcon" -> literales(args, 0).forEach(i -> icono(i, lugar));
			case "MiscComponent.setButtonIcon", "createButton", "createTextButton", "createLicensedButton" -> literales(args, 1).forEach(i -> icono(i, lugar));
			// In iniciarTab the first three arguments are not keys; every literal from the fourth
			// argument on is checked.
			case "iniciarTab" -> { for (int i= 3; i < args.size(); i++) literales(args, i).forEach(k -> clave(k, formulario, lugar)); }
			case "setTextos" -> {
				for (int a= 0; a < args.size(); a++) {
					List<String> textos= literales(args, a);
					for (int i= 0; i < textos.size(); i++) {
						// The last literal of the first argument is an icon name when it has no
						// dot; every other literal is a key.
						if (a == 0 && i == textos.size() - 1 && !textos.get(i).contains(".")) icono(textos.get(i), lugar);
						else clave(textos.get(i), formulario, lugar);
					}
				}
			}
			case "getLabel", "getButton", "getToggleButton" -> {
				literales(args, 1).forEach(k -> clave(k, formulario, lugar));
				if (!metodo.equals("getLabel")) literales(args, 2).forEach(i -> icono(i, lugar));
			}
			default -> {
				// La clave es el último literal suelto; tras (nombre, Clase.class, "propiedad") la propiedad no es clave.
				boolean conPropiedad= args.size() > 2 && args.get(1).endsWith(".class");
				// This scans backwards from the last argument and stops at the first argument that
				// is one plain literal without escapes. Argument 0 is never checked.
				for (int i= args.size() - 1; i >= 1; i--) {
					if (args.get(i).matches("\"[^\"]*\"") && !(conPropiedad && i == 2)) {
						literales(args, i).forEach(k -> clave(k, formulario, lugar));
						break;
					}
				}
			}
			}
		}
		// Rutas /img/ del programa (las de los stubs son opcionales: DefaultImage dibuja su imagen si falta).
		Matcher r= RUTA_IMG.matcher(fichero.startsWith("stubs") ? "" : texto);
		while (r.find()) {
			if (BundleKeysTest.class.getResource(r.group(1)) == null) faltanIconos.add(r.group(1) + " (" + fichero + ")");
		}
	}

	private void clave(String clave, String formulario, String lugar) {
		// A key passes either bare or prefixed with the file's form name, and the empty key is
		// ignored.
		if (!clave.isEmpty() && !bundle.containsKey(clave) && (formulario == null || !bundle.containsKey(formulario + "." + clave))) {
			faltanClaves.add(clave + lugar);
		}
	}

	private void icono(String nombre, String lugar) {
		// A name without a dot gets ".png" appended, so "abrir" is looked up as /img/abrir.png.
		if (!nombre.isEmpty() && BundleKeysTest.class.getResource("/img/" + (nombre.contains(".") ? nombre : nombre + ".png")) == null) {
			faltanIconos.add(nombre + lugar);
		}
	}

	/** Literales del argumento i (todos los de un ternario o un array); ninguno si el argumento concatena. */
	private static List<String> literales(List<String> args, int i) {
		List<String> lista= new ArrayList<>();
		// The check sees the whole argument text, so a "+" inside a literal also skips it.
		if (i < args.size() && !args.get(i).contains("+")) {
			Matcher m= LITERAL.matcher(args.get(i));
			while (m.find()) lista.add(m.group(1));
		}
		return lista;
	}

	/** Argumentos de primer nivel de la llamada cuyo paréntesis abre antes de la posición dada. */
	private static List<String> argumentos(String texto, int desde) {
		List<String> args= new ArrayList<>();
		int nivel= 0, inicio= desde;
		for (int i= desde; i < texto.length(); i++) {
			char c= texto.charAt(i);
			if (c == '"' || c == '\'') {
				for (i++; i < texto.length() && texto.charAt(i) != c; i++) if (texto.charAt(i) == '\\') i++;
			} else if (c == '(' || c == '{' || c == '[') {
				nivel++;
			} else if ((c == ')' || c == '}' || c == ']') && nivel-- == 0 || c == ',' && nivel == 0) {
				String arg= texto.substring(inicio, i).trim();
				if (!arg.isEmpty()) args.add(arg);
				if (c != ',') break;
				inicio= i + 1;
			}
		}
		return args;
	}
}
