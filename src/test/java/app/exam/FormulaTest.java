// Reglas de cálculo de la nota de Formula.gradeFromCounts: criterio estándar, por parámetros (penalización o pesos,
// con el tope de suspenso), por fórmula (evaluador de expresiones) y específico con corte.
// Los valores esperados están calculados a mano a partir de la regla de cada criterio.
package app.exam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.midanix.base.exception.InfrastructureException;

import app.enums.GradingCriteria;
import app.enums.ScoringMode;

class FormulaTest {

	/** Compara sin tener en cuenta la escala (la nota sale con 6 decimales). */
	private static void nota(String esperada, BigDecimal obtenida) {
		// compareTo ignores the scale, so "5" matches 5.000000.
		assertEquals(0, new BigDecimal(esperada).compareTo(obtenida), () -> "esperada " + esperada + ", obtenida " + obtenida);
	}

	@Test
	void criterioEstandar() {
		// Counts as used here are answers per question, correct, wrong, blank and failed basic.
		// The default total is their sum, 6 + 3 + 1 = 10.
		Formula f= Formula.builder().build();
		// 4 respuestas: cada fallo resta 1/3 de acierto; (6 - 3/3) * 10 / 10
		nota("5", f.gradeFromCounts(4, 6, 3, 1, 0));
		// Con una sola respuesta no hay penalización
		nota("6", f.gradeFromCounts(1, 6, 3, 1, 0));
		// Nota negativa: se queda en la mínima (0); sin preguntas: 0
		nota("0", f.gradeFromCounts(4, 0, 6, 0, 0));
		// With zero questions the result is 0, not a division by zero.
		nota("0", f.gradeFromCounts(4, 0, 0, 0, 0));
		// El total de preguntas configurado manda sobre la suma de recuentos: 5 * 10 / 20
		f.setTotalPreguntas(20);
		// (6 - 3/3) * 10 / 20 = 2.5.
		nota("2.5", f.gradeFromCounts(4, 6, 3, 1, 0));
	}

	@Test
	void criterioParametros() {
		Formula pen= Formula.builder().setCriterio(GradingCriteria.PARAMETROS).setParametro(ScoringMode.PENALIZACION)
				.setPenalizacionFallo(new BigDecimal("3")).build();
		// Cada fallo resta 1/3; en blanco sin penalización (0 no resta): (6 - 1) * 10 / 10
		nota("5", pen.gradeFromCounts(4, 6, 3, 1, 0));
		// Cada 2 en blanco restan 1: (6 - 1 - 1/2) * 10 / 10
		pen.setPenalizacionEnBlanco(new BigDecimal("2"));
		nota("4.5", pen.gradeFromCounts(4, 6, 3, 1, 0));

		Formula pesos= Formula.builder().setCriterio(GradingCriteria.PARAMETROS).setParametro(ScoringMode.PESOS)
				.setPesoFallo(-1).setPesoEnBlanco(0).setNotaMaxima(new BigDecimal("20")).build();
		// (6 - 3 + 0) * 20 / 10
		nota("6", pesos.gradeFromCounts(4, 6, 3, 1, 0));
		// Nunca por encima de la máxima: (10 + 10 * 2) * 20 / 20 = 30 -> 20
		pesos.setPesoEnBlanco(2);
		nota("20", pesos.gradeFromCounts(4, 10, 0, 10, 0));

		// Sin el mínimo de correctas, o con una básica fallada, la nota no pasa de la máxima de suspenso
		Formula tope= Formula.builder().setCriterio(GradingCriteria.PARAMETROS).setMinimoCorrectas(7)
				.setNotaMaximaSuspenso(new BigDecimal("4.5")).build();
		// Only 6 correct, below the minimum of 7, so the raw 6 is capped at 4.5.
		nota("4.5", tope.gradeFromCounts(4, 6, 0, 4, 0));
		nota("7", tope.gradeFromCounts(4, 7, 0, 3, 0));
		// The same 7 correct, but one failed basic question brings back the cap.
		nota("4.5", tope.gradeFromCounts(4, 7, 0, 3, 1));
		// Por debajo del tope se queda como está
		nota("3", tope.gradeFromCounts(4, 3, 0, 7, 0));
	}

	@Test
	void criterioFormula() {
		Formula f= Formula.builder().setCriterio(GradingCriteria.FORMULA).setFormula("(c - e / p) * v / n")
				.setPenalizacionFallo(new BigDecimal("3")).build();
		// Variables en minúsculas: (6 - 3/3) * 10 / 10
		nota("5", f.gradeFromCounts(4, 6, 3, 1, 0));
		// Penalización en porcentaje: P = 100 / 25 = 4; (8 - 2/4) * 10 / 10
		f.setPenalizacionPorcentaje(true);
		f.setPenalizacionFallo(new BigDecimal("25"));
		nota("7.5", f.gradeFromCounts(4, 8, 2, 0, 0));
		// Coma decimal, blancos con Q, respuestas R y signo unario: 6 * 0,5 - 2 * 0,25 + -R / 4
		f.setFormula("C * 0,5 - B * Q + -R / 4");
		f.setPenalizacionEnBlanco(new BigDecimal("0.25"));
		// 6 * 0.5 - 2 * 0.25 + -4 / 4 = 3 - 0.5 - 1 = 1.5, with R taken from the first argument
		// (4).
		nota("1.5", f.gradeFromCounts(4, 6, 2, 2, 0));
		// Dividir entre 0 da 0; el resultado queda entre la mínima y la máxima
		f.setFormula("C / (E - E) + 1");
		nota("1", f.gradeFromCounts(4, 6, 2, 2, 0));
		f.setFormula("C * 100");
		// 600 is capped at the maximum of 10. On the next line, -6 is raised to the minimum of 0.
		nota("10", f.gradeFromCounts(4, 6, 2, 2, 0));
		f.setFormula("-C");
		nota("0", f.gradeFromCounts(4, 6, 2, 2, 0));
		// Fórmulas incorrectas
		for (String mala : new String[] { "C +", "(C - E", "C * X", "C E", "1..2", "" }) {
			f.setFormula(mala);
			assertThrows(InfrastructureException.class, () -> f.gradeFromCounts(4, 6, 2, 2, 0), mala);
		}
	}

	@Test
	void criteriosEspecificoYAvanzado() {
		Formula f= Formula.builder().setCriterio(GradingCriteria.ESPECIFICO).setPenalizacionFallo(new BigDecimal("3"))
				.setCorte(2).build();
		// Neto 6 - 3/3 = 5; por encima del corte: (5 - 2) * 10 / (10 - 2)
		nota("3.75", f.gradeFromCounts(4, 6, 3, 1, 0));
		// Neto en el corte o por debajo: 0
		f.setCorte(5);
		nota("0", f.gradeFromCounts(4, 6, 3, 1, 0));
		// El avanzado no se calcula con recuentos
		f.setCriterio(GradingCriteria.AVANZADO);
		// This gives 0 rather than an exception.
		nota("0", f.gradeFromCounts(4, 6, 3, 1, 0));
	}
}
