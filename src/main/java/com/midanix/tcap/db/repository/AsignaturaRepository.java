/*
 * Looks up subjects together with their centre and the centre's optional image, finding a subject
 * either by id or by centre and code, and lists subject references for a group.
 */
package com.midanix.tcap.db.repository;

import app.dto.SubjectRef;
import app.exam.Subject;
import app.exam2.ExamConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Interface para acceso a datos de asignaturas
 */
@Repository
@Transactional(readOnly = true)
public interface AsignaturaRepository extends JpaRepository<Subject, Long> {
    
    @Query(	"          SELECT a\n" +
		    "            FROM Asignatura a\n" +
		    "INNER JOIN FETCH a.centro c\n" +
	 	    " LEFT JOIN FETCH c.imagen i\n" +
    	    "           WHERE a.id = :idAsignatura\n" )
	Optional<Subject> findByIdWithCentro(Long idAsignatura);
    
    @Query( "          SELECT a\n"
    		+ "            FROM Asignatura a\n"
    		+ "INNER JOIN FETCH a.centro c\n"
    		+ " LEFT JOIN FETCH c.imagen i\n"
    		+ "           WHERE c.id = :idCentro\n"
    		+ "             AND a.codigo = :codigoAsignatura\n" )
    Optional<Subject> findByCentroAndCodigo( final Long idCentro, final String codigoAsignatura);

	/**
	 * Without an id, the subject is matched by its centre id and code, so the centre must then be
	 * non-null; with an id, centre and code are not used.
	 */
	default Optional<Subject> findMatching(final Subject asignatura) {
		if (asignatura.getId() == null)
			return findByCentroAndCodigo(asignatura.getCenter().getId(), asignatura.getCode());
		else
			return findByIdWithCentro(asignatura.getId());
	}

	@Transactional
    default void removeAsignatura(Long idAsignatura) {
    	deleteById(idAsignatura);
    }

    /**
     * Derived queries on the code across all centres, unlike findByCentroAndCodigo.
     */
    public boolean existsByCodigo(final String codigoAsignatura);

    public long countByCodigo(final String codigoAsignatura);
    
    /**
     * DISTINCT turns a subject with several courses in the group into a single entry; entries are
     * sorted by code.
     */
    @Query("    SELECT DISTINCT new app.dto.SubjectRef (\n"
    	 + "        a.id, a.codigo, a.nombre)\n"
    	 + "      FROM Asignatura a\n"
    	 + "INNER JOIN a.cursos k\n"
    	 + "INNER JOIN k.grupo g\n"
    	 + "     WHERE g.id = :idGrupo\n"
    	 + "       AND a.centro.id = :idCentro\n"
    	 + "  ORDER BY a.codigo\n")
    List<SubjectRef> findItemsByGrupoAndCentro(Long idGrupo, Long idCentro);

    /**
     * Takes the group from the global exam configuration, which must return a non-null group.
     */
    default List<SubjectRef> findItemsByCentro(Long idCentro) {
    	return findItemsByGrupoAndCentro(ExamConfig.getInstance().getGroup().getId(), idCentro);
    }
    
	@Override
	default Optional<Subject> findById(Long id) {
        return findByIdWithCentro(id);
    }
}
