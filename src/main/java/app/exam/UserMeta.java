/*
 * JPA static metamodel for User: volatile attribute fields that the provider assigns at startup
 * for typed criteria queries, alongside string constants for name-based paths. Both the fields and
 * the constants come in two sets, one Spanish-named and one English-named.
 */
package app.exam;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for {@link User}.
 *
 * @see User
 */
@StaticMetamodel(User.class)
public abstract class UserMeta {

	public static volatile SingularAttribute<User, String> codigo;
	public static volatile SingularAttribute<User, LocalDateTime> createdDate;
	public static volatile SingularAttribute<User, String> createdBy;
	public static volatile SingularAttribute<User, Boolean> admin;
	public static volatile SetAttribute<User, UserGroup> grupos;
	public static volatile SingularAttribute<User, Long> id;
	public static volatile SingularAttribute<User, String> nombre;
	public static volatile SingularAttribute<User, String> email;
	public static volatile SingularAttribute<User, Long> idAttribute;
	public static volatile SingularAttribute<User, String> codeAttribute;
	public static volatile SingularAttribute<User, String> nameAttribute;
	public static volatile SetAttribute<User, UserGroup> groupsAttribute;

	public static final String CODIGO = "codigo";
	public static final String CREATED_DATE = "createdDate";
	public static final String CREATED_BY = "createdBy";
	public static final String ADMIN = "admin";
	/**
	 * GRUPOS and GROUPS share the string "groups", so a string-based path built with either
	 * constant uses that name.
	 */
	public static final String GRUPOS = "groups";
	public static final String ID = "id";
	public static final String NOMBRE = "nombre";
	public static final String EMAIL = "email";
	/**
	 * CODE and NAME repeat the values of CODIGO and NOMBRE, so both sets name the same attributes.
	 */
	public static final String CODE = "codigo";
	public static final String NAME = "nombre";
	public static final String GROUPS = "groups";

}
