/*
 * Static JPA metamodel for LocalizedExamQuestion, with typed attribute handles for criteria
 * queries plus string constants naming the same entity fields.
 */
package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.ExamQuestionLanguageImage;

@SuppressWarnings("ALL")
@StaticMetamodel(LocalizedExamQuestion.class)
public abstract class LocalizedExamQuestionMeta {

    /**
     * Static volatile handles left for the persistence provider to fill in, each pairing the
     * entity with the field's Java type.
     */
    public static volatile SetAttribute<LocalizedExamQuestion, ExamLanguageAnswer> respuestas;
    public static volatile SingularAttribute<LocalizedExamQuestion, String> cuestion;
    public static volatile SingularAttribute<LocalizedExamQuestion, ExamQuestion> preguntaEnExamen;
    public static volatile SingularAttribute<LocalizedExamQuestion, ExamQuestionLanguageImage> imagen;
    public static volatile SingularAttribute<LocalizedExamQuestion, String> idioma;
    public static volatile SingularAttribute<LocalizedExamQuestion, Exam> examen;
    public static volatile SingularAttribute<LocalizedExamQuestion, Long> id;
    public static volatile SingularAttribute<LocalizedExamQuestion, Boolean> latex;

    /**
     * Each constant equals the entity's Java field name, not its column name, so renaming a field
     * needs the matching constant changed too.
     */
    public static final String ANSWERS = "respuestas";
    public static final String TEXT = "cuestion";
    public static final String EXAM_QUESTION = "preguntaEnExamen";
    public static final String IMAGE = "imagen";
    public static final String LANGUAGE = "idioma";
    public static final String EXAM = "examen";
    public static final String ID = "id";
    public static final String LATEX = "latex";
}
