/*
 * Pairs each grading criterion with a one-letter code and a resource key for its localized name,
 * and finds a constant by code.
 */
package app.enums;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum GradingCriteria {

  ESTANDAR("E", "CriteriosCorreccion.radEstandar.text"),
  PARAMETROS("P", "CriteriosCorreccion.radParametros.text"),
  FORMULA("F", "CriteriosCorreccion.radFormula.text"),
  ESPECIFICO("S", "CriteriosCorreccion.radEspecifico.text"),
  AVANZADO("A", "CriteriosCorreccion.radAvanzado.text");

  /**
   * Quoted form of the code of ESTANDAR, the constant defaultCriteria returns.
   */
  public static final String DEFAULT_CODE = "'E'";
  @Getter
  private String code;
  private String bundleKey;

  public String getDisplayName() {
    return Misc.getBundle(bundleKey, new String[0]);
  }

  public static GradingCriteria fromCode(final String tipo) {
    // A null or unknown code matches nothing and returns null.
    for (final GradingCriteria c : values())
      if (c.getCode().equals(tipo))
        return c;
    return null;
  }

  public static GradingCriteria defaultCriteria() {
    return ESTANDAR;
  }

}
