/*
 * Static JPA metamodel of the Topic entity for type-safe criteria queries; the persistence
 * provider assigns the volatile attribute fields at startup. The name constants hold the mapped
 * Spanish field names, so string-based paths use capitulo, curso and titulo.
 */
package app.exam;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Topic.class)
public abstract class TopicMeta {

    //Atributos
    public static volatile SingularAttribute<Topic, Integer> capitulo;
    public static volatile SingularAttribute<Topic, Course> curso;
    public static volatile SingularAttribute<Topic, String> titulo;
    public static volatile SingularAttribute<Topic, Long> id;
    public static volatile SingularAttribute<Topic, Integer> chapter;
    public static volatile SingularAttribute<Topic, Course> course;
    public static volatile SingularAttribute<Topic, String> title;

    //Nombre de atributos
    public static final String CHAPTER_NAME = "capitulo";
    public static final String COURSE_NAME = "curso";
    public static final String TITLE_NAME = "titulo";
    public static final String ID_NAME = "id";

}
