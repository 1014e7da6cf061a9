// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// editor delegate of an AplTableCellEditor: owns the editing component C and gives/receives the cell value.
package com.midanix.components.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JComponent;

public abstract class AbstractEditorDelegate<T, C extends JComponent> implements ActionListener, Serializable {

	private static final long serialVersionUID= 1L;

	protected final AplTableCellEditor editor;
	private final C componente;

	protected AbstractEditorDelegate(AplTableCellEditor editor, C componente) {
		this.editor= editor;
		this.componente= componente;
	}

	public C getComponent() {
		return componente;
	}

	/** Pone en el componente el valor de la celda. */
	public abstract void setValue(Object valor);

	/** Valor editado. */
	public abstract Object getCellEditorValue();

	/** Por defecto, la acción del componente termina la edición. */
	@Override
	public void actionPerformed(ActionEvent e) {
		editor.stopCellEditing();
	}
}
