// Stand-in for Werner Randelshofer's GIFT parser (ch.randelshofer.gift.parser), not served by any registry:
// parses Moodle GIFT text into questions. Supported: "//" comment lines, questions separated by blank lines,
// "::title::" (dropped), format markers [html] [moodle] [plain] [markdown] (dropped), $CATEGORY lines (skipped),
// answers "{=right ~wrong}" (with "%50%" weights and "#feedback"), "{T}"/"{F}", "{}" essay, "{#...}" numerical,
// "{=a -> b}" matching and "{=a =b}" short answer, "####" general feedback and the escapes
// \= \~ \{ \} \: \# \\ \% and \n.
package ch.randelshofer.gift.parser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GIFTParser {
	private static final Pattern FORMATO= Pattern.compile("^\\[(html|moodle|plain|markdown)\\]", Pattern.CASE_INSENSITIVE);
	private static final Pattern PESO= Pattern.compile("^%(-?\\d+(?:[.,]\\d+)?)%");

	public List<Question> parse(String texto) throws ParseException {
		List<Question> preguntas= new ArrayList<>();
		StringBuilder bloque= new StringBuilder();
		String[] lineas= texto.replace("\uFEFF", "").split("\r\n|\r|\n", -1);

		for (int i= 0; i < lineas.length; i++) {
			String linea= lineas[i];

			if (linea.strip().startsWith("//")) {
				continue;
			}
			if (linea.isBlank()) {
				// Una línea en blanco separa preguntas, salvo dentro de las llaves de respuestas
				if (bloque.length() > 0 && !llaveAbierta(bloque)) {
					añadir(preguntas, bloque.toString(), i);
					bloque.setLength(0);
				} else if (bloque.length() > 0) {
					bloque.append('\n');
				}
			} else {
				if (bloque.length() > 0) {
					bloque.append('\n');
				}
				bloque.append(linea);
			}
		}
		if (bloque.length() > 0) {
			añadir(preguntas, bloque.toString(), lineas.length);
		}
		return preguntas;
	}

	private void añadir(List<Question> preguntas, String bloque, int linea) throws ParseException {
		String t= bloque.strip();

		if (t.startsWith("$CATEGORY:")) {
			return;
		}
		if (t.startsWith("::")) {
			int fin= buscar(t, "::", 2);

			if (fin < 0) {
				throw new ParseException("GIFT: title not closed with '::' before line " + linea, linea);
			}
			t= t.substring(fin + 2).strip();
		}
		Matcher m= FORMATO.matcher(t);

		if (m.find()) {
			t= t.substring(m.end()).strip();
		}
		Question pregunta= new Question();
		int abre= buscar(t, "{", 0);

		if (abre < 0) {
			pregunta.getBody().add(unescape(t).strip());
		} else {
			int cierra= buscar(t, "}", abre + 1);

			if (cierra < 0) {
				throw new ParseException("GIFT: answers not closed with '}' before line " + linea, linea);
			}
			pregunta.getBody().add(unescape(t.substring(0, abre)).strip());
			pregunta.getBody().add(respuestas(t.substring(abre + 1, cierra)));
			String despues= unescape(t.substring(cierra + 1)).strip();

			if (!despues.isEmpty()) {
				pregunta.getBody().add(despues);
			}
		}
		preguntas.add(pregunta);
	}

	private AnswerList respuestas(String dentro) {
		AnswerList lista= new AnswerList();
		String d= dentro.strip();
		int general= buscar(d, "####", 0);

		if (general >= 0) {
			d= d.substring(0, general).strip();
		}
		if (d.isEmpty()) {
			// Pregunta de ensayo: una única respuesta vacía
			lista.answers().add(new Answer(""));
			return lista;
		}
		if (d.startsWith("#")) {
			lista.answers().add(new Answer(unescape(d.substring(1)).strip()));
			return lista;
		}
		String valor= sinComentario(d).strip().toUpperCase();

		if (valor.equals("T") || valor.equals("TRUE")) {
			lista.answers().add(new Answer("TRUE"));
			return lista;
		}
		if (valor.equals("F") || valor.equals("FALSE")) {
			lista.answers().add(new Answer("FALSE"));
			return lista;
		}
		// Opciones: cada '=' o '~' sin escapar empieza una respuesta
		List<Character> marcas= new ArrayList<>();
		List<String> textos= new ArrayList<>();
		int inicio= -1;

		for (int i= 0; i < d.length(); i++) {
			char c= d.charAt(i);

			if (c == '\\') {
				i++;
			} else if (c == '=' || c == '~') {
				if (inicio >= 0) {
					textos.add(d.substring(inicio, i));
				}
				marcas.add(c);
				inicio= i + 1;
			}
		}
		if (inicio >= 0) {
			textos.add(d.substring(inicio));
		}
		boolean hayIncorrectas= marcas.contains('~');
		boolean emparejamiento= textos.stream().anyMatch(s -> s.contains("->"));

		for (int i= 0; i < textos.size(); i++) {
			String texto= sinComentario(textos.get(i)).strip();
			double peso= 0;
			Matcher m= PESO.matcher(texto);

			if (m.find()) {
				peso= Double.parseDouble(m.group(1).replace(',', '.'));
				texto= texto.substring(m.end());
			}
			texto= unescape(texto).strip();
			if (hayIncorrectas && !emparejamiento) {
				lista.answers().add(new ChoiceAnswer(texto, marcas.get(i) == '=' || peso > 0));
			} else {
				lista.answers().add(new Answer(texto));
			}
		}
		if (lista.answers().isEmpty()) {
			lista.answers().add(new Answer(unescape(d)));
		}
		return lista;
	}

	/** Indica si queda una llave '{' sin escapar y sin cerrar. */
	private static boolean llaveAbierta(CharSequence s) {
		boolean abierta= false;

		for (int i= 0; i < s.length(); i++) {
			char c= s.charAt(i);

			if (c == '\\') {
				i++;
			} else if (c == '{') {
				abierta= true;
			} else if (c == '}') {
				abierta= false;
			}
		}
		return abierta;
	}

	/** Quita la retroalimentación: lo que sigue al primer '#' sin escapar. */
	private static String sinComentario(String s) {
		int i= buscar(s, "#", 0);

		return i < 0 ? s : s.substring(0, i);
	}

	/** Posición de la primera aparición sin escapar de buscado a partir de desde, o -1. */
	private static int buscar(String s, String buscado, int desde) {
		for (int i= desde; i < s.length(); i++) {
			if (s.charAt(i) == '\\') {
				i++;
			} else if (s.startsWith(buscado, i)) {
				return i;
			}
		}
		return -1;
	}

	private static String unescape(String s) {
		StringBuilder sb= new StringBuilder(s.length());

		for (int i= 0; i < s.length(); i++) {
			char c= s.charAt(i);

			if (c == '\\' && i + 1 < s.length()) {
				char n= s.charAt(i + 1);

				if ("=~{}:#\\%".indexOf(n) >= 0) {
					sb.append(n);
					i++;
					continue;
				} else if (n == 'n') {
					sb.append('\n');
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
