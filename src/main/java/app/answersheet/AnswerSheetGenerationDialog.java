/*
 * Drives a Swing dialog that collects a centre, subject, course and exam, plus sheet options, and
 * hands them to the exam repository to produce answer-sheet files. The four combos form a cascade.
 * Loading centres fills subjects, which fills courses, which fills exams; each step runs its query
 * in a background worker and starts the next step in its finish callback, and a user change at any
 * level restarts the cascade below it through ComboSelectionListener. Selecting an exam refreshes
 * the barcode range, the header preview and the output file name. Two modes follow the application
 * edition: with no edition students are picked per subject and course, and otherwise a barcode
 * code range is entered and checked for overlaps.
 */
package app.answersheet;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CodigoBarrasRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.alumnos.importacion.PdfSheetGenerator;
import app.alumnos.importacion.StudentSelectionDialog;
import app.bean.GenerateAnswerSheetBean;
import app.bean.GenerateIdSheetBean;
import app.bean.HeaderTemplateBean;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.ExamSession;
import app.dto.StudentDto;
import app.dto.SubjectRef;
import app.enums.EstadoExamen;
import app.enums.FileFormat;
import app.enums.SheetLanguage;
import app.exam.Subject;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.ExamUtils.IdentifierOption;
import app.exam2.ExamUtils.SheetTemplate;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a separate dialog instance on each lookup, so the per-dialog
 * state below (selections, saved student lists, loading flags) belongs to one opening only.
 */
@Component
@Scope("prototype")
public class AnswerSheetGenerationDialog extends AnswerSheetHeaderDialog {

    private static final long serialVersionUID = -3035349619729839055L;

    @Autowired
    private AlumnoCursoRepository alumnoCursoRepository;
    @Autowired
    private AsignaturaRepository asignaturaRepository;
    @Autowired
    private CentroRepository centroRepository;
    @Autowired
    private CodigoBarrasRepository codigoBarrasRepository;
    @Autowired
    private CursoRepository cursoRepository;
    @Autowired
    private ExamenRepository examenRepository;

    private AplComboBox<CenterRef> centroComboBox;
    private AplComboBox<SubjectRef> asignaturaComboBox;
    private AplComboBox<CourseOption> cursoComboBox;
    private AplComboBox<ExamSession> examenComboBox;
    private ButtonGroup tipoHojaGroup;
    private JButton selectStudentsButton;
    private JButton hojaCodigoBarrasButton;
    private JRadioButton identificadorRadio;
    private JRadioButton codigoBarrasRadio;

    /**
     * One listener is shared by all four combos and dispatches on the event source.
     */
    private final ComboSelectionListener comboListener = new ComboSelectionListener();
    private final RadioChangeListener radioListener = new RadioChangeListener();
    /**
     * Student choices made in the selection dialog, keyed by subject id and course id joined with
     * a hyphen; for example, subject 12 and course 7 give the key "12-7". A missing key means no
     * choice has been saved for that pair.
     */
    private final Map<String, List<StudentDto>> alumnosPorCurso = new HashMap<>();
    /**
     * Set while a load callback fills a combo, so that selection events raised by those additions
     * do not start a second load; the combo listener ignores SELECTED events while this is true.
     */
    private boolean cargandoCombos = false;
    /**
     * Stays true until the first non-empty exam list is shown. While true, each cascade step
     * selects the item whose id is in the combo's seleccionarId client property; after that, the
     * first item is selected instead.
     */
    private boolean seleccionarPrimero = true;

    /**
     * Components are built first because the focus order and initForm (reached through
     * selectDefaultLanguage) both use them. initForm stores the remembered ids as client
     * properties, which the later centre load reads.
     */
    public AnswerSheetGenerationDialog(final Window padre) {
        super(padre, "jfd/GenerarHojaRespuestas.jfd", "GenerarHojaRespuestas", "CabeceraPlantillaHojaRespuestas");

        crearComponentes();

        // Tab order runs top to bottom through the selection combos, the sheet type, the code and
        // template fields, the language and the output path.
        setFocusTraversalPolicy(new java.awt.Component[] { centroComboBox, asignaturaComboBox, cursoComboBox, examenComboBox, identificadorRadio, initialCodeField,
                quantityField, size140x2Radio, questionsField, answersField, columnsField, questionsPerColumnField, languageCombo, filePathField });

        selectDefaultLanguage();
        ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The parent handles its own buttons first; only the two buttons created in this class are
        // dispatched below.
        super.actionPerformed(e);

        if (e.getSource() == selectStudentsButton) {
            openStudentSelection();
        } else if (e.getSource() == hojaCodigoBarrasButton) {
            openBarcodeSheetDialog();
        }
    }

