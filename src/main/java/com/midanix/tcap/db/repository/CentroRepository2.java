/*
 * A Spring Data JPA repository that reads the entity named Centro together with its imagen and
 * asignaturas. It does this as fetch-joined entities, scalar tuples, projections, constructor DTOs
 * or code-ordered slices. Each fetch-join query uses DISTINCT with passDistinctThrough off, so
 * Hibernate collapses the one-row-per-asignatura result into one Center instance in memory. Named
 * parameters such as :id are bound by method parameter name, which requires parameter names to be
 * kept at compile time.
 */
package com.midanix.tcap.db.repository;

import java.util.List;

import javax.persistence.QueryHint;
import javax.persistence.Tuple;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

import app.dto.CenterFullNameClassDto;
import app.dto.CenterFullNameCtorClassDto;
import app.dto.CenterInfo;
import app.exam.Center;

/**
 * Every method is stateless and can be called in any order.
 */
public interface CentroRepository2 extends JpaRepository<Center, Long> {

	/** Todos los centros distinctos con asignaturas */
	@Query("""
		  SELECT DISTINCT c
		    FROM Centro c
		    LEFT JOIN FETCH c.asignaturas a
		    LEFT JOIN FETCH c.imagen i
	""")
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	List<Center> findAllWithAsignaturas();

	/**
	 * A query derived from nombre; the entity graph loads imagen and asignaturas in the same
	 * select, so they are usable outside a transaction.
	 */
	@EntityGraph(
		attributePaths = { "imagen", "asignaturas" })
	List<Center> findAllByNombre(String nombre);

	/**
	 * Returns null when no row matches. The in-memory DISTINCT turns the several joined rows into
	 * the single Center this return type needs.
	 */
	@Query("""
	   SELECT DISTINCT c
	     FROM Centro c
	     LEFT JOIN FETCH c.imagen i
	     LEFT JOIN FETCH c.asignaturas a
	    WHERE c.id = :id
	""")
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	Center findByIdWithDetails(Long id);

	@Query("""
     SELECT DISTINCT c
       FROM Centro c
       LEFT JOIN FETCH c.imagen i
       LEFT JOIN FETCH c.asignaturas a
      WHERE c.codigo = :codigo
  """)
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	Center findByCodigoWithDetails(String codigo);

	/**
	 * A derived lookup by id with the same graph as findByIdWithDetails, but written without JPQL.
	 */
	@EntityGraph(
		attributePaths = { "imagen", "asignaturas" })
	Center findDetailById(Long id);

	@EntityGraph(
		attributePaths = { "imagen", "asignaturas" })
	Center findDetailByCodigo(String codigo);

	/**
	 * Returns one tuple per centre–subject pair, read by alias, for example tuple.get("aCodigo").
	 * Because of the LEFT JOIN, a centre with no subjects still gives one tuple, with aCodigo and
	 * aNombre null.
	 */
	@Query("""
	   SELECT DISTINCT
	     c.id as id, c.codigo as codigo, c.nombre as nombre,
	     a.codigo as aCodigo, a.nombre as aNombre
	     FROM Centro c
	     LEFT JOIN c.asignaturas a
	    WHERE c.nombre = :nombre
		""")
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	List<Tuple> findTuplesByNombre(String nombre);

	/**
	 * A native SQL query over all centres. The image is matched on the centre's own id, so iId is
	 * either equal to id or null when no cen_imagen row shares it.
	 */
	@Query(value = """
	   SELECT DISTINCT 
	    	c.id as id, c.codigo as codigo, c.nombre as nombre,
	    	a.id as aId, a.codigo as aCodigo, a.nombre as aNombre,
	    	i.id as iId
	   FROM centro c
	   LEFT JOIN asignatura a ON a.centro_id = c.id
	   LEFT JOIN cen_imagen i ON i.id = c.id
	""", nativeQuery = true)
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	List<Tuple> findAllTuplesNative();

	/**
	 * The rows are mapped into CenterInfo by these aliases, so renaming asiCodigo or asiNombre
	 * changes what the projection receives.
	 */
	@Query("""
	SELECT DISTINCT
	    c.id as id, c.codigo as codigo, c.nombre as nombre,
	    a.codigo as asiCodigo, a.nombre as asiNombre
	  FROM Centro c
	  LEFT JOIN c.asignaturas a
	 WHERE c.nombre = :nombre
	""")
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	List<CenterInfo> findSummariesByNombre(String nombre);

