/*
 * Swing maintenance form for course groups: the user browses groups (first, previous, next, last,
 * a search dialog or lookup by typed code), creates them, edits their name, member users and
 * courses, changes their code and deletes them. Every action moves the base form's state (CLAVE,
 * ALTA, CONSULTA, EDICION, EDICION_CLAVE, BAJA), then ajustarControles enables the controls for
 * that state and calls setFoco. Database calls mostly run in AbstractAplSwingWorker subclasses
 * whose doWork refills the shared fields group and subjects and whose handleResult redisplays
 * them. Table edits reach the group only in saveGroup, through removedUsers and queued course
 * additions and removals. A client property on codeField carries a focus target across dialogs and
 * lookups.
 */
package com.midanix.tcap.gui.main;

import app.exam.CourseGroup;
import app.exam.Course;
import app.exam.User;

import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import app.report.GroupListReport;

import app.search.GroupSearchDialog;
import app.search.SubjectSearch;
import app.search.UserSearchDialog;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.GrupoRepository;

import app.dto.CourseDto;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new form each time the bean is resolved, so the mutable
 * fields below belong to one window.
 */
@Component
@Scope("prototype")
public class GroupForm extends AbstractAplForm<CourseGroup> {
	private static final long serialVersion = -7108568429373991550L;

	private final static int RESULT_YES    = 0;
	private final static int RESULT_NO     = 1;
	private final static int RESULT_CANCEL = 2;
	private final static int RESULT_CLOSED = 3;

	private static final int ACTION_NONE   = 0;
	private static final int ACTION_SELECT = 1;
	private static final int ACTION_ADD    = 2;
	private static final int ACTION_REMOVE = 3;
	private static final int ACTION_EDIT   = 4;

	@Autowired
	private GrupoRepository groupRepository;

	/**
	 * Group currently shown; the background workers replace it, and many handlers treat null as
	 * "nothing loaded".
	 */
	private CourseGroup            group;
	private AplTable               usersTable;
	private AplTable               subjectsTable;
	private AplTextField           codeField;
	private AplTextField           nameField;
	private JButton                addUserButton;
	private JButton                removeUserButton;
	private JButton                addSubjectButton;
	private JButton                removeSubjectButton;
	private final SelectionScrollListener selectionListener = new SelectionScrollListener();
	private final CoordinatorKeyHandler   keyHandler        = new CoordinatorKeyHandler();
	private AplTableModel                 usersModel;
	private AplTableModel                 subjectsModel;
	/**
	 * Courses of the current group, loaded by a separate repository call; fillSubjects iterates
	 * it, so it must be non-null before mostrarDatos.
	 */
	private List<CourseDto>               subjects;
	/**
	 * Users taken out of the table since the group was last displayed; fillUsers and nuevo reset
	 * it, and saveGroup unenrolls them before re-enrolling the remaining rows.
	 */
	private List<User>                    removedUsers;

	/**
	 * Crea el formulario desde un bean Swing Form. Inicializa sus componentes.
	 *
	 * @param padre Ventana superior.
	 */
	public GroupForm(final Window padre) {
		super(padre, "jfd/Grupos.jfd", "Grupos");
		// initControls must run first because it fetches the tables and buttons that the table
		// setup and ajustarControles use.
		initControls();
		initUsersTable();
		initSubjectsTable();
		// Only the code and name fields take part in the custom focus cycle; the tables and
		// buttons are reached by mouse or shortcuts.
		setFocusTraversalPolicy(new java.awt.Component[] {codeField, nameField});
		ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		Object source = e.getSource();
		if      (source == addUserButton   ) addUsers();
		else if (source == removeUserButton) removeUser();
		else if (source == addSubjectButton   ) addSubjects();
		else if (source == removeSubjectButton) removeSubject();
	}

