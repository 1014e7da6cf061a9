package app.view;

import app.exam.Course;

import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

/**
 * Representa un vista de entidad de la entidad <code>Course</code>.
 *
 * @see Course
 */
@EntityView(Course.class)
public interface CorrectionView {
    /**
     * Devuelve el campo <code>id</code> de la entidad.
     *
     * @return el identificador de la entidad.
     */
    @IdMapping
    Long getId();

    /**
     * Devuelve el campo <code>name</code> de la entidad.
     *
     * @return el nombre del curso.
     */
    String getName();

    /**
     * Devuelve una vista de entidad <code>ContestView</code> del campo <code>contest</code>.
     *
     * @return la vista del concurso.
     */
    ContestView getContest();
}
