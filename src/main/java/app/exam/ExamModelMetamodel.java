package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.ExamResponses;

/**
 * JPA Metamodel para la entidad {@link ExamModel}.
 * 
 * @see ExamModel
 */
@StaticMetamodel(ExamModel.class)
public abstract class ExamModelMetamodel {

	/**
	 * JPA Metamodel para el campo {@link ExamModel#code}.
	 * 
	 * @see ExamModel#code
	 */
	public static volatile SingularAttribute<ExamModel, Integer> code;

	/**
	 * JPA Metamodel para el campo {@link ExamModel#exam}.
	 * 
	 * @see ExamModel#exam
	 */
	public static volatile SingularAttribute<ExamModel, Exam> exam;

	/**
	 * JPA Metamodel para el campo {@link ExamModel#id}.
	 * 
	 * @see ExamModel#id
	 */
	public static volatile SingularAttribute<ExamModel, Long> id;

	/**
	 * JPA Metamodel para el campo {@link ExamModel#configuration}.
	 * 
	 * @see ExamModel#configuration
	 */
	public static volatile SingularAttribute<ExamModel, ExamResponses> configuration;

	/**
	 * These strings equal the Java field names above. Rename them together with the fields, or
	 * string-based queries will stop resolving.
	 */
	public static final String CODE_NAME = "code";
	public static final String EXAM_NAME = "exam";
	public static final String ID_NAME = "id";
	public static final String CONFIGURATION_NAME = "configuration";

}
