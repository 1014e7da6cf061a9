// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: ProcessListener that ignores every notice, to subclass.
package com.midanix.base.tool;

/**
 * Implementación vacía de {@link ProcessListener}.
 */
public class ProcessAdapter<T> implements ProcessListener<T, Object> {

	public ProcessAdapter() {
	}

	@Override
	public void notifyChunck(T avance) {
	}

	@Override
	public void endProcess(Exception error) {
	}
}
