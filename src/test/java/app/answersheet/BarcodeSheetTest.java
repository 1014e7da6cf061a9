// Edición PS (la que muestra el botón de la hoja de códigos de barras y el historial): hojas de respuestas con un rango de
// códigos de barras que se guarda y aparece en el historial (un rango que se solapa con otra prueba se rechaza), y la hoja de
// códigos de barras (BarcodeSheetDialog) con cinco códigos sobre una plantilla JPEG. Se ejecuta con pantalla (xvfb-run en CI).
package app.answersheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.alumnos.importacion.Candidate;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

class BarcodeSheetTest {

	private static Path carpeta;
	private static TCap ventana;

	@BeforeAll
	static void abrirEdicionPs() throws Exception {
		carpeta = Files.createTempDirectory("barras");
		// Set before any window exists, so anything read or written under user.home uses the
		// temporary folder.
		System.setProperty("user.home", carpeta.toString());
		// The edition is set on the EDT before the window is shown and before login, since the
		// buttons pressed later belong to that edition.
		SwingUtilities.invokeAndWait(() -> new TCap() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getEdition() {
				return "PS";
			}
		}.setVisible(true));
		ventana = LoggedInMainWindow.open("tcap_test_h19_barras", "h19docente@tcap.test");
		HojasPrueba.sembrar("tcap_test_h19_barras");
	}

	@Test
	void hojasConCodigosDeBarrasSuRangoEnElHistorialYRangoSolapadoRechazado() throws Exception {
		final String pdf = carpeta.resolve("hojas.pdf").toString();
		Ui.pulsar(LoggedInMainWindow.buscar(ventana, "btnHojaRespuestas"));
		final JComboBox<?> examenes = Ui.componente("cmbExamen");
		Ui.esperar(() -> examenes.getItemCount() == 2, "no se cargan las pruebas");
		Ui.enEdt(() -> {
			// The count query below only passes if index 0 is exam 9001.
			examenes.setSelectedIndex(0);
			return null;
		});
		Ui.pulsar(Ui.componente("radCodigoBarras"));
		Ui.escribir("texCodigoBarrasInicial", "10000001");
		// The final code is start plus quantity minus one, here 10000001 + 5 - 1 = 10000005. It is
		// recalculated only on focus loss, hence escribirYSalir.
		escribirYSalir("texCantidad", "5");
		Ui.escribir("texFichero", pdf);
		Ui.pulsar(Ui.componente("btnGuardar"));
		Ui.responder(Misc.getBundle("GenerarHojaRespuestas.msg.guardar"), JOptionPane.OK_OPTION);
		try (PDDocument documento = Loader.loadPDF(new File(pdf))) {
			assertEquals(5, documento.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(documento).contains("10000005"));
		}
		assertEquals(1, HojasPrueba.contar("tcap_test_h19_barras",
				"SELECT COUNT(*) FROM codigo_de_barras WHERE inicial = '10000001' AND final = '10000005' AND examen_id = 9001"));

		// El botón del historial de códigos del formulario (la ventana principal tiene otro btnHistorial)
		Ui.pulsar(LoggedInMainWindow.buscar(Ui.<JPanel> componente("pnlCodigoBarras"), "btnHistorial"));
		final JTable historial = Ui.componente(Candidate.class, "tblResultados");
		// Column 5 of the history is expected to hold the final code.
		Ui.esperar(() -> historial.getRowCount() == 1 && "10000005".equals(historial.getValueAt(0, 5)), "el historial no tiene el rango");
		Ui.pulsar(Ui.componente(Candidate.class, "btnSalir"));
		Ui.esperar(() -> !historial.isShowing(), "no se cierra el historial");

		// Otra prueba con un rango que se solapa
		Ui.enEdt(() -> {
			examenes.setSelectedIndex(1);
			return null;
		});
		Ui.escribir("texCodigoBarrasInicial", "10000004");
		escribirYSalir("texCantidad", "3");
		Ui.pulsar(Ui.componente("btnGuardar"));
		Ui.responder(Misc.getBundle("msg.rangoCodigoBarras", "").trim(), JOptionPane.OK_OPTION);
	}

	/** Escribe y deja el campo (el código final se calcula al perder el foco) */
	private static void escribirYSalir(final String nombre, final String texto) throws Exception {
		Ui.escribir(nombre, texto);
		final JTextField campo = Ui.componente(nombre);
		Ui.enEdt(() -> {
			// Each focus listener is called directly on the EDT, so the recalculation does not
			// depend on focus really moving between fields.
			for (final FocusListener l : campo.getFocusListeners()) {
				l.focusLost(new FocusEvent(campo, FocusEvent.FOCUS_LOST));
			}
			return null;
		});
	}

	@Test
	void cincoCodigosEnUnPdfYCantidadDeMasRechazada() throws Exception {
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
		// The result is unused; the lookup only has to succeed before the template path is
		// written.
		Ui.componente("texPlantilla");
		Ui.escribir("texPlantilla", jpg.getPath());
		// The leading zeros must survive. Codes 00012340 to 00012344 are printed, and Incrementar
		// gives 00012345, still eight digits.
		Ui.escribir("texCodigoBarrasInicial", "00012340");
		// 1001 must be refused with the quantity message before any PDF is written.
		Ui.escribir("texCantidad", "1001");
		Ui.escribir("texPosX", "100");
		Ui.escribir("texPosY", "120");
		Ui.escribir("texFichero", pdf);
		// Kept because the same button is pressed again after the rejection.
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

		// Incrementar pasa al código siguiente a los cinco hechos, con sus ceros
		Ui.pulsar(Ui.componente("btnIncrementar"));
		final JTextField inicial = Ui.componente("texCodigoBarrasInicial");
		Ui.esperar(() -> "00012345".equals(inicial.getText()), "el código inicial no es 00012345");
	}
}
