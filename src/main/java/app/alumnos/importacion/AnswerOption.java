/*
 * Holds one answer choice (id, text, LaTeX flag, correctness and an optional icon) and orders
 * choices by id through Comparable.
 */
package app.alumnos.importacion;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.base.tool.MiscBase;

import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

public class AnswerOption implements Comparable {

 public AnswerOption() {
}

  public AnswerOption(Long id, String texto, boolean formula, boolean correcta, AbstractImagen imagen) {
    setId(id);
    setTexto(texto);
    setLatex(formula);
    setCorrecta(correcta);
    // With no image given, imagen stays null rather than holding an empty icon.
    if (imagen != null) {
      setImagen(imagen.getImagenIcon());
    }
  }

  public int compareById(AnswerOption other) {
    return MiscBase.compare(this.getId(), other.getId());
  }

  @Getter
  @Setter
  private Long id;

  @Getter
  @Setter
  private boolean latex; 

  @Getter
  @Setter
  private boolean correcta;

  @Getter
  @Setter
  private ImageIcon imagen;

  @Getter
  @Setter
  private String texto;

  /**
   * The argument is cast without a check, so comparing with anything other than an AnswerOption
   * throws ClassCastException.
   */
  @Override
  public int compareTo(Object newObject) {
    return compareById((AnswerOption) newObject);
  }
}
