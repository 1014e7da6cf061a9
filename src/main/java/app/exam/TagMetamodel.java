/*
 * Declares the static metamodel for Tag: its name attribute and the inverse set of questions, with
 * constants spelling the same two names.
 */
package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Tag.class)
public abstract class TagMetamodel {
	public static volatile SetAttribute<Tag, Pregunta> questions;
	public static volatile SingularAttribute<Tag, String> name;

	public static final String QUESTIONS = "questions";
	public static final String NAME = "name";
}
