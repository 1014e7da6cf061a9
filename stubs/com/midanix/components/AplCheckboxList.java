// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// list whose items are check boxes (click or space bar toggles); the checked items are its "selected check boxes".
package com.midanix.components;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class AplCheckboxList<T> extends JList<T> {

	private static final long serialVersionUID= 1L;

	private final DefaultListModel<T> modelo= new DefaultListModel<>();
	private final Set<Integer> marcados= new HashSet<>();
	private final Set<Integer> desactivados= new HashSet<>();
	private int lastSelectedIndex= -1;

	public AplCheckboxList() {
		super();
		setModel(modelo);
		setCellRenderer(new CheckRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int i= locationToIndex(e.getPoint());
				if (i >= 0 && isEnabled() && getCellBounds(i, i).contains(e.getPoint())) {
					cambiar(i);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiersEx() == 0 && getSelectedIndex() >= 0) {
					cambiar(getSelectedIndex());
					e.consume();
				}
			}
		});
	}

	private void cambiar(int i) {
		if (desactivados.contains(i)) {
			return;
		}
		if (!marcados.remove(i)) {
			marcados.add(i);
		}
		lastSelectedIndex= i;
		repaint();
		fireSelectionValueChanged(i, i, false);
	}

	/** Pone los elementos de la lista, todos sin marcar. */
	@SuppressWarnings("unchecked")
	public void setCheckboxModel(List<?> elementos) {
		marcados.clear();
		desactivados.clear();
		lastSelectedIndex= -1;
		modelo.clear();
		for (Object elemento : elementos) {
			modelo.addElement((T) elemento);
		}
		fireSelectionValueChanged(0, Math.max(0, modelo.size() - 1), false);
	}

	/** Quita todos los elementos de la lista. */
	@Override
	public void removeAll() {
		setCheckboxModel(new ArrayList<>());
	}

	public T getItem(int indice) {
		return modelo.get(indice);
	}

	/** Índice del último elemento marcado o desmarcado por el usuario. */
	public int getLastSelectedIndex() {
		return lastSelectedIndex;
	}

	/** Elementos marcados, en el orden de la lista. */
	public List<T> getSelectedCheckboxsList() {
		List<T> lista= new ArrayList<>();
		for (int i= 0; i < modelo.size(); i++) {
			if (marcados.contains(i)) {
				lista.add(modelo.get(i));
			}
		}
		return lista;
	}

	public int getSelectedCheckboxsCount() {
		return marcados.size();
	}

	/** Marca todos los elementos activos. */
	public void selectAll() {
		for (int i= 0; i < modelo.size(); i++) {
			if (!desactivados.contains(i)) {
				marcados.add(i);
			}
		}
		repaint();
		fireSelectionValueChanged(0, Math.max(0, modelo.size() - 1), false);
	}

	/** Desmarca todos los elementos (y quita la selección de la lista). */
	@Override
	public void clearSelection() {
		super.clearSelection();
		if (marcados != null && !marcados.isEmpty()) {
			marcados.clear();
			repaint();
			fireSelectionValueChanged(0, Math.max(0, modelo.size() - 1), false);
		}
	}

	/** Marca el elemento cuyo texto es el dado. */
	public void setSelectedCheckboxValue(String valor) {
		for (int i= 0; i < modelo.size(); i++) {
			if (String.valueOf(modelo.get(i)).equals(valor)) {
				marcados.add(i);
				repaint();
				fireSelectionValueChanged(i, i, false);
			}
		}
	}

	/** Activa o desactiva la casilla del elemento (el elemento mismo o su texto). */
	public void setEnabledCheckboxValue(Object valor, boolean activo) {
		for (int i= 0; i < modelo.size(); i++) {
			if (modelo.get(i).equals(valor) || String.valueOf(modelo.get(i)).equals(String.valueOf(valor))) {
				if (activo) {
					desactivados.remove(i);
				} else {
					desactivados.add(i);
				}
			}
		}
		repaint();
	}

	private class CheckRenderer implements ListCellRenderer<T> {

		private final JCheckBox caja= new JCheckBox();

		@Override
		public Component getListCellRendererComponent(JList<? extends T> lista, T valor, int indice,
				boolean seleccionado, boolean foco) {
			caja.setText(String.valueOf(valor));
			caja.setSelected(marcados.contains(indice));
			caja.setEnabled(lista.isEnabled() && !desactivados.contains(indice));
			caja.setFont(lista.getFont());
			caja.setOpaque(true);
			caja.setBackground(seleccionado ? lista.getSelectionBackground() : lista.getBackground());
			caja.setForeground(seleccionado ? lista.getSelectionForeground() : lista.getForeground());
			return caja;
		}
	}
}
