/*
 * JPA entity for res_imagen_idioma that holds an image and its original for one answer
 * translation, audited through Hibernate Envers. Its primary key is shared with the
 * AnswerTranslation it maps to: @MapsId copies that entity's id into answerId, which is stored in
 * the join column id. Image storage, and the constructors' handling of icons, bytes and file
 * paths, come from the inherited audited image base class.
 */
package app.model;

import app.exam.AnswerTranslation;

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
 * Mapeo de la tabla res_imagen_idioma para guardar las imágenes por idioma de las respuestas.
 */
@Audited
@DynamicInsert
@DynamicUpdate
@Entity
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Table(name = "res_imagen_idioma")
@org.hibernate.annotations.Table(appliesTo = "res_imagen_idioma", comment = "Im\u00e1genes de respuestas por idiomas")
public class ResponseImageLocale extends AbstractImagenAudit implements Serializable, Cloneable {

    private static final long serialVersionUID = 6390048305004535853L;

    @Column(updatable = false, nullable = false)
    @Id
    @Getter
    private Long answerId;

    @OneToOne
    @JoinColumn(name = "id", foreignKey = @ForeignKey(name = "rii_fk_respuesta_idioma"))
    @MapsId
    @Setter
    @Getter
    @NotAudited
    private AnswerTranslation answer;

    public ResponseImageLocale() {
        super();
    }

    public ResponseImageLocale(final ImageIcon imagen) {
        super(imagen);
    }

    public ResponseImageLocale(final ImageIcon imagen, final ImageIcon original) {
        super(imagen, original);
    }

    public ResponseImageLocale(final byte[] imagen) {
        super(imagen);
    }

    public ResponseImageLocale(final byte[] imagen, final byte[] original) {
        super(imagen, original);
    }

    public ResponseImageLocale(final String imagenPath) throws IOException {
        // One path serves as both the image and the original.
        super(imagenPath, imagenPath);
    }

    public ResponseImageLocale(final String imagenPath, final String originalPath) throws IOException {
        super(imagenPath, originalPath);
    }

    @Override
    public int hashCode() {
        // For example, answerId 3 gives 37035, and large ids wrap when the long product is cast to
        // int. All entities without an id hash to 31.
        if (answerId != null) {
            return (int) (answerId * 12345);
        }
        return 31;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ResponseImageLocale other = (ResponseImageLocale) o;
        // Equality rests only on answerId, so two instances without an id are equal only when they
        // are the same object.
        if ((answerId != null) && (answerId.equals(other.getAnswerId()))) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "RespuestaImagenIdioma(super=" + super.toString() + ", id=" + getAnswerId() + ")";
    }

}
