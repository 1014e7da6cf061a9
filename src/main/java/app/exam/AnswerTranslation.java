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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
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

import app.model.ResponseImageLocale;

/**
 * Respuesta de las preguntas de un examen traducidas a varios idiomas<br>
 * <br>
 * @see java.io.Serializable
 * @see javax.persistence.Entity
 * @see javax.persistence.Table
 * @see javax.persistence.Id
 * @see javax.persistence.GenerationType
 * @see javax.persistence.CascadeType
 * @see javax.persistence.FetchType
 * @see javax.persistence.ManyToOne
 * @see javax.persistence.JoinColumn
 * @see lombok.Builder
 * @see lombok.Getter
 * @see lombok.NoArgsConstructor
 **/
@DynamicInsert
@DynamicUpdate
@Entity(name = "RespuestaIdioma")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(
        name = "respuesta_idioma",
        uniqueConstraints = {
                @UniqueConstraint(
                        name = "rid_unq_pregunta_orden",
                        columnNames = {"pregunta_idioma_id", "orden"}
                )
        },
        indexes = {
                @Index(name = "rid_idx_pregunta_idioma", columnList = "pregunta_idioma_id")
        }
)
@org.hibernate.annotations.Table(
        appliesTo = "respuesta_idioma",
        comment = "Respuestas de las preguntas por idiomas"
)
@Check(constraints = "es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F')")
@Getter
@Setter
@Builder(setterPrefix = "set")
@AllArgsConstructor
@NoArgsConstructor
public class AnswerTranslation implements Serializable, Cloneable, Comparable {


    // Keep this value fixed so that instances serialized earlier can still be deserialized after
    // the class changes.
    private static final long serialVersionUID = -2889436691950370850L;

