package app.exam;

import com.midanix.base.dao.jpa.AuditorAwareImpl;

import java.util.Optional;

import org.hibernate.envers.RevisionListener;

/**
 * Envers calls this once per new revision and passes a RevisionInfo instance, hence the cast.
 */
public class UserRevisionListener implements RevisionListener {
   
   //@formatter:off
   /**
    * Añade el nombre del usuario que ha cambiado la entidad que se auditará en la siguiente auditoria.
    * 
    *  @param revisionEntity Entidad de revisión.
    */
//@formatter:on
   @Override
   public void newRevision(final Object revisionEntity) {
      // The fallback keeps the non-null userName column filled. Names longer than 30 characters
      // exceed the column.
      final String userName = Optional.ofNullable(AuditorAwareImpl.USER).orElse("Usuario-Desconocido");
      ((RevisionInfo) revisionEntity).setUserName(userName);
   }
}
