package app.exam;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Clase que mapea el identificador (Clave primaria) de la asociacion entre el alumno y el curso<br>
 * <br>
 * @see javax.persistence.Embeddable
 * @see java.io.Serializable
 * @see lombok.Getter
 * @see lombok.NoArgsConstructor
 * @see lombok.AllArgsConstructor
 **/
@Embeddable
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class StudentCourseId implements Serializable {


    private static final long serialVersionUID = -1556520611763127408L;


    /**
     * Id del alumno
     */
    @NotNull
    private Long alumnoId;


    /**
     * Id del curso
     */
    @NotNull
    private Long cursoId;


    /**
     * @see java.lang.Object#hashCode()
     * Redefinicioin del metodo hashCode teniendo en cuenta el alumnoId y el cursoId
     */
    @Override
    public int hashCode() {
        // The hash covers both key parts, so two ids are equal only when alumnoId and cursoId both
        // match.
        return Objects.hash(this.alumnoId, this.cursoId);
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     * Redefinicion del metodo equals comprobando si son de la misma clase y comparando alumnoId y cursoId
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // The check compares exact classes, so a subclass instance with the same ids is not equal.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        StudentCourseId that = (StudentCourseId) o;

        if (!Objects.equals(this.alumnoId, that.getAlumnoId())) {
            return false;
        }

        return Objects.equals(this.cursoId, that.getCursoId());
    }


    @Override
    public String toString() {
        // Only the two ids are printed, so nothing is loaded to produce this text.
        return "AlumnoCursoId(alumnoId=" + this.getAlumnoId() + ", cursoId=" + this.getCursoId() + ")";
    }
}
