/*
 * Spring prototype form that shows one exam, lets the user edit its description and date, and
 * prints or exports its question sheets. The constructor builds the controls from the layout and
 * loads the saved print options. The exam, its course and its question map are loaded later, in
 * init, by a worker; this fills examen, grupo and preguntas, which every print and save path
 * reads. generarInforme and the save button pick their output by exam state and chosen format.
 * getPreguntasSeleccionadas resolves translated questions and sets mostrarSinDatos, which sinDatos
 * reads to decide whether to show its message.
 */
package app.alumnos.importacion;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDateField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.ExamenDesarrolloRepository;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.PreguntaDesarrolloEnExamenRepository;
import com.midanix.tcap.db.repository.PreguntaEnExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.ExamSession;
import app.enums.EstadoExamen;
import app.enums.SheetLanguage;
import app.exam.Course;
import app.exam.Exam;
import app.exam.ExamModel;
import app.exam.Subject;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.validation.ConstraintViolation;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Impresión de un examen.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExamConsultForm extends AbstractAplReport {

    /**
     * The inner if/else chain is complete, so the final else belongs to the btnGuardar test. For
     * the save button, TXT and GIFT go to their own writers. For the four model-based states,
     * other formats go to guardarImagenes, which writes one file per selected model. Anything else
     * uses the superclass save. Every other source is handled by the superclass first and then by
     * this form's own buttons.
     */
    @Override
    @SuppressWarnings("SuspiciousIndentAfterControlStatement")
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnGuardar)
            if (getFormatoListado() == FormatoListado.TXT)
                guardarTxt();
            else if (getFormatoListado() == FormatoListado.GIFT)
                guardarGift();
            else if (examen.getState() == EstadoExamen.NUEVO || examen.getState() == EstadoExamen.CORREGIDO ||
                    examen.getState() == EstadoExamen.CERRADO || examen.getState() == EstadoExamen.CERRADO_SIN_CALCULAR)
                guardarImagenes();
            else
                super.actionPerformed(e);
        else {
            // Runs for every source except the save button, before the checks below, so shared
            // buttons such as btnVer keep their default handling.
            super.actionPerformed(e);

            if (e.getSource() == editarButton)
                guardarCambios();
            else if (e.getSource() == examinarImagenButton)
                elegirImagen();
            else if (e.getSource() == resultadosButton)
                verResultados();
        }
    }

    @Override
    public void setFoco() {
        imagenField.requestFocus();
    }

    /**
     * Called only after buscarModelos has set examen, because the results button reads its state.
     * Description and date stay locked until edit mode is switched on. In evaluation mode the
     * output format cannot be changed.
     */
    @Override
    protected void ajustarControles() {
        super.ajustarControles();

        examenField.setEnabled(false);
        fecha.setEnabled(false);

        if (ExamConfig.getInstance().isModoEvaluacion())
            cmbFormato.setEnabled(false);

        // The results grid is offered only when ExamUtils.isStateOpen reports the exam state as
        // open.
        resultadosButton.setVisible(ExamUtils.isStateOpen(examen.getState()));

        setFoco();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Seeds every option from the ExamConfig singleton, except the format, which is always reset
     * to PDF. guardarParametros is empty, so changes made here are not written back by this form.
     */
    @Override
    protected void cargarParametros() {
        instrucciones.setText(ExamConfig.getInstance().getInstructions());

        imagenField.setText(ExamConfig.getInstance().getImage());

        cmbFormato.setSelectedItem(FormatoListado.PDF);
        idioma.setSelectedItem(ExamConfig.getInstance().getSheetLanguage());
        omitirCabeceraCheckBox.setSelected(ExamConfig.getInstance().isOmitirCabecera());
        omitirInfoCheckBox.setSelected(ExamConfig.getInstance().isOmitirInfo());
        instruccionesCheckBox.setSelected(ExamConfig.getInstance().isInstruccionesAparte());
        dobleColumnaCheckBox.setSelected(ExamConfig.getInstance().isDobleColumna());
        negritaCheckBox.setSelected(ExamConfig.getInstance().isNegrita());
        ajustarAnchoCheckBox.setSelected(ExamConfig.getInstance().isAjustarAncho());
        interlineadoCheckBox.setSelected(ExamConfig.getInstance().isInterlineado());
        saltoLineaCheckBox.setSelected(ExamConfig.getInstance().isSaltoLinea());
    }

    /**
     * An empty image path passes, so the header image is optional. A non-empty path must name an
     * existing regular file and then pass AnswerSheetHeaderDialog.validateImage, which returns an
     * error message or null. Each failure returns focus to the image field.
     */
    @Override
    protected boolean comprobar() {
        if (!imagenField.isEmpty()) {
            if (!new File(imagenField.getText()).exists() || new File(imagenField.getText()).isDirectory()) {
                AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.imagenIncorrecta"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                imagenField.requestFocus();

                return false;
            }

            var error = AnswerSheetHeaderDialog.validateImage(imagenField.getText());
            if (error != null) {
                AplOptionPane.showDialog(getContentPane(), error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                imagenField.requestFocus();

                return false;
            }
        }

        return true;
    }

    @Override
    protected ReportKeyHandler createKeyHandler() {
        return new ExamConsultForm.ExamReportKeys();
    }

    /**
     * Model-based states build one report that covers all selected models. Development states
     * build a single report from the stored question map. Any state not listed returns null.
     */
    @Override
    protected JasperPrint generarInforme() throws JRException {
        JasperPrint informe = null;

        switch (examen.getState()) {
            case NUEVO:
            case CORREGIDO:
            case CERRADO:
            case CERRADO_SIN_CALCULAR:
                informe = generarInformeModelos();
                break;
            case DESARROLLO_NUEVO:
            case DESARROLLO_CORREGIDO:
            case DESARROLLO_CERRADO:
                informe = generarInformeDesarrollo();
                break;
        }

        return informe;
    }

    @Override
    protected void guardarParametros() {}

    /**
     * Replaces parametros with the map from ExamUtils.getReportParams, then adds header data. This
     * needs grupo and examen to be loaded. The date is formatted in the selected sheet language.
     * "cabecera" is set to true only when an image path is given.
     */
    @Override
    protected void setParametros() {
        parametros = ExamUtils.getReportParams();

        parametros.put("REPORT_LOCALE", new Locale(((SheetLanguage) idioma.getSelectedItem()).getCode()));

        if (!imagenField.isEmpty()) {
            parametros.put("imagenCabecera", imagenField.getText());
            parametros.put("cabecera", true);
        }

        // The center logo is optional; without it no "logo" entry is added.
        if (grupo.getSubject().getCenter().getLogo() != null)
            parametros.put("logo", grupo.getSubject().getCenter().getLogo().getImagenIcon().getImage());

        parametros.put("textoCentro", grupo.getSubject().getCenter().getNombre() + " (" + grupo.getSubject().getCenter().getCodigo() + ")");
        parametros.put("textoAsignaturaCurso", grupo.getSubject().getName() + " (" + grupo.getSubject().getCode() + ") - " + grupo.getCode());
        parametros.put("fecha", Misc.formatLargeDate(ExamUtils.toDate(examen.getDate()), ((SheetLanguage) idioma.getSelectedItem()).getCode()));
        parametros.put("tarea", examen.getDescription());
        parametros.put("identificador", ExamConfig.getInstance().getIdentifier());
        parametros.put("omitirCabecera", omitirCabeceraCheckBox.isSelected());
        parametros.put("omitirInfo", omitirInfoCheckBox.isSelected());
        parametros.put("instruccionesAparte", instruccionesCheckBox.isSelected());
        parametros.put("ajustarAncho", ajustarAnchoCheckBox.isSelected());
        parametros.put("saltoLinea", saltoLineaCheckBox.isSelected());
        parametros.put("instrucciones", instrucciones.getText());
    }

    /**
     * mostrarSinDatos is false only after the user declines the partial-translation prompt in
     * getPreguntasSeleccionadas, so no second empty-data message follows that refusal.
     */
    @Override
    protected void sinDatos() {
        if (mostrarSinDatos)
            super.sinDatos();
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(java.awt.Component item) {
        return null;
    }

    /**
     * Toggles edit mode for description and date. The button icon and tooltip switch between edit
     * and save. The tooltips show the key texts for actions 11 and 14, and ExamReportKeys maps
     * both to editarButton.
     */
    private void setEditando(boolean editando) {
        examenField.setEnabled(editando);
        fecha.setEnabled(editando);

        MiscComponent.setButtonIcon(editarButton, editando ? "guardar18" : "editar18");

        if (editando)
            MiscComponent.setToolTip(editarButton, Misc.getBundle("ConsultarPrueba.btnEditar.toolTipText.guardar", AbstractKeyHandler.getText(14)));
        else
            MiscComponent.setToolTip(editarButton, Misc.getBundle("ConsultarPrueba.btnEditar.toolTipText", AbstractKeyHandler.getText(11)));
    }

    /**
     * Two-click toggle. The first click enables the fields; the second validates and saves. A
     * failed validation keeps edit mode on. The exam is saved only if description or date changed,
     * and the file name is then rebuilt because it contains the description.
     */
    private void guardarCambios() {
        if (!examenField.isEnabled()) {
            setEditando(true);
            examenField.requestFocus();
        } else {
            if (!validarDatos()) {
                setEditando(true);
                return;
            }

            // The field holds a java.util.Date, so it is converted to the LocalDate form stored on
            // the exam before comparing.
            if (!examenField.getText().equals(examen.getDescription()) || !ExamUtils.toLocalDate2((Date) fecha.getValue()).equals(examen.getDate())) {
                examen.setDescription(examenField.getText());
                examen.setDate(ExamUtils.toLocalDate2((Date) fecha.getValue()));

                examenRepository.save(examen);

                actualizarNombreFichero();
            }

            setEditando(false);
        }
    }

    /**
     * Checks run in order: description required, then valid as a file name, then date required.
     * The description must be a valid file name because it becomes part of every output file name.
     */
    private boolean validarDatos() {
        if (examenField.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", examenField.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            examenField.requestFocus();
            return false;
        }

        if (!MiscComponent.checkValidFilename(getContentPane(), examenField.getText(), Misc.getBundle("msg.pruebaNoValida"))) {
            examenField.requestFocus();
            return false;
        }

        if (fecha.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", fecha.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            fecha.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * The filter lists every suffix ImageIO can read. The current path is passed to
     * setSelectedFile. Focus returns to the image field whether or not a file was chosen.
     */
    private void elegirImagen() {
        JFileChooser fc = new JFileChooser();

        ExamUtils.configureFileChooser(fc);
        fc.setDialogTitle(imagenField.getToolTipText());
        fc.setFileFilter(new FileNameExtensionFilter(Misc.getComponentBundle("jfc.image.description"), ImageIO.getReaderFileSuffixes()));
        setSelectedFile(fc, imagenField.getText(), true);

        if (fc.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION)
            imagenField.setText(fc.getSelectedFile().getPath());

        imagenField.requestFocus();
    }

    /**
     * Only runs if the header image is valid and comprobarFichero returns a target path; a null
     * path stops silently. The chosen path supplies the folder and base name for every model file.
     */
    @SuppressWarnings("unchecked")
    private void guardarImagenes() {
        if (comprobar()) {
            String archivo = comprobarFichero();

            if (archivo != null) {
                cargandoDatos("guardar");

                new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".guardar") {
                    // LinkedHashMap keeps the selection order, so files are written in list order.
                    // Models sharing a code would overwrite each other's entry.
                    final Map<Integer, JasperPrint> prints = new LinkedHashMap<>();

                    // Fills one print per selected model. construct delegates here and finished
                    // delegates to showResult.
                    public Boolean generate() throws JRException {
                        for (ExamModel examModel : modelosList.getSelectedValuesList())
                            prints.put(examModel.getCode(), imprimirModelo(examModel));

                        return true;
                    }

                    public void showResult(Boolean data) {
                        // Covers a null or false result and the case where no model was selected.
                        if (data == null || !data || prints.isEmpty()) {
                            sinDatos();
                        } else {
                            boolean error = false;
                            // REGEX_INDEX matches a hyphen followed by one digit, which is taken
                            // as an existing model suffix in the chosen name.
                            Pattern patron = Pattern.compile(REGEX_INDEX);

                            String carpeta = Paths.get(archivo).toAbsolutePath().getParent().toString();

                            for (Integer code : prints.keySet()) {
                                if (error) break;

                                JasperPrint print = prints.get(code);

                                // The suffix is replaced or appended. Example for model 3:
                                // "Parcial-1" becomes "Parcial-3", and "Parcial" becomes
                                // "Parcial-3". replaceAll changes every hyphen-digit pair, so
                                // "Tema-2-1" becomes "Tema-3-3".
                                String nombreImagen = FilenameUtils.getBaseName(Paths.get(archivo).toString());
                                if (patron.matcher(nombreImagen).find())
                                    nombreImagen = nombreImagen.replaceAll(REGEX_INDEX, Misc.buildString("-", String.valueOf(code)));
                                else
                                    nombreImagen = Misc.buildString(nombreImagen, "-", String.valueOf(code));
                                String nombre = Paths.get(carpeta, Misc.buildString(nombreImagen, ".", ((FormatoListado) cmbFormato.getSelectedItem()).getExtension())).toString();

                                // After a failed export the loop breaks on the next pass, so later
                                // models are not written and the success message is not shown.
                                error = !exportarJasper(ExamConsultForm.this, print, nombre, getFormatoListado());
                            }

                            if (!error)
                                AplOptionPane.showDialog(getContainer(), Misc.getComponentBundle("msg.guardarInforme"), Misc.getComponentBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                        }

                        ajustarControles();
                    }

                    @Override
                    public Object construct() throws Exception {
                        return generate();
                    }

                    @Override
                    public void finished(Boolean value) {
                        showResult((Boolean) value);
                    }
                }.queue(getContentPane());
            }
        }
    }

    /**
     * checkFile validates the path against the GIFT extension and returns the path or null. Only
     * the folder of that path is used: each file is named description-code in the chosen format's
     * extension. A null question map means the user declined the translation prompt.
     */
    private void guardarGift() {
        String archivo = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true, FormatoListado.GIFT.getExtension());
        if (archivo == null) {
            texFichero.requestFocus();
            return;
        }

        cargandoDatos("guardar");

        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".guardarGift") {
            public Boolean generate() throws Exception {
                Map<Long, QuestionDto> preguntas = getPreguntasSeleccionadas();

                if (preguntas == null)
                    return null;

                String carpeta = new File(texFichero.getText()).getAbsoluteFile().getParent();

                Exportador exportador = new Exportador();

                boolean error = false;

                for (ExamModel examModel : modelosList.getSelectedValuesList()) {
                    List<String[]> lista = examenRepository.buildRows(preguntas, examModel);

                    // An empty row list, or a write failure on the previous model, returns false
                    // immediately.
                    if (lista.isEmpty() || error)
                        return false;

                    exportador.setFileName(Paths.get(carpeta, Misc.buildString(examen.getDescription(), "-",
                            String.valueOf(examModel.getCode()), ".", ((FormatoListado) cmbFormato.getSelectedItem()).getExtension())).toString());
                    exportador.setEncoding(FileImportDialog.Codificacion.UTF_8.getValor());
                    exportador.setRows(lista);
                    error = !exportador.writeGift();
                }

                return !error;
            }

            // True shows the saved message. Null or false go to sinDatos, which stays silent after
            // a declined translation prompt.
            public void showResult(Boolean error) {
                if (error == null || !error)
                    sinDatos();
                else
                    AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.guardarInforme"), Misc.getComponentBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);

                ajustarControles();
            }

            @Override
            public Object construct() throws Exception {
                return generate();
            }

            @Override
            public void finished(Boolean value) {
                showResult((Boolean) value);
            }
        }.queue(getContentPane());
    }

    /**
     * Open (model-based) exams get one text file per selected model, named description-code.
     * Example: description "Parcial", model 2, TXT format gives "<folder>/Parcial-2.txt".
     * Development exams get a single file named after the description alone.
     */
    private void guardarTxt() {
        String archivo = MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true, FormatoListado.TXT.getExtension());
        if (archivo == null) {
            texFichero.requestFocus();
            return;
        }

        cargandoDatos("guardar");

        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".guardarTxt") {
            public Boolean generate() throws IOException {
                Map<Long, QuestionDto> preguntas = getPreguntasSeleccionadas();

                if (preguntas == null)
                    return null;

                String carpeta = new File(texFichero.getText()).getAbsoluteFile().getParent();

                boolean error = false;

                if (ExamUtils.isStateOpen(examen.getState())) {
                    for (ExamModel examModel : modelosList.getSelectedValuesList()) {
                        // The flags differ from the print path. The first flag is true here, while
                        // bold and double-column are always passed as false.
                        List<QuestionDto> lista = examenRepository.buildProcessList(preguntas, examModel, true, false, false);
                        if (lista.isEmpty() || error)
                            return false;
                        else {
                            String nombre = Paths.get(carpeta, Misc.buildString(examen.getDescription(), "-",
                                    String.valueOf(examModel.getCode()), ".", ((FormatoListado) cmbFormato.getSelectedItem()).getExtension())).toString();

                            // escribirTexto closes the writer itself. FileWriter uses the platform
                            // default encoding.
                            error = !escribirTexto(new PrintWriter(new FileWriter(nombre)), lista, examModel.getCode());
                        }
                    }
                } else {
                    List<QuestionDto> lista = examenDesarrolloRepository.copiarPreguntas(preguntas, true, false, false, examen.getState());
                    if (lista.isEmpty())
                        return false;
                    else {
                        String nombre = Paths.get(carpeta, Misc.buildString(examen.getDescription(), ".", ((FormatoListado) cmbFormato.getSelectedItem()).getExtension())).toString();

                        error = !escribirTexto(new PrintWriter(new FileWriter(nombre)), lista, null);
                    }
                }

                return !error;
            }

            // Same result handling as the GIFT export: true shows the saved message, and null or
            // false go to sinDatos.
            public void showResult(Boolean error) {
                if (error == null || !error)
                    sinDatos();
                else
                    AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.guardarInforme"), Misc.getComponentBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);

                ajustarControles();
            }

            @Override
            public Object construct() throws Exception {
                return generate();
            }

            @Override
            public void finished(Boolean value) {
                showResult((Boolean) value);
            }
        }.queue(getContentPane());
    }

    /**
     * Loads the exam's result grid on the worker. Any non-null result opens ResultsReport, owned
     * by the main window, with the subject and a session built from the exam's date and
     * description.
     */
    private void verResultados() {
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnResultados") {
            String[][] grid;

            protected Boolean generate() throws Exception {
                grid = examenRepository.getExamenGrid(examen.getExamId());

                return true;
            }

            protected void showResult(Boolean val) {
                if (val != null) {
                    ExamSession session = new ExamSession(examen.getDate(), examen.getDescription());
                    new ResultsReport(TCap.getInstance(), grid, asignatura, session).setVisible(true);
                }
            }

            @Override
            protected Object construct() throws Exception {
                return generate();
            }

            @Override
            protected void finished(Boolean value) {
                showResult((Boolean) value);
            }
        }.queue(getContentPane());
    }

    /**
     * A character class holding only a hyphen. REGEX_INDEX appends one digit to it.
     */
    private static final String REGEX_IMAGE = "[-]";
    private static final String REGEX_INDEX = REGEX_IMAGE + "\\d";

    @Autowired
    CursoRepository cursoRepository;
    @Autowired
    ExamenRepository examenRepository;
    @Autowired
    private ExamenDesarrolloRepository examenDesarrolloRepository;
    @Autowired
    PreguntaEnExamenRepository preguntaEnExamenRepository;
    @Autowired
    PreguntaDesarrolloEnExamenRepository preguntaDesarrolloEnExamenRepository;

    /**
     * Course loaded with details; its center and subject supply the header texts for reports and
     * text files.
     */
    Course grupo;
    Exam examen;
    private AplComboBox<SheetLanguage> idioma;
    AplDateField fecha;
    AplTextField examenField;
    private AplTextField imagenField;
    private HTMLEditorPane instrucciones;
    private JButton editarButton;
    private JButton examinarImagenButton;
    private JButton resultadosButton;
    private JCheckBox omitirCabeceraCheckBox;
    private JCheckBox instruccionesCheckBox;
    private JCheckBox omitirInfoCheckBox;
    private JCheckBox dobleColumnaCheckBox;
    private JCheckBox negritaCheckBox;
    private JCheckBox ajustarAnchoCheckBox;
    private JCheckBox interlineadoCheckBox;
    private JCheckBox saltoLineaCheckBox;
    private JList<ExamModel> modelosList;
    private final Subject asignatura;
    private final Long idExamen;
    /**
     * Question map keyed by id, replaced by buscarModelos. It stays empty until the exam is
     * loaded.
     */
    Map<Long, QuestionDto> preguntas = new Hashtable<>();

    /**
     * Reset to true on each call to getPreguntasSeleccionadas; set to false only when the user
     * declines the partial translation.
     */
    private boolean mostrarSinDatos = true;

    private static final long serialVersionUID = -6782955256328409391L;

    /**
     * Crea el formulario.
     *
     * @param padre     ventana padre.
     * @param asignatura    asignatura.
     * @param idExamen  id interno con el examen.
     * @param estado    estado del examen.
     */
    @SuppressWarnings("this-escape")
    public ExamConsultForm(final Window padre, final Subject asignatura, final Long idExamen,
                           final EstadoExamen estado) {
        // The repositories are field-injected and so are not available yet. Loading the exam is
        // left to init, which Spring calls after injection. Controls must exist before the focus
        // order and cargarParametros use them.
        super(padre, "jfd/ConsultarPrueba.jfd", "ConsultarPrueba", false, false, false);

        this.idExamen = idExamen;
        this.asignatura = asignatura;

        crearControles(estado);

        setFocusTraversalPolicy(new java.awt.Component[] {
                examenField,
                fecha.getTextField(),
                imagenField,
                instrucciones,
                omitirCabeceraCheckBox,
                omitirInfoCheckBox,
                instruccionesCheckBox,
                dobleColumnaCheckBox,
                negritaCheckBox,
                ajustarAnchoCheckBox,
                interlineadoCheckBox,
                saltoLineaCheckBox,
                cmbFormato,
                idioma,
                texFichero});

        cargarParametros();
    }

    /**
     * Returns the selected language code only when a base language is configured and the selection
     * differs from it. Null means the stored questions are used as they are. Example: base Spanish
     * with English selected gives English's code; with base NINGUNO this always returns null.
     */
    private String getCodigoIdioma() {
        return ExamConfig.getInstance().getBaseLanguage() != SheetLanguage.NINGUNO &&
                idioma.getSelectedItem() != ExamConfig.getInstance().getBaseLanguage() ? ((SheetLanguage) idioma.getSelectedItem()).getCode() : null;
    }

    /**
     * PPTX has its own template. Otherwise line spacing and double column choose one of four
     * templates; both checked gives ConsultarPruebaX2Interlineado.jasper.
     */
    private String getNombreInforme() {
        if (getFormatoListado() == FormatoListado.PPTX)
            return "ConsultarPruebaPptx.jasper";

        return interlineadoCheckBox.isSelected() ?
                (dobleColumnaCheckBox.isSelected() ? "ConsultarPruebaX2Interlineado.jasper" : "ConsultarPruebaInterlineado.jasper")
                : (dobleColumnaCheckBox.isSelected() ? "ConsultarPruebaX2.jasper" : "ConsultarPrueba.jasper");
    }

    /**
     * Resolves the questions for the chosen language. Translated questions are used only if the
     * count matches the base map. Otherwise guardarPreguntasIdioma is tried, and if the counts
     * still differ the user is asked. Example: 10 base questions and 7 translated; answering yes
     * fills the other 3 with base questions. Answering no returns null.
     */
    private Map<Long, QuestionDto> getPreguntasSeleccionadas() {
        mostrarSinDatos = true;

        String codigoIdioma = getCodigoIdioma();
        if (codigoIdioma == null)
            return preguntas;
        else {
            Map<Long, QuestionDto> lista = preguntaEnExamenRepository.findPreguntasByIdioma(examen, codigoIdioma);

            if (lista.size() == preguntas.size())
                return lista;
            else {
                lista = preguntaEnExamenRepository.guardarPreguntasIdioma(examen, preguntas, codigoIdioma);

                if (lista.size() == preguntas.size())
                    return lista;
                else {
                    // The message differs when no translated question exists at all and when only
                    // some exist.
                    if (AplOptionPane.showDialog(getContentPane(), Misc.getBundle(lista.size() == 0 ? "ConsultarPrueba.msg.preguntas" : "ConsultarPrueba.msg.suficientesPreguntas",
                            ((SheetLanguage) idioma.getSelectedItem()).getDisplayName()), Misc.getBundle("ConsultarPrueba.title"), JOptionPane.QUESTION_MESSAGE,
                            AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
                        for (Long id : preguntas.keySet())
                            if (!lista.containsKey(id))
                                lista.put(id, preguntas.get(id));

                        return lista;
                    }
                }
            }

            // Reached only when the user answers no; the caller must treat null as "stop".
            mostrarSinDatos = false;

            return null;
        }
    }

    /**
     * Crea los controles de la pantalla.
     *
     * @param estado    estado del examen.
     */
    private void crearControles(final EstadoExamen estado) {
        // Controls are taken from the layout by name. For development exams the model list and its
        // container two levels up are hidden, because those exams have no models.
        JPanel pnlParametros = getPanel("pnlParametros");

        /* Panel examen */
        getLabel("lblExamen", "lblExamen.text");

        examenField = getTextField("texExamen", Exam.class, "descripcion", AbstractAplField.DocumentType.TEXT, "texExamen.toolTipText");
        fecha = getDateField("texFecha", getLabel("lblFecha", "lblFecha.text"), "texFecha.toolTipText");
        editarButton = getButton("btnEditar", null, "editar18", AbstractKeyHandler.getText(11));
        editarButton.setSelected(false);

        getLabel("lblImagen", "lblImagenCabecera.text");

        imagenField = getTextField("texImagen", "texImagenCabecera.toolTipText", false);
        examinarImagenButton = getButton("btnExaminarImagen", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));

        AplLabel lblModelos = getLabel("lblModelos", "lblModelos.text");

        modelosList = getList("lisModelos", ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        modelosList.addListSelectionListener(new ModelSelectionHandler());
        modelosList.addMouseListener(new ModelDoubleClickAdapter());

        getLabel("lblInstrucciones", "lblInstruccionesExamen.text");

        instrucciones = getHtmlEditorPane("htmlInstrucciones", "htmlInstruccionesExamen.toolTipText");

        switch (estado) {
            case DESARROLLO_NUEVO:
            case DESARROLLO_CORREGIDO:
            case DESARROLLO_CERRADO:
                lblModelos.setVisible(false);
                modelosList.getParent().getParent().setVisible(false);
                modelosList.setVisible(false);

                // The instructions editor is removed and re-added with the constraint shown, which
                // moves it to another cell and lets it grow vertically.
                pnlParametros.remove(instrucciones);

                pnlParametros.add(instrucciones, "cell 0 3 4 1,growy");

                break;
            default:
                break;
        }

        /* Panel opciones */
        getPanel("pnlOpciones");

        omitirCabeceraCheckBox = getCheckBox("chkOmitirCabecera", "chkOmitirCabecera.text");
        omitirInfoCheckBox = getCheckBox("chkOmitirInfo", "chkOmitirInfo.text");
        instruccionesCheckBox = getCheckBox("chkInstrucciones", "chkInstrucciones.text");
        dobleColumnaCheckBox = getCheckBox("chkDobleColumna", "chkDobleColumna.text");
        negritaCheckBox = getCheckBox("chkNegrita", "chkNegrita.text");
        ajustarAnchoCheckBox = getCheckBox("chkAjustarAncho", "chkAjustarAncho.text");
        interlineadoCheckBox = getCheckBox("chkInterlineado", "chkInterlineado.text");
        saltoLineaCheckBox = getCheckBox("chkSaltoLinea", "chkSaltoLinea.text");

        cmbFormato.addItem(FormatoListado.TXT);
        cmbFormato.addItem(FormatoListado.PPTX);

        // GIFT export is written per model, so it is offered only for open states.
        if (ExamUtils.isStateOpen(estado))
            cmbFormato.addItem(FormatoListado.GIFT);

        cmbFormato.setMaximumRowCount(FormatoListado.values().length);

        getLabel("lblIdioma", "lblIdioma.text");

        // The row count is set before NINGUNO is removed, so the list can show every remaining
        // language without scrolling.
        idioma = getComboBox("cmbIdioma", SheetLanguage.values(), "cmbIdioma.toolTipText");
        idioma.setMaximumRowCount(idioma.getItemCount());
        idioma.removeItem(SheetLanguage.NINGUNO);

        MiscComponent.setToolTip(texFichero, Misc.getBundle("ConsultarPrueba.texFichero.toolTipText"));

        resultadosButton = getButton("btnResultados", "btnResultados.toolTipText", "resultados22", AbstractKeyHandler.getCtrlText(KeyEvent.VK_T));

        MiscComponent.setToolTip(btnVer, Misc.getBundle("ConsultarPrueba.btnVer.toolTipText", AbstractKeyHandler.getText(18)));
        MiscComponent.setToolTip(btnImprimir, Misc.getBundle("ConsultarPrueba.btnImprimir.toolTipText", AbstractKeyHandler.getText(17)));
        MiscComponent.setToolTip(btnGuardar, Misc.getBundle("ConsultarPrueba.btnGuardar.toolTipText", AbstractKeyHandler.getText(14)));

        setTitle(getTitulo());

        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    /**
     * Runs after Spring injection, so the repositories are ready when the exam is loaded. The
     * window is shown while that load is still queued.
     */
    @PostConstruct
    private void init() {
        buscarModelos(idExamen);

        setVisible(true);
    }

    /**
     * Keeps the current folder, or the user's default folder if the field is empty. A model suffix
     * is added only when exactly one model is selected. Example: "/x/old.pdf", description
     * "Parcial" and one model selected give "/x/Parcial-<model>.<extension>".
     */
    final void actualizarNombreFichero() {
        String folder = texFichero.isEmpty() ? Misc.getDefaultUserFolder() : new File(texFichero.getText()).getParent();
        String modelo = modelosList.getSelectedIndices().length == 1 ? "-" + modelosList.getSelectedValue() : "";
        texFichero.setText(Paths.get(folder, Misc.buildString(examen.getDescription(), modelo, ".", extension)).toString());
    }

    /**
     * The worker loads the exam, then its course with details and its question map. The question
     * source is chosen by state: exam questions for open states, development questions otherwise.
     * A missing exam ends in sinDatos.
     */
    @SuppressWarnings("unchecked")
    private void buscarModelos(final Long idExamen) {
        cargandoDatos("cargar");

        new AbstractAplSwingWorker<Exam, Void>(CLASE + ".buscarModelos") {
            @Override
            protected Object construct() throws Exception {
                Exam encontrado = examenRepository.findById(idExamen).orElse(null);

                // Curso (centro y asignatura de la cabecera) y preguntas de la prueba
                if (encontrado != null) {
                    grupo = cursoRepository.findByIdConDetalles(encontrado.getCourse().getId()).orElse(null);
                    preguntas = ExamUtils.isStateOpen(encontrado.getState()) ? preguntaEnExamenRepository.mapQuestionsByExam(encontrado)
                            : preguntaDesarrolloEnExamenRepository.mapQuestionsByExam(encontrado);
                }

                return encontrado;
            }

            protected void showResult(Exam val) {
                if (val == null)
                    sinDatos();
                else {
                    // examen must be set before cargarModelos, because selecting the first model
                    // fires the listener that rebuilds the file name from examen.
                    examen = val;

                    cargarModelos(examen);
                    examenField.setText(examen.getDescription());
                    fecha.setValue(ExamUtils.toDate(examen.getDate()));

                    actualizarNombreFichero();

                    ajustarControles();
                }
            }

            @Override
            protected void finished(Exam value) {
                showResult((Exam) value);
            }
        }.queue(getContentPane());
    }

    /**
     * Carga en la lista los modelos del examen.
     *
     * @param examen    examen
     */
    private void cargarModelos(final Exam examen) {
        DefaultListModel<ExamModel> listModel = new DefaultListModel<>();

        examen.getModels().forEach(listModel::addElement);

        modelosList.setModel(listModel);
        if (modelosList.getModel().getSize() > 0)
            modelosList.setSelectedIndex(0);
    }

    /**
     * Builds the print for one model, used by per-model export. It returns null when nothing is
     * selected, the user declines the translation prompt, or the model has no questions.
     */
    private JasperPrint imprimirModelo(ExamModel mod) throws JRException {
        JasperPrint informe;
        JasperPrint informeInstrucciones = null;

        Map<Long, QuestionDto> lista = getPreguntasSeleccionadas();

        if (modelosList.getSelectedIndex() != -1 && lista != null) {
            List<QuestionDto> preguntasInforme = examenRepository.buildProcessList(lista, mod, false, negritaCheckBox.isSelected(), dobleColumnaCheckBox.isSelected());

            if (preguntasInforme == null || preguntasInforme.isEmpty()) return null;

            setParametros();

            parametros.put("modelo", mod.toString());

            informe = rellenarInforme("/jasper/" + getNombreInforme(), parametros, preguntasInforme);

            // With separate instructions chosen and text present, the model's pages are appended
            // to a freshly filled instructions print, and that print is returned instead.
            if (instruccionesCheckBox.isSelected() && !instrucciones.isEmpty()) {
                informeInstrucciones = JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/" + (interlineadoCheckBox.isSelected() ? "InstruccionesInterlineado.jasper" : "Instrucciones.jasper")), parametros, new JREmptyDataSource());
                informeInstrucciones.getPages().addAll(informe.getPages());

                return informeInstrucciones;
            }
        } else
            return null;

        return informe;
    }

    /**
     * Genera el archivo para imprimir el examen.
     *
     * @return el archivo jasper generado.
     */
    private JasperPrint generarInformeDesarrollo() throws JRException {
        JasperPrint informe;

        List<QuestionDto> preguntasInforme = examenDesarrolloRepository.copiarPreguntas(preguntas, false, negritaCheckBox.isSelected(), dobleColumnaCheckBox.isSelected(), examen.getState());

        if (preguntasInforme == null || preguntasInforme.isEmpty()) return null;

        setParametros();
        informe = rellenarInforme("/jasper/" + getNombreInforme(), parametros, preguntasInforme);

        return informe;
    }

    /**
     * Genera el archivo que se utiliza para mostrar los modelos por pantalla.
     *
     * @return el archivo jasper generado.
     */
    @SuppressWarnings("SuspiciousIndentAfterControlStatement")
    private JasperPrint generarInformeModelos() throws JRException {
        JasperPrint informe;
        JasperPrint informeInstrucciones = null;

        List<QuestionDto> preguntasInforme;
        JasperPrint informeModelo;

        Map<Long, QuestionDto> lista = getPreguntasSeleccionadas();

        if (modelosList.getSelectedIndex() != -1 && lista != null) {
            informe = null;

            setParametros();

            if (instruccionesCheckBox.isSelected() && !instrucciones.isEmpty())
                informeInstrucciones = JasperFillManager.fillReport(getClass().getResourceAsStream("/jasper/" + (interlineadoCheckBox.isSelected() ? "InstruccionesInterlineado.jasper" : "Instrucciones.jasper")), parametros, new JREmptyDataSource());

            for (ExamModel mod : modelosList.getSelectedValuesList()) {
                preguntasInforme = examenRepository.buildProcessList(lista, mod, false, negritaCheckBox.isSelected(), dobleColumnaCheckBox.isSelected());

                if (preguntasInforme != null && !preguntasInforme.isEmpty()) {
                    parametros.put("modelo", mod.toString());
                    informeModelo = rellenarInforme("/jasper/" + getNombreInforme(), parametros, preguntasInforme);

                    // The first contributing model creates the result, copied from the
                    // instructions print if any, otherwise from the model print. Its name is taken
                    // from the file field.
                    if (informe == null) {
                        informe = new JasperPrint();
                        informe.copyFrom(informeInstrucciones == null ? informeModelo : informeInstrucciones);
                        informe.setName(new File(texFichero.getText()).getName());

                        if (informeInstrucciones != null)
                            informe.getPages().addAll(informeModelo.getPages());
                    } else {
                        // For every later model the instruction pages are appended again before
                        // the model pages, so each model carries its own instructions.
                        if (informeInstrucciones != null)
                            informe.getPages().addAll(informeInstrucciones.getPages());

                        informe.getPages().addAll(informeModelo.getPages());
                    }
                }
            }
        } else
            return null;

        return informe;
    }

    /**
     * Escribe el examen en un archivo de texto.
     *
     * @param salida    salida.
     * @param lista     lista con las preguntas.
     * @param modelo    modelo.
     */
    private boolean escribirTexto(final PrintWriter salida, final List<QuestionDto> lista, final Integer modelo) {
        salida.println(grupo.getSubject().getCenter().getNombre() + " (" + grupo.getSubject().getCenter().getCodigo() + ")");
        salida.println(grupo.getSubject().getName() + " (" + grupo.getSubject().getCode() + ") - " + grupo.getCode());
        salida.println(modelo == null ? examen.getDescription() :
                MiscBase.buildString(examen.getDescription(), " - ", String.valueOf(modelo)));
        salida.println(Misc.formatLargeDate(ExamUtils.toDate(examen.getDate()), getCodigoIdioma()));

        if (!omitirInfoCheckBox.isSelected()) {
            salida.println();
            salida.println(MiscBase.buildString(ExamConfig.getInstance().getIdentifier(), ":"));

            String codigoIdioma = getCodigoIdioma();

            // The bundle locale is switched only for the student field labels. It is then set to
            // the configured locale, not the one active before.
            if (codigoIdioma != null) Misc.setLocale(new Locale(codigoIdioma));
            salida.println(MiscBase.buildString(Misc.getBundle("lblNombre.text"), ":"));
            salida.println(MiscBase.buildString(Misc.getBundle("lblApellidos.text"), ":"));
            salida.println(MiscBase.buildString(Misc.getBundle("lblFirma.text"), ":"));
            if (codigoIdioma != null) Misc.setLocale(ExamConfig.getInstance().getLocale());
        }

        if (!instrucciones.isEmpty()) {
            salida.println();
            salida.println(Misc.html2text(instrucciones.getText()));
        }

        // Entries with a question text open a new numbered question. The entries that follow are
        // answers, tab-indented with their letter. Example: "1. text" then "\ta) text".
        for (QuestionDto preguntaUI : lista)
            if (preguntaUI.getCuestion() != null) {
                salida.println();
                salida.print(MiscBase.buildString(preguntaUI.getNumPregunta(), ". "));
                salida.println(Misc.html2text(preguntaUI.getCuestion()));
            } else {
                salida.print(MiscBase.buildString("\t", preguntaUI.getLetra(), ") "));
                salida.println(Misc.html2text(preguntaUI.getRespuesta()));
            }

        salida.close();

        return true;
    }

    private class ModelSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent ev) {
            // Adjusting events during a drag are ignored, so the file name is rebuilt once per
            // final selection.
            if (!ev.getValueIsAdjusting())
                actualizarNombreFichero();
        }
    }

    private class ModelDoubleClickAdapter extends MouseAdapter {
        @Override
        public void mouseClicked(final MouseEvent ev) {
            // A double-click on a model runs the preview button.
            if (ev.getClickCount() == 2 && modelosList.getSelectedIndex() != -1)
                btnVer.doClick();
        }
    }

    /**
     * The main window sees every key first. Ctrl+T clicks the results button and consumes the
     * event. getAction then maps the key: -1 returns without consuming, 11 and 14 toggle editing,
     * 19 opens the file chooser of the focused path field, and other actions go to the superclass
     * handler.
     */
    private class ExamReportKeys extends ReportKeyHandler {
        @Override
        public void keyPressed(KeyEvent ev) {
            TCap.getInstance().handleKeyPressed(ev);

            if (ev.getModifiersEx() == InputEvent.CTRL_DOWN_MASK && ev.getKeyCode() == KeyEvent.VK_T) {
                resultadosButton.doClick();
                ev.consume();
            }

            switch (getAction(ev.getModifiersEx(), ev.getKeyCode())) {
                case -1:    return;
                case 11:
                case 14:    editarButton.doClick(); break;
                // Action 19 is consumed even when neither path field has focus.
                case 19:
                    if (ev.getComponent() == imagenField)
                        examinarImagenButton.doClick();
                    else if (ev.getComponent() == texFichero)
                        btnExaminar.doClick();

                    break;
                default:    super.keyPressed(ev);   return;
            }

            ev.consume();
        }
    }
}
