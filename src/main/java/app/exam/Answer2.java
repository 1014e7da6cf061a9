/*
 * Maps one possible answer of a multiple-choice question to the respuesta table, with its text,
 * correct and LaTeX flags, position, optional image and required Pregunta. equals and hashCode use
 * the question and order pair, which is the same pair the unique constraint guards, so unsaved
 * answers can be kept in sets. Persisting, updating or removing an answer calls markUpdated on its
 * question through the lifecycle callback. attachImage and detachImage keep both sides of the
 * image link in step, and the nested builder and comparator create and sort answers.
 */
package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.Comparator;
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
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

import app.model.AnswerImage;

/**
 * Two answers of one question can't share an order value, and the check constraint limits both
 * flag columns to T and F, the values the true_false type writes. With dynamic insert and update,
 * only set or changed columns go into the SQL. Dirty optimistic locking puts the old values of the
 * changed columns in the update's WHERE clause instead of using a version column.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Audited
@Entity(name = "Respuesta")
@Table(name = "respuesta",
indexes = @Index(name = "res_idx_pregunta", columnList = "pregunta_id"),
uniqueConstraints = @UniqueConstraint(name = "res_unq_pregunta_orden", columnNames = { "pregunta_id", "orden" }))
@org.hibernate.annotations.Table(appliesTo = "respuesta", comment = "Posible respuesta de la pregunta planteada")
@DynamicUpdate
@DynamicInsert
@Check(constraints = "es_correcta IN ('T', 'F') AND es_latex IN ('T', 'F')")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
public class Answer2 implements Serializable, Cloneable {
    private static final long serialVersionUID = -1556520611763127408L;

    // A shared, stateless instance of the comparator below, which sorts by question id and then by
    // order.
    @Transient
    public static final Comparator<Answer2> ORDER_COMPARATOR = new AnswerOrderComparator();
    // Ids come from res_sequence, one value per insert because the allocation size is 1. The
    // column default lets rows inserted outside JPA draw from the same sequence. No setter is
    // generated, so only the provider, the constructor or the builder sets the id.
    @Column(name = "id", nullable = false, updatable = false)
    @SequenceGenerator(name = "respuestaSequence", sequenceName = "res_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "respuestaSequence")
    @ColumnDefault("(next value for res_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long answerId;

    /**
     * Respuesta.
     */
    @NotNull
    @Size(max = 2048)
    @Column(name = "texto", nullable = false, length = 2048)
    private String text;

    /**
     * Indica si es la respuesta correcta.
     */
    @NotNull
    @Column(name = "es_correcta", nullable = false, length = 1)
    @Audited(withModifiedFlag = true, modifiedColumnName = "es_correcta_mod")
    @ColumnDefault("'F'")
    @Type(type = "true_false")
    private boolean correct;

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
     * Orden de la respuesta.
     */
    @NotNull
    @Min(0)
    @Max(99)
    @Digits(integer = 2, fraction = 0)
    @Column(name = "orden", nullable = false, precision = 2)
    @ColumnDefault("0")
    private int order;

    /**
     * Imagen asociada a la respuesta.
     */
    @NotAudited
    @OneToOne(mappedBy = "respuesta", fetch = FetchType.LAZY, orphanRemoval = true, cascade = CascadeType.ALL)
    private AnswerImage image;

    /**
     * Pregunta a la que pertenece la respuesta.
     */
    @Setter
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(referencedColumnName = "id", name = "pregunta_id", nullable = false, foreignKey = @ForeignKey(name = "res_fk_pregunta"))
    private Pregunta question;

    // Builder fields start at Java defaults, so setting only text and question gives order 0, both
    // flags false and a null id.
    public static Answer2Builder builder() {
        return new Answer2Builder();
    }

    // With no current image, the argument becomes the image. Otherwise its picture data is copied
    // onto the existing image, which keeps the same row instead of letting orphan removal delete
    // it. A null argument throws NullPointerException in either branch.
    public void attachImage(final AnswerImage answerImage) {
        if (image == null) {
            setImage(answerImage);
        } else {
            image.setImagen(answerImage.getImagen());
            image.setOriginal(answerImage.getOriginal());
        }
        // This side is mappedBy respuesta, so the image's back-reference is what gets written; it
        // is set on the argument in both branches.
        answerImage.setRespuesta(this);
    }

    // Clears the image field whatever is passed, so orphan removal deletes the old image row on
    // flush. The argument only has its back-reference cleared, null is accepted, and it isn't
    // checked against the current image.
    public void detachImage(final AnswerImage answerImage) {
        setImage(null);
        if (answerImage != null) {
            answerImage.setRespuesta(null);
        }
    }

    // Runs before insert, update and delete, so any change to an answer also marks its question; a
    // null question is skipped.
    @PrePersist
    @PreRemove
    @PreUpdate
    public void touchQuestion() {
        if (question != null) {
            question.markUpdated();
        }
    }

    // Example: two unsaved answers of one question, both with order 0, are equal and hash alike,
    // so a HashSet keeps only one. Changing order or question while the answer is in a hash set
    // strands it in the wrong bucket.
    @Override
    public int hashCode() {
        return Objects.hash(question, order);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so an instance of a subclass never equals a plain Answer2.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Answer2 other = (Answer2) o;
        return Objects.equals(question, other.getQuestion()) && Objects.equals(order, other.getOrder());
    }

    @Override
    public String toString() {
        // Leaves out image and question, so printing never touches the lazy associations.
        return "Respuesta(id=" + getAnswerId() + ", texto=" + getText() + ", correcta=" + isCorrect() + ", latex="
                + isLatex() + ", orden=" + getOrder() + ")";
    }

    // Both answers need a non-null question, or getQuestion().getId() throws. Example: question 5
    // with order 2 against question 3 with order 0 is decided by comparing 5 with 3. Two answers
    // of question 5 with orders 1 and 0 fall through to comparing the orders.
    public static class AnswerOrderComparator implements Serializable, Comparator<Answer2> {
        private static final long serialVersionUID = -4238249951875180759L;

        @Override
        public int compare(final Answer2 o1, final Answer2 o2) {
            final int result;
            if (MiscBase.compare(o1.getQuestion().getId(), o2.getQuestion().getId()) == 0) {
                result = MiscBase.compare(o1.getOrder(), o2.getOrder());
            } else {
                result = MiscBase.compare(o1.getQuestion().getId(), o2.getQuestion().getId());
            }
            return result;
        }

    }

    // Each setX method only delegates to the matching fluent method, so either naming style works
    // on one builder.
    public static class Answer2Builder {
        public Answer2Builder setText(final String text) {
            return text(text);
        }

        public Answer2Builder setCorrect(final boolean correct) {
            return correct(correct);
        }

        public Answer2Builder setOrder(final int order) {
            return order(order);
        }

        public Answer2Builder setQuestion(final Pregunta question) {
            return question(question);
        }

        public Answer2Builder setLatex(final boolean latex) {
            return latex(latex);
        }

        private Long answerId;
        private String text;
        private boolean correct;
        private boolean latex;
        private int order;
        private AnswerImage image;
        private Pregunta question;

        /**
         * Package-private, so outside code gets a builder through Answer2.builder().
         */
        Answer2Builder() {}

        public Answer2Builder answerId(final Long answerId) {
            this.answerId = answerId;
            return this;
        }

        public Answer2Builder text(final String text) {
            this.text = text;
            return this;
        }

        public Answer2Builder correct(final boolean correct) {
            this.correct = correct;
            return this;
        }

        public Answer2Builder latex(final boolean latex) {
            this.latex = latex;
            return this;
        }

        public Answer2Builder order(final int order) {
            this.order = order;
            return this;
        }

        public Answer2Builder image(final AnswerImage image) {
            this.image = image;
            return this;
        }

        public Answer2Builder question(final Pregunta question) {
            this.question = question;
            return this;
        }

        public Answer2 build() {
            // Arguments follow the field declaration order used by the generated all-args
            // constructor. Reordering the entity's fields would silently swap same-typed values
            // such as correct and latex. Nothing is validated here and no image back-reference is
            // set.
            return new Answer2(answerId, text, correct, latex, order, image, question);
        }

        @Override
        public String toString() {
            return "Respuesta.RespuestaBuilder(id=" + answerId + ", texto=" + text + ", correcta$value=" + correct
                    + ", latex$value=" + latex + ", orden$value=" + order + ", imagen=" + image + ", pregunta="
                    + question + ")";
        }
    }
}
