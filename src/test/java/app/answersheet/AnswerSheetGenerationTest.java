// Hojas de respuestas: el motor (ProcessRepository.listReportValues) escribe una hoja por alumno del curso o una en blanco,
// con la disposición de AnswerSheetLayout; la plantilla da las preguntas y letras, la dinámica las del formulario.
package app.answersheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

import app.alumnos.importacion.HeaderTemplateDialog;
import app.alumnos.importacion.StudentSelectionDialog;
import app.bean.HeaderTemplateBean;
import app.enums.FileFormat;
import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils.SheetTemplate;

class AnswerSheetGenerationTest {

	private static final String ESQUEMA = "tcap_test_h19_hojas";

	@BeforeAll
	static void abrir() throws Exception {
		LoggedInMainWindow.open(ESQUEMA, "h19docente@tcap.test");
		HojasPrueba.sembrar(ESQUEMA);
	}

	@Test
	void hojasDelCursoDesdeLaVentanaPrincipal() throws Exception {
		// These settings go on the ExamConfig singleton, so they stay set for any test that runs
		// later in the same JVM.
		ExamConfig.getInstance().setComprobarHojaRespuestas(true);
		ExamConfig.getInstance().setDinamica(true);
		final String pdf = Files.createTempDirectory("hojas").resolve("hojas.pdf").toString();
		final JComboBox<?> examenes = abrirHojas();
		// La plantilla de 2 respuestas no es la de la prueba (4): se rechaza
		Ui.pulsar(Ui.componente("rad140x2"));
		Ui.pulsar(Ui.componente("radCodigoBarras"));
		Ui.escribir("texFichero", pdf);
		Ui.pulsar(Ui.componente("btnGuardar"));
		// The 2-answer template is rejected with the template error message, and the window stays
		// open for another try.
		Ui.responder(Misc.getBundle("msg.errorPlantilla"), JOptionPane.OK_OPTION);
		Ui.pulsar(Ui.componente("rad100x4"));
		Ui.escribir("texFichero", pdf);
		Ui.pulsar(Ui.componente("btnGuardar"));
		Ui.responder(Misc.getBundle("GenerarHojaRespuestas.msg.guardar"), JOptionPane.OK_OPTION);
		// Three pages means one sheet for each of the three students in the course.
		assertTrue(texto(pdf, 3).contains("Ruiz Sanz, Marta"));

		// Hoja dinámica: 5 preguntas no caben en 1 columna de 4 (el aviso nombra los campos); 3 respuestas no son las de la
		// prueba; con 4 se usa la plantilla de 4 letras y las medidas dadas
		final String otro = pdf.replace("hojas.pdf", "dinamica.pdf");
		Ui.pulsar(Ui.componente("radDinamica"));
		Ui.pulsar(Ui.componente("radIdentificador"));
		Ui.escribir("texPreguntas", "5");
		Ui.escribir("texRespuestas", "3");
		Ui.escribir("texColumnas", "1");
		Ui.escribir("texPreguntasColumna", "4");
		Ui.escribir("texFichero", otro);
		Ui.pulsar(Ui.componente("btnGuardar"));
		// The warning names both fields, because 5 questions do not fit in 1 column of 4.
		Ui.responder("no son correctas: Número de columnas, Preguntas por columna", JOptionPane.OK_OPTION);
		// With 5 per column the layout fits, but 3 answers still do not match the exam, so the
		// template error comes next.
		Ui.escribir("texPreguntasColumna", "5");
		Ui.pulsar(Ui.componente("btnGuardar"));
		Ui.responder(Misc.getBundle("msg.errorPlantilla"), JOptionPane.OK_OPTION);
		Ui.escribir("texRespuestas", "4");
		Ui.escribir("texFichero", otro);
		Ui.pulsar(Ui.componente("btnGuardar"));
		Ui.responder(Misc.getBundle("GenerarHojaRespuestas.msg.guardar"), JOptionPane.OK_OPTION);
		final String dinamica = texto(otro, 1);
		// The footer shows 5 questions with letters ABCD on a single page. Since " 6" is absent,
		// no question beyond the fifth was printed.
		assertTrue(dinamica.contains("DINAMICA 5 x ABCD - 1/1") && !dinamica.contains(" 6"), dinamica);
	}

