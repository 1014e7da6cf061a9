/*
 * Shows and edits one student's scores for a course merit in a Swing dialog, built at run time
 * from the merit's sorted details. The constructor looks up the fixed controls, and after Spring
 * injects the repositories, initialize builds the score inputs, loads the course's students in the
 * background, and then loads the selected student's stored record. The state (CONSULTA, ALTA,
 * EDICION, BAJA) decides which controls are enabled. Leaving a score input recomputes each merit's
 * points from units times unit score, capped at the maximum, and updateTotals adds them into tab
 * and grand totals. Saving packs the inputs into per-detail value arrays plus the computed scores
 * and hands them to MeritoRepository.
 */
package app.alumnos;

import app.exam.Center;
import app.exam.Course;
import app.exam.MeritDetail;
import app.exam.Merit;
import app.exam.StudentCourse;
import app.exam.StudentMerit;
import app.exam.Subject;

import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.StudentDto;
import app.dto.SubjectRef;

import app.enums.EvaluationType;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.CustomFocusPolicy;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Dialog para consultar y editar los méritos de un alumno en un curso.
 */

@Component
@Scope("prototype")
public class StudentMeritsDialog extends AbstractAplDialog {

    private static final long serialVersionUID = 2411718191701218335L;

    /**
     * Fraction digits taken from MeritDetail.puntuacionMaxima; every score label and total is
     * formatted with this, so all of them show the same precision.
     */
    private static final int decimalDigits = MiscComponent.getFractionLength(MeritDetail.class, "puntuacionMaxima");
    
    /**
     * Client property keys: each generated field, combo and label carries its own metadata, and
     * the listeners, fillValues and buildMeritoAlumno read it back from the component.
     */
    private static final String ID_KEY = "id";
    private static final String PARENT_ID_KEY = "idPadre";
    /**
     * Set only on merit score labels, so updateTotals can tell which tab subtotal a label feeds.
     */
    private static final String CONCURSO_ID_KEY = "idConcurso";
    private static final String PUNTUACION_MAXIMA_KEY = "puntuacionMaxima";
    private static final String PUNTUACION_KEY = "puntuacion";
    private static final String PUNTUACION_ANUAL_KEY = "puntuacionAnual";
    private static final String PUNTUACION_DIARIA_KEY = "puntuacionDiaria";
    private static final String PUNTUACION_HORA_KEY = "puntuacionHora";
    private static final String VALORAR_KEY = "valorar";
    
    @Autowired
    private AlumnoCursoRepository alumnoCursoRepository;
    @Autowired
    private MeritoRepository meritoRepository;
    
    /**
     * Stored record of the current student, or null in ALTA or after limpiarForm; workers assign
     * it in construct and read it in finished.
     */
    private StudentMerit meritoAlumno;

    private AplComboBox<StudentDto> alumnoCombo;
    private AplLabel totalLabel;
    private AplTextField centroField;
    private AplTextField asignaturaField;
    private AplTextField cursoField;
    private AplTextField meritoField;
    private AplTextField puntuacionTotalField;
    private JButton editarButton;
    private JButton borrarButton;
    private JButton refrescarButton;
    private JButton guardarButton;
    private JPanel meritosPanel;
    private JTabbedPane tabbedPane;
    
    /**
     * One instance serves the student combo and every group combo; itemStateChanged tells them
     * apart by event source.
     */
    private final AlumnoItemListener alumnoItemListener = new AlumnoItemListener();
    private final ScoreFocusListener scoreFocusListener = new ScoreFocusListener();
    private final TabChangeListener tabChangeListener = new TabChangeListener();
    private final MaxScoreVerifier maxScoreVerifier = new MaxScoreVerifier();
    
    /**
     * Context passed in by the caller: meritoCurso decides the form's layout, and alumnoCurso, if
     * given, picks which student is selected first.
     */
    private final CenterRef centro;
    private final SubjectRef asignatura;
    private final CourseOption curso;
    private final Merit meritoCurso;
    private final StudentCourse alumnoCurso;
    
    /**
     * Every editable input in creation order, which is also the focus order. fillValues and
     * buildMeritoAlumno rely on a detail's daily field coming right after its main field.
     */
    private List<java.awt.Component> componentes;
    /**
     * Created only when the form has tabs, so elsewhere it is null-checked.
     */
    private Map<Long, AplTextField> concursoTotalFields;
    /**
     * Maps each MERITO detail id to the label that shows its computed points; saving parses these
     * label texts.
     */
    private Map<Long, JLabel> meritoLabels;

    /**
     * True while combos are filled by code, so their selection events do not start loads or
     * recalculations.
     */
    private boolean populating = false;
    
    public StudentMeritsDialog(final Window padre, final CenterRef centroItemDto,
                final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto,
                final Merit meritoCurso, final StudentCourse alumnoCurso) {
        // The base dialog loads the named layout resource, and initControls then fetches
        // components from it by name.
        super(padre, "jfd/MeritosAlumnos.jfd", "MeritosAlumnos");
        
        centro = centroItemDto;
        asignatura = asignaturaItemDto;
        curso = cursoItemDto;
        this.meritoCurso = meritoCurso;
        this.alumnoCurso = alumnoCurso;
        
        // The repositories are injected after the constructor, so anything that uses them waits
        // for initialize.
        initControls();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        super.actionPerformed(e);

        // Dispatch by source, after the base class has handled the event.
        if (e.getSource() == editarButton) {
            editMerito();
        } else if (e.getSource() == borrarButton) {
            deleteMerito();
        } else if (e.getSource() == refrescarButton) {
            refreshMerito();
        } else if (e.getSource() == guardarButton) {
            saveMerito();
        }
    }

