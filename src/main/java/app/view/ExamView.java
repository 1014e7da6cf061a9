package app.view;

import app.exam.StudentCourse;
import app.exam.StudentCourseId;

import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

/**
 * Representa un vista de entidad de la entidad <code>StudentCourse</code>.
 *
 * @see StudentCourse
 */
@EntityView(StudentCourse.class)
public interface ExamView {
    /**
     * Devuelve el identificador de la entidad.
     *
     * @return el identificador de la entidad.
     */
    @IdMapping
    StudentCourseId getIdRef();

    /**
     * Devuelve una vista de entidad <code>StudentView</code> del campo
     * <code>student</code>.
     *
     * @return la vista del alumno.
     */
    StudentView getStudent();

    /**
     * Devuelve una vista de entidad <code>CorrectionView</code> del campo
     * <code>correction</code>.
     *
     * @return la vista del curso.
     */
    CorrectionView getCorrection();
}
