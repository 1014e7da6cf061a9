// Stand-in for the JFormDesigner runtime (com.jformdesigner.runtime), not served by any registry:
// builds the Swing components of a FormModel (format in FormLoader) and finds them by name.
package com.jformdesigner.runtime;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import com.midanix.components.misc.MiscComponent;

public class FormCreator {

	/** Atributos de <component> que no son propiedades. */
	private static final Set<String> ATRIBUTOS= Set.of("class", "name", "layout", "layoutConstraints",
			"columnConstraints", "rowConstraints", "constraints", "title");

	private final FormModel modelo;
	private final Map<String, Component> componentes= new HashMap<>();
	private final Map<String, ButtonGroup> grupos= new HashMap<>();
	private JPanel panel;

	public FormCreator(FormModel modelo) {
		this.modelo= modelo;
	}

	/** Construye el formulario y devuelve su panel raíz (una sola vez; las llamadas siguientes lo repiten). */
	public JPanel createPanel() throws Exception {
		if (panel == null) {
			Component raiz= crear(modelo.getRaiz());
			if (!(raiz instanceof JPanel)) {
				throw new IllegalStateException(modelo.getName() + ": la raíz no es un JPanel");
			}
			panel= (JPanel) raiz;
			for (Element e : modelo.getGruposBotones()) {
				ButtonGroup grupo= new ButtonGroup();
				for (String miembro : e.getAttribute("members").split(",")) {
					grupo.add((AbstractButton) getComponent(miembro.trim()));
				}
				grupos.put(e.getAttribute("name"), grupo);
			}
		}
		return panel;
	}

	/** Componente del nombre dado; error si no existe en el formulario. */
	public Component getComponent(String nombre) {
		Component c= buscar(nombre);
		if (c == null) {
			// An unknown name throws IllegalArgumentException in this stub, unlike the
			// JFormDesigner runtime, which throws its own NoSuchComponentException.
			throw new IllegalArgumentException(modelo.getName() + ": no existe el componente " + nombre);
		}
		return c;
	}

