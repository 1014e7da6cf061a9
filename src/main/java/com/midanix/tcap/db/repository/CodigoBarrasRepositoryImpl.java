/*
 * Keeps barcode ranges, each an initial and final code tied to an exam. findResultado finds
 * another exam whose range overlaps a given one, and findFilasPorAlumno groups all stored ranges
 * by exam. deleteResultado records a range for an exam: it either extends the exam's highest
 * range, or inserts the range and removes the ranges it covers. Codes are compared as strings in
 * the queries, so overlap follows string order, not numeric order.
 */
package com.midanix.tcap.db.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import app.dto.ExamSession;
import app.enums.EstadoExamen;
import app.exam.Barcode;
import app.exam.Exam;

public class CodigoBarrasRepositoryImpl implements ResultadoRepository {

  @PersistenceContext
  private EntityManager entityManager;
  @Autowired
  private ExamenRepository examenRepository;

  @Override
  public ExamSession findResultado(final Long idExamen, final String codigoInicial, final String codigoFinal) {
    // The three OR terms cover every overlap: a stored start inside the requested range, a stored
    // end inside it, or a stored range spanning all of it. Stored A100–A200 against requested
    // A150–A250 matches through the end A200.
    final List<ExamSession> resultado = entityManager.createQuery(
        "    SELECT new app.dto.ExamSession (e.id, e.date, e.description)\n"
            + "      FROM CodigoBarras b\n"
            + "INNER JOIN b.exam e\n"
            + "     WHERE e.id <> :idExamen\n"
            + "       AND (b.initialCode BETWEEN :codigoInicial AND :codigoFinal\n"
            + "            OR b.finalCode BETWEEN :codigoInicial AND :codigoFinal\n"
            + "            OR (b.initialCode <= :codigoInicial AND b.finalCode >= :codigoFinal))\n"
            + "       AND e.state IN :estados\n"
            + "  ORDER BY e.date DESC\n", ExamSession.class).setParameter("idExamen", idExamen)
        .setParameter("codigoInicial", codigoInicial).setParameter("codigoFinal", codigoFinal)
        .setParameter("estados", Arrays.asList(EstadoExamen.NUEVO, EstadoExamen.CORREGIDO,
            EstadoExamen.DESARROLLO_NUEVO, EstadoExamen.DESARROLLO_CORREGIDO)).getResultList();

    // Rows are ordered newest first, so this is the most recent conflicting exam; the result is
    // null when nothing overlaps.
    return resultado.isEmpty() ? null : resultado.get(0);
  }

  @Override
  public Map<Long, List<String[]>> findFilasPorAlumno() {
    final List<Tuple> tuplas = entityManager.createQuery(
        "  SELECT b.exam.id, b.initialCode, b.finalCode\n"
            + "    FROM CodigoBarras b\n"
            + "ORDER BY b.initialCode\n", Tuple.class).getResultList();

    if (tuplas.isEmpty()) {
      // Callers get null, not an empty map, when no ranges exist.
      return null;
    }

    final Map<Long, List<String[]>> resultado = new HashMap<Long, List<String[]>>();
    List<String[]> filas = null;

    for (Tuple tupla : tuplas) {
      final Long idExamen = (Long) tupla.get(0);
      filas = resultado.get(idExamen);

      if (filas == null) {
        filas = new ArrayList<String[]>();
      }

      // Input is sorted by initial code, so each exam's list is ascending; each entry is
      // {initialCode, finalCode}.
      filas.add(new String[] {(String) tupla.get(1), (String) tupla.get(2)});
      resultado.put(idExamen, filas);
    }

    return resultado;
  }

  @Override
  @Transactional
  public void deleteResultado(final Long idExamen, final String codigoInicial, final String codigoFinal) {
    // Hay que añadir al último elemento.
    List<Tuple> barrasLista = entityManager.createQuery("  SELECT b.id, b.initialCode, b.finalCode\n"
        + "    FROM CodigoBarras b\n"
        + "   WHERE b.exam.id = :idExamen\n"
        + "ORDER BY b.initialCode DESC\n", Tuple.class).setParameter("idExamen", idExamen).getResultList();

    if (!barrasLista.isEmpty()) {
      String ultimoCodigoInicial = (String) barrasLista.get(0).get(1);
      String ultimoCodigoFinal = (String) barrasLista.get(0).get(2);

      // Estamos tratando de añadir al último.
      if (codigoInicial.equals(ultimoCodigoInicial) && !codigoFinal.equals(ultimoCodigoFinal)) {
        final Barcode barras = entityManager.find(Barcode.class, (Long) barrasLista.get(0).get(0));
        barras.setFinalCode(codigoFinal);

        entityManager.merge(barras);
        return;
      }
    }

    final List<Tuple> barras = entityManager.createQuery("SELECT b.id\n"
        + "  FROM CodigoBarras b\n"
        + " WHERE b.exam.id = :idExamen\n"
        + "   AND b.initialCode = :codigoInicial\n"
        + "   AND b.finalCode = :codigoFinal\n", Tuple.class).setParameter("idExamen", idExamen)
        .setParameter("codigoInicial", codigoInicial).setParameter("codigoFinal", codigoFinal).getResultList();

    // An exact match is left alone; otherwise the range is inserted, with a null exam if the
    // lookup finds none.
    if (barras.isEmpty()) {
      final Exam examen = examenRepository.findExamenWithFormula(idExamen).orElse(null);
      final Barcode codigoBarras = Barcode.builder().setExam(examen).setInitialCode(codigoInicial).setFinalCode(codigoFinal)
          .build();
      entityManager.persist(codigoBarras);
    }

    // Removes this exam's ranges that start at or after the new start and end strictly before the
    // new end; the strict less-than spares the row found or inserted above, whose end equals
    // codigoFinal.
    entityManager
        .createQuery("DELETE FROM CodigoBarras\n" + "      WHERE exam.id = :idExamen\n" + "        AND initialCode >= :codigoInicial\n"
            + "        AND finalCode < :codigoFinal\n")
        .setParameter("idExamen", idExamen).setParameter("codigoInicial", codigoInicial).setParameter("codigoFinal", codigoFinal)
        .executeUpdate();
  }

}
