/*
 * Swing dialog that collects the options for importing a question bank from a file or exporting
 * one to a file. The code handles CSV, TXT, DOCX and GIFT, plus XLSX for import only. Spring
 * creates a new instance each time it is requested. The constructor builds the controls, and the
 * post-construct step loads the last saved settings and then syncs which controls are enabled. Two
 * item listeners keep the separator, the TXT layout panel and the images directory in step with
 * the chosen format, question type and numbering. The import and export buttons validate the input
 * and run a background worker that passes the questions, or a configured QuestionConverter, to a
 * follow-up dialog, and aceptar saves the current choices to a settings bean.
 */
package app.alumnos;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.ProcessException;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.misc.TextDocument;
import com.midanix.tcap.gui.main.TCap;

import app.alumnos.importacion.FileImportDialog;
import app.alumnos.importacion.ExportarPreguntasDialog;
import app.alumnos.importacion.ImportarPreguntasDialog;
import app.alumnos.importacion.QuestionConverter;
import app.alumnos.importacion.ExamQuestion;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.enums.TipoPregunta;
import app.bean.ImportExportQuestionsSettings;
import app.exam2.ExamUtils;
import app.exam2.ExamUtils.ExportFormat;
import app.exam2.ExamUtils.NumberingType;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Dialog that is used to select some parameters that will control how the
 * exporting / importing of the questions bank takes place.
 */
@Component
@Scope("prototype")
public class ImportExportQuestionsDialog extends FileImportDialog {

	private static final long serialVersionUID = 8944162642584360769L;

	/** Maximum length for a single character field. */
    private static final int MAX_SINGLE_CHAR_LENGTH = 1;

    /** Maximum length for the 'following' fields. */
    private static final int MAX_FOLLOWING_LENGTH = 5;

    /** Key constant to show import panel. */
    private static final String CARD_IMPORT = "cardImportar";

    /** Key constant to show export panel. */
    private static final String CARD_EXPORT = "cardExportar";

    /**
     * Question type; when it is not TEST, the answer controls are hidden and the format is forced
     * to TXT.
     */
    private AplComboBox<TipoPregunta> typeCombo;
    /**
     * Numbering style a question starts with; CARACTER enables questionStartField, and the other
     * styles clear it.
     */
    private AplComboBox<NumberingType> questionStartCombo;
    private AplComboBox<NumberingType> answerStartCombo;
    /**
     * Kept so updateTestControls can hide the answers label together with the other answer
     * controls.
     */
    private AplLabel answerStartLabel;
    /**
     * Directory holding the images; it is only used for TXT export and is hidden in import mode.
     */
    private AplTextField imagesField;
    private AplTextField questionStartField;
    private AplTextField answerStartField;
    private AplTextField questionFollowingField;
    private AplTextField answerFollowingField;
    private JButton imagesButton;
    private JButton importButton;
    private JButton exportButton;
    private JCheckBox questionSequentialCheck;
    private JCheckBox answerSequentialCheck;
    private JCheckBox questionBlankLineCheck;
    private JCheckBox answerBlankLineCheck;
    private JCheckBox questionImageCheck;
    private JCheckBox answerImageCheck;
    /**
     * Panel with the TXT layout options; setPanelEnabled enables it only while TXT is the selected
     * format.
     */
    private JPanel txtPanel;

    /**
     * Created when the field is initialised, so it already exists when initComponents registers it
     * on the four combos.
     */
    private final ComboChangeListener comboListener = new ComboChangeListener();
    /**
     * Registered on both image check boxes; it ignores its event, so other code also calls it
     * directly with null.
     */
    private final ImageCheckListener imageListener = new ImageCheckListener();

    /**
     * The center, subject and course references are never read here; they are only passed on to
     * the follow-up import or export dialog.
     */
    private final CenterRef centerItem;
    private final SubjectRef subjectItem;
    private final CourseOption courseItem;
    private final Long topicId;
    /**
     * Fixed for the dialog's lifetime; it decides which buttons card, title and images controls
     * are shown, whether XLSX is offered and whether salir reopens the questions form.
     */
    private final boolean importing; // true if Importing, false exporting
    /**
     * Written by the import worker, either directly or inside readSpreadsheetColumns, and then
     * read back in the same construct call.
     */
    private List<ExamQuestion> questions; // list of questions

    /**
     * Constructor Dialogo.
     *
     * @param padre             parent dialog for this dialog.
     * @param centroItemDto     item of table centers.
     * @param asignaturaItemDto asignatura item of table subjects (asignaturas).
     * @param cursoItemDto      course item
     * @param idTema            id of the topic.
     * @param importar          true if the operation is to import questions, false
     *                          if it is to export them.
     */
    public ImportExportQuestionsDialog(final Window padre, final CenterRef centroItemDto,
            final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto, final Long idTema,
            final boolean importar) {
        // The base class loads the form layout from the given resource, so the named components
        // that initComponents looks up already exist.
        super(padre, "jfd/ImportarExportarPreguntas.jfd", "ImportarExportarPreguntas"); //$NON-NLS-1$ //$NON-NLS-2$
        // The references and the mode flag must be stored before initComponents runs, because it
        // reads importing to choose the visible card, title and formats.
        this.centerItem = centroItemDto;
        this.subjectItem = asignaturaItemDto;
        this.courseItem = cursoItemDto;
        this.topicId = idTema;
        importing = importar;
        initComponents();
        // Tab order follows the form's logical layout, from type and format through the
        // question/answer pairs to the images directory.
        setFocusTraversalPolicy(new java.awt.Component[] { typeCombo, comboFormato, campoSeparador, campoFichero,
                questionStartCombo, questionStartField, answerStartCombo, answerStartField, questionSequentialCheck,
                answerSequentialCheck, questionFollowingField, answerFollowingField, questionBlankLineCheck,
                answerBlankLineCheck, questionImageCheck, answerImageCheck, imagesField });
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base dialog handles its own buttons first; the checks below only catch the three
        // buttons this class adds.
        super.actionPerformed(e);
        if (e.getSource() == imagesButton) {
            browseImages();
        } else if (e.getSource() == importButton) {
            runImport();
        } else if (e.getSource() == exportButton) {
            runExport();
        }
    }

