// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// record-maintenance form over entity type T: standard CRUD and navigation buttons of the .jfd, enabled by state,
// dispatched to the template methods (nuevo, editar, borrar, guardar, buscar...) and to their keyboard shortcuts.
package com.midanix.components.form;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

import com.midanix.base.type.Permiso;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;

public abstract class AbstractAplForm<T> extends AbstractAplDialog {

	private static final long serialVersionUID= 1L;

	protected JButton btnNuevo;
	protected JButton btnEditar;
	protected JButton btnEditarClave;
	protected JButton btnBorrar;
	protected JButton btnRefrescar;
	protected JButton btnPrimero;
	protected JButton btnAnterior;
	protected JButton btnSiguiente;
	protected JButton btnUltimo;
	protected JButton btnBuscar;
	protected JButton btnListado;

	/** false si la clave del registro no se puede modificar (sin botón btnEditarClave). */
	private final boolean edicionClave;

	protected AbstractAplForm(Window padre, String recurso, String clase) {
		this(padre, recurso, clase, true);
	}

	protected AbstractAplForm(Window padre, String recurso, String clase, boolean edicionClave) {
		super(padre, recurso, clase);
		this.edicionClave= edicionClave;
		btnNuevo= boton("btnNuevo", 36);
		btnEditar= boton("btnEditar", 11);
		btnEditarClave= boton("btnEditarClave", 12);
		btnBorrar= boton("btnBorrar", 9);
		btnRefrescar= boton("btnRefrescar", 13);
		btnPrimero= boton("btnPrimero", 5);
		btnAnterior= boton("btnAnterior", 6);
		btnSiguiente= boton("btnSiguiente", 7);
		btnUltimo= boton("btnUltimo", 8);
		btnBuscar= boton("btnBuscar", 37);
		btnListado= boton("btnListado", 38);
		btnEditarClave.setVisible(edicionClave);
		ajustarBotones();
	}

	private JButton boton(String nombre, int accion) {
		if (creator.buscar(nombre) instanceof JButton) {
			return getButton(nombre, null, null, AbstractKeyHandler.getText(accion));
		}
		return new JButton();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		Object origen= e.getSource();
		if (origen == btnNuevo) {
			nuevo();
		} else if (origen == btnEditar) {
			editar();
		} else if (origen == btnEditarClave) {
			editarClave();
		} else if (origen == btnBorrar) {
			borrar();
		} else if (origen == btnRefrescar) {
			refrescar();
		} else if (origen == btnGuardar) {
			guardar();
		} else if (origen == btnPrimero) {
			buscarPrimero();
		} else if (origen == btnAnterior) {
			buscarAnterior();
		} else if (origen == btnSiguiente) {
			buscarSiguiente();
		} else if (origen == btnUltimo) {
			buscarUltimo();
		} else if (origen == btnBuscar) {
			buscar();
		} else if (origen == btnListado) {
			listado();
		}
	}

	/** Cambia el estado y activa los botones que le corresponden. */
	@Override
	public boolean setEstado(Estado estado) {
		if (!super.setEstado(estado)) {
			return false;
		}
		ajustarBotones();
		return true;
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		ajustarBotones();
	}

	/** Botones según el estado: navegación y alta en CLAVE/CONSULTA, modificación en CONSULTA, guardar al editar. */
	private void ajustarBotones() {
		Estado estado= getEstado();
		boolean clave= estado == CLAVE;
		boolean consulta= estado == CONSULTA;
		boolean edicion= estado == ALTA || estado == EDICION || estado == EDICION_CLAVE;
		boolean total= getPermiso() != Permiso.CONSULTA;
		btnNuevo.setEnabled(total && (clave || consulta));
		btnEditar.setEnabled(total && consulta);
		btnEditarClave.setEnabled(total && consulta && edicionClave);
		btnBorrar.setEnabled(total && consulta);
		btnRefrescar.setEnabled(consulta);
		btnGuardar.setEnabled(total && edicion);
		btnBuscar.setEnabled(clave || consulta);
		btnListado.setEnabled(clave || consulta);
		btnPrimero.setEnabled(clave || consulta);
		btnUltimo.setEnabled(clave || consulta);
		btnAnterior.setEnabled(consulta);
		btnSiguiente.setEnabled(consulta);
	}

	/** Alta: formulario vacío en estado ALTA. */
	protected void nuevo() {
		limpiarForm();
		setEstado(ALTA);
		ajustarControles();
	}

	protected void editar() {
		setEstado(EDICION);
		ajustarControles();
	}

	protected void editarClave() {
		setEstado(EDICION_CLAVE);
		ajustarControles();
	}

	/** Guarda con actualizar() en segundo plano y muestra el registro guardado. */
	protected void guardar() {
		if (!comprobar()) {
			return;
		}
		cargandoDatos("guardar");
		new AbstractAplSwingWorker<Object, Void>(CLASE + ".guardar") {
			@Override
			protected Object construct() throws Exception {
				return actualizar();
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void finished(Object guardado) {
				if (guardado != null) {
					setEstado(CONSULTA);
					buscarCodigo((T) guardado);
				}
				ajustarControles();
			}
		}.queue(getContentPane());
	}

	/** Persiste el registro editado y lo devuelve. */
	protected Object actualizar() throws Exception {
		return null;
	}

	protected void crear() {
	}

	protected void borrar() {
	}

	protected void refrescar() {
	}

	protected void buscar() {
	}

	protected void buscarCodigo() {
	}

	/** Muestra el registro dado. */
	protected void buscarCodigo(T registro) {
		mostrarDatos();
	}

	protected void buscarPrimero() {
	}

	protected void buscarAnterior() {
	}

	protected void buscarSiguiente() {
	}

	protected void buscarUltimo() {
	}

	protected void listado() {
	}

	protected void mostrarDatos() {
	}

	/** Gestor de teclado de las fichas: atajos de los botones de mantenimiento y navegación. */
	public static class FormKeyHandler extends AbstractAplDialog.DialogKeyHandler {

		public FormKeyHandler(AbstractAplForm<?> formulario) {
			super(formulario);
		}

		protected FormKeyHandler() {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			AbstractAplForm<?> f= (AbstractAplForm<?>) dialogo;
			if (f == null) {
				return;
			}
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 36: pulsar(e, f.btnNuevo); break;
				case 11: pulsar(e, f.btnEditar); break;
				case 12: pulsar(e, f.btnEditarClave); break;
				case 9: pulsar(e, f.btnBorrar); break;
				case 13: pulsar(e, f.btnRefrescar); break;
				case 14: pulsar(e, f.btnGuardar); break;
				case 5: pulsar(e, f.btnPrimero); break;
				case 6: pulsar(e, f.btnAnterior); break;
				case 7: pulsar(e, f.btnSiguiente); break;
				case 8: pulsar(e, f.btnUltimo); break;
				case 37: pulsar(e, f.btnBuscar); break;
				case 38: pulsar(e, f.btnListado); break;
				default: break;
			}
		}
	}
}
