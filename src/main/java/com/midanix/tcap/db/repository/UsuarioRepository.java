package com.midanix.tcap.db.repository;

import app.exam.User;

import app.dto.UserDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio para usuario.
 */
@Repository
@Transactional(readOnly = true)
public interface UsuarioRepository extends UsuarioQueryRepository, JpaRepository<User, Long> {

    // --------------------------------------------------------------------------
    // Overrides
    // --------------------------------------------------------------------------

    /**
     * Recuperamos el usuario con sus enlaces a grupos.
     *
     * @param idUsuario Id del usuario a recuperar
     *
     * @return Usuario con sus grupos cargados
     */
    @Override
    @Query("         SELECT u\n" +
           "           FROM Usuario u\n" +
           "LEFT JOIN FETCH u.groups r\n" +
           "LEFT JOIN FETCH r.grupo g\n" +
           "          WHERE u.id = :idUsuario\n")
    Optional<User> findById(Long idUsuario);

    // --------------------------------------------------------------------------
    // Consultas con nombres de campo
    // --------------------------------------------------------------------------

    /**
     * Usuario por su código único.
     *
     * @param codigo Código del usuario
     *
     * @return Usuario con el código indicado
     */
    @Query("         SELECT  u\n" +
           "           FROM Usuario u\n" +
           "LEFT JOIN FETCH u.groups r\n" +
           "LEFT JOIN FETCH r.grupo g\n" +
           "          WHERE u.codigo = :codigo\n")
    Optional<User> findByCodigo(String codigo);

    /**
     * Usuario con el mismo <code>id</code> o <code>código</code> si no
     * se indicó <code>id</code> en la búsqueda.
     * <p>
     * Consultamos el usuario por su <code>id</code> si es que lo incluye.
     * Si no incluye el <code>id</code> consultamos por su código.
     *
     * @param usuario Usuario cuyos datos se buscan
     *
     * @return Usuario que se corresponde con el usuario indicado o <code>Optional.empty()</code>
     */
    default Optional<User> findByIdOrCodigo(final User usuario) {
        // An id, when present, decides alone, and findById never falls back to the code. A user
        // whose id matches no row comes back empty even if its code exists. usuario itself must
        // not be null.
        return usuario.getId() != null ?
            findById(usuario.getId()) :
            findByCodigo(usuario.getCode());
    }

    // --------------------------------------------------------------------------
    // Consultas con SQL
    // --------------------------------------------------------------------------

    /**
     * Comprobamos si el usuario indicado es coordinador en el grupo indicado.
     *
     * @param idUsuario Id del usuario
     * @param idGrupo Id del grupo
     *
     * @return true/false según el usuario sea coordinador del grupo
     */
    @Query("SELECT COUNT(r) > 0\n" +
           "  FROM UsuarioGrupo r\n" +
           " WHERE r.usuario.id = :idUsuario\n" +
           "   AND r.grupo.id = :idGrupo\n" +
           "   AND r.coordinador = 'T'\n")
    boolean existsCoordinadorInGrupo(final Long idUsuario, final Long idGrupo);

    /**
     * Lista de usuarios filtrada por nombre y códigos dentro de un rango.
     *
     * @param nombre Nombre parcial a buscar, <code>null</code> se trata como vacío
     * @param codigoDesde Código del primer usuario a incluir en la lista
     * @param codigoHasta Código del último usuario a incluir en la lista
     * @param grupos Incluimos los grupos de cada usuario
     *
     * @return Lista de usuarios que cumplen las condiciones
     */
    default List<UserDto> findByNombreAndCodigoRango(
        final String nombre,
        final String codigoDesde,
        final String codigoHasta,
        final boolean grupos) {
        // Null filters are replaced so the queries always receive non-null strings.
        String nombreFiltro = nombre == null ? "" : nombre;
        String desde = codigoDesde == null ? "" : codigoDesde;
        // Sin límite superior se usa un código que queda tras los habituales
        String hasta = codigoHasta == null ? "zzzzzzzzzz" : codigoHasta;
        // Both variants receive the same three filter values, and grupos only picks which query
        // runs. Even with no upper bound, a code that sorts after ten 'z' characters, such as
        // 'zzzzzzzzzza', is left out. Where that limit falls for other characters depends on the
        // collation in use.
        return grupos ?
            findUsuariosConGrupos(nombreFiltro, desde, hasta) :
            findUsuariosByRango(nombreFiltro, desde, hasta);
    }

    // --------------------------------------------------------------------------
    // Operaciones que necesitan transacción
    // --------------------------------------------------------------------------

    /**
     * Guardamos un usuario completo.
     *
     * @param usuario Usuario a guardar
     *
     * @return Usuario guardado
     */
    @Transactional
    default User saveOrUpdate(final User usuario) {
        // A null id is the only test for a new user. guardarUsuario runs first, and save below
        // still runs for it.
        if (usuario.getId() == null) {
            // Usuario nuevo
            guardarUsuario(usuario);
        } else {
            // Consultamos el usuario
            User sinCambios = findById(usuario.getId()).orElse(null);
        }

        // Both branches reach save, which returns the stored instance, so callers should use the
        // returned user rather than the argument.
        return save(usuario);
    }

    /**
     * Eliminamos un usuario con el id indicado.
     *
     * @param idUsuario Id del usuario que se eliminará.
     */
    @Transactional
    default void deleteUsuarioById(final Long idUsuario) {
        // Consultamos el usuario a eliminar
        User usuario = findById(idUsuario).orElse(null);

        // Eliminamos al usuario
        deleteById(usuario.getId());
    }
}
