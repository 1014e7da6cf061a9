package app.alumnos;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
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
import app.exam2.ExamUtils;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.mail.AuthenticationFailedException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Esta clase implementa un diálogo para enviar un correo a los alumnos de un curso.
 */
@Component @Scope("prototype")
public class EnviarCorreoDialog extends AbstractAplDialog{
	private static final long serialVersionUID = 9153142258629490660L;
	@Autowired private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired private AsignaturaRepository asignaturaRepository;
	@Autowired private CentroRepository centroRepository;
	@Autowired private CursoRepository cursoRepository;

	// Controles del formulario
	private AplCheckboxList<StudentDto> alumnosList;
	private AplComboBox<CenterRef> centroCombo;
	protected AplComboBox<SubjectRef> asignaturaCombo;
	protected AplComboBox<CourseOption> cursoCombo;
	private AplLabel noIncluidosLabel, totalLabel;
	private AplTextField remitenteField, nombreField, asuntoField;
  private HTMLEditorPane cuerpoEditor;
  private JButton marcarButton, desmarcarButton, enviarButton;
  private JCheckBox acuseReciboCheckBox;

  private final ComboItemListener comboListener= new ComboItemListener();
  private final CenterRef centroInicial;
  private final SubjectRef asignaturaInicial;
  private final CourseOption cursoInicial;
  final List<StudentDto> alumnos= new ArrayList<>();
  /**
   * Set while the load callbacks fill a combo and select its starting item, so ComboItemListener
   * does not start a second reload. Each callback then calls the next load itself (centres, then
   * subjects, then courses, then students).
   */
  private boolean ignorarEventos= false;

  /**
   * Constructor de la clase. Construye todos los componentes del formulario.
   */
	public EnviarCorreoDialog(final Window padre, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto,
			final CourseOption cursoItemDto) {
		super(padre, "jfd/EnviarCorreo.jfd", "EnviarCorreo");
		this.centroInicial= centroItemDto;
		this.asignaturaInicial= asignaturaItemDto;
		this.cursoInicial= cursoItemDto;

		// Controls must exist before the focus order below refers to them.
		inicializarControles();
		// The student list and buttons are left out of the focus order.
		setFocusTraversalPolicy(new java.awt.Component[]{centroCombo, asignaturaCombo, cursoCombo, remitenteField,
				nombreField, asuntoField, acuseReciboCheckBox, cuerpoEditor});
    ajustarControles();
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		// The inherited handling runs first. The dialog's own buttons are then recognised by event
		// source.
		super.actionPerformed(event);
		if(event.getSource() == marcarButton){
			marcarTodos();
		} else if(event.getSource() == desmarcarButton){
			desmarcarTodos();
		} else if(event.getSource() == enviarButton){
			enviarCorreo();
		}
	}

	/**
	 * Cierra el formulario sin hacer nada más.
	 */
	@Override
	public void salir(){
		dispose();
	}

	@Override
	public final void setFoco(){
		centroCombo.requestFocus();
	}

	/**
	 * Ajusta el estado de los controles en función de los datos del formulario.
	 */
	@Override
	protected void ajustarControles(){
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		// Marking and unmarking need at least one listed student. Sending needs at least one
		// checked student.
		marcarButton.setEnabled(alumnosList.getModel().getSize() != 0);
		desmarcarButton.setEnabled(alumnosList.getModel().getSize() != 0);
		enviarButton.setEnabled(alumnosList.getSelectedCheckboxsCount() != 0);
		setFoco();
	}

	/**
	 * Muestra un mensaje rudimentario de ayuda, hasta que se implemente la ayuda contextual.
	 */
	protected void ayuda(){
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	protected DialogKeyHandler createKeyHandler(){
		return new EnviarCorreoKeyHandler();
	}

	/**
	 * Validación de los datos del formulario.
	 * 
	 * @param controlFoco componente que debe tomar el foco si los datos no son correctos.
	 * 
	 * @return Conjunto de violaciones de los datos introducidos.
	 */
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component controlFoco){
		return null;
	}

