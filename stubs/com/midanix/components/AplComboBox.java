// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// the framework's combo box (a JComboBox created from the forms).
package com.midanix.components;

import javax.swing.JComboBox;

public class AplComboBox<T> extends JComboBox<T> {

	private static final long serialVersionUID= 1L;

	public AplComboBox() {
		super();
	}

	public AplComboBox(T[] elementos) {
		super(elementos);
	}
}