	/** Componente del nombre dado o null si no existe. */
	public Component buscar(String nombre) {
		if (panel == null) {
			try {
				createPanel();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return componentes.get(nombre);
	}

	public JButton getButton(String nombre) {
		return (JButton) getComponent(nombre);
	}

	public JLabel getLabel(String nombre) {
		return (JLabel) getComponent(nombre);
	}

	public JTextField getTextField(String nombre) {
		return (JTextField) getComponent(nombre);
	}

	public JPanel getPanel(String nombre) {
		return (JPanel) getComponent(nombre);
	}

	public JTextPane getTextPane(String nombre) {
		return (JTextPane) getComponent(nombre);
	}

	public JEditorPane getEditorPane(String nombre) {
		return (JEditorPane) getComponent(nombre);
	}

	public JProgressBar getProgressBar(String nombre) {
		return (JProgressBar) getComponent(nombre);
	}

	@SuppressWarnings("rawtypes")
	public JComboBox getComboBox(String nombre) {
		return (JComboBox) getComponent(nombre);
	}

	@SuppressWarnings("unchecked")
	public JList<String> getList(String nombre) {
		return (JList<String>) getComponent(nombre);
	}

	public JPasswordField getPasswordField(String nombre) {
		return (JPasswordField) getComponent(nombre);
	}

	public JRadioButton getRadioButton(String nombre) {
		return (JRadioButton) getComponent(nombre);
	}

	public JToggleButton getToggleButton(String nombre) {
		return (JToggleButton) getComponent(nombre);
	}

	public JCheckBox getCheckBox(String nombre) {
		return (JCheckBox) getComponent(nombre);
	}

	public JTable getTable(String nombre) {
		return (JTable) getComponent(nombre);
	}

	public JTabbedPane getTabbedPane(String nombre) {
		return (JTabbedPane) getComponent(nombre);
	}

	// ---------------------------------------------------------------- construcción

	private Component crear(Element e) throws Exception {
		Component c= (Component) Class.forName(e.getAttribute("class"), true, cargador())
				.getDeclaredConstructor().newInstance();
		String nombre= e.getAttribute("name");
		if (!nombre.isEmpty()) {
			c.setName(nombre);
			componentes.put(nombre, c);
		}
		if (e.hasAttribute("layout") && c instanceof Container) {
			((Container) c).setLayout(crearLayout(e, (Container) c));
		}
		NamedNodeMap atributos= e.getAttributes();
		for (int i= 0; i < atributos.getLength(); i++) {
			Attr a= (Attr) atributos.item(i);
			if (!ATRIBUTOS.contains(a.getName())) {
				propiedad(c, a.getName(), a.getValue());
			}
		}
		for (Element p : FormModel.hijos(e, "property")) {
			propiedad(c, p.getAttribute("name"), p.getAttribute("value"));
		}
		for (Element h : FormModel.hijos(e, "component")) {
			anadir((Container) c, crear(h), h);
		}
		return c;
	}

	private static ClassLoader cargador() {
		ClassLoader cl= Thread.currentThread().getContextClassLoader();
		return cl == null ? FormCreator.class.getClassLoader() : cl;
	}

	private static LayoutManager crearLayout(Element e, Container c) {
		String tipo= e.getAttribute("layout");
		tipo= tipo.substring(tipo.lastIndexOf('.') + 1).toLowerCase().replace("layout", "");
		String[] p= e.getAttribute("layoutConstraints").split(",");
		switch (tipo) {
			case "mig":
				return new MigLayout(e.getAttribute("layoutConstraints"), e.getAttribute("columnConstraints"),
						e.getAttribute("rowConstraints"));
			case "border":
				return new BorderLayout(entero(p, 0, 0), entero(p, 1, 0));
			case "card":
				return new CardLayout(entero(p, 0, 0), entero(p, 1, 0));
			case "flow":
				int alineacion= FlowLayout.CENTER;
				switch (p[0].trim().toLowerCase()) {
					case "left": alineacion= FlowLayout.LEFT; break;
					case "right": alineacion= FlowLayout.RIGHT; break;
					case "leading": alineacion= FlowLayout.LEADING; break;
					case "trailing": alineacion= FlowLayout.TRAILING; break;
					default: break;
				}
				return new FlowLayout(alineacion, entero(p, 1, 5), entero(p, 2, 5));
			case "grid":
				return new GridLayout(entero(p, 0, 1), entero(p, 1, 0), entero(p, 2, 0), entero(p, 3, 0));
			case "box":
				String eje= p[0].trim().toLowerCase();
				return new BoxLayout(c, eje.equals("y") ? BoxLayout.Y_AXIS : eje.equals("line") ? BoxLayout.LINE_AXIS
						: eje.equals("page") ? BoxLayout.PAGE_AXIS : BoxLayout.X_AXIS);
			case "null":
				return null;
			default:
				throw new IllegalArgumentException("Layout desconocido: " + e.getAttribute("layout"));
		}
	}

	private static int entero(String[] partes, int i, int defecto) {
		return i < partes.length && !partes[i].isBlank() ? Integer.parseInt(partes[i].trim()) : defecto;
	}

	private static void anadir(Container padre, Component hijo, Element e) {
		String restriccion= e.hasAttribute("constraints") ? e.getAttribute("constraints") : null;
		if (padre instanceof JScrollPane) {
			((JScrollPane) padre).setViewportView(hijo);
		} else if (padre instanceof JTabbedPane) {
			((JTabbedPane) padre).addTab(e.hasAttribute("title") ? e.getAttribute("title") : restriccion, hijo);
		} else if (padre instanceof JSplitPane) {
			if ("left".equals(restriccion) || "top".equals(restriccion)) {
				((JSplitPane) padre).setLeftComponent(hijo);
			} else {
				((JSplitPane) padre).setRightComponent(hijo);
			}
		} else if (padre.getLayout() == null) {
			String[] b= restriccion == null ? new String[0] : restriccion.split(",");
			Dimension d= hijo.getPreferredSize();
			hijo.setBounds(entero(b, 0, 0), entero(b, 1, 0), entero(b, 2, d.width), entero(b, 3, d.height));
			padre.add(hijo);
		} else if (restriccion == null) {
			padre.add(hijo);
		} else {
			padre.add(hijo, restriccion);
		}
	}

	// ---------------------------------------------------------------- propiedades

	@SuppressWarnings("unchecked")
	private static void propiedad(Component c, String nombre, String valor) throws Exception {
		switch (nombre) {
			case "font":
				c.setFont(fuente(c.getFont(), valor));
				return;
			case "border":
				((JComponent) c).setBorder(borde(valor));
				return;
			case "items":
				if (c instanceof JComboBox) {
					((JComboBox<String>) c).setModel(new DefaultComboBoxModel<>(valor.split("\\|")));
				} else {
					DefaultListModel<String> lista= new DefaultListModel<>();
					for (String s : valor.split("\\|")) {
						lista.addElement(s);
					}
					((JList<String>) c).setModel(lista);
				}
				return;
			default:
				break;
		}
		String setter= "set" + Character.toUpperCase(nombre.charAt(0)) + nombre.substring(1);
		for (Method m : c.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Icon.class) {
				m.invoke(c, MiscComponent.getIcon(valor.trim()));
				return;
			} else if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				Object arg= convertir(c, nombre, m.getParameterTypes()[0], valor);
				if (arg != null) {
					m.invoke(c, arg);
					return;
				}
			}
		}
		throw new IllegalArgumentException(c.getClass().getName() + ": propiedad no admitida " + nombre + "=" + valor);
	}

