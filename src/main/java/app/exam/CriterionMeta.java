/*
 * Declares the JPA static metamodel for CorregirError. Each volatile SingularAttribute field stays
 * null until the persistence provider fills it at startup, after which criteria queries can use it
 * as a typed path. Most attributes are Boolean flags, Integer counters or strings. exam, image and
 * identification are typed as Exam, CorrectionErrorImage and the IdentificationType enum, grade is
 * a BigDecimal, and test holds an int[][] grid. A parallel constant gives a name string for each
 * attribute.
 */
package app.exam;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import app.enums.IdentificationType;
import app.model.CorrectionErrorImage;

@StaticMetamodel(CorregirError.class)
public abstract class CriterionMeta {

  /**
   * Counters appear as Integer because the metamodel uses wrapper types for numeric attributes.
   */
  public static volatile SingularAttribute<CorregirError, Integer> totalBlanks;
  public static volatile SingularAttribute<CorregirError, Integer> type;
  public static volatile SingularAttribute<CorregirError, Boolean> totalCorrect;
  public static volatile SingularAttribute<CorregirError, String> name;
  public static volatile SingularAttribute<CorregirError, Boolean> correct;
  public static volatile SingularAttribute<CorregirError, Boolean> nameModified;
  public static volatile SingularAttribute<CorregirError, Long> id;
  public static volatile SingularAttribute<CorregirError, BigDecimal> grade;
  public static volatile SingularAttribute<CorregirError, String> dni;
  public static volatile SingularAttribute<CorregirError, String> surnames;
  /**
   * test is one int[][] attribute, so criteria queries treat the whole grid as a single value, not
   * as rows.
   */
  public static volatile SingularAttribute<CorregirError, int[][]> test;
  public static volatile SingularAttribute<CorregirError, Boolean> multiTest;
  public static volatile SingularAttribute<CorregirError, Integer> totalHits;
  public static volatile SingularAttribute<CorregirError, Integer> totalMisses;
  public static volatile SingularAttribute<CorregirError, CorrectionErrorImage> image;
  public static volatile SingularAttribute<CorregirError, Boolean> nameOk;
  /**
   * Values compared against identification must be IdentificationType constants.
   */
  public static volatile SingularAttribute<CorregirError, IdentificationType> identification;
  public static volatile SingularAttribute<CorregirError, Exam> exam;
  public static volatile SingularAttribute<CorregirError, Boolean> dniModified;
  public static volatile SingularAttribute<CorregirError, Boolean> dniOk;
  public static volatile SingularAttribute<CorregirError, Integer> answers;
  public static volatile SingularAttribute<CorregirError, String> file;
  public static volatile SingularAttribute<CorregirError, Boolean> testOk;
  public static volatile SingularAttribute<CorregirError, Integer> questions;
  public static volatile SingularAttribute<CorregirError, String> message;
  public static volatile SingularAttribute<CorregirError, Boolean> examOk;
  public static volatile SingularAttribute<CorregirError, Boolean> assign;

  /**
   * Many constants differ from the field names above, for example TOTAL_HITS holds totalAciertos
   * for the totalHits field, while others such as ID, TEST and DNI_OK match. A lookup by constant
   * therefore uses these strings, not the Java identifiers.
   */
  public static final java.lang.String TOTAL_BLANKS = "totalBlancos";
  public static final java.lang.String TYPE = "tipo";
  public static final java.lang.String TOTAL_CORRECT = "ctotal";
  public static final java.lang.String NAME = "nombre";
  public static final java.lang.String CORRECT = "corregir";
  public static final java.lang.String NAME_MODIFIED = "nombreModificado";
  public static final java.lang.String ID = "id";
  public static final java.lang.String GRADE = "nota";
  public static final java.lang.String DNI = "dni";
  public static final java.lang.String SURNAMES = "apellidos";
  public static final java.lang.String TEST = "test";
  public static final java.lang.String MULTI_TEST = "multiTest";
  public static final java.lang.String TOTAL_HITS = "totalAciertos";
  public static final java.lang.String TOTAL_MISSES = "totalFallos";
  public static final java.lang.String IMAGE = "imagen";
  public static final java.lang.String NAME_OK = "nombreOk";
  public static final java.lang.String IDENTIFICATION = "identificacion";
  public static final java.lang.String EXAM = "examen";
  public static final java.lang.String DNI_MODIFIED = "dniModificado";
  public static final java.lang.String DNI_OK = "dniOk";
  public static final java.lang.String ANSWERS = "respuestas";
  public static final java.lang.String FILE = "fichero";
  public static final java.lang.String TEST_OK = "testOk";
  public static final java.lang.String QUESTIONS = "preguntas";
  public static final java.lang.String MESSAGE = "mensaje";
  public static final java.lang.String EXAM_OK = "examenOk";
  public static final java.lang.String ASSIGN = "asignar";
}
