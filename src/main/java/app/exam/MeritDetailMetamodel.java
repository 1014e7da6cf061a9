/*
 * Declares the typed attribute handles and name constants that Criteria queries use to refer to
 * MeritDetail's fields. The JPA provider fills each volatile static SingularAttribute when the
 * persistence unit starts, so these handles are null before then; the string constants can be used
 * at any time. Both must match the entity's field names: renaming a field there without changing
 * its handle and constant here breaks the queries that use them.
 */
package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.EvaluationType;

@StaticMetamodel(MeritDetail.class)
public abstract class MeritDetailMetamodel {

   public static volatile SingularAttribute<MeritDetail, String> descripcion;

   public static volatile SingularAttribute<MeritDetail, BigDecimal> puntuacion;

   public static volatile SingularAttribute<MeritDetail, EvaluationType> tipo;

   public static volatile SingularAttribute<MeritDetail, Boolean> agrupar;

   public static volatile SingularAttribute<MeritDetail, BigDecimal> puntuacionAnual;

   public static volatile SingularAttribute<MeritDetail, BigDecimal> puntuacionDiaria;

   public static volatile SingularAttribute<MeritDetail, BigDecimal> puntuacionHora;

   public static volatile SingularAttribute<MeritDetail, Merit> merito;

   public static volatile SingularAttribute<MeritDetail, BigDecimal> puntuacionMaxima;

   public static volatile SingularAttribute<MeritDetail, BigDecimal> puntuacionMinima;

   public static volatile SingularAttribute<MeritDetail, Long> id;

   /**
    * orden and the two flags use Integer and Boolean, the boxed forms of the entity's int and
    * boolean fields.
    */
   public static volatile SingularAttribute<MeritDetail, Integer> orden;

   public static volatile SingularAttribute<MeritDetail, Boolean> valorar;

   public static final String DESCRIPCION_NAME = "descripcion";

   public static final String PUNTUACION_MINIMA_NAME = "puntuacionMinima";

   public static final String TIPO_NAME = "tipo";

   public static final String AGRUPAR_NAME = "agrupar";

   public static final String PUNTUACION_DIARIA_NAME = "puntuacionDiaria";

   public static final String PUNTUACION_MAXIMA_NAME = "puntuacionMaxima";

   public static final String PUNTUACION_HORA_NAME = "puntuacionHora";

   public static final String MERITO_NAME = "merito";

   public static final String PUNTUACION_NAME = "puntuacion";

   public static final String PUNTUACION_ANUAL_NAME = "puntuacionAnual";

   public static final String ID_NAME = "id";

   public static final String ORDEN_NAME = "orden";

   public static final String VALORAR_NAME = "valorar";
}
