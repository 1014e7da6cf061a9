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
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.alumnos.importacion.ExamConsultForm;
import app.enums.EstadoExamen;
import app.enums.TipoPregunta;
import app.exam.Exam;
import app.exam.Formula;
import app.exam2.ExamConfig;

import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.repository.CursoRepository;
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
	private static Exam corregida;

	@BeforeAll
	static void abrir() throws Exception {
		tcap= LoggedInMainWindow.open(ESQUEMA);
		BancoPruebas.sembrar(ESQUEMA);
		final ExamenRepository examenes= TCap.springContext.getBean(ExamenRepository.class);
		final HashSet<app.exam.Topic> temas= new HashSet<>(TCap.springContext.getBean(CursoRepository.class)
				.findTemasConPreguntas(100L, "2025").keySet());
		examenes.createProcess(100L, "Parcial A", new Formula(), new Date(),
				examenes.findProcesses(100L, TipoPregunta.TEST, temas, null, 6, null, true), null, 2, true);
		corregida= examenes.createProcess(100L, "Parcial B", new Formula(), new Date(),
				examenes.findProcesses(100L, TipoPregunta.TEST, temas, null, 9, null, false), null, 3, false);
		examenes.updateEstado(corregida.getExamId(), EstadoExamen.CORREGIDO);
		final Exam cerrada= examenes.createProcess(101L, "Final C", new Formula(), new Date(),
				examenes.findProcesses(100L, TipoPregunta.TEST, temas, null, 4, null, true), null, 1, true);
		examenes.updateEstado(cerrada.getExamId(), EstadoExamen.CERRADO);
	}

	/** Abre el formulario del botón de la ventana principal y muestra las pruebas del curso 2025 */
	private static AplTable verPruebas(final String boton, final int filas) throws Exception {
		pulsar(LoggedInMainWindow.buscar(tcap, boton));
		Thread.sleep(1000);
		final AplTable tabla= componente("tblExamenes");
		final JComboBox<?> cursos= junto(tabla, "cmbCurso");
		Ui.esperar(() -> cursos.getItemCount() == 2 && "2025".equals(String.valueOf(cursos.getSelectedItem())), "sin cursos");
		if ("btnBorrar".equals(boton)) {
			assertFalse(((AbstractButton) junto(tabla, "btnBorrarExamen")).isEnabled(), "sin pruebas en la lista no hay nada que borrar");
		}
		pulsar(junto(tabla, "btnVerExamenes"));
		Ui.esperar(() -> tabla.getRowCount() == filas, "no se ven las pruebas");
		return tabla;
	}

	private static void seleccionar(final AplTable tabla, final int fila) throws Exception {
		Ui.enEdt(() -> {
			tabla.setSelectedRow(fila);
			return null;
		});
		Thread.sleep(300);
	}

	@Test
	@Order(1)
	void historialMuestraLasPruebasYAbreLaConsulta() throws Exception {
		final AplTable tabla= verPruebas("btnHistorial", 2);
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
		final AplTable tabla= verPruebas("btnCerrar", 2);
		final AbstractButton cerrar= junto(tabla, "btnCerrar");
		seleccionar(tabla, 0);
		assertFalse(cerrar.isEnabled(), "una prueba nueva no se puede cerrar");
		seleccionar(tabla, 1);
		assertTrue(cerrar.isEnabled());
		Ui.enEdt(() -> {
			((JCheckBox) junto(tabla, "chkRecalcular")).setSelected(true);
			return null;
		});
		pulsar(cerrar);
		responder("Las pruebas se han cerrado", 0);
		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE estado = 'C' AND id = " + corregida.getExamId()));
		seleccionar(tabla, 1);
		pulsar(junto(tabla, "btnAbrir"));
		responder("Las pruebas se han abierto", 0);
		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE estado = 'O' AND id = " + corregida.getExamId()));
	}

	@Test
	@Order(3)
	void borraLaPruebaConSusPreguntas() throws Exception {
		ExamConfig.getInstance().enableEvaluationMode();
		pulsar(LoggedInMainWindow.buscar(tcap, "btnBorrar"));
		responder("versión de evaluación", 0);
		ExamConfig.getInstance().setModoEvaluacion(false);

		final AplTable tabla= verPruebas("btnBorrar", 2);
		seleccionar(tabla, 0);
		// Vista previa del modelo 1
		pulsar(junto(tabla, "btnMostrarExamen"));
		Ui.esperar(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JasperViewer && w.isShowing()), "sin vista previa");
		Ui.enEdt(() -> {
			Arrays.stream(Window.getWindows()).filter(w -> w instanceof JasperViewer).forEach(Window::dispose);
			return null;
		});
		seleccionar(tabla, 0);
		pulsar(junto(tabla, "btnBorrarExamen"));
		responder("¿Desea borrar la prueba Parcial A?", 0);
		Ui.esperar(() -> tabla.getRowCount() == 1, "la prueba no se quita de la lista");
		assertEquals(0, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE descripcion = 'Parcial A'"));
		assertEquals(13, contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_en_examen"));
		assertEquals(4, contar(ESQUEMA, "SELECT COUNT(*) FROM modelo_de_examen"));
		assertEquals(2, contar(ESQUEMA, "SELECT COUNT(*) FROM formula"));
		pulsar(junto(tabla, "btnSalir"));
	}
}
