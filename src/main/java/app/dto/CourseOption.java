/*
 * Serializable course id and code pair, built from a Course, from both values, or from a bare code
 * with a null id.
 */
package app.dto;

import app.exam.Course;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class CourseOption implements Identifiable, Serializable {

	private static final long serialVersionUID = 2490031204550334674L;

	Long id;
	String code;

	public CourseOption(Course curso) {
		this.id = curso.getId();
		this.code = curso.getCode();
	}

	public CourseOption(String codigo) {
		this.id = null;
		this.code = codigo;
	}

	/**
	 * Only the code is returned, so an option with code X prints as X.
	 */
	@Override
	public String toString() {
		return code;
	}

}
