// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// plain document that accepts digits only, with an optional maximum length.
package com.midanix.components.misc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumericDocument extends PlainDocument {

	private static final long serialVersionUID= 1L;

	private final int longitud;

	public NumericDocument() {
		this(0);
	}

	/** Longitud máxima (0 = sin límite). */
	public NumericDocument(int longitud) {
		this.longitud= longitud;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		StringBuilder sb= new StringBuilder();
		for (char c : str.toCharArray()) {
			if (Character.isDigit(c)) {
				sb.append(c);
			}
		}
		if (longitud > 0 && getLength() + sb.length() > longitud) {
			sb.setLength(Math.max(0, longitud - getLength()));
		}
		if (sb.length() > 0) {
			super.insertString(offs, sb.toString(), a);
		}
	}
}
