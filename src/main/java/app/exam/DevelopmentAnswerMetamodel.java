/*
 * Typed JPA static metamodel for the DevelopmentAnswer entity, for use in Criteria API queries.
 * The persistence provider fills the volatile SingularAttribute fields when the persistence unit
 * starts. The string constants give the same attribute names for string-based paths.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.DevelopmentAnswerImage;

/**
 * The attribute fields read null until the provider has initialized this class, so query code must
 * not run earlier.
 */
@StaticMetamodel(DevelopmentAnswer.class)
public abstract class DevelopmentAnswerMetamodel {
    //@formatter:off
    
    /** @see DevelopmentAnswer#text */
    public static volatile SingularAttribute<DevelopmentAnswer, String> text;
    /** @see DevelopmentAnswer#image */
    public static volatile SingularAttribute<DevelopmentAnswer, DevelopmentAnswerImage> image;
    /** @see DevelopmentAnswer#answerId */
    public static volatile SingularAttribute<DevelopmentAnswer, Long> answerId;
    /** @see DevelopmentAnswer#latex */
    public static volatile SingularAttribute<DevelopmentAnswer, Boolean> latex;
    /** @see DevelopmentAnswer#question */
    public static volatile SingularAttribute<DevelopmentAnswer,Pregunta> question;
    
    /**
     * Each constant must equal the entity's field name exactly, or string-based paths will fail at
     * runtime.
     */
    public static final String TEXT               = "text";
    public static final String IMAGE              = "image";
    /**
     * The constant is named ID, but its value is the field name answerId.
     */
    public static final String ID                 = "answerId";
    public static final String LATEX              = "latex";
    public static final String QUESTION           = "question";
    
  //@formatter:on
}
