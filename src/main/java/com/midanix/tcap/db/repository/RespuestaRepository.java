package com.midanix.tcap.db.repository;

import app.exam.Answer2;

import java.math.BigInteger;
import java.util.List;

import javax.persistence.Tuple;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio para Respuesta.
 */
@Repository
@Transactional(readOnly = true)
public interface RespuestaRepository extends JpaRepository<Answer2, Long> {

    /**
     * Recuperamos los datos de revisión de las respuestas de una pregunta
     * hasta la revisión indicada.
     *
     * @param idPregunta Id de la pregunta
     * @param revision Última revisión a incluir
     *
     * @return Datos de las revisiones de las respuestas
     */
    @Query(value = "   SELECT r.revision_id as revisionId, r.revision_type as revisionType,\n" +
                   "      r.orden as orden, r.orden_mod as ordenMod,\n" +
                   "      r.texto as texto, r.texto_mod as textoMod,\n" +
                   "      r.es_correcta as esCorrecta, r.es_correcta_mod as esCorrectaMod,\n" +
                   "      r.es_latex as esLatex, r.es_latex_mod as esLatexMod,\n" +
                   "      i.imagen as imagen, i.original as original, i.revision_type as revisionTypeImagen\n" +
                   "     FROM respuesta_audit r\n" +
                   "LEFT JOIN res_imagen_audit i ON r.id = i.id AND i.revision_id <= :revision\n" +
                   "    WHERE r.pregunta_id = :idPregunta\n" +
                   "      AND r.revision_id <= :revision\n" +
                   " ORDER BY r.revision_id, r.orden\n",
        nativeQuery = true)
    List<Tuple> findRespuestaAuditByPregunta(Long idPregunta, BigInteger revision);
}
