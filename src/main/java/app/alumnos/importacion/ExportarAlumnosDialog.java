/*
 * Lets the user pick a centre, a subject of that centre, a course of that subject and which
 * student columns to export, then previews the course's students in a table and reports whether
 * the choice was accepted. Spring builds the dialog and calls init, which loads the saved options
 * into the checkboxes and starts a chain of background loads: centres, then subjects for the
 * selected centre, then courses for the selected subject. The cargando flag keeps the shared combo
 * listener quiet while the loaders fill combos, so each loader triggers the next one itself. On
 * exit the chosen format and columns are written back to the shared settings bean, and a caller
 * reads getResult, getAlumnos and getColumnas.
 */
package app.alumnos.importacion;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;

import app.bean.ImportExportStudentsSettings;
import app.dto.AlumnoCursoExportarDto;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.enums.ColumnAliases;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils.NameFormat;
import app.exam2.SubtleBackgroundCellRenderer;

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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.table.TableColumnModel;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup a fresh dialog, so the aceptado, alumnos and columnas state
 * never leaks from one export to the next.
 */
@Component
@Scope("prototype")
public class ExportarAlumnosDialog extends AbstractAplDialog implements OptionDialog<Boolean> {
		
	private static final long serialVersionUID = 8171062235547566894L;
	
	/**
	 * Model position of the remarks column, taken as the slot right after the mobile column; for
	 * example, if MOVIL sits at model index 11, remarks is 12 and its entry in columnas is 11,
	 * because columnas has no row-number column.
	 */
	private static final int observacionesColumn = ColumnAliases.MOVIL.getModelIndex()+1;

	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;

	private AplComboBox<CenterRef> centroCombo;
	private AplComboBox<SubjectRef> asignaturaCombo;
	private AplComboBox<CourseOption> cursoCombo;
	private AplComboBox<NameFormat> formatoCombo;
	private AplTable tablaAlumnos;

	private JButton verAlumnosButton;
	private JButton limpiarButton;
	private JButton aceptarButton;
	
	private JCheckBox identificadorCheck;
	private JCheckBox niuCheck;
	private JCheckBox correoCheck;
	private JCheckBox movilCheck;
	private JCheckBox observacionesCheck;

	/**
	 * A single listener is shared by the three cascading combos and tells them apart by event
	 * source.
	 */
	private final ComboItemListener itemListener = new ComboItemListener();

	/**
	 * Settings bean shared with the caller: read into the controls at start and on reset, and
	 * written back in salir on every exit.
	 */
	private final ImportExportStudentsSettings opciones;
	private final CenterRef centroInicial;
	private final SubjectRef asignaturaInicial;
	private final CourseOption cursoInicial;

	private AplTableModel tableModel;

	/**
	 * Filled by the background query in buscarAlumnos and returned to the caller through
	 * getAlumnos; it stays null until the first search.
	 */
	private List<AlumnoCursoExportarDto> alumnos;
	/**
	 * Export headers left after crearModeloTabla drops the unchecked columns, kept in the same
	 * order as the visible table columns.
	 */
	private List<String> columnas;

	/**
	 * Only aceptar sets this to true, so closing the dialog any other way reports false.
	 */
	private boolean aceptado = false;
	/**
	 * True while a loader adds items and restores the initial selection, so ComboItemListener
	 * ignores the SELECTED events this produces.
	 */
	private boolean cargando = false;
	
	public ExportarAlumnosDialog(final Window padre, final ImportExportStudentsSettings bean, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto,	final CourseOption cursoItemDto) {
		// The constructor only builds the components; the autowired repositories are injected
		// after construction, so all data loading waits until init.
		super(padre, "jfd/DatosExportarAlumnos.jfd", "DatosExportarAlumnos");	
		opciones = bean;
		centroInicial = centroItemDto;
		asignaturaInicial = asignaturaItemDto;
		cursoInicial = cursoItemDto;
		iniciarComponentes();		
		// Keyboard focus moves in cascade order: centre, subject, course, then name format.
		setFocusTraversalPolicy(new java.awt.Component[] { centroCombo, asignaturaCombo, cursoCombo, formatoCombo });
	}

