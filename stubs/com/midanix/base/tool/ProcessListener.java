// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: progress callback of a long process.
package com.midanix.base.tool;

/**
 * Observador de un proceso largo.
 *
 * @param <T> tipo de cada avance notificado
 * @param <S> tipo del estado del proceso ({@link com.midanix.base.type.Stateless} si no tiene)
 */
public interface ProcessListener<T, S> {

	/** Notifica un avance del proceso. */
	void notifyChunck(T avance);

	/** Notifica el fin del proceso; el error es nulo si terminó bien. */
	void endProcess(Exception error);
}
