/*
 * Immutable, serializable record joining one grade with the exam it belongs to and the hit, miss
 * and blank counts of its correction. Lombok generates the all-field constructor, the getters, and
 * equals and hashCode over every field. toString is written by hand.
 */
package app.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@Getter
@AllArgsConstructor
public final class ExamGrade implements Serializable {
    private static final long serialVersionUID = -6528281375839301749L;
    // Datos de Nota
    private final Long id;
    private final String codigoBarras;
    /**
     * BigDecimal equality depends on scale, so two grades holding 7.0 and 7.00 are not equal under
     * the generated equals.
     */
    private final BigDecimal nota;
    // Datos de Examen
    private final Long idExamen;
    private final LocalDate fechaExamen;
    private final String descripcionExamen;
    // Datos de Corrección
    private final Long idCorreccion;
    private final int aciertosCorreccion;
    private final int fallosCorreccion;
    private final int blancosCorreccion;
    private final int modelo;

    @Override
    public String toString() {
        // The printed prefix is fixed text and does not change if the class is renamed.
        return "NotaDto(id=" + id + ", codigoBarras=" + codigoBarras + ", nota=" + nota + ", idExamen=" + idExamen
                + ", fechaExamen=" + fechaExamen + ", descripcionExamen=" + descripcionExamen + ", idCorreccion="
                + idCorreccion + ", aciertosCorreccion=" + aciertosCorreccion + ", fallosCorreccion="
                + fallosCorreccion + ", blancosCorreccion=" + blancosCorreccion + ", modelo=" + modelo + ")";
    }
}
