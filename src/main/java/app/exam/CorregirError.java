/*
 * A stored exam sheet that correction could not read, assign or grade, kept so it can be reviewed
 * later. It is built either from a message and a file name, or from a correction ResultRow; in the
 * second case the grade, the counts, the flags and the correct answers are copied when the row
 * carries a result. An attached CorrectionErrorImage is held through a one-to-one mapping that
 * cascades every operation and removes orphans, and asignarImagen links both sides. Equality rests
 * on the generated id.
 */
package app.exam;

import java.io.Serializable;
import java.math.BigDecimal;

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
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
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

import app.alumnos.importacion.ResultRow;
import app.enums.IdentificationType;
import app.exam3.ExamResult;
import app.model.CorrectionErrorImage;

/**
 * Hoja de un examen que la corrección no pudo asignar o corregir, guardada para revisarla después.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "corregir_error", indexes = @Index(name = "coe_idx_examen", columnList = "examen_id"))
@org.hibernate.annotations.Table(appliesTo = "corregir_error", comment = "Hojas pendientes de corregir o asignar")
@Check(constraints = "es_test_ok IN ('T', 'F') AND es_asignar IN ('T', 'F') AND es_corregir IN ('T', 'F')"
		+ " AND es_ctotal IN ('T', 'F') AND es_dni_modificado IN ('T', 'F') AND es_dni_ok IN ('T', 'F')"
		+ " AND es_examen_ok IN ('T', 'F') AND es_multitest IN ('T', 'F') AND es_nombre_modificado IN ('T', 'F')"
		+ " AND es_nombre_ok IN ('T', 'F')")
@Getter
@Setter
@NoArgsConstructor
public class CorregirError implements Serializable, Cloneable {

	private static final long serialVersionUID = -4432875010938567120L;

	/**
	 * Drawn from coe_sequence one value at a time. With no setter, only persistence assigns it.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "corregirErrorSequence", sequenceName = "coe_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "corregirErrorSequence")
	@ColumnDefault("(next value for coe_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	@Size(max = 20)
	@Column(name = "dni", length = 20)
	private String dni;

	@Size(max = 50)
	@Column(name = "nombre", length = 50)
	private String nombre;

	@Size(max = 100)
	@Column(name = "apellidos", length = 100)
	private String apellidos;

	@Size(max = 2048)
	@Column(name = "mensaje", length = 2048)
	private String mensaje;

	@Size(max = 1024)
	@Column(name = "fichero", length = 1024)
	private String fichero;

	/**
	 * Holds up to nine digits, six of them after the decimal point.
	 */
	@Column(name = "nota", precision = 9, scale = 6)
	private BigDecimal nota;

	@Column(name = "preguntas", precision = 3)
	private Integer preguntas;

	@Column(name = "respuestas", precision = 3)
	private Integer respuestas;

	@Column(name = "tipo", precision = 3)
	private Integer tipo;

	@Column(name = "total_aciertos", precision = 3)
	private Integer totalAciertos;

	@Column(name = "total_blancos", precision = 3)
	private Integer totalBlancos;

	@Column(name = "total_fallos", precision = 3)
	private Integer totalFallos;

	/**
	 * The answer matrix is stored as a large object and filled from the result's correct answers.
	 */
	@Lob
	@Column(name = "test")
	private int[][] test;

	/**
	 * Every boolean flag below is stored as 'T' or 'F' through the true_false type, and the table
	 * check rejects any other value.
	 */
	@Type(type = "true_false")
	@Column(name = "es_test_ok", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean testOk;

	@Type(type = "true_false")
	@Column(name = "es_asignar", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean asignar;

	@Type(type = "true_false")
	@Column(name = "es_corregir", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean corregir;

	@Type(type = "true_false")
	@Column(name = "es_ctotal", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean ctotal;

	@Type(type = "true_false")
	@Column(name = "es_dni_modificado", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean dniModificado;

	@Type(type = "true_false")
	@Column(name = "es_dni_ok", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean dniOk;

	@Type(type = "true_false")
	@Column(name = "es_examen_ok", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean examenOk;

	@Type(type = "true_false")
	@Column(name = "es_multitest", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean multiTest;

	@Type(type = "true_false")
	@Column(name = "es_nombre_modificado", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean nombreModificado;

	@Type(type = "true_false")
	@Column(name = "es_nombre_ok", nullable = false, length = 1)
	@ColumnDefault("'F'")
	private boolean nombreOk;

	/**
	 * Stored as a one-letter code through the custom enum type, and it may be null.
	 */
	@Column(name = "tipo_identificacion", length = 1)
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "app.enums.IdentificationType"))
	private IdentificationType identificacion;

	/**
	 * Each error must belong to one exam, which is loaded lazily and kept out of auditing.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false,
			foreignKey = @ForeignKey(name = "coe_fk_examen"))
	@NotAudited
	private Exam examen;

	/**
	 * This side does not own the relation; the image's correctionError holds the key, so that
	 * field must be set as well.
	 */
	@OneToOne(mappedBy = "correctionError", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	private CorrectionErrorImage imagen;

	/**
	 * Error de una hoja que no se pudo leer.
	 *
	 * @param mensaje motivo del error
	 * @param fichero fichero de la hoja
	 */
	public CorregirError(final String mensaje, final String fichero) {
		this.mensaje = mensaje;
		this.fichero = fichero;
	}

	/**
	 * Hoja leída que queda pendiente de corregir o asignar.
	 *
	 * @param fila fila de resultados de la corrección
	 */
	public CorregirError(final ResultRow fila) {
		// Message and file name are stored first. A row without a result leaves the grade and
		// counts null and every flag false. The dni, name, question and type fields are not filled
		// here.
		this(fila.getMessage(), fila.getFileName());
		final ExamResult resultado = fila.getResult();
		if (resultado != null) {
			nota = resultado.getGrade();
			totalAciertos = resultado.getTotalCorrect();
			totalFallos = resultado.getTotalWrong();
			totalBlancos = resultado.getTotalBlank();
			multiTest = resultado.isMultiTest();
			ctotal = resultado.isComputeTotal();
			corregir = resultado.isCorrected();
			dniModificado = resultado.isDniModified();
			nombreModificado = resultado.isNameModified();
			test = resultado.getCorrectAnswers();
		}
	}

	public void asignarImagen(final CorrectionErrorImage imagen) {
		this.imagen = imagen;
		// Sets the owning side of the relation. A null image fails here with NullPointerException,
		// after the field has already been cleared.
		imagen.setCorrectionError(this);
	}

	@Override
	public int hashCode() {
		// The hash is constant per class, so it does not change when saving assigns the id; equals
		// then tells instances apart by id.
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Two distinct unsaved instances, both with a null id, are never equal.
		return id != null && id.equals(((CorregirError) obj).getId());
	}

	@Override
	public String toString() {
		// Only scalar fields are printed, so the lazy exam and image are not loaded.
		return "CorregirError(id=" + id + ", dni=" + dni + ", mensaje=" + mensaje + ", fichero=" + fichero + ")";
	}
}
