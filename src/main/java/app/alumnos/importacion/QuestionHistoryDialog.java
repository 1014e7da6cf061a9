/*
 * Shows the audit history of one question and, for the selected question revision, its answers as
 * they stood at that revision. The constructor builds the controls and the two tables. After
 * injection, start clears the answer table, loads the question revisions and selects the first
 * row; that selection fires RowSelectionListener, which loads the answers. Each row is an Object
 * array indexed by the column constants. Zero-width columns carry the revision id, the resolved
 * image bytes, a modified flag and the entity id, which renderers, editors and editability checks
 * read back. The operation display name in column 0 decides every row colour.
 */
package app.alumnos.importacion;

import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AbstractEditorDelegate;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellEditor;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.midanix.tcap.db.repository.RespuestaDesarrolloRepository;
import com.midanix.tcap.db.repository.RespuestaRepository;
import com.midanix.tcap.gui.main.TCap;

import app.enums.ChangeType;
import app.enums.TipoPregunta;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.persistence.Tuple;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own dialog, with its own question id and tables. The
 * repositories are injected only after the constructor returns, so no query may run before start.
 */
@Component
@Scope("prototype")
public class QuestionHistoryDialog extends AbstractAplDialog {

    private static final long serialVersionUID = -2935277317747712472L;

    // Columnas operaciones pregunta
    private static final int QUESTION_COL_OPERATION = 0;
    private static final int QUESTION_COL_DATE = 1;
    private static final int QUESTION_COL_TIME = 2;
    private static final int QUESTION_COL_USER = 3;
    private static final int QUESTION_COL_DIFFICULTY = 4;
    private static final int QUESTION_COL_TEXT = 5;
    private static final int QUESTION_COL_EXPAND = 6;
    private static final int QUESTION_COL_SHUFFLE = 7;
    private static final int QUESTION_COL_LATEX = 8;
    private static final int QUESTION_COL_IMAGE = 9;
    /**
     * Columns from here to QUESTION_COL_ID get width 0 in buildQuestionTable; they hold data for
     * the renderers, editors and answer loading rather than visible text.
     */
    private static final int QUESTION_COL_REVISION_ID = 10;
    private static final int QUESTION_COL_IMAGE_VALUE = 11;
    private static final int QUESTION_COL_MODIFIED = 12;
    private static final int QUESTION_COL_ID = 13;
    // Columnas operaciones respuesta
    private static final int ANSWER_COL_OPERATION = 0;
    private static final int ANSWER_COL_NUMBER = 1;
    private static final int ANSWER_COL_TEXT = 2;
    private static final int ANSWER_COL_EXPAND = 3;
    private static final int ANSWER_COL_CORRECT = 4;
    private static final int ANSWER_COL_LATEX = 5;
    private static final int ANSWER_COL_IMAGE = 6;
    /**
     * Columns from here on get width 0 in buildAnswerTable and hold the revision id, resolved
     * image and modified flag.
     */
    private static final int ANSWER_COL_REVISION_ID = 7;
    private static final int ANSWER_COL_IMAGE_VALUE = 8;
    private static final int ANSWER_COL_MODIFIED = 9;

    @Autowired private PreguntaRepository questionRepository;
    @Autowired private RespuestaRepository answerRepository;
    @Autowired private RespuestaDesarrolloRepository developmentAnswerRepository;

    private AplTable questionTable;
    private AplTable answerTable;
    /**
     * Both renderers are shared by the two tables and tell them apart by comparing the table
     * argument with questionTable.
     */
    private final LabelCellRenderer labelRenderer = new LabelCellRenderer();
    private final ImagePreviewRenderer imageRenderer = new ImagePreviewRenderer();
    private AplTableModel questionModel;
    private AplTableModel answerModel;

    /**
     * Holds the answer rows for the selected question revision, keyed by answer number (orden + 1)
     * for test questions and by null otherwise. With null keys only one entry, the last surviving
     * row, remains. LinkedHashMap keeps the order in which a key was first inserted, even when a
     * later revision replaces its row.
     */
    private final Map<Integer, Object[]> answerRowsByOrder = new LinkedHashMap<>();
    private final Long questionId;
    private final TipoPregunta questionKind;

