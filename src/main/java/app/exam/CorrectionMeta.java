/*
 * JPA static metamodel for Correction: the provider fills the volatile SingularAttribute fields at
 * startup, giving typed paths for criteria queries over its columns and associations.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.model.CorrectionImage;

@StaticMetamodel(Correction.class)
public abstract class CorrectionMeta {

  public static volatile SingularAttribute<Correction, Boolean[][]> results;
  public static volatile SingularAttribute<Correction, Integer> hits;
  public static volatile SingularAttribute<Correction, Integer> blanks;
  public static volatile SingularAttribute<Correction, Integer> misses;
  public static volatile SingularAttribute<Correction, CorrectionImage> image;
  public static volatile SingularAttribute<Correction, Long> id;
  public static volatile SingularAttribute<Correction, Integer> model;
  public static volatile SingularAttribute<Correction, Grade> grade;

  /**
   * These constants hold Spanish names, several of which equal Correction's column names
   * (resultados, aciertos, blancos, fallos, modelo) rather than its Java field names such as
   * results or hits.
   */
  public static final String RESULTS = "resultados";
  public static final java.lang.String HITS = "aciertos";
  public static final java.lang.String BLANKS = "blancos";
  public static final java.lang.String MISSES = "fallos";
  public static final java.lang.String IMAGE = "imagen";
  public static final java.lang.String ID = "id";
  public static final java.lang.String MODEL = "modelo";
  public static final java.lang.String GRADE = "nota";
}
