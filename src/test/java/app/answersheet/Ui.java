// Ayudas de las pruebas de las ventanas de pruebas (exámenes): pulsar, esperar ventanas y mensajes, leer el esquema.
package app.answersheet;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.midanix.tcap.gui.main.PantallaPrueba;
import com.midanix.tcap.gui.main.LoggedInMainWindow;

/**
 * Static helpers only. Every read or write of Swing state goes through the event thread via enEdt.
 */
final class Ui {

	private Ui() {
	}

	/** Pulsa sin esperar: el botón puede abrir un diálogo modal */
	static void pulsar(final AbstractButton boton) {
		// doClick called on the event thread would not return while a modal dialog it opens is
		// showing. invokeLater returns at once, so the caller can then wait for that dialog.
		SwingUtilities.invokeLater(boton::doClick);
	}

	static <T> T enEdt(final Callable<T> c) throws Exception {
		return PantallaPrueba.enEdt(c);
	}

	/**
	 * Polls the condition on the event thread every 100 ms for up to 30 s, then fails with
	 * mensaje. A null result counts as not yet true. The extra 300 ms after success lets events
	 * queued by the change run first.
	 */
	static void esperar(final Callable<Boolean> condicion, final String mensaje) throws Exception {
		long fin= System.currentTimeMillis() + 30000;
		while (!Boolean.TRUE.equals(enEdt(condicion))) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError(mensaje);
			}
			Thread.sleep(100);
		}
		Thread.sleep(300);
	}

	/** Componente visible con el nombre del .jfd en cualquier ventana abierta */
	static <T extends Component> T componente(final String nombre) throws Exception {
		return componente(Window.class, nombre);
	}

	/** Componente visible con el nombre del .jfd en una ventana abierta de la clase */
	static <T extends Component> T componente(final Class<? extends Window> clase, final String nombre) throws Exception {
		AtomicReference<T> r= new AtomicReference<>();
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing windows of the given class are searched. The component must itself
				// be showing, so a hidden match is skipped.
				T c= w.isShowing() && clase.isInstance(w) ? LoggedInMainWindow.buscar(w, nombre) : null;
				if (c != null && c.isShowing()) {
					r.set(c);
					return true;
				}
			}
			return false;
		}, "no aparece " + nombre);
		// r is always set before the condition returns true; a timeout throws instead, so this is
		// never null.
		return r.get();
	}

	/** Componente con el nombre del .jfd más cercano al de referencia (en su mismo formulario) */
	static <T extends Component> T junto(final Component referencia, final String nombre) {
		// Starts at the parent and climbs, so the nearest enclosing container with a match wins.
		// Returns null if no ancestor up to the root has one.
		for (java.awt.Container c= referencia.getParent(); c != null; c= c.getParent()) {
			T t= LoggedInMainWindow.buscar(c, nombre);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Escribe el texto en el campo con el nombre del .jfd */
	static void escribir(final String nombre, final String texto) throws Exception {
		final JTextComponent campo= componente(nombre);
		enEdt(() -> {
			campo.setText(texto);
			return null;
		});
	}

	/** Espera el mensaje que contiene el texto y pulsa su botón */
	static void responder(final String texto, final int boton) throws Exception {
		AtomicReference<JDialog> d= new AtomicReference<>();
		AtomicReference<JOptionPane> p= new AtomicReference<>();
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				JOptionPane panel= w instanceof JDialog && w.isShowing() ? buscarPanel((JDialog) w) : null;
				if (panel != null && String.valueOf(panel.getMessage()).contains(texto)) {
					d.set((JDialog) w);
					p.set(panel);
					return true;
				}
			}
			return false;
		}, "no aparece el mensaje " + texto);
		// With no custom options, boton is stored as the Integer result, as for the standard
		// buttons. Otherwise it indexes the options array. Hiding the dialog lets the blocked
		// showing call return with that value.
		SwingUtilities.invokeLater(() -> {
			Object[] opciones= p.get().getOptions();
			p.get().setValue(opciones == null ? Integer.valueOf(boton) : opciones[boton]);
			d.get().setVisible(false);
		});
		// Waits until the dialog is gone so the next search cannot find it again.
		esperar(() -> !d.get().isShowing(), "el mensaje no se cierra");
	}

	/**
	 * Looks only at direct children of the content pane and returns the first JOptionPane found. A
	 * nested pane is not found.
	 */
	private static JOptionPane buscarPanel(final JDialog d) {
		for (Component c : d.getContentPane().getComponents()) {
			if (c instanceof JOptionPane) {
				return (JOptionPane) c;
			}
		}
		return null;
	}
}
