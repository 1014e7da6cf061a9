package app.alumnos;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.StudentDto;
import app.dto.SubjectRef;
import app.exam2.ExamConfig;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Implementa el cuadro de dialogo de mover alumnos
 * 
 */
@Component
@Scope("prototype")
public class MoverAlumnosDialog extends AbstractAplDialog {

	private static final long serialVersionUID = 6506430136814036882L;
	/** Repositorio de objetos de acceso a datos AlumnoCurso */
	@Autowired
	private AlumnoCursoRepository		alumnoCursoRepository;
	/** Repositorio de objetos de acceso a datos Asignatura */
	@Autowired
	private AsignaturaRepository		asignaturaRepository;
	/** Repositorio de objetos de acceso a datos Centro */
	@Autowired
	private CentroRepository			centroRepository;
	/** Repositorio de objetos de acceso a datos Curso */
	@Autowired
	private CursoRepository				cursoRepository;
	/** Lista donde se presentan los alumnos del curso origen */
	private AplCheckboxList<StudentDto>		alumnosOrigen;
	/** Lista donde se presentan los alumnos del curso destino */
	private AplCheckboxList<StudentDto>		alumnosDestino;
	/** Combo donde se presentan los centros origen */
	private AplComboBox<CenterRef>		centroOrigen;
	/** Combo donde se presentan las asignaturas origen */
	private AplComboBox<SubjectRef>		asignaturaOrigen;
	/** Combo donde se presentan los cursos origen */
	private AplComboBox<CourseOption>			cursoOrigen;
	/** Combo donde se presentan los centros destino */
	private AplComboBox<CenterRef>		centroDestino;
	/** Combo donde se presentan las asignaturas destino */
	private AplComboBox<SubjectRef>		asignaturaDestino;
	/** Combo donde se presentan los cursos destino */
	private AplComboBox<CourseOption>			cursoDestino;
	/** Etiqueta donde se muestra el total de alumnos del origen */
	private AplLabel						totalOrigen;
	/** Etiqueta donde se muestra el total de alumnos del destino */
	private AplLabel						totalDestino;
	/** Boton marcar alumnos de origen */
	private JButton						marcarOrigen;
	/** Boton desmarcar alumnos de origen */
	private JButton						desmarcarOrigen;
	/** Boton mover alumnos destino */
	private JButton						moverDerecha;
	/** Boton mover alumnos origen */
	private JButton						moverIzquierda;
	/** Boton marcar alumnos de destino */
	private JButton						marcarDestino;
	/** Boton desmarcar alumnos de destino */
	private JButton						desmarcarDestino;
	/** Boton refrescar */
	private JButton						refrescar;
	/** Boton guardar */
	private JButton						guardar;
	/** RadioButton copiar alumnos */
	private JRadioButton				radioCopiar;
	/** RadioButton mover alumnos */
	private JRadioButton				radioMover;
	/** ItemListener para los combos */
	private final ComboItemListener			comboListener	= new ComboItemListener();
	/**
	 * ListSelectionListener para reconfigurar la disponibilidad de los botones
	 * 'mover'
	 */
	private final ListSelectionHandler	listListener	= new ListSelectionHandler();
	/** ItemListener para los radiobuttons */
	private final RadioItemListener		radioListener	= new RadioItemListener();
	/** Objeto centro seleccionado */
	private CenterRef				centroSeleccionado;
	/** Objeto asignatura seleccionado */
	private SubjectRef			asignaturaSeleccionada;
	/** Objeto curso seleccionado */
	private CourseOption					cursoSeleccionado;
	/** Bandera que indica que los combos se estan rellenando */
	private boolean						cargando		= false;

	/**
	 * Constructor
	 * 
	 * @param padre
	 *            Componente padre de este cuadro de dialogo
	 * @param centroItemDto
	 *            Centro donde se localiza el curso
	 * @param asignaturaItemDto
	 *            Asignatura donde se localiza el curso
	 * @param cursoItemDto
	 *            Curso inicialmente seleccionado
	 */
	public MoverAlumnosDialog(final Window padre, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto) {
		super(padre, "jfd/MoverAlumnos.jfd","MoverAlumnos");
		// The preselected center, subject and course must be stored before the interface is built.
		// The first loads read them, and they are cleared once applied.
		this.centroSeleccionado = centroItemDto;
		this.asignaturaSeleccionada = asignaturaItemDto;
		this.cursoSeleccionado = cursoItemDto;
		construirInterfaz();
		this.setFocusTraversalPolicy(
				new java.awt.Component[] {this.radioCopiar,this.centroOrigen,this.asignaturaOrigen,this.cursoOrigen,this.centroDestino,this.asignaturaDestino,this.cursoDestino});
		ajustarControles();
	}

