package com.midanix.tcap.db.repository;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

import app.alumnos.importacion.QuestionDto;
import app.enums.EstadoExamen;
import app.exam.Exam;

/**
 * Repositorio de operaciones con exámenes.
 */
@Transactional(readOnly = true)
public interface ExamenBuilderRepository {

  /**
   * Crea nuevo examen a partir de un conjunto de preguntas, completa el proceso
   * de definición del examen.
   * @param idCurso     identificador del curso.
   * @param descripcion descripción del examen.
   * @param fecha       fecha del examen.
   * @param preguntas   listado de preguntas.
   * @return examen.
   */
  @Transactional
  Exam crearExamen(Long idCurso, String descripcion, Date fecha, List<QuestionDto> preguntas);

  /**
   * Inicialización de las preguntas para un nuevo examen o modelo.
   * @param hPreguntas     preguntas a utilizar.
   * @param rectificar     no se generan fórmulas ni se adaptan las imágenes.
   * @param negrita        incluir puntuaciones en negrita.
   * @param dobleColumna   formato a doble columna.
   * @param estado         estado.
   */
  List<QuestionDto> copiarPreguntas(Map<Long, QuestionDto> hPreguntas, boolean rectificar, boolean negrita, boolean dobleColumna, EstadoExamen estado);

  /**
   * Elimina las preguntas seleccionadas de un examen de desarrollo.
   * @param idExamen Identificador del examen.
   */
  @Transactional
  void eliminarPreguntasExamen(Long idExamen);

}
