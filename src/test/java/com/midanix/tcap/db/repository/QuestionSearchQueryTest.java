/*
 * Loads one centre, subject, course, two topics and two questions with answers and tags into a
 * MariaDB test schema over plain JDBC. It then calls PreguntaRepository.findPreguntasFiltradas
 * with empty text arguments, as the search form leaves them. The repository comes from the context
 * that TestSchema builds for the same schema.
 */
package com.midanix.tcap.db.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.dto.QuestionDto;
import app.persistence.TestSchema;

/** Consulta de la búsqueda de preguntas (QuestionSearch) con los campos de texto vacíos, como los deja el formulario. */
class QuestionSearchQueryTest {

	/**
	 * Used both for the Spring context and in the JDBC URL, so both reach the same schema.
	 */
	private static final String ESQUEMA = "tcap_test_h17_busqueda";

	@Test
	void camposVaciosNoFiltranYLasRespuestasSeCuentanUnaVez() throws Exception {
		final PreguntaRepository preguntas = TestSchema.contexto(ESQUEMA).getBean(PreguntaRepository.class);
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st = con.createStatement()) {
			st.execute("insert into centro (id,codigo,nombre) values (1,'IES1','Instituto Uno')");
			st.execute("insert into asignatura (id,codigo,nombre,centro_id) values (1,'MAT','Matematicas',1)");
			st.execute("insert into curso (id,codigo,asignatura_id,grupo_id) values (1,'2026-A',1,1)");
			st.execute("insert into tema (id,capitulo,titulo,curso_id) values (1,1,'Algebra',1),(2,2,'Geometria',1)");
			st.execute("insert into pregunta (id,cuestion,dificultad) values (1,'Suma',4),(2,'Angulos',4)");
			st.execute("insert into pregunta_tema (pregunta_id,tema_id,orden) values (1,1,1),(2,2,1)");
			// Question 1 gets three answers and two tags, so a count taken over a join with its
			// tags would give 6 instead of the 3 checked below.
			st.execute("insert into respuesta (pregunta_id,orden,texto,es_correcta) values (1,0,'3','F'),(1,1,'4','T'),(1,2,'5','F'),(2,0,'90','F'),(2,1,'180','T')");
			st.execute("insert into etiqueta (nombre) values ('suma'),('basico')");
			st.execute("insert into pregunta_etiqueta (pregunta_id,etiqueta_nombre) values (1,'suma'),(1,'basico')");
		}
		// Empty strings must not act as filters, so both questions come back.
		final List<QuestionDto> todas = preguntas.findPreguntasFiltradas(1L, null, null, null, null, null, 0, 9, "", "", "");
		assertEquals(2, todas.size());
		assertEquals(3L, todas.get(0).getNumRespuestas());
		// Only question 1 carries the tag suma, so one row is expected.
		final List<QuestionDto> conEtiqueta = preguntas.findPreguntasFiltradas(1L, null, null, null, null, null, 0, 9, "", "", "suma");
		assertEquals(1, conEtiqueta.size());
		// A single space in the first text argument must also be ignored, leaving only the filter
		// from 2L.
		assertEquals(1L, preguntas.findPreguntasFiltradas(1L, null, null, 2L, null, null, 0, 9, " ", "", "").size());
	}
}
