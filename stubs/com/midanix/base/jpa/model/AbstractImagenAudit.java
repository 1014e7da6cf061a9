// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: JPA mapped superclass of the Envers-audited image entities (columns imagen and original).
package com.midanix.base.jpa.model;

import java.io.IOException;

import javax.persistence.MappedSuperclass;
import javax.swing.ImageIcon;

import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;

/**
 * Imagen de una entidad auditada con Envers: las columnas {@code imagen} y {@code original}
 * de {@link AbstractImagen} también se auditan. Las subclases definen el {@code @Id}.
 */
@Audited
@AuditOverride(forClass = AbstractImagen.class)
@MappedSuperclass
public abstract class AbstractImagenAudit extends AbstractImagen {

	private static final long serialVersionUID= 1L;

	protected AbstractImagenAudit() {
	}

	protected AbstractImagenAudit(ImageIcon imagen) {
		super(imagen);
	}

	protected AbstractImagenAudit(ImageIcon imagen, ImageIcon original) {
		super(imagen, original);
	}

	protected AbstractImagenAudit(byte[] imagen) {
		super(imagen);
	}

	protected AbstractImagenAudit(byte[] imagen, byte[] original) {
		super(imagen, original);
	}

	protected AbstractImagenAudit(String imagenPath, String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
}
