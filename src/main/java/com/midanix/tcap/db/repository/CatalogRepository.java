/*
 * Declares read operations for catalog entries and student merit configurations. All of them run
 * in read-only transactions except saveConfig, which needs a writable one.
 */
package com.midanix.tcap.db.repository;

import app.dto.CodeNamePair;
import app.exam.Merit;
import app.exam.StudentCourse;
import app.exam.StudentMerit;
import app.report.SortOrder;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CatalogRepository {
  
  List<CodeNamePair> findEntriesByParent(final Long id);
  Optional<Merit> findEntry(final Long id);
  Optional<Merit> findEntryByCode(final Long courseId,final String code);
  Optional<Merit> findEntryByName(final Long courseId,final String name);
  Optional<Merit> findEntryWithDetails(final Long id);
  Optional<StudentMerit> findConfigByKey(final StudentCourse key);
  /**
   * The method-level annotation overrides the interface's read-only default, so saving runs in a
   * read-write transaction.
   */
  @Transactional
  Optional<StudentMerit> saveConfig(final StudentMerit config);
  
  /**
   * Only the final flag is declared final; the other two booleans are plain parameters.
   */
  List<app.dto.StudentMerit> findRecordsForEntry(final Merit entry,
      final SortOrder sorting, boolean onlyEnabled, boolean status, final boolean registered);
  
}
