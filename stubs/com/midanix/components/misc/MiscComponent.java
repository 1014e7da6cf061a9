// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// static Swing helpers (icons, tooltips, window sizes, tables, focus with Enter, radio groups, colour theme,
// lengths of bean properties from their validation annotations).
package com.midanix.components.misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JEditorPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Size;

import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;

public final class MiscComponent {

	/** Carpeta de classpath de los iconos. */
	public static final String CARPETA_ICONOS= "/img/";
	/** Propiedad de cliente con el valor de un botón de opción (getSelectedOption/setSelectedButton). */
	public static final String VALOR= "";
	/** Propiedad de cliente que desactiva el paso de foco con Enter en un componente. */
	public static final String SIN_FOCO_ENTER= "sinFocoEnter";

	private static final Map<String, ImageIcon> ICONOS= new HashMap<>();
	private static final KeyListener FOCO_ENTER= new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiersEx() == 0 && !e.isConsumed()) {
				e.getComponent().transferFocus();
				e.consume();
			}
		}
	};

	private static Color keyColor= new Color(0, 0, 160);
	private static Color textColor= Color.BLACK;
	private static Color readOnlyColor= Color.DARK_GRAY;
	private static Color notNullableColor= new Color(255, 255, 225);
	private static Color focusColor= new Color(184, 207, 229);
	private static Color borderColor= Color.GRAY;
	private static Color titleColor= new Color(0, 0, 160);
	private static String dateMask= Misc.FORMATO_FECHA;

	private MiscComponent() {
	}

	// ---------------------------------------------------------------- iconos

	/** Icono de la carpeta /img/ por su nombre; sin extensión se supone ".png" ("guardar22" → /img/guardar22.png). */
	public static ImageIcon getIcon(String nombre) {
		return getImageIcon(nombre);
	}

	public static ImageIcon getImageIcon(String nombre) {
		if (nombre == null || nombre.isEmpty()) {
			return null;
		}
		String fichero= nombre.contains(".") ? nombre : nombre + ".png";
		return ICONOS.computeIfAbsent(fichero, f -> {
			URL url= MiscComponent.class.getResource(CARPETA_ICONOS + f);
			return url == null ? null : new ImageIcon(url);
		});
	}

	/** Pone al botón el icono de nombre dado y, si existen, sus variantes "Disabled"/"Selected"/"Rollover". */
	public static void setButtonIcon(AbstractButton boton, String nombre) {
		boton.setIcon(getIcon(nombre));
		if (nombre != null && !nombre.contains(".")) {
			Icon desactivado= getIcon(nombre + "Disabled");
			if (desactivado != null) {
				boton.setDisabledIcon(desactivado);
			}
			Icon seleccionado= getIcon(nombre + "Selected");
			if (seleccionado != null) {
				boton.setSelectedIcon(seleccionado);
			}
		}
	}

	public static void setToolTip(JComponent componente, String texto) {
		if (texto != null && texto.contains("\n") && !texto.startsWith("<html>")) {
			texto= "<html>" + Misc.encodeHtml(texto) + "</html>";
		}
		componente.setToolTipText(texto == null || texto.isEmpty() ? null : texto);
	}

	// ---------------------------------------------------------------- ventanas

	/** Ajusta el tamaño del diálogo a su contenido (más filas extra de 25 px) y lo centra. */
	public static void setWindowSize(Window ventana, int filasExtra) {
		setWindowSize(ventana, filasExtra, ventana.getOwner());
	}

	/** Ajusta el tamaño del diálogo a su contenido (más filas extra) y lo centra sobre el componente dado. */
	public static void setWindowSize(Window ventana, int filasExtra, Component referencia) {
		ventana.pack();
		Dimension d= ventana.getSize();
		d.height+= filasExtra * 25;
		Rectangle pantalla= GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		d.width= Math.min(d.width, pantalla.width);
		d.height= Math.min(d.height, pantalla.height);
		ventana.setSize(d);
		ventana.setLocationRelativeTo(referencia);
	}

	public static void setFrameDimension(JFrame frame, int ancho, int alto) {
		frame.setSize(ancho, alto);
		setFrameDimension(frame);
		frame.setLocationRelativeTo(null);
	}

	/** Mantiene la ventana dentro del área útil de la pantalla. */
	public static void setFrameDimension(JFrame frame) {
		Rectangle pantalla= GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension d= frame.getSize();
		if (d.width > pantalla.width || d.height > pantalla.height) {
			frame.setSize(Math.min(d.width, pantalla.width), Math.min(d.height, pantalla.height));
		}
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** true si la pantalla está escalada al 125 % (120 ppp). */
	public static boolean isScale125() {
		return !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getScreenResolution() == 120;
	}

	// ---------------------------------------------------------------- foco

	/** Hace que Enter pase el foco al siguiente componente en todo el contenedor (salvo áreas de texto y tablas). */
	public static void setFocusEnter(Component componente, boolean activar) {
		if (componente instanceof JTextArea || componente instanceof JTextPane || componente instanceof JEditorPane
				|| componente instanceof JTable || componente instanceof AbstractButton) {
			return;
		}
		if (componente instanceof JComponent && ((JComponent) componente).getClientProperty(SIN_FOCO_ENTER) != null) {
			return;
		}
		if (componente instanceof Container && !(componente instanceof JComboBox) && ((Container) componente).getComponentCount() > 0) {
			for (Component hijo : ((Container) componente).getComponents()) {
				setFocusEnter(hijo, activar);
			}
			return;
		}
		componente.removeKeyListener(FOCO_ENTER);
		if (activar && componente.isFocusable()) {
			componente.addKeyListener(FOCO_ENTER);
		}
		if (componente instanceof JComboBox && ((JComboBox<?>) componente).isEditable()) {
			Component editor= ((JComboBox<?>) componente).getEditor().getEditorComponent();
			editor.removeKeyListener(FOCO_ENTER);
			if (activar) {
				editor.addKeyListener(FOCO_ENTER);
			}
		}
	}

	// ---------------------------------------------------------------- grupos de botones

	/** Guarda el valor de un botón de opción (lo lee getSelectedOption). */
	public static void setOptionValue(AbstractButton boton, Object valor) {
		boton.putClientProperty(VALOR, valor);
	}

	/** Valor del botón seleccionado del grupo; null si no hay ninguno. */
	public static Object getSelectedOption(ButtonGroup grupo) {
		for (Enumeration<AbstractButton> e= grupo.getElements(); e.hasMoreElements();) {
			AbstractButton boton= e.nextElement();
			if (boton.isSelected()) {
				return boton.getClientProperty(VALOR);
			}
		}
		return null;
	}

	/** Selecciona el botón del grupo cuyo valor es el dado. */
	public static void setSelectedButton(ButtonGroup grupo, Object valor) {
		for (Enumeration<AbstractButton> e= grupo.getElements(); e.hasMoreElements();) {
			AbstractButton boton= e.nextElement();
			if (Misc.equals(boton.getClientProperty(VALOR), valor)) {
				boton.setSelected(true);
				return;
			}
		}
	}

	// ---------------------------------------------------------------- tablas

	public static void initBasicTable(AplTableModel modelo, AplTable tabla, AplTableCellRenderer renderer) {
		initTable(modelo, tabla, null, renderer, null, null);
	}

	public static void initBasicTable(AplTableModel modelo, AplTable tabla, int seleccion, ListSelectionListener listener,
			AplTableCellRenderer renderer) {
		initTable(modelo, tabla, listener, renderer, null, null);
		tabla.setSelectionMode(seleccion);
	}

	public static void initTable(AplTableModel modelo, AplTable tabla, AplTableCellRenderer renderer, int[] anchos) {
		initTable(modelo, tabla, null, renderer, anchos, null);
	}

	public static void initTable(AplTableModel modelo, AplTable tabla, AplTableCellRenderer renderer, int[] anchos,
			int[] alineaciones) {
		initTable(modelo, tabla, null, renderer, anchos, alineaciones);
	}

	public static void initTable(AplTableModel modelo, AplTable tabla, ListSelectionListener listener,
			AplTableCellRenderer renderer, int[] anchos) {
		initTable(modelo, tabla, (EventListener) listener, renderer, anchos, null);
	}

	/**
	 * Prepara la tabla: modelo, renderer para las columnas, selección de una fila, listener (de selección, ratón o
	 * teclado) y anchos de columna (en % del total; 0 oculta la columna) y alineaciones (SwingConstants) por columna.
	 */
	public static void initTable(AplTableModel modelo, AplTable tabla, EventListener listener,
			AplTableCellRenderer renderer, int[] anchos, int[] alineaciones) {
		tabla.setModel(modelo);
		tabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabla.getTableHeader().setReorderingAllowed(false);
		if (renderer != null) {
			if (alineaciones != null && alineaciones.length > 0) {
				renderer.setAlineaciones(alineaciones);
			}
			tabla.setDefaultRenderByConfig(renderer);
		}
		if (listener != null) {
			tabla.addListSelectionListener(listener);
		}
		if (anchos != null && anchos.length > 0) {
			resizeTableColumns(tabla, modelo, anchos);
		}
	}

	/** Reparte el ancho por igual entre las columnas. */
	public static void resizeTableColumns(AplTable tabla, AplTableModel modelo) {
		int[] anchos= new int[modelo.getColumnCount()];
		java.util.Arrays.fill(anchos, 1);
		resizeTableColumns(tabla, modelo, anchos);
	}

	/** Anchos relativos por columna (0 = columna oculta). */
	public static void resizeTableColumns(AplTable tabla, AplTableModel modelo, int[] anchos) {
		resizeTableColumns(tabla, modelo, anchos, null);
	}

	/** Anchos relativos por columna (0 = oculta) y anchos mínimos en píxeles. */
	public static void resizeTableColumns(AplTable tabla, AplTableModel modelo, int[] anchos, int[] minimos) {
		int total= Math.max(tabla.getWidth(), tabla.getPreferredScrollableViewportSize().width);
		int suma= 0;
		for (int ancho : anchos) {
			suma+= ancho;
		}
		for (int i= 0; i < tabla.getColumnModel().getColumnCount() && i < anchos.length; i++) {
			TableColumn columna= tabla.getColumnModel().getColumn(i);
			if (anchos[i] == 0) {
				columna.setMinWidth(0);
				columna.setMaxWidth(0);
				columna.setPreferredWidth(0);
			} else {
				columna.setMinWidth(minimos != null && i < minimos.length ? minimos[i] : 15);
				columna.setMaxWidth(Integer.MAX_VALUE);
				columna.setPreferredWidth(suma == 0 ? 75 : Math.max(15, total * anchos[i] / suma));
			}
		}
	}

	// ---------------------------------------------------------------- ficheros

	/**
	 * Comprueba el fichero del campo: no vacío, nombre válido, carpeta existente y, si se pide, confirmación para
	 * sobrescribir. Añade la extensión y deja la ruta en el campo. Devuelve la ruta o null (tras avisar).
	 */
	public static String checkFile(Component padre, AplTextField campo, String titulo, boolean confirmar, String extension) {
		String texto= campo.getText().trim();
		if (texto.isEmpty()) {
			AplOptionPane.showDialog(padre, Misc.getComponentBundle("msg.ficheroVacio"), titulo, JOptionPane.WARNING_MESSAGE);
			return null;
		}
		if (!checkValidFilename(padre, texto)) {
			return null;
		}
		File fichero= new File(Misc.getFileWithExtension(new File(texto), extension));
		File carpeta= fichero.getAbsoluteFile().getParentFile();
		if (carpeta == null || !carpeta.isDirectory()) {
			AplOptionPane.showDialog(padre, Misc.getComponentBundle("msg.carpetaNoExiste", String.valueOf(carpeta)), titulo,
					JOptionPane.WARNING_MESSAGE);
			return null;
		}
		campo.setText(fichero.getPath());
		if (confirmar && fichero.exists() && AplOptionPane.showDialog(padre,
				Misc.getComponentBundle("msg.sobrescribir", fichero.getPath()), titulo, JOptionPane.QUESTION_MESSAGE,
				AplOptionPane.Opcion.YES_NO, 1) != 0) {
			return null;
		}
		return fichero.getPath();
	}

	public static boolean checkValidFilename(Component padre, String nombre) {
		return checkValidFilename(padre, nombre, Misc.getComponentBundle("msg.nombreNoValido", nombre));
	}

	/** true si el nombre de fichero es válido; si no, muestra el mensaje dado. */
	public static boolean checkValidFilename(Component padre, String nombre, String mensaje) {
		boolean valido= nombre != null && !nombre.isBlank() && !nombre.matches(".*[*?\"<>|].*");
		if (valido) {
			try {
				Paths.get(nombre);
			} catch (InvalidPathException e) {
				valido= false;
			}
		}
		if (!valido) {
			AplOptionPane.showDialog(padre, mensaje, Misc.getComponentBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
		}
		return valido;
	}

	/** Cambia la extensión del fichero seleccionado cuando el usuario cambia de filtro en un JFileChooser. */
	public static class JFileChooserListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if (!JFileChooser.FILE_FILTER_CHANGED_PROPERTY.equals(e.getPropertyName())
					|| !(e.getSource() instanceof JFileChooser)) {
				return;
			}
			JFileChooser chooser= (JFileChooser) e.getSource();
			FileFilter filtro= chooser.getFileFilter();
			File fichero= chooser.getSelectedFile();
			if (fichero == null || !(filtro instanceof FileNameExtensionFilter)) {
				return;
			}
			String nombre= fichero.getName();
			int punto= nombre.lastIndexOf('.');
			String base= punto > 0 ? nombre.substring(0, punto) : nombre;
			chooser.setSelectedFile(new File(fichero.getParentFile(),
					base + "." + ((FileNameExtensionFilter) filtro).getExtensions()[0]));
		}
	}

	// ---------------------------------------------------------------- propiedades de beans

	private static Field campo(Class<?> clase, String propiedad) {
		for (Class<?> c= clase; c != null; c= c.getSuperclass()) {
			try {
				return c.getDeclaredField(propiedad);
			} catch (NoSuchFieldException e) {
				// se busca en la superclase
			}
		}
		return null;
	}

	/** Longitud máxima de la propiedad (de @Size(max) o @Column(length)); 0 si no tiene. */
	public static int getTextLength(Class<?> clase, String propiedad) {
		Field f= campo(clase, propiedad);
		if (f == null) {
			return 0;
		}
		Size size= f.getAnnotation(Size.class);
		if (size != null && size.max() < Integer.MAX_VALUE) {
			return size.max();
		}
		Digits digits= f.getAnnotation(Digits.class);
		if (digits != null) {
			return digits.integer() + (digits.fraction() > 0 ? digits.fraction() + 1 : 0);
		}
		Column column= f.getAnnotation(Column.class);
		if (column != null && String.class == f.getType()) {
			return column.length();
		}
		return 0;
	}

	/** Número de decimales de la propiedad (de @Digits(fraction) o @Column(scale)). */
	public static int getFractionLength(Class<?> clase, String propiedad) {
		Field f= campo(clase, propiedad);
		if (f == null) {
			return 0;
		}
		Digits digits= f.getAnnotation(Digits.class);
		if (digits != null) {
			return digits.fraction();
		}
		Column column= f.getAnnotation(Column.class);
		return column == null ? 0 : column.scale();
	}

	/** Número de cifras enteras de la propiedad (de @Digits(integer) o @Column(precision - scale)); 0 si no tiene. */
	public static int getIntegerLength(Class<?> clase, String propiedad) {
		Field f= campo(clase, propiedad);
		if (f == null) {
			return 0;
		}
		Digits digits= f.getAnnotation(Digits.class);
		if (digits != null) {
			return digits.integer();
		}
		Column column= f.getAnnotation(Column.class);
		return column == null || column.precision() == 0 ? 0 : column.precision() - column.scale();
	}

	/** true si la propiedad es obligatoria (@NotNull, @NotBlank, @NotEmpty o @Column(nullable = false)). */
	public static boolean isNotNullable(Class<?> clase, String propiedad) {
		Field f= campo(clase, propiedad);
		if (f == null) {
			return false;
		}
		if (f.isAnnotationPresent(javax.validation.constraints.NotNull.class)
				|| f.isAnnotationPresent(javax.validation.constraints.NotBlank.class)
				|| f.isAnnotationPresent(javax.validation.constraints.NotEmpty.class)) {
			return true;
		}
		Column column= f.getAnnotation(Column.class);
		return column != null && !column.nullable();
	}

	// ---------------------------------------------------------------- colores y formato

	public static Color getKeyColor() {
		return keyColor;
	}

	public static void setKeyColor(Color color) {
		keyColor= color;
	}

	public static Color getTextColor() {
		return textColor;
	}

	public static void setTextColor(Color color) {
		textColor= color;
	}

	public static Color getReadOnlyColor() {
		return readOnlyColor;
	}

	public static void setReadOnlyColor(Color color) {
		readOnlyColor= color;
	}

	public static Color getNotNullableColor() {
		return notNullableColor;
	}

	public static void setNotNullableColor(Color color) {
		notNullableColor= color;
	}

	public static Color getFocusColor() {
		return focusColor;
	}

	public static void setFocusColor(Color color) {
		focusColor= color;
	}

	public static Color getBorderColor() {
		return borderColor;
	}

	public static void setBorderColor(Color color) {
		borderColor= color;
	}

	public static void setTitleColor(Color color) {
		titleColor= color;
	}

	/** Patrón de fecha de los campos de fecha (p. ej. "dd/MM/yyyy"). */
	public static String getDateMask() {
		return dateMask;
	}

	public static void setDateMask(String mascara) {
		dateMask= mascara == null || mascara.isEmpty() ? Misc.FORMATO_FECHA : mascara;
	}
}
