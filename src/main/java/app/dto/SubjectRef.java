/*
 * Immutable subject reference built from a full Subject, from a code alone, or from all three
 * fields; the generated equals compares id, code and name.
 */
package app.dto;

import com.midanix.components.misc.Misc;

import java.io.Serializable;

import app.exam.Subject;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class SubjectRef implements Identifiable, Serializable {

    private static final long serialVersionUID = 1342339828312524968L;

    private Long id;
    private String code;
    private String name;

    public SubjectRef(Subject asignatura) {
        super();
        id = asignatura.getId();
        code = asignatura.getCode();
        name = asignatura.getName();
    }

    /**
     * Leaves id and name null, so this does not equal a reference with the same code that has an
     * id.
     */
    public SubjectRef(String codigo) {
        super();
        id = null;
        code = codigo;
        name = null;
    }

    /**
     * Joins the code, a " - " separator and the name through Misc.buildString.
     */
    @Override
    public String toString() {
        return Misc.buildString(new Object[]{code, " - ", name});
    }
}
