/*
 * Persists one answer option as it appeared on a specific exam question, in table
 * respuesta_en_examen: its text, its correct, invalid and LaTeX flags, an optional image and a
 * required ExamQuestion. Lombok generates the getters, setters, both constructors and a builder,
 * and the English-named methods read or write the same fields. The image relation is owned by the
 * image side, so attachImage and detachImage set both ends. Equality uses question, text and image
 * rather than the id, and ordering uses a sort key that is never stored.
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

import app.model.ExamAnswerImage;

/**
 * Posible respuesta de la pregunta planteada, que apareció en un examen
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "RespuestaEnExamen")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
        name = "respuesta_en_examen",
        indexes = {
                @Index(
                        name = "rex_idx_pregunta_en_examen",
                        columnList = "pregunta_en_examen_id"
                )
        }
)
@org.hibernate.annotations.Table(appliesTo = "respuesta_en_examen", comment = "Posible respuesta de la pregunta planteada, que apareció en un examen")
@Check(constraints = "es_correcta IN ('T', 'F') AND es_invalida IN ('T', 'F') AND es_latex IN ('T', 'F')")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ExamAnswer
        implements
        Serializable,
        Cloneable,
        Comparable<ExamAnswer> {

    // Fixed identifier for Java serialization, so instances written with this field layout can be
    // read back.
    private static final long serialVersionUID = -1556520611763127409L;

    /**
     * Identificador de la respuesta a la pregunta en examen
     */
    @Column(
            updatable = false,
            nullable = false
    )
    @SequenceGenerator(
            name = "respuestaEnExamenSequence",
            sequenceName = "rex_sequence",
            allocationSize = 1
    )
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "respuestaEnExamenSequence"
    )
    @ColumnDefault("(next value for rex_sequence)")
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
     * Indicador de que esta contestación está marcada como inválida o no
     */
    @Column(
            name = "es_invalida",
            nullable = false,
            length = 1
    )
    @ColumnDefault("'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean invalida = false;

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
            mappedBy = "respuestaEnExamen",
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY,
            orphanRemoval = true
    )
    @NotAudited
    private ExamAnswerImage imagen;

    /**
     * La pregunta en examen con sus datos
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "pregunta_en_examen_id",
            referencedColumnName = "id",
            nullable = false,
            foreignKey = @ForeignKey(name = "rex_fk_pregunta")
    )
    @NonNull
    @NotNull
    @NotAudited
    private ExamQuestion preguntaEnExamen;

    /**
     * Ordenación
     */
    @Transient
    private String sortKey;

    // Returns the key taken from rex_sequence, which is null until persist unless it was passed
    // through the builder or the all-arguments constructor; Lombok generates no setter for it.
    public Long getAnswerId() {
        return id;
    }

    public String getText() {
        return texto;
    }

    public boolean isCorrect() {
        return correcta;
    }

    // Stored as 'T' or 'F' through Hibernate's true_false type, which is what the table check
    // constraint allows; the column defaults to 'F'.
    public void setCorrect(final boolean correct) {
        this.correcta = correct;
    }

    public boolean isInvalid() {
        return invalida;
    }

    public void setInvalid(final boolean invalid) {
        this.invalida = invalid;
    }

    public ExamAnswerImage getImage() {
        return imagen;
    }

    // Plain assignment of the many-to-one side that writes pregunta_en_examen_id, a column the
    // schema declares not null.
    public void setExamQuestion(final ExamQuestion examQuestion) {
        this.preguntaEnExamen = examQuestion;
    }

    // Sets both ends of the one-to-one, because mappedBy makes the image's respuestaEnExamen field
    // the side whose foreign key is written. The argument must be non-null, since its setter is
    // called.
    public void attachImage(final ExamAnswerImage answerImage) {
        this.imagen = answerImage;
        answerImage.setRespuestaEnExamen(this);
    }

    // The passed image is not compared with the current one, so imagen is cleared whatever is
    // passed; with orphanRemoval, the image it held before is deleted when the persistence context
    // flushes.
    public void detachImage(final ExamAnswerImage answerImage) {
        if (answerImage != null) { answerImage.setRespuestaEnExamen(null); }
        this.imagen = null;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares and leaves out the id, so the hash is the same
        // before and after persisting; editing text, question or image changes it.
        return Objects.hash(preguntaEnExamen, texto, imagen);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExamAnswer answer = (ExamAnswer) o;

        return Objects.equals(preguntaEnExamen, answer.getPreguntaEnExamen())
                && Objects.equals(texto, answer.getTexto())
                && Objects.equals(imagen, answer.getImagen());

    }

    // sortKey is transient, so a freshly loaded or built entity has null here until a caller sets
    // it, and the result then depends on how MiscBase.compare treats nulls.
    public int compareBySortKey(final ExamAnswer o) {
        return MiscBase.compare(this.sortKey, o.sortKey);
    }

    @Override
    public int compareTo(final ExamAnswer o) {
        // Natural ordering ignores the fields equals uses, so two unequal answers can compare as
        // 0.
        return compareBySortKey(o);
    }

    @Override
    public String toString() {
        // Prints id, text, the three flags and sortKey under the label comparable; image and
        // question are left out, so printing does not touch those lazy references.
        return "RespuestaEnExamen(id=" + getId() + ", texto=" + getTexto() + ", correcta=" + isCorrecta()
                + ", invalida=" + isInvalida() + ", latex=" + isLatex() + ", comparable=" + getSortKey() + ")";
    }

    // Lombok completes this class with the builder's fields and fluent methods; Builder.Default
    // flags live in correcta$value-style fields and become false when unset.
    public static class ExamAnswerBuilder {

        @Override
        public String toString() {
            // Unlike the entity's toString, this prints imagen and preguntaEnExamen through their
            // own toString.
            return "RespuestaEnExamen.RespuestaEnExamenBuilder(id=" + id + ", texto=" + texto + ", correcta$value="
                    + correcta$value + ", invalida$value=" + invalida$value + ", latex$value=" + latex$value
                    + ", imagen=" + imagen + ", preguntaEnExamen=" + preguntaEnExamen + ", comparable=" + sortKey
                    + ")";
        }

    }

}
