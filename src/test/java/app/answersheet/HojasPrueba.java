/*
 * Seeds a MariaDB test schema over JDBC with one school and its logo, a subject, a course of three
 * students, two exams and two answer-order models, and reads single numbers back for assertions.
 * sembrar uses literal keys from 9001 up, so it must run once on a schema that holds none of those
 * ids. contar opens a fresh connection for each query.
 */
package app.answersheet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.imageio.ImageIO;

import app.enums.ExamResponses;

/** Datos de las pruebas de hojas de respuestas: un centro, una asignatura, el logo del centro, un curso de tres alumnos y un examen de dos modelos. */
final class HojasPrueba {

	/**
	 * Both equal 9001, the id sembrar gives the course and the first exam; the second exam, 9002,
	 * gets no questions or models.
	 */
	static final long CURSO = 9001;
	static final long EXAMEN = 9001;

	private HojasPrueba() {
	}

	/** Inserta los datos en el esquema; el examen tiene cinco preguntas de cuatro respuestas (A la correcta). */
	static void sembrar(final String esquema) throws Exception {
		// Autocommit stays at the JDBC default, so each insert stands alone and a failure part-way
		// leaves the earlier rows in place.
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + esquema, "root", "");
				Statement st = con.createStatement()) {
			st.execute("INSERT INTO centro (id, codigo, nombre) VALUES (9001, 'IES1', 'IES Uno')");
			// A 120×120 blue square with a yellow circle, encoded as PNG in memory and stored in
			// both image columns.
			final BufferedImage logo = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = logo.createGraphics();
			g.setColor(Color.BLUE);
			g.fillRect(0, 0, 120, 120);
			g.setColor(Color.YELLOW);
			g.fillOval(20, 20, 80, 80);
			g.dispose();
			final ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(logo, "png", png);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO cen_imagen (id, imagen, original) VALUES (9001, ?, ?)")) {
				ps.setBytes(1, png.toByteArray());
				ps.setBytes(2, png.toByteArray());
				ps.execute();
			}
			st.execute("INSERT INTO asignatura (id, codigo, nombre, centro_id) VALUES (9001, 'MAT', 'Matemáticas', 9001)");
			// The course takes the smallest existing grupo id, so the schema needs a grupo row
			// beforehand.
			st.execute("INSERT INTO curso (id, codigo, asignatura_id, grupo_id) SELECT 9001, '1A', 9001, MIN(id) FROM grupo");
			final String[][] alumnos = { { "11111111H", "Ana", "García López" }, { "22222222J", "Luis", "Pérez Gil" },
					{ "33333333P", "Marta", "Ruiz Sanz" } };
			for (int i = 0; i < alumnos.length; i++) {
				st.execute("INSERT INTO alumno (id, dni, nombre, apellidos, sexo, identificador) VALUES (" + (9001 + i) + ", '" + alumnos[i][0]
						+ "', '" + alumnos[i][1] + "', '" + alumnos[i][2] + "', 'M', " + (i + 1) + ")");
				st.execute("INSERT INTO alumno_curso (alumno_id, curso_id) VALUES (" + (9001 + i) + ", 9001)");
			}
			st.execute("INSERT INTO examen (id, fecha, descripcion, estado, curso_id) VALUES (9001, CURDATE(), 'Parcial 1', 'N', 9001)");
			st.execute("INSERT INTO examen (id, fecha, descripcion, estado, curso_id) VALUES (9002, CURDATE(), 'Parcial 2', 'N', 9001)");
			// Question p gets id 9001 + p and answers 9001 + p*4 + r, so p = 2 owns 9009–9012;
			// only r = 0 ("Respuesta A") is flagged 'T'.
			for (int p = 0; p < 5; p++) {
				st.execute("INSERT INTO pregunta_en_examen (id, cuestion, valor, examen_id) VALUES (" + (9001 + p) + ", 'Pregunta " + (p + 1)
						+ "', 1, 9001)");
				for (int r = 0; r < 4; r++) {
					st.execute("INSERT INTO respuesta_en_examen (id, es_correcta, texto, pregunta_en_examen_id) VALUES (" + (9001 + p * 4 + r)
							+ ", '" + (r == 0 ? 'T' : 'F') + "', 'Respuesta " + (char) ('A' + r) + "', " + (9001 + p) + ")");
				}
			}
			// Modelo 1: preguntas y respuestas en orden; modelo 2: en orden inverso
			for (int m = 1; m <= 2; m++) {
				final ExamResponses configuracion = new ExamResponses(5);
				for (int p = 0; p < 5; p++) {
					// In model 2 slot p = 0 holds question 9005 with answers 9020, 9019, 9018,
					// 9017, the correct one last.
					final long pregunta = m == 1 ? 9001 + p : 9005 - p;
					final Long[] respuestas = new Long[4];
					for (int r = 0; r < 4; r++) {
						respuestas[r] = 9001 + (pregunta - 9001) * 4 + (m == 1 ? r : 3 - r);
					}
					configuracion.setAnswer(p, pregunta, respuestas);
				}
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The configuration is stored as Java-serialized bytes, so readers must
				// deserialize the same ExamResponses class.
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(configuracion);
				}
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO modelo_de_examen (id, codigo, configuracion, examen_id) VALUES (?, ?, ?, 9001)")) {
					ps.setLong(1, 9000 + m);
					ps.setInt(2, m);
					ps.setBytes(3, bytes.toByteArray());
					ps.execute();
				}
			}
		}
	}

	/** Primera columna de la primera fila de la consulta. */
	static long contar(final String esquema, final String sql) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + esquema, "root", "");
				Statement st = con.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
			// Returns -1 when the query yields no row; a NULL first column reads as 0 through
			// getLong.
			return rs.next() ? rs.getLong(1) : -1;
		}
	}
}
