/*
 * Static JPA metamodel for PreguntaIdioma. The provider fills the volatile attribute fields at
 * startup for typed criteria queries. The string constants name the same attributes for
 * string-based paths such as root.get(IDIOMA_ATTR).
 */
package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.QuestionLanguageImage;

@StaticMetamodel(PreguntaIdioma.class)
public abstract class PreguntaIdiomaMeta {
    public static final String RESPUESTAS_ATTR = "respuestas";
    public static final String CUESTION_ATTR = "cuestion";
    public static final String IMAGEN_ATTR = "imagen";
    public static final String IDIOMA_ATTR = "idioma";
    public static final String ID_ATTR = "id";
    public static final String PREGUNTA_ATTR = "pregunta";

    /**
     * These stay null until the persistence unit is initialised, so typed paths can be built only
     * after that.
     */
    public static volatile SetAttribute<PreguntaIdioma, AnswerTranslation> respuestas;
    public static volatile SingularAttribute<PreguntaIdioma, String> cuestion;
    public static volatile SingularAttribute<PreguntaIdioma, QuestionLanguageImage> imagen;
    public static volatile SingularAttribute<PreguntaIdioma, String> idioma;
    public static volatile SingularAttribute<PreguntaIdioma, Long> id;
    public static volatile SingularAttribute<PreguntaIdioma, Pregunta> pregunta;
}
