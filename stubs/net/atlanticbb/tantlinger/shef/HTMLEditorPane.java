// Stand-in for the SHEF HTML editor (net.atlanticbb.tantlinger.shef, customised build), not served by any registry:
// a panel holding a WYSIWYG JEditorPane with HTMLEditorKit (Ctrl+B/I/U for bold, italic, underline). getText()
// gives the HTML inside <body> on one line (no <html>/<head> wrapper, accented letters as themselves);
// setText() takes HTML (a fragment or a whole document) or plain text, whose line breaks become <br>.
package net.atlanticbb.tantlinger.shef;

import java.awt.BorderLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;

public class HTMLEditorPane extends JPanel {
	private static final Pattern ETIQUETA= Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)[^>]*>");
	private static final Pattern ENTIDAD= Pattern.compile("&#(\\d+);");
	/** Etiquetas que se conservan al limpiar un texto HTML; las demás se quitan (su contenido se queda). */
	private static final Set<String> VALIDAS= Set.of("b", "strong", "i", "em", "u", "s", "strike", "sub", "sup", "br",
			"p", "div", "span", "font", "ul", "ol", "li");

	private final JEditorPane editor= new JEditorPane();

	public HTMLEditorPane() {
		super(new BorderLayout());
		editor.setEditorKit(new HTMLEditorKit());
		editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "font-bold");
		editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK), "font-italic");
		editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK), "font-underline");
		editor.getActionMap().put("font-bold", new StyledEditorKit.BoldAction());
		editor.getActionMap().put("font-italic", new StyledEditorKit.ItalicAction());
		editor.getActionMap().put("font-underline", new StyledEditorKit.UnderlineAction());
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	/** El componente de edición, el que recibe el foco. */
	public JEditorPane getEditorPane() {
		return editor;
	}

	/** El HTML del cuerpo del documento, o "" si está vacío. */
	public String getText() {
		return isEmpty() ? "" : cuerpo(escribir(editor.getDocument()));
	}

	public void setText(String texto) {
		editor.setText(documento(texto));
		editor.setCaretPosition(0);
	}

	/** Indica si el editor no tiene texto visible ni imágenes. */
	public boolean isEmpty() {
		Document doc= editor.getDocument();

		try {
			return doc.getText(0, doc.getLength()).isBlank() && !escribir(doc).contains("<img");
		} catch (BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Convierte un texto plano (o HTML de otra procedencia) en el HTML que produce este editor, sin cambiar su
	 * contenido.
	 */
	public String convertText(String texto) {
		JEditorPane aux= new JEditorPane();

		aux.setEditorKit(new HTMLEditorKit());
		aux.setText(documento(texto));
		return aux.getDocument().getLength() == 0 ? "" : cuerpo(escribir(aux.getDocument()));
	}

	/**
	 * Limpia un texto HTML (p. ej. el de un JTextPane): se queda con el cuerpo, sin cabecera, estilos, scripts ni
	 * comentarios, quita las etiquetas que no son de formato básico y junta las líneas. El texto plano se devuelve
	 * tal cual.
	 */
	public String removeInvalidTags(String html) {
		if (html == null || !ETIQUETA.matcher(html).find()) {
			return html;
		}
		String s= html.replaceAll("(?is)<head.*?</head>|<style.*?</style>|<script.*?</script>|<!--.*?-->", "");
		Matcher m= ETIQUETA.matcher(s);
		StringBuilder sb= new StringBuilder();

		while (m.find()) {
			m.appendReplacement(sb, VALIDAS.contains(m.group(2).toLowerCase()) ? Matcher.quoteReplacement(m.group()) : "");
		}
		m.appendTail(sb);
		return entidades(sb.toString().replaceAll("\\s*[\\r\\n]\\s*", " ")).strip();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		editor.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String texto) {
		super.setToolTipText(texto);
		editor.setToolTipText(texto);
	}

	@Override
	public void requestFocus() {
		editor.requestFocus();
	}

	/** Documento HTML completo para el texto dado: HTML tal cual, o texto plano escapado con <br> por salto. */
	private static String documento(String texto) {
		if (texto == null) {
			texto= "";
		}
		if (texto.matches("(?is).*<(html|body)[\\s>].*")) {
			return texto;
		}
		if (!ETIQUETA.matcher(texto).find()) {
			texto= texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("\\r?\\n|\\r", "<br>");
		}
		return "<html><head></head><body>" + texto + "</body></html>";
	}

	/** Escribe el documento en HTML sin cortar ni sangrar líneas. */
	private static String escribir(Document doc) {
		StringWriter sw= new StringWriter();

		try {
			new HTMLWriter(sw, (HTMLDocument) doc) {
				{
					setCanWrapLines(false);
					setIndentSpace(0);
				}
			}.write();
		} catch (IOException | BadLocationException ex) {
			throw new IllegalStateException(ex);
		}
		return sw.toString();
	}

	/** El contenido de <body> en una línea, con las letras acentuadas como tales. */
	private static String cuerpo(String html) {
		int inicio= html.indexOf('>', html.indexOf("<body")) + 1;
		int fin= html.lastIndexOf("</body>");

		return entidades(html.substring(inicio, fin < inicio ? html.length() : fin).replaceAll("[\\r\\n]+", "")).strip();
	}

	/** Sustituye las referencias numéricas &#n; de caracteres imprimibles no ASCII por el propio carácter. */
	private static String entidades(String s) {
		Matcher m= ENTIDAD.matcher(s);
		StringBuilder sb= new StringBuilder();

		while (m.find()) {
			int c= Integer.parseInt(m.group(1));

			m.appendReplacement(sb, c >= 160 ? Matcher.quoteReplacement(new String(Character.toChars(c))) : m.group());
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
