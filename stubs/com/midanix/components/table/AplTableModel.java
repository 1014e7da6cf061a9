// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// table model whose columns (header, class, editable) come from ColumnConfig; rows are Object[].
package com.midanix.components.table;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class AplTableModel extends DefaultTableModel {

	private static final long serialVersionUID= 1L;

	private final ColumnConfig[] columnas;

	public AplTableModel(ColumnConfig... columnas) {
		super(cabeceras(columnas), 0);
		this.columnas= columnas;
	}

	private static Object[] cabeceras(ColumnConfig[] columnas) {
		Object[] cabeceras= new Object[columnas.length];
		for (int i= 0; i < columnas.length; i++) {
			cabeceras[i]= columnas[i].getCabecera();
		}
		return cabeceras;
	}

	public ColumnConfig getColumnConfig(int columna) {
		return columnas[columna];
	}

	@Override
	public Class<?> getColumnClass(int columna) {
		return columna < columnas.length ? columnas[columna].getClase() : Object.class;
	}

	@Override
	public boolean isCellEditable(int fila, int columna) {
		return columna < columnas.length && columnas[columna].isEditable();
	}

	/** Quita todas las filas. */
	public void removeAll() {
		setRowCount(0);
	}

	/** Mueve la fila desde a la posición hasta. */
	public void dragRow(int desde, int hasta) {
		if (desde != hasta && desde >= 0 && hasta >= 0 && desde < getRowCount() && hasta < getRowCount()) {
			moveRow(desde, desde, hasta);
		}
	}

	/** Ordena las filas del modelo por la columna dada (los valores Comparable; los null al final). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void ordenar(int columna, boolean ascendente) {
		Vector<Vector> filas= getDataVector();
		filas.sort((a, b) -> {
			Object x= a.get(columna);
			Object y= b.get(columna);
			int r;
			if (x == null || y == null) {
				r= x == y ? 0 : x == null ? 1 : -1;
				return r;
			} else if (x instanceof String && y instanceof String) {
				r= java.text.Collator.getInstance().compare(x, y);
			} else if (x instanceof Comparable && x.getClass().isInstance(y)) {
				r= ((Comparable) x).compareTo(y);
			} else {
				r= x.toString().compareTo(y.toString());
			}
			return ascendente ? r : -r;
		});
		fireTableRowsUpdated(0, Math.max(0, getRowCount() - 1));
	}
}
