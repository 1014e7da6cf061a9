/*
 * A stored student record. Equality and hash use the DNI, and English-named accessors forward to
 * the Spanish fields. Enrolments are StudentCourse links that cascade persist and merge and are
 * deleted as orphans once they leave cursos; the optional photo cascades every operation. The
 * builder takes "set"-prefixed methods plus English aliases, and defaults to sending email,
 * identifier 0 and undefined sex. Because hashCode depends on dni, dni must not change while the
 * student sits in a hash-based collection.
 */
package app.exam;

import com.midanix.components.type.TipoSexo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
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
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

import app.model.StudentImage;

/**
 * Entidad para registrar los datos de un alumno.
 *
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder(setterPrefix = "set")
@ToString
@DynamicInsert
@DynamicUpdate
@Entity(name = "Alumno")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "alumno",
		indexes = @Index(name = "alu_idx_apellidos_nombre", columnList = "apellidos, nombre"),
		uniqueConstraints = {
				@UniqueConstraint(name = "alu_unq_dni", columnNames = "dni"),
				@UniqueConstraint(name = "alu_unq_niu", columnNames = "niu"),
				@UniqueConstraint(name = "alu_unq_correo", columnNames = "correo"),
				@UniqueConstraint(name = "alu_unq_identificador", columnNames = "identificador")
		}
)
@org.hibernate.annotations.Table(appliesTo = "alumno", comment = "Información del alumno")
@Check(constraints = "es_enviar_correo IN ('T', 'F') AND sexo IN ('H', 'M', '')")
public class Student implements Serializable, Cloneable {

	private static final long serialVersionUID = 3684056232753920937L;

	// Drawn from alu_sequence one value at a time. No setter is generated for it.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "alumnoSequence", sequenceName = "alu_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "alumnoSequence")
	@ColumnDefault("(next value for alu_sequence)")
	private Long id;

	// Lombok's @NonNull makes the all-args constructor, and therefore the builder, throw
	// NullPointerException on a null dni. The no-args constructor and setDni do not check it.
	@NonNull
	@NotNull
	@Size(max = 20)
	@Column(name = "dni", nullable = false, length = 20)
	private String dni;

	@Setter
	@NotNull
	@Size(max = 100)
	@Column(name = "apellidos", nullable = false, length = 100)
	private String apellidos;

	@Setter
	@Size(max = 70)
	@Column(name = "correo", length = 70)
	private String correo;

	@Setter
	@NotNull
	@Type(type = "true_false")
	@Column(name = "es_enviar_correo", nullable = false, length = 1)
	@ColumnDefault("'T'")
	@Builder.Default
	private boolean enviarCorreo = true;

	// The generated getter is suppressed; read the value through getIdentifier or
	// getIdentificadorNumerico. It must stay between 0 and 99999999.
	@Setter
	@Getter(AccessLevel.NONE)
	@NotNull
	@Min(0)
	@Max(99999999)
	@Digits(integer = 8, fraction = 0)
	@Column(name = "identificador", nullable = false, precision = 8)
	@ColumnDefault("0")
	@Builder.Default
	private Integer identificador = 0;

	@Setter
	@Size(max = 14)
	@Column(name = "movil", length = 14)
	private String movil;

	@Setter
	@Size(max = 15)
	@Column(name = "niu", length = 15)
	private String niu;

	@Setter
	@NotNull
	@Size(max = 50)
	@Column(name = "nombre", nullable = false, length = 50)
	private String nombre;

	@Setter
	@Size(max = 512)
	@Column(name = "observaciones", length = 512)
	private String observaciones;

	@NotNull
	@Type(type = "com.midanix.base.type.EnumType", parameters = @Parameter(name = "enumClass", value = "com.midanix.components.type.TipoSexo"))
	@Column(name = "sexo", nullable = false, length = 1)
	@Builder.Default
	private TipoSexo sexo = TipoSexo.INDEFINIDO;

	// The set is final and owned through StudentCourse.alumno. Removing a link from it lets orphan
	// removal delete that link.
	@NotAudited
	@OneToMany(mappedBy = "alumno", cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
	@ToString.Exclude
	@Builder.Default
	private final Set<StudentCourse> cursos = new HashSet<>();

	@Setter
	@NotAudited
	@OneToOne(mappedBy = "student", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@ToString.Exclude
	private StudentImage imagen;

	/** Métodos del constructor con los nombres que usan los formularios. */
	public static class StudentBuilder {
		/**
		 * These aliases let forms use English names while still filling the Spanish builder
		 * fields.
		 */
		public StudentBuilder setMobile(final String movil) {
			return setMovil(movil);
		}

		public StudentBuilder setEmail(final String correo) {
			return setCorreo(correo);
		}

		public StudentBuilder setIdentifier(final Integer identificador) {
			return setIdentificador(identificador);
		}
	}

	public String getName() {
		return nombre;
	}

	public void setName(final String name) {
		this.nombre = name;
	}

	public String getFirstName() {
		return nombre;
	}

	public String getSurnames() {
		return apellidos;
	}

	public void setSurnames(final String surnames) {
		this.apellidos = surnames;
	}

	public String getLastNames() {
		return apellidos;
	}

	public Integer getIdentifier() {
		return identificador;
	}

	public void setIdentifier(final Integer identifier) {
		this.identificador = identifier;
	}

	public Integer getIdentificadorNumerico() {
		return identificador;
	}

	public String getMobile() {
		return movil;
	}

	public void setMobile(final String mobile) {
		this.movil = mobile;
	}

	public String getEmail() {
		return correo;
	}

	public void setEmail(final String email) {
		this.correo = email;
	}

	public boolean isSendEmail() {
		return enviarCorreo;
	}

	public void setSendEmail(final boolean sendEmail) {
		this.enviarCorreo = sendEmail;
	}

	public String getRemarks() {
		return observaciones;
	}

	public void setRemarks(final String remarks) {
		this.observaciones = remarks;
	}

	public TipoSexo getSex() {
		return sexo;
	}

	public void setSex(final TipoSexo sex) {
		this.sexo = sex;
	}

	public StudentImage getPhoto() {
		return imagen;
	}

	public void attachPhoto(final StudentImage imagen) {
		asignarImagen(imagen);
	}

	public void detachPhoto(final StudentImage imagen) {
		quitarImagen(imagen);
	}

	public String getSexoCodigo() {
		// Uses the first character of sexo's string form, so a null sexo throws
		// NullPointerException.
		return sexo.toString().substring(0, 1);
	}

	public void setDni(String dni) {
		// Upper-casing makes DNIs typed in different case compare equal. Values given to the
		// builder or the all-args constructor skip this step.
		this.dni = dni == null ? null : dni.toUpperCase();
	}

	public void setEnviarCorreoFromContenido(final String enviarCorreo) {
		// Only "T", in either case, sets true. Null or any other text, such as "S", sets false.
		if ("T".equalsIgnoreCase(enviarCorreo)) {
			this.enviarCorreo = true;
		} else {
			this.enviarCorreo = false;
		}
	}

	public void setSexo(String sexo) {
		// A null code throws NullPointerException. "h" gives HOMBRE, while "" or any unknown code
		// gives INDEFINIDO.
		switch (sexo.toUpperCase()) {
			case "H":
				this.setSexo(TipoSexo.HOMBRE);
				break;
			case "M":
				this.setSexo(TipoSexo.MUJER);
				break;
			default:
				this.setSexo(TipoSexo.INDEFINIDO);
				break;
		}
	}

	public void setSexo(final TipoSexo sexo) {
		this.sexo = sexo;
	}

	/**
	 * Matricula al alumno en un curso
	 *
	 * @param curso Curso en el que matricular al alumno
	 */
	public void matricular(final Course curso) {
		// The link receives both ends, and persisting or merging this student cascades it.
		final StudentCourse alumnoCurso = new StudentCourse(this, curso);
		this.cursos.add(alumnoCurso);
	}

	/**
	 * Desmatricula al alumno de un curso
	 *
	 * @param curso curso del que desmatricular al alumno
	 */
	public void desmatricular(Course curso) {
		for (StudentCourse alumnoCurso : this.cursos) {
			// Courses are compared by id, so both the enrolled course and the given one need an
			// id. Breaking right after the removal stops the loop before it can continue over the
			// changed set.
			if (alumnoCurso.getCurso().getId().equals(curso.getId())) {
				this.cursos.remove(alumnoCurso);
				break;
			}
		}
	}

	/**
	 * Asigna la imagen al alumno; si ya tiene una, copia en ella el contenido de la nueva.
	 *
	 * @param imagen imagen a asignar
	 */
	public void asignarImagen(final StudentImage imagen) {
		if (this.imagen == null) {
			this.imagen = imagen;
		} else {
			// Copies the new content into the existing image entity, so the current photo row is
			// updated rather than replaced.
			this.imagen.setImagen(imagen.getImagen());
			this.imagen.setOriginal(imagen.getOriginal());
		}
		imagen.setStudent(this);
	}

	public void quitarImagen(final StudentImage alumnoImagen) {
		if (alumnoImagen != null) {
			// Only the given image loses its owner, but the field is cleared in every case, and
			// orphan removal can then delete the previously attached image.
			alumnoImagen.setStudent(null);
		}
		this.imagen = null;
	}

	@Override
	public int hashCode() {
		// Hashing the same dni that equals compares keeps the two consistent.
		return Objects.hash(dni);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Student alumno = (Student) o;
		// Two students with a null dni are never equal, even though they hash alike.
		return this.dni != null && this.dni.equals(alumno.getDni());
	}
}
