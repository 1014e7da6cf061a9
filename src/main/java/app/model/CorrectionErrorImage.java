/*
 * Persists the image attached to a correction error, plus an optional original, as an entity whose
 * primary key is the error's own key. The one-to-one link carries @MapsId, so the error must be
 * set before saving for the key to exist. Every constructor forwards icons, bytes or file paths to
 * AbstractImagen. Identity, for equals and hashCode, is that key alone.
 */
package app.model;

import com.midanix.base.jpa.model.AbstractImagen;

import java.io.IOException;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.envers.NotAudited;

import app.exam.CorregirError;

/**
 * Dynamic insert and update write only non-null or changed columns. DIRTY optimistic locking
 * relies on this: each update is guarded by the columns it changes rather than by a version field.
 */
@DynamicInsert
@DynamicUpdate
@Getter
@Entity(name = "CorregirErrorImagen")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "core_imagen")
@org.hibernate.annotations.Table(appliesTo = "core_imagen", comment = "Imágenes de errores de correcciones")
public class CorrectionErrorImage extends AbstractImagen
												implements Serializable, Cloneable {
	
	private static final long serialVersionUID= 6132159644031218885L;
	
	/**
	 * The key has no setter; it is copied from correctionError on persist and is never updated.
	 */
	@Column(updatable= false, nullable= false)
	@Id
	private Long correctionErrorId;
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "corei_fk_correccion"))
	@MapsId
	@NotAudited
	@Setter private CorregirError correctionError;
	
	
	
	public CorrectionErrorImage() {
		
		super();
	}
	
	public CorrectionErrorImage(final ImageIcon imagen) {
		super(imagen);
	}

	public CorrectionErrorImage(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	public CorrectionErrorImage(final byte[] imagen) {
		super(imagen);
	}

	public CorrectionErrorImage(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	public CorrectionErrorImage(final String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}
	
	public CorrectionErrorImage(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	
	
	@Override
	public int hashCode() {
		
		// For example, correctionErrorId 3 hashes to 37035; a null key hashes to 31.
		return correctionErrorId != null ? (int) (correctionErrorId * 12345) : 31;
	}
	
	@Override
	public boolean equals(final Object obj) {
		
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		
		CorrectionErrorImage other= (CorrectionErrorImage) obj;
		
		// Compares keys through the other object's getter; a null key never equals another
		// instance.
		if (correctionErrorId != null && correctionErrorId.equals(other.getCorrectionErrorId())) return true;
		
		return false;
	}
	
	@Override
	public String toString() {
		
		return "CorregirErrorImagen(super=" + super.toString() + ", id=" + getCorrectionErrorId() + ")";
	}
}
