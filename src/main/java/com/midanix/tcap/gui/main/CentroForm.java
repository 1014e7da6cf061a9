/*
 * Shows and maintains one center record at a time (code, name and logo) in a Swing form that is
 * also a Spring prototype bean. It works as a state machine: each action calls setEstado with
 * CLAVE, CONSULTA, ALTA, EDICION, EDICION_CLAVE or BAJA, then ajustarControles enables fields and
 * buttons and moves focus. Database calls run in AbstractAplSwingWorker subclasses, where
 * construct queries CentroRepository and assigns the shared centro field, and finished updates the
 * screen from it. Users for whom isValidUser() is false are limited to their configured group's id
 * and get the editing buttons disabled. The first record is loaded in cargarInicial after
 * injection, using an id stored by the constructor.
 */
package com.midanix.tcap.gui.main;

import app.exam.Center;

import app.exam2.ExamConfig;

import app.model.CenterImage;

import app.report.CenterListReport;

import app.search.CenterSearch;

import app.alumnos.importacion.ImageKeyHandler;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.image.DefaultImage;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.repository.CentroRepository;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new form instance on each resolution, so centro and the
 * field state are never shared between two open forms.
 */
@Component
@Scope("prototype")
public class CentroForm extends AbstractAplForm<Center>
{
	private static final long serialVersionUID = -3666200762244331499L;
	
	@Autowired
	private CentroRepository centroRepository;
	
	/**
	 * Current record, written by worker construct methods and read by finished and the UI
	 * handlers; null means nothing is loaded, which buscarCodigo uses to decide whether to look up
	 * a typed code.
	 */
	private Center centro;
	private AplImageField logoField;
	/**
	 * Besides its text, this field carries two client properties: key "" holds a one-shot focus
	 * target consumed by setFoco, and "seleccionarId" holds the center id to show first.
	 */
	private AplTextField siglasField;
	private AplTextField nombreField;
	private JButton imagenButton;
	private JButton meritosButton;

	/**
	 * Receives every key event that CentroKeyHandler does not map to an action of its own.
	 */
	private ImageKeyHandler logoController; 

	public CentroForm(Window padre)
	{
		super(padre, "jfd/Centros.jfd", "Centros");
		
		// Fields must exist before the focus traversal order can reference them.
		crearComponentes();
		setFocusTraversalPolicy(new java.awt.Component[]
				{
					siglasField,
					nombreField
				});

		// Only stores the preselected id; the actual load waits for cargarInicial, when
		// centroRepository has been injected.
		prepararSeleccion();
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		super.actionPerformed(e);
		
		if(e.getSource() == imagenButton)
		{
			logoField.getPopupMenu()
				.showPopup(imagenButton, true);
		}
		else if(e.getSource() == meritosButton)
		{
			TCap.resolveBean("meritos", MeritoForm.class, TCap.getInstance(), centro);
		}
	}

