package app.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Representa los resultados y nota de la corrección de un examen electrónico. Tiene como
 * campos:
 * <ul>
 * <li><code>id</code>: identificador de entidad.</li>
 * <li><code>nota</code>: nota obtenida por el alumno.</li>
 * <li><code>idCorreccion</code>: identificador de corrección.</li>
 * <li><code>modeloCorreccion</code>: modelo del examen.</li>
 * <li><code>resultadosCorreccion</code>: matriz de resultados en las respuestas
 * del examen.</li>
 * <li><code>dniAlumno</code>: DNI del alumno.</li>
 * </ul>
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class CorrectionGrade implements Serializable {
    /** Identificador serial para la serialización. */
    private static final long serialVersionUID = 8625766611905663783L;

    /** Identificador de entidad. */
    private final Long gradeId;

    /** Nota obtenida en el examen. */
    private final BigDecimal grade;

    /** Identificador de la corrección. */
    private final Long correctionId;

    /** Modelo del examen. */
    private final int examModel;

    /**
     * Resultados en las respuestas del examen.
     */
    private final Boolean[][] results;

    /** DNI del alumno. */
    private final String studentDni;

    /**
     * Constructor con algunos de los campos.
     *
     * @param id identificador de entidad.
     * @param nota nota obtenida en el examen.
     * @param idCorreccion identificador de la corrección.
     * @param modeloCorreccion modelo del examen.
     * @param resultadosCorreccion resultados en las respuestas del examen.
     */
    public CorrectionGrade(final Long id, final BigDecimal nota, final Long idCorreccion,
                           final int modeloCorreccion, final Boolean[][] resultadosCorreccion) {

        this.gradeId = id;
        this.grade = nota;
        this.correctionId = idCorreccion;
        this.examModel = modeloCorreccion;
        // Stores the caller's array itself, without copying; later changes made by the caller or
        // through getResults() show up in this object.
        this.results = resultadosCorreccion;
        // This constructor always leaves the DNI unset; only the all-arguments constructor fills
        // it.
        this.studentDni = null;
    }

    @Override
    public String toString() {
        // deepToString prints every row's values, whereas concatenating a Boolean[][] directly
        // would print only an array identity. The labels keep the Spanish field names rather than
        // the Java ones.
        return "NotaCorregirDto(id=" + getGradeId() + ", nota=" + getGrade() + ", idCorreccion=" + getCorrectionId()
                + ", modeloCorreccion=" + getExamModel() + ", resultadosCorreccion="
                + Arrays.deepToString(getResults()) + ", dniAlumno=" + getStudentDni() + ")";
    }
}
