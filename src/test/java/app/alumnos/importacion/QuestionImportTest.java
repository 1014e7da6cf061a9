/*
 * Reads question lists with Exportador from CSV, GIFT, DOCX and plain text, and checks that each
 * question keeps its text, tags, difficulty, answers and image. Each answer is a two-element
 * array: element 0 holds the mark (correct or not) and element 1 the text, with the leading "="
 * taken off. The CSV tests go through leer, which writes the content to the JUnit temporary folder
 * and sets the name, encoding, separator and quoting before importCsvQuestions. The results are
 * then read back with getPreviewEntries, so the setters must come before the import call.
 */
package app.alumnos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.XmlUtils;
import org.docx4j.model.table.TblFactory;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importación de preguntas desde CSV y GIFT con el Exportador (el lector que usa ImportExportQuestionsDialog). */
class QuestionImportTest {

	/**
	 * JUnit creates this folder for each test and deletes it afterwards, so the same file name can
	 * be reused in every test.
	 */
	@TempDir
	Path carpeta;

	private List<ExamQuestion> leer(final String contenido) throws Exception {
		final Path fichero = carpeta.resolve("preguntas.csv");
		Files.writeString(fichero, contenido, StandardCharsets.UTF_8);
		final Exportador exportador = new Exportador();
		exportador.setFileName(fichero.toString());
		exportador.setEncoding("UTF-8");
		// Semicolon separator and quoted fields match the samples passed in by the tests below.
		exportador.setSeparator(';');
		exportador.setQuoted(true);
		exportador.importCsvQuestions();
		// The import fills the preview list, and this call is how the test gets the result.
		return exportador.getPreviewEntries();
	}

	@Test
	void lasColumnasPreguntaDificultadEtiquetasYRespuestasLleganALaPregunta() throws Exception {
		// The header names each column's role, and "respuesta" repeats once per answer. A value
		// starting with "=" marks the correct answer.
		final List<ExamQuestion> preguntas = leer("\"pregunta\";\"etiquetas\";\"dificultad\";\"respuesta\";\"respuesta\";\"respuesta\"\n"
				+ "\"Capital de Francia\";\"geo europa\";\"3\";\"Madrid\";\"=París\";\"Roma\"\n"
				+ "\"Capital de Italia\";\"geo\";\"4\";\"=Roma\";\"Lisboa\"\n");
		assertEquals(2, preguntas.size());
		final ExamQuestion primera = preguntas.get(0);
		assertEquals("Capital de Francia", primera.getQuestionText());
		assertEquals(3, primera.getDifficulty());
		assertEquals("geo europa", primera.getTags());
		assertEquals(3, primera.getAnswers().size());
		// Answer 1 is "=París" in the file. Its text loses the "=" and its mark becomes the
		// correct-answer mark.
		assertEquals("París", primera.getAnswers().get(1)[1]);
		assertEquals(ImportedQuestion.CORRECT_ANSWER_MARK, primera.getAnswers().get(1)[0]);
		assertEquals(ImportedQuestion.ANSWER_MARK, primera.getAnswers().get(0)[0]);
		assertEquals("Capital de Italia", preguntas.get(1).getQuestionText());
	}

	@Test
	void unFicheroGiftConAcentosDaTodasSusPreguntas() throws Exception {
		final Path fichero = carpeta.resolve("preguntas.gift");
		Files.writeString(fichero, "::P1::Capital de Francia {\n\t~Madrid\n\t=París}\n\n::P2::Río más largo {\n\t~Ebro\n\t=Amazonas}\n\n::P3::Números {~%50%Uno ~%50%Dos =Tres}\n", StandardCharsets.UTF_8);
		final Exportador exportador = new Exportador();
		exportador.setFileName(fichero.toString());
		exportador.setEncoding("UTF-8");
		final List<ExamQuestion> preguntas = exportador.readGift();
		assertEquals(3, preguntas.size());
		assertEquals("Amazonas", preguntas.get(1).getAnswers().get(1)[1]);
		assertEquals("Uno", preguntas.get(2).getAnswers().get(0)[1]);
	}

