/*
 * Static JPA metamodel of the embedded StudentCourseId key. Its constants name the two key fields
 * for string-based criteria paths.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StudentCourseId.class)
public abstract class StudentCourseIdMetamodel {


    public static volatile SingularAttribute<StudentCourseId, Long> alumnoId;


    public static volatile SingularAttribute<StudentCourseId, Long> cursoId;


    public static final String STUDENT_ID = "alumnoId";


    public static final String COURSE_ID = "cursoId";


}
