/*
 * Serializable summary of a question with a mutable selection flag. The flag starts true when the
 * five-argument constructor is used. Lombok generates a setter only for the non-final seleccion
 * field.
 */
package app.dto;

import app.enums.TipoPregunta;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@EqualsAndHashCode
@Getter
@Setter
@AllArgsConstructor
public final class QuestionData implements Serializable {
    private static final long serialVersionUID = 8528765733511744781L;
    private final Long id;
    private final String cuestion;
    private final String observaciones;
    private final int dificultad;
    private final TipoPregunta tipo;
    /**
     * seleccion is part of the generated equals and hashCode, so toggling it changes an instance's
     * hash while it sits in a hash-based collection.
     */
    private boolean seleccion;

    /**
     * Leaves out the flag and marks the question as selected. The generated all-args constructor
     * instead takes the flag explicitly.
     */
    public QuestionData(Long id, String cuestion, String observaciones, int dificultad, TipoPregunta tipo) {
        this.id = id;
        this.cuestion = cuestion;
        this.observaciones = observaciones;
        this.dificultad = dificultad;
        this.tipo = tipo;
        this.seleccion = true;
    }

    @Override
    public String toString() {
        return "PreguntaDatosDto(id=" + id + ", cuestion=" + cuestion + ", observaciones=" + observaciones
                + ", dificultad=" + dificultad + ", tipo=" + tipo + ", seleccion=" + seleccion + ")";
    }
}
