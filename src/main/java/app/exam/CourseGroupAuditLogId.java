/*
 * Composite key of a group audit record made of the group id, the kind of DML operation and its
 * timestamp, so a group has at most one record per operation kind and instant. Equality and hash
 * use all three fields.
 */
package app.exam;

import com.midanix.components.type.DmlType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class CourseGroupAuditLogId implements Serializable {

	private static final long serialVersionUID = 117084027489326824L;

	@Column(name = "grupo_id", nullable = false, insertable = false, updatable = false)
	@NotNull
	@NonNull
	private Long grupo;

	/**
	 * Stored by enum name, at most six characters, in dml_type.
	 */
	@Column(name = "dml_type", nullable = false, insertable = false, updatable = false, length = 6)
	@NotNull
	@Enumerated(EnumType.STRING)
	@NonNull
	private DmlType dmlType;

	@Column(name = "dml_timestamp", insertable = false, updatable = false, nullable = false)
	@NotNull
	@NonNull
	private LocalDateTime dmlTimestamp;

	@Override
	public int hashCode() {
		return Objects.hash(grupo, dmlType, dmlTimestamp);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final CourseGroupAuditLogId other = (CourseGroupAuditLogId) o;
		// Objects.equals treats two nulls as equal, so two keys built by the no-args constructor
		// compare equal.
		return Objects.equals(grupo, other.getGrupo()) && Objects.equals(dmlType, other.getDmlType())
				&& Objects.equals(dmlTimestamp, other.getDmlTimestamp());
	}

	@Override
	public String toString() {
		return "GrupoAuditLogId(grupo=" + getGrupo() + ", dmlType=" + getDmlType() + ", dmlTimestamp="
				+ getDmlTimestamp() + ")";
	}

}
