/*
 * Static JPA metamodel for Center, used to build Criteria queries with checked attribute types,
 * plus string constants naming the same attributes.
 */
package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.CenterImage;

@StaticMetamodel(Center.class)
public abstract class CenterMetamodel {
   public static volatile SingularAttribute<Center, String>         codigo;
   public static volatile SingularAttribute<Center, CenterImage>   imagen;
   public static volatile SingularAttribute<Center, Long>          id;
   public static volatile SingularAttribute<Center, String>       nombre;
   public static volatile SetAttribute<Center, Subject> asignaturas;
   public static volatile SingularAttribute<Center, String> code;
   public static volatile SingularAttribute<Center, String> name;
   public static volatile SetAttribute<Center, Subject> subjects;

   /**
    * The constants name the persistent fields, so CODE is "codigo" and SUBJECTS is "asignaturas",
    * not the English getter aliases; they stay valid only while these field names do.
    */
   public static final String      CODE        = "codigo";
   public static final String      IMAGE       = "imagen";
   public static final String      ID          = "id";
   public static final String      NAME        = "nombre";
   public static final String SUBJECTS    = "asignaturas";
}
