/*
 * Maps an exam row with its state, its parent course, its owned formula and its child sets of
 * models, grades and questions. Lombok supplies the accessors, the constructors and a builder with
 * set-prefixed setters, and the nested builder adds setId and its own toString. equals compares
 * generated ids, while hashCode is the same for every exam.
 */
package app.exam;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.HashSet;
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
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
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
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

import app.enums.EstadoExamen;

/**
 * Dynamic insert and update make Hibernate write only the columns that are set or changed. The
 * check constraint limits estado to the seven listed codes.
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "Examen")
@OptimisticLocking
@Table(name = "examen", indexes = { @Index(name = "exa_idx_curso", columnList = "curso_id") })
@org.hibernate.annotations.Table(appliesTo = "examen", comment = "Examen realizado")
@Check(constraints = "estado IN ('N', 'O', 'C', 'S', 'D', 'R', 'E')")
@Data
@Builder(builderMethodName = "builder", buildMethodName = "build", builderClassName = "ExamenBuilder", setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
public class Exam implements Serializable, Cloneable {

	// Explicitly define serialVersionUID

	private static final long serialVersionUID = -1556520611763127408L;

	// No setter is generated, so the id comes from the sequence on insert or through the builder
	// and the all-args constructor. An allocation size of 1 makes each insert take one sequence
	// value.
	@Column(name = "id", updatable = false, nullable = false)
	@SequenceGenerator(name = "examenSequence", sequenceName = "exa_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "examenSequence")
	@ColumnDefault("(next value for exa_sequence)")
	@Id
	@Setter(AccessLevel.NONE)
	private Long examId;

	@Column(name = "descripcion", nullable = false, length = 100)
	@NotNull
	@Size(max = 100)
	private String description;

	@Column(name = "fecha")
	private LocalDate date;

	// The state is stored as one character through the custom type, which receives the enum class
	// as a parameter. The builder starts it at NUEVO, which matches the column default 'N'.
	@Column(name = "estado", length = 1, nullable = false)
	@ColumnDefault("'N'")
	@NotNull
	@Builder.Default
	@Type(type = "com.midanix.base.type.EnumType", parameters = {//
			@Parameter(name = "enumClass", value = "app.enums.EstadoExamen") })
	private EstadoExamen state = EstadoExamen.NUEVO;

	// Child associations
	@OneToOne(mappedBy = "examen", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true, optional = false)
	@NotAudited
	private Formula formula;

	// The set is final and has no setter, so callers change its contents in place. Orphan removal
	// then deletes models taken out of the set, and loading orders them by code.
	@OneToMany(mappedBy = "exam", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@OrderBy("code")
	@NotAudited
	@Builder.Default
	private final Set<ExamModel> models = new HashSet<>();

	@OneToMany(mappedBy = "exam", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@NotAudited
	@Builder.Default
	private final Set<Grade> grades = new HashSet<>();

	@OneToMany(mappedBy = "exam", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@NotAudited
	@Builder.Default
	private final Set<ExamQuestion> questions = new HashSet<>();
	
	// "Parent" relationships

	@ManyToOne(fetch = FetchType.LAZY)
	@NotAudited
	@NotNull
	@JoinColumn(name = "curso_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "exa_fk_curso"))
	private Course course;

	/** Valor para ordenar los exámenes: por fecha y, a igual fecha, por identificador. */
	public String getSortValue() {
		// The id is padded to 19 digits after the ISO date, so string order follows date and then
		// id. For example, with no date and id 42 the result is seventeen zeros followed by 42.
		return String.format("%s%019d", date == null ? "" : date.toString(), examId == null ? 0 : examId);
	}

	// Sets both sides of the one-to-one link. A null formula throws NullPointerException at the
	// second line.
	public void attachFormula(final Formula formula) {
		this.formula = formula;
		formula.setExam(this);
	}

	// Clears both sides and tolerates null. With orphan removal, a managed formula dropped here is
	// deleted when the session flushes.
	public void detachFormula(final Formula formula) {
		this.formula = null;
		if (formula != null) {
			formula.setExam((Exam) null);
		}
	}

	@Override
	public int hashCode() {
		// Same for every instance of the class, so it stays stable when the id is assigned
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Only objects of exactly the same runtime class can be equal.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final Exam other = (Exam) obj;
		// An unsaved exam, which has a null id, equals only itself.
		return examId != null && examId.equals(other.getExamId());
	}

	@Override
	public String toString() {
		// Associations are left out, so printing never loads the lazy course or the collections.
		return "Examen(id=" + getExamId() + ", descripcion=" + getDescription() + ", fecha=" + getDate() + ", estado="
				+ getState() + ")";
	}

	// Lombok completes the remaining builder members
	public static class ExamenBuilder {

		/**
		 * Alias for the Lombok-generated setExamId.
		 */
		public ExamenBuilder setId(final Long id) {
			return setExamId(id);
		}

		@Override
		public String toString() {
			// Lombok holds fields marked Builder.Default as name$value, which stays null here
			// until the matching setter is called.
			return "Examen.ExamenBuilder(id=" + examId + ", descripcion=" + description + ", fecha=" + date
					+ ", estado$value=" + state$value + ", formula=" + formula + ", modelos$value=" + models$value
					+ ", notas$value=" + grades$value + ", preguntasEnExamen$value=" + questions$value + ", curso="
					+ course + ")";
		}
	}
}
