/*
 * Builds the tag choice list: each selected tag becomes a checked choice, each stored tag name not
 * among the selection becomes an unchecked one, and the whole list is then sorted by NamedChoice's
 * natural order.
 */
package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import app.dto.NamedChoice;
import app.exam.Tag;

/**
 * Implementacion del repositorio de etiquetas.
 */
public class EtiquetaRepositoryImpl implements EtiquetaRepository2 {

  /** Persistence context. */
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<NamedChoice> buscarEtiquetas(final Set<Tag> seleccionadas) {

    final List<NamedChoice> etiquetas = new ArrayList<NamedChoice>();
    final List<String> nombres = entityManager.createQuery("SELECT e.name\n" + "  FROM Etiqueta e\n", String.class).getResultList();

    // A null selection is treated as empty, so every stored name comes out unchecked.
    ArrayList<Tag> arrSeleccion = (seleccionadas == null) ? new ArrayList<Tag>() : new ArrayList<Tag>(seleccionadas);
    for (Tag etiqueta : arrSeleccion) {
      etiquetas.add(new NamedChoice(etiqueta.getName(), true));
    }

    for (String nombre : nombres) {
      // Membership relies on Tag equality against a tag built from the name alone.
      if (!arrSeleccion.contains(Tag.builder().setName(nombre).build())) {
        etiquetas.add(new NamedChoice(nombre, false));
      }
    }

    Collections.sort(etiquetas);

    return etiquetas;
  }

}
