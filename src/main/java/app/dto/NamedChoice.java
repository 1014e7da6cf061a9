package app.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Una seleccion sencilla, guarda un nombre y si se ha seleccionado o no
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class NamedChoice implements Serializable, Comparable {

	private static final long serialVersionUID = 3293511985868767873L;

	private final String name;
	private final boolean selected;

	public int compareByName(NamedChoice other) {
		return name.compareTo(other.getName());
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * With a raw Comparable, any other type fails the cast. Ordering uses only name, while equals
	 * also compares selected.
	 */
	@Override
	public int compareTo(Object o) {
		return compareByName((NamedChoice) o);
	}

}
