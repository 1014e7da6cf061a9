/*
 * Recognizes the column names of a question sheet, in Spanish or English, and maps each to a
 * zero-based index slot. The English labels reuse indexes 0 to 3 of their Spanish counterparts, so
 * either spelling marks the same slot.
 */
package app.enums;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Enumeración de las columnas, con su índice y su nombre.
 */
@AllArgsConstructor
public enum ExamColumn {
  PREGUNTA(0, "pregunta"),
  RESPUESTA(1, "respuesta"),
  DIFICULTAD(2, "dificultad"),
  ETIQUETAS(3, "etiquetas"),
  TIPO(4, "tipo"),
  IMAGEN(5, "imagen"),
  TEMA(6, "tema"),
  QUESTION(0, "question"),
  ASWER(1, "answer"),
  DIFFICULTY(2, "difficulty"),
  TAGS(3, "tags");

  /**
   * One slot per index; the highest index used is 6.
   */
  private static final int COLUMN_COUNT = 7;
  private final int index;
  @Getter
  private final String label;

  /**
   * Calcula el número de la columna, empezando en 1.
   * @return El número que corresponde a la columna.
   */
  public int getColumnNumber() {
    return index + 1;
  }

  public static boolean[] matchColumns(final String...nombres) {
    // Trimmed, case-insensitive match; e.g. (" Tags ", "tema") sets slots 3 and 6.
    final boolean[] result = new boolean[COLUMN_COUNT];
    // The first matching constant wins, then the search moves to the next name.
    for (final String s : nombres)
      for (final ExamColumn e : values())
        if (s.trim().equalsIgnoreCase(e.getLabel())) {
          result[e.index] = true;
          break;
        }
    return result;
  }

  public static List<String> unrecognizedNames(final String...nombres) {
    final List<String> result = new ArrayList<>();
    for (final String s : nombres) {
      boolean match = false;
      for (final ExamColumn e : values())
        if (s.trim().equalsIgnoreCase(e.getLabel())) {
          match = true;
          break;
        }
      // Unmatched names are returned as given, untrimmed.
      if (!match)
        result.add(s);
    }

    return result;
  }

}
