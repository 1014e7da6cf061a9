/*
 * Static JPA metamodel for ExamDevelopmentQuestion: the persistence provider fills the volatile
 * attribute fields at startup, and Criteria API queries use them to refer to the entity's
 * properties with type checking. The string constants give the same attribute names for places
 * that take a path as text.
 */
package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.TipoPregunta;
import app.model.ExamEssayQuestionImage;

@StaticMetamodel(ExamDevelopmentQuestion.class)
public abstract class ExamDevelopmentQuestionMetamodel {

	/**
	 * Each field is named after the entity's Java field, not its column, e.g. basica rather than
	 * es_basica.
	 */
	public static volatile SingularAttribute<ExamDevelopmentQuestion, TipoPregunta> tipo;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, Boolean> basica;
	public static volatile SetAttribute<ExamDevelopmentQuestion, ExamCriterion> criterios;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, String> cuestion;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, String> observaciones;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, BigDecimal> valor;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, ExamEssayQuestionImage> imagen;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, Exam> examen;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, Long> id;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, Integer> orden;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, Boolean> latex;
	public static volatile SingularAttribute<ExamDevelopmentQuestion, Pregunta> pregunta;

	/**
	 * Values must match the entity's field names exactly; renaming a field there without updating
	 * these breaks text-based paths at runtime.
	 */
	public static final String TYPE = "tipo";
	public static final String BASIC = "basica";
	public static final String CRITERIA = "criterios";
	public static final String TEXT = "cuestion";
	public static final String NOTES = "observaciones";
	public static final String VALUE = "valor";
	public static final String IMAGE = "imagen";
	public static final String EXAM = "examen";
	public static final String ID = "id";
	public static final String ORDER = "orden";
	public static final String LATEX = "latex";
	public static final String QUESTION = "pregunta";

}
