/*
 * Exercises the exam repositories against a schema seeded by BancoPruebas. The tests cover the
 * advanced grading formula, question selection by topic and chapter with exclusions, exams built
 * with shuffled models or from a spreadsheet matrix, and search and deletion. The repositories and
 * the topic set are loaded once in @BeforeAll. elegir wraps findProcesses with the fixed course,
 * the TEST type and those topics, and most tests build their exams from its result. The tests
 * create exams in the shared seed, and the search test uses BancoPruebas.CURSO2 so that exams made
 * on CURSO do not show up in its results.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.midanix.base.exception.ProcessException;

import app.alumnos.importacion.AnswerOption;
import app.alumnos.importacion.QuestionDto;
import app.answersheet.BancoPruebas;
import app.dto.ExamSession;
import app.enums.EstadoExamen;
import app.enums.ExamSettings;
import app.enums.TipoPregunta;
import app.exam.Exam;
import app.exam.ExamModel;
import app.exam.Formula;
import app.exam.Topic;
import app.persistence.TestSchema;

/** Reglas del motor de pruebas: selección de preguntas, modelos barajados, matriz, búsqueda y borrado de pruebas. */
class ProcessRepositoryImplTest {

	private static final String ESQUEMA= "tcap_test_h18_motor";
	private static ExamenRepository examenes;
	private static PreguntaEnExamenRepository preguntasEnExamen;
	/**
	 * Keys of findTemasConPreguntas for owner 100 and course "2025"; the same set is passed to
	 * every selection.
	 */
	private static Set<Topic> temas;

	@BeforeAll
	static void contexto() throws Exception {
		AnnotationConfigApplicationContext ctx= TestSchema.contexto(ESQUEMA);
		BancoPruebas.sembrar(ESQUEMA);
		examenes= ctx.getBean(ExamenRepository.class);
		preguntasEnExamen= ctx.getBean(PreguntaEnExamenRepository.class);
		temas= new HashSet<>(ctx.getBean(CursoRepository.class).findTemasConPreguntas(100L, "2025").keySet());
	}

	@Test
	void laFormulaAvanzadaDaLaNotaDeCadaAlumnoYRechazaLaQueNoEsValida() {
		// Prueba del diálogo de criterios: 5 preguntas de 4 respuestas, la 5 anulada; alumnos A (todo bien),
		// B (3 bien, 1 mal, 1 en blanco) y C, D, E sin respuestas: la anulada suma a todos
		final Object[][] probar= new Object[8][5];
		for (int j= 0; j < 5; j++) {
			probar[0][j]= j < 4;
			probar[1][j]= "4";
			probar[2][j]= "1";
			probar[3][j]= "1";
			probar[4][j]= j < 3 ? "1" : j == 3 ? "-1" : "";
			probar[5][j]= "";
		}
		final java.math.BigDecimal[] notas= examenes.sumColumn(examenes.normalizeRows(probar),
				app.alumnos.importacion.CorrectionCriteriaDialog.DEFAULT_ADVANCED_FORMULA);
		// The figures fit five questions worth 2 each. C, D and E get only the annulled question's
		// 2, and B's 7.333333 is 8 less 0.666667 for the wrong answer.
		assertEquals("10.000000 7.333333 2.000000 2.000000 2.000000",
				Arrays.stream(notas).map(Object::toString).collect(Collectors.joining(" ")));
		final com.midanix.base.exception.InfrastructureException error= assertThrows(
				com.midanix.base.exception.InfrastructureException.class,
				() -> examenes.sumColumn(examenes.normalizeRows(new Object[][] { { true }, { 2 }, { 1 }, { 1 } }), "NOTAS[0] = ;"));
		assertTrue(error.getCause() != null && !error.getCause().getLocalizedMessage().isEmpty());
	}

	/**
	 * A total of 0 returns every eligible question, and null or empty filas means no chapter
	 * rules. A non-null saltar omits questions already used in a test since that date.
	 */
	private static List<QuestionDto> elegir(final int total, final List<ExamSettings> filas, final Date saltar) {
		return examenes.findProcesses(BancoPruebas.CURSO, TipoPregunta.TEST, temas, filas, total, saltar, true);
	}

