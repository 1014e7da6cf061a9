/*
 * Immutable student export record; Lombok @Data builds getters, equals, hashCode, toString and a
 * constructor over all final fields, while helpers derive surnames from apellidos.
 */
package app.dto;

import com.midanix.components.type.TipoSexo;

import java.io.Serializable;

import lombok.Data;

@Data
public final class AlumnoCursoExportarDto implements Serializable {

	private static final long serialVersionUID = -4741854108020428233L;

	private final Long id;
	private final String dni;
	private final Integer identificador;
	private final String nombre;

	private final String apellidos;
	private final String movil;
	private final TipoSexo sexo;
	private final String niu;
	private final String correo;
	private final String observaciones;


	public String firstSurname() {
		return apellidos.split(" ")[0];
	}

	/**
	 * Words after the first form the second surname: "López Ruiz Pérez" gives "Ruiz Pérez", "López
	 * Ruiz" gives "Ruiz", one word gives null.
	 */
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
