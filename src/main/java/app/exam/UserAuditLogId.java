/*
 * Composite key for an audit row of a user: the user id, the kind of DML stored as its enum name,
 * and the timestamp, each a read-only column. The no-args constructor leaves every field null for
 * JPA, while Lombok's all-args constructor rejects nulls through @NonNull. equals and hashCode use
 * the same three fields, so keys that compare equal always hash alike.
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

/**
 * Embeddable class for primary key of UserAuditLog
 */

@Getter
@AllArgsConstructor
@NoArgsConstructor
@Embeddable
public class UserAuditLogId implements Serializable {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 628431538162555998L;

	/** usuario de la auditoria */
	@Column(name = "usuario_id", nullable = false, insertable = false, updatable = false)
	@NotNull
	@NonNull
	private Long usuario;

	/** Tipo de DML ejecutada */
	@Column(name = "dml_type", nullable = false, insertable = false, updatable = false, length = 6)
	@NotNull
	@Enumerated(EnumType.STRING)
	@NonNull
	private DmlType dmlType;

	/** Fecha de creación del historial */
	@Column(name = "dml_timestamp", insertable = false, updatable = false, nullable = false)
	@NotNull
	@NonNull
	private LocalDateTime dmlTimestamp;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares; for example, user 7, UPDATE and one timestamp
		// give the same hash for every key built from those values.
		return Objects.hash(this.usuario, this.dmlType, this.dmlTimestamp);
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
		final UserAuditLogId other = (UserAuditLogId) o;
		if (!Objects.equals(this.usuario, other.getUsuario()))
			return false;
		if (!Objects.equals(this.dmlType, other.getDmlType()))
			return false;
		// LocalDateTime equality covers full precision, so two changes of the same type to user 7
		// are distinct keys if their timestamps differ by even a nanosecond.
		if (!Objects.equals(this.dmlTimestamp, other.getDmlTimestamp()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UsuarioAuditLogId(usuario=" + this.getUsuario() + ", dmlType=" + this.getDmlType() + ", dmlTimestamp="
				+ this.getDmlTimestamp() + ")";
	}
}
