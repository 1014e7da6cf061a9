// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// the placeholder image shown when a record has no image.
package com.midanix.components.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

public final class DefaultImage {

	/** Imagen "sin imagen": /img/noImage.png si existe, si no un recuadro gris con un aspa. */
	public static final ImageIcon noImage= crear();

	private DefaultImage() {
	}

	private static ImageIcon crear() {
		URL url= DefaultImage.class.getResource("/img/noImage.png");
		if (url != null) {
			return new ImageIcon(url);
		}
		BufferedImage imagen= new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g= imagen.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(235, 235, 235));
		g.fillRect(0, 0, 96, 96);
		g.setColor(Color.LIGHT_GRAY);
		g.setStroke(new BasicStroke(3));
		g.drawRect(1, 1, 93, 93);
		g.drawLine(20, 20, 76, 76);
		g.drawLine(76, 20, 20, 76);
		g.dispose();
		return new ImageIcon(imagen);
	}

	/** true si el icono es la imagen por defecto (o no hay icono). */
	public static boolean isDefault(ImageIcon icono) {
		return icono == null || icono == noImage || icono.getImage() == noImage.getImage();
	}
}
