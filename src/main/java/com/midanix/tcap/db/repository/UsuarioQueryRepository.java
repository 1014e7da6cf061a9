/*
 * Declares user queries: lists filtered by name and a code range, with or without groups, and
 * navigation by code to the first, previous, next and last user. All of these are read-only; only
 * guardarUsuario runs in a writable transaction.
 */
package com.midanix.tcap.db.repository;

import app.dto.UserDto;
import app.exam.User;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface UsuarioQueryRepository {
    List<UserDto> findUsuariosByRango(final String nombre, final String codigoDesde, final String codigoHasta);

    List<UserDto> findUsuariosConGrupos(final String nombre, final String codigoDesde, final String codigoHasta);

    Optional<User> findPrimerUsuario();

    Optional<User> findUsuarioAnterior(String codigo);

    Optional<User> findUsuarioSiguiente(String codigo);

    Optional<User> findUltimoUsuario();

    @Transactional
    void guardarUsuario(User usuario);
}
