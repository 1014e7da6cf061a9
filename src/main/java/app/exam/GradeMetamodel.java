package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA Metamodel para la entidad {@link Grade}.
 * 
 * @see Grade
 */
@StaticMetamodel(Grade.class)
public abstract class GradeMetamodel {

	/**
	 * JPA Metamodel para el campo {@link Grade#studentCourse}.
	 * 
	 * @see Grade#studentCourse
	 */
	public static volatile SingularAttribute<Grade, StudentCourse> studentCourse;

	/**
	 * JPA Metamodel para el campo {@link Grade#correction}.
	 * 
	 * @see Grade#correction
	 */
	public static volatile SingularAttribute<Grade, Correction> correction;

	/**
	 * JPA Metamodel para el campo {@link Grade#exam}.
	 * 
	 * @see Grade#exam
	 */
	public static volatile SingularAttribute<Grade, Exam> exam;

	/**
	 * JPA Metamodel para el campo {@link Grade#id}.
	 * 
	 * @see Grade#id
	 */
	public static volatile SingularAttribute<Grade, Long> id;

	/**
	 * JPA Metamodel para el campo {@link Grade#barcode}.
	 * 
	 * @see Grade#barcode
	 */
	public static volatile SingularAttribute<Grade, String> barcode;

	/**
	 * JPA Metamodel para el campo {@link Grade#score}.
	 * 
	 * @see Grade#score
	 */
	public static volatile SingularAttribute<Grade, BigDecimal> score;

	/**
	 * Plain-string attribute names for APIs that take a name instead of the typed attributes
	 * above. Changing a value changes the path such callers resolve.
	 */
	public static final String STUDENT_COURSE_NAME = "alumnoCurso";
	public static final String CORRECTION_NAME = "correccion";
	public static final String EXAM_NAME = "examen";
	public static final String ID_NAME = "id";
	public static final String BARCODE_NAME = "codigoBarras";
	public static final String SCORE_NAME = "nota";

}