	/**
	 * Exit depends on state: ALTA discards the new record, CLAVE leaves the form for the logo
	 * screen, CONSULTA records the active center and returns to CLAVE, and the two edit states ask
	 * whether to save.
	 */
	@Override
	public void salir()
	{
		switch (getEstado())
		{
			case ALTA:
				setEstado(CLAVE);
				ajustarControles();
				break;

			case CLAVE:
				TCap.getInstance().showLogo();
				break;

			case CONSULTA:
				// Runs before the state change so the id of the record still on screen is stored.
				establecerCentroActivo();
				setEstado(CLAVE);
				ajustarControles();
				break;

			case EDICION:
			case EDICION_CLAVE:
				if (getEstado() == ALTA && centro == null)
				{
					setEstado(CLAVE);
					ajustarControles();
					return;
				}
				// Answer 0 saves through the save button, 1 discards the edits, and any other
				// answer keeps editing with focus restored.
				int puls = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"), 3,
						AplOptionPane.Opcion.YES_NO_CANCEL, 2);
				if (puls == 0)
				{
					btnGuardar.doClick();
				}
				else if (puls == 1 && (getEstado() == EDICION || getEstado() == EDICION_CLAVE))
				{
					setEstado(CONSULTA);
					// Reloading the fields from centro drops whatever was typed but not saved.
					mostrarDatos();
					ajustarControles();
				}
				else
				{
					setFoco();
				}
				break;
		}
	}
	
	/**
	 * A focus target left in client property "" wins and is cleared after use. Otherwise EDICION
	 * starts on the name because the code is locked, and ALTA starts on the code.
	 */
	@Override
	public void setFoco()
	{
		JComponent comp;
		
		switch(getEstado())
		{
			case ALTA:
			case EDICION:
				comp = (JComponent)siglasField.getClientProperty("");
				if(comp != null)
				{
					siglasField.putClientProperty("", null);
					comp.requestFocus();
				}
				else if(getEstado() == EDICION)
				{
					nombreField.requestFocus();
				}
				else
				{
					siglasField.requestFocus();
				}
				break;
				
			case EDICION_CLAVE:
				siglasField.requestFocus();
				break;
				
			default:
				// States without editable fields park focus on the panel.
				pnlGeneral.requestFocus();
		}
	}
	
	/**
	 * EDICION_CLAVE changes only the code, ALTA builds a new entity from the typed code, and every
	 * state except EDICION_CLAVE copies the name and logo. The entity returned by save is what
	 * callers store back into centro.
	 */
	protected Center guardarCentro() throws Exception
	{
		if(getEstado() == EDICION_CLAVE)
		{
			centro.setCode(siglasField.getText());
		}
		else if (getEstado() == ALTA)
		{
			centro = Center.builder()
							.setCode(siglasField.getText())
							.build();
		}

		if(getEstado() != EDICION_CLAVE)
		{
			centro.setName(nombreField.getText());

			// No icon detaches the image. An icon with a description becomes a new CenterImage
			// linked back to the center. An icon without a description leaves the stored image
			// untouched.
			if(logoField.getImageIcon() == null)
			{
				centro.detachImage((CenterImage)null);
			}
			else if(logoField.getImageIcon().getDescription() != null)
			{
				CenterImage imagen = new CenterImage(logoField.getImageIcon(), logoField.getOriginal());
				imagen.setCenter(centro);
				centro.attachImage(imagen);
			}
		}

		return centroRepository.save(centro);
	}

	@Override
	protected void ajustarControles()
	{
		// The base class sets the standard buttons first; the code below only narrows them.
		super.ajustarControles();
		
		boolean cons = getEstado() == CONSULTA;
		boolean edit = getEstado() == EDICION;
		boolean edit2 = getEstado() == EDICION_CLAVE;
		boolean alta = getEstado() == ALTA;
		boolean auth = ExamConfig.getInstance().isValidUser(); 
		
		// In EDICION_CLAVE only the code is editable, in EDICION only name and logo, and in ALTA
		// all three.
		siglasField.setEnabled(edit2 || alta);
		nombreField.setEnabled(edit || alta);
		logoField.setEnabled(edit || alta);
		// In CONSULTA the button is enabled only when there is a logo to act on.
		imagenButton.setEnabled((cons && logoField.getImageIcon() != null) || edit || alta);
		
		ajustarNavegacion();
		
		// Each button keeps the base class's setting only for a valid user, so everyone else gets
		// a read-only form.
		btnNuevo.setEnabled(btnNuevo.isEnabled() && auth);
		btnEditar.setEnabled(btnEditar.isEnabled() && auth);
		btnEditarClave.setEnabled(btnEditarClave.isEnabled() && auth);
		btnBorrar.setEnabled(btnBorrar.isEnabled() && auth);
		btnRefrescar.setEnabled(btnRefrescar.isEnabled() && auth);
		btnGuardar.setEnabled(btnGuardar.isEnabled() && auth);
		
		meritosButton.setEnabled(cons);

		// Focus is set last so it matches the final enabled state.
		setFoco();
	}
	
	/**
	 * First and last are available in CLAVE and CONSULTA, previous and next only in CONSULTA. The
	 * buscar* workers override these afterwards when the ends of the list are reached.
	 */
	protected void ajustarNavegacion()
	{
		boolean clave = getEstado() == CLAVE;
		boolean cons = getEstado() == CONSULTA;
		
		btnPrimero.setEnabled(clave || cons);
		btnAnterior.setEnabled(cons && btnPrimero.isEnabled());
		btnUltimo.setEnabled(clave || cons);
		btnSiguiente.setEnabled(cons && btnUltimo.isEnabled());
	}
	
	protected void ayuda()
	{
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}
	
	@Override
	protected void borrar()
	{
		// Saved so that a "no" answer restores exactly the state the user came from.
		final AbstractAplDialog.Estado estado = getEstado();
		
		// BAJA is set during the confirmation so ajustarControles locks the fields.
		setEstado(BAJA);
		ajustarControles();

		int puls = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"), 3,
				AplOptionPane.Opcion.YES_NO, 1);
		
		if(puls == 0)
		{
			cargandoDatos(Misc.getBundle("Centros.borrando"));
			new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar")
			{
				public Boolean construct()
				{
					// Deletes by id in the background thread.
					centroRepository.deleteCentro(centro.getId());
					return true;
				}
				
				public void finished(Boolean data)
				{
					setEstado(CONSULTA);
					if(data != null)
					{
						// After a successful delete, buscarAnterior moves to the record before the
						// deleted code, or to the first one if there is none.
						buscarAnterior();
					}
					ajustarControles();
				}
				@Override
				protected void exceptionManagement(Exception e)
				{
					// The root message two causes down is lowercased with the app locale. If it
					// mentions both "delete" and asi_fk_centro, the Centros.errorAsignaturas
					// warning is shown instead of the generic handling.
					if(e instanceof DataIntegrityViolationException)
					{
						String msg = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
						if(msg.contains("delete") && msg.contains("asi_fk_centro"))
						{
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.errorAsignaturas"), Misc.getBundle("msg.aviso"), 2);
						}
						else
						{
							super.exceptionManagement(e);
						}
					}
					else
					{
						super.exceptionManagement(e);
					}
				}
			}.queue(getContentPane());
		}
		else
		{
			setEstado(estado);
			ajustarControles();
		}
	}

	@Override
	protected void buscar()
	{
		// A null selection means the search dialog gave nothing back, so only focus is restored.
		Center selected = ((CenterSearch)TCap.resolveBean("buscarCentros", CenterSearch.class, TCap.getInstance())).getSelectedCentro();
		
		if (selected == null)
		{
			setFoco();
		}
		else
		{
			centro = selected;
			mostrarDatos();
			setEstado(CONSULTA);
			ajustarControles();
		}
	}

	/**
	 * Example with codes A, B and C: on B it loads A. On A nothing precedes, so it falls back to
	 * the first record (A again) and disables first and previous.
	 */
	@Override
	protected void buscarAnterior()
	{
		cargandoDatos(Misc.getBundle("Centros.cargandoAnterior"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior")
		{
			boolean hasPrevious = true;
			public Boolean construct()
			{
				// Valid users pass null as the group id; everyone else passes the id of their
				// configured group, as in every group-filtered query here.
				centro = centroRepository
							.findPreviousByGrupoAndCodigo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
								centro.getCode())
							.orElse(null);
				if(centro == null)
				{
					centro = centroRepository
							.findFirstByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId())
							.orElse(null);
					hasPrevious = false;
				}
				return true;
			}
			
			public void finished(Boolean data)
			{
				if(data != null)
				{
					if(centro == null)
					{
						setEstado(CLAVE);
					}
					else
					{
						mostrarDatos();
					}
					ajustarControles();
					
					// Set after ajustarControles so its generic navigation settings do not
					// overwrite these.
					btnPrimero.setEnabled(hasPrevious);
					btnAnterior.setEnabled(hasPrevious);
				}
			}
		}.queue(getContentPane());
	}

	/**
	 * Only runs while no record is loaded, that is, for a code typed during ALTA.
	 */
	@Override
	protected void buscarCodigo()
	{
		if (centro == null)
		{
			cargarCentro(Center.builder().setCode(siglasField.getText()).build());
		}
		else
		{
			setFoco();
		}
	}

	/**
	 * If the probe is found the form switches to CONSULTA and shows it. Otherwise the state is
	 * unchanged, so ALTA continues with the typed code.
	 */
	protected void cargarCentro(final Center selected)
	{
		cargandoDatos(Misc.getBundle("Centros.cargando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo")
		{
			public Boolean construct()
			{
				centro = centroRepository
							.findByCentro(selected)
							.orElse(null);

				return true;
			}

			public void finished(Boolean data)
			{
				if (centro != null)
				{
					setEstado(CONSULTA);
					mostrarDatos();
				}
				ajustarControles();
			}
		}.queue(getContentPane());
	}

	/**
	 * An empty result returns to CLAVE with a notice. Otherwise, being at the first record, first
	 * and previous are disabled.
	 */
	@Override
	protected void buscarPrimero()
	{
		cargandoDatos(Misc.getBundle("Centros.cargandoPrimero"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero")
		{
			public Boolean construct()
			{
				centro = centroRepository
							.findFirstByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId())
							.orElse(null);
				
				return true;
			}
			
			public void finished(Boolean data)
			{
				if(data != null)
				{
					if(centro == null)
					{
						setEstado(CLAVE);
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), 1);
					}
					else
					{
						setEstado(CONSULTA);
						mostrarDatos();
					}
					ajustarControles();
					
					if(getEstado() == CONSULTA)
					{
						btnPrimero.setEnabled(false);
						btnAnterior.setEnabled(false);
					}
				}
			}
		}.queue(getContentPane());
	}

	/**
	 * Mirror of buscarAnterior: past the last code it reloads the last record and disables next
	 * and last.
	 */
	@Override
	protected void buscarSiguiente()
	{
		cargandoDatos(Misc.getBundle("Centros.cargandoSiguiente"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente")
		{
			boolean hasNext = true;
			public Boolean construct()
			{
				centro = centroRepository
							.findNextByGrupoAndCodigo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
								centro.getCode())
							.orElse(null);
				if(centro == null)
				{
					centro = centroRepository
								.findLastByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId())
								.orElse(null);
					hasNext = false;
				}
				return true;
			}
			
			public void finished(Boolean data)
			{
				if(data != null)
				{
					if(centro == null)
					{
						setEstado(CLAVE);
					}
					else
					{
						mostrarDatos();
					}
					ajustarControles();
					
					btnSiguiente.setEnabled(hasNext);
					btnUltimo.setEnabled(hasNext);
				}
			}
		}.queue(getContentPane());
	}

	/**
	 * Mirror of buscarPrimero for the end of the list.
	 */
	@Override
	protected void buscarUltimo()
	{
		cargandoDatos(Misc.getBundle("Centros.cargandoUltimo"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo")
		{
			public Boolean construct()
			{
				centro = centroRepository
							.findLastByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId())
							.orElse(null);
				return true;
			}
			public void finished(Boolean data)
			{
				if(data != null)
				{
					if(centro == null)
					{
						setEstado(CLAVE);
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), 1);
					}
					else
					{
						setEstado(CONSULTA);
						mostrarDatos();
					}
					ajustarControles();
					
					if(getEstado() == CONSULTA)
					{
						btnSiguiente.setEnabled(false);
						btnUltimo.setEnabled(false);
					}
				}
			}
		}.queue(getContentPane());
	}
	
	@Override
	protected FormKeyHandler createKeyHandler()
	{
		return new CentroKeyHandler();
	}
	
	@Override
	protected Set<ConstraintViolation<?>> validar(java.awt.Component component)
	{
		return null;
	}

	/**
	 * Only the name is checked. On failure the name field is stored as the one-shot focus target,
	 * so setFoco puts the cursor there after the warning.
	 */
	@Override
	protected boolean comprobar()
	{
		if(nombreField.isEmpty())
		{
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", nombreField.getToolTipText()), Misc.getBundle("msg.aviso"), 2);
			siglasField.putClientProperty("", nombreField);
			return false;
		}
		
		return true;
	}

	@Override
	protected void crear()
	{
	}

	@Override
	protected void editar()
	{
		// The state is set before reloading so that ajustarControles in finished enables name and
		// logo. If the record no longer exists, the form falls back to CLAVE.
		setEstado(EDICION);
		cargandoDatos(Misc.getBundle("Centros.cargando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar")
		{
			public Boolean construct()
			{
				centro = centroRepository
							.findByCentro(centro)
							.orElse(null);

				return true;
			}

			public void finished(Boolean data)
			{
				if(data != null)
				{
					if (centro == null)
					{
						setEstado(CLAVE);
					}
					else
					{
						mostrarDatos();
					}
				}
				ajustarControles();
			}
		}.queue(getContentPane());
	}
	
	@Override
	protected void editarClave()
	{
		// Same reload as editar, but the state unlocks only the code.
		setEstado(EDICION_CLAVE);
		cargandoDatos(Misc.getBundle("Centros.cargando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave")
		{
			public Boolean construct()
			{
				centro = centroRepository
							.findByCentro(centro)
							.orElse(null);
				return true;
			}
			
			public void finished(Boolean data)
			{
				if(data != null)
				{
					if (centro == null)
					{
						setEstado(CLAVE);
					}
					else
					{
						mostrarDatos();
					}
				}
				ajustarControles();
			}
		}.queue(getContentPane());
	}

	@Override
	protected void guardar()
	{
		// The panel is a JPanel, so moving focus there does not trigger SiglasFocusListener's code
		// lookup.
		pnlGeneral.requestFocus();

		if(siglasField.isEmpty())
		{
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", siglasField.getToolTipText()), Misc.getBundle("msg.aviso"), 2);
			siglasField.requestFocus();
			return;
		}
		else if ((getEstado() == EDICION_CLAVE) && (centro.getCode().equals(siglasField.getText())))
		{
			setEstado(CONSULTA);
			ajustarControles();
			return;
		}

		cargandoDatos(Misc.getBundle("Centros.guardando"));
		new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar")
		{
			public Boolean construct() throws Exception
			{
				if(getEstado() == EDICION_CLAVE)
				{
					// A new code that already exists is refused with a warning. Returning false
					// keeps the user in EDICION_CLAVE.
					if(centroRepository.existsByCodigo(siglasField.getText()))
					{
						ask(new AplOptionPane(getContentPane(), Misc.getBundle("Centros.msg.duplicado"), Misc.getBundle("msg.aviso"), 2));
						return false;
					}
				}
				
				if(!comprobar())
				{
					return false;
				}

				try
				{
					centro = guardarCentro();
				}
				catch(Exception e)
				{
					// After a failed save, centro is reloaded so memory matches the database. A
					// failure of that reload is only logged, so the original exception is what
					// gets rethrown.
					try
					{
						centro = centroRepository.findByCentro(centro).orElse(null);
					}
					catch(Exception e2)
					{
						AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
					}

					throw e;
				}

				return true;
			}

			public void finished(Boolean data)
			{
				// null shows the access warning and clears the form, true redisplays the saved
				// record, and false leaves the screen as it is.
				if(data == null)
				{
					mostrarAvisoAcceso();
				}
				else if(data)
				{
					mostrarDatos();
				}

				// null gives CLAVE, true gives CONSULTA, and false keeps the current state so the
				// user can correct the input.
				setEstado(data == null ? CLAVE : (data != null && data) ? CONSULTA : getEstado());

				ajustarControles();
			}
		}.queue(getContentPane());
	}

	@Override
	protected void limpiarForm()
	{
		// Also drops the pending focus target and the current record, so a later typed code
		// triggers a lookup.
		super.limpiarForm();
		siglasField.putClientProperty("", null);
		centro = null;
	}

	@Override
	protected void listado()
	{
		((CenterListReport)TCap.resolveBean("listadoCentros", CenterListReport.class, TCap.getInstance())).setVisible(true);
		setFoco();
	}

	@Override
	protected void mostrarDatos()
	{
		// Requires a non-null centro. Without a stored image, both the displayed and the original
		// icon use the placeholder.
		siglasField.setText(centro.getCode());
		nombreField.setText(centro.getName());
		logoField.setImageIcon(
			centro.getImage() == null ? DefaultImage.noImage : centro.getImage().getImagenIcon(),
			centro.getImage() == null ? DefaultImage.noImage : centro.getImage().getOriginalIcon());
	}

	@Override
	protected void nuevo()
	{
		// Clearing first guarantees centro is null in ALTA, which guardarCentro and buscarCodigo
		// rely on.
		limpiarForm();
		setEstado(ALTA);
		ajustarControles();
	}
	
	@Override
	protected void refrescar()
	{
		cargandoDatos(Misc.getBundle("Centros.refrescando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar")
		{
			public Boolean construct()
			{
				// If the record has disappeared, centro becomes null and the fields keep their old
				// values.
				centro = centroRepository
							.findByCentro(centro)
							.orElse(null);
				return true;
			}

			public void finished(Boolean data)
			{
				if(data != null && centro != null)
				{
					mostrarDatos();
				}
				ajustarControles();
			}
		}.queue(getContentPane());
	}
	
	private void prepararSeleccion()
	{
		// Read back by cargarInicial.
		siglasField.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
	}

	private void establecerCentroActivo()
	{
		// The active center is changed only while no exam id is configured; with no record loaded
		// it is set to null.
		if(ExamConfig.getInstance().getExamId() == null)
		{
			ExamConfig.getInstance().setCenterId(centro == null ? null : centro.getId());
		}
	}

	private void crearComponentes()
	{
		getLabel("lblSiglas", "lblSiglas.text");
		// The third argument names the Center property the field is tied to.
		siglasField = getTextField("texSiglas", Center.class, "codigo", AbstractAplField.DocumentType.TEXT, "texSiglas.toolTipText");
		siglasField.addFocusListener(new SiglasFocusListener());

		getLabel("lblNombre", "lblNombre.text");
		nombreField = getTextField("texNombre", Center.class, "nombre", AbstractAplField.DocumentType.TEXT, "texNombre.toolTipText");

		logoField = getImageField("imgLogo");
		logoField.setChooseTitle(Misc.getBundle("Centros.imgLogo.dialogTitle"));
		
		logoController = new ImageKeyHandler(logoField);
		
		// The tooltip texts come from the same action codes, 29 and 87, that CentroKeyHandler maps
		// to these buttons.
		imagenButton = getButton("btnImagen", null, "imagen18", AbstractKeyHandler.getText(29));
		
		meritosButton = getButton("btnMeritos", null, "meritos22", AbstractKeyHandler.getText(87));
		// The merits button and the button panel are visible only to valid users.
		meritosButton.setVisible(ExamConfig.getInstance().isValidUser());
		
		getPanel("pnlBotones").setVisible(ExamConfig.getInstance().isValidUser());
	}
	
	/**
	 * Runs after injection, so the repository is available here but not in the constructor. The
	 * stored id is checked against the user's group; if it is missing or not found, the first
	 * record is loaded.
	 */
	@PostConstruct
	private void cargarInicial()
	{
		Long selected = (Long)siglasField.getClientProperty("seleccionarId");
		if(selected != null)
		{
			centro = centroRepository
						.findByIdConGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(), selected)
						.orElse(null);
			if(centro != null)
			{
				cargarCentro(centro);
			}
			else
			{
				buscarPrimero();
			}
		}
		else
		{
			buscarPrimero();
		}
	}

	/**
	 * Clears the form and sets the code field itself as the next focus target. The warning text
	 * includes the code, read from centro before clearing.
	 */
	private void mostrarAvisoAcceso()
	{
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Centros.msg.acceso", centro.getCode()), Misc.getBundle("msg.aviso"), 2);
		limpiarForm();
		siglasField.putClientProperty("", siglasField);
	}

	@Override
	protected void buscarCodigo(Center centro)
	{
		cargarCentro(centro);
	}
	
	@Override
	protected Center actualizar() throws Exception
	{
		return guardarCentro();
	}

	/**
	 * In ALTA, when a typed code loses focus to a real control, the destination is remembered and
	 * the code is looked up, so typing an existing code switches to showing that record. Moves to
	 * save, exit, a panel or an option-pane control are ignored.
	 */
	private class SiglasFocusListener extends FocusAdapter
	{
		public void focusLost(FocusEvent e)
		{
			if (getEstado() == ALTA
					&& !siglasField.isEmpty()
					&& e.getOppositeComponent() != null
					&& e.getOppositeComponent() != btnGuardar
					&& e.getOppositeComponent() != btnSalir
					&& !(e.getOppositeComponent() instanceof JPanel)
					&& !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane)) // No buscar cuando se cancelan los avisos
			{
				// Only JComponents are stored because setFoco casts the stored value to
				// JComponent.
				if(e.getOppositeComponent() instanceof JComponent)
				{
					siglasField.putClientProperty("", e.getOppositeComponent());
					buscarCodigo();
				}
			}
		}
	}
	
	/**
	 * Lets the application-wide handler and the base form handler see each key first, then maps
	 * the action codes this form adds. Handled codes consume the event, -1 returns without
	 * consuming it, and unmapped codes go to the logo handler.
	 */
	private class CentroKeyHandler extends FormKeyHandler
	{
		private CentroKeyHandler()
		{
			super(CentroForm.this);
		}
		@Override
		public void keyPressed(KeyEvent e)
		{
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			
			// Codigos de accion devueltos por el gestor de teclas
			switch(getAction(e.getModifiersEx(), e.getKeyCode()))
			{
				case 87:
					meritosButton.doClick();
					break;

				case 29:
					imagenButton.doClick();
					break;

				case 42:
				case 43:
				case 44:
				case 46:
					// In ALTA these codes swap focus between the code and name fields.
					if(getEstado() == ALTA)
					{
						if(siglasField.isFocusOwner())
						{
							nombreField.requestFocus();
						}
						else if(nombreField.isFocusOwner())
						{
							siglasField.requestFocus();
						}
					}
					break;

				case -1:
					return;

				default:
					logoController.keyPressed(e);
					return;
			}

			e.consume();
		}
	}
}
