// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// modal dialog that returns a value; AbstractAplSwingWorker.ask() shows it on the event thread and reads the value.
package com.midanix.components.misc;

public interface OptionDialog<T> {

	/** Muestra el diálogo (modal). */
	void showDialog();

	/** Valor elegido por el usuario (T en las implementaciones). */
	Object getValue();
}
