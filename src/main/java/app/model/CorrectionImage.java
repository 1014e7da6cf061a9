/*
 * Maps a correction's image and optional original to a table keyed by the correction itself. The
 * key field gets its value from the correction through a one-to-one @MapsId association, so the
 * correction must be set before the image can be saved. Constructors only delegate to
 * AbstractImagen with icons, byte arrays or file paths. Equality and hash code depend on the key
 * and nothing else.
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

import app.exam.Correction;

@DynamicInsert
@DynamicUpdate
@Getter
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "cor_imagen")
@org.hibernate.annotations.Table(appliesTo = "cor_imagen", comment = "Imágenes de correcciones")
public class CorrectionImage extends AbstractImagen
										implements Serializable, Cloneable {
	
	private static final long serialVersionUID= 6132159644031218885L;
	
	@Column(updatable= false, nullable= false)
	@Id
	private Long correctionId;
	/**
	 * The join column id doubles as this table's primary key. Envers does not audit this
	 * association.
	 */
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "cori_fk_correccion"))
	@MapsId
	@NotAudited
	@Setter private Correction correction;
	
	
	
	public CorrectionImage() {
		
		super();
	}

	public CorrectionImage(final ImageIcon imagen) {
		super(imagen);
	}

	public CorrectionImage(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	public CorrectionImage(final byte[] imagen) {
		super(imagen);
	}

	public CorrectionImage(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	public CorrectionImage(final String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}
	
	public CorrectionImage(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	
	
	@Override
	public int hashCode() {
		
		// When the product passes the int range, the cast keeps the low 32 bits: correctionId
		// 200000 gives 2469000000 as a long and -1825967296 as an int.
		return correctionId != null ? (int) (correctionId * 12345) : 31;
	}
	
	@Override
	public boolean equals(final Object obj) {
		
		if (this == obj) return true;
		// An exact class match is required, so only CorrectionImage instances are compared
		// further.
		if (obj == null || getClass() != obj.getClass()) return false;
		
		CorrectionImage other= (CorrectionImage) obj;
		
		if (correctionId != null && correctionId.equals(other.getCorrectionId())) return true;
		
		return false;
	}
	
	@Override
	public String toString() {
		
		// The printed label differs from the class name, and the id is read through the getter.
		return "CorreccionImagen(super=" + super.toString() + ", id=" + getCorrectionId() + ")";
	}
}