    /**
     * These two labels are single instances returned by the renderers for every matching cell and
     * also stored as cell values; the renderers ignore the value and restyle the label for each
     * row.
     */
    private JLabel imagePreviewLabel;
    private JLabel expandLabel;
    private JButton expandQuestionButton;
    private JButton expandAnswerButton;
    private JButton viewQuestionImageButton;
    private JButton viewAnswerImageButton;
    private final Icon expandIcon = MiscComponent.getIcon("expandir18.png");
    private final Icon viewIcon = MiscComponent.getIcon("ver18.png");
    private final Icon viewDisabledIcon = MiscComponent.getIcon("ver18Disabled.png");

    /**
     * buildControls must run first because it fetches questionTable and answerTable and creates
     * the labels and buttons that the table builders attach.
     */
    public QuestionHistoryDialog(final Window padre, final Long idPregunta, final TipoPregunta tipo) {
        super(padre, "jfd/HistorialPregunta.jfd", "HistorialPregunta");
        this.questionId = idPregunta;
        this.questionKind = tipo;

        buildControls();
        buildQuestionTable();
        buildAnswerTable();
    }

    /**
     * The dialog only displays history, so there is nothing to validate.
     */
    @Override protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    @Override public void salir() {
        dispose();
    }

    /**
     * Selecting row 0 fires RowSelectionListener, which loads the answers for that revision.
     */
    @Override public final void setFoco() {
        questionTable.setSelectedRow(0);
        questionTable.requestFocus();
    }

    /**
     * Clears the answers so no rows from an earlier state show before a question revision is
     * selected.
     */
    @Override protected void ajustarControles() {
        super.ajustarControles();
        answerModel.removeAll();
    }

