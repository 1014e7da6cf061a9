/*
 * Static JPA metamodel for RevisionInfo, giving typed attributes and name constants for querying
 * revisions by id, user name or timestamp.
 */
package app.exam;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RevisionInfo.class)
public abstract class RevisionInfoMetamodel {
   public static volatile SingularAttribute<RevisionInfo, Long> id;
   public static volatile SingularAttribute<RevisionInfo, String> userName;
   public static volatile SingularAttribute<RevisionInfo, Date> timestamp;
   
   public static final String ID = "id";
   public static final String USER_NAME = "userName";
   public static final String TIMESTAMP = "timestamp";
}
