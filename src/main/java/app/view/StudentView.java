package app.view;

import app.exam.Student;

import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

/**
 * Representa un vista de entidad de la entidad <code>Student</code>.
 *
 * @see Student
 */
@EntityView(Student.class)
public interface StudentView {
    /**
     * Devuelve el campo <code>id</code> de la entidad.
     *
     * @return el identificador de la entidad.
     */
    @IdMapping
    Long getId();

    /**
     * Devuelve el campo <code>dni</code> de la entidad.
     *
     * @return el DNI del alumno.
     */
    String getDni();

    /**
     * Devuelve el campo <code>position</code> de la entidad.
     *
     * @return la posición del alumno.
     */
    Integer getPosition();

    /**
     * Devuelve el campo <code>name</code> de la entidad.
     *
     * @return el nombre del alumno.
     */
    String getName();

    /**
     * Devuelve el campo <code>surnames</code> de la entidad.
     *
     * @return los apellidos del alumno.
     */
    String getSurnames();
}
