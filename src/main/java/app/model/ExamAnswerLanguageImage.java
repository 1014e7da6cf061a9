/*
 * Keeps an image for an ExamLanguageAnswer, one image per answer, in the rex_imagen_idioma table.
 * The class has no Envers auditing and builds on AbstractImagen. Its key comes from the
 * ExamLanguageAnswer through @MapsId, so setRespuestaEnExamenIdioma has to be called before the
 * entity is saved. The constructors forward icons, byte arrays or file paths to the superclass.
 * equals and hashCode look only at that shared key.
 */
package app.model;

import app.exam.ExamLanguageAnswer;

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
 * Dynamic SQL writes only set or modified columns. DIRTY locking checks the previous values of
 * those columns in the WHERE clause in place of a version column.
 */
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "rex_imagen_idioma")
@org.hibernate.annotations.Table(appliesTo = "rex_imagen_idioma", comment = "Imágenes de respuestas de exámenes por idiomas")
@Getter
public class ExamAnswerLanguageImage extends AbstractImagen implements Serializable, Cloneable {

	private static final long serialVersionUID = -9191991188119505688L;
	
	@Column(updatable = false, nullable = false)
	@Id
	private Long id;
	
	/**
	 * Joined on id, so the rxo_fk_respuesta_en_examen_idioma foreign key runs from this key to the
	 * answer's key.
	 */
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey (name = "rxo_fk_respuesta_en_examen_idioma"))
	@MapsId
	@NotAudited
	@Setter
	private ExamLanguageAnswer respuestaEnExamenIdioma;

	public ExamAnswerLanguageImage() {
		super();
	}

	public ExamAnswerLanguageImage(ImageIcon imagen) {
		super(imagen);
	}

	public ExamAnswerLanguageImage(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	public ExamAnswerLanguageImage(byte[] imagen) {
		super(imagen);
	}

	public ExamAnswerLanguageImage(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	/**
	 * Treats the single path as both the image and the original. The superclass constructor's
	 * IOException passes through.
	 */
	public ExamAnswerLanguageImage(String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}

	public ExamAnswerLanguageImage(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}

	@Override
	public int hashCode() {
		// For example, id 4 gives 4*12345 = 49380, and overflowing products keep only their low 32
		// bits. A null id yields 31, and the value changes after the id is set.
		if (id != null) { return (int) (id*12345); }
		else { return 31; }
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final ExamAnswerLanguageImage other = (ExamAnswerLanguageImage)obj;
		// Separate instances match only when their non-null ids are equal. Without an id, an image
		// equals only itself.
		if (id != null && id.equals(other.getId())) { return true; }
		return false;
	}

	@Override
	public String toString() {
		return "RespuestaEnExamenImagenIdioma(super=" + super.toString() + ", id=" + getId() + ")";
	}

}
