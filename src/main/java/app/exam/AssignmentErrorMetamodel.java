/*
 * Static JPA metamodel for AssignmentError. The provider fills the volatile attributes when the
 * persistence unit starts, for type-checked Criteria paths, and the constants hold the same field
 * names for string-based paths.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AssignmentError.class)
public abstract class AssignmentErrorMetamodel {
   public static volatile SingularAttribute<AssignmentError, Course>  curso;
   public static volatile SingularAttribute<AssignmentError, Student> alumno;
   public static volatile SingularAttribute<AssignmentError, Exam>    examen;
   public static volatile SingularAttribute<AssignmentError, Long>    id;
   public static volatile SingularAttribute<AssignmentError, String>  mensaje;
   public static volatile SingularAttribute<AssignmentError, Grade>   nota;
   public static volatile SingularAttribute<AssignmentError, String>  dni;
   public static volatile SingularAttribute<AssignmentError, String>  identificador;
   
   /**
    * Constants use the entity's Spanish field names, so EXAM is "examen" and GRADE is "nota";
    * renaming a field means changing its constant here too.
    */
   public static final String COURSE     = "curso";
   public static final String STUDENT    = "alumno";
   public static final String EXAM       = "examen";
   public static final String ID         = "id";
   public static final String MESSAGE    = "mensaje";
   public static final String GRADE      = "nota";
   public static final String DNI        = "dni";
   public static final String IDENTIFIER = "identificador";
}