	/**
	 * Este metodo se invoca cuando se pulsa un boton
	 * 
	 * @param evt
	 *            objeto que contiene informacion sobre el boton pulsado
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void actionPerformed(final ActionEvent evt) {
		super.actionPerformed(evt);
		if(evt.getSource() == this.marcarOrigen) seleccionarTodos(this.alumnosOrigen);
		else if(evt.getSource() == this.desmarcarOrigen) deseleccionar(this.alumnosOrigen);
		else if(evt.getSource() == this.moverDerecha) moverAlumnosDerecha();
		else if(evt.getSource() == this.moverIzquierda) moverAlumnosIzquierda();
		else if(evt.getSource() == this.marcarDestino) seleccionarTodos(this.alumnosDestino);
		else if(evt.getSource() == this.desmarcarDestino) deseleccionar(this.alumnosDestino);
		else if(evt.getSource() == this.refrescar) refrescarAlumnos();
		else if(evt.getSource() == this.guardar) confirmarGuardado();
	}

	/**
	 * Metodo invocado al pulsar el boton cerrar
	 */
	@Override
	public void salir() {
		// With students on screen, the first close only clears the form; a close with both lists
		// empty disposes the dialog.
		if((this.alumnosOrigen.getModel().getSize() != 0) || (this.alumnosDestino.getModel().getSize() != 0))
			limpiarForm();
		// si no hay alumnos visualizados
		else
			this.dispose();
	}

	/**
	 * Pone el foco en el combo de centro origen
	 */
	@Override
	public final void setFoco() {
		this.centroOrigen.requestFocus();
	}

	/**
	 * Ajusta el cursor, el foco y la activacion de los controles
	 */
	@Override
	protected void ajustarControles() {
		// devuelve el cursor de reloj de arena a la normalidad
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// activa el foco enter
		MiscComponent.setFocusEnter(this.getContentPane(),true);
		ajustarCarga();
		// activa los controles y dialogos
		this.controles.activar();
		this.setFoco();
	}

