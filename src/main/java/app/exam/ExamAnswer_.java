/*
 * Static JPA metamodel for ExamAnswer: the persistence provider fills each volatile attribute at
 * startup, and criteria queries use them for type-checked paths. The string constants carry the
 * same attribute names for string-based paths; sortKey has no entry because it is transient.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.ExamAnswerImage;

/**
 * Metamodelo para el objeto {@link ExamAnswer}
 */
@StaticMetamodel(ExamAnswer.class)
public abstract class ExamAnswer_ {

    public static volatile SingularAttribute<ExamAnswer, String> texto;
    public static volatile SingularAttribute<ExamAnswer, Boolean> correcta;
    public static volatile SingularAttribute<ExamAnswer, Boolean> invalida;
    public static volatile SingularAttribute<ExamAnswer, ExamQuestion> preguntaEnExamen;
    public static volatile SingularAttribute<ExamAnswer, ExamAnswerImage> imagen;
    public static volatile SingularAttribute<ExamAnswer, Long> id;
    public static volatile SingularAttribute<ExamAnswer, Boolean> latex;

    /**
     * Each value must equal the Java field name, not the column: CORRECT is the field correcta,
     * whose column is es_correcta.
     */
    public static final String TEXT = "texto";
    public static final String CORRECT = "correcta";
    public static final String INVALID = "invalida";
    public static final String EXAM_QUESTION = "preguntaEnExamen";
    public static final String IMAGE = "imagen";
    public static final String ID = "id";
    public static final String LATEX = "latex";

}
