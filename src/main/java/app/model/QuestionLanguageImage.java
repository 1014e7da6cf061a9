/*
 * Maps a PreguntaIdioma's image onto the pre_imagen_idioma table, one image per row of
 * PreguntaIdioma, audited by Envers. The key is not generated. @MapsId takes it from the linked
 * PreguntaIdioma, so setPreguntaIdioma must be called before the entity is persisted. The
 * constructors forward icons, byte arrays or paths to AbstractImagenAudit. hashCode and equals
 * consider only the shared key.
 */
package app.model;

import app.exam.PreguntaIdioma;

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
 * Dynamic SQL writes only set or modified columns. DIRTY optimistic locking matches the old values
 * of those columns in the WHERE clause instead of relying on a version column.
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "pre_imagen_idioma")
@org.hibernate.annotations.Table(appliesTo = "pre_imagen_idioma", comment = "Imágenes de preguntas por idiomas")
@Getter
public class QuestionLanguageImage extends AbstractImagenAudit implements Serializable, Cloneable {

	private static final long serialVersionUID = -6603513417754116015L;

	@Column(updatable = false, nullable = false)
	@Id
	private Long id;
	
	@OneToOne
	@JoinColumn(name = "id", foreignKey = @ForeignKey (name = "pii_fk_pregunta_idioma"))
	@MapsId
	@NotAudited
	@Setter
	private PreguntaIdioma preguntaIdioma;

	public QuestionLanguageImage() {
		super();
	}

	public QuestionLanguageImage(ImageIcon imagen) {
		super(imagen);
	}

	public QuestionLanguageImage(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	public QuestionLanguageImage(byte[] imagen) {
		super(imagen);
	}

	public QuestionLanguageImage(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	/**
	 * Passes the single path as both image and original. The superclass constructor's IOException
	 * propagates.
	 */
	public QuestionLanguageImage(String imagenPath) throws IOException {
		super(imagenPath, imagenPath);
	}

	public QuestionLanguageImage(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}

	@Override
	public int hashCode() {
		// For example, id 8 gives 98760, and overflowing long products keep their low 32 bits.
		// Instances without an id hash to 31 until one is assigned.
		if (id != null) { return (int) (id*12345); }
		else { return 31; }
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null || getClass() != obj.getClass()) { return false; }
		final QuestionLanguageImage other = (QuestionLanguageImage)obj;
		// Separate instances are equal only with the same non-null id. An image that has no id yet
		// equals only itself.
		if (id != null && id.equals(other.getId())) { return true; }
		return false;
	}

	@Override
	public String toString() {
		return "PreguntaImagenIdioma(super=" + super.toString() + ", id=" + getId() + ")";
	}

}
