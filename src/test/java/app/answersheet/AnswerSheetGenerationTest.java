// Hojas de respuestas: el motor (ProcessRepository.listReportValues) escribe una hoja por alumno del curso o una en blanco,
// con la disposición de AnswerSheetLayout; la plantilla da las preguntas y letras, la dinámica las del formulario.
package app.answersheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

import app.bean.HeaderTemplateBean;
import app.enums.FileFormat;
import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.exam2.ExamUtils.SheetTemplate;

class AnswerSheetGenerationTest {

	private static final String ESQUEMA = "tcap_test_h19_hojas";

	@BeforeAll
	static void abrir() throws Exception {
		LoggedInMainWindow.open(ESQUEMA);
		HojasPrueba.sembrar(ESQUEMA);
	}

	@Test
	void unaHojaPorAlumnoOEnBlancoConLasPreguntasDeLaPlantilla() throws Exception {
		final ExamenRepository repositorio = TCap.springContext.getBean(ExamenRepository.class);
		final HeaderTemplateBean cabecera = new HeaderTemplateBean();
		cabecera.setText1("Matemáticas");
		cabecera.setText2("Parcial 1");

		final String personal = Files.createTempFile("hojas", ".pdf").toString();
		final List<String> salida = repositorio.listReportValues(IdentificationType.CODIGO_BARRAS, SheetTemplate.HR_100x4, cabecera, null,
				FileFormat.PDF, SheetLanguage.ESPANOL, personal, HojasPrueba.CURSO, null, null, 0, 0, 0, 0);
		assertEquals(List.of(personal), salida);
		final String texto = texto(personal, 3);
		assertTrue(texto.contains("García López, Ana") || texto.contains("Ana"), texto);
		assertTrue(texto.contains("33333333P") && texto.contains("HR_100x4 100 x ABCD - 3/3") && texto.contains(" 100"), texto);

		final String blanco = Files.createTempFile("blanco", ".pdf").toString();
		repositorio.listReportValues(IdentificationType.DI, SheetTemplate.HR_110x5, cabecera, null, FileFormat.PDF, SheetLanguage.INGLES, blanco,
				null, null, null, 0, 0, 0, 0);
		assertTrue(texto(blanco, 1).contains("Sheet HR_110x5 110 x ABCDE - 1/1"));

		// Dinámica: el formulario da 30 preguntas de 3 respuestas en 2 columnas de 15
		repositorio.listReportValues(IdentificationType.DI, SheetTemplate.HR_154x3, cabecera, null, FileFormat.PDF, SheetLanguage.ESPANOL, blanco,
				null, null, null, 30, 3, 2, 15);
		final String dinamica = texto(blanco, 1);
		assertTrue(dinamica.contains("DINAMICA 30 x ABC") && dinamica.contains(" 30") && !dinamica.contains(" 31"), dinamica);
	}

	private static String texto(final String pdf, final int paginas) throws Exception {
		try (PDDocument documento = Loader.loadPDF(new File(pdf))) {
			assertEquals(paginas, documento.getNumberOfPages());
			return new PDFTextStripper().getText(documento);
		}
	}
}
