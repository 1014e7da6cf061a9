/*
 * Pairs each evaluation type with a one-letter code, finds a constant by code (null when none
 * matches), and shows localized text as its string form.
 */
package app.enums;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum EvaluationType {

  CONCURSO("C"),
  MERITO("M"),
  BAREMO("B");

  public static final String DEFAULT_CODE = "'M'";
  @Getter
  private String code;

  public static EvaluationType fromCode(final String tipo) {
    for (final EvaluationType t : values())
      if (t.getCode().equals(tipo))
        return t;
    return null;
  }

  public static EvaluationType defaultType() {
    return MERITO;
  }

  @Override
  public String toString() {
    // Key built from the constant name, e.g. TipoMerito.MERITO.
    return Misc.getBundle("TipoMerito." + name(), new String[0]);
  }

}
