/*
 * Lists the kinds of change to a record, each with a byte code and two colors, one normal and one
 * for selection. fromCode maps codes back, and fromDisplayName matches the localized names built
 * by getDisplayName.
 */
package app.enums;

import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTableCellRenderer;

import java.awt.Color;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ChangeType {
  CREACION((byte) 0, new Color(224, 252, 224), new Color(189, 238, 189)),
  MODIFICACION((byte) 1, new Color(245, 236, 255), new Color(232, 211, 255)),
  BORRADO((byte) 2, AplTableCellRenderer.ERROR, AplTableCellRenderer.ERROR_SELECTED),
  NINGUNA((byte) -1, new Color(229, 229, 229), AplTableCellRenderer.subColor(new Color(229, 229, 229)));

  @Getter
  private final byte code;
  @Getter
  private final Color color;
  @Getter
  private final Color selectionColor;

  /**
   * Only codes 0, 1 and 2 are mapped; any other byte, including NINGUNA's -1, gives null.
   */
  public static ChangeType fromCode(final byte tipo) {
    ChangeType result;
    switch (tipo) {
    case 0:
      result = CREACION;
      break;
    case 1:
      result = MODIFICACION;
      break;
    case 2:
      result = BORRADO;
      break;
    default:
      result = null;
    }
    return result;
  }

  public static ChangeType fromDisplayName(final String s) {
    // Matches against bundle text, so the result follows the loaded language; null or unmatched
    // text gives null.
    for (final ChangeType t : values())
      if (t.getDisplayName().equals(s))
        return t;
    return null;
  }

  public String getDisplayName() {
    return Misc.getBundle("TipoOperacion." + name(), new String[0]);
  }
}