    @Override
    public void salir() {
        super.salir();
        dispose();
        // Export leaves no follow-up screen, so only import reopens the questions form.
        if(importing) {
        	TCap.getInstance().showDialog(TCap.getInstance().getQuestionsForm());
        }
    }

    @Override
    public void setFoco() {
        typeCombo.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        comboListener.updateFormatControls();
        // The listener ignores its event, so null is passed to recompute whether the images field
        // and button are enabled.
        imageListener.itemStateChanged(null);
        questionBlankLineCheck.setSelected(false);
        // The blank line after a question cannot be chosen, so it is forced off and locked.
        questionBlankLineCheck.setEnabled(false);
        // La línea en blanco tras las respuestas separa las preguntas (la exportación TXT siempre la escribe)
        answerBlankLineCheck.setSelected(true);
        answerBlankLineCheck.setEnabled(false);
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, //
                Misc.getBundle("msg.enDesarrolloAyuda"), // $NON-NLS-1$
                Misc.getBundle("msg.informacion"), // $NON-NLS-1$
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Returns true only when the file path and the options for the selected format are usable. On
     * the first failure it shows a warning and moves the focus to the offending field, and later
     * checks are skipped. With importar false, a missing parent folder is created and a missing
     * extension is appended.
     */
    protected boolean validateInput(final boolean importar) {
        if (!super.validarFichero()) {
            return false;
        }

        File file = new File(campoFichero.getText());
        if (importar) {
            // For import, the path must point to a file that exists, not a folder and not a new
            // name.
            if (!file.isFile() || !file.exists()) {
                AplOptionPane.showDialog(getContentPane(), // $NON-NLS-1$
                        Misc.getBundle("msg.ficheroIncorrecto"), // $NON-NLS-1$
                        Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                        JOptionPane.WARNING_MESSAGE);
                campoFichero.requestFocus();
                return false;
            }
        } else {
            // For export, the target may be new, but it cannot be a folder.
            if (file.isDirectory()) {
                AplOptionPane.showDialog(getContentPane(), // $NON-NLS-1$
                        Misc.getBundle("msg.directorioIncorrecto"), // $NON-NLS-1$
                        Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                        JOptionPane.WARNING_MESSAGE);
                campoFichero.requestFocus();
                return false;
            }
            // Missing parent folders for the export file are created here, before the export
            // dialog runs.
            if (!file.getAbsoluteFile().getParentFile().exists()) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            } else {
                // validate the filename
                if (!MiscComponent.checkValidFilename(getContentPane(), campoFichero.getText())) {
                    campoFichero.requestFocus();
                    return false;
                }
                // A name with no extension gets the extension of the selected format; for example,
                // "bank" with CSV gets the CSV extension.
                if (FilenameUtils.getExtension(campoFichero.getText()).isEmpty()) {
                    campoFichero.setText(Misc.getFileWithExtension(file,
                            ((ExportFormat) comboFormato.getSelectedItem()).getExtension()));
                }
            }
        }

        // Verify if the separator requirements are met
        switch (((ExportFormat) comboFormato.getSelectedItem())) {
        case CSV:
            // CSV needs a separator, because the converter splits fields on its first character.
            if (campoSeparador.isEmpty()) {
                AplOptionPane.showDialog(getContentPane(), //
                        Misc.getBundle("msg.requerido", campoSeparador.getToolTipText()), // $NON-NLS-1$
                        Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                        JOptionPane.WARNING_MESSAGE);
                campoSeparador.requestFocus();
                return false;
            }
            break;
        case TXT:
            // The images directory is only required when exporting TXT with question or answer
            // images ticked, and it must be an existing folder.
            if (!importar && (questionImageCheck.isSelected() || answerImageCheck.isSelected())) {
                if (imagesField.isEmpty()) {
                    AplOptionPane.showDialog(getContentPane(), // $NON-NLS-1$
                            Misc.getBundle("msg.requerido", imagesField.getToolTipText()), // $NON-NLS-1$
                            Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                            JOptionPane.WARNING_MESSAGE);
                    imagesField.requestFocus();
                    return false;
                }
                if (!new File(imagesField.getText()).isDirectory()) {
                    AplOptionPane.showDialog(getContentPane(), // $NON-NLS-1$
                            Misc.getBundle("msg.directorioIncorrecto"), // $NON-NLS-1$
                            Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                            JOptionPane.WARNING_MESSAGE);
                    imagesField.requestFocus();
                    return false;
                }
            }
            // With CARACTER numbering, the start character comes from the text field, so an empty
            // field leaves nothing to mark where a question starts.
            if (NumberingType.CARACTER.equals(questionStartCombo.getSelectedItem()) && questionStartField.isEmpty()) {
                AplOptionPane.showDialog(getContentPane(), //
                        Misc.getBundle("msg.requerido", questionStartField.getToolTipText()), // $NON-NLS-1$
                        Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                        JOptionPane.WARNING_MESSAGE);
                questionStartField.requestFocus();
                return false;
            }
            // The answer start character is only checked for TEST questions, because the answer
            // controls are hidden for other types.
            if (typeCombo.getSelectedItem() == TipoPregunta.TEST && NumberingType.CARACTER.equals(answerStartCombo.getSelectedItem()) && answerStartField.isEmpty()) {
                AplOptionPane.showDialog(getContentPane(), // $NON-NLS-1$
                        Misc.getBundle("msg.requerido", answerStartField.getToolTipText()), // $NON-NLS-1$
                        Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                        JOptionPane.WARNING_MESSAGE);
                answerStartField.requestFocus();
                return false;
            }
            break;
        // DOCX, GIFT and XLSX need no checks beyond the file path.
        default:
        }
        return true;
    }

