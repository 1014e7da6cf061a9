// Las herramientas de TCapCoPy (tcapco_as, image_body, image_logo) se lanzan como las lanzan ToolRunnerC/A/B, con la orden de
// SheetConfig/ExBodyParams/ExLogoParams, desde la carpeta del programa que las tiene (stubs/, sustitutos de las del fabricante).
package app.exam3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ToolRunnersTest {

	/**
	 * carpeta and hoja are set once in preparar and shared by every test. Each test writes its own
	 * output name there.
	 */
	private static Path carpeta;
	private static String hoja;

	@BeforeAll
	static void preparar() throws Exception {
		carpeta = Files.createTempDirectory("tcapcopy");
		// A plain white sheet 620 by 877 pixels, used as input by two tests.
		hoja = imagen("hoja.png", 620, 877, Color.WHITE);
	}

	@Test
	void hojaDinamicaConLasPreguntasPedidasYFicheroQueFalta() throws Exception {
		final SheetConfig hojaDinamica = new SheetConfig();
		hojaDinamica.setInfile(hoja);
		hojaDinamica.setOutfile(carpeta.resolve("dinamica.png").toString());
		hojaDinamica.setQuestions(30);
		hojaDinamica.setAnswers(3);
		hojaDinamica.setContainers(2);
		// 30 questions at 15 per column fill two columns.
		hojaDinamica.setQuestionsPerCol(15);
		assertEquals("0", new ToolRunnerC().runCommand(hojaDinamica));
		final BufferedImage salida = ImageIO.read(new File(hojaDinamica.getOutfile()));
		assertEquals(877, salida.getHeight());
		// Rows 340 to 839 across the full width must hold at least one non-white pixel.
		assertFalse(blanca(salida, 0, 340, 620, 500), "no se dibujaron las respuestas");
		// The double negative requires the top 300 rows to stay entirely white.
		assertFalse(!blanca(salida, 0, 0, 620, 300), "se dibujó fuera de la zona de respuestas");

		hojaDinamica.setInfile(carpeta.resolve("no_existe.png").toString());
		// A missing input image gives status "1" rather than an exception.
		assertEquals("1", new ToolRunnerC().runCommand(hojaDinamica));
	}

	@Test
	void cuerpoHtmlEnSuCaja() throws Exception {
		final ExBodyParams cuerpo = new ExBodyParams();
		cuerpo.setInfile(hoja);
		cuerpo.setOutfile(carpeta.resolve("cuerpo.png").toString());
		cuerpo.setHtml("<p style='font-size:40px'>Instrucciones del examen</p>");
		cuerpo.setX(50);
		cuerpo.setY(400);
		cuerpo.setWidth(500);
		cuerpo.setHeight(200);
		assertEquals("0", new ToolRunnerA().runCommand(cuerpo));
		final BufferedImage salida = ImageIO.read(new File(cuerpo.getOutfile()));
		// The box spans x 50 to 549 and y 400 to 599 and must contain ink. The rows above it, 0 to
		// 389, must stay white.
		assertFalse(blanca(salida, 50, 400, 500, 200));
		assertFalse(!blanca(salida, 0, 0, 620, 390));
	}

	@Test
	void logoYTextosSobreLaCabecera() throws Exception {
		final ExLogoParams cabecera = new ExLogoParams();
		cabecera.setInfile(imagen("cabecera.png", 2800, 320, Color.WHITE));
		cabecera.setLogoFile(imagen("logo.png", 100, 100, Color.BLUE));
		cabecera.setOutfile(carpeta.resolve("cabecera.png").toString());
		cabecera.setText("Matemáticas");
		cabecera.setText2("");
		assertEquals("0", new ToolRunnerB().runCommand(cabecera));
		final BufferedImage salida = ImageIO.read(new File(cabecera.getOutfile()));
		// The pixel at (200, 170) must be exactly the logo's blue.
		assertEquals(Color.BLUE.getRGB(), salida.getRGB(200, 170));
		// The strip from x 300 to 2799 and y 10 to 89 must hold some text pixels.
		assertFalse(blanca(salida, 300, 10, 2500, 80), "falta el texto");

		// Sin logo: no se pasa --logo_file ""
		cabecera.setLogoFile("");
		// Only the exit status is checked for the run without a logo.
		assertEquals("0", new ToolRunnerB().runCommand(cabecera));
	}

	private static String imagen(final String nombre, final int ancho, final int alto, final Color color) throws Exception {
		final BufferedImage imagen = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = imagen.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, ancho, alto);
		g.dispose();
		final File fichero = carpeta.resolve(nombre).toFile();
		ImageIO.write(imagen, "png", fichero);
		// The returned path is what the tests hand to setInfile and setLogoFile.
		return fichero.getPath();
	}

	private static boolean blanca(final BufferedImage imagen, final int x, final int y, final int ancho, final int alto) {
		for (int i = x; i < x + ancho; i++) {
			for (int j = y; j < y + alto; j++) {
				// Masking keeps the RGB bits and drops alpha. The first non-white pixel ends the
				// scan, and a region outside the image makes getRGB throw
				// ArrayIndexOutOfBoundsException.
				if ((imagen.getRGB(i, j) & 0xFFFFFF) != 0xFFFFFF) {
					return false;
				}
			}
		}
		return true;
	}
}
