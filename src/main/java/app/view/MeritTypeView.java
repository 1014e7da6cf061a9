package app.view;

import app.exam.Center;

import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

/**
 * Representa un vista de entidad de la entidad <code>Center</code>.
 *
 * @see Center
 */
@EntityView(Center.class)
public interface MeritTypeView {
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
     * @return el nombre de la entidad.
     */
    String getName();
}
