// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// image box: shows an image scaled to the field (or at its original size), keeps the original image,
// has a popup menu and an optional toolbar (open file, show in a new window); ImageMagick converts unreadable files.
package com.midanix.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

public class AplImageField extends JPanel {

	private static final long serialVersionUID= 1L;

	/** Modo de vista: la imagen a su tamaño. */
	public static final int ORIGINAL= 0;
	/** Modo de vista: la imagen ajustada al campo. */
	public static final int AJUSTAR= 1;

	/** Aviso de cambio de imagen (anterior, nueva). */
	public interface ImageChangeListener {
		void imageChanged(ImageIcon anterior, ImageIcon nueva);
	}

	private static String imageMagickPath;

	private final JLabel visor= new JLabel("", SwingConstants.CENTER);
	private final JScrollPane scroll= new JScrollPane(visor);
	private final JToolBar barra= new JToolBar();
	private final JButton btnAbrir= new JButton();
	private final JButton btnNuevaVentana= new JButton();
	private final ImagePopupMenu popupMenu;
	private ImageIcon imagen;
	private ImageIcon original;
	private int modo= AJUSTAR;
	private boolean toolBarVisible;
	private boolean toolBarInPopup= true;
	private String chooseTitle;
	private Window form;
	private ImageChangeListener changeListener;

