/*
 * Declares read-only lookups of exam results and a writable delete, both bounded by an exam id and
 * a start and end code.
 */
package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

import app.dto.ExamSession;

@Transactional(readOnly = true)
public interface ResultadoRepository {
	ExamSession findResultado(Long idExamen, String codigoInicial, String codigoFinal);

	Map<Long, List<String[]>> findFilasPorAlumno();

	@Transactional
	void deleteResultado(Long idExamen, String codigoInicial, String codigoFinal);
}
