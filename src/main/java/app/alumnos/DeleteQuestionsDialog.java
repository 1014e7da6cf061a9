/*
 * Lets the user pick a center, subject, course and topic, plus a question type and, when a base
 * language is configured, a language, then lists the matching questions with a checkbox each and
 * deletes the checked ones. The combos cascade: choosing a center loads subjects, a subject loads
 * courses, and a course loads topics. Each load runs in a background worker whose completion fills
 * the next combo and preselects the values passed to the constructor. Results live both in
 * `preguntas` and in the table model, whose hidden last column holds each row's QuestionData, and
 * the checkbox, keyboard and mark/unmark actions keep the cell value, the entity's seleccion flag
 * and `checkedCount` in step. Deletion reads the seleccion flags from `preguntas`, not from the
 * table, and `updatingCombos` stops programmatic combo filling from retriggering the cascade.
 */
package app.alumnos;

import app.exam.Course;
import app.exam.Topic;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.PreguntaIdiomaRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.QuestionData;
import app.dto.SubjectRef;

import app.enums.SheetLanguage;
import app.enums.TipoPregunta;

import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeleteQuestionsDialog extends AbstractAplDialog {
	
	private static final long serialVersionUID = -6953945760957173292L;
	
	/**
	 * Column indexes into the table model; they must match the order of the ColumnConfig array in
	 * initTable and the slots filled in fillTable.
	 */
	private static final int COLUMN_TIPO = 0;
	private static final int COLUMN_DIFICULTAD = 1;
	private static final int COLUMN_PREGUNTA = 2;
	private static final int COLUMN_SELECCION = 3;
	/**
	 * Holds the row's QuestionData so getPreguntaAt can map a row back to its entity.
	 */
	private static final int COLUMN_ENTIDAD = 4;
	
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;
	@Autowired
	PreguntaRepository preguntaRepository;
	@Autowired
	PreguntaIdiomaRepository preguntaIdiomaRepository;
	
	private AplComboBox<CenterRef> centroComboBox;
	private AplComboBox<SubjectRef> asignaturaComboBox;
	private AplComboBox<CourseOption> cursoComboBox;
	private AplComboBox<String> temaComboBox;
	private AplComboBox<TipoPregunta> tipoComboBox;
	private AplComboBox<SheetLanguage> idiomaComboBox;
	private AplLabel selectedCountLabel;
	private AplTable questionsTable;
	private JButton verButton;
	private JButton limpiarButton;
	private JButton marcarButton;
	private JButton desmarcarButton;
	private JButton borrarButton;
	
	/**
	 * One instance is shared by the center, subject, course, topic and language combos; it decides
	 * what to do from the event source.
	 */
	private final ComboChangeListener itemListener = new ComboChangeListener();
	
	/**
	 * Values supplied by the caller, reselected in each combo once its items arrive, so the dialog
	 * opens with that context already chosen.
	 */
	private final CenterRef centro;
	private final SubjectRef asignatura;
	private final CourseOption curso;
	/**
	 * Maps each title shown in the topic combo to its Topic; filled by loadTemas and cleared by
	 * ComboChangeListener when a center, subject or course changes.
	 */
	private Map<String, Topic> temasByName = new Hashtable<>();
	private AplTableModel tableModel;
	/**
	 * Result of the last search; the seleccion flags on these entities decide what
	 * confirmAndDelete removes.
	 */
	List<QuestionData> preguntas;
	/**
	 * Number of checked rows: set to the full result size on search because fillTable checks every
	 * row, then moved up or down by the checkbox listener, the space key and mark/unmark.
	 */
	private int checkedCount;
	
	// Set while the combos are filled programmatically so the combo listener ignores those changes
	private boolean updatingCombos = false;
	
	/**
	 * Builds the controls and table from the form definition, sets the focus order across the six
	 * combos and applies the initial enable states; no data is loaded yet.
	 */
	public DeleteQuestionsDialog(final Window padre, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto) {
		super(padre, "jfd/BorrarPreguntas.jfd", "BorrarPreguntas");
		
		centro = centroItemDto;
		asignatura = asignaturaItemDto;
		curso = cursoItemDto;
		buildControls();
		initTable();
		setFocusTraversalPolicy(new java.awt.Component[]{centroComboBox, asignaturaComboBox, cursoComboBox, temaComboBox, tipoComboBox, idiomaComboBox});
		
		ajustarControles();
	}
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == verButton) {
			searchQuestions();
		} else if (e.getSource() == limpiarButton) {
			clearFilters();
		} else if (e.getSource() == marcarButton) {
			markAll();
		} else if (e.getSource() == desmarcarButton) {
			unmarkAll();
		} else if (e.getSource() == borrarButton) {
			confirmAndDelete();
		}
	}
	
	@Override
	public void salir() {
		if (questionsTable.getRowCount() == 0) {
			dispose();
		} else {
			limpiarForm();
			setFoco();
		}
	}
	
	@Override
	public void setFoco() {
		if (questionsTable.getRowCount() != 0) {
			questionsTable.setSelectedRow(0);
			questionsTable.requestFocus();
		} else {
			centroComboBox.requestFocus();
		}
	}
	
	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		
		ajustarCarga();
		
		controles.activar();
		verButton.setEnabled(temaComboBox.getItemCount() != 0);
		limpiarButton.setEnabled(temaComboBox.getItemCount() != 0);
		marcarButton.setEnabled(questionsTable.getRowCount() != 0);
		desmarcarButton.setEnabled(questionsTable.getRowCount() != 0);
		borrarButton.setEnabled(questionsTable.getRowCount() != 0);
		
		// The status line shows the row count, e.g. with 12 rows the bundle message receives "12";
		// an empty table clears it.
		lblEstado.setText(questionsTable.getRowCount() == 0? null : Misc.getBundle("totalPreguntas", new String[]{String.valueOf(questionsTable.getRowCount())}));
		
		setFoco();
	}
	
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}
	
	protected DialogKeyHandler createKeyHandler() {
		return new QuestionsKeyHandler();
	}
	
	@Override
	protected void limpiarForm() {
		tableModel.removeAll();
		marcarButton.setEnabled(false);
		desmarcarButton.setEnabled(false);
		borrarButton.setEnabled(false);
		selectedCountLabel.setText(null);
		lblEstado.setText(null);
	}
	
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}
	
	private void confirmAndDelete() {
		// When every row is checked the whole-selection wording with just the topic label is used;
		// otherwise the count is included, e.g. 3 of 10 checked passes "3" and the label.
		String message = checkedCount == questionsTable.getRowCount()? Misc.getBundle("BorrarPreguntas.msg.confirmarBorrar", new String[]{getSelectedTemaLabel()}) : Misc.getBundle("BorrarPreguntas.msg.confirmarBorrarSeleccion", new String[]{String.valueOf(checkedCount), getSelectedTemaLabel()});
		// A return of 0 (yes) starts the deletion in a worker; any other answer only refocuses.
		if (AplOptionPane.showDialog(getContentPane(), message, Misc.getBundle("BorrarPreguntas.title"), 3, AplOptionPane.Opcion.YES_NO, 1) == 0) {
			cargandoDatos(Misc.getBundle("BorrarPreguntas.borrando"));
			new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarPreguntas") {
				
				String deletedCount;
				
				protected Boolean delete() throws Exception {
					// Collects the IDs of entities flagged as selected into a set, so a repeated
					// ID counts once, and deletedCount reports that set's size.
					Set<Long> selected = new HashSet<Long>(preguntas.stream().filter(e -> e.isSeleccion()).map(QuestionData::getId).collect(Collectors.toList()));
					deletedCount = String.valueOf(selected.size());
					// A null language code means base questions: they are handled through
					// deleteTemaLinks scoped to the selected topic IDs. With a language code, the
					// matching IDs are deleted from the language repository.
					if (getSelectedIdiomaCode() == null) {
						preguntaRepository.deleteTemaLinks(getSelectedTemaIds(), selected);
					} else {
						preguntaIdiomaRepository.deleteAllById(selected);
					}
					return true;
				}
				
				protected void onDeleted(final Boolean data) {
					// Only a non-null result reports the count and clears the table; the controls
					// are readjusted either way.
					if (data != null) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("BorrarPreguntas.msg.preguntasBorradas", new String[]{deletedCount}), Misc.getBundle("msg.informacion"), 1);
						limpiarForm();
					}
					ajustarControles();
				}
				
				protected Object construct() throws Exception {
					return delete();
				}
				
				protected void finished(Boolean o) {
					onDeleted((Boolean) o);
				}
			}.queue(getContentPane());
		} else {
			setFoco();
		}
	}
	
	/**
	 * Resets the count first, then clears each row's checkbox and its entity flag so table and
	 * `preguntas` agree.
	 */
	private void unmarkAll() {
		checkedCount = 0;
		updateSelectedCountLabel();
		for (int i = 0; i < questionsTable.getRowCount(); i++) {
			tableModel.setValueAt(false, i, COLUMN_SELECCION);
			getPreguntaAt(i).setSeleccion(false);
		}
	}
	
	private void clearFilters() {
		// Selecting index -1 only deselects, and the combo listener acts on SELECTED events alone,
		// so this does not trigger a reload; the dependent combos are emptied directly instead.
		centroComboBox.setSelectedIndex(-1);
		asignaturaComboBox.removeAllItems();
		cursoComboBox.removeAllItems();
		temaComboBox.removeAllItems();
		
		verButton.setEnabled(false);
		limpiarButton.setEnabled(false);
		
		limpiarForm();
		
		setFoco();
	}
	
	/**
	 * Sets the count to the row count and checks every row and entity, mirroring unmarkAll.
	 */
	private void markAll() {
		checkedCount = questionsTable.getRowCount();
		updateSelectedCountLabel();
		for (int i = 0; i < questionsTable.getRowCount(); i++) {
			tableModel.setValueAt(true, i, COLUMN_SELECCION);
			getPreguntaAt(i).setSeleccion(true);
		}
	}
	
	private void searchQuestions() {
		cargandoDatos(Misc.getBundle("cargandoPreguntas"));
		// The table is cleared before the worker starts so stale rows are not shown while loading.
		limpiarForm();
		
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerPreguntas") {
			protected Boolean search() throws Exception {
				String idiomaCode = getSelectedIdiomaCode();
				// Base-language searches filter by type, with NINGUNO passed as null meaning no
				// type filter; language searches use the topic IDs and language code and ignore
				// the type.
				preguntas = idiomaCode == null?
						preguntaRepository.findDatosByTemas(getSelectedTemaIds(), tipoComboBox.getSelectedItem() == TipoPregunta.NINGUNO? null : (TipoPregunta) tipoComboBox.getSelectedItem())
						: preguntaIdiomaRepository.findQuestionDataByTopics(getSelectedTemaIds(), idiomaCode);
				// Matches fillTable, which checks every row it adds.
				checkedCount = preguntas.size();
				return true;
			}
			
			protected void onSearchDone(final Boolean data) {
				// Fills the table only when a list came back; an empty list shows a "no questions"
				// message, otherwise the selected count is shown.
				if (data != null && preguntas != null) {
					fillTable();
					if (questionsTable.getRowCount() == 0) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenPreguntas"), Misc.getBundle("msg.informacion"), 1);
					} else {
						updateSelectedCountLabel();
					}
				}
				ajustarControles();
			}
			
			protected Object construct() throws Exception {
				return search();
			}
			
			protected void finished(Boolean o) {
				onSearchDone((Boolean) o);
			}
		}.queue(getContentPane());
	}
	
	/**
	 * Fetches subjects for the selected center; on results the combo is filled with the listener
	 * muted, the caller's subject is selected, and loadCursos is chained explicitly because the
	 * muted listener will not do it.
	 */
	private void loadAsignaturas() {
		asignaturaComboBox.removeAllItems();
		
		new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
			public List<SubjectRef> fetch() {
				return asignaturaRepository.findItemsByCentro(getSelectedCentro().getId());
			}
			
			public void populate(final List<SubjectRef> lista) {
				if (lista != null && lista.size() != 0) {
					updatingCombos = true;
					for (SubjectRef subject : lista) {
						asignaturaComboBox.addItem(subject);
					}
					asignaturaComboBox.setSelectedItem(asignatura);
					updatingCombos = false;
					loadCursos();
				} else {
					// An empty or null list deselects the subject, empties courses, disables
					// search and clear and tells the user which center has no subjects.
					showNoAsignaturas();
				}
			}
			
			public Object construct() throws Exception {
				return fetch();
			}
			
			public void finished(List<SubjectRef> o) {
				populate((List<SubjectRef>) o);
			}
		}.queue(getContentPane());
	}
	
	/**
	 * A valid user gets centers without a group filter (null); anyone else gets only the
	 * configured group's centers.
	 */
	private void loadCentros() {
		new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
			public List<CenterRef> fetch() {
				return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser()? null : ExamConfig.getInstance().getGroup().getId());
			}
			
			public void populate(final List<CenterRef> lista) {
				if (lista != null && lista.size() != 0) {
					updatingCombos = true;
					for (CenterRef center : lista) {
						centroComboBox.addItem(center);
					}
					// Preselects the caller's center, then chains the subject load in the same way
					// loadAsignaturas chains courses.
					centroComboBox.setSelectedItem(centro);
					updatingCombos = false;
					loadAsignaturas();
				} else {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), 1);
					centroComboBox.setSelectedIndex(-1);
				}
			}
			
			public Object construct() throws Exception {
				return fetch();
			}
			
			public void finished(List<CenterRef> o) {
				populate((List<CenterRef>) o);
			}
		}.queue(getContentPane());
	}
	
	/**
	 * Same pattern as loadAsignaturas for courses; an empty result leaves the course and topic
	 * combos empty without any message.
	 */
	private void loadCursos() {
		cursoComboBox.removeAllItems();
		
		new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
			public List<CourseOption> fetch() {
				return cursoRepository.findCursoItemsByAsignatura(getSelectedAsignatura().getId());
			}
			
			public void populate(final List<CourseOption> lista) {
				if (lista != null && lista.size() != 0) {
					updatingCombos = true;
					for (CourseOption course : lista) {
						cursoComboBox.addItem(course);
					}
					cursoComboBox.setSelectedItem(curso);
					updatingCombos = false;
					loadTemas();
				}
			}
			
			public Object construct() throws Exception {
				return fetch();
			}
			
			public void finished(List<CourseOption> o) {
				populate((List<CourseOption>) o);
			}
		}.queue(getContentPane());
	}
	
	/**
	 * Loads the course with its details and fills topics after a leading "all" entry at index 0,
	 * which getSelectedTemaIds and getSelectedTemaLabel read as every topic. The combo and map are
	 * not cleared here; the listener clears them before a center, subject or course change reaches
	 * this method.
	 */
	private void loadTemas() {
		new AbstractAplSwingWorker<Course, Void>(CLASE + ".cargarTemas") {
			public Course fetch() {
				return cursoRepository.findByIdConDetalles(getSelectedCurso().getId()).orElse(null);
			}
			
			public void populate(final Course curso) {
				if (curso != null) {
					updatingCombos = true;
					temaComboBox.addItem(Misc.getBundle("todos"));
					curso.sortedTopics()
					.forEach(topic -> {
						temaComboBox.addItem(topic.getTitle());
						temasByName.put(topic.getTitle(), topic);
					});
					updatingCombos = false;
					verButton.setEnabled(temaComboBox.getItemCount() != 0);
					limpiarButton.setEnabled(cursoComboBox.getItemCount() != 0);
				}
			}
			
			public Object construct() throws Exception {
				return fetch();
			}
			
			public void finished(Course o) {
				populate((Course) o);
			}
		}.queue(getContentPane());
	}
	
	private SubjectRef getSelectedAsignatura() {
		return (SubjectRef) asignaturaComboBox.getSelectedItem();
	}
	
	private CenterRef getSelectedCentro() {
		return (CenterRef) centroComboBox.getSelectedItem();
	}
	
	private CourseOption getSelectedCurso() {
		return (CourseOption) cursoComboBox.getSelectedItem();
	}
	
	private QuestionData getPreguntaAt(final int fila) {
		// Reads the entity from the hidden column of the given row.
		return (QuestionData) tableModel.getValueAt(fila, COLUMN_ENTIDAD);
	}
	
	final String getSelectedIdiomaCode() {
		// Returns null, meaning base questions, when no base language is configured or the chosen
		// language is the base one; otherwise the chosen language's code.
		return ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO || idiomaComboBox.getSelectedItem() == ExamConfig.getInstance().getBaseLanguage()? null : ((SheetLanguage) idiomaComboBox.getSelectedItem()).getCode();
	}
	
	final Set<Long> getSelectedTemaIds() {
		// Index 0 gives the IDs of every loaded topic, e.g. topics with IDs 5 and 7 give {5, 7};
		// any other index gives a one-element set with the ID of the topic whose title is
		// selected.
		return temaComboBox.getSelectedIndex() == 0? new HashSet<Long>(temasByName.values().stream().map(Topic::getId).collect(Collectors.toList())) : new HashSet<Long>(Arrays.asList(temasByName.get(temaComboBox.getSelectedItem()).getId()));
	}
	
	private String getSelectedTemaLabel() {
		// For the "all" entry the course code labels the confirmation; otherwise the selected
		// topic's title does.
		return temaComboBox.getSelectedIndex() == 0? ((CourseOption) cursoComboBox.getSelectedItem()).getCode() : temasByName.get(temaComboBox.getSelectedItem()).getTitle();
	}
	
	/**
	 * Looks up each component from the form by name; prototype values fix the combo widths
	 * regardless of content.
	 */
	private void buildControls() {
		getLabel("lblCentro", "lblCentro.text");
		centroComboBox = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		centroComboBox.addItemListener(itemListener);
		centroComboBox.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
		getLabel("lblAsignatura", "lblAsignatura.text");
		asignaturaComboBox = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		asignaturaComboBox.addItemListener(itemListener);
		asignaturaComboBox.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));
		getLabel("lblCurso", "lblCurso.text");
		cursoComboBox = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cursoComboBox.addItemListener(itemListener);
		cursoComboBox.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));
		getLabel("lblTema", "lblTema.text");
		temaComboBox = getComboBox("cmbTema", "cmbTema.toolTipText");
		temaComboBox.addItemListener(itemListener);
		temaComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
		getLabel("lblTipo", "lblTipo.text");
		tipoComboBox = getComboBox("cmbTipo", TipoPregunta.values(), "cmbTipoPregunta.toolTipText");
		AplLabel idiomaLabel = getLabel("lblIdioma", "lblIdioma.text");
		idiomaComboBox = getComboBox("cmbIdioma", SheetLanguage.availableLanguages(), "cmbIdioma.toolTipText");
		// Shows every language without a scrollbar in the popup.
		idiomaComboBox.setMaximumRowCount(idiomaComboBox.getItemCount());
		idiomaComboBox.addItemListener(itemListener);
		// Without a base language the language controls are hidden and the panel's column
		// constraints are replaced so the row lays out without their columns.
		if (ExamConfig.getInstance().getBaseLanguage() == SheetLanguage.NINGUNO) {
			idiomaLabel.setVisible(false);
			idiomaComboBox.setVisible(false);
			((MigLayout) ((JPanel) idiomaLabel.getParent()).getLayout()).setColumnConstraints("[fill][100:n,fill]unrel[fill][450:n,grow,fill]unrel[fill][150:n,fill]unrel[fill][200:n,grow,fill]unrel[fill][80,fill]" );
		}
		
		// Each button's key hint uses the same action code that QuestionsKeyHandler switches on to
		// click it.
		verButton = getButton("btnVerPreguntas", "btnVerPreguntas.toolTipText", "ver22", new String[]{AbstractKeyHandler.getText(18)});
		limpiarButton = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", new String[]{AbstractKeyHandler.getText(16)});
		questionsTable = getTable("tblPreguntas");
		selectedCountLabel = getLabel("lblPreguntasSeleccionadas", "");
		marcarButton = getButton("btnMarcar", null, "marcar18", new String[]{AbstractKeyHandler.getText(20)});
		desmarcarButton = getButton("btnDesmarcar", null, "desmarcar18", new String[]{AbstractKeyHandler.getText(22)});
		borrarButton = getButton("btnBorrarPreguntas", null, "borrar22", new String[]{AbstractKeyHandler.getText(9)});
		
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}
	
	private void initTable() {
		// Column order here must match the COLUMN_ constants.
		tableModel = new AplTableModel(new ColumnConfig[] {new ColumnConfig(Misc.getBundle("lblTipo.text"), TipoPregunta.class),
				new ColumnConfig(Misc.getBundle("lblDificultad.text"), Integer.class),
				new ColumnConfig(Misc.getBundle("lblPregunta.text"), String.class),
				new ColumnConfig("", Boolean.class, true),
				new ColumnConfig("", QuestionData.class)
		});
		
		MiscComponent.initTable(tableModel, questionsTable, new DifficultyCellRenderer(), new int[]{10, 8, 120, 5, 0}, new int[0]);
		((JCheckBox) questionsTable.getCellEditor(COLUMN_SELECCION).getComponent()).addItemListener(new SelectionCheckBoxListener());
	}
	
	@PostConstruct
	private void initAfterConstruction() {
		loadCentros();
		tipoComboBox.setSelectedItem(TipoPregunta.NINGUNO);
		idiomaComboBox.setSelectedItem(ExamConfig.getInstance().getBaseLanguage());
		setVisible(true);
	}
	
	private void showNoAsignaturas() {
		// Leaves the dialog with no subject and no courses, so nothing can be searched until
		// another center is chosen.
		asignaturaComboBox.setSelectedIndex(-1);
		cursoComboBox.removeAllItems();
		verButton.setEnabled(false);
		limpiarButton.setEnabled(false);
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", ((CenterRef) centroComboBox.getSelectedItem()).getCode()), Misc.getBundle("msg.informacion"), 1);
	}
	
	private void fillTable() {
		// Difficulty is shown as the stored value plus one, e.g. 0 displays as 1; question text is
		// stripped of HTML and every row starts checked.
		Object[] os = new Object[tableModel.getColumnCount()];
		for (QuestionData pregunta : preguntas) {
			os[COLUMN_TIPO] = pregunta.getTipo().getValor();
			os[COLUMN_DIFICULTAD] = pregunta.getDificultad() + 1;
			os[COLUMN_PREGUNTA] = Misc.html2text(pregunta.getCuestion());
			os[COLUMN_SELECCION] = true;
			os[COLUMN_ENTIDAD] = pregunta;
			tableModel.addRow(os);
		}
	}
	
	/**
	 * Shows `checkedCount` through the bundle message.
	 */
	private void updateSelectedCountLabel() {
		selectedCountLabel.setText(Misc.getBundle("lblPreguntasSeleccionadas.text", String.valueOf(checkedCount)));
	}
	
	/**
	 * Centers the difficulty column, index 1, on top of the base renderer's look.
	 */
	private class DifficultyCellRenderer extends SubtleBackgroundCellRenderer {
		
		@Override
		public java.awt.Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			java.awt.Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == 1) {
				((AplTableCellRenderer.InertLabel) tableCellRendererComponent).setHorizontalAlignment(SwingConstants.CENTER);
			}
			return tableCellRendererComponent;
		}
	}
	
	/**
	 * Acts only while a checkbox editor is active: it moves the count by the new state, copies the
	 * state to the selected row's entity, then stops editing so the cell value commits.
	 */
	private class SelectionCheckBoxListener implements ItemListener {
		
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (questionsTable.getEditorComponent() instanceof JCheckBox) {
				JCheckBox editorComponent = (JCheckBox) questionsTable.getEditorComponent();
				if (editorComponent.isSelected()) {
					checkedCount++;
				} else {
					checkedCount--;
				}
				updateSelectedCountLabel();
				getPreguntaAt(questionsTable.getSelectedRow()).setSeleccion(editorComponent.isSelected());
				questionsTable.editingStopped(null);
			}
		}
	}
	
	/**
	 * Ignores deselections and programmatic fills. A center, subject or course change invalidates
	 * the loaded topics, any change clears shown results, and then the next level down is loaded.
	 * Topic and language changes only clear results.
	 */
	private class ComboChangeListener implements ItemListener {
		
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED && !updatingCombos) {
				Object source = e.getSource();
				if (source != temaComboBox && source != idiomaComboBox) {
					temaComboBox.removeAllItems();
					temasByName.clear();
				}
				if (questionsTable.getRowCount() != 0) {
					limpiarForm();
				}
				if (source == centroComboBox) {
					loadAsignaturas();
				} else if (source == asignaturaComboBox) {
					loadCursos();
				} else if (source == cursoComboBox) {
					loadTemas();
				}
			}
		}
	}
	
	/**
	 * Space toggles the selected row's checkbox, entity flag and count; up and down move the
	 * selection without wrapping, e.g. up on row 0 stays on row 0. Both consume the key.
	 */
	private class QuestionsKeyHandler extends DialogKeyHandler {
		
		private QuestionsKeyHandler() {
			super(DeleteQuestionsDialog.this);
		}
		
		@Override
		public void keyPressed(final KeyEvent e) {
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			int selectedRow = questionsTable.getSelectedRow();
			if (selectedRow != -1 && e.getKeyCode() == KeyEvent.VK_SPACE) {
				Boolean valueAt = (Boolean) tableModel.getValueAt(selectedRow, COLUMN_SELECCION);
				tableModel.setValueAt(!valueAt, selectedRow, COLUMN_SELECCION);
				if (valueAt) {
					checkedCount--;
				} else {
					checkedCount++;
				}
				updateSelectedCountLabel();
				getPreguntaAt(selectedRow).setSeleccion(!valueAt);
				e.consume();
			} else if (selectedRow != -1 && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
				if (e.getKeyCode() == KeyEvent.VK_UP) {
					if (selectedRow != 0) {
						selectedRow--;
					}
				} else {
					if (selectedRow != questionsTable.getRowCount() - 1) {
						selectedRow++;
					}
				}
				questionsTable.setSelectedRow(selectedRow);
				e.consume();
			}
			// Shortcut codes click the matching button and consume the event; -1 or any unknown
			// code returns without consuming.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;
			case 18:
				verButton.doClick();
				break;
			case 16:
				limpiarButton.doClick();
				break;
			case 20:
				marcarButton.doClick();
				break;
			case 22:
				desmarcarButton.doClick();
				break;
			case 9:
				borrarButton.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}
	}
}
