/*
 * Stores the image of a Pregunta, one per question, in the pre_imagen table, with Envers auditing
 * its image columns. The id is not generated. @MapsId copies it from the linked Pregunta, so
 * setPregunta has to run before persisting. The constructors only pass icons, bytes or paths to
 * AbstractImagenAudit. Equality and hashing use that shared id alone.
 */
package app.model;

import app.exam.Pregunta;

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
 * INSERT and UPDATE include only set or changed columns. DIRTY locking detects concurrent changes
 * by checking those columns' old values instead of a version column.
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pre_imagen")
@org.hibernate.annotations.Table(appliesTo = "pre_imagen", comment = "Imágenes de preguntas")
@Getter
public class QuestionImage extends AbstractImagenAudit implements Serializable, Cloneable {

	private static final long serialVersionUID = -1657811788717263435L;
	
	@Column(updatable = false, nullable = false)
	@Id
	private Long id;
	
	/**
	 * Joined on the id column, so pim_fk_pregunta ties this key to the question key. Envers leaves
	 * the link out of revisions.
	 */
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey (name = "pim_fk_pregunta"))
	@MapsId
	@NotAudited
	@Setter
	private Pregunta pregunta;

	public QuestionImage() {
		super();
	}

	public QuestionImage(ImageIcon imagen) {
		super(imagen);
	}

	public QuestionImage(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	public QuestionImage(byte[] imagen) {
		super(imagen);
	}

	public QuestionImage(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	/**
	 * The path serves as both the image and the original. An IOException raised by the superclass
	 * constructor propagates.
	 */
	public QuestionImage(String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}

	public QuestionImage(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}

	@Override
	public int hashCode() {
		// For example, id 7 gives 86415, and long products past int range keep only their low 32
		// bits. Unsaved images share hash 31, which changes once an id exists.
		if (id != null) { return (int) (id*12345); }
		else { return 31; }
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final QuestionImage other = (QuestionImage)obj;
		// Two separate objects are equal only when their non-null ids match, so unsaved instances
		// equal only themselves.
		if (id != null && id.equals(other.getId())) { return true; }
		return false;
	}

	@Override
	public String toString() {
		return "PreguntaImagen(super=" + super.toString() + ", id=" + getId() + ")";
	}

}
