// Banco de preguntas desde la ficha de preguntas (btnPreguntas) tras la licencia: exportar e importar de
// nuevo el fichero, borrar las traducciones de un idioma y el informe de preguntas usadas en pruebas.
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.PantallaPrueba.contestar;
import static com.midanix.tcap.gui.main.PantallaPrueba.enEdt;
import static com.midanix.tcap.gui.main.PantallaPrueba.esperar;
import static com.midanix.tcap.gui.main.PantallaPrueba.mensaje;
import static com.midanix.tcap.gui.main.PantallaPrueba.pulsar;
import static com.midanix.tcap.gui.main.PantallaPrueba.ventana;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.alumnos.DeleteQuestionsDialog;
import app.alumnos.HistorialPreguntasReport;
import app.alumnos.ImportExportQuestionsDialog;
import app.alumnos.PreguntasPruebasReport;
import app.alumnos.importacion.ExportarPreguntasDialog;
import app.alumnos.importacion.ImportarPreguntasDialog;
import app.alumnos.importacion.LanguageDialog;
import app.alumnos.importacion.QuestionEditDialog;
import app.alumnos.importacion.QuestionHistoryDialog;
import app.alumnos.importacion.TestGenerationDialog;
import app.alumnos.importacion.TranslateQuestionsDialog;
import app.alumnos.importacion.TranslateQuestionsDialog2;
import app.answersheet.BancoPruebas;
import app.enums.ChangeType;
import app.enums.SheetLanguage;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils.ExportFormat;

import com.midanix.components.AplDateField;
import com.inet.jortho.SpellChecker;

