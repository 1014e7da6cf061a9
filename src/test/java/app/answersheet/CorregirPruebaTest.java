package app.answersheet;

import static app.answersheet.Ui.componente;
import static app.answersheet.Ui.escribir;
import static app.answersheet.Ui.pulsar;
import static app.answersheet.Ui.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

/**
 * Corregir una prueba desde la ventana principal (Pruebas → Corregir) con las hojas de CorreccionTest, revisar el
 * resultado (la hoja de un DNI desconocido se corrige a mano con el identificador de Bea y el modelo 1), corregir de
 * nuevo borrando las notas anteriores y rectificar la prueba (Pruebas → Rectificar: anular una pregunta y cambiar una
 * clave).
 */
class CorregirPruebaTest {

	private static final String ESQUEMA= "tcap_test_h20_corregir";

	@Test
	void corrigeRevisaVuelveACorregirYRectificaDesdeLaVentanaPrincipal() throws Exception {
		final TCap tcap= LoggedInMainWindow.open(ESQUEMA);
		// The window opens first, and the data goes into its schema afterwards.
		CorreccionDatos.crear(ESQUEMA);
		final Path carpeta= Files.createTempDirectory("h20_hojas");
		CorreccionDatos.hoja(carpeta, "hoja1", "11111111", 1, "A,B,C");
		CorreccionDatos.hoja(carpeta, "hoja2", "22222222", 2, "A,B,");
		CorreccionDatos.hoja(carpeta, "hoja3", "99999999", 1, "A,A,A");
		CorreccionDatos.hoja(carpeta, "hoja4", null, 0, null);

		pulsar(LoggedInMainWindow.buscar(tcap, "btnCorregir"));
		final JComboBox<?> examenes= componente("cmbExamen");
		Ui.esperar(() -> examenes.getItemCount() == 1, "sin prueba");
		pulsar(componente("rad120x3"));
		escribir("texDirectorio", carpeta.toString());
		// junto picks the btnCorregir beside the directory field, not the one in the main window.
		pulsar(Ui.junto(componente("texDirectorio"), "btnCorregir"));

		final JTable errores= componente("tblErrores");
		assertEquals("Hoja hoja3.png: 99999999 no es de ningún alumno del curso (nota 0.00).", errores.getValueAt(0, 0));
		assertEquals("Hoja hoja4.png: no se encuentran los rectángulos de referencia.", ((JTable) componente("tblInformacion")).getValueAt(0, 0));
		// There is no hoja5 here, so Carlos gets no note. hoja3 waits in the errors table, and
		// hoja4 is only listed as information.
		assertEquals("11111111A 10.000000, 22222222B 1.666667", notas());

		// Revisión: la hoja sin alumno es de Bea (identificador 6), modelo 1
		Ui.enEdt(() -> {
			errores.setRowSelectionInterval(0, 0);
			return null;
		});
		pulsar(componente("btnEditar"));
		escribir("texIdentificador", "6");
		escribir("texModelo", "1");
		pulsar(Ui.junto(componente("texModelo"), "btnCorregir"));
		responder("La prueba se ha corregido.", 0);
		// A,A,A on model 1 is 1 correct and 2 wrong, (1 - 1) * 10 / 3 = 0, replacing Bea's
		// 1.666667.
		assertEquals("11111111A 10.000000, 22222222B 0.000000", notas());
		pulsar(Ui.junto(componente("tblInformacion"), "btnSalir"));
		responder("No hay resultados", 0);

		// Corregir de nuevo borrando las notas: vuelven las de las hojas
		final JTextField directorio= componente("texDirectorio");
		Ui.esperar(directorio::isShowing, "formulario");
		pulsar(Ui.junto(componente("texDirectorio"), "btnCorregir"));
		// Answering yes deletes the notes, so Bea goes back to the 1.666667 from hoja2.
		responder("¿Desea borrar las notas anteriores?", 0);
		componente("tblErrores");
		assertEquals("11111111A 10.000000, 22222222B 1.666667", notas());

		// Rectificar: se anula la pregunta 1 y la clave de la 2 pasa a C (modelo 1). Ana: 1 anulada contestada (acierto),
		// 2 fallo, 3 acierto = (2 - 1/2) * 10 / 3; Bea (modelo 2): 3 acierto, 1 anulada contestada, 2 en blanco = 2 * 10 / 3
		pulsar(Ui.junto(componente("tblInformacion"), "btnSalir"));
		responder("No hay resultados", 0);
		pulsar(Ui.junto(componente("texDirectorio"), "btnSalir"));
		pulsar(LoggedInMainWindow.buscar(tcap, "btnRectificar"));
		final JTable preguntas= componente("tblPreguntas");
		Ui.esperar(() -> preguntas.getRowCount() == 3, "sin preguntas");
		// Column 0 gives the question's position in models 1 and 2. Question 1 is first in model 1
		// and second in model 2, and its model 1 key is A.
		assertEquals("1 · 2 Pregunta 1 A", preguntas.getValueAt(0, 0) + " " + preguntas.getValueAt(0, 1) + " " + preguntas.getValueAt(0, 2));
		Ui.enEdt(() -> {
			// Column 3 cancels question 1. The lowercase "c" in column 2 sets the model 1 key of
			// question 2.
			preguntas.setValueAt(true, 0, 3);
			preguntas.setValueAt("c", 1, 2);
			return null;
		});
		pulsar(Ui.junto(preguntas, "btnRectificar"));
		responder("La prueba se ha rectificado", 0);
		assertEquals("11111111A 5.000000, 22222222B 6.666667", notas());
	}

	private static String notas() throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement();
				ResultSet rs= st.executeQuery("SELECT GROUP_CONCAT(CONCAT(a.dni, ' ', n.nota) ORDER BY a.dni SEPARATOR ', ')"
						+ " FROM nota n JOIN alumno a ON a.id = n.alumno_id WHERE n.examen_id = 1")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
