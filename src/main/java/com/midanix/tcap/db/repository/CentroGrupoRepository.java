/*
 * Declares navigation over centres in code order, optionally limited to one group: first, last,
 * previous and next of a code, plus a filtered summary list.
 */
package com.midanix.tcap.db.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

import app.dto.CenterDto;
import app.exam.Center;

/**
 * Every query here runs read-only.
 */
@Transactional(readOnly = true)
public interface CentroGrupoRepository {
	public Optional<Center> findFirstByGrupo(final Long idGrupo);

	public Optional<Center> findPreviousByGrupoAndCodigo(final Long idGrupo, final String codigo);

	public Optional<Center> findNextByGrupoAndCodigo(final Long idGrupo, final String codigo);

	public Optional<Center> findLastByGrupo(final Long idGrupo);

	List<CenterDto> findCentrosByGrupoFiltros(final Long idGrupo, final String desde, final String hasta,
		final String nombre);
}
