/*
 * Maps the written answer of a development question to res_desarrollo, with its text, a LaTeX
 * flag, an optional image and a required Pregunta. The unique constraint on pregunta_id allows at
 * most one such answer per question. Image linking, the callback that marks the question updated,
 * and the builder work as in the multiple-choice answer. Unlike that answer, equals and hashCode
 * rest on the database id alone.
 */
package app.exam;

import java.io.Serializable;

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
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import app.model.DevelopmentAnswerImage;

/**
 * Dynamic insert and update send only set or changed columns. Dirty optimistic locking checks the
 * old values of those changed columns in the update's WHERE clause.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Audited
@Table(name = "res_desarrollo",
indexes = @Index(name = "red_idx_pregunta", columnList = "pregunta_id"),
uniqueConstraints = @UniqueConstraint(name = "red_unq_pregunta", columnNames = { "pregunta_id" }))
@org.hibernate.annotations.Table(appliesTo = "res_desarrollo", comment = "Respuestas de las preguntas de desarrollo")
@DynamicUpdate
@DynamicInsert
@Entity(name = "RespuestaDesarrollo")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class DevelopmentAnswer implements Serializable, Cloneable {
    private static final long serialVersionUID = 7868394292236838378L;
    // Takes one value per insert from red_sequence. No setter is generated, so only the provider,
    // the constructor or the builder sets it.
    @Column(name = "id", nullable = false, updatable = false)
    @SequenceGenerator(name = "resDesarrolloSequence", sequenceName = "red_sequence",
    allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "resDesarrolloSequence")
    @ColumnDefault("(next value for red_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long answerId;

    /**
     * Respuesta.
     */
    @NotNull
    @Size(max = 5000)
    @Column(name = "texto", nullable = false, length = 5000)
    private String text;

    /**
     * Si la respuesta contiene código LaTeX.
     */
    @NotNull
    @Column(name = "es_latex", nullable = false, length = 1)
    @Audited(withModifiedFlag = true, modifiedColumnName = "es_latex_mod")
    @ColumnDefault("'F'")
    @Type(type = "true_false")
    private boolean latex;

    /**
     * Imagen asociada a la respuesta.
     */
    @NotAudited
    @OneToOne(mappedBy = "respuesta", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private DevelopmentAnswerImage image;

    /**
     * Pregunta a la que pertenece la respuesta.
     */
    @Setter
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(referencedColumnName = "id", name = "pregunta_id", nullable = false, foreignKey = @ForeignKey(name = "red_fk_pregunta"))
    private Pregunta question;

    public static DevelopmentAnswerBuilder builder() {
        return new DevelopmentAnswerBuilder();
    }

    // When an image already exists, its row is kept and the picture data is copied into it. A null
    // argument throws NullPointerException.
    public void attachImage(final DevelopmentAnswerImage developmentAnswerImage) {
        if (image == null) {
            setImage(developmentAnswerImage);
        } else {
            image.setImagen(developmentAnswerImage.getImagen());
            image.setOriginal(developmentAnswerImage.getOriginal());
        }
        // The image side owns the link, so setting its back-reference is what gets persisted.
        developmentAnswerImage.setRespuesta(this);
    }

    // Clears the image regardless of the argument, so orphan removal deletes the old row on flush;
    // a null argument is accepted.
    public void detachImage(final DevelopmentAnswerImage developmentAnswerImage) {
        setImage(null);
        if (developmentAnswerImage != null) {
            developmentAnswerImage.setRespuesta(null);
        }
    }

    // Before insert, update or delete, marks the owning question as changed, and is skipped when
    // no question is set.
    @PrePersist
    @PreRemove
    @PreUpdate
    public void touchQuestion() {
        if (question != null) {
            question.markUpdated();
        }
    }

    // Multiplies the id in long arithmetic and keeps the low 32 bits. Id 2 gives 24690, while id
    // 400000 gives 4938000000, which wraps to 643032704. All unsaved instances hash to 31, and the
    // hash changes once persisting assigns an id. An instance added to a hash set before saving
    // then can't be found there.
    @Override
    public int hashCode() {
        return answerId != null ? (int) (answerId * 12345l) : 31;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DevelopmentAnswer other = (DevelopmentAnswer) o;
        // A null id never matches, so two distinct unsaved instances are never equal and only the
        // identity check matches one to itself.
        if (answerId != null && answerId.equals(other.getAnswerId())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Leaves out image and question, so no lazy loading is triggered.
        return "RespuestaDesarrollo(id=" + getAnswerId() + ", texto=" + getText() + ", latex=" + isLatex() + ")";
    }

    // setText, setLatex and setQuestion delegate to the fluent methods; the id and image have no
    // set-style alias.
    public static class DevelopmentAnswerBuilder {
        public DevelopmentAnswerBuilder setText(final String text) {
            return text(text);
        }

        public DevelopmentAnswerBuilder setLatex(final boolean latex) {
            return latex(latex);
        }

        public DevelopmentAnswerBuilder setQuestion(final Pregunta question) {
            return question(question);
        }

        private Long answerId;
        private String text;
        private boolean latex;
        private DevelopmentAnswerImage image;
        private Pregunta question;

        DevelopmentAnswerBuilder() {}

        public DevelopmentAnswerBuilder answerId(final Long answerId) {
            this.answerId = answerId;
            return this;
        }

        public DevelopmentAnswerBuilder text(final String text) {
            this.text = text;
            return this;
        }

        public DevelopmentAnswerBuilder latex(final boolean latex) {
            this.latex = latex;
            return this;
        }

        public DevelopmentAnswerBuilder image(final DevelopmentAnswerImage image) {
            this.image = image;
            return this;
        }

        public DevelopmentAnswerBuilder question(final Pregunta question) {
            this.question = question;
            return this;
        }

        public DevelopmentAnswer build() {
            // Argument order must match the field declaration order of the generated all-args
            // constructor.
            return new DevelopmentAnswer(answerId, text, latex, image, question);
        }

        @Override
        public String toString() {
            return "RespuestaDesarrollo.RespuestaDesarrolloBuilder(id=" + answerId + ", texto=" + text
                    + ", latex$value=" + latex + ", imagen=" + image + ", pregunta=" + question + ")";
        }
    }
}
