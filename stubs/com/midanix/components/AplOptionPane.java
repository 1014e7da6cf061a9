// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// JOptionPane with the framework's button sets; returns the index of the pressed button (static or instance use).
package com.midanix.components;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.OptionDialog;

public class AplOptionPane extends JOptionPane implements OptionDialog<Integer> {

	private static final long serialVersionUID= 1L;

	/** Juegos de botones (claves del bundle de componentes). */
	public enum Opcion {
		YES_NO("opcion.si", "opcion.no"),
		YES_NO_CANCEL("opcion.si", "opcion.no", "opcion.cancelar"),
		OK_CANCEL("opcion.aceptar", "opcion.cancelar"),
		CONTINUE("opcion.continuar"),
		OK("opcion.aceptar");

		private final String[] claves;

		Opcion(String... claves) {
			this.claves= claves;
		}

		/** Textos de los botones en el idioma actual. */
		public String[] getTextos() {
			String[] textos= new String[claves.length];
			for (int i= 0; i < claves.length; i++) {
				textos[i]= Misc.getComponentBundle(claves[i]);
			}
			return textos;
		}
	}

	private final Component padre;
	private final String titulo;

	/** Mensaje con un botón Aceptar (o Sí/No si el tipo es QUESTION_MESSAGE). */
	public AplOptionPane(Component padre, Object mensaje, String titulo, int tipo) {
		this(padre, mensaje, titulo, tipo, tipo == QUESTION_MESSAGE ? Opcion.YES_NO : Opcion.OK, 0);
	}

	/** Mensaje con el juego de botones dado y el botón por defecto (índice). */
	public AplOptionPane(Component padre, Object mensaje, String titulo, int tipo, Opcion opcion, int porDefecto) {
		super(mensaje, tipo, DEFAULT_OPTION, null, opcion.getTextos(), opcion.getTextos()[Math.min(porDefecto, opcion.getTextos().length - 1)]);
		this.padre= padre;
		this.titulo= titulo;
	}

	/** Muestra el diálogo modal; el resultado queda en getValue(). */
	@Override
	public void showDialog() {
		JDialog dialogo= createDialog(padre, titulo);
		dialogo.setVisible(true);
		dialogo.dispose();
	}

	/** Índice del botón pulsado (0 = primero); CLOSED_OPTION si se cerró sin elegir. */
	@Override
	public Integer getValue() {
		Object valor= super.getValue();
		if (valor instanceof Integer) {
			return (Integer) valor;
		}
		Object[] opciones= getOptions();
		for (int i= 0; opciones != null && i < opciones.length; i++) {
			if (opciones[i].equals(valor)) {
				return i;
			}
		}
		return CLOSED_OPTION;
	}

	public static int showDialog(Component padre, String mensaje, String titulo, int tipo) {
		AplOptionPane pane= new AplOptionPane(padre, mensaje, titulo, tipo);
		pane.showDialog();
		return pane.getValue();
	}

	public static int showDialog(Component padre, String mensaje, String titulo, int tipo, Opcion opcion, int porDefecto) {
		AplOptionPane pane= new AplOptionPane(padre, mensaje, titulo, tipo, opcion, porDefecto);
		pane.showDialog();
		return pane.getValue();
	}
}
