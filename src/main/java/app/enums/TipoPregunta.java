package app.enums;

import com.midanix.components.misc.Misc;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Tipo de pregunta; se guarda con su código de una letra (la prueba 'T' ordena después del desarrollo 'D').
 */
@AllArgsConstructor
public enum TipoPregunta {

  TEST("T"),
  DESARROLLO("D"),
  NINGUNO("");

  public static final String DEFAULT_CODE = "'T'";
  @Getter
  private String code;

  public static TipoPregunta fromCode(final String tipo) {
    if (tipo != null)
      for (final TipoPregunta t : values())
        if (t.getCode().equals(tipo.trim()))
          return t;
    return null;
  }

  public static TipoPregunta fromString(final String tipo) {
    return fromCode(tipo);
  }

  /** Tipos que puede tener una pregunta. */
  public static TipoPregunta[] opciones() {
    return new TipoPregunta[] { TEST, DESARROLLO };
  }

  public static TipoPregunta[] getItems() {
    return opciones();
  }

  public static TipoPregunta[] comboValues() {
    return opciones();
  }

  public String getLabel() {
    return Misc.getBundle("TipoPregunta." + name(), new String[0]);
  }

  public String getValor() {
    return getLabel();
  }

  public String getDescripcion() {
    return getLabel();
  }

  public String getDisplayName() {
    return getLabel();
  }

  @Override
  public String toString() {
    return getLabel();
  }

}
