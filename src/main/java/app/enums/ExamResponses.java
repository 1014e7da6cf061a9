/*
 * Records, for each exam position, a question id and the answer ids tied to it. setAnswer fills
 * both structures; getAnswersFor reads back through the id stored at a position.
 */
package app.enums;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class ExamResponses implements Serializable {
  private static final long serialVersionUID = -4404716980401092232L;

  @Getter
  @Setter
  private Long[] questionIds;
  @Getter
  @Setter
  private Map<Long, Long[]> answersByQuestion;

  public ExamResponses(final int total) {
    questionIds = new Long[total];
    answersByQuestion = new Hashtable<>();
  }

  public void setAnswer(final int p, final Long id, final Long[] respuestasEnExamenes) {
    questionIds[p] = id;
    // Hashtable rejects null keys and values, so id and array must be non-null; reusing an id
    // keeps only the last array.
    answersByQuestion.put(id, respuestasEnExamenes);
  }

  public Long[] copyQuestionIds() {
    return questionIds == null ? null : Arrays.copyOf(questionIds, questionIds.length);
  }

  public Long[] getAnswersFor(final Integer index) {
    return answersByQuestion.get(questionIds[index]);
  }

}
