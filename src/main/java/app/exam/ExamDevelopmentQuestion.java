/*
 * Maps a development question as it appeared in one exam to the pre_desarrollo_en_examen table,
 * with its text, notes, order, score value, flags, type, grading criteria, optional image, owning
 * exam and optional source question. The criterion and image relations are owned by the other
 * entity, so the add, remove, link and unlink methods set both ends. Sorting goes through a
 * transient key that is never stored, and the Lombok builder gets English-named aliases for
 * several Spanish-named setters.
 */
package app.exam;

import com.midanix.base.tool.MiscBase;

import app.enums.TipoPregunta;
import app.model.ExamEssayQuestionImage;

import java.io.Serializable;
import java.math.BigDecimal;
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
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * With DIRTY optimistic locking and dynamic updates, an UPDATE checks the old values of only the
 * changed columns in its WHERE clause, so there is no version column and concurrent edits to
 * different columns do not conflict.
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "PreguntaDesarrolloEnExamen")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pre_desarrollo_en_examen", indexes = {
				@Index(name = "pdx_idx_examen", columnList = "examen_id"),
				@Index(name = "pdx_idx_pregunta", columnList = "pregunta_id")
})
@org.hibernate.annotations.Table(appliesTo = "pre_desarrollo_en_examen", comment = "Preguntas de desarrollo que han aparecido en exámenes")
@Check(constraints = "es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'D')")
@Getter
@Setter
@Builder(builderClassName = "Builder", toBuilder = false, setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
public class ExamDevelopmentQuestion implements Serializable, Cloneable, Comparable {

	private static final long serialVersionUID = -370748550684714819L;

	// Drawn from pdx_sequence one value per insert, and the column default uses the same sequence,
	// so inserts that omit the column still get an id; no setter is generated, so only the
	// provider assigns it.
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "preDesarrolloEnExamenSequence", sequenceName = "pdx_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preDesarrolloEnExamenSequence")
	@Id
	@ColumnDefault("(next value for pdx_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "cuestion", nullable = false, length = 5000)
	@NotNull
	@Size(max = 5000)
	private String cuestion;

	@Column(name = "observaciones", length = 512)
	@Size(max = 512)
	private String observaciones;

	// Position from 1 to 99,999,999; new instances and builders start at 1.
	@Column(name = "orden", nullable = false, precision = 8)
	@NotNull
	@ColumnDefault("1")
	@Min(1)
	@Max(99_999_999)
	@Digits(integer = 8, fraction = 0)
	@lombok.Builder.Default
	private Integer orden = 1;

	// Score from -100.000 to 100.000 with at most three decimals, e.g. 12.5 is stored as 12.500;
	// defaults to zero.
	@Column(name = "valor", nullable = false, precision = 6, scale = 3)
	@ColumnDefault("0.000")
	@DecimalMin("-100.000")
	@DecimalMax("100.000")
	@Digits(integer = 3, fraction = 3)
	@lombok.Builder.Default
	private BigDecimal valor = BigDecimal.ZERO;

	// Stored as 'T' or 'F' by Hibernate's true_false type, matching the table's check constraint;
	// latex below works the same way.
	@Column(name = "es_basica", nullable = false, length = 1)
	@NotNull
	@Type(type = "true_false")
	@ColumnDefault("'F'")
	@lombok.Builder.Default
	private boolean basica = false;

	@Column(name = "es_latex", nullable = false, length = 1)
	@NotNull
	@Type(type = "true_false")
	@ColumnDefault("'F'")
	@lombok.Builder.Default
	private boolean latex = false;

	// Converted by a custom enum type; the check constraint admits only '' or 'D' in this column.
	@Column(name = "tipo", nullable = false, length = 1)
	@NotNull
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "app.enums.TipoPregunta"))
	@ColumnDefault("'D'")
	@lombok.Builder.Default
	private TipoPregunta tipo = TipoPregunta.DESARROLLO;

	// The criterion owns the foreign key, so a criterion is linked only once its back reference is
	// set, as addCriterion does; removing one from this set deletes it on flush through orphan
	// removal. The TreeSet treats criteria that compare equal under the comparator as one element.
	@OneToMany(mappedBy = "preguntaDesarrolloEnExamen", cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
	@NotAudited
	@lombok.Builder.Default
	private Set<ExamCriterion> criterios = new TreeSet<>(ExamCriterion.COMPARATOR);

	// Owned by the image's examQuestion field; every operation cascades, and dropping the image
	// here deletes it.
	@OneToOne(mappedBy = "examQuestion", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	private ExamEssayQuestionImage imagen;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "pdx_fk_examen"))
	@NotNull
	@NotAudited
	private Exam examen;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "pdx_fk_pregunta"))
	@NotAudited
	private Pregunta pregunta;

	// Sort key used by compareTo; not persisted, so it is null on loaded instances until code sets
	// it.
	@Transient
	private String comparable;

	// Plain assignment: unlike addCriterion, nothing is changed on the Exam side.
	public void setExam(final Exam exam) {
		this.examen = exam;
	}

	public String getText() {
		return cuestion;
	}

	public Integer getOrder() {
		return orden;
	}

	public ExamEssayQuestionImage getImage() {
		return imagen;
	}

	public Pregunta getQuestion() {
		return pregunta;
	}

	public Set<ExamCriterion> getCriteria() {
		return criterios;
	}

	// The TreeSet places the criterion by the comparator when it is added, so its ordering fields
	// should be filled before this call.
	public void addCriterion(final ExamCriterion criterion) {
		criterios.add(criterion);
		criterion.setPreguntaDesarrolloEnExamen(this);
	}

	// The back reference is cleared even if the criterion was not in the set.
	public void removeCriterion(final ExamCriterion criterion) {
		criterios.remove(criterion);
		criterion.setPreguntaDesarrolloEnExamen(null);
	}

	// Builds a new TreeSet holding the same criterion objects, so adding to or removing from the
	// result leaves the entity's set unchanged.
	public Set<ExamCriterion> getSortedCriteria() {
		if (criterios == null) {
			return null;
		}

		final Set<ExamCriterion> result = new TreeSet<>(ExamCriterion.COMPARATOR);
		result.addAll(criterios);

		return result;
	}

	// image must not be null, because its back reference is set right away; use unlinkImage to
	// detach.
	public void linkImage(final ExamEssayQuestionImage image) {
		this.imagen = image;
		image.setExamQuestion(this);
	}

	// This side is always cleared, whatever is passed; only the given image loses its back
	// reference, and a null argument skips that step.
	public void unlinkImage(final ExamEssayQuestionImage image) {
		this.imagen = null;

		if (image != null) {
			image.setExamQuestion(null);
		}
	}

	// A constant per class keeps the hash stable when the id is assigned on persist, so an entity
	// already in a hash set is still found afterwards.
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object target) {
		if (this == target) { return true; }
		if (target == null || getClass() != target.getClass()) { return false; }

		final ExamDevelopmentQuestion that = (ExamDevelopmentQuestion) target;

		// Equal only when both share a non-null id; two unsaved instances are equal only if they
		// are the same object.
		return id != null && id.equals(that.getId());
	}

	// Compares the transient comparable keys through MiscBase.compare, so both keys should be set
	// before sorting.
	public int compareSortKey(final ExamDevelopmentQuestion o) {
		return MiscBase.compare(this.comparable, o.comparable);
	}

	@Override
	public String toString() {
		// Associations are left out, so only the entity's own columns are printed.
		return "PreguntaDesarrolloEnExamen(id=" + getId() + ", cuestion=" + getCuestion() + ", observaciones=" + getObservaciones()
				+ ", orden=" + getOrden() + ", valor=" + getValor() + ", basica=" + isBasica() + ", latex=" + isLatex()
				+ ", tipo=" + getTipo() + ", comparable=" + getComparable() + ")";
	}

	@Override
	public int compareTo(final Object o) {
		// An argument that is not an ExamDevelopmentQuestion throws ClassCastException.
		return this.compareSortKey((ExamDevelopmentQuestion) o);
	}

	// Only toString is written here; the remaining builder members are generated by Lombok.
	public static class Builder {

		/**
		 * English-named alias that delegates to the generated setter and returns the same builder
		 * for chaining; the aliases below do the same.
		 */
		public Builder setExam(final Exam exam) {
			return setExamen(exam);
		}

		public Builder setQuestion(final Pregunta question) {
			return setPregunta(question);
		}

		public Builder setText(final String text) {
			return setCuestion(text);
		}

		public Builder setType(final TipoPregunta type) {
			return setTipo(type);
		}

		public Builder setOrder(final Integer order) {
			return setOrden(order);
		}

		@Override
		public String toString() {
			// Defaulted fields show under their $value names, which hold only values set
			// explicitly on this builder.
			return "PreguntaDesarrolloEnExamen.PreguntaDesarrolloEnExamenBuilder(id=" + id + ", cuestion=" + cuestion
					+ ", observaciones=" + observaciones + ", orden$value=" + orden$value + ", valor$value=" + valor$value
					+ ", basica$value=" + basica$value + ", latex$value=" + latex$value + ", tipo$value=" + tipo$value
					+ ", criterios$value=" + criterios$value + ", imagen=" + imagen + ", examen=" + examen
					+ ", pregunta=" + pregunta + ", comparable=" + comparable + ")";
		}

	}

}
