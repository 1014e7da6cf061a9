// El banner de la cabecera (PdfSheetGenerator, el de su main): título y subtítulo a la derecha de la imagen, y el aviso
// cuando el texto no cabe en el banner.
package app.alumnos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;


class PdfSheetGeneratorBannerTest {

	@Test
	void bannerConImagenYTextosOAvisoSiNoCabe() throws Exception {
		// A solid red 100x70 logo. Sampling its centre at (50, 35) shows whether the image was
		// drawn into the banner.
		final BufferedImage logo = new BufferedImage(100, 70, BufferedImage.TYPE_INT_RGB);
		final java.awt.Graphics g = logo.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 100, 70);
		final File fichero = File.createTempFile("ImageArial", ".jpg");
		final PdfSheetGenerator banner = new PdfSheetGenerator(fichero.getPath(), "bmp", "Mi texto 1", "Texto 2",
				new Font("Arial", Font.PLAIN, 32), new Font("Arial", Font.PLAIN, 16), logo, 100, 70);
		assertTrue(banner.getWarnings().isEmpty());
		final BufferedImage imagen = ImageIO.read(banner.writeBannerImage());
		assertEquals(PdfSheetGenerator.BANNER_WIDTH, imagen.getWidth());
		assertTrue((imagen.getRGB(50, 35) & 0xFF0000) > 0x800000, "falta la imagen");

		// A 40-point title that does not fit, with an empty subtitle, must give exactly one
		// warning.
		final PdfSheetGenerator largo = new PdfSheetGenerator(fichero.getPath(), "bmp", "Un título demasiado largo para el banner", "",
				new Font("Arial", Font.PLAIN, 40), new Font("Arial", Font.PLAIN, 16), logo, 100, 70);
		assertEquals(1, largo.getWarnings().size());
	}
}
