/*
 * Flat, immutable row used to load a question together with either one answer or one grading
 * criterion. Each of the two hand-written constructors fills one group and sets the other group to
 * -1 or null. Lombok's all-args constructor can set every field. Each image is paired with an
 * original, and reads fall back to the original when the main image is null. equals, hashCode and
 * toString all go through that fallback.
 */
package app.dto;

import app.enums.TipoPregunta;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public final class QuestionUpload implements Serializable {
    private static final long serialVersionUID = -7553182383989090268L;
    private final Long id;
    private final String cuestion;
    private final boolean barajar;
    private final boolean latex;
    private final TipoPregunta tipo;
    /**
     * No getter is generated; callers read this image only through getImagenOrOriginal.
     */
    @Getter(AccessLevel.NONE)
    private final byte[] imagen;
    /**
     * Keeps its own generated getter and is also compared separately in equals and hashCode.
     */
    private final byte[] imagenOriginal;
    /**
     * Set to -1 when the row is built with the criterion constructor.
     */
    private final int ordenRespuesta;
    private final String textoRespuesta;
    private final boolean correctaRespuesta;
    private final boolean latexRespuesta;
    @Getter(AccessLevel.NONE)
    private final byte[] imagenRespuesta;
    private final byte[] imagenRespuestaOriginal;
    /**
     * Boxed, so it may be null through the all-args constructor. The answer constructor sets -1.
     */
    private final Integer ordenCriterio;
    private final String descripcionCriterio;
    private final BigDecimal puntuacionCriterio;

    /**
     * Criterion-row constructor. The shuffle flag, answer order and all answer fields are fixed to
     * false, -1 or null.
     */
    public QuestionUpload(Long id, String cuestion, boolean latex, TipoPregunta tipo, byte[] imagen, byte[] imagenOriginal, Integer ordenCriterio, String descripcionCriterio, BigDecimal puntuacionCriterio) {
        this.id = id;
        this.cuestion = cuestion;
        this.latex = latex;
        this.tipo = tipo;
        this.imagen = imagen;
        this.imagenOriginal = imagenOriginal;
        this.ordenCriterio = ordenCriterio;
        this.descripcionCriterio = descripcionCriterio;
        this.puntuacionCriterio = puntuacionCriterio;
        this.barajar = false;
        this.ordenRespuesta = -1;
        this.textoRespuesta = null;
        this.correctaRespuesta = false;
        this.latexRespuesta = false;
        this.imagenRespuesta = null;
        this.imagenRespuestaOriginal = null;
    }

    /**
     * Answer-row constructor. The criterion order is -1 and the criterion description and score
     * are null.
     */
    public QuestionUpload(Long id, String cuestion, boolean barajar, boolean latex, TipoPregunta tipo, byte[] imagen, byte[] imagenOriginal, int ordenRespuesta, String textoRespuesta, boolean correctaRespuesta, boolean latexRespuesta, byte[] imagenRespuesta, byte[] imagenRespuestaOriginal) {
        this.id = id;
        this.cuestion = cuestion;
        this.barajar = barajar;
        this.latex = latex;
        this.tipo = tipo;
        this.imagen = imagen;
        this.imagenOriginal = imagenOriginal;
        this.ordenRespuesta = ordenRespuesta;
        this.textoRespuesta = textoRespuesta;
        this.correctaRespuesta = correctaRespuesta;
        this.latexRespuesta = latexRespuesta;
        this.imagenRespuesta = imagenRespuesta;
        this.imagenRespuestaOriginal = imagenRespuestaOriginal;
        // The int literal -1 is autoboxed into the Integer field.
        this.ordenCriterio = -1;
        this.descripcionCriterio = null;
        this.puntuacionCriterio = null;
    }

    /**
     * Example: imagen null and imagenOriginal {1,2} returns {1,2}. Once imagen is set, it wins
     * even if it is empty.
     */
    public byte[] getImagenOrOriginal() {
        return imagen == null ? imagenOriginal : imagen;
    }

    public byte[] getImagenRespuestaOrOriginal() {
        return imagenRespuesta == null ? imagenRespuestaOriginal : imagenRespuesta;
    }

    // The images take part through their fallback accessors, not the raw fields
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Null fails this test. Because the class is final, any match has exactly this type, which
        // keeps equals symmetric.
        if (!(o instanceof QuestionUpload other)) {
            return false;
        }
        // Primitive fields are checked first so cheap mismatches return before the string and
        // array comparisons.
        return barajar == other.barajar
                && latex == other.latex
                && ordenRespuesta == other.ordenRespuesta
                && correctaRespuesta == other.correctaRespuesta
                && latexRespuesta == other.latexRespuesta
                && Objects.equals(id, other.id)
                && Objects.equals(ordenCriterio, other.ordenCriterio)
                && Objects.equals(cuestion, other.cuestion)
                && Objects.equals(tipo, other.tipo)
                && Arrays.equals(getImagenOrOriginal(), other.getImagenOrOriginal())
                && Arrays.equals(imagenOriginal, other.imagenOriginal)
                && Objects.equals(textoRespuesta, other.textoRespuesta)
                && Arrays.equals(getImagenRespuestaOrOriginal(), other.getImagenRespuestaOrOriginal())
                && Arrays.equals(imagenRespuestaOriginal, other.imagenRespuestaOriginal)
                && Objects.equals(descripcionCriterio, other.descripcionCriterio)
                && Objects.equals(puntuacionCriterio, other.puntuacionCriterio);
    }

    @Override
    public int hashCode() {
        // Hashing follows equals field by field with the same fallbacks, so equal rows always
        // produce equal hashes. It uses a multiplier of 59, 79 or 97 for true or false, and 43 for
        // a null reference.
        int result = 1;
        result = result * 59 + (barajar ? 79 : 97);
        result = result * 59 + (latex ? 79 : 97);
        result = result * 59 + ordenRespuesta;
        result = result * 59 + (correctaRespuesta ? 79 : 97);
        result = result * 59 + (latexRespuesta ? 79 : 97);
        result = result * 59 + (id == null ? 43 : id.hashCode());
        result = result * 59 + (ordenCriterio == null ? 43 : ordenCriterio.hashCode());
        result = result * 59 + (cuestion == null ? 43 : cuestion.hashCode());
        result = result * 59 + (tipo == null ? 43 : tipo.hashCode());
        // Arrays.hashCode of a null array is 0, and that is what this line adds when both the
        // image and its original are null.
        result = result * 59 + Arrays.hashCode(getImagenOrOriginal());
        result = result * 59 + Arrays.hashCode(imagenOriginal);
        result = result * 59 + (textoRespuesta == null ? 43 : textoRespuesta.hashCode());
        result = result * 59 + Arrays.hashCode(getImagenRespuestaOrOriginal());
        result = result * 59 + Arrays.hashCode(imagenRespuestaOriginal);
        result = result * 59 + (descripcionCriterio == null ? 43 : descripcionCriterio.hashCode());
        // BigDecimal hashCode includes scale, matching the scale-sensitive equality above.
        result = result * 59 + (puntuacionCriterio == null ? 43 : puntuacionCriterio.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString writes every byte of each image, so the output grows with image size. A
        // null array prints as "null".
        return "PreguntaCargarDto(id=" + id + ", cuestion=" + cuestion + ", barajar=" + barajar + ", latex=" + latex
                + ", tipo=" + tipo + ", imagen=" + Arrays.toString(getImagenOrOriginal()) + ", imagenOriginal="
                + Arrays.toString(imagenOriginal) + ", ordenRespuesta=" + ordenRespuesta + ", textoRespuesta="
                + textoRespuesta + ", correctaRespuesta=" + correctaRespuesta + ", latexRespuesta=" + latexRespuesta
                + ", imagenRespuesta=" + Arrays.toString(getImagenRespuestaOrOriginal())
                + ", imagenRespuestaOriginal=" + Arrays.toString(imagenRespuestaOriginal) + ", ordenCriterio="
                + ordenCriterio + ", descripcionCriterio=" + descripcionCriterio + ", puntuacionCriterio="
                + puntuacionCriterio + ")";
    }
}
