// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// plain document with a maximum length and, optionally, a set of valid characters.
package com.midanix.components.misc;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class TextDocument extends PlainDocument {

	private static final long serialVersionUID= 1L;

	private final int longitud;
	private final String caracteresValidos;
	private final JTextComponent campo;

	/** Longitud máxima (0 = sin límite). */
	public TextDocument(int longitud) {
		this(longitud, null, null);
	}

	/** Longitud máxima (0 = sin límite), caracteres válidos (null = todos) y campo que lo usa (para avisar). */
	public TextDocument(int longitud, String caracteresValidos, JTextComponent campo) {
		this.longitud= longitud;
		this.caracteresValidos= caracteresValidos;
		this.campo= campo;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		StringBuilder sb= new StringBuilder();
		for (char c : str.toCharArray()) {
			if (caracteresValidos == null || caracteresValidos.indexOf(c) >= 0) {
				sb.append(c);
			}
		}
		if (longitud > 0 && getLength() + sb.length() > longitud) {
			sb.setLength(Math.max(0, longitud - getLength()));
		}
		if (sb.length() < str.length() && campo != null && campo.isShowing()) {
			Toolkit.getDefaultToolkit().beep();
		}
		if (sb.length() > 0) {
			super.insertString(offs, sb.toString(), a);
		}
	}

}
