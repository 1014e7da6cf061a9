// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// base of every application dialog. Loads the form's .jfd (FormLoader/FormCreator), finds its components by name and
// sets their texts, tooltips, icons and mnemonics from the bundle with the form's prefix, keeps the state (Estado),
// the loading mode and the key handler, and declares the template methods the subclasses override.
package com.midanix.components.form;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField.DocumentType;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.Controles;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

public abstract class AbstractAplDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID= 1L;

	/** Estados de una ficha: introducción de la clave, alta, consulta, edición, edición de la clave y baja. */
	public enum Estado {
		CLAVE, ALTA, CONSULTA, EDICION, EDICION_CLAVE, BAJA
	}

	public static final Estado CLAVE= Estado.CLAVE;
	public static final Estado ALTA= Estado.ALTA;
	public static final Estado CONSULTA= Estado.CONSULTA;
	public static final Estado EDICION= Estado.EDICION;
	public static final Estado EDICION_CLAVE= Estado.EDICION_CLAVE;
	public static final Estado BAJA= Estado.BAJA;

	/** Corrector ortográfico en los textos (lo cambia la configuración del programa). */
	private static boolean corrector= true;

	/**
	 * Nombre del formulario activo: prefijo de sus claves del bundle y de los nombres de tareas. El programa lo usa
	 * como campo estático (ExamClosingDialog.CLASE); cada diálogo lo pone al crearse, al activarse, al recibir el
	 * foco uno de sus componentes y al atender sus acciones y teclas.
	 */
	protected static String CLASE;
	/** Nombre con el que se guardan los parámetros del diálogo (Misc.saveBean). */
	protected String ficheroBean;
	/** Constructor del formulario del .jfd. */
	protected final FormCreator creator;
	/** Panel raíz del formulario. */
	protected JPanel pnlGeneral;
	/** Etiqueta de estado (mensajes de carga, totales). */
	protected JLabel lblEstado;
	protected JPanel pnlDescripcion;
	protected JLabel lblDescripcion;
	protected AplTextField texDescripcion;
	protected JButton btnSalir;
	protected JButton btnAyuda;
	protected JButton btnGuardar;
	protected JButton btnLimpiar;
	/** Controles del diálogo que se desactivan durante la carga. */
	protected Controles controles;

	/** Nombre de este formulario ("Centros"). */
	private final String formulario;
	private final FocusListener foco= new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
			CLASE= formulario;
		}
	};
	private Estado estado= Estado.CLAVE;
	private Permiso permiso= Permiso.CONTROL_TOTAL;
	private DialogKeyHandler keyHandler;
	private String titulo;
	private String textoCarga;
	private boolean cargando;

	/**
	 * @param padre   ventana propietaria
	 * @param recurso formulario del classpath ("jfd/Centros.jfd")
	 * @param clase   nombre del formulario ("Centros")
	 */
	protected AbstractAplDialog(Window padre, String recurso, String clase) {
		super(padre, ModalityType.APPLICATION_MODAL);
		CLASE= clase;
		formulario= clase;
		ficheroBean= clase;
		JPanel raiz;
		try {
			creator= new FormCreator(FormLoader.load(recurso));
			raiz= creator.createPanel();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No se puede cargar el formulario " + recurso, e);
		}
		JPanel general= opcional("pnlGeneral", JPanel.class);
		pnlGeneral= general == null ? raiz : general;
		pnlGeneral.setFocusable(true);
		getContentPane().add(raiz, BorderLayout.CENTER);
		controles= new Controles(getContentPane());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				salir();
			}

			@Override
			public void windowActivated(WindowEvent e) {
				CLASE= formulario;
			}
		});
		instalarTeclado(raiz);
		lblEstado= opcional("lblEstado", JLabel.class);
		if (lblEstado == null) {
			lblEstado= new JLabel();
		}
		pnlDescripcion= opcional("pnlDescripcion", JPanel.class);
		lblDescripcion= opcional("lblDescripcion", JLabel.class);
		texDescripcion= opcional("texDescripcion", AplTextField.class);
		if (texDescripcion == null) {
			texDescripcion= new AplTextField();
		}
		btnSalir= botonEstandar("btnSalir", 1);
		btnAyuda= botonEstandar("btnAyuda", 4);
		btnGuardar= botonEstandar("btnGuardar", 14);
		btnLimpiar= botonEstandar("btnLimpiar", 16);
		setTitle(getTitulo());
	}

	// ---------------------------------------------------------------- estado y modos

	public Estado getEstado() {
		return estado;
	}

	/** Cambia el estado; false si no se admite (sin permiso de modificación solo se admiten CLAVE y CONSULTA). */
	public boolean setEstado(Estado nuevo) {
		if (getPermiso() == Permiso.CONSULTA && nuevo != Estado.CLAVE && nuevo != Estado.CONSULTA) {
			return false;
		}
		estado= nuevo;
		return true;
	}

	protected Permiso getPermiso() {
		return permiso;
	}

	public void setPermiso(Permiso permiso) {
		this.permiso= permiso;
	}

	/** Modo de carga con el mensaje por defecto. */
	public void cargandoDatos() {
		cargandoDatos("cargar");
	}

	/** Modo de carga: cursor de espera, controles desactivados y el mensaje (texto o clave del bundle de componentes). */
	public void cargandoDatos(String mensaje) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		controles.desactivar();
		cargando= true;
		textoCarga= mensaje == null ? null : Misc.getComponentBundle(mensaje);
		lblEstado.setText(textoCarga);
	}

	/** Termina el modo de carga: cursor normal, controles como estaban y sin el mensaje de carga. */
	public void ajustarCarga() {
		setCursor(Cursor.getDefaultCursor());
		if (cargando) {
			controles.activar();
			cargando= false;
			if (textoCarga != null && textoCarga.equals(lblEstado.getText())) {
				lblEstado.setText(null);
			}
		}
	}

	/** Ajusta los controles al estado; las subclases lo amplían. */
	protected void ajustarControles() {
		ajustarCarga();
	}

	/** Globalmente, activa o desactiva el corrector ortográfico de los textos que se creen después. */
	public static void setCorrector(boolean activar) {
		corrector= activar;
	}

	public static boolean isCorrector() {
		return corrector;
	}

	// ---------------------------------------------------------------- acciones

	@Override
	public void actionPerformed(ActionEvent e) {
		CLASE= formulario;
		if (e.getSource() == btnSalir) {
			salir();
		} else if (e.getSource() == btnAyuda) {
			ayuda();
		}
	}

	/** Cerrar (Esc, botón Salir, cierre de la ventana). */
	public void salir() {
		dispose();
	}

	/** Foco en el primer componente del orden de foco. */
	public void setFoco() {
		Component primero= getFocusTraversalPolicy() == null ? null : getFocusTraversalPolicy().getFirstComponent(this);
		if (primero != null) {
			primero.requestFocus();
		} else {
			pnlGeneral.requestFocus();
		}
	}

	/** Vacía los textos, las imágenes y las tablas del formulario. */
	protected void limpiarForm() {
		limpiar(pnlGeneral);
	}

	private void limpiar(Container contenedor) {
		for (Component c : contenedor.getComponents()) {
			if (c instanceof AplDecimalField) {
				((AplDecimalField) c).setValue(null);
			} else if (c instanceof JTextComponent) {
				((JTextComponent) c).setText("");
			} else if (c instanceof AplImageField) {
				((AplImageField) c).setImageIcon(null);
			} else if (c instanceof AplDateField) {
				((AplDateField) c).setValue(null);
			} else if (c instanceof HTMLEditorPane) {
				((HTMLEditorPane) c).setText("");
			} else if (c instanceof AplTable) {
				TableModel modelo= ((AplTable) c).getModel();
				if (modelo instanceof AplTableModel) {
					((AplTableModel) modelo).removeAll();
				}
			} else if (c instanceof Container) {
				limpiar((Container) c);
			}
		}
	}

	protected void ayuda() {
	}

	protected void setValoresDefecto() {
	}

	/** Comprobación antes de ejecutar; false la detiene. */
	protected boolean comprobar() {
		return true;
	}

	/** Validación de los datos del componente (null = todos); null o vacío si no hay errores. */
	protected Set<ConstraintViolation<?>> validar(Component componente) {
		return null;
	}

	// ---------------------------------------------------------------- teclado

	/** Gestor de teclado del diálogo; las subclases devuelven el suyo. */
	protected DialogKeyHandler createKeyHandler() {
		return new DialogKeyHandler(this);
	}

	public DialogKeyHandler getKeyHandler() {
		if (keyHandler == null) {
			keyHandler= createKeyHandler();
			if (keyHandler.dialogo == null) {
				keyHandler.dialogo= this;
			}
		}
		return keyHandler;
	}

	/** Añade el gestor de teclado al componente (una sola vez). */
	protected <C extends Component> C registrar(C componente) {
		Component destino= componente;
		if (componente instanceof AplDateField) {
			destino= ((AplDateField) componente).getTextField();
		} else if (componente instanceof HTMLEditorPane) {
			destino= ((HTMLEditorPane) componente).getEditorPane();
		}
		KeyListener k= getKeyHandler();
		if (!Arrays.asList(destino.getKeyListeners()).contains(k)) {
			destino.addKeyListener(k);
			destino.addFocusListener(foco);
		}
		return componente;
	}

	private void instalarTeclado(Container contenedor) {
		registrar(contenedor);
		for (Component c : contenedor.getComponents()) {
			if (c instanceof Container) {
				instalarTeclado((Container) c);
			} else {
				registrar(c);
			}
		}
	}

	/** Orden de foco de los componentes dados. */
	public void setFocusTraversalPolicy(Component... componentes) {
		setFocusTraversalPolicy(new CustomFocusPolicy(componentes));
	}

	// ---------------------------------------------------------------- textos

	/** Título de la ventana: el puesto con setTitulo o la clave "<Formulario>.title". */
	public String getTitulo() {
		return titulo != null ? titulo : Misc.getBundle(formulario + ".title");
	}

	public void setTitulo(String texto) {
		titulo= texto;
		setTitle(texto);
	}

	/**
	 * Texto de una clave relativa al formulario ("<Formulario>.<clave>" o "<clave>"); "" = null (conservar el del
	 * .jfd); null = la clave por defecto, solo si existe en el bundle.
	 */
	protected String texto(String clave, String porDefecto, Object... args) {
		if (clave == null) {
			if (porDefecto == null || !(Misc.isBundleKey(formulario + "." + porDefecto) || Misc.isBundleKey(porDefecto))) {
				return null;
			}
			clave= porDefecto;
		}
		return clave.isEmpty() ? null : Misc.getFormBundle(formulario, clave, args);
	}

	private void tooltip(JComponent c, String clave, Object... args) {
		String texto= texto(clave, c.getName() + ".toolTipText", args);
		if (texto != null) {
			MiscComponent.setToolTip(c, texto);
		}
	}

	/**
	 * Textos del filtro de descripción (las claves null no cambian nada): título de pnlDescripcion, texto de
	 * lblDescripcion, tooltip de texDescripcion, textos de lblDesde y lblHasta e icono de btnFicha.
	 */
	public void setTextos(String[] textos) {
		setTextos(textos, null);
	}

	/** Como setTextos(String[]); los segundos textos son los tooltips de texDesde y texHasta. */
	public void setTextos(String[] textos, String[] tooltips) {
		String[] nombres= { "pnlDescripcion", "lblDescripcion", "texDescripcion", "lblDesde", "lblHasta", "btnFicha" };
		for (int i= 0; textos != null && i < textos.length && i < nombres.length; i++) {
			Component c= textos[i] == null ? null : creator.buscar(nombres[i]);
			if (c instanceof JPanel) {
				titulo((JPanel) c, textos[i]);
			} else if (c instanceof JLabel) {
				((JLabel) c).setText(texto(textos[i], null));
			} else if (c instanceof AbstractButton) {
				MiscComponent.setButtonIcon((AbstractButton) c, textos[i]);
			} else if (c instanceof JComponent) {
				MiscComponent.setToolTip((JComponent) c, texto(textos[i], null));
			}
		}
		String[] campos= { "texDesde", "texHasta" };
		for (int i= 0; tooltips != null && i < tooltips.length && i < campos.length; i++) {
			Component c= tooltips[i] == null ? null : creator.buscar(campos[i]);
			if (c instanceof JComponent) {
				MiscComponent.setToolTip((JComponent) c, texto(tooltips[i], null));
			}
		}
	}

	private void titulo(JPanel panel, String clave) {
		String texto= texto(clave, null);
		if (texto == null) {
			return;
		}
		if (panel.getBorder() instanceof TitledBorder) {
			((TitledBorder) panel.getBorder()).setTitle(texto);
			panel.repaint();
		} else {
			panel.setBorder(BorderFactory.createTitledBorder(texto));
		}
	}

	// ---------------------------------------------------------------- búsqueda de componentes

	/** Componente del nombre dado (error si no existe en el formulario). */
	@SuppressWarnings("unchecked")
	protected <C> C componente(String nombre, Class<C> tipo) {
		return (C) creator.getComponent(nombre);
	}

	@SuppressWarnings("unchecked")
	private <C> C opcional(String nombre, Class<C> tipo) {
		Component c= creator.buscar(nombre);
		return tipo.isInstance(c) ? (C) c : null;
	}

	private JButton botonEstandar(String nombre, int accion) {
		if (opcional(nombre, JButton.class) == null) {
			return new JButton();
		}
		return getButton(nombre, null, null, AbstractKeyHandler.getText(accion));
	}

	public AplLabel getLabel(String nombre) {
		return componente(nombre, AplLabel.class);
	}

	/** Etiqueta con el texto de la clave (con sus argumentos); "" conserva el texto del .jfd. */
	public AplLabel getLabel(String nombre, String clave, String... args) {
		AplLabel etiqueta= getLabel(nombre);
		String texto= texto(clave, nombre + ".text", (Object[]) args);
		if (texto != null) {
			etiqueta.setText(texto);
		}
		return etiqueta;
	}

	/**
	 * Botón con el tooltip de la clave (null = "<nombre>.toolTipText"; "" = conservar) formateado con los
	 * argumentos (textos de atajos), el icono de nombre dado y el mnemónico "<nombre>.mnemonic"; el diálogo recibe
	 * sus acciones.
	 */
	public JButton getButton(String nombre, String clave, String icono, String... args) {
		return boton(componente(nombre, JButton.class), clave, icono, args);
	}

	public JToggleButton getToggleButton(String nombre, String clave, String icono) {
		return getToggleButton(nombre, clave, icono, new String[0]);
	}

	public JToggleButton getToggleButton(String nombre, String clave, String icono, String... args) {
		return boton(componente(nombre, JToggleButton.class), clave, icono, args);
	}

	private <B extends AbstractButton> B boton(B boton, String clave, String icono, String[] args) {
		tooltip(boton, clave, (Object[]) args);
		if (icono != null && !icono.isEmpty()) {
			MiscComponent.setButtonIcon(boton, icono);
		}
		String mnemonico= texto(null, boton.getName() + ".mnemonic");
		if (mnemonico != null && !mnemonico.isEmpty()) {
			boton.setMnemonic(KeyEvent.getExtendedKeyCodeForChar(Misc.getMnemonic(mnemonico)));
		}
		if (!Arrays.asList(boton.getActionListeners()).contains(this)) {
			boton.addActionListener(this);
		}
		return registrar(boton);
	}

	public AplTextField getTextField(String nombre) {
		return registrar(componente(nombre, AplTextField.class));
	}

	public AplTextField getTextField(String nombre, String clave) {
		return campo(nombre, null, null, null, null, clave, false);
	}

	/** mayusculas: pasa a mayúsculas lo que se escribe. */
	public AplTextField getTextField(String nombre, boolean mayusculas) {
		return campo(nombre, null, null, null, null, "", mayusculas);
	}

	public AplTextField getTextField(String nombre, String clave, boolean mayusculas) {
		return campo(nombre, null, null, null, null, clave, mayusculas);
	}

	public AplTextField getTextField(String nombre, Class<?> clase, String propiedad, DocumentType tipo) {
		return campo(nombre, clase, propiedad, tipo, null, null, false);
	}

	public AplTextField getTextField(String nombre, Class<?> clase, String propiedad, DocumentType tipo, String clave) {
		return campo(nombre, clase, propiedad, tipo, null, clave, false);
	}

	/** caracteres: los únicos admitidos (p. ej. AplTextField.NUMBERS). */
	public AplTextField getTextField(String nombre, Class<?> clase, String propiedad, DocumentType tipo, String caracteres,
			String clave) {
		return campo(nombre, clase, propiedad, tipo, caracteres, clave, false);
	}

	public AplTextField getTextField(String nombre, Class<?> clase, String propiedad, DocumentType tipo, String clave,
			boolean mayusculas) {
		return campo(nombre, clase, propiedad, tipo, null, clave, mayusculas);
	}

	private AplTextField campo(String nombre, Class<?> clase, String propiedad, DocumentType tipo, String caracteres,
			String clave, boolean mayusculas) {
		AplTextField campo= componente(nombre, AplTextField.class);
		if (tipo != null || clase != null) {
			campo.setDocumentType(clase, propiedad, tipo, caracteres);
		}
		if (mayusculas && campo.getDocument() instanceof AbstractDocument) {
			((AbstractDocument) campo.getDocument()).setDocumentFilter(new Mayusculas());
		}
		tooltip(campo, clave);
		return registrar(campo);
	}

	/** Filtro que pasa a mayúsculas el texto que entra. */
	private static class Mayusculas extends DocumentFilter {
		@Override
		public void insertString(FilterBypass fb, int pos, String texto, AttributeSet a) throws BadLocationException {
			super.insertString(fb, pos, texto == null ? null : texto.toUpperCase(Misc.getLocale()), a);
		}

		@Override
		public void replace(FilterBypass fb, int pos, int largo, String texto, AttributeSet a) throws BadLocationException {
			super.replace(fb, pos, largo, texto == null ? null : texto.toUpperCase(Misc.getLocale()), a);
		}
	}

	public AplDecimalField getDecimalField(String nombre, Class<?> clase) {
		return getDecimalField(nombre, clase, null, null);
	}

	public AplDecimalField getDecimalField(String nombre, Class<?> clase, String propiedad) {
		return getDecimalField(nombre, clase, propiedad, null);
	}

	/** Campo decimal con el formato de la propiedad del bean (dígitos enteros y decimales). */
	public AplDecimalField getDecimalField(String nombre, Class<?> clase, String propiedad, String clave) {
		AplDecimalField campo= componente(nombre, AplDecimalField.class);
		if (clase != null && propiedad != null) {
			campo.setFormat(clase, propiedad);
		}
		tooltip(campo, clave);
		return registrar(campo);
	}

	public AplTextArea getTextArea(String nombre, Class<?> clase, String propiedad) {
		return getTextArea(nombre, clase, propiedad, null, new String[0]);
	}

	public AplTextArea getTextArea(String nombre, Class<?> clase, String propiedad, String clave) {
		return getTextArea(nombre, clase, propiedad, clave, new String[0]);
	}

	/** Área enlazada a la propiedad; los argumentos formatean el tooltip. */
	public AplTextArea getTextArea(String nombre, Class<?> clase, String propiedad, String clave, String... args) {
		AplTextArea area= componente(nombre, AplTextArea.class);
		if (clase != null && propiedad != null) {
			area.setDocumentType(clase, propiedad);
		}
		tooltip(area, clave, (Object[]) args);
		return registrar(area);
	}

	public JTextPane getTextPane(String nombre, String clave) {
		JTextPane panel= componente(nombre, JTextPane.class);
		tooltip(panel, clave);
		return registrar(panel);
	}

	public HTMLEditorPane getHtmlEditorPane(String nombre, String clave) {
		return getHtmlEditorPane(nombre, null, null, clave, new String[0]);
	}

	public HTMLEditorPane getHtmlEditorPane(String nombre, Class<?> clase, String propiedad, String clave) {
		return getHtmlEditorPane(nombre, clase, propiedad, clave, new String[0]);
	}

	/** Editor HTML del formulario; los argumentos formatean el tooltip (la propiedad no limita su longitud). */
	public HTMLEditorPane getHtmlEditorPane(String nombre, Class<?> clase, String propiedad, String clave, String... args) {
		HTMLEditorPane editor= componente(nombre, HTMLEditorPane.class);
		String texto= texto(clave, nombre + ".toolTipText", (Object[]) args);
		if (texto != null) {
			editor.setToolTipText(texto);
		}
		return registrar(editor);
	}

	public JPasswordField getPasswordField(String nombre) {
		return registrar(componente(nombre, JPasswordField.class));
	}

	public JPasswordField getPasswordField(String nombre, String clave) {
		JPasswordField campo= componente(nombre, JPasswordField.class);
		tooltip(campo, clave);
		return registrar(campo);
	}

	/** Combo sin tipo (el programa lo convierte con un cast al suyo). */
	@SuppressWarnings("rawtypes")
	public AplComboBox getComboBox(String nombre) {
		return registrar(componente(nombre, AplComboBox.class));
	}

	public <T> AplComboBox<T> getComboBox(String nombre, String clave) {
		return getComboBox(nombre, null, clave);
	}

	public <T> AplComboBox<T> getComboBox(String nombre, T[] valores) {
		return getComboBox(nombre, valores, null);
	}

	/** Combo con los valores dados (si no son null) y el tooltip de la clave. */
	@SuppressWarnings("unchecked")
	public <T> AplComboBox<T> getComboBox(String nombre, T[] valores, String clave) {
		AplComboBox<T> combo= componente(nombre, AplComboBox.class);
		if (valores != null) {
			combo.removeAllItems();
			for (T valor : valores) {
				combo.addItem(valor);
			}
		}
		tooltip(combo, clave);
		return registrar(combo);
	}

	public JCheckBox getCheckBox(String nombre) {
		return registrar(componente(nombre, JCheckBox.class));
	}

	/** Casilla con el texto de la clave ("" = conservar). */
	public JCheckBox getCheckBox(String nombre, String clave) {
		JCheckBox casilla= componente(nombre, JCheckBox.class);
		String texto= texto(clave, nombre + ".text");
		if (texto != null) {
			casilla.setText(texto);
		}
		tooltip(casilla, null);
		return registrar(casilla);
	}

	/** Botón de opción con su valor (lo devuelve MiscComponent.getSelectedOption del grupo). */
	public JRadioButton getRadioButton(String nombre, Object valor) {
		JRadioButton boton= componente(nombre, JRadioButton.class);
		MiscComponent.setOptionValue(boton, valor);
		return registrar(boton);
	}

	/** Como el anterior, con el texto de la clave ("" = conservar). */
	public JRadioButton getRadioButton(String nombre, Object valor, String clave) {
		JRadioButton boton= getRadioButton(nombre, valor);
		String texto= texto(clave, nombre + ".text");
		if (texto != null) {
			boton.setText(texto);
		}
		return boton;
	}

	public JPanel getPanel(String nombre) {
		return componente(nombre, JPanel.class);
	}

	/** Panel con el título de borde de la clave. */
	public JPanel getPanel(String nombre, String clave) {
		JPanel panel= getPanel(nombre);
		titulo(panel, clave);
		return panel;
	}

	public AplTable getTable(String nombre) {
		return registrar(componente(nombre, AplTable.class));
	}

	public AplImageField getImageField(String nombre) {
		return getImageField(nombre, "");
	}

	public AplImageField getImageField(String nombre, String clave) {
		AplImageField imagen= componente(nombre, AplImageField.class);
		imagen.setForm(this);
		tooltip(imagen, clave);
		return registrar(imagen);
	}

	/** Lista de casillas sin tipo (el programa lo convierte con un cast al suyo). */
	@SuppressWarnings("rawtypes")
	public AplCheckboxList getCheckboxList(String nombre, int seleccion, String clave) {
		AplCheckboxList lista= componente(nombre, AplCheckboxList.class);
		lista.setSelectionMode(seleccion);
		tooltip(lista, clave);
		return registrar(lista);
	}

	public <T> JList<T> getList(String nombre, int seleccion) {
		return getList(nombre, seleccion, "");
	}

	@SuppressWarnings("unchecked")
	public <T> JList<T> getList(String nombre, int seleccion, String clave) {
		JList<T> lista= componente(nombre, JList.class);
		lista.setSelectionMode(seleccion);
		tooltip(lista, clave);
		return registrar(lista);
	}

	public AplDateField getDateField(String nombre, AplLabel etiqueta) {
		return getDateField(nombre, etiqueta, null);
	}

	/** Campo de fecha; la etiqueta (si la hay) queda asociada a su texto. */
	public AplDateField getDateField(String nombre, AplLabel etiqueta, String clave) {
		AplDateField fecha= componente(nombre, AplDateField.class);
		if (etiqueta != null) {
			etiqueta.setLabelFor(fecha.getTextField());
		}
		String texto= texto(clave, nombre + ".toolTipText");
		if (texto != null) {
			fecha.setToolTipText(texto);
		}
		return registrar(fecha);
	}

	public JTabbedPane getTabbedPane(String nombre) {
		return registrar(componente(nombre, JTabbedPane.class));
	}

	/** Título y mnemónico de la pestaña con las claves "<panel>.title" y "<panel>.mnemonic". */
	public void iniciarTab(JTabbedPane pestanas, int indice, String panel) {
		iniciarTab(pestanas, indice, panel, panel + ".title", panel + ".mnemonic");
	}

	public void iniciarTab(JTabbedPane pestanas, int indice, String panel, String claveTitulo, String claveMnemonico) {
		String texto= texto(null, claveTitulo);
		if (texto != null) {
			pestanas.setTitleAt(indice, texto);
		}
		String mnemonico= texto(null, claveMnemonico);
		if (mnemonico != null && !mnemonico.isEmpty()) {
			pestanas.setMnemonicAt(indice, KeyEvent.getExtendedKeyCodeForChar(Misc.getMnemonic(mnemonico)));
		}
		Component c= pestanas.getComponentAt(indice);
		if (c instanceof Container) {
			instalarTeclado((Container) c);
		}
	}

	// ---------------------------------------------------------------- ficheros y parámetros

	/** Parámetros guardados del diálogo (con el nombre ficheroBean), o un bean nuevo. */
	public <T> T getBean(Class<T> clase) {
		return getBean(clase, ficheroBean);
	}

	public <T> T getBean(Class<T> clase, String nombre) {
		T bean= Misc.loadBean(clase, nombre);
		if (bean == null) {
			try {
				bean= clase.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return bean;
	}

	/** Preselecciona el fichero de la ruta (o la carpeta de usuario si está vacía). */
	public void setSelectedFile(JFileChooser selector, String ruta) {
		setSelectedFile(selector, ruta, false);
	}

	/** soloCarpeta: solo se abre la carpeta de la ruta, sin seleccionar el fichero. */
	public void setSelectedFile(JFileChooser selector, String ruta, boolean soloCarpeta) {
		File fichero= new File(ruta == null || ruta.isBlank() ? Misc.getDefaultUserFolder() : ruta);
		if (fichero.isDirectory()) {
			selector.setCurrentDirectory(fichero);
		} else {
			selector.setCurrentDirectory(fichero.getAbsoluteFile().getParentFile());
			if (!soloCarpeta) {
				selector.setSelectedFile(fichero);
			}
		}
	}

	/** Añade el filtro (descripción, extensión sin punto) y lo selecciona. */
	public void setFileFilter(JFileChooser selector, String descripcion, String extension) {
		FileNameExtensionFilter filtro= new FileNameExtensionFilter(descripcion, extension);
		selector.addChoosableFileFilter(filtro);
		selector.setFileFilter(filtro);
	}

	/**
	 * Solo los filtros dados (descripción → extensiones: String[] o String con las extensiones separadas por comas),
	 * con el de la descripción indicada seleccionado.
	 */
	public void setFileFilters(JFileChooser selector, Map<String, ?> filtros, String seleccionado) {
		selector.setAcceptAllFileFilterUsed(false);
		for (Map.Entry<String, ?> e : filtros.entrySet()) {
			String[] extensiones= e.getValue() instanceof String[] ? (String[]) e.getValue()
					: String.valueOf(e.getValue()).replace("*", "").replace(".", "").split("[,; ]+");
			FileNameExtensionFilter filtro= new FileNameExtensionFilter(e.getKey(), extensiones);
			selector.addChoosableFileFilter(filtro);
			if (e.getKey().equals(seleccionado)) {
				selector.setFileFilter(filtro);
			}
		}
	}

	// ---------------------------------------------------------------- gestor de teclado

	/**
	 * Gestor de teclado del diálogo: Esc = salir(), F1 = ayuda(). Las acciones del gestor base se ejecutan después
	 * del evento y solo si ninguna subclase lo ha consumido.
	 */
	public static class DialogKeyHandler extends AbstractKeyHandler {

		AbstractAplDialog dialogo;

		public DialogKeyHandler(AbstractAplDialog dialogo) {
			this.dialogo= dialogo;
		}

		/** Sin diálogo: se lo asigna el diálogo que lo crea en createKeyHandler(). */
		protected DialogKeyHandler() {
		}

		public AbstractAplDialog getDialogo() {
			return dialogo;
		}

		@Override
		public void keyPressed(KeyEvent e) {
			if (dialogo == null) {
				return;
			}
			CLASE= dialogo.formulario;
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 1:
					diferir(e, dialogo::salir);
					break;
				case 4:
					diferir(e, dialogo::ayuda);
					break;
				default:
					break;
			}
		}

		/** Ejecuta la acción tras el evento si nadie lo ha consumido. */
		protected void diferir(KeyEvent e, Runnable accion) {
			if (!e.isConsumed()) {
				SwingUtilities.invokeLater(() -> {
					if (!e.isConsumed()) {
						accion.run();
					}
				});
			}
		}

		/** Pulsa el botón tras el evento (si está visible y activo y nadie ha consumido el evento). */
		protected void pulsar(KeyEvent e, AbstractButton boton) {
			if (boton != null && boton.isShowing() && boton.isEnabled()) {
				diferir(e, boton::doClick);
			}
		}
	}
}
