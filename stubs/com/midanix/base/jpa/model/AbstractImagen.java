// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: JPA mapped superclass of the image entities (columns imagen and original).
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

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.MiscBase;

/**
 * Imagen de una entidad: {@code imagen} (la que se muestra, quizá reducida) y
 * {@code original} (la copia sin modificar). Las subclases definen el {@code @Id}.
 * Los iconos se codifican en PNG.
 */
@MappedSuperclass
public abstract class AbstractImagen implements Serializable {

	private static final long serialVersionUID= 1L;

	/** Imagen mostrada. */
	@Lob
	@Column(name = "imagen")
	private byte[] imagen;

	/** Imagen original. */
	@Lob
	@Column(name = "original")
	private byte[] original;

	protected AbstractImagen() {
	}

	protected AbstractImagen(ImageIcon imagen) {
		this.imagen= codificar(imagen);
	}

	protected AbstractImagen(ImageIcon imagen, ImageIcon original) {
		this.imagen= codificar(imagen);
		this.original= codificar(original);
	}

	protected AbstractImagen(byte[] imagen) {
		this.imagen= imagen;
	}

	protected AbstractImagen(byte[] imagen, byte[] original) {
		this.imagen= imagen;
		this.original= original;
	}

	/** Lee la imagen y la original de sus ficheros (pueden ser el mismo). */
	protected AbstractImagen(String imagenPath, String originalPath) throws IOException {
		this.imagen= imagenPath == null ? null : Files.readAllBytes(Paths.get(imagenPath));
		this.original= originalPath == null ? null : Files.readAllBytes(Paths.get(originalPath));
	}

	static byte[] codificar(ImageIcon icono) {
		if (icono == null) {
			return null;
		}
		try {
			return MiscBase.image2Array(icono, "png");
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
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
