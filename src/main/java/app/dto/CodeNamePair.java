package app.dto;

import com.midanix.components.misc.Misc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Representa un código con el nombre de un elemento. Tiene como campos:
 * <ul>
 * <li><code>id</code>: identificador del elemento.</li>
 * <li><code>codigo</code>: código del elemento.</li>
 * <li><code>nombre</code> nombre del elemento.</li>
 * </ul>
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public final class CodeNamePair implements Serializable {
    /** Identificador serial para la serialización. */
    private static final long serialVersionUID = -8442000589663151364L;

    /** Identificador de la entidad. */
    private final Long id;

    /** Código del elemento. */
    private final String code;

    /** Nombre del elemento. */
    private final String label;

    /**
     * Passes code, the separator and label to Misc.buildString; id is not part of the resulting
     * text, so two pairs that differ only in id print the same.
     */
    @Override
    public String toString() {
        return Misc.buildString(new Object[]{code, " - ", label});
    }
}