	/**
	 * Acceder a las acciones de los botones y a los que están definidos por
	 * defecto
	 * 
	 * @param e : Objeto de la clase ActionEvent que contiene los datos de la acción
	 *          producida por un botón
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base class handles its own default buttons first; the checks below then route only
		// this dialog's three buttons.
		super.actionPerformed(e);
		if (e.getSource() == verAlumnosButton) {
			buscarAlumnos();
		} else if (e.getSource() == limpiarButton) {
			restaurarOpciones();
		} else if (e.getSource() == aceptarButton) {
			aceptar();
		}
	}

	public List<AlumnoCursoExportarDto> getAlumnos() {
		return alumnos;
	}

	/**
	 * @return the columnas
	 */
	public List<String> getColumnas() {
		return columnas;
	}

	/**
	 * Boolean result of the option dialog: true only after the user accepted.
	 */
	public Boolean getResult() {
		return isAceptado();
	}

	public boolean isAceptado() {
		return aceptado;
	}

	@Override
	public void salir() {
		// Clears the course combo and the table before the settings are saved and the window is
		// released.
		cursoCombo.removeAllItems();
		tableModel.removeAll();
		guardarOpciones();
		dispose();
	}

	@Override
	public final void setFoco() {
		centroCombo.requestFocus();
	}

	public void showDialog() {
		setVisible(true);
	}

	@Override
	protected void ajustarControles() {
		// Resets the cursor and makes Enter move focus, then empties the table; tableModel must
		// already exist, which init guarantees by calling crearModeloTabla first.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(this, true);
		ajustarCarga();
		limpiarForm();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new ExportKeyHandler();
	}

