// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// remembers the enabled state of a window's controls, disables them while data is loading and restores them.
package com.midanix.components;

import java.awt.Component;
import java.awt.Container;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class Controles {

	private final Container raiz;
	private final Map<Component, Boolean> estados= new IdentityHashMap<>();
	private boolean desactivados;

	/** Controles de todo el contenedor dado (normalmente el contentPane del diálogo). */
	public Controles(Container raiz) {
		this.raiz= raiz;
	}

	/** Olvida los estados guardados: la próxima desactivación los vuelve a leer. */
	public void iniciarLista() {
		estados.clear();
		desactivados= false;
	}

	/** Guarda el estado de cada control y los desactiva todos. */
	public void desactivar() {
		if (desactivados) {
			return;
		}
		estados.clear();
		recorrer(raiz);
		for (Component c : estados.keySet()) {
			c.setEnabled(false);
		}
		desactivados= true;
	}

	/** Devuelve a cada control el estado que tenía antes de desactivar(). */
	public void activar() {
		for (Map.Entry<Component, Boolean> e : estados.entrySet()) {
			e.getKey().setEnabled(e.getValue());
		}
		estados.clear();
		desactivados= false;
	}

	private void recorrer(Container contenedor) {
		for (Component c : contenedor.getComponents()) {
			boolean agrupador= c instanceof JPanel || c instanceof JScrollPane || c instanceof JViewport
					|| c instanceof JTabbedPane || c instanceof JToolBar;
			if (!agrupador && !(c instanceof JLabel)) {
				estados.put(c, c.isEnabled());
			}
			if (c instanceof Container && !(c instanceof javax.swing.JComboBox || c instanceof javax.swing.JSpinner
					|| c instanceof javax.swing.JTable || c instanceof javax.swing.JList || c instanceof javax.swing.text.JTextComponent)) {
				recorrer((Container) c);
			}
		}
	}
}
