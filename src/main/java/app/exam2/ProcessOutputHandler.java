package app.exam2;

import com.zaxxer.nuprocess.NuAbstractProcessHandler;
import com.zaxxer.nuprocess.NuProcess;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Handler que captura la salida de un proceso ejecutado con NuProcess.
 * <ul>
 * <li>{@code stdoutBuffer} — acumula la salida estándar del proceso
 * <li>{@code stderrBuffer} — acumula la salida de error del proceso
 * <li>{@code exitLatch} — {@link CountDownLatch} que permite esperar
 *     la finalización del proceso desde otro hilo
 * <li>{@code exitCode} — código de salida del proceso
 * </ul>
 *
 */
public class ProcessOutputHandler extends NuAbstractProcessHandler {
	
	/**
	 * Buffer donde se acumula la salida estándar (stdout) del proceso.
	 */
	private final StringBuffer stdoutBuffer = new StringBuffer();

	/**
	 * Buffer donde se acumula la salida de error (stderr) del proceso.
	 */
	private final StringBuffer stderrBuffer = new StringBuffer();

	/**
	 * Latch que bloquea el hilo que llama a {@link #awaitExit()} hasta que
	 * el proceso finaliza y se invoca {@link #onExit(int)}.
	 */
	private final CountDownLatch exitLatch = new CountDownLatch(1);

	/**
	 * Código de salida del proceso. Se asigna en {@link #onExit(int)}.
	 */
	private int exitCode;

	/**
	 * Callback invocado cuando el proceso se inicia.
	 * No se realiza ninguna acción.
	 *
	 * @param nuProcess referencia al proceso que acaba de arrancar
	 */
	@Override
	public void onStart(final NuProcess nuProcess) {
	}
	
	/**
	 * Callback invocado cuando hay datos disponibles en la salida estándar (stdout).
	 * Convierte los bytes a String UTF-8 y los acumula en {@code stdoutBuffer}.
	 *
	 * @param buffer  buffer NIO con los datos recibidos
	 * @param closed  {@code true} = el stream se ha cerrado (EOF),
	 *                {@code false} = hay datos que leer
	 */
	@Override
	public void onStdout(final ByteBuffer buffer, final boolean closed) {
		// This runs on a NuProcess thread while another thread may call getStdout; StringBuffer
		// synchronizes each append and read. Reading every remaining byte empties the buffer, so
		// no data is handed back on the next call.
		if (!closed) {
			final byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			stdoutBuffer.append(new String(bytes, StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Callback invocado cuando hay datos disponibles en la salida de error (stderr).
	 * Convierte los bytes a String UTF-8 y los acumula en {@code stderrBuffer}.
	 *
	 * @param buffer  buffer NIO con los datos recibidos
	 * @param closed  {@code true} = el stream se ha cerrado (EOF),
	 *                {@code false} = hay datos que leer
	 */
	@Override
	public void onStderr(final ByteBuffer buffer, final boolean closed) {
		// Handled the same way as onStdout, but into stderrBuffer.
		if (!closed) {
			final byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			stderrBuffer.append(new String(bytes, StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Callback invocado cuando el proceso termina.
	 * Almacena el código de salida en {@code exitCode} y libera
	 * el {@code exitLatch}, desbloqueando cualquier hilo que
	 * esté esperando en {@link #awaitExit()}.
	 *
	 * @param statusCode código de salida del proceso
	 */
	@Override
	public void onExit(final int statusCode) {
		// The code must be stored before countDown. The latch makes this write visible to any
		// thread that returns from awaitExit.
		this.exitCode = statusCode;
		this.exitLatch.countDown();
	}
	
	/**
	 * Bloquea el hilo actual hasta que el proceso termine.
	 *
	 * @throws InterruptedException si el hilo es interrumpido
	 */
	public void awaitExit() throws InterruptedException {
		this.exitLatch.await();
	}
	
	/**
	 * Devuelve el código de salida del proceso.
	 *
	 * @return código de salida
	 */
	public int getExitCode() {
		// Meaningful only after awaitExit has returned. Before that it may read 0, and the field
		// has no visibility guarantee across threads.
		return this.exitCode;
	}
	
	/**
	 * Devuelve todo el contenido acumulado de la salida estándar del proceso.
	 *
	 * @return contenido de stdout como String UTF-8
	 */
	public String getStdout() {
		// Can be called while the process is still running, and then returns only the output
		// received so far.
		return this.stdoutBuffer.toString();
	}
	
	/**
	 * Devuelve todo el contenido acumulado de la salida de error del proceso.
	 *
	 * @return contenido de stderr como String UTF-8
	 */
	public String getStderr() {
		return this.stderrBuffer.toString();
	}
}
