// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: helpers for image files and image bytes.
package com.midanix.base.tool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Utilidades de imágenes.
 */
public final class ImageUtilities {

	private ImageUtilities() {
	}

	/** Indica si los bytes son una imagen que Java sabe leer. */
	public static boolean IsValidImage(byte[] datos) {
		if (datos == null || datos.length == 0) {
			return false;
		}
		try {
			return ImageIO.read(new ByteArrayInputStream(datos)) != null;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** Lee el contenido de un fichero de imagen. */
	public static byte[] getByteArrayFromImageFilename(String fichero) throws IOException {
		return Files.readAllBytes(Paths.get(fichero));
	}

	/** Icono de un fichero de imagen, o nulo si no existe o no se puede leer. */
	public static ImageIcon getImageIcon(String fichero) {
		if (fichero == null || !Files.isReadable(Paths.get(fichero))) {
			return null;
		}
		try {
			return new ImageIcon(Files.readAllBytes(Paths.get(fichero)));
		} catch (IOException e) {
			return null;
		}
	}
}
