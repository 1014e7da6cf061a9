package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

import app.dto.ExamSession;

@Transactional(readOnly = true)
public interface ResultadoRepository {
	ExamSession findResultado(Long idCurso, String nombre, String apellidos);

	Map<Long, List<String[]>> findFilasPorAlumno();

	@Transactional
	void deleteResultado(Long idCurso, String nombre, String apellidos);
}
