/*
 * Maps an image owned one-to-one by an ExamQuestion onto the prex_imagen table, without Envers
 * auditing. Its id is derived from the ExamQuestion's key by @MapsId, so the question must be
 * attached before persisting. It can be attached through the generated setPreguntaEnExamen or the
 * equivalent setExamQuestion. The constructors hand icons, bytes or paths to AbstractImagen.
 * hashCode and equals depend only on the id.
 */
package app.model;

import app.exam.ExamQuestion;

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
 * Only changed or non-null columns are written. DIRTY locking compares the old values of the
 * changed columns instead of a version field.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "prex_imagen")
@org.hibernate.annotations.Table(appliesTo = "prex_imagen", comment = "Imágenes de preguntas en exámenes")
@Getter
public class ExamQuestionImage extends AbstractImagen implements Serializable, Cloneable {

	private static final long serialVersionUID = 261374615028191092L;
	
	@Column(updatable = false, nullable = false)
	@Id
	private Long id;
	
	/**
	 * The join column is the id column, so the peim_fk_pregunta_en_examen foreign key and the
	 * primary key are the same value.
	 */
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey (name = "peim_fk_pregunta_en_examen"))
	@MapsId
	@NotAudited
	@Setter
	private ExamQuestion preguntaEnExamen;

	/**
	 * Writes the same field as the Lombok setPreguntaEnExamen, and either one links the owner
	 * whose key becomes this id.
	 */
	public void setExamQuestion(final ExamQuestion examQuestion) {
		this.preguntaEnExamen = examQuestion;
	}

	public ExamQuestionImage() {
		super();
	}

	public ExamQuestionImage(ImageIcon imagen) {
		super(imagen);
	}

	public ExamQuestionImage(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	public ExamQuestionImage(byte[] imagen) {
		super(imagen);
	}

	public ExamQuestionImage(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	/**
	 * Passes the path twice, as image and original. Any IOException from the superclass
	 * constructor propagates.
	 */
	public ExamQuestionImage(String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}

	public ExamQuestionImage(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}

	@Override
	public int hashCode() {
		// For example, id 5 gives 61725, and long products outside int range keep their low 32
		// bits. Unsaved instances all hash to 31, which changes once the id is set.
		if (id != null) { return (int) (id*12345); }
		else { return 31; }
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final ExamQuestionImage other = (ExamQuestionImage)obj;
		// Distinct instances are equal only with the same non-null id, so two unsaved images never
		// match.
		if (id != null && id.equals(other.getId())) { return true; }
		return false;
	}

	@Override
	public String toString() {
		return "PreguntaEnExamenImagen(super=" + super.toString() + ", id=" + getId() + ")";
	}

}
