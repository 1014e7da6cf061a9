/*
 * Immutable serializable center value; Lombok's @Value supplies the constructor, getters, equals
 * and hashCode.
 */
package app.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class CenterDto implements Serializable {

    private static final long serialVersionUID = -8735239188064665196L;

    private Long id;
    private String code;
    private String name;

    /**
     * Labels use codigo and nombre rather than the field names.
     */
    @Override
    public String toString() {
        return "CentroDto(id=" + getId() + ", codigo=" + getCode() + ", nombre=" + getName() + ")";
    }
}
