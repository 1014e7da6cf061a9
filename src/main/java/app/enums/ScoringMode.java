/*
 * Pairs each scoring mode with a code and a resource key for its localized name, and finds a
 * constant by code, giving null for null or unknown codes.
 */
package app.enums;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ScoringMode {

  PENALIZACION("1", "CriteriosCorreccion.radPenalizacion.text"),
  PESOS("2", "CriteriosCorreccion.radPesos.text");

  /**
   * Quoted form of PENALIZACION's code, the mode defaultMode returns.
   */
  public static final String DEFAULT_CODE = "'1'";
  @Getter
  private String code;
  private String bundleKey;

  public String getDisplayName() {
    return Misc.getBundle(bundleKey, new String[0]);
  }

  public static ScoringMode fromCode(final String tipo) {
    if (tipo != null) {
      for (final ScoringMode t : values())
        if (t.getCode().equals(tipo))
          return t;
      return null;
    }
    return null;
  }

  public static ScoringMode defaultMode() {
    return PENALIZACION;
  }

}
