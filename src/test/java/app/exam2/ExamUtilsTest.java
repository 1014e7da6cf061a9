// Reglas de ExamUtils en las que se apoyan las pantallas: número y letra del DNI/NIE (la letra, con la comprobación
// que hace el formulario de importación de alumnos), formato del nombre del alumno, requisitos de las claves,
// enmascarado del DNI, puntuación del enunciado y la conexión con la BD guardada en ExamConfig.
package app.exam2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.midanix.base.tool.MiscBase;

import app.alumnos.importacion.PersonForm;
import app.exam2.ExamUtils.StudentNameFormat;

class ExamUtilsTest {

	@Test
	void numeroDelDni() {
		assertEquals(12345678, ExamUtils.parseDniNumber("12345678Z"));
		// Spaces, dots, the hyphen and a lower-case letter are ignored.
		assertEquals(12345678, ExamUtils.parseDniNumber(" 12.345.678-z "));
		// La letra inicial del NIE cuenta como 0, 1 o 2
		assertEquals(1234567, ExamUtils.parseDniNumber("x1234567L"));
		assertEquals(11234567, ExamUtils.parseDniNumber("Y1234567X"));
		assertEquals(21234567, ExamUtils.parseDniNumber("Z1234567R"));
		// Sin cifras, demasiadas cifras o nulo: sin número
		assertNull(ExamUtils.parseDniNumber(""));
		assertNull(ExamUtils.parseDniNumber("ABC"));
		// Ten digits is too many.
		assertNull(ExamUtils.parseDniNumber("1234567890"));
		assertNull(ExamUtils.parseDniNumber(null));
	}

	@Test
	void letraDelDniAlValidarElAlumno() {
		// ExamConfig is a shared instance, so settings persist between tests. Each test sets what
		// it relies on, and this one leaves validation off.
		ExamConfig.getInstance().setValidarDni(true);
		// Letras de control correctas de DNI y NIE (número % 23 en "TRWAGMYFPDXBNJZSQVHLCKE")
		for (String dni : new String[] { "12345678Z", "x1234567l", "Y1234567X", "Z1234567R" }) {
			assertTrue(alumno(dni).defaultSendEmail(), dni);
		}
		// Letra equivocada, sin letra o con cifras de menos
		for (String dni : new String[] { "12345678A", "X1234567T", "12345678", "1234567Z" }) {
			assertFalse(alumno(dni).defaultSendEmail(), dni);
		}
		// Sin la validación configurada, la letra no se comprueba
		ExamConfig.getInstance().setValidarDni(false);
		assertTrue(alumno("12345678A").defaultSendEmail());
	}

	private static PersonForm alumno(String dni) {
		PersonForm alumno= new PersonForm();
		alumno.setDni(dni);
		alumno.setSurnames("García López");
		alumno.setName("Ana");
		return alumno;
	}

	@Test
	void formatoDelNombre() {
		ExamConfig.getInstance().setStudentFormat(StudentNameFormat.APELLIDOS_NOMBRE);
		// Both parts are trimmed before joining.
		assertEquals("García López, Ana", ExamUtils.replaceNamePlaceholders(" García López ", "Ana "));
		ExamConfig.getInstance().setStudentFormat(StudentNameFormat.NOMBRE_APELLIDOS);
		assertEquals("Ana García López", ExamUtils.replaceNamePlaceholders("García López", "Ana"));
		// Sin formato configurado: apellidos, nombre
		ExamConfig.getInstance().setStudentFormat(null);
		assertEquals("García López, Ana", ExamUtils.replaceNamePlaceholders("García López", "Ana"));
		// Si falta una parte queda la otra, sin separador
		assertEquals("García López", ExamUtils.replaceNamePlaceholders("García López", null));
		// A blank surname counts as missing.
		assertEquals("Ana", ExamUtils.replaceNamePlaceholders(" ", "Ana"));
	}

