/*
 * Immutable serializable value holding a person's dni, name and surnames; @Value adds the
 * constructor, getters, equals and hashCode, and toString uses Spanish labels.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class StudentRecognitionDto implements Serializable {

    private static final long serialVersionUID = 3094013801588169043L;

    private String dni;
    private String name;
    private String surnames;

    @Override
    public String toString() {
        return "AlumnoReconocimientoDto(dni=" + getDni() + ", nombre=" + getName() + ", apellidos=" + getSurnames() + ")";
    }
}
