package app.exam;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.ColumnTransformer;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * Tags asociadas a una pregunta.
 *
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity(name = "Etiqueta")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "etiqueta")
@org.hibernate.annotations.Table(appliesTo = "etiqueta", comment = "Etiqueta/s de una pregunta")
@Data
@Builder(builderMethodName = "builder", buildMethodName = "build", builderClassName = "EtiquetaBuilder", setterPrefix = "set")
@NoArgsConstructor
@AllArgsConstructor
public class Tag implements Serializable, Cloneable, Comparable {

	// Explicitly define serialVersionUID
	private static final long serialVersionUID = -1556520611763127408L;

	/**
	 * The name is the primary key. The database lowercases it on write, while the Java value keeps
	 * its case until the entity is reloaded.
	 */
	@Column(name = "nombre", length = 60, nullable = false)
	@Id
	@NotNull
	@Size(max = 60)
	@ColumnTransformer(forColumn = "nombre", write = "LOWER(?)")
	private String name;

	// Lado inverso no se audita
	@NotAudited
	@ManyToMany(mappedBy = "etiquetas")
	private final Set<Pregunta> questions = new HashSet<>();

	/**
	 * Compara la etiqueta actual con la etiqueta de parámetro por valor.
	 *
	 * @param t
	 *            etiqueta para comparar.
	 * @return el valor 0 si el argumento string es igual a este string; un valor
	 *         menor que 0 si este string es lexicográficamente menor que el
	 *         argumento string; y un valor mayor que 0 si este string es
	 *         lexicográficamente mayor que el argumento string.
	 */
	public int compareByName(final Tag t) {

		// Throws NullPointerException when either name is null.
		return this.name.compareTo(t.name);

	}

	@Override
	public int hashCode() {
		// Uses only the name, which matches equals. Changing the name of a tag already in a hash
		// set leaves it in the wrong bucket.
		return Objects.hash(name);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final Tag other = (Tag) obj;
		// Tags with no name are never equal to each other.
		return name != null && name.equals(other.getName());
	}

	/**
	 * Splits on single spaces and skips the empty pieces left by repeated spaces. It lowercases
	 * each piece, and the TreeSet removes duplicates and sorts by name. For example, " Java  SQL
	 * java" gives {java, sql}. Null input gives an empty set.
	 */
	public static Set<Tag> parseTags(String etiquetas) {
		if (etiquetas == null) {
			return new TreeSet<>();
		}
		Set<Tag> tags = new TreeSet<>();
		for (String tag : etiquetas.split(" ")) {
			tag = tag.trim().toLowerCase();
			if (!"".equals(tag)) {
				tags.add(new Tag(tag));
			}
		}
		return tags;
	}

	/**
	 * Returns null for null input and "" for an empty set. Names are joined in name order with
	 * single spaces, which parseTags reads back. For example, {sql, java} gives "java sql".
	 */
	public static String joinTags(Set<Tag> etiquetas) {
		if (etiquetas == null) {
			return null;
		}

		Set<Tag> tags;
		// A TreeSet is used as it is, keeping its own comparator. Any other set is copied so that
		// it sorts by name.
		if (etiquetas instanceof TreeSet) {
			tags = (TreeSet<Tag>) etiquetas;
		} else {
			tags = new TreeSet<>(etiquetas);
		}

		String result = "";
		for (Tag tag : tags) {
			if (result.length() == 0) {
				result = tag.getName();
			} else {
				result = result + " " + tag.getName();
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "Etiqueta(nombre=" + getName() + ")";
	}

	@Override
	public int compareTo(final Object t) {

		// A non-Tag argument throws ClassCastException.
		return this.compareByName((Tag) t);

	}

	// Lombok completes the remaining builder members
	public static class EtiquetaBuilder {

		@Override
		public String toString() {
			return "Etiqueta.EtiquetaBuilder(nombre=" + name + ")";
		}
	}
}
