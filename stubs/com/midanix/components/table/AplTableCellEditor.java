// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// cell editor configured from a ColumnConfig; setEditor() chooses the delegate (check box or text field by default).
package com.midanix.components.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class AplTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID= 1L;

	protected AbstractEditorDelegate<?, ?> delegate;
	protected final ColumnConfig columna;

	public AplTableCellEditor(ColumnConfig columna) {
		this.columna= columna;
		setEditor(columna);
	}

	public ColumnConfig getColumnConfig() {
		return columna;
	}

	/** Crea el delegado según la clase de la columna: casilla para Boolean, campo de texto para lo demás. */
	protected void setEditor(ColumnConfig columna) {
		if (columna != null && Boolean.class.equals(columna.getClase())) {
			JCheckBox caja= new JCheckBox();
			caja.setHorizontalAlignment(SwingConstants.CENTER);
			delegate= new AbstractEditorDelegate<Boolean, JCheckBox>(this, caja) {
				private static final long serialVersionUID= 1L;

				@Override
				public void setValue(Object valor) {
					getComponent().setSelected(Boolean.TRUE.equals(valor));
				}

				@Override
				public Object getCellEditorValue() {
					return getComponent().isSelected();
				}
			};
			caja.addActionListener(delegate);
		} else {
			delegate= new AbstractEditorDelegate<String, JTextField>(this, new JTextField()) {
				private static final long serialVersionUID= 1L;

				@Override
				public void setValue(Object valor) {
					getComponent().setText(valor == null ? "" : valor.toString());
				}

				@Override
				public Object getCellEditorValue() {
					return getComponent().getText();
				}
			};
			((JTextField) delegate.getComponent()).addActionListener(delegate);
		}
	}

	public AbstractEditorDelegate<?, ?> getDelegate() {
		return delegate;
	}

	@Override
	public Object getCellEditorValue() {
		return delegate.getCellEditorValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable tabla, Object valor, boolean seleccionada, int fila, int columna) {
		delegate.setValue(valor);
		return delegate.getComponent();
	}
}
