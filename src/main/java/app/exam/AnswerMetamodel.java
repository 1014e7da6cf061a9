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


    public static final String TEXT = "texto";


    public static final String CORRECT = "correcta";


    public static final String IMAGE = "imagen";


    public static final String ID = "id";


    public static final String ORDER = "orden";


    public static final String LATEX = "latex";


    public static final String QUESTION = "pregunta";


}
