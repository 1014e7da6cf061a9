package com.midanix.tcap.db.repository;

import app.exam.Pregunta;
import app.exam.Topic;
import app.alumnos.importacion.ExamQuestion;
import app.dto.IdDto;
import app.dto.QuestionData;
import app.dto.QuestionHistoryDto;
import app.enums.ChangeType;
import app.enums.TipoPregunta;
import app.exam2.ExamConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.Tuple;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio para pregunta.
 */
@Repository
@Transactional(readOnly = true)
public interface PreguntaRepository extends ExamenPdfRepository, JpaRepository<Pregunta, Long> {

    // --------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------

    /**
     * Cargamos la pregunta con todos sus objetos relacionados.
     *
     * @param idPregunta Id de la pregunta
     * @return Pregunta con todas sus relaciones
     */
    @Query("          SELECT p\n" +
           "            FROM Pregunta p\n" +
           "INNER JOIN FETCH p.temas s\n" +
           "INNER JOIN FETCH s.tema t\n" +
           "INNER JOIN FETCH t.curso k\n" +
           "INNER JOIN FETCH k.asignatura a\n" +
           "INNER JOIN FETCH a.centro c\n" +
           " LEFT JOIN FETCH c.imagen ci\n" +
           " LEFT JOIN FETCH k.grupo g\n" +
           " LEFT JOIN FETCH p.imagen i\n" +
           " LEFT JOIN FETCH p.etiquetas e\n" +
           " LEFT JOIN FETCH p.respuestas r\n" +
           " LEFT JOIN FETCH r.image m\n" +
           " LEFT JOIN FETCH p.respuestaDesarrollo d\n" +
           " LEFT JOIN FETCH d.image n\n" +
           " LEFT JOIN FETCH p.criterios\n" +
           "           WHERE p.id = :idPregunta\n")
    Optional<Pregunta> findWithDetailsById(Long idPregunta);

    /**
     * Every findById call, including those in the default methods below, loads the question with
     * all relations through findWithDetailsById. Tema, curso, asignatura and centro are inner
     * joins. A question with no topic link, or whose chain misses one of them, comes back as
     * Optional.empty() even though its row exists.
     */
    @Override
    default Optional<Pregunta> findById(final Long idPregunta) {
        return findWithDetailsById(idPregunta);
    }

    // --------------------------------------------------------------------------
    // Consultas
    // --------------------------------------------------------------------------

    /**
     * Indica si existe alguna pregunta.
     *
     * @return true/false según exista alguna pregunta
     */
    @Query("SELECT COUNT(p) > 0 FROM Pregunta p")
    boolean hasAny();

    /**
     * Consulta la pregunta del tema indicado.
     *
     * @param idTema Id del tema
     * @return Pregunta completa o <code>Optional.empty()</code>
     */
    default Optional<Pregunta> findByTema(final Long idTema) {
        // Only the id is looked up first. The question is then loaded through findById, so it
        // carries every relation. An empty lookup gives Optional.empty() without a second query.
        IdDto idPregunta = findPlantillaById(idTema).orElse(null);
        return idPregunta == null ? Optional.empty() : findById(idPregunta.getId());
    }

    /**
     * Pregunta siguiente en el mismo tema.
     *
     * @param idTema Id del tema de la pregunta
     * @param pregunta Pregunta actual
     * @return Próxima pregunta o <code>Optional.empty()</code>
     */
    default Optional<Pregunta> findNextInTema(final Long idTema, final Pregunta pregunta) {
        // The current question's id and type are the lookup keys, so pregunta must not be null.
        // The id found is then reloaded in full through findById.
        IdDto idPregunta = findPlantillaByCursoAndTipo(idTema, pregunta.getId(), pregunta.getType()).orElse(null);
        return idPregunta == null ? Optional.empty() : findById(idPregunta.getId());
    }

    /**
     * Pregunta anterior en el mismo tema.
     *
     * @param idTema Id del tema de la pregunta
     * @param pregunta Pregunta actual
     * @return Pregunta anterior o <code>Optional.empty()</code>
     */
    default Optional<Pregunta> findPreviousInTema(final Long idTema, final Pregunta pregunta) {
        // Same two-step lookup as findNextInTema, with the current question's id and type as keys.
        // An empty lookup ends here without loading anything.
        IdDto idPregunta = findPlantillaModelo(idTema, pregunta.getId(), pregunta.getType()).orElse(null);
        return idPregunta == null ? Optional.empty() : findById(idPregunta.getId());
    }

