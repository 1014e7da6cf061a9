/*
 * Drives Prueba → Generar and the exam consultation form through the GUI over the bank from
 * BancoPruebas, and checks the generated rows with SQL counts. The four tests run in order-number
 * sequence and share one main window and one schema. The first generates Parcial uno and leaves
 * its consultation open, the second uses that form directly to export both models, and the later
 * generations add exams to the same tables. abrir opens the generation form, generar confirms the
 * dialog sequence and waits for the consultation, filaDeTemas fills the theme table, and matriz
 * writes the XLSX read by the matrix form.
 */
package app.answersheet;

import static app.answersheet.BancoPruebas.contar;
import static app.answersheet.Ui.componente;
import static app.answersheet.Ui.escribir;
import static app.answersheet.Ui.pulsar;
import static app.answersheet.Ui.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.alumnos.importacion.ExamConsultForm;
import app.alumnos.importacion.TestGenerationDialog;

import com.midanix.components.table.AplTable;
import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

/**
 * Prueba → Generar: la prueba de dos modelos queda en el esquema y se abre en la consulta (pedir más preguntas de las
 * que hay se rechaza); la consulta guarda cada modelo en PDF y en texto; generación desde una matriz XLSX; generación con
 * un número de preguntas por temas.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GenerarPruebaTest {

	private static final String ESQUEMA= "tcap_test_h18_generar";
	private static TCap tcap;

	@BeforeAll
	static void abrir() throws Exception {
		tcap= LoggedInMainWindow.open(ESQUEMA);
		BancoPruebas.sembrar(ESQUEMA);
	}

	@Test
	@Order(1)
	void generaLaPruebaDesdeLaVentanaPrincipal() throws Exception {
		abrir("Parcial uno");
		escribir("texPreguntas", "20");
		escribir("texRespuestas", "4");
		escribir("texModelos", "2");
		// 13 preguntas válidas (una tiene dos respuestas correctas): se piden 20
		pulsar(componente("btnGenerar"));
		// The bank has 5 + 5 + 4 = 14 test questions. The one with two correct answers is not
		// counted, leaving 13, and the two development questions are not counted either.
		responder("No hay preguntas suficientes: se piden 20 y hay 13", 0);

		escribir("texPreguntas", "9");
		generar();

		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE descripcion = 'Parcial uno' AND estado = 'N' AND curso_id = 100"));
		assertEquals(9, contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_en_examen"));
		// 9 questions with 4 answers each give 36 answer rows, so the two models do not add rows
		// of their own.
		assertEquals(36, contar(ESQUEMA, "SELECT COUNT(*) FROM respuesta_en_examen"));
		assertEquals(2, contar(ESQUEMA, "SELECT COUNT(*) FROM modelo_de_examen"));
		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM formula"));
		// Reparto por temas: 3 de cada uno
		assertEquals(3, contar(ESQUEMA, "SELECT MAX(n) FROM (SELECT COUNT(*) n FROM pregunta_en_examen pe JOIN pregunta_tema pt"
				+ " ON pt.pregunta_id = pe.pregunta_id GROUP BY pt.tema_id) x"));
	}

	@Test
	@Order(2)
	void laConsultaGuardaCadaModeloEnPdfYEnTexto() throws Exception {
		final File carpeta= Files.createTempDirectory("h18_prueba").toFile();
		// Relies on test 1 leaving the consultation of Parcial uno open, since generar ends there.
		final JList<?> modelos= componente(ExamConsultForm.class, "lisModelos");
		Ui.enEdt(() -> {
			// Both models are selected, so one file per model is written, and the model number is
			// appended to the given name, as parcial-2.pdf shows.
			modelos.setSelectionInterval(0, 1);
			return null;
		});
		escribir("texFichero", new File(carpeta, "parcial.pdf").getPath());
		pulsar(componente(ExamConsultForm.class, "btnGuardar"));
		responder("", 0);
		try (PDDocument pdf= Loader.loadPDF(new File(carpeta, "parcial-2.pdf"))) {
			final String texto= new PDFTextStripper().getText(pdf);
			assertTrue(texto.contains("Parcial uno - Modelo 2") && texto.contains("Instituto Uno (IES1)"), texto);
		}
		final JComboBox<?> formato= componente(ExamConsultForm.class, "cmbFormato");
		Ui.enEdt(() -> {
			// Formats are picked by position from the end of the list: third from last gives the
			// text files read below and the last gives GIFT, so reordering the list changes what
			// these lines select.
			formato.setSelectedIndex(formato.getItemCount() - 3);
			return null;
		});
		escribir("texFichero", new File(carpeta, "parcial.txt").getPath());
		pulsar(componente(ExamConsultForm.class, "btnGuardar"));
		responder("", 0);
		// The text file is named after the exam description plus the model number, not after
		// parcial.txt.
		final String texto= Files.readString(new File(carpeta, "Parcial uno-1.txt").toPath());
		assertTrue(texto.contains("1. Pregunta 1.") && texto.contains("\ta) "), texto);
		// GIFT: cada modelo se vuelve a importar con sus 9 preguntas de 4 respuestas y una correcta al menos
		Ui.enEdt(() -> {
			formato.setSelectedIndex(formato.getItemCount() - 1);
			return null;
		});
		escribir("texFichero", new File(carpeta, "parcial.gift").getPath());
		pulsar(componente(ExamConsultForm.class, "btnGuardar"));
		responder("", 0);
		final app.alumnos.importacion.Exportador lector= new app.alumnos.importacion.Exportador();
		lector.setFileName(new File(carpeta, "Parcial uno-2.gift").getPath());
		lector.setEncoding("UTF-8");
		final java.util.List<app.alumnos.importacion.ExamQuestion> gift= lector.readGift();
		assertEquals(9, gift.size());
		assertTrue(gift.stream().allMatch(q -> q.getAnswers().size() == 4
				&& q.getAnswers().values().stream().anyMatch(r -> "A+".equals(r[0]))), gift::toString);
		// Sin notas: el mensaje del programa
		pulsar(componente(ExamConsultForm.class, "btnResultados"));
		responder("No hay resultados", 0);
		pulsar(componente(ExamConsultForm.class, "btnSalir"));
	}

	@Test
	@Order(3)
	void generaLaPruebaDesdeUnaMatriz() throws Exception {
		pulsar(componente("btnMatriz"));
		// The course combo is looked up beside texMatriz, and both courses of group 1 must load
		// before the form is used.
		final JComboBox<?> cursos= Ui.junto(componente("texMatriz"), "cmbCurso");
		Ui.esperar(() -> cursos.getItemCount() == 2, "sin cursos");
		escribir("texPrueba", "Matriz");
		escribir("texRespuestas", "4");
		escribir("texMatriz", matriz("Uno;A;D", "Dos;B;F").getPath());
		pulsar(componente("btnGenerar"));
		// Counting the header as row 1, row 3 is Dos;B;F, the only row with a letter past D while
		// 4 answers are asked for.
		responder("La fila 3 de la matriz no es correcta", 0);
		// The last row has an empty statement and is still accepted. With 3 questions and one
		// correct answer each, 3 correct rows are expected.
		escribir("texMatriz", matriz("Uno;A;D", "Dos;B;C", ";C;A").getPath());
		pulsar(componente("btnGenerar"));
		responder("La prueba se ha generado", 0);
		componente(ExamConsultForm.class, "lisModelos");
		pulsar(componente(ExamConsultForm.class, "btnSalir"));
		assertEquals(2, contar(ESQUEMA, "SELECT COUNT(*) FROM modelo_de_examen m JOIN examen e ON e.id = m.examen_id WHERE e.descripcion = 'Matriz'"));
		assertEquals(3, contar(ESQUEMA, "SELECT COUNT(*) FROM respuesta_en_examen r JOIN pregunta_en_examen p ON p.id = r.pregunta_en_examen_id"
				+ " JOIN examen e ON e.id = p.examen_id WHERE e.descripcion = 'Matriz' AND r.es_correcta = 'T'"));
	}

	@Test
	@Order(4)
	void generaLaPruebaConPreguntasPorTemas() throws Exception {
		abrir("Por temas");
		escribir("texModelos", "3");
		// 3 preguntas del tema 1, 4 de los temas 2 y 3 y 5 del tema 3, que solo tiene 3 válidas (se rechaza)
		final AplTable temas= componente("tblTemas");
		filaDeTemas(temas, "1", "1", "3");
		filaDeTemas(temas, "2", "3", "4");
		filaDeTemas(temas, "3", "3", "5");
		pulsar(componente("btnGenerar"));
		responder("Se piden 5 preguntas de los temas 3 a 3", 0);
		Ui.enEdt(() -> {
			// Row index 2 is the third row, the theme 3 request that was rejected. Deleting it
			// leaves 3 + 4 = 7 questions.
			temas.setSelectedRow(2);
			return null;
		});
		pulsar(componente("btnBorrarTema"));
		generar();
		pulsar(componente(ExamConsultForm.class, "btnSalir"));
		final String porTemas= "SELECT COUNT(*) FROM pregunta_en_examen pe JOIN examen e ON e.id = pe.examen_id JOIN pregunta_tema pt"
				+ " ON pt.pregunta_id = pe.pregunta_id WHERE e.descripcion = 'Por temas' AND pt.tema_id ";
		// Theme ids are 100 plus the chapter index, so 100 is theme 1, and 101 and 102 are themes
		// 2 and 3.
		assertEquals(3, contar(ESQUEMA, porTemas + "= 100"));
		assertEquals(4, contar(ESQUEMA, porTemas + "IN (101, 102)"));
		assertEquals(3, contar(ESQUEMA, "SELECT COUNT(*) FROM modelo_de_examen m JOIN examen e ON e.id = m.examen_id WHERE e.descripcion = 'Por temas'"));
	}

	/** Prueba → Generar: espera los cursos y escribe el nombre de la prueba */
	private static void abrir(final String prueba) throws Exception {
		pulsar(LoggedInMainWindow.buscar(tcap, "btnPrueba"));
		final JComboBox<?> cursos= componente("cmbCurso");
		// Waits until both courses of the subject are listed, so the form's data has loaded before
		// typing.
		Ui.esperar(() -> cursos.getItemCount() == 2, "sin cursos");
		escribir("texPrueba", prueba);
	}

	/** Genera con las preguntas elegidas, sin cambiar su orden, y espera la consulta de la prueba */
	private static void generar() throws Exception {
		// The sequence is Generar, then Aceptar in TestGenerationDialog, a confirmation, Salir and
		// the same message again. It ends once the consultation form's model list exists, which
		// later steps use.
		pulsar(componente("btnGenerar"));
		pulsar(componente(TestGenerationDialog.class, "btnAceptar"));
		responder("La prueba se ha generado", 0);
		pulsar(componente(TestGenerationDialog.class, "btnSalir"));
		responder("La prueba se ha generado", 0);
		componente(ExamConsultForm.class, "lisModelos");
	}

	/** Añade una fila de temas y escribe sus celdas (desde, hasta, preguntas) en el editor de la tabla */
	private static void filaDeTemas(final AplTable tabla, final String... celdas) throws Exception {
		pulsar(componente("btnInsertarTema"));
		Ui.enEdt(() -> {
			for (int c= 0; c < celdas.length; c++) {
				// Edits the last row, the one just inserted, cell by cell. stopCellEditing commits
				// each value before the next cell opens its editor.
				tabla.editCellAt(tabla.getRowCount() - 1, c);
				((JTextField) tabla.getEditorComponent()).setText(celdas[c]);
				tabla.getCellEditor().stopCellEditing();
			}
			return null;
		});
	}

	/** Matriz de dos modelos: una fila por pregunta "enunciado;letra modelo 1;letra modelo 2" */
	private static File matriz(final String... filas) throws Exception {
		final File f= File.createTempFile("matriz", ".xlsx");
		try (org.apache.poi.xssf.usermodel.XSSFWorkbook libro= new org.apache.poi.xssf.usermodel.XSSFWorkbook();
				java.io.FileOutputStream out= new java.io.FileOutputStream(f)) {
			final org.apache.poi.ss.usermodel.Sheet hoja= libro.createSheet();
			for (int r= 0; r <= filas.length; r++) {
				// Row 0 is the header and row r holds filas[r - 1], hence the loop runs to
				// filas.length inclusive. The limit -1 keeps trailing empty fields, so every cell,
				// blank or not, is written.
				final String[] celdas= (r == 0 ? "Pregunta;Modelo 1;Modelo 2" : filas[r - 1]).split(";", -1);
				final org.apache.poi.ss.usermodel.Row fila= hoja.createRow(r);
				for (int c= 0; c < celdas.length; c++) {
					fila.createCell(c).setCellValue(celdas[c]);
				}
			}
			libro.write(out);
		}
		return f;
	}
}
