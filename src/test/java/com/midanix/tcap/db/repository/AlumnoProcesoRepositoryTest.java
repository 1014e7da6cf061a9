// Reglas del motor de alumnos (AlumnoProcesoRepositoryImpl y la validación de la importación) sobre un esquema propio.
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.DataIntegrityViolationException;

import app.alumnos.importacion.PersonForm;
import app.exam.Course;
import app.exam.Student;
import app.exam.StudentCourse;
import app.persistence.TestSchema;

class AlumnoProcesoRepositoryTest {

	/**
	 * Schema used both for the TestSchema context and for the direct JDBC seed below.
	 */
	private static final String ESQUEMA= "tcap_test_h16_reglas";

	private static AlumnoCursoRepository matriculas;
	private static AlumnoRepository alumnos;
	private static long idCurso;

	@BeforeAll
	static void contexto() throws Exception {
		AnnotationConfigApplicationContext ctx= TestSchema.contexto(ESQUEMA);
		matriculas= ctx.getBean(AlumnoCursoRepository.class);
		alumnos= ctx.getBean(AlumnoRepository.class);
		// Seeds one centre, one subject and one course through plain JDBC. Each INSERT … SELECT
		// takes the parent id from its table, so it relies on that table holding a single row.
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			st.execute("INSERT INTO centro(codigo, nombre) VALUES ('C1', 'Centro')");
			st.execute("INSERT INTO asignatura(codigo, nombre, centro_id) SELECT 'FIS', 'Física', id FROM centro");
			st.execute("INSERT INTO curso(codigo, asignatura_id) SELECT '2025', id FROM asignatura");
			try (ResultSet rs= st.executeQuery("SELECT id FROM curso")) {
				rs.next();
				idCurso= rs.getLong(1);
			}
		}
	}

	/**
	 * The identifier is only set when one is given, so passing null leaves the form's own default;
	 * surnames are derived from the name.
	 */
	private static PersonForm persona(final String dni, final String identificador, final String nombre, final String correo) {
		PersonForm p= new PersonForm();
		if (identificador != null) {
			p.setIdentificador(identificador);
		}
		p.setDni(dni);
		p.setName(nombre);
		p.setSurnames("Apellido " + nombre);
		p.setEmail(correo);
		return p;
	}

	@Test
	void laImportacionMarcaDuplicadosEIdentificadoresYCorreosNoValidos() {
		PersonForm buena= persona("10000001A", null, "Ana", "ana@x.test");
		PersonForm mismoDni= persona("10000001A", "555", "Bea", "bea@x.test");
		PersonForm identificadorMalo= persona("10000003C", "12a", "Carla", null);
		PersonForm correoRepetido= persona("10000004D", null, "Dora", "ana@x.test");
		PersonForm correoMalo= persona("10000005E", null, "Elena", "sin-arroba");
		PersonForm sinDni= persona(null, "556", "Fabiola", null);
		// validarAlumnos flags each form in place. Bea repeats Ana's DNI, Carla's identifier "12a"
		// is not numeric, Dora repeats Ana's email, Elena's email has no "@", and Fabiola has no
		// DNI.
		List<PersonForm> filas= alumnos.validarAlumnos(new ArrayList<>(List.of(buena, mismoDni, identificadorMalo, correoRepetido, correoMalo, sinDni)));

		// All six rows come back, including invalid ones, which are flagged rather than dropped.
		assertEquals(6, filas.size());
		assertTrue(buena.defaultSendEmail());
		assertTrue(mismoDni.isDniDuplicado());
		// Any flagged problem, not only a bad email, turns off the default of sending an email.
		assertFalse(mismoDni.defaultSendEmail());
		assertTrue(identificadorMalo.isIdentificadorIncorrecto());
		assertTrue(correoRepetido.isCorreoDuplicado());
		assertFalse(correoMalo.defaultSendEmail());
		assertFalse(identificadorMalo.defaultSendEmail());
		assertTrue(sinDni.isDniIncorrecto());
	}

	@Test
	void seGuardanLasFilasValidasYElMismoAlumnoNoSeRepite() {
		// A Course carrying only the id is enough for the enrolment to reference the seeded
		// course.
		Course curso= Course.builder().setId(idCurso).build();
		PersonForm nuevo= persona("20000001A", null, "Nuria", "nuria@x.test");
		PersonForm malo= persona("20000002B", null, "Olga", "sin-arroba");
		// Only valid rows are saved: Olga's email without "@" leaves her out, as checked two lines
		// below.
		matriculas.saveAlumnos(curso, alumnos.validarAlumnos(new ArrayList<>(List.of(nuevo, malo))));
		Student guardado= alumnos.findAlumnoByDni("20000001A").orElseThrow();
		// No identifier was given, and the stored one is the numeric part of the DNI: 20000001A
		// gives 20000001.
		assertEquals(20000001, guardado.getIdentifier());
		assertFalse(alumnos.findAlumnoByDni("20000002B").isPresent());

		// Otra importación con el mismo alumno y otro correo: se actualiza, no se duplica
		matriculas.saveAlumnos(curso, List.of(persona("20000001A", null, "Nuria", "nuria.nueva@x.test")));
		assertEquals("nuria.nueva@x.test", alumnos.findAlumnoByDni("20000001A").orElseThrow().getEmail());
		assertTrue(matriculas.findAlumnoByIdAndDni(idCurso, "20000001A").isPresent());
		// With -1 the identifier 20000001 is found in the course; passing the student's own id
		// gives false, so that id is left out of the check.
		assertTrue(matriculas.existsAlumnoInCurso(-1L, idCurso, 20000001));
		assertFalse(matriculas.existsAlumnoInCurso(guardado.getId(), idCurso, 20000001));
		// The "2000" and "nuria" filters together match exactly the one enrolment made above.
		assertEquals(1, matriculas.findCursoAlumnos(null, null, idCurso, "2000", null, "nuria").size());
	}

	@Test
	void unCorreoDeOtroAlumnoSeRechazaYLaBajaQuitaLaMatricula() {
		Course curso= Course.builder().setId(idCurso).build();
		StudentCourse primero= matriculas.saveAlumno(new StudentCourse(
				Student.builder().setDni("30000001A").setIdentifier(30000001).setNombre("Pilar").setApellidos("Ruiz").setEmail("pilar@x.test").build(), curso));
		// A second student with Pilar's email breaks the database unique constraint
		// alu_unq_correo. The driver message that names it sits two causes down the exception
		// chain.
		DataIntegrityViolationException e= assertThrows(DataIntegrityViolationException.class, () -> matriculas.saveAlumno(new StudentCourse(
				Student.builder().setDni("30000002B").setIdentifier(30000002).setNombre("Quique").setApellidos("Sanz").setEmail("pilar@x.test").build(), curso)));
		assertTrue(e.getCause().getCause().getMessage().toLowerCase().contains("alu_unq_correo"));

		// Removing a student from the course deletes only the enrolment; the student row remains,
		// as the last assertion checks.
		matriculas.removeAlumnosFromCurso(idCurso, Set.of(primero.getStudent().getId()));
		assertFalse(matriculas.findAlumnoByIdAndCursoId(idCurso, primero.getStudent().getId()).isPresent());
		assertTrue(alumnos.findAlumnoByDni("30000001A").isPresent());
	}
}
