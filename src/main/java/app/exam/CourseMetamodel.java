/*
 * Declares the JPA static metamodel for Course, with one typed attribute per persistent property
 * and set attributes for topics and exams. It also holds string constants naming attributes for
 * code that builds criteria paths from text. Nothing in this class assigns the volatile fields.
 */
package app.exam;

import app.enums.Group;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Course.class)
public abstract class CourseMetamodel {
	public static volatile SingularAttribute<Course, Subject> term;
	public static volatile SingularAttribute<Course, String> code;
	public static volatile SingularAttribute<Course, CourseGroup> subject;
	public static volatile SingularAttribute<Course, Group> group;
	public static volatile SingularAttribute<Course, Long> courseId;
	public static volatile SetAttribute<Course, Topic> topics;
	public static volatile SetAttribute<Course, Exam> exams;

	public static final String TERM = "asignatura";
	public static final String CODE = "codigo";
	public static final String SUBJECT = "grupo";
	public static final String GROUP = "cuatrimestre";
	public static final String COURSE_ID = "id";
	public static final String TOPICS = "temas";
	public static final String EXAMS = "examenes";

}
