package app.answersheet;

import app.enums.SheetLanguage;

import com.lowagie.text.pdf.Barcode128;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Disposición de la hoja de respuestas (una página A4 por hoja). Es la que lee la corrección.
 * <p>
 * Medidas en puntos PDF (1/72"), con el origen arriba a la izquierda de la página (595 x 842):
 * <ul>
 * <li>Marcas de registro: cuadrados negros de {@value #MARCA} en las cuatro esquinas, a {@value #MARGEN_MARCA} del borde.</li>
 * <li>Cabecera (banner 2800x320 escalado): x={@value #X0}, y={@value #Y_CABECERA}, ancho {@value #ANCHO}.</li>
 * <li>Identificación, desde y={@value #Y_IDENTIFICACION}: con DNI, 8 columnas de burbujas 0-9 (columna c en x=
 * {@value #X_DNI}+c*{@value #PASO}, fila d en y={@value #Y_BURBUJAS}+d*{@value #PASO}); con código de barras, Code 128 del
 * DNI del alumno o del código de la hoja en x={@value #X_NOMBRE}, y={@value #Y_BURBUJAS}. Nombre impreso (o línea en blanco)
 * en x={@value #X_NOMBRE}.</li>
 * <li>Modelo: burbujas 1-{@value #MODELOS} en x={@value #X_MODELO}, fila m-1 en y={@value #Y_BURBUJAS}+(m-1)*{@value #PASO}.</li>
 * <li>Respuestas, desde y={@value #Y_RESPUESTAS}: columnas de igual ancho en {@value #ANCHO}; la pregunta q (desde 0) va en la
 * columna q/preguntasColumna, fila q%preguntasColumna; la opción a (A=0) a la derecha del número.</li>
 * <li>Pie: plantilla, preguntas x letras y número de hoja.</li>
 * </ul>
 */
public final class AnswerSheetLayout {

	public static final float MARCA = 14;
	public static final float MARGEN_MARCA = 18;
	public static final float X0 = 40;
	public static final float ANCHO = 515;
	public static final float Y_CABECERA = 40;
	public static final float Y_IDENTIFICACION = 118;
	public static final float Y_BURBUJAS = 156;
	public static final float X_DNI = 48;
	public static final float X_NOMBRE = 230;
	public static final float X_MODELO = 515;
	public static final float PASO = 14;
	public static final float RADIO = 4.5f;
	public static final int MODELOS = 9;
	public static final float Y_RESPUESTAS = 320;
	public static final float Y_FIN_RESPUESTAS = 800;

	private static final String[][] TEXTOS = { // es, ca, en, fr, gl, it
			{ "es", "DNI", "Apellidos y nombre", "Modelo", "Hoja" }, { "ca", "DNI", "Cognoms i nom", "Model", "Full" },
			{ "en", "ID", "Surname and name", "Model", "Sheet" }, { "fr", "ID", "Nom et prénom", "Modèle", "Feuille" },
			{ "gl", "DNI", "Apelidos e nome", "Modelo", "Folla" }, { "it", "ID", "Cognome e nome", "Modello", "Foglio" } };

	private final PDDocument documento;
	private final String[] textos;
	private final PDType1Font normal = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	private final PDType1Font negrita = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
	private final PDImageXObject cabecera;
	private PDPageContentStream cs;

	/**
	 * @param documento documento al que se añaden las hojas
	 * @param idioma idioma de los textos de la hoja
	 * @param cabecera imagen de la cabecera (banner) o {@code null}
	 */
	public AnswerSheetLayout(final PDDocument documento, final SheetLanguage idioma, final File cabecera) throws IOException {
		this.documento = documento;
		String[] elegidos = TEXTOS[0];
		for (final String[] t : TEXTOS) {
			if (idioma != null && t[0].equals(idioma.getCode())) {
				elegidos = t;
			}
		}
		textos = elegidos;
		this.cabecera = cabecera == null ? null : PDImageXObject.createFromFileByContent(cabecera, documento);
	}

	/**
	 * Añade una hoja.
	 * @param dni si no es nulo, hoja con código de barras de este valor; si es nulo, burbujas del DNI
	 * @param nombre nombre impreso del alumno o {@code null}
	 * @param preguntas total de preguntas
	 * @param respuestas respuestas por pregunta (2 a 5)
	 * @param preguntasColumna preguntas por columna
	 * @param pie texto del pie
	 */
	public void addSheet(final String codigo, final String nombre, final int preguntas, final int respuestas, final int preguntasColumna,
			final String pie) throws IOException {
		final PDPage pagina = new PDPage(PDRectangle.A4);
		documento.addPage(pagina);
		cs = new PDPageContentStream(documento, pagina);
		final float alto = PDRectangle.A4.getHeight();
		final float anchoPagina = PDRectangle.A4.getWidth();
		for (final float[] m : new float[][] { { MARGEN_MARCA, MARGEN_MARCA }, { anchoPagina - MARGEN_MARCA - MARCA, MARGEN_MARCA },
				{ MARGEN_MARCA, alto - MARGEN_MARCA - MARCA }, { anchoPagina - MARGEN_MARCA - MARCA, alto - MARGEN_MARCA - MARCA } }) {
			rect(m[0], m[1], MARCA, MARCA, true);
		}
		if (cabecera != null) {
			final float h = ANCHO * cabecera.getHeight() / cabecera.getWidth();
			cs.drawImage(cabecera, X0, alto - Y_CABECERA - h, ANCHO, h);
		}
		rect(X0, Y_IDENTIFICACION, ANCHO, Y_RESPUESTAS - Y_IDENTIFICACION - 12, false);
		if (codigo == null) {
			texto(negrita, 9, X_DNI, Y_IDENTIFICACION + 14, textos[1]);
			for (int c = 0; c < 8; c++) {
				rect(X_DNI + c * PASO - 6, Y_IDENTIFICACION + 18, 12, 12, false);
				for (int d = 0; d < 10; d++) {
					burbuja(X_DNI + c * PASO, Y_BURBUJAS + d * PASO, String.valueOf(d));
				}
			}
		} else {
			final Image barras = codigoBarras(codigo);
			final BufferedImage imagen = new BufferedImage(barras.getWidth(null), 1, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = imagen.createGraphics();
			g.drawImage(barras, 0, 0, barras.getWidth(null), 1, null);
			g.dispose();
			cs.drawImage(LosslessFactory.createFromImage(documento, imagen), X_NOMBRE, alto - Y_BURBUJAS - 50, 200, 50);
			texto(normal, 10, X_NOMBRE, Y_BURBUJAS + 62, codigo);
		}
		texto(negrita, 9, X_NOMBRE, Y_IDENTIFICACION + 14, textos[2] + ":");
		if (nombre != null) {
			texto(normal, 11, X_NOMBRE + 110, Y_IDENTIFICACION + 14, nombre);
		} else {
			linea(X_NOMBRE + 110, Y_IDENTIFICACION + 16, X_MODELO - 30);
		}
		texto(negrita, 9, X_MODELO - 14, Y_IDENTIFICACION + 20, textos[3]);
		for (int m = 1; m <= MODELOS; m++) {
			burbuja(X_MODELO, Y_BURBUJAS + (m - 1) * PASO, String.valueOf(m));
		}

		final int columnas = (preguntas + preguntasColumna - 1) / preguntasColumna;
		final float anchoColumna = ANCHO / columnas;
		final float altoFila = Math.min(22, (Y_FIN_RESPUESTAS - Y_RESPUESTAS - 16) / preguntasColumna);
		final float paso = Math.min(18, (anchoColumna - 30) / respuestas);
		for (int c = 0; c < columnas; c++) {
			final float x = X0 + c * anchoColumna;
			for (int a = 0; a < respuestas; a++) {
				texto(negrita, 8, x + 28 + a * paso - 2.5f, Y_RESPUESTAS + 6, String.valueOf((char) ('A' + a)));
			}
		}
		for (int q = 0; q < preguntas; q++) {
			final float x = X0 + (q / preguntasColumna) * anchoColumna;
			final float y = Y_RESPUESTAS + 16 + (q % preguntasColumna) * altoFila;
			texto(normal, Math.min(8, altoFila * 0.7f), x, y + 3, String.format("%3d", q + 1));
			for (int a = 0; a < respuestas; a++) {
				burbuja(x + 28 + a * paso, y, null);
			}
		}
		texto(normal, 8, X0, alto - MARGEN_MARCA - 4, textos[4] + " " + pie);
		cs.close();
	}

	/** Código de barras Code 128 del valor (imagen de una fila). */
	public static Image codigoBarras(final String valor) {
		final Barcode128 barcode = new Barcode128();
		barcode.setCode(valor);
		return barcode.createAwtImage(Color.BLACK, Color.WHITE);
	}

	private void burbuja(final float x, final float y, final String etiqueta) throws IOException {
		final float alto = PDRectangle.A4.getHeight();
		final float k = 0.552f * RADIO;
		final float cy = alto - y;
		cs.setLineWidth(0.6f);
		cs.moveTo(x + RADIO, cy);
		cs.curveTo(x + RADIO, cy + k, x + k, cy + RADIO, x, cy + RADIO);
		cs.curveTo(x - k, cy + RADIO, x - RADIO, cy + k, x - RADIO, cy);
		cs.curveTo(x - RADIO, cy - k, x - k, cy - RADIO, x, cy - RADIO);
		cs.curveTo(x + k, cy - RADIO, x + RADIO, cy - k, x + RADIO, cy);
		cs.stroke();
		if (etiqueta != null) {
			texto(normal, 5, x - 1.4f, y + 1.8f, etiqueta);
		}
	}

	private void rect(final float x, final float y, final float w, final float h, final boolean relleno) throws IOException {
		cs.setLineWidth(0.8f);
		cs.addRect(x, PDRectangle.A4.getHeight() - y - h, w, h);
		if (relleno) {
			cs.fill();
		} else {
			cs.stroke();
		}
	}

	private void linea(final float x1, final float y, final float x2) throws IOException {
		cs.moveTo(x1, PDRectangle.A4.getHeight() - y);
		cs.lineTo(x2, PDRectangle.A4.getHeight() - y);
		cs.stroke();
	}

	private void texto(final PDType1Font fuente, final float tamano, final float x, final float y, final String texto) throws IOException {
		cs.beginText();
		cs.setFont(fuente, tamano);
		cs.newLineAtOffset(x, PDRectangle.A4.getHeight() - y);
		cs.showText(texto);
		cs.endText();
	}
}
