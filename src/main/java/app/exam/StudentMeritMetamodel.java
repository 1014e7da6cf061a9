/*
 * Typed attribute handles and name constants for StudentMerit, which the JPA provider sets at
 * startup for Criteria queries. Each map is stored through a converter as one column value, so
 * both appear as SingularAttribute.
 */
package app.exam;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StudentMerit.class)
public abstract class StudentMeritMetamodel {

   public static volatile SingularAttribute<StudentMerit, StudentCourse> alumnoCurso;

   public static volatile SingularAttribute<StudentMerit, Map<Long, Integer[]>> meritos;

   public static volatile SingularAttribute<StudentMerit, Map<Long, BigDecimal>> puntuaciones;
   
   public static volatile SingularAttribute<StudentMerit, Long> id;

   public static final String ALUMNO_CURSO_NAME = "alumnoCurso";

   public static final String MERITOS_NAME = "meritos";

   public static final String PUNTUACIONES_NAME = "puntuaciones";
   
   public static final String ID_NAME = "id";
}
