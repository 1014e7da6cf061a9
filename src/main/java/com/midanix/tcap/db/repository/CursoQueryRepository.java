package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

import app.dto.CourseDto;
import app.enums.TipoPregunta;
import app.exam.Course;
import app.exam.Topic;

/**
 * Repositorio de consultas del objeto año académico.
 */
@Transactional(readOnly = true)
public interface CursoQueryRepository {

  /**
   * Buscar el primer curso de un grupo en un centro.
   * @param idGrupo     identificador del grupo, si es nulo se buscan los cursos del centro.
   * @param idCentro    identificador del centro, si el grupo es nulo este es obligatorio.
   * @return el primer curso.
   */
  Optional<Course> findPrimerCurso(Long idGrupo, Long idCentro);

  /**
   * Busca el curso anterior al curso facilitado de un grupo en un centro.
   * @param idGrupo identificador del grupo, si es nulo se buscan los cursos del centro.
   * @param curso   curso.
   * @return curso o vacío.
   */
  Optional<Course> findCursoAnterior(Long idGrupo, Course curso);

  /**
   * Busca el curso siguiente del curso facilitado de un grupo en un centro.
   * @param idGrupo identificador del grupo, si es nulo se buscan los cursos del centro.
   * @param curso   curso.
   * @return curso o vacío.
   */
  Optional<Course> findCursoSiguiente(Long idGrupo, Course curso);

  /**
   * Buscar el último curso de un grupo en un centro.
   * @param idGrupo     identificador del grupo, si es nulo se buscan los cursos del centro.
   * @param idCentro    identificador del centro, si el grupo es nulo este es obligatorio.
   * @return el último curso.
   */
  Optional<Course> findUltimoCurso(Long idGrupo, Long idCentro);

  /**
   * @param idAsignatura identificador de la asignatura.
   * @return el último curso de la asignatura.
   */
  Optional<Course> findUltimoCursoDeAsignatura(Long idAsignatura);

  /**
   * Devuelve listado de temas con las preguntas.
   * @param idAsignatura identificador de la asignatura.
   * @param codigoCurso  código del curso.
   * @return listado de temas y sus preguntas.
   */
  Map<Topic, List<Object[]>> findTemasConPreguntas(Long idAsignatura, String codigoCurso);

  /**
   * Busca cursos por el año, centro o asignatura.
   * @param idGrupo       grupo del curso.
   * @param idCentro      centro del curso.
   * @param idAsignatura  identificador de la asignatura.
   * @param nombre        nombre de la asignatura.
   * @return dto con la información del curso.
   */
  List<CourseDto> buscarCursos(Long idGrupo, Long idCentro, Long idAsignatura, String nombre);

  /**
   * Cuenta el número de preguntas por tema y tipo de pregunta en un curso.
   * @param idCurso identificador del curso.
   * @param tipo    tipo de pregunta.
   * @return número de preguntas por tema.
   */
  Map<Long, Integer> contarPreguntasPorTema(Long idCurso, TipoPregunta tipo);

}
