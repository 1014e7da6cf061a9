/*
 * Builds a statistics report for one exam session from its grades. The user picks a chart type and
 * an output file, then views, prints or saves the report as PPTX, or generates a spreadsheet
 * through the repository. Each report action starts a worker whose construct step calls
 * generarInforme and whose finished step puts the dialog back through ajustarControles.
 * generarInforme fetches the grades, fills the parameters, picks the template from the chart type
 * and appends summary and totals pages. The chart type and file path persist between openings:
 * cargarPreferencias reads them at construction and guardarPreferencias writes them in salir.
 */
package app.alumnos;

import app.exam.Formula;
import app.exam.Subject;

import app.dto.CourseOption;
import app.dto.ExamSession;

import app.exam2.ExamUtils;
import app.bean.ViewStatisticsBean;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new dialog for every lookup, so the final exam fields
 * below belong to one session only.
 */
@Component
@Scope(value = "prototype")
public class ConsultarEstadisticasDialog extends AbstractAplDialog {

    private static final long serialVersionUID = 8601527916065448820L;

    /**
     * Values of the grupoOpciones radio group. obtenerOpcion casts the selected option to this
     * type, so any option carrying another type fails with a ClassCastException.
     */
    private enum TipoInforme {
        EXAMEN, ESTADISTICAS, AMBOS
    }
    /**
     * Spreadsheet template passed to importRows together with the output path in
     * generarEstadisticas.
     */
    private static String RUTA_PLANTILLA_XLSX = "./etc/TCap.xlsx";

    private AplComboBox<ExamUtils.ChartType> graficaCombo;
    private AplTextField ficheroField;
    private ButtonGroup grupoOpciones;

    @Autowired
    private ExamenRepository examenRepository;

    private JButton examinarButton;
    private JButton verButton;
    private JButton imprimirButton;
    private JButton guardarButton;
    private JButton generarButton;

    /**
     * Rebuilt by cargarParametros on every generarInforme call, so each report carries the current
     * subject, course and exam values.
     */
    private Map<String, Object> parametros;
    private final Subject asignatura;
    private final CourseOption cursoItem;
    private final ExamSession examenDto;
    /**
     * Gates generarEstadisticas: with fewer than 8 students no spreadsheet is produced.
     */
    private final int totalAlumnos;

