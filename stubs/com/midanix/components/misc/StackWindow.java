// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// handler for uncaught exceptions that logs them and shows their stack trace in a window.
package com.midanix.components.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;

public class StackWindow implements Thread.UncaughtExceptionHandler {

	private final String titulo;
	private final int ancho;
	private final int alto;

	public StackWindow(String titulo, int ancho, int alto) {
		this.titulo= titulo;
		this.ancho= ancho;
		this.alto= alto;
	}

	@Override
	public void uncaughtException(Thread hilo, Throwable e) {
		LogManager.getLogger(StackWindow.class).error(hilo.getName(), e);
		StringWriter traza= new StringWriter();
		e.printStackTrace(new PrintWriter(traza));
		if (SwingUtilities.isEventDispatchThread()) {
			mostrar(traza.toString());
		} else {
			SwingUtilities.invokeLater(() -> mostrar(traza.toString()));
		}
	}

	/** Muestra el texto en una ventana con barras de desplazamiento. */
	public void mostrar(String texto) {
		JTextArea area= new JTextArea(texto);
		area.setEditable(false);
		area.setCaretPosition(0);
		JDialog ventana= new JDialog((java.awt.Frame) null, titulo);
		ventana.add(new JScrollPane(area));
		ventana.setSize(ancho, alto);
		ventana.setLocationRelativeTo(null);
		ventana.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ventana.setVisible(true);
	}
}
