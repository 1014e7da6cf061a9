package com.midanix.tcap.gui.main;

import app.exam.Center;
import app.exam.Course;
import app.exam.CourseGroup;
import app.exam.Subject;
import app.exam.Topic;

import app.dto.CenterRef;
import app.dto.ExamSession;
import app.dto.SubjectRef;

import app.enums.Group;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;

import app.alumnos.DeleteSubjectsDialog;
import app.alumnos.SubjectMeritDialog;

import app.report.SubjectListReport;

import app.search.SubjectSearch;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.misc.TextDocument;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.PreguntaRepository;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AsignaturaForm extends AbstractAplForm<Course> {

    private static final long serialVersionUID = 3536731069864081767L;

    private static final int TIPO_INICIAL = 0, TIPO_SIGUIENTE = 1, TIPO_FINAL = 2, FLAG_NO = 0, FLAG_SI = 1;
    /**
     * Card names for the CardLayout of pnlSiglas: in ALTA the editable combo of existing subject
     * codes is shown, and in every other state the plain text field is shown.
     */
    private static final String CARD_TEXTO = "cardTex", CARD_COMBO = "cardCmb";

    @Autowired
    private AsignaturaRepository asignaturaRepository;

    @Autowired
    private CentroRepository centroRepository;

    @Autowired
    private CursoRepository cursoRepository;

    @Autowired
    private GrupoRepository grupoRepository;

    @Autowired
    private PreguntaRepository preguntaRepository;

    /**
     * Subject resolved from the code fields. buscarCodigo queries the database only while this is
     * null, so any code change must null it first to force a fresh lookup; limpiarForm,
     * buscarPrimero and buscarUltimo reset it.
     */
    private Subject asignatura;
    /**
     * Course currently shown or being saved. mostrarDatos, actualizar and the delete worker all
     * dereference it without a null check, so it must be loaded before those run.
     */
    private Course seleccionada;
    private AplComboBox<Group> cmbCuatrimestre;
    private AplComboBox<CenterRef> cmbCentro;
    private AplComboBox<String> cmbSiglas;
    private AplLabel lblSiglas, lblCuatrimestre;
    private AplTable tblTemas, tblExamenes;
    private AplTextField texSiglas, texCurso, texNombre;
    private JButton btnInsertarTema, btnBorrarTema, btnSubir, btnBajar, btnMeritos, btnBorrarAsignaturas;
    private JPanel pnlSiglas;
    /**
     * Listener instances shared by several components; the same ExamenesKeyHandler is attached to
     * both the topics table and the exams table.
     */
    final SiglasFocusAdapter focusSiglas = new SiglasFocusAdapter();
    final ExamenesKeyHandler tablaExamenesKeys = new ExamenesKeyHandler();
    final TablasFocusListener tablasFocus = new TablasFocusListener();
    final ListSelectionListener selectionListener = new TablaSelectionListener();

    private AplTableModel modeloTemas, modeloExamenes;
    /**
     * Exam sessions of seleccionada, reloaded whenever a course is found; cargarExamenes iterates
     * it, so mostrarDatos needs it to be non-null.
     */
    private List<ExamSession> examenes;
    /**
     * Stays null in ALTA until buscarCodigo has resolved the subject and course code. Once
     * resolved it maps the topics of the subject's latest course to their question rows, or it is
     * an empty map when there is no earlier course; guardar and setFoco test it to decide whether
     * that lookup has already run.
     */
    private Map<Topic, List<Object[]>> preguntasPorTema;
    /**
     * Set around programmatic selections in cmbCentro so that CentroItemListener does not treat
     * them as user choices and clear the form.
     */
    private boolean ignorarEventos = false;

    /**
     * Constructor de la clase.
     */
    public AsignaturaForm(final Window padre) {
        // The order matters: crearComponentes must create the widgets before the table set-up
        // methods and the focus traversal list can refer to them.
        super(padre, "jfd/Asignaturas.jfd", "Asignaturas");
        crearComponentes();
        initTemasTabla();
        initExamenesTabla();
        setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, texSiglas, cmbSiglas, texCurso, texNombre,
                cmbCuatrimestre, tblTemas });
        // Only records the configured center id on the combo; the actual selection happens once
        // cargarCentros has filled the list.
        seleccionarCentroInicial();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The base class handles the standard navigation and edit buttons first; the branches
        // below handle only this form's own buttons.
        super.actionPerformed(e);
        if (e.getSource() == btnInsertarTema) {
            insertarTema();
        } else if (e.getSource() == btnBorrarTema) {
            borrarTema();
        } else if (e.getSource() == btnSubir) {
            subirTema();
        } else if (e.getSource() == btnBajar) {
            bajarTema();
        } else if (e.getSource() == btnMeritos) {
            // Opens the merits dialog for the current course; the button is enabled only in
            // CONSULTA, so seleccionada is loaded at that point.
            TCap.resolveBean("meritosAsignaturas", SubjectMeritDialog.class, TCap.getInstance(), seleccionada);
        } else if (e.getSource() == btnBorrarAsignaturas) {
            // The bulk subject delete dialog receives the selected center and is only reachable in
            // CLAVE.
            TCap.resolveBean("borrarAsignaturas", DeleteSubjectsDialog.class, TCap.getInstance(),
                    cmbCentro.getSelectedItem());
        }
    }

    @Override
    public void salir() {
        // ALTA and CONSULTA step back to key entry. CLAVE remembers the center, closes the form
        // and shows the logo. The edit states ask whether to save first.
        switch (getEstado()) {
            case ALTA:
            case CONSULTA:
                setEstado(CLAVE);
                ajustarControles();
                break;
            case CLAVE:
                recordarCentro();
                dispose();
                TCap.getInstance().showLogo();
                break;
            case EDICION:
            case EDICION_CLAVE:
                final int res = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.guardar"),
                        Misc.getBundle("msg.salir"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1);
                if (res == JOptionPane.YES_OPTION) {
                    // The save runs through the button so the normal guardar path and its checks
                    // apply.
                    btnGuardar.doClick();
                } else if (res == JOptionPane.NO_OPTION && (getEstado() == EDICION || getEstado() == EDICION_CLAVE)) {
                    setEstado(CONSULTA);
                    mostrarDatos();
                    ajustarControles();
                } else {
                    setFoco();
                }
        }
    }

    @Override
    public final void setFoco() {
        // In ALTA and EDICION the code component (combo in ALTA, text field otherwise) may hold a
        // pending focus target set by comprobar, guardar, avisarSinAcceso or the focus adapters.
        // With no pending target, EDICION starts at the name and ALTA at the code combo.
        switch (getEstado()) {
            case ALTA:
            case EDICION:
                final JComponent ini = getEstado() == ALTA ? cmbSiglas : texSiglas;
                final JComponent c = (JComponent) ini.getClientProperty("");
                // A pending btnGuardar target means guardar deferred the save until buscarCodigo
                // had loaded preguntasPorTema; once the map exists the save is fired again here.
                if (c == btnGuardar && preguntasPorTema != null) {
                    btnGuardar.doClick();
                } else if (c != null) {
                    // In the remaining branches the target is cleared before it is used, so each
                    // stored redirect is applied only once.
                    ini.putClientProperty("", null);
                    if (c == tblTemas) {
                        // A pending topics-table target opens the first row's title for editing
                        // instead of only focusing the table.
                        editarTema(0);
                    } else {
                        c.requestFocus();
                    }
                } else if (getEstado() == EDICION) {
                    texNombre.requestFocus();
                } else {
                    ini.requestFocus();
                }
                break;
            case CLAVE:
                cmbCentro.requestFocus();
                break;
            case EDICION_CLAVE:
                texSiglas.requestFocus();
                break;
            default:
                pnlGeneral.requestFocus();
        }
    }

    @Override
    protected Course actualizar() throws Exception {
        // In EDICION_CLAVE only the subject code and course code are copied. In ALTA a subject is
        // built from the combo text when the lookup found none, and a new course is built around
        // it.
        if (getEstado() == EDICION_CLAVE) {
            seleccionada.getSubject().setCode(texSiglas.getText());
            seleccionada.setCode(texCurso.getText());
        } else if (getEstado() == ALTA) {
            if (asignatura == null) {
                // A center carrying only the selected id is enough as a reference for the new
                // subject.
                final Center centro = Center.builder().setId(getCentroId()).setCode("").build();
                asignatura = Subject.builder().setCode((String) cmbSiglas.getSelectedItem()).setCenter(centro).build();
            }
            seleccionada = Course.builder().setCode(texCurso.getText()).setSubject(asignatura).build();
        }
        if (getEstado() != EDICION_CLAVE) {
            // Name, term and topics change in every state except EDICION_CLAVE.
            seleccionada.getSubject().setName(texNombre.getText());
            seleccionada.setTerm((Group) cmbCuatrimestre.getSelectedItem());
            asignarTemas();
        }
        // The subject is saved before the course because the course refers to it. Question links
        // are copied only after the course is saved. The course is then read back so the caller
        // gets the persisted version, or null if it is gone.
        asignaturaRepository.save(seleccionada.getSubject());
        final Course guardado = cursoRepository.guardarCurso(seleccionada);
        reasignarPreguntas();
        return cursoRepository.findByCurso(guardado).orElse(null);
    }

    @Override
    protected void ajustarControles() {
        // Every state change is followed by this method. It derives each control's enabled state
        // from the current state and ends with setFoco, which also consumes any pending focus
        // target.
        super.ajustarControles();
        final boolean esClave = getEstado() == CLAVE;
        final boolean esConsulta = getEstado() == CONSULTA;
        final boolean esEdicion = getEstado() == EDICION;
        final boolean esEdicionClave = getEstado() == EDICION_CLAVE;
        final boolean esAlta = getEstado() == ALTA;
        // Flag from the global exam configuration; it gates creation, deletion and merits and,
        // elsewhere, selects whether lookups are filtered by the configured group.
        final boolean esValido = ExamConfig.getInstance().isValidUser();
        cmbCentro.setEnabled(esClave);
        texSiglas.setEnabled(esEdicionClave);
        cmbSiglas.setEnabled(esAlta);
        texCurso.setEnabled(esEdicionClave || esAlta);
        texNombre.setEnabled(esEdicion || esAlta);
        cmbCuatrimestre.setEnabled(esEdicion || esAlta);
        tblTemas.setEnabled((esEdicion || esAlta || esConsulta) && tblTemas.getRowCount() != -1);
        tblTemas.setRowSelectionAllowed((esEdicion || esAlta || esConsulta) && tblTemas.getRowCount() != -1);
        tblExamenes.setEnabled(esEdicion || esAlta || esConsulta);
        tblExamenes.setRowSelectionAllowed(esEdicion || esAlta || esConsulta);
        btnInsertarTema.setEnabled(esEdicion || esAlta);
        btnBorrarTema.setEnabled((esEdicion || esAlta) && tblTemas.getSelectedRow() != -1);
        btnSubir.setEnabled((esEdicion || esAlta) && tblTemas.getSelectedRow() != -1);
        btnBajar.setEnabled((esEdicion || esAlta) && tblTemas.getSelectedRow() != -1);
        // && binds tighter than ||: enabled in CLAVE once a center is chosen, or in any CONSULTA.
        // For btnNuevo in CONSULTA the valid-user flag is also required, so with esValido false it
        // is enabled only in CLAVE with a center.
        btnPrimero.setEnabled(esClave && cmbCentro.getSelectedItem() != null || esConsulta);
        btnUltimo.setEnabled(esClave && cmbCentro.getSelectedItem() != null || esConsulta);
        btnNuevo.setEnabled(esClave && cmbCentro.getSelectedItem() != null || esConsulta && esValido);
        btnEditar.setEnabled(btnEditar.isEnabled());
        btnEditarClave.setEnabled(btnEditarClave.isEnabled());
        btnBorrar.setEnabled(btnBorrar.isEnabled() && esValido);
        btnRefrescar.setEnabled(btnRefrescar.isEnabled());
        btnGuardar.setEnabled(btnGuardar.isEnabled());
        ((CardLayout) pnlSiglas.getLayout()).show(pnlSiglas, getEstado() == ALTA ? CARD_COMBO : CARD_TEXTO);
        lblSiglas.setLabelFor(getEstado() == ALTA ? cmbSiglas : texSiglas);
        btnMeritos.setEnabled(esConsulta);
        btnBorrarAsignaturas.setEnabled(esClave);
        setFoco();
    }

    @Override
    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    protected void borrar() {
        // The previous state is kept so that answering No restores it; BAJA is set while the
        // question is shown so ajustarControles disables editing.
        final AbstractAplDialog.Estado prev = getEstado();
        setEstado(BAJA);
        ajustarControles();
        int res = AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Asignaturas.msg.confirmarBorrar"),
                Misc.getBundle("msg.borrar"), JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1);
        if (res == JOptionPane.YES_OPTION) {
            cargandoDatos(Misc.getBundle("Asignaturas.borrando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {
                @Override
                public Boolean construct() {
                    // Cascade delete by course id; a foreign key violation raises
                    // DataIntegrityViolationException, which is handled in exceptionManagement
                    // below.
                    cursoRepository.deleteCursoCascade(seleccionada.getId());
                    return true;
                }

                @Override
                protected void finished(final Boolean data) {
                    setEstado(CONSULTA);
                    // A null result is treated as failure, so the form moves to a neighbouring
                    // course only after a successful delete; buscarAnterior searches relative to
                    // the course that was just removed.
                    if (data != null) {
                        buscarAnterior();
                    }
                    ajustarControles();
                }

                @Override
                protected void exceptionManagement(final Exception e) {
                    if (e instanceof DataIntegrityViolationException) {
                        // The database message two causes down is lowercased and matched against
                        // foreign key names to choose a specific warning; for example a delete
                        // blocked by exa_fk_curso shows the exams warning.
                        final String str = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
                        String msg = null;
                        if (str.contains("delete")) {
                            if (str.contains("aluc_fk_curso")) {
                                msg = Misc.getBundle("Asignaturas.errorAlumnos");
                            } else if (str.contains("pret_fk_tema")) {
                                msg = Misc.getBundle("Asignaturas.errorPreguntas");
                            } else if (str.contains("exa_fk_curso")) {
                                msg = Misc.getBundle("Asignaturas.errorExamenes");
                            } else if (str.contains("mer_fk_curso")) {
                                msg = Misc.getBundle("Asignaturas.errorMeritos");
                            }
                            AplOptionPane.showDialog(getContentPane(), msg, Misc.getBundle("msg.aviso"),
                                    JOptionPane.WARNING_MESSAGE);
                            // Returning skips the generic handler so only the specific warning is
                            // shown.
                            return;
                        }
                    }
                    // Any other error, or an integrity error not raised by a delete, goes to the
                    // standard handler.
                    super.exceptionManagement(e);
                }
            }.queue(this);
        } else {
            setEstado(prev);
            ajustarControles();
        }
    }

    @Override
    protected void buscar() {
        // The search dialog is limited to the selected center; a null selection means the user
        // closed it without choosing, so only focus is restored.
        final Course curso = ((SubjectSearch) TCap.resolveBean("buscarAsignaturas", SubjectSearch.class,
                TCap.getInstance(), cmbCentro.getSelectedItem(), null)).getSelectedCurso();
        if (curso == null) {
            setFoco();
        } else {
            this.seleccionada = curso;
            // Exams are loaded before mostrarDatos, which needs them.
            examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
            mostrarDatos();
            setEstado(CONSULTA);
            ajustarControles();
        }
    }

    @Override
    protected void buscarCodigo() {
        // A lookup by course code is needed only when no course is loaded yet; otherwise focus
        // simply returns to the form.
        if (seleccionada != null) {
            setFoco();
        } else {
            buscarCodigo(Course.builder().setCode(texCurso.getText()).build());
        }
    }

    @Override
    protected void buscarCodigo(final Course curso) {
        // construct resolves the subject from the visible code field plus the selected center
        // (only when not cached), then looks up the course by subject id and course code. In ALTA,
        // when the course does not exist yet, the subject's latest course becomes the topic
        // template.
        cargandoDatos(Misc.getBundle("Asignaturas.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {
            Course cursoEncontrado;

            @Override
            public Boolean construct() {
                if (asignatura == null) {
                    final String codigo = getEstado() == ALTA ? (String) cmbSiglas.getSelectedItem()
                            : texSiglas.getText();
                    final Subject buscada = Subject.builder().setCode(codigo).setCenter(
                            Center.builder().setId(getCentroId()).setCode("").build()).build();
                    asignatura = asignaturaRepository.findMatching(buscada).orElse(null);
                }
                // In ALTA an unknown subject or an empty course code leaves nothing to look up, so
                // the course, template and topic rows are reset and a new subject can be typed.
                if (getEstado() == ALTA && (asignatura == null || texCurso.isEmpty())) {
                    seleccionada = null;
                    preguntasPorTema = null;
                    modeloTemas.removeAll();
                    return true;
                }
                // The course probe is matched by subject id only, so a subject carrying just its
                // id is enough.
                curso.setSubject(Subject.builder().setId(asignatura.getId()).setCode("").build());
                seleccionada = cursoRepository.findByCurso(curso).orElse(null);
                if (getEstado() == ALTA && seleccionada == null) {
                    cursoEncontrado = cursoRepository.findUltimoCursoDeAsignatura(asignatura.getId()).orElse(null);
                    // Example: if the subject already has course A with three topics, a new course
                    // B starts with those three topics, and reasignarPreguntas later links their
                    // question rows to B's matching topics. With no earlier course the map is
                    // empty, which still marks the lookup as done.
                    preguntasPorTema = cursoEncontrado == null ? new HashMap<>()
                            : cursoRepository.findTemasConPreguntas(asignatura.getId(), cursoEncontrado.getCode());
                } else if (seleccionada != null) {
                    examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                // A course that already exists switches the form to CONSULTA and shows it instead
                // of creating a duplicate.
                if (seleccionada != null) {
                    asignatura = seleccionada.getSubject();
                    setEstado(CONSULTA);
                    mostrarDatos();
                } else {
                    // For a new course the template's term and topics are pre-filled, and the name
                    // field shows the found subject's name or becomes empty.
                    if (preguntasPorTema != null) {
                        if (cursoEncontrado != null) {
                            cmbCuatrimestre.setSelectedItem(cursoEncontrado.getTerm());
                        }
                        cargarTemas(new ArrayList<>(preguntasPorTema.keySet()));
                    }
                    texNombre.setText(asignatura == null ? null : asignatura.getName());
                }
                ajustarControles();
            }
        }.queue(this);
    }

    @Override
    protected void buscarAnterior() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoAnterior"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {
            boolean tieneAnterior = true;

            @Override
            public Boolean construct() {
                // Without a valid user the search is limited to the configured group's courses;
                // with one the group argument is null.
                seleccionada = cursoRepository.findCursoAnterior(
                        ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
                        seleccionada).orElse(null);
                // With no earlier course the first course of the center is shown instead, and
                // tieneAnterior is cleared so the backward buttons can be disabled.
                if (seleccionada == null) {
                    seleccionada = cursoRepository.findPrimerCurso(
                            ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
                            getCentroId()).orElse(null);
                    tieneAnterior = false;
                    if (seleccionada != null) {
                        asignatura = seleccionada.getSubject();
                        examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
                    }
                } else {
                    asignatura = seleccionada.getSubject();
                    examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (seleccionada == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                    ajustarControles();
                    // Set after ajustarControles, which would otherwise re-enable these buttons.
                    btnPrimero.setEnabled(tieneAnterior);
                    btnAnterior.setEnabled(tieneAnterior);
                }
            }
        }.queue(this);
    }

    @Override
    protected void buscarPrimero() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoPrimera"));
        // Clearing the cached subject here makes the worker set it from the course it finds.
        asignatura = null;
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {
            @Override
            protected Boolean construct() {
                seleccionada = cursoRepository.findPrimerCurso(
                        ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
                        getCentroId()).orElse(null);
                if (seleccionada != null) {
                    asignatura = seleccionada.getSubject();
                    examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (seleccionada == null) {
                        // No course for the center: back to key entry with a message naming the
                        // center code.
                        setEstado(CLAVE);
                        AplOptionPane.showDialog(getContentPane(),
                                Misc.getBundle("msg.noExistenAsignaturas",
                                        ((CenterRef) cmbCentro.getSelectedItem()).getCode()),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                    ajustarControles();
                    if (getEstado() == CONSULTA) {
                        // The first course has no predecessor, so the backward buttons are
                        // disabled after ajustarControles has run.
                        btnPrimero.setEnabled(false);
                        btnAnterior.setEnabled(false);
                    }
                }
            }
        }.queue(this);
    }

    @Override
    protected void buscarSiguiente() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoSiguiente"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {
            boolean tieneSiguiente = true;

            @Override
            protected Boolean construct() {
                // Same group filtering as buscarAnterior; past the end the last course is loaded
                // again and the forward buttons are disabled.
                seleccionada = cursoRepository.findCursoSiguiente(
                        ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
                        seleccionada).orElse(null);
                if (seleccionada == null) {
                    seleccionada = cursoRepository.findUltimoCurso(
                            ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
                            getCentroId()).orElse(null);
                    tieneSiguiente = false;
                } else {
                    asignatura = seleccionada.getSubject();
                    examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (seleccionada == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                    ajustarControles();
                    // Applied after ajustarControles for the same reason as in buscarAnterior.
                    btnSiguiente.setEnabled(tieneSiguiente);
                    btnUltimo.setEnabled(tieneSiguiente);
                }
            }
        }.queue(this);
    }

    @Override
    protected void buscarUltimo() {
        cargandoDatos(Misc.getBundle("Asignaturas.cargandoUltima"));
        // Cleared so the worker sets it from the course it finds.
        asignatura = null;
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {
            @Override
            protected Boolean construct() {
                seleccionada = cursoRepository.findUltimoCurso(
                        ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId(),
                        getCentroId()).orElse(null);
                if (seleccionada != null) {
                    asignatura = seleccionada.getSubject();
                    examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
                }
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (seleccionada == null) {
                        setEstado(CLAVE);
                        AplOptionPane.showDialog(getContentPane(),
                                Misc.getBundle("msg.noExistenAsignaturas",
                                        ((CenterRef) cmbCentro.getSelectedItem()).getCode()),
                                Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                    ajustarControles();
                    if (getEstado() == CONSULTA) {
                        // The last course has no successor, so the forward buttons are disabled.
                        btnSiguiente.setEnabled(false);
                        btnUltimo.setEnabled(false);
                    }
                }
            }
        }.queue(this);
    }

    /**
     * Validates the name and the topics; on failure it stores the field to revisit as the pending
     * focus target so that setFoco moves there after the save worker finishes.
     */
    protected boolean comprobar() {
        if (texNombre.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texNombre.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            (getEstado() == ALTA ? cmbSiglas : texSiglas).putClientProperty("", texNombre);
            return false;
        }
        if (tblTemas.isEditing()) {
            // Stopping the edit commits any title still being typed so that the checks see it.
            tblTemas.editingStopped(null);
        }
        final Set<String> set = new HashSet<>();
        String s = null;
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            // Blank titles are skipped through getTituloTema. Example: titles "Intro", " ",
            // "Intro" — the blank is ignored and the second "Intro" fails set.add, giving the
            // duplicate message.
            if (getTituloTema(i) != null && !set.add(getTituloTema(i))) {
                s = Misc.getBundle("Asignaturas.msg.duplicadoTema");
                break;
            }
        }
        // When every row is blank or the table is empty the set stays empty, and at least one
        // topic is demanded.
        if (s == null && set.isEmpty()) {
            s = Misc.getBundle("Asignaturas.msg.altaTema");
        }
        if (s != null) {
            AplOptionPane.showDialog(getContentPane(), s, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            (getEstado() == ALTA ? cmbSiglas : texSiglas).putClientProperty("", tblTemas);
            return false;
        }
        return true;
    }

    @Override
    protected void crear() {
    }

    @Override
    protected void editar() {
        // The course is read again before editing so the form starts from stored data; if it has
        // disappeared the form returns to CLAVE.
        setEstado(EDICION);
        cargandoDatos(Misc.getBundle("Asignaturas.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {
            @Override
            protected Boolean construct() {
                seleccionada = cursoRepository.findByCurso(seleccionada).orElse(null);
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (seleccionada == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                }
                ajustarControles();
            }
        }.queue(this);
    }

    @Override
    protected void editarClave() {
        // Same refresh as editar, but entering key editing of the subject code and course code.
        setEstado(EDICION_CLAVE);
        cargandoDatos(Misc.getBundle("Asignaturas.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave") {
            @Override
            public Boolean construct() {
                seleccionada = cursoRepository.findByCurso(seleccionada).orElse(null);
                return true;
            }

            @Override
            public void finished(final Boolean data) {
                if (data != null) {
                    if (seleccionada == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }
                }
                ajustarControles();
            }
        }.queue(getContentPane());
    }

    @Override
    protected FormKeyHandler createKeyHandler() {
        return new GeneralKeyHandler();
    }

    /**
     * When an edition is set the term combo is hidden (see crearComponentes), so the name field
     * becomes the first field after the codes.
     */
    protected JComponent campoFocoInicial() {
        return TCap.getInstance().getEdition() == null ? cmbCuatrimestre : texNombre;
    }

    protected void guardar() {
        // Focus moves to the general panel first; both code focus adapters ignore that panel as a
        // target, so this move does not start a lookup of its own.
        pnlGeneral.requestFocus();
        // The code is required: in EDICION_CLAVE the text field must be non-empty, and in ALTA the
        // combo must have a value.
        if (getEstado() == EDICION_CLAVE && texSiglas.isEmpty()
                || getEstado() == ALTA && cmbSiglas.getSelectedItem() == null) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texSiglas.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            if (getEstado() == EDICION_CLAVE) {
                texSiglas.requestFocus();
            } else {
                cmbSiglas.requestFocus();
            }
        } else if (texCurso.isEmpty()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", texCurso.getToolTipText()),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            texCurso.requestFocus();
        } else if (getEstado() == EDICION_CLAVE && seleccionada.getSubject().getCode().equals(texSiglas.getText())
                && seleccionada.getCode().equals(texCurso.getText())) {
            setEstado(CONSULTA);
            ajustarControles();
        } else if (getEstado() == ALTA && asignatura != null && preguntasPorTema == null) {
            cmbSiglas.putClientProperty("", btnGuardar);
            buscarCodigo();
        } else {
            cargandoDatos(Misc.getBundle("Asignaturas.guardando"));
            new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {
                boolean errorTema = false;

                @Override
                protected Boolean construct() throws Exception {
                    // Before renaming keys, the repository is asked whether another course already
                    // uses the new subject code and course code in that center; if so a warning is
                    // queued and the save stops.
                    if (getEstado() == EDICION_CLAVE
                            && cursoRepository.existsDuplicado(seleccionada.getSubject().getCenter().getId(),
                                    seleccionada.getSubject().getId(), texSiglas.getText(), texCurso.getText())) {
                        ask((OptionDialog) new AplOptionPane(getContentPane(),
                                Misc.getBundle("Asignaturas.msg.duplicado"), Misc.getBundle("msg.aviso"),
                                JOptionPane.WARNING_MESSAGE));
                        return false;
                    }
                    // The field checks run first; when they fail, construct returns false and
                    // finished stays in the current state.
                    if (!comprobar()) {
                        return false;
                    } else {
                        try {
                            seleccionada = actualizar();
                            if (seleccionada != null) {
                                asignatura = seleccionada.getSubject();
                                examenes = cursoRepository.findExamenesByCurso(seleccionada.getId());
                                // A course created by a valid user is also added to the configured
                                // group, which is then saved.
                                if (getEstado() == ALTA && ExamConfig.getInstance().isValidUser()) {
                                    final CourseGroup grupo = ExamConfig.getInstance().getGroup();
                                    grupo.queueCourseAdd(seleccionada.getId());
                                    grupoRepository.saveGrupo(grupo);
                                }
                            }
                        } catch (final Exception e) {
                            try {
                                // After a failure the course is read back from the database so
                                // that the form does not keep half-applied changes; the original
                                // exception is still thrown.
                                seleccionada = cursoRepository.findByCurso(seleccionada).orElse(null);
                            } catch (final Exception e1) {
                                AplLogger.LOG.error(e1.getLocalizedMessage(), e1);
                            }
                            throw e;
                        }
                    }
                    return true;
                }

                @Override
                protected void exceptionManagement(final Exception e) {
                    if (e instanceof DataIntegrityViolationException) {
                        final String str = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
                        // A delete blocked by pret_fk_tema during save means a removed topic still
                        // has questions; errorTema suppresses the no-access handling in finished.
                        if (str.contains("delete") && str.contains("pret_fk_tema")) {
                            errorTema = true;
                            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Asignaturas.errorTema"),
                                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                        } else {
                            super.exceptionManagement(e);
                        }
                    } else {
                        super.exceptionManagement(e);
                    }
                }

                @Override
                protected void finished(final Boolean data) {
                    final JComponent ini = getEstado() == ALTA ? cmbSiglas : texSiglas;
                    // A null result that was not the topic error, while a course is still
                    // selected, is handled by avisarSinAcceso, which warns and clears the form.
                    if (data == null && !errorTema && seleccionada != null) {
                        avisarSinAcceso();
                    }
                    // Only a successful save moves to CONSULTA; a false result from the checks
                    // keeps the edit state.
                    setEstado(data != null && data ? CONSULTA : getEstado());
                    // Example: a new course is saved with no topics. comprobar returns false with
                    // the topics table as target and no course exists yet, so after the controls
                    // are adjusted an empty topic row is inserted for typing.
                    final boolean reintentar = seleccionada == null && data != null && !data
                            && ini.getClientProperty("") == tblTemas;
                    // When the topics table is the pending target, the stored data is not
                    // redisplayed, so the user's rows stay in the table for correction.
                    if (seleccionada != null && ini.getClientProperty("") != tblTemas) {
                        mostrarDatos();
                    }
                    ajustarControles();
                    if (reintentar) {
                        insertarTema();
                    }
                }
            }.queue(this);
        }
    }

    protected void mostrarDatos() {
        // The center combo is set with events suppressed so that CentroItemListener does not clear
        // the form being filled.
        ignorarEventos = true;
        cmbCentro.setSelectedItem(new CenterRef(seleccionada.getSubject().getCenter()));
        ignorarEventos = false;
        texSiglas.setText(seleccionada.getSubject().getCode());
        texCurso.setText(seleccionada.getCode());
        texNombre.setText(seleccionada.getSubject().getName());
        cmbCuatrimestre.setSelectedItem(seleccionada.getTerm());
        // Topics are shown in the order of sortedTopics, and cargarExamenes needs examenes to be
        // loaded.
        cargarTemas(seleccionada.sortedTopics());
        cargarExamenes();
    }

    @Override
    protected void limpiarForm() {
        // The chosen center is saved before the base class clears the fields and restored
        // afterwards, with events suppressed, so that clearing never changes the center.
        final CenterRef center = (CenterRef) cmbCentro.getSelectedItem();
        super.limpiarForm();
        // Pending focus targets on both code components are dropped so that a stale redirect
        // cannot run after clearing.
        texSiglas.putClientProperty("", null);
        cmbSiglas.putClientProperty("", null);
        cmbSiglas.removeAllItems();
        cmbSiglas.setToolTipText(Misc.getBundle("Asignaturas.cmbSiglas.toolTipText"));
        asignatura = null;
        seleccionada = null;
        preguntasPorTema = null;
        modeloTemas.removeAll();
        modeloExamenes.removeAll();
        if (examenes != null) {
            examenes.clear();
        }
        ignorarEventos = true;
        cmbCentro.setSelectedItem(center);
        ignorarEventos = false;
    }

    @Override
    protected void listado() {
        TCap.resolveBean("listadoAsignaturas", SubjectListReport.class, TCap.getInstance(), cmbCentro.getSelectedItem());
        setFoco();
    }

    @Override
    protected void nuevo() {
        // The subject codes of the center are fetched first; only when that succeeds is the form
        // cleared and switched to ALTA.
        new AbstractAplSwingWorker<List<SubjectRef>, Void>(CLASE + ".cargarAsignaturas") {
            @Override
            protected List<SubjectRef> construct() throws Exception {
                return asignaturaRepository.findItemsByCentro(((CenterRef) cmbCentro.getSelectedItem()).getId());
            }

            @Override
            protected void finished(final List<SubjectRef> data) {
                if (data != null) {
                    limpiarForm();
                    setEstado(ALTA);
                    ajustarControles();
                    // A new course defaults to the annual term.
                    cmbCuatrimestre.setSelectedItem(Group.ANUAL);
                    if (data.isEmpty()) {
                        // With no subjects the combo only changes its tooltip; it stays editable,
                        // so a new code can still be typed.
                        cmbSiglas.setToolTipText(Misc.getBundle("texSiglas.toolTipText"));
                    } else {
                        data.forEach(asignatura -> cmbSiglas.addItem(asignatura.getCode()));
                        // No code is preselected, so the user must type or pick one before the
                        // code focus adapter runs a lookup.
                        cmbSiglas.setSelectedIndex(-1);
                    }
                }
            }
        }.queue(getContentPane());
    }

    @Override
    protected void refrescar() {
        cargandoDatos(Misc.getBundle("Asignaturas.refrescando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {
            @Override
            protected Boolean construct() {
                // Re-reads the current course; if it no longer exists the fields are left as they
                // are and only the controls are adjusted.
                seleccionada = cursoRepository.findByCurso(seleccionada).orElse(null);
                return true;
            }

            @Override
            protected void finished(final Boolean data) {
                if (data != null) {
                    if (seleccionada != null) {
                        mostrarDatos();
                    }
                }
                ajustarControles();
            }
        }.queue(this);
    }

    @Override
    protected Set<ConstraintViolation<?>> validar(final java.awt.Component c) {
        return null;
    }

    /**
     * Chapters are renumbered from 1 in row order, skipping blank titles. Example: rows "A",
     * blank, "C" give A chapter 1 and C chapter 2. Existing Topic objects from the hidden column
     * are reused, and rows without one get a new Topic.
     */
    private void asignarTemas() {
        if (tblTemas.isEditing()) {
            tblTemas.editingStopped(null);
        }
        Topic tema = null;
        int cap = 1;
        for (int i = 0; i < tblTemas.getRowCount(); i++) {
            if (getTituloTema(i) != null) {
                tema = getTema(i);
                if (tema == null) {
                    tema = Topic.builder().setChapter(cap++).build();
                } else {
                    tema.setChapter(cap++);
                }
                tema.setTitle(getTituloTema(i));
                seleccionada.addTopic(tema);
            }
        }
    }

    private void reasignarPreguntas() {
        // Runs only when question linking is enabled, for a new course with a loaded template, and
        // is called from actualizar after the course has been saved.
        if (ExamConfig.getInstance().isVincularPreguntas() && getEstado() == ALTA && preguntasPorTema != null) {
            for (final Topic nuevo : seleccionada.sortedTopics()) {
                for (final Topic existente : preguntasPorTema.keySet()) {
                    // A template topic matches only with the same chapter and title. Example:
                    // template chapter 2 "Sets" links to new chapter 2 "Sets", but not to a topic
                    // moved to chapter 3; only the first match is used.
                    if (nuevo.getChapter() == existente.getChapter() && nuevo.getTitle().equals(existente.getTitle())) {
                        preguntaRepository.insertTemaLinks(nuevo.getId(), preguntasPorTema.get(existente));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Deactivating also stops editing, clears the selection and drops rows whose title cell is
     * null. It walks from the bottom so that each removal does not shift rows not yet checked.
     */
    private void activarBotones(final boolean activar) {
        if (!activar) {
            tblTemas.editingStopped(null);
            tblTemas.clearSelection();
            for (int i = tblTemas.getRowCount() - 1; i >= 0; i--) {
                if (tblTemas.getValueAt(i, 1) == null) {
                    modeloTemas.removeRow(i);
                }
            }
        }
        btnBorrarTema.setEnabled(activar);
        btnSubir.setEnabled(activar);
        btnBajar.setEnabled(activar);
    }

    private void bajarTema() {
        // Swaps the chapter numbers of the selected row and the row below before moving the row.
        // Example: tr=1 with chapters 2 and 3 — the row below gets 2, the selected row gets 3, and
        // after the move the column reads 2, 3 again.
        final int tr = tblTemas.getSelectedRow();
        if (tr < tblTemas.getRowCount() - 1) {
            // The active edit is cancelled so that it is not written into a row that has moved.
            tblTemas.editingCanceled(null);
            setCapitulo(tr + 1, tr + 1);
            setCapitulo(tr + 2, tr);
            modeloTemas.moveRow(tr, tr, tr + 1);
            tblTemas.setSelectedRow(tr + 1);
        }
        tblTemas.requestFocus();
    }

    private void borrarTema() {
        // A pending edit is committed first so the selected row and its title are current.
        tblTemas.editingStopped(null);
        final int tr = tblTemas.getSelectedRow();
        if (tr != -1) {
            // Only rows with a title can belong to the course, so only those are removed from it.
            if (seleccionada != null && getTituloTema(tr) != null) {
                seleccionada.removeTopic(getTema(tr));
            }
            modeloTemas.removeRow(tr);
            // Chapters are renumbered 1..n so the numbers stay consecutive after the removal.
            for (int i = 0; i < tblTemas.getRowCount(); i++) {
                setCapitulo(i + 1, i);
            }
            if (tblTemas.getRowCount() == 0) {
                activarBotones(false);
                setFoco();
            } else {
                // Keeps the same index selected, or the new last row when the bottom row was
                // removed. Example: three rows, index 2 deleted, two remain, so index 1 is
                // selected.
                tblTemas.setSelectedRow(tr == 0 ? 0 : tr == tblTemas.getRowCount() ? tblTemas.getRowCount() - 1 : tr);
                tblTemas.requestFocus();
            }
        }
    }

    private void insertarTema() {
        final Object[] row = new Object[modeloTemas.getColumnCount()];
        // The new row gets the next chapter number and an empty title, and editing starts on its
        // title cell.
        row[0] = tblTemas.getRowCount() + 1;
        modeloTemas.addRow(row);
        editarTema(tblTemas.getRowCount() - 1);
    }

    private void subirTema() {
        // Mirrors bajarTema: the row above gets the selected row's number and the selected row
        // takes the number above, then the row moves up one place.
        final int tr = tblTemas.getSelectedRow();
        if (tr > 0) {
            tblTemas.editingCanceled(null);
            setCapitulo(tr, tr);
            setCapitulo(tr + 1, tr - 1);
            modeloTemas.moveRow(tr, tr, tr - 1);
            tblTemas.setSelectedRow(tr - 1);
        }
        tblTemas.requestFocus();
    }

    /**
     * Only the title column is editable, and only in EDICION or ALTA; the chapter and hidden Topic
     * columns are never edited in place.
     */
    private class TemaTableModel extends AplTableModel {
        private static final long serialVersionUID = -4827233437156410158L;

        public TemaTableModel(final ColumnConfig... config) {
            super(config);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            if (getEstado() == EDICION || getEstado() == ALTA) {
                if (column == 1) {
                    return true;
                }
            }
            return false;
        }
    }

    private void cargarCentros() {
        new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {
            @Override
            public List<CenterRef> construct() {
                // Centers are limited to the configured group unless the user is valid, in which
                // case the group argument is null.
                return centroRepository.findItemsByGrupo(
                        ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
            }

            @Override
            public void finished(final List<CenterRef> lista) {
                if (lista != null && lista.size() != 0) {
                    // The combo is filled with events suppressed so that adding items and choosing
                    // the remembered one does not clear the form through CentroItemListener.
                    ignorarEventos = true;
                    for (final CenterRef item : lista) {
                        cmbCentro.addItem(item);
                    }
                    ExamUtils.selectClientItem(cmbCentro);
                    ignorarEventos = false;
                    ajustarControles();
                } else {
                    AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"),
                            Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                    // With no centers there is nothing to select, and ajustarControles is not run,
                    // so the form remains as constructed.
                    cmbCentro.setSelectedIndex(-1);
                }
            }
        }.queue(getContentPane());
    }

    private void seleccionarCentroInicial() {
        // Read back when cargarCentros calls ExamUtils.selectClientItem on this combo.
        cmbCentro.putClientProperty("seleccionarId", ExamConfig.getInstance().getCenterId());
    }

    private void editarTema(final int fila) {
        tblTemas.editCellAt(fila, 1);
    }

    private Long getCentroId() {
        // Null when no center is selected.
        return cmbCentro.getSelectedItem() == null ? null : ((CenterRef) cmbCentro.getSelectedItem()).getId();
    }

    private Topic getTema(final int row) {
        // The hidden third column holds the persisted Topic, or null for rows that have not been
        // saved.
        return (Topic) modeloTemas.getValueAt(row, 2);
    }

    private String getTituloTema(final int row) {
        final String titulo = (String) tblTemas.getValueAt(row, 1);
        // Blank titles count as missing. Example: "  " returns null, so comprobar and asignarTemas
        // skip that row.
        return titulo == null || titulo.trim().length() == 0 ? null : titulo;
    }

    private void recordarCentro() {
        // The center is stored back in the configuration only while no exam id is set there.
        if (ExamConfig.getInstance().getExamId() == null) {
            ExamConfig.getInstance().setCenterId(
                    cmbCentro.getSelectedIndex() == -1 ? null : ((CenterRef) cmbCentro.getSelectedItem()).getId());
        }
    }

    /**
     * Listens on the title cell editor: gaining focus in an edit state enables the topic buttons,
     * and losing it to anything other than the table, its four buttons or a root pane disables
     * them and removes rows whose title is null.
     */
    private class TemaCellFocusListener implements FocusListener {

        @Override
        public void focusGained(final FocusEvent e) {
            if (getEstado() == EDICION || getEstado() == ALTA) {
                activarBotones(true);
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            if (getEstado() == EDICION || getEstado() == ALTA) {
                if (e.getOppositeComponent() != null) {
                    if (e.getOppositeComponent() != tblTemas && e.getOppositeComponent() != btnInsertarTema
                            && e.getOppositeComponent() != btnBorrarTema && e.getOppositeComponent() != btnSubir
                            && e.getOppositeComponent() != btnBajar) {
                        if (e.getOppositeComponent() instanceof JRootPane) {
                            return;
                        }
                        activarBotones(false);
                    }
                }
            }
        }
    }

    private void crearComponentes() {
        getLabel("lblCentro", "lblCentro.text");
        // The item listener is attached before cargarCentros fills the combo, which is why that
        // fill runs with ignorarEventos set.
        cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
        cmbCentro.addItemListener(new CentroItemListener());
        // The prototype value sizes the combo for ten characters regardless of the loaded center
        // codes.
        cmbCentro.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));
        pnlSiglas = getPanel("pnlSiglas");
        lblSiglas = getLabel("lblSiglas", "lblSiglas.text");
        texSiglas = getTextField("texSiglas", Subject.class, "codigo", AbstractAplField.DocumentType.TEXT,
                "texSiglas.toolTipText");
        texSiglas.addFocusListener(focusSiglas);
        cmbSiglas = getComboBox("cmbSiglas");
        // The editable combo's editor gets the same focus and key handling as the text fields, and
        // its document is limited to the length configured for the subject code.
        cmbSiglas.getEditor().getEditorComponent().addFocusListener(focusSiglas);
        cmbSiglas.getEditor().getEditorComponent().addKeyListener(getKeyHandler());
        ((JTextField) cmbSiglas.getEditor().getEditorComponent())
                .setDocument(new TextDocument(MiscComponent.getTextLength(Subject.class, "codigo")));
        cmbSiglas.setEditable(true);
        getLabel("lblCurso", "lblCurso.text");
        texCurso = getTextField("texCurso", Course.class, "codigo", AbstractAplField.DocumentType.TEXT,
                "texCurso.toolTipText");
        texCurso.addFocusListener(new CursoFocusAdapter());
        getLabel("lblNombre", "lblNombre.text");
        texNombre = getTextField("texNombre", Subject.class, "nombre", AbstractAplField.DocumentType.TEXT,
                "texNombre.toolTipText");
        lblCuatrimestre = getLabel("lblCuatrimestre", "lblCuatrimestre.text");
        cmbCuatrimestre = getComboBox("cmbCuatrimestre", Group.values());
        getLabel("lblTemas", "lblTemas.text");
        tblTemas = getTable("tblTemas");
        // los numeros son codigos de accion de AbstractKeyHandler
        btnInsertarTema = getButton("btnInsertarTema", "btnInsertarTema.toolTipText", "crear18",
                AbstractKeyHandler.getText(20));
        btnBorrarTema = getButton("btnBorrarTema", "btnBorrarTema.toolTipText", "borrar18",
                AbstractKeyHandler.getText(22));
        btnSubir = getButton("btnSubir", null, "subir18", AbstractKeyHandler.getText(25));
        btnBajar = getButton("btnBajar", null, "bajar18", AbstractKeyHandler.getText(26));
        getLabel("lblExamenes", "lblExamenes.text");
        tblExamenes = getTable("tblExamenes");
        // Create and delete are shown only to valid users; when delete is hidden the toolbar
        // column constraints are replaced to suit the remaining buttons.
        btnNuevo.setVisible(ExamConfig.getInstance().isValidUser());
        btnBorrar.setVisible(ExamConfig.getInstance().isValidUser());
        if (!btnBorrar.isVisible()) {
            ((MigLayout) ((JPanel) btnBorrar.getParent()).getLayout())
                    .setColumnConstraints("[fill][fill][fill]0[fill][fill][fill]");
        }
        // With an edition set, the term label and combo are hidden and the name field is moved
        // into the cell they leave, spanning three columns.
        if (TCap.getInstance().getEdition() != null) {
            lblCuatrimestre.setVisible(false);
            cmbCuatrimestre.setVisible(false);
            Container c = lblCuatrimestre.getParent();
            c.remove(texNombre);
            c.add(texNombre, "cell 7 0 3 1");
        }
        btnMeritos = getButton("btnMeritos", null, "meritos22", AbstractKeyHandler.getText(87));
        // Merits is shown only to valid users; its shortcut text comes from action code 87, which
        // GeneralKeyHandler maps to this button.
        btnMeritos.setVisible(ExamConfig.getInstance().isValidUser());
        btnBorrarAsignaturas = getButton("btnBorrarAsignaturas", "BorrarAsignaturas.btnBorrarAsignaturas.toolTipText",
                "borrarTodo22", AbstractKeyHandler.getText(34));
    }

    private void initExamenesTabla() {
        // Date and description columns. The table receives the same key, focus and selection
        // listeners as the topics table.
        modeloExamenes = new AplTableModel(new ColumnConfig[] {
                new ColumnConfig(Misc.getBundle("lblFecha.text"), String.class),
                new ColumnConfig(Misc.getBundle("descripcion"), String.class) });
        MiscComponent.initTable(modeloExamenes, tblExamenes, new SubtleBackgroundCellRenderer(),
                new int[] { 10, 80, 0 }, new int[0]);
        tblExamenes.addKeyListener(tablaExamenesKeys);
        tblExamenes.addFocusListener(tablasFocus);
        tblExamenes.addListSelectionListener(selectionListener);
    }

    private void initTemasTabla() {
        // Columns: chapter number, title (the only editable one) and a hidden column holding the
        // Topic object, whose width is 0 in the sizes below.
        modeloTemas = new TemaTableModel(
                new ColumnConfig(Misc.getBundle("Asignaturas.capitulo"), Integer.class, false),
                new ColumnConfig(Misc.getBundle("Asignaturas.titulo"), Topic.class, "titulo", true),
                new ColumnConfig("", Topic.class));
        MiscComponent.initTable(modeloTemas, tblTemas, new SubtleBackgroundCellRenderer(), new int[] { 10, 80, 0 },
                new int[0]);
        // Sorting is disabled so that view rows match model rows; setCapitulo, moveRow and the
        // chapter numbering depend on that.
        tblTemas.setColumnSorting(false);
        tblTemas.addKeyListener(tablaExamenesKeys);
        tblTemas.addFocusListener(tablasFocus);
        tblTemas.addListSelectionListener(selectionListener);
        tblTemas.addCellKeyListener(new TemasKeyHandler());
        tblTemas.addCellFocusListener(new TemaCellFocusListener());
    }

    @PostConstruct
    private void inicializar() {
        // Runs after the repositories are injected; it cannot run in the constructor, where they
        // are still null.
        cargarCentros();
    }

    private class TablasFocusListener implements FocusListener {

        @Override
        public void focusGained(final FocusEvent e) {
            // Entering the topics table from the first field or the name field in an edit state
            // goes straight into a title: in ALTA with no rows a row is inserted; otherwise, when
            // the focus change came from keyboard traversal rather than an unknown cause or the
            // mouse, the first row opens going forward and the last row going backward.
            if (getEstado() == EDICION || getEstado() == ALTA) {
                if (e.getComponent() == tblTemas && (e.getOppositeComponent() == campoFocoInicial()
                        || e.getOppositeComponent() == texNombre)) {
                    if (getEstado() == ALTA && tblTemas.getRowCount() == 0) {
                        btnInsertarTema.doClick();
                    } else if (e.getCause() != FocusEvent.Cause.UNKNOWN
                            && e.getCause() != FocusEvent.Cause.MOUSE_EVENT) {
                        editarTema(Misc.isTraversalForward(e) ? 0 : tblTemas.getRowCount() - 1);
                    }
                }
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            final java.awt.Component c = e.getOppositeComponent();
            // Focus moving within the same component is ignored.
            if (e.getComponent() != c) {
                if (e.getComponent() == tblTemas) {
                    // Moving to a topic button keeps the selection, because those buttons act on
                    // the selected row.
                    if (c != btnInsertarTema && c != btnBorrarTema && c != btnSubir && c != btnBajar) {
                        if (getEstado() == CONSULTA || (getEstado() == EDICION && !tblTemas.isEditing())) {
                            tblTemas.editingStopped(null);
                            tblTemas.clearSelection();
                        }
                    }
                } else if (e.getComponent() == tblExamenes) {
                    tblExamenes.clearSelection();
                }
            }
        }
    }

    private class SiglasFocusAdapter extends FocusAdapter {
        @Override
        public void focusLost(final FocusEvent e) {
            // Runs only in ALTA with a code present, and when focus goes to a real component: not
            // the save or exit buttons, not a panel, and not a component two levels inside a
            // JOptionPane, such as a button of a dialog shown over the form.
            if (getEstado() == ALTA && cmbSiglas.getSelectedItem() != null && e.getOppositeComponent() != null
                    && e.getOppositeComponent() != btnGuardar && e.getOppositeComponent() != btnSalir
                    && e.getOppositeComponent() != pnlGeneral && !(e.getOppositeComponent() instanceof JPanel)
                    && !(e.getOppositeComponent().getParent()
                            .getParent() instanceof JOptionPane)) {
                if (e.getOppositeComponent() instanceof JComponent) {
                    // The target is parked as the pending focus so that setFoco can return there
                    // once the lookup ends.
                    cmbSiglas.putClientProperty("", e.getOppositeComponent());
                    final String codigo = ((JTextComponent) cmbSiglas.getEditor().getEditorComponent()).getText();
                    // A new lookup starts only when the typed code differs from the cached
                    // subject. Example: cached "A1" and typed "B2" clears the cache and searches;
                    // typed "A1" does nothing.
                    if (codigo != null && (asignatura == null || !codigo.equals(asignatura.getCode()))) {
                        asignatura = null;
                        buscarCodigo();
                    }
                }
            }
        }
    }

    private void avisarSinAcceso() {
        // The component is chosen before limpiarForm runs, and pointing it at itself makes setFoco
        // focus the code field after the clear.
        final JComponent ini = getEstado() == ALTA ? cmbSiglas : texSiglas;
        AplOptionPane.showDialog(getContentPane(),
                Misc.getBundle("Asignaturas.msg.acceso", seleccionada.getSubject().getCode(), seleccionada.getCode()),
                Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
        limpiarForm();
        ini.putClientProperty("", ini);
    }

    private void cargarExamenes() {
        // Rebuilds the exams table from examenes, one row per session with its formatted date and
        // its description.
        modeloExamenes.removeAll();
        final Object[] row = new Object[modeloExamenes.getColumnCount()];
        for (final ExamSession examen : examenes) {
            row[0] = ExamUtils.formatDateTime(examen.getDate());
            row[1] = examen.getDescription();
            modeloExamenes.addRow(row);
        }
    }

    private void cargarTemas(final List<Topic> lista) {
        // Rows are rebuilt from the list; topics without an id get a null hidden cell, so
        // asignarTemas creates a new Topic for them on save.
        modeloTemas.removeAll();
        final Object[] row = new Object[modeloTemas.getColumnCount()];
        for (final Topic tema : lista) {
            row[0] = tema.getChapter();
            row[1] = tema.getTitle();
            row[2] = tema.getId() == null ? null : tema;
            modeloTemas.addRow(row);
        }
    }

    private class GeneralKeyHandler extends FormKeyHandler {
        private GeneralKeyHandler() {
            super(AsignaturaForm.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // The application-wide handler and the base form handler see the key first; the
            // edit-state navigation and the action codes below come after them.
            TCap.getInstance().handleKeyPressed(e);
            super.keyPressed(e);
            if (getEstado() == ALTA || getEstado() == EDICION) {
                if (e.getComponent() == texNombre) {
                    // Enter or Tab in the name field jumps into the first topic title. With no
                    // topics, focus stays on the name only when the exams table is also empty, and
                    // the key is consumed in both cases.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB) {
                        if (tblTemas.getRowCount() == 0) {
                            if (tblExamenes.getRowCount() == 0) {
                                texNombre.requestFocus();
                            }
                        } else {
                            editarTema(0);
                        }
                        e.consume();
                    } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                        // Up from the name field goes back to the first field of the form.
                        campoFocoInicial().requestFocus();
                        e.consume();
                    }
                }
            }
            // codigos de accion de AbstractKeyHandler
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                case 20:
                    btnInsertarTema.doClick();
                    break;
                case 22:
                    btnBorrarTema.doClick();
                    break;
                case 25:
                    btnSubir.doClick();
                    break;
                case 26:
                    btnBajar.doClick();
                    break;
                case 34:
                    btnBorrarAsignaturas.doClick();
                    break;
                case 87:
                    btnMeritos.doClick();
                    break;
                default:
                    // Keys without a mapped action return here, so the event is left unconsumed
                    // for other listeners.
                    return;
            }
            e.consume();
        }
    }

    private class CursoFocusAdapter extends FocusAdapter {
        @Override
        public void focusLost(final FocusEvent e) {
            // Same trigger as SiglasFocusAdapter, but it also needs a non-empty course code and
            // always runs the lookup, which may find an existing course and switch the form to
            // CONSULTA.
            if (getEstado() == ALTA && e.getOppositeComponent() != null && e.getOppositeComponent() != btnGuardar
                    && e.getOppositeComponent() != btnSalir && e.getOppositeComponent() != pnlGeneral
                    && cmbSiglas.getSelectedItem() != null && !texCurso.isEmpty()
                    && !(e.getOppositeComponent().getParent()
                            .getParent() instanceof JOptionPane)) {
                if (e.getOppositeComponent() instanceof JComponent) {
                    cmbSiglas.putClientProperty("", e.getOppositeComponent());
                    buscarCodigo();
                }
            }
        }
    }

    private void setCapitulo(final Object value, final int row) {
        // Writes the chapter number into column 0 of the given row; the value is passed as an
        // Object so that callers can pass row+1 directly.
        tblTemas.setValueAt(value, row, 0);
    }

    /**
     * Handles only action codes 43, 44 and 46, and only outside CONSULTA. From the topics table,
     * 43 jumps to the exams table and the other two to the first field; from any other owner, 43
     * goes back to the code combo in ALTA or to the name field, and the others insert a topic when
     * there are none.
     */
    private class ExamenesKeyHandler extends GeneralKeyHandler {
        @Override
        public void keyPressed(final KeyEvent e) {
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43
                    || getAction(e.getModifiersEx(), e.getKeyCode()) == 44
                    || getAction(e.getModifiersEx(), e.getKeyCode()) == 46) {
                if (getEstado() != CONSULTA) {
                    // Keys pressed in the exams table itself are left unhandled and unconsumed.
                    if (tblExamenes.isFocusOwner()) {
                        return;
                    }
                    if (tblTemas.isFocusOwner()) {
                        // Leaving the topics table by key first deactivates the topic buttons and
                        // removes rows with a null title.
                        activarBotones(false);
                        if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43) {
                            tblExamenes.requestFocus();
                        } else {
                            campoFocoInicial().requestFocus();
                        }
                    } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 43) {
                        if (getEstado() == ALTA) {
                            cmbSiglas.requestFocus();
                        } else {
                            texNombre.requestFocus();
                        }
                    } else if (tblTemas.getRowCount() == 0) {
                        btnInsertarTema.doClick();
                    }
                    e.consume();
                }
            }
        }
    }

    private class TablaSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(final ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                if (e.getSource().equals(tblTemas.getSelectionModel())) {
                    // The editing state is captured before scrolling, because scrolling can end
                    // the active edit.
                    final boolean edit = tblTemas.isEditing();
                    tblTemas.scrollToSelection();
                    if (getEstado() == EDICION || getEstado() == ALTA) {
                        // If an edit was active and scrolling ended it, editing resumes on the
                        // last row so that typing continues in the table.
                        if (edit && edit != tblTemas.isEditing()) {
                            editarTema(tblTemas.getRowCount() - 1);
                        }
                    }
                } else if (e.getSource().equals(tblExamenes.getSelectionModel())) {
                    tblExamenes.scrollToSelection();
                }
            }
        }
    }

    private class CentroItemListener implements ItemListener {

        @Override
        public void itemStateChanged(final ItemEvent e) {
            // Only a user's choice reaches this point: it enables first/last navigation, enables
            // creation for valid users and clears a form that was showing data.
            if (e.getStateChange() == ItemEvent.SELECTED && !ignorarEventos) {
                btnPrimero.setEnabled(true);
                btnUltimo.setEnabled(true);
                btnNuevo.setEnabled(ExamConfig.getInstance().isValidUser());
                if (!texNombre.isEmpty()) {
                    limpiarForm();
                }
            }
        }
    }

    /**
     * Attached to the title cell editor: action codes either press the topic buttons or move the
     * edit between rows and out of the table, and unmapped codes fall through to the base handler.
     */
    private class TemasKeyHandler extends FormKeyHandler {
        private TemasKeyHandler() {
            super(AsignaturaForm.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // codigos de accion de AbstractKeyHandler
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                // No action for this key, so the event is left for the editor.
                case -1:
                    return;
                case 20:
                    btnInsertarTema.doClick();
                    break;
                case 22:
                    btnBorrarTema.doClick();
                    break;
                case 25:
                    btnSubir.doClick();
                    break;
                case 26:
                    btnBajar.doClick();
                    break;
                case 42:
                    // Code 42 moves to the next title, or appends a new row when already on the
                    // last one.
                    if (tblTemas.getSelectedRow() + 1 < tblTemas.getRowCount()) {
                        editarTema(tblTemas.getSelectedRow() + 1);
                    } else {
                        btnInsertarTema.doClick();
                    }
                    break;
                case 47:
                    // Code 47 moves to the next title only when one exists and never adds a row.
                    if (tblTemas.getSelectedRow() < tblTemas.getRowCount() - 1) {
                        editarTema(tblTemas.getSelectedRow() + 1);
                    }
                    break;
                case 46:
                    // Code 46 moves to the previous title; on the first row it cancels the edit
                    // and leaves for the first field of the form.
                    if (tblTemas.getSelectedRow() > 0) {
                        editarTema(tblTemas.getSelectedRow() - 1);
                    } else {
                        tblTemas.editingCanceled(null);
                        campoFocoInicial().requestFocus();
                    }
                    break;
                case 1:
                    // Code 1 commits the edit and moves to the name field.
                    tblTemas.editingStopped(null);
                    texNombre.requestFocus();
                    break;
                case 43:
                    // Codes 43 and 44 leave the table after deactivating the topic buttons, which
                    // also removes rows with a null title; 43 goes to the name and 44 to the first
                    // field.
                    activarBotones(false);
                    texNombre.requestFocus();
                    break;
                case 44:
                    activarBotones(false);
                    campoFocoInicial().requestFocus();
                    break;
                default:
                    super.keyPressed(e);
                    return;
            }
            e.consume();
        }
    }

}
