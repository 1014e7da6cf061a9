/*
 * Maps an audit record of a change to a group row: the group, the DML operation and when, JSON
 * snapshots of the row before and after, and who made the change. Every column is insertable=false
 * and updatable=false, so these fields are read from the table and never written through this
 * class.
 */
package app.exam;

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

import org.hibernate.annotations.Check;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "grupo_audit_log")
@org.hibernate.annotations.Table(appliesTo = "grupo_audit_log", comment = "Versionado de grupos")
@Check(constraints = "dml_type IN ('DELETE', 'INSERT', 'UPDATE')")
@TypeDef(name = "json", typeClass = JsonType.class)
public class CourseGroupAuditLog implements Serializable, Cloneable {

	private static final long serialVersionUID = 5711749735195679481L;

	@EmbeddedId
	private CourseGroupAuditLogId id;

	/**
	 * Kept as a JSON column through the JsonType registered as json; the map is final and starts
	 * empty.
	 */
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

	public CourseGroupAuditLog(final CourseGroup group, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
		// Only the key is set here; both maps stay empty and dmlCreatedBy stays null. The key's
		// Lombok null checks throw NullPointerException if the group has no id yet.
		this.id = new CourseGroupAuditLogId(group.getId(), dmlType, dmlTimestamp);
	}

	/**
	 * Las imágenes se guardan en hexadecimal en los datos antiguos de la fila.
	 */
	public ImageIcon getImage() {
		// Decodes the image entry of the before-change snapshot, not of newRowData.
		return FileMisc.getImageIconFromHex(this.oldRowData.get("image"));
	}

	public ImageIcon getOriginalImage() {
		return FileMisc.getImageIconFromHex(this.oldRowData.get("original"));
	}

	@Override
	public int hashCode() {
		// All instances share one hash, so it stays stable if the id changes; equality rests on
		// the id alone.
		return getClass().hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final CourseGroupAuditLog other = (CourseGroupAuditLog) o;
		// With a null id an instance equals only itself.
		return id != null && id.equals(other.getId());
	}

	@Override
	public String toString() {
		return "GrupoAuditLog(id=" + getId() + ", oldRowData=" + getOldRowData() + ", newRowData=" + getNewRowData()
				+ ", dmlCreatedBy=" + getDmlCreatedBy() + ")";
	}

}