    @Override
    public void setFoco() {
        centroComboBox.requestFocus();
    }

    /**
     * Adds the mode-dependent controls to the parent's enabling, and keeps the increment, history,
     * browse and save buttons disabled while no exam is listed.
     */
    @Override
    protected void ajustarControles() {
        super.ajustarControles();

        updateButtons();
        incrementButton.setEnabled(examenComboBox.getItemCount() != 0);
        historyButton.setEnabled(examenComboBox.getItemCount() != 0);
        browseButton.setEnabled(examenComboBox.getItemCount() != 0);
        saveButton.setEnabled(examenComboBox.getItemCount() != 0);
    }

    @Override
    protected void setImageButtonsState(final boolean insertar) {
        super.setImageButtonsState(insertar);
        // Images can only be inserted when at least one exam is listed, whatever state the parent
        // set.
        insertImageButton.setEnabled(examenComboBox.getItemCount() != 0);
    }

    @Override
    protected void selectDefaultLanguage() {
        // initForm runs here so that the language selection below is applied after the form
        // defaults have been restored.
        initForm();

        languageCombo.setSelectedItem(ExamConfig.getInstance().getSheetLanguage());
    }

    @Override
    protected void initForm() {
        // The remembered ids are not applied yet. Each load callback reads its seleccionarId
        // property through ExamUtils.selectClientItem while seleccionarPrimero is still true.
        centroComboBox.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
        asignaturaComboBox.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
        cursoComboBox.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());
        examenComboBox.putClientProperty("seleccionarId", ExamConfig.getInstance().getExamId());

        defaultRange = (GenerateIdSheetBean) getBean(GenerateIdSheetBean.class, "GenerarHojaIdentificacion");
        sheetData = (HeaderTemplateBean) Misc.loadBean(HeaderTemplateBean.class, "CabeceraPlantillaHojaRespuestas");

        final GenerateAnswerSheetBean bean = (GenerateAnswerSheetBean) getBean(GenerateAnswerSheetBean.class);

        MiscComponent.setSelectedButton(tipoHojaGroup, bean.getSheetType());
        MiscComponent.setSelectedButton(sizeButtonGroup, bean.getTemplateType());

        // Custom size values are restored only for the dynamic template.
        if (bean.getTemplateType() == SheetTemplate.DINAMICA) {
            // A stored zero means the field was empty, so it is shown blank again; for example, 0
            // questions leaves the questions field empty instead of showing 0.
            questionsField.setNumber(bean.getQuestions() == 0 ? null : bean.getQuestions());
            answersField.setNumber(bean.getAnswers() == 0 ? null : bean.getAnswers());
            columnsField.setNumber(bean.getColumns() == 0 ? null : bean.getColumns());
            questionsPerColumnField.setNumber(bean.getQuestionsPerColumn() == 0 ? null : bean.getQuestionsPerColumn());
        }

