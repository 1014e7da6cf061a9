// Ayudas de las pruebas de usuarios, grupos y opciones: pulsar botones que abren diálogos modales, esperar
// ventanas y mensajes (AplOptionPane) y contestarlos.
package com.midanix.tcap.gui.main;

import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class PantallaPrueba {

	/**
	 * Upper bound for every wait in esperar, 30 seconds.
	 */
	private static final long ESPERA_MS= 30_000;

	private PantallaPrueba() {
	}

	/** Pulsa cuando el botón está activo, sin esperar después: puede abrir un diálogo modal */
	static void pulsar(final Container c, final String nombre) throws Exception {
		AbstractButton b= LoggedInMainWindow.buscar(c, nombre);
		if (b == null) {
			throw new AssertionError("no está el botón " + nombre);
		}
		esperar(() -> b.isShowing() && b.isEnabled(), nombre + " no está activo");
		// invokeLater, not invokeAndWait. A click that opens a modal dialog does not return until
		// the dialog closes, which would block the test thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Ejecuta en el hilo de eventos y devuelve el resultado (o lanza su excepción); también lo usan Ui y Pantalla */
	public static <T> T enEdt(final Callable<T> c) throws Exception {
		// The Runnable cannot throw checked exceptions. The result or the exception is carried out
		// and rethrown on the calling thread. A null result is returned as null.
		AtomicReference<T> r= new AtomicReference<>();
		AtomicReference<Exception> e= new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				e.set(ex);
			}
		});
		if (e.get() != null) {
			throw e.get();
		}
		return r.get();
	}

	static void esperar(final Callable<Boolean> condicion, final String mensaje) throws Exception {
		long fin= System.currentTimeMillis() + ESPERA_MS;
		// The condition is evaluated on the event thread every 100 ms. A null result counts as
		// false, and an exception from the condition ends the wait at once.
		while (!Boolean.TRUE.equals(enEdt(condicion))) {
			if (System.currentTimeMillis() > fin) {
				// The failure message lists the visible windows and their texts.
				throw new AssertionError(mensaje + "; ventanas: " + ventanas());
			}
			Thread.sleep(100);
		}
		// Fixed 200 ms pause after the condition holds, before returning.
		Thread.sleep(200);
	}

	/** Ventana visible de la clase indicada */
	public static <T extends Window> T ventana(final Class<T> clase) throws Exception {
		AtomicReference<T> r= new AtomicReference<>();
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				// Returns the first visible window of that class in Window.getWindows order.
				if (clase.isInstance(w) && w.isShowing()) {
					r.set(clase.cast(w));
					return true;
				}
			}
			return false;
		}, "no se muestra " + clase.getSimpleName());
		return r.get();
	}

	/** Mensaje visible (AplOptionPane) cuyo texto cumple la condición */
	static JDialog mensaje(final Predicate<String> texto) throws Exception {
		AtomicReference<JDialog> r= new AtomicReference<>();
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && buscarClase((JDialog) w, JOptionPane.class) != null
						&& texto.test(textoDe((JDialog) w))) {
					r.set((JDialog) w);
					return true;
				}
			}
			return false;
		}, "no aparece el mensaje esperado");
		return r.get();
	}

	/** Contesta el mensaje con el botón indicado (0 = primero) */
	static void contestar(final JDialog d, final int boton) throws Exception {
		JOptionPane panel= enEdt(() -> buscarClase(d, JOptionPane.class));
		Object[] opciones= panel.getOptions();
		SwingUtilities.invokeLater(() -> {
			// With custom options the value must be the option object itself. With standard
			// buttons it is the Integer index, so 0 is the first.
			panel.setValue(opciones == null ? Integer.valueOf(boton) : opciones[boton]);
			// Hiding the dialog ends its modal loop, so the code that showed it resumes and reads
			// the value set above.
			d.setVisible(false);
		});
		esperar(() -> !d.isShowing(), "el mensaje no se cierra");
	}

	static String textoDe(final JDialog d) {
		JOptionPane panel= buscarClase(d, JOptionPane.class);
		// Dialogs without a JOptionPane are described by their title. A null title or message
		// becomes "null".
		return panel == null ? String.valueOf(d.getTitle()) : String.valueOf(panel.getMessage());
	}

	static <T> T buscarClase(final Container c, final Class<T> clase) {
		for (java.awt.Component h : c.getComponents()) {
			if (clase.isInstance(h)) {
				return clase.cast(h);
			}
			if (h instanceof Container) {
				T t= buscarClase((Container) h, clase);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Ejecuta las sentencias como root en el servidor de pruebas */
	static void sql(final String... sentencias) throws Exception {
		try (Connection c= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/mysql", "root", ""); Statement st= c.createStatement()) {
			for (String s : sentencias) {
				// All statements run in order on one root connection. The first failure stops the
				// rest.
				st.execute(s);
			}
		}
	}

	static String ventanas() {
		StringBuilder sb= new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				sb.append('[').append(w.getClass().getSimpleName()).append(": ").append(w instanceof JDialog ? textoDe((JDialog) w) : "").append("] ");
			}
		}
		return sb.toString();
	}
}