	@Test
	void seleccionPorTemasSinLasDeVariasCorrectasNiLasUsadas() {
		// Reparto por turnos entre los temas, en el orden de los temas
		List<QuestionDto> elegidas= elegir(6, new ArrayList<>(), null);
		assertEquals(Arrays.asList(1, 1, 2, 2, 3, 3), elegidas.stream().map(QuestionDto::getCapitulo).sorted().collect(Collectors.toList()));
		assertEquals(elegidas.stream().map(QuestionDto::getCapitulo).sorted().collect(Collectors.toList()),
				elegidas.stream().map(QuestionDto::getCapitulo).collect(Collectors.toList()));
		// 14 preguntas, una con dos respuestas correctas
		assertEquals(14, elegir(0, null, null).size());
		assertEquals(13, elegir(13, null, null).size());
		// Asking for one more than the 13 that succeed throws ProcessException rather than
		// returning fewer.
		assertThrows(ProcessException.class, () -> elegir(14, null, null));
		// Por capítulos: 4 de los temas 1 y 2; el tema 3 solo tiene 3 válidas
		elegidas= elegir(9, List.of(new ExamSettings(1, 2, 4, true, true, TipoPregunta.TEST)), null);
		assertEquals(4, elegidas.size());
		assertTrue(elegidas.stream().allMatch(p -> p.getCapitulo() <= 2));
		// Topic 3 has only 3 valid questions, so a rule needing 4 from it fails instead of
		// returning fewer.
		assertThrows(ProcessException.class, () -> elegir(9, List.of(new ExamSettings(3, 3, 4, true, true, TipoPregunta.TEST)), null));
		// Las preguntas usadas en una prueba desde la fecha se omiten
		examenes.createProcess(BancoPruebas.CURSO, "Usadas", new Formula(), new Date(), elegir(5, null, null), null, 1, true);
		assertEquals(9, elegir(0, null, new Date()).size());
	}

	@Test
	void losModelosBarajadosConservanLaRespuestaCorrecta() {
		Exam examen= examenes.createProcess(BancoPruebas.CURSO, "Tres modelos", new Formula(), new Date(), elegir(9, null, null),
				null, 3, false);
		// Reloading the exam makes the models come from the database rather than from the instance
		// returned by createProcess.
		examen= examenes.findById(examen.getExamId()).orElseThrow();
		Map<Long, QuestionDto> preguntas= preguntasEnExamen.mapQuestionsByExam(examen);
		assertEquals(3, examen.getModels().size());
		Set<String> ordenes= new HashSet<>();
		for (ExamModel modelo : examen.getModels()) {
			List<QuestionDto> filas= examenes.buildProcessList(preguntas, modelo, true, false, false);
			// Rows without a letter are the question rows, so joining their text gives each
			// model's question order. More than one distinct order shows the models were shuffled.
			ordenes.add(filas.stream().filter(f -> f.getLetra() == null).map(QuestionDto::getCuestion).collect(Collectors.joining()));
			for (int p= 0; p < 9; p++) {
				// For position p, the model's answer ids must be a permutation of that question's
				// options, with exactly one correct answer.
				Long[] respuestas= modelo.getConfiguration().getAnswersFor(p);
				Map<Long, AnswerOption> opciones= preguntas.get(modelo.getConfiguration().getQuestionIds()[p]).getRespuestas();
				assertEquals(opciones.keySet(), new HashSet<>(Arrays.asList(respuestas)));
				// La letra correcta del modelo es la respuesta que empieza por "Bien"
				long correctas= Arrays.stream(respuestas).filter(id -> opciones.get(id).isCorrecta()).count();
				assertEquals(1, correctas);
				assertTrue(Arrays.stream(respuestas).filter(id -> opciones.get(id).isCorrecta())
						.allMatch(id -> opciones.get(id).getTexto().startsWith("Bien")));
			}
		}
		assertTrue(ordenes.size() > 1, "los modelos deberían tener distinto orden");
	}

