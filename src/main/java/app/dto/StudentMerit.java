package app.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import app.enums.EvaluationType;
import app.exam2.ExamUtils;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Representa el mérito de un alumno en un concurso. Tiene como campos:
 * <ul>
 * <li><code>idAlumno</code>: identificador del alumno.</li>
 * <li><code>dni</code>: DNI del alumno.</li>
 * <li><code>nombre</code>: nombre de pila del alumno.</li>
 * <li><code>apellidos</code>: apellidos del alumno.</li>
 * <li><code>puntuaciones</code>: conjunto de pares (identificador, puntuación
 * de mérito).</li>
 * <li><code>descripcionMerito</code>: descripción del tipo de mérito del alumno.</li>
 * <li><code>puntuacionMaxima</code>: puntuación máxima obtenible.</li>
 * <li><code>puntuacionObtenida</code>: puntuación obtenida por el alumno.</li>
 * <li><code>puntuacionTotal</code>: puntuación total obtenida por el alumno.</li>
 * <li><code>tipoMerito</code>: tipo del mérito.</li>
 * <li><code>idConcurso</code>: identificador del concurso.</li>
 * </ul>
 *
 * @see EvaluationType
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class StudentMerit implements Serializable {
    /** Identificador serial para la serialización. */
    private static final long serialVersionUID = -8442000589663151364L;

    /** Identificador del alumno. */
    private final Long studentId;

    /** DNI del alumno (can be updated through {@link #setDni(String)}). */
    @Setter
    private String dni;

    /** Nombre de pila del alumno. */
    private final String name;

    /** Apellidos del alumno. */
    private final String surnames;

    /**
     * Conjunto de pares (identificador, puntuación de mérito) del alumno.
     */
    @Setter
    private Map<Long, BigDecimal> scores;

    /**
     * Descripción del tipo de mérito del alumno en un concurso.
     *
     * @see EvaluationType
     */
    @Setter
    private String meritDescription;

    /** Puntuación máxima obtenible en un concurso. */
    @Setter
    private BigDecimal maxScore;

    /**
     * Puntuación obtenida por el alumno.
     */
    @Setter
    private BigDecimal obtainedScore;

    /**
     * Puntuación total obtenida por un alumno en un concurso.
     */
    @Setter
    private BigDecimal totalScore;

    /** Tipo de mérito (se expone por su nombre mediante {@link #getMeritTypeName()}). */
    @Setter
    @Getter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    private EvaluationType meritType;

    /** Identificador del concurso. */
    @Setter
    private Long contestId;

    /**
     * Constructor con algunos de los campos.
     *
     * @param idAlumno identificador del alumno.
     * @param dni DNI del alumno.
     * @param nombre nombre de pila del alumno.
     * @param apellidos apellidos del alumno.
     * @param puntuaciones conjunto de pares (identificador, puntuación de
     *        mérito).
     */
    public StudentMerit(final Long idAlumno, final String dni, final String nombre, final String apellidos,
                        final Map<Long, BigDecimal> puntuaciones) {
        // Builds a merit from per-item scores only; totalScore and the contest-related fields
        // start null until set through their setters.
        this.studentId = idAlumno;
        this.dni = dni;
        this.name = nombre;
        this.surnames = apellidos;
        // The map is kept as passed, not copied. Scores and the other settable fields take part in
        // equals and hashCode, so changing them after the object is put in a hash set or map hides
        // it from lookups.
        this.scores = puntuaciones;

        this.meritDescription = null;
        this.maxScore = null;
        this.obtainedScore = null;
        this.totalScore = null;
        this.meritType = null;
        this.contestId = null;
    }

    /**
     * Constructor con algunos de los campos.
     *
     * @param idAlumno identificador del alumno.
     * @param dni DNI del alumno.
     * @param nombre nombre de pila del alumno.
     * @param apellidos apellidos del alumno.
     * @param puntuacionTotal puntuación total del alumno.
     */
    public StudentMerit(final Long idAlumno, final String dni, final String nombre, final String apellidos,
                        final BigDecimal puntuacionTotal) {
        // Counterpart of the map constructor: only totalScore is given and scores stays null, so
        // callers must not assume both are present.
        this.studentId = idAlumno;
        this.dni = dni;
        this.name = nombre;
        this.surnames = apellidos;
        this.scores = null;
        this.meritDescription = null;
        this.maxScore = null;
        this.obtainedScore = null;
        this.totalScore = puntuacionTotal;
        this.meritType = null;
        this.contestId = null;
    }

    /**
     * Devuelve el nombre completo del alumno, formado con el nombre de pila y los
     * apellidos.
     *
     * @return el nombre completo del alumno.
     */
    public String getFullName() {
        // Surnames go first and the given name second; swapping the arguments would change what
        // the helper receives.
        return ExamUtils.replaceNamePlaceholders(surnames, name);
    }

    /**
     * Devuelve el nombre del tipo de mérito del alumno en un concurso.
     *
     * @return el tipo del mérito, o <code>null</code> si no está asignado.
     *
     * @see EvaluationType
     */
    @EqualsAndHashCode.Include
    public String getMeritTypeName() {
        // Equality and hashing use this name instead of the excluded enum field, so two instances
        // with the same type compare equal, and an unset type on both sides also matches.
        return meritType == null ? null : meritType.name();
    }

    @Override
    public String toString() {
        // Labels keep the Spanish field names; the merit type appears as its name, or null when
        // unset.
        return "MeritoAlumnoDto(idAlumno=" + getStudentId() + ", dni=" + getDni() + ", nombre=" + getName()
                + ", apellidos=" + getSurnames() + ", puntuaciones=" + getScores() + ", descripcionMerito="
                + getMeritDescription() + ", puntuacionMaxima=" + getMaxScore() + ", puntuacionObtenida="
                + getObtainedScore() + ", puntuacionTotal=" + getTotalScore() + ", tipoMerito="
                + getMeritTypeName() + ", idConcurso=" + getContestId() + ")";
    }
}
