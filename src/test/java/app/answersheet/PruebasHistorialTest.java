/*
 * Ordered UI tests of the exam list forms (history, close/open, delete) against one schema filled
 * in abrir. The four tests run in @Order sequence and build on each other: test 2 closes and then
 * reopens the corrected exam, and test 4 deletes the new exam and the essay exam, so its row
 * counts assume the earlier tests left every exam in place. Each test opens a form through
 * verPruebas, picks rows with seleccionar, presses buttons and answers dialogs, then checks the
 * table, a saved PDF or counts read through contar.
 */
package app.answersheet;

import static app.answersheet.BancoPruebas.contar;
import static app.answersheet.Ui.componente;
import static app.answersheet.Ui.junto;
import static app.answersheet.Ui.pulsar;
import static app.answersheet.Ui.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import app.alumnos.importacion.ResultsReport;
import app.enums.EstadoExamen;
import app.enums.TipoPregunta;
import app.exam.Exam;
import app.exam.Formula;
import app.exam2.ExamConfig;

import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

/**
 * Historial, cerrar/abrir y borrar pruebas desde la ventana principal. Datos: en el curso 2025 "Parcial A" (nueva) y
 * "Parcial B" (corregida); en el curso 2024 "Final C" (cerrada).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PruebasHistorialTest {

	private static final String ESQUEMA= "tcap_test_h18_historial";
	private static TCap tcap;
	/**
	 * Exam handles kept so later tests can build SQL on their exam ids.
	 */
	private static Exam corregida;
	private static Exam nueva;

	@BeforeAll
	static void abrir() throws Exception {
		// BancoPruebas.sembrar seeds the schema the already opened window works on.
		tcap= LoggedInMainWindow.open(ESQUEMA);
		BancoPruebas.sembrar(ESQUEMA);
		final ExamenRepository examenes= TCap.springContext.getBean(ExamenRepository.class);
		// Topics with questions in course 100, year 2025, collected once and reused for every
		// question search below.
		final HashSet<app.exam.Topic> temas= new HashSet<>(TCap.springContext.getBean(CursoRepository.class)
				.findTemasConPreguntas(100L, "2025").keySet());
		// The 6, 9 and 4 passed to findProcesses and the 2, 3 and 1 passed to createProcess
		// reappear in test 4: after Parcial A is deleted, 9 + 4 = 13 question rows and 3 + 1 = 4
		// model rows remain.
		nueva= examenes.createProcess(100L, "Parcial A", new Formula(), new Date(),
				examenes.findProcesses(100L, TipoPregunta.TEST, temas, null, 6, null, true), null, 2, true);
		corregida= examenes.createProcess(100L, "Parcial B", new Formula(), new Date(),
				examenes.findProcesses(100L, TipoPregunta.TEST, temas, null, 9, null, false), null, 3, false);
		// Marked corrected, the state test 2 needs to enable closing.
		examenes.updateEstado(corregida.getExamId(), EstadoExamen.CORREGIDO);
		// Belongs to course 101 and is closed, so it stays out of the three-row 2025 list.
		final Exam cerrada= examenes.createProcess(101L, "Final C", new Formula(), new Date(),
				examenes.findProcesses(100L, TipoPregunta.TEST, temas, null, 4, null, true), null, 1, true);
		examenes.updateEstado(cerrada.getExamId(), EstadoExamen.CERRADO);
		// Prueba de desarrollo con una nota y nota con su corrección en la prueba nueva
		final Exam ensayo= TCap.springContext.getBean(ExamenDesarrolloRepository.class).crearExamen(100L, "Ensayo D", new Date(),
				examenes.findProcesses(100L, TipoPregunta.DESARROLLO, temas, null, 2, null, true));
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			st.execute("INSERT INTO alumno (id, apellidos, dni, nombre, sexo, identificador) VALUES (501, 'Pérez', '87654321X', 'Luis', 'H', 2)");
			st.execute("INSERT INTO alumno_curso (alumno_id, curso_id) VALUES (501, 100)");
			// Grades 901 and 902 on the new exam share their ids with the corrections inserted
			// next; test 3 reads them paired, e.g. 901 gives model 1, 5 hits, 1 miss, 0 blank and
			// 7.5.
			st.execute("INSERT INTO nota (id, nota, examen_id, alumno_id, curso_id) VALUES (900, 6, " + ensayo.getExamId() + ", 500, 100),"
					+ " (901, 7.5, " + nueva.getExamId() + ", 500, 100), (902, 4.25, " + nueva.getExamId() + ", 501, 100)");
			st.execute("INSERT INTO correccion (id, aciertos, fallos, blancos, modelo, resultados) VALUES (901, 5, 1, 0, 1, x'00'),"
					+ " (902, 2, 3, 1, 2, x'00')");
		}
	}

	/** Abre el formulario del botón de la ventana principal y muestra las pruebas del curso 2025 */
	private static AplTable verPruebas(final String boton, final int filas) throws Exception {
		// The one-second pause lets the form open before its table is looked up.
		pulsar(LoggedInMainWindow.buscar(tcap, boton));
		Thread.sleep(1000);
		final AplTable tabla= componente("tblExamenes");
		final JComboBox<?> cursos= junto(tabla, "cmbCurso");
		// The course combo must offer two courses with 2025 selected before the list is requested.
		Ui.esperar(() -> cursos.getItemCount() == 2 && "2025".equals(String.valueOf(cursos.getSelectedItem())), "sin cursos");
		if ("btnBorrar".equals(boton)) {
			// On the delete form the delete button starts disabled because nothing is listed yet.
			assertFalse(((AbstractButton) junto(tabla, "btnBorrarExamen")).isEnabled(), "sin pruebas en la lista no hay nada que borrar");
		}
		pulsar(junto(tabla, "btnVerExamenes"));
		Ui.esperar(() -> tabla.getRowCount() == filas, "no se ven las pruebas");
		return tabla;
	}

	private static void seleccionar(final AplTable tabla, final int fila) throws Exception {
		// Selection is set on the event thread; the 300 ms pause gives listeners time to update
		// the buttons.
		Ui.enEdt(() -> {
			tabla.setSelectedRow(fila);
			return null;
		});
		Thread.sleep(300);
	}

	@Test
	@Order(1)
	void historialMuestraLasPruebasYAbreLaConsulta() throws Exception {
		// The 2025 rows are Parcial A, Parcial B and Ensayo D; row 1, Parcial B, lists its three
		// models in the consult form.
		final AplTable tabla= verPruebas("btnHistorial", 3);
		assertEquals("Parcial A", tabla.getValueAt(0, 2));
		seleccionar(tabla, 1);
		pulsar(junto(tabla, "btnConsultarExamen"));
		componente(ExamConsultForm.class, "lisModelos");
		assertEquals(3, ((javax.swing.JList<?>) componente(ExamConsultForm.class, "lisModelos")).getModel().getSize());
		pulsar(componente(ExamConsultForm.class, "btnSalir"));
	}

	@Test
	@Order(2)
	void cierraYAbreSoloLasCorregidas() throws Exception {
		final AplTable tabla= verPruebas("btnCerrar", 3);
		final AbstractButton cerrar= junto(tabla, "btnCerrar");
		seleccionar(tabla, 0);
		// Row 0 is the new exam, which cannot be closed.
		assertFalse(cerrar.isEnabled(), "una prueba nueva no se puede cerrar");
		seleccionar(tabla, 1);
		assertTrue(cerrar.isEnabled());
		Ui.enEdt(() -> {
			((JCheckBox) junto(tabla, "chkRecalcular")).setSelected(true);
			return null;
		});
		pulsar(cerrar);
		responder("Las pruebas se han cerrado", 0);
		// The estado must be 'C' after closing and 'O' after reopening.
		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE estado = 'C' AND id = " + corregida.getExamId()));
		seleccionar(tabla, 1);
		pulsar(junto(tabla, "btnAbrir"));
		responder("Las pruebas se han abierto", 0);
		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE estado = 'O' AND id = " + corregida.getExamId()));
	}

	@Test
	@Order(3)
	void resultadosDeLaPruebaConNotasEnTablaYPdf() throws Exception {
		final AplTable tabla= verPruebas("btnHistorial", 3);
		seleccionar(tabla, 0);
		pulsar(junto(tabla, "btnConsultarExamen"));
		pulsar(componente(ExamConsultForm.class, "btnResultados"));
		final AplTable resultados= componente(ResultsReport.class, "tblResultados");
		// Fila 0: cabecera; una fila por alumno en orden de apellidos con su modelo, aciertos, fallos, blancos y nota
		assertEquals(3, resultados.getRowCount());
		assertTrue(String.valueOf(resultados.getValueAt(1, 1)).startsWith("García López"), String.valueOf(resultados.getValueAt(1, 1)));
		assertEquals(Arrays.asList("1", "5", "1", "0", "7.5"), Arrays.asList(resultados.getValueAt(1, 3), resultados.getValueAt(1, 4),
				resultados.getValueAt(1, 5), resultados.getValueAt(1, 6), resultados.getValueAt(1, 7)));
		// Row 2 comes from grade and correction 902: model 2 and grade 4.25.
		assertEquals(Arrays.asList("Pérez, Luis", "2", "4.25"), Arrays.asList(resultados.getValueAt(2, 1), resultados.getValueAt(2, 3),
				resultados.getValueAt(2, 7)));
		final File pdf= Files.createTempDirectory("h18_resultados").resolve("resultados.pdf").toFile();
		final JTextField fichero= componente(ResultsReport.class, "texFichero");
		Ui.enEdt(() -> {
			fichero.setText(pdf.getPath());
			return null;
		});
		pulsar(componente(ResultsReport.class, "btnGuardar"));
		responder("El informe se ha guardado", 0);
		try (PDDocument documento= Loader.loadPDF(pdf)) {
			final String texto= new PDFTextStripper().getText(documento);
			assertTrue(texto.contains("Parcial A") && texto.contains("García López") && texto.contains("7.5")
					&& texto.contains("Pérez") && texto.contains("4.25"), texto);
		}
		pulsar(componente(ResultsReport.class, "btnSalir"));
		pulsar(componente(ExamConsultForm.class, "btnSalir"));
		pulsar(junto(tabla, "btnSalir"));
	}

	@Test
	@Order(4)
	void borraLaPruebaConSusPreguntas() throws Exception {
		// In evaluation mode the delete button shows the evaluation warning instead of the form;
		// the mode is switched off before the real run.
		ExamConfig.getInstance().enableEvaluationMode();
		pulsar(LoggedInMainWindow.buscar(tcap, "btnBorrar"));
		responder("versión de evaluación", 0);
		ExamConfig.getInstance().setModoEvaluacion(false);

		final AplTable tabla= verPruebas("btnBorrar", 3);
		seleccionar(tabla, 0);
		// Vista previa del modelo 1
		pulsar(junto(tabla, "btnMostrarExamen"));
		// Preview windows are found by type, and all of them are disposed on the event thread.
		Ui.esperar(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JasperViewer && w.isShowing()), "sin vista previa");
		Ui.enEdt(() -> {
			Arrays.stream(Window.getWindows()).filter(w -> w instanceof JasperViewer).forEach(Window::dispose);
			return null;
		});
		seleccionar(tabla, 0);
		pulsar(junto(tabla, "btnBorrarExamen"));
		responder("¿Desea borrar la prueba Parcial A?", 0);
		Ui.esperar(() -> tabla.getRowCount() == 2, "la prueba no se quita de la lista");
		// Once Parcial A is gone, Ensayo D moves to index 1.
		seleccionar(tabla, 1);
		pulsar(junto(tabla, "btnBorrarExamen"));
		responder("¿Desea borrar la prueba Ensayo D?", 0);
		Ui.esperar(() -> tabla.getRowCount() == 1, "la prueba de desarrollo no se quita de la lista");
		assertEquals(0, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE descripcion IN ('Parcial A', 'Ensayo D')"));
		// Both sums are zero: grade 900 belonged to Ensayo D, and grades and corrections 901–902
		// belonged to Parcial A.
		assertEquals(0, contar(ESQUEMA, "SELECT COUNT(*) FROM nota") + contar(ESQUEMA, "SELECT COUNT(*) FROM correccion"));
		assertEquals(13, contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_en_examen"));
		assertEquals(0, contar(ESQUEMA, "SELECT COUNT(*) FROM pre_desarrollo_en_examen"));
		assertEquals(4, contar(ESQUEMA, "SELECT COUNT(*) FROM modelo_de_examen"));
		assertEquals(2, contar(ESQUEMA, "SELECT COUNT(*) FROM formula"));
		pulsar(junto(tabla, "btnSalir"));
	}
}
