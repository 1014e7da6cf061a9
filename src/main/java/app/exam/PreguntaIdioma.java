/*
 * Maps one language version of a question: its text, a two-letter language code, an optional image
 * and a set of translated answers, linked to the parent Pregunta. The image and answers are mapped
 * by the other side, so the attach, detach and add helpers set the back reference that Hibernate
 * writes as the foreign key. Instances are equal by database id, hash by class, and sort by the
 * transient comparable field, which callers fill before sorting.
 */
package app.exam;

import static com.midanix.base.tool.MiscBase.compare;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import app.model.QuestionLanguageImage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Dynamic insert and update write only non-null or changed columns. Dirty optimistic locking puts
 * the old values of the changed columns in the update's WHERE clause instead of using a version
 * column. The unique key allows one row per question and language.
 */
@Getter
@ToString
@Builder(setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
@Entity
@DynamicUpdate
@DynamicInsert
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@org.hibernate.annotations.Table(appliesTo = "pregunta_idioma", comment = "Banco de datos de preguntas por idiomas")
@Table(name = "pregunta_idioma", uniqueConstraints = {@UniqueConstraint(name = "pid_unq_pregunta_idioma", columnNames = {"pregunta_id", "idioma"})},
       indexes = {@Index(name = "pid_idx_pregunta", columnList = "pregunta_id")})
public class PreguntaIdioma implements Serializable, Cloneable, Comparable {
    private static final long serialVersionUid = -2200679569083852515L;
    @Id
    @Column(updatable = false, nullable = false)
    @SequenceGenerator(name = "preguntaIdiomaSequence", sequenceName = "pid_sequence", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preguntaIdiomaSequence")
    @ColumnDefault(value = "(next value for pid_sequence)")
    @Getter
    private Long id;

    // 01. Datos
    @Column(name = "cuestion", nullable = false, length = 5000)
    @NotNull
    @Size(max = 5000)
    @Getter
    @Setter
    private String cuestion;

    @Column(name = "idioma", nullable = false, length = 2)
    @NotNull
    @Size(max = 2)
    @Getter
    @Setter
    private String idioma;

    // With orphan removal, setting this to null and flushing deletes the image row.
    @OneToOne(mappedBy = "preguntaIdioma", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @Getter
    @Setter
    @NotAudited
    @ToString.Exclude
    private QuestionLanguageImage imagen;

    // Only persist and merge cascade, yet orphan removal deletes any answer taken out of the set
    // at flush; the builder default keeps the set non-null.
    @OneToMany(mappedBy = "preguntaIdioma", cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
    @NotAudited
    @Getter
    @Builder.Default
    @ToString.Exclude
    private Set<AnswerTranslation> respuestas = new LinkedHashSet<>();

    // 02. Examen
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pregunta_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "pid_fk_pregunta"))
    @NotAudited
    @Getter
    @Setter
    @ToString.Exclude
    private Pregunta pregunta;

    // Campos auxiliares
    @Transient
    @Getter
    @Setter
    private String comparable;


    // Links both ends of the one-to-one; imagen must be non-null, since its back reference is set
    // directly.
    @SuppressWarnings("unused")
    public void attachImagen(final QuestionLanguageImage imagen) {
        setImagen(imagen);
        imagen.setPreguntaIdioma(this);
    }


    // Always drops the local reference, and clears the image's back reference only when an image
    // is passed.
    @SuppressWarnings("unused")
    public void detachImagen(final QuestionLanguageImage imagen) {
        setImagen(null);
        if (nonNull(imagen)) imagen.setPreguntaIdioma(null);
    }


    // Adds the answer and points it back here so its foreign key is written.
    @SuppressWarnings("unused")
    public void addRespuesta(final AnswerTranslation respuestaIdioma) {
        this.respuestas.add(respuestaIdioma);
        respuestaIdioma.setQuestionTranslation(this);
    }


    // Copies the set into a new list ordered by answer id, then by order within one id: pairs
    // (5,1), (3,2), (3,1) come out as (3,1), (3,2), (5,1). An empty set gives a fresh empty list.
    @SuppressWarnings("unused")
    public List<AnswerTranslation> getSortedRespuestas() {
        if (respuestas.isEmpty()) return new ArrayList<>();
        final var sorted = new ArrayList<>(respuestas);
        Collections.sort(sorted, (a1, a2) -> {
            if (compare(a1.getAnswerId(), a2.getAnswerId()) == 0) return compare(a1.getOrder(), a2.getOrder());
            return compare(a1.getAnswerId(), a2.getAnswerId());
        });
        return sorted;
    }


    // Leaves the set holding the elements equal to those passed in: addAll appends the missing
    // ones, then retainAll drops the rest, so equal instances already held are kept. Held {A, B}
    // merged with {B, C} ends as {B, C} with the old B; the argument must be non-null.
    public void mergeRespuestas(final Set<AnswerTranslation> respuestas) {
        if (isNull(this.respuestas)) this.respuestas = new LinkedHashSet<>(respuestas);
        else {
            this.respuestas.addAll(respuestas);
            this.respuestas.retainAll(respuestas);
        }
    }


    // A per-class constant keeps the hash unchanged when persisting assigns the id, so an entity
    // put into a hash set before saving is still found.
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }


    // Distinct instances are equal only when this id is non-null and matches the other's.
    @SuppressWarnings("unused")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (nonNull(obj) && getClass() == obj.getClass()) {
            final var that = (PreguntaIdioma) obj;
            return nonNull(this.id) && this.id.equals(that.getId());
        }
        return false;
    }


    public int compareByComparable(PreguntaIdioma that) {
        return compare(this.comparable, that.comparable);
    }


    @Override
    public int compareTo(final Object obj) {
        return compareByComparable((PreguntaIdioma) obj);
    }
}
