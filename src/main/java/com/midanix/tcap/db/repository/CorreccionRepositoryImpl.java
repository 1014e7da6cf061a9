/*
 * Replaces the stored corrections of an exam with a given list. Both public methods hand off to
 * persistirCorrecciones and differ only in identification type and the assign flag.
 * persistirCorrecciones deletes stored corrections, and their image rows, whose ids are absent
 * from the list, then persists list entries that have no id yet. Entries that already carry an id
 * are kept but not updated.
 */
package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import app.enums.IdentificationType;
import app.exam.CorregirError;
import app.exam.Exam;

/**
 * Implementación del repositorio de correccion.
 */
public class CorreccionRepositoryImpl implements CorreccionRepository {

  /** Gestor de persistencia. */
  @PersistenceContext
  private EntityManager entityManager;
  @Autowired
  private ExamenRepository examenRepository;

  @Override
  @Transactional
  public void guardarCorrecciones(final Long idExamen, final IdentificationType tipo, final List<CorregirError> lista) {
    persistirCorrecciones(idExamen, tipo, lista, false);
  }

  @Override
  @Transactional
  public void guardarCodigosBarras(final Long idExamen, final List<CorregirError> lista) {
    persistirCorrecciones(idExamen, IdentificationType.CODIGO_BARRAS, lista, true);
  }

  /**
   *
   * @param idExamen      identificador del examen.
   * @param tipo          tipo de identificación.
   * @param lista         listado de correcciones.
   * @param asignar       indica si se debe asignar.
   */
  @Transactional
  private void persistirCorrecciones(final Long idExamen, final IdentificationType tipo, final List<CorregirError> lista,
                                     final boolean asignar) {

    // Ids of entries already persisted; these are the rows to keep.
    final List<Long> ids = lista.stream().filter(correccion -> correccion.getId() != null).map(CorregirError::getId)
        .collect(Collectors.toList());

    // eliminar las correcciones que no se estan utilizando.
    if (!ids.isEmpty()) {
      // Image rows go first because they are selected through a subquery over CorregirError;
      // deleting corrections first would leave that subquery empty and the images behind. Image
      // rows are matched on the same id as their correction.
      entityManager
          .createQuery("DELETE FROM CorregirErrorImagen i\n" + "      WHERE i.id IN (\n"
              + "          SELECT e.id\n"
              + "            FROM CorregirError e\n"
              + "           WHERE e.examen.id = :idExamen\n"
              + "             AND e.id NOT IN :ids)\n").setParameter("idExamen", idExamen)
          .setParameter("ids", ids).executeUpdate();

      entityManager.createQuery("DELETE FROM CorregirError e\n"
          + "      WHERE e.examen.id = :idExamen\n"
          + "        AND e.id NOT IN :ids\n").setParameter("idExamen", idExamen)
          .setParameter("ids", ids).executeUpdate();
    } else {
      // With no ids to keep, a separate branch deletes every correction of the exam and its images
      // instead of binding an empty list to NOT IN.
      entityManager
          .createQuery("DELETE FROM CorregirErrorImagen i\n" + "      WHERE i.id IN (\n"
              + "          SELECT e.id\n"
              + "            FROM CorregirError e\n"
              + "           WHERE e.examen.id = :idExamen)\n").setParameter("idExamen", idExamen)
          .executeUpdate();

      entityManager.createQuery("DELETE FROM CorregirError e\n"
          + "      WHERE e.examen.id = :idExamen\n").setParameter("idExamen", idExamen)
          .executeUpdate();
    }

    final Exam examen = examenRepository.findExamenWithFormula(idExamen).orElse(null);

    // Only new entries are stamped with exam, type and assign flag before persisting; the exam is
    // null if the lookup finds none.
    lista.stream().filter(correccion -> correccion.getId() == null)
        .forEach(correccion -> {
          correccion.setExamen(examen);
          correccion.setIdentificacion(tipo);
          correccion.setAsignar(asignar);
          entityManager.persist(correccion);
        });
  }

}
