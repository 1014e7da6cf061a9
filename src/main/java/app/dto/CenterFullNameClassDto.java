/*
 * Immutable serializable center value that also carries the asi code and name; @Value supplies the
 * all-fields constructor in declared order, plus getters, equals and hashCode.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class CenterFullNameClassDto implements Serializable {

    private static final long serialVersionUID = -6192578828253811048L;

    private Long id;
    private String code;
    private String name;
    private String asiCode;
    private String asiName;

    @Override
    public String toString() {
        return "CentroFullNombreClassDto(id=" + getId() + ", codigo=" + getCode() + ", nombre=" + getName() + ", asiCodigo=" + getAsiCode()
                + ", asiNombre=" + getAsiName() + ")";
    }
}
