/*
 * Declares the group search, code-ordered navigation and write operations that GroupRepositoryImpl
 * implements. Reads default to read-only transactions, and the two writes declare their own
 * read-write ones.
 */
package com.midanix.tcap.db.repository;

import app.dto.GroupDto;
import app.exam.CourseGroup;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface GroupRepository {
	
	/**
	 * The codigoDesde and codigoHasta pair bounds the group code range, and nombre is a name
	 * fragment.
	 */
	List<GroupDto> searchGroups(final String nombre, final String codigoDesde, final String codigoHasta);
	List<GroupDto> searchGroupsWithUsers(final String nombre, final String codigoDesde, final String codigoHasta);
	Optional<CourseGroup> findFirstGroup();
	Optional<CourseGroup> findPreviousGroup(final String codigo);
	Optional<CourseGroup> findNextGroup(final String codigo);
	Optional<CourseGroup> findLastGroup();
	@Transactional
	Optional<CourseGroup> updateGroup(final CourseGroup grupo);
	@Transactional
	void persistGroup(final CourseGroup grupo);
}
