/*
 * Static JPA metamodel for the exam criterion entity: the persistence provider fills the volatile
 * attributes at startup for typed Criteria queries, while the string constants give the same
 * attribute names for string-based paths.
 */
package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link ExamCriterion}.
 */
@StaticMetamodel(ExamCriterion.class)
public abstract class ExamCriterionMetamodel {
    // ----------------- FIELDS ---------------------------
    /** Atributo descripcion */
    public static volatile SingularAttribute<ExamCriterion, String> descripcion;

    /** Atributo puntuacion */
    public static volatile SingularAttribute<ExamCriterion, BigDecimal> puntuacion;

    /** Atributo preguntaDesarrolloEnExamen */
    public static volatile SingularAttribute<ExamCriterion, ExamDevelopmentQuestion> preguntaDesarrolloEnExamen;

    /** Atributo id */
    public static volatile SingularAttribute<ExamCriterion, Long> id;

    /** Atributo orden */
    public static volatile SingularAttribute<ExamCriterion, Integer> orden;

    // ----------------- CAMPOS ---------------------------
    public static final String DESCRIPTION = "descripcion";
    /**
     * Holds the Java field name, so a path built from SCORE resolves against puntuacion even
     * though the entity also exposes getScore; renaming that field means changing this value.
     */
    public static final String SCORE = "puntuacion";
    public static final String QUESTION = "preguntaDesarrolloEnExamen";
    public static final String ID = "id";
    public static final String ORDER = "orden";

}
