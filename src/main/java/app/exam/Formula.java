/*
 * The stored grading rule of a test exam, sharing its primary key with the exam, together with the
 * arithmetic that turns answer counts into a grade. gradeFromCounts chooses a strategy from
 * criterio: answer weights or penalty divisors, a user formula run by the nested Evaluador, a
 * cut-off on net correct answers, or the default correction by number of options. Every branch
 * except AVANZADO then clamps the grade between notaMinima and notaMaxima. The builder defaults
 * match the column defaults.
 */
package app.exam;

import com.midanix.base.exception.InfrastructureException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import app.enums.BlankAnswerRule;
import app.enums.GradingCriteria;
import app.enums.ScoringMode;

/**
 * Criterio de corrección de un examen tipo test; comparte el identificador con el examen.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "formula")
@org.hibernate.annotations.Table(appliesTo = "formula", comment = "Criterio de corrección de un examen")
@Check(constraints = "es_porcentaje IN ('T', 'F')")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder(setterPrefix = "set")
public class Formula implements Serializable, Cloneable {

	private static final long serialVersionUID = 2081437695283346051L;

	@Id
	@Column(updatable = false, nullable = false)
	@Setter(AccessLevel.NONE)
	private Long id;

	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "for_fk_examen"))
	@MapsId
	private Exam examen;

	@NotNull
	@Column(name = "tipo_criterio", nullable = false, length = 1)
	@ColumnDefault(GradingCriteria.DEFAULT_CODE)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "app.enums.GradingCriteria"))
	@Builder.Default
	private GradingCriteria criterio = GradingCriteria.defaultCriteria();

	@NotNull
	@Column(name = "tipo_parametro", nullable = false, length = 1)
	@ColumnDefault(ScoringMode.DEFAULT_CODE)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "app.enums.ScoringMode"))
	@Builder.Default
	private ScoringMode parametro = ScoringMode.defaultMode();

	@NotNull
	@Column(name = "tipo_invalidado", nullable = false, length = 1)
	@ColumnDefault(BlankAnswerRule.DEFAULT_CODE)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "app.enums.BlankAnswerRule"))
	@Builder.Default
	private BlankAnswerRule invalidado = BlankAnswerRule.defaultRule();

	@Size(max = 4000)
	@Column(name = "formula", length = 4000)
	private String formula;

	@NotNull
	@Column(name = "basicas", nullable = false, precision = 3)
	@ColumnDefault("0")
	@Builder.Default
	private Integer basicas = 0;

	@NotNull
	@Column(name = "min_respuestas", nullable = false, precision = 3)
	@ColumnDefault("0")
	@Builder.Default
	private Integer minimoCorrectas = 0;

	@NotNull
	@Column(name = "nota_maxima", nullable = false, precision = 6, scale = 3)
	@ColumnDefault("10")
	@Builder.Default
	private BigDecimal notaMaxima = BigDecimal.TEN;

	@NotNull
	@Column(name = "nota_maxima_suspenso", nullable = false, precision = 6, scale = 3)
	@ColumnDefault("0")
	@Builder.Default
	private BigDecimal notaMaximaSuspenso = BigDecimal.ZERO;

	@NotNull
	@Column(name = "nota_minima", nullable = false, precision = 6, scale = 3)
	@ColumnDefault("0")
	@Builder.Default
	private BigDecimal notaMinima = BigDecimal.ZERO;

	@NotNull
	@Column(name = "pen_blanco", nullable = false, precision = 6, scale = 3)
	@ColumnDefault("0")
	@Builder.Default
	private BigDecimal penalizacionEnBlanco = BigDecimal.ZERO;

	@NotNull
	@Column(name = "pen_fallo", nullable = false, precision = 6, scale = 3)
	@ColumnDefault("0")
	@Builder.Default
	private BigDecimal penalizacionFallo = BigDecimal.ZERO;

	@NotNull
	@Column(name = "peso_blanco", nullable = false, precision = 3)
	@ColumnDefault("0")
	@Builder.Default
	private Integer pesoEnBlanco = 0;

	@NotNull
	@Column(name = "peso_fallo", nullable = false, precision = 3)
	@ColumnDefault("-1")
	@Builder.Default
	private Integer pesoFallo = -1;

	/**
	 * Zero means the total is the number of counted questions; because the field is a primitive,
	 * the builder leaves it at 0.
	 */
	@Column(name = "total_preguntas", nullable = false, precision = 4)
	@ColumnDefault("0")
	private int totalPreguntas;

	@NotNull
	@Column(name = "corte", nullable = false, precision = 4)
	@ColumnDefault("0")
	@Builder.Default
	private Integer corte = 0;

	/**
	 * When true, the formula criterion reads pen_fallo as a percentage and turns it into the
	 * divisor 100/value.
	 */
	@Type(type = "true_false")
	@Column(name = "es_porcentaje", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean penalizacionPorcentaje;

	public void setExam(final Exam examen) {
		this.examen = examen;
	}

	/**
	 * Calcula la nota de un examen a partir de los recuentos de sus respuestas.
	 *
	 * @param respuestas número de respuestas de cada pregunta
	 * @param aciertos preguntas acertadas
	 * @param fallos preguntas falladas
	 * @param blancos preguntas en blanco
	 * @param basicas preguntas básicas falladas
	 * @return nota con el criterio del examen
	 */
	public BigDecimal gradeFromCounts(final int respuestas, final int aciertos, final int fallos, final int blancos,
			final int basicas) {
		final int preguntas = aciertos + fallos + blancos;
		// A positive configured total takes priority: with 40 configured and 30 counted questions,
		// the grade is computed over 40.
		final int total = totalPreguntas > 0 ? totalPreguntas : preguntas;
		final double maxima = valor(notaMaxima, 10);
		double nota;
		// Returns early so that the divisions by total below cannot divide by zero.
		if (total == 0) {
			return BigDecimal.ZERO;
		}
		// A null criterion falls back to ESTANDAR, which is handled by the default branch.
		switch (criterio == null ? GradingCriteria.ESTANDAR : criterio) {
			case PARAMETROS:
				if (parametro == ScoringMode.PESOS) {
					// Example: 6 right, 2 wrong, 2 blank, pesoFallo -1, pesoEnBlanco 0, maximum
					// 10, total 10 gives (6 - 2 + 0) * 10 / 10 = 4.
					nota = (aciertos + fallos * valor(pesoFallo) + blancos * valor(pesoEnBlanco)) * maxima / total;
				} else {
					// With penalizacionFallo 3, the same counts give (6 - 2/3) * 10 / 10 = 5.333.
					// A null or zero divisor subtracts nothing.
					nota = (aciertos - fraccion(fallos, penalizacionFallo) - fraccion(blancos, penalizacionEnBlanco))
							* maxima / total;
				}
				// Too few correct answers, or any failed basic question, caps the grade at
				// notaMaximaSuspenso, which is 0 when null.
				if (aciertos < valor(minimoCorrectas) || basicas > 0) {
					nota = Math.min(nota, valor(notaMaximaSuspenso, 0));
				}
				break;
			case FORMULA:
				double penalizacion = valor(penalizacionFallo, 0);
				if (penalizacionPorcentaje && penalizacion != 0) {
					// For example, a percentage of 25 becomes P = 4.
					penalizacion = 100 / penalizacion;
				}
				// The variables are C right, E wrong, B blank, P wrong-answer penalty, Q blank
				// penalty, V maximum grade, N total and R options per question. A null or empty
				// formula makes Evaluador throw, because no factor can be read.
				nota = new Evaluador(formula, Map.of("C", (double) aciertos, "E", (double) fallos, "B", (double) blancos,
						"P", penalizacion, "Q", valor(penalizacionEnBlanco, 0), "V", maxima, "N", (double) total, "R",
						(double) respuestas)).evaluar();
				break;
			case ESPECIFICO:
				final double neto = aciertos - fraccion(fallos, penalizacionFallo);
				final double cortePreguntas = valor(corte);
				// Example: total 20, corte 5, 10 right, 3 wrong, penalty 3 gives net 9 and (9 - 5)
				// * 10 / 15 = 2.667. A net at or below the cut, or a cut not below the total,
				// gives 0.
				nota = neto <= cortePreguntas || total <= cortePreguntas ? 0
						: (neto - cortePreguntas) * maxima / (total - cortePreguntas);
				break;
			case AVANZADO:
				// Returns zero directly, skipping the notaMinima floor and the six-decimal scale.
				return BigDecimal.ZERO;
			default:
				// Each wrong answer cancels 1/(R-1) of a right one: with 4 options, 6 right, 3
				// wrong and total 10 the result is (6 - 1) * 10 / 10 = 5. With one option or none
				// there is no penalty.
				nota = respuestas > 1 ? (aciertos - (double) fallos / (respuestas - 1)) * maxima / total
						: aciertos * maxima / total;
				break;
		}
		// The floor is applied before the ceiling, so if notaMinima exceeds the maximum, the
		// maximum wins.
		nota = Math.max(nota, valor(notaMinima, 0));
		return BigDecimal.valueOf(Math.min(nota, maxima)).setScale(6, RoundingMode.HALF_UP);
	}

	private static double valor(final BigDecimal valor, final double defecto) {
		return valor == null ? defecto : valor.doubleValue();
	}

	private static int valor(final Integer valor) {
		return valor == null ? 0 : valor;
	}

	/** Parte de acierto que restan las respuestas dadas (cada una resta 1/divisor; divisor 0 no resta). */
	private static double fraccion(final int cantidad, final BigDecimal divisor) {
		// Example: 3 wrong answers with divisor 4 subtract 0.75.
		return divisor == null || divisor.signum() == 0 ? 0 : cantidad / divisor.doubleValue();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id != null && id.equals(((Formula) obj).getId());
	}

	@Override
	public String toString() {
		return "Formula(id=" + id + ", criterio=" + criterio + ", formula=" + formula + ")";
	}

	/**
	 * Evaluador de expresiones aritméticas (+, -, *, /, paréntesis, números y variables de una letra).
	 */
	private static final class Evaluador {
		private final String texto;
		private final Map<String, Double> variables;
		private int pos;

		private Evaluador(final String texto, final Map<String, Double> variables) {
			// Upper-casing makes variable names case-insensitive, and commas become decimal
			// points, so "c*0,5" reads as C*0.5.
			this.texto = texto == null ? "" : texto.toUpperCase().replace(',', '.');
			this.variables = variables;
		}

		/**
		 * The whole text must be consumed; trailing input such as the ")" in "C)" raises an error.
		 */
		private double evaluar() {
			final double valor = suma();
			saltarBlancos();
			if (pos < texto.length()) {
				throw error();
			}
			return valor;
		}

		/**
		 * Sums are made of products and products of factors, so * and / bind tighter than + and -,
		 * and both levels group to the left: "C-E-B" is (C-E)-B.
		 */
		private double suma() {
			double valor = producto();
			while (true) {
				saltarBlancos();
				if (consumir('+')) {
					valor += producto();
				} else if (consumir('-')) {
					valor -= producto();
				} else {
					return valor;
				}
			}
		}

		private double producto() {
			double valor = factor();
			while (true) {
				saltarBlancos();
				if (consumir('*')) {
					valor *= factor();
				} else if (consumir('/')) {
					final double divisor = factor();
					// Division by zero yields 0 instead of infinity or NaN.
					valor = divisor == 0 ? 0 : valor / divisor;
				} else {
					return valor;
				}
			}
		}

		private double factor() {
			saltarBlancos();
			// Unary signs recurse, so "--C" equals C.
			if (consumir('-')) {
				return -factor();
			}
			if (consumir('+')) {
				return factor();
			}
			if (consumir('(')) {
				final double valor = suma();
				saltarBlancos();
				if (!consumir(')')) {
					throw error();
				}
				return valor;
			}
			final int inicio = pos;
			// A name is a letter followed by letters or digits. Any name missing from the map,
			// such as "X" or "CE", is an error.
			if (pos < texto.length() && Character.isLetter(texto.charAt(pos))) {
				while (pos < texto.length() && Character.isLetterOrDigit(texto.charAt(pos))) {
					pos++;
				}
				final Double valor = variables.get(texto.substring(inicio, pos));
				if (valor == null) {
					throw error();
				}
				return valor;
			}
			// Digits and dots are scanned together, so "1.2.3" is scanned but then fails in
			// parseDouble and is reported as a formula error.
			while (pos < texto.length() && (Character.isDigit(texto.charAt(pos)) || texto.charAt(pos) == '.')) {
				pos++;
			}
			if (inicio == pos) {
				throw error();
			}
			try {
				return Double.parseDouble(texto.substring(inicio, pos));
			} catch (final NumberFormatException e) {
				throw error();
			}
		}

		private boolean consumir(final char c) {
			if (pos < texto.length() && texto.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void saltarBlancos() {
			while (pos < texto.length() && Character.isWhitespace(texto.charAt(pos))) {
				pos++;
			}
		}

		private InfrastructureException error() {
			// The position is reported counting from 1.
			return new InfrastructureException("Fórmula incorrecta: " + texto + " (posición " + (pos + 1) + ")");
		}
	}
}
