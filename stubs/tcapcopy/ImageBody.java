// Stand-in for the maker's image_body (HTML stamped in a box of an image), started by app.exam3.ToolRunnerA with
// ExBodyParams' command: image_body --infile I --outfile O --html H --css C --x X --y Y --width W --height H.
// --html and --css are a file or the text itself. The HTML is laid out by Swing's HTML renderer with the CSS rules,
// painted in the box (X, Y, W, H) of the input image, and the result is written to O.
package tcapcopy;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLEditorKit;

public final class ImageBody extends Herramienta {

	private ImageBody(final String[] argv) {
		super(argv, Set.of());
	}

	public static void main(final String[] argv) throws Exception {
		System.setProperty("java.awt.headless", "true");
		final ImageBody h = new ImageBody(argv);
		final BufferedImage imagen = h.leer("infile");
		final HTMLEditorKit kit = new HTMLEditorKit();
		kit.getStyleSheet().addRule(contenido(h.texto("css", "")));
		final JEditorPane panel = new JEditorPane();
		panel.setEditorKit(kit);
		panel.setOpaque(false);
		panel.setText(contenido(h.texto("html", "")));
		panel.setSize(h.entero("width", 1920), h.entero("height", 1940));
		final Graphics2D g = imagen.createGraphics();
		g.translate(h.entero("x", 100), h.entero("y", 1400));
		g.clipRect(0, 0, panel.getWidth(), panel.getHeight());
		panel.paint(g);
		g.dispose();
		h.escribir(imagen);
	}

	private static String contenido(final String valor) throws Exception {
		final File fichero = new File(valor);
		return !valor.isEmpty() && fichero.isFile() ? Files.readString(fichero.toPath()) : valor;
	}
}