	@Test
	void pruebaDesdeMatrizYFilaErronea() throws Exception {
		// A header row, then one row per question with the correct letter for each model column.
		// The second question has an empty name and a lowercase "a", and both are accepted.
		File matriz= matriz(new String[][] { { "Pregunta", "M1", "M2" }, { "Uno", "A", "C" }, { "", "B", "a" } });
		Exam examen= examenes.createProcessWithDate(BancoPruebas.CURSO, "Matriz", new Date(), 3, matriz.getPath(), new Formula());
		examen= examenes.findById(examen.getExamId()).orElseThrow();
		Map<Long, QuestionDto> preguntas= preguntasEnExamen.mapQuestionsByExam(examen);
		for (ExamModel modelo : examen.getModels()) {
			String clave= examenes.buildProcessList(preguntas, modelo, true, false, false).stream().filter(f -> f.getLetra() != null)
					.filter(f -> preguntas.values().stream().anyMatch(p -> p.getRespuestas().containsKey(f.getId()) && p.getRespuestas().get(f.getId()).isCorrecta()))
					.map(QuestionDto::getLetra).collect(Collectors.joining());
			// Model 1 reads column M1 (A, B → "ab") and model 2 reads column M2 (C, a → "ca"); the
			// letters come back in lowercase.
			assertEquals(modelo.getCode() == 1 ? "ab" : "ca", clave);
		}
		File mala= matriz(new String[][] { { "Pregunta", "M1" }, { "Uno", "A" }, { "Dos", "D" } });
		ProcessException e= assertThrows(ProcessException.class,
				() -> examenes.createProcessWithDate(BancoPruebas.CURSO, "Mala", new Date(), 3, mala.getPath(), new Formula()));
		// The letter "D" in the third spreadsheet row is rejected, and the message names that row
		// as "fila 3".
		assertTrue(e.getMessage().contains("fila 3"), e.getMessage());
	}

	@Test
	void buscaPorTipoYEstadoYElBorradoQuitaLaPrueba() throws Exception {
		Exam examen= examenes.createProcess(BancoPruebas.CURSO2, "Cerrada", new Formula(), new Date(), elegir(3, null, null), null, 2, true);
		examenes.updateEstado(examen.getExamId(), EstadoExamen.CERRADO);
		assertEquals(List.of("Cerrada"), examenes.findRecordsByFilter(100L, BancoPruebas.CURSO2, TipoPregunta.TEST).stream()
				.map(ExamSession::getDescription).collect(Collectors.toList()));
		assertTrue(examenes.findRecordsByFilter(100L, BancoPruebas.CURSO2, TipoPregunta.DESARROLLO).isEmpty());
		// The exam is now CERRADO, so a lookup limited to NUEVO and CORREGIDO finds nothing for
		// it.
		assertTrue(examenes.findRecordsByCodesForOwner(100L, BancoPruebas.CURSO2, EstadoExamen.NUEVO, EstadoExamen.CORREGIDO).isEmpty());
		assertEquals(3, examenes.getStatusCodes(examen.getExamId())[0]);
		assertEquals(4, examenes.getStatusCodes(examen.getExamId())[1]);

		// The deletion also removes the answer rows of the exam's questions, which the join count
		// below checks.
		examenes.deleteExamenCompleto(examen.getExamId());
		assertTrue(examenes.findRecordsByFilter(100L, BancoPruebas.CURSO2, null).isEmpty());
		assertEquals(0, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM respuesta_en_examen r JOIN pregunta_en_examen p"
				+ " ON p.id = r.pregunta_en_examen_id WHERE p.examen_id = " + examen.getExamId()));
	}

	private static File matriz(final String[][] celdas) throws Exception {
		File f= File.createTempFile("matriz", ".xlsx");
		try (XSSFWorkbook libro= new XSSFWorkbook(); FileOutputStream out= new FileOutputStream(f)) {
			XSSFSheet hoja= libro.createSheet();
			for (int r= 0; r < celdas.length; r++) {
				for (int c= 0; c < celdas[r].length; c++) {
					(c == 0 ? hoja.createRow(r) : hoja.getRow(r)).createCell(c).setCellValue(celdas[r][c]);
				}
			}
			libro.write(out);
		}
		return f;
	}
}
