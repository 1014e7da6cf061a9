/*
 * Holds an image linked one-to-one to an ExamAnswer in the rex_imagen table. Unlike the audited
 * image types, it has no Envers annotation on the class and extends AbstractImagen. @MapsId reuses
 * the ExamAnswer's key as this row's key, so setRespuestaEnExamen must come before persisting. The
 * constructors pass icons, bytes or paths to the superclass. Equality and hash codes depend only
 * on the id.
 */
package app.model;

import app.exam.ExamAnswer;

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

/**
 * UPDATE statements carry only changed columns. DIRTY locking guards against concurrent edits by
 * matching those columns' previous values rather than a version number.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "rex_imagen")
@org.hibernate.annotations.Table(appliesTo = "rex_imagen", comment = "Imágenes de respuestas en exámen")
@Getter
public class ExamAnswerImage extends AbstractImagen implements Serializable, Cloneable {

	private static final long serialVersionUID = -8164862074085748711L;
	
	@Column(updatable = false, nullable = false)
	@Id
	private Long id;
	
	/**
	 * The join column is id, so the key is also the reim_fk_respuesta foreign key to the exam
	 * answer.
	 */
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey (name = "reim_fk_respuesta"))
	@MapsId
	@NotAudited
	@Setter
	private ExamAnswer respuestaEnExamen;

	public ExamAnswerImage() {
		super();
	}

	public ExamAnswerImage(ImageIcon imagen) {
		super(imagen);
	}

	public ExamAnswerImage(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	public ExamAnswerImage(byte[] imagen) {
		super(imagen);
	}

	public ExamAnswerImage(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	/**
	 * Uses one path for both the image and the original. An IOException thrown by the superclass
	 * constructor propagates.
	 */
	public ExamAnswerImage(String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}

	public ExamAnswerImage(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}

	@Override
	public int hashCode() {
		// For example, id 10 gives 123450, and a long product that overflows int keeps only its
		// low 32 bits. All instances without an id share hash 31 until an id is assigned.
		if (id != null) { return (int) (id*12345); }
		else { return 31; }
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final ExamAnswerImage other = (ExamAnswerImage)obj;
		// Equal only on the same non-null id. Distinct unsaved instances are never equal, even
		// with identical image data.
		if (id != null && id.equals(other.getId())) { return true; }
		return false;
	}

	@Override
	public String toString() {
		return "RespuestaEnExamenImagen(super=" + super.toString() + ", id=" + getId() + ")";
	}

}
