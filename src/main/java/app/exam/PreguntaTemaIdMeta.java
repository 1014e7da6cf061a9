/*
 * Static JPA metamodel for the question-topic key. The provider fills the volatile fields at
 * startup, and the constants name them for string paths.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreguntaTemaId.class)
public abstract class PreguntaTemaIdMeta {
    public static final String TEMA_ID_ATTR = "temaId";
    public static final String PREGUNTA_ID_ATTR = "preguntaId";

    public static volatile SingularAttribute<PreguntaTemaId, Long> preguntaId;
    public static volatile SingularAttribute<PreguntaTemaId, Long> temaId;
}
