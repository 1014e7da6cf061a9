/*
 * JPA static metamodel of the group entity, giving typed attributes for criteria queries that the
 * persistence provider fills in.
 */
package app.exam;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CourseGroup.class)
public abstract class CourseGroup_ {

	public static volatile SetAttribute<CourseGroup, Course> cursos;
	public static volatile SingularAttribute<CourseGroup, String> codigo;
	public static volatile SingularAttribute<CourseGroup, Long> id;
	public static volatile SetAttribute<CourseGroup, UserGroup> usuarios;
	public static volatile SingularAttribute<CourseGroup, String> nombre;
	/**
	 * code, name and memberships follow the entity's accessor names rather than its mapped fields.
	 */
	public static volatile SingularAttribute<CourseGroup, String> code;
	public static volatile SingularAttribute<CourseGroup, String> name;
	public static volatile SetAttribute<CourseGroup, UserGroup> memberships;

	/**
	 * The constants hold the mapped field names, so CODE is codigo, NAME is nombre and MEMBERSHIPS
	 * is usuarios.
	 */
	public static final String COURSES = "cursos";
	public static final String CODE = "codigo";
	public static final String ID = "id";
	public static final String MEMBERSHIPS = "usuarios";
	public static final String NAME = "nombre";

}
