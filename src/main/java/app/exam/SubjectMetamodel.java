/*
 * Static JPA metamodel for Subject, giving typed attributes for Criteria queries and string
 * constants with the same attribute names.
 */
package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Subject.class)
public abstract class SubjectMetamodel {
   public static volatile SetAttribute<Subject, Course>    cursos;
   public static volatile SingularAttribute<Subject, String> codigo;
   public static volatile SingularAttribute<Subject, Center> centro;
   public static volatile SingularAttribute<Subject, Long> id;
   public static volatile SingularAttribute<Subject, String> nombre;
   /**
    * English-named attributes sit beside the field-based ones, while the constants below use only
    * the Spanish field names, so CODE is "codigo".
    */
   public static volatile SingularAttribute<Subject, String> code;
   public static volatile SingularAttribute<Subject, String> name;
   public static volatile SingularAttribute<Subject, Center> center;
   public static volatile SetAttribute<Subject, Course> courses;

   public static final String COURSES = "cursos";
   public static final String CODE    = "codigo";
   public static final String CENTER  = "centro";
   public static final String ID      = "id";
   public static final String NAME    = "nombre";
}
