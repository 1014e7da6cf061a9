package app.view;

import app.exam.Subject;

import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

/**
 * Representa un vista de entidad de la entidad <code>Subject</code>.
 *
 * @see Subject
 */
@EntityView(Subject.class)
interface ContestView {
    /**
     * Devuelve el campo <code>id</code> de la entidad.
     *
     * @return el identificador de la entidad.
     */
    @IdMapping
    Long getId();

    /**
     * Devuelve el campo <code>code</code> de la entidad.
     *
     * @return el código del concurso.
     */
    String getCode();

    /**
     * Devuelve una vista de entidad <code>MeritTypeView</code> del campo
     * <code>merit</code>.
     *
     * @return la vista del campo <code>merit</code>.
     */
    MeritTypeView getMerit();
}
