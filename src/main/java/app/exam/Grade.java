/*
 * Maps a student's score on one exam to the nota table: an optional barcode of up to 13
 * characters, a decimal score from -150 to 150 with six decimal places, and lazy links to the
 * student-course, the exam and an optional correction. The correction side owns the one-to-one
 * link, so attachCorrection and detachCorrection update both objects together. Equality and
 * hashing use the student-course and the exam, whose three columns the table keeps unique, so
 * there is one grade per student, course and exam. Updates use dirty-field optimistic locking, and
 * the builder defaults the score to zero.
 */
package app.exam;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.NonNull;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

/**
 * Nota obtenida en un examen.
 */
@DynamicInsert
@DynamicUpdate
@Entity(name = "Nota")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "nota", uniqueConstraints = @UniqueConstraint(name = "not_unq_ace", columnNames = {
		"alumnoId", "cursoId", "examen_id" }))
@org.hibernate.annotations.Table(appliesTo = "nota", comment = "Nota obtenida en un examen")
public class Grade implements Serializable, Cloneable {

	private static final long serialVersionUID = -1556520611763127408L;

	/**
	 * Identificador.
	 */
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "notaSequence", sequenceName = "not_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "notaSequence")
	@ColumnDefault("(next value for not_sequence)")
	@Id
	private Long id;

	/**
	 * Código de barras.
	 */
	@Column(name = "codigo_barras", length = 13)
	@Size(max = 13)
	private String barcode;

	/**
	 * Nota.
	 */
	@Column(name = "nota", nullable = false, precision = 9, scale = 6)
	@ColumnDefault(value = "0.000000")
	@DecimalMax("150.000000")
	@DecimalMin("-150.000000")
	@Digits(integer = 3, fraction = 6)
	@NotNull
	private BigDecimal score;

