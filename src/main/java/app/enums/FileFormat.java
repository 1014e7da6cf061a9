/*
 * Lists template file formats with their extensions, the first one primary, and finds a format by
 * extension or builds a map from localized names to extensions.
 */
package app.enums;

import com.midanix.components.misc.Misc;

import java.util.Arrays;
import java.util.LinkedHashMap;

public enum FileFormat {
  JPEG("jpg", "jpeg"),
  PDF("pdf");

  private final String[] extensions;

  private FileFormat(final String... extensiones) {
    this.extensions = extensiones;
  }

  public String getPrimaryExtension() {
    return extensions[0];
  }

  public String[] getExtensions() {
    return extensions;
  }

  public String getDisplayName() {
    return Misc.getBundle("FormatoPlantilla." + name(), new String[0]);
  }

  public static FileFormat fromExtension(final String ext) {
    // Exact, case-sensitive match: "jpeg" gives JPEG, "JPG" gives null.
    for (final FileFormat f : values())
      for (final String e : f.extensions)
        if (e.equals(ext))
          return f;
    return null;
  }

  public static LinkedHashMap<String, String[]> toDisplayMap(final FileFormat... formatos) {
    final LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
    // Null or empty arguments select every format; entries follow declaration order, not argument
    // order.
    for (final FileFormat f : values())
      if (formatos == null || formatos.length == 0 || Arrays.asList(formatos).contains(f))
        map.put(f.getDisplayName(), f.extensions);
    return map;
  }
}
