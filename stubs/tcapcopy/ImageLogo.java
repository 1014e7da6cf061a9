// Stand-in for the maker's image_logo (logo and two text lines stamped on a header image), started by
// app.exam3.ToolRunnerB with ExLogoParams' command: image_logo --infile I [--logo_file L] --outfile O --x_logo --y_logo
// --w_logo --h_logo --font F [--font_bold] [--font_italic] --font_size --font_color "(r, g, b)" --text T
// [--no-text_centered] --x --y, and the same for the second line (--font2 ... --text2 ... --x2 --y2).
// The logo is scaled into its box keeping its proportions; each text has its top at y and starts at x, or is centred
// between x and the right edge when centred (the default). The result is written to O.
package tcapcopy;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Set;

public final class ImageLogo extends Herramienta {

	private ImageLogo(final String[] argv) {
		super(argv, Set.of("font_bold", "font_italic", "text_centered", "font2_bold", "font2_italic", "text2_centered"));
	}

	public static void main(final String[] argv) throws Exception {
		final ImageLogo h = new ImageLogo(argv);
		final BufferedImage imagen = h.leer("infile");
		final Graphics2D g = imagen.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (h.args.containsKey("logo_file")) {
			final BufferedImage logo = h.leer("logo_file");
			final double escala = Math.min(h.entero("w_logo", 250) / (double) logo.getWidth(), h.entero("h_logo", 250) / (double) logo.getHeight());
			g.drawImage(logo, h.entero("x_logo", 80), h.entero("y_logo", 50), (int) (logo.getWidth() * escala), (int) (logo.getHeight() * escala), null);
		}
		h.linea(g, imagen.getWidth(), "font", "text", "x", "y");
		h.linea(g, imagen.getWidth(), "font2", "text2", "x2", "y2");
		g.dispose();
		h.escribir(imagen);
	}

	private void linea(final Graphics2D g, final int ancho, final String fuente, final String texto, final String x, final String y) {
		final Font font = new Font(texto(fuente, "arial"), (interruptor(fuente + "_bold", false) ? Font.BOLD : 0)
				| (interruptor(fuente + "_italic", false) ? Font.ITALIC : 0), entero(fuente + "_size", 50));
		final Color color = color(fuente + "_color");
		g.setFont(font);
		g.setColor(color);
		final FontMetrics fm = g.getFontMetrics();
		final String linea = texto(texto, "");
		final int x0 = entero(x, 270);
		final int xTexto = interruptor(texto + "_centered", true) ? x0 + (ancho - x0 - fm.stringWidth(linea)) / 2 : x0;
		g.drawString(linea, xTexto, entero(y, 10) + fm.getAscent());
	}
}
