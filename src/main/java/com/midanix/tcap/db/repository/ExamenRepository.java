/*
 * Provides exam persistence on top of the generic process operations in ProcessRepository. Nearly
 * every default method first loads the exam with its formula and models through
 * findExamenWithFormula. It then passes that exam to the matching process method, or passes null
 * when no exam has the id. Generation and correction pick a path from the sheet template and the
 * identification type. Full deletion runs bulk JPQL deletes in a fixed order inside one writable
 * transaction.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.ProcessListener;
import com.midanix.tcap.gui.main.TCap;

import app.alumnos.importacion.ProcessReport;
import app.alumnos.importacion.QuestionDto;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.ExamStatistics;
import app.dto.StudentGradeDto;
import app.enums.EstadoExamen;
import app.enums.IdentificationType;
import app.enums.TipoPregunta;
import app.exam.Exam;
import app.exam.Formula;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam3.ExamResult;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface ExamenRepository extends ProcessRepository, JpaRepository<Exam, Long> {
    /**
     * Uses LEFT fetch joins so an exam with no formula or no models is still found, and both
     * associations arrive already loaded with the exam.
     */
    @Query("""
            SELECT e
              FROM Examen e
         LEFT JOIN FETCH e.formula f
         LEFT JOIN FETCH e.models m
             WHERE e.id = :idExamen
           """)
    Optional<Exam> findExamenWithFormula(final Long idExamen);

    @Query("""
             SELECT f
               FROM Formula f
         INNER JOIN FETCH f.examen e
              WHERE e.id = :idExamen
            """)
    Optional<Formula> findFormulaByExamenId(final Long idExamen);

    /**
     * Returns null instead of an empty Optional when no formula is linked to the exam.
     */
    default Formula getFormulaByExamen(final Long idExamen) {
        return findFormulaByExamenId(idExamen).orElse(null);
    }

    default String[][] getExamenGrid(final Long idExamen) {
        return exportProcessTable(findExamenWithFormula(idExamen).orElse(null));
    }

    default Map<Long, QuestionDto> generateModelos(final Long idAsignatura, final Long idExamen, final TipoPregunta tipo, final boolean duplicar) {
        return mapProcessesById(idAsignatura, findExamenWithFormula(idExamen).orElse(null), tipo, duplicar);
    }

    @Transactional
    default ProcessReport generarExamen(final ProcessListener<String, ?> informador, final CourseOption cursoDto, final ExamSession examenDto,
                                        final String directorio, final IdentificationType tipo, final ExamUtils.SheetTemplate tipoPlantilla,
                                        final Integer preguntas, final Integer respuestas, final Integer columnas, final Integer preguntasColumna,
                                        final Formula formula, final boolean renombrar, final boolean borrarNotas) throws ProcessException {

        // A missing exam is not rejected at this point; null is passed on to the process methods.
        final Exam exam = findExamenWithFormula(examenDto.getId()).orElse(null);
        // The SECUNDARIA template takes the simple process, which receives no grid dimensions.
        // Every other template passes the question, answer and column counts.
        if (tipoPlantilla == ExamUtils.SheetTemplate.SECUNDARIA) {
            return executeProcessSimple(informador, cursoDto, exam, directorio, tipo, tipoPlantilla, formula, renombrar, borrarNotas, true, true);
        } else {
            // The last flag is true for barcode identification and otherwise comes from the
            // configuration. For example, CODIGO_BARRAS yields true even when
            // isCorregirSinAlumno() is false.
            return executeProcess(informador, cursoDto, exam, directorio, tipo, tipoPlantilla, preguntas, respuestas, columnas, preguntasColumna, formula, renombrar,
                    borrarNotas, true, tipo == IdentificationType.CODIGO_BARRAS ? true : ExamConfig.getInstance().isCorregirSinAlumno());
        }
    }

    @Transactional
    default ProcessReport corregirExamen(final List<ExamResult> resultados, final CourseOption cursoDto, final Long idExamen,
                                         final IdentificationType tipo, final ExamUtils.SheetTemplate tipoPlantilla,
                                         final Formula formula, final boolean renombrar) throws ProcessException {

        // The ternary binds looser than &&, so true is forced only when an edition is set and the
        // type is CODIGO_BARRAS. With a null edition and a barcode, the configuration value
        // decides.
        return executeWithGroups(cursoDto, findExamenWithFormula(idExamen).orElse(null), formula, renombrar,
                TCap.getInstance().getEdition() != null && tipo == IdentificationType.CODIGO_BARRAS ? true : ExamConfig.getInstance().isCorregirSinAlumno(), resultados);
    }

    @Transactional
    default ProcessReport corregirExamenBasico(final List<ExamResult> resultados, final CourseOption cursoDto, final Long idExamen,
                                               final IdentificationType tipo, final ExamUtils.SheetTemplate tipoPlantilla,
                                               final Formula formula, final boolean renombrar) throws ProcessException {

        // Differs from corregirExamen only in the flag: here a barcode forces true whatever the
        // edition.
        return executeWithGroups(cursoDto, findExamenWithFormula(idExamen).orElse(null), formula, renombrar,
                tipo == IdentificationType.CODIGO_BARRAS ? true : ExamConfig.getInstance().isCorregirSinAlumno(), resultados);
    }

    /**
     * Loads the exam and returns the process steps recorded for it as statistics.
     */
    default List<ExamStatistics> getCalificaciones(final Long idExamen) {
        return findStepsByProcess(findExamenWithFormula(idExamen).orElse(null));
    }

    default File generarFicheroNota(final Long idCentro, final Long idExamen, final Long idNota, final BigDecimal nota, final int modelo,
                                    final boolean marcar) {

        return generateReportFile(idCentro, findExamenWithFormula(idExamen).orElse(null), idNota, nota, modelo, marcar);
    }

    default List<StudentGradeDto> guardarNotas(final ProcessListener<String, ?> informador, final Long idCentro, final Long idExamen,
                                               final List<StudentGradeDto> dtos, final boolean marcar) {
        return processGroupItems(informador, idCentro, findExamenWithFormula(idExamen).orElse(null), dtos, marcar);
    }

    default List<File> exportarNotas(final Long idExamen, final List<Long> idsNota, final boolean marcar) throws IOException {
        return exportFiles(findExamenWithFormula(idExamen).orElse(null), idsNota, marcar);
    }

    /**
     * This bulk delete bypasses the persistence context and needs a writable transaction, such as
     * the one deleteExamenCompleto opens.
     */
    @Modifying
    @Query("""
            DELETE FROM CodigoBarras b
                  WHERE b.exam.id = :idExamen
            
            """)
    void deleteCodigosBarrasByExamenId(final Long idExamen);

    /**
     * Returns the number of rows changed, which is 0 when no exam has the id. cambiarEstado does
     * not call this method.
     */
    @Modifying
    @Query("""
            UPDATE Examen e
               SET e.state = :estado
             WHERE e.id = :idExamen
            """)
    int updateEstado(final Long idExamen, final EstadoExamen estado);

    @Transactional
    default void cambiarEstado(final Long idExamen, final EstadoExamen estado) {
        // Changes the state through attachRecord on the loaded entity, not through the bulk update
        // in updateEstado.
        attachRecord(findExamenWithFormula(idExamen).orElse(null), estado);
    }

    default void imprimirExamen(final CourseOption cursoDto, final Long idExamen, final String fichero, final boolean mostrarCodigo) {
        updateStatus(cursoDto, findExamenWithFormula(idExamen).orElse(null), fichero, mostrarCodigo);
    }

    @Modifying
    @Query("""
            DELETE FROM ModeloExamen m
                  WHERE m.exam.id = :idExamen
            
            """)
    void deleteModelosByExamenId(final Long idExamen);

    /**
     * The condition compares the formula's own id with the value passed in.
     */
    @Modifying
    @Query("""
            DELETE FROM Formula f
                  WHERE f.id = :idExamen
            
            """)
    void deleteFormulaByExamenId(final Long idExamen);

    @Modifying
    @Query("""
            DELETE FROM Examen e
                  WHERE e.id = :idExamen
            
            """)
    void deleteExamen(final Long idExamen);

    /**
     * Runs in one writable transaction, so a failure in any step rolls back all the earlier ones.
     */
    @Transactional
    default void deleteExamenCompleto(final Long idExamen) {
        // The process-level cleanup runs first. Then the rows for models, formula and barcodes are
        // deleted, and the exam row is deleted last.
        deleteProcess(idExamen);
        cancelProcess(idExamen);
        deleteModelosByExamenId(idExamen);
        deleteFormulaByExamenId(idExamen);
        deleteCodigosBarrasByExamenId(idExamen);
        deleteExamen(idExamen);
    }

    /**
     * Delegates the standard lookup to findExamenWithFormula. Any caller of findById therefore
     * receives the exam with its formula and models already fetched.
     */
    @Override
    @Query("""
            SELECT e
              FROM Examen e
         LEFT JOIN FETCH e.formula f
         LEFT JOIN FETCH e.models m
             WHERE e.id = :idExamen
           """)
    default Optional<Exam> findById(final Long idExamen) {
        return findExamenWithFormula(idExamen);
    }
}
