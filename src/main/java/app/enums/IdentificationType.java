/*
 * Pairs each identification kind with a code and finds a constant by exact code match, returning
 * null when none matches, including for null.
 */
package app.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum IdentificationType {

  NINGUNA(""),
  DI("D"),
  CODIGO_BARRAS("B");

  public static final String DEFAULT_CODE = "''";
  @Getter
  private String code;

  public static IdentificationType fromCode(final String tipo) {
    for (final IdentificationType t : values())
      if (t.getCode().equals(tipo))
        return t;
    return null;
  }

}
