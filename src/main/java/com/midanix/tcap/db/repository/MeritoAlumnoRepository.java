package com.midanix.tcap.db.repository;

import app.exam.QuestionAuditLog;
import app.exam.QuestionAuditLogId;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Queries on this repository reach into the composite QuestionAuditLogId, so each "Id" step in a
 * method name selects a field of that key, not of the entity.
 */
public interface MeritoAlumnoRepository extends JpaRepository<QuestionAuditLog, QuestionAuditLogId> {

	// Buscar por pregunta, tipo DML y timestamp
	Optional<QuestionAuditLog> findByIdPreguntaAndIdDmlTypeAndIdDmlTimestamp(
	  Long questionId, DmlType dmlType, LocalDateTime dmlTimestamp);
	 

	// Buscar todos los registros por pregunta
	List<QuestionAuditLog> findByIdPregunta(Long questionId);

	// Buscar todos los registros por pregunta y tipo de DML
	List<QuestionAuditLog> findByIdPreguntaAndIdDmlType(Long questionId, DmlType dmlType);
}