    /**
     * Supplies the key handler that adds the browse, import and export shortcuts; createKeyHandler
     * returns it to the base dialog.
     */
    protected FileDialogKeyHandler inicializarComponentes() {
        return new ShortcutKeyHandler();
    }

    @Override
    protected void aceptar() {
        ImportExportQuestionsSettings settings = new ImportExportQuestionsSettings();
        settings.setFormat((ExportFormat) comboFormato.getSelectedItem());

        // For any format other than CSV, the separator field is empty, so the value stashed in the
        // client property is saved instead. For example, ";" typed under CSV and then hidden by
        // choosing TXT is still saved as ";".
        settings.setSeparator(comboFormato.getSelectedItem() == ExportFormat.CSV ? //
                campoSeparador.getText() : //
                (String) campoSeparador.getClientProperty(""));

        // Only the import path is remembered; on export, loadSettings always starts from the
        // default user folder.
        if (importing) {
            settings.setFile(campoFichero.getText());
        }

        settings.setQuestionStart((NumberingType) questionStartCombo.getSelectedItem());
        settings.setQuestionChar(questionStartField.getText());
        settings.setSequentialQuestion(questionSequentialCheck.isSelected());
        settings.setQuestionFollow(questionFollowingField.getText());
        settings.setBlankLineQuestion(questionBlankLineCheck.isSelected());
        settings.setImageQuestion(questionImageCheck.isSelected());

        settings.setAnswerStart((NumberingType) answerStartCombo.getSelectedItem());
        settings.setAnswerChar(answerStartField.getText());
        settings.setSequentialAnswer(answerSequentialCheck.isSelected());
        settings.setAnswerFollow(answerFollowingField.getText());
        settings.setBlankLineAnswer(answerBlankLineCheck.isSelected());
        settings.setImageAnswer(answerImageCheck.isSelected());

        settings.setImages(imagesField.getText());

        // ficheroBean comes from the base dialog and names where this settings bean is saved.
        Misc.saveBean(ficheroBean, settings);
    }

