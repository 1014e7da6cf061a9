/*
 * Stores an image tied one-to-one to a DevelopmentAnswer in the red_imagen table, with Envers
 * auditing the image columns. Its key is not generated. @MapsId takes it from the owning
 * DevelopmentAnswer, so the owner has to be set through setRespuesta before the entity is
 * persisted. The constructors only pass icons, byte arrays or file paths on to the superclass.
 * hashCode and equals compare only that shared key.
 */
package app.model;

import app.exam.DevelopmentAnswer;

import com.midanix.base.jpa.model.AbstractImagenAudit;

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
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * Only set or changed columns go into INSERT and UPDATE statements. DIRTY optimistic locking
 * checks the old values of the changed columns instead of a version column.
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "red_imagen")
@org.hibernate.annotations.Table(appliesTo = "red_imagen", comment = "Imágenes de las respuestas de desarrollo")
@Getter
public class DevelopmentAnswerImage extends AbstractImagenAudit implements Serializable, Cloneable {

	private static final long serialVersionUID = -180408293795896093L;

	@Column(updatable = false, nullable = false)
	@Id
	private Long id;
	
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey (name = "rdi_fk_respuesta"))
	@MapsId
	@NotAudited
	@Setter
	private DevelopmentAnswer respuesta;

	public DevelopmentAnswerImage() {
		super();
	}

	public DevelopmentAnswerImage(ImageIcon imagen) {
		super(imagen);
	}

	public DevelopmentAnswerImage(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	public DevelopmentAnswerImage(byte[] imagen) {
		super(imagen);
	}

	public DevelopmentAnswerImage(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	/**
	 * Passes the same path as both image and original. An IOException from the superclass
	 * constructor reaches the caller.
	 */
	public DevelopmentAnswerImage(String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}

	public DevelopmentAnswerImage(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}

	@Override
	public int hashCode() {
		// For example, id 3 gives 37035, and products beyond int range keep only their low 32
		// bits. A null id gives 31, so the hash moves once persistence assigns the id.
		if (id != null) { return (int) (id*12345); }
		else { return 31; }
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final DevelopmentAnswerImage other = (DevelopmentAnswerImage)obj;
		// The class check above excludes subclasses. Here two separate objects match only with
		// equal non-null ids, so unsaved images equal only themselves.
		if (id != null && id.equals(other.getId())) { return true; }
		return false;
	}

	@Override
	public String toString() {
		return "RespuestaDesarrolloImagen(super=" + super.toString() + ", id=" + getId() + ")";
	}

}
