package com.midanix.tcap.db.repository;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio para SesionUsuario.
 */
@Repository
@Transactional(readOnly = true)
public interface SessionRepository extends SesionUsuarioRepository {
}
