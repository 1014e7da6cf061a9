/*
 * Lets the user pick one exam from a table and copy its questions, as models, into a map the
 * caller supplied. The caller then reads the outcome through isCopied and the two shuffle
 * checkboxes. The constructor builds the controls, then the table model, then the rows, so the
 * state labels exist before loadRows puts them in cells. Pressing accept, double-clicking a row
 * and the key actions all go through acceptButton.doClick, whose event reaches copyQuestions. The
 * copy runs in a worker that may first ask whether to delete an exam in a new state, refills the
 * shared map from the repository and closes the dialog on success.
 */
package app.alumnos.importacion;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.ExamSession;
import app.enums.EstadoExamen;
import app.enums.TipoPregunta;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CopyQuestionsDialog extends AbstractAplDialog {

	private static final long serialVersionUID = 1977982154261758309L;

	/** Columnas de la tabla. */
	private static final int COL_COURSE = 0;
	private static final int COL_DATE = 1;
	private static final int COL_DESCRIPTION = 2;
	private static final int COL_STATE = 3;
	/**
	 * The id and the state enum are kept in their own columns because COL_STATE holds a JLabel,
	 * not the state; every index must match the ColumnConfig order in initTableModel.
	 */
	private static final int COL_ID = 4;
	private static final int COL_EXAM_STATE = 5;

	@Autowired
	private ExamenRepository examRepository;

	/**
	 * Controles.
	 */
	private AplTable examTable;
	private JButton acceptButton;
	private JCheckBox shuffleQuestionsBox;
	private JCheckBox shuffleAnswersBox;
	/** Modelo de la tabla. */
	private AplTableModel tableModel;
	/** Minicono para mostrar el estado **/
	private JLabel stateLabelNew;
	private JLabel stateLabelCorrected;
	private JLabel stateLabelClosed;
	private JLabel stateLabelClosedNoDifficulty;
	/**
	 * The development states get their own label instances, though they reuse the same icons as
	 * the plain states, so NUEVO and DESARROLLO_NUEVO rows do not share one label.
	 */
	private JLabel stateLabelDevNew;
	private JLabel stateLabelDevCorrected;
	private JLabel stateLabelDevClosed;

	/** Mapa para añadir las preguntas. */
	private final Map<Long, QuestionDto> questionsById;

	/**
	 * Passed unchanged to generateModelos as the question type to generate.
	 */
	private final TipoPregunta questionType;

	/**
	 * Id de la asignatura.
	 */
	private final Long subjectId;

	/** true si se han copiado las preguntas. */
	private boolean copied = false;

	/**
	 * <p>
	 * Constructor.
	 */
	public CopyQuestionsDialog(final Window padre, final Long idAsignatura, final List<ExamSession> lista,
			final Map<Long, QuestionDto> hPreguntas, final TipoPregunta tipoPregunta) {
		super(padre, "jfd/CopiarPreguntas.jfd", "CopiarPreguntas");

		subjectId = idAsignatura;
		// The caller's map is kept by reference, so copyQuestions fills it in place and the caller
		// reads the copied questions from its own map.
		questionsById = hPreguntas;
		questionType = tipoPregunta;

		// Order matters: initControls creates examTable and the state labels that initTableModel
		// and loadRows then use.
		initControls();
		initTableModel();
		loadRows(lista);

		ajustarControles();
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		// Accept is handled only after the base class has processed the event.
		if (e.getSource() == acceptButton) {
			copyQuestions();
		}
	}

	/**
	 * Read by the caller after the dialog closes; it is true only once doCopy has refilled the
	 * map.
	 */
	public boolean isCopied() {
		return copied;
	}

	public boolean isShuffleQuestions() {
		return shuffleQuestionsBox.isSelected();
	}

	public boolean isShuffleAnswers() {
		return shuffleAnswersBox.isSelected();
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#salir()
	 */
	@Override
	public void salir() {
		dispose();
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#setFoco()
	 */
	@Override
	public void setFoco() {
		examTable.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		ajustarCarga();
		controles.activar();

		// With no exams there is no row to read an id from, so accept stays disabled; loadRows
		// selects row 0 whenever there is one.
		acceptButton.setEnabled(examTable.getRowCount() != 0);

		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				1);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new CopyQuestionsKeyHandler();
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component c) {
		return null;
	}

	/**
	 * Copia las preguntas del examen seleccionado.
	 */
	private void copyQuestions() {

		// Puts the dialog into its loading state; ajustarControles undoes this when the copy is
		// cancelled.
		cargandoDatos(Misc.getBundle("CopiarPreguntas.copiando"));

		final AbstractAplSwingWorker<Boolean, Integer> worker = new AbstractAplSwingWorker<Boolean, Integer>(
				CLASE + ".btnAceptar") {

			// true si hay que borrar el examen seleccionado tras copiar (unicamente si estaba en estado nuevo)
			boolean overwrite = false;

			protected Boolean doCopy() throws Exception {
				// The state comes from the COL_EXAM_STATE enum column, not from the icon column.
				EstadoExamen estado = getExamStateAt(examTable.getSelectedRow());

				// Only exams in NUEVO or DESARROLLO_NUEVO prompt; any other state copies without
				// deleting.
				if (estado == EstadoExamen.NUEVO || estado == EstadoExamen.DESARROLLO_NUEVO) {
					@SuppressWarnings("unchecked")
					int opcion = (Integer) this.ask(new AplOptionPane(getContentPane(),
							Misc.getBundle("CopiarPreguntas.msg.borrarNuevo", getSelectedDescription()),
							Misc.getBundle("CopiarPreguntas.title"), 3,
							AplOptionPane.Opcion.YES_NO_CANCEL, 2));

					// 0: sí, 2: cancelar, -1: cerrado
					if (opcion == 0) {
						overwrite = true;
					} else if (opcion == 2 || opcion == -1) {
						return false;
					}
				}

				// Reached on yes (0), on no (1) with overwrite still false, or when no prompt was
				// shown; cancel or closing the prompt returned false above and leaves the map
				// untouched. The map is cleared first so it holds only the selected exam's models,
				// and the last argument is the negation of overwrite.
				questionsById.clear();
				questionsById.putAll(examRepository.generateModelos(subjectId, getSelectedId(), questionType, !overwrite));

				// Deletion runs only when the user chose yes, and only after the models have been
				// generated from the same id.
				if (overwrite) {
					examRepository.deleteExamenCompleto(getSelectedId());
				}

				// Set before returning so that isCopied reports true once the dialog has closed.
				copied = true;

				return true;
			}

			protected void onDone(final Boolean data) {
				// True closes the dialog; false from a cancel, or null, restores the controls
				// through ajustarControles so the user can pick again.
				if (data != null && data) {
					salir();
				} else {
					ajustarControles();
				}
			}

			// The worker's construct and finished hooks only delegate to doCopy and onDone.
			protected Object construct() throws Exception {
				return doCopy();
			}

			protected void finished(final Boolean data) {
				onDone((Boolean) data);
			}

		};
		worker.queue(getContentPane());
	}

	/**
	 * @return la descripción del examen seleccionado
	 */
	private String getSelectedDescription() {
		// These readers index the model with the table's selected row, so they depend on a
		// selection existing; loadRows selects row 0 when the list is not empty.
		return (String) tableModel.getValueAt(examTable.getSelectedRow(), COL_DESCRIPTION);
	}

	/**
	 * @param fila
	 * @return el estado del examen de la fila
	 */
	private EstadoExamen getExamStateAt(final int fila) {
		return (EstadoExamen) tableModel.getValueAt(fila, COL_EXAM_STATE);
	}

	/**
	 * @return el id del examen seleccionado
	 */
	private Long getSelectedId() {
		return (Long) tableModel.getValueAt(examTable.getSelectedRow(), COL_ID);
	}

	/**
	 * Devuelve el miniicono correspondiente al estado del examen
	 *
	 * @param estadoExamen
	 * @return
	 */
	private JLabel stateLabelFor(final EstadoExamen estadoExamen) {
		JLabel label;

		// Each known state maps to its own prebuilt label; a state not listed here yields null.
		switch (estadoExamen) {
		case NUEVO:
			label = stateLabelNew;
			break;
		case CORREGIDO:
			label = stateLabelCorrected;
			break;
		case CERRADO:
			label = stateLabelClosed;
			break;
		case CERRADO_SIN_CALCULAR:
			label = stateLabelClosedNoDifficulty;
			break;
		case DESARROLLO_NUEVO:
			label = stateLabelDevNew;
			break;
		case DESARROLLO_CORREGIDO:
			label = stateLabelDevCorrected;
			break;
		case DESARROLLO_CERRADO:
			label = stateLabelDevClosed;
			break;
		default:
			label = null;
			break;
		}

		return (label);
	}

	/**
	 * Inicia los controles del panel.
	 */
	private void initControls() {

		shuffleQuestionsBox = getCheckBox("chkBarajarPreguntas", "chkBarajarPreguntas.text");
		shuffleAnswersBox = getCheckBox("chkBarajarRespuestas", "chkBarajarRespuestas.text");

		examTable = getTable("tblExamenes");

		// Each label is made opaque so that the background set by StateCellRenderer is actually
		// painted.
		stateLabelNew = new JLabel(MiscComponent.getIcon("nuevo18.png"));
		stateLabelNew.setHorizontalAlignment(SwingConstants.CENTER);
		stateLabelNew.setOpaque(true);

		stateLabelCorrected = new JLabel(MiscComponent.getIcon("corregir18.png"));
		stateLabelCorrected.setHorizontalAlignment(SwingConstants.CENTER);
		stateLabelCorrected.setOpaque(true);

		stateLabelClosed = new JLabel(MiscComponent.getIcon("cerrar18.png"));
		stateLabelClosed.setHorizontalAlignment(SwingConstants.CENTER);
		stateLabelClosed.setOpaque(true);

		stateLabelClosedNoDifficulty = new JLabel(MiscComponent.getIcon("cerrarSinDificultad18.png"));
		stateLabelClosedNoDifficulty.setHorizontalAlignment(SwingConstants.CENTER);
		stateLabelClosedNoDifficulty.setOpaque(true);

		stateLabelDevNew = new JLabel(MiscComponent.getIcon("nuevo18.png"));
		stateLabelDevNew.setHorizontalAlignment(SwingConstants.CENTER);
		stateLabelDevNew.setOpaque(true);

		stateLabelDevCorrected = new JLabel(MiscComponent.getIcon("corregir18.png"));
		stateLabelDevCorrected.setHorizontalAlignment(SwingConstants.CENTER);
		stateLabelDevCorrected.setOpaque(true);

		stateLabelDevClosed = new JLabel(MiscComponent.getIcon("cerrar18.png"));
		stateLabelDevClosed.setHorizontalAlignment(SwingConstants.CENTER);
		stateLabelDevClosed.setOpaque(true);

		// The button text comes from key action 82, the same action CopyQuestionsKeyHandler turns
		// into a click.
		acceptButton = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22",
				AbstractKeyHandler.getText(82));

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	/**
	 * Crea el modelo y los renderers de la tabla.
	 */
	private void initTableModel() {

		// Column order here defines the COL_ constants; the state column is given no class because
		// its cells hold JLabel values.
		tableModel = new AplTableModel(new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
				new ColumnConfig(Misc.getBundle("lblFecha.text"), Date.class),
				new ColumnConfig(Misc.getBundle("descripcion"), String.class),
				new ColumnConfig(Misc.getBundle("estado")),
				new ColumnConfig("", Long.class),
				new ColumnConfig("", EstadoExamen.class));

		// The width array gives 0 to the id and exam-state columns, and the description column is
		// passed in the second array.
		MiscComponent.initTable(tableModel, examTable, new SubtleBackgroundCellRenderer(),
				new int[] { 12, 10, 60, 8, 0, 0 }, new int[] { COL_DESCRIPTION });

		examTable.addMouseListener(new DoubleClickListener());

		// La columna de estado muestra el minicono
		examTable.getColumnModel().getColumn(3).setCellRenderer(new StateCellRenderer());
		examTable.setRowHeight(26);

	}

	/**
	 * Rellena la tabla con los exámenes de la lista.
	 */
	private void loadRows(final List<ExamSession> lista) {
		// Clears earlier rows so the table holds only this list.
		tableModel.removeAll();

		// One array is refilled for each exam and passed to addRow.
		Object[] rowData = new Object[tableModel.getColumnCount()];

		for (ExamSession item : lista) {
			rowData[COL_COURSE] = item.getCourseCode();
			rowData[COL_DATE] = ExamUtils.formatDateTime(item.getDate());
			rowData[COL_DESCRIPTION] = item.getDescription();
			// The icon label and the raw state are stored side by side: the renderer draws the
			// label, while getExamStateAt reads the enum from the same row.
			rowData[COL_STATE] = stateLabelFor(item.getState());
			rowData[COL_ID] = item.getId();
			rowData[COL_EXAM_STATE] = item.getState();

			tableModel.addRow(rowData);
		}

		// Selecting the first row gives accept and getSelectedId a row to work on.
		if (examTable.getRowCount() != 0) {
			examTable.setSelectedRow(0);
		}
	}

	/** ******************** Clases internas ********************* */
	private class DoubleClickListener extends MouseAdapter {
		@Override
		public void mouseClicked(final MouseEvent e) {
			// A double-click acts only when a row is selected, and it goes through doClick so it
			// follows the same path as pressing accept.
			if (e.getClickCount() == 2 && examTable.getSelectedRow() != -1) {
				acceptButton.doClick();
			}
		}
	}

	private class CopyQuestionsKeyHandler extends DialogKeyHandler {

		private CopyQuestionsKeyHandler() {
			super(CopyQuestionsDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);

			// Action 42 clicks accept only while the table has the key event; action 82 below
			// clicks it from any component.
			if ((getAction(e.getModifiersEx(), e.getKeyCode()) == 42)
					&& (e.getComponent() == examTable)) {
				acceptButton.doClick();
				e.consume();
			}

			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {

			case -1:
				break;
			case 82:
				acceptButton.doClick();
				e.consume();
				break;

			default:
				break;
			}
		}

	}

	private class StateCellRenderer extends SubtleBackgroundCellRenderer {
		/**
		 * Establece el color de fondo de la celda y su tooltip
		 */
		@Override
		public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
				final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			// The value is the shared state label from loadRows, so the same instance appears in
			// every row with that state, and its background and tooltip are reset on each call for
			// the row being drawn.
			JLabel label = (JLabel) value;

			// Selected rows use SELECTED; other rows alternate between BASE on even indexes and
			// ExamUtils.LIGHT_GRAY on odd ones, so row 3 is light gray. The tooltip is the
			// toString of the state enum read from COL_EXAM_STATE for this row.
			if (isSelected) {
				label.setBackground(SELECTED);
			} else if (row % 2 == 0) {
				label.setBackground(BASE);
			} else {
				label.setBackground(ExamUtils.LIGHT_GRAY);
			}

			/**
			 * Muestra el estado en texto como tooltip.
			 */
			MiscComponent.setToolTip(label, getExamStateAt(row).toString());

			return (label);
		}
	}

}
