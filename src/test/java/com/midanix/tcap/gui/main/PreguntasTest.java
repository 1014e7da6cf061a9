// Preguntas desde el botón btnPreguntas de la ventana principal abierta tras la licencia (fixture):
// idioma base en LanguageDialog y alta de una pregunta test con cuatro respuestas y la correcta.
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.PantallaPrueba.buscarClase;
import static com.midanix.tcap.gui.main.PantallaPrueba.contestar;
import static com.midanix.tcap.gui.main.AlumnosTest.enEdt;
import static com.midanix.tcap.gui.main.AlumnosTest.esperar;
import static com.midanix.tcap.gui.main.AlumnosTest.esperarDialogo;
import static com.midanix.tcap.gui.main.AlumnosTest.pulsar;
import static com.midanix.tcap.gui.main.PantallaPrueba.ventana;
import static com.midanix.tcap.gui.main.LoggedInMainWindow.buscar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.junit.jupiter.api.Test;

import app.alumnos.importacion.LanguageDialog;
import app.enums.SheetLanguage;
import app.exam2.ExamConfig;

class PreguntasTest {

	/**
	 * Each test class has its own schema, which the fixture drops and recreates.
	 */
	static final String ESQUEMA= "tcap_test_h17b_preguntas";

	@Test
	void altaDeUnaPreguntaTestConSuRespuestaCorrecta() throws Exception {
		TCap tcap= LoggedInMainWindow.open(ESQUEMA);
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			// Each insert takes the id of the previous row through INSERT ... SELECT. This gives
			// one row per table only because the schema was just recreated. The course is linked
			// to the logged-in group, and the data must exist before the form is opened.
			st.execute("INSERT INTO centro(codigo, nombre) VALUES ('C1', 'Centro uno')");
			st.execute("INSERT INTO asignatura(codigo, nombre, centro_id) SELECT 'MAT', 'Matemáticas', id FROM centro");
			st.execute("INSERT INTO curso(codigo, asignatura_id, grupo_id) SELECT '2025A', id, " + ExamConfig.getInstance().getGroup().getId() + " FROM asignatura");
			st.execute("INSERT INTO tema(capitulo, titulo, curso_id) SELECT 1, 'Álgebra', id FROM curso");
		}
		pulsar(buscar(tcap, "btnPreguntas"));
		LanguageDialog idioma= ventana(LanguageDialog.class);
		enEdt(() -> {
			buscarClase(idioma.getContentPane(), JComboBox.class).setSelectedItem(SheetLanguage.ESPANOL);
			return null;
		});
		pulsar(boton(idioma.getContentPane(), "Aceptar"));
		// The confirmation about the language is answered with its first button.
		contestar(esperarDialogo(t -> t.contains("idioma")), 0);
		esperar(() -> tcap.getQuestionsForm() != null && tcap.getQuestionsForm().getContentPane().isShowing(), "no se abre la ficha de preguntas");
		QuestionEditorForm ficha= tcap.getQuestionsForm();
		// Exactly one topic is expected, the single tema inserted above.
		esperar(() -> ((JList<?>) buscar(ficha.getContentPane(), "lisTemas")).getModel().getSize() == 1, "temas del curso");
		nuevaEnElPrimerTema(ficha);
		rellenarYGuardar(ficha, "<p>¿Cuánto es 2+2?</p>");
		// Polled because the save is triggered with invokeLater. The question only counts once it
		// is linked in pregunta_tema.
		esperar(() -> contar("SELECT COUNT(*) FROM pregunta p JOIN pregunta_tema t ON t.pregunta_id = p.id WHERE p.cuestion LIKE '%2+2%'") == 1, "la pregunta se guarda");
		// This relies on the fresh schema having no other respuesta rows.
		assertEquals(4, contar("SELECT COUNT(*) FROM respuesta"));
		// Of "3", "4", "5" and "6", only the second contains 4, and rellenarYGuardar checks that
		// one.
		assertEquals(1, contar("SELECT COUNT(*) FROM respuesta WHERE es_correcta = 'T' AND texto LIKE '%4%'"));
	}

	/** Clic en el primer tema de la lista, como el usuario, y alta de una pregunta en él */
	static void nuevaEnElPrimerTema(final QuestionEditorForm ficha) throws Exception {
		esperar(() -> ((JList<?>) buscar(ficha.getContentPane(), "lisTemas")).getModel().getSize() > 0, "temas del curso");
		enEdt(() -> {
			JList<?> temas= buscar(ficha.getContentPane(), "lisTemas");
			// A synthetic press, release and click at 6 px from the left, halfway down row 0. For
			// a cell at y=0 with height 20, the point is (6, 10).
			java.awt.Rectangle r= temas.getCellBounds(0, 0);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				temas.dispatchEvent(new MouseEvent(temas, id, System.currentTimeMillis(), 0, r.x + 6, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
		esperar(() -> buscar(ficha.getContentPane(), "btnNuevo").isEnabled(), "nuevo");
		pulsar(buscar(ficha.getContentPane(), "btnNuevo"));
		// The first answer field becoming enabled is taken as the form being in new-entry mode.
		esperar(() -> buscar(ficha.getContentPane(), "texRespuesta1").isEnabled(), "alta");
	}

	/** Enunciado (si no es null), cuatro respuestas (3, 4, 5, 6) con la segunda correcta, y Guardar */
	static void rellenarYGuardar(final QuestionEditorForm ficha, final String enunciado) throws Exception {
		enEdt(() -> {
			// With null the editor keeps its current text.
			if (enunciado != null) {
				((HTMLEditorPane) buscar(ficha.getContentPane(), "htmlPreguntaTest")).setText(enunciado);
			}
			String[] respuestas= { "3", "4", "5", "6" };
			for (int i= 0; i < respuestas.length; i++) {
				((JTextComponent) buscar(ficha.getContentPane(), "texRespuesta" + (i + 1))).setText(respuestas[i]);
			}
			// Clicking toggles the box, so it is only clicked when not already selected.
			if (!((AbstractButton) buscar(ficha.getContentPane(), "chkRespuesta2")).isSelected()) {
				((AbstractButton) buscar(ficha.getContentPane(), "chkRespuesta2")).doClick();
			}
			return null;
		});
		pulsar(buscar(ficha.getContentPane(), "btnGuardar"));
	}

	/**
	 * Matches the exact button text, depth-first, and returns null if absent.
	 */
	static AbstractButton boton(final java.awt.Container c, final String texto) {
		for (java.awt.Component h : c.getComponents()) {
			if (h instanceof AbstractButton && texto.equals(((AbstractButton) h).getText())) {
				return (AbstractButton) h;
			}
			if (h instanceof java.awt.Container) {
				AbstractButton b= boton((java.awt.Container) h, texto);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	static long contar(final String consulta) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement(); ResultSet rs= st.executeQuery(consulta)) {
			// Returns -1 when the query gives no row, distinct from a count of 0.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}
}
