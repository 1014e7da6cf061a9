// Datos de las pruebas de generación de pruebas: un centro, una asignatura con dos cursos del grupo 1 y un banco de
// preguntas de test en tres temas del primer curso (5, 5 y 4 preguntas de 4 respuestas; la última tiene dos correctas),
// dos de desarrollo en el tema 1 y una alumna del primer curso.
package app.answersheet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Uses fixed ids from 100 upward, so it expects a freshly migrated schema without these rows.
 */
public final class BancoPruebas {

	public static final long CURSO= 100;
	public static final long CURSO2= 101;
	/** Preguntas de cada tema */
	public static final int[] POR_TEMA= { 5, 5, 4 };

	private BancoPruebas() {
	}

	public static void sembrar(final String esquema) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + esquema, "root", "");
				Statement st= con.createStatement()) {
			st.execute("INSERT INTO centro (id, codigo, nombre) VALUES (100, 'IES1', 'Instituto Uno')");
			st.execute("INSERT INTO asignatura (id, codigo, nombre, centro_id) VALUES (100, 'MAT', 'Matemáticas', 100)");
			// Both courses are in group 1; all themes belong to course 100.
			st.execute("INSERT INTO curso (id, codigo, asignatura_id, grupo_id) VALUES (100, '2025', 100, 1), (101, '2024', 100, 1)");
			// Test question ids run on across themes: 5 + 5 + 4 questions give ids 100 to 113.
			// Theme ids are 100 to 102, with chapters 1 to 3.
			int id= 100;
			for (int t= 0; t < POR_TEMA.length; t++) {
				st.execute("INSERT INTO tema (id, capitulo, titulo, curso_id) VALUES (" + (100 + t) + ", " + (t + 1) + ", 'Tema " + (t + 1) + "', 100)");
				for (int p= 0; p < POR_TEMA[t]; p++, id++) {
					st.execute("INSERT INTO pregunta (id, cuestion, dificultad, tipo) VALUES (" + id + ", 'Pregunta " + (t + 1) + "." + (p + 1)
							+ "', " + (p % 3) + ", 'T')");
					st.execute("INSERT INTO pregunta_tema (pregunta_id, tema_id, orden) VALUES (" + id + ", " + (100 + t) + ", " + (p + 1) + ")");
					for (int r= 0; r < 4; r++) {
						// The first answer is always correct. Question 4 of theme 3 (t = 2, p = 3)
						// also has its second answer correct.
						final boolean correcta= r == 0 || (t == 2 && p == 3 && r == 1);
						// Texts read like "Bien 1.1.1". Answer order starts at 0, while
						// pregunta_tema order starts at 1.
						st.execute("INSERT INTO respuesta (texto, es_correcta, orden, pregunta_id) VALUES "
								+ "('" + (correcta ? "Bien " : "Mal ") + (t + 1) + "." + (p + 1) + "." + (r + 1) + "', '" + (correcta ? "T" : "F") + "', " + r + ", " + id + ")");
					}
				}
			}
			// Dos preguntas de desarrollo en el tema 1 y un alumno del curso 2025
			st.execute("INSERT INTO pregunta (id, cuestion, tipo) VALUES (200, 'Desarrolle el tema', 'D'), (201, 'Explique el ejemplo', 'D')");
			// Orders 10 and 11 place the development questions after the five test questions of
			// theme 1.
			st.execute("INSERT INTO pregunta_tema (pregunta_id, tema_id, orden) VALUES (200, 100, 10), (201, 100, 11)");
			st.execute("INSERT INTO alumno (id, apellidos, dni, nombre, sexo, identificador) VALUES (500, 'García López', '12345678Z', 'Ana', 'M', 1)");
			st.execute("INSERT INTO alumno_curso (alumno_id, curso_id) VALUES (500, 100)");
		}
	}

	/** Primera columna de la primera fila de la consulta */
	public static long contar(final String esquema, final String sql) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + esquema, "root", "");
				Statement st= con.createStatement(); ResultSet rs= st.executeQuery(sql)) {
			// -1 when the query returns no row.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}
}
