package app.exam;

import app.exam.Term;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Course.class)
public abstract class CourseMetamodel {
	public static volatile SingularAttribute<Course, Term> term;
	public static volatile SingularAttribute<Course, String> code;
	public static volatile SingularAttribute<Course, Subject> subject;
	public static volatile SingularAttribute<Course, CourseGroup> group;
	public static volatile SingularAttribute<Course, Long> courseId;
	public static volatile SetAttribute<Course, Topic> topics;
	public static volatile SetAttribute<Course, Exam> exams;

	public static final String TERM = "cuatrimestre";
	public static final String CODE = "codigo";
	public static final String SUBJECT = "asignatura";
	public static final String GROUP = "grupo";
	public static final String COURSE_ID = "id";
	public static final String TOPICS = "temas";
	public static final String EXAMS = "examenes";

}
