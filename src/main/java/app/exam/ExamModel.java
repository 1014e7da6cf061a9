/*
 * Maps one numbered configuration of an exam to the modelo_de_examen table: a single-digit code
 * from 1 to 9, a large-object ExamResponses value and a lazily loaded link to its Exam. Equality
 * and hashing use the exam and the code, the same pair the table keeps unique, so two instances
 * with the same exam and code count as one. Instances come from the constructors or the nested
 * builder, which falls back to code 1 when none is given. The exam setter, the builder's exam
 * method and the full constructor reject a null exam with a NullPointerException.
 */
package app.exam;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import app.enums.ExamResponses;

import lombok.NonNull;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Configuración de un examen.
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "ModeloExamen")
@OptimisticLocking
@Table(name = "modelo_de_examen", uniqueConstraints = @UniqueConstraint(name = "mod_unq_examen_codigo", columnNames = {
		"examen_id", "codigo" }), indexes = @Index(name = "mod_idx_examen", columnList = "examen_id"))
@org.hibernate.annotations.Table(appliesTo = "modelo_de_examen", comment = "Configuración de un examen")
public class ExamModel implements Serializable, Cloneable {

	private static final long serialVersionUID = -1556520611763127408L;

	/**
	 * Identificador.
	 */
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "modeloExamenSequence", sequenceName = "mod_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "modeloExamenSequence")
	@ColumnDefault("(next value for mod_sequence)")
	@Id
	private Long id;

	/**
	 * Código.
	 */
	@Column(name = "codigo", nullable = false, precision = 1)
	@ColumnDefault(value = "1")
	@Digits(integer = 1, fraction = 0)
	@Min(1)
	@Max(9)
	@NotNull
	private int code;

	/**
	 * Configuración.
	 */
	@Column(name = "configuracion", nullable = false)
	@Lob
	@NotNull
	private ExamResponses configuration;

	/**
	 * Examen.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "mod_fk_examen"))
	@NotNull
	@NotAudited
	@NonNull
	private Exam exam;

	// Hashes the same two values equals compares, so equal models share a hash; the id is left
	// out, so the hash does not change when the sequence assigns it.
	@Override
	public int hashCode() {
		return Objects.hash(exam, code);
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// ExamModel.
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		final ExamModel modeloExamen = (ExamModel) object;
		// Reads the other object through its getters; the int code is boxed for Objects.equals, so
		// two codes of 3 match by value.
		if (Objects.equals(exam, modeloExamen.getExam()) && Objects.equals(code, modeloExamen.getCode())) {
			return true;
		}
		return false;
	}

	// Returns just the code, such as "3", and reads no association, so printing does not touch the
	// lazily loaded exam.
	@Override
	public String toString() {
		return String.valueOf(code);
	}

	/**
	 * Código usado cuando no se indica ninguno.
	 */
	private static int defaultCode() {
		// Shared by the no-argument constructor and the builder so both default to 1, the same
		// value as the column default.
		return 1;
	}

	public static ExamModelBuilder builder() {
		return new ExamModelBuilder();
	}

	// Copies every value as given without checking the code range or the configuration; only a
	// null exam is rejected, before any field is assigned.
	public ExamModel(final Long id, final int code, final ExamResponses configuration, @NonNull final Exam exam) {
		if (exam == null) {
			throw new NullPointerException("examen is marked non-null but is null");
		}
		this.id = id;
		this.code = code;
		this.configuration = configuration;
		this.exam = exam;
	}

	// Sets the default code but leaves exam and configuration null until they are set.
	public ExamModel() {
		code = defaultCode();
	}

	public Long getId() {
		return id;
	}

	public int getCode() {
		return code;
	}

	public ExamResponses getConfiguration() {
		return configuration;
	}

	@NonNull
	public Exam getExam() {
		return exam;
	}

	public void setCode(final int code) {
		this.code = code;
	}

	public void setConfiguration(final ExamResponses configuration) {
		this.configuration = configuration;
	}

	// Rejects null before assigning, so a failed call keeps the previous exam.
	public void setExam(@NonNull final Exam exam) {
		if (exam == null) {
			throw new NullPointerException("examen is marked non-null but is null");
		}
		this.exam = exam;
	}

	/**
	 * Constructor paso a paso de {@link ExamModel}.
	 */
	public static class ExamModelBuilder {
		private Long id;
		private int code;
		/** Indica si se ha asignado un código explícitamente. */
		private boolean codeSet;
		private ExamResponses configuration;
		private Exam exam;

		ExamModelBuilder() {}

		public ExamModelBuilder id(final Long id) {
			this.id = id;
			return this;
		}

		public ExamModelBuilder code(final int code) {
			this.code = code;
			codeSet = true;
			return this;
		}

		public ExamModelBuilder configuration(final ExamResponses configuration) {
			this.configuration = configuration;
			return this;
		}

		public ExamModelBuilder exam(@NonNull final Exam exam) {
			if (exam == null) {
				throw new NullPointerException("examen is marked non-null but is null");
			}
			this.exam = exam;
			return this;
		}

		/**
		 * Example: builder().exam(e).build() yields code 1, while
		 * builder().exam(e).code(4).build() yields 4; if exam was never set, the constructor
		 * throws a NullPointerException.
		 */
		public ExamModel build() {
			int code = this.code;
			if (!codeSet) {
				code = ExamModel.defaultCode();
			}
			return new ExamModel(id, code, configuration, exam);
		}

		@Override
		public String toString() {
			return "ModeloExamen.ModeloExamenBuilder(id=" + id + ", codigo$value=" + code + ", configuracion="
					+ configuration + ", examen=" + exam + ")";
		}
	}
}
