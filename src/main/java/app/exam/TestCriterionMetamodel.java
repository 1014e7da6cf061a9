package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Criterion}.
 */
@StaticMetamodel(Criterion.class)
public abstract class TestCriterionMetamodel {
    // ----------------- FIELDS ---------------------------
    /** Atributo descripcion */
    public static volatile SingularAttribute<Criterion, String> description;

    /** Atributo puntuacion */
    public static volatile SingularAttribute<Criterion, BigDecimal> score;

    /** Atributo id */
    public static volatile SingularAttribute<Criterion, Long> id;

    /** Atributo orden */
    public static volatile SingularAttribute<Criterion, Integer> order;

    /** Atributo pregunta */
    public static volatile SingularAttribute<Criterion, Pregunta> question;

    // ----------------- CAMPOS ---------------------------
    /** Nombre del campo descripcion */
    public static final String DESCRIPTION = "description";

    /** Nombre del campo puntuacion */
    public static final String SCORE = "score";

    /** Nombre del campo id */
    public static final String ID = "id";

    /** Nombre del campo orden */
    public static final String ORDER = "order";

    /** Nombre del campo pregunta */
    public static final String QUESTION = "question";

}
