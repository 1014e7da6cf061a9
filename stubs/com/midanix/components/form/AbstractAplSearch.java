// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// search dialog: btnMostrar runs buscarResultados() in the background and mostrarResultados(list) fills tblResultado;
// a double click or Enter on the table calls abrirFicha() (by default: closes keeping the selected row);
// the model's first column (row number) is not a column of the table's view.
package com.midanix.components.form;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import com.midanix.base.model.FindValue;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;

/** T: tipo del campo que recibe la selección. */
public abstract class AbstractAplSearch<T> extends AbstractAplDialog {

	private static final long serialVersionUID= 1L;

	/** Filas por página cuando hay navegación por páginas. */
	private static final int PAGINACION= 100;

	protected AplTable tblResultado;
	protected AplTableModel modeloTabla;
	protected JButton btnMostrar;
	protected int paginaActual= 1;
	/** Doble clic en la tabla: abrirFicha(). */
	protected MouseListener mouseHandler;

	/** Campo que recibe la selección (puede ser null). */
	protected final T campo;
	private final boolean[] opciones;

	/**
	 * @param campo    campo que recibe la selección
	 * @param nuevo, listado, descripcion opciones del formulario (las lee getOpcion; las muestra o no el .jfd)
	 */
	protected AbstractAplSearch(Window padre, String recurso, String clase, T campo, boolean nuevo, boolean listado,
			boolean descripcion) {
		super(padre, recurso, clase);
		this.campo= campo;
		this.opciones= new boolean[] { nuevo, listado, descripcion };
		tblResultado= getTable("tblResultado");
		btnMostrar= creator.buscar("btnMostrar") instanceof JButton
				? getButton("btnMostrar", null, null, AbstractKeyHandler.getText(18)) : new JButton();
		mouseHandler= new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && tblResultado.getSelectedRow() != -1) {
					abrirFicha();
				}
			}
		};
		tblResultado.addMouseListener(mouseHandler);
		iniciarTabla();
		// La primera columna del modelo es el número de la fila: no se muestra como columna de la tabla
		if (tblResultado.getColumnCount() > 1 && tblResultado.getColumnCount() == modeloTabla.getColumnCount()) {
			tblResultado.removeColumn(tblResultado.getColumnModel().getColumn(0));
		}
	}

	public boolean getOpcion(int indice) {
		return opciones[indice];
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == btnMostrar) {
			mostrar();
		} else if (e.getSource() == btnLimpiar) {
			texDescripcion.setText("");
			modeloTabla.removeAll();
			setValoresDefecto();
			ajustarControles();
		}
	}

	/** Busca en segundo plano y muestra los resultados desde la primera página. */
	public void mostrar() {
		paginaActual= 1;
		modeloTabla.removeAll();
		cargandoDatos("cargar");
		new AbstractAplSwingWorker<List<?>, Void>(CLASE + ".mostrar") {
			@Override
			protected Object construct() throws Exception {
				return buscarResultados();
			}

			@Override
			protected void finished(List<?> lista) {
				if (lista != null) {
					mostrarResultados(lista);
				}
				ajustarControles();
				if (tblResultado.getRowCount() > 0) {
					tblResultado.setSelectedRow(0);
					tblResultado.requestFocus();
				} else {
					setFoco();
				}
			}
		}.queue(getContentPane());
	}

	/** Cierra sin selección. */
	@Override
	public void salir() {
		tblResultado.clearSelection();
		guardarParametros();
		dispose();
	}

	/** Fila elegida: por defecto cierra el diálogo dejando la selección. */
	protected void abrirFicha() {
		guardarParametros();
		dispose();
	}

	/** Lista tipada de los elementos de la lista dada. */
	public <E> List<E> cast(Class<E> clase, List<?> lista) {
		List<E> resultado= new ArrayList<>(lista.size());
		for (Object o : lista) {
			resultado.add(clase.cast(o));
		}
		return resultado;
	}

	protected void cargarParametros() {
	}

	/** Guarda los parámetros de la búsqueda (al cerrar). */
	protected void guardarParametros() {
	}

	public int getPaginacion() {
		return PAGINACION;
	}

	public FindValue getFindValue() {
		return null;
	}

	protected List<?> buscarResultados() {
		return new ArrayList<>();
	}

	protected void buscarUltimaPagina() {
	}

	/** Crea modeloTabla y lo pone en tblResultado. */
	protected void iniciarTabla() {
		modeloTabla= new AplTableModel();
		tblResultado.setModel(modeloTabla);
	}

	protected boolean isNavegacion() {
		return false;
	}

	protected void mostrarResultados(List<?> lista) {
	}

	/** Gestor de teclado de las búsquedas: F10 muestra, F6 limpia, Enter en la tabla abre la ficha. */
	public static class SearchKeyHandler extends AbstractAplDialog.DialogKeyHandler {

		public SearchKeyHandler(AbstractAplSearch<?> busqueda) {
			super(busqueda);
		}

		public SearchKeyHandler() {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			AbstractAplSearch<?> b= (AbstractAplSearch<?>) dialogo;
			if (b == null) {
				return;
			}
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 18: pulsar(e, b.btnMostrar); break;
				case 16: pulsar(e, b.btnLimpiar); break;
				case 42:
					if (e.getComponent() == b.tblResultado && b.tblResultado.getSelectedRow() != -1) {
						e.consume();
						b.abrirFicha();
					}
					break;
				default: break;
			}
		}
	}
}
