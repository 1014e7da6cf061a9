/*
 * Replaces an exam's assignment errors in one transaction: a bulk delete by exam id, then each new
 * error is linked to the exam and persisted.
 */
package com.midanix.tcap.db.repository;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import app.exam.AssignmentError;
import app.exam.Exam;

public class AsignarErrorRepositoryImpl implements AsignarErrorRepository2 {
	@PersistenceContext
	private EntityManager entityManager;

	@Autowired
	private ExamenRepository examenRepository;

	@Transactional
	public void replaceErroresByExamen(final Long idExamen, final List<AssignmentError> lista) {
		// A JPQL bulk delete bypasses the persistence context, so error entities already loaded
		// stay managed.
		entityManager.createQuery("""
				DELETE FROM AsignarError e
				      WHERE e.examen.id = :idExamen
				""")
			.setParameter("idExamen", idExamen)
			.executeUpdate();

		// When no exam matches, each error is persisted with a null exam.
		Exam examen = examenRepository.findExamenWithFormula(idExamen).orElse(null);
		lista.stream().forEach(error -> {
			error.setExam(examen);
			entityManager.persist(error);
		});
	}
}
