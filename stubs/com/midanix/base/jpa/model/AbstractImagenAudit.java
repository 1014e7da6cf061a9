// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: JPA mapped superclass of the Envers-audited image entities (columns imagen and original).
package com.midanix.base.jpa.model;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.swing.ImageIcon;

import org.hibernate.envers.Audited;

/**
 * Imagen de una entidad auditada con Envers (sus columnas también se auditan):
 * {@code imagen} (la que se muestra, quizá reducida) y {@code original} (la copia sin modificar). Las subclases definen el {@code @Id}.
 * Los iconos se codifican en PNG.
 */
@Audited
@MappedSuperclass
public abstract class AbstractImagenAudit implements Serializable {

	private static final long serialVersionUID= 1L;

	/** Imagen mostrada. */
	@Lob
	@Column(name = "imagen")
	private byte[] imagen;

	/** Imagen original. */
	@Lob
	@Column(name = "original")
	private byte[] original;

	protected AbstractImagenAudit() {
	}

	protected AbstractImagenAudit(ImageIcon imagen) {
		this.imagen= AbstractImagen.codificar(imagen);
	}

	protected AbstractImagenAudit(ImageIcon imagen, ImageIcon original) {
		this.imagen= AbstractImagen.codificar(imagen);
		this.original= AbstractImagen.codificar(original);
	}

	protected AbstractImagenAudit(byte[] imagen) {
		this.imagen= imagen;
	}

	protected AbstractImagenAudit(byte[] imagen, byte[] original) {
		this.imagen= imagen;
		this.original= original;
	}

	/** Lee la imagen y la original de sus ficheros (pueden ser el mismo). */
	protected AbstractImagenAudit(String imagenPath, String originalPath) throws IOException {
		this.imagen= imagenPath == null ? null : Files.readAllBytes(Paths.get(imagenPath));
		this.original= originalPath == null ? null : Files.readAllBytes(Paths.get(originalPath));
	}


	public byte[] getImagen() {
		return imagen;
	}

	public void setImagen(byte[] imagen) {
		this.imagen= imagen;
	}

	public byte[] getOriginal() {
		return original;
	}

	public void setOriginal(byte[] original) {
		this.original= original;
	}

	/** Icono de la imagen, o nulo si no hay. */
	public ImageIcon getImagenIcon() {
		return imagen == null ? null : new ImageIcon(imagen);
	}

	/** Icono de la imagen original; si no hay original, el de la imagen. */
	public ImageIcon getOriginalIcon() {
		return original == null ? getImagenIcon() : new ImageIcon(original);
	}

	/** Guarda una copia de la imagen actual como original. */
	public void guardarCopia() {
		original= imagen == null ? null : Arrays.copyOf(imagen, imagen.length);
	}

	@Override
	public String toString() {
		return "imagen=" + (imagen == null ? "null" : imagen.length + " bytes")
				+ ", original=" + (original == null ? "null" : original.length + " bytes");
	}
}
