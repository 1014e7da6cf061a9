/*
 * Maps one question as it appeared in an exam to the pregunta_en_examen table: text, score, flags,
 * an optional image and a set of answers, tied to a required exam and an optional source question.
 * The add, link and set methods keep both ends of each bidirectional relation in step, since the
 * child's back-reference is what holds the foreign key. Equality rests on the database id alone,
 * while ordering rests on a transient sort key that callers fill in before sorting.
 */
package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

import app.enums.TipoPregunta;
import app.model.ExamQuestionImage;

/**
 * Dynamic insert and update write only non-null or changed columns, so omitted columns take their
 * database defaults. DIRTY locking checks the old values of changed columns instead of a version
 * column.
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "PreguntaEnExamen")
@Table(name = "pregunta_en_examen",
        indexes = {@Index(name = "prex_idx_examen", columnList = "examen_id"),
                @Index(name = "prex_idx_pregunta", columnList = "pregunta_id")}
)
@org.hibernate.annotations.Table(appliesTo = "pregunta_en_examen", comment = "Preguntas que han aparecido en los exámenes")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Check(constraints = "es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'T', 'D')")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ExamQuestion implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = -1556520611763127408L;

	// Drawn one value at a time from prex_sequence and given no setter, so only the persistence
	// layer assigns it.
	@Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "preguntaEnExamenSequence", sequenceName = "prex_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preguntaEnExamenSequence")
    @ColumnDefault(value = "(next value for prex_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long id;

    @Column(name = "cuestion", nullable = false, length = 5000)
    @NotNull
    @Size(max = 5000)
    private String text;

    @Column(name = "observaciones", length = 512)
    @Size(max = 512)
    private String observations;

    // Bounded to -100.000 through 100.000 with three decimals: 12.5 is stored as 12.500, while
    // 12.3456 fails the fraction-digit check.
    @Column(name = "valor", nullable = false, scale = 3, precision = 6)
    @ColumnDefault(value = "0.000")
    @DecimalMax(value = "100.000")
    @DecimalMin(value = "-100.000")
    @Digits(integer = 3, fraction = 3)
    @Builder.Default
    private BigDecimal value = BigDecimal.ZERO;

    @Column(name = "es_basica", nullable = false, length = 1)
    @ColumnDefault(value = "'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean basic = false;

    @Column(name = "es_invalida", nullable = false, length = 1)
    @ColumnDefault(value = "'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean invalid = false;

    @Column(name = "es_latex", nullable = false, length = 1)
    @ColumnDefault(value = "'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean latex = false;

    @Column(name = "tipo", nullable = false, length = 1)
    @ColumnDefault(value = "'T'")
    @NotNull
    @Type(type = "com.midanix.base.type.EnumType",
            parameters = @org.hibernate.annotations.Parameter(name = "enumClass", value = "app.enums.TipoPregunta"))
    @Builder.Default
    private TipoPregunta type = TipoPregunta.TEST;

    @NotAudited
    @OneToOne(mappedBy = "preguntaEnExamen", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private ExamQuestionImage image;

    // Only persist and merge cascade, yet orphan removal still deletes any answer taken out of
    // this set.
    @NotAudited
    @OneToMany(mappedBy = "preguntaEnExamen", cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
    @Builder.Default
    private Set<ExamAnswer> answers = new TreeSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "prex_fk_examen"))
    @NotAudited
    @NotNull
    private Exam exam;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pregunta_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "prex_fk_pregunta"))
    @NotAudited
    private Pregunta question;

    @Transient
    private boolean shuffle;

    // Not stored; compareTo orders questions by it, so it must be set before the question enters a
    // sorted collection.
    @Transient
    private String sortKey;

    // Sets the back-reference too, because the answer side owns the foreign key that links it to
    // this question.
    public void addAnswer(final ExamAnswer answer) {
        answers.add(answer);
        answer.setExamQuestion(this);
    }

    // Returns a new list ordered by answer id, so callers can change it without touching the
    // stored set.
    @SuppressWarnings("squid:S2178")
    public List<ExamAnswer> getSortedAnswers() {
        if(answers.isEmpty()) {
            return new ArrayList<>();
        } else {
            final List<ExamAnswer> sortedList = new ArrayList<>(answers);
            Collections.sort(sortedList, (answer1, answer2) -> MiscBase.compare(answer1.getAnswerId(), answer2.getAnswerId()));
            return sortedList;
        }
    }

    // A null argument leaves image null and then throws a NullPointerException.
    public void linkImage(final ExamQuestionImage pei) {
        this.image = pei;
        pei.setExamQuestion(this);
    }

    // Clears image whatever is passed, and detaches the given image only when it is not null.
    public void unlinkImage(final ExamQuestionImage pei) {
        this.image = null;
        if(pei != null) {
            pei.setExamQuestion(null);
        }
    }

    // Merges into the existing collection instead of swapping the reference, which keeps the
    // instance Hibernate tracks for orphan removal; a null argument throws in the loop.
    public void setAnswers(final Set<ExamAnswer> answers) {
        if(this.answers == null) {
            this.answers = new TreeSet<>();
        }
        mergeAnswers(answers);
    }

    // Example: stored {A, B} and incoming {B2, C}, with B2 matching B. B takes B2's correct and
    // invalid flags, C is added, and A is removed and later deleted as an orphan, leaving {B, C}.
    private void mergeAnswers(final Set<ExamAnswer> answers) {
        for (ExamAnswer a: answers) {
            a.setExamQuestion(this);
            if(this.answers.contains(a)) {
                for (ExamAnswer savedAnswer: this.answers) {
                    if (savedAnswer.equals(a)) {
                        savedAnswer.setCorrect(a.isCorrect());
                        savedAnswer.setInvalid(a.isInvalid());
                        break;
                    }
                }
            }
        }
        // addAll must come first: it leaves matched stored answers in place and adds new ones,
        // after which retainAll drops stored answers absent from the input.
        this.answers.addAll(answers);
        this.answers.retainAll(answers);
    }

    // Same value for every instance, so the hash does not change when the id is assigned on save.
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    // Unsaved instances are equal only to themselves, since a null id never matches.
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o != null && getClass() == o.getClass()) {
            final ExamQuestion that = (ExamQuestion) o;
            return id != null ? id.equals(that.getId()) : false;
        }
        return false;
    }

    // An argument that is not an ExamQuestion throws ClassCastException.
    @Override
    public int compareTo(Object o) {
        return this.compareSortKey((ExamQuestion)o);
    }

    public int compareSortKey(final ExamQuestion o) {
        return MiscBase.compare(this.sortKey, o.sortKey);
    }

    // Leaves out the lazy associations so printing does not load them.
    @Override
    public String toString() {
        return "PreguntaEnExamen(id=" + getId() + ", cuestion=" + getText() + ", observaciones=" + getObservations()
                + ", valor=" + getValue() + ", basica=" + isBasic() + ", invalida=" + isInvalid() + ", latex="
                + isLatex() + ", tipo=" + getType() + ", barajar=" + isShuffle() + ", comparable=" + getSortKey() + ")";
    }

    // Lombok completes this builder; only its toString is written here.
    public static class ExamQuestionBuilder {
        /**
         * Names ending in $value are the fields Lombok generates for properties that have a
         * builder default.
         */
        @Override
        public String toString() {
            return "PreguntaEnExamen.PreguntaEnExamenBuilder(id=" + id + ", cuestion=" + text + ", observaciones="
                    + observations + ", valor$value=" + value$value + ", basica$value=" + basic$value
                    + ", invalida$value=" + invalid$value + ", latex$value=" + latex$value + ", tipo$value="
                    + type$value + ", imagen=" + image + ", respuestas$value=" + answers$value + ", examen=" + exam
                    + ", pregunta=" + question + ", barajar=" + shuffle + ", comparable=" + sortKey + ")";
        }
    }

}
