package app.enums;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Estado de un examen; se guarda con su código de una letra.
 */
@AllArgsConstructor
public enum EstadoExamen {

  NUEVO("N"),
  CORREGIDO("O"),
  CERRADO("C"),
  CERRADO_SIN_CALCULAR("S"),
  DESARROLLO_NUEVO("D"),
  DESARROLLO_CORREGIDO("R"),
  DESARROLLO_CERRADO("E");

  public static final String DEFAULT_CODE = "'N'";
  @Getter
  private String code;

  public static EstadoExamen fromCode(final String tipo) {
    for (final EstadoExamen t : values())
      if (t.getCode().equals(tipo))
        return t;
    return null;
  }

  /** Si el estado es de un examen de desarrollo. */
  public boolean isDesarrollo() {
    return this == DESARROLLO_NUEVO || this == DESARROLLO_CORREGIDO || this == DESARROLLO_CERRADO;
  }

  @Override
  public String toString() {
    return Misc.getBundle("EstadoExamen." + name(), new String[0]);
  }

}