	@Override
	public void salir() {
		// Exiting steps back one level: from a shown or new group to the key state, from the key
		// state it closes the window, and while editing it asks whether to save first.
		switch (getEstado()) {
		    case ALTA:
		    case CONSULTA:
		    	setEstado(CLAVE);
		        ajustarControles();
		    	break;
		    case CLAVE:
		        dispose();
		        break;
		    case EDICION:
		    case EDICION_CLAVE:
		    	int answer = AplOptionPane.showDialog(this, Misc.getBundle("msg.guardar"), Misc.getBundle("msg.salir"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO_CANCEL, RESULT_CANCEL);
		    	if (answer == RESULT_YES) {
			        // Saving goes through the Save button so the same guardar path and its checks
			        // run.
			        btnGuardar.doClick();
			    }
		    	else if (answer == RESULT_NO && (getEstado() == EDICION || getEstado() == EDICION_CLAVE)) {
		    		// Answering No discards the edits by redisplaying the group as last loaded and
		    		// returning to read-only mode; Cancel or any other answer just restores focus.
		    		mostrarDatos();
			        setEstado(CONSULTA);
			        ajustarControles();
		    	}
			    else setFoco();
			    break;
		    default:
			    break;
		}
	}

	@Override
	public final void setFoco() {
		switch (getEstado()) {
		    case ALTA:
		    case EDICION:
		    	// Si venimos de un Dialog de Confirmación lo recuperamos.
		    	JComponent focusComponent = (JComponent)codeField.getClientProperty("");
		    	if (focusComponent != null) {
		    		codeField.putClientProperty("", null);
			        focusComponent.requestFocus();
		    	}
		        else if (getEstado() == EDICION) nameField.requestFocus();
		        else codeField.requestFocus();
		        break;
		    case EDICION_CLAVE:
		    	codeField.requestFocus();
		        break;
		    default:
		    	pnlGeneral.requestFocus();
		}
	}

	/**
	 * Almacena en la base de datos el grupo que se va a crear o actualizar.
	 *
	 * @return            Grupo insertado o actualizado.
	 * @throws Exception  Si no se pudo insertar o actualizar el grupo.
	 */
	protected CourseGroup saveGroup() throws Exception {
		// Changing the key only rewrites the code; in ALTA a fresh group is built from the typed
		// code, and in EDICION the group loaded by editar is reused.
		if (getEstado() == EDICION_CLAVE) group.setCode(codeField.getText());
		else if (getEstado() == ALTA) group = CourseGroup.builder().code(codeField.getText()).build();
		
		if (getEstado() != EDICION_CLAVE) {
			group.setName(nameField.getText());
			
			// Removals go first, then every remaining row is enrolled again with its coordinator
			// flag, so a table with two users produces two enrollUser calls whatever the previous
			// membership was.
			removedUsers.forEach(u -> group.unenrollUser(u));
			
			for (int i = 0; i < usersTable.getRowCount(); i++)
				group.enrollUser(getUserAt(i), isCoordinatorAt(i));
			
			// Each course row is queued for addition, including courses the group already had.
			for (int i = 0; i < subjectsTable.getRowCount(); i++)
				group.queueCourseAdd(getSubjectAt(i).getId());
		}
		return groupRepository.saveGrupo(group);
	}

	/**
	 * Activa/Desactiva la navegacion por los botones de adelante y atras y
	 * activa/desactiva los paneles de edicion de datos en funcion del estado en
	 * que se encuentra el formulario.
	 */
	@Override
	protected final void ajustarControles() {
		super.ajustarControles();
		boolean edicion      = getEstado() == EDICION;
		boolean edicionClave = getEstado() == EDICION_CLAVE;
		boolean nuevo        = getEstado() == ALTA;

		codeField       .setEnabled(edicionClave || nuevo);
		nameField       .setEnabled(edicion || nuevo);
		addUserButton      .setEnabled(edicion || nuevo);
		// Remove buttons also need at least one row, so an empty table cannot trigger a removal.
		removeUserButton   .setEnabled((edicion || nuevo) && usersTable.getRowCount() != 0);
		addSubjectButton   .setEnabled(edicion || nuevo);
		removeSubjectButton.setEnabled((edicion || nuevo) && subjectsTable.getRowCount() != 0);

		setFoco();
	}

	/**
	 * Ejecuta la ayuda del sistema.
	 */
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Establece el nuevo formulario en estado de borrado pidiendo confirmacion
	 * y, si es aceptado, lo borra.
	 */
	protected void borrar() {
		// Deletion needs the form to accept the BAJA state and the user to confirm; if either
		// fails the form falls back to EDICION.
		if (setEstado(BAJA) && AplOptionPane.showDialog(this, Misc.getBundle("Grupos.msg.confirmarBorrar"), Misc.getBundle("msg.borrar"),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, RESULT_NO) == RESULT_YES) {
			cargandoDatos(Misc.getBundle("Grupos.borrando"));
			(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {
			    public Boolean doWork() {
			    	groupRepository.deleteGrupo(group.getId());
			    	return true;
			    }
			    public void handleResult(final Boolean data) {
			    	setEstado(CONSULTA);
			    	// After deletion the in-memory group still holds the deleted code, so
			    	// buscarAnterior moves to the group before it.
			    	if (data != null && data) buscarAnterior();
			        ajustarControles();
			    }
				@Override
				public Object construct() throws Exception {
					return doWork();
				}
				@Override
				public void finished(Boolean result) {
					handleResult((Boolean)result);
				}
			}).queue(this);
		}
		else {
			setEstado(EDICION);
			ajustarControles();
		}
	}

	/**
	 * Ejecuta un buscador de grupo, para que el usuario pueda buscar y
	 * seleccionar uno.
	 */
	@Override
	protected void buscar() {
		// The search dialog returns null when nothing was chosen; in that case only focus is
		// restored.
		CourseGroup selected = ((GroupSearchDialog)TCap.resolveBean(
			"buscarGrupos", GroupSearchDialog.class, TCap.getInstance(), null)).getSelectedGroup();
		if (selected == null) setFoco();
		else {
			group = selected;
			// This lookup runs directly on the calling thread, not in a worker as the other loads
			// do.
			subjects = groupRepository.findCursosByGrupoId(group.getId());
			mostrarDatos();
	        setEstado(CONSULTA);
	        ajustarControles();
		}
	}

	/**
	 * Busca el grupo anterior en base a los datos que hay en el formulario.
	 */
	protected void buscarAnterior() {
		cargandoDatos(Misc.getBundle("Grupos.cargandoAnterior"));
		(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {
		    public Boolean doWork() {
		    	// With no previous group, handleResult falls back to buscarPrimero, so stepping
		    	// back from the first group stays on it.
		    	group = groupRepository.findPreviousGroup(group.getCode()).orElse(null);
		    	if (group != null) subjects = groupRepository.findCursosByGrupoId(group.getId());
		    	return true;
		    }
		    public void handleResult(final Boolean data) {
		        if (data == null) ajustarControles();
		        else if (group == null) buscarPrimero();
		        else {
		        	mostrarDatos();
		            ajustarControles();
		        }
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(this);
	}

	/**
	 * Busca el grupo por el codigo que hay en el formulario.
	 */
	protected void buscarCodigo() {
		// Builds a search key holding only the typed code and delegates to loadGroup.
		loadGroup(CourseGroup.builder().code(codeField.getText()).name("").build());
	}
	
	/**
	 * Busca el grupo por la clave del formulario especificada.
	 * 
	 * @param searchGroup   Clave del grupo a buscar. 
	 */
	protected void loadGroup(final CourseGroup searchGroup) {
		cargandoDatos(Misc.getBundle("Grupos.cargando"));
		(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {
		    public Boolean doWork() {
		    	// A found group switches the form to CONSULTA, so typing an existing code while
		    	// creating shows that group instead.
		    	group = groupRepository.findGrupoByCodigoOrId(searchGroup).orElse(null);
		    	if (group != null) subjects = groupRepository.findCursosByGrupoId(group.getId());
		        return true;
		    }
		    public void handleResult(final Boolean data) {
		        JButton addSelectedButton = null;
		    	if (group != null) {
		        	mostrarDatos();
		            setEstado(CONSULTA);
		        }
		        else {
		        	// The button is taken from the client property before ajustarControles,
		        	// because setFoco there consumes and clears it.
		        	JComponent clientProperty = (JComponent)codeField.getClientProperty("");
		        	if (clientProperty instanceof JButton) addSelectedButton = (JButton)clientProperty;
		        }
		        ajustarControles();
		        // When the code was new and focus had moved to a button, that button is clicked
		        // now that the lookup is done, so the user's action is not lost.
		        if (addSelectedButton != null) addSelectedButton.doClick();
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(this);
	}

	/**
	 * Busca el primer grupo.
	 */
	protected void buscarPrimero() {
		cargandoDatos(Misc.getBundle("Grupos.cargandoPrimero"));
		(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {
		    public Boolean doWork() {
		    	group = groupRepository.findFirstGroup().orElse(null);
		    	if (group != null) subjects = groupRepository.findCursosByGrupoId(group.getId());
		        return true;
		    }
		    public void handleResult(final Boolean data) {
		    	// With no group at all the form returns to CLAVE; when a group is shown, first and
		    	// previous are disabled because nothing lies before it.
		    	if (data != null) {
		    		if (group == null) setEstado(CLAVE);
		            else {
		            	mostrarDatos();
		                setEstado(CONSULTA);
		            }
		    		
		    	}
		        ajustarControles();
		        if (getEstado() == CONSULTA) {
		            btnPrimero.setEnabled(false);
		            btnAnterior.setEnabled(false);
		        }
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(this);
	}

	/**
	 * Busca el siguiente grupo en base a los datos que hay en el formulario.
	 */
	protected void buscarSiguiente() {
		cargandoDatos(Misc.getBundle("Grupos.cargandoSiguiente"));
		(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {
		    public Boolean doWork() {
		    	// With no next group, handleResult falls back to buscarUltimo, which reloads the
		    	// last one.
		    	group = groupRepository.findNextGroup(group.getCode()).orElse(null);
		    	if (group != null) subjects = groupRepository.findCursosByGrupoId(group.getId());
		        return true;
		    }
		    public void handleResult(final Boolean data) {
		        if (data == null) ajustarControles();
		        else if (group == null) buscarUltimo();
		        else {
		        	mostrarDatos();
		            ajustarControles();
		        }
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(this);
	}

	/**
	 * Busca el ultimo grupo.
	 */
	protected void buscarUltimo() {
		cargandoDatos(Misc.getBundle("Grupos.cargandoUltimo"));
		(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {
		    public Boolean doWork() {
		    	group = groupRepository.findLastGroup().orElse(null);
		    	if (group != null) subjects = groupRepository.findCursosByGrupoId(group.getId());
		        return true;
		    }
		    public void handleResult(final Boolean data) {
		        if (data != null) {
		            if (group == null) setEstado(CLAVE);
		            else {
		            	mostrarDatos();
		                setEstado(CONSULTA);
		            }
		        }
		        ajustarControles();
		        // On the last group next and last are disabled because nothing lies after it.
		        if (getEstado() == CONSULTA) {
		            btnSiguiente.setEnabled(false);
		            btnUltimo.setEnabled(false);
		        }
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(this);
	}

	/**
	 * Comprueba que los datos del formulario son correctos para que se
	 * puedan almacenar.
	 *
	 * @return Si se debe continuar con el almacenamiento, en caso contrario
	 * devuelve false.
	 */
	protected boolean comprobar() {
		// Runs inside guardar's worker; on failure the name field is stored in the client property
		// so setFoco puts the cursor there after the warning.
		if (nameField.isEmpty()) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", nameField.getToolTipText()), Misc.getBundle("msg.aviso"), 
					JOptionPane.WARNING_MESSAGE);
			codeField.putClientProperty("", nameField);
			return false;
		}
		else return true;
	}

	protected void crear() {}

	@Override
	protected AbstractAplForm.FormKeyHandler createKeyHandler() {
	    // Both key handlers below are built on ButtonKeyHandler, so the form-level shortcuts also
	    // work on the tables.
	    return new ButtonKeyHandler();
	}

	/**
	 * Establece el formulario en estado de edicion o consulta.
	 */
	protected void editar() {
		if (setEstado(EDICION)) {
			cargandoDatos(Misc.getBundle("Grupos.cargando"));
			(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {
			    public Boolean doWork() {
			    	// Editing reloads the group with its users so memberships are available to
			    	// saveGroup; the courses list kept from the last display is not refreshed.
			    	group = groupRepository.findGrupoWithUsuarios(group.getId()).orElse(null);
			        return true;
			    }
			    public void handleResult(final Boolean data) {
			        if (group != null && data != null) mostrarDatos();
			        else setEstado(CLAVE);
			        ajustarControles();
			    }
				@Override
				public Object construct() throws Exception {
					return doWork();
				}
				@Override
				public void finished(Boolean result) {
					handleResult((Boolean)result);
				}
			}).queue(this);
		}
	}

	/**
	 * Establece el formulario para editar la clave del grupo.
	 */
	protected void editarClave() {
		// Unlike editar, the EDICION_CLAVE state is set without checking the return value.
		setEstado(EDICION_CLAVE);
		cargandoDatos(Misc.getBundle("Grupos.cargando"));
		(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave") {
		    public Boolean doWork() {
		    	group = groupRepository.findGrupoWithUsuarios(group.getId()).orElse(null);
		        return true;
		    }
		    public void handleResult(final Boolean data) {
		        if (group != null && data != null) mostrarDatos();
		        else setEstado(CLAVE);
		        ajustarControles();
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(getContentPane());
	}

	/**
	 * Guarda el grupo.
	 */
	protected void guardar() {
		// Moving focus away and stopping the course table's editor commits any pending field or
		// cell edit before values are read.
		pnlGeneral.requestFocus();
		subjectsTable.editingStopped(null);
		if (codeField.isEmpty()) {
			AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido", codeField.getToolTipText()), Misc.getBundle("msg.aviso"), 
					JOptionPane.WARNING_MESSAGE);
			codeField.requestFocus();
			return;
		}
		// An unchanged code in key-edit mode needs no database work and just returns to read-only
		// mode.
		if (getEstado() == EDICION_CLAVE && group.getCode().equals(codeField.getText())) {
			setEstado(CONSULTA);
			ajustarControles();
			return;
		}

		cargandoDatos(Misc.getBundle("Grupos.guardando"));
		(new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {
		    public Boolean doWork() throws Exception {
				// A duplicate code blocks the key change; returning false keeps the form in
				// EDICION_CLAVE so the user can correct it.
				if (getEstado() == EDICION_CLAVE && groupRepository.existsGrupoByCodigo(codeField.getText())) {
					ask((OptionDialog)new AplOptionPane(GroupForm.this, Misc.getBundle("Grupos.msg.duplicado"),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE));
					return false;
				}
				else if (getEstado() == ALTA) {
					// In ALTA an existing group with the typed code is loaded and shown instead of
					// being created again.
					group = groupRepository.findGrupoByCodigoOrId(CourseGroup.builder().code(codeField.getText()).name("").build()).orElse(null);
					if (group != null) {
						subjects = groupRepository.findCursosByGrupoId(group.getId());
						return true;
					}
				}
				if (!comprobar()) {
					setFoco();
					return false;
				}
				try {
					group = saveGroup();
					if (group != null) {
						subjects = groupRepository.findCursosByGrupoId(group.getId());
						// If the saved group is the exam session's current group, the session
						// keeps it only while its current user is still a member; otherwise the
						// session's group is cleared.
						if (ExamConfig.getInstance().getGroup() != null &&
							ExamConfig.getInstance().getGroup().getId().equals(group.getId()))
						{
							boolean userStillInGroup = group.getMemberships().stream()
								.anyMatch(membership ->
									membership.getUser().getId().equals(ExamConfig.getInstance().getUser().getId()));
							ExamConfig.getInstance().setGroup(userStillInGroup ? group : null);
						}
					}
				} catch (Exception e) {
					try {
						// Before the error is rethrown the group is reloaded from the database so
						// the form does not keep the unsaved in-memory copy.
						group = groupRepository.findGrupoWithUsuarios(group.getId()).orElse(null);
					}
					catch (Exception error) {
						AplLogger.LOG.error(error.getLocalizedMessage(), error);
					}
					throw e;
				}
		        return true;
		    }
		    public void handleResult(final Boolean data) {
				if (group != null && (data == null || data)) mostrarDatos();
				// A null result returns to CLAVE, true shows the saved group in CONSULTA, and
				// false (duplicate code or failed check) keeps the current state; for example, a
				// missing name while in EDICION stays in EDICION.
				setEstado(data == null ? CLAVE
					: data ? CONSULTA : getEstado());
		        ajustarControles();
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(this);
	}

	/**
	 * Devuelve el permiso que se requiere para acceder al formulario.
	 *
	 * @return Clave de acceso a las funciones del formulario.
	 */
	@Override
	protected Permiso getPermiso() {
	    // Only users with full-control permission can open this form.
	    return Permiso.CONTROL_TOTAL;
	}

	/**
	 * Limpia todos los componentes del formulario.
	 */
	@Override
	protected void limpiarForm() {
		super.limpiarForm();
		group = null;
		// Clearing the stored focus target stops a later setFoco from jumping to a component from
		// an earlier session.
		codeField .putClientProperty("", null);
		usersModel.removeAll();
		subjectsModel.removeAll();
		
		// The list is emptied in place rather than replaced.
		if (subjects != null) subjects.clear();
	}

	protected void listado() {
		((GroupListReport)TCap.resolveBean("listadoGrupos", GroupListReport.class, TCap.getInstance())).setVisible(true);
		setFoco();
	}

	/**
	 * Muestra los datos del grupo en sus elementos visuales del formulario.
	 */
	protected void mostrarDatos() {
		// Requires non-null group and subjects; fillUsers also resets removedUsers, so pending
		// removals are dropped on every redisplay.
		codeField .setText(group.getCode());
		nameField .setText(group.getName());
		fillUsers();
		fillSubjects();
	}

	/**
	 * Crea un nuevo grupo.
	 */
	protected void nuevo() {
		limpiarForm();
		setEstado(ALTA);
		ajustarControles();
		// removedUsers is created after limpiarForm so saveGroup in ALTA has an empty list to
		// iterate.
		removedUsers = new ArrayList<>();
	}

	/**
	 * Realiza una nueva consulta sobre la base de datos, sincronizando los datos
	 * que muestra el formulario con los almacenados.
	 */
	 @Override
	protected void refrescar() {
		cargandoDatos(Misc.getBundle("Grupos.refrescando"));
		(new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {
		    public Boolean doWork() {
		    	// Only the group and its users are reloaded; the courses shown come from the list
		    	// already held.
		    	group = groupRepository.findGrupoWithUsuarios(group.getId()).orElse(null);
		        return true;
		    }
		    public void handleResult(final Boolean data) {
		        if (data != null && group != null) mostrarDatos();
		        ajustarControles();
		    }
			@Override
			public Object construct() throws Exception {
				return doWork();
			}
			@Override
			public void finished(Boolean result) {
				handleResult((Boolean)result);
			}
		}).queue(this);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(java.awt.Component component) {
		return null;
	}
	
	private void removeSubject() {
		// Example of the reselection below: with three rows and the last (index 2) removed, two
		// rows remain and index 1 is selected; removing index 1 keeps index 1, which is now the
		// following row.
		int selectedRow = subjectsTable.getSelectedRow();
		if (selectedRow < 0) return;
		// Removal is queued only when a group object exists; for a new group the row is simply
		// dropped.
		if (group != null)
			group.queueCourseRemove(getSubjectAt(subjectsTable.getSelectedRow()).getId());
		// Table sorting is off, so the selected view row is also the model row passed here.
		subjectsModel.removeRow(subjectsTable.getSelectedRow());
		if (subjectsTable.getRowCount() == 0) {
			removeSubjectButton.setEnabled(false);
			setFoco();
		}
		else {
			subjectsTable.setSelectedRow(selectedRow == 0 ? 0 : selectedRow == subjectsTable.getRowCount() ? subjectsTable.getRowCount() - 1 : selectedRow);
			subjectsTable.requestFocus();
		}
	}
	
	private void removeUser() {
		int selectedRow = usersTable.getSelectedRow();
		if (selectedRow < 0) return;
		// A user is remembered for unenrolling only when the group already has memberships; for a
		// new group the row is just dropped.
		if (group != null && !group.getMemberships().isEmpty()) removedUsers.add(getUserAt(selectedRow));
		usersModel.removeRow(selectedRow);
		if (usersTable.getRowCount() == 0) {
			removeUserButton.setEnabled(false);
			setFoco();
		}
		else {
			// Same reselection rule as removeSubject: the row after the removed one, or the new
			// last row.
			usersTable.setSelectedRow(selectedRow == 0 ? 0 : selectedRow == usersTable.getRowCount() ? usersTable.getRowCount() - 1 : selectedRow);
			usersTable.requestFocus();
		}
	}
	
	private void addSubjects() {
		List<Long> selectedIds = new ArrayList<>();
		// Current course ids are sent to the search dialog as its preselection and afterwards
		// serve as the list of courses the user deselected.
		for (int i = 0; i < subjectsTable.getRowCount(); i++)
			selectedIds.add(getSubjectAt(i).getId());
		
		List<CourseDto> selecteditems = ((SubjectSearch)TCap.resolveBean("buscarAsignaturas", SubjectSearch.class, TCap.getInstance(), null, selectedIds)).getSelectedItems();
		// A null result means the dialog was cancelled and the table is left as it was; any
		// non-null result rebuilds the table from the selection.
		if (selecteditems != null) {
			subjectsModel.removeAll();
			if (selecteditems.isEmpty()) {
				// An empty selection queues the removal of every course that was listed.
				if (group != null) selectedIds.forEach(id -> group.queueCourseRemove(id));
			}
			else {
				selecteditems.forEach(subject -> {
					selectedIds.remove(subject.getId());
					subjectsModel.addRow(new Object[] {subject.getCenterCode(), subject.getSubjectCode(), subject.getSubjectName(), subject.getCode(), subject});
				});
				// Ids still left were deselected; removal is queued only for those in subjects,
				// the courses loaded from the database. Example: rows 1, 2, 5 with 1 and 2 loaded,
				// selection 2 and 7: the table becomes 2 and 7 and only course 1 is queued for
				// removal.
				if (group != null) selectedIds.forEach(id -> {
					for (CourseDto c : subjects) {
						if (c.getId().equals(id)) {
							group.queueCourseRemove(id);
							break;
						}
					}
				});
			}
		}
		removeSubjectButton.setEnabled(subjectsTable.getRowCount() != 0);
		if (subjectsTable.getRowCount() != 0) {
			subjectsTable.setSelectedRow(0);
			subjectsTable.requestFocus();
		}
		else setFoco();
	}
	
	private void addUsers() {
		// Maps each listed user id to its coordinator flag so users kept in the new selection keep
		// their flag; newly added users start as non-coordinators.
		Map<Long, Boolean> users = new HashMap<>();
		for (int i = 0; i < usersTable.getRowCount(); i++)
			users.put(getUserAt(i).getId(), isCoordinatorAt(i));
		
		List<User> selectedUsers = ((UserSearchDialog)TCap.resolveBean("buscarUsuarios", UserSearchDialog.class,
																 TCap.getInstance(), new ArrayList<>(users.keySet()))).getCheckedUsuarios();
		if (selectedUsers != null) {
			usersModel.removeAll();
			if (selectedUsers.isEmpty()) {
				// An empty selection clears all memberships of the in-memory group directly.
				if (group != null) group.getMemberships().removeAll(group.getMemberships());
			}
			else {
				selectedUsers.forEach(user -> {
					Boolean coordinator = users.get(user.getId());
					if (coordinator == null) coordinator = false;
					usersModel.addRow(new Object[] {user.getCode(), user.getName(), coordinator, user});
					users.remove(user.getId());
				});
				// Ids still in the map were deselected and are unenrolled from the in-memory group
				// right away, in addition to any removals recorded by removeUser.
				if (group != null) users.keySet().forEach(userId -> {
					for (User u : group.getUsers()) {
						if (u.getId().equals(userId)) {
							group.unenrollUser(u);
							break;
						}
					}
				});
			}
		}
		removeUserButton.setEnabled(usersTable.getRowCount() != 0);
		if (usersTable.getRowCount() != 0) {
			usersTable.setSelectedRow(0);
			usersTable.requestFocus();
		}
		else setFoco();
	}
	
	private CourseDto getSubjectAt(int row) {
		// Column 4 is the width-zero column holding the course object behind each row.
		return (CourseDto)subjectsModel.getValueAt(row, 4);
	}
	
	private User getUserAt(int row) {
		// Column 3 is the width-zero column holding the User object behind each row.
		return (User)usersModel.getValueAt(row, 3);
	}
	
	private void initControls() {
		getLabel("lblCodigo", "lblGrupo.text");
		codeField = getTextField("texCodigo", CourseGroup.class, "codigo", AbstractAplField.DocumentType.TEXT, "texGrupo.toolTipText");
		codeField.addFocusListener(new CodeFocusListener());
		getLabel("lblNombre", "lblNombre.text");
		nameField = getTextField("texNombre", CourseGroup.class, "nombre", AbstractAplField.DocumentType.TEXT);
		getLabel("lblUsuarios", "lblUsuarios.text");
		usersTable = getTable("tblUsuarios");
		usersTable.addKeyListener(keyHandler);
		// The shortcut labels use the same action codes (23, 24, 20, 22) that ButtonKeyHandler
		// maps to these buttons.
		addUserButton = getButton("btnInsertarUsuario", null, "crear18", AbstractKeyHandler.getText(23));
		removeUserButton = getButton("btnBorrarUsuario", null, "borrar18", AbstractKeyHandler.getText(24));
		getLabel("lblAsignaturas");
		subjectsTable = getTable("tblAsignaturas");
		subjectsTable.addKeyListener(keyHandler);
		addSubjectButton = getButton("btnInsertarAsignatura", null, "crear18", AbstractKeyHandler.getText(20));
		removeSubjectButton = getButton("btnBorrarAsignatura", null, "borrar18", AbstractKeyHandler.getText(22));
		// Only admin users see the New and Delete buttons.
		btnNuevo.setVisible(ExamConfig.getInstance().getUser().isAdmin());
		btnBorrar.setVisible(ExamConfig.getInstance().getUser().isAdmin());
		if (!btnBorrar.isVisible()) {
			// With Delete hidden, the button panel's MigLayout gets a different set of column
			// constraints.
			MigLayout layout = (MigLayout)((JPanel)btnBorrar.getParent()).getLayout();
			layout.setColumnConstraints(
				"[grow,fill]0[fill][fill][fill][fill]0[30,fill]0[fill][fill][fill]0[fill][fill][fill]0[30,fill]0[fill][fill]0[grow,fill]");
		}
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	/**
	 * Inicializa la tabla para asignaturas.
	 */
	private void initSubjectsTable() {
		subjectsModel = new AplTableModel(new ColumnConfig(Misc.getBundle("lblCentro.text"), String.class),
										  new ColumnConfig(Misc.getBundle("lblSiglas.text"),String.class),
										  new ColumnConfig(Misc.getBundle("lblNombre.text"),String.class),
										  new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
										  new ColumnConfig("", Course.class));
		// Relative widths 10, 10, 30, 15 and 0 leave the object column with width zero.
		MiscComponent.initTable(subjectsModel, subjectsTable, new SubtleBackgroundCellRenderer(), new int[] {10, 10, 30, 15, 0}, new int[] {});
		subjectsTable.addListSelectionListener(selectionListener);
		// Sorting stays off so selected view rows line up with the model rows read by getSubjectAt
		// and removed by removeSubject.
		subjectsTable.setColumnSorting(false);
	}

	/**
	 * Inicializa la tabla para usuarios.
	 */
	private void initUsersTable() {
		usersModel = new UserTableModel(new ColumnConfig(Misc.getBundle("lblUsuario.text"),String.class),
									    new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
									    new ColumnConfig(Misc.getBundle("coordinador"),   Boolean.class),
									    new ColumnConfig("", User.class));
		MiscComponent.initTable(usersModel, usersTable, new SubtleBackgroundCellRenderer(), new int[] {15, 40, 5, 0}, new int[] {});
		usersTable.addListSelectionListener(selectionListener);
		usersTable.setColumnSorting(false);
		((JCheckBox)usersTable.getCellEditor(2).getComponent()).addItemListener(new CheckBoxItemListener());
	}
	
	private boolean isCoordinatorAt(int row) {
		// Unboxes the coordinator column, so that column must never hold null.
		return (Boolean)usersModel.getValueAt(row, 2);
	}
	
	private void fillSubjects() {
		subjectsModel.removeAll();
		// One values array is filled and passed to addRow for every course.
		Object[] values = new Object[subjectsModel.getColumnCount()];
		for (CourseDto subject : subjects) {
			values[0] = subject.getCenterCode();
			values[1] = subject.getSubjectCode();
			values[2] = subject.getSubjectName();
			values[3] = subject.getCode();
			values[4] = subject;
			subjectsModel.addRow(values);
		}
	}
	
	private void fillUsers() {
		usersModel.removeAll();
		// Redisplaying the users resets the pending removals, so they always refer to the rows now
		// shown.
		removedUsers = new ArrayList<>();
		Object[] values = new Object[usersModel.getColumnCount()];
		group.getUsers().forEach(u -> {
			values[0] = u.getCode();
			values[1] = u.getName();
			values[2] = u.isCoordinator();
			values[3] = u;
			usersModel.addRow(values);
		});
	}
	
	private class UserTableModel extends AplTableModel {
		private static final long serialVersion = -8492382765453544229L;
		
		public UserTableModel(ColumnConfig... config) {
			super(config);
		}
		
		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the coordinator column (index 2) is editable, only while creating or editing,
			// and only for admin users; every other cell is read-only.
			if (getEstado() != ALTA && getEstado() != EDICION || column != 2 || !ExamConfig.getInstance().getUser().isAdmin()) return false;
			else return true;
		}
	}
	
	private class SelectionScrollListener implements ListSelectionListener {
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Scrolling waits for the final event of a selection change and follows whichever
			// table fired it.
			if (!e.getValueIsAdjusting()) {
				if (e.getSource().equals(usersTable.getSelectionModel())) usersTable.scrollToSelection();
				else if (e.getSource().equals(subjectsTable.getSelectionModel())) subjectsTable.scrollToSelection();
			}
		}
		
	}
	
	private class CoordinatorKeyHandler extends ButtonKeyHandler {

		@Override
		public void keyPressed(KeyEvent e) {
			// Alterna la marca de coordinador del usuario seleccionado.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 45) {
				if (usersTable.getSelectedRow() < 0 || !usersModel.isCellEditable(usersTable.getSelectedRow(), 2)) {
					e.consume();
					return;
				}
				usersModel.setValueAt(!isCoordinatorAt(usersTable.getSelectedRow()), usersTable.getSelectedRow(), 2);
				e.consume();
			}
			else super.keyPressed(e);
		}
		
	}
	
	private class ButtonKeyHandler extends FormKeyHandler {

		private ButtonKeyHandler() {
			super(GroupForm.this);
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Form-wide shortcuts are handled first; the table shortcuts below apply only while
			// creating or editing.
			super.keyPressed(e);
			if (getEstado() == EDICION || getEstado() == ALTA) {
				// Atajos de teclado de los botones de insertar y borrar asignaturas y usuarios.
				switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
					case 20: addSubjectButton.doClick(); break;
					case 22: removeSubjectButton.doClick(); break;
					case 23: addUserButton.doClick(); break;
					case 24: removeUserButton.doClick(); break;
					// Unmapped actions return without consuming the event so other listeners still
					// receive it.
					default: return;
				}
				e.consume();
			}
		}
		
	}
	
	private class CodeFocusListener extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent e) {
			// In ALTA, leaving a non-empty code field for another component looks up that code,
			// except when focus goes to Save or Exit or into an option pane, so that guardar's own
			// ALTA check or a dialog does not set off a second lookup.
			if (getEstado() == ALTA && e.getOppositeComponent() != null &&
				e.getOppositeComponent() != btnGuardar && e.getOppositeComponent() != btnSalir &&
				!codeField.isEmpty() && !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane))
			{
				//~ Buscar el Grupo con el codigo introducido.
				if (e.getOppositeComponent() instanceof JComponent) {
					// The destination component is stored so loadGroup and setFoco can send focus,
					// or a button click, there once the lookup finishes.
					codeField.putClientProperty("", e.getOppositeComponent());
					buscarCodigo();
				}
			}
		}
	}
	
	private class CheckBoxItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Stopping the edit writes the new checkbox value into the model at once, so
			// isCoordinatorAt and saveGroup see it without the cell losing focus.
			if (usersTable.getEditorComponent() instanceof JCheckBox) usersTable.editingStopped(null);
		}
		
	}

	@Override
	protected void buscarCodigo(CourseGroup value) {
		// Base-form lookup by key, handled by the same background load as a typed code.
		loadGroup((CourseGroup)value);
	}

	@Override
	protected Object actualizar() throws Exception {
		// Save path used by the base form, shared with guardar's worker.
		return saveGroup();
	}
}
