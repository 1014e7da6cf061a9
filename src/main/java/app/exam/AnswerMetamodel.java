package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.AnswerImage;

/**
 * Metapropiedades de la entidad Respuesta<br>
 * <br>
 * @see javax.persistence.metamodel.StaticMetamodel
 * @see javax.persistence.metamodel.SingularAttribute
 **/
@StaticMetamodel(Answer2.class)
public abstract class AnswerMetamodel {


    /**
     * Texto de la respuesta
     */
    public static volatile SingularAttribute<Answer2, String> texto;


    /**
     * Valoracion de la respuesta
     */
    public static volatile SingularAttribute<Answer2, Boolean> correcta;


    /**
     * Fichero de la imagen de la respuesta
     */
    public static volatile SingularAttribute<Answer2, AnswerImage> imagen;


    /**
     * Id de la respuesta
     */
    public static volatile SingularAttribute<Answer2, Long> id;


    /**
     * Orden de la respuesta en la pregunta
     */
    public static volatile SingularAttribute<Answer2, Integer> orden;


    /**
     * Si la respuesta es de tipo Latex
     */
    public static volatile SingularAttribute<Answer2, Boolean> latex;


    /**
     * Pregunta a la que pertenece la respuesta
     */
    public static volatile SingularAttribute<Answer2, Pregunta> pregunta;
    /**
     * The provider fills this field only if Answer2 has a persistent attribute named text of type
     * String. Otherwise it stays null, unlike the Spanish-named fields above.
     */
    public static volatile SingularAttribute<Answer2, String> text;


    /**
     * These strings are used for lookups by attribute name, so each value has to match an
     * attribute name on Answer2. ID holds "answerId", not "id".
     */
    public static final String TEXT = "text";


    public static final String CORRECT = "correct";


    public static final String IMAGE = "image";


    public static final String ID = "answerId";


    public static final String ORDER = "order";


    public static final String LATEX = "latex";


    public static final String QUESTION = "question";


}