	@Test
	void hojasDeLosAlumnosSeleccionados() throws Exception {
		final String pdf = Files.createTempDirectory("seleccion").resolve("hojas.pdf").toString();
		final JComboBox<?> examenes = abrirHojas();
		Ui.pulsar(Ui.componente("rad100x4"));
		Ui.pulsar(Ui.componente("radCodigoBarras"));
		Ui.escribir("texFichero", pdf);

		// Ninguno: se pide al menos uno; luego el primero y el tercero
		final AbstractButton seleccionar = Ui.componente("btnSeleccionarAlumnos");
		// On the first pass nothing is checked, so the "choose at least one student" message is
		// expected. The second pass checks rows 0 and 2.
		for (final int[] marcados : new int[][] { {}, { 0, 2 } }) {
			Ui.pulsar(seleccionar);
			final JTable tabla = Ui.componente(StudentSelectionDialog.class, "tblAlumnos");
			// Students load in the background, so the test waits for all three rows before
			// editing.
			Ui.esperar(() -> tabla.getRowCount() == 3, "no se cargan los alumnos");
			// Clearing every mark first leaves only the rows listed in marcados checked.
			Ui.pulsar(Ui.componente(StudentSelectionDialog.class, "btnDesmarcar"));
			Ui.enEdt(() -> {
				for (final int fila : marcados) {
					// Column 0 holds the check box, and it is set through the model on the event
					// dispatch thread.
					tabla.getModel().setValueAt(Boolean.TRUE, fila, 0);
				}
				return null;
			});
			Ui.pulsar(Ui.componente(StudentSelectionDialog.class, "btnAceptar"));
			// The test waits for the dialog to close so the selection is in place before saving.
			Ui.esperar(() -> !tabla.isShowing(), "no se cierra la selección");
			Ui.pulsar(Ui.componente("btnGuardar"));
			Ui.responder(Misc.getBundle(marcados.length == 0 ? "GenerarHojaRespuestas.msg.alumnos" : "GenerarHojaRespuestas.msg.guardar"),
					JOptionPane.OK_OPTION);
		}
		final String texto = texto(pdf, 2);
		// The two pages belong to the two checked students, and the unchecked middle student is
		// missing.
		assertTrue(texto.contains("García López, Ana") && texto.contains("Ruiz Sanz, Marta") && !texto.contains("Pérez Gil"), texto);
	}

	@Test
	void cabeceraDeLaPlantillaGuardadaEnLasHojasYDeVuelta() throws Exception {
		final String pdf = Files.createTempDirectory("cabecera").resolve("hojas.pdf").toString();
		final JComboBox<?> examenes = abrirHojas();
		Ui.pulsar(Ui.componente("btnInsertarImagen"));
		Ui.componente(HeaderTemplateDialog.class, "texTexto1");
		// Un título que no cabe en el banner se rechaza
		Ui.escribir("texTexto1", "Instituto de Educación Secundaria Uno - Departamento de Matemáticas - Curso 1A");
		Ui.pulsar(Ui.componente(HeaderTemplateDialog.class, "btnAceptar"));
		// This key is the message for a title too wide for the banner, after which the dialog
		// stays open for new text.
		Ui.responder(Misc.getBundle("Font2Img.anchoTitulo"), JOptionPane.OK_OPTION);
		Ui.escribir("texTexto1", "IES Uno - Matemáticas");
		Ui.escribir("texTexto2", "Parcial 1 (dos modelos)");
		final JComboBox<?> tamano = Ui.componente(HeaderTemplateDialog.class, "cmbTamano1");
		Ui.enEdt(() -> {
			tamano.setSelectedItem(30);
			return null;
		});
		Ui.pulsar(Ui.componente(HeaderTemplateDialog.class, "chkNegrita1"));
		Ui.pulsar(Ui.componente(HeaderTemplateDialog.class, "chkCentrado1"));
		final AbstractButton aceptar = Ui.componente(HeaderTemplateDialog.class, "btnAceptar");
		Ui.pulsar(aceptar);
		Ui.esperar(() -> !aceptar.isShowing(), "no se cierra la cabecera");
		// The bean saved under this name is read back to show that accepting the dialog stored the
		// header.
		final HeaderTemplateBean guardada = (HeaderTemplateBean) Misc.loadBean(HeaderTemplateBean.class, "CabeceraPlantillaHojaRespuestas");
		assertTrue(guardada.getSize1() == 30 && guardada.isBold1() && guardada.isCentered1() && !guardada.isBold2());
		Ui.pulsar(Ui.componente("rad100x4"));
		Ui.escribir("texFichero", pdf);
		Ui.pulsar(Ui.componente("btnGuardar"));
		Ui.responder(Misc.getBundle("GenerarHojaRespuestas.msg.guardar"), JOptionPane.OK_OPTION);
		texto(pdf, 1);

		// En la siguiente apertura vuelve la cabecera guardada
		assertTrue(abrirHojas() != examenes);
		Ui.pulsar(Ui.componente("btnInsertarImagen"));
		final AbstractButton negrita = Ui.componente(HeaderTemplateDialog.class, "chkNegrita1");
		assertTrue(negrita.isSelected() && Integer.valueOf(30).equals(Ui.<JComboBox<?>> componente(HeaderTemplateDialog.class, "cmbTamano1")
				.getSelectedItem()));
		// The dialog is left with Salir, which closes it without saving again.
		Ui.pulsar(Ui.componente(HeaderTemplateDialog.class, "btnSalir"));
		Ui.esperar(() -> !negrita.isShowing(), "no se cierra la cabecera");
	}

