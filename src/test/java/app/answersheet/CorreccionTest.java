/*
 * Seeds the grading schema, writes five scanned sheets to a temporary folder and drives the
 * repository directly, with no window. The single test grades the folder with generarExamen and
 * reads each student's grade and hit/miss/blank counts back through SQL. It then checks the
 * report's file count and error rows, and re-grades only the correctable row after giving it an
 * identity. preparar fills the static repository and folder once for the test, and notas and valor
 * open their own connections to the same schema.
 */
package app.answersheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.midanix.base.tool.ProcessAdapter;
import com.midanix.tcap.db.repository.ExamenRepository;

import app.alumnos.importacion.ProcessReport;
import app.alumnos.importacion.ResultRow;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.enums.IdentificationType;
import app.exam2.ExamUtils.SheetTemplate;
import app.persistence.TestSchema;

/**
 * Corrección de hojas escaneadas (ExamenRepository.generarExamen con el lector óptico sustituto) y corrección a mano de
 * una hoja sin alumno (corregirExamen), con las notas contadas a mano con el criterio estándar: (aciertos - fallos/2) *
 * 10 / 3.
 */
class CorreccionTest {

	private static final String ESQUEMA= "tcap_test_h20_correccion";
	private static ExamenRepository examenes;
	private static Path carpeta;

	@BeforeAll
	static void preparar() throws Exception {
		// Points user.home at a fresh temporary folder before the context starts, so any path the
		// program builds from it begins empty.
		System.setProperty("user.home", Files.createTempDirectory("h20_home").toString());
		final AnnotationConfigApplicationContext contexto= TestSchema.contexto(ESQUEMA);
		CorreccionDatos.crear(ESQUEMA);
		examenes= contexto.getBean(ExamenRepository.class);
		carpeta= Files.createTempDirectory("h20_hojas");
		CorreccionDatos.hoja(carpeta, "hoja1", "11111111", 1, "A,B,C");
		CorreccionDatos.hoja(carpeta, "hoja2", "22222222", 2, "A,B,");
		CorreccionDatos.hoja(carpeta, "hoja3", "99999999", 1, "A,A,A");
		// With a null dni only the image is written, so this sheet has no marks file and ends up
		// as the non-correctable error row.
		CorreccionDatos.hoja(carpeta, "hoja4", null, 0, null);
		// The value 7 is Carlos's identifier, not a DNI. A,B,A against key A,B,C gives 2 hits and
		// 1 miss, so (2 - 1/2) * 10 / 3 = 5.
		CorreccionDatos.hoja(carpeta, "hoja5", "7", 1, "A,B,A");
	}

	@Test
	void corregirHojasYAsignarLaHojaSinAlumno() throws Exception {
		final CourseOption curso= new CourseOption(1L, "2026");
		final ProcessReport informe= examenes.generarExamen(new ProcessAdapter<>(), curso, new ExamSession(1L, LocalDate.now()),
				carpeta.toString(), IdentificationType.DI, SheetTemplate.HR_120x3, null, null, null, null,
				examenes.getFormulaByExamen(1L), false, false);

		// Ana 3 aciertos; Bea (modelo 2) 1 acierto, 1 fallo, 1 en blanco; Carlos (identificador 7) 2 aciertos y 1 fallo
		assertEquals("11111111A 10.000000 3/0/0 1, 22222222B 1.666667 1/1/1 2, 33333333C 5.000000 2/1/0 1", notas());
		assertEquals("O", valor("SELECT estado FROM examen WHERE id = 1")); // CORREGIDO
		assertEquals(5, informe.getFileCount());
		assertEquals(1, informe.getErrorCount());
		final List<String> mensajes= new ArrayList<>();
		ResultRow sinAlumno= null;
		for (ResultRow fila : informe.getErrorEntries()) {
			mensajes.add(fila.isCorrectable() + " " + fila.getMessage());
			// Keeps the correctable row, which the message check below proves is the hoja3 one.
			sinAlumno= fila.isCorrectable() ? fila : sinAlumno;
		}
		assertEquals(List.of("false Hoja hoja4.png: no se encuentran los rectángulos de referencia.",
				"true Hoja hoja3.png: 99999999 no es de ningún alumno del curso (nota 0.00)."), mensajes);

		// La hoja sin alumno se asigna a Bea (como CorrectTestSheetDialog en la edición PS; sin ella pasa por corregirExamen, que mira TCap): su nota pasa a ser la de esa hoja
		sinAlumno.applyIdentity("22222222", 1);
		// Only that row is re-graded, with model 1. A,A,A against A,B,C is 1 hit and 2 misses, so
		// (1 - 2/2) * 10 / 3 = 0, which replaces Bea's 1.666667.
		final ProcessReport revisada= examenes.corregirExamenBasico(sinAlumno.asList(), curso, 1L, IdentificationType.DI,
				SheetTemplate.HR_120x3, examenes.getFormulaByExamen(1L), false);
		assertTrue(revisada.getErrorEntries().isEmpty());
		assertEquals("11111111A 10.000000 3/0/0 1, 22222222B 0.000000 1/2/0 1, 33333333C 5.000000 2/1/0 1", notas());
	}

	/**
	 * Joins correccion on the grade's own id and orders by DNI, giving one "dni grade
	 * hits/misses/blanks model" entry per student, separated by commas.
	 */
	private static String notas() throws Exception {
		return valor("SELECT GROUP_CONCAT(CONCAT(a.dni, ' ', n.nota, ' ', c.aciertos, '/', c.fallos, '/', c.blancos, ' ', c.modelo)"
				+ " ORDER BY a.dni SEPARATOR ', ') FROM nota n JOIN alumno a ON a.id = n.alumno_id JOIN correccion c ON c.id = n.id"
				+ " WHERE n.examen_id = 1");
	}

	private static String valor(final String sql) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement(); ResultSet rs= st.executeQuery(sql)) {
			// Returns null when the query yields no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