    /**
     * Id de la respuesta por idiomas
     */
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(
            name = "respuestaIdiomaSequence",
            sequenceName = "rid_sequence",
            allocationSize = 1
    )
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "respuestaIdiomaSequence")
    @ColumnDefault(value = "(next value for rid_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long id;


    /**
     * Texto de la respuesta por idioma
     */
    @Column(name = "texto", nullable = false, length = 2048)
    @NotNull
    @Size(max = 2048)
    private String texto;


    /**
     * La respuesta por idioma es correcta?
     */
    @Column(name = "es_correcta", nullable = false, length = 1)
    @ColumnDefault(value = "'F'")
    @Builder.Default
    @NotNull
    @Type(type = "true_false")
    private boolean correcta = Boolean.FALSE;


    /**
     * Es la respuesta por idioma de tipo Latex?
     */
    @Column(name = "es_latex", nullable = false, length = 1)
    @ColumnDefault(value = "'F'")
    @Builder.Default
    @NotNull
    @Type(type = "true_false")
    private boolean latex = Boolean.FALSE;


    /**
     * Orden de la respuesta en las preguntas por idiomas
     */
    @Column(name = "orden", nullable = false, precision = 2)
    @Builder.Default
    @ColumnDefault(value = "0")
    @Digits(integer = 2, fraction = 0)
    @Max(value = 99)
    @Min(value = 0)
    @NotNull
    private int orden = 0;


    /**
     * Fichero de la imagen asociada a la respuesta por idioma
     */
    @OneToOne(
            mappedBy = "answer",
            cascade = CascadeType.ALL,
            fetch = FetchType.LAZY,
            orphanRemoval = true
    )
    @NotAudited
    private ResponseImageLocale imagen;


    /**
     * Pregunta a la que pertenece la respuesta por idioma
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(
            name = "pregunta_idioma_id",
            referencedColumnName = "id",
            nullable = false,
            foreignKey = @ForeignKey(name = "rid_fk_pregunta_idioma")
    )
    @NotNull
    @NotAudited
    @NonNull
    private PreguntaIdioma preguntaIdioma;


    /**
     * Parametro para poder comparar objetos de tipo RespuestaIdioma y poder
     * ordenarlos, no se mapea con la base de datos
     */
    @Transient
    private String sortKey;


    /**
     * Asignar valor al fichero con la imagen de la respuesta por idioma
     *
     * @param rii nuevo a asignar
     */
    public Long getAnswerId() {
        // This returns the same value as getId(). It is null until the entity is persisted,
        // because the id comes from rid_sequence.
        return id;
    }

    // The English-named methods below read and write the same fields as the Lombok accessors with
    // Spanish names.
    public String getText() {
        return texto;
    }

    public void setText(final String text) {
        this.texto = text;
    }

    public boolean isCorrect() {
        return correcta;
    }

    public void setCorrect(final boolean correct) {
        this.correcta = correct;
    }

    public int getOrder() {
        return orden;
    }

    // No range or uniqueness check here. orden must stay within 0..99 and be unique per
    // pregunta_idioma_id (rid_unq_pregunta_orden), so a bad value only fails at validation or
    // flush.
    public void setOrder(final int order) {
        this.orden = order;
    }

    public ResponseImageLocale getImage() {
        return imagen;
    }

    public void setImage(final ResponseImageLocale image) {
        this.imagen = image;
    }

    public void setQuestionTranslation(final PreguntaIdioma questionTranslation) {
        this.preguntaIdioma = questionTranslation;
    }

    public void attachImage(final ResponseImageLocale rii) {
        addImage(rii);
    }

    // ResponseImageLocale owns the link (mappedBy = "answer"), so its back-reference is what gets
    // stored. Both sides are set here.
    public void addImage(final ResponseImageLocale rii) {
        this.imagen = rii;
        // A null argument throws NullPointerException here, after imagen has already been set to
        // null. Use removeImage to detach an image.
        this.imagen.setAnswer(this);
    }


    /**
     * Borrar el fichero con la imagen de la respuesta por idioma
     *
     * @param rii imagen a borrar
     */
    public void removeImage(final ResponseImageLocale rii) {
        // The field is cleared whatever the argument is. With orphanRemoval = true, the image that
        // is no longer referenced is deleted on flush.
        this.imagen = null;
        if (rii != null) {
            rii.setAnswer(null);
        }
    }


    /**
     * @see java.lang.Object#hashCode()
     * Redefinicion del metodo hashCode utilizando la pregunta por idioma, el texto de la respuesta y
     * la imagen de la respuesta
     */
    @Override
    public int hashCode() {
        // The hash is built from mutable fields, not the generated id, so it is the same before
        // and after persist. Do not change texto, imagen or preguntaIdioma while the instance sits
        // in a hashed collection.
        return Objects.hash(this.preguntaIdioma, this.texto, this.imagen);
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     * Redefinicion del metodo equals comprobando si los objetos son de la misma clase y comparando
     * la pregunta por idioma, el texto de la respuesta y la imagen de la respuesta
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // The check compares exact classes, so an instance and a subclass proxy of the same row
        // are not equal.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        AnswerTranslation that = (AnswerTranslation) o;

        // The other side is read through its getters rather than its fields, so a proxy argument
        // answers with its loaded values.
        if (!Objects.equals(this.preguntaIdioma, that.getPreguntaIdioma())) {
            return false;
        }

        if (!Objects.equals(this.texto, that.getTexto())) {
            return false;
        }

        return Objects.equals(this.imagen, that.getImagen());
    }


    /**
     * Compara el sortKey con el de otra respuesta por idioma
     */
    public int compareSortKey(final AnswerTranslation o) {
        // sortKey is @Transient and never loaded from the database, so instances read from the
        // database have no key until a caller assigns one.
        return MiscBase.compare(this.sortKey, o.sortKey);
    }

    /**
     * Representacion textual sin la imagen ni la pregunta
     */
    @Override
    public String toString() {
        // imagen and preguntaIdioma are left out, so printing does not touch the lazy
        // associations. The "comparable" label shows sortKey.
        return "RespuestaIdioma(id=" + this.getId() + ", texto=" + this.getTexto() + ", correcta=" + this.isCorrecta()
                + ", latex=" + this.isLatex() + ", orden=" + this.getOrden() + ", comparable=" + this.getSortKey() + ")";
    }

    @Override
    public int compareTo(Object o) {
        // This uses raw Comparable, so any argument that is not an AnswerTranslation throws
        // ClassCastException. The ordering looks only at sortKey, so two unequal answers can
        // compare as 0.
        return compareSortKey((AnswerTranslation) o);
    }

    // This adds to the builder class that Lombok generates. The aliases forward to the
    // set-prefixed setters generated from @Builder(setterPrefix = "set").
    public static class AnswerTranslationBuilder {

        public AnswerTranslationBuilder setText(final String text) {
            return setTexto(text);
        }

        public AnswerTranslationBuilder setCorrect(final boolean correct) {
            return setCorrecta(correct);
        }

        public AnswerTranslationBuilder setOrder(final int order) {
            return setOrden(order);
        }

        public AnswerTranslationBuilder setQuestionTranslation(final PreguntaIdioma questionTranslation) {
            return setPreguntaIdioma(questionTranslation);
        }

        @Override
        public String toString() {
            // The $value fields are Lombok's builder holders for the @Builder.Default fields.
            return "RespuestaIdioma.RespuestaIdiomaBuilder(id=" + this.id + ", texto=" + this.texto
                    + ", correcta$value=" + this.correcta$value + ", latex$value=" + this.latex$value
                    + ", orden$value=" + this.orden$value + ", imagen=" + this.imagen + ", preguntaIdioma="
                    + this.preguntaIdioma + ", comparable=" + this.sortKey + ")";
        }
    }

}