	/**
	 * The five selected values go to the DTO constructor by position, so their order must match
	 * its parameters.
	 */
	@Query("""
	 SELECT DISTINCT new app.dto.CenterFullNameCtorClassDto (
	        c.id as id, c.codigo as codigo, c.nombre as nombre,
	        a.codigo as asiCodigo, a.nombre as asiNombre
	      )
	   FROM Centro c
	   LEFT JOIN c.asignaturas a
	  WHERE c.nombre = :nombre
	""")
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	List<CenterFullNameCtorClassDto> findFullNombreCtorDtosByNombre(String nombre);

	@Query("""
	 SELECT DISTINCT new app.dto.CenterFullNameClassDto (
	        c.id, c.codigo, c.nombre, a.codigo as aCodigo, a.nombre as aNombre
	      )
	   FROM Centro c
	   LEFT JOIN c.asignaturas a
	  WHERE c.nombre = :nombre
	""")
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	List<CenterFullNameClassDto> findFullNombreDtosByNombre(String nombre);

	@Query("""
	 SELECT DISTINCT c
	   FROM Centro c
	   LEFT JOIN FETCH c.asignaturas a
	""")
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	List<Center> findAllDistinctWithAsignaturas();

	/**
	 * Returns the id of the centre whose codigo comes just before the given one. With codes A, B
	 * and C, passing C gives B's id, and passing A gives null.
	 */
	@Query(value = """
	  SELECT c.id
	    FROM centro c
	   WHERE c.codigo < :codigo
	ORDER BY c.codigo DESC
	   LIMIT 1
	""", nativeQuery = true)
	Integer findPreviousIdByCodigo(final String codigo);

	/**
	 * Excludes the row with the given id. For a centre 5 with codigo X, calling (5, "X") gives
	 * false unless another centre also uses X.
	 */
	@Query(value = """
	 SELECT CASE WHEN COUNT(c) > 0 THEN true ELSE false END
	   FROM Centro c
	  WHERE c.id <> :id
	    AND c.codigo = :siglas
	""")
	Boolean existsOtherWithCodigo(Long id, String siglas);

	/**
	 * A Slice runs no count query. Because a collection is fetch-joined, Hibernate cannot apply
	 * the page limit in SQL and pages the loaded rows in memory.
	 */
	@Query("""
	   SELECT DISTINCT c
	     FROM Centro c
	     LEFT JOIN FETCH c.imagen i
	     LEFT JOIN FETCH c.asignaturas a
	ORDER BY c.codigo ASC
	  """)
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	Slice<Center> findSliceOrderByCodigoAsc(Pageable pageable);

	/**
	 * Descending order puts the nearest smaller code first, so the first element is the immediate
	 * predecessor.
	 */
	@Query("""
	   SELECT DISTINCT c
	     FROM Centro c
	     LEFT JOIN FETCH c.imagen i
	     LEFT JOIN FETCH c.asignaturas a
	    WHERE c.codigo < :codigo
	ORDER BY c.codigo DESC
	  """)
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	Slice<Center> findSliceBeforeCodigo(final String codigo, Pageable pageable);

	/**
	 * The counterpart of findSliceBeforeCodigo: codes strictly greater than the given one, nearest
	 * first.
	 */
	@Query("""
	   SELECT DISTINCT c
	     FROM Centro c
	     LEFT JOIN FETCH c.imagen i
	     LEFT JOIN FETCH c.asignaturas a
	    WHERE c.codigo > :codigo
	ORDER BY c.codigo ASC
	  """)
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	Slice<Center> findSliceAfterCodigo(String codigo, Pageable pageable);

	@Query("""
	   SELECT DISTINCT c
	     FROM Centro c
	     LEFT JOIN FETCH c.imagen i
	     LEFT JOIN FETCH c.asignaturas a
	ORDER BY c.codigo DESC
	  """)
	@QueryHints(@QueryHint(name = "hibernate.query.passDistinctThrough", value = "false"))
	Slice<Center> findSliceOrderByCodigoDesc(Pageable pageable);

	/**
	 * Checks every centre, with none excluded, unlike existsOtherWithCodigo.
	 */
	boolean existsByCodigo(String codigo);

}