    /**
     * Última pregunta completa del tema.
     *
     * @param idTema Id del tema
     *
     * @return Pregunta con todos sus datos o <code>Optional.empty()</code>
     */
    default Optional<Pregunta> findLastByTema(final Long idTema) {
        // The id found is reloaded through findById, so the result has all its relations or is
        // empty.
        IdDto idRespuesta = findPlantillaByExamenId(idTema).orElse(null);
        return idRespuesta == null ? Optional.empty() : findById(idRespuesta.getId());
    }

    /**
     * Número de preguntas del tema indicado.
     *
     * @param idTema Id del tema
     * @return Número de preguntas del tema
     */
    @Query("    SELECT COUNT(t)\n" +
           "      FROM PreguntaTema t\n" +
           "     WHERE t.tema.id = :idTema\n")
    int countByTema(final Long idTema);

    /**
     * Número de preguntas del tema hasta la indicada, incluida, en orden de tipo descendente e id.
     *
     * @param idTema Id del tema de la pregunta
     * @param idPregunta Id de la pregunta
     * @param tipo Tipo de la pregunta
     *
     * @return Posición de la pregunta dentro del tema
     */
    @Query("    SELECT COUNT(p)\n" +
           "      FROM Pregunta p\n" +
           "INNER JOIN p.temas t\n" +
           "     WHERE t.tema.id = :idTema\n" +
           "       AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id <= :idPregunta))\n")
    int countAfterInTema(final Long idTema, final Long idPregunta, final TipoPregunta tipo);

    /**
     * Datos de las preguntas de los temas indicados.
     *
     * @param idTemas Ids de los temas
     * @param tipo Tipo de pregunta, se obtienen todos si es <code>null</code>
     * @return Lista de datos de preguntas ordenada por tipo descendente e id
     */
    @Query("    SELECT new app.dto.QuestionData (\n" +
           "      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)\n" +
           "      FROM Pregunta p\n" +
           "INNER JOIN p.temas t\n" +
           "     WHERE t.tema.id IN :idTemas\n" +
           "       AND (:tipo IS NULL OR p.tipo = :tipo)\n" +
           "  ORDER BY p.tipo DESC, p.id\n")
    List<QuestionData> findDatosByTemas(final Set<Long> idTemas, final TipoPregunta tipo);

    /**
     * Obtenemos las preguntas de un tema que no tienen traducción al idioma indicado.
     *
     * @param idTema Id del tema
     * @param idioma Idioma de la traducción
     * @return Datos de las preguntas sin traducción al idioma indicado
     */
    @Query("    SELECT new app.dto.QuestionData (\n" +
           "      p.id, p.cuestion, p.observaciones, p.dificultad, p.tipo)\n" +
           "      FROM Pregunta p\n" +
           "INNER JOIN p.temas t\n" +
           "     WHERE t.tema.id = :idTema\n" +
           "       AND p NOT IN (SELECT i.pregunta\n" +
           "                       FROM PreguntaIdioma i\n" +
           "                       WHERE i.idioma = :idioma)\n")
    List<QuestionData> findDatosByTemaSinIdioma(final Long idTema, final String idioma);

    /**
     * Asignamos el idioma indicado a todas las preguntas.
     *
     * @param idioma Idioma a asignar
     * @return Número de preguntas actualizadas
     */
    @Modifying
    @Transactional
    @Query("    UPDATE Pregunta p\n" +
           "       SET p.idioma = :idioma\n")
    int updateIdiomaAll(final String idioma);

    /**
     * Traemos todas las revisiones de todas las preguntas.
     * <p>
     * Solo recuperamos datos de la pregunta, no de sus objetos anidados.
     *
     * @return Datos de cada revisión
     */
    @Query(value = "    SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType,\n" +
                   "       p.cuestion as cuestion, p.cuestion_mod as cuestionMod,\n" +
                   "       p.observaciones as observaciones, p.observaciones_mod as observacionesMod,\n" +
                   "       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod,\n" +
                   "       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod,\n" +
                   "       p.es_latex as esLatex, p.es_latex_mod as esLatexMod,\n" +
                   "       p.dificultad as dificultad, p.dificultad_mod as dificultadMod,\n" +
                   "       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod,\n" +
                   "       p.est_total as estTotal, p.est_total_mod as estTotalMod,\n" +
                   "       p.tipo as tipo, p.tipo_mod as tipoMod,\n" +
                   "       r.user_name as userName,\n" +
                   "       r.timestamp as timestamp\n" +
                   "      FROM pregunta_audit p\n" +
                   "INNER JOIN revision_info r ON r.id = p.revision_id\n",
        nativeQuery = true)
    List<Tuple> findAllAudit();

