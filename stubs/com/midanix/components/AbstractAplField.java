// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// common base of the framework's text fields (isEmpty(), placeholder text).
package com.midanix.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextField;

public abstract class AbstractAplField extends JTextField {

	private static final long serialVersionUID= 1L;

	/** Tipo de contenido del campo. */
	public enum DocumentType {
		TEXT, NUMERIC
	}

	private String textPrompt;

	protected AbstractAplField() {
		super();
	}

	/** true si el campo está vacío o solo tiene espacios. */
	public boolean isEmpty() {
		return getText().trim().isEmpty();
	}

	/** Texto de ayuda que se ve en gris mientras el campo está vacío. */
	public void setTextPrompt(String texto) {
		textPrompt= texto;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (textPrompt != null && getDocument().getLength() == 0) {
			Graphics2D g2= (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(Color.GRAY);
			g2.setFont(getFont());
			Insets m= getInsets();
			int y= (getHeight() - g2.getFontMetrics().getHeight()) / 2 + g2.getFontMetrics().getAscent();
			g2.drawString(textPrompt, m.left, y);
			g2.dispose();
		}
	}
}