	@Override
	protected void limpiarForm() {
		tableModel.removeAll();
		lblEstado.setText(null);
		actualizarBotones();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void actualizarBotones() {
		// Accept needs at least one student row; viewing and clearing need at least one course to
		// choose from.
		aceptarButton.setEnabled(tablaAlumnos.getRowCount() != 0);
		verAlumnosButton.setEnabled(cursoCombo.getItemCount() != 0);
		limpiarButton.setEnabled(cursoCombo.getItemCount() !=0);
	}

	private void aceptar() {
		// The flag must be set before salir, because salir disposes the dialog that the caller
		// then queries.
		aceptado = true;
		salir();
	}

	private void restaurarOpciones() {
		identificadorCheck.setSelected(opciones.isIdentifier());
		niuCheck.setSelected(opciones.isNiu());
		correoCheck.setSelected(opciones.isEmail());
		movilCheck.setSelected(opciones.isMobile());
		observacionesCheck.setSelected(opciones.isRemarks());
		// Setting index -1 fires only a DESELECTED event, which the listener ignores, so no
		// subject reload starts; the subject and course combos are emptied directly instead.
		centroCombo.setSelectedIndex(-1);
		asignaturaCombo.removeAllItems();
		cursoCombo.removeAllItems();
		formatoCombo.setSelectedItem(opciones.getNameFormat());
		verAlumnosButton.setEnabled(false);
		limpiarButton.setEnabled(false);
		limpiarForm();
		setFoco();
	}

	private void buscarAlumnos() {
		// The model is rebuilt on every search so that the visible columns and the columnas list
		// follow the checkboxes and name format as they are now, not as they were when the dialog
		// opened.
		limpiarForm();
		crearModeloTabla();
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerAlumnos") {

			protected Boolean consultarAlumnos() throws Exception {
				// Requires a selected course; the view button is enabled only while the course
				// combo has items. The result goes into the shared alumnos field rather than the
				// worker's return value.
				alumnos = alumnoCursoRepository.findExportDtosByCurso(((CourseOption) cursoCombo.getSelectedItem()).getId());
				return true;
			}

			@Override
			protected Boolean construct() throws Exception {
				return consultarAlumnos();
			}

			@Override
			protected void finished(final Boolean result) {
				mostrarResultadoAlumnos(result);
			}

			protected void mostrarResultadoAlumnos(Boolean result) {
				// A null result is treated like an empty course and shows the no-results warning;
				// either way the buttons are refreshed afterwards, so accept stays disabled when
				// nothing was found.
				if (result == null || alumnos.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("DatosExportarAlumnos.msg.sinResultados"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				} else {					
					mostrarAlumnos();
				}
				actualizarBotones();
			}
			
		}.queue(getContentPane());
	}

	private void cargarAsignaturas() {
		// Old subjects are removed at once, before the query for the new centre returns, so a
		// stale subject can't be used meanwhile.
		asignaturaCombo.removeAllItems();
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

			public List<SubjectRef> consultarAsignaturas() {
				// Requires a selected centre; it is called only after the centre combo has been
				// filled or a centre was picked.
				return asignaturaRepository.findItemsByCentro(getCentroSeleccionado().getId());
			}

			@Override
			public List<SubjectRef> construct() throws Exception {
				return consultarAsignaturas();
			}

			@Override
			public void finished(final List<SubjectRef> data) {
				mostrarAsignaturas(data);
			}

			public void mostrarAsignaturas(final List<SubjectRef> lista) {
				// A centre without subjects clears the course list and disables the buttons
				// instead of starting a course load.
				if (lista == null || lista.size() == 0) {
					mostrarSinAsignaturas();
				} else {
					cargando = true;
					for (SubjectRef asignatura : lista) {
						asignaturaCombo.addItem(asignatura);
					}
					// Restores the subject passed to the constructor if it is in the list; after
					// that the course load is started explicitly, because the listener was muted.
					asignaturaCombo.setSelectedItem(asignaturaInicial);
					cargando = false;
					cargarCursos();
				}
			}
		}.queue(getContentPane());
	}

	private void cargarColumnas() {
		// Holds every export header except the row-number column, so a header's list index is its
		// model index minus one; crearModeloTabla then removes the unchecked ones.
		columnas = new ArrayList<String>();
		columnas.add(ColumnAliases.DNI.getAlias());
		columnas.add(ColumnAliases.IDENTIFICADOR.getAlias());
		columnas.add(ColumnAliases.NIU.getAlias());
		columnas.add(ColumnAliases.NOMBRE.getAlias());
		columnas.add(ColumnAliases.APELLIDOS.getAlias());
		columnas.add(ColumnAliases.APELLIDO_1.getAlias());
		columnas.add(ColumnAliases.APELLIDO_2.getAlias());
		columnas.add(ColumnAliases.NOMBRE_COMPLETO.getAlias());
		columnas.add(ColumnAliases.CORREO.getAlias());
		columnas.add(ColumnAliases.SEXO.getAlias());
		columnas.add(ColumnAliases.MOVIL.getAlias());
		columnas.add(ColumnAliases.OBSERVACIONES.getAlias());
	}

