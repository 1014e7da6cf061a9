/*
 * Maps an image that belongs one-to-one to an Answer2 onto the res_imagen table, and Envers audits
 * it. The primary key is not generated here. @MapsId derives it from the linked Answer2's key, so
 * setRespuesta must be called before persisting. The constructors only pass the image data, as
 * icons, bytes or paths, to the superclass. Equality and hashing rest only on that shared id.
 */
package app.model;

import app.exam.Answer2;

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
 * Dynamic insert and update send only the columns that are set or changed. DIRTY locking puts the
 * old values of the changed columns in the UPDATE's WHERE clause instead of using a version
 * column, so edits to different columns do not conflict.
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "res_imagen")
@org.hibernate.annotations.Table(appliesTo = "res_imagen", comment = "Imágenes de respuestas")
@Getter
public class AnswerImage extends AbstractImagenAudit implements Serializable, Cloneable {

	private static final long serialVersionUID = -2532739009848825731L;

	@Column(updatable = false, nullable = false)
	@Id
	private Long id;
	
	/**
	 * The join column is this row's own id, so the rim_fk_respuesta foreign key ties the image key
	 * to the answer key. Envers records the image data but not this link.
	 */
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey (name = "rim_fk_respuesta"))
	@MapsId
	@NotAudited
	@Setter
	private Answer2 respuesta;

	public AnswerImage() {
		super();
	}

	public AnswerImage(ImageIcon imagen) {
		super(imagen);
	}

	public AnswerImage(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	public AnswerImage(byte[] imagen) {
		super(imagen);
	}

	public AnswerImage(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	/**
	 * The one path is used as both the image and the original. Any IOException from the superclass
	 * constructor propagates.
	 */
	public AnswerImage(String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}

	public AnswerImage(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}

	@Override
	public int hashCode() {
		// For example, id 2 gives 2*12345 = 24690, and a larger long product is cut to its low 32
		// bits. Every unsaved instance hashes to 31, and the hash changes once the id is set.
		if (id != null) { return (int) (id*12345); }
		else { return 31; }
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final AnswerImage other = (AnswerImage)obj;
		// Two different instances are equal only when both have the same non-null id. An image
		// without an id equals only itself.
		if (id != null && id.equals(other.getId())) { return true; }
		return false;
	}

	@Override
	public String toString() {
		return "RespuestaImagen(super=" + super.toString() + ", id=" + getId() + ")";
	}

}
