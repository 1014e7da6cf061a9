// Stand-in for the JFormDesigner runtime (com.jformdesigner.runtime), not served by any registry:
// the parsed contents of one .jfd file (see FormLoader for the format), handed to FormCreator.
package com.jformdesigner.runtime;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FormModel {

	private final String nombre;
	private final Element raiz;

	FormModel(String nombre, Element raiz) {
		this.nombre= nombre;
		this.raiz= raiz;
	}

	/** Recurso del que se leyó el formulario. */
	public String getName() {
		return nombre;
	}

	/** Elementos hijos directos de la etiqueta dada. */
	static List<Element> hijos(Element padre, String etiqueta) {
		List<Element> lista= new ArrayList<>();
		for (Node n= padre.getFirstChild(); n != null; n= n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(etiqueta)) {
				lista.add((Element) n);
			}
		}
		return lista;
	}

	/** Primer componente de nivel superior (el panel raíz). */
	Element getRaiz() {
		List<Element> componentes= hijos(raiz, "component");
		if (componentes.isEmpty()) {
			throw new IllegalStateException(nombre + ": sin <component> raíz");
		}
		return componentes.get(0);
	}

	List<Element> getGruposBotones() {
		return hijos(raiz, "buttonGroup");
	}
}
