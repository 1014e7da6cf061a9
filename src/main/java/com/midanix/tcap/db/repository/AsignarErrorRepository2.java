/*
 * Declares a writable operation that replaces all assignment errors of one exam with a new list.
 */
package com.midanix.tcap.db.repository;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import app.exam.AssignmentError;

@Transactional(readOnly = true)
public interface AsignarErrorRepository2 {
	@Transactional
	void replaceErroresByExamen(Long idExamen, List<AssignmentError> lista);
}
