// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// popup menu of an AplImageField: insert from file, copy, paste, view, delete, original size, flatten and resize.
package com.midanix.components;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;

public class ImagePopupMenu extends JPopupMenu {

	private static final long serialVersionUID= 1L;

	private final AplImageField campo;
	private final JMenuItem itemInsertar;
	private final JMenuItem itemCopiar;
	private final JMenuItem itemPegar;
	private final JMenuItem itemVer;
	private final JMenuItem itemBorrar;
	private final JMenuItem itemOriginal;
	private final JMenuItem itemAplanar;
	private final JMenuItem itemRedimensionar;

	public ImagePopupMenu(AplImageField campo) {
		this.campo= campo;
		itemInsertar= item("imagen.insertar", 33, e -> insertImage());
		itemPegar= item("imagen.pegar", 31, e -> paste());
		itemCopiar= item("imagen.copiar", 30, e -> copy());
		addSeparator();
		itemVer= item("imagen.ver", 32, e -> showImage());
		itemOriginal= item("imagen.original", 35, e -> originalSize());
		addSeparator();
		itemRedimensionar= item("imagen.redimensionar", 39, e -> resizeImage());
		itemAplanar= item("imagen.aplanar", 40, e -> flattenImage());
		addSeparator();
		itemBorrar= item("imagen.borrar", 34, e -> delete());
	}

	private JMenuItem item(String clave, int accion, java.awt.event.ActionListener listener) {
		JMenuItem item= new JMenuItem(Misc.getComponentBundle(clave));
		String atajo= AbstractKeyHandler.getText(accion);
		if (!atajo.isEmpty()) {
			item.setToolTipText(atajo);
		}
		item.addActionListener(listener);
		add(item);
		return item;
	}

	private boolean hayImagen() {
		return !DefaultImage.isDefault(campo.getImageIcon());
	}

	/** Activa las opciones según haya imagen y se permita editar. */
	private void ajustar(boolean edicion) {
		boolean hay= hayImagen();
		itemInsertar.setEnabled(edicion);
		itemPegar.setEnabled(edicion);
		itemBorrar.setEnabled(edicion && hay);
		itemAplanar.setEnabled(edicion && hay);
		itemRedimensionar.setEnabled(edicion && hay);
		itemCopiar.setEnabled(hay);
		itemVer.setEnabled(hay);
		itemOriginal.setEnabled(hay);
	}

	/** Muestra el menú bajo el botón; edicion = se permiten las opciones que cambian la imagen. */
	public void showPopup(JButton boton, boolean edicion) {
		ajustar(edicion);
		show(boton, 0, boton.getHeight());
	}

	/** Muestra el menú en la posición dada del campo. */
	void mostrar(int x, int y) {
		ajustar(campo.isEnabled());
		show(campo, x, y);
	}

	/** Elige un fichero de imagen y lo pone en el campo. */
	public void insertImage() {
		JFileChooser chooser= new JFileChooser(Misc.getDefaultUserFolder());
		chooser.setDialogTitle(campo.getChooseTitle());
		chooser.setFileFilter(new FileNameExtensionFilter(Misc.getComponentBundle("jfc.image.description"),
				ImageIO.getReaderFileSuffixes()));
		if (chooser.showOpenDialog(campo) == JFileChooser.APPROVE_OPTION) {
			cargarFichero(chooser.getSelectedFile());
		}
	}

	private void cargarFichero(File fichero) {
		ImageIcon icono= new ImageIcon(fichero.getPath());
		try {
			if (icono.getIconHeight() <= 0) {
				AplImageField.convertToReadable(icono);
			}
			campo.cambiarImagen(icono, icono);
		} catch (ClassCastException e) {
			JOptionPane.showMessageDialog(campo, e.getMessage(), Misc.getComponentBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Copia la imagen original al portapapeles. */
	public void copy() {
		if (!hayImagen()) {
			return;
		}
		Image imagen= campo.getOriginalIcon().getImage();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return imagen;
			}
		}, null);
	}

	/** Pega en el campo la imagen (o el fichero de imagen) del portapapeles. */
	@SuppressWarnings("unchecked")
	public void paste() {
		if (!campo.isEnabled()) {
			return;
		}
		Clipboard portapapeles= Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (portapapeles.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				Image imagen= (Image) portapapeles.getData(DataFlavor.imageFlavor);
				ImageIcon icono= new ImageIcon(imagen, Misc.getComponentBundle("imagen.portapapeles"));
				campo.cambiarImagen(icono, icono);
			} else if (portapapeles.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
				List<File> ficheros= (List<File>) portapapeles.getData(DataFlavor.javaFileListFlavor);
				if (!ficheros.isEmpty()) {
					cargarFichero(ficheros.get(0));
				}
			}
		} catch (UnsupportedFlavorException | IOException e) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/** Muestra la imagen original en una ventana aparte. */
	public void showImage() {
		if (hayImagen()) {
			campo.showImageInNewFrame();
		}
	}

	/** Quita la imagen del campo. */
	public void delete() {
		if (campo.isEnabled()) {
			campo.cambiarImagen(null, null);
		}
	}

	/** Alterna entre ver la imagen a su tamaño original y ajustada al campo. */
	public void originalSize() {
		campo.fitImage(campo.getModo() == AplImageField.AJUSTAR ? AplImageField.ORIGINAL : AplImageField.AJUSTAR);
	}

	/** Quita la transparencia de la imagen (fondo blanco). */
	public void flattenImage() {
		if (!hayImagen() || !campo.isEnabled()) {
			return;
		}
		Image original= campo.getOriginalIcon().getImage();
		BufferedImage plana= new BufferedImage(original.getWidth(null), original.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g= plana.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, plana.getWidth(), plana.getHeight());
		g.drawImage(original, 0, 0, null);
		g.dispose();
		ImageIcon icono= new ImageIcon(plana, descripcion());
		campo.cambiarImagen(icono, icono);
	}

	/** Cambia el tamaño de la imagen al porcentaje que pide al usuario. */
	public void resizeImage() {
		if (!hayImagen() || !campo.isEnabled()) {
			return;
		}
		String respuesta= JOptionPane.showInputDialog(campo, Misc.getComponentBundle("imagen.porcentaje"), "100");
		Integer porcentaje= Misc.parseInteger(respuesta);
		if (porcentaje == null || porcentaje <= 0 || porcentaje == 100) {
			return;
		}
		Image original= campo.getOriginalIcon().getImage();
		int ancho= Math.max(1, original.getWidth(null) * porcentaje / 100);
		int alto= Math.max(1, original.getHeight(null) * porcentaje / 100);
		BufferedImage nueva= new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g= nueva.createGraphics();
		g.drawImage(original.getScaledInstance(ancho, alto, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		ImageIcon icono= new ImageIcon(nueva, descripcion());
		campo.cambiarImagen(icono, icono);
	}

	private String descripcion() {
		String descripcion= campo.getDescription();
		return descripcion == null ? Misc.getComponentBundle("imagen.editada") : descripcion;
	}
}