    /**
     * CONSULTA and ALTA close at once; EDICION asks whether to save before leaving.
     */
    @Override
    public void salir() {
        int opcion;
        
        switch (getEstado()) {
            case CONSULTA:
            case ALTA:
                dispose();
                break;
            case EDICION:
                opcion = AplOptionPane.showDialog(this,
                        Misc.getBundle("msg.guardar", new String[0]),
                        Misc.getBundle("msg.salir", new String[0]),
                        3,
                        AplOptionPane.Opcion.YES_NO_CANCEL,
                        2);
                
                // 0 saves through the save button, so the normal worker path runs; 1 discards
                // edits by going back to CONSULTA and refilling from meritoAlumno; anything else
                // stays in the dialog.
                if (opcion == 0) {
                    guardarButton.doClick();
                } else if (opcion == 1 && getEstado() == EDICION) {
                    setEstado(CONSULTA);
                    fillValues();
                    ajustarControles();
                } else {
                    setFoco();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void setFoco() {
        
        switch (getEstado()) {
            case EDICION:
            case ALTA:
                // Without tabs the first input gets focus; with tabs the tab listener is reused to
                // focus the first input of the visible tab, and it ignores its null event.
                if (tabbedPane == null) {
                    componentes.get(0).requestFocus();
                } else {
                    tabChangeListener.stateChanged(null);
                }
                break;
            case CONSULTA:
                alumnoCombo.requestFocus();
                break;
            default:
                pnlGeneral.requestFocus();
                break;
        }
    }

    /**
     * Re-applies the enable matrix for the current state; every worker's finished ends here.
     */
    @Override
    protected void ajustarControles() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        MiscComponent.setFocusEnter(getContentPane(), true);

        ajustarCarga();
        
        controles.activar();
        
        final boolean consulta = getEstado() == CONSULTA;
        final boolean edicion = getEstado() == EDICION;
        final boolean alta = getEstado() == ALTA;
        
        centroField.setEnabled(false);
        asignaturaField.setEnabled(false);
        cursoField.setEnabled(false);
        meritoField.setEnabled(false);
        alumnoCombo.setEnabled(consulta || alta);
        puntuacionTotalField.setEnabled(false);
        // Score inputs are editable only in EDICION and ALTA; header fields and totals are
        // computed or fixed, so they stay read-only.
        componentes.forEach(component -> component.setEnabled(edicion || alta));
        if (concursoTotalFields != null) {
            concursoTotalFields.forEach((l,field) -> field.setEnabled(false));
        }

        // Edit needs a loaded record (CONSULTA). Delete is allowed in CONSULTA and EDICION but not
        // ALTA, where no record exists. Refresh is only for EDICION, and save for EDICION or ALTA.
        editarButton.setEnabled(consulta);
        borrarButton.setEnabled(consulta || edicion);
        refrescarButton.setEnabled(edicion);
        guardarButton.setEnabled(edicion || alta);
        
        setFoco();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this,
                Misc.getBundle("msg.enDesarrolloAyuda", new String[0]),
                Misc.getBundle("msg.informacion", new String[0]),
                1);
    }

    @Override
    protected DialogKeyHandler createKeyHandler() {
        return new StudentMeritsKeyHandler();
    }
    
    @Override
    protected void limpiarForm() {
        super.limpiarForm();
        // Drops the record so a cleared form cannot save over the previous student's data.
        meritoAlumno = null;
    }
    
    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }
    
    /**
     * Runs inside the save worker. In ALTA it starts a new record for the selected student;
     * otherwise it updates the loaded one. A text field adds [units] under its detail id, and a
     * second field with the same id, the daily one, turns it into [units, days]. For example, main
     * field "3" and daily field "10" for detail 7 give {7: [3, 10]}. A combo adds [1] under the
     * chosen detail. Returns the saved record, or null when the repository returns nothing.
     */
    private StudentMerit buildMeritoAlumno() throws Exception {
        
        if (getEstado() == ALTA) {
            meritoAlumno = StudentMerit.builder()
                                       .setAlumnoCurso(((StudentDto) alumnoCombo.getSelectedItem()).getStudentCourse())
                                       .build();
        }

        // Linked maps keep the entries in form order.
        final Map<Long, Integer[]> meritos = new LinkedHashMap<>();
        final Map<Long, BigDecimal> puntuaciones = new LinkedHashMap<>();
        
        componentes.forEach(component -> {
            if (component instanceof AplTextField) {
                final AplTextField field = (AplTextField) component;
                final Long meritId = (Long) field.getClientProperty(ID_KEY);
                final Integer[] valor = meritos.get(meritId);
                
                if (valor == null) {
                    // An empty main field still adds a one-slot array holding null, so a later
                    // daily field can fill slot 1.
                    meritos.put(meritId, field.isEmpty() ? new Integer[1] : new Integer[]{Integer.valueOf(field.getText())});
                } else {
                    meritos.put(meritId, new Integer[] {valor[0], field.isEmpty() ? null : Integer.valueOf(field.getText())});
                }
            } else {
                final AplComboBox combo = (AplComboBox) component;
                
                // Index 0 is the blank placeholder, so a combo with no choice adds no entry.
                if (combo.getSelectedIndex() != 0) {
                    final Long meritId = ((MeritDetail) combo.getSelectedItem()).getId();
                    meritos.put(meritId, new Integer[]{Integer.valueOf(1)});
                }
            }
        });
        
        // Scores come from the label texts, which is why saveMerito forces a recalculation before
        // this runs.
        meritoLabels.keySet().forEach(meritoId -> {
            puntuaciones.put(meritoId, MiscBase.parseBigDecimal(meritoLabels.get(meritoId).getText()));
        });

        meritoAlumno.setMeritos(meritos);
        meritoAlumno.setPuntuaciones(puntuaciones);
        
        return meritoRepository.saveConfig(meritoAlumno).orElse(null);
    }
    
