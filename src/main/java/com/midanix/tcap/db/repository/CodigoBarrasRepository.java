/*
 * Lists every barcode range as a flat DTO holding the centre code, subject name, course code, exam
 * description and the range's initial and final codes. The inner joins leave out any barcode whose
 * exam, course, subject or centre link is absent. Rows come back in barcode id order.
 */
package com.midanix.tcap.db.repository;

import app.dto.BarcodeDto;
import app.exam.Barcode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface CodigoBarrasRepository extends ResultadoRepository, JpaRepository<Barcode, Long> {

    /**
     *
     * @return lista de DTOs con los campos necesarios
     */
    @Query(
          """
              SELECT new app.dto.BarcodeDto (
                c.codigo, a.nombre, k.codigo, e.description, b.initialCode, b.finalCode)
                FROM CodigoBarras b
          INNER JOIN b.exam e
          INNER JOIN e.course k
          INNER JOIN k.asignatura a
          INNER JOIN a.centro c
            ORDER BY b.id
          """
    )
    List<BarcodeDto> findAllDtos();

}
