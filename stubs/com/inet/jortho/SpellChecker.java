// Stand-in for JOrtho (com.inet.jortho), not served by any registry: spell checker that underlines with a red
// wavy line the words of the registered text components that are neither in the active dictionary nor in the
// user dictionary; right-clicking a marked word offers to add it to the user dictionary.
//
// Dictionaries: registerDictionaries(url, language) reads the configuration file at url (dictionaries.cnf), a
// UTF-8 properties file with two keys:
//     extension=.ortho
//     languages=ca,en,es,fr,gl,it
// Each language xx has a word list named dictionary_xx<extension> in the same folder as the configuration file:
// UTF-8, one word a line, lines starting with '#' are comments. Words are compared in lower case. The active
// language is the one asked for if it is listed, else the default locale's language if listed, else the first.
package com.inet.jortho;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class SpellChecker {
	private static final String COMPROBADOR= "jortho.comprobador";
	private static final Highlighter.HighlightPainter SUBRAYADO= new Subrayado();
	private static final Set<JTextComponent> registrados= Collections.newSetFromMap(new WeakHashMap<>());

	private static UserDictionaryProvider proveedor;
	private static volatile Locale idioma;
	private static volatile Set<String> palabras= Set.of();

	public static UserDictionaryProvider getUserDictionaryProvider() {
		return proveedor;
	}

	public static void setUserDictionaryProvider(UserDictionaryProvider proveedor) {
		SpellChecker.proveedor= proveedor;
	}

	/** Carga el diccionario del idioma pedido (más el del usuario) y vuelve a revisar los componentes. */
	public static void registerDictionaries(URL configuracion, String activeLocale) {
		try {
			Properties cnf= new Properties();

			// The URL is read as the configuration file itself. Real JOrtho takes the base URL of
			// the folder and looks for dictionaries.cnf in it.
			try (Reader r= new InputStreamReader(configuracion.openStream(), StandardCharsets.UTF_8)) {
				cnf.load(r);
			}
			List<String> idiomas= Arrays.asList(cnf.getProperty("languages", "").trim().split("\\s*,\\s*"));
			String codigo= idiomas.contains(activeLocale) ? activeLocale
					: idiomas.contains(Locale.getDefault().getLanguage()) ? Locale.getDefault().getLanguage() : idiomas.get(0);
			Locale nuevo= new Locale(codigo);
			Set<String> nuevas= new HashSet<>();
			URL lista= new URL(configuracion, "dictionary_" + codigo + cnf.getProperty("extension", ".ortho").trim());

			try (BufferedReader br= new BufferedReader(new InputStreamReader(lista.openStream(), StandardCharsets.UTF_8))) {
				for (String linea= br.readLine(); linea != null; linea= br.readLine()) {
					linea= linea.strip();
					if (!linea.isEmpty() && !linea.startsWith("#")) {
						nuevas.add(linea.toLowerCase(nuevo));
					}
				}
			}
			if (proveedor != null) {
				for (String palabra : proveedor.getWords(nuevo)) {
					nuevas.add(palabra.strip().toLowerCase(nuevo));
				}
			}
			idioma= nuevo;
			palabras= nuevas;
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		SwingUtilities.invokeLater(SpellChecker::revisarTodos);
	}

	/** Activa la corrección en el componente. */
	public static void register(JTextComponent componente) {
		if (componente.getClientProperty(COMPROBADOR) == null) {
			Comprobador comprobador= new Comprobador(componente);

			componente.putClientProperty(COMPROBADOR, comprobador);
			registrados.add(componente);
			comprobador.revisar();
		}
	}

	/** Quita la corrección del componente y sus marcas. */
	public static void unregister(JTextComponent componente) {
		Comprobador comprobador= (Comprobador) componente.getClientProperty(COMPROBADOR);

		if (comprobador != null) {
			comprobador.quitar();
			componente.putClientProperty(COMPROBADOR, null);
			registrados.remove(componente);
		}
	}

	private static boolean correcta(String palabra) {
		return palabras.isEmpty() || palabras.contains(palabra.toLowerCase(idioma));
	}

	private static void añadir(String palabra) {
		Set<String> nuevas= new HashSet<>(palabras);

		nuevas.add(palabra.toLowerCase(idioma));
		palabras= nuevas;
		if (proveedor != null) {
			proveedor.addWord(idioma, palabra);
		}
		revisarTodos();
	}

	private static void revisarTodos() {
		for (JTextComponent componente : new ArrayList<>(registrados)) {
			((Comprobador) componente.getClientProperty(COMPROBADOR)).revisar();
		}
	}

	/** Vigila un componente: revisa su texto poco después de cada cambio y ofrece añadir palabras marcadas. */
	private static class Comprobador extends MouseAdapter implements DocumentListener, PropertyChangeListener {
		private final JTextComponent componente;
		private final Timer temporizador;
		private final List<Object> marcas= new ArrayList<>();

		Comprobador(JTextComponent componente) {
			this.componente= componente;
			temporizador= new Timer(300, e -> revisar());
			temporizador.setRepeats(false);
			componente.getDocument().addDocumentListener(this);
			componente.addPropertyChangeListener("document", this);
			componente.addMouseListener(this);
		}

		void quitar() {
			temporizador.stop();
			componente.getDocument().removeDocumentListener(this);
			componente.removePropertyChangeListener("document", this);
			componente.removeMouseListener(this);
			borrarMarcas();
		}

		void revisar() {
			borrarMarcas();
			if (palabras.isEmpty()) {
				return;
			}
			Document doc= componente.getDocument();
			String texto;

			try {
				texto= doc.getText(0, doc.getLength());
			} catch (BadLocationException ex) {
				return;
			}
			int i= 0;

			while (i < texto.length()) {
				if (!Character.isLetter(texto.charAt(i))) {
					i++;
					continue;
				}
				int inicio= i;

				while (i < texto.length() && (Character.isLetter(texto.charAt(i))
						|| texto.charAt(i) == '·' && i + 1 < texto.length() && Character.isLetter(texto.charAt(i + 1)))) {
					i++;
				}
				String palabra= texto.substring(inicio, i);

				if (comprobable(texto, inicio, i, palabra) && !correcta(palabra)) {
					try {
						marcas.add(componente.getHighlighter().addHighlight(inicio, i, SUBRAYADO));
					} catch (BadLocationException ex) {
						return;
					}
				}
			}
		}

		/** No se revisan las siglas, las palabras de una letra ni las pegadas a cifras, rutas o direcciones. */
		private boolean comprobable(String texto, int inicio, int fin, String palabra) {
			String vecinos= (inicio > 0 ? texto.substring(inicio - 1, inicio) : "") + (fin < texto.length() ? texto.substring(fin, fin + 1) : "");

			return palabra.length() > 1 && !palabra.equals(palabra.toUpperCase(idioma))
					&& vecinos.chars().noneMatch(c -> Character.isDigit(c) || "@_/\\$".indexOf(c) >= 0);
		}

		private void borrarMarcas() {
			for (Object marca : marcas) {
				componente.getHighlighter().removeHighlight(marca);
			}
			marcas.clear();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			temporizador.restart();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			temporizador.restart();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		}

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			((Document) e.getOldValue()).removeDocumentListener(this);
			((Document) e.getNewValue()).addDocumentListener(this);
			temporizador.restart();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			menu(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			menu(e);
		}

		/** Con el botón derecho sobre una palabra marcada, ofrece añadirla al diccionario del usuario. */
		private void menu(MouseEvent e) {
			if (!e.isPopupTrigger()) {
				return;
			}
			int posicion= componente.viewToModel2D(e.getPoint());

			for (Highlighter.Highlight marca : componente.getHighlighter().getHighlights()) {
				if (marcas.contains(marca) && marca.getStartOffset() <= posicion && posicion <= marca.getEndOffset()) {
					try {
						String palabra= componente.getText(marca.getStartOffset(), marca.getEndOffset() - marca.getStartOffset());
						// The popup here offers only adding the word to the user dictionary. Real
						// JOrtho's popup also lists spelling suggestions for the marked word.
						JPopupMenu popup= new JPopupMenu();
						JMenuItem opcion= new JMenuItem("Añadir «" + palabra + "» al diccionario");

						opcion.addActionListener(a -> añadir(palabra));
						popup.add(opcion);
						popup.show(componente, e.getX(), e.getY());
						e.consume();
					} catch (BadLocationException ex) {
						return;
					}
					return;
				}
			}
		}
	}

	/** Línea ondulada roja bajo la palabra. */
	private static class Subrayado implements Highlighter.HighlightPainter {
		@Override
		public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
			try {
				Rectangle r0= c.modelToView2D(p0).getBounds();
				Rectangle r1= c.modelToView2D(p1).getBounds();
				int y= r0.y + r0.height - 2;
				int fin= r1.y == r0.y ? r1.x : r0.x + r0.width;

				g.setColor(Color.RED);
				for (int x= r0.x; x < fin; x+= 2) {
					g.drawLine(x, y + (x / 2 % 2), x + 2, y + 1 - (x / 2 % 2));
				}
			} catch (BadLocationException ex) {
				// La posición ya no existe: se repintará tras la próxima revisión
			}
		}
	}
}