    /**
     * Order matters: setFocusTraversalPolicy, ajustarControles and cargarPreferencias all touch
     * graficaCombo and ficheroField, which are null until iniciarComponentes has run.
     */
    public ConsultarEstadisticasDialog(final Window padre, final Subject asignatura, final CourseOption cursoItemDto,
            final ExamSession examenDto, final int totalAlumnos) {
        super(padre, "jfd/ConsultarEstadisticas.jfd", "ConsultarEstadisticas");
        this.asignatura = asignatura;
        this.cursoItem = cursoItemDto;
        this.examenDto = examenDto;
        this.totalAlumnos = totalAlumnos;
        iniciarComponentes();
        setFocusTraversalPolicy(graficaCombo, ficheroField);
        ajustarControles();
        cargarPreferencias();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == examinarButton) {
            seleccionarFichero();
        } else if (e.getSource() == verButton) {
            ver();
        } else if (e.getSource() == imprimirButton) {
            imprimir();
        } else if (e.getSource() == guardarButton) {
            guardar();
        } else if (e.getSource() == generarButton) {
            generarEstadisticas();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void salir() {
        guardarPreferencias();
        dispose();
    }

    @Override
    public void setFoco() {
        graficaCombo.requestFocus();
    }

    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);
        ajustarCarga();
        controles.activar();
        setFoco();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"), 1);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new ConsultarEstadisticasKeyHandler();
    }

    protected TipoInforme obtenerOpcion() {
        return (TipoInforme) MiscComponent.getSelectedOption(grupoOpciones);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * Preselects the path already typed. The field changes only when the user approves a file, and
     * focus returns to the field in either case.
     */
    private void seleccionarFichero() {
        final JFileChooser chooser = new JFileChooser();
        ExamUtils.configureFileChooser(chooser);
        chooser.setDialogTitle(ficheroField.getToolTipText());
        setFileFilter(chooser, Misc.getComponentBundle("FormatoListado.PPTX"), "pptx");
        setSelectedFile(chooser, ficheroField.getText());
        chooser.addPropertyChangeListener(new MiscComponent.JFileChooserListener());
        if (chooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
            ficheroField.setText(chooser.getSelectedFile().getPath());
        }
        ficheroField.requestFocus();
    }

    /**
     * When generarInforme returns null because the exam has no grades, nothing is printed. The
     * second argument of printReport shows the print dialog. Printing errors are only logged, and
     * the controls are restored either way.
     */
    private void imprimir() {
        cargandoDatos(Misc.getBundle("ConsultarEstadisticas.imprimiendo"));

        new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".imprimir") {

            @Override
            public JasperPrint construct() throws JRException {
                return generarInforme();
            }

            @Override
            public void finished(final JasperPrint data) {
                if (data != null) {
                    try {
                        JasperPrintManager.printReport(data, true);
                    } catch (final Exception e) {
                        AplLogger.LOG.error(e.getLocalizedMessage(), e);
                    }
                }
                ajustarControles();
            }
        }.queue(getContentPane());
    }

    /**
     * Spreadsheet generation needs at least 8 students; below that an informational message is
     * shown and no worker starts.
     */
    private void generarEstadisticas() {
        // comprobación número de participantes. Si es menor que 8 mensaje
        if (totalAlumnos < 8) {
            AplOptionPane.showDialog(this, Misc.getBundle("ConsultarEstadisticas.msg.alumnos"),
                    Misc.getBundle("msg.informacion"), 1);
            return;
        }
        cargandoDatos(Misc.getBundle("ConsultarEstadisticas.generando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnGenerarEstadisticas") {
            // Captured from the field when the worker is created, then rewritten in construct;
            // finished opens this same rewritten path.
            String path = ficheroField.getText();

            @Override
            public Boolean construct() throws Exception {
                // Keeps the folder and base name and swaps only the extension. For example,
                // /home/u/inf.pptx yields folder /home/u/ and base inf, and the XLSX format's
                // extension is appended after the dot.
                path = FilenameUtils.getFullPath(path).concat(FilenameUtils.getBaseName(path)).concat(".") //
                        .concat(EnumData.FormatoListado.XLSX.getExtension());
                // When the exam with its formula is not found, the Optional becomes null and
                // importRows receives null for that argument.
                examenRepository.importRows(cursoItem,
                        examenRepository.findExamenWithFormula(examenDto.getId()).orElse(null),
                        examenRepository.getFormulaByExamen(examenDto.getId()),
                        examenRepository.getExamenGrid(examenDto.getId()),
                        path, RUTA_PLANTILLA_XLSX);
                return true;
            }

            @Override
            protected void exceptionManagement(Exception e) {
                // Falls back to toString when the exception has no localized message, so the
                // warning still names the exception class.
                String mensaje = e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
                AplOptionPane.showDialog(getContentPane(), mensaje, Misc.getBundle("msg.aviso"), 2);
            }

            @Override
            public void finished(final Boolean data) {
                ajustarControles();
                if (data != null) {
                    try {
                        Misc.openFile(new File(path));
                    } catch (final Exception e) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ConsultarEstadisticas.msg.error"),
                                Misc.getBundle("msg.aviso"), 2);
                    }
                }
            }

        }.execute(getContentPane());
    }

    /**
     * comprobarFichero validates the path against the PPTX extension. A null result aborts before
     * any worker starts, and the success message appears only when exportarJasper reports true.
     */
    private void guardar() {
        final String ruta = comprobarFichero();
        if (ruta != null) {
            cargandoDatos(Misc.getBundle("ConsultarEstadisticas.guardando"));

            new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".guardar") {

                @Override
                public JasperPrint construct() throws JRException {
                    return generarInforme();
                }

                @Override
                public void finished(final JasperPrint data) {
                    if (data != null) {
                        final boolean okGuardar = AbstractAplReport.exportarJasper(ConsultarEstadisticasDialog.this,
                                data, ruta, EnumData.FormatoListado.PPTX);
                        if (okGuardar) {
                            AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.guardarInforme"),
                                    Misc.getBundle("msg.informacion"), 1);
                        }
                    }
                    ajustarControles();
                }
            }.queue(getContentPane());
        }
    }

    /**
     * The viewer is created with the main TCap instance as owner. When no grades exist, nothing is
     * shown and only the controls are restored.
     */
    private void ver() {
        cargandoDatos(Misc.getBundle("ConsultarEstadisticas.cargando"));

        new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + ".ver") {

            @Override
            public JasperPrint construct() throws JRException {
                return generarInforme();
            }

            @Override
            public void finished(final JasperPrint data) {
                if (data != null) {
                    new JasperViewer(TCap.getInstance(), data, Misc.getComponentBundle("visor"));
                }
                ajustarControles();
            }
        }.queue(getContentPane());
    }

    private void cargarPreferencias() {
        final ViewStatisticsBean bean = getBean(ViewStatisticsBean.class);
        graficaCombo.setSelectedItem(bean.getChartType());
        // A missing stored path falls back to the default user folder, so the field never starts
        // as null.
        ficheroField.setText(bean.getStatisticsFile() == null ? Misc.getDefaultUserFolder() : bean.getStatisticsFile());
    }

    private String comprobarFichero() {
        final String fichero = MiscComponent.checkFile(getContentPane(), ficheroField, ficheroField.getToolTipText(),
                true, EnumData.FormatoListado.PPTX.getExtension());
        // On an invalid or rejected path, focus returns to the field so the user can correct it.
        if (fichero == null) {
            ficheroField.requestFocus();
        }
        return fichero;
    }

    /**
     * Handles keys in this order: the main window's handler, then the dialog's base handler, then
     * the Ctrl+Shift+R shortcut, then the action codes below.
     */
    private class ConsultarEstadisticasKeyHandler extends DialogKeyHandler {

        private ConsultarEstadisticasKeyHandler() {
            super(ConsultarEstadisticasDialog.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            TCap.getInstance().handleKeyPressed(e);

            super.keyPressed(e);
            // Ctrl+Mayús+R lanza la generación de estadísticas
            if (e.getModifiersEx() == (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)
                    && e.getKeyCode() == KeyEvent.VK_R) {
                generarButton.doClick();
                e.consume();
            }
            // These action codes are the same ones passed to AbstractKeyHandler.getText for each
            // button's label in iniciarComponentes, so shortcut and label stay in step. Unmatched
            // codes return without consuming the event; matched ones fall through to consume.
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 19:
                    // Browsing fires only while the file field has focus; elsewhere the key is
                    // still consumed.
                    if (e.getComponent() == ficheroField) {
                        examinarButton.doClick();
                    }
                    break;
                case 18:
                    verButton.doClick();
                    break;
                case 17:
                    imprimirButton.doClick();
                    break;
                case 14:
                    guardarButton.doClick();
                    break;
                default:
                    return;
            }
            e.consume();
        }
    }

    // ---------------------------- Informe --------------------------------------------
    private JasperPrint generarInforme() throws JRException {
        final List<?> calificaciones = examenRepository.getCalificaciones(examenDto.getId());
        if (calificaciones == null || calificaciones.isEmpty()) {
            return null;
        }
        cargarParametros();
        final JasperPrint jasperPrint = fillReport(
                "/jasper/" + ((ExamUtils.ChartType) graficaCombo.getSelectedItem()).getTemplateName(), parametros,
                calificaciones);
        return addSummaryPages(jasperPrint);
    }

    /**
     * Appends pages to the main print in place. Only the first summary page is added, but every
     * totals page is, and empty or null lists add nothing.
     */
    private JasperPrint addSummaryPages(final JasperPrint jasperPrint) throws JRException {
        // Se añaden las páginas de resumen y de totales
        final Formula formula = examenRepository.getFormulaByExamen(examenDto.getId());
        final List<?> resumen = examenRepository.findAttachmentsByType(formula);
        final List<?> totales = examenRepository.findStepsById(examenDto.getId());
        if (resumen != null && !resumen.isEmpty()) {
            JasperPrint print = fillReport("/jasper/EstadisticasResumen.jasper", null, resumen);
            if (print != null) {
                jasperPrint.addPage(print.getPages().get(0));
            }
        }
        if (totales != null && !totales.isEmpty()) {
            JasperPrint print = fillReport("/jasper/EstadisticasTotales.jasper", null, totales);
            if (print != null) {
                for (final JRPrintPage page : print.getPages()) {
                    jasperPrint.addPage(page);
                }
            }
        }
        return jasperPrint;
    }

    private void guardarPreferencias() {
        // A fresh bean captures only the chart type and path, then is written to ficheroBean,
        // which cargarPreferencias reads back through getBean.
        final ViewStatisticsBean bean = new ViewStatisticsBean();
        bean.setChartType((ExamUtils.ChartType) graficaCombo.getSelectedItem());
        bean.setStatisticsFile(ficheroField.getText());
        Misc.saveBean(ficheroBean, bean);
    }

    private void iniciarComponentes() {

        getLabel("lblGrafica", "lblGrafica.text");
        // The combo offers every ChartType value; generarInforme and guardarPreferencias cast its
        // selection back to ChartType.
        graficaCombo = getComboBox("cmbGrafica", ExamUtils.ChartType.values(), "cmbGrafica.toolTipText");
        getLabel("lblUbicacion", "lblUbicacion.text");
        ficheroField = getTextField("texFichero", null, false);
        ficheroField.setDocumentType(AbstractAplField.DocumentType.TEXT);

        // Each button label uses the same action code that the key handler maps to that button.
        examinarButton = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18",
                AbstractKeyHandler.getText(19));
        verButton = getButton("btnVer", null, "ver22", AbstractKeyHandler.getText(18));
        imprimirButton = getButton("btnImprimir", null, "imprimir22", AbstractKeyHandler.getText(17));
        guardarButton = getButton("btnGuardar", null, "salvar22", AbstractKeyHandler.getText(14));
        generarButton = getButton("btnGenerarEstadisticas", null, "xlsx22",
                AbstractKeyHandler.getCtrlShiftText(KeyEvent.VK_R));

        setTitle(getTitulo());

        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    private JasperPrint fillReport(final String plantilla, final Map<String, Object> parametros, final List<?> lista)
            throws JRException {
        // The leading slash in each template path makes getResourceAsStream resolve it from the
        // classpath root rather than this class's package.
        return JasperFillManager.fillReport(getClass().getResourceAsStream(plantilla), parametros, new DataSource(lista));
    }

    private void cargarParametros() {
        parametros = ExamUtils.getReportParams();
        // For a centre named Centro with code C1, the text becomes "Centro (C1)".
        parametros.put("textoCentro", asignatura.getCenter().getName() + " (" + asignatura.getCenter().getCode() + ")");
        // Gives "Name (Code)" without a course, or "Name (Code) - " followed by the course
        // option's string form when one is set.
        parametros.put("textoAsignaturaCurso", asignatura.getName() + " (" + asignatura.getCode()
                + (cursoItem == null ? ")" : ") - " + cursoItem));
        parametros.put("fecha", Misc.formatDate(ExamUtils.toLocalDate2(examenDto.getDate())));
        parametros.put("tarea", examenDto.getDescription());
    }
}
