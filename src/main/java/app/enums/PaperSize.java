/*
 * Gives the label, width and height of each supported paper size; the sizes match Letter and A4 in
 * millimetres.
 */
package app.enums;

import java.awt.Rectangle;

public enum PaperSize {
    US_LETTER("US Letter", 216, 279), DIN_A4("DIN A4", 210, 297);

    private final String label;
    private final Rectangle size;

    private PaperSize(final String texto, final int ancho, final int alto) {
      this.label = texto;
      // Only the width and height of the Rectangle are used.
      this.size = new Rectangle(ancho, alto);
    }

    public String getLabel() {
      return label;
    }

    public int getWidth() {
      return size.width;
    }

    public int getHeight() {
      return size.height;
    }
  }
