package app.answersheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.midanix.base.tool.ProcessAdapter;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;

import app.alumnos.importacion.CorrectionCriteriaDialog;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.enums.IdentificationType;
import app.exam2.ExamUtils.SheetTemplate;
import app.persistence.TestSchema;

/**
 * Rectificar (ExamenRepository.runProcess): la pregunta 2 anulada recalifica las hojas guardadas según la regla de
 * anuladas de la fórmula, y con el criterio avanzado la nota sale de la fórmula JavaScript. Hojas: Ana (modelo 1) A,B,C
 * = acierto, acierto (anulada), acierto; Bea (modelo 2) A,B,- = acierto (pregunta 3), fallo (pregunta 1), blanco (2,
 * anulada). Criterio estándar: (aciertos - fallos/2) * 10 / preguntas.
 */
class RectificacionTest {

	private static final String ESQUEMA= "tcap_test_h20c_rectificar";

	@Test
	void anuladasSegunLaReglaYCriterioAvanzado() throws Exception {
		// From here on, user.home points at a new empty folder for the rest of this JVM.
		System.setProperty("user.home", Files.createTempDirectory("h20c_home").toString());
		final AnnotationConfigApplicationContext contexto= TestSchema.contexto(ESQUEMA);
		CorreccionDatos.crear(ESQUEMA);
		final ExamenRepository examenes= contexto.getBean(ExamenRepository.class);
		final Path carpeta= Files.createTempDirectory("h20c_hojas");
		CorreccionDatos.hoja(carpeta, "hoja1", "11111111", 1, "A,B,C");
		CorreccionDatos.hoja(carpeta, "hoja2", "22222222", 2, "A,B,");
		examenes.generarExamen(new ProcessAdapter<>(), new CourseOption(1L, "2026"), new ExamSession(1L, LocalDate.now()),
				carpeta.toString(), IdentificationType.DI, SheetTemplate.HR_120x3, null, null, null, null,
				examenes.getFormulaByExamen(1L), false, false);
		// Question 2 is annulled while 1 and 3 stay valid. Under the standard criterion Bea's
		// grade is: with rule E, (1 - 1/2) * 10 / 2 = 2.5; with rule S, (1 - 1/2) * 10 / 3 =
		// 1.666667; with rule U, (2 - 1/2) * 10 / 3 = 5.
		contexto.getBean(PreguntaEnExamenRepository.class).updateValidity(List.of(1L, 3L), List.of(2L));

		// Elimina: fuera de la cuenta (sobre 2 preguntas)
		assertEquals("11111111A 10.000000 2/0/0, 22222222B 2.500000 1/1/0", rectificar("E", "E"));
		// Si se contesta suma: Bea no la contestó, queda en blanco
		assertEquals("11111111A 10.000000 3/0/0, 22222222B 1.666667 1/1/1", rectificar("E", "S"));
		// Suma a todos
		assertEquals("11111111A 10.000000 3/0/0, 22222222B 5.000000 2/1/0", rectificar("E", "U"));
		// Avanzado (la fórmula por defecto, aun con la regla elimina: la anulada suma 10/3, el fallo resta 10/3/2): Bea
		// 10/3 - 5/3 + 10/3; los recuentos siguen la regla
		assertEquals("11111111A 10.000000 2/0/0, 22222222B 5.000000 1/1/0", rectificar("A", "E"));
		// La hoja de resultados de Bea (modelo 2: preguntas 3, 1, 2) muestra la anulada como anulada
		final Long bea= contexto.getBean(NotaRepository.class).findResultadosRanking(new CourseOption(1L, "2026"), new ExamSession(1L, LocalDate.now()),
				false, false, false).get(1).getGradeId();
		// bea is the second grade in the ranking by DNI (22222222B after 11111111A).
		final String hoja= Files.readString(examenes.generarFicheroNota(null, 1L, bea, null, 2, true).toPath());
		// Rows follow Bea's model 2. Row 2 is question 1, marked B with C correct. Row 3 is
		// question 2, shown as annulled with no mark.
		assertTrue(hoja.contains("<tr class=\"fallo\"><td>2</td><td>B</td><td>C</td></tr><tr class=\"anulada\"><td>3</td><td></td><td>Anulada</td></tr>"), hoja);
	}

	/** Cambia el criterio y la regla de anuladas de la fórmula, rectifica y devuelve las notas y recuentos */
	private static String rectificar(final String criterio, final String regla) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				PreparedStatement ps= con.prepareStatement("UPDATE formula SET tipo_criterio = ?, tipo_invalidado = ?, formula = ?")) {
			ps.setString(1, criterio);
			ps.setString(2, regla);
			// The advanced formula is always set to the default one.
			ps.setString(3, CorrectionCriteriaDialog.DEFAULT_ADVANCED_FORMULA);
			ps.execute();
			final ExamenRepository examenes= TestSchema.contexto(ESQUEMA).getBean(ExamenRepository.class);
			examenes.runProcess(new ProcessAdapter<>(), examenes.findExamenWithFormula(1L).orElseThrow());
			try (Statement st= con.createStatement();
					ResultSet rs= st.executeQuery("SELECT GROUP_CONCAT(CONCAT(a.dni, ' ', n.nota, ' ', c.aciertos, '/', c.fallos, '/', c.blancos)"
							+ " ORDER BY a.dni SEPARATOR ', ') FROM nota n JOIN alumno a ON a.id = n.alumno_id JOIN correccion c ON c.id = n.id")) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
