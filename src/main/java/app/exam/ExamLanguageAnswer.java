/*
 * Persists one language version of an exam answer in table respuesta_en_examen_idioma: its text,
 * correct and LaTeX flags, an optional image, the localized question it belongs to, and the
 * general ExamAnswer it corresponds to. Lombok generates accessors, constructors and a builder
 * whose methods carry a set prefix, and the English-named methods work on the same fields.
 * attachTranslation and detachTranslation keep the image's back-reference in step. Equality is by
 * localized question, text and image, and ordering by a sort key that is not stored.
 */
package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

import app.model.ExamAnswerLanguageImage;

/**
 * Respuestas de las preguntas por idiomas, que han aparecido en los exámenes
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "RespuestaEnExamenIdioma")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
        name = "respuesta_en_examen_idioma",
        indexes = {
                @Index(
                        name = "rxd_idx_pregunta_en_examen_idioma",
                        columnList = "pregunta_en_examen_idioma_id"
                ),
                @Index(
                        name = "rxd_idx_respuesta_en_examen",
                        columnList = "respuesta_en_examen_id"
                )
        }
)
@org.hibernate.annotations.Table(appliesTo = "respuesta_en_examen_idioma", comment = "Respuestas de las preguntas por idiomas, que han aparecido en los exámenes")
@Check(constraints = "es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F')")
@Builder(setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ExamLanguageAnswer
        implements
        Serializable,
        Cloneable,
        Comparable<ExamLanguageAnswer> {

    // Fixed identifier for Java serialization, so instances written with this field layout can be
    // read back.
    private static final long serialVersionUID = -4688738406813939718L;

    /**
     * Identificador de respuesta a pregunta en examen, para un determinado idioma
     */
    @Column(
            updatable = false,
            nullable = false
    )
    @SequenceGenerator(
            name = "respuestaEnExamenIdiomaSequence",
            sequenceName = "rxd_sequence",
            allocationSize = 1
    )
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "respuestaEnExamenIdiomaSequence"
    )
    @ColumnDefault("(next value for rxd_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long id;

    /**
     * Contenido de la respuesta
     */
    @Column(
            name = "texto",
            nullable = false,
            length = 2048
    )
    @NotNull
    @Size(max = 2048)
    private String texto;

    /**
     * Indicador de que esta contestación es correcta o no
     */
    @Column(
            name = "es_correcta",
            nullable = false,
            length = 1
    )
    @ColumnDefault("'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean correcta = false;

    /**
     * Indicador de si el texto se debe interpretar como LaTeX
     */
    @Column(
            name = "es_latex",
            nullable = false,
            length = 1
    )
    @ColumnDefault("'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean latex = false;

    /**
     * Imagen de la respuesta, si existe
     */
    @OneToOne(
            mappedBy = "respuestaEnExamenIdioma",
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY,
            orphanRemoval = true
    )
    @NotAudited
    private ExamAnswerLanguageImage imagen;

    /**
     * Pregunta en examen en función del idioma
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "pregunta_en_examen_idioma_id",
            referencedColumnName = "id",
            nullable = false,
            foreignKey = @ForeignKey(name = "rxd_fk_pregunta_en_examen_idioma")
    )
    @NonNull
    @NotNull
    @NotAudited
    private LocalizedExamQuestion preguntaEnExamenIdioma;

    /**
     * A qué respuesta de las generales en el examen corresponde
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "respuesta_en_examen_id",
            referencedColumnName = "id",
            nullable = false,
            foreignKey = @ForeignKey(name = "rxd_fk_respuesta_en_examen")
    )
    @NotAudited
    private ExamAnswer respuestaEnExamen;

    /**
     * Ordenación
     */
    @Transient
    private String sortKey;

    // Returns the key from rxd_sequence, null until persist unless set through the builder or the
    // all-arguments constructor; there is no setter.
    public Long getLanguageAnswerId() {
        return id;
    }

    public String getText() {
        return texto;
    }

    public boolean isCorrect() {
        return correcta;
    }

    // Stored as 'T' or 'F' via true_false; the check constraint here covers es_correcta and
    // es_latex only, as this table has no invalid flag.
    public void setCorrect(final boolean correct) {
        this.correcta = correct;
    }

    // Returns the general answer this row corresponds to; respuesta_en_examen_id is declared not
    // null in the schema, but the field carries no Lombok or validation null check.
    public ExamAnswer getExamAnswer() {
        return respuestaEnExamen;
    }

    /** Imagen de la respuesta traducida. */
    public ExamAnswerLanguageImage getTranslation() {
        return imagen;
    }

    // Plain assignment of the many-to-one side that writes pregunta_en_examen_idioma_id.
    public void setExamQuestionLanguage(final LocalizedExamQuestion examQuestionLanguage) {
        this.preguntaEnExamenIdioma = examQuestionLanguage;
    }

    // Sets both ends, because mappedBy makes the image's respuestaEnExamenIdioma field the owner
    // whose foreign key is written; the argument must be non-null.
    public void attachTranslation(final ExamAnswerLanguageImage translationImage) {
        this.imagen = translationImage;
        translationImage.setRespuestaEnExamenIdioma(this);
    }

    // Same result as ExamAnswer.detachImage with the steps reversed; the argument is not checked
    // against the current image, and orphanRemoval deletes the former image on flush.
    public void detachTranslation(final ExamAnswerLanguageImage translationImage) {
        this.imagen = null;
        if (translationImage != null) {
            translationImage.setRespuestaEnExamenIdioma(null);
        }
    }

    @Override
    public int hashCode() {
        // respuestaEnExamen and the flags take no part in equals or hash, so two rows that differ
        // only in those are equal and hash alike.
        return Objects.hash(preguntaEnExamenIdioma, texto, imagen);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExamLanguageAnswer answer = (ExamLanguageAnswer) o;

        return Objects.equals(preguntaEnExamenIdioma, answer.getPreguntaEnExamenIdioma())
                && Objects.equals(texto, answer.getTexto())
                && Objects.equals(imagen, answer.getImagen());

    }

    public int compareBySortKey(final ExamLanguageAnswer o) {
        // Compares the transient sortKey, which is null on loaded or built entities until a caller
        // sets it.
        return MiscBase.compare(sortKey, o.sortKey);
    }

    @Override
    public int compareTo(final ExamLanguageAnswer o) {
        // Natural ordering ignores every field equals uses, so unequal answers can compare as 0.
        return compareBySortKey(o);
    }

    @Override
    public String toString() {
        // Leaves out the image and both associations, so printing does not load those lazy
        // references.
        return "RespuestaEnExamenIdioma(id=" + getId() + ", texto=" + getTexto() + ", correcta=" + isCorrecta()
                + ", latex=" + isLatex() + ", comparable=" + getSortKey() + ")";
    }

    // Lombok fills the rest of this builder with set-prefixed methods such as setTexto; the
    // methods below are English aliases that return the same builder for chaining.
    public static class ExamLanguageAnswerBuilder {

        public ExamLanguageAnswerBuilder setText(final String text) {
            return setTexto(text);
        }

        public ExamLanguageAnswerBuilder setCorrect(final boolean correct) {
            return setCorrecta(correct);
        }

        /**
         * Fills respuestaEnExamen; if it is left unset, the built entity has no value for a join
         * column the schema declares not null.
         */
        public ExamLanguageAnswerBuilder setExamAnswer(final ExamAnswer examAnswer) {
            return setRespuestaEnExamen(examAnswer);
        }

        public ExamLanguageAnswerBuilder setExamQuestionLanguage(final LocalizedExamQuestion examQuestionLanguage) {
            return setPreguntaEnExamenIdioma(examQuestionLanguage);
        }


        @Override
        public String toString() {
            // Unlike the entity's toString, this prints imagen and both associations through their
            // own toString.
            return "RespuestaEnExamenIdioma.RespuestaEnExamenIdiomaBuilder(id=" + id + ", texto=" + texto
                    + ", correcta$value=" + correcta$value + ", latex$value=" + latex$value + ", imagen=" + imagen
                    + ", preguntaEnExamenIdioma=" + preguntaEnExamenIdioma + ", respuestaEnExamen="
                    + respuestaEnExamen + ", comparable=" + sortKey + ")";
        }

    }

}