	/** Valor del texto para un parámetro del tipo dado; null si el tipo no se admite. */
	private static Object convertir(Component c, String nombre, Class<?> tipo, String valor) throws Exception {
		if (tipo == String.class || tipo == Object.class) {
			return valor;
		} else if (tipo == boolean.class || tipo == Boolean.class) {
			return Boolean.valueOf(valor.trim());
		} else if (tipo == int.class || tipo == Integer.class) {
			String v= valor.trim();
			if (v.matches("-?\\d+")) {
				return Integer.valueOf(v);
			} else if (nombre.toLowerCase().endsWith("mnemonic") && v.length() == 1) {
				return KeyEvent.getExtendedKeyCodeForChar(v.charAt(0));
			}
			return constante(c.getClass(), v);
		} else if (tipo == float.class || tipo == Float.class) {
			return Float.valueOf(valor.trim());
		} else if (tipo == double.class || tipo == Double.class) {
			return Double.valueOf(valor.trim());
		} else if (tipo == char.class || tipo == Character.class) {
			return valor.charAt(0);
		} else if (tipo == Dimension.class) {
			String[] p= valor.split(",");
			return new Dimension(entero(p, 0, 0), entero(p, 1, 0));
		} else if (tipo == Insets.class) {
			String[] p= valor.split(",");
			return new Insets(entero(p, 0, 0), entero(p, 1, 0), entero(p, 2, 0), entero(p, 3, 0));
		} else if (tipo == Color.class) {
			if (valor.startsWith("#")) {
				return Color.decode(valor);
			}
			String[] p= valor.split(",");
			return new Color(entero(p, 0, 0), entero(p, 1, 0), entero(p, 2, 0));
		}
		return null;
	}

	private static int constante(Class<?> clase, String nombre) throws Exception {
		try {
			Field f= clase.getField(nombre);
			return f.getInt(null);
		} catch (NoSuchFieldException e) {
			return SwingConstants.class.getField(nombre).getInt(null);
		}
	}

	private static Font fuente(Font base, String valor) {
		String[] p= valor.split(",");
		if (p.length == 3) {
			return new Font(p[0].trim(), estilo(p[1].trim()), Integer.parseInt(p[2].trim()));
		}
		Font f= base;
		for (String s : p) {
			s= s.trim();
			if (s.startsWith("+") || s.startsWith("-")) {
				f= f.deriveFont(f.getSize2D() + Float.parseFloat(s));
			} else {
				f= f.deriveFont(estilo(s));
			}
		}
		return f;
	}

	private static int estilo(String s) {
		switch (s.toLowerCase()) {
			case "bold": return Font.BOLD;
			case "italic": return Font.ITALIC;
			case "bolditalic": return Font.BOLD | Font.ITALIC;
			default: return Font.PLAIN;
		}
	}

	private static javax.swing.border.Border borde(String valor) {
		String tipo= valor.contains(":") ? valor.substring(0, valor.indexOf(':')) : valor;
		String resto= valor.contains(":") ? valor.substring(valor.indexOf(':') + 1) : "";
		switch (tipo) {
			case "titled":
				return BorderFactory.createTitledBorder(resto);
			case "empty":
				String[] p= resto.split(",");
				return BorderFactory.createEmptyBorder(entero(p, 0, 0), entero(p, 1, 0), entero(p, 2, 0), entero(p, 3, 0));
			case "etched":
				return BorderFactory.createEtchedBorder();
			case "line":
				return BorderFactory.createLineBorder(Color.GRAY);
			default:
				return null;
		}
	}
}