    /**
     * Traemos todas las revisiones de una determinada pregunta.
     * <p>
     * Solo recuperamos datos de la pregunta y de su imagen, no de sus otros objetos anidados.
     *
     * @param idPregunta Id de la pregunta de la que buscamos datos
     *
     * @return Datos de cada revisión ordenados por revisión
     */
    @Query(value = "    SELECT p.id, p.revision_id as revisionId, p.revision_type as revisionType,\n" +
                   "       p.cuestion as cuestion, p.cuestion_mod as cuestionMod,\n" +
                   "       p.observaciones as observaciones, p.observaciones_mod as observacionesMod,\n" +
                   "       p.es_barajar as esBarajar, p.es_barajar_mod as esBarajarMod,\n" +
                   "       p.es_basica as esBasica, p.es_basica_mod as esBasicaMod,\n" +
                   "       p.es_latex as esLatex, p.es_latex_mod as esLatexMod,\n" +
                   "       p.dificultad as dificultad, p.dificultad_mod as dificultadMod,\n" +
                   "       p.est_acierto as estAcierto, p.est_acierto_mod as estAciertoMod,\n" +
                   "       p.est_total as estTotal, p.est_total_mod as estTotalMod,\n" +
                   "       p.tipo as tipo, p.tipo_mod as tipoMod,\n" +
                   "       r.user_name as userName,\n" +
                   "       r.timestamp as timestamp,\n" +
                   "       i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen\n" +
                   "      FROM pregunta_audit p\n" +
                   "INNER JOIN revision_info r ON r.id = p.revision_id\n" +
                   " LEFT JOIN pre_imagen_audit i ON p.id = i.id AND p.revision_id = i.revision_id\n" +
                   "     WHERE p.id = :idPregunta\n" +
                   "  ORDER BY p.revision_id\n",
        nativeQuery = true)
    List<Tuple> findAuditById(Long idPregunta);

    /**
     * Recuperamos la última revisión de cada pregunta del grupo con el tipo de revisión indicado.
     *
     * @param idGrupo Id del grupo
     * @param idCentro Id del centro, <code>null</code> para todos
     * @param idAsignatura Id de la asignatura, <code>null</code> para todas
     * @param idCurso Id del curso, <code>null</code> para todos
     * @param idTema Id del tema, <code>null</code> para todos
     * @param tipoRevision Tipo de revisión
     *
     * @return Datos de las revisiones encontradas
     */
    @Query(value = "    SELECT d1.id, d1.tipo, d1.cuestion, d1.fecha_modificacion as fecha, r.user_name as usuario, e.orden,\n" +
                   "       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura,\n" +
                   "       c.codigo as codigoCentro\n" +
                   "      FROM pregunta_audit d1\n" +
                   "INNER JOIN (\n" +
                   "      SELECT id, MAX(fecha_modificacion) as ultima_fecha\n" +
                   "        FROM pregunta_audit\n" +
                   "    GROUP BY id\n" +
                   "    ) AS d2\n" +
                   "        ON d1.fecha_modificacion = d2.ultima_fecha AND d1.id = d2.id\n" +
                   "INNER JOIN revision_info r ON d1.revision_id = r.id\n" +
                   "INNER JOIN pregunta_tema e ON d1.id = e.pregunta_id\n" +
                   "INNER JOIN tema t ON e.tema_id = t.id\n" +
                   "INNER JOIN curso k ON t.curso_id = k.id\n" +
                   "INNER JOIN asignatura a ON k.asignatura_id = a.id\n" +
                   "INNER JOIN centro c ON a.centro_id = c.id\n" +
                   "     WHERE d1.revision_type = :tipoRevision\n" +
                   "       AND k.grupo_id = :idGrupo\n" +
                   "       AND (:idCentro IS NULL OR c.id = :idCentro)\n" +
                   "       AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n" +
                   "       AND (:idCurso IS NULL OR k.id = :idCurso)\n" +
                   "       AND (:idTema IS NULL OR t.id = :idTema)\n" +
                   "  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden\n",
        nativeQuery = true)
    List<Tuple> findRevisionesByGrupo(final Long idGrupo, final Long idCentro, final Long idAsignatura, final Long idCurso, final Long idTema, final byte tipoRevision);

