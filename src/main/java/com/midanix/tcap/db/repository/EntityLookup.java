package com.midanix.tcap.db.repository;

import app.exam.Center;

import java.util.Optional;

/**
 * Funciones para cargar centros de la base de datos ordenados por código.
 */
public interface EntityLookup {

    /**
     * Primer centro en orden de <code>código</code>.
     *
     * @return Primer <code>centro</code> por orden de <code>código</code>, <code>Optional.empty()</code>
     *         si no hay ningún centro
     */
    Optional<Center> findFirst();

    /**
     * Primer centro posterior al indicado en orden de <code>código</code>.
     *
     * @param codigo Código inicial a buscar
     * @return Primer <code>centro</code> con <code>código</code> posterior al indicado,
     *         <code>Optional.empty()</code> si no hay ninguno
     */
    Optional<Center> findFirstByCodigoEnd(String codigo);

    /**
     * Primer centro anterior al indicado en orden de <code>código</code>.
     *
     * @param codigo Código inicial a buscar
     * @return Primer <code>centro</code> con <code>código</code> anterior al indicado,
     *         <code>Optional.empty()</code> si no hay ninguno
     */
    Optional<Center> findFirstByCodigoStart(String codigo);

    /**
     * Último centro en orden de <code>código</code>.
     *
     * @return Último <code>centro</code> por orden de <code>código</code>, <code>Optional.empty()</code>
     *         si no hay ningún centro
     */
    Optional<Center> findLast();

}
