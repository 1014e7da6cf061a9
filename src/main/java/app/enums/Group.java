package app.enums;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Cuatrimestre en que se imparte un curso; se guarda con su código ('0' anual, '1' primero, '2' segundo).
 */
@AllArgsConstructor
public enum Group {

  ANUAL("0"),
  PRIMERO("1"),
  SEGUNDO("2");

  public static final String DEFAULT_CODE = "'0'";
  @Getter
  private String code;

  public static Group fromCode(final String tipo) {
    for (final Group t : values())
      if (t.getCode().equals(tipo))
        return t;
    return null;
  }

  @Override
  public String toString() {
    return Misc.getBundle("TipoCuatrimestre." + name(), new String[0]);
  }

}