    /**
     * Recuperamos los datos de las preguntas eliminadas del grupo.
     *
     * @param idGrupo Id del grupo
     * @param idCentro Id del centro, <code>null</code> para todos
     * @param idAsignatura Id de la asignatura, <code>null</code> para todas
     * @param idCurso Id del curso, <code>null</code> para todos
     * @param idTema Id del tema, <code>null</code> para todos
     *
     * @return Datos de las preguntas eliminadas
     */
    @Query(value = "    SELECT DISTINCT d.id, d.tipo, d.cuestion, r.timestamp as fecha, r.user_name as usuario, e.orden,\n" +
                   "       t.id as idTema, t.titulo as tituloTema, k.codigo as codigoCurso, a.codigo as codigoAsignatura,\n" +
                   "       c.codigo as codigoCentro\n" +
                   "      FROM pregunta_audit d\n" +
                   "INNER JOIN revision_info r ON d.revision_id = r.id\n" +
                   "INNER JOIN pregunta_tema_audit e ON d.id = e.pregunta_id\n" +
                   "INNER JOIN tema t ON e.tema_id = t.id\n" +
                   "INNER JOIN curso k ON t.curso_id = k.id\n" +
                   "INNER JOIN asignatura a ON k.asignatura_id = a.id\n" +
                   "INNER JOIN centro c ON a.centro_id = c.id\n" +
                   "     WHERE d.revision_type = 2\n" +
                   "       AND k.grupo_id = :idGrupo\n" +
                   "       AND (:idCentro IS NULL OR c.id = :idCentro)\n" +
                   "       AND (:idAsignatura IS NULL OR a.id = :idAsignatura)\n" +
                   "       AND (:idCurso IS NULL OR k.id = :idCurso)\n" +
                   "       AND (:idTema IS NULL OR t.id = :idTema)\n" +
                   "  ORDER BY c.codigo, a.codigo, k.codigo, t.capitulo, e.orden\n",
        nativeQuery = true)
    List<Tuple> findBorradasByGrupo(final Long idGrupo, final Long idCentro, final Long idAsignatura, final Long idCurso, final Long idTema);

    /**
     * Consultamos las revisiones del historial.
     *
     * @param operacion Operación cuyo historial deseamos consultar
     *
     * @return Lista de revisiones del historial del grupo
     */
    default List<QuestionHistoryDto> findRevisionesDto(
        final Long idCentro, final Long idAsignatura, final Long idCurso, final Long idTema, final ChangeType operacion) {
        // Consultamos las preguntas editadas o eliminadas en el grupo
        List<Tuple> filas = (operacion == ChangeType.MODIFICACION) ?
            findRevisionesByGrupo(
                ExamConfig.getInstance().getGroup().getId(),
                idCentro,
                idAsignatura,
                idCurso,
                idTema,
                operacion.getCode()) :
            findBorradasByGrupo(
                ExamConfig.getInstance().getGroup().getId(),
                idCentro,
                idAsignatura,
                idCurso,
                idTema);

        // Convertimos los datos en objetos dto
        List<QuestionHistoryDto> dtos = new ArrayList<>();
        // Rows are mapped in query order, so the list keeps the ordering by centre, subject,
        // course, chapter and position. Any operation other than MODIFICACION, null included,
        // reads deleted questions (revision_type 2) instead. A question linked to several topics
        // yields one row per topic. In the modification query, two audit rows sharing the latest
        // fecha_modificacion for the same question both appear.
        filas.forEach(tuple -> dtos.add(new QuestionHistoryDto(tuple)));
        // The group filter always comes from ExamConfig's current group, and no parameter widens
        // it to other groups. No rows give an empty list, never null.
        return dtos;
    }

    /**
     * Insertamos un registro en la tabla pregunta_tema.
     *
     * @param idTema Id del tema donde se inserta
     * @param idPregunta Id de la pregunta insertada
     * @param orden Orden que ocupa la pregunta en el tema
     *
     * @return El número de filas insertadas
     */
    @Modifying
    @Query(value = " INSERT INTO pregunta_tema(tema_id, pregunta_id, orden)\n" +
                   "      VALUES(:idTema, :idPregunta, :orden)\n",
        nativeQuery = true)
    int insertTemaLink(final Long idTema, final Long idPregunta, Integer orden);

    /**
     * Insertamos los enlaces a temas.
     *
     * @param idTema Id del tema donde se inserta
     * @param datos Pares (id de pregunta, orden); se omiten los que no tienen id
     */
    default void insertTemaLinks(final Long idTema, final List<Object[]> datos) {
        // Each row is expected as (Long question id, Integer order). Other element types throw
        // ClassCastException on the casts below.
        for (Object[] fila : datos) {
            // A row with a null id is skipped before its order is read, so its second element may
            // be missing.
            if ((Long) fila[0] != null) {
                // One insert runs per row, in list order. A null order is passed to the insert
                // unchanged.
                insertTemaLink(idTema, (Long) fila[0], (Integer) fila[1]);
            }
        }
    }

