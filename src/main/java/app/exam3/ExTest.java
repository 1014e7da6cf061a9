package app.exam3;

import java.io.Serializable;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Respuestas leídas de la hoja: matriz de preguntas (filas) por opciones (columnas), 1 = marcada.
 */
@Getter
@Setter
@ToString
public class ExTest implements Serializable {

	private static final long serialVersionUID = 2305853473962641781L;

	private boolean ok;

	private int questions;

	private int answers;

	private int[][] test = new int[TcapExamProcessor.MAX_ANSWERS][TcapExamProcessor.MAX_QUESTIONS];

	/**
	 * Establece el valor de una celda.
	 *
	 * @param valor valor (1 = marcada)
	 * @param pregunta índice de la pregunta
	 * @param opcion índice de la opción
	 */
	public void setCell(final int valor, final int pregunta, final int opcion) {
		// Indices are not checked against questions or answers; any index outside the array bounds
		// throws ArrayIndexOutOfBoundsException.
		this.test[pregunta][opcion] = valor;
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(this.test);
	}

	/**
	 * Equality and hashCode use only the mark matrix. The ok, questions and answers fields are
	 * ignored, so two reads with the same marks are equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		return this == obj || obj != null && this.getClass() == obj.getClass() && Arrays.deepEquals(this.test, ((ExTest) obj).test);
	}
}