	/**
	 * Mostrar los centros en el combo correspondiente para que el usuario
	 * seleccione uno. Dependiendo de la configuración se muestran todos los
	 * centros o sólo los centros del entorno de un grupo
	 */
	private void cargarCentros() {

		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

			public List<CenterRef> consultarCentros() {
				// Passing null asks for centres of every group when the user is valid; otherwise
				// only centres of the configured group are requested.
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
			}

			@Override
			public List<CenterRef> construct() throws Exception {
				return consultarCentros();
			}

			@Override
			public void finished(List<CenterRef> result) {
				mostrarCentros(result);
			}

			private void mostrarCentros(final List<CenterRef> lista) {
				if (lista == null || lista.size() == 0) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros")	, Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					// With no centres, the chain stops here, so the subject and course combos stay
					// empty.
					centroCombo.setSelectedIndex(-1);
				} else {
					cargando = true;
					for (final CenterRef centro : lista) {
						centroCombo.addItem(centro);
					}
					// Selects the centre passed to the constructor, then starts the subject load
					// by hand, since the listener was muted by cargando.
					centroCombo.setSelectedItem(centroInicial);
					cargando = false;
					cargarAsignaturas();
				}
			}
		}.queue(getContentPane());
	}

	/**
	 * Mostrar los cursos de la asignatura para que el usuario seleccione uno
	 */
	private void cargarCursos() {
		// The course combo is emptied before the query, so the view and clear buttons, based on
		// its item count, reflect only the new subject.
		cursoCombo.removeAllItems();
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

			public List<CourseOption> consultarCursos() {
				return cursoRepository.findCursoItemsByAsignatura(getAsignaturaSeleccionada().getId());
			}

			@Override
			public List<CourseOption> construct() throws Exception {
				return consultarCursos();
			}

			@Override
			public void finished(final List<CourseOption> result) {
				mostrarCursos(result);
			}

			private void mostrarCursos(final List<CourseOption> lista) {
				// A null list leaves the course combo empty and the buttons unchanged; an empty
				// list ends with both buttons disabled.
				if (lista != null) {
					cargando = true;
					for (CourseOption curso : lista) {
						cursoCombo.addItem(curso);
					}
					// Preselects the course given to the constructor; if it is not among the
					// loaded items the combo keeps whatever selection adding items produced.
					cursoCombo.setSelectedItem(cursoInicial);
					cargando = false;					
					verAlumnosButton.setEnabled(cursoCombo.getItemCount() != 0);
					limpiarButton.setEnabled(cursoCombo.getItemCount() !=0);					
				}
			}
		}.queue(getContentPane());
	}

	/**
	 * Mostrar los datos de los componentes de interfaz que contiene la clase que
	 * almacena las opciones de exportación
	 */
	private void cargarOpciones() {
		// Same controls as restaurarOpciones but without touching the combos, since at start-up
		// they have not been loaded yet.
		identificadorCheck.setSelected(opciones.isIdentifier());
		niuCheck.setSelected(opciones.isNiu());
		correoCheck.setSelected(opciones.isEmail());
		movilCheck.setSelected(opciones.isMobile());
		observacionesCheck.setSelected(opciones.isRemarks());
		formatoCombo.setSelectedItem(opciones.getNameFormat());
	}

	private SubjectRef getAsignaturaSeleccionada() {
		return (SubjectRef) asignaturaCombo.getSelectedItem();
	}

	private CenterRef getCentroSeleccionado() {
		return (CenterRef) centroCombo.getSelectedItem();
	}

	/**
	 * Guardar en la clase que almacena las opciones de exportación el formato
	 * y las columnas seleccionadas por el usuario
	 */
	private void guardarOpciones() {
		// Writes every control back into the shared bean, so the caller sees the last choices even
		// when the user cancels.
		opciones.setNameFormat((NameFormat) formatoCombo.getSelectedItem());
		opciones.setIdentifier(identificadorCheck.isSelected());
		opciones.setNiu(niuCheck.isSelected());
		opciones.setEmail(correoCheck.isSelected());
		opciones.setMobile(movilCheck.isSelected());
		opciones.setRemarks(observacionesCheck.isSelected());
	}

	private void iniciarComponentes() {
		//Panel
		getPanel("pnlCampos");
		// Checks
		identificadorCheck = getCheckBox("chkIdentificador", "");
		identificadorCheck.setText(ColumnAliases.IDENTIFICADOR.getAlias());
		niuCheck = getCheckBox("chkNiu","");
		niuCheck.setText(ColumnAliases.NIU.getAlias());
		correoCheck = getCheckBox("chkCorreo","");
		correoCheck.setText(ColumnAliases.CORREO.getAlias());
		movilCheck = getCheckBox("chkMovil","");
		movilCheck.setText(ColumnAliases.MOVIL.getAlias());
		observacionesCheck = getCheckBox("chkObservaciones","");
		observacionesCheck.setText(ColumnAliases.OBSERVACIONES.getAlias());
		// Combos
		getLabel("lblCentro", "lblCentro.text");
		centroCombo = getComboBox("cmbCentro","cmbCentro.toolTipText");
		centroCombo.addItemListener(itemListener);
		// Prototype values fix each combo's preferred width from a sample text instead of
		// measuring every loaded item.
		centroCombo.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		asignaturaCombo = getComboBox("cmbAsignatura","cmbAsignatura.toolTipText");
		asignaturaCombo.addItemListener(itemListener);
		asignaturaCombo.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		cursoCombo = getComboBox("cmbCurso","cmbCurso.toolTipText");
		cursoCombo.addItemListener(itemListener);
		cursoCombo.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
		getLabel("lblFormato", "Propiedades.lblFormatoAlumno.text");
		// The format combo is filled straight from the enum values and never reloaded.
		formatoCombo = getComboBox("cmbFormato",NameFormat.values(),"Propiedades.cmbFormatoAlumno.toolTipText");
		//Botones
		verAlumnosButton = getButton("btnVerAlumnos","btnVerAlumnos.toolTipText","ver22",AbstractKeyHandler.getText(18));
		limpiarButton = getButton("btnLimpiar","btnLimpiar.toolTipText","limpiar22", AbstractKeyHandler.getText(16));
		tablaAlumnos = getTable("tblAlumnos");
		aceptarButton = getButton("btnAceptar","btnAceptar.toolTipText","guardar22",AbstractKeyHandler.getText(14));
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 6);		
	}

	private void crearModeloTabla() {
		// Model layout: column 0 is the row number, then one column per alias in the same order as
		// cargarColumnas; all columns stay in the model and are hidden only from the view.
		tableModel = new AplTableModel(new ColumnConfig[] { 
				new ColumnConfig("", Integer.class), 
				new ColumnConfig(ColumnAliases.DNI.getAlias(), String.class), 
				new ColumnConfig(ColumnAliases.IDENTIFICADOR.getAlias(), Integer.class), 
				new ColumnConfig(ColumnAliases.NIU.getAlias(), String.class),
				new ColumnConfig(ColumnAliases.NOMBRE.getAlias(), String.class),
				new ColumnConfig(ColumnAliases.APELLIDOS.getAlias(), String.class), 
				new ColumnConfig(ColumnAliases.APELLIDO_1.getAlias(), String.class), 
				new ColumnConfig(ColumnAliases.APELLIDO_2.getAlias(), String.class), 
				new ColumnConfig(ColumnAliases.NOMBRE_COMPLETO.getAlias(), String.class), 				
				new ColumnConfig(ColumnAliases.CORREO.getAlias(), String.class), 
				new ColumnConfig(ColumnAliases.SEXO.getAlias(), String.class), 
				new ColumnConfig(ColumnAliases.MOVIL.getAlias(), String.class), 
				new ColumnConfig(ColumnAliases.OBSERVACIONES.getAlias(), String.class) });
		// The basic table setup is applied before any column is hidden, so every hide below starts
		// from the full set of columns.
		MiscComponent.initBasicTable(tableModel, tablaAlumnos, new SubtleBackgroundCellRenderer());
		cargarColumnas();
		TableColumnModel columnModel = tablaAlumnos.getColumnModel();
		// Columns are hidden from right to left: removeColumn shifts the view positions after it,
		// and List.remove shifts later entries, so going right to left keeps each model index
		// equal to its view position and each getIndex value matching its list entry.
		if (!observacionesCheck.isSelected()) {
			columnModel.removeColumn(columnModel.getColumn(observacionesColumn));
			columnas.remove(observacionesColumn-1);
		}
		if (!movilCheck.isSelected()) {
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.MOVIL.getModelIndex()));
			columnas.remove(ColumnAliases.MOVIL.getIndex());
		}
		// La columna del sexo no se muestra nunca, aunque sigue en el modelo
		columnModel.removeColumn(columnModel.getColumn(ColumnAliases.SEXO.getModelIndex()));
		columnas.remove(ColumnAliases.SEXO.getIndex());
		
		if (!correoCheck.isSelected()) {
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.CORREO.getModelIndex()));
			columnas.remove(ColumnAliases.CORREO.getIndex());
		}
		// The name format keeps just one name layout: first name plus full surnames, first name
		// plus the two separate surnames, or only the full name; the three cases drop the other
		// name columns, again from right to left.
		switch ((NameFormat) formatoCombo.getSelectedItem()) {
		case NOMBRE_APELLIDOS:
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.NOMBRE_COMPLETO.getModelIndex()));
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.APELLIDO_2.getModelIndex()));
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.APELLIDO_1.getModelIndex()));			
			columnas.remove(ColumnAliases.NOMBRE_COMPLETO.getIndex());
			columnas.remove(ColumnAliases.APELLIDO_2.getIndex());
			columnas.remove(ColumnAliases.APELLIDO_1.getIndex());
			break;
		case NOMBRE_APELLIDO1_APELLIDO2:
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.NOMBRE_COMPLETO.getModelIndex()));
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.APELLIDOS.getModelIndex()));
			columnas.remove(ColumnAliases.NOMBRE_COMPLETO.getIndex());
			columnas.remove(ColumnAliases.APELLIDOS.getIndex());
			break;
		case NOMBRE_COMPLETO:
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.APELLIDO_2.getModelIndex()));
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.APELLIDO_1.getModelIndex()));
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.APELLIDOS.getModelIndex()));
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.NOMBRE.getModelIndex()));
			columnas.remove(ColumnAliases.APELLIDO_2.getIndex());
			columnas.remove(ColumnAliases.APELLIDO_1.getIndex());
			columnas.remove(ColumnAliases.APELLIDOS.getIndex());
			columnas.remove(ColumnAliases.NOMBRE.getIndex());
			break;
		default:
			break;
		}
		// NIU and identifier sit left of all name columns, so they are checked last to keep the
		// right-to-left order.
		if (!niuCheck.isSelected()) {
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.NIU.getModelIndex()));
			columnas.remove(ColumnAliases.NIU.getIndex());
		}
		if (!identificadorCheck.isSelected()) {
			columnModel.removeColumn(columnModel.getColumn(ColumnAliases.IDENTIFICADOR.getModelIndex()));
			columnas.remove(ColumnAliases.IDENTIFICADOR.getIndex());
		}
	}

	private void mostrarSinAsignaturas() {
		// Clears the subject selection and the courses so no search can run for the centre just
		// chosen.
		asignaturaCombo.setSelectedIndex(-1);
		cursoCombo.removeAllItems();
		verAlumnosButton.setEnabled(false);
		limpiarButton.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(),
				Misc.getBundle("msg.noExistenAsignaturas",	new String[] { ((CenterRef) centroCombo.getSelectedItem()).getCode() }),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Cargar la lista de alumnos en la tabla tablaAlumnos a partir de los alumnos
	 * de un curso de una asignatura de un centro, recuperados del repositorio de
	 * alumnos
	 */
	private void mostrarAlumnos() {
		int numero = 0;
		// One array sized to the whole model is refilled for every student, including the hidden
		// columns, so the export has every value available.
		Object[] valores = new Object[tableModel.getColumnCount()];
		for (AlumnoCursoExportarDto alumno : alumnos) {
			numero++;
			// Running row number starting at 1; for three students the first column reads 1, 2 and
			// 3.
			valores[0] = numero;
			valores[ColumnAliases.DNI.getModelIndex()] = alumno.getDni();
			valores[ColumnAliases.IDENTIFICADOR.getModelIndex()] = alumno.getIdentificador();
			valores[ColumnAliases.NIU.getModelIndex()] = alumno.getNiu();
			valores[ColumnAliases.NOMBRE.getModelIndex()] = alumno.getNombre();
			valores[ColumnAliases.APELLIDOS.getModelIndex()] = alumno.getApellidos();
			valores[ColumnAliases.APELLIDO_1.getModelIndex()] = alumno.firstSurname();
			valores[ColumnAliases.APELLIDO_2.getModelIndex()] = alumno.secondSurname();
			valores[ColumnAliases.NOMBRE_COMPLETO.getModelIndex()] = alumno.sortName();
			valores[ColumnAliases.CORREO.getModelIndex()] = alumno.getCorreo();
			valores[ColumnAliases.SEXO.getModelIndex()] = alumno.getSexo();
			valores[ColumnAliases.MOVIL.getModelIndex()] = alumno.getMovil();
			valores[observacionesColumn] = alumno.getObservaciones();

			tableModel.addRow(valores);
		}
		// The status line shows the number of rows actually loaded into the table.
		lblEstado.setText(Misc.getBundle("totalAlumnos", new String[] { String.valueOf(tablaAlumnos.getRowCount()) }));
		MiscComponent.resizeTableColumns(tablaAlumnos, tableModel);
		// Selects the first row and moves focus into the table only when there is at least one
		// student.
		if (tablaAlumnos.getRowCount() != 0) {
			tablaAlumnos.setSelectedRow(0);
			tablaAlumnos.requestFocus();
		}
	}

	/**
	 * Spring calls this after the repositories are injected, which is why the loading starts here
	 * and not in the constructor.
	 */
	@PostConstruct
	private void init() {
		// Both flags are reset here before any combo is filled, so the listener starts active and
		// the dialog starts unaccepted.
		aceptado = false;
		cargando = false;
		cargarOpciones();
		// Must run before ajustarControles, whose limpiarForm clears tableModel.
		crearModeloTabla();
		ajustarControles();
		// Starts the chain centre, subject, course; each later step starts from the previous
		// worker's result.
		cargarCentros();
		setFoco();		
	}	

	@Override
	public Object getValue() {
		return getResult();
	}	
	
	/**
	 * Maps this dialog's keyboard actions onto its three buttons; doClick goes through
	 * actionPerformed, so keys and mouse clicks take the same path.
	 */
	private class ExportKeyHandler extends DialogKeyHandler {
		private ExportKeyHandler() {
			super(ExportarAlumnosDialog.this);
		}

		/**
		 * Acceder a las acciones de las teclas que estan definidas
		 * 
		 * @param e : Objeto de la clase KeyEvent que contiene los datos de la pulsación
		 *          de una tecla
		 */
		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Codes 18, 16 and 14 are the ones used for the view, clear and accept button labels;
			// a matched key is consumed so it is not handled again.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 18) {
				verAlumnosButton.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 16) {
				limpiarButton.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 14) {
				aceptarButton.doClick();
				e.consume();
			}
		}
	}

	/**
	 * Handles user choices in the centre and subject combos; the course combo shares this listener
	 * but only clears an old preview.
	 */
	private class ComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only real user selections count: DESELECTED events and changes made while a loader
			// runs are skipped.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				// Any change of centre, subject or course hides the preview, because its rows
				// belong to the previous course.
				if (tablaAlumnos.getRowCount() != 0) {
					limpiarForm();
				}				
				// Recargar las asignaturas al cambiar el centro o los cursos al cambiar la asignatura
				if (e.getSource() == centroCombo) {
					// A new centre reloads the subjects, and that load goes on to reload the
					// courses; a new subject reloads only the courses.
					cargarAsignaturas();
				} else if (e.getSource() == asignaturaCombo) {
					cargarCursos();
				}
			}
		}
	}	
}
