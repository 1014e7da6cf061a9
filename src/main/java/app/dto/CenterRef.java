/*
 * Immutable center reference built from a full Center, from a code alone, or from all three
 * fields; toString yields only the code.
 */
package app.dto;

import java.io.Serializable;

import app.exam.Center;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class CenterRef implements Identifiable, Serializable {

    private static final long serialVersionUID = 1728634142546891249L;

    private Long id;
    private String code;
    private String name;

    public CenterRef(Center centro) {
        super();
        id = centro.getId();
        code = centro.getCode();
        name = centro.getName();
    }

    /**
     * Leaves id and name null, and the generated equals compares all three fields, so this does
     * not equal a reference that has an id or name set.
     */
    public CenterRef(String codigo) {
        super();
        id = null;
        code = codigo;
        name = null;
    }

    @Override
    public String toString() {
        return code;
    }
}
