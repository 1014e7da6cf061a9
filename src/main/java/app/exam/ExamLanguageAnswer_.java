/*
 * Static JPA metamodel for ExamLanguageAnswer: the persistence provider fills each volatile
 * attribute at startup, and criteria queries use them for type-checked paths. The string constants
 * supply the same attribute names for string-based paths; sortKey has no entry because it is
 * transient.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.ExamAnswerLanguageImage;

/**
 * Metamodelo para el objeto {@link ExamLanguageAnswer}
 */
@StaticMetamodel(ExamLanguageAnswer.class)
public abstract class ExamLanguageAnswer_ {

    public static volatile SingularAttribute<ExamLanguageAnswer, String> texto;
    public static volatile SingularAttribute<ExamLanguageAnswer, Boolean> correcta;
    public static volatile SingularAttribute<ExamLanguageAnswer, LocalizedExamQuestion> preguntaEnExamenIdioma;
    public static volatile SingularAttribute<ExamLanguageAnswer, ExamAnswer> respuestaEnExamen;
    public static volatile SingularAttribute<ExamLanguageAnswer, ExamAnswerLanguageImage> imagen;
    public static volatile SingularAttribute<ExamLanguageAnswer, Long> id;
    public static volatile SingularAttribute<ExamLanguageAnswer, Boolean> latex;

    public static final String TEXT = "texto";
    public static final String CORRECT = "correcta";
    public static final String EXAM_QUESTION_LANGUAGE = "preguntaEnExamenIdioma";
    /**
     * The constant names differ from the fields, but the values must be the Java field names:
     * EXAM_ANSWER is respuestaEnExamen and TRANSLATION is imagen, the image relation.
     */
    public static final String EXAM_ANSWER = "respuestaEnExamen";
    public static final String TRANSLATION = "imagen";
    public static final String ID = "id";
    public static final String LATEX = "latex";

}
