package app.alumnos.importacion;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.MiscBase;

import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class QuestionData {
  /**
   * Property names read by equals and hashCode through reflected getters. Subclasses can change
   * the set by overriding getFieldNames.
   */
  private static final String[] FIELDS = {"question", "answers"};

  @Getter
  @Setter
  private String question = "";
  @Getter
  @Setter
  private String questionLabel = ""; // This is for "//#" lines
  @Getter
  @Setter
  private String questionDifficulty = ""; // This is for "//*" lines
  @Getter
  @Setter
  private String questionError = "";
  @Getter
  @Setter
  private Image questionImage = null;
  @Getter
  @Setter
  private Map<Integer, String> answers = new HashMap<>();
  @Getter
  @Setter
  private Map<Integer, Image> answersImage = new HashMap<>();
  @Getter
  @Setter
  private Map<Integer, String> answersError = new HashMap<>();

  /**
   * Resets the question and all three answer maps. questionLabel and questionDifficulty are kept.
   */
  public void clear() {
    question = "";
    questionImage = null;
    questionError = "";
    answers = null;
    answersImage = null;
    answers = new HashMap<>();
    answersImage = new HashMap<>();
    answersError = new HashMap<>();
  }

  public String getAnswer(Integer entero) {
    return answers.get(entero);
  }

  // This is to force '~' for wrong answer and '=' to correct ones
  public void setAnswer(Integer entero, String valor) {
    // Example: "3" is stored as "~3", while "=4" and "~5" are stored unchanged. Null and "" are
    // stored as they are.
    if (valor != null && !"".equals(valor) && valor.charAt(0) != '=' && valor.charAt(0) != '~') {
      valor = "~" + valor; // Add '~'
    }
    answers.put(entero, valor);
  }

  public Image getAnswerImage(Integer entero) {
    return answersImage.get(entero);
  }

  public void setAnswerImage(Integer entero, Image valor) {
    answersImage.put(entero, valor);
  }

  public String getAnswerError(Integer entero) {
    return answersError.get(entero);
  }

  public void setAnswerError(Integer entero, String valor) {
    answersError.put(entero, valor);
  }

  public void copyFrom(QuestionData item) {
    setQuestion(item.getQuestion());
    setQuestionImage(item.getQuestionImage());
    setQuestionError(item.getQuestionError());
    setQuestionLabel(item.getQuestionLabel());
    setQuestionDifficulty(item.getQuestionDifficulty());
    // Keeps only the text after the prefix, trimmed. Example: "//# Tema 2 " becomes "Tema 2".
    // Exactly "//#", or a value without the prefix, becomes "".
    if (questionLabel.startsWith("//#") && questionLabel.length() > 3) {
      questionLabel = String.copyValueOf(questionLabel.toCharArray(), 3, questionLabel.length() - 3).trim();
    } else {
      questionLabel = "";
    }
    if (questionDifficulty.startsWith("//*") && questionDifficulty.length() > 3) {
      questionDifficulty = String.copyValueOf(questionDifficulty.toCharArray(), 3, questionDifficulty.length() - 3).trim();
    } else {
      questionDifficulty = "";
    }
    // The setters assign the same map instances, so after copyFrom both objects share their answer
    // maps, and a later setAnswer on either one is seen by both.
    setAnswers(item.getAnswers());
    setAnswersImage(item.getAnswersImage());
    setAnswersError(item.getAnswersError());
  }

  public String[] getFieldNames() {
    return FIELDS;
  }

  public boolean canEqual(Object other) {
    return other instanceof QuestionData;
  }

  /**
   * Builds the hash from the values returned by getQuestion and getAnswers. Any reflection failure
   * is logged and rethrown as InfrastructureException.
   */
  @Override
  public final int hashCode() {
    HashCodeBuilder builder = new HashCodeBuilder();
    try {
      for (String s : getFieldNames()) {
        Method getter = getClass().getMethod("get" + MiscBase.firstToUpper(s));
        Object obj = getter.invoke(this);
        builder.append(obj);
      }
    } catch (Exception e) {
      AplLogger.LOG.error("La clase {0} no puede comparar mediante hashCode".replace("{0}", getClass().toString()), e);
      throw new InfrastructureException(e);
    }
    return builder.toHashCode();
  }

  @Override
  public final boolean equals(Object that) {
    if (this == that) return true;
    if (that == null) return false;
    // Equality requires exactly the same class, not a subclass. After that it compares the FIELDS
    // getters one by one with MiscBase.equals.
    if (!getClass().equals(that.getClass())) return false;
    try {
      for (String s : getFieldNames()) {
        Method getter = getClass().getDeclaredMethod("get" + MiscBase.firstToUpper(s));
        Object obj1 = getter.invoke(this);
        Object obj2 = getter.invoke(that);
        if (!MiscBase.equals(obj1, obj2)) return false;
      }
    } catch (Exception e) {
      AplLogger.LOG.error("La clase {0} no se puede comparar mediante equals".replace("{0}", getClass().toString()), e);
      throw new InfrastructureException(e);
    }
    return true;
  }

  /**
   * Copies each named declared field from one object to the other, logging both values first, and
   * writes only when they differ. A missing field or an access error is logged and ends the loop,
   * leaving the remaining fields uncopied, and the target is still returned.
   */
  protected Object copyFields(Object from, Object to, String... fields)  {
    Class classFrom = from.getClass();
    Class classTo = to.getClass();

    try {
      for (String string : fields) {
        Field campoFrom = classFrom.getDeclaredField(string);
        campoFrom.setAccessible(true);
        AplLogger.LOG.info("From " + campoFrom.get(from));

        Field campoTo = classTo.getDeclaredField(string);
        campoTo.setAccessible(true);
        AplLogger.LOG.info("To " + campoTo.get(to));

        if (!MiscBase.equals(campoFrom.get(from), campoTo.get(to))) {
            campoTo.set(to, campoFrom.get(from));
        }
      }
    } catch (NoSuchFieldException | IllegalAccessException e) {
      AplLogger.LOG.error(e.getLocalizedMessage());
    }
    return to;
  }
}
