/*
 * Holds the image, and an optional original, for a development question placed in an exam, as its
 * own entity in its own table. Its key is the question's key, obtained through a one-to-one
 * @MapsId association, so the question must be set before the entity is saved. The constructors do
 * nothing beyond handing icons, byte arrays or file paths to AbstractImagen. Equality and hashing
 * look only at that key.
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

import app.exam.ExamDevelopmentQuestion;

@DynamicInsert
@DynamicUpdate
@Getter
@Entity(name = "PreguntaDesarrolloEnExamenImagen")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pdex_imagen")
@org.hibernate.annotations.Table(appliesTo = "pdex_imagen", comment = "Imágenes de las preguntas de desarollo en exámenes")
public class ExamEssayQuestionImage extends AbstractImagen
														implements Serializable, Cloneable {
	
	private static final long serialVersionUID= -5248415121366178117L;
	
	@Column(updatable= false, nullable= false)
	@Id
	private Long questionId;
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "pdim_fk_pregunta_en_examen"))
	@MapsId
	@NotAudited
	@Setter private ExamDevelopmentQuestion examQuestion;
	
	
	
	public ExamEssayQuestionImage() {
		
		super();
	}

	public ExamEssayQuestionImage(final ImageIcon imagen) {
		super(imagen);
	}

	public ExamEssayQuestionImage(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}
	
	public ExamEssayQuestionImage(final byte[] imagen) {
		super(imagen);
	}

	public ExamEssayQuestionImage(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}
	
	public ExamEssayQuestionImage(final String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}
	
	/**
	 * Reads the image and the original from two separate files; any read failure propagates as
	 * IOException.
	 */
	public ExamEssayQuestionImage(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
	
	
	
	@Override
	public int hashCode() {
		
		// For example, questionId 10 hashes to 123450; an unsaved question image hashes to 31.
		return questionId != null ? (int) (questionId * 12345) : 31;
	}
	
	@Override
	public boolean equals(final Object obj) {
		
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		
		ExamEssayQuestionImage other= (ExamEssayQuestionImage) obj;
		
		// With a null questionId this returns false, so unsaved instances match only through the
		// identity check.
		if (questionId != null && questionId.equals(other.getQuestionId())) return true;
		
		return false;
	}
	
	@Override
	public String toString() {
		
		// The label printed is the entity name, not the class name.
		return "PreguntaDesarrolloEnExamenImagen(super=" + super.toString() + ", id=" + getQuestionId() + ")";
	}
}
