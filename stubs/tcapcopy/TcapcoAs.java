// Stand-in for the maker's tcapco_as (dynamic answer sheet), started by app.exam3.ToolRunnerC with SheetConfig's command:
// tcapco_as --infile I --outfile O --q_total N --answers A --containers C --q_xc Q
// Draws on the input image the answer grid of N questions with A bubbles (A, B, C...) each, in C columns of Q questions,
// in the lower part of the page (from 38% of its height, as AnswerSheetLayout places the answers), and writes O.
package tcapcopy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Set;

public final class TcapcoAs extends Herramienta {

	private TcapcoAs(final String[] argv) {
		super(argv, Set.of());
	}

	public static void main(final String[] argv) throws Exception {
		final TcapcoAs h = new TcapcoAs(argv);
		final int preguntas = h.entero("q_total", 100);
		final int respuestas = h.entero("answers", 4);
		final int columnas = h.entero("containers", 5);
		final int porColumna = h.entero("q_xc", 20);
		if (respuestas < 2 || respuestas > 5 || preguntas > columnas * porColumna) {
			salir(2, "error: " + preguntas + " questions do not fit in " + columnas + " x " + porColumna + " (answers 2-5: " + respuestas + ")");
		}
		final BufferedImage hoja = h.leer("infile");
		final int ancho = hoja.getWidth();
		final int alto = hoja.getHeight();
		final double x0 = ancho * 0.07;
		final double y0 = alto * 0.38;
		final double anchoColumna = ancho * 0.86 / columnas;
		final double fila = Math.min(alto * 0.026, alto * 0.56 / porColumna);
		final double paso = Math.min(fila * 0.9, (anchoColumna * 0.75) / respuestas);
		final double radio = Math.min(fila, paso) * 0.3;
		final Graphics2D g = hoja.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke((float) Math.max(1, radio / 5)));
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) Math.max(6, fila * 0.5)));
		for (int q = 0; q < preguntas; q++) {
			final double x = x0 + (q / porColumna) * anchoColumna;
			final double y = y0 + fila + (q % porColumna) * fila;
			if (q % porColumna == 0) {
				for (int a = 0; a < respuestas; a++) {
					g.drawString(String.valueOf((char) ('A' + a)), (float) (x + anchoColumna * 0.25 + a * paso - radio / 2), (float) (y - fila * 0.6));
				}
			}
			g.drawString(String.valueOf(q + 1), (float) x, (float) (y + radio));
			for (int a = 0; a < respuestas; a++) {
				g.drawOval((int) (x + anchoColumna * 0.25 + a * paso - radio), (int) (y - radio), (int) (2 * radio), (int) (2 * radio));
			}
		}
		g.dispose();
		h.escribir(hoja);
	}
}
