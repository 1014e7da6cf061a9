/*
 * Collects a center, subject, course, exam name, date, answer count, a spreadsheet matrix file and
 * correction criteria, then creates an exam through the exam repository on a background worker.
 * After construction, initOnOpen loads centers, which cascades to subjects and then courses. Each
 * loader fills its combo with loadingItems raised so the shared item listener does not start a
 * second reload mid-fill. On the first cascade the remembered IDs placed by restoreSelections pick
 * the items; later cascades select index 0. After a successful generation, the selections, answer
 * count, file path and criteria are persisted for the next opening.
 */
package app.answersheet;

import app.exam.Course;
import app.exam.Exam;
import app.exam.Formula;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;

import app.enums.GradingCriteria;
import app.enums.ScoringMode;
import app.enums.TipoPregunta;

import app.bean.GenerateTestMatrixBean;
import app.bean.GradingCriteriaBean;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import app.alumnos.importacion.CorrectionCriteriaDialog;
import app.alumnos.importacion.ExamConsultForm;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each resolution a fresh dialog. The Autowired repositories are injected
 * only after the constructor returns, so nothing in the constructor may touch them; the repository
 * loads start from initOnOpen.
 */
@Component
@Scope (ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GenerateMatrixExamDialog extends AbstractAplDialog {

    private static final long serialVersionUID = -1414594929077032396L;

    @Autowired
    private AsignaturaRepository subjectRepository;

    @Autowired
    private CentroRepository centerRepository;

    @Autowired
    private CursoRepository courseRepository;

    @Autowired
    private ExamenRepository examRepository;

    // Controles del panel de entrada
    private AplComboBox<CenterRef> centerCombo;

    private AplComboBox<SubjectRef> subjectCombo;

    private AplComboBox<CourseOption> courseCombo;

    private AplDateField dateField;

    private AplLabel criteriaLabel;

    private AplTextField examNameField;

    private AplTextField answerCountField;

    private AplTextField matrixFileField;

    // Botones
    private JButton historyButton;

    private JButton examineButton;

    private JButton editCriteriaButton;

    private JButton generateButton;

    // Listener de cambios de selección en los combos
    private final ItemChangeHandler itemChangeHandler = new ItemChangeHandler();

    // Atributos de la clase
    private final Window dialogWindow;

    // One Formula instance is shared by the whole dialog. loadCorrectionCriteria builds it,
    // CorrectionCriteriaDialog edits it in place, createProcessWithDate receives it, and
    // saveCorrectionCriteria writes it back.
    private Formula correctionCriteria;

    // Evita recargas en cascada mientras se rellenan los combos
    private boolean loadingItems = false;

    // True until the first loadCourses pass finishes. While it is true, subjects and courses are
    // chosen by ExamUtils.selectClientItem rather than index 0. It stays true if that first course
    // list comes back null.
    private boolean selectFirstOnLoad = true;

    // dialogo is the window shown again by salir. buildComponents must run before the focus policy
    // because the policy references the combos. restoreSelections must run before initOnOpen
    // queues the loads that read its client properties.
    public GenerateMatrixExamDialog(final Window padre, final Window dialogo) {
        super(padre, "jfd/GenerarPruebaMatriz.jfd", "GenerarPruebaMatriz");

        this.dialogWindow = dialogo;

        this.buildComponents();

        setFocusTraversalPolicy(new java.awt.Component[] { centerCombo, subjectCombo, courseCombo, examNameField, dateField.getTextField(), answerCountField, matrixFileField });

        // The course combo is still empty here, so this call leaves all four action buttons
        // disabled until courses arrive.
        this.ajustarControles();
        this.restoreSelections();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The inherited handling runs first; then the source is compared against each of the four
        // buttons, and an unmatched source does nothing more here.
        super.actionPerformed(e);

        if (e.getSource() == historyButton) {
            this.openExamHistory();
        } else if (e.getSource() == examineButton) {
            this.chooseMatrixFile();
        } else if (e.getSource() == editCriteriaButton) {
            this.editCorrectionCriteria();
        } else if (e.getSource() == generateButton) {
            this.generateExam();
        }
    }

    @Override
    public void salir() {
        // Disposes this dialog and re-shows the window given as dialogo. The cast throws
        // ClassCastException if that window is not an AppWindow.
        this.dispose();
        TCap.getInstance().showDialog((AppWindow) dialogWindow);
    }

    @Override
    public final void setFoco() {
        centerCombo.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        // Runs at construction and again after each generation attempt, whether or not an exam
        // came back. It restores the normal cursor and re-enables controls. The four buttons are
        // enabled only when at least one course is loaded, because every action needs a selected
        // course.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        this.ajustarCarga();
        controles.activar();
        historyButton.setEnabled(courseCombo.getItemCount() != 0);
        examineButton.setEnabled(courseCombo.getItemCount() != 0);
        editCriteriaButton.setEnabled(courseCombo.getItemCount() != 0);
        generateButton.setEnabled(courseCombo.getItemCount() != 0);
        this.setFoco();
    }

    protected DialogKeyHandler createKeyHandler() {
        return new ExamKeyHandler();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    // Returns no constraint set; the inputs are checked by validateInputs just before generating.
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component c) {
        return null;
    }

    // Controladores de eventos

    private void editCorrectionCriteria() {
        // The dialog is handed the same correctionCriteria object. After setVisible returns, the
        // label is recomputed from that object so edits made on it are shown.
        CorrectionCriteriaDialog dialog = (CorrectionCriteriaDialog) TCap.resolveBean("criteriosCorreccion", CorrectionCriteriaDialog.class, TCap.getInstance(), correctionCriteria);
        dialog.setVisible(true);

        criteriaLabel.setText(ExamUtils.getFormulaLabel(correctionCriteria));
        answerCountField.requestFocus();
    }

    private void chooseMatrixFile() {
        // Only XLSX files are offered, the same extension that validateInputs later enforces.
        EnumData.FormatoListado format = EnumData.FormatoListado.XLSX;
        JFileChooser fd = new JFileChooser();

        ExamUtils.configureFileChooser(fd);

        fd.setDialogTitle(matrixFileField.getToolTipText());
        setFileFilter(fd, format.getText(), format.getExtension());
        // Preselects whatever path is already typed. The field changes only when the user approves
        // a file; cancelling keeps the old text.
        setSelectedFile(fd, matrixFileField.getText());
        fd.addPropertyChangeListener(new MiscComponent.JFileChooserListener());

        if (fd.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
            matrixFileField.setText(fd.getSelectedFile().getPath());
        }

        matrixFileField.requestFocus();
    }

    private void generateExam() {
        // Nothing is queued unless every input check passes. The first failing check shows its
        // message and focuses its field.
        if (validateInputs()) {
            cargandoDatos(Misc.getBundle("GenerarPrueba.generando"));

            new AbstractAplSwingWorker<Exam, Void>(CLASE + ".btnGenerar") {
                // Filled in buildExam so that onExamGenerated, which runs later, can pass the
                // course's subject to the consult form.
                Course course;

                protected Exam buildExam() throws Exception {
                    Long courseId = getSelectedCourse().getId();
                    Exam examen;

                    // Creates the exam from the selected course id, the typed name, date and
                    // answer count, the matrix file path and the current criteria object.
                    examen = examRepository.createProcessWithDate(courseId, examNameField.getText(), dateField.getValue(), answerCountField.getNumber(), matrixFileField.getText(), correctionCriteria);
                    course = courseRepository.findByIdConDetalles(courseId).orElse(null);

                    return examen;
                }

                protected void onExamGenerated(Exam exam) {
                    // A null exam skips the message, the persistence and the consult form, but
                    // ajustarControles below still runs to restore the cursor and buttons.
                    if (exam != null) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPrueba.msg.generar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                        // Selections and criteria are persisted only after a successful
                        // generation, so failed attempts do not overwrite the stored defaults.
                        saveSelections();
                        TCap.resolveBean("consultarPrueba", ExamConsultForm.class, TCap.getInstance(), course.getSubject(), exam.getExamId(), exam.getState());
                    }
                    ajustarControles();
                }

                @Override
                protected Object construct() throws Exception {
                    return buildExam();
                }

                @Override
                @SuppressWarnings ("unchecked")
                protected void finished(Exam o) {
                    // construct returns buildExam's result; finished routes it to onExamGenerated.
                    onExamGenerated((Exam) o);
                }
            }.execute(getContentPane());
        }
    }

    private void openExamHistory() {
        // Opens the history for test-type questions, scoped to the current center, subject and
        // course, with this dialog passed along as well.
        TCap.getInstance().showDialog(
                (ExamHistoryDialog) TCap.resolveBean("historialPruebas", ExamHistoryDialog.class, TCap.getInstance(), TipoPregunta.TEST, getSelectedCenter(), getSelectedSubject(), getSelectedCourse(), this));
    }

    // Métodos privados

    private void loadSubjects() {
        // The subject combo is cleared before the worker starts, so stale subjects never show
        // beside the new center.
        subjectCombo.removeAllItems();

        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
            public List<SubjectRef> fetchSubjects() {
                // Depends on a selected center; it is reached only from showCenters after centers
                // were added, or from a center SELECTED event.
                return subjectRepository.findItemsByCentro(getSelectedCenter().getId());
            }

            public void showSubjects(List<SubjectRef> lista) {
                if (lista == null || lista.size() == 0) {
                    // A null or empty list clears the course side as well and disables the
                    // buttons, then returns without loading courses.
                    onNoSubjectsFound();

                    return;
                }

                // Adding the first item to an empty JComboBox selects it and fires a SELECTED
                // event. With the flag raised, the listener ignores that event instead of starting
                // loadCourses for every add.
                loadingItems = true;

                for (SubjectRef subject : lista) {
                    subjectCombo.addItem(subject);
                }
                // On the first cascade the remembered subject is chosen; afterwards the first
                // subject is taken.
                if (selectFirstOnLoad) {
                    ExamUtils.selectClientItem(subjectCombo);
                } else {
                    subjectCombo.setSelectedIndex(0);
                }
                loadingItems = false;
                // The listener was muted during the fill, so courses must be loaded by this direct
                // call.
                loadCourses();
            }

            @Override
            public Object construct() throws Exception {
                return fetchSubjects();
            }

            @Override
            @SuppressWarnings ("unchecked")
            public void finished(List<SubjectRef> o) {
                showSubjects((List<SubjectRef>) o);
            }
        }.queue(getContentPane());
    }

    private void loadCenters() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
            public List<CenterRef> fetchCenters() {
                // When ExamConfig reports a valid user, null is passed instead of a group id;
                // otherwise only the configured group's id is used.
                return centerRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            public void showCenters(List<CenterRef> lista) {
                if (lista == null || lista.size() == 0) {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    // With no centers the selection is cleared and no subject load follows, so the
                    // course combo stays empty and the buttons stay disabled.
                    centerCombo.setSelectedIndex(-1);

                    return;
                }

                loadingItems = true;

                for (CenterRef center : lista) {
                    centerCombo.addItem(center);
                }

                // Centers are loaded once, at opening, so they always use the remembered-item
                // selection rather than checking selectFirstOnLoad.
                ExamUtils.selectClientItem(centerCombo);

                loadingItems = false;
                // Chained directly, as in showSubjects, because SELECTED events were ignored while
                // loadingItems was true.
                loadSubjects();
            }

            @Override
            public Object construct() throws Exception {
                return fetchCenters();
            }

            @Override
            @SuppressWarnings ("unchecked")
            public void finished(List<CenterRef> o) {
                showCenters((List<CenterRef>) o);
            }
        }.queue(getContentPane());
    }

    private void loadCourses() {
        // Cleared up front, like the subject combo, before the worker fetches the courses of the
        // selected subject.
        courseCombo.removeAllItems();

        new AbstractAplSwingWorker<List<CourseOption>, Void>(CLASE + ".cargarCursos") {
            public List<CourseOption> fetchCourses() {
                return courseRepository.findCursoItemsByAsignatura(getSelectedSubject().getId());
            }

            public void showCourses(List<CourseOption> lista) {
                // A null list returns without touching the buttons or selectFirstOnLoad; an empty
                // list continues and disables the buttons.
                if (lista == null) {

                    return;
                }

                loadingItems = true;

                for (CourseOption course : lista) {
                    courseCombo.addItem(course);
                }

                loadingItems = false;
                historyButton.setEnabled(courseCombo.getItemCount() != 0);
                examineButton.setEnabled(courseCombo.getItemCount() != 0);
                editCriteriaButton.setEnabled(courseCombo.getItemCount() != 0);
                generateButton.setEnabled(courseCombo.getItemCount() != 0);

                // The first pass restores the remembered course and then clears the flag, so later
                // center or subject changes select the first course (index 0) when one exists.
                if (selectFirstOnLoad) {
                    ExamUtils.selectClientItem(courseCombo);
                    selectFirstOnLoad = false;
                } else if (courseCombo.getItemCount() != 0) {
                    courseCombo.setSelectedIndex(0);
                }
            }

            @Override
            public Object construct() throws Exception {
                return fetchCourses();
            }

            @Override
            @SuppressWarnings ("unchecked")
            public void finished(List<CourseOption> o) {
                showCourses((List<CourseOption>) o);
            }
        }.queue(getContentPane());
    }

    // Rebuilds correctionCriteria from the bean stored under "CriteriosCorreccion". This field
    // mapping must mirror saveCorrectionCriteria, or values will drift between sessions.
    private void loadCorrectionCriteria() {
        GradingCriteriaBean bean = Misc.loadBean(GradingCriteriaBean.class, "CriteriosCorreccion");
        GradingCriteria mode = bean.getCriteriaType();

        correctionCriteria = new Formula();
        correctionCriteria.setCriterio(mode);

        // Only the fields used by the stored mode are copied. A mode other than the four listed
        // gets only criterio and invalidado.
        if (mode == GradingCriteria.PARAMETROS) {

            correctionCriteria.setParametro(bean.getParameterType());

            // PESOS fills the weight pair; any other parameter type fills the penalty pair.
            if (bean.getParameterType() == ScoringMode.PESOS) {
                correctionCriteria.setPesoFallo(bean.getIncorrectWeight());
                correctionCriteria.setPesoEnBlanco(bean.getBlankWeight());
            } else {
                correctionCriteria.setPenalizacionFallo(bean.getIncorrectPenalty());
                correctionCriteria.setPenalizacionEnBlanco(bean.getBlankPenalty());
            }
            correctionCriteria.setNotaMaxima(bean.getMaxScore());
            correctionCriteria.setNotaMinima(bean.getMinScore());
            correctionCriteria.setMinimoCorrectas(bean.getMinCorrect());
            correctionCriteria.setNotaMaximaSuspenso(bean.getMaxFailScore());
        } else if (mode == GradingCriteria.FORMULA) {

            correctionCriteria.setFormula(bean.getExpression());
            // In FORMULA mode the bean's partial, failed, valid and N values are stored in the
            // Formula's penalty, blank penalty, maximum score and question total fields.
            // saveCorrectionCriteria reverses exactly this mapping.
            correctionCriteria.setPenalizacionFallo(bean.getPartialValue());
            correctionCriteria.setPenalizacionEnBlanco(bean.getFailedValue());
            correctionCriteria.setNotaMaxima(bean.getValidValue());
            correctionCriteria.setTotalPreguntas(bean.getNValue());
            correctionCriteria.setPenalizacionPorcentaje(bean.isPercentagePenalty());
        } else if (mode == GradingCriteria.ESPECIFICO) {

            correctionCriteria.setPenalizacionFallo(bean.getPenalty());
            correctionCriteria.setCorte(bean.getCutoff());
            correctionCriteria.setTotalPreguntas(bean.getTotal());
        } else if (mode == GradingCriteria.AVANZADO) {
            correctionCriteria.setFormula(bean.getAdvancedFormula());
        }

        // Set for every mode, including an unrecognised one.
        correctionCriteria.setInvalidado(bean.getInvalidatedType());

        criteriaLabel.setText(ExamUtils.getFormulaLabel(correctionCriteria));
    }

    private void restoreSelections() {
        // These "seleccionarId" client properties hold the IDs from ExamConfig. The combos
        // carrying them are the ones later passed to ExamUtils.selectClientItem during the first
        // cascade.
        centerCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
        subjectCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getSubjectId());
        courseCombo.putClientProperty("seleccionarId", ExamConfig.getInstance().getCourseId());

        GenerateTestMatrixBean bean = (GenerateTestMatrixBean) this.getBean(GenerateTestMatrixBean.class);

        // A stored answer count of 0 leaves the field untouched, so a bean that never saved
        // answers does not put 0 on screen.
        if (bean.getAnswers() != 0) {
            answerCountField.setNumber(bean.getAnswers());
        }
        matrixFileField.setText(bean.getFile());
    }

    private boolean validateInputs() {
        if (examNameField.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", new String[] { examNameField.getToolTipText() }), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            examNameField.requestFocus();

            return false;
        }
        // Rejects names that MiscComponent.checkValidFilename refuses; that call is given the
        // content pane and a message, and the name field gets focus on failure.
        if (!MiscComponent.checkValidFilename(getContentPane(), examNameField.getText(), Misc.getBundle("msg.pruebaNoValida"))) {
            examNameField.requestFocus();

            return false;
        }
        if (dateField.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", new String[] { dateField.getToolTipText() }), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            // An empty date is refilled with today, but the method still returns false so the user
            // sees the value before trying again.
            dateField.setValue(new Date());
            dateField.requestFocus();

            return false;
        }
        if (answerCountField.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", new String[] { answerCountField.getToolTipText() }), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            answerCountField.requestFocus();

            return false;
        }
        // Accepts 2 to 5 answers inclusive. For example, 2 and 5 pass, while 1 or 6 shows the
        // answer-count message.
        if (!answerCountField.isEmpty() && (answerCountField.getNumber(true).intValue() < 2 || answerCountField.getNumber(true).intValue() > 5)) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.numeroRespuestas"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            answerCountField.requestFocus();

            return false;
        }
        if (matrixFileField.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", new String[] { matrixFileField.getToolTipText() }), Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            matrixFileField.requestFocus();

            return false;
        } else {
            File f = new File(matrixFileField.getText());

            // The path must name an existing regular file; a missing path gets the incorrect-file
            // message.
            if (!f.isFile() || !f.exists()) {
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                matrixFileField.requestFocus();

                return false;
            } else if (f.isDirectory()) {
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                matrixFileField.requestFocus();

                return false;
            } else if (!FilenameUtils.getExtension(matrixFileField.getText()).equalsIgnoreCase(EnumData.FormatoListado.XLSX.getExtension())) {
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarPruebaMatriz.msg.formatoFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                matrixFileField.requestFocus();

                return false;
            }
        }

        return true;
    }

    private SubjectRef getSelectedSubject() {
        // Returns null when nothing is selected, for example after onNoSubjectsFound set index -1.
        return (SubjectRef) subjectCombo.getSelectedItem();
    }

    private CenterRef getSelectedCenter() {
        return (CenterRef) centerCombo.getSelectedItem();
    }

    private CourseOption getSelectedCourse() {
        return (CourseOption) courseCombo.getSelectedItem();
    }

    private void saveCorrectionCriteria() {
        GradingCriteriaBean bean = new GradingCriteriaBean();
        GradingCriteria mode = correctionCriteria.getCriterio();

        bean.setCriteriaType(mode);

        if (mode == GradingCriteria.PARAMETROS) {
            // A null parameter is stored as ScoringMode.defaultMode(). The branch below still
            // tests the raw value, so null writes the penalty pair rather than the weights.
            bean.setParameterType(correctionCriteria.getParametro() == null ? ScoringMode.defaultMode() : correctionCriteria.getParametro());

            if (correctionCriteria.getParametro() == ScoringMode.PESOS) {
                bean.setIncorrectWeight(correctionCriteria.getPesoFallo());
                bean.setBlankWeight(correctionCriteria.getPesoEnBlanco());
            } else {
                bean.setIncorrectPenalty(correctionCriteria.getPenalizacionFallo());
                bean.setBlankPenalty(correctionCriteria.getPenalizacionEnBlanco());
            }
            bean.setMaxScore(correctionCriteria.getNotaMaxima());
            bean.setMinScore(correctionCriteria.getNotaMinima());
            bean.setMinCorrect(correctionCriteria.getMinimoCorrectas());
            bean.setMaxFailScore(correctionCriteria.getNotaMaximaSuspenso());
        } else if (mode == GradingCriteria.FORMULA) {
            bean.setExpression(correctionCriteria.getFormula());
            bean.setValidValue(correctionCriteria.getNotaMaxima());
            bean.setPartialValue(correctionCriteria.getPenalizacionFallo());
            bean.setFailedValue(correctionCriteria.getPenalizacionEnBlanco());
            bean.setNValue(correctionCriteria.getTotalPreguntas());

            bean.setPercentagePenalty(correctionCriteria.isPenalizacionPorcentaje());
        } else if (mode == GradingCriteria.ESPECIFICO) {
            bean.setPenalty(correctionCriteria.getPenalizacionFallo());
            bean.setCutoff(correctionCriteria.getCorte());
            bean.setTotal(correctionCriteria.getTotalPreguntas());
        } else if (mode == GradingCriteria.AVANZADO) {
            bean.setAdvancedFormula(correctionCriteria.getFormula());
        }

        // Stored for every mode, matching loadCorrectionCriteria, before the bean is saved under
        // the same "CriteriosCorreccion" name it is read from.
        bean.setInvalidatedType(correctionCriteria.getInvalidado());

        Misc.saveBean("CriteriosCorreccion", bean);
    }

    private void saveSelections() {
        // Index -1 stores a null id, so an empty combo clears the remembered value instead of
        // throwing on a null item.
        ExamConfig.getInstance().setCenterId(centerCombo.getSelectedIndex() == -1 ? null : ((CenterRef) centerCombo.getSelectedItem()).getId());
        ExamConfig.getInstance().setSubjectId(subjectCombo.getSelectedIndex() == -1 ? null : ((SubjectRef) subjectCombo.getSelectedItem()).getId());
        ExamConfig.getInstance().setCourseId(courseCombo.getSelectedIndex() == -1 ? null : ((CourseOption) courseCombo.getSelectedItem()).getId());

        GenerateTestMatrixBean genBean = new GenerateTestMatrixBean();

        // The answer count is read again here. validateInputs has already confirmed it is between
        // 2 and 5 whenever this runs after generation.
        genBean.setAnswers(answerCountField.getNumber(false).intValue());
        genBean.setFile(matrixFileField.getText());
        Misc.saveBean(ficheroBean, genBean);

        this.saveCorrectionCriteria();
    }

    private void buildComponents() {
        // Each control is looked up by its name in the GenerarPruebaMatriz form layout, with
        // resource keys for its text and tooltip.
        this.getLabel("lblCentro", "lblCentro.text");
        centerCombo = this.getComboBox("cmbCentro", "cmbCentro.toolTipText");
        centerCombo.addItemListener(itemChangeHandler);
        // Prototype values fix each combo's preferred width from a placeholder string rather than
        // from whatever items load later.
        centerCombo.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));

        this.getLabel("lblAsignatura", "lblAsignatura.text");
        subjectCombo = this.getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
        subjectCombo.addItemListener(itemChangeHandler);
        subjectCombo.setPrototypeDisplayValue(new SubjectRef("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"));

        this.getLabel("lblCurso", "lblCurso.text");
        courseCombo = this.getComboBox("cmbCurso", "cmbCurso.toolTipText");
        courseCombo.addItemListener(itemChangeHandler);
        courseCombo.setPrototypeDisplayValue(new CourseOption("XXXXXXXXXXXXXXX"));

        this.getLabel("lblPrueba", "lblExamen.text");
        examNameField = this.getTextField("texPrueba", Exam.class, "descripcion", AbstractAplField.DocumentType.TEXT, "texExamen.toolTipText");

        // Each button's shortcut text is built from the same code that ExamKeyHandler maps back to
        // that button; changing one requires changing the other.
        historyButton = this.getButton("btnHistorial", "GenerarPrueba.btnHistorial.toolTipText", "historial18", new String[] { AbstractKeyHandler.getText(KeyEvent.VK_S) });

        dateField = this.getDateField("texFecha", this.getLabel("lblFecha", "lblFecha.text"), "texFecha.toolTipText");

        this.getLabel("lblRespuestas", "lblRespuestas.text");
        answerCountField = this.getTextField("texRespuestas", "CriteriosCorreccion.lblRespuestas.text");

        this.getLabel("lblMatriz");
        matrixFileField = this.getTextField("texMatriz", "texMatriz.toolTipText", false);

        examineButton = this.getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", new String[] { AbstractKeyHandler.getText(19) });

        this.getPanel("pnlCriterios", "pnlCriterios.title");

        criteriaLabel = this.getLabel("lblCriterios", "");

        editCriteriaButton = this
                .getButton("btnEditarCriterios", "btnEditarCriterios.toolTipText", "criterio18", new String[] { AbstractKeyHandler.getText(30) });

        generateButton = this.getButton("btnGenerar", "GenerarPrueba.btnGenerarPrueba.toolTipText", "guardar22", new String[] { AbstractKeyHandler.getText(86) });

        this.setTitle(this.getTitulo());

        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    // Runs after Spring injection, so the repositories are available here. The date defaults to
    // today, the center load is queued, and the stored criteria are shown in the label.
    @PostConstruct
    private void initOnOpen() {
        dateField.setValue(new Date());

        this.loadCenters();
        this.loadCorrectionCriteria();
    }

    private void onNoSubjectsFound() {
        subjectCombo.setSelectedIndex(-1);
        courseCombo.removeAllItems();
        historyButton.setEnabled(false);
        examineButton.setEnabled(false);
        editCriteriaButton.setEnabled(false);
        generateButton.setEnabled(false);
        // The message names the selected center. This is reached only after showCenters added and
        // selected centers, or after a center selection event.
        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", new String[] { ((CenterRef) centerCombo.getSelectedItem()).getName() }),
                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);

    }

    // Controladores de eventos

    private class ExamKeyHandler extends DialogKeyHandler {

        private ExamKeyHandler() {
            // Binds the handler to this dialog; DialogKeyHandler is supplied through
            // createKeyHandler.
            super(GenerateMatrixExamDialog.this);
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // The global key handling and the inherited handling run before the dialog's own
            // shortcut mapping.
            TCap.getInstance().handleKeyPressed(e);
            super.keyPressed(e);

            // getAction turns the modifiers and key code into a shortcut code. Matched codes click
            // their button and consume the event; -1 and unknown codes return early and leave it
            // unconsumed.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case -1:
                    return;
                case KeyEvent.VK_S:
                    historyButton.doClick();
                    break;
                case 19:
                    examineButton.doClick();
                    break;
                case 30:
                    editCriteriaButton.doClick();
                    break;
                case 86:
                    generateButton.doClick();
                    break;
                default:
                    return;
            }
            e.consume();
        }
    }

    private class ItemChangeHandler implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only SELECTED events outside a fill start a reload. A center change reloads
            // subjects, which then chain to courses; a subject change reloads courses; course
            // changes reload nothing.
            if (e.getStateChange() == ItemEvent.SELECTED && !loadingItems) {
                if (e.getSource() == centerCombo) {
                    loadSubjects();
                } else if (e.getSource() == subjectCombo) {
                    loadCourses();
                }
            }
        }
    }

}
