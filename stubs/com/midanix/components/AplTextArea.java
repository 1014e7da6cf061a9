// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// text area that can be bound to a bean property (maximum length from its annotations).
package com.midanix.components;

import com.inet.jortho.SpellChecker;
import com.midanix.components.form.AbstractAplDialog;
import javax.swing.JTextArea;

import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;

public class AplTextArea extends JTextArea {

	private static final long serialVersionUID= 1L;

	public AplTextArea() {
		super();
		setLineWrap(true);
		setWrapStyleWord(true);
		if (AbstractAplDialog.isCorrector()) {
			SpellChecker.register(this);
		}
	}

	/** Enlaza el área a la propiedad del bean: longitud máxima de @Size/@Column. */
	public void setDocumentType(Class<?> clase, String propiedad) {
		String texto= getText();
		setDocument(new TextDocument(clase == null || propiedad == null ? 0 : MiscComponent.getTextLength(clase, propiedad), null, this));
		setText(texto);
		putClientProperty("obligatorio", clase != null && propiedad != null && MiscComponent.isNotNullable(clase, propiedad));
	}

	/** true si el área está vacía o solo tiene espacios. */
	public boolean isEmpty() {
		return getText().trim().isEmpty();
	}
}