/**
 * Tests run in Order sequence and share one window, one database schema and the current form, so
 * each test depends on state left by the earlier ones. Test 2 relies on the form still showing a
 * question imported in test 1, and test 6 translates the theme-1 question saved in test 5. Running
 * one test alone, or in a different order, changes what it finds.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BancoPreguntasTest {

	/**
	 * The schema name is passed to LoggedInMainWindow and BancoPruebas, and is also used in every
	 * direct JDBC URL to the local MariaDB, opened as root with an empty password.
	 */
	static final String ESQUEMA= "tcap_test_h17c_banco";
	/**
	 * The main window is opened once in abrir and reused by every test.
	 */
	private static TCap tcap;
	/**
	 * This always points to the latest questions form; abrirFicha replaces it each time a new form
	 * opens.
	 */
	private static QuestionEditorForm ficha;

	/**
	 * Setup opens the logged-in window, seeds the schema, adds rows the tests rely on, and then
	 * opens the questions form through the language dialog.
	 */
	@BeforeAll
	static void abrir() throws Exception {
		tcap= LoggedInMainWindow.open(ESQUEMA);
		// The seed runs before the inserts below because they refer to question 100 and course
		// 100.
		BancoPruebas.sembrar(ESQUEMA);
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			// Tag 'geo' is linked to question 100 so that firmas also compares tag lists after an
			// export and import.
			st.execute("INSERT INTO etiqueta (nombre) VALUES ('geo')");
			st.execute("INSERT INTO pregunta_etiqueta (pregunta_id, etiqueta_nombre) VALUES (100, 'geo')");
			// Theme 110 is created empty in course 100; imports go into it, and firmas("110")
			// reads it back.
			st.execute("INSERT INTO tema (id, capitulo, titulo, curso_id) VALUES (110, 9, 'Importadas', 100)");
			// Imagen de la primera pregunta (la exportación TXT la deja en la carpeta de imágenes)
			final java.io.ByteArrayOutputStream png= new java.io.ByteArrayOutputStream();
			// A blank 20x10 RGB image is encoded as PNG, and the same bytes are stored as both
			// imagen and original for question 100.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
			try (java.sql.PreparedStatement ps= con.prepareStatement("INSERT INTO pre_imagen (id, imagen, original) VALUES (100, ?, ?)")) {
				ps.setBytes(1, png.toByteArray());
				ps.setBytes(2, png.toByteArray());
				ps.execute();
			}
		}
		// The language dialog opens first; Spanish is chosen before the form appears.
		pulsar(tcap, "btnPreguntas");
		LanguageDialog idioma= ventana(LanguageDialog.class);
		enEdt(() -> {
			PantallaPrueba.buscarClase(idioma.getContentPane(), JComboBox.class).setSelectedItem(SheetLanguage.ESPANOL);
			return null;
		});
		// The click runs in a later EDT task than the combo selection, so the selection is already
		// set when Aceptar handles it.
		enEdt(() -> {
			PreguntasTest.boton(idioma.getContentPane(), "Aceptar").doClick();
			return null;
		});
		// A message mentioning the language is dismissed with its first option.
		contestar(mensaje(t -> t.contains("idioma")), 0);
		// The wait ends only when the form exists and its content pane is actually showing on
		// screen.
		esperar(() -> tcap.getQuestionsForm() != null && tcap.getQuestionsForm().getContentPane().isShowing(), "no se abre la ficha de preguntas");
		ficha= tcap.getQuestionsForm();
	}

	@Test
	@Order(1)
	void loExportadoSeImportaIgual() throws Exception {
		// Each format writes banco.<extension> into this one temporary folder, which also becomes
		// the TXT image folder.
		final File carpeta= Files.createTempDirectory("h17c_exportar").toFile();
		// Each pass ends by unlinking the imported questions from theme 110, so the next format
		// starts from an empty theme.
		for (ExportFormat formato : new ExportFormat[] { ExportFormat.CSV, ExportFormat.TXT, ExportFormat.GIFT }) {
			final File fichero= new File(carpeta, "banco." + formato.getExtension());
			// Exportar los temas del curso
			pulsar(ficha.getContentPane(), "btnExportar");
			ImportExportQuestionsDialog exportar= ventana(ImportExportQuestionsDialog.class);
			rellenar(exportar, formato, fichero);
			pulsar(exportar, "btnExportar");
			ExportarPreguntasDialog datos= ventana(ExportarPreguntasDialog.class);
			pulsar(datos, "btnVerPreguntas");
			// The seeded themes hold 14 questions to export.
			esperar(() -> ((JTable) LoggedInMainWindow.buscar(datos, "tblPreguntas")).getRowCount() == 14, "preguntas a exportar");
			pulsar(datos, "btnAceptar");
			// The export result message is dismissed whatever its text.
			contestar(mensaje(t -> true), 0);
			enEdt(() -> {
				// Closing the export dialog keeps the later lookup of ImportExportQuestionsDialog
				// from finding this one instead of the import dialog.
				exportar.salir();
				return null;
			});
			// Importarlo en el tema vacío
			pulsar(ficha.getContentPane(), "btnImportar");
			ImportExportQuestionsDialog importar= ventana(ImportExportQuestionsDialog.class);
			rellenar(importar, formato, fichero);
			pulsar(importar, "btnImportar");
			ImportarPreguntasDialog revision= ventana(ImportarPreguntasDialog.class);
			JComboBox<?> temas= LoggedInMainWindow.buscar(revision, "cmbTema");
			// The import review lists 4 themes; index 3 is taken as the empty target, which the
			// later read of theme 110 checks.
			esperar(() -> temas.getItemCount() == 4, "temas");
			enEdt(() -> {
				temas.setSelectedIndex(3);
				return null;
			});
			pulsar(revision, "btnAceptar");
			// The import answers two messages in a row.
			contestar(mensaje(t -> true), 0);
			contestar(mensaje(t -> true), 0);
			// GIFT no guarda la dificultad; TXT guarda además la imagen de la pregunta
			assertEquals(firmas("100, 101, 102", formato != ExportFormat.GIFT), firmas("110", formato != ExportFormat.GIFT), formato.toString());
			// Only TXT carries question 100's image, so exactly 1 image row for theme 110 is
			// expected for TXT and 0 for CSV and GIFT.
			assertEquals(formato == ExportFormat.TXT ? 1 : 0, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pre_imagen i JOIN pregunta_tema t ON t.pregunta_id = i.id WHERE t.tema_id = 110"));
			try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
					Statement st= con.createStatement()) {
				// Only the theme links are deleted; the imported pregunta rows stay in place but
				// no longer belong to theme 110.
				st.execute("DELETE FROM pregunta_tema WHERE tema_id = 110");
			}
		}
	}

	@Test
	@Order(2)
	void borraLasTraduccionesDeUnIdioma() throws Exception {
		// Traducciones al inglés y al francés de dos preguntas, con sus respuestas
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			// Two languages times questions 100 and 101 give four translations. Each copies the
			// original answers with text "Answer <orden>", so each language gets 2 x 4 = 8
			// answers.
			for (String idioma : new String[] { "en", "fr" }) {
				for (int p= 100; p <= 101; p++) {
					st.execute("INSERT INTO pregunta_idioma (cuestion, idioma, pregunta_id) VALUES ('Question " + p + "', '" + idioma + "', " + p + ")");
					st.execute("INSERT INTO respuesta_idioma (texto, es_correcta, orden, pregunta_idioma_id) SELECT CONCAT('Answer ', r.orden), r.es_correcta,"
							+ " r.orden, i.id FROM respuesta r JOIN pregunta_idioma i ON i.pregunta_id = r.pregunta_id AND i.idioma = '" + idioma + "' WHERE r.pregunta_id = " + p);
				}
			}
		}
		// After test 1's import the form is still showing a question, so it has to go back to
		// theme selection before btnBorrarPreguntas can be used.
		salirAClave();
		pulsar(ficha.getContentPane(), "btnBorrarPreguntas");
		DeleteQuestionsDialog borrar= ventana(DeleteQuestionsDialog.class);
		JComboBox<?> temas= LoggedInMainWindow.buscar(borrar, "cmbTema");
		// The delete dialog now lists 5 themes.
		esperar(() -> temas.getItemCount() == 5, "temas");
		enEdt(() -> {
			((JComboBox<?>) LoggedInMainWindow.buscar(borrar, "cmbIdioma")).setSelectedItem(SheetLanguage.INGLES);
			return null;
		});
		pulsar(borrar, "btnVerPreguntas");
		// Two rows are expected, one English translation each for questions 100 and 101.
		esperar(() -> ((JTable) LoggedInMainWindow.buscar(borrar, "tblPreguntas")).getRowCount() == 2, "traducciones al inglés");
		pulsar(borrar, "btnBorrarPreguntas");
		// Both confirmations, the question and the result, mention the count 2.
		contestar(mensaje(t -> t.contains("2")), 0);
		contestar(mensaje(t -> t.contains("2")), 0);
		assertEquals(0, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_idioma WHERE idioma = 'en'"));
		// The LEFT JOIN also counts answers whose translation row is gone, so orphaned English
		// answers would make this count non-zero.
		assertEquals(0, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM respuesta_idioma r LEFT JOIN pregunta_idioma i ON i.id = r.pregunta_idioma_id WHERE i.idioma IS NULL OR i.idioma = 'en'"));
		// French answers and the original answers must stay at 8 each; only English is removed.
		assertEquals(8, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM respuesta_idioma r JOIN pregunta_idioma i ON i.id = r.pregunta_idioma_id WHERE i.idioma = 'fr'"));
		assertEquals(8, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM respuesta WHERE pregunta_id IN (100, 101)"));
		enEdt(() -> {
			borrar.dispose();
			return null;
		});
	}

	@Test
	@Order(3)
	void preguntasUsadasEnUnaPruebaGenerada() throws Exception {
		// Una prueba de 6 preguntas generada desde la ventana principal (Prueba → Generar)
		// (botón de un submenú de la barra: se pulsa aunque el submenú esté plegado)
		javax.swing.SwingUtilities.invokeLater(LoggedInMainWindow.<javax.swing.AbstractButton>buscar(tcap, "btnPrueba")::doClick);
		// The course combo must exist and hold 2 entries before the fields are filled.
		esperar(() -> LoggedInMainWindow.<JComboBox<?>>buscar(tcap, "cmbCurso") != null
				&& LoggedInMainWindow.<JComboBox<?>>buscar(tcap, "cmbCurso").getItemCount() == 2, "cursos");
		enEdt(() -> {
			// The test is named "Parcial banco" and has 6 questions, 4 answers each and 1 model.
			for (String[] campo : new String[][] { { "texPrueba", "Parcial banco" }, { "texPreguntas", "6" }, { "texRespuestas", "4" }, { "texModelos", "1" } }) {
				((JTextComponent) LoggedInMainWindow.buscar(tcap, campo[0])).setText(campo[1]);
			}
			return null;
		});
		pulsar(tcap, "btnGenerar");
		// Aceptar generates the test and Salir closes the dialog; each step shows a message
		// containing "generado".
		pulsar(ventana(TestGenerationDialog.class), "btnAceptar");
		contestar(mensaje(t -> t.contains("generado")), 0);
		pulsar(ventana(TestGenerationDialog.class), "btnSalir");
		contestar(mensaje(t -> t.contains("generado")), 0);
		// With one model, the 6 generated questions give 6 rows in pregunta_en_examen.
		assertEquals(6, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_en_examen"));

		// Preguntas → preguntas usadas en pruebas entre ayer y mañana
		abrirFicha();
		pulsar(ficha.getContentPane(), "btnPreguntasPruebas");
		PreguntasPruebasReport informe= ventana(PreguntasPruebasReport.class);
		// One day in milliseconds is 24 x 3600 x 1000 = 86,400,000.
		final long dia= 24L * 3600 * 1000;
		// The range runs from yesterday to tomorrow, so it includes the test generated a moment
		// ago.
		fechas(informe, new Date(System.currentTimeMillis() - dia), new Date(System.currentTimeMillis() + dia));
		pulsar(informe, "btnVerPreguntas");
		final JTable tabla= LoggedInMainWindow.buscar(informe, "tblPreguntas");
		esperar(() -> tabla.getRowCount() == 6, "las 6 preguntas de la prueba");
		// Column 5 of the report holds the test name.
		assertEquals("Parcial banco", enEdt(() -> tabla.getModel().getValueAt(0, 5)));
		final String texto= textoDelPdf(informe);
		assertTrue(texto.contains("Parcial banco") && texto.contains("Pregunta "), texto);
		// Ventana de edición de la pregunta de la fila elegida
		pulsar(informe, "btnPregunta");
		QuestionEditDialog edicion= ventana(QuestionEditDialog.class);
		// Column 6 of the selected row holds the question statement, and the edit dialog must show
		// that same text.
		final String enunciado= String.valueOf(enEdt(() -> tabla.getModel().getValueAt(tabla.getSelectedRow(), 6)));
		esperar(() -> ((HTMLEditorPane) LoggedInMainWindow.buscar(edicion.getContentPane(), "htmlPreguntaTest")).getText().contains(enunciado), "la pregunta de la fila");
		enEdt(() -> {
			edicion.salir();
			return null;
		});
		// Un rango sin pruebas: el mensaje del programa
		fechas(informe, new Date(0), new Date(dia));
		pulsar(informe, "btnVerPreguntas");
		contestar(mensaje(t -> t.contains("preguntas")), 0);
		assertEquals(0, (int) enEdt(tabla::getRowCount));
	}

	@Test
	@Order(4)
	void elCorrectorMarcaLaPalabraMalEscritaDelEnunciado() throws Exception {
		// Corrector activo con el diccionario español, como lo deja TCap al arrancar con la opción marcada
		ExamConfig.getInstance().setCorrectorOrtografico(true);
		SpellChecker.registerDictionaries(TCap.class.getResource(TCap.DICTIONARY_CONFIG_PATH), "es");
		abrirFicha();
		PreguntasTest.nuevaEnElPrimerTema(ficha);
		final HTMLEditorPane enunciado= LoggedInMainWindow.buscar(ficha.getContentPane(), "htmlPreguntaTest");
		final JTextComponent respuesta= LoggedInMainWindow.buscar(ficha.getContentPane(), "texRespuesta1");
		enEdt(() -> {
			// Each field holds exactly one misspelled word: "siudad" in the statement and
			// "rezultado" in the answer.
			enunciado.setText("<p>¿Qué país tiene más agua, el de la siudad?</p>");
			respuesta.setText("Cuatro rezultado");
			return null;
		});
		// Exactly one highlight per field means only the misspelled word is marked.
		esperar(() -> enunciado.getEditorPane().getHighlighter().getHighlights().length == 1
				&& respuesta.getHighlighter().getHighlights().length == 1, "palabras marcadas");
		final javax.swing.text.Highlighter.Highlight marca= enEdt(() -> enunciado.getEditorPane().getHighlighter().getHighlights()[0]);
		// The highlight offsets are read back from the editor document and must cover exactly
		// "siudad".
		assertEquals("siudad", enunciado.getEditorPane().getText(marca.getStartOffset(), marca.getEndOffset() - marca.getStartOffset()));
		// The checker is switched off again so the following tests type text without it.
		ExamConfig.getInstance().setCorrectorOrtografico(false);
	}

	@Test
	@Order(5)
	void historialDeUnaPreguntaDadaDeAltaYModificada() throws Exception {
		abrirFicha();
		PreguntasTest.nuevaEnElPrimerTema(ficha);
		PreguntasTest.rellenarYGuardar(ficha, "<p>Primera versión</p>");
		// btnEditar becomes enabled once the saved question is shown read-only.
		esperar(() -> LoggedInMainWindow.buscar(ficha.getContentPane(), "btnEditar").isEnabled(), "la pregunta guardada en consulta");
		pulsar(ficha.getContentPane(), "btnEditar");
		// An enabled answer field shows the form is in edit mode before the second text is saved.
		esperar(() -> LoggedInMainWindow.buscar(ficha.getContentPane(), "texRespuesta1").isEnabled(), "edición");
		PreguntasTest.rellenarYGuardar(ficha, "<p>Segunda versión</p>");
		esperar(() -> BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta WHERE cuestion LIKE '%Segunda versi%'") == 1, "la modificación se guarda");
		// Historial: el alta y la modificación de la pregunta, con sus textos
		pulsar(ficha.getContentPane(), "btnHistorial");
		QuestionHistoryDialog historial= ventana(QuestionHistoryDialog.class);
		final JTable revisiones= LoggedInMainWindow.buscar(historial, "tblPregunta");
		// Two revisions are expected: the creation and the change. Column 5 holds the statement
		// text, in order.
		esperar(() -> revisiones.getRowCount() == 2, "dos revisiones");
		assertTrue(String.valueOf(enEdt(() -> revisiones.getModel().getValueAt(0, 5))).contains("Primera versión"));
		assertTrue(String.valueOf(enEdt(() -> revisiones.getModel().getValueAt(1, 5))).contains("Segunda versión"));
		// The history also lists the 4 answers of the question.
		assertEquals(4, (int) enEdt(((JTable) LoggedInMainWindow.buscar(historial, "tblRespuestas"))::getRowCount));
		enEdt(() -> {
			historial.dispose();
			return null;
		});
	}

	@Test
	@Order(6)
	void traduceLasPreguntasDelTema() throws Exception {
		// La ficha consulta la pregunta guardada en el tema 1 (prueba anterior): Traducir al inglés
		pulsar(ficha.getContentPane(), "btnTraducir");
		TranslateQuestionsDialog idioma= ventana(TranslateQuestionsDialog.class);
		enEdt(() -> {
			PantallaPrueba.buscarClase(idioma.getContentPane(), JComboBox.class).setSelectedItem(SheetLanguage.INGLES);
			return null;
		});
		pulsar(idioma, "btnAceptar");
		TranslateQuestionsDialog2 traducciones= ventana(TranslateQuestionsDialog2.class);
		// The translation dialog has to fill its table before Aceptar is pressed.
		esperar(() -> ((JTable) LoggedInMainWindow.buscar(traducciones, "tblPreguntasTraducir")).getRowCount() > 0, "traducciones");
		pulsar(traducciones, "btnAceptar");
		contestar(mensaje(t -> true), 0);
		// Cada pregunta del tema 1 tiene su traducción, con sus respuestas, en pregunta_idioma/respuesta_idioma
		assertEquals(0, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_tema t WHERE t.tema_id = 100"
				+ " AND NOT EXISTS (SELECT 1 FROM pregunta_idioma i WHERE i.pregunta_id = t.pregunta_id AND i.idioma = 'en')"));
		// Seeded question "Pregunta 1.2" with correct answer "Bien 1.2.1" must come back with the
		// translated text prefixed by "[en] ".
		assertEquals(1, BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_idioma i JOIN respuesta_idioma r ON r.pregunta_idioma_id = i.id"
				+ " WHERE i.idioma = 'en' AND i.cuestion = '[en] Pregunta 1.2' AND r.texto = '[en] Bien 1.2.1' AND r.es_correcta = 'T'"));
	}

	@Test
	@Order(7)
	void preguntaConFormulaLatexYSuVistaPrevia() throws Exception {
		abrirFicha();
		PreguntasTest.nuevaEnElPrimerTema(ficha);
		// The statement is switched to LaTeX mode before its source is typed into texPreguntaTest.
		pulsar(ficha.getContentPane(), "btnLatexPreguntaTest");
		enEdt(() -> {
			((JTextComponent) LoggedInMainWindow.buscar(ficha.getContentPane(), "texPreguntaTest")).setText("x^2+\\frac{1}{2}");
			return null;
		});
		// Vista previa de la fórmula (jlatexmath): su título es el del campo, sin marcas {0}
		pulsar(ficha.getContentPane(), "btnVerPreguntaTest");
		// The preview dialog is found by the predicate text "JLabel"; its title must be the plain
		// field name.
		JDialog vista= mensaje(t -> t.contains("JLabel"));
		assertEquals("Texto de la pregunta", vista.getTitle());
		// An icon wider than 20 px shows that a formula image was drawn.
		assertTrue(enEdt(() -> PantallaPrueba.buscarClase(vista, javax.swing.JLabel.class).getIcon().getIconWidth()) > 20);
		contestar(vista, 0);
		PreguntasTest.rellenarYGuardar(ficha, null);
		// The Java literal gives SQL 'x^2+\\frac{1}{2}', which MariaDB reads with one backslash,
		// matching the stored source x^2+\frac{1}{2}.
		esperar(() -> BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta WHERE es_latex = 'T' AND cuestion = 'x^2+\\\\frac{1}{2}'") == 1, "la pregunta con fórmula se guarda");
	}

	@Test
	@Order(8)
	void informeDePreguntasModificadasYBorradas() throws Exception {
		// Sin preguntas borradas: el mensaje del programa
		abrirFicha();
		// No question has been deleted yet in this run, so the BORRADO report shows a message
		// instead of rows.
		pulsar(ficha.getContentPane(), "btnHistorialPreguntas");
		HistorialPreguntasReport vacio= ventana(HistorialPreguntasReport.class);
		enEdt(() -> {
			((JComboBox<?>) LoggedInMainWindow.buscar(vacio, "cmbOperacion")).setSelectedItem(ChangeType.BORRADO);
			return null;
		});
		pulsar(vacio, "btnVerPreguntas");
		contestar(mensaje(t -> t.contains("preguntas")), 0);
		enEdt(() -> {
			vacio.salir();
			return null;
		});
		// A: alta y modificación; B: alta, modificación y borrado
		for (String pregunta : new String[] { "A", "B" }) {
			abrirFicha();
			PreguntasTest.nuevaEnElPrimerTema(ficha);
			PreguntasTest.rellenarYGuardar(ficha, "<p>Pregunta " + pregunta + " v1</p>");
			pulsar(ficha.getContentPane(), "btnEditar");
			esperar(() -> LoggedInMainWindow.buscar(ficha.getContentPane(), "texRespuesta1").isEnabled(), "edición");
			PreguntasTest.rellenarYGuardar(ficha, "<p>Pregunta " + pregunta + " v2</p>");
			esperar(() -> BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta WHERE cuestion LIKE '%Pregunta " + pregunta + " v2%'") == 1, "la modificación se guarda");
		}
		pulsar(ficha.getContentPane(), "btnBorrar");
		contestar(mensaje(t -> true), 0);
		// The wait ends when no pregunta row for B is left.
		esperar(() -> BancoPruebas.contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta WHERE cuestion LIKE '%Pregunta B%'") == 0, "B se borra");
		// Informe de preguntas modificadas (la última revisión es una modificación) y de borradas
		salirAClave();
		pulsar(ficha.getContentPane(), "btnHistorialPreguntas");
		HistorialPreguntasReport informe= ventana(HistorialPreguntasReport.class);
		final JTable tabla= LoggedInMainWindow.buscar(informe, "tblPreguntas");
		final List<String> listados= new ArrayList<>();
		// Each listing joins column 8 of every row with ";", for example "Pregunta B v2;" for the
		// single deleted question.
		for (ChangeType operacion : new ChangeType[] { ChangeType.MODIFICACION, ChangeType.BORRADO }) {
			enEdt(() -> {
				((JComboBox<?>) LoggedInMainWindow.buscar(informe, "cmbOperacion")).setSelectedItem(operacion);
				return null;
			});
			pulsar(informe, "btnVerPreguntas");
			esperar(() -> tabla.getRowCount() > 0, "el listado");
			listados.add(enEdt(() -> {
				String textos= "";
				for (int f= 0; f < tabla.getRowCount(); f++) {
					textos+= tabla.getModel().getValueAt(f, 8) + ";";
				}
				return textos;
			}));
		}
		// B's last revision is a deletion, so it must not appear among the modified questions
		// while A v2 does.
		assertTrue(listados.get(0).contains("Pregunta A v2") && !listados.get(0).contains("Pregunta B"), listados.get(0));
		assertEquals("Pregunta B v2;", listados.get(1));
		final String texto= textoDelPdf(informe);
		// The saved PDF must carry the report title and the deleted question.
		assertTrue(texto.contains("preguntas borradas") && texto.contains("Pregunta B v2"), texto);
		// Historial de la pregunta borrada: alta, modificación y borrado
		pulsar(informe, "btnHistorial");
		final JTable revisiones= LoggedInMainWindow.buscar(ventana(QuestionHistoryDialog.class), "tblPregunta");
		// B's history has three revisions, and the third one, at index 2, must show BORRADO's
		// display name.
		esperar(() -> revisiones.getRowCount() == 3, "tres revisiones");
		assertEquals(ChangeType.BORRADO.getDisplayName(), enEdt(() -> revisiones.getModel().getValueAt(2, 0)));
	}

	/** Preguntas en la ventana principal: una ficha nueva */
	private static void abrirFicha() throws Exception {
		pulsar(tcap, "btnPreguntas");
		esperar(() -> tcap.getQuestionsForm() != null && tcap.getQuestionsForm() != ficha && tcap.getQuestionsForm().getContentPane().isShowing(), "ficha de preguntas");
		ficha= tcap.getQuestionsForm();
	}

	/** Guardar del informe en un PDF nuevo: su texto */
	private static String textoDelPdf(final java.awt.Container informe) throws Exception {
		final File pdf= new File(Files.createTempDirectory("banco_informe").toFile(), "informe.pdf");
		enEdt(() -> {
			((JTextComponent) LoggedInMainWindow.buscar(informe, "texFichero")).setText(pdf.getPath());
			return null;
		});
		pulsar(informe, "btnGuardar");
		contestar(mensaje(t -> true), 0);
		try (PDDocument documento= Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(documento);
		}
	}

	/**
	 * Both date fields are set in a single EDT task before btnVerPreguntas is pressed.
	 */
	private static void fechas(final PreguntasPruebasReport informe, final Date desde, final Date hasta) throws Exception {
		enEdt(() -> {
			((AplDateField) LoggedInMainWindow.buscar(informe, "texFechaDesde")).setValue(desde);
			((AplDateField) LoggedInMainWindow.buscar(informe, "texFechaHasta")).setValue(hasta);
			return null;
		});
	}

	/** Tras una importación la ficha consulta la pregunta importada: se sale a la selección de tema */
	private static void salirAClave() throws Exception {
		if (!enEdt(() -> LoggedInMainWindow.buscar(ficha.getContentPane(), "btnBorrarPreguntas").isEnabled())) {
			pulsar(ficha.getContentPane(), "btnSalir");
		}
	}

	/**
	 * CSV uses ";" as separator, and TXT also exports question images into the file's own folder.
	 * The same settings serve the export and the import dialogs.
	 */
	private static void rellenar(final ImportExportQuestionsDialog d, final ExportFormat formato, final File fichero) throws Exception {
		enEdt(() -> {
			((JComboBox<?>) LoggedInMainWindow.buscar(d, "cmbFormato")).setSelectedItem(formato);
			if (formato == ExportFormat.CSV) {
				((JTextComponent) LoggedInMainWindow.buscar(d, "texSeparador")).setText(";");
			}
			((JTextComponent) LoggedInMainWindow.buscar(d, "texFichero")).setText(fichero.getPath());
			if (formato == ExportFormat.TXT) {
				((javax.swing.AbstractButton) LoggedInMainWindow.buscar(d, "chkPreguntaImagen")).setSelected(true);
				((JTextComponent) LoggedInMainWindow.buscar(d, "texImagenes")).setText(fichero.getParent());
			}
			return null;
		});
	}

	/** Enunciado, dificultad (si se pide), etiquetas y respuestas (correctas con '=') de las preguntas de test de los temas */
	private static List<String> firmas(final String temas, final boolean dificultad) throws Exception {
		final List<String> r= new ArrayList<>();
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement();
				ResultSet rs= st.executeQuery("SELECT CONCAT_WS('|', p.cuestion, IF(" + dificultad + ", p.dificultad, ''),"
						+ " (SELECT GROUP_CONCAT(e.etiqueta_nombre) FROM pregunta_etiqueta e WHERE e.pregunta_id = p.id),"
						+ " (SELECT GROUP_CONCAT(IF(r.es_correcta = 'T', '=', ''), r.texto ORDER BY r.orden) FROM respuesta r WHERE r.pregunta_id = p.id))"
						+ " FROM pregunta p JOIN pregunta_tema t ON t.pregunta_id = p.id WHERE p.tipo = 'T' AND t.tema_id IN (" + temas + ")"
						+ " ORDER BY 1")) {
			while (rs.next()) {
				r.add(rs.getString(1));
			}
		}
		return r;
	}
}
