/*
 * JPA static metamodel for Barcode: the provider fills the four volatile SingularAttribute fields
 * at startup for typed criteria paths, and the string constants repeat the Java attribute names.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Barcode.class)
public abstract class BarcodeMeta {

  public static volatile SingularAttribute<Barcode, String> initialCode;
  public static volatile SingularAttribute<Barcode, String> finalCode;
  public static volatile SingularAttribute<Barcode, Exam> exam;
  public static volatile SingularAttribute<Barcode, Long> id;

  public static final java.lang.String INITIAL_CODE = "initialCode";
  public static final java.lang.String FINAL_CODE = "finalCode";
  public static final java.lang.String EXAM = "exam";
  public static final java.lang.String ID = "id";
}