    private void deleteMerito() {
        // Kept so the previous state can be restored if BAJA is refused or the user declines.
        final Estado estado = getEstado();
        
        if (setEstado(BAJA)) {
            int opcion = AplOptionPane.showDialog(this,
                    Misc.getBundle("MeritosAlumnos.msg.confirmarBorrar", new String[] {((StudentDto) alumnoCombo.getSelectedItem()).toString()}),
                    Misc.getBundle("msg.borrar", new String[0]),
                    3,
                    AplOptionPane.Opcion.YES_NO,
                    1);
    
            if (opcion == 0) {
                cargandoDatos(Misc.getBundle("MeritosAlumnos.borrando", new String[0]));
                
                new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {
    
                    @Override
                    public Boolean construct() {
                        // Delete is only enabled in CONSULTA or EDICION, where meritoAlumno holds
                        // the loaded record.
                        meritoRepository.deleteMeritoAlumno(meritoAlumno.getId());

                        return Boolean.TRUE;
                    }
    
                    @Override
                    public void finished(final Boolean data) {
                        // After deletion the same student is offered as a new entry (ALTA) with a
                        // zeroed form.
                        clearValues();
                        setEstado(ALTA);
                        ajustarControles();
                    }
                }.queue(this);
            } else {
                setEstado(estado);
                ajustarControles();
            }
        } else {
            setEstado(estado);
            ajustarControles();
        }
    }
    
    /**
     * Reloads the record from the repository before editing, so edits start from the stored
     * values; if nothing comes back, the form keeps what it shows.
     */
    private void editMerito() {
        
        if (setEstado(EDICION)) {
            cargandoDatos(Misc.getBundle("MeritosAlumnos.cargando", new String[0]));
            
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {
    
                @Override
                public Boolean construct() {

                    meritoAlumno = meritoRepository.findConfigByKey(((StudentDto) alumnoCombo.getSelectedItem()).getStudentCourse()).orElse(null);
                    
                    return Boolean.TRUE;
                }
    
                @Override
                public void finished(final Boolean data) {
                    if (data != null && meritoAlumno != null) {
                        fillValues();
                    }

                    ajustarControles();
                }
            }.queue(this);
        }
    }
    
    private void saveMerito() {

        // Moving focus away commits the field being edited. Focus changes in Swing are delivered
        // asynchronously, so focusLost is also called directly to refresh the labels before
        // buildMeritoAlumno reads them.
        pnlGeneral.requestFocus();
        scoreFocusListener.focusLost(null);
        
        cargandoDatos(Misc.getBundle("MeritosAlumnos.guardando", new String[0]));
        
        new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {

            @Override
            public Boolean construct() throws Exception {

                try {
                    meritoAlumno = buildMeritoAlumno();
                } catch (Exception e1) {
                    // Reloading keeps meritoAlumno in step with what is stored before the
                    // exception goes back to the worker.
                    try { // se recarga el mérito almacenado antes de propagar el error
                        meritoAlumno = meritoRepository.findConfigByKey(((StudentDto) alumnoCombo.getSelectedItem()).getStudentCourse()).orElse(null);
                    } catch (Exception e2) {
                        AplLogger.LOG.error(e2.getLocalizedMessage(), e2);
                    }
                    
                    throw e1;
                }
                
                return Boolean.TRUE;
            }

            @Override
            public void finished(final Boolean data) {
                // Only a successful save with a returned record moves to CONSULTA; otherwise the
                // current state is kept so the user can retry.
                setEstado(data != null && meritoAlumno != null ? CONSULTA : getEstado());
                if (getEstado() == CONSULTA) {
                    fillValues();
                }
                
                ajustarControles();
            }
        }.queue(this);
    }