    @Override protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
    }

    /**
     * Fills the question table with one row per audit tuple returned for the question, in the
     * repository's order. The image column is carried from tuple to tuple because a revision that
     * did not touch the image reports no image change.
     */
    private void loadQuestionRevisions(final Long idPregunta) {
        questionModel.removeAll();

        final List<Tuple> revisions = questionRepository.findAuditById(idPregunta);
        final Object[] rowValues = new Object[questionModel.getColumnCount()];
        Object image = null;
        for (Tuple tuple : revisions) {
            // A null image revision type means the image was not part of this revision.
            final ChangeType imageRevisionType = tuple.get("revisionTypeImagen") == null ?
                    null :
                    ChangeType.fromCode((Byte) tuple.get("revisionTypeImagen"));
            rowValues[QUESTION_COL_OPERATION] = ChangeType.fromCode((Byte) tuple.get("revisionType")).getDisplayName();
            rowValues[QUESTION_COL_DATE] = ExamUtils.formatDateTime((Timestamp) tuple.get("timestamp"));
            rowValues[QUESTION_COL_TIME] = ExamUtils.formatTime((Timestamp) tuple.get("timestamp"));
            rowValues[QUESTION_COL_USER] = tuple.get("userName");
            // Difficulty is stored zero-based and shown one-based, so a stored 0 displays as 1.
            rowValues[QUESTION_COL_DIFFICULTY] = (Integer) tuple.get("dificultad") + 1;
            rowValues[QUESTION_COL_TEXT] = Misc.html2text((String) tuple.get("cuestion"));
            rowValues[QUESTION_COL_EXPAND] = expandLabel;
            // Flags are stored as characters, where 'T' means true and any other character false.
            rowValues[QUESTION_COL_SHUFFLE] = (Character) tuple.get("esBarajar") == 'T';
            rowValues[QUESTION_COL_LATEX] = (Character) tuple.get("esLatex") == 'T';
            rowValues[QUESTION_COL_IMAGE] = imagePreviewLabel;
            rowValues[QUESTION_COL_REVISION_ID] = tuple.get("revisionId");
            // Sin cambios en la imagen se conserva la de la revisión anterior
            if (imageRevisionType == null && image == null || imageRevisionType == ChangeType.BORRADO) {
                image = null;
            } else if (imageRevisionType == ChangeType.CREACION || imageRevisionType == ChangeType.MODIFICACION) {
                image = tuple.get("imagen");
                if (image == null) {
                    image = tuple.get("original");
                }
            }
            rowValues[QUESTION_COL_IMAGE_VALUE] = image;
            rowValues[QUESTION_COL_MODIFIED] = tuple.get("cuestionMod");
            rowValues[QUESTION_COL_ID] = tuple.get("id");
            questionModel.addRow(rowValues);
        }
    }

    /**
     * Rebuilds the answer table for the selected question row. It reads that row's hidden id and
     * revision id, queries the test or development audit repository, then merges the tuples into
     * answerRowsByOrder so each answer number ends with its latest row.
     */
    private void loadAnswerRevisions() {
        answerModel.removeAll();
        answerRowsByOrder.clear();
        // The id and revision id come from the hidden columns, configured as BigInteger.
        final Long questionId = ((BigInteger) questionModel.getValueAt(questionTable.getSelectedRow(), QUESTION_COL_ID)).longValue();
        final BigInteger questionRevisionId = (BigInteger) questionModel.getValueAt(questionTable.getSelectedRow(), QUESTION_COL_REVISION_ID);

        List<Tuple> revisions;
        final boolean isTest = questionKind == TipoPregunta.TEST;

        if (isTest) {
            revisions = answerRepository.findRespuestaAuditByPregunta(questionId, questionRevisionId);
        } else {
            revisions = developmentAnswerRepository.findDesarrolloAuditByPregunta(questionId, questionRevisionId);
        }

        Integer key;
        BigInteger answerRevisionId;
        ChangeType revisionType;
        ChangeType imageRevisionType;
        Object[] rowValues;
        Object image = null;
        for (Tuple tuple : revisions) {
            // Test answers are numbered from their zero-based orden, so 0 becomes 1. Development
            // answers get null, so every tuple shares one map entry.
            key = isTest ? (Integer) tuple.get("orden") + 1 : null;
            answerRevisionId = (BigInteger) tuple.get("revisionId");
            revisionType = ChangeType.fromCode((Byte) tuple.get("revisionType"));
            imageRevisionType = tuple.get("revisionTypeImagen") == null ?
                    null :
                    ChangeType.fromCode((Byte) tuple.get("revisionTypeImagen"));
            rowValues = new Object[answerModel.getColumnCount()];
            // The real operation is shown only for answers changed in the selected question
            // revision; answers carried from earlier revisions are shown as NINGUNA.
            rowValues[ANSWER_COL_OPERATION] = answerRevisionId.equals(questionRevisionId) ?
                    revisionType.getDisplayName() :
                    ChangeType.NINGUNA.getDisplayName();
            rowValues[ANSWER_COL_NUMBER] = key;
            rowValues[ANSWER_COL_TEXT] = Misc.html2text((String) tuple.get("texto"));
            rowValues[ANSWER_COL_EXPAND] = expandLabel;
            // Correctness exists only for test answers; for development questions that column has
            // width 0.
            rowValues[ANSWER_COL_CORRECT] = isTest ? (Character) tuple.get("esCorrecta") == 'T' : null;
            rowValues[ANSWER_COL_LATEX] = (Character) tuple.get("esLatex") == 'T';
            rowValues[ANSWER_COL_IMAGE] = imagePreviewLabel;
            rowValues[ANSWER_COL_REVISION_ID] = answerRevisionId;
            // The rule matches the question image rule except that a null change type clears the
            // image. Any other change type reuses the image resolved for the previous tuple in the
            // list.
            rowValues[ANSWER_COL_IMAGE_VALUE] = (imageRevisionType == null || imageRevisionType == ChangeType.BORRADO ?
                    null :
                    imageRevisionType == ChangeType.CREACION || imageRevisionType == ChangeType.MODIFICACION ?
                            tuple.get("imagen") != null ? tuple.get("imagen") : tuple.get("original") :
                            image);
            image = rowValues[ANSWER_COL_IMAGE_VALUE];
            rowValues[ANSWER_COL_MODIFIED] = tuple.get("textoMod");
            // An answer deleted in an earlier revision no longer exists at the selected one, so
            // its row is dropped. A deletion in the selected revision stays visible with the
            // delete colour.
            if (!answerRevisionId.equals(questionRevisionId) && revisionType == ChangeType.BORRADO) {
                answerRowsByOrder.remove(key);
            } else {
                answerRowsByOrder.put(key, rowValues);
            }
        }

        // Rows are added in the first-seen order of their answer numbers.
        answerRowsByOrder.values().forEach(rowData -> answerModel.addRow(rowData));
    }

    /**
     * Picks the image column by model identity, because the two tables store the image at
     * different indexes.
     */
    private Object getRevisionImage(final AplTableModel model, final int row) {
        return model.getValueAt(row, model == questionModel ? QUESTION_COL_IMAGE_VALUE : ANSWER_COL_IMAGE_VALUE);
    }

    /**
     * Turns the display name stored in the operation column back into a ChangeType for colouring
     * and modified checks.
     */
    private ChangeType getRevisionOperation(final AplTableModel model, final int row, final int column) {
        return ChangeType.fromDisplayName((String) model.getValueAt(row, column));
    }

    private void buildControls() {
        getLabel("lblPregunta", "lblPregunta.text");
        questionTable = getTable("tblPregunta");

        expandLabel = new JLabel();
        expandLabel.setHorizontalAlignment(SwingConstants.CENTER);
        expandLabel.setOpaque(true);

        // The buttons are transparent so only the icon shows; they become the editor components of
        // the expand and image cells.
        expandQuestionButton = new JButton(MiscComponent.getIcon("expandir18.png"));
        expandQuestionButton.setContentAreaFilled(false);
        expandQuestionButton.setFocusPainted(false);

        expandAnswerButton = new JButton(MiscComponent.getIcon("expandir18.png"));
        expandAnswerButton.setContentAreaFilled(false);
        expandAnswerButton.setFocusPainted(false);

        imagePreviewLabel = new JLabel();
        imagePreviewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        imagePreviewLabel.setOpaque(true);

        viewQuestionImageButton = new JButton(MiscComponent.getIcon("ver18.png"));
        viewQuestionImageButton.setContentAreaFilled(false);
        viewQuestionImageButton.setFocusPainted(false);

        viewAnswerImageButton = new JButton(MiscComponent.getIcon("ver18.png"));
        viewAnswerImageButton.setContentAreaFilled(false);
        viewAnswerImageButton.setFocusPainted(false);

        // The answers caption key depends on whether the question is a test question.
        getLabel("lblRespuestas", questionKind == TipoPregunta.TEST ? "respuestas" : "lblRespuesta.text");
        answerTable = getTable("tblRespuestas");

        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 6);
    }

    /**
     * The ColumnConfig order must match the QUESTION_COL_* indexes. Only this table gets
     * RowSelectionListener, so a question selection drives the answer loading and the answer table
     * drives nothing.
     */
    private void buildQuestionTable() {
        questionModel = new QuestionTableModel(
                new ColumnConfig(Misc.getBundle("lblOperacion.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
                new ColumnConfig(Misc.getBundle("hora"), String.class),
                new ColumnConfig(Misc.getBundle("lblUsuario.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblDificultad.text"), Integer.class),
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig(Misc.getBundle("chkBarajarRespuestas.text"), Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.latex"), Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.imagen"), Object.class),
                new ColumnConfig("Revisión", BigInteger.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig("", Boolean.class),
                new ColumnConfig("", BigInteger.class));
        MiscComponent.initTable(questionModel, questionTable, new RowSelectionListener(), new QuestionRowRenderer(),
                new int[] {20, 20, 15, 20, 15, 200, 15, 25, 15, 15, 0, 0, 0, 0}, new int[0]);
        // The expand and image columns show a shared label through the renderer and a button
        // through the editor. A click starts editing, and the button's action does the work.
        questionTable.getColumnModel().getColumn(QUESTION_COL_EXPAND).setCellRenderer(labelRenderer);
        questionTable.setColumnEditor(QUESTION_COL_EXPAND, new QuestionExpandCellEditor(questionTable.getColumnConfig(QUESTION_COL_EXPAND)));
        questionTable.getColumnModel().getColumn(QUESTION_COL_IMAGE).setCellRenderer(imageRenderer);
        questionTable.setColumnEditor(QUESTION_COL_IMAGE, new ImageCellEditor(questionTable.getColumnConfig(QUESTION_COL_IMAGE)));
        questionTable.setRowHeight(26);
    }

    private void buildAnswerTable() {
        answerModel = new AnswerTableModel(
                new ColumnConfig(Misc.getBundle("lblOperacion.text"), String.class),
                new ColumnConfig(Misc.getBundle("lblRespuesta.text"), Integer.class),
                new ColumnConfig(Misc.getBundle("lblTexto.text"), String.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.correcta"), Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.latex"), Boolean.class),
                new ColumnConfig(Misc.getBundle("HistorialPregunta.imagen"), Object.class, true),
                new ColumnConfig("Revisión", BigInteger.class),
                new ColumnConfig("", Object.class),
                new ColumnConfig("", Boolean.class));
        // For non-test questions the answer number and correct columns get width 0, since
        // loadAnswerRevisions leaves them null.
        if (questionKind == TipoPregunta.TEST) {
            MiscComponent.initTable(answerModel, answerTable, new AnswerRowRenderer(),
                    new int[] {20, 15, 200, 15, 15, 15, 15, 0, 0, 0}, new int[0]);
        } else {
            MiscComponent.initTable(answerModel, answerTable, new AnswerRowRenderer(),
                    new int[] {20, 0, 200, 15, 0, 15, 15, 0, 0, 0}, new int[0]);
        }
        answerTable.getColumnModel().getColumn(ANSWER_COL_EXPAND).setCellRenderer(labelRenderer);
        answerTable.setColumnEditor(ANSWER_COL_EXPAND, new AnswerExpandCellEditor(answerTable.getColumnConfig(ANSWER_COL_EXPAND)));
        answerTable.getColumnModel().getColumn(ANSWER_COL_IMAGE).setCellRenderer(imageRenderer);
        answerTable.setColumnEditor(ANSWER_COL_IMAGE, new AnswerImageCellEditor(answerTable.getColumnConfig(ANSWER_COL_IMAGE)));
        answerTable.setRowHeight(26);
    }

    /**
     * Runs after injection, so the repositories are available. Clearing, loading, then selecting
     * row 0 triggers the answer load before the dialog is shown.
     */
    @PostConstruct
    private void start() {
        ajustarControles();
        loadQuestionRevisions(questionId);
        setFoco();
        setVisible(true);
    }

    // Visualización del icono de expansión del texto
    private class LabelCellRenderer extends SubtleBackgroundCellRenderer {
        @Override public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                 final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            final ChangeType revisionType = ChangeType.fromDisplayName(table == questionTable ?
                    (String) questionModel.getValueAt(row, QUESTION_COL_OPERATION) : (String) answerModel.getValueAt(row, ANSWER_COL_OPERATION));
            expandLabel.setBackground(isSelected ? revisionType.getSelectionColor() : revisionType.getColor());
            expandLabel.setIcon(expandIcon);

            return expandLabel;
        }
    }

    // Visualización del icono de previsualización de la imagen
    private class ImagePreviewRenderer extends SubtleBackgroundCellRenderer {
        @Override public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                 final boolean isSelected, final boolean hasFocus, final int row, final int column) {

            final ChangeType revisionType = ChangeType.fromDisplayName(table == questionTable ?
                    (String) questionModel.getValueAt(row, QUESTION_COL_OPERATION) : (String) answerModel.getValueAt(row, ANSWER_COL_OPERATION));
            imagePreviewLabel.setBackground(isSelected ? revisionType.getSelectionColor() : revisionType.getColor());

            final Object revisionImage = table == questionTable ? getRevisionImage(questionModel, row) : getRevisionImage(answerModel, row);
            imagePreviewLabel.setIcon(revisionImage == null ? viewDisabledIcon : viewIcon);

            return imagePreviewLabel;
        }
    }

    // Editor de las celdas de botón de expansión del texto
    private class QuestionExpandCellEditor extends AplTableCellEditor {
        private static final long serialVersionUID = 3160613105941665988L;

        public QuestionExpandCellEditor(final ColumnConfig column) {
            super(column);
        }

        @Override protected void setEditor(final ColumnConfig column) {
            delegate = new QuestionExpandDelegate(this, expandQuestionButton);
        }
    }

    // Delegado de la clase que gestiona la pulsación en el botón de expandir pregunta/respuesta
    private class QuestionExpandDelegate extends AbstractEditorDelegate<Void, JButton> {
        private static final long serialVersionUID = 8324572593580126693L;

        public QuestionExpandDelegate(final AplTableCellEditor parent, final JButton boton) {
            super(parent, boton);
            getComponent().addActionListener(this);
        }

        @Override public void actionPerformed(final ActionEvent e) {
            final boolean isQuestion = e.getSource() == expandQuestionButton;
            final AplTable table = isQuestion ? questionTable : answerTable;
            // Ending the edit first leaves the button cell before the dialog opens.
            table.editingStopped(null);
            Integer key = null;

            String text;
            Boolean latex;
            if (isQuestion) {
                text = (String) questionModel.getValueAt(questionTable.getSelectedRow(), QUESTION_COL_TEXT);
                latex = (Boolean) questionModel.getValueAt(questionTable.getSelectedRow(), QUESTION_COL_LATEX);
            } else {
                key = (Integer) answerModel.getValueAt(answerTable.getSelectedRow(), ANSWER_COL_NUMBER);
                text = (String) answerModel.getValueAt(answerTable.getSelectedRow(), ANSWER_COL_TEXT);
                latex = (Boolean) answerModel.getValueAt(answerTable.getSelectedRow(), ANSWER_COL_LATEX);
            }
            // The answer number is the title value for answers; questions and development answers
            // pass null.
            new ExtendedTextDialog(TCap.getInstance(), key == null ? null : String.valueOf(key), text, latex, true, false);
        }

        public Void emptyValue() {
            return null;
        }

        /**
         * The cell has no value to edit; the button only triggers an action.
         */
        @Override public void setValue(final Object value) {
        }

        @Override public Object getCellEditorValue() {
            return emptyValue();
        }
    }

    // Editor de las celdas de botón de visualización de la imagen
    private class ImageCellEditor extends AplTableCellEditor {

        private static final long serialVersionUID = 9055848367220422969L;

        public ImageCellEditor(final ColumnConfig column) {
            super(column);
        }

        @Override protected void setEditor(final ColumnConfig column) {
            delegate = new ImageViewDelegate(this, viewQuestionImageButton);
        }
    }

    /**
     * Reuses QuestionExpandDelegate with the answer button, which the delegate reads as an answer
     * click.
     */
    private class AnswerExpandCellEditor extends AplTableCellEditor {

        private static final long serialVersionUID = -3914474624979551730L;

        public AnswerExpandCellEditor(final ColumnConfig column) {
            super(column);
        }

        @Override protected void setEditor(final ColumnConfig column) {
            delegate = new QuestionExpandDelegate(this, expandAnswerButton);
        }
    }

    // Editor de las celdas de botón de visualización de la imagen de la respuesta
    private class AnswerImageCellEditor extends AplTableCellEditor {

        private static final long serialVersionUID = 7780112480433106049L;

        public AnswerImageCellEditor(final ColumnConfig column) {
            super(column);
        }

        @Override protected void setEditor(final ColumnConfig column) {
            delegate = new ImageViewDelegate(this, viewAnswerImageButton);
        }
    }

    // Delegado de la clase que gestiona la pulsación en el botón de ver imagen de la pregunta/respuesta
    private class ImageViewDelegate extends AbstractEditorDelegate<Void, JButton> {
        private static final long serialVersionUID = -4285464787999811767L;

        public ImageViewDelegate(final AplTableCellEditor parent, final JButton boton) {
            super(parent, boton);
            getComponent().addActionListener(this);
        }

        @Override public void actionPerformed(final ActionEvent e) {
            final boolean isQuestion = e.getSource() == viewQuestionImageButton;
            final AplTable table = isQuestion ? questionTable : answerTable;
            final AplTableModel tableModel = isQuestion ? questionModel : answerModel;
            // The editing row must be read before editingStopped, because JTable resets the
            // editing row to -1 when the editor is removed.
            final byte[] image = (byte[]) getRevisionImage(tableModel, table.getEditingRow());
            table.editingStopped(null);
            // Null means the row has no image at that revision, so nothing opens.
            if (image != null) {
                final AplImageField imageField = new AplImageField(new ImageIcon(image));
                imageField.setForm(QuestionHistoryDialog.this);
                imageField.showImageInNewFrame();
            }
        }

        public Void emptyValue() {
            return null;
        }

        @Override public void setValue(final Object value) {
        }

        @Override public Object getCellEditorValue() {
            return emptyValue();
        }
    }

    /**
     * Centres the date, time and difficulty cells and colours each row by its operation.
     */
    private class QuestionRowRenderer extends SubtleBackgroundCellRenderer {
        @Override public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                 final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            final java.awt.Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (column == QUESTION_COL_DATE || column == QUESTION_COL_TIME || column == QUESTION_COL_DIFFICULTY) {
                ((AplTableCellRenderer.InertLabel) component).setHorizontalAlignment(SwingConstants.CENTER);
            }
            // Cambiar el color del texto si la pregunta fue modificada
            if (column == QUESTION_COL_TEXT) {
                // Purple marks a MODIFICACION revision whose hidden modified flag is true.
                final boolean modificada = getRevisionOperation(questionModel, row, QUESTION_COL_OPERATION) == ChangeType.MODIFICACION &&
                        (Boolean) questionModel.getValueAt(row, QUESTION_COL_MODIFIED);
                if (modificada) {
                    ((AplTableCellRenderer.InertLabel) component).setForeground(new Color(143, 59, 236)); // Purple
                }
            }

            return component;
        }

        @Override protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
            final ChangeType revisionType = getRevisionOperation(questionModel, row, QUESTION_COL_OPERATION);

            return isSelected ? revisionType.getSelectionColor() : revisionType.getColor();
        }
    }

    /**
     * Centres the answer number and colours each row by its operation; shown answers carried from
     * earlier revisions use the NINGUNA colour.
     */
    private class AnswerRowRenderer extends SubtleBackgroundCellRenderer {
        @Override public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                                                                 final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            final java.awt.Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (column == ANSWER_COL_NUMBER) {
                ((AplTableCellRenderer.InertLabel) component).setHorizontalAlignment(SwingConstants.CENTER);
            }
            // Cambiar el color del texto si la respuesta fue modificada
            if (column == ANSWER_COL_TEXT) {
                // The purple text needs both a MODIFICACION operation and a true hidden modified
                // flag.
                final boolean modificada = getRevisionOperation(answerModel, row, ANSWER_COL_OPERATION) == ChangeType.MODIFICACION &&
                        (Boolean) answerModel.getValueAt(row, ANSWER_COL_MODIFIED);
                if (modificada) {
                    ((AplTableCellRenderer.InertLabel) component).setForeground(new Color(143, 59, 236)); // Purple
                }
            }

            return component;
        }

        @Override protected Color getBackgroundColor(final boolean isSelected, final int row, final int column) {
            final ChangeType revisionType = getRevisionOperation(answerModel, row, ANSWER_COL_OPERATION);

            return isSelected ? revisionType.getSelectionColor() : revisionType.getColor();
        }
    }

    /**
     * Cells stay read-only except the two button columns.
     */
    private class QuestionTableModel extends AplTableModel {

        private static final long serialVersionUID = 5518256326773641386L;

        public QuestionTableModel(final ColumnConfig... columns) {
            super(columns);
        }

        @Override public boolean isCellEditable(final int row, final int column) {
            // The expand column is always editable; the image column only when the row has a
            // resolved image, so clicks on a disabled icon do nothing.
            return column == QUESTION_COL_IMAGE && getRevisionImage(questionModel, row) != null || column == QUESTION_COL_EXPAND;
        }
    }

    private class AnswerTableModel extends AplTableModel {

        private static final long serialVersionUID = 8905197027739186713L;

        public AnswerTableModel(final ColumnConfig... columns) {
            super(columns);
        }

        @Override public boolean isCellEditable(final int row, final int column) {
            // Same rule for answers: the expand button always works, and the image button only
            // when an image exists.
            return column == ANSWER_COL_IMAGE && getRevisionImage(answerModel, row) != null || column == ANSWER_COL_EXPAND;
        }
    }

    /**
     * Reloads the answers for each settled question selection. It skips events while the selection
     * is still adjusting and skips a cleared selection (-1), which would break the row reads in
     * loadAnswerRevisions.
     */
    private class RowSelectionListener implements ListSelectionListener {
        @Override public void valueChanged(final ListSelectionEvent e) {
            if (!e.getValueIsAdjusting() && questionTable.getSelectedRow() != -1) {
                loadAnswerRevisions();
            }
        }
    }
}
