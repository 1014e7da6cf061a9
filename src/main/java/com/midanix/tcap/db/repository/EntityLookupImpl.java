/*
 * Each lookup asks the injected repository for page 0 of size 1 of centers and unwraps its single
 * element into an Optional. The first and last lookups differ only in ascending versus descending
 * code order, while the other two hand the given code to the repository's after or before query.
 */
package com.midanix.tcap.db.repository;

import app.exam.Center;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;

/**
 * Implementación de las consultas de centros ordenados por código.
 * <p>
 * Cada consulta pide una página de un solo elemento.
 */
public class EntityLookupImpl implements EntityLookup {

    @Autowired
    private CentroRepository2 repository;

    @Override
    public Optional<Center> findFirst() {
        Slice<Center> centros = repository.findSliceOrderByCodigoAsc(PageRequest.of(0, 1));
        // An empty slice gives Optional.empty(), and otherwise get(0) is the only element a size-1
        // page can hold.
        return centros.hasContent() ? Optional.of(centros.toList().get(0)) : Optional.empty();
    }

    @Override
    public Optional<Center> findFirstByCodigoEnd(final String codigo) {
        Slice<Center> centros = repository.findSliceAfterCodigo(codigo, PageRequest.of(0, 1));
        return centros.hasContent() ? Optional.of(centros.toList().get(0)) : Optional.empty();
    }

    @Override
    public Optional<Center> findFirstByCodigoStart(final String codigo) {
        Slice<Center> centros = repository.findSliceBeforeCodigo(codigo, PageRequest.of(0, 1));
        return centros.hasContent() ? Optional.of(centros.toList().get(0)) : Optional.empty();
    }

    @Override
    public Optional<Center> findLast() {
        // Descending order makes the first row of the page the center with the highest code.
        Slice<Center> centros = repository.findSliceOrderByCodigoDesc(PageRequest.of(0, 1));
        return centros.hasContent() ? Optional.of(centros.toList().get(0)) : Optional.empty();
    }
}
