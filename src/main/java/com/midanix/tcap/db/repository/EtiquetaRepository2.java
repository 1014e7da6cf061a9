package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

import app.dto.NamedChoice;
import app.exam.Tag;

/**
 * Repositorio de gestión de etiquetas.
 */
@Transactional(readOnly = true)
public interface EtiquetaRepository2 {

  /**
   * @param seleccionadas etiquetas seleccionadas.
   * @return listado de etiquetas.
   */
  List<NamedChoice> buscarEtiquetas(Set<Tag> seleccionadas);

}
