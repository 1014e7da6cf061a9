/*
 * Maps a read-only audit row of table usuario_audit_log: a composite key of user id, DML type and
 * timestamp, JSON snapshots of the row before and after the change, and who made it. Every mapped
 * column, including those in the key, is neither insertable nor updatable, so JPA reads these
 * values but never writes them. The constructor fills only the key. The image getters decode hex
 * strings taken from the old snapshot through FileMisc.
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

/**
 * Persistent class for table "usuario_audit_log"
 */

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "usuario_audit_log")
@org.hibernate.annotations.Table(appliesTo = "usuario_audit_log", comment = "Versionado de usuarios")
@Check(constraints = "dml_type IN ('DELETE', 'INSERT', 'UPDATE')")
@TypeDef(name = "json", typeClass = JsonType.class)
public class UserAuditLog implements Serializable, Cloneable {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -8294595926465265501L;

	/** Clave primaria de auditoria usuarios */
	@EmbeddedId
	private UserAuditLogId auditId;

	/** antiguo objeto usuario */
	@Type(type = "json")
	@Column(name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> oldRowData = new HashMap<>();

	/** nuevo objeto usuario */
	@Type(type = "json")
	@Column(name = "new_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> newRowData = new HashMap<>();

	/** usuario que auditó el registro */
	@Column(name = "dml_created_by", nullable = false, updatable = false, insertable = false, length = 128)
	@NotNull
	@Size(max = 128)
	private String dmlCreatedBy;

	public UserAuditLog(final User user, final DmlType dmlType, final LocalDateTime dmlTimestamp) {
		this.auditId = new UserAuditLogId(user.getId(), dmlType, dmlTimestamp);
	}

	/** Imagen decodificada desde los datos antiguos del registro */
	public ImageIcon getImage() {
		// Reads the hex string under key "image" from the old snapshot only; when the key is
		// absent, get returns null and that null goes straight to FileMisc.
		return FileMisc.getImageIconFromHex(oldRowData.get("image"));
	}

	/** Imagen original decodificada desde los datos antiguos del registro */
	public ImageIcon getOriginal() {
		// Same lookup as getImage under key "original", again from oldRowData rather than
		// newRowData.
		return FileMisc.getImageIconFromHex(oldRowData.get("original"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Every instance shares one hash, the class's own, so hash-based collections rely on
		// equals alone, and the hash stays the same whatever auditId holds.
		return this.getClass().hashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final UserAuditLog other = (UserAuditLog) o;
		// Distinct objects match only when this auditId is non-null and equal to the other's, so
		// two separate instances that both have null keys are never equal.
		if (this.auditId == null || !this.auditId.equals(other.getAuditId())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Prints both JSON snapshots in full through the Lombok getters.
		return "UsuarioAuditLog(id=" + this.getAuditId() + ", oldRowData=" + this.getOldRowData() + ", newRowData="
				+ this.getNewRowData() + ", dmlCreatedBy=" + this.getDmlCreatedBy() + ")";
	}
}