	/** Abre Hojas de respuestas desde la ventana principal con la prueba "Parcial 1" elegida */
	private static JComboBox<?> abrirHojas() throws Exception {
		Ui.pulsar(LoggedInMainWindow.buscar(TCap.getInstance(), "btnHojaRespuestas"));
		final JComboBox<?> examenes = Ui.componente("cmbExamen");
		// Exams load in the background, so the test waits until both are in the list.
		Ui.esperar(() -> examenes.getItemCount() == 2, "no se cargan las pruebas");
		Ui.enEdt(() -> {
			for (int i = 0; i < examenes.getItemCount(); i++) {
				// The exam is chosen by the start of its text, not by its position in the list.
				if (examenes.getItemAt(i).toString().startsWith("Parcial 1")) {
					examenes.setSelectedIndex(i);
				}
			}
			return null;
		});
		return examenes;
	}

	@Test
	void unaHojaPorAlumnoOEnBlancoConLasPreguntasDeLaPlantilla() throws Exception {
		// The repository is taken from the Spring context so the engine is called directly,
		// without the window.
		final ExamenRepository repositorio = TCap.springContext.getBean(ExamenRepository.class);
		final HeaderTemplateBean cabecera = new HeaderTemplateBean();
		cabecera.setText1("Matemáticas");
		cabecera.setText2("Parcial 1");

		final String personal = Files.createTempFile("hojas", ".pdf").toString();
		// The last four values are zero for a fixed template. The dynamic call below passes
		// questions, answers, columns and questions per column there.
		final List<String> salida = repositorio.listReportValues(IdentificationType.CODIGO_BARRAS, SheetTemplate.HR_100x4, cabecera, null,
				FileFormat.PDF, SheetLanguage.ESPANOL, personal, HojasPrueba.CURSO, null, null, 0, 0, 0, 0);
		// The result is the list of files written, and here that is only the given path.
		assertEquals(List.of(personal), salida);
		final String texto = texto(personal, 3);
		assertTrue(texto.contains("García López, Ana") || texto.contains("Ana"), texto);
		// The ID appears on a sheet, and the footer of the last of three pages reads "3/3". " 100"
		// is the last question of the 100 x 4 template.
		assertTrue(texto.contains("33333333P") && texto.contains("HR_100x4 100 x ABCD - 3/3") && texto.contains(" 100"), texto);

		final String blanco = Files.createTempFile("blanco", ".pdf").toString();
		// A null course gives one blank sheet, and the English language makes the footer start
		// with "Sheet".
		repositorio.listReportValues(IdentificationType.DI, SheetTemplate.HR_110x5, cabecera, null, FileFormat.PDF, SheetLanguage.INGLES, blanco,
				null, null, null, 0, 0, 0, 0);
		assertTrue(texto(blanco, 1).contains("Sheet HR_110x5 110 x ABCDE - 1/1"));

		// Dinámica: el formulario da 30 preguntas de 3 respuestas en 2 columnas de 15
		repositorio.listReportValues(IdentificationType.DI, SheetTemplate.HR_154x3, cabecera, null, FileFormat.PDF, SheetLanguage.ESPANOL, blanco,
				null, null, null, 30, 3, 2, 15);
		final String dinamica = texto(blanco, 1);
		// With 30 questions of 3 letters, number 30 is printed and 31 is not, which shows the form
		// values replace the template's own counts.
		assertTrue(dinamica.contains("DINAMICA 30 x ABC") && dinamica.contains(" 30") && !dinamica.contains(" 31"), dinamica);
	}

	private static String texto(final String pdf, final int paginas) throws Exception {
		// The document is closed by try-with-resources after checking the page count and
		// extracting the text.
		try (PDDocument documento = Loader.loadPDF(new File(pdf))) {
			assertEquals(paginas, documento.getNumberOfPages());
			return new PDFTextStripper().getText(documento);
		}
	}
}
