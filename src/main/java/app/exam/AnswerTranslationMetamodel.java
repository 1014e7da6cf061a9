/*
 * Static JPA metamodel of the AnswerTranslation entity, which the persistence provider fills in at
 * startup so criteria queries can refer to texto, orden and the other attributes with type checks.
 * The String constants give the same attribute names for string-based paths.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.ResponseImageLocale;

@StaticMetamodel(AnswerTranslation.class)
public abstract class AnswerTranslationMetamodel {


    public static volatile SingularAttribute<AnswerTranslation, String> texto;


    public static volatile SingularAttribute<AnswerTranslation, Boolean> correcta;


    public static volatile SingularAttribute<AnswerTranslation, PreguntaIdioma> preguntaIdioma;


    public static volatile SingularAttribute<AnswerTranslation, ResponseImageLocale> imagen;


    public static volatile SingularAttribute<AnswerTranslation, Long> id;


    public static volatile SingularAttribute<AnswerTranslation, Integer> orden;


    public static volatile SingularAttribute<AnswerTranslation, Boolean> latex;
    public static volatile SingularAttribute<AnswerTranslation, Long> answerId;
    public static volatile SingularAttribute<AnswerTranslation, String> text;


    /**
     * Each constant holds the entity's Spanish field name, not the English word in the constant's
     * name.
     */
    public static final String TEXT = "texto";


    public static final String CORRECT = "correcta";


    public static final String QUESTION_TRANSLATION = "preguntaIdioma";


    public static final String IMAGE = "imagen";


    public static final String ID = "id";


    public static final String ORDER = "orden";


    public static final String LATEX = "latex";
    /**
     * ANSWER_ID has the same value as ID, so both constants select the entity's id field.
     */
    public static final String ANSWER_ID = "id";


}
