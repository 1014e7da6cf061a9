package app.dto;

import java.io.Serializable;

import app.exam.StudentCourse;
import app.exam2.ExamUtils;
import lombok.AllArgsConstructor;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

/**
 * Dto con la información de un alumno.
 */
@Value
@AllArgsConstructor
public class StudentDto implements Serializable {

	private static final long serialVersionUID = -5628442486091525316L;

	Long id;

	String dni;

	Integer identifier;

	String name;

	String surnames;

	boolean sendEmail;

	String email;

	/** Id del curso al que pertenece el alumno */
	Long courseId;

	/** Información del alumno en el curso al que pertenece */
	StudentCourse studentCourse;

	/**
	 * Indica si el alumno está seleccionado.
	 */
	@NonFinal
	@Setter
	boolean selected;

	public StudentDto(final Long id, final String dni, final Integer identificador, final String nombre,
			final String apellidos, final boolean enviarCorreo, final String correo,
			final Long cursoId, final StudentCourse alumnoCurso) {
		this.id = id;
		this.dni = dni;
		this.identifier = identificador;
		this.name = nombre;
		this.surnames = apellidos;
		this.sendEmail = enviarCorreo;
		this.email = correo;
		this.courseId = cursoId;
		this.selected = true;
		this.studentCourse = alumnoCurso;
	}

	/**
	 * Devuelve los apellidos y nombre del alumno.
	 *
	 * @return El nombre completo del alumno
	 */
	public String getFullName() {
		// Without surnames, only the name is returned; otherwise ExamUtils combines both.
		return surnames == null ? name
				: ExamUtils.replaceNamePlaceholders(surnames, name);
	}

	/**
	 * Devuelve el email del alumno.
	 *
	 * @return El email o null si no hay que enviar correo
	 */
	public String getEmail() {
		// Replaces the generated getter. When sendEmail is false it returns null, and so does
		// getNotificationEmail.
		return sendEmail ? email : null;
	}

	/** Email al que notificar al alumno (nulo si no hay que enviarle correo). */
	public String getNotificationEmail() {
		return getEmail();
	}

	@Override
	public String toString() {
		// Only the full name is printed; the id, dni and email never appear.
		return getFullName();
	}

}