	/**
	 * Corrección.
	 */
	@OneToOne(mappedBy = "grade", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	private Correction correction;

	/**
	 * Alumno en un curso.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumns(foreignKey = @ForeignKey(name = "not_fk_alumno_curso"), value = {
			@JoinColumn(name = "alumnoId", referencedColumnName = "alumno_id", nullable = false),
			@JoinColumn(name = "cursoId", referencedColumnName = "curso_id", nullable = false) })
	@NotNull
	@NotAudited
	private StudentCourse studentCourse;

	/**
	 * Examen.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "not_fk_examen"))
	@NotNull
	@NotAudited
	@NonNull
	private Exam exam;

	/**
	 * Método de conveniencia para añadir una corrección a la nota.
	 * 
	 * @param correction Corrección a añadir.
	 */
	public void attachCorrection(final Correction correction) {
		// Sets both sides so the in-memory objects match what JPA writes from the correction's
		// grade; the argument must not be null, since setGrade is called on it, and a null throws
		// only after this field has been cleared.
		this.correction = correction;
		correction.setGrade(this);
	}

	/**
	 * Método de conveniencia para quitar una corrección de la nota.
	 * 
	 * @param correction Corrección a quitar.
	 */
	public void detachCorrection(final Correction correction) {
		// Clears the field whatever is passed, even a correction other than the attached one; with
		// orphan removal, the correction that was attached is then deleted.
		this.correction = null;
		// A null argument only clears this side, leaving any previously attached correction still
		// pointing at this grade.
		if (Objects.nonNull(correction)) {
			correction.setGrade(null);
		}
	}

	@Override
	public int hashCode() {
		// Uses the same pair as equals and leaves out id, score and barcode, so changing the score
		// keeps the hash stable.
		return Objects.hash(studentCourse, exam);
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (Objects.isNull(object) || getClass() != object.getClass()) {
			return false;
		}
		final Grade grade = (Grade) object;
		// Two grades for the same student-course and exam are equal even with different scores,
		// matching the table's unique constraint.
		if (Objects.equals(studentCourse, grade.getStudentCourse()) && Objects.equals(exam, grade.getExam())) {
			return true;
		}
		return false;
	}

	/**
	 * Nota usada cuando no se indica ninguna.
	 */
	private static BigDecimal defaultScore() {
		// Zero matches the column default; BigDecimal.ZERO has scale 0, so it equals 0.000000 by
		// compareTo but not by equals.
		return BigDecimal.ZERO;
	}

	public static GradeBuilder builder() {
		return new GradeBuilder();
	}

	// Assigns every argument as given, including a correction, without setting that correction's
	// grade; only a null exam is rejected.
	public Grade(final Long id, final String barcode, final BigDecimal score, final Correction correction,
			final StudentCourse studentCourse, @NonNull final Exam exam) {
		if (exam == null) {
			throw new NullPointerException("examen is marked non-null but is null");
		}
		this.id = id;
		this.barcode = barcode;
		this.score = score;
		this.correction = correction;
		this.studentCourse = studentCourse;
		this.exam = exam;
	}

	// Only the score gets a default; exam, student-course and correction stay null.
	public Grade() {
		score = defaultScore();
	}

	public Long getId() {
		return id;
	}

	public String getBarcode() {
		return barcode;
	}

	public BigDecimal getScore() {
		return score;
	}

	public Correction getCorrection() {
		return correction;
	}

	public StudentCourse getStudentCourse() {
		return studentCourse;
	}

	@NonNull
	public Exam getExam() {
		return exam;
	}

	public void setBarcode(final String barcode) {
		this.barcode = barcode;
	}

	public void setScore(final BigDecimal score) {
		this.score = score;
	}

	// Sets only this side; attachCorrection also updates the correction's grade, which is the side
	// JPA stores.
	public void setCorrection(final Correction correction) {
		this.correction = correction;
	}

	public void setStudentCourse(final StudentCourse studentCourse) {
		this.studentCourse = studentCourse;
	}

	// Rejects null before assigning, so a failed call keeps the current exam.
	public void setExam(@NonNull final Exam exam) {
		if (exam == null) {
			throw new NullPointerException("examen is marked non-null but is null");
		}
		this.exam = exam;
	}

	@Override
	public String toString() {
		// Prints only scalar fields, for example Nota(id=5, codigoBarras=null, nota=7.250000), so
		// no lazy association is loaded.
		return "Nota(id=" + getId() + ", codigoBarras=" + getBarcode() + ", nota=" + getScore() + ")";
	}

	/**
	 * Constructor paso a paso de {@link Grade}.
	 */
	public static class GradeBuilder {
		private Long id;
		private String barcode;
		private BigDecimal score;
		/** Indica si se ha asignado una nota explícitamente. */
		private boolean scoreSet;
		private Correction correction;
		private StudentCourse studentCourse;
		private Exam exam;

		GradeBuilder() {}

		public GradeBuilder id(final Long id) {
			this.id = id;
			return this;
		}

		public GradeBuilder barcode(final String barcode) {
			this.barcode = barcode;
			return this;
		}

		public GradeBuilder score(final BigDecimal score) {
			this.score = score;
			scoreSet = true;
			return this;
		}

		public GradeBuilder correction(final Correction correction) {
			this.correction = correction;
			return this;
		}

		public GradeBuilder studentCourse(final StudentCourse studentCourse) {
			this.studentCourse = studentCourse;
			return this;
		}

		public GradeBuilder exam(@NonNull final Exam exam) {
			if (exam == null) {
				throw new NullPointerException("examen is marked non-null but is null");
			}
			this.exam = exam;
			return this;
		}

		/**
		 * Example: builder().exam(e).build() yields score 0, while adding score(new
		 * BigDecimal("7.5")) yields 7.5; without an exam the constructor throws a
		 * NullPointerException.
		 */
		public Grade build() {
			BigDecimal score = this.score;
			if (!scoreSet) {
				score = Grade.defaultScore();
			}
			return new Grade(id, barcode, score, correction, studentCourse, exam);
		}

		@Override
		public String toString() {
			// Prints the correction, student-course and exam through their own toString methods.
			return "Nota.NotaBuilder(id=" + id + ", codigoBarras=" + barcode + ", nota$value=" + score
					+ ", correccion=" + correction + ", alumnoCurso=" + studentCourse + ", examen=" + exam + ")";
		}
	}
}
