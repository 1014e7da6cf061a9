/*
 * Static JPA metamodel for the question-topic link. The provider fills its fields at startup with
 * typed paths to the topic, question, composite key and position, and string constants name the
 * same attributes.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreguntaTema.class)
public abstract class PreguntaTemaMeta {
    public static final String TEMA_ATTR = "tema";
    public static final String ID_ATTR = "id";
    public static final String ORDEN_ATTR = "orden";
    public static final String PREGUNTA_ATTR = "pregunta";

    public static volatile SingularAttribute<PreguntaTema, Topic> tema;
    public static volatile SingularAttribute<PreguntaTema, PreguntaTemaId> id;
    public static volatile SingularAttribute<PreguntaTema, Integer> orden;
    public static volatile SingularAttribute<PreguntaTema, Pregunta> pregunta;
}
