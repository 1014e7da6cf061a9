package app.alumnos.importacion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Importación de preguntas desde CSV y GIFT con el Exportador (el lector que usa ImportExportQuestionsDialog). */
class QuestionImportTest {

	@TempDir
	Path carpeta;

	private List<ExamQuestion> leer(final String contenido) throws Exception {
		final Path fichero = carpeta.resolve("preguntas.csv");
		Files.writeString(fichero, contenido, StandardCharsets.UTF_8);
		final Exportador exportador = new Exportador();
		exportador.setFileName(fichero.toString());
		exportador.setEncoding("UTF-8");
		exportador.setSeparator(';');
		exportador.setQuoted(true);
		exportador.importCsvQuestions();
		return exportador.getPreviewEntries();
	}

	@Test
	void lasColumnasPreguntaDificultadEtiquetasYRespuestasLleganALaPregunta() throws Exception {
		final List<ExamQuestion> preguntas = leer("\"pregunta\";\"etiquetas\";\"dificultad\";\"respuesta\";\"respuesta\";\"respuesta\"\n"
				+ "\"Capital de Francia\";\"geo europa\";\"3\";\"Madrid\";\"=París\";\"Roma\"\n"
				+ "\"Capital de Italia\";\"geo\";\"4\";\"=Roma\";\"Lisboa\"\n");
		assertEquals(2, preguntas.size());
		final ExamQuestion primera = preguntas.get(0);
		assertEquals("Capital de Francia", primera.getQuestionText());
		assertEquals(3, primera.getDifficulty());
		assertEquals("geo europa", primera.getTags());
		assertEquals(3, primera.getAnswers().size());
		assertEquals("París", primera.getAnswers().get(1)[1]);
		assertEquals(ImportedQuestion.CORRECT_ANSWER_MARK, primera.getAnswers().get(1)[0]);
		assertEquals(ImportedQuestion.ANSWER_MARK, primera.getAnswers().get(0)[0]);
		assertEquals("Capital de Italia", preguntas.get(1).getQuestionText());
	}

	@Test
	void unFicheroGiftConAcentosDaTodasSusPreguntas() throws Exception {
		final Path fichero = carpeta.resolve("preguntas.gift");
		Files.writeString(fichero, "::P1::Capital de Francia {\n\t~Madrid\n\t=París}\n\n::P2::Río más largo {\n\t~Ebro\n\t=Amazonas}\n", StandardCharsets.UTF_8);
		final Exportador exportador = new Exportador();
		exportador.setFileName(fichero.toString());
		exportador.setEncoding("UTF-8");
		final List<ExamQuestion> preguntas = exportador.readGift();
		assertEquals(2, preguntas.size());
		assertEquals("Amazonas", preguntas.get(1).getAnswers().get(1)[1]);
	}

	@Test
	void unaCabeceraSinColumnaPreguntaNoSeReconoce() throws Exception {
		assertTrue(leer("\"enunciado\";\"opcion\"\n\"Capital de Francia\";\"=París\"\n").isEmpty());
	}
}