    /**
     * Select the directory with the images
     */
    private void browseImages() {
        // Only folders can be picked; the chooser opens in the current images folder, or in the
        // chooser's default folder when the field is empty.
        JFileChooser chooser = new JFileChooser();
        ExamUtils.configureFileChooser(chooser);
        chooser.setDialogTitle(imagesField.getToolTipText());
        chooser.setCurrentDirectory(imagesField.isEmpty() ? null : new File(imagesField.getText()));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
            imagesField.setText(chooser.getSelectedFile().toString());
        }
        // The focus returns to the field whether or not a folder was chosen.
        imagesField.requestFocus();
    }

    /**
     * Run the import process
     */
    private void runImport() {
        // Moving the focus to the general panel first makes any field being edited lose focus
        // before its text is read.
        pnlGeneral.requestFocus();

        if (validateInput(true)) {
            // The loading message is set before the worker starts; the worker's finished step
            // resets the controls afterwards.
            cargandoDatos(Misc.getBundle("ImportarExportarPreguntas.importando")); // $NON-NLS-1$

            // Find who are the wrong columns headers
            ((new AbstractAplSwingWorker<FileImportDialog.ResultadoImportacion, Object>(CLASE + ".btnImportar") { // $NON-NLS-1$

                @Override
                public FileImportDialog.ResultadoImportacion construct() throws Exception {
                    String[] wrongColumns = new String[] {};

                    // Read data from the file
                    if (comboFormato.getSelectedItem() == ExportFormat.XLSX) {
                        wrongColumns = readSpreadsheetColumns();
                    } else {
                        // Read the questions from the file
                        questions = readQuestions(buildImporter());
                    }

                    // A read error in readSpreadsheetColumns sets questions to null and returns a
                    // null array, and this check returns before that array is used. A CSV file the
                    // converter rejects also ends here, because readQuestions returns null for it.
                    if (questions == null || questions.isEmpty()) {
                        return FileImportDialog.ResultadoImportacion.SIN_DATOS;
                    }

                    // If some headers could not be identified, then show it
                    StringBuilder builder = new StringBuilder();
                    // Blank header cells give empty strings; they are skipped so only named but
                    // unknown headers are listed, one per line.
                    for (String column : wrongColumns) {
                        if (column.length() != 0) {
                            builder.append(column).append("\n");
                        }
                    }
                    // Unknown headers are only reported: their cells were already skipped during
                    // the read, and the import goes on after the user continues.
                    if (builder.length() != 0) {
                        ask((OptionDialog) new AplOptionPane(getContainer(), // $NON-NLS-1$
                                Misc.getBundle("msg.columnasErroneas", builder.toString()), // $NON-NLS-1$
                                Misc.getBundle("msg.informacion"), // $NON-NLS-1$
                                JOptionPane.INFORMATION_MESSAGE, AplOptionPane.Opcion.CONTINUE,
                                0));
                    }

                    // The preview dialog receives the read questions and the selected type, and
                    // its Boolean answer decides between ACEPTADO and CANCELADO.
                    return ((Boolean) ask((ImportarPreguntasDialog) TCap.resolveBean("datosImportarPreguntas", ImportarPreguntasDialog.class, TCap.getInstance(), //
                            centerItem, subjectItem, courseItem, topicId, questions, typeCombo.getSelectedItem()))) //
                                    .booleanValue() ? //
                                            FileImportDialog.ResultadoImportacion.ACEPTADO : //
                                            FileImportDialog.ResultadoImportacion.CANCELADO;
                }

                @Override
                public void finished(final FileImportDialog.ResultadoImportacion data) {
                    // With no result, the controls are only reset; the dialog stays open and the
                    // focus is left as it is.
                    if (data == null) {
                        ajustarControles();

                    } else if (data == FileImportDialog.ResultadoImportacion.ACEPTADO) {
                        AplOptionPane.showDialog(getContainer(), //
                                Misc.getBundle("Importador.msg.importar"), // $NON-NLS-1$
                                Misc.getBundle("msg.informacion"), // $NON-NLS-1$
                                JOptionPane.INFORMATION_MESSAGE);

                        // A successful import closes this dialog, and salir then reopens the
                        // questions form.
                        salir();

                    } else {
                        if (data == FileImportDialog.ResultadoImportacion.SIN_DATOS) {
                            AplOptionPane.showDialog(getContainer(), //
                                    Misc.getBundle("msg.errorImportarFichero"), // $NON-NLS-1$
                                    Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                                    JOptionPane.WARNING_MESSAGE);
                        }
                        // After a cancel or an empty file, the dialog stays open with its controls
                        // and focus reset so the user can adjust the options and retry.
                        ajustarControles();
                        setFoco();
                    }
                }

            })).execute(getContentPane());
        }
    }

    /**
     * Run the export process
     */
    private void runExport() {
        pnlGeneral.requestFocus();

        // Unlike import, no loading message is set; all the work happens in the export dialog
        // opened from construct.
        if (validateInput(false)) {
            ((new AbstractAplSwingWorker<FileImportDialog.ResultadoImportacion, Boolean>(CLASE + ".btnExportar") { // $NON-NLS-1$

                @Override
                public FileImportDialog.ResultadoImportacion construct() throws IOException {

                    // The exporter is built inside the worker; the export dialog also gets the
                    // type, the format and the images folder, and its Boolean answer maps to
                    // ACEPTADO or CANCELADO.
                    return ((Boolean) ask((ExportarPreguntasDialog) TCap.resolveBean("datosExportarPreguntas", //$NON-NLS-1$
                            ExportarPreguntasDialog.class, TCap.getInstance(), centerItem, subjectItem, courseItem, //
                            buildExporter(), typeCombo.getSelectedItem(), comboFormato.getSelectedItem(), //
                            imagesField.getText()))) //
                                    .booleanValue() ? //
                            FileImportDialog.ResultadoImportacion.ACEPTADO : //
                            FileImportDialog.ResultadoImportacion.CANCELADO;
                }

                @Override
                protected void exceptionManagement(final Exception e) {
                    // Only ProcessException messages are shown to the user, as warnings; other
                    // exceptions get no dialog from this override.
                    if (e instanceof ProcessException) {
                        AplOptionPane.showDialog(getContentPane(), //
                                e.getLocalizedMessage(), //
                                Misc.getBundle("msg.aviso"), // $NON-NLS-1$
                                JOptionPane.WARNING_MESSAGE);
                    }
                }

                @Override
                public void finished(final FileImportDialog.ResultadoImportacion data) {
                    // The success message only appears for ACEPTADO; in every case the controls
                    // are reset and the dialog stays open for another export.
                    if (data != null && data == FileImportDialog.ResultadoImportacion.ACEPTADO) {
                        AplOptionPane.showDialog(getContentPane(), //
                                Misc.getBundle("Importador.msg.exportar"), // $NON-NLS-1$
                                Misc.getBundle("msg.informacion"), // $NON-NLS-1$
                                JOptionPane.INFORMATION_MESSAGE);
                    }

                    ajustarControles();
                }

            })).execute(getContentPane());
        }
    }

    /**
     * Build and initialize a QuestionConverter object that will be used to import
     * the questions.
     *
     * @return a QuestionConverter object filled with all the data.
     * @throws IOException if the object could not be initialized
     */
    private QuestionConverter buildImporter() throws IOException {
        // Configures a converter for reading. For example, the separator is the first character of
        // the field, or a space when the field is empty, and the start markers come from
        // comboValue.
        QuestionConverter converter = new QuestionConverter();
        converter.setSeparator(campoSeparador.isEmpty() ? ' ' : campoSeparador.getText().charAt(0));
        // The encoding is only set when leerCodificacion returns one, so otherwise the converter
        // keeps its own default.
        String encoding = leerCodificacion(true);
        if (encoding != null) {
            converter.setEncoding(encoding);
        }
        converter.setFileName(campoFichero.getText());

        // Questions and answers are described the same way: a start marker, whether the numbering
        // is sequential, the text that follows it, a blank line after it, and whether it has an
        // image.
        converter.setStartQ(comboValue(questionStartCombo));
        converter.setStartQSeq(questionSequentialCheck.isSelected());
        converter.setStartQFollowedBy(questionFollowingField.getText(false));
        converter.setStartQFollowedByBlankLine(questionBlankLineCheck.isSelected());
        converter.setImageQ(questionImageCheck.isSelected());

        converter.setStartA(comboValue(answerStartCombo));
        converter.setStartASeq(answerSequentialCheck.isSelected());
        converter.setStartAFollowedBy(answerFollowingField.getText(false));
        converter.setStartAFollowedByBlankLine(answerBlankLineCheck.isSelected());
        converter.setImageA(answerImageCheck.isSelected());

        return converter;
    }

    /**
     * Load the settings from the ImportExportQuestionsSettings object and update the
     * dialog.
     */
    private void loadSettings() {
        // Allows reload the fields with the previous data.
        ImportExportQuestionsSettings bean = (ImportExportQuestionsSettings) getBean(ImportExportQuestionsSettings.class);
        // The question type always starts at TEST, whatever was used last time.
        typeCombo.setSelectedItem(TipoPregunta.TEST);
        // XLSX was removed from the format combo in export mode, so a saved XLSX format falls back
        // to CSV there.
        if (!importing && bean.getFormat() == ExportFormat.XLSX) {
            comboFormato.setSelectedItem(ExportFormat.CSV);
        } else {
            comboFormato.setSelectedItem(bean.getFormat());
        }
        // The saved separator is also stashed in the client property, so choosing CSV later can
        // put it back even after another format cleared the field.
        if (bean.getSeparator() != null) {
            campoSeparador.putClientProperty("", bean.getSeparator()); //$NON-NLS-1$
        }
        campoSeparador.setText(bean.getSeparator());

        campoFichero.setText(Misc.getDefaultUserFolder());
        // When importing, get path of last bank file used.
        campoFichero.setText(importing && bean.getFile() != null ? bean.getFile() : Misc.getDefaultUserFolder());

        questionStartCombo.setSelectedItem(bean.getQuestionStart());
        questionStartField.setText(bean.getQuestionChar());
        questionSequentialCheck.setSelected(bean.isSequentialQuestion());
        questionFollowingField.setText(bean.getQuestionFollow());
        questionBlankLineCheck.setSelected(bean.isBlankLineQuestion());
        questionImageCheck.setSelected(bean.isImageQuestion());

        answerStartCombo.setSelectedItem(bean.getAnswerStart());
        answerStartField.setText(bean.getAnswerChar());
        answerSequentialCheck.setSelected(bean.isSequentialAnswer());
        answerFollowingField.setText(bean.getAnswerFollow());
        answerBlankLineCheck.setSelected(bean.isBlankLineAnswer());
        answerImageCheck.setSelected(bean.isImageAnswer());

        imagesField.setText(bean.getImages());
    }

    /**
     * Helper method used to get the value for an AplComboBox
     *
     * @param cmb a numbering type combo box.
     * @return the corresponding String.
     */
    private String comboValue(final AplComboBox<NumberingType> cmb) {
        // Turns the numbering choice into the marker text the converter expects: NUMERICO gives
        // "1", ALFABETICO gives "A", and CARACTER gives the typed character, for example "*". The
        // switch expression has no default, so these three cases cover every constant, and a null
        // selection throws.
        return switch ((NumberingType) cmb.getSelectedItem()) {
        case NUMERICO -> "1"; // $NON-NLS-1$
        case ALFABETICO -> "A"; // $NON-NLS-1$
        // The combo is identified by reference, so the right character field is read for the
        // question or the answer combo.
        case CARACTER -> cmb == questionStartCombo ? questionStartField.getText() : answerStartField.getText();
        };
    }

    /**
     * Build and initialize a QuestionConverter object in order to export the
     * questions.
     *
     * @return a QuestionConverter object with all data collected.
     * @throws IOException if the object could not be initialized
     */
    private QuestionConverter buildExporter() throws IOException {
        // Same as buildImporter, except that the encoding is always set and the image flags are
        // forced off unless the format is TXT.
        QuestionConverter converter = new QuestionConverter();
        converter.setSeparator(campoSeparador.isEmpty() ? ' ' : campoSeparador.getText().charAt(0));
        converter.setEncoding(leerCodificacion(false));
        converter.setFileName(campoFichero.getText());

        converter.setStartQ(comboValue(questionStartCombo));
        converter.setStartQFollowedBy(questionFollowingField.getText(false));
        converter.setStartQSeq(questionSequentialCheck.isSelected());
        converter.setStartQFollowedByBlankLine(questionBlankLineCheck.isSelected());
        // Images can only be exported with TXT; for any other format the flag is false even if the
        // hidden check box is still ticked.
        converter.setImageQ(comboFormato.getSelectedItem() == ExportFormat.TXT ? questionImageCheck.isSelected() : false);

        converter.setStartA(comboValue(answerStartCombo));
        converter.setStartAFollowedBy(answerFollowingField.getText(false));
        converter.setStartASeq(answerSequentialCheck.isSelected());
        converter.setStartAFollowedByBlankLine(answerBlankLineCheck.isSelected());
        converter.setImageA(comboFormato.getSelectedItem() == ExportFormat.TXT ? answerImageCheck.isSelected() : false);

        return converter;
    }

    /**
     * Helper method to read all the questions from the file
     *
     * @param importer the object that will import the question.
     * @return a list with the questions read.
     * @throws Exception if the format of the file is not right
     */
    private List<ExamQuestion> readQuestions(final QuestionConverter importer) throws Exception {
        // CSV returns the preview entries only when importCsvQuestions reports success, and null
        // otherwise. TXT reads with answers only for TEST questions. XLSX is read elsewhere, so it
        // reaches default and gives null.
        return switch ((ExportFormat) comboFormato.getSelectedItem()) {
        case CSV -> importer.importCsvQuestions() ? importer.getPreviewEntries() : null;
        case DOCX -> importer.readQuestions();
        case GIFT -> importer.readGift();
        case TXT -> importer.readCsvQuestions(typeCombo.getSelectedItem() == TipoPregunta.TEST);
        default -> null;
        };
    }

    /**
     * Convert a row in the spreadsheet to a question
     *
     * @param fila     the row to be converted.
     * @param columnas the list with the information corresponding to each one of
     *                 the columns in the spreadsheet.
     * @return an object with the question information.
     */
    private ExamQuestion rowToQuestion(final XSSFRow fila, final List<QuestionColumn> columnas) {
        // Builds one question from a data row. Each cell is read through the column kind at the
        // same position, and cells with no matching known header are skipped.
        ExamQuestion question = new ExamQuestion();

        DataFormatter formatter = new DataFormatter();

        // Read columns
        for (int col = 0; col < fila.getLastCellNum(); col++) {
            // Skip empty cells and cells without a known header
            if (fila.getCell(col) == null || col >= columnas.size() || columnas.get(col) == null) {
                continue;
            }
            // DataFormatter gives the cell's text as displayed, so numbers and dates arrive as
            // formatted strings.
            String value = formatter.formatCellValue(fila.getCell(col));
            switch (columnas.get(col)) {
            case PREGUNTA -> question.parseQuestionText(value);
            case ETIQUETAS -> question.setTags(value);
            case DIFICULTAD -> question.parseDifficulty(value);
            // Every RESPUESTA column adds one answer, in column order; one leading and one
            // trailing double quote are stripped, so "\"Paris\"" becomes "Paris".
            case RESPUESTA -> {
                if (value.startsWith("\"")) { //$NON-NLS-1$
                    value = value.substring(1);
                }
                if (value.endsWith("\"")) { //$NON-NLS-1$
                    value = value.substring(0, value.length() - 1);
                }
                question.addAnswer(value);
            }
            // Do nothing when is a blank/unknown column
            default -> {
            }
            }
        }

        return question;
    }

    /**
     * Enables or disables the TXT panel and each of its direct children.
     */
    private void setPanelEnabled(final boolean habilitar) {
        txtPanel.setEnabled(habilitar);
        for (java.awt.Component comp : txtPanel.getComponents()) {
            comp.setEnabled(habilitar);
        }

        // Applied after the loop, so the answer blank-line box stays locked even when the rest of
        // the panel is enabled.
        answerBlankLineCheck.setEnabled(false);
    }

    /**
     * Read the list of columns headers for an Excel file.
     *
     * @return an array containing the columns headers that could not be matched by
     *         a QuestionColumn type , if everything goes fine, null if an exception
     *         happened.
     */
    private String[] readSpreadsheetColumns() {
        try {
            XSSFWorkbook excel = new XSSFWorkbook(new FileInputStream(campoFichero.getText()));
            XSSFSheet sheet = excel.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();

            // Get the list of unknown headers
            List<String> wrongHeaders = new ArrayList<>();

            // Get the list of columns
            List<QuestionColumn> columns = new ArrayList<>();
            XSSFRow headers = sheet.getRow(0);
            // A header matches a column kind when, after trimming, it equals the kind's name
            // ignoring case; for example, " respuesta " matches RESPUESTA.
            for (int col = 0; col < headers.getLastCellNum(); col++) {
                String header = formatter.formatCellValue(headers.getCell(col));
                boolean unknown = true;
                for (QuestionColumn column : QuestionColumn.values()) {
                    if (header.trim().equalsIgnoreCase(column.name())) {
                        columns.add(column);
                        unknown = false; // Is not an unknown column
                        break;
                    }
                }
                // An unknown header is recorded for the warning and still takes a slot, so header
                // positions keep lining up with cell positions.
                if (unknown) {
                    wrongHeaders.add(header);
                    // Keep the position so the cells stay aligned with their headers
                    columns.add(null);
                }
            }

            // Get all rows and convert them into questions
            questions = new ArrayList<>();
            // getLastRowNum is the index of the last row, so the loop is inclusive; rows missing
            // from the sheet are skipped.
            for (int row = 1; row <= sheet.getLastRowNum(); row++) {
                XSSFRow fila = sheet.getRow(row);
                if (fila != null) {
                    questions.add(rowToQuestion(fila, columns));
                }
            }

            excel.close();

            // An empty array means every header matched, or the header row had no cells.
            return wrongHeaders.toArray(new String[0]);

        } catch (Exception e) {
            AplLogger.LOG.error(e.getLocalizedMessage(), e);
            questions = null;
            return null;
        }
    }

    /**
     * Looks up the named components from the loaded form, sets their texts and tooltips, registers
     * the listeners, and adapts the form to import or export mode.
     */
    private void initComponents() {
        // Create all components

        // Panel general
        // Panel Pregunta/respuesta
        getLabel("lblTipo", "lblTipo.text"); //$NON-NLS-1$ //$NON-NLS-2$
        typeCombo = getComboBox("cmbTipo", TipoPregunta.comboValues(), "cmbTipoPregunta.toolTipText"); //$NON-NLS-1$
        // Type changes go through comboListener, which shows or hides the answer controls and, for
        // non-TEST types, forces TXT.
        typeCombo.addItemListener(comboListener);

        // Panel Fichero
        comboFormato.addItemListener(comboListener);
        if (!importing) {
            // Removed in export mode, so XLSX can only be chosen for import.
            comboFormato.removeItem(ExportFormat.XLSX);
        }
        etiquetaFichero.setText(Misc.getBundle("ImportarExportarPreguntas.lblFichero.text")); //$NON-NLS-1$
        MiscComponent.setToolTip(campoFichero,
                Misc.getBundle("ImportarExportarPreguntas.texFichero.toolTipText")); //$NON-NLS-1$

        // Panel Text
        txtPanel = getPanel("pnlTxt", "Importador.pnlTxt.title"); //$NON-NLS-1$ //$NON-NLS-2$

        getLabel("lblPreguntas", "preguntas"); //$NON-NLS-1$ //$NON-NLS-2$
        answerStartLabel = getLabel("lblRespuestas", "respuestas"); //$NON-NLS-1$ //$NON-NLS-2$

        // How question/answer starts
        getLabel("lblComienza"); //$NON-NLS-1$
        questionStartCombo = getComboBox("cmbPreguntaComienza", NumberingType.values()); //$NON-NLS-1$
        questionStartCombo.addItemListener(comboListener);
        questionStartField = getTextField("texPreguntaComienza", "texPreguntaComienza.toolTipText"); //$NON-NLS-1$
        // The one-character document keeps the start marker to a single character, for example
        // "*".
        questionStartField.setDocument(new TextDocument(MAX_SINGLE_CHAR_LENGTH));

        answerStartCombo = getComboBox("cmbRespuestaComienza", NumberingType.values()); //$NON-NLS-1$
        answerStartCombo.addItemListener(comboListener);
        answerStartField = getTextField("texRespuestaComienza", "texRespuestaComienza.toolTipText"); //$NON-NLS-1$
        answerStartField.setDocument(new TextDocument(MAX_SINGLE_CHAR_LENGTH));

        getLabel("lblSecuencial", "ImportarExportarPreguntas.lblSecuencial.text"); //$NON-NLS-1$ //$NON-NLS-2$
        questionSequentialCheck = getCheckBox("chkPreguntaSecuencial", ""); //$NON-NLS-1$ //$NON-NLS-2$
        MiscComponent.setToolTip(questionSequentialCheck,
                Misc.getBundle("ImportarExportarPreguntas.chkPreguntaSecuencial.toolTipText")); //$NON-NLS-1$
        answerSequentialCheck = getCheckBox("chkRespuestaSecuencial", ""); //$NON-NLS-1$ //$NON-NLS-2$
        MiscComponent.setToolTip(answerSequentialCheck,
                Misc.getBundle("ImportarExportarPreguntas.chkRespuestaSecuencial.toolTipText")); //$NON-NLS-1$

        getLabel("lblSeguido"); //$NON-NLS-1$
        questionFollowingField = getTextField("texPreguntaSeguido"); //$NON-NLS-1$
        // The 'following' fields accept up to MAX_FOLLOWING_LENGTH characters each.
        questionFollowingField.setDocument(new TextDocument(MAX_FOLLOWING_LENGTH));
        answerFollowingField = getTextField("texRespuestaSeguido"); //$NON-NLS-1$
        answerFollowingField.setDocument(new TextDocument(MAX_FOLLOWING_LENGTH));

        getLabel("lblLineaBlanco"); //$NON-NLS-1$
        questionBlankLineCheck = getCheckBox("chkPreguntaLineaBlanco", ""); //$NON-NLS-1$ //$NON-NLS-2$
        MiscComponent.setToolTip(questionBlankLineCheck,
                Misc.getBundle("ImportarExportarPreguntas.chkPreguntaLineaBlanco.toolTipText")); //$NON-NLS-1$
        answerBlankLineCheck = getCheckBox("chkRespuestaLineaBlanco", ""); //$NON-NLS-1$ //$NON-NLS-2$
        MiscComponent.setToolTip(answerBlankLineCheck,
                Misc.getBundle("ImportarExportarPreguntas.chkRespuestaLineaBlanco.toolTipText")); //$NON-NLS-1$

        getLabel("lblContieneImagen"); //$NON-NLS-1$
        questionImageCheck = getCheckBox("chkPreguntaImagen", ""); //$NON-NLS-1$ //$NON-NLS-2$
        MiscComponent.setToolTip(questionImageCheck,
                Misc.getBundle("ImportarExportarPreguntas.chkPreguntaImagen.toolTipText")); //$NON-NLS-1$
        questionImageCheck.addItemListener(imageListener);
        answerImageCheck = getCheckBox("chkRespuestaImagen", ""); //$NON-NLS-1$ //$NON-NLS-2$
        MiscComponent.setToolTip(answerImageCheck,
                Misc.getBundle("ImportarExportarPreguntas.chkRespuestaImagen.toolTipText")); //$NON-NLS-1$
        answerImageCheck.addItemListener(imageListener);
        AplLabel imagesLabel = getLabel("lblImagenes"); //$NON-NLS-1$
        imagesField = getTextField("texImagenes", "texImagenes.toolTipText", false); //$NON-NLS-1$
        // The button's shortcut text uses action code 19, which ShortcutKeyHandler maps to
        // clicking this button.
        imagesButton = getButton("btnImagenes", "btnExaminar.toolTipText", "examinar18", //$NON-NLS-1$
                AbstractKeyHandler.getText(19));
        // Hide the 'images' field in import mode
        if (importing) {
            imagesLabel.setVisible(false);
            imagesField.setVisible(false);
            imagesButton.setVisible(false);
        }

        // Panel de Botones
        JPanel panel = getPanel("pnlBotones"); //$NON-NLS-1$
        // Both buttons are created in every mode; the card shown below decides which one the user
        // sees.
        importButton = getButton("btnImportar", null, "importar22", //$NON-NLS-1$ //$NON-NLS-2$
                AbstractKeyHandler.getText(27));
        exportButton = getButton("btnExportar", null, "exportar22", //$NON-NLS-1$ //$NON-NLS-2$
                AbstractKeyHandler.getText(28));

        ((CardLayout) panel.getLayout()).show(panel, importing ? CARD_IMPORT : CARD_EXPORT);

        // Updated the dialog's title
        setTitle(Misc.getBundle("ImportarExportarPreguntas.title." + (importing ? "importar" : "exportar"))); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // Sizes the dialog relative to the application's general panel.
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    // --- listeners

    /**
     * Key handler that manages the shortcuts for the dialog.<br>
     */
    private class ShortcutKeyHandler extends FileDialogKeyHandler {

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            // The browse shortcut only acts while the key event comes from the images field.
            case 19: // browse shortcut
                if (e.getComponent() == imagesField) {
                    imagesButton.doClick();
                }
                break;
            case 27: // import shortcut
                importButton.doClick();
                break;
            case 28: // export shortcut
                exportButton.doClick();
                break;
            // The action does not match any of the ones managed.
            default:
                // Returning here leaves unhandled keys unconsumed for other listeners.
                return;
            }
            e.consume();
        }
    }

    private class ImageCheckListener implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            // The images field and its button are only usable while a question or answer image box
            // is ticked.
            imagesField.setEnabled(questionImageCheck.isSelected() || answerImageCheck.isSelected());
            imagesButton.setEnabled(questionImageCheck.isSelected() || answerImageCheck.isSelected());
        }
    }

    private class ComboChangeListener implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            java.awt.Component source = (java.awt.Component) e.getSource();
            if (e.getStateChange() == ItemEvent.SELECTED) {
                if (source == questionStartCombo) {
                    updateTextEnabled(questionStartCombo, questionStartField);
                } else if (source == answerStartCombo) {
                    updateTextEnabled(answerStartCombo, answerStartField);
                } else if (source == typeCombo) {
                    updateTestControls();
                } else {
                    updateFormatControls();
                }
            }
        }

        /**
         * Set the enabled state of the text field depending if the corresponding value
         * in the combo box is a character.
         *
         * @param cmb the numbering type combo box.
         * @param tex the text field linked to the combo box.
         */
        private void updateTextEnabled(final AplComboBox<NumberingType> cmb, final AplTextField tex) {
            // A disabled field is cleared, so a stale character is never passed to the converter;
            // an enabled field takes the focus so the user can type the character.
            tex.setEnabled(NumberingType.CARACTER.equals(cmb.getSelectedItem()));
            if (tex.isEnabled()) {
                tex.requestFocus();
            } else {
                tex.setText(null);
            }
        }

        /**
         * TEST questions keep the full answer controls and a free choice of format. Any other type
         * hides the answer controls, disables the format combo and forces TXT.
         */
        private void updateTestControls() {
            comboFormato.setEnabled(typeCombo.getSelectedItem() == TipoPregunta.TEST);
            answerStartLabel.setVisible(typeCombo.getSelectedItem() == TipoPregunta.TEST);
            answerStartCombo.setVisible(typeCombo.getSelectedItem() == TipoPregunta.TEST);
            answerStartField.setVisible(typeCombo.getSelectedItem() == TipoPregunta.TEST);
            answerSequentialCheck.setVisible(typeCombo.getSelectedItem() == TipoPregunta.TEST);
            answerFollowingField.setVisible(typeCombo.getSelectedItem() == TipoPregunta.TEST);
            answerBlankLineCheck.setVisible(typeCombo.getSelectedItem() == TipoPregunta.TEST);
            answerImageCheck.setVisible(typeCombo.getSelectedItem() == TipoPregunta.TEST);

            if (typeCombo.getSelectedItem() == TipoPregunta.TEST) {
                updateFormatControls();
            } else {
                // Choosing TXT fires this listener again through comboFormato when the format
                // actually changes, which runs updateFormatControls.
                comboFormato.setSelectedItem(ExportFormat.TXT);
            }
        }

        /**
         * Set the enabled status of some dialog's controls depending on which file
         * format was selected.
         */
        private void updateFormatControls() {
            // XLSX can only be imported, so the export button is disabled for it.
            exportButton.setEnabled(comboFormato.getSelectedItem() != ExportFormat.XLSX);
            // Before a format other than CSV clears the separator field, its text is stashed in
            // the client property so CSV can restore it.
            if (comboFormato.getSelectedItem() != ExportFormat.CSV && !campoSeparador.isEmpty()) {
                campoSeparador.putClientProperty("", campoSeparador.getText()); //$NON-NLS-1$
            }
            switch ((ExportFormat) comboFormato.getSelectedItem()) {
            case CSV:
                campoSeparador.setText((String) campoSeparador.getClientProperty("")); //$NON-NLS-1$
                campoSeparador.setEnabled(true);
                setPanelEnabled(false);
                break;
            case TXT:
                campoSeparador.setEnabled(false);
                campoSeparador.setText(null);
                setPanelEnabled(true);
                // The answer field is updated before the question field, so when both use CARACTER
                // the focus ends on the question field.
                updateTextEnabled(answerStartCombo, answerStartField);
                updateTextEnabled(questionStartCombo, questionStartField);
                // Image check boxes may have been re-enabled with the panel, so the images field's
                // enabled state is recomputed.
                imageListener.itemStateChanged(null);
                break;
            case GIFT:
            case XLSX:
                campoSeparador.setEnabled(false);
                campoSeparador.setText(null);
                setPanelEnabled(false);
                break;
            default:
            }
            // A file path, but not a folder, is rewritten through Misc.getFileWithExtension with
            // the new format's extension whenever the format changes.
            if (!campoFichero.isEmpty()) {
                File file = new File(campoFichero.getText());
                if (file.isDirectory()) {
                    // Nothing to do
                    return;
                }
                campoFichero.setText(Misc.getFileWithExtension(file,
                        ((ExportFormat) comboFormato.getSelectedItem()).getExtension()));
            }
        }
    }

    // --- initialization

    @PostConstruct
    private void init() {
        // Runs after the constructor and Spring's injection: settings are loaded first so that
        // ajustarControles computes enabled states from the restored values, and only then is the
        // dialog shown.
        loadSettings();
        ajustarControles();
        setVisible(true);
    }

    @Override
    protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
        // The base dialog asks for its key handler through this hook, and it gets the
        // ShortcutKeyHandler.
        return inicializarComponentes();
    }

    /**
     * Column kinds a spreadsheet header can name; headers are matched against these names ignoring
     * case and surrounding spaces.
     */
    private enum QuestionColumn {
        PREGUNTA, ETIQUETAS, DIFICULTAD, RESPUESTA
    }
}
