/*
 * Pairs each blank-answer rule with a one-letter code and finds a constant by code, giving null
 * for null or unknown codes.
 */
package app.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum BlankAnswerRule {

  ELIMINA("E"),
  SI_CONTESTA_SUMA("S"),
  SUMA_A_TODOS("U");

  /**
   * Quoted form of the code of SI_CONTESTA_SUMA, which defaultRule returns.
   */
  public static final String DEFAULT_CODE = "'S'";
  @Getter
  private String code;

  public static BlankAnswerRule fromCode(final String tipo) {
    if (tipo != null) {
      for (final BlankAnswerRule t : values())
        if (t.getCode().equals(tipo))
          return t;
      return null;
    }
    return null;
  }

  public static BlankAnswerRule defaultRule() {
    return SI_CONTESTA_SUMA;
  }

}
