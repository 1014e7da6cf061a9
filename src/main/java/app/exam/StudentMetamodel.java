package app.exam;

import com.midanix.components.type.TipoSexo;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.StudentImage;

/**
 * Metapropiedades de la entidad Alumno<br>
 * <br>
 * @see javax.persistence.metamodel.StaticMetamodel
 * @see javax.persistence.metamodel.SingularAttribute
 * @see javax.persistence.metamodel.SetAttribute
 **/
@StaticMetamodel(Student.class)
public abstract class StudentMetamodel {


    /**
     * Apellidos del alumno
     */
    public static volatile SingularAttribute<Student, String> apellidos;


    /**
     * Conjunto de cursos a los que pertenece el alumno
     */
    public static volatile SetAttribute<Student, StudentCourse> cursos;


    /**
     * Movil del alumno
     */
    public static volatile SingularAttribute<Student, String> movil;


    /**
     * Si es posible enviar correo de notificacion al alumno
     */
    public static volatile SingularAttribute<Student, Boolean> enviarCorreo;


    /**
     * Imagen del alumno
     */
    public static volatile SingularAttribute<Student, StudentImage> imagen;


    /**
     * Nombre del alumno
     */
    public static volatile SingularAttribute<Student, String> nombre;


    /**
     * Correo del alumno
     */
    public static volatile SingularAttribute<Student, String> correo;


    /**
     * Observaciones del alumno
     */
    public static volatile SingularAttribute<Student, String> observaciones;


    /**
     * Id del alumno
     */
    public static volatile SingularAttribute<Student, Long> id;


    /**
     * Numero de identificacion del alumno
     */
    public static volatile SingularAttribute<Student, String> niu;


    /**
     * Genero del alumno
     */
    public static volatile SingularAttribute<Student, TipoSexo> sexo;


    /**
     * DNI del alumno
     */
    public static volatile SingularAttribute<Student, String> dni;


    /**
     * Identificador numerico del alumno
     */
    public static volatile SingularAttribute<Student, Integer> identificador;
    /**
     * The provider fills these English-named fields only if Student has persistent attributes with
     * those exact names and types.
     */
    public static volatile SingularAttribute<Student, String> nationalId;
    public static volatile SingularAttribute<Student, String> firstName;
    public static volatile SingularAttribute<Student, String> lastNames;
    public static volatile SingularAttribute<Student, Integer> identifier;
    public static volatile SingularAttribute<Student, Boolean> sendEmail;
    public static volatile SingularAttribute<Student, String> email;


    /**
     * The constant names are English, but the values keep the Spanish attribute names used by the
     * fields above. The value, not the constant name, is what a string-based query resolves.
     */
    public static final String LAST_NAMES = "apellidos";


    public static final String COURSES = "cursos";


    public static final String MOBILE = "movil";


    public static final String SEND_EMAIL = "enviarCorreo";


    public static final String IMAGE = "imagen";


    public static final String FIRST_NAME = "nombre";


    public static final String EMAIL = "correo";


    public static final String REMARKS = "observaciones";


    public static final String ID = "id";


    /**
     * This value is the same name as the niu attribute field above.
     */
    public static final String STUDENT_NUMBER = "niu";


    public static final String SEX = "sexo";


    /**
     * This value is the same name as the dni attribute field above, not nationalId.
     */
    public static final String NATIONAL_ID = "dni";


    public static final String IDENTIFIER = "identificador";


}
