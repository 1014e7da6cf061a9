// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// focus traversal policy that follows the given component order, skipping components that cannot take the focus.
package com.midanix.components.misc;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Arrays;
import java.util.List;

public class CustomFocusPolicy extends FocusTraversalPolicy {

	private final List<Component> orden;

	public CustomFocusPolicy(Component... componentes) {
		orden= Arrays.asList(componentes);
	}

	private static boolean acepta(Component c) {
		return c != null && c.isShowing() && c.isEnabled() && c.isFocusable();
	}

	private Component buscar(Component desde, int paso) {
		int n= orden.size();
		if (n == 0) {
			return null;
		}
		int i= indice(desde);
		for (int k= 1; k <= n; k++) {
			Component c= orden.get(Math.floorMod(i + paso * k, n));
			if (acepta(c)) {
				return c;
			}
		}
		return null;
	}

	private int indice(Component c) {
		for (int i= 0; i < orden.size(); i++) {
			Component o= orden.get(i);
			if (o == c || o instanceof Container && c != null && ((Container) o).isAncestorOf(c)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Component getComponentAfter(Container raiz, Component actual) {
		return buscar(actual, 1);
	}

	@Override
	public Component getComponentBefore(Container raiz, Component actual) {
		int i= indice(actual);
		return buscar(i < 0 ? null : actual, -1);
	}

	@Override
	public Component getFirstComponent(Container raiz) {
		for (Component c : orden) {
			if (acepta(c)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public Component getLastComponent(Container raiz) {
		for (int i= orden.size() - 1; i >= 0; i--) {
			if (acepta(orden.get(i))) {
				return orden.get(i);
			}
		}
		return null;
	}

	@Override
	public Component getDefaultComponent(Container raiz) {
		return getFirstComponent(raiz);
	}
}