    /**
     * Throws away unsaved edits by reloading the stored record; the state stays EDICION.
     */
    private void refreshMerito() {
        
        cargandoDatos(Misc.getBundle("MeritosAlumnos.refrescando", new String[0]));
        
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {

            @Override
            public Boolean construct() {

                meritoAlumno = meritoRepository.findConfigByKey(((StudentDto) alumnoCombo.getSelectedItem())
                                               .getStudentCourse()).orElse(null);
                
                return Boolean.TRUE;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null && meritoAlumno != null) {
                    fillValues();
                }
                
                ajustarControles();
            }
        }.queue(this);
    }

    /**
     * Fills the student combo in the background. An empty result returns early, so no merit record
     * is loaded.
     */
    private void loadAlumnos() {
        
        alumnoCombo.removeAllItems();
        
        new AbstractAplSwingWorker<List<StudentDto>, Void>(CLASE + ".cargarAlumnos") {

            @Override
            protected List<StudentDto> construct() throws Exception {
                return alumnoCursoRepository.findDtosByCurso(curso.getId());
            }

            @Override
            protected void finished(final List<StudentDto> lista) {
                if (lista.isEmpty()) {
                    return;
                }
                
                // Adding the first item to an empty JComboBox selects it and fires SELECTED; the
                // flag keeps that from starting a load for every insert.
                populating = true;
                
                for (StudentDto item: lista) {
                    alumnoCombo.addItem(item);
                }
                
                // Selects the student whose id matches alumnoCurso's student; with no match the
                // first student stays selected.
                if (alumnoCurso != null) {
                    for (int i = 0; i < alumnoCombo.getItemCount(); i++) {
                        if (alumnoCombo.getItemAt(i).getId().equals(alumnoCurso.getStudent().getId())) {
                            alumnoCombo.setSelectedIndex(i);
                            break;
                        }
                    }
                }
                
                populating = false;
                
                // One explicit load for whichever student ended up selected.
                loadMeritosAlumno();
            }
        }.queue(getContentPane());
    }

    private void loadMeritosAlumno() {
        
        cargandoDatos();
        // Zeroes the form first so the previous student's values are not shown while the lookup
        // runs.
        clearValues();
        
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarMeritosAlumno") {

            @Override
            protected Boolean construct() throws Exception {
                meritoAlumno = meritoRepository.findConfigByKey(((StudentDto) alumnoCombo.getSelectedItem()).getStudentCourse()).orElse(null);
                
                return Boolean.TRUE;
            }

            @Override
            protected void finished(final Boolean data) {
                // A stored record means CONSULTA; no record means ALTA, a new entry.
                setEstado(data != null && meritoAlumno != null ? CONSULTA : ALTA);
                if (getEstado() == CONSULTA) {
                    fillValues();
                }
                
                ajustarControles();
            }
        }.queue(getContentPane());
    }

    /**
     * Builds all score inputs from meritoCurso's sorted details. If any detail is CONCURSO, the
     * list is split at each CONCURSO into groups, each shown as a tab with its own subtotal row.
     * For example [C1, M1, D1, C2, M2] gives tabs C1 with [M1, D1] and C2 with [M2].
     */
    private void buildForm() {
        
        if (meritoCurso == null) {
            return;
        }
        
        final List<MeritDetail> detalles = new ArrayList<>(meritoCurso.getSortedDetails());
        int start = 0;
        
        componentes = new ArrayList<>();
        meritoLabels = new LinkedHashMap<>();
        
        if (detalles.stream().anyMatch(p -> p.getTipo().equals(EvaluationType.CONCURSO))) {
            final List<List<MeritDetail>> grupos = new ArrayList<>();
            
            // Starting at 1 keeps a CONCURSO at position 0 from producing an empty leading group.
            for (int index = 1; index < detalles.size(); index++) {
                if (detalles.get(index).getTipo().equals(EvaluationType.CONCURSO)) {
                    if (start < index) {
                        grupos.add(new ArrayList<>(detalles.subList(start, index)));
                    }
                    start = index;
                }
            }
            if (start < detalles.size()) {
                grupos.add(new ArrayList<>(detalles.subList(start, detalles.size())));
            }
            
            tabbedPane = new JTabbedPane();
            tabbedPane.addChangeListener(tabChangeListener);
            
            // MigLayout cell syntax: column 0, row 3, spanning 6 columns and 1 row.
            meritosPanel.add(tabbedPane, "cell 0 3 6 1");

            concursoTotalFields = new LinkedHashMap<>();
            
            final MigLayout layout = (MigLayout) meritosPanel.getLayout();
            // Subtotal rows start below the tab row. With two tabs, subtotals go to rows 4 and 5
            // and the grand total to row 6.
            int row = 4;
            
            for (List<MeritDetail> items: grupos) {
                // The group's first detail titles the tab and becomes the concurso id; the rest
                // fill the tab's panel.
                tabbedPane.addTab(items.get(0).getDescripcion(), createDetailPanel(items.get(0).getId(), items.subList(1, items.size())));

                // Adds one row constraint for this group's subtotal row.
                layout.setRowConstraints(layout.getRowConstraints().toString() + "[]");

                addConcursoTotal(items.get(0), row);
                
                row++;
            }

            meritosPanel.add(totalLabel, "cell 3 "+row+" 2 1");
            meritosPanel.add(puntuacionTotalField, "cell 5 "+row);
        } else {
            meritosPanel.add(createDetailPanel(null, detalles), "cell 0 3 6 1");
        }
        
        controles.iniciarLista();
        // Focus order follows componentes, so Tab moves through inputs in detail order.
        setFocusTraversalPolicy(new CustomFocusPolicy(componentes.toArray(new java.awt.Component[0])));
        MiscComponent.setFocusEnter(tabbedPane == null ? this : tabbedPane, true);
        
        // Tall forms are set to 825 px high and widened by 50 px; for example a preferred 640×900
        // becomes 690×825.
        if (getPreferredSize().height > 775) {
            setPreferredSize(new Dimension(getPreferredSize().width + 50, 825));
        }
        
        pack();
        setLocationRelativeTo(TCap.getInstance().getGeneralPanel());
    }
    
    /**
     * Turns a run of consecutive agrupar details into one combo, so only one of them can be
     * chosen. Its parent id is the preceding MERITO, whose label gets the chosen detail's
     * puntuacion.
     */
    private AplComboBox<Object> createGroupCombo(final Long idPadre, final List<MeritDetail> agrupar) {
        final AplComboBox combo = new AplComboBox<>();
        
        combo.addKeyListener(getKeyHandler());
        combo.addItemListener(alumnoItemListener);
        // Blank first entry; index 0 means nothing chosen, both when reading and when clearing.
        combo.addItem(" ");
        combo.putClientProperty(PARENT_ID_KEY, idPadre);
        
        agrupar.forEach(p -> combo.addItem(p));
        
        componentes.add(combo);
        
        return combo;
    }
    
    /**
     * Works in two passes. The first builds the MigLayout row spec and the second places
     * components at row indices that follow it. The panel sits in a scroll pane's viewport, which
     * TabChangeListener relies on when it looks for inputs.
     */
    private JScrollPane createDetailPanel(final Long idConcurso, final List<MeritDetail> detalles) {
        final JScrollPane scrollPane = new JScrollPane();
        final JPanel detallePanel = new JPanel();
        String rows = "";
        boolean previousAgrupar = true;
        
        scrollPane.setViewportView(detallePanel);

        if (detalles.isEmpty()) {
            return scrollPane;
        }
        
        for (MeritDetail p: detalles) {
            // A MERITO adds a heading row (at least 22 px) and a separator row, after an "unrel"
            // gap if the previous detail was grouped (or it is the first) and a "para" gap
            // otherwise. Other details add "[]", except a grouped detail when the spec already
            // ends in "[]". For example [MERITO, field, field] gives "unrel[22:n][]unrel[][]".
            rows = Misc.buildString(rows, p.getTipo() == EvaluationType.MERITO ? ((previousAgrupar ? "unrel" : "para") + "[22:n][]unrel") : p.isAgrupar() && rows.endsWith("[]") ? "" : "[]");
            previousAgrupar = p.isAgrupar();
        }
        
        // Adds a leading "unrel" gap when the spec lacks one and a trailing gap of 15; the example
        // above becomes "unrel[22:n][]unrel[][]15".
        final String layoutSpec = Misc.buildString(rows.startsWith("unrel") ? "" : "unrel", rows, "15");

        // Columns: 1 holds the detail label, 2 the main field, 3 its unit, 4 and 5 the daily field
        // and "days", and 7 the merit's points.
        detallePanel.setLayout(new MigLayout("insets 0,hidemode 3",
                                             "para[30,fill][fill]para[fill][fill]para[fill][fill]0[grow,fill]para[fill]para",
                                             layoutSpec));
        
        int rowIndex = 0;
        // Id of the last MERITO seen; inputs below it use it as parent, so inputs before any
        // MERITO get a null parent.
        Long meritId = null;
        List<MeritDetail> agrupar = null;
        
        for (MeritDetail p: detalles) {
            // A non-grouped detail closes the pending group, whose combo takes its own row before
            // this detail.
            if (agrupar != null && !p.isAgrupar()) {
                detallePanel.add(createGroupCombo(meritId, agrupar), "cell 2 "+(rowIndex++)+" 4 1");

                agrupar = null;
            }

            if (p.getTipo() == EvaluationType.MERITO) {
                // The heading shows the description and the formatted maximum; the label beside it
                // holds the running points, plus the maximum and concurso id that the listeners
                // read.
                final JLabel merito = new JLabel(p.getDescripcion()+" "+Misc.getBundle("MeritosAlumnos.maximoPuntos", new String[] {MiscBase.formatNumber(decimalDigits, p.getPuntuacionMaxima())}));
                
                merito.setFont(merito.getFont().deriveFont(merito.getFont().getStyle() | Font.BOLD));
                detallePanel.add(merito, "cell 0 "+rowIndex+" 7 1");
                
                final JLabel valor = new JLabel();
                valor.setFont(merito.getFont());
                valor.putClientProperty(PUNTUACION_MAXIMA_KEY, p.getPuntuacionMaxima());
                valor.putClientProperty(CONCURSO_ID_KEY, idConcurso);
                meritoLabels.put(p.getId(), valor);
                detallePanel.add(valor, "cell 7 "+rowIndex++);

                meritId = p.getId();
                detallePanel.add(new JSeparator(), "cell 0 "+rowIndex+" 8 1");
            } else {
                if (p.isAgrupar()) {
                    if (agrupar == null) {
                        agrupar = new ArrayList<>();
                    }
                    agrupar.add(p);
                    continue;
                }
                
                // A main field appears only if the detail has a maximum or a unit score. Its unit
                // text follows the first non-null of puntuacion (quantity), puntuacionAnual
                // (years), puntuacionHora (hours), and otherwise points.
                if (p.getPuntuacionMaxima() != null || p.getPuntuacion() != null
                          || p.getPuntuacionAnual() != null || p.getPuntuacionHora() != null) {
                    detallePanel.add(new JLabel(p.getDescripcion()), "cell 1 "+rowIndex);
                    detallePanel.add(createScoreField(meritId, p, false), "cell 2 "+rowIndex);
                    
                    final String unidad;
                    
                    if (p.getPuntuacion() != null) {
                        unidad = "MeritosAlumnos.cantidad";
                    } else if (p.getPuntuacionAnual() != null) {
                        unidad = "MeritosAlumnos.anios";
                    } else if (p.getPuntuacionHora() != null) {
                        unidad = "MeritosAlumnos.horas";
                    } else {
                        unidad = "MeritosAlumnos.puntos";
                    }

                    detallePanel.add(new JLabel(Misc.getBundle(unidad, new String[0])), "cell 3 "+rowIndex);
                }
                // The daily field sits on the same row; its value is saved in slot 1 of the
                // detail's array.
                if (p.getPuntuacionDiaria() != null) {
                    detallePanel.add(createScoreField(meritId, p, true), "cell 4 "+rowIndex);
                    detallePanel.add(new JLabel(Misc.getBundle("MeritosAlumnos.dias", new String[0])), "cell 5 "+rowIndex);
                }
            }
            
            rowIndex++;
        }
        
        // Flushes a group that runs to the end of the list.
        if (agrupar != null) {
            detallePanel.add(createGroupCombo(meritId, agrupar), "cell 2 "+rowIndex+" 4 1");
            
            agrupar = null;
        }
        
        return scrollPane;
    }
    
    /**
     * Creates one numeric score input and tags it with its detail id, parent merit, valorar flag
     * and a single unit score. A daily field stores puntuacionDiaria; otherwise the first non-null
     * of puntuacion, anual or hora is stored. The maximum is stored whenever it exists.
     */
    private AplTextField createScoreField(final Long idPadre, final MeritDetail med, final boolean isPuntuacionDiaria) {
        final AplTextField campo = new AplTextField();
        
        campo.addKeyListener(getKeyHandler());
        campo.setDocument(new NumericDocument(3));
        campo.setHorizontalAlignment(SwingConstants.TRAILING);
        campo.addFocusListener(scoreFocusListener);
        campo.putClientProperty(ID_KEY, med.getId());
        campo.putClientProperty(PARENT_ID_KEY, idPadre);
        campo.putClientProperty(VALORAR_KEY, med.isValorar());
        
        // For valorar fields the typed number is taken as points directly, so the verifier checks
        // it against the maximum.
        if (med.isValorar()) {
            campo.setInputVerifier(maxScoreVerifier);
        }
        if (isPuntuacionDiaria) {
            campo.putClientProperty(PUNTUACION_DIARIA_KEY, med.getPuntuacionDiaria());
        } else if (med.getPuntuacion() != null) {
            campo.putClientProperty(PUNTUACION_KEY, med.getPuntuacion());
        } else if (med.getPuntuacionAnual() != null) {
            campo.putClientProperty(PUNTUACION_ANUAL_KEY, med.getPuntuacionAnual());
        } else if (med.getPuntuacionHora() != null) {
            campo.putClientProperty(PUNTUACION_HORA_KEY, med.getPuntuacionHora());
        }
        if (med.getPuntuacionMaxima() != null) {
            campo.putClientProperty(PUNTUACION_MAXIMA_KEY, med.getPuntuacionMaxima());
        }
        
        componentes.add(campo);
        
        return campo;
    }
    
    /**
     * Adds a concurso's bold title and read-only subtotal field on the given row, keyed by
     * concurso id for updateTotals.
     */
    private void addConcursoTotal(final MeritDetail concurso, final int fila) {
        final JLabel label = new JLabel(concurso.getDescripcion());
        
        label.setHorizontalAlignment(SwingConstants.TRAILING);
        label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD));
        
        meritosPanel.add(label, "cell 3 "+fila+" 2 1");
        
        final AplTextField total = new AplTextField();
        
        total.setHorizontalAlignment(SwingConstants.TRAILING);
        total.setMargin(new Insets(3, 7, 3, 18));
        
        concursoTotalFields.put(concurso.getId(), total);
        
        meritosPanel.add(total, "cell 5 "+fila);
    }
    
    /**
     * Fetches the fixed controls from the loaded layout by name. The button texts come from the
     * same action codes that StudentMeritsKeyHandler maps to these buttons.
     */
    private void initControls() {
        setPermiso(Permiso.CONTROL_TOTAL);
        
        getLabel("lblCentro", "lblCentro.text");
        centroField = getTextField("texCentro", Center.class, "nombre", AbstractAplField.DocumentType.TEXT, "lblCentro.text");
        getLabel("lblAsignatura", "lblAsignatura.text");
        asignaturaField = getTextField("texAsignatura", Subject.class, "nombre", AbstractAplField.DocumentType.TEXT, "lblAsignatura.text");
        getLabel("lblCurso", "lblCurso.text");
        cursoField = getTextField("texCurso", Course.class, "codigo", AbstractAplField.DocumentType.TEXT, "lblCurso.text");
        getLabel("lblMerito", "lblMerito.text");
        meritoField = getTextField("texMerito", Merit.class, "nombre", AbstractAplField.DocumentType.TEXT, "lblMerito.text");
        getLabel("lblAlumno", "lblAlumno.text");
        alumnoCombo = getComboBox("cmbAlumno", "MeritosAlumnos.cmbAlumno.toolTipText");
        alumnoCombo.addItemListener(alumnoItemListener);
        meritosPanel = getPanel("pnlMeritos");
        totalLabel = getLabel("lblPuntuacionTotal", "lblPuntuacionTotal.text");
        puntuacionTotalField = getTextField("texPuntuacionTotal", "texPuntuacionTotal.toolTipText");
        puntuacionTotalField.setMargin(new Insets(3, 7, 3, 18));
        
        editarButton = getButton("btnEditar", null, "editar22", AbstractKeyHandler.getText(11));
        borrarButton = getButton("btnBorrar", null, "borrar22", AbstractKeyHandler.getText(9));
        refrescarButton = getButton("btnRefrescar", null, "refrescar22", AbstractKeyHandler.getText(13));
        guardarButton = getButton("btnGuardar", null, "guardar22", AbstractKeyHandler.getText(14));
        
        setTitle(getTitulo());
    }

    /**
     * Runs after injection. buildForm must come before loadAlumnos, because the load path calls
     * clearValues and fillValues, which use componentes and meritoLabels.
     */
    @PostConstruct
    private void initialize() {
        centroField.setText(centro.toString());
        asignaturaField.setText(asignatura.toString());
        cursoField.setText(curso.toString());

        meritoField.setText(Misc.buildString(meritoCurso.getCode(), " - ", meritoCurso.getName()));
        
        buildForm();
        loadAlumnos();
        setVisible(true);
    }
    
    /**
     * Empties text fields, sets combos back to the blank placeholder, and shows zero in every
     * label and total.
     */
    private void clearValues() {
        componentes.forEach(component -> {
            if (component instanceof AplTextField) {
                ((AplTextField) component).setText(null);
            } else {
                ((AplComboBox) component).setSelectedIndex(0);
            }
        });
        meritoLabels.forEach((l,label) -> label.setText(MiscBase.formatNumber(decimalDigits, BigDecimal.ZERO)));
        if (concursoTotalFields != null) {
            concursoTotalFields.forEach((l,field) -> field.setText(MiscBase.formatNumber(decimalDigits, BigDecimal.ZERO)));
        }
        puntuacionTotalField.setText(MiscBase.formatNumber(decimalDigits, BigDecimal.ZERO));
    }
    
    /**
     * Reverses buildMeritoAlumno. It walks componentes in order and remembers the previous text
     * field's id; a field with the same id as the one before reads slot 1. For example {7: [3,
     * 10]} puts "3" in the main field and "10" in the daily field. Each combo selects its first
     * detail that has an entry.
     */
    private void fillValues() {
        final Map<Long, Integer[]> meritos = meritoAlumno.getMeritos();
        Long meritId = null;
        
        // Keeps programmatic combo selections from triggering a recalculation, which would
        // overwrite the stored scores.
        populating = true;
        clearValues();
        
        for (java.awt.Component component: componentes) {
            if (component instanceof AplTextField) {
                final AplTextField field = (AplTextField) component;
                final Long id = (Long) field.getClientProperty(ID_KEY);
                final Integer[] valor = meritos.get(id);
                
                if (valor != null) {
                    final int index = meritId != null && meritId.equals(id) ? 1 : 0;
                    field.setText(valor[index] == null ? null : String.valueOf(valor[index]));
                }
                
                meritId = id;
            } else {
                final AplComboBox combo = (AplComboBox) component;
                
                for (int index = 1; index < combo.getItemCount(); index++) {
                    if (meritos.containsKey(((MeritDetail) combo.getItemAt(index)).getId())) {
                        combo.setSelectedIndex(index);
                        break;
                    }
                }
            }
        }
        
        populating = false;
        
        // Shows the stored scores instead of recomputing them.
        updateTotals(true);
    }
    
    /**
     * Writes each merit label and adds the values into the grand total and, with tabs,
     * per-concurso subtotals grouped by the label's concurso id. With consulta set, values come
     * from the record's stored scores; otherwise from the label texts that focusLost just wrote.
     * For example labels 1.5 and 2 in tab A and 3 in tab B give A 3.5, B 3 and total 6.5.
     */
    private void updateTotals(final boolean consulta) {
        final Map<Long, List<BigDecimal>> totales = new HashMap<>();
        BigDecimal totalPuntuacion = BigDecimal.ZERO;

        for (Long meritId: meritoLabels.keySet()) {
            final JLabel label = meritoLabels.get(meritId);
            final BigDecimal puntuacion = consulta ? meritoAlumno.getPuntuaciones().get(meritId) : MiscBase.parseBigDecimal(label.getText());
            
            // A merit with no stored score is skipped; its label keeps whatever clearValues left
            // there.
            if (puntuacion == null) {
                continue;
            }
            
            label.setText(MiscBase.formatNumber(decimalDigits, puntuacion));
            totalPuntuacion = totalPuntuacion.add(puntuacion);

            if (concursoTotalFields != null) {
                Long concursoId = (Long) label.getClientProperty(CONCURSO_ID_KEY);
                List<BigDecimal> puntuaciones = totales.get(concursoId);
                
                if (puntuaciones == null) {
                    puntuaciones = new ArrayList<>();
                }
                puntuaciones.add(puntuacion);
                totales.put(concursoId, puntuaciones);
            }
        }
        
        for (Long concursoId: totales.keySet()) {
            final BigDecimal valor = totales.get(concursoId).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            
            concursoTotalFields.get(concursoId).setText(MiscBase.formatNumber(decimalDigits, valor));
        }
        
        puntuacionTotalField.setText(MiscBase.formatNumber(decimalDigits, totalPuntuacion));
    }
    
    /**
     * Handles this dialog's shortcuts after the global and base handling. In CONSULTA they are
     * edit and delete; in EDICION or ALTA, refresh, save and delete. Shortcuts go through doClick,
     * so they take the same path as mouse clicks. Only handled keys are consumed.
     */
    private class StudentMeritsKeyHandler extends DialogKeyHandler {

        private StudentMeritsKeyHandler() {
            super(StudentMeritsDialog.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            TCap.getInstance().handleKeyPressed(e);
            
            super.keyPressed(e);
            
            if (getEstado() == CONSULTA) {
                switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                    case 11:
                        editarButton.doClick();
                        break;
                    case 9:
                        borrarButton.doClick();
                        break;
                    default:
                        return;
                }
                
                e.consume();
            } else if (getEstado() == EDICION || getEstado() == ALTA) {
                switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                    case 13:
                        refrescarButton.doClick();
                        break;
                    case 14:
                        guardarButton.doClick();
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
    
    /**
     * Reacts only to SELECTED events outside populating. The student combo reloads that student's
     * record; a group combo triggers a full score recalculation.
     */
    private class AlumnoItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED && !populating) {
                if (e.getSource() == alumnoCombo) {
                    loadMeritosAlumno();
                } else if (e.getSource() instanceof AplComboBox) {
                    scoreFocusListener.focusLost(null);
                }
            }
        }
    }
    
    /**
     * Recomputes every merit label from all inputs, not only the one that lost focus, and only
     * while editing (EDICION or ALTA). saveMerito and the group combos call it with a null event.
     */
    private class ScoreFocusListener extends FocusAdapter {
        
        @Override
        public void focusLost(final FocusEvent e) {
            
            if (getEstado() != EDICION && getEstado() != ALTA) {
                return;
            }
            // Puts back the right alignment that focusGained switched to left for typing.
            if (e != null && e.getComponent() instanceof AplTextField) {
                ((AplTextField) e.getComponent()).setHorizontalAlignment(SwingConstants.TRAILING);
            }
            
            Long concursoId;
            BigDecimal puntuacion;
            final Map<Long, List<BigDecimal>> totales = new HashMap<>();
            
            for (java.awt.Component component: componentes) {
                puntuacion = BigDecimal.ZERO;
                
                if (component instanceof AplTextField) {
                    final AplTextField field = (AplTextField) component;
                    
                    if (!field.isEmpty()) {
                        final Integer unidades = Integer.parseInt(field.getText());

                        concursoId = (Long) field.getClientProperty(PARENT_ID_KEY);

                        if ((BigDecimal) field.getClientProperty(PUNTUACION_KEY) != null) {
                            puntuacion = (BigDecimal) field.getClientProperty(PUNTUACION_KEY);
                        } else if ((BigDecimal) field.getClientProperty(PUNTUACION_ANUAL_KEY) != null) {
                            puntuacion = (BigDecimal) field.getClientProperty(PUNTUACION_ANUAL_KEY);
                        } else if ((BigDecimal) field.getClientProperty(PUNTUACION_DIARIA_KEY) != null) {
                            puntuacion = (BigDecimal) field.getClientProperty(PUNTUACION_DIARIA_KEY);
                        } else if ((BigDecimal) field.getClientProperty(PUNTUACION_HORA_KEY) != null) {
                            puntuacion = (BigDecimal) field.getClientProperty(PUNTUACION_HORA_KEY);
                        }
                        
                        // Valorar fields count their units as points; the others multiply units by
                        // the unit score. The maximum then caps the result: puntuacionAnual 0.5
                        // with 4 years gives 2.0, capped to 1.5 if that is the maximum.
                        puntuacion = ((Boolean) field.getClientProperty(VALORAR_KEY)).booleanValue()
                                   ? BigDecimal.valueOf(unidades.intValue())
                                   : puntuacion.multiply(BigDecimal.valueOf(unidades.intValue()));
                        
                        if ((BigDecimal) field.getClientProperty(PUNTUACION_MAXIMA_KEY) != null) {
                            puntuacion = puntuacion.min((BigDecimal) field.getClientProperty(PUNTUACION_MAXIMA_KEY));
                        }
                    } else {
                        continue;
                    }
                } else {
                    AplComboBox combo = (AplComboBox) component;
                    concursoId = (Long) combo.getClientProperty(PARENT_ID_KEY);
                    
                    // A combo adds the chosen detail's puntuacion, or zero for the placeholder.
                    puntuacion = combo.getSelectedIndex() == 0 ? BigDecimal.ZERO : ((MeritDetail) combo.getSelectedItem()).getPuntuacion();
                }
                
                List<BigDecimal> puntuaciones = totales.get(concursoId);
                
                if (puntuaciones == null) {
                    puntuaciones = new ArrayList<>();
                }
                puntuaciones.add(puntuacion);
                totales.put(concursoId, puntuaciones);
            }
            
            // Sums each merit's pieces and caps them at that merit's maximum; for a maximum of 5,
            // parts 2.0 and 4 give 5.
            for (Long id : totales.keySet()) {
                final BigDecimal puntos = totales.get(id).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                final JLabel label = meritoLabels.get(id);
                
                label.setText(MiscBase.formatNumber(decimalDigits, puntos.min((BigDecimal) label.getClientProperty(PUNTUACION_MAXIMA_KEY))));
            }

            // Merits with no filled inputs go back to zero, so deleting an input's text clears its
            // points.
            for (Long id: meritoLabels.keySet()) {
                if (!totales.containsKey(id)) {
                    meritoLabels.get(id).setText(MiscBase.formatNumber(decimalDigits, BigDecimal.ZERO));
                }
            }

            // Passes false so the totals use the label values just written.
            updateTotals(false);
        }
    
        @Override
        public void focusGained(final FocusEvent e) {
            
            // Left-aligns the field's text while it is being typed in.
            if ((getEstado() != EDICION && getEstado() != ALTA) || e == null) {
                return;
            }
            if (e != null && e.getComponent() instanceof AplTextField) {
                ((AplTextField) e.getComponent()).setHorizontalAlignment(SwingConstants.LEADING);
            }
        }
    }
    
    /**
     * Focuses the first text field or combo of the selected tab while editing. It follows the
     * scroll pane, viewport and panel structure made by createDetailPanel, and ignores the event,
     * so setFoco can call it with null.
     */
    private class TabChangeListener implements ChangeListener {

        @Override
        public void stateChanged(final ChangeEvent e) {
            if (getEstado() != EDICION && getEstado() != ALTA) {
                return;
            }
            
            final int selectedIndex = tabbedPane.getSelectedIndex();
            final JScrollPane scroll = (JScrollPane) tabbedPane.getComponentAt(selectedIndex);
            final JPanel panel = (JPanel) ((JViewport) scroll.getComponent(0)).getComponent(0);
            
            for (java.awt.Component component: panel.getComponents()) {
                if (component instanceof AplTextField || component instanceof AplComboBox) {
                    component.requestFocus();
                    break;
                }
            }
        }
    }
    
    /**
     * Installed only on valorar fields. Returning false keeps focus in the field and shows a
     * warning when the typed points exceed the stored maximum; an empty field passes.
     */
    private class MaxScoreVerifier extends InputVerifier {

        @Override
        public boolean verify(final JComponent input) {
            final AplTextField field = (AplTextField) input;
            
            if (((Boolean) field.getClientProperty(VALORAR_KEY)).booleanValue()
                    && !field.isEmpty()) {
                final BigDecimal puntuacion = new BigDecimal(field.getText());
            
                if (puntuacion.compareTo((BigDecimal) field.getClientProperty(PUNTUACION_MAXIMA_KEY)) > 0) {
                    AplOptionPane.showDialog(getContentPane(),
                            Misc.getBundle("MeritosAlumnos.msg.puntuacionMaxima", new String[0]),
                            Misc.getBundle("msg.aviso", new String[0]),
                            2);
                    
                    return false;
                }
            }
            
            return true;
        }
    }
}
