// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// the framework's label (a JLabel created from the forms).
package com.midanix.components;

import javax.swing.JLabel;

public class AplLabel extends JLabel {

	private static final long serialVersionUID= 1L;

	public AplLabel() {
		super();
	}

	public AplLabel(String texto) {
		super(texto);
	}
}