	/**
	 * Muestra el mensaje de espera del envío de correo y crea un hilo que envía el correo a los alumnos marcados. Tras
	 * su finalización, regresa al hilo principal para avisar al usuario y ajustar los controles.
	 */
	private void enviarCorreo(){
		// Only subject and body are checked here. Sending with no checked students is prevented by
		// enviarButton being disabled.
		if(validarFormulario()){
			cargandoDatos(Misc.getBundle("enviandoCorreo"));
			new AbstractAplSwingWorker<Boolean, Void>(CLASE+".btnCorreo"){
				public Boolean sendMail() throws Exception{
					// Recipients are the addresses of the checked students, in list order. The
					// body is the editor's HTML text.
					return ExamUtils.createMailSender().send(getDestinatarios(), asuntoField.getText(),
							cuerpoEditor.getText(), acuseReciboCheckBox.isSelected());
				}

				@Override
				protected void exceptionManagement(final Exception exception){
					String localizedMessage= exception.getLocalizedMessage();
					if(exception instanceof AuthenticationFailedException){
						localizedMessage= Misc.getBundle("MailUtilities.msg.error");
					} else if(exception instanceof InfrastructureException){
						localizedMessage= Misc.getBundle("MailUtilities.msg.errorPropiedades");
					}
					AplOptionPane.showDialog(getContentPane(), localizedMessage, Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
				}  // exceptionManagement

				public void onMailSent(final Boolean data){
					// Si no se ha enviado y no hay servidor configurado, se avisa del error en las propiedades
					if(data != null){
						if(data){
							// The count shown is the number of checked students when the worker
							// finishes.
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("EnviarCorreo.msg.correoAlumno",
									String.valueOf(alumnosList.getSelectedCheckboxsCount())), Misc.getBundle(
											"msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						} else{
							// A false result with a server configured shows no message.
							if(ExamConfig.getInstance().getServer() == null){
								AplOptionPane.showDialog(getContentPane(), Misc.getBundle(
										"MailUtilities.msg.errorPropiedades"), Misc.getBundle("msg.aviso"),
										JOptionPane.WARNING_MESSAGE);
							}
						}
					}
					ajustarControles();
				}  // onMailSent

				@Override
				public Object construct() throws Exception{
					return sendMail();
				}

				@Override
				@SuppressWarnings("unchecked") 
				public void finished(final Boolean result){
					// Receives the value returned by construct, cast to the worker's result type.
					onMailSent((Boolean)result);
				}  // finished
			}.queue(getContentPane());
		}
	}

	/**
	 * Desmarca todos los estudiantes de la lista.
	 */
	private void desmarcarTodos(){
		alumnosList.clearSelection();
		enviarButton.setEnabled(false);
	}

	/**
	 * Marca todos los estudiantes de la lista y habilita el botón para el envío de correos.
	 */
	private void marcarTodos(){
		alumnosList.selectAll();
		enviarButton.setEnabled(true);
	}

	/**
	 * Crea un hilo (SwingWorker) que carga todos los alumnos del curso seleccionado y muestra en la lista los que tienen
	 * correo. Muestra el número de alumnos no incluidos por no tener correo y el total de alumnos, y ajusta los botones
	 * de marcar, desmarcar y enviar. Los dos primeros se habilitan si hay alumnos en la lista y el último si hay alumnos
	 * marcados.
	 */
	private void cargarAlumnos(){
		new AbstractAplSwingWorker<List<StudentDto>, Void>(CLASE+".cargarAlumnos"){
			protected List<StudentDto> loadStudents() throws Exception{
				final CourseOption curso= getCursoSeleccionado();
				// With no course selected, the empty list still runs onStudentsLoaded, which
				// resets the buttons and labels to zero.
				return curso == null ? new ArrayList<StudentDto>() : alumnoCursoRepository.findDtosByCurso(curso.getId());
			}

			protected void onStudentsLoaded(final List<StudentDto> lista){
				if(lista != null){
					int sinEmail= 0;
					for(final StudentDto student : lista){
						// Only a null address excludes a student. Excluded students are counted,
						// not listed.
						if(student.getNotificationEmail() == null){
							sinEmail++ ;
						} else{
							// The alumnos list is only emptied by limpiarLista, which runs before
							// a reload caused by a combo selection. Students from each load are
							// appended to it.
							alumnos.add(student);
						}
					}
					alumnosList.setCheckboxModel(alumnos);
					marcarButton.setEnabled(alumnosList.getModel().getSize() != 0);
					desmarcarButton.setEnabled(alumnosList.getModel().getSize() != 0);
					// Goes through actionPerformed and marcarTodos, so every listed student starts
					// checked.
					marcarButton.doClick();
					enviarButton.setEnabled(alumnosList.getSelectedCheckboxsCount() != 0);
					asuntoField.requestFocus();
					noIncluidosLabel.setText(Misc.getBundle("EnviarCorreo.lblNoIncluidos.text", String.valueOf(sinEmail)));
					// The total counts every loaded student, including those without an address.
					// For example, 30 loaded with 4 lacking email gives 26 listed, 4 not included
					// and a total of 30.
					totalLabel.setText(Misc.getBundle("totalAlumnos", String.valueOf(lista.size())));
				}
			}  // onStudentsLoaded

			@Override
			protected Object construct() throws Exception{
				return loadStudents();
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void finished(final List<StudentDto> result){
				onStudentsLoaded((List<StudentDto>)result);
			}
		}.queue(getContentPane());
	}

	/**
	 * Crea un hilo (SwingWorker) para cargar del repositorio las asignaturas del centro seleccionado y mostrarlas en el
	 * JCombo. Selecciona la asignatura pasada en el constructor y carga sus cursos. Si no hay asignaturas, avisa al
	 * usuario.
	 */
	private void cargarAsignaturas(){
		asignaturaCombo.removeAllItems();
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE+".cargarAsignaturas"){
			protected List<SubjectRef> loadSubjects() throws Exception{
				return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
			}

			protected void onSubjectsLoaded(final List<SubjectRef> lista){
				if(lista == null || lista.size() == 0){
					mostrarAvisoSinAsignaturas();
				} else{
					// Adding items and selecting the starting subject both fire SELECTED events.
					// They are muted here because cargarCursos is called explicitly just after.
					ignorarEventos= true;
					for(final SubjectRef subject : lista){
						asignaturaCombo.addItem(subject);
					}
					asignaturaCombo.setSelectedItem(asignaturaInicial);
					ignorarEventos= false;
					cargarCursos();
				}
			}

			@Override
			protected Object construct() throws Exception{
				return loadSubjects();
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void finished(final List<SubjectRef> result){
				onSubjectsLoaded((List<SubjectRef>)result);
			}
		}.queue(getContentPane());
	}

	/**
	 * Carga del repositorio los centros y los muestra en el JCombo. Si el usuario no es válido, los centros se filtran
	 * por su grupo.
	 */
	private void cargarCentros(){
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE+".cargarCentros"){
			public List<CenterRef> loadCenters(){
				// Valid users pass null instead of their group id.
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null
						: ExamConfig.getInstance().getGroup().getId());
			}

			public void onCentersLoaded(final List<CenterRef> lista){
				if(lista == null || lista.size() == 0){
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle(
							"msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// With no centres, nothing further is loaded, so the subject and course combos
					// stay empty.
					centroCombo.setSelectedIndex(-1);
				} else{
					// Muted for the same reason as in the subject load. cargarAsignaturas is
					// called explicitly once the starting centre is selected.
					ignorarEventos= true;
					for(final CenterRef center : lista){
						centroCombo.addItem(center);
					}
					centroCombo.setSelectedItem(centroInicial);
					ignorarEventos= false;
					cargarAsignaturas();
				}
			}  // onCentersLoaded

			@Override
			public Object construct() throws Exception{
				return loadCenters();
			}

			@Override
			@SuppressWarnings("unchecked")
			public void finished(final List<CenterRef> result){
				onCentersLoaded((List<CenterRef>)result);
			}
		}.queue(getContentPane());
	}

	/**
	 * Crea un hilo (SwingWorker) para cargar del repositorio, los cursos de la base de datos que corresponden a una
	 * asignatura. Muestra los cursos en el JCombo, selecciona el curso inicial y carga sus alumnos.
	 */
	private void cargarCursos(){
		cursoCombo.removeAllItems();
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE+".cargarCursos"){
			protected List<CourseOption> loadCourses() throws Exception{
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}

			protected void onCoursesLoaded(final List<CourseOption> lista){
				if(lista != null){
					// Muted while courses are added. cargarAlumnos is called explicitly after the
					// starting course is selected.
					ignorarEventos= true;
					for(final CourseOption course : lista){
						cursoCombo.addItem(course);
					}
					// Hiding and reopening a popup that is already open makes it lay out again
					// with the courses just added.
					if(cursoCombo.isPopupVisible()){
						cursoCombo.hidePopup();
						cursoCombo.showPopup();
					}
					cursoCombo.setSelectedItem(cursoInicial);
					ignorarEventos= false;
					cargarAlumnos();
				}
			}

			@Override
			protected Object construct() throws Exception{
				return loadCourses();
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void finished(final List<CourseOption> result){
				onCoursesLoaded((List<CourseOption>)result);
			}
		}.queue(getContentPane());
	}

	/**
	 * Revisa que los campos de formulario obligatorios sean correctos. Si no lo son muestra un mensaje de aviso y
	 * devuelve el foco al control incorrecto.
	 * 
	 * @return true si los campos del formulario son correctos o false en caso contrario.
	 */
	private boolean validarFormulario(){
		if(asuntoField.isEmpty()){
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", asuntoField.getToolTipText()), Misc
					.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			asuntoField.requestFocus();
			return false;
		}
		if(cuerpoEditor.isEmpty()){
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", cuerpoEditor.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			cuerpoEditor.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Devuelve la asignatura seleccionada dentro del JCombo.
	 * 
	 * @return asignatura seleccionada.
	 */
	private SubjectRef getAsignaturaSeleccionada(){
		return (SubjectRef)asignaturaCombo.getSelectedItem();
	}

	/**
	 * Devuelve el centro seleccionado en el JCombo.
	 * 
	 * @return centro seleccionado
	 */
	private CenterRef getCentroSeleccionado(){
		return (CenterRef)centroCombo.getSelectedItem();
	}

	/**
	 * Devuelve el curso seleccionado el el JCombo.
	 * 
	 * @return curso seleccionado.
	 */
	private CourseOption getCursoSeleccionado(){
		return (CourseOption)cursoCombo.getSelectedItem();
	}

	/**
	 * Devuelve una lista con las direcciones de correo de todos los alumnos marcados en el checkboxList.
	 * 
	 * @return la lista con los correos de los alumnos seleccionados.
	 */
	private List<String> getDestinatarios(){
		final ArrayList<String> destinatarios= new ArrayList<>();
		// Every listed student has a non-null address, since null ones were filtered out when the
		// list was loaded.
		alumnosList.getSelectedCheckboxsList().forEach(student -> destinatarios.add(student.getNotificationEmail()));
		return destinatarios;
	}

	/**
	 * Construye los controles del formulario con sus textos y textos de ayuda, y ajusta el título y el tamaño de la
	 * ventana.
	 */
	private void inicializarControles(){
		acuseReciboCheckBox = getCheckBox("chkAcuseRecibo", "chkAcuseRecibo.text");

		getLabel("lblCentro", "lblCentro.text");
		centroCombo = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		centroCombo.addItemListener(comboListener);
		// Prototype values fix each combo's width regardless of the items loaded: about 10
		// characters for centres, 45 for subjects and 15 for courses.
		centroCombo.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		asignaturaCombo = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		asignaturaCombo.addItemListener(comboListener);
		asignaturaCombo.setPrototypeDisplayValue(new SubjectRef(
				"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		cursoCombo = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cursoCombo.addItemListener(comboListener);
		cursoCombo.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));

		getLabel("lblRemitente", "lblRemitente.text");
		remitenteField = getTextField("texRemitente", "texRemitente.toolTipText");
		getLabel("lblNombre", "lblNombreRemitente.text");
		nombreField = getTextField("texNombre", "texNombreRemitente.toolTipText");
		getLabel("lblAsunto", "lblAsunto.text");
		asuntoField = getTextField("texAsunto", "texAsunto.toolTipText");

		getLabel("lblCuerpo", "lblCuerpo.text");
    cuerpoEditor= getHtmlEditorPane("htmlCuerpo", "htmlCuerpo.toolTipText");
    
		getLabel("lblIncluidos", null);
		alumnosList= getCheckboxList("lisAlumnos", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, "lisAlumnos.toolTipText");
		alumnosList.addListSelectionListener(new AlumnoSelectionListener());
		noIncluidosLabel = getLabel("lblNoIncluidos", "");
		totalLabel = getLabel("lblTotal", "");

		marcarButton = getButton("btnMarcar", "btnMarcarAlumnos.toolTipText", "marcar18", AbstractKeyHandler
				.getText(20));
		desmarcarButton = getButton("btnDesmarcar", "btnDesmarcarAlumnos.toolTipText", "desmarcar18", AbstractKeyHandler
				.getText(22));
		enviarButton = getButton("btnCorreo", "btnCorreo.toolTipText", "correo22", AbstractKeyHandler
				.getText(41));

		setTitle(this.getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	/**
	 * Carga los centros y los datos del remitente, y muestra el diálogo.
	 */
	@PostConstruct
	private void cargarDatosIniciales(){
		// Centres load in the background, so the dialog becomes visible before they arrive. Sender
		// and teacher name are filled from the configuration meanwhile.
		cargarCentros();
		remitenteField.setText(ExamConfig.getInstance().getSender());
		nombreField.setText(ExamConfig.getInstance().getTeacher());
		setVisible(true);
	}

  /**
   * Se invoca cuando la lista de asignaturas cargadas para un centro es nula o vacía. Pone en blanco el JCombo de
   * asignaturas, el de cursos y los botones de marcar, desmarcar y enviar.
   */
  private void mostrarAvisoSinAsignaturas(){
  	// Called on an empty subject load. The course combo is cleared and every button is disabled,
  	// because no students can be loaded.
  	asignaturaCombo.setSelectedIndex(-1);
    cursoCombo.removeAllItems();
    marcarButton.setEnabled(false);
    desmarcarButton.setEnabled(false);
    enviarButton.setEnabled(false);
    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas",
    		((CenterRef)centroCombo.getSelectedItem()).getCode()), 
    		Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
  }  // mostrarAvisoSinAsignaturas

  /**
   * Clase auxiliar para manejar la selección/deselección de la lista de checkboxes. Habilita o deshabilita el botón de
   * enviar según que haya o no checkboxes seleccionados.
   */
  private class AlumnoSelectionListener implements ListSelectionListener{
		@Override
		public void valueChanged(final ListSelectionEvent event){
			// Intermediate events while the selection is still changing are skipped. Only the
			// final state enables or disables sending.
			if(!event.getValueIsAdjusting()){
				enviarButton.setEnabled(alumnosList.getSelectedCheckboxsCount() != 0);
			}
		}
	}

  /**
   * Clase auxiliar para atender a los cambios de selección en los JCombos. Si se ha cambiado el centro, se cargan las
   * asignaturas. Si ha cambiado la asignatura se cargan los cursos. Si ha cambiado el curso, se cargan los alumnos.
   */
  private class ComboItemListener implements ItemListener{
		@Override
		public void itemStateChanged(final ItemEvent event){
			// Only SELECTED events are handled, so the DESELECTED event for the previous item does
			// not cause a second reload.
			if(event.getStateChange() == ItemEvent.SELECTED && !ignorarEventos){
				final Object source= event.getSource();
				// The student list is emptied before any reload, whichever combo changed.
				limpiarLista();
				if(source == centroCombo){
					cargarAsignaturas();
				} else if(source == asignaturaCombo){
					cargarCursos();
				} else if(source == cursoCombo){
					cargarAlumnos();
				}
			}
		}  // itemStateChanged

		/**
		 * Vacía los controles de la lista de alumnos porque se va a producir cambio en la lista.
		 */
		private void limpiarLista(){
			alumnos.clear();
			alumnosList.removeAll();
			noIncluidosLabel.setText(null);
			totalLabel.setText(null);
		}  // limpiarLista
	}

	/**
	 * Clase auxiliar para manejar los atajos de teclado.
	 */
	private class EnviarCorreoKeyHandler extends DialogKeyHandler{
		private EnviarCorreoKeyHandler(){
			super(EnviarCorreoDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent event){
			// The main window's handler sees the key first, then the inherited dialog handling,
			// and only then the dialog's own actions.
			TCap.getInstance().handleKeyPressed(event);
			super.keyPressed(event);
			// The action codes 20, 22 and 41 must match the ones given to
			// AbstractKeyHandler.getText when the buttons are built. -1 and unknown codes return
			// without consuming the event.
			switch(getAction(event.getModifiersEx(), event.getKeyCode())){
				case -1:
					return;
				case 20:
					marcarButton.doClick();
					break;
				case 22:
					desmarcarButton.doClick();
					break;
				case 41:
					enviarButton.doClick();
					break;
				default:
					return;
			}
			// Only keys that triggered one of this dialog's buttons are consumed.
			event.consume();
		}  // keyPressed
	}
}
