package app.answersheet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.imageio.ImageIO;

import app.enums.ExamResponses;

/**
 * Datos de las pruebas de corrección y notas, en un esquema ya migrado: centro C1, asignatura S1 con el curso 2026
 * (grupo 1) y sus alumnos 11111111A, 22222222B y 33333333C (identificadores 5, 6 y 7); la prueba 1 "Parcial" (nueva) con tres
 * preguntas de tres respuestas y dos modelos: clave del modelo 1 A,B,C (preguntas 1,2,3) y del modelo 2 A,C,B (preguntas
 * 3,1,2 con las respuestas en otro orden); criterio estándar (acierto 1, fallo -1/2, nota sobre 10).
 */
final class CorreccionDatos {

	private CorreccionDatos() {
	}

	static void crear(final String esquema) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + esquema, "root", "");
				Statement st= con.createStatement()) {
			st.execute("INSERT INTO centro (id, codigo, nombre) VALUES (1, 'C1', 'Centro uno')");
			st.execute("INSERT INTO asignatura (id, codigo, nombre, centro_id) VALUES (1, 'S1', 'Asignatura uno', 1)");
			// Takes the lowest grupo id; with an empty grupo table the course gets a null group.
			st.execute("INSERT INTO curso (id, codigo, asignatura_id, grupo_id) VALUES (1, '2026', 1, (SELECT MIN(id) FROM grupo))");
			st.execute("INSERT INTO alumno (id, apellidos, dni, nombre, sexo, identificador, correo) VALUES"
					+ " (1, 'Uno', '11111111A', 'Ana', 'M', 5, 'ana@tcap.test'), (2, 'Dos', '22222222B', 'Bea', 'M', 6, 'bea@tcap.test'),"
					+ " (3, 'Tres', '33333333C', 'Carlos', 'H', 7, NULL)");
			st.execute("INSERT INTO alumno_curso (alumno_id, curso_id) VALUES (1, 1), (2, 1), (3, 1)");
			st.execute("INSERT INTO examen (id, fecha, descripcion, curso_id) VALUES (1, '2026-03-10', 'Parcial', 1)");
			st.execute("INSERT INTO formula (id) VALUES (1)");
			for (int p= 1; p <= 3; p++) {
				st.execute("INSERT INTO pregunta_en_examen (id, cuestion, examen_id) VALUES (" + p + ", 'Pregunta " + p + "', 1)");
				// Answer ids are 10 * p + r, so question 2 has 21, 22 and 23, and its correct one
				// is 22.
				for (int r= 1; r <= 3; r++) {
					// Respuesta pr: la correcta de la pregunta p es la r = p
					st.execute("INSERT INTO respuesta_en_examen (id, es_correcta, texto, pregunta_en_examen_id) VALUES ("
							+ (10 * p + r) + ", '" + (p == r ? 'T' : 'F') + "', 'Respuesta " + r + "', " + p + ")");
				}
			}
			// The arguments are the position in the model, the question id and its answer ids in
			// display order. Taken in order, the key is A,B,C.
			final ExamResponses m1= new ExamResponses(3);
			m1.setAnswer(0, 1L, new Long[] { 11L, 12L, 13L });
			m1.setAnswer(1, 2L, new Long[] { 21L, 22L, 23L });
			m1.setAnswer(2, 3L, new Long[] { 31L, 32L, 33L });
			final ExamResponses m2= new ExamResponses(3);
			// Model 2 shows question 3 first with answers 33, 32, 31, so its correct 33 is A.
			// Question 1 as 13, 12, 11 puts 11 at C, and question 2 in order puts 22 at B. The key
			// is A,C,B.
			m2.setAnswer(0, 3L, new Long[] { 33L, 32L, 31L });
			m2.setAnswer(1, 1L, new Long[] { 13L, 12L, 11L });
			m2.setAnswer(2, 2L, new Long[] { 21L, 22L, 23L });
			try (PreparedStatement ps= con.prepareStatement("INSERT INTO modelo_de_examen (id, codigo, configuracion, examen_id) VALUES (?, ?, ?, 1)")) {
				int codigo= 1;
				for (ExamResponses m : new ExamResponses[] { m1, m2 }) {
					final ByteArrayOutputStream bytes= new ByteArrayOutputStream();
					// The stream is closed before toByteArray, so all serialized bytes are flushed
					// into the array.
					try (ObjectOutputStream out= new ObjectOutputStream(bytes)) {
						out.writeObject(m);
					}
					ps.setInt(1, codigo);
					// codigo serves as both id and code, then moves on for the next model.
					ps.setInt(2, codigo++);
					ps.setBytes(3, bytes.toByteArray());
					ps.execute();
				}
			}
		}
	}

	/** Hoja escaneada (imagen en blanco) con su fichero de marcas (sin marcas si dni es null). */
	static void hoja(final Path carpeta, final String nombre, final String dni, final int modelo, final String respuestas)
			throws Exception {
		// The image is blank and the marks come from the .txt beside it. Without that file the
		// sheet fails for lack of reference rectangles.
		ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", carpeta.resolve(nombre + ".png").toFile());
		if (dni != null) {
			Files.writeString(carpeta.resolve(nombre + ".txt"), "dni=" + dni + "\nmodelo=" + modelo + "\nrespuestas=" + respuestas + "\n",
					StandardCharsets.UTF_8);
		}
	}
}
