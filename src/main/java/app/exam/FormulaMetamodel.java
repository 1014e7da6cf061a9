/*
 * Declares the static metamodel for Formula. Penalties and grade limits are typed as BigDecimal,
 * counts and weights as Integer, scoring settings as enums, and there is one Boolean flag, the
 * owning exam and the id. String constants follow, one per attribute name, for building paths by
 * name.
 */
package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.GradingCriteria;
import app.enums.BlankAnswerRule;
import app.enums.ScoringMode;

@StaticMetamodel(Formula.class)
public abstract class FormulaMetamodel {
	public static volatile SingularAttribute<Formula, BigDecimal> failPenalty;
	public static volatile SingularAttribute<Formula, BlankAnswerRule> invalidated;
	public static volatile SingularAttribute<Formula, BigDecimal> minGrade;
	public static volatile SingularAttribute<Formula, Integer> failWeight;
	public static volatile SingularAttribute<Formula, Integer> blankWeight;
	/**
	 * Each attribute's type comes from its generic argument: parameter is a ScoringMode and
	 * invalidated is a BlankAnswerRule.
	 */
	public static volatile SingularAttribute<Formula, ScoringMode> parameter;
	public static volatile SingularAttribute<Formula, Exam> exam;
	public static volatile SingularAttribute<Formula, BigDecimal> blankPenalty;
	public static volatile SingularAttribute<Formula, BigDecimal> maxFailGrade;
	public static volatile SingularAttribute<Formula, Integer> basicCount;
	public static volatile SingularAttribute<Formula, Integer> cutoff;
	public static volatile SingularAttribute<Formula, Integer> totalQuestions;
	public static volatile SingularAttribute<Formula, BigDecimal> maxGrade;
	public static volatile SingularAttribute<Formula, GradingCriteria> criterion;
	public static volatile SingularAttribute<Formula, String> formulaName;
	public static volatile SingularAttribute<Formula, Long> formulaId;
	public static volatile SingularAttribute<Formula, Integer> minCorrect;
	public static volatile SingularAttribute<Formula, Boolean> percentagePenalty;

	/**
	 * Each constant names one attribute as a string. They are compile-time constants, so they can
	 * also appear in annotation values.
	 */
	public static final String FAIL_PENALTY = "penalizacionFallo";
	public static final String INVALIDATED = "invalidado";
	public static final String MIN_GRADE = "notaMinima";
	public static final String FAIL_WEIGHT = "pesoFallo";
	public static final String BLANK_WEIGHT = "pesoEnBlanco";
	public static final String PARAMETER = "parametro";
	public static final String EXAM = "examen";
	public static final String BLANK_PENALTY = "penalizacionEnBlanco";
	public static final String MAX_FAIL_GRADE = "notaMaximaSuspenso";
	public static final String BASIC_COUNT = "basicas";
	public static final String CUTOFF = "corte";
	public static final String TOTAL_QUESTIONS = "totalPreguntas";
	public static final String MAX_GRADE = "notaMaxima";
	public static final String CRITERION = "criterio";
	/**
	 * FORMULA and FORMULA_NAME both hold formula, and ID and FORMULA_ID both hold id. Each pair
	 * therefore resolves to the same attribute when used as a path.
	 */
	public static final String FORMULA = "formula";
	public static final String ID = "id";
	public static final String FORMULA_NAME = "formula";
	public static final String FORMULA_ID = "id";
	public static final String MIN_CORRECT = "minimoCorrectas";
	public static final String PERCENTAGE_PENALTY = "penalizacionPorcentaje";

}
