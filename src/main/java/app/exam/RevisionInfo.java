/*
 * Envers revision entity: each audited change set gets one row with a generated revision number,
 * its timestamp and the user name that UserRevisionListener sets on it.
 */
package app.exam;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

@Entity @RevisionEntity(UserRevisionListener.class) @Table(name = "revision_info")
@Getter @Setter
public class RevisionInfo implements Serializable {
   private static final long serialVersionUID = 9037591788555643854L;

   @Id @GeneratedValue @RevisionNumber
   private Long id;
   @RevisionTimestamp
   private Date timestamp;
   
   /**
    * Must be filled before the row is inserted and cannot change afterwards; names longer than 30
    * characters do not fit the column.
    */
   @Column(length = 30, nullable = false, updatable = false)
   private String userName;
}
