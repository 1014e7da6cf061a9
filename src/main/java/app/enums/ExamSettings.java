package app.enums;

import lombok.Getter;
import lombok.Setter;

/**
 * Clase usada para guardar las propiedades de un examen en curso.
 *
 */
public class ExamSettings {
  @Getter
  @Setter
  private boolean shuffleQuestions;
  @Getter
  @Setter
  private boolean shuffleAnswers;
  /**
   * min, max and count have Lombok setters only. Their getters below return boxed Integer.
   */
  @Setter
  private int min;
  @Setter
  private int max;
  @Setter
  private int count;
  /**
   * The constructor does not set this, so it starts at 0.
   */
  @Getter
  @Setter
  private int remaining;
  @Getter
  @Setter
  private TipoPregunta type;

  /**
   * Constructor. Guarda los parametros del examen.
   *
   * @param min El valor minimo.
   * @param max El valor maximo.
   * @param cantidad La cantidad de preguntas del examen.
   * @param barajarPreguntas Indica si se barajen las preguntas.
   * @param barajarRespuestas Indica si se barajen las respuestas.
   * @param tipo El tipo de pregunta
   */
  public ExamSettings(final int min, final int max, final int cantidad, final boolean barajarPreguntas,
      final boolean barajarRespuestas, final TipoPregunta tipo) {
    this.min = min;
    this.max = max;
    count = cantidad;
    shuffleQuestions = barajarPreguntas;
    shuffleAnswers = barajarRespuestas;
    type = tipo;
  }

  public Integer getMin() {
    return min;
  }

  public Integer getMax() {
    return max;
  }

  public Integer getCount() {
    return count;
  }

}
