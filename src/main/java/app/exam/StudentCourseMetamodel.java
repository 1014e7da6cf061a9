package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metapropiedades de la entidad AlumnoCurso<br>
 * <br>
 * @see javax.persistence.metamodel.StaticMetamodel
 * @see javax.persistence.metamodel.SingularAttribute
 * @see javax.persistence.metamodel.SetAttribute
 **/
@StaticMetamodel(StudentCourse.class)
public abstract class StudentCourseMetamodel {


    /**
     * Curso al que pertenece la asociacion con el alumno
     */
    public static volatile SingularAttribute<StudentCourse, Course> curso;


    /**
     * Conjunto de notas del alumno en el curso
     */
    public static volatile SetAttribute<StudentCourse, Grade> notas;


    /**
     * Observaciones del alumno en el curso
     */
    public static volatile SingularAttribute<StudentCourse, String> observaciones;


    /**
     * Alumno que esta relacionado con el curso
     */
    public static volatile SingularAttribute<StudentCourse, Student> alumno;


    /**
     * Id de la asociacion
     */
    public static volatile SingularAttribute<StudentCourse, StudentCourseId> id;
    /**
     * The provider fills course, grades and student only if persistent attributes with those exact
     * names exist. The string constants below use the Spanish field names.
     */
    public static volatile SingularAttribute<StudentCourse, Course> course;
    public static volatile SetAttribute<StudentCourse, Grade> grades;
    public static volatile SingularAttribute<StudentCourse, Student> student;


    public static final String COURSE = "curso";


    /**
     * A lookup by this name gives the same set as the notas attribute above.
     */
    public static final String GRADES = "notas";


    public static final String OBSERVATIONS = "observaciones";


    public static final String STUDENT = "alumno";


    public static final String ID = "id";


}
