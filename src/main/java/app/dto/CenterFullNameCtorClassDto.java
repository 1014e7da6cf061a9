/*
 * Same fields as CenterFullNameClassDto but a distinct type, so instances of the two never compare
 * equal; @Value supplies the all-fields constructor in declared order.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class CenterFullNameCtorClassDto implements Serializable {

    private static final long serialVersionUID = 7266208697276919330L;

    private Long id;
    private String code;
    private String name;
    private String asiCode;
    private String asiName;

    @Override
    public String toString() {
        return "CentroFullNombreCtorClassDto(id=" + getId() + ", codigo=" + getCode() + ", nombre=" + getName() + ", asiCodigo=" + getAsiCode()
                + ", asiNombre=" + getAsiName() + ")";
    }
}
