/*
 * Stores a center's image, with an optional original, as a JPA entity in its own table, at most
 * one row per center. The row's key is taken from the center through a one-to-one @MapsId link, so
 * a center has to be set before the entity is saved. Each constructor simply passes icons, byte
 * arrays or file paths on to AbstractImagen. Equality and hashing depend only on that shared key.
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

import app.exam.Center;

@DynamicInsert
@DynamicUpdate
@Getter
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "cen_imagen")
@org.hibernate.annotations.Table(appliesTo = "cen_imagen", comment = "Imágenes de centros")
public class CenterImage extends AbstractImagen
									implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 791425992196808673L;
	
	@Column(updatable= false, nullable= false)
	@Id
	private Long centerId;
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "ceni_fk_centro"))
	@MapsId
	@NotAudited
	@Setter private Center center;
	
	
	
	public CenterImage() {
		
		super();
	}

	public CenterImage(final ImageIcon imagen) {
		super(imagen);
	}

	public CenterImage(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	public CenterImage(final byte[] imagen) {
		super(imagen);
	}

	public CenterImage(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	/**
	 * Reads both the image and the original from the same file; read errors propagate as
	 * IOException.
	 */
	public CenterImage(final String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}
	
	public CenterImage(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	
	
	@Override
	public int hashCode() {
		
		// The long product is cast down to int, so centerId 7 gives 86415. An image not yet saved
		// always hashes to 31.
		return centerId != null ? (int) (centerId * 12345) : 31;
	}
	
	@Override
	public boolean equals(final Object obj) {
		
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		
		CenterImage other= (CenterImage) obj;
		
		// Two unsaved images with null keys are equal only when they are the same object, which
		// the identity check above handles.
		if (centerId != null && centerId.equals(other.getCenterId())) return true;
		
		return false;
	}
	
	@Override
	public String toString() {
		
		return "CentroImagen(super=" + super.toString() + ", id=" + getCenterId() + ")";
	}
}
