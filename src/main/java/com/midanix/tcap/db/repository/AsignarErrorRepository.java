/*
 * Reads and deletes the assignment errors recorded for an exam; the removal methods open writable
 * transactions in place of the read-only default.
 */
package com.midanix.tcap.db.repository;

import app.exam.AssignmentError;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface AsignarErrorRepository extends AsignarErrorRepository2, JpaRepository<AssignmentError, Long> {

	@Query("SELECT a FROM AsignarError a WHERE a.examen.id = :idExamen")
	List<AssignmentError> findByExamen(Long idExamen);
	
	default List<AssignmentError> findListByExamen(Long idExamen) {
		return findByExamen(idExamen);
	}
	
	@Transactional
	default void removeError(Long idAsignarError) {
		deleteById(idAsignarError);
	}
	
	/**
	 * Loads the exam's errors and deletes them one entity at a time, so JPA lifecycle handling
	 * applies; an exam with no errors deletes nothing.
	 */
	@Transactional
	default void deleteByExamen(Long idExamen) {
		deleteAll(findByExamen(idExamen));
	}

	@Transactional
	default void removeByExamen(Long idExamen) {
		deleteByExamen(idExamen);
	}
}
