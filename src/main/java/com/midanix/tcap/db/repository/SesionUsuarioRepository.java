package com.midanix.tcap.db.repository;

import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio que establece, en la sesión de base de datos, una variable con el usuario conectado.
 */
@Transactional(readOnly = true)
public interface SesionUsuarioRepository {

    /**
     * The variable belongs to one database connection and is seen only by statements on that
     * connection.
     */
    void establecerUsuarioSesion();
}
