/*
 * JPA static metamodel for Pregunta, whose typed fields the persistence provider fills in at
 * startup. Single-valued attributes use SingularAttribute, and the four collections (tags,
 * answers, topics, criteria) use SetAttribute, which Criteria queries join rather than read as a
 * value. The string constants are plain literals that neither the compiler nor the provider checks
 * against the mapping.
 */
package app.exam;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.TipoPregunta;
import app.model.QuestionImage;

/**
 * Each field is null until the provider initializes the metamodel, and volatile publishes the
 * assigned values to every thread.
 */
@StaticMetamodel(Pregunta.class)
public abstract class QuestionMetamodel {
    //@formatter:off

    public static volatile SingularAttribute<Pregunta, Integer> correctStatistic;
    public static volatile SingularAttribute<Pregunta, TipoPregunta> questionType;
    public static volatile SingularAttribute<Pregunta, Date> modificationDate;
    /**
     * tags and topics are both typed as sets of Tag.
     */
    public static volatile SetAttribute<Pregunta, Tag> tags;
    public static volatile SingularAttribute<Pregunta, String> text;
    public static volatile SingularAttribute<Pregunta, QuestionImage> difficulty;
    public static volatile SingularAttribute<Pregunta, String> imagePath;
    public static volatile SingularAttribute<Pregunta, Integer> statisticTotal;
    public static volatile SingularAttribute<Pregunta, Boolean> shuffled;
    /**
     * Single-valued, in line with the unique pregunta_id constraint that allows one development
     * answer per question.
     */
    public static volatile SingularAttribute<Pregunta,DevelopmentAnswer> developmentAnswer;
    public static volatile SingularAttribute<Pregunta, Boolean> basic;
    /**
     * Elements are Answer2, whose question field points back to Pregunta. Its equality on question
     * and order means a set holds each position once.
     */
    public static volatile SetAttribute<Pregunta, Answer2> answers;
    public static volatile SingularAttribute<Pregunta, Boolean> latex;
    public static volatile SetAttribute<Pregunta, Tag> topics;
    public static volatile SingularAttribute<Pregunta, String> language;
    public static volatile SingularAttribute<Pregunta, Long> recordId;
    public static volatile SetAttribute<Pregunta,PreguntaTema> criteria;
    public static volatile SingularAttribute<Pregunta, Integer> sequence;
    
    /**
     * These values aren't tied to the typed fields above, so renaming an entity attribute leaves
     * them unchanged. ID and RECORD_ID share the value id and are interchangeable.
     */
    public static final String CORRECT_STATISTIC    = "estadisticaAcierto";
    public static final String QUESTION_TYPE        = "tipo";
    public static final String MODIFICATION_DATE    = "fechaModificacion";
    public static final String CRITERIA             = "temas";
    public static final String TEXT                 = "cuestion";
    public static final String IMAGE_PATH           = "idioma";
    public static final String LANGUAGE             = "observaciones";
    public static final String STATISTIC_TOTAL      = "estadisticaTotal";
    public static final String LATEX                = "latex";
    public static final String DEVELOPMENT_ANSWER   = "respuestaDesarrollo";
    public static final String SHUFFLED             = "barajar";
    public static final String ANSWERS              = "respuestas";
    public static final String BASIC                = "basica";
    public static final String TAGS                 = "etiquetas";
    public static final String OBSERVATIONS         = "observaciones";
    public static final String ID                   = "id";
    public static final String TOPICS               = "etiquetas";
    public static final String DIFFICULTY           = "imagen";
    public static final String SEQUENCE             = "dificultad";
    public static final String RECORD_ID            = "id";
  //@formatter:on
}