	@Test
	void unDocxConImagenDaSusPreguntas() throws Exception {
		final Path fichero = carpeta.resolve("preguntas.docx");
		final WordprocessingMLPackage paquete = WordprocessingMLPackage.createPackage();
		final MainDocumentPart documento = paquete.getMainDocumentPart();
		final String[] celdas = {"//#geo europa", "//*3", "1.", "Capital de Francia", "a)", "Madrid", "b)", "=París", "//#ríos", "//*7", "2.", "Río más largo", "a)", "=Amazonas", "b)", "Ebro"};
		final Tbl tabla = TblFactory.createTable(8, 2, 4000);
		for (int i = 0; i < celdas.length; i++) {
			// Cell i goes to row i / 2 and column i % 2; for example, i = 5 ("Madrid") lands in
			// row 2, column 1. The cell is unwrapped because the row holds it wrapped in a JAXB
			// element.
			final Tc celda = (Tc) XmlUtils.unwrap(((Tr) tabla.getContent().get(i / 2)).getContent().get(i % 2));
			((P) celda.getContent().get(0)).getContent().add(documento.createParagraphOfText(celdas[i]).getContent().get(0));
		}
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		final Drawing dibujo = new Drawing();
		dibujo.getAnchorOrInline().add(BinaryPartAbstractImage.createImagePart(paquete, png.toByteArray()).createImageInline("img", "img", 1, 2, false));
		final R imagen = new R();
		imagen.getContent().add(dibujo);
		((P) ((Tc) XmlUtils.unwrap(((Tr) tabla.getContent().get(5)).getContent().get(1))).getContent().get(0)).getContent().add(imagen);
		documento.addObject(tabla);
		paquete.save(fichero.toFile());
		final Exportador exportador = new Exportador();
		exportador.setFileName(fichero.toString());
		// Questions start with "1" followed by "." and answers with "a" followed by ")". These
		// match the markers written into the cells above.
		exportador.setStartQ("1");
		exportador.setStartQSeq(true);
		exportador.setStartQFollowedBy(".");
		exportador.setStartA("a");
		exportador.setStartASeq(true);
		exportador.setStartAFollowedBy(")");
		final List<ExamQuestion> preguntas = exportador.readQuestions();
		assertEquals(2, preguntas.size());
		assertEquals("París", preguntas.get(0).getAnswers().get(1)[1]);
		// The answer "=París" has no LaTeX, so its flag is FALSE.
		assertEquals(Boolean.FALSE, preguntas.get(0).getAnswerLatex().get(1));
		assertTrue(preguntas.get(1).getImageBytes() != null);
		// Cada pregunta, la última también, con sus etiquetas y su dificultad
		assertEquals("geo europa", preguntas.get(0).getTags());
		assertEquals(3, preguntas.get(0).getDifficulty());
		assertEquals("ríos", preguntas.get(1).getTags());
		assertEquals(7, preguntas.get(1).getDifficulty());
	}

	@Test
	void unTxtConImagenLaGuardaEnSuPregunta() throws Exception {
		final Path imagen = carpeta.resolve("mapa.png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", imagen.toFile());
		final Path fichero = carpeta.resolve("preguntas.txt");
		// A "//img path" line inside question 2 attaches that file to question 2 only, so question
		// 1 stays without an image.
		Files.writeString(fichero, "//#geo\n1. Capital de Francia\na) Madrid\nb) =París\n\n2. Capital de Italia\n//img " + imagen + "\na) =Roma\nb) Lisboa\n", StandardCharsets.UTF_8);
		final Exportador exportador = new Exportador();
		exportador.setFileName(fichero.toString());
		exportador.setEncoding("UTF-8");
		exportador.setStartQ("1");
		exportador.setStartQFollowedBy(".");
		exportador.setStartA("a");
		exportador.setStartAFollowedBy(")");
		final List<ExamQuestion> preguntas = exportador.readCsvQuestions(true);
		assertEquals(2, preguntas.size());
		assertEquals(null, preguntas.get(0).getImageBytes());
		assertTrue(preguntas.get(1).getImageBytes() != null);
	}

	@Test
	void laCabeceraEnInglesSeReconoce() throws Exception {
		// The English header names "question" and "answer" are accepted as well as the Spanish
		// ones.
		final List<ExamQuestion> preguntas = leer("\"question\";\"answer\"\n\"Capital de Francia\";\"=París\"\n");
		assertEquals(1, preguntas.size());
		assertEquals("Capital de Francia", preguntas.get(0).getQuestionText());
	}

	@Test
	void unaCabeceraSinColumnaPreguntaNoSeReconoce() throws Exception {
		// Without a column named as the question, no row is read: the result is an empty list and
		// no exception is thrown.
		assertTrue(leer("\"enunciado\";\"opcion\"\n\"Capital de Francia\";\"=París\"\n").isEmpty());
	}
}
