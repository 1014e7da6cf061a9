package com.midanix.tcap.db.repository;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import app.enums.IdentificationType;
import app.exam.CorregirError;

/**
 * Repositorio de gestión de correcciones.
 */
@Transactional(readOnly = true)
public interface CorreccionRepository {

  /**
   * @param idExamen     identificador del examen.
   * @param tipo         tipo de identificación.
   * @param correcciones listado de errores.
   */
  @Transactional
  void guardarCorrecciones(Long idExamen, IdentificationType tipo, List<CorregirError> correcciones);

  /**
   * @param idExamen     identificador del examen.
   * @param correcciones listado de errores.
   */
  @Transactional
  void guardarCodigosBarras(Long idExamen, List<CorregirError> correcciones);

}