	@Test
	void requisitosDeLaClave() {
		assertTrue(ExamUtils.isValidPassword("Clave123"));
		assertFalse(ExamUtils.isValidPassword("Clav123"), "menos de 8 caracteres");
		assertFalse(ExamUtils.isValidPassword("clave123"), "sin mayúsculas");
		assertFalse(ExamUtils.isValidPassword("CLAVE123"), "sin minúsculas");
		assertFalse(ExamUtils.isValidPassword("ClaveSinNumero"), "sin números");
		assertFalse(ExamUtils.isValidPassword(null));
	}

	@Test
	void enmascararTexto() {
		// Keeps 2 leading and 1 trailing characters and masks the 6 between them.
		assertEquals("12******Z", ExamUtils.maskText("12345678Z", "*", false, 2, 1));
		// Invertido: se ocultan los extremos
		assertEquals("##345678#", ExamUtils.maskText("12345678Z", "#", true, 2, 1));
		// Sin símbolo se usa el asterisco
		assertEquals("***45678Z", ExamUtils.maskText("12345678Z", null, false, 0, 6));
		assertNull(ExamUtils.maskText(null, "*", false, 2, 1));
	}

	@Test
	void puntuacionDelEnunciado() {
		// Suma de las puntuaciones de los criterios (las nulas no cuentan), sin ceros a la derecha
		assertEquals("<b>¿Capital?</b> (" + MiscBase.formatNumber(new BigDecimal("1.5")) + ")",
				ExamUtils.appendScore("¿Capital?", true, Arrays.asList(0.5, null, new BigDecimal("1.000"))));
		assertEquals("¿Capital? (" + MiscBase.formatNumber(new BigDecimal("2")) + ")",
				ExamUtils.appendScore("¿Capital?", false, List.of(2)));
		// Sin puntuaciones solo se aplica la negrita
		assertEquals("¿Capital?", ExamUtils.appendScore("¿Capital?", false, List.of()));
		// Null text gives an empty bold tag; a null list adds no score.
		assertEquals("<b></b>", ExamUtils.appendScore(null, true, null));
	}

	@Test
	void conexionConLaBaseDeDatos() {
		// The comma form "host,port,database" is stored as "host:port/database".
		ExamUtils.setDbUrl("servidor,3307,tcap_centro");
		assertEquals("servidor:3307/tcap_centro", ExamUtils.getDbUrl());
		assertEquals("servidor", ExamUtils.getServerHost());
		assertEquals("3307", ExamUtils.getServerPort());
		assertEquals("tcap_centro", ExamUtils.getServerDatabase());
		// Ya con el formato guardado se conserva
		ExamUtils.setDbUrl("127.0.0.1:3306/tcap");
		assertEquals("127.0.0.1", ExamUtils.getServerHost());
		assertTrue(ExamUtils.isLocalServerConfigured());
		// Ruta de una BD local: sin equipo, puerto ni esquema
		ExamUtils.setDbUrl("/home/profesor/tcap/bd");
		assertEquals("/home/profesor/tcap/bd", ExamUtils.getDbUrl());
		assertNull(ExamUtils.getServerHost());
		assertNull(ExamUtils.getServerPort());
		assertNull(ExamUtils.getServerDatabase());
		assertFalse(ExamUtils.isLocalServerConfigured());
	}

	@Test
	void equipoLocal() {
		assertTrue(ExamUtils.isLocalHost("localhost"));
		assertTrue(ExamUtils.isLocalHost(" 127.0.0.1 "));
		assertTrue(ExamUtils.isLocalHost("0.0.0.0"));
		// Dirección de documentación (RFC 5737), nombre que no existe, vacío o nulo
		assertFalse(ExamUtils.isLocalHost("192.0.2.10"));
		// .invalid is a reserved top-level domain and never resolves.
		assertFalse(ExamUtils.isLocalHost("equipo.invalid"));
		assertFalse(ExamUtils.isLocalHost(" "));
		assertFalse(ExamUtils.isLocalHost(null));
	}
}