    /**
     * Importamos una lista de preguntas en un tema.
     *
     * @param lista Lista de preguntas a importar
     * @param tipo Tipo de pregunta común a todas las preguntas importadas
     * @param tema Tema donde importar las preguntas
     * @param idioma Idioma de las preguntas
     * @param barajarPreguntas Barajamos el orden de las preguntas
     * @param barajarRespuestas Barajamos el orden de las respuestas
     *
     * @return Primera pregunta importada o <code>null</code> si no se importó ninguna
     */
    @Transactional
    default Pregunta createFromPlantillas(
        final List<ExamQuestion> lista,
        final TipoPregunta tipo,
        final Topic tema,
        final String idioma,
        final boolean barajarPreguntas,
        final boolean barajarRespuestas) {
        // Las preguntas importadas se colocan tras las que ya tiene el tema
        int orden = countByTema(tema.getId()) + 1;
        Pregunta anterior = null;
        // Stays null until saveOrReplace returns a non-null question, and it is the only value
        // returned.
        Pregunta primera = null;
        // Collections.shuffle reorders the caller's list in place, so the caller sees the new
        // order afterwards. An unmodifiable list throws UnsupportedOperationException. Shuffling
        // comes before the loop so the positions assigned follow the shuffled order.
        if (barajarPreguntas) {
            // Barajamos su orden
            Collections.shuffle(lista);
        }
        // Positions follow list order and start after the existing links. With 3 questions already
        // in the topic, three imports get 4, 5 and 6. An empty list saves nothing and returns
        // null.
        for (ExamQuestion pe : lista) {
        	// orden++ passes the current value and then advances it, so the first import gets
        	// countByTema + 1. Each question is saved by its own call, and an exception stops the
        	// loop at that question.
        	Pregunta guardada = saveOrReplace(crearPreguntaDesdeImport(pe, tipo, tema, orden++, idioma, barajarRespuestas));
            // saveOrReplace can return null when the reload finds no row. So primera is the first
            // non-null result, not necessarily the first element of the list.
            if (primera == null) {
                primera = guardada;
            }
        }
        return primera;
    }

    /**
     * Insertamos una pregunta si tiene id <code>null</code> o la actualizamos si no es <code>null</code>.
     *
     * @param pregunta Pregunta a guardar
     *
     * @return Pregunta guardada con todos sus datos actualizados
     */
    @Transactional
    default Pregunta saveOrReplace(final Pregunta pregunta) {
        // A null id is the only sign of a new question. This branch reloads it through findById,
        // so it returns null when the full fetch finds no row. The other branch uses saveAndFlush,
        // so pending changes and constraint errors reach the database here rather than at commit.
        if (pregunta.getId() == null) {
            eliminarPregunta(pregunta);
            // Recuperamos la pregunta completa
            return findById(pregunta.getId()).orElse(null);
        }

        // Cargamos la pregunta original
        Pregunta original = findById(pregunta.getId()).orElse(null);
        // Guardamos la pregunta actualizada
        return saveAndFlush(pregunta);
    }

    /**
     * Desenganchamos la pregunta a eliminar de las preguntas en examen que la usan.
     *
     * @param idPregunta Id de la pregunta que soltamos
     *
     * @return Número de preguntas en examen liberadas de su pregunta
     */
    @Modifying
    @Query("    UPDATE PreguntaEnExamen prx\n" +
           "       SET prx.question = null\n" +
           "     WHERE prx.question.id = :idPregunta\n")
    int detachFromExamenes(final Long idPregunta);

    /**
     * Eliminamos una pregunta.
     * <br>
     * Antes se sueltan las preguntas en examen que la usan para no borrarlas.
     *
     * @param idPregunta Id de la pregunta a eliminar
     */
    @Transactional
    default void deleteCascade(final Long idPregunta) {
        // Soltamos la pregunta de las pr-x
        detachFromExamenes(idPregunta);
        // Eliminamos la pregunta
        deleteById(idPregunta);
    }

    /**
     * Eliminamos enlaces entre preguntas y temas.
     *
     * @param idTemas Ids de los temas donde se deben eliminar los enlaces
     * @param idPreguntas Ids de las preguntas cuyos enlaces se eliminan
     *
     * @return Número de enlaces eliminados
     */
    @Modifying
    @Query("    DELETE FROM PreguntaTema pt\n" +
           "          WHERE pt.tema.id IN :idTemas\n" +
           "            AND pt.pregunta.id IN :idPreguntas\n")
    int deleteTemaLinks(final Set<Long> idTemas, final Set<Long> idPreguntas);
}
