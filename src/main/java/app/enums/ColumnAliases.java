/*
 * Recognises the column headers of student files. Each constant matches a header by its label or
 * its alias, ignoring case and surrounding spaces. The static helpers use that match to report
 * which known columns a header row contains and which header names match none.
 */
package app.enums;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Columnas de los ficheros de alumnos: nombre reconocido (label), nombre que se muestra y exporta (alias)
 * e índice en la tabla (el modelo lleva antes una columna con el número de fila).
 */
@AllArgsConstructor
public enum ColumnAliases {
  DNI("dni", "DNI"),
  IDENTIFICADOR("identificador", "Identificador"),
  NIU("niu", "NIU"),
  NOMBRE("nombre", "Nombre"),
  APELLIDOS("apellidos", "Apellidos"),
  APELLIDO_1("apellido1", "Apellido1"),
  APELLIDO_2("apellido2", "Apellido2"),
  NOMBRE_COMPLETO("nombrecompleto", "NombreCompleto"),
  CORREO("correo", "Correo"),
  SEXO("sexo", "Sexo"),
  MOVIL("movil", "Movil"),
  OBSERVACIONES("observaciones", "Observaciones");

  @Getter
  private final String label;
  @Getter
  private final String alias;

  public String getHeader() {
    return alias;
  }

  public int getIndex() {
    return ordinal();
  }

  /**
   * The table model puts a row-number column first, so the model index is the ordinal plus one:
   * NOMBRE, ordinal 3, sits at model column 4.
   */
  public int getModelIndex() {
    return ordinal() + 1;
  }

  private boolean matches(final String nombre) {
    // A null name never matches, and trimming lets " Correo " match CORREO.
    return nombre != null && (nombre.trim().equalsIgnoreCase(label) || nombre.trim().equalsIgnoreCase(alias));
  }

  public static boolean[] columnsPresent(final String...nombres) {
    final boolean[] result = new boolean[values().length];
    // The result is indexed by ordinal. Each name marks only the first constant it matches, and a
    // name that matches nothing leaves the array unchanged.
    for (final String s : nombres)
      for (final ColumnAliases c : values())
        if (c.matches(s)) {
          result[c.ordinal()] = true;
          break;
        }
    return result;
  }

  public static List<String> unrecognizedNames(final String...nombres) {
    final List<String> result = new ArrayList<>();
    // Unrecognised names keep their input order and duplicates, and a null name is reported
    // because matches rejects null.
    for (final String s : nombres) {
      boolean match = false;
      for (final ColumnAliases c : values())
        if (c.matches(s)) {
          match = true;
          break;
        }
      if (!match)
        result.add(s);
    }
    return result;
  }

}