	/**
	 * Limpia el formulario
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void limpiarForm() {
		// The mode choice is read before the base class clears the form and restored afterwards,
		// so clearing keeps copy or move as it was.
		final boolean radioMovActivado = this.radioCopiar.isSelected();
		super.limpiarForm();
		this.alumnosOrigen.removeAll();
		this.alumnosDestino.removeAll();
		if(radioMovActivado) this.radioCopiar.setSelected(true);
		else this.radioMover.setSelected(true);
	}

	/**
	 * Este dialogo no realiza validaciones
	 */
	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
		return null;
	}

	/**
	 * Actualiza los botones
	 */
	@SuppressWarnings("unchecked")
	private void actualizarBotones() {
		// The move, refresh and save buttons need a course chosen on each side and a selection
		// that differs between sides. The move buttons also need at least one checked student on
		// their own side.
		final boolean seleccionValida = (this.cursoOrigen.getSelectedIndex() != -1) && (this.cursoDestino.getSelectedIndex() != -1) && (hayCambios());
		this.moverDerecha.setEnabled(seleccionValida && (!this.alumnosOrigen.getSelectedCheckboxsList().isEmpty()));
		this.moverIzquierda.setEnabled(seleccionValida && !this.alumnosDestino.getSelectedCheckboxsList().isEmpty());
		this.marcarOrigen.setEnabled(this.alumnosOrigen.getModel().getSize() != 0);
		this.desmarcarOrigen.setEnabled(this.alumnosOrigen.getModel().getSize() != 0);
		this.marcarDestino.setEnabled(this.alumnosDestino.getModel().getSize() != 0);
		this.desmarcarDestino.setEnabled(this.alumnosDestino.getModel().getSize() != 0);
		this.refrescar.setEnabled(seleccionValida);
		this.guardar.setEnabled(seleccionValida);
	}

	/**
	 * Quita los ckeckbox de los elementos
	 * 
	 * @param lisAlumnos
	 *            Lista de alumnos
	 */
	private void deseleccionar(final AplCheckboxList<StudentDto> lisAlumnos) {
		lisAlumnos.clearSelection();
		actualizarBotones();
	}

	/**
	 * Guarda los cambios realizados en los cursos tras confirmar el guardado
	 */
	private void confirmarGuardado() {
		if(hayCambios() && validarLimite()) {
			cargandoDatos("guardar");
			new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnGuardar") {

				public Boolean guardarCambios() throws Exception {
					// Si se copian los alumnos
					if(MoverAlumnosDialog.this.radioCopiar.isSelected())
						MoverAlumnosDialog.this.alumnoCursoRepository.insertAlumnosCurso(getCurso(MoverAlumnosDialog.this.cursoDestino).getId(),copiaAlumnos(MoverAlumnosDialog.this.alumnosDestino));
					// Si se mueven los alumnos
					else {
						// Borra los alumnos del curso origen que se han movido
						// al destino
						MoverAlumnosDialog.this.alumnoCursoRepository.moveAlumnosToCurso(getCurso(MoverAlumnosDialog.this.cursoOrigen).getId(),copiaAlumnos(MoverAlumnosDialog.this.alumnosOrigen));
						// Inserta los alumnos en el nuevo curso
						MoverAlumnosDialog.this.alumnoCursoRepository.moveAlumnosToCurso(getCurso(MoverAlumnosDialog.this.cursoDestino).getId(),copiaAlumnos(MoverAlumnosDialog.this.alumnosDestino));
					}
					return true;
				}

				@SuppressWarnings("null")
				@Override
				protected void exceptionManagement(final Exception e) {
					// Only an integrity error whose nested SQL cause mentions this constraint name
					// is shown as a warning naming the origin course. Every other failure goes to
					// the base handling.
					if((e instanceof DataIntegrityViolationException) && (e.getCause().getCause() instanceof SQLIntegrityConstraintViolationException)
							&& e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale()).contains("not_fk_alumno_curso"))
						AplOptionPane.showDialog(MoverAlumnosDialog.this.getContentPane(),Misc.getBundle("MoverAlumnos.msg.errorMover",
								new String[] {((CourseOption)MoverAlumnosDialog.this.cursoOrigen.getSelectedItem()).toString()}),
								Misc.getBundle("msg.aviso"),
								JOptionPane.WARNING_MESSAGE);
					else super.exceptionManagement(e);
				}

				public void mostrarResultado(final Boolean data) {
					// Only a non-null result shows the success message. Controls are readjusted
					// and both lists are reloaded either way.
					if(data != null)
						AplOptionPane.showDialog(
								MoverAlumnosDialog.this.getContentPane(),
								MoverAlumnosDialog.this.radioCopiar.isSelected() ? Misc.getBundle("MoverAlumnos.msg.copiar")
										: Misc.getBundle("MoverAlumnos.msg.mover"),
								Misc.getBundle("msg.informacion"),
								JOptionPane.INFORMATION_MESSAGE);
					ajustarControles();
					// The refresh click reloads both lists from the repository, so the dialog
					// shows what was actually stored.
					MoverAlumnosDialog.this.refrescar.doClick();
				}

				@Override
				public Boolean construct() throws Exception {
					return guardarCambios();
				}

				@Override
				public void finished(final Boolean data) {
					mostrarResultado(data);
				}
			}.queue(this.getContentPane());

		}
	}

	/**
	 * Mueve los alumnos del curso origen al destino
	 */
	private void moverAlumnosDerecha() {
		// Moving to the right removes the students from the origin only in move mode; in copy mode
		// they stay on both sides.
		moverAlumnos(this.alumnosOrigen, this.alumnosDestino, this.radioMover.isSelected());
	}

	/**
	 * Mueve los alumnos del curso destino al origen
	 */
	private void moverAlumnosIzquierda() {
		// Moving back to the left always removes the students from the destination list, whatever
		// mode is selected.
		moverAlumnos(this.alumnosDestino, this.alumnosOrigen, true);
	}

	/**
	 * Refresca los alumnos de los cursos
	 */
	private void refrescarAlumnos() {
		cargarAlumnos(this.cursoOrigen);
		cargarAlumnos(this.cursoDestino);
	}

	/**
	 * Selecciona todos los alumnos de la lista
	 * 
	 * @param lisAlumnos
	 *            Lista de alumnos
	 */
	private void seleccionarTodos(final AplCheckboxList<StudentDto> lisAlumnos) {
		lisAlumnos.selectAll();
		actualizarBotones();
	}

	/**
	 * Carga los alumnos del curso correspondiente en su lista
	 * 
	 * @param cmbCurso
	 *            Combo del curso del que se cargan los alumnos
	 */
	@SuppressWarnings("unchecked")
	private void cargarAlumnos(final AplComboBox<CourseOption> cmbCurso) {
			// Each course combo carries its checkbox list as a client property, and each list
			// carries the List of students it shows under the same key.
			final AplCheckboxList lisAlumnos = (AplCheckboxList)cmbCurso.getClientProperty("");
			// The list stored from the previous load is emptied before the query runs.
			if(lisAlumnos.getClientProperty("") != null) ((List)lisAlumnos.getClientProperty("")).clear();
			new AbstractAplSwingWorker<List<StudentDto>, Void>(CLASE + ".cargarAlumnos") {

				@SuppressWarnings("unchecked")
				protected List<StudentDto> cargar() throws Exception {
					return MoverAlumnosDialog.this.alumnoCursoRepository.findDtosByCurso(getCurso(cmbCurso).getId());
				}

				@SuppressWarnings({"rawtypes","unchecked"})
				protected void mostrar(final List<StudentDto> lista) {
					if(lista != null) {
						// A new ArrayList is both shown and stored, so the list kept by the
						// checkbox list is the same one that is displayed.
						final List listaAlumnos = new ArrayList(lista);
						lisAlumnos.setCheckboxModel(listaAlumnos);
						if(cmbCurso == MoverAlumnosDialog.this.cursoOrigen) {
							MoverAlumnosDialog.this.marcarOrigen.setEnabled(lisAlumnos.getModel().getSize() != 0);
							MoverAlumnosDialog.this.desmarcarOrigen.setEnabled(lisAlumnos.getModel().getSize() != 0);
						} else {
							MoverAlumnosDialog.this.marcarDestino.setEnabled(lisAlumnos.getModel().getSize() != 0);
							MoverAlumnosDialog.this.desmarcarDestino.setEnabled(lisAlumnos.getModel().getSize() != 0);
						}
						MoverAlumnosDialog.this.marcarOrigen.doClick();
						lisAlumnos.putClientProperty("",listaAlumnos);
						if(cmbCurso == MoverAlumnosDialog.this.cursoOrigen)
							MoverAlumnosDialog.this.totalOrigen.setText(Misc.getBundle("totalAlumnos",new String[] {String.valueOf(MoverAlumnosDialog.this.alumnosOrigen.getModel().getSize())}));
						else MoverAlumnosDialog.this.totalDestino.setText(Misc.getBundle("totalAlumnos",new String[] {String.valueOf(MoverAlumnosDialog.this.alumnosDestino.getModel().getSize())}));
					}
					actualizarBotones();
				}

				@Override
				protected List<StudentDto> construct() throws Exception {
					return cargar();
				}

				@Override
				protected void finished(final List<StudentDto> lista) {
					mostrar(lista);
				}
			}.queue(this.getContentPane());
	}

	/**
	 * Carga las asignaturas de un centro
	 * 
	 * @param cmbAsignatura
	 *            Combo de asignatura
	 * @param centro
	 *            Objeto centro a consultar
	 * @param cmbAsignatura2
	 *            Otro combo de asignatura si se esta manejando dos combos
	 */
	private void cargarAsignaturas(final AplComboBox<SubjectRef> cmbAsignatura, final CenterRef centro, final AplComboBox<SubjectRef> cmbAsignatura2) {
		cmbAsignatura.removeAllItems();
		if(cmbAsignatura2 != null) cmbAsignatura2.removeAllItems();
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

			@SuppressWarnings("unchecked")
			protected List<SubjectRef> cargar() throws Exception {
				return MoverAlumnosDialog.this.asignaturaRepository.findItemsByCentro(centro.getId());
			}

			protected void mostrar(final List<SubjectRef> lista) {
				if((lista != null) && (lista.size() != 0)) {
					// While cargando is true the combo listener ignores selections, so filling the
					// combos does not start its own course loads. The preselected subject is then
					// applied and its courses are loaded explicitly.
					if(MoverAlumnosDialog.this.asignaturaSeleccionada != null) MoverAlumnosDialog.this.cargando = true;
					for(final SubjectRef asignatura : lista) {
						cmbAsignatura.addItem(asignatura);
						if(cmbAsignatura2 != null) cmbAsignatura2.addItem(asignatura);
					}
					// lanza el itemStateChanged
					if(MoverAlumnosDialog.this.asignaturaSeleccionada != null) {
						cmbAsignatura.setSelectedItem(MoverAlumnosDialog.this.asignaturaSeleccionada);
						if(cmbAsignatura2 != null) cmbAsignatura2.setSelectedItem(MoverAlumnosDialog.this.asignaturaSeleccionada);
						// Both course combos load with the preselected subject. It is cleared
						// afterwards, so later center changes load subjects without reapplying it.
						cargarCursos(MoverAlumnosDialog.this.cursoOrigen,MoverAlumnosDialog.this.asignaturaSeleccionada);
						if(cmbAsignatura2 != null)
							cargarCursos(MoverAlumnosDialog.this.cursoDestino,MoverAlumnosDialog.this.asignaturaSeleccionada);
						MoverAlumnosDialog.this.asignaturaSeleccionada = null;
						MoverAlumnosDialog.this.cargando = false;
					}
					actualizarBotones();
				} else sinAsignaturas(cmbAsignatura, centro, cmbAsignatura2);
			}

			@Override
			protected List<SubjectRef> construct() throws Exception {
				return cargar();
			}

			@Override
			protected void finished(final List<SubjectRef> lista) {
				mostrar(lista);
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Carga los centros
	 */
	private void cargarCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

			@SuppressWarnings("unchecked")
			public List<CenterRef> cargar() {
				// When isValidUser is true no group is passed; otherwise the id of the configured
				// group is passed.
				return MoverAlumnosDialog.this.centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
			}

			public void mostrar(final List<CenterRef> lista) {
				if((lista != null) && (lista.size() != 0)) {
					// Both center combos get the same items, and the preselected center is set
					// with the listener muted. A single subject load then fills both subject
					// combos from the origin center.
					MoverAlumnosDialog.this.cargando = true;
					for(final CenterRef centro : lista) {
						MoverAlumnosDialog.this.centroOrigen.addItem(centro);
						MoverAlumnosDialog.this.centroDestino.addItem(centro);
					}
					MoverAlumnosDialog.this.centroOrigen.setSelectedItem(MoverAlumnosDialog.this.centroSeleccionado);
					MoverAlumnosDialog.this.centroDestino.setSelectedItem(MoverAlumnosDialog.this.centroSeleccionado);
					MoverAlumnosDialog.this.cargando = false;
					cargarAsignaturas(MoverAlumnosDialog.this.asignaturaOrigen,getCentro(MoverAlumnosDialog.this.centroOrigen),MoverAlumnosDialog.this.asignaturaDestino);
					MoverAlumnosDialog.this.radioCopiar.setSelected(true);
				} else {
					AplOptionPane.showDialog(MoverAlumnosDialog.this.getContentPane(),Misc.getBundle("msg.noExistenCentros"),
							Misc.getBundle("msg.informacion"),
							JOptionPane.INFORMATION_MESSAGE);
					// With no centers, both combos are left without a selection.
					MoverAlumnosDialog.this.centroOrigen.setSelectedIndex(-1);
					MoverAlumnosDialog.this.centroDestino.setSelectedIndex(-1);
				}
			}

			@Override
			public List<CenterRef> construct() throws Exception {
				return cargar();
			}

			@Override
			public void finished(final List<CenterRef> lista) {
				mostrar(lista);
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Carga los cursos en el correspondiente combo
	 * 
	 * @param cmbCurso
	 *            Combo de cursos
	 * @param asignatura
	 *            Asignatura consultada
	 */
	private void cargarCursos(final AplComboBox<CourseOption> cmbCurso, final SubjectRef asignatura) {
		cmbCurso.removeAllItems();
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

			@SuppressWarnings("unchecked")
			protected List<CourseOption> cargar() throws Exception {
				return MoverAlumnosDialog.this.cursoRepository.findCursoItemsByAsignatura(asignatura.getId());
			}

			protected void mostrar(final List<CourseOption> lista) {
				if(lista != null) {
					// With a preselected course, cargando suppresses the listener while items are
					// added, and that course's students are loaded directly. Without one, adding
					// the first item to an empty combo selects it, and the listener loads its
					// students.
					if(MoverAlumnosDialog.this.cursoSeleccionado != null) MoverAlumnosDialog.this.cargando = true;
					for(final CourseOption curso : lista)
						cmbCurso.addItem(curso);
					// An open popup is hidden and shown again so it is laid out for the items just
					// added.
					if(cmbCurso.isPopupVisible()) {
						cmbCurso.hidePopup();
						cmbCurso.showPopup();
					}
					if(MoverAlumnosDialog.this.cursoSeleccionado != null) {
						cmbCurso.setSelectedItem(MoverAlumnosDialog.this.cursoSeleccionado);
						cargarAlumnos(cmbCurso);
						// The preselected course is applied only once; the first course combo to
						// finish loading consumes it.
						MoverAlumnosDialog.this.cursoSeleccionado = null;
						MoverAlumnosDialog.this.cargando = false;
					}
				}
			}

			@Override
			protected List<CourseOption> construct() throws Exception {
				return cargar();
			}

			@Override
			protected void finished(final List<CourseOption> lista) {
				mostrar(lista);
			}
		}.queue(this.getContentPane());
	}

	/**
	 * Comprueba si la seleccion de destino difiere de la de origen
	 * 
	 * @return Valor logico
	 */
	private boolean hayCambios() {
		// The result is true when the center, the subject or the course differs between the two
		// sides. It calls equals on the origin items, so each origin combo must have a selection.
		return ((!getCentro(this.centroOrigen).equals(getCentro(this.centroDestino))) || (!getAsignatura(this.asignaturaOrigen)
				.equals(getAsignatura(this.asignaturaDestino))) || (!getCurso(this.cursoOrigen).equals(
																																						getCurso(this.cursoDestino))));
	}

	/**
	 * Valida si se supera el limite de alumnos por curso
	 * 
	 * @return Valor logico
	 */
	private boolean validarLimite() {
		// Each side may hold up to the limit inclusive; for example, with a limit of 30, a list of
		// 30 passes and a list of 31 blocks the save.
		if((this.alumnosOrigen.getModel().getSize()) <= (ExamConfig.getInstance().getMaxStudentsPerCourse()) && (this.alumnosDestino.getModel().getSize() <= ExamConfig.getInstance().getMaxStudentsPerCourse())) return true;
		AplOptionPane.showDialog(this.getContentPane(),
				Misc.getBundle("Alumnos.msg.limite"),
				Misc.getBundle("msg.aviso"),
				JOptionPane.WARNING_MESSAGE);
		return false;
	}
	/**
	 * Devuelve el objeto asignatura seleccionado
	 * 
	 * @param cmbAsignatura
	 *            Combo de asignaturas
	 * @return Objeto asignatura
	 */
	private SubjectRef getAsignatura(final AplComboBox<SubjectRef> cmbAsignatura) {
		return (SubjectRef)cmbAsignatura.getSelectedItem();
	}

	/**
	 * Devuelve el objeto centro seleccionado
	 * 
	 * @param cmbCentro
	 *            Combo de centros
	 * @return Objeto centro
	 */
	private CenterRef getCentro(final AplComboBox<CenterRef> cmbCentro) {
		return (CenterRef)cmbCentro.getSelectedItem();
	}

	/**
	 * Devuelve el objeto curso seleccionado
	 * 
	 * @param cmbCurso
	 *            Combo de cursos
	 * @return Objeto curso
	 */
	private CourseOption getCurso(final AplComboBox<CourseOption> cmbCurso) {
		return (CourseOption)cmbCurso.getSelectedItem();
	}

	/**
	 * Obtiene copia de una lista de alumnos
	 * 
	 * @param lisAlumnos
	 *            Lista a copiar
	 * @return Objeto list
	 */
	private List<StudentDto> copiaAlumnos(final AplCheckboxList<StudentDto> lisAlumnos) {
		// The returned list is a new ArrayList, so later edits to the dialog's lists do not change
		// it.
		final List<StudentDto> listaAlumnos = new ArrayList<>(getAlumnos(lisAlumnos));
		return listaAlumnos;
	}

	/**
	 * Obtiene los alumnos de la lista
	 * 
	 * @return Objeto List
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	private List<StudentDto> getAlumnos(final AplCheckboxList<StudentDto> lista) { return (List<StudentDto>)lista.getClientProperty(""); }

	/**
	 * Construye la interfaz
	 */
	private void construirInterfaz() {
		// panel operacion
		getPanel("pnlOperacion","lblOperacion.text");
		this.radioCopiar = getRadioButton("radCopiar",null);
		this.radioCopiar.addItemListener(this.radioListener);
		this.radioMover = getRadioButton("radMover", null);
		this.radioMover.addItemListener(this.radioListener);
		// combos
		getLabel("lblCentroOrigen", "lblCentro.text");
		this.centroOrigen = getComboBox("cmbCentroOrigen", "cmbCentro.toolTipText");
		this.centroOrigen.addItemListener(this.comboListener);
		// The prototype values fix each combo's width, so it does not resize with the length of
		// the loaded items.
		this.centroOrigen.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		getLabel("lblAsignaturaOrigen", "lblAsignatura.text");
		this.asignaturaOrigen = getComboBox("cmbAsignaturaOrigen", "cmbAsignatura.toolTipText");
		this.asignaturaOrigen.addItemListener(this.comboListener);
		this.asignaturaOrigen.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCursoOrigen", "lblCurso.text");
		this.cursoOrigen = getComboBox("cmbCursoOrigen", "cmbCurso.toolTipText");
		this.cursoOrigen.addItemListener(this.comboListener);
		this.cursoOrigen.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
		// listas y botones
		this.alumnosOrigen = getCheckboxList("lisAlumnosOrigen",2, "lisAlumnos.toolTipText");
		this.alumnosOrigen.addListSelectionListener(this.listListener);
		// These client properties link each course combo to its list, and each subject combo to
		// its course combo and total label. sinAsignaturas and cargarAlumnos reach the widgets
		// through them.
		this.cursoOrigen.putClientProperty("", this.alumnosOrigen);
		this.totalOrigen = getLabel("lblTotalOrigen", "");
		this.marcarOrigen = getButton("btnMarcarOrigen", "btnMarcarAlumnos.toolTipText",
					"marcar18",
					new String[] {AbstractKeyHandler.getText(23)});
		this.desmarcarOrigen = getButton("btnDesmarcarOrigen", "btnDesmarcarAlumnos.toolTipText",
					"desmarcar18",
					new String[] {AbstractKeyHandler.getText(24)});
		// combos destino
		getLabel("lblCentroDestino", "lblCentro.text");
		this.centroDestino = getComboBox("cmbCentroDestino", "cmbCentro.toolTipText");
		this.centroDestino.addItemListener(this.comboListener);
		this.centroDestino.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		getLabel("lblAsignaturaDestino", "lblAsignatura.text");
		this.asignaturaDestino = getComboBox("cmbAsignaturaDestino", "cmbAsignatura.toolTipText");
		this.asignaturaDestino.addItemListener(this.comboListener);
		this.asignaturaDestino.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCursoDestino", "lblCurso.text");
		this.cursoDestino = getComboBox("cmbCursoDestino", "cmbCurso.toolTipText");
		this.cursoDestino.addItemListener(this.comboListener);
		this.cursoDestino.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
		this.alumnosDestino = getCheckboxList("lisAlumnosDestino",2,	"lisAlumnos.toolTipText");
		this.alumnosDestino.addListSelectionListener(this.listListener);
		this.cursoDestino.putClientProperty("",this.alumnosDestino);
		this.totalDestino = getLabel("lblTotalDestino", "");
		this.asignaturaOrigen.putClientProperty("curso", this.cursoOrigen);
		this.asignaturaOrigen.putClientProperty("total", this.totalOrigen);
		this.asignaturaDestino.putClientProperty("curso", this.cursoDestino);
		this.asignaturaDestino.putClientProperty("total", this.totalDestino);
		this.marcarDestino = getButton("btnMarcarDestino",
					"btnMarcarAlumnos.toolTipText",
					"marcar18",
					new String[] {AbstractKeyHandler.getText(20)});
		this.desmarcarDestino = getButton("btnDesmarcarDestino",
					"btnDesmarcarAlumnos.toolTipText",
					"desmarcar18",
					new String[] {AbstractKeyHandler.getText(22)});
		// mover
		this.moverDerecha = getButton("btnMoverDerecha", null,
				"derecha18",
				new String[] {AbstractKeyHandler.getText(79)});
		this.moverIzquierda = getButton("btnMoverIzquierda", null,
				"izquierda18",
				new String[] {AbstractKeyHandler.getText(78)});
		// botones
		this.refrescar = getButton("btnRefrescar",null,"refrescar22",
				new String[] {AbstractKeyHandler.getText(13)});
		this.guardar = getButton("btnGuardar",null,"guardar22",
					new String[] {AbstractKeyHandler.getText(14)});
		setTitle(MoverAlumnosDialog.this.getTitulo());
		MiscComponent.setWindowSize(this,0,TCap.getInstance().getGeneralPanel());
	}

	/**
	 * Realiza las acciones de inicializacion del cuadro de dialogo
	 */
	@PostConstruct
	private void inicializar() {
		// This runs after Spring has injected the repositories, which the constructor cannot use
		// because they are still null there.
		cargarCentros();
		this.setVisible(true);
	}

	/**
	 * El centro no tiene asignaturas
	 * 
	 * @param cmbAsignatura
	 *            Combo de asignatura
	 * @param centroItem
	 *            Objeto centro a consultar
	 * @param cmbAsignatura2
	 *            Otro combo de asignatura si se esta manejando dos combos
	 */
	@SuppressWarnings("unchecked")
	private void sinAsignaturas(final AplComboBox<SubjectRef> cmbAsignatura, final CenterRef centroItem,
			final AplComboBox<SubjectRef> cmbAsignatura2) {
		// Only the side of the first combo has its courses, students and total cleared; the second
		// combo is only deselected.
		cmbAsignatura.setSelectedIndex(-1);
		final AplComboBox cmbCurso = (AplComboBox)cmbAsignatura.getClientProperty("curso");
		cmbCurso.removeAllItems();
		final AplCheckboxList lisAlumnos = (AplCheckboxList)cmbCurso.getClientProperty("");
		lisAlumnos.removeAll();
		final AplLabel lblTotal = (AplLabel)cmbAsignatura.getClientProperty("total");
		lblTotal.setText(Misc.getBundle("totalAlumnos",new String[] {String.valueOf(lisAlumnos.getModel().getSize())}));
		actualizarBotones();
		if(cmbAsignatura2 != null) cmbAsignatura2.setSelectedIndex(-1);
		AplOptionPane.showDialog(this.getContentPane(),Misc.getBundle("msg.noExistenAsignaturas",new String[] {centroItem.getCode()}),
				Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Mueve los alumnos seleccionados de una lista a otra
	 * 
	 * @param lisOrigen
	 *            Lista de origen
	 * @param lisDestino
	 *            Lista de destino
	 * @param borrar
	 *            Indica si se borran o no de la lista de origen
	 */
	private void moverAlumnos(final AplCheckboxList<StudentDto> lisOrigen, final AplCheckboxList<StudentDto> lisDestino, final boolean borrar) {
		final List<StudentDto> listaOrigen = getAlumnos(lisOrigen);
		final List<StudentDto> listaDestino = getAlumnos(lisDestino);
		List<StudentDto> copiaDestino = null;
		copiaDestino = copiaAlumnos(lisDestino);
		// The duplicate check uses a snapshot of the destination taken before the loop, so it
		// matches only students already there, by id. The contains call on the live list stops a
		// student from being added twice within this same pass. For example, if the destination
		// holds ids 4 and 7 and ids 4 and 9 are checked, only 9 is added.
		boolean cumple = true; // indica si un estudiante cumple la condicion de
														// añadirse al destino
		// movemos los estudiantes de un curso a otro comprobando que no hay repetidos
		for(final StudentDto alumno : (List<StudentDto>)lisOrigen.getSelectedCheckboxsList()) {
			cumple = true;
			// When borrar is true the student leaves the origin list even when it is not added to
			// the destination because it is already there.
			if(borrar) listaOrigen.remove(alumno);
			for (final StudentDto otro : copiaDestino)
				if(alumno.getId().equals(otro.getId())) {
					cumple = false;
					break;
				}
			if(!listaDestino.contains(alumno) && cumple) listaDestino.add(alumno);
		}
		// devuelve a la lista los alumnos actualizados
		lisOrigen.setCheckboxModel(listaOrigen);
		lisOrigen.putClientProperty("",listaOrigen);
		lisDestino.setCheckboxModel(listaDestino);
		lisDestino.putClientProperty("",listaDestino);
		this.totalOrigen.setText(Misc.getBundle("totalAlumnos",new String[] {String.valueOf(MoverAlumnosDialog.this.alumnosOrigen.getModel().getSize())}));
		this.totalDestino.setText(Misc.getBundle("totalAlumnos",new String[] {String.valueOf(MoverAlumnosDialog.this.alumnosDestino.getModel().getSize())}));
		actualizarBotones();
	}

	/**
	 * Gestiona los eventos de tipo item
	 */
	private class ComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent evt) {
			// Selections made while cargando is true are ignored, and so are deselection events.
			if((evt.getStateChange() == ItemEvent.SELECTED) && !MoverAlumnosDialog.this.cargando) {
				final Object fuente = evt.getSource();
				if(fuente == MoverAlumnosDialog.this.centroOrigen)
					cargarAsignaturas(MoverAlumnosDialog.this.asignaturaOrigen,MoverAlumnosDialog.this.getCentro(MoverAlumnosDialog.this.centroOrigen),null);
				else if(fuente == MoverAlumnosDialog.this.centroDestino)
					cargarAsignaturas(MoverAlumnosDialog.this.asignaturaDestino,MoverAlumnosDialog.this.getCentro(MoverAlumnosDialog.this.centroDestino),null);
				else if(fuente == MoverAlumnosDialog.this.asignaturaOrigen)
					cargarCursos(MoverAlumnosDialog.this.cursoOrigen,MoverAlumnosDialog.this.getAsignatura(MoverAlumnosDialog.this.asignaturaOrigen));
				else if(fuente == MoverAlumnosDialog.this.asignaturaDestino)
					cargarCursos(MoverAlumnosDialog.this.cursoDestino,MoverAlumnosDialog.this.getAsignatura(MoverAlumnosDialog.this.asignaturaDestino));
				else if(fuente == MoverAlumnosDialog.this.cursoOrigen)
					cargarAlumnos(MoverAlumnosDialog.this.cursoOrigen);
				else if(fuente == MoverAlumnosDialog.this.cursoDestino)
					cargarAlumnos(MoverAlumnosDialog.this.cursoDestino);
			}
		}
	}

	/**
	 * Gestiona los eventos de tipo key
	 */
	private class DialogKeyHandler extends AbstractAplDialog.DialogKeyHandler {

		/**
		 * Constructor
		 */
		private DialogKeyHandler() {
		  super(MoverAlumnosDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent evt) {
			// The global handler and the base dialog handler see the key first. Keys with no
			// action here return without being consumed.
			TCap.getInstance().handleKeyPressed(evt);
			super.keyPressed(evt);
			switch (getAction(evt.getModifiersEx(), evt.getKeyCode())) {
				case 23 : // Marcar curso origen
					MoverAlumnosDialog.this.marcarOrigen.doClick();
					break;
				case 24 : // Desmarcar curso origen
					MoverAlumnosDialog.this.desmarcarOrigen.doClick();
					break;
				case 20 : // Marcar curso destino
					MoverAlumnosDialog.this.marcarDestino.doClick();
					break;
				case 22 : // Desmarcar curso destino
					MoverAlumnosDialog.this.desmarcarDestino.doClick();
					break;
				case 79 : // Mover a la derecha
					MoverAlumnosDialog.this.moverDerecha.doClick();
					break;
				case 78 : // Mover a la izquierda
					MoverAlumnosDialog.this.moverIzquierda.doClick();
					break;
				case 13 : // Refrescar
					// Refresh and save are clicked only while enabled.
					if(MoverAlumnosDialog.this.refrescar.isEnabled()) MoverAlumnosDialog.this.refrescar.doClick();
					break;
				case 14 : // Guardar
					if(MoverAlumnosDialog.this.guardar.isEnabled()) MoverAlumnosDialog.this.guardar.doClick();
					break;
				default : return;
			}
			evt.consume();
		}
	}

	/**
	 * Gestiona los eventos sobre las listas
	 */
	private class ListSelectionHandler implements ListSelectionListener {

		@Override
		@SuppressWarnings("unchecked")
		public void valueChanged(final ListSelectionEvent evt) {
			// Intermediate selection events are ignored, and only the two move buttons are
			// recalculated here.
			if(!evt.getValueIsAdjusting()) {
				final boolean seleccionValida = (MoverAlumnosDialog.this.cursoOrigen.getSelectedIndex() != -1)
						&& (MoverAlumnosDialog.this.cursoDestino.getSelectedIndex() != -1) && (hayCambios());
				MoverAlumnosDialog.this.moverDerecha.setEnabled(seleccionValida && !MoverAlumnosDialog.this.alumnosOrigen.getSelectedCheckboxsList()
						.isEmpty());
				MoverAlumnosDialog.this.moverIzquierda.setEnabled(seleccionValida && !MoverAlumnosDialog.this.alumnosDestino.getSelectedCheckboxsList()
						.isEmpty());
			}
		}
	}

	/**
	 * Gestiona los radioButtoms
	 */
	private class RadioItemListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent evt) {
			// Only the newly selected radio button triggers the update, since deselecting the
			// other button fires a second event.
			if(evt.getStateChange() == ItemEvent.SELECTED) actualizarBotones();
		}
	}

	/**
	 * Muestra la ventana de ayuda
	 */
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
					Misc.getBundle("msg.informacion"),
					JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Crea el gestor de teclado del dialogo
	 */
	@Override
	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return this.new DialogKeyHandler();
	}

}
