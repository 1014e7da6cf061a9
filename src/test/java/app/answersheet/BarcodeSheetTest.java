// Hoja de códigos de barras (edición PS, la que muestra el botón): desde Hojas de respuestas, btnHojaCodigoBarras abre
// BarcodeSheetDialog; se estampan los códigos (con sus ceros) sobre la plantilla JPEG y se unen en un PDF; una cantidad de
// más de 1000 se rechaza. Se ejecuta con pantalla (xvfb-run en CI).
package app.answersheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

class BarcodeSheetTest {

	@Test
	void cincoCodigosEnUnPdfYCantidadDeMasRechazada() throws Exception {
		final Path carpeta = Files.createTempDirectory("barras");
		System.setProperty("user.home", carpeta.toString());
		SwingUtilities.invokeAndWait(() -> new TCap() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getEdition() {
				return "PS";
			}
		}.setVisible(true));
		final TCap ventana = LoggedInMainWindow.open("tcap_test_h19_barras");
		final BufferedImage plantilla = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = plantilla.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1240, 1754);
		g.dispose();
		final File jpg = carpeta.resolve("plantilla.jpg").toFile();
		ImageIO.write(plantilla, "jpg", jpg);
		final String pdf = carpeta.resolve("codigos.pdf").toString();

		Ui.pulsar(LoggedInMainWindow.buscar(ventana, "btnHojaRespuestas"));
		Ui.pulsar(Ui.componente("btnHojaCodigoBarras"));
		Ui.componente("texPlantilla");
		Ui.escribir("texPlantilla", jpg.getPath());
		Ui.escribir("texCodigoBarrasInicial", "00012340");
		Ui.escribir("texCantidad", "1001");
		Ui.escribir("texPosX", "100");
		Ui.escribir("texPosY", "120");
		Ui.escribir("texFichero", pdf);
		final AbstractButton guardar = Ui.componente("btnGuardar");
		Ui.pulsar(guardar);
		Ui.responder(Misc.getBundle("GenerarHojaRespuestas.msg.cantidad"), JOptionPane.OK_OPTION);
		assertTrue(!new File(pdf).exists());

		Ui.escribir("texCantidad", "5");
		Ui.pulsar(guardar);
		Ui.responder(Misc.getBundle("GenerarHojaCodigoBarras.msg.guardar"), JOptionPane.OK_OPTION);
		try (PDDocument documento = Loader.loadPDF(new File(pdf))) {
			assertEquals(5, documento.getNumberOfPages());
		}
	}
}
