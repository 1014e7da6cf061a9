package app.answersheet;

import static app.answersheet.Ui.componente;
import static app.answersheet.BancoPruebas.contar;
import static app.answersheet.Ui.escribir;
import static app.answersheet.Ui.pulsar;
import static app.answersheet.Ui.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import app.alumnos.importacion.TestGenerationDialog;

import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

/** Prueba → Generar: la prueba de dos modelos queda en el esquema y se abre en la consulta; pedir más preguntas de las que hay se rechaza. */
class GenerarPruebaTest {

	private static final String ESQUEMA= "tcap_test_h18_generar";

	@Test
	void generaLaPruebaDesdeLaVentanaPrincipal() throws Exception {
		TCap tcap= LoggedInMainWindow.open(ESQUEMA);
		BancoPruebas.sembrar(ESQUEMA);
		pulsar(LoggedInMainWindow.buscar(tcap, "btnPrueba"));
		final JComboBox<?> cursos= componente("cmbCurso");
		Ui.esperar(() -> cursos.getItemCount() == 2, "sin cursos");
		escribir("texPrueba", "Parcial uno");
		escribir("texPreguntas", "20");
		escribir("texRespuestas", "4");
		escribir("texModelos", "2");
		// 13 preguntas válidas (una tiene dos respuestas correctas): se piden 20
		pulsar(componente("btnGenerar"));
		responder("No hay preguntas suficientes: se piden 20 y hay 13", 0);

		escribir("texPreguntas", "9");
		pulsar(componente("btnGenerar"));
		pulsar(componente("btnAceptar"));
		responder("La prueba se ha generado", 0);
		// Orden de las preguntas elegidas: se sale sin cambiarlo
		pulsar(Ui.componente(TestGenerationDialog.class, "btnSalir"));
		responder("La prueba se ha generado", 0);
		componente("lisModelos");

		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM examen WHERE descripcion = 'Parcial uno' AND estado = 'N' AND curso_id = 100"));
		assertEquals(9, contar(ESQUEMA, "SELECT COUNT(*) FROM pregunta_en_examen"));
		assertEquals(36, contar(ESQUEMA, "SELECT COUNT(*) FROM respuesta_en_examen"));
		assertEquals(2, contar(ESQUEMA, "SELECT COUNT(*) FROM modelo_de_examen"));
		assertEquals(1, contar(ESQUEMA, "SELECT COUNT(*) FROM formula"));
		// Reparto por temas: 3 de cada uno
		assertEquals(3, contar(ESQUEMA, "SELECT MAX(n) FROM (SELECT COUNT(*) n FROM pregunta_en_examen pe JOIN pregunta_tema pt"
				+ " ON pt.pregunta_id = pe.pregunta_id GROUP BY pt.tema_id) x"));
	}
}
