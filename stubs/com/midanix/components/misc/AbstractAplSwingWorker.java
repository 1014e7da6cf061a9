// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// background task in the SwingWorker 3 style: construct() off the event thread, finished(result) on it,
// exceptionManagement(e) on failure; queue() runs tasks one after another, execute(Component) at once.
package com.midanix.components.misc;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.midanix.components.AplOptionPane;

public abstract class AbstractAplSwingWorker<T, V> extends SwingWorker<T, V> {

	private static final Logger LOG= LogManager.getLogger(AbstractAplSwingWorker.class);

	/** Cola de las tareas lanzadas con queue(): se ejecutan de una en una. */
	private static final ExecutorService COLA= Executors.newSingleThreadExecutor(r -> {
		Thread hilo= new Thread(r, "AplSwingWorker");
		hilo.setDaemon(true);
		return hilo;
	});

	private final String nombre;
	private Component container;

	protected AbstractAplSwingWorker() {
		this(null);
	}

	/** nombre: nombre de la tarea para los registros (p. ej. CLASE + ".btnAceptar"). */
	protected AbstractAplSwingWorker(String nombre) {
		this.nombre= nombre == null ? getClass().getName() : nombre;
	}

	/**
	 * Trabajo en segundo plano; su resultado llega a finished(). Se declara con Object para admitir las dos formas
	 * de las subclases: "T construct()" y "Object construct()".
	 */
	protected Object construct() throws Exception {
		return null;
	}

	/** Se llama en el hilo de eventos con el resultado de construct() (null si falló). */
	protected void finished(T resultado) {
	}

	/** Se llama en el hilo de eventos si construct() lanza una excepción: la registra y la muestra. */
	protected void exceptionManagement(Exception e) {
		LOG.error(nombre, e);
		String mensaje= e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		AplOptionPane.showDialog(container, mensaje, Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
	}

	public String getNombre() {
		return nombre;
	}

	/** Componente padre de los mensajes de la tarea. */
	public Component getContainer() {
		return container;
	}

	/** Pone la tarea en la cola (se ejecuta tras las anteriores). */
	public void queue(Component padre) {
		iniciar(padre);
		COLA.execute(this);
	}

	/** Ejecuta la tarea ya, sin esperar a la cola. */
	public void execute(Component padre) {
		iniciar(padre);
		execute();
	}

	private void iniciar(Component padre) {
		container= padre;
		Window ventana= ventana();
		if (ventana != null) {
			ventana.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	private Window ventana() {
		if (container instanceof Window) {
			return (Window) container;
		}
		return container == null ? null : SwingUtilities.getWindowAncestor(container);
	}

	/** Muestra el diálogo en el hilo de eventos, espera a que se cierre y devuelve su valor. */
	@SuppressWarnings("unchecked")
	public <R> R ask(OptionDialog<R> dialogo) {
		if (SwingUtilities.isEventDispatchThread()) {
			dialogo.showDialog();
		} else {
			try {
				SwingUtilities.invokeAndWait(dialogo::showDialog);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			}
		}
		return (R) dialogo.getValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final T doInBackground() throws Exception {
		return (T) construct();
	}

	@Override
	protected final void done() {
		Window ventana= ventana();
		if (ventana != null) {
			ventana.setCursor(Cursor.getDefaultCursor());
		}
		T resultado= null;
		try {
			resultado= get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			Throwable causa= e.getCause();
			exceptionManagement(causa instanceof Exception ? (Exception) causa : new RuntimeException(causa));
		} catch (java.util.concurrent.CancellationException e) {
			LOG.info(nombre + " cancelada");
		}
		finished(resultado);
	}
}
