/*
 * Declares the static metamodel for Exam, with one typed attribute per mapped property for
 * type-checked criteria queries. The three child collections are set attributes.
 */
package app.exam;

import java.time.LocalDate;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.EstadoExamen;

@StaticMetamodel(Exam.class)
public abstract class ExamMetamodel {
	public static volatile SingularAttribute<Exam, String> description;
	public static volatile SingularAttribute<Exam, LocalDate> date;
	public static volatile SingularAttribute<Exam, EstadoExamen> state;
	public static volatile SingularAttribute<Exam, Course> course;
	public static volatile SetAttribute<Exam, Grade> grades;
	public static volatile SetAttribute<Exam, ExamQuestion> questions;
	public static volatile SingularAttribute<Exam, Formula> formula;
	public static volatile SingularAttribute<Exam, Long> examId;
	public static volatile SetAttribute<Exam, ExamModel> models;

	/**
	 * These constants are plain names for string-based paths. For example, QUESTIONS_IN_EXAM reads
	 * preguntasEnExamen, while the typed field is named questions.
	 */
	public static final String DESCRIPTION = "descripcion";
	public static final String DATE = "fecha";
	public static final String STATE = "estado";
	public static final String COURSE = "curso";
	public static final String GRADES = "notas";
	public static final String QUESTIONS_IN_EXAM = "preguntasEnExamen";
	public static final String FORMULA = "formula";
	public static final String EXAM_ID = "id";
	public static final String MODELS = "modelos";

}
