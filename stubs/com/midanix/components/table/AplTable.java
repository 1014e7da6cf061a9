// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// JTable for AplTableModel: default editors per column (check box for Boolean, list for an enum, number for a numeric property), custom column editors,
// sorting by clicking a header (the model rows themselves are sorted, so view and model indexes stay equal),
// selection helpers and listener helpers that also reach the cell editors.
package com.midanix.components.table;

import java.awt.Component;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import com.midanix.base.tool.MiscBase;

public class AplTable extends JTable {

	private static final long serialVersionUID= 1L;

	private final Map<Integer, DefaultCellEditor> editores= new HashMap<>();
	private final Map<Integer, AplTableCellEditor> editoresColumna= new HashMap<>();
	private final List<KeyListener> cellKeyListeners= new ArrayList<>();
	private final List<FocusListener> cellFocusListeners= new ArrayList<>();
	private boolean columnSorting= true;
	private int columnaOrden= -1;
	private boolean ascendente= true;

	public AplTable() {
		super();
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setSurrendersFocusOnKeystroke(true);
		getTableHeader().setReorderingAllowed(false);
		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int columna= columnAtPoint(e.getPoint());
				if (columnSorting && columna >= 0 && SwingUtilities.isLeftMouseButton(e) && getModel() instanceof AplTableModel) {
					ordenar(convertColumnIndexToModel(columna));
				}
			}
		});
	}

	public AplTable(AplTableModel modelo) {
		this();
		setModel(modelo);
	}

	@Override
	public void setModel(TableModel modelo) {
		super.setModel(modelo);
		if (editores != null) {
			editores.clear();
			editoresColumna.clear();
			columnaOrden= -1;
		}
	}

	// ---------------------------------------------------------------- ordenación

	/** Activa o desactiva la ordenación al pulsar en las cabeceras. */
	public void setColumnSorting(boolean activa) {
		columnSorting= activa;
	}

	private void ordenar(int columna) {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
		ascendente= columna != columnaOrden || !ascendente;
		columnaOrden= columna;
		int fila= getSelectedRow();
		Object seleccionada= fila >= 0 ? ((AplTableModel) getModel()).getDataVector().get(fila) : null;
		((AplTableModel) getModel()).ordenar(columna, ascendente);
		if (seleccionada != null) {
			setSelectedRow(((AplTableModel) getModel()).getDataVector().indexOf(seleccionada));
		}
	}

	// ---------------------------------------------------------------- selección

	/** Selecciona la fila y la hace visible; -1 quita la selección. */
	public void setSelectedRow(int fila) {
		if (fila < 0 || fila >= getRowCount()) {
			clearSelection();
			return;
		}
		setRowSelectionInterval(fila, fila);
		if (getColumnCount() > 0) {
			getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
		}
		scrollToSelection();
	}

	/** Desplaza la vista hasta la fila seleccionada. */
	public void scrollToSelection() {
		int fila= getSelectedRow();
		if (fila >= 0) {
			scrollRectToVisible(getCellRect(fila, 0, true));
		}
	}

	/** Panel de desplazamiento que contiene la tabla (o null). */
	public JScrollPane getScrollPane() {
		return (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
	}

	// ---------------------------------------------------------------- configuración de columnas

	public ColumnConfig getColumnConfig(int columna) {
		return ((AplTableModel) getModel()).getColumnConfig(columna);
	}

	/** Pone el renderer en todas las clases de columna del modelo, salvo Boolean (se queda con la casilla). */
	public void setDefaultRenderByConfig(AplTableCellRenderer renderer) {
		Set<Class<?>> clases= new LinkedHashSet<>();
		clases.add(Object.class);
		for (int i= 0; i < getModel().getColumnCount(); i++) {
			clases.add(getModel().getColumnClass(i));
		}
		for (Class<?> clase : clases) {
			if (!Boolean.class.equals(clase)) {
				setDefaultRenderer(clase, renderer);
			}
		}
	}

	/** Editor propio de la columna (del modelo). */
	public void setColumnEditor(int columna, AplTableCellEditor editor) {
		editoresColumna.put(columna, editor);
		Component c= editor.getDelegate() == null ? null : editor.getDelegate().getComponent();
		if (c != null) {
			cellKeyListeners.forEach(c::addKeyListener);
			cellFocusListeners.forEach(c::addFocusListener);
		}
	}

	/**
	 * Editor por defecto de la columna (índice de la vista): casilla para Boolean, lista para un enum, campo de texto para lo demás (que
	 * devuelve un número del tipo de la propiedad de la columna si es numérica).
	 */
	public DefaultCellEditor getCellEditor(int columna) {
		return editorModelo(convertColumnIndexToModel(columna));
	}

	private DefaultCellEditor editorModelo(int columnaModelo) {
		return editores.computeIfAbsent(columnaModelo, c -> {
			DefaultCellEditor editor;
			if (Boolean.class.equals(getModel().getColumnClass(c))) {
				JCheckBox caja= new JCheckBox();
				caja.setHorizontalAlignment(SwingConstants.CENTER);
				editor= new DefaultCellEditor(caja);
			} else if (getModel().getColumnClass(c).isEnum()) {
				editor= new DefaultCellEditor(new JComboBox<>(getModel().getColumnClass(c).getEnumConstants()));
			} else if (Number.class.isAssignableFrom(tipoColumna(c))) {
				editor= new NumeroCellEditor(tipoColumna(c));
				editor.setClickCountToStart(2);
			} else {
				editor= new DefaultCellEditor(new JTextField());
				editor.setClickCountToStart(2);
			}
			cellKeyListeners.forEach(editor.getComponent()::addKeyListener);
			cellFocusListeners.forEach(editor.getComponent()::addFocusListener);
			return editor;
		});
	}

	/** Clase de los valores de la columna: la de su propiedad si la tiene (ColumnConfig), si no la del modelo. */
	private Class<?> tipoColumna(int columna) {
		ColumnConfig config= getModel() instanceof AplTableModel && columna < getModel().getColumnCount()
				? getColumnConfig(columna) : null;
		for (Class<?> c= config == null || config.getPropiedad() == null ? null : config.getClase(); c != null; c= c.getSuperclass()) {
			try {
				return c.getDeclaredField(config.getPropiedad()).getType();
			} catch (NoSuchFieldException e) {
				// se busca en la superclase
			}
		}
		return getModel().getColumnClass(columna);
	}

	/** Campo de texto que devuelve el número escrito (formato regional) en la clase de la columna; vacío = null. */
	private static class NumeroCellEditor extends DefaultCellEditor {

		private static final long serialVersionUID= 1L;

		private final Class<?> tipo;

		NumeroCellEditor(Class<?> tipo) {
			super(new JTextField());
			this.tipo= tipo;
		}

		@Override
		public Component getTableCellEditorComponent(JTable tabla, Object valor, boolean seleccionada, int fila, int columna) {
			Component c= super.getTableCellEditorComponent(tabla, valor, seleccionada, fila, columna);
			((JTextField) c).setText(valor instanceof BigDecimal ? ((BigDecimal) valor).toPlainString()
					.replace('.', DecimalFormatSymbols.getInstance(MiscBase.getLocale()).getDecimalSeparator())
					: valor == null ? "" : valor.toString());
			return c;
		}

		@Override
		public Object getCellEditorValue() {
			BigDecimal numero= MiscBase.parseBigDecimal(((JTextField) getComponent()).getText());
			if (numero == null || BigDecimal.class.equals(tipo) || Number.class.equals(tipo)) {
				return numero;
			}
			return Integer.class.equals(tipo) ? Integer.valueOf(numero.intValueExact())
					: Long.class.equals(tipo) ? Long.valueOf(numero.longValueExact()) : (Object) Double.valueOf(numero.doubleValue());
		}

		@Override
		public boolean stopCellEditing() {
			try {
				getCellEditorValue();
			} catch (ArithmeticException | NumberFormatException e) {
				return false;
			}
			return super.stopCellEditing();
		}
	}

	@Override
	public TableCellEditor getCellEditor(int fila, int columna) {
		int modelo= convertColumnIndexToModel(columna);
		if (editoresColumna.containsKey(modelo)) {
			return editoresColumna.get(modelo);
		}
		if (getColumnModel().getColumn(columna).getCellEditor() != null) {
			return getColumnModel().getColumn(columna).getCellEditor();
		}
		return editorModelo(modelo);
	}

	// ---------------------------------------------------------------- listeners

	/** Añade el listener a la tabla según su tipo (selección de filas, ratón, teclado o foco). */
	public void addListSelectionListener(EventListener listener) {
		if (listener instanceof ListSelectionListener) {
			getSelectionModel().addListSelectionListener((ListSelectionListener) listener);
		}
		if (listener instanceof MouseListener) {
			addMouseListener((MouseListener) listener);
		}
		if (listener instanceof KeyListener) {
			addKeyListener((KeyListener) listener);
		}
		if (listener instanceof FocusListener) {
			addFocusListener((FocusListener) listener);
		}
	}

	/** Añade el KeyListener a la tabla y a los componentes de sus editores. */
	public void addCellKeyListener(KeyListener listener) {
		cellKeyListeners.add(listener);
		addKeyListener(listener);
		editores.values().forEach(e -> e.getComponent().addKeyListener(listener));
		for (AplTableCellEditor e : editoresColumna.values()) {
			if (e.getDelegate() != null) {
				e.getDelegate().getComponent().addKeyListener(listener);
			}
		}
	}

	/** Añade el FocusListener a los componentes de los editores de celda. */
	public void addCellFocusListener(EventListener listener) {
		if (!(listener instanceof FocusListener)) {
			return;
		}
		FocusListener l= (FocusListener) listener;
		cellFocusListeners.add(l);
		editores.values().forEach(e -> e.getComponent().addFocusListener(l));
		for (AplTableCellEditor e : editoresColumna.values()) {
			if (e.getDelegate() != null) {
				e.getDelegate().getComponent().addFocusListener(l);
			}
		}
	}
}
