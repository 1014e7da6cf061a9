/*
 * Read-side view of the question image audit table: each row records one insert, update or delete,
 * with the old and new row contents as JSON maps keyed by column name. Every column is marked
 * non-insertable and non-updatable, so Hibernate only reads these rows. The load methods turn the
 * hex-encoded image columns of either snapshot back into Swing icons.
 */
package app.exam;

import static java.util.Objects.nonNull;

import com.midanix.base.tool.FileMisc;
import com.midanix.components.type.DmlType;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Table;
import javax.swing.ImageIcon;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

@ToString
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pre_imagen_audit_log")
@org.hibernate.annotations.Table(appliesTo = "pre_imagen_audit_log", comment = "Versionado de imágenes de preguntas")
@Check(constraints = "dml_type IN ('DELETE', 'INSERT', 'UPDATE')")
@TypeDef(name = "json", typeClass = JsonType.class)
public class PreguntaImagenAuditLog implements Serializable, Cloneable {
    private static final long serialVersionUid = -1207501773306855560L;
    @EmbeddedId
    private PreguntaImagenAuditLogId id;
    @Type(type = "json")
    @Column(name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
    private final Map<String, String> oldRowData = new HashMap<>();
    @Type(type = "json")
    @Column(name = "new_row_data", columnDefinition = "json", updatable = false, insertable = false)
    private final Map<String, String> newRowData = new HashMap<>();
    @Column(name = "dml_created_by", nullable = false, updatable = false, insertable = false, length = 128)
    @NotNull
    @Size(max = 128)
    private String dmlCreatedBy;

    /**
     * Fills only the key, from the question's id, for use as a lookup value; the maps stay empty
     * and dmlCreatedBy null. pregunta must be non-null, and Lombok NonNull on the key fields
     * rejects a null id, type or timestamp.
     */
    public PreguntaImagenAuditLog(final Pregunta pregunta, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
        this.id = new PreguntaImagenAuditLogId(pregunta.getId(), dmlType, dmlTimestamp);
    }


    /**
     * Decodes the hex string stored under "imagen" in the old snapshot; the "original" and
     * new-snapshot variants below work the same way on their own keys.
     */
    @SuppressWarnings("unused")
    public ImageIcon loadOldImagen() {
        return FileMisc.getImageIconFromHex(oldRowData.get("imagen"));
    }


    @SuppressWarnings("unused")
    public ImageIcon loadOldOriginal() {
        return FileMisc.getImageIconFromHex(oldRowData.get("original"));
    }


    @SuppressWarnings("unused")
    public ImageIcon loadNewImagen() {
        return FileMisc.getImageIconFromHex(newRowData.get("imagen"));
    }


    @SuppressWarnings("unused")
    public ImageIcon loadNewOriginal() {
        return FileMisc.getImageIconFromHex(newRowData.get("original"));
    }


    /**
     * A per-class constant, consistent with the equals below, which matches only a non-null, equal
     * composite key.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }


    @SuppressWarnings("unused")
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (nonNull(obj) && getClass() == obj.getClass()) {
            final var that = (PreguntaImagenAuditLog) obj;
            return nonNull(this.id) && this.id.equals(that.getId());
        }
        return false;
    }
}
