/*
 * Writes maps through two JSON column converters and reads them back, and checks that enum codes
 * map back to their constants. The first test compares the decimal map after a write and read,
 * fixes the exact JSON of the integer-array map, and expects a RuntimeException on malformed text.
 * The second test walks every BlankAnswerRule through getCode and fromCode.
 */
package app.converter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import app.enums.BlankAnswerRule;

/** Las columnas JSON de los méritos de un alumno (StudentMerit) y el código de la regla de respuestas en blanco. */
class MeritConvertersTest {

	@Test
	void puntuacionesYMeritosVuelvenDeLaColumnaJson() {
		// Map equality ignores order, so LinkedHashMap only keeps the written order predictable.
		final Map<Long, BigDecimal> puntuaciones= new LinkedHashMap<>();
		puntuaciones.put(7L, new BigDecimal("1.50"));
		puntuaciones.put(12L, new BigDecimal("-0.25"));
		final BigDecimalMapConverter decimales= new BigDecimalMapConverter();
		final Map<Long, BigDecimal> leidas= decimales.convertToEntityAttribute(decimales.convertToDatabaseColumn(puntuaciones));
		// BigDecimal.equals compares scale, so 1.50 must come back as 1.50, not 1.5.
		assertEquals(puntuaciones, leidas);

		final Map<Long, Integer[]> meritos= Map.of(3L, new Integer[] { 2, 0, 5 });
		final IntegerArrayMapConverter enteros= new IntegerArrayMapConverter();
		final String json= enteros.convertToDatabaseColumn(meritos);
		// The Long key is written as the JSON string "3" and read back as 3L.
		assertEquals("{\"3\":[2,0,5]}", json);
		// Integer arrays compare by reference, which is why assertArrayEquals is used.
		assertArrayEquals(new Integer[] { 2, 0, 5 }, enteros.convertToEntityAttribute(json).get(3L));

		assertThrows(RuntimeException.class, () -> decimales.convertToEntityAttribute("{no es json"));
	}

	@Test
	void reglaDeRespuestasEnBlancoPorCodigo() {
		for (final BlankAnswerRule regla : BlankAnswerRule.values())
			assertEquals(regla, BlankAnswerRule.fromCode(regla.getCode()));
		// An unknown code yields null rather than an exception.
		assertEquals(null, BlankAnswerRule.fromCode("X"));
		// DEFAULT_CODE must be the default rule's code wrapped in single quotes.
		assertEquals("'" + BlankAnswerRule.defaultRule().getCode() + "'", BlankAnswerRule.DEFAULT_CODE);
	}
}