	public AplImageField() {
		super(new BorderLayout());
		popupMenu= new ImagePopupMenu(this);
		scroll.setBorder(null);
		add(scroll, BorderLayout.CENTER);
		btnAbrir.setIcon(MiscComponent.getIcon("abrir18"));
		btnAbrir.setToolTipText(Misc.getComponentBundle("imagen.insertar"));
		btnAbrir.addActionListener(e -> popupMenu.insertImage());
		btnNuevaVentana.setIcon(MiscComponent.getIcon("ver18"));
		btnNuevaVentana.setToolTipText(Misc.getComponentBundle("imagen.ver"));
		btnNuevaVentana.addActionListener(e -> showImageInNewFrame());
		barra.setFloatable(false);
		barra.add(btnAbrir);
		barra.add(btnNuevaVentana);
		barra.setVisible(false);
		add(barra, BorderLayout.NORTH);
		MouseAdapter raton= new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					showImageInNewFrame();
				}
			}

			private void popup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					Rectangle r= SwingUtilities.convertRectangle(e.getComponent(), new Rectangle(e.getPoint()), AplImageField.this);
					popupMenu.mostrar(r.x, r.y);
				}
			}
		};
		visor.addMouseListener(raton);
		scroll.getViewport().addMouseListener(raton);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				pintar();
			}
		});
	}

	public AplImageField(ImageIcon icono) {
		this();
		setImageIcon(icono);
	}

	// ---------------------------------------------------------------- imagen

	/** Imagen que se ve; null si no hay imagen (la imagen por defecto no cuenta). */
	public ImageIcon getImageIcon() {
		return DefaultImage.isDefault(imagen) ? null : imagen;
	}

	/** Pone la imagen (también como original). */
	public void setImageIcon(ImageIcon icono) {
		setImageIcon(icono, icono);
	}

	/** Pone la imagen que se ve y la original. */
	public void setImageIcon(ImageIcon icono, ImageIcon original) {
		cambiarImagen(icono, original);
	}

	/** Cambia la imagen y avisa al listener. */
	void cambiarImagen(ImageIcon icono, ImageIcon original) {
		ImageIcon anterior= imagen;
		imagen= icono;
		this.original= original == null ? icono : original;
		pintar();
		if (changeListener != null) {
			changeListener.imageChanged(anterior, icono);
		}
	}

	ImageIcon getOriginalIcon() {
		return original == null ? imagen : original;
	}

	/** Imagen original (sin escalar) de la que se ve; null si no hay imagen. */
	public ImageIcon getOriginal() {
		return getOriginalIcon();
	}

	/** Descripción de la imagen actual (el fichero de donde se cargó; null si no ha cambiado). */
	public String getDescription() {
		return imagen == null ? null : imagen.getDescription();
	}

	public void setChangeListener(ImageChangeListener listener) {
		changeListener= listener;
	}

	// ---------------------------------------------------------------- vista

	/** Modo de vista: ORIGINAL (0) o AJUSTAR (1) al tamaño del campo. */
	public void fitImage(int modo) {
		this.modo= modo;
		pintar();
	}

	int getModo() {
		return modo;
	}

	private void pintar() {
		if (imagen == null || imagen.getIconWidth() <= 0) {
			visor.setIcon(null);
			return;
		}
		if (modo == ORIGINAL) {
			visor.setIcon(imagen);
		} else {
			Dimension d= scroll.getViewport().getExtentSize();
			int ancho= Math.max(1, d.width);
			int alto= Math.max(1, d.height);
			double escala= Math.min(1.0, Math.min((double) ancho / imagen.getIconWidth(), (double) alto / imagen.getIconHeight()));
			if (d.width <= 0 || d.height <= 0 || escala >= 1.0) {
				visor.setIcon(imagen);
			} else {
				visor.setIcon(new ImageIcon(imagen.getImage().getScaledInstance((int) Math.max(1, imagen.getIconWidth() * escala),
						(int) Math.max(1, imagen.getIconHeight() * escala), Image.SCALE_SMOOTH)));
			}
		}
		visor.revalidate();
		visor.repaint();
	}

	/** Muestra la imagen original en una ventana nueva. */
	public void showImageInNewFrame() {
		ImageIcon icono= getOriginalIcon();
		if (icono == null || DefaultImage.isDefault(icono)) {
			return;
		}
		Window duenyo= form != null ? form : SwingUtilities.getWindowAncestor(this);
		JDialog ventana= new JDialog(duenyo, Misc.getComponentBundle("imagen.ver"));
		ventana.add(new JScrollPane(new JLabel(icono)));
		ventana.pack();
		Rectangle pantalla= GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		ventana.setSize(Math.min(ventana.getWidth(), pantalla.width), Math.min(ventana.getHeight(), pantalla.height));
		ventana.setLocationRelativeTo(duenyo);
		ventana.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ventana.setVisible(true);
	}

	public ImagePopupMenu getPopupMenu() {
		return popupMenu;
	}

	// ---------------------------------------------------------------- barra de herramientas y ajustes

	public void setToolBarVisible(boolean visible) {
		toolBarVisible= visible;
		barra.setVisible(toolBarVisible && !toolBarInPopup);
	}

	/** true: las acciones solo están en el menú emergente; false: también en la barra del campo. */
	public void setToolBarInPopup(boolean enPopup) {
		toolBarInPopup= enPopup;
		barra.setVisible(toolBarVisible && !toolBarInPopup);
	}

	public void setButtonOpenFileVisible(boolean visible) {
		btnAbrir.setVisible(visible);
	}

	public void setButtonNewFrameVisible(boolean visible) {
		btnNuevaVentana.setVisible(visible);
	}

	public void setChooseTitle(String titulo) {
		chooseTitle= titulo;
	}

	public String getChooseTitle() {
		return chooseTitle == null ? Misc.getComponentBundle("imagen.insertar") : chooseTitle;
	}

	/** Ventana dueña de los diálogos del campo. */
	public void setForm(Window form) {
		this.form= form;
	}

	@Override
	public void setEnabled(boolean activo) {
		super.setEnabled(activo);
		btnAbrir.setEnabled(activo);
	}

	// ---------------------------------------------------------------- ImageMagick

	/** Carpeta de ImageMagick, para leer formatos que Java no entiende. */
	public static void setImageMagickPath(String ruta) {
		imageMagickPath= ruta;
	}

	/**
	 * Convierte con ImageMagick el fichero del icono (su descripción) a PNG y lo pone como imagen del icono.
	 * Lanza ClassCastException con el mensaje del error si no se puede leer.
	 */
	public static void convertToReadable(ImageIcon icono) {
		String fichero= icono.getDescription();
		if (imageMagickPath == null || imageMagickPath.isEmpty() || fichero == null) {
			throw new ClassCastException(Misc.getComponentBundle("msg.imagenNoLegible", String.valueOf(fichero)));
		}
		try {
			Path salida= Files.createTempFile("aplimagen", ".png");
			File magick= new File(imageMagickPath, Misc.getExe("magick"));
			ProcessBuilder pb= magick.exists() ? new ProcessBuilder(magick.getPath(), fichero, salida.toString())
					: new ProcessBuilder(new File(imageMagickPath, Misc.getExe("convert")).getPath(), fichero, salida.toString());
			Process proceso= pb.redirectErrorStream(true).start();
			proceso.getInputStream().readAllBytes();
			BufferedImage leida= proceso.waitFor() == 0 ? ImageIO.read(salida.toFile()) : null;
			Files.deleteIfExists(salida);
			if (leida == null) {
				throw new ClassCastException(Misc.getComponentBundle("msg.imagenNoLegible", fichero));
			}
			icono.setImage(leida);
		} catch (IOException e) {
			throw new ClassCastException(Misc.getComponentBundle("msg.imagenNoLegible", fichero) + " " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ClassCastException(Misc.getComponentBundle("msg.imagenNoLegible", fichero));
		}
	}
}
