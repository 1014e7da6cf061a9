/*
 * Immutable student record with an email-sending flag and course id; Lombok @Data supplies
 * accessors and the constructor, and the helpers split apellidos on single spaces.
 */
package app.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public final class AlumnoDto implements Serializable {

	private static final long serialVersionUID = 3519935017920241299L;

	private final Long id;
	private final String nombre;
	private final String apellidos;
	private final String dni;
	private final boolean enviarCorreo;
	private final String correo;
	private final int identificador;
	private final Long cursoId;


	/**
	 * Throws NullPointerException when apellidos is null; an empty string yields an empty first
	 * surname.
	 */
	public String firstSurname() {
		return apellidos.split(" ")[0];
	}

	public String secondSurname() {
		String[] ss = apellidos.split(" ");
		if(ss.length > 2) {
			String s = "";
			for (int i=1; i<ss.length; i++) {
				s += ss[i] + " ";
			}
			return s.trim();
		} else {
			return ss.length == 1 ? null : ss[1];
		}
	}

	public String sortName() {
		return apellidos + ", " + nombre;
	}
}