        // The output path starts in the user's default folder, and normalizeFileName later renames
        // it after the selected exam.
        filePathField.setText(Paths.get(Misc.getDefaultUserFolder(), TEMPLATE_BUNDLE).toString());
    }

    @Override
    protected boolean validateForm() {
        final SheetTemplate option = (SheetTemplate) MiscComponent.getSelectedOption(sizeButtonGroup);

        if (option == SheetTemplate.DINAMICA && !ExamUtils.validateExamFields(getContentPane(), questionsField, answersField, columnsField,
                questionsPerColumnField)) {
            return false;
        }

        // In student-selection mode with barcodes chosen, generation is refused when the course
        // has no enrolled students or when an empty selection was saved for this subject and
        // course. A pair with no saved selection (null) passes this check.
        if (selectStudentsButton.isVisible() && codigoBarrasRadio.isSelected()
                && (!alumnoCursoRepository.existsByCurso(getSelectedCourse().getId()) || (getAlumnosPorCurso() != null && getAlumnosPorCurso().size() == 0))) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.alumnos"), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            cursoComboBox.requestFocus();
            return false;
        }

        // When the student button is hidden, the code-range fields are used instead, so the parent
        // checks the entered range.
        if (!selectStudentsButton.isVisible() && codigoBarrasRadio.isSelected() && !super.validateBarcodeRange()) {
            return false;
        }

        if (canOpenEditor() && super.validateForm()) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean canOpenEditor() {
        // Focus goes to the general panel before the checks, and each failed check then moves it
        // to the combo that needs a value.
        pnlGeneral.requestFocus();

        if (getSelectedSubject() == null) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", asignaturaComboBox.getToolTipText()), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            asignaturaComboBox.requestFocus();
            return false;
        }

        if (getSelectedExam() == null) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", examenComboBox.getToolTipText()), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            examenComboBox.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    protected boolean isTemplateValid() {
        // Element 1 of the exam's status codes is compared with the letter count of the chosen
        // layout. For the dynamic template the count equals the answers value, so 4 answers take
        // "ABCD" with length 4; fixed templates use their own letter string. The method returns
        // true when the two counts differ.
        final Integer[] examCounts = examenRepository.getStatusCodes(getSelectedExam().getId());
        final SheetTemplate size = (SheetTemplate) MiscComponent.getSelectedOption(sizeButtonGroup);

        if (examCounts[1] != (size == SheetTemplate.DINAMICA ? "ABCDE".substring(0, answersField.getNumber(true)).length()
                : size.getLetters().length())) {
            return true;
        }

        return false;
    }

    @Override
    protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
        // The returned handler adds the Ctrl+T and Ctrl+O shortcuts to the template handler's
        // keys.
        return new ShortcutKeyHandler();
    }

    @Override
    protected boolean isSaveBlocked() {
        // Comprobar si tiene algún rango que se solape con el manejado
        if (codigoBarrasRadio.isSelected()) {
            // A non-null result is an exam that already holds a code between the initial and final
            // codes; its text goes into the warning, and saving is blocked.
            final ExamSession overlap = codigoBarrasRepository.findResultado(getSelectedExam().getId(), initialCodeField.getText(),
                    finalCodeField.getText());
            if (overlap != null) {
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.rangoCodigoBarras", overlap.toString()), Misc.getBundle("msg.aviso"),
                        JOptionPane.WARNING_MESSAGE);
                initialCodeField.requestFocus();
                return true;
            }
        }

        return false;
    }

    @Override
    protected List<String> getOutputPaths() {
        // The header values captured by the last header preview are copied into the template bean
        // before it is passed to the repository.
        sheetData.setText1(currentHeaderPath);
        sheetData.setText2(currentHeaderText);

        // A barcode list is built only when an edition is set; with no edition the value stays
        // null and the saved student list carries the selection instead.
        final List barcodeList = TCap.getInstance().getEdition() == null ? null
                : buildBarcodeList(initialCodeField.getText(), quantityField.getNumber());

        SheetTemplate template = (SheetTemplate) MiscComponent.getSelectedOption(sizeButtonGroup);

        // For the repository call, the dynamic template is mapped to the fixed layout with the
        // same answer count; for example, 3 answers give HR_154x3. Any other count leaves DINAMICA
        // in place.
        if (template == SheetTemplate.DINAMICA) {
            if (answersField.getNumber(true) == 2) {
                template = SheetTemplate.HR_176x2;
            } else if (answersField.getNumber(true) == 3) {
                template = SheetTemplate.HR_154x3;
            } else if (answersField.getNumber(true) == 4) {
                template = SheetTemplate.HR_132x4;
            } else if (answersField.getNumber(true) == 5) {
                template = SheetTemplate.HR_110x5;
            }
        }

        // The course id is passed only in barcode mode, while the saved student list for the
        // current subject and course, possibly null, is passed in both modes.
        return examenRepository.listReportValues(((IdentifierOption) MiscComponent.getSelectedOption(tipoHojaGroup)).getIdentifierType(), template, sheetData,
                saveLogoToFile(currentHeaderIcon), getOutputFormat(), (SheetLanguage) languageCombo.getSelectedItem(), filePathField.getText(),
                codigoBarrasRadio.isSelected() ? getSelectedCourse().getId() : null, getAlumnosPorCurso(), barcodeList, questionsField.getNumber(true),
                answersField.getNumber(true), columnsField.getNumber(true), questionsPerColumnField.getNumber(true));
    }

    @Override
    protected Subject getSheetFormat() {
        // Loads the full subject together with its centre, whose name and image feed the header
        // preview. Returns null when no subject is selected or the lookup finds nothing.
        return getSelectedSubject() == null ? null : asignaturaRepository.findByIdWithCentro(getSelectedSubject().getId()).orElse(null);
    }

    @Override
    protected String getDefaultHeaderName() {
        // The selected exam's text serves as the default header line; with no exam selected the
        // result is null.
        return examenComboBox.getSelectedIndex() != -1 ? Misc.buildString(getSelectedExam().toString()) : null;
    }

    @Override
    protected void generateOutputs() {
        if (codigoBarrasRadio.isSelected()) {
            // In barcode mode, results stored for the selected exam within the initial-to-final
            // code range are deleted.
            codigoBarrasRepository.deleteResultado(getSelectedExam().getId(), initialCodeField.getText(), finalCodeField.getText());
        }
    }

    @Override
    protected void releaseResources() {
        // The selected ids go back to ExamConfig so that the next dialog preselects the same
        // centre, subject, course and exam through initForm; an empty selection stores null.
        ExamConfig.getInstance().setCenterId(centroComboBox.getSelectedIndex() == -1 ? null : ((CenterRef) centroComboBox.getSelectedItem()).getId());
        ExamConfig.getInstance().setSubjectId(asignaturaComboBox.getSelectedIndex() == -1 ? null : ((SubjectRef) asignaturaComboBox.getSelectedItem()).getId());
        ExamConfig.getInstance().setCourseId(cursoComboBox.getSelectedIndex() == -1 ? null : ((CourseOption) cursoComboBox.getSelectedItem()).getId());
        ExamConfig.getInstance().setExamId(examenComboBox.getSelectedIndex() == -1 ? null : ((ExamSession) examenComboBox.getSelectedItem()).getId());

        // A fresh bean is built on each release, so the size fields are set only when the dynamic
        // template is chosen.
        final GenerateAnswerSheetBean bean = new GenerateAnswerSheetBean();

        bean.setSheetType((IdentifierOption) MiscComponent.getSelectedOption(tipoHojaGroup));
        bean.setTemplateType((SheetTemplate) MiscComponent.getSelectedOption(sizeButtonGroup));

        if (bean.getTemplateType() == SheetTemplate.DINAMICA) {
            bean.setQuestions(questionsField.getNumber(true));
            bean.setAnswers(answersField.getNumber(true));
            bean.setColumns(columnsField.getNumber(true));
            bean.setQuestionsPerColumn(questionsPerColumnField.getNumber(true));
        }

        // Guardar las opciones de generacion
        Misc.saveBean(ficheroBean, bean);
    }

    @Override
    protected void printFile() {
        // Barcode sheets in a format other than PDF are not printed; a warning is shown instead.
        if (codigoBarrasRadio.isSelected() && getOutputFormat() != FileFormat.PDF) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.imprimir"), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            setFoco();
        } else {
            super.printFile();
        }
    }

    @Override
    protected void normalizeFileName() {
        final File file = new File(filePathField.getText());
        // Keeps the current folder and replaces the file name with the bundle pattern, filled with
        // the exam description or with TEMPLATE_BUNDLE when no exam is selected. The name always
        // ends in the PDF extension.
        final String nombre = getSelectedExam() == null ? TEMPLATE_BUNDLE : getSelectedExam().getDescription();
        filePathField.setText(Misc.buildString(FilenameUtils.getFullPath(file.getPath()),
                Misc.getBundle("GenerarHojaRespuestas.fichero", nombre), ".", FileFormat.PDF.getPrimaryExtension()));
    }

    @Override
    protected void openFile() {
        // For barcode output in another format, the folder that holds the chosen path is opened if
        // it exists, instead of a single file.
        if (codigoBarrasRadio.isSelected() && getOutputFormat() != FileFormat.PDF) {
            final File parent = new File(filePathField.getText()).getAbsoluteFile().getParentFile();
            if (parent.exists()) {
                Misc.openFile(parent);
            }
        } else {
            super.openFile();
        }
    }

    private void updateButtons() {
        // Student selection needs the button to be visible, at least one exam and the barcode
        // radio selected; the code fields depend on the barcode radio alone.
        selectStudentsButton.setEnabled(selectStudentsButton.isVisible() && examenComboBox.getItemCount() != 0 && codigoBarrasRadio.isSelected());
        initialCodeField.setEnabled(codigoBarrasRadio.isSelected());
        quantityField.setEnabled(codigoBarrasRadio.isSelected());
    }

    private void openBarcodeSheetDialog() {
        TCap.getInstance().showDialog(TCap.resolveBean("generarHojaCodigoBarras", BarcodeSheetDialog.class, TCap.getInstance(), this));
    }

    private void openStudentSelection() {
        // The selection dialog receives the current course and any earlier choice for this subject
        // and course.
        final StudentSelectionDialog dialog = TCap.resolveBean("seleccionarAlumnos", StudentSelectionDialog.class, TCap.getInstance(), getSelectedCourse().getId(),
                getAlumnosPorCurso());
        dialog.setVisible(true);
        // Accepting replaces the saved choice under the same subject-course key; cancelling leaves
        // the earlier choice untouched.
        if (dialog.isAccepted()) {
            alumnosPorCurso.put(getSelectedSubject().getId().toString() + "-" + getSelectedCourse().getId().toString(), dialog.getSelectedStudents());
        }
        cursoComboBox.requestFocus();
    }

    /**
     * Clears the subjects, fetches those of the selected centre in a worker, and on completion
     * fills the combo and continues with loadCursos. An empty result clears everything below
     * through limpiarSeleccion and stops the cascade.
     */
    private void loadAsignaturas() {
        asignaturaComboBox.removeAllItems();

        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {

            protected List<SubjectRef> fetchAsignaturas() throws Exception {
                return asignaturaRepository.findItemsByCentro(((CenterRef) centroComboBox.getSelectedItem()).getId());
            }

            protected void showAsignaturas(final List<SubjectRef> lista) {
                if (lista == null || lista.size() == 0) {
                    limpiarSeleccion();
                    return;
                }

                cargandoCombos = true;
                for (final SubjectRef asignatura : lista) {
                    asignaturaComboBox.addItem(asignatura);
                }
                // On the first pass the remembered subject is selected; on later passes the first
                // subject is.
                if (seleccionarPrimero) {
                    ExamUtils.selectClientItem(asignaturaComboBox);
                } else {
                    asignaturaComboBox.setSelectedIndex(0);
                }
                // The flag is cleared before loadCursos runs. loadCursos is called directly
                // because the selection events from the fill were suppressed.
                cargandoCombos = false;
                loadCursos();
            }

            @Override
            protected Object construct() throws Exception {
                return fetchAsignaturas();
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void finished(final List<SubjectRef> result) {
                showAsignaturas((List<SubjectRef>) result);
            }
        }.queue(getContentPane());
    }

    private void loadHeaderPreview() {
        if (sheetData.isSelected()) {
            // A header image chosen by the user takes the place of the generated banner.
            final File file = buildHeaderFile(sheetData.getSelectedImage());
            setHeaderFile(file);
            headerImageField.setImageIcon(new ImageIcon(file.getPath()));
        } else {
            try {
                final File file = FileMisc.createSessionFile("header", "jpg");
                final Subject subject = getSheetFormat();
                // Builds a banner from the subject name, the exam text, the dialog fonts and the
                // centre's logo when the centre has one.
                final PdfSheetGenerator captionImage = new PdfSheetGenerator(file.getPath(), subject.getName(), getDefaultHeaderName(), getTitleFont(), getTextFont(),
                        sheetData.isCentered1(), sheetData.isCentered2(),
                        subject.getCenter().getImagen() == null ? null : subject.getCenter().getImagen().getImagenIcon().getImage());
                final List warnings = captionImage.getWarnings();

                // The banner is written only when the generator reports no warnings. The three
                // header values recorded here are later copied into the sheet data by
                // getOutputPaths.
                if (warnings.isEmpty()) {
                    final File generatedFile = captionImage.writeBannerImage();
                    setHeaderFile(generatedFile);
                    headerImageField.setImageIcon(new ImageIcon(generatedFile.getPath()));
                    currentHeaderIcon = subject.getCenter().getImagen() == null ? null : subject.getCenter().getImagen().getImagenIcon();
                    currentHeaderPath = subject.getName();
                    currentHeaderText = getDefaultHeaderName();
                } else {
                    // When there are warnings, the problems are shown, the default header icon is
                    // restored, the recorded header values are cleared, and focus returns to the
                    // exam combo.
                    pnlGeneral.requestFocus();
                    ExamUtils.showProblems(getContentPane(), warnings);
                    headerImageField.setImageIcon(defaultHeaderIcon);
                    currentHeaderIcon = null;
                    currentHeaderPath = null;
                    currentHeaderText = null;
                    examenComboBox.requestFocus();
                }
            } catch (final Exception ex) {
                // Failures are only logged; the image buttons are still updated below.
                AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
            }
        }

        updateImageButtons();
    }

    private void loadCentros() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

            public List<CenterRef> fetchCentros() {
                // Cargar todos los rangos existentes
                usedRanges = codigoBarrasRepository.findFilasPorAlumno();

                // A valid user sees all centres because a null group is passed; any other user
                // sees only the centres of their own group.
                return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            public void showCentros(final List<CenterRef> lista) {
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
                            JOptionPane.INFORMATION_MESSAGE);
                    // With no centres the user is told and the cascade stops before any subject is
                    // loaded.
                    centroComboBox.setSelectedIndex(-1);
                    return;
                }

                cargandoCombos = true;
                for (final CenterRef centro : lista) {
                    centroComboBox.addItem(centro);
                }
                // Centres always go through the remembered-id selection, because this load runs
                // only once, from the @PostConstruct method.
                ExamUtils.selectClientItem(centroComboBox);
                cargandoCombos = false;
                loadAsignaturas();
            }

            @Override
            public Object construct() throws Exception {
                return fetchCentros();
            }

            @Override
            @SuppressWarnings("unchecked")
            public void finished(final List<CenterRef> result) {
                showCentros((List<CenterRef>) result);
            }
        }.queue(getContentPane());
    }

    private void loadCursos() {
        // Clears the courses, fetches those of the selected subject in a worker, fills the combo,
        // and continues with loadExamenes.
        cursoComboBox.removeAllItems();

        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {

            protected List<CourseOption> fetchCursos() throws Exception {
                return cursoRepository.findCursoItemsByAsignatura(getSelectedSubject().getId());
            }

            protected void showCursos(final List<CourseOption> lista) {
                if (lista == null) {
                    return;
                }

                cargandoCombos = true;
                for (final CourseOption curso : lista) {
                    cursoComboBox.addItem(curso);
                }
                // An open popup is closed and reopened so that it is shown again with the new
                // items.
                if (cursoComboBox.isPopupVisible()) {
                    cursoComboBox.hidePopup();
                    cursoComboBox.showPopup();
                }
                // Unlike subjects, an empty course list does not stop the cascade; loadExamenes
                // then finds no course and leaves the exam combo empty.
                if (seleccionarPrimero) {
                    ExamUtils.selectClientItem(cursoComboBox);
                } else if (cursoComboBox.getItemCount() != 0) {
                    cursoComboBox.setSelectedIndex(0);
                }
                cargandoCombos = false;
                loadExamenes();
            }

            @Override
            protected Object construct() throws Exception {
                return fetchCursos();
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void finished(final List<CourseOption> result) {
                showCursos((List<CourseOption>) result);
            }
        }.queue(getContentPane());
    }

    private void loadExamenes() {
        examenComboBox.removeAllItems();

        // Exams are fetched only when both a subject and a course are selected, and only those in
        // the NUEVO and CORREGIDO states are listed.
        if (getSelectedSubject() != null && getSelectedCourse() != null) {
            new AbstractAplSwingWorker<List<ExamSession>, Void>(CLASE + ".cargarExamenes") {

                public List<ExamSession> fetchExamenes() {
                    return examenRepository.findRecordsByCodesForOwner(getSelectedSubject().getId(), getSelectedCourse().getId(), EstadoExamen.NUEVO,
                            EstadoExamen.CORREGIDO);
                }

                public void showExamenes(final List<ExamSession> lista) {
                    if (lista == null) {
                        return;
                    }

                    for (final ExamSession examen : lista) {
                        examenComboBox.addItem(examen);
                    }

                    updateButtons();
                    incrementButton.setEnabled(examenComboBox.getItemCount() != 0);
                    historyButton.setEnabled(examenComboBox.getItemCount() != 0);
                    browseButton.setEnabled(examenComboBox.getItemCount() != 0);
                    saveButton.setEnabled(examenComboBox.getItemCount() != 0);

                    // With no exams the header image is removed, the file name falls back to the
                    // default name and a message is shown; seleccionarPrimero stays true.
                    if (examenComboBox.getItemCount() == 0) {
                        deleteImageButton.doClick();
                        normalizeFileName();
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenExamenes"), Misc.getBundle("msg.informacion"),
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    // The remembered exam is applied only once. Clearing seleccionarPrimero makes
                    // every later cascade select first items.
                    if (seleccionarPrimero) {
                        ExamUtils.selectClientItem(examenComboBox);
                        seleccionarPrimero = false;
                    } else {
                        examenComboBox.setSelectedIndex(0);
                    }
                }

                @Override
                public Object construct() throws Exception {
                    return fetchExamenes();
                }

                @Override
                @SuppressWarnings("unchecked")
                public void finished(final List<ExamSession> result) {
                    showExamenes((List<ExamSession>) result);
                }
            }.queue(getContentPane());
        }
    }

    /**
     * Returns null when no choice is saved for the pair; a subject and a course must both be
     * selected.
     */
    private List<StudentDto> getAlumnosPorCurso() {
        return alumnosPorCurso.get(getSelectedSubject().getId().toString() + "-" + getSelectedCourse().getId().toString());
    }

    private SubjectRef getSelectedSubject() {
        return (SubjectRef) asignaturaComboBox.getSelectedItem();
    }

    private CourseOption getSelectedCourse() {
        return (CourseOption) cursoComboBox.getSelectedItem();
    }

    private ExamSession getSelectedExam() {
        return (ExamSession) examenComboBox.getSelectedItem();
    }

    private void crearComponentes() {
        getLabel("lblCentro", "lblCentro.text");
        centroComboBox = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        centroComboBox.addItemListener(comboListener);
        // Each prototype value fixes the combo's width from a sample text instead of from the
        // loaded items.
        centroComboBox.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));

        getLabel("lblAsignatura", "lblAsignatura.text");
        asignaturaComboBox = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        asignaturaComboBox.addItemListener(comboListener);
        asignaturaComboBox.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

        getLabel("lblCurso", "lblCurso.text");
        cursoComboBox = getComboBox("cmbCurso", "cmbCurso.toolTipText");
        cursoComboBox.addItemListener(comboListener);
        cursoComboBox.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));

        // The button icon follows the edition, with one icon when no edition is set and another
        // otherwise.
        selectStudentsButton = getButton("btnSeleccionarAlumnos", null, TCap.getInstance().getEdition() == null ? "alumnos18" : "participantes18", AbstractKeyHandler.getCtrlText(KeyEvent.VK_T));

        getLabel("lblExamenes", "lblExamenes.text");
        examenComboBox = getComboBox("cmbExamen", "cmbExamen.toolTipText");
        examenComboBox.addItemListener(comboListener);

        getPanel("pnlTipoHoja", "pnlTipoHojaRespuesta.title");
        identificadorRadio = getRadioButton("radIdentificador", IdentifierOption.DI, "");
        identificadorRadio.setText(IdentifierOption.DI.getDisplayName());
        identificadorRadio.addItemListener(radioListener);
        codigoBarrasRadio = getRadioButton("radCodigoBarras", IdentifierOption.CODIGO_BARRAS, "");
        codigoBarrasRadio.setText(TCap.getInstance().getEdition() == null ? Misc.getBundle("GenerarHojaRespuestas.radCodigoBarras.text") : IdentifierOption.CODIGO_BARRAS.getDisplayName());
        codigoBarrasRadio.addItemListener(radioListener);
        // The group shared by the two radios is read from the first radio's button model, and it
        // is later used to read and store the sheet type.
        tipoHojaGroup = ((DefaultButtonModel) identificadorRadio.getModel()).getGroup();

        getPanel("pnlOpciones");

        MiscComponent.setToolTip(filePathField, Misc.getBundle("GenerarHojaRespuestas.texFichero.toolTipText"));

        saveButton = getButton("btnGuardar", null, "guardar22", AbstractKeyHandler.getText(14));
        openButton = getButton("btnVer", null, "ver22", AbstractKeyHandler.getText(18));
        printButton = getButton("btnImprimir", null, "imprimir22", AbstractKeyHandler.getText(17));
        hojaCodigoBarrasButton = getButton("btnHojaCodigoBarras", null, "codigoBarras22", AbstractKeyHandler.getCtrlText(KeyEvent.VK_O));

        // With no edition, the code-range panel and the barcode sheet button are hidden and the
        // layout columns are reset around the hidden button; with an edition, the student button
        // is hidden instead. Later methods test the student button's visibility to tell the two
        // modes apart.
        if (TCap.getInstance().getEdition() == null) {
            initialCodeField.getParent().setVisible(false);
            hojaCodigoBarrasButton.setVisible(false);

            final MigLayout layout = (MigLayout) ((JPanel) hojaCodigoBarrasButton.getParent()).getLayout();
            layout.setColumnConstraints("[fill]0[30,fill]0[fill][fill][fill]");
        } else {
            selectStudentsButton.setVisible(false);
        }
    }

    /**
     * Runs after Spring has injected the repositories, and starts the centre, subject, course and
     * exam cascade.
     */
    @PostConstruct
    private void inicializarCentros() {
        loadCentros();
    }

    /**
     * Used when the chosen centre has no subjects. It empties the dependent combos, removes the
     * header image, resets the file name and disables the output buttons before showing a message
     * with the centre's code.
     */
    private void limpiarSeleccion() {
        asignaturaComboBox.setSelectedIndex(-1);
        cursoComboBox.removeAllItems();
        examenComboBox.removeAllItems();
        deleteImageButton.doClick();
        normalizeFileName();
        incrementButton.setEnabled(false);
        historyButton.setEnabled(false);
        browseButton.setEnabled(false);
        saveButton.setEnabled(false);
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", ((CenterRef) centroComboBox.getSelectedItem()).getCode()),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reacts only to SELECTED events that arrive outside a fill, and restarts the cascade below
     * the combo that changed; an exam change instead refreshes the barcode range, header preview
     * and file name.
     */
    private class ComboSelectionListener implements ItemListener {
        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && !cargandoCombos) {
                final Object source = e.getSource();
                if (source == centroComboBox) {
                    loadAsignaturas();
                } else if (source == asignaturaComboBox) {
                    loadCursos();
                } else if (source == cursoComboBox) {
                    loadExamenes();
                } else if (source == examenComboBox) {
                    // The range stored in usedRanges for this exam id, loaded together with the
                    // centres, is handed to the parent.
                    setBarcodeRange(usedRanges.get(getSelectedExam().getId()));
                    loadHeaderPreview();
                    normalizeFileName();
                }
            }
        }
    }

    private class ShortcutKeyHandler extends TemplateKeyHandler {

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);

            // The modifiers must match exactly, so Ctrl combined with Shift or Alt is ignored; a
            // handled key is consumed so that nothing else acts on it.
            if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK) {
                if (e.getKeyCode() == KeyEvent.VK_T) {
                    selectStudentsButton.doClick();
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_O) {
                    hojaCodigoBarrasButton.doClick();
                    e.consume();
                }
            }
        }
    }

    /**
     * A change on either radio re-evaluates which student and code controls are enabled.
     */
    private class RadioChangeListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            updateButtons();
        }
    }
}
