/*
 * Gives Criteria queries typed handles and name constants for Merit's attributes, which the JPA
 * provider sets at startup. detalles is declared as a SetAttribute, so joins from a merit to its
 * MeritDetail rows go through it as a set-valued collection.
 */
package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Merit.class)
public abstract class MeritMetamodel {

   public static volatile SingularAttribute<Merit, String> codigo;

   public static volatile SingularAttribute<Merit, Course> curso;

   public static volatile SingularAttribute<Merit, Center> centro;

   public static volatile SetAttribute<Merit, MeritDetail> detalles;

   public static volatile SingularAttribute<Merit, Long> id;

   public static volatile SingularAttribute<Merit, String> nombre;

   public static final String CODIGO_NAME = "codigo";

   public static final String CURSO_NAME = "curso";

   public static final String CENTRO_NAME = "centro";

   public static final String DETALLES_NAME = "detalles";

   public static final String ID_NAME = "id";

   public static final String NOMBRE_NAME = "nombre";
}
