/*
 * Immutable, serializable export row pairing a user's identity data with one grade, the correction
 * model and the per-question correction results. Lombok supplies the constructor, getters, equals
 * and hashCode. getFullName and toString are the only hand-written behaviour.
 */
package app.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import app.exam2.ExamUtils;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@Getter
@AllArgsConstructor
public final class GradeExport implements Serializable {
    private static final long serialVersionUID = 3671540609500559066L;
    // Datos de Usuario
    private final String dni;
    private final Integer identificador;
    private final String niu;
    private final String nombre;
    private final String apellidos;
    private final String correo;
    // Datos de Nota
    private final Long idNota;
    private final BigDecimal nota;
    private final String codigoBarras;
    // Resultados de Correcciones
    private final int modeloCorreccion;
    /**
     * Lombok's equals and hashCode compare this two-level array by its contents through the deep
     * array methods, not by reference.
     */
    private final Boolean[][] resultadosCorreccion;

    public String getFullName() {
        // Passes the surname first and the given name second; the final format comes from
        // ExamUtils.
        return ExamUtils.replaceNamePlaceholders(apellidos, nombre);
    }

    @Override
    public String toString() {
        // deepToString prints the nested Boolean values instead of the arrays' identity strings.
        return "NotaExportarDto(dni=" + dni + ", identificador=" + identificador + ", niu=" + niu + ", nombre="
                + nombre + ", apellidos=" + apellidos + ", correo=" + correo + ", idNota=" + idNota + ", nota="
                + nota + ", codigoBarras=" + codigoBarras + ", modeloCorreccion=" + modeloCorreccion
                + ", resultadosCorreccion=" + Arrays.deepToString(resultadosCorreccion) + ")";
    }
}
