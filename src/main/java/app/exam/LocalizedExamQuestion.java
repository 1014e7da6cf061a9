/*
 * Maps one language version of an exam question to the pregunta_en_examen_idioma table: its text,
 * a language code of up to two characters, a LaTeX flag, an optional image and its own answers.
 * Each row is tied to a required exam and an optional ExamQuestion. Fields carry Spanish names,
 * while English accessors and builder setters delegate to them, so both spellings reach the same
 * state. Answer and image updates go through methods that also set the child's back-reference.
 * Identity and ordering follow the same non-null id and transient sort key rules as ExamQuestion.
 */
package app.exam;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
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

import app.model.ExamQuestionImage;
import app.model.ExamQuestionLanguageImage;

@DynamicInsert
@DynamicUpdate
@Entity(name = "PreguntaEnExamenIdioma")
@Table(name = "pregunta_en_examen_idioma",
        indexes = {@Index(name = "pxd_idx_examen", columnList = "examen_id"),
                @Index(name = "pxd_idx_pregunta_en_examen", columnList = "pregunta_en_examen_id")}
)
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@org.hibernate.annotations.Table(appliesTo = "pregunta_en_examen_idioma", comment = "Preguntas que han aparecido en los exámenes por idiomas")
@Check(constraints = "es_latex IN ('T', 'F')")
@Builder(setterPrefix = "set")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class LocalizedExamQuestion implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = -1556520611763127408L;

	@Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "preguntaEnExamenIdiomaSequence", sequenceName = "pxd_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preguntaEnExamenIdiomaSequence")
    @ColumnDefault(value = "(next value for pxd_sequence)")
    @Id
    @Setter(AccessLevel.NONE)
    private Long id;

    @Column(name = "cuestion", nullable = false, length = 5000)
    @NotNull
    @Size(max = 5000)
    private String cuestion;

    @Column(name = "idioma", nullable = false, length = 2)
    @NotNull
    @Size(max = 2)
    private String idioma;

    @Column(name = "es_latex", nullable = false, length = 1)
    @ColumnDefault(value = "'F'")
    @NotNull
    @Type(type = "true_false")
    @Builder.Default
    private boolean latex = false;

    // Cascading every operation plus orphan removal ties the image's lifecycle to this row; the
    // image side owns the link through preguntaEnExamenIdioma.
    @OneToOne(mappedBy = "preguntaEnExamenIdioma", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @NotAudited
    private ExamQuestionLanguageImage imagen;

    // Persist and merge cascade to the answers, and orphan removal deletes any answer removed from
    // this set.
    @OneToMany(mappedBy = "preguntaEnExamenIdioma", cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
    @NotAudited
    @Builder.Default
    private Set<ExamLanguageAnswer> respuestas = new TreeSet<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "pxd_fk_examen"))
    @NotAudited
    @NotNull
    private Exam examen;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pregunta_en_examen_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "pxd_fk_pregunta_en_examen"))
    @NotAudited
    private ExamQuestion preguntaEnExamen;

    // Not persisted; compareTo orders rows by this key, so it must be set before sorting.
    @Transient
    private String sortKey;

    // English alias for cuestion; getImage and getExamQuestion do the same for imagen and
    // preguntaEnExamen.
    public String getText() {
        return cuestion;
    }

    public ExamQuestionLanguageImage getImage() {
        return imagen;
    }

    public ExamQuestion getExamQuestion() {
        return preguntaEnExamen;
    }

    // Goes through setRespuestas, so it merges rather than replaces the collection.
    public void setAnswers(final Set<ExamLanguageAnswer> answers) {
        setRespuestas(answers);
    }

    // Also sets the answer's back-reference, since the answer side owns the foreign key.
    public void addAnswer(final ExamLanguageAnswer answer) {
        respuestas.add(answer);
        answer.setExamQuestionLanguage(this);
    }

    // Copies the answers into a new list ordered by language answer id, leaving the stored set
    // untouched; an empty set gives an empty list.
    @SuppressWarnings("squid:S2178")
    public List<ExamLanguageAnswer> getSortedAnswers() {
        if(respuestas.isEmpty()) {
            return new ArrayList<>();
        } else {
            final List<ExamLanguageAnswer> sortedList = new ArrayList<>(respuestas);
            Collections.sort(sortedList, (answer1, answer2) -> MiscBase.compare(answer1.getLanguageAnswerId(), answer2.getLanguageAnswerId()));
            return sortedList;
        }
    }

    // A null argument leaves imagen null and then throws a NullPointerException.
    public void linkImage(final ExamQuestionLanguageImage pii) {
        this.imagen = pii;
        pii.setPreguntaEnExamenIdioma(this);
    }

    // Always clears imagen, and detaches the passed image only if it is not null, even when it
    // differs from the current one.
    public void clearImage(final ExamQuestionLanguageImage pii) {
        this.imagen = null;
        if(pii != null) {
            pii.setPreguntaEnExamenIdioma(null);
        }
    }

    // Overrides Lombok's setter to merge into the existing set, keeping the collection instance
    // Hibernate tracks for orphan removal; a null argument throws.
    public void setRespuestas(final Set<ExamLanguageAnswer> answers) {
        if(this.respuestas == null) {
            this.respuestas = new TreeSet<>();
        }
        mergeAnswers(answers);
    }

    // Unlike ExamQuestion, only the correct flag is copied onto a matching stored answer. Example:
    // stored {A, B} and incoming {B2, C}, with B2 matching B. B gets B2's flag, C is added, and A
    // is removed and then deleted as an orphan.
    private void mergeAnswers(final Set<ExamLanguageAnswer> answers) {
        for (ExamLanguageAnswer a: answers) {
            a.setExamQuestionLanguage(this);
            if(this.respuestas.contains(a)) {
                for (ExamLanguageAnswer savedAnswer: this.respuestas) {
                    if (savedAnswer.equals(a)) {
                        savedAnswer.setCorrect(a.isCorrect());
                        break;
                    }
                }
            }
        }
        // Order matters: addAll first keeps matched stored answers and adds new ones, then
        // retainAll drops those not in the input.
        this.respuestas.addAll(answers);
        this.respuestas.retainAll(answers);
    }

    // Constant for the class, so the hash stays put when the id is assigned. Equality itself needs
    // a shared non-null id, so unsaved rows equal only themselves.
    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o != null && getClass() == o.getClass()) {
            final LocalizedExamQuestion that = (LocalizedExamQuestion) o;
            return id != null ? id.equals(that.getId()) : false;
        }
        return false;
    }

    // An argument that is not a LocalizedExamQuestion throws ClassCastException.
    @Override
    public int compareTo(Object o) {
        return this.compareSortKey((LocalizedExamQuestion)o);
    }

    public int compareSortKey(final LocalizedExamQuestion o) {
        return MiscBase.compare(this.sortKey, o.sortKey);
    }

    // Omits the lazy image, answers, exam and base question, so printing does not load them.
    @Override
    public String toString() {
        return "PreguntaEnExamenIdioma(id=" + getId() + ", cuestion=" + getCuestion() + ", idioma=" + getIdioma()
                + ", latex=" + isLatex() + ", comparable=" + getSortKey() + ")";
    }

    // Lombok completes this builder; only its toString is written here.
    public static class LocalizedExamQuestionBuilder {

        /**
         * With setterPrefix set, Lombok names the builder methods setCuestion, setIdioma and so
         * on; these English-named methods forward to them.
         */
        public LocalizedExamQuestionBuilder setExam(final Exam exam) {
            return setExamen(exam);
        }

        public LocalizedExamQuestionBuilder setExamQuestion(final ExamQuestion examQuestion) {
            return setPreguntaEnExamen(examQuestion);
        }

        public LocalizedExamQuestionBuilder setLanguage(final String language) {
            return setIdioma(language);
        }

        public LocalizedExamQuestionBuilder setText(final String text) {
            return setCuestion(text);
        }
        @Override
        public String toString() {
            return "PreguntaEnExamenIdioma.PreguntaEnExamenIdiomaBuilder(id=" + id + ", cuestion=" + cuestion
                    + ", idioma=" + idioma + ", latex$value=" + latex$value + ", imagen=" + imagen
                    + ", respuestas$value=" + respuestas$value + ", examen=" + examen + ", preguntaEnExamen="
                    + preguntaEnExamen + ", comparable=" + sortKey + ")";
        }
    }

}
