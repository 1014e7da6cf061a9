/*
 * Static JPA metamodel bound to ExamQuestion. Its volatile attribute fields are filled by the
 * persistence provider when the unit starts, and serve typed criteria queries over an exam
 * question's type, answers, flags, text, value, image, exam and source question.
 */
package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.TipoPregunta;
import app.model.ExamQuestionImage;

@StaticMetamodel(ExamQuestion.class)
public abstract class PreguntaMeta {
    /**
     * The constants hold ExamQuestion's attribute names for string-based paths:
     * root.get(CUESTION_ATTR) resolves the "text" attribute and root.get(PREGUNTA_ATTR) resolves
     * the "question" link.
     */
    public static final String TIPO_ATTR = "type";
    public static final String RESPUESTAS_ATTR = "answers";
    public static final String BASICA_ATTR = "basic";
    public static final String INVALIDA_ATTR = "invalid";
    public static final String CUESTION_ATTR = "text";
    public static final String OBSERVACIONES_ATTR = "observations";
    public static final String VALOR_ATTR = "value";
    public static final String IMAGEN_ATTR = "image";
    public static final String EXAMEN_ATTR = "exam";
    public static final String ID_ATTR = "id";
    public static final String LATEX_ATTR = "latex";
    public static final String PREGUNTA_ATTR = "question";

    /**
     * Each field's declared value type fixes the type of the path built from it, so a path on
     * valor yields BigDecimal and one on respuestas a set of ExamAnswer.
     */
    public static volatile SingularAttribute<ExamQuestion, TipoPregunta> tipo;
    public static volatile SetAttribute<ExamQuestion, ExamAnswer> respuestas;
    public static volatile SingularAttribute<ExamQuestion, Boolean> basica;
    public static volatile SingularAttribute<ExamQuestion, Boolean> invalida;
    public static volatile SingularAttribute<ExamQuestion, String> cuestion;
    public static volatile SingularAttribute<ExamQuestion, String> observaciones;
    public static volatile SingularAttribute<ExamQuestion, BigDecimal> valor;
    public static volatile SingularAttribute<ExamQuestion, ExamQuestionImage> imagen;
    public static volatile SingularAttribute<ExamQuestion, Exam> examen;
    public static volatile SingularAttribute<ExamQuestion, Long> id;
    public static volatile SingularAttribute<ExamQuestion, Boolean> latex;
    public static volatile SingularAttribute<ExamQuestion, Pregunta> pregunta;
}
