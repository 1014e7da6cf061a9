/*
 * Swing form, created by Spring as a prototype bean, for browsing and editing a centre's merit
 * schemes: a code, a name and an ordered table of detail rows typed as contest, merit or scale
 * items with their scores. The form runs as a state machine over the base class states (ALTA,
 * CLAVE, CONSULTA, EDICION, EDICION_CLAVE, BAJA). Each repository call runs inside a worker whose
 * ejecutar does the lookup or save and whose procesar then shows the data, picks the next state
 * and calls ajustarControles, which enables controls and moves focus through setFoco. Saving reads
 * the table back into MeritDetail objects after validarFilas and validarSumas accept the rows, and
 * can recompute student scores. campoCodigo's client property serves as a shared pending-focus
 * slot: validation and the code lookup store a component there, and setFoco or the lookup's
 * procesar consume it.
 */
package com.midanix.tcap.gui.main;

import app.exam.Center;
import app.exam.Merit;
import app.exam.MeritDetail;
import app.exam.StudentMerit;

import app.dto.CodeNamePair;
import app.enums.EvaluationType;
import app.exam2.ExamUtils;
import app.exam2.SubtleBackgroundCellRenderer;
import app.report.MeritListReport;
import app.search.MeritSearchDialog;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.RestrictionException;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.type.Permiso;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.form.AbstractAplForm;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.MeritoRepository;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Primary
public class MeritoForm extends AbstractAplForm<Merit> {
    private static final long serialVersionUID = -7648018603959438167L;

    /**
     * Model column indices. They must follow the order of the ColumnConfig list in
     * inicializarTabla. The protected ones are exposed to subclasses.
     */
    private static final int COLUMNA_TIPO = 0;
    private static final int COLUMNA_DESCRIPCION = 1;
    protected static final int COLUMNA_PUNTUACION_MAXIMA = 2;
    private static final int COLUMNA_PUNTUACION_MINIMA = 3;
    protected static final int COLUMNA_PUNTUACION = 4;
    protected static final int COLUMNA_PUNTUACION_ANUAL = 5;
    protected static final int COLUMNA_PUNTUACION_DIARIA = 6;
    protected static final int COLUMNA_PUNTUACION_HORA = 7;
    private static final int COLUMNA_AGRUPAR = 8;
    private static final int COLUMNA_VALORAR = 9;
    /**
     * Hidden column (width 0 in inicializarTabla) that holds the MeritDetail object behind each
     * row, so edits can be written back to the same entity.
     */
    private static final int COLUMNA_MERITO = 10;

    /**
     * Decimal places declared for these MeritDetail fields. The renderer, the total field and
     * actualizarBaremos format scores with them, and the maximum's precision also serves the
     * minimum, score and annual columns.
     */
    private static final int FRACCION_MAXIMA = MiscComponent.getFractionLength(MeritDetail.class, "puntuacionMaxima");
    private static final int FRACCION_DIARIA = MiscComponent.getFractionLength(MeritDetail.class, "puntuacionDiaria");
    private static final int FRACCION_HORA = MiscComponent.getFractionLength(MeritDetail.class, "puntuacionHora");

    @Autowired
    protected MeritoRepository meritoRepository;

    /**
     * Merit currently shown. Each worker replaces it with the repository result, so it is null
     * after a lookup that found nothing and must be checked before mostrarDatos.
     */
    protected Merit merito;
    protected AplComboBox<CodeNamePair> comboMeritos;
    protected AplLabel labelSeleccionar;
    protected AplTable tablaMeritos;
    protected AplTextField campoCodigo;
    private AplTextField campoNombre;
    private AplTextField campoPuntuacionTotal;
    private JButton botonInsertar;
    private JButton botonBorrar;
    private JButton botonSubir;
    private JButton botonBajar;

    /**
     * Built in the field initializer so it exists before the constructor calls inicializarTabla.
     * That method registers it on the table, and its focus listener calls this handler's
     * retrocederCelda.
     */
    private final TableKeyHandler tablaKeyHandler = new TableKeyHandler();
    /**
     * Centre whose merits the form works on. Several branches (the deletion result, getDetalle,
     * the code lookup) behave differently when it is null.
     */
    private final Center centro;

    private AplTableModel modeloTabla;
    /**
     * When true, a successful save also recomputes the stored student scores through
     * actualizarBaremos. limpiarForm resets it to false.
     */
    protected boolean recalcularBaremos = false;

    /**
     * Order matters: the components must exist before the table is configured and before the focus
     * order and ajustarControles reference them. Data is loaded later, in iniciarVentana, because
     * the field-injected repository is not yet set while the constructor runs.
     */
    public MeritoForm(final Window padre, final Center centro) {
        super(padre, "jfd/Meritos.jfd", "Meritos");
        this.centro = centro;
        inicializarComponentes();
        inicializarTabla();
        setFocusTraversalPolicy(
                new java.awt.Component[] {comboMeritos, campoCodigo, campoNombre, tablaMeritos});
        ajustarControles();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Base handling runs first, then the four row buttons are dispatched by identity.
        super.actionPerformed(e);
        if (e.getSource() == botonInsertar) { //NOSONAR
            insertarFila();
        } else if (e.getSource() == botonBorrar) { //NOSONAR
            borrarFila();
        } else if (e.getSource() == botonSubir) { //NOSONAR
            subirFila();
        } else if (e.getSource() == botonBajar) { //NOSONAR
            bajarFila();
        }
    }

    @Override
    public void salir() {
        // States without pending edits close at once; the edit states ask whether to save first.
        switch (getEstado()) {
            case ALTA:
            case CLAVE:
            case CONSULTA:
                dispose();
                break;
            case EDICION:
            case EDICION_CLAVE:
                final int respuesta = //NOSONAR
                        AplOptionPane.showDialog(this,
                                Misc.getBundle("msg.guardar"),
                                Misc.getBundle("msg.salir"),
                                JOptionPane.QUESTION_MESSAGE,
                                AplOptionPane.Opcion.YES_NO_CANCEL,
                                2);
                // Yes saves through the save button, so the normal validation path runs. No drops
                // the edits by redisplaying the stored merit in CONSULTA. Cancel, or closing the
                // dialog, returns focus to the form.
                if (respuesta == JOptionPane.OK_OPTION) {
                    btnGuardar.doClick();
                } else if (respuesta == JOptionPane.NO_OPTION && (getEstado() == EDICION
                        || getEstado() == EDICION_CLAVE)) {
                    setEstado(CONSULTA);
                    mostrarDatos();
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
        // A pending target in campoCodigo's client property takes priority over the default focus
        // and is cleared as it is used. A table target means validation already opened a cell for
        // editing, so that same cell is reopened.
        switch (getEstado()) {
            case ALTA:
            case EDICION:
                final JComponent clientProperty = (JComponent) campoCodigo.getClientProperty("");
                if (clientProperty != null) {
                    campoCodigo.putClientProperty("", null);
                    if (clientProperty instanceof AplTable) {
                        editarCelda(tablaMeritos.getEditingRow(), tablaMeritos.getEditingColumn());
                    } else {
                        clientProperty.requestFocus();
                    }
                } else if (getEstado() == EDICION) {
                    campoNombre.requestFocus();
                } else {
                    campoCodigo.requestFocus();
                }
                break;
            // In CONSULTA the first row is selected so keyboard navigation starts in the table. An
            // empty table leaves focus on the panel.
            case CONSULTA:
                if (tablaMeritos.getRowCount() == 0) {
                    pnlGeneral.requestFocus();
                } else {
                    tablaMeritos.setSelectedRow(0);
                    tablaMeritos.requestFocus();
                }
                break;
            case EDICION_CLAVE:
                campoCodigo.requestFocus();
                break;
            default:
                pnlGeneral.requestFocus();
        }
    }

    /**
     * Builds the entity to persist from the fields. In EDICION_CLAVE only the code changes, in
     * ALTA a new merit for this centre is created, and in EDICION the loaded merit is updated.
     * Name and rows are copied in every state except EDICION_CLAVE. Returns the saved instance,
     * which callers store back into merito.
     */
    protected Merit guardarDatos() throws Exception {
        if (getEstado() == EDICION_CLAVE) {
            merito.setCode(campoCodigo.getText());
        } else if (getEstado() == ALTA) {
            merito = Merit.builder()
                    .setCode(campoCodigo.getText())
                    .setCenter(centro).build(); //NOSONAR
        }
        if (getEstado() != EDICION_CLAVE) {
            merito.setName(campoNombre.getText());
            guardarFilas();
        }
        return meritoRepository.save(merito); //NOSONAR
    }

    protected void guardarFilas() {
        // Nothing to write when the merit has no detail set and the table is empty.
        if (merito.getDetails() == null && tablaMeritos.getRowCount() == 0) return;

        // Orders are 1-based and count only rows that have a description. With descriptions A,
        // empty, B, the details get orders 1 and 2 and the empty row is dropped.
        int orden = 1;
        MeritDetail detalle;
        for (int fila = 0; fila < tablaMeritos.getRowCount(); fila++) {
            final String descripcion = getDescripcion(fila);
            if (descripcion != null && !descripcion.isEmpty()) {
                detalle = getDetalle(fila);
                // getDetalle gives null in ALTA without a centre, and a new detail is then built
                // and linked to the merit. Otherwise the row's own detail is renumbered and
                // reused.
                if (detalle == null) {
                    detalle = MeritDetail.builder()
                            .setOrden(orden++)
                            .setMerito(merito)
                            .build();
                } else {
                    detalle.setOrden(orden++);
                }
                detalle.setTipo(getTipo(fila));
                detalle.setDescripcion(descripcion);

                // Blank score cells are copied as null, not as zero.
                detalle.setPuntuacionMaxima(getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA)); //NOSONAR
                detalle.setPuntuacionMinima(getValorDecimal(fila, COLUMNA_PUNTUACION_MINIMA)); //NOSONAR
                detalle.setPuntuacion(getValorDecimal(fila, COLUMNA_PUNTUACION)); //NOSONAR
                detalle.setPuntuacionAnual(getValorDecimal(fila, COLUMNA_PUNTUACION_ANUAL)); //NOSONAR
                detalle.setPuntuacionDiaria(getValorDecimal(fila, COLUMNA_PUNTUACION_DIARIA)); //NOSONAR
                detalle.setPuntuacionHora(getValorDecimal(fila, COLUMNA_PUNTUACION_HORA)); //NOSONAR
                detalle.setAgrupar((Boolean) tablaMeritos.getValueAt(fila, COLUMNA_AGRUPAR));
                detalle.setValorar((Boolean) tablaMeritos.getValueAt(fila, COLUMNA_VALORAR));

                merito.addDetail(detalle);
            }
        }
    }

    @Override
    protected void ajustarControles() {
        super.ajustarControles();
        final boolean consulta = getEstado() == CONSULTA;
        final boolean edicion = getEstado() == EDICION;
        final boolean edicionClave = getEstado() == EDICION_CLAVE;
        final boolean alta = getEstado() == ALTA;
        final boolean edicionTabla = edicion || alta;

        campoCodigo.setEnabled(edicionClave || alta);
        campoNombre.setEnabled(edicion || edicionTabla);
        tablaMeritos.setEnabled((edicionTabla || consulta) && tablaMeritos.getRowCount() != -1);
        botonInsertar.setEnabled(edicionTabla);
        botonBorrar.setEnabled(edicionTabla && tablaMeritos.getSelectedRow() != -1);
        botonSubir.setEnabled(edicionTabla && tablaMeritos.getSelectedRow() != -1);
        botonBajar.setEnabled(edicionTabla && tablaMeritos.getSelectedRow() != -1);
        setFoco();
    }

    protected void ayuda() {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
                Misc.getBundle("msg.informacion"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    protected void borrar() {
        // The previous state is kept so that a refused BAJA transition or a No answer can restore
        // it.
        final AbstractAplDialog.Estado estado = getEstado();
        if (setEstado(BAJA) && AplOptionPane.showDialog(this,
                Misc.getBundle("Meritos.msg.confirmarBorrar"),
                Misc.getBundle("msg.borrar"),
                JOptionPane.QUESTION_MESSAGE,
                AplOptionPane.Opcion.YES_NO,
                JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION) {

            cargandoDatos(Misc.getBundle("Meritos.borrando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".borrar") {
                public Boolean ejecutar() {
                    // Deletion is refused with RestrictionException when the merit belongs to a
                    // course that already has student merits.
                    if (merito.getCourse() != null && meritoRepository
                            .countMeritoAlumnos(merito.getCourse().getId()) > 0) {
                        throw new RestrictionException(null);
                    }

                    meritoRepository.deleteMerit(merito.getId()); //NOSONAR
                    return true;
                }

                @Override
                protected void exceptionManagement(final Exception e) {
                    // Without a centre, the restriction goes to the mostrarRestriccion hook; other
                    // errors use the base handling.
                    if (centro == null && e instanceof RestrictionException) {
                        mostrarRestriccion();
                    } else {
                        super.exceptionManagement(e);
                    }
                }

                public void procesar(final Boolean data) {
                    // A successful delete closes a form opened without a centre. Otherwise the
                    // form returns to CONSULTA and, after success, searches by the deleted merit's
                    // code; buscarAnterior falls back to the first merit when nothing matches.
                    if (centro == null && data != null && data) { //NOSONAR
                        dispose();
                    } else {
                        setEstado(CONSULTA);
                        if (data != null && data) buscarAnterior();
                        ajustarControles();
                    }
                }

                @Override
                public Boolean construct() throws Exception {
                    return ejecutar();
                }

                @Override
                public void finished(final Boolean data) {
                    procesar(data);
                }
            }.queue(this);
        } else {
            setEstado(estado);
            ajustarControles();
        }
    }

    protected void buscar() {
        // Opens the search dialog for this centre. A chosen merit is reloaded through
        // cargarMerito; a cancelled search only restores focus.
        final Merit encontrado = TCap.resolveBean("buscarMeritos",
                MeritSearchDialog.class,
                TCap.getInstance(),
                centro.getId()).getSelectedMerit();

        if (encontrado == null) {
            setFoco();
        } else {
            merito = encontrado;
            cargarMerito(merito);
        }
    }

    protected void buscarAnterior() {
        // Looks up the centre's entry for the current merit's code. When none comes back it moves
        // to the first merit, and a failed run only readjusts the controls.
        cargandoDatos(Misc.getBundle("Meritos.cargandoAnterior"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarAnterior") {
            public Boolean ejecutar() {
                merito = meritoRepository.findEntryByCode(centro.getId(), merito.getCode()).orElse(null);
                return true;
            }

            public void procesar(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else if (merito == null) {
                    buscarPrimero();
                } else {
                    mostrarDatos();
                    ajustarControles();
                }
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(this);
    }

    protected void buscarCodigo() {
        // Builds a probe merit from the typed code, with an empty name and this centre, for
        // findMerit.
        cargarMerito(Merit.builder().setCode(campoCodigo.getText()).setName("").setCenter(centro).build());
    }

    /**
     * The parameter shadows the field, hence the qualified MeritoForm.this.merito. A match is
     * shown in CONSULTA; with no match, the form keeps its state.
     */
    protected void cargarMerito(final Merit merito) {
        cargandoDatos(Misc.getBundle("Meritos.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarCodigo") {
            public Boolean ejecutar() {
                MeritoForm.this.merito = meritoRepository
                        .findMerit(merito)
                        .orElse(null);
                return true;
            }

            public void procesar(final Boolean data) {
                JButton button = null;
                if (MeritoForm.this.merito == null) {
                    // The button stored by CodigoFocusListener must be read before
                    // ajustarControles, because setFoco clears the property. It is clicked only
                    // after the controls have been adjusted.
                    final JComponent clientProperty = (JComponent) campoCodigo.getClientProperty("");
                    if (clientProperty instanceof JButton) {
                        button = (JButton) clientProperty;
                    }
                } else {
                    setEstado(CONSULTA);
                    mostrarDatos();
                }
                ajustarControles();
                if (button != null) button.doClick();
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(this);
    }

    protected void buscarInicial() {
        // Entry point used by iniciarVentana for the first load.
        buscarPrimero();
    }

    protected void buscarPrimero() {
        // Loads the centre's first merit. A centre with no merits leaves the form in CLAVE for
        // entering a code.
        cargandoDatos(Misc.getBundle("Meritos.cargandoPrimero"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarPrimero") {
            public Boolean ejecutar() {
                merito = meritoRepository.findEntry(centro.getId()).orElse(null);
                return true;
            }

            public void procesar(final Boolean data) {
                if (data != null) {
                    if (merito == null) {
                        setEstado(CLAVE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                }

                ajustarControles();
                // When a merit is shown, first and previous are disabled after ajustarControles
                // has set the navigation buttons, since the form already sits at the first entry.
                if (getEstado() == CONSULTA) {
                    btnPrimero.setEnabled(false);
                    btnAnterior.setEnabled(false);
                }
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(this);
    }

    protected void buscarSiguiente() {
        // Queries with the current merit's code. When nothing comes back it jumps to the end
        // through buscarUltimo.
        cargandoDatos(Misc.getBundle("Meritos.cargandoSiguiente"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarSiguiente") {
            public Boolean ejecutar() {
                merito = meritoRepository.findEntryByName(centro.getId(), merito.getCode()).orElse(null);
                return true;
            }

            public void procesar(final Boolean data) {
                if (data == null) {
                    ajustarControles();
                } else if (merito == null) {
                    buscarUltimo();
                } else {
                    mostrarDatos();
                    ajustarControles();
                }
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(this);
    }

    protected void buscarUltimo() {
        // Counterpart of buscarPrimero for the end: it loads the entry that findEntryWithDetails
        // returns and disables next and last once a merit is shown.
        cargandoDatos(Misc.getBundle("Meritos.cargandoUltimo"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".buscarUltimo") {
            public Boolean ejecutar() {
                merito = meritoRepository.findEntryWithDetails(centro.getId()).orElse(null);
                return true;
            }

            public void procesar(final Boolean data) {
                if (data != null) {
                    if (merito == null) {
                        setEstado(CLAVE);
                    } else {
                        setEstado(CONSULTA);
                        mostrarDatos();
                    }
                }

                ajustarControles();
                if (getEstado() == CONSULTA) {
                    btnSiguiente.setEnabled(false);
                    btnUltimo.setEnabled(false);
                }
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(this);
    }

    /**
     * Only the name is checked here. On failure, the name field becomes the pending focus target
     * for setFoco.
     */
    protected boolean comprobar() {
        if (campoNombre.isEmpty()) {
            AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido",
                    campoNombre.getToolTipText()),
                    Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            campoCodigo.putClientProperty("", campoNombre);
            return false;
        }

        return true;
    }

    /**
     * Consulted by guardar only for merits linked to a course. Returning false there makes the
     * save return false without writing.
     */
    protected boolean esModificable() {
        return true;
    }

    protected void crear() {
    }

    @Override
    protected FormKeyHandler createKeyHandler() {
        return new MeritoKeyHandler();
    }

    protected void editar() {
        // Enters EDICION only if the state change is accepted. It then reloads the merit by id so
        // edits start from stored data; if the merit is gone, the form drops to CLAVE.
        if (setEstado(EDICION)) {
            cargandoDatos(Misc.getBundle("Meritos.cargando"));
            new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editar") {
                public Boolean ejecutar() {
                    merito = meritoRepository.findById(merito.getId()).orElse(null);
                    return true;
                }

                public void procesar(final Boolean data) {
                    if (merito == null || data == null) {
                        setEstado(CLAVE);
                    } else {
                        mostrarDatos();
                    }

                    ajustarControles();
                }

                @Override
                public Boolean construct() throws Exception {
                    return ejecutar();
                }

                @Override
                public void finished(final Boolean data) {
                    procesar(data);
                }
            }.queue(this);
        }
    }

    protected void editarClave() {
        // Same reload as editar, but for changing the code. Here the state is set without checking
        // the result, and the worker is queued on the content pane.
        setEstado(EDICION_CLAVE);
        cargandoDatos(Misc.getBundle("Meritos.cargando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".editarClave") {
            public Boolean ejecutar() {
                merito = meritoRepository.findById(merito.getId()).orElse(null);
                return true;
            }

            public void procesar(final Boolean data) {
                if (merito == null || data == null) {
                    setEstado(CLAVE);
                } else {
                    mostrarDatos();
                }

                ajustarControles();
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(getContentPane());
    }

    protected void mostrarRestriccion() {
    }

    protected boolean existeCodigo() {
        // True when this centre already has a merit with the typed code. The save worker uses it
        // to reject a key change onto an existing code.
        return meritoRepository.findMeritByCode(centro.getId(), campoCodigo.getText()).isPresent();
    }

    protected void guardar() {
        // Focus moves away and any open cell editor is stopped first, so the value being typed
        // reaches the model before validation reads it.
        pnlGeneral.requestFocus();
        if (tablaMeritos.isEditing()) tablaMeritos.editingStopped(null); //NOSONAR

        if (campoCodigo.isEmpty()) {
            AplOptionPane.showDialog(this, Misc.getBundle("msg.requerido",
                    campoCodigo.getToolTipText()),
                    Misc.getBundle("msg.aviso"),
                    JOptionPane.WARNING_MESSAGE);
            campoCodigo.requestFocus();
            return;
        }

        // Changing the key to the same code needs no repository call and simply returns to
        // CONSULTA.
        if (getEstado() == EDICION_CLAVE && merito.getCode().equals(campoCodigo.getText())) {
            setEstado(CONSULTA);
            ajustarControles();
            return;
        }

        cargandoDatos(Misc.getBundle("Meritos.guardando"));
        new AbstractAplSwingWorker<Boolean, Integer>(CLASE + ".guardar") {
            public Boolean ejecutar() throws Exception {
                // A false result keeps the current state for correction. A true result shows the
                // merit and enters CONSULTA. A thrown exception leaves a null result, which moves
                // the form to CLAVE.
                if (getEstado() == EDICION_CLAVE && existeCodigo()) {
                    // Comprobar si existe el nuevo código
                    ask(new AplOptionPane(MeritoForm.this,
                            Misc.getBundle("Meritos.msg.duplicado"),
                            Misc.getBundle("msg.aviso"),
                            JOptionPane.WARNING_MESSAGE));
                    return false;
                } else if (getEstado() == ALTA && centro != null) {
                    merito = //NOSONAR
                            meritoRepository
                                    .findMerit(Merit.builder()
                                            .setCode(campoCodigo.getText())
                                            .setName("").setCenter(centro).build()).orElse(null);
                    if (merito != null) return true;
                }

                // The course condition is checked on the merit as it stands. A new merit (null) or
                // one without a course saves freely; one tied to a course saves only if
                // esModificable allows it.
                if (comprobar() && validarFilas()
                        && (merito == null || merito.getCourse() == null || esModificable())) {
                    try {
                        merito = guardarDatos();

                        if (recalcularBaremos) actualizarBaremos();
                    } catch (final Exception e) {
                        try {
                            merito = meritoRepository.findById(merito.getId()).orElse(null);
                        } catch (final Exception e1) {
                            AplLogger.LOG.error(e1.getLocalizedMessage(), e1);
                        }

                        throw e;
                    }
                    return true;
                }

                return false;
            }

            public void procesar(final Boolean data) {
                // The merit is redisplayed after success or after an exception, but not after a
                // false result, so validation messages leave the user's edits in place.
                if (merito != null && (data == null || data)) mostrarDatos();

                // A null result gives CLAVE, false keeps the current state, and true gives
                // CONSULTA.
                setEstado(data == null ? CLAVE : (data == null || !data) ? getEstado() : CONSULTA);
                ajustarControles();
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(this);
    }

    @Override
    protected Permiso getPermiso() {
        return Permiso.CONTROL_TOTAL;
    }

    /**
     * Cell value as BigDecimal; a blank cell gives null.
     */
    protected BigDecimal getValorDecimal(final int fila, final int columna) {
        return getValorDecimal(fila, columna, false);
    }

    @Override
    protected void limpiarForm() {
        super.limpiarForm();
        merito = null;
        recalcularBaremos = false;
        campoCodigo.putClientProperty("", null);
        modeloTabla.removeAll();
    }

    protected void listado() {
        // Opens the merit list report for this centre, then gives focus back to the form.
        TCap.resolveBean("listadoMeritos", MeritListReport.class, TCap.getInstance(), centro.getId())
                .setVisible(true);
        setFoco();
    }

    /**
     * Requires a non-null merito. cargarFilas also refreshes the total field.
     */
    protected void mostrarDatos() {
        campoCodigo.setText(merito.getCode());
        campoNombre.setText(merito.getName());
        cargarFilas();
    }

    protected void nuevo() {
        // Clears first so no previous merit or rows carry over into ALTA.
        limpiarForm();
        setEstado(ALTA);
        ajustarControles();
    }

    protected void refrescar() {
        // Reloads the current merit by id. If it no longer exists, merito becomes null and the
        // fields keep their old contents.
        cargandoDatos(Misc.getBundle("Meritos.refrescando"));
        new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".refrescar") {
            public Boolean ejecutar() {
                merito = meritoRepository.findById(merito.getId()).orElse(null);
                return true;
            }

            public void procesar(final Boolean data) {
                if (data != null) {
                    if (merito != null) mostrarDatos();
                }

                ajustarControles();
            }

            @Override
            public Boolean construct() throws Exception {
                return ejecutar();
            }

            @Override
            public void finished(final Boolean data) {
                procesar(data);
            }
        }.queue(this);
    }

    protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
        return null;
    }

    /**
     * Disabling also stops any open cell editor and clears the selection, so the row buttons
     * cannot act on a stale row. Enabling only turns the buttons on.
     */
    private void activarBotones(final boolean valor) {
        if (!valor) {
            tablaMeritos.editingStopped(null); //NOSONAR
            tablaMeritos.clearSelection();
        }

        botonBorrar.setEnabled(valor);
        botonSubir.setEnabled(valor);
        botonBajar.setEnabled(valor);
    }

    /**
     * Editability depends on the row's type and on which score cells are filled. A scale row can
     * therefore use only one scoring form: a fixed score, annual and/or daily rates, or an hourly
     * rate.
     */
    private class MeritoTableModel extends AplTableModel {
        private static final long serialVersionUID = 8969568211202918803L;

        public MeritoTableModel(final ColumnConfig... config) {
            super(config);
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            // Outside EDICION and ALTA the table is read-only.
            if (getEstado() != EDICION && getEstado() != ALTA) return false;

            boolean editable;
            final BigDecimal puntuacion = getValorDecimal(row, COLUMNA_PUNTUACION);
            final BigDecimal anual = getValorDecimal(row, COLUMNA_PUNTUACION_ANUAL);
            final BigDecimal diaria = getValorDecimal(row, COLUMNA_PUNTUACION_DIARIA);
            final BigDecimal hora = getValorDecimal(row, COLUMNA_PUNTUACION_HORA);
            switch (column) { //NOSONAR
                // The minimum applies only to contest rows; the maximum is locked on rows whose
                // grouping flag is set.
                case COLUMNA_PUNTUACION_MINIMA:
                    editable = getTipo(row) == EvaluationType.CONCURSO;
                    break;
                case COLUMNA_PUNTUACION_MAXIMA:
                    editable = !(Boolean) tablaMeritos.getValueAt(row, COLUMNA_AGRUPAR);
                    break;
                // Example: a scale row with annual 0.5 keeps daily editable but locks the fixed
                // score, hourly, grouping and valorar cells, because each of those requires the
                // annual cell to be empty.
                case COLUMNA_PUNTUACION:
                    editable = getTipo(row) == EvaluationType.BAREMO //NOSONAR
                            && anual == null && diaria == null && hora == null;
                    break;
                case COLUMNA_PUNTUACION_ANUAL:
                case COLUMNA_PUNTUACION_DIARIA:
                    editable = getTipo(row) == EvaluationType.BAREMO //NOSONAR
                            && puntuacion == null && hora == null;
                    break;
                case COLUMNA_PUNTUACION_HORA:
                    editable = getTipo(row) == EvaluationType.BAREMO //NOSONAR
                            && puntuacion == null && anual == null && diaria == null;
                    break;
                case COLUMNA_AGRUPAR:
                    editable = getTipo(row) == EvaluationType.BAREMO //NOSONAR
                            && anual == null && diaria == null && hora == null;
                    break;
                case COLUMNA_VALORAR:
                    editable = getTipo(row) == EvaluationType.BAREMO //NOSONAR
                            && puntuacion == null && anual == null && diaria == null && hora == null;
                    break;
                // Type, description and the hidden column are always editable in the edit states.
                default:
                    editable = true;
                    break;
            }
            return editable;
        }
    }

    /**
     * Contest and merit rows are shaded light gray and drawn in the bold header font, and contest
     * rows also use the key colour. Scale rows keep the base background.
     */
    private class MeritoCellRenderer extends SubtleBackgroundCellRenderer {
        @Override
        protected Color getBackgroundColor(final boolean selected, final int row, final int column) {
            if (selected) return SELECTED;
            return getTipo(row) != EvaluationType.CONCURSO && getTipo(row) != EvaluationType.MERITO
                    ? BASE : ExamUtils.LIGHT_GRAY;
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(final JTable table, final Object value,
                final boolean isSelected, final boolean isFocused, final int row, final int column)
        {
            final java.awt.Component componente = super.getTableCellRendererComponent(table, value,
                    isSelected, isFocused, row, column);

            if ((getTipo(row) == EvaluationType.CONCURSO || getTipo(row) == EvaluationType.MERITO)
                    && componente instanceof AplTableCellRenderer.InertLabel) {
                ((AplTableCellRenderer.InertLabel) componente).setFont(
                        tablaMeritos.getTableHeader().getFont().deriveFont(Font.BOLD));
                if (getTipo(row) == EvaluationType.CONCURSO) {
                    ((AplTableCellRenderer.InertLabel) componente).setForeground(MiscComponent.getKeyColor());
                }
            }

            // Score columns are reformatted with their declared decimals. Maximum, minimum, score
            // and annual share FRACCION_MAXIMA; daily uses FRACCION_DIARIA and hourly
            // FRACCION_HORA.
            if (column == COLUMNA_PUNTUACION_MAXIMA || column == COLUMNA_PUNTUACION_MINIMA
                    || column == COLUMNA_PUNTUACION || column == COLUMNA_PUNTUACION_ANUAL) {
                ((AplTableCellRenderer.InertLabel) componente).setText(MiscBase
                        .formatNumber(FRACCION_MAXIMA, (BigDecimal) value));
            } else if (column == COLUMNA_PUNTUACION_DIARIA) {
            ((AplTableCellRenderer.InertLabel) componente).setText(MiscBase.formatNumber(FRACCION_DIARIA, (BigDecimal) value));
            } else if (column == COLUMNA_PUNTUACION_HORA) {
                ((AplTableCellRenderer.InertLabel) componente).setText(MiscBase.formatNumber(FRACCION_HORA, (BigDecimal) value));
            }
            return componente;
        }
    }

    /**
     * Registered on the table's cell editors. Gaining focus while editing enables the row buttons.
     * Losing it to anything other than the table, its four buttons or the root pane disables them
     * again.
     */
    private class TableFocusListener implements FocusListener {
        @Override
        public void focusGained(final FocusEvent e) {
            if (getEstado() == EDICION || getEstado() == ALTA) {
                activarBotones(true);
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            if (getEstado() == EDICION || getEstado() == ALTA) {
                // Leaving a decimal editor refreshes the total, since a merit row's maximum may
                // have changed.
                if (e.getComponent() instanceof AplDecimalField) { //NOSONAR
                    MeritoForm.this.campoPuntuacionTotal.setText(calcularPuntuacionTotal());
                }

                // A null opposite component, which is the case when focus leaves the window, keeps
                // the buttons as they are.
                if (e.getOppositeComponent() != null
                        && e.getOppositeComponent() != tablaMeritos
                        && e.getOppositeComponent() != botonInsertar
                        && e.getOppositeComponent() != botonBorrar
                        && e.getOppositeComponent() != botonSubir
                        && e.getOppositeComponent() != botonBajar) {
                    if (e.getOppositeComponent() instanceof JRootPane) return;
                    activarBotones(false);
                }
            }
        }
    }

    /**
     * Handles keys inside table cell editors and moves editing between cells in the order a row is
     * filled.
     */
    private class TableKeyHandler extends FormKeyHandler {
        private TableKeyHandler() {
            super(MeritoForm.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // Captured before any editingStopped call, which ends editing and so loses the current
            // cell position.
            final int editingRow = tablaMeritos.getEditingRow();
            final int editingColumn = tablaMeritos.getEditingColumn();

            // Códigos de acción devueltos por getAction
            switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                // Code -1 is ignored without consuming the event, and unlisted codes go to the
                // base handler. Every handled code consumes the event.
                case -1:
                    return;
                case 1:
                    tablaMeritos.editingStopped(null); //NOSONAR
                    break;
                case 20:
                    botonInsertar.doClick();
                    break;
                case 22:
                    botonBorrar.doClick();
                    break;
                case 42:
                case 47:
                    tablaMeritos.editingStopped(null); //NOSONAR
                    avanzarCelda(editingRow, editingColumn);
                    break;
                case 46:
                    tablaMeritos.editingStopped(null); //NOSONAR
                    retrocederCelda(editingRow, editingColumn);
                    break;
                default:
                    super.keyPressed(e);
                    return;
            }
            e.consume();
        }

        /**
         * The forward path through a row depends on its type and filled scores. Contest rows go
         * max, min, next row; merit rows go max, next row. Scale rows go from the max to the first
         * filled rate, or to the fixed score, and end at agrupar or valorar. Example: a scale row
         * with only daily set goes description, max, daily, then the next row.
         */
        private void avanzarCelda(final int fila, final int columna) {
            final BigDecimal puntuacion = getValorDecimal(fila, COLUMNA_PUNTUACION);
            final BigDecimal anual = getValorDecimal(fila, COLUMNA_PUNTUACION_ANUAL);
            final BigDecimal diaria = getValorDecimal(fila, COLUMNA_PUNTUACION_DIARIA);
            final BigDecimal hora = getValorDecimal(fila, COLUMNA_PUNTUACION_HORA);

            switch (columna) { //NOSONAR
                case COLUMNA_TIPO:
                    editarCelda(fila, COLUMNA_DESCRIPCION);
                    break;
                case COLUMNA_DESCRIPCION:
                    // A grouped row skips its locked maximum and goes straight to the fixed score.
                    editarCelda(fila, (Boolean) tablaMeritos.getValueAt(fila, COLUMNA_AGRUPAR)
                            ? COLUMNA_PUNTUACION : COLUMNA_PUNTUACION_MAXIMA);
                    break;
                case COLUMNA_PUNTUACION_MAXIMA:
                    if (getTipo(fila) == EvaluationType.CONCURSO) {
                        editarCelda(fila, COLUMNA_PUNTUACION_MINIMA);
                    } else if (getTipo(fila) == EvaluationType.MERITO) {
                        avanzarFila(fila);
                    } else if (anual != null) {
                        editarCelda(fila, COLUMNA_PUNTUACION_ANUAL);
                    } else if (diaria != null) {
                        editarCelda(fila, COLUMNA_PUNTUACION_DIARIA);
                    } else if (hora != null) {
                        editarCelda(fila, COLUMNA_PUNTUACION_HORA);
                    } else {
                        editarCelda(fila, COLUMNA_PUNTUACION);
                    }
                    break;
                case COLUMNA_PUNTUACION_MINIMA:
                    avanzarFila(fila);
                    break;
                case COLUMNA_PUNTUACION:
                    // An empty fixed score continues to the annual rate; a filled one goes to the
                    // grouping flag.
                    editarCelda(fila, puntuacion == null ? COLUMNA_PUNTUACION_ANUAL : COLUMNA_AGRUPAR);
                    break;
                case COLUMNA_PUNTUACION_ANUAL:
                    editarCelda(fila, COLUMNA_PUNTUACION_DIARIA);
                    break;
                case COLUMNA_PUNTUACION_DIARIA:
                    // With nothing filled, the path walks on through hourly to valorar; once any
                    // score exists, the row ends here.
                    if (puntuacion == null && anual == null && diaria == null) {
                        editarCelda(fila, COLUMNA_PUNTUACION_HORA);
                    } else {
                        avanzarFila(fila);
                    }
                    break;
                case COLUMNA_PUNTUACION_HORA:
                    if (puntuacion == null && anual == null && diaria == null && hora == null) {
                        editarCelda(fila, COLUMNA_VALORAR);
                    } else {
                        avanzarFila(fila);
                    }
                    break;
                case COLUMNA_AGRUPAR:
                case COLUMNA_VALORAR:
                    avanzarFila(fila);
                    break;
            }
        }

        /**
         * Backward path. The four scores are read from the row above, because stepping back from
         * the type cell lands in that row's last relevant cell. Row 0 has no row above, so the
         * values stay null and focus returns to the name field.
         */
        private void retrocederCelda(final int fila, final int columna) {
            final BigDecimal puntuacion = fila == 0 ? null : getValorDecimal(fila - 1, COLUMNA_PUNTUACION);
            final BigDecimal anual = fila == 0 ? null : getValorDecimal(fila - 1, COLUMNA_PUNTUACION_ANUAL);
            final BigDecimal diaria = fila == 0 ? null : getValorDecimal(fila - 1, COLUMNA_PUNTUACION_DIARIA);
            final BigDecimal hora = fila == 0 ? null : getValorDecimal(fila - 1, COLUMNA_PUNTUACION_HORA);
            switch (columna) { //NOSONAR
                // Example: if the row above is a scale row with only hourly set, focus goes to its
                // hourly cell; with nothing set, it goes to its valorar cell.
                case COLUMNA_TIPO:
                    if (fila == 0) {
                        campoNombre.requestFocus();
                    } else if (getTipo(fila - 1) == EvaluationType.CONCURSO) {
                        editarCelda(fila - 1, COLUMNA_PUNTUACION_MINIMA);
                    } else if (getTipo(fila - 1) == EvaluationType.MERITO) {
                        editarCelda(fila - 1, COLUMNA_PUNTUACION_MAXIMA);
                    } else if (anual != null || diaria != null) {
                        if (puntuacion == null && hora == null) {
                            editarCelda(fila - 1, COLUMNA_PUNTUACION_DIARIA);
                        }
                    } else if (hora == null) {
                        editarCelda(fila - 1, puntuacion == null ? COLUMNA_VALORAR : COLUMNA_AGRUPAR);
                    } else if (puntuacion == null) {
                        editarCelda(fila - 1, COLUMNA_PUNTUACION_HORA);
                    }
                    break;
                case COLUMNA_DESCRIPCION:
                    editarCelda(fila, COLUMNA_TIPO);
                    break;
                case COLUMNA_PUNTUACION_MAXIMA:
                    editarCelda(fila, COLUMNA_DESCRIPCION);
                    break;
                case COLUMNA_PUNTUACION_MINIMA:
                    editarCelda(fila, COLUMNA_PUNTUACION_MAXIMA);
                    break;
                case COLUMNA_PUNTUACION:
                    editarCelda(fila, (Boolean) tablaMeritos.getValueAt(fila, COLUMNA_AGRUPAR)
                            ? COLUMNA_DESCRIPCION : COLUMNA_PUNTUACION_MAXIMA);
                    break;
                case COLUMNA_PUNTUACION_ANUAL:
                    editarCelda(fila, getValorDecimal(fila, COLUMNA_PUNTUACION_ANUAL) == null
                            && getValorDecimal(fila, COLUMNA_PUNTUACION_HORA) == null
                                    ? COLUMNA_PUNTUACION : COLUMNA_DESCRIPCION);
                    break;
                case COLUMNA_PUNTUACION_DIARIA:
                    editarCelda(fila, COLUMNA_PUNTUACION_ANUAL);
                    break;
                case COLUMNA_PUNTUACION_HORA:
                    editarCelda(fila, COLUMNA_PUNTUACION_MAXIMA);
                    break;
                case COLUMNA_AGRUPAR:
                    editarCelda(fila, COLUMNA_PUNTUACION);
                    break;
                case COLUMNA_VALORAR:
                    editarCelda(fila, (Boolean) tablaMeritos.getValueAt(fila, COLUMNA_VALORAR)
                            ? COLUMNA_PUNTUACION_MAXIMA : COLUMNA_AGRUPAR);
                    break;
            }
        }

        /**
         * Moving forward from the last row inserts a new row, whose type cell insertarFila opens.
         */
        private void avanzarFila(final int fila) {
            if (tablaMeritos.getRowCount() > fila + 1) {
                editarCelda(fila + 1, COLUMNA_TIPO);
            } else {
                botonInsertar.doClick();
            }
        }
    }

    /**
     * Form-level keys. Base handling always runs first. Only in EDICION or ALTA are codes mapped
     * to the insert, delete, up and down buttons. On the table, 43 and 44 disable the row buttons
     * and 45 opens the selected row's description.
     */
    private class MeritoKeyHandler extends FormKeyHandler {
        private MeritoKeyHandler() {
            super(MeritoForm.this);
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            super.keyPressed(e);
            final java.awt.Component component = e.getComponent();

            if (getEstado() == EDICION || getEstado() == ALTA) {
                switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
                    case -1:
                        return;
                    case 20:
                        botonInsertar.doClick();
                        break;
                    case 22:
                        botonBorrar.doClick();
                        break;
                    case 25:
                        botonSubir.doClick();
                        break;
                    case 26:
                        botonBajar.doClick();
                        break;
                    case 43:
                    case 44:
                        if (component == tablaMeritos) activarBotones(false);
                        break;
                    case 45:
                        if (component == tablaMeritos) editarCelda(tablaMeritos.getSelectedRow(), COLUMNA_DESCRIPCION);
                        break;
                    default:
                        return;
                }
                e.consume();
            }
        }
    }

    /**
     * In ALTA, leaving a filled code field for another component triggers a lookup of that code,
     * and a merit that already exists is loaded in CONSULTA. Moves to save or exit, into an option
     * pane's contents, or out of the window are ignored. The target is stored as the pending focus
     * target for cargarMerito and setFoco.
     */
    private class CodigoFocusListener extends FocusAdapter {
        @Override
        public void focusLost(final FocusEvent e) {
            if (getEstado() == ALTA && e.getOppositeComponent() != null
                    && e.getOppositeComponent() != btnGuardar
                    && e.getOppositeComponent() != btnSalir
                    && !campoCodigo.isEmpty()
                    && !(e.getOppositeComponent().getParent().getParent() instanceof JOptionPane)) {
                if (e.getOppositeComponent() instanceof JComponent && centro != null) {
                    campoCodigo.putClientProperty("", e.getOppositeComponent());
                    buscarCodigo();
                }
            }
        }
    }

    /**
     * Keeps the selected row visible once a selection change is final.
     */
    private class SelectionScrollListener implements ListSelectionListener {
        @Override
        public void valueChanged(final ListSelectionEvent e) {
            if (!e.getValueIsAdjusting() //NOSONAR
                    && e.getSource().equals(tablaMeritos.getSelectionModel())) {
                tablaMeritos.scrollToSelection();
            }
        }
    }

    /**
     * Swaps the order values of the selected row and the one below before moving the row; orders
     * here are row index + 1. Example: rows 2 and 3 with orders 3 and 4 end with the detail from
     * row 3 at order 3 and the moved detail at order 4. The last row does not move.
     */
    private void bajarFila() {
        final int filaSeleccionada = tablaMeritos.getSelectedRow();

        if (filaSeleccionada < tablaMeritos.getRowCount() - 1) {
            getDetalle(filaSeleccionada + 1).setOrden(filaSeleccionada + 1);
            getDetalle(filaSeleccionada).setOrden(filaSeleccionada + 2);
            modeloTabla.moveRow(filaSeleccionada, filaSeleccionada, filaSeleccionada + 1);
            tablaMeritos.setSelectedRow(filaSeleccionada + 1);
        }

        tablaMeritos.requestFocus();
    }

    private void borrarFila() {
        final int filaSeleccionada = tablaMeritos.getSelectedRow();
        if (filaSeleccionada < 0) return;
        // The detail is also removed from a loaded merit that has details, so the merit's detail
        // collection matches the remaining rows.
        if (merito != null && !merito.getDetails().isEmpty() && getDetalle(filaSeleccionada) != null) {
            merito.removeDetail(getDetalle(filaSeleccionada));
        }

        modeloTabla.removeRow(filaSeleccionada);
        // Row buttons stay enabled only while rows remain. An emptied table also disables them
        // through activarBotones and returns focus to the form.
        botonBorrar.setEnabled(tablaMeritos.getRowCount() != 0);
        botonSubir.setEnabled(tablaMeritos.getRowCount() != 0);
        botonBajar.setEnabled(tablaMeritos.getRowCount() != 0);

        if (tablaMeritos.getRowCount() == 0) {
            activarBotones(false);
            setFoco();
        } else {
            // Selection stays at the same index, which now holds the following row, except after
            // removing the last row. Example: with three rows, deleting index 2 leaves two and
            // selects index 1.
            tablaMeritos.setSelectedRow(filaSeleccionada == 0 ? 0
                    : filaSeleccionada == tablaMeritos.getRowCount() ? tablaMeritos.getRowCount() - 1 : filaSeleccionada);
            tablaMeritos.requestFocus();
        }

        campoPuntuacionTotal.setText(calcularPuntuacionTotal());
    }

    /**
     * The new row copies the last row's type (MERITO when the table is empty) and starts both
     * flags at false, because isCellEditable and the key navigation unbox them. Editing begins at
     * the type cell.
     */
    private void insertarFila() {
        final Object[] valores = new Object[modeloTabla.getColumnCount()];
        valores[COLUMNA_MERITO] = new MeritDetail();
        valores[COLUMNA_TIPO] = tablaMeritos.getRowCount() == 0 //NOSONAR
                ? EvaluationType.MERITO : getTipo(tablaMeritos.getRowCount() - 1);
        valores[COLUMNA_AGRUPAR] = false;
        valores[COLUMNA_VALORAR] = false;
        modeloTabla.addRow(valores);
        editarCelda(tablaMeritos.getRowCount() - 1, COLUMNA_TIPO);
    }

    private void subirFila() {
        final int filaSeleccionada = tablaMeritos.getSelectedRow();

        if (filaSeleccionada > 0) {
            getDetalle(filaSeleccionada).setOrden(filaSeleccionada);
            getDetalle(filaSeleccionada - 1).setOrden(filaSeleccionada + 1);
            modeloTabla.moveRow(filaSeleccionada, filaSeleccionada, filaSeleccionada - 1);
            tablaMeritos.setSelectedRow(filaSeleccionada - 1);
        }

        tablaMeritos.requestFocus();
    }

    /**
     * Checks each row with a description in order and stops at the first problem. It shows a
     * warning, stores the table as the pending focus target and opens the offending cell. Rules:
     * the first row cannot be a scale row; contest and merit rows need a maximum; contest rows
     * need a minimum no larger than the maximum; two merit rows cannot be adjacent; every row
     * needs some score; the last row cannot be a contest or merit.
     */
    private boolean validarFilas() {
        boolean concursos = false;
        BigDecimal maxima;
        BigDecimal minima;
        BigDecimal puntuacion;
        BigDecimal anual;
        BigDecimal diaria;
        BigDecimal hora;
        EvaluationType tipo;

        for (int fila = 0; fila < tablaMeritos.getRowCount(); fila++) {
            if (getDescripcion(fila) == null || getDescripcion(fila).isEmpty()) continue;

            tipo = getTipo(fila);
            maxima = getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA);
            minima = getValorDecimal(fila, COLUMNA_PUNTUACION_MINIMA);
            puntuacion = getValorDecimal(fila, COLUMNA_PUNTUACION);
            anual = getValorDecimal(fila, COLUMNA_PUNTUACION_ANUAL);
            diaria = getValorDecimal(fila, COLUMNA_PUNTUACION_DIARIA);
            hora = getValorDecimal(fila, COLUMNA_PUNTUACION_HORA);

            if (tipo == EvaluationType.CONCURSO && !concursos) {
                concursos = true;
            }

            if (fila == 0 && tipo == EvaluationType.BAREMO) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Meritos.msg.primeraFila"),
                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                campoCodigo.putClientProperty("", tablaMeritos);
                editarCelda(fila, COLUMNA_TIPO);
                return false;
            } else if ((tipo == EvaluationType.CONCURSO || tipo == EvaluationType.MERITO) && maxima == null) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Meritos.msg.requeridoMaxima"),
                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                campoCodigo.putClientProperty("", tablaMeritos);
                editarCelda(fila, COLUMNA_PUNTUACION_MAXIMA);
                return false;
            } else if (tipo == EvaluationType.CONCURSO && minima == null) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Meritos.msg.requeridoMinima"),
                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                campoCodigo.putClientProperty("", tablaMeritos);
                editarCelda(fila, COLUMNA_PUNTUACION_MINIMA);
                return false;
            } else if (tipo == EvaluationType.CONCURSO && minima.compareTo(maxima) == 1) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Meritos.msg.minimaInferior"),
                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                campoCodigo.putClientProperty("", tablaMeritos);
                editarCelda(fila, COLUMNA_PUNTUACION_MINIMA);
                return false;
            } else if (tipo == EvaluationType.MERITO && fila > 0 && getTipo(fila - 1) == EvaluationType.MERITO) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Meritos.msg.tipoMerito"),
                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                campoCodigo.putClientProperty("", tablaMeritos);
                editarCelda(fila, COLUMNA_TIPO);
                return false;
            } else if (maxima == null && puntuacion == null && anual == null && diaria == null && hora == null) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Meritos.msg.requeridaPuntuacion"),
                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                campoCodigo.putClientProperty("", tablaMeritos);
                editarCelda(fila, COLUMNA_PUNTUACION_MAXIMA);
                return false;
            } else if (fila == tablaMeritos.getRowCount() - 1
                    && (tipo == EvaluationType.CONCURSO || tipo == EvaluationType.MERITO)) {
                AplOptionPane.showDialog(getContentPane(),
                        Misc.getBundle("Meritos.msg.ultimaFila"),
                        Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                campoCodigo.putClientProperty("", tablaMeritos);
                editarCelda(fila, COLUMNA_TIPO);
                return false;
            }
        }

        // Any contest row requires the first table row to be a contest as well.
        if (concursos && !getTipo(0).equals(EvaluationType.CONCURSO)) {
            AplOptionPane.showDialog(getContentPane(),
                    Misc.getBundle("Meritos.msg.concursos"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            campoCodigo.putClientProperty("", tablaMeritos);
            editarCelda(0, COLUMNA_TIPO);
            return false;
        }

        return validarSumas();
    }

    /**
     * Checks that each merit's maximum equals the sum of the maxima of the scale rows after it,
     * and that each contest's maximum equals the sum of its merits' maxima. A group is compared
     * when the next group at the same level starts. A mismatch stops the loop, so the failing
     * group's row is still recorded. Example: a merit with max 10 followed by scale rows of 4 and
     * 5 sums to 9, so that merit's maximum cell is opened.
     */
    private boolean validarSumas() {
        BigDecimal totalConcurso = null;
        BigDecimal totalMerito = null;
        BigDecimal suma = null;
        BigDecimal acumulado = null;
        int filaConcurso = -1;
        int filaMerito = -1;

        for (int fila = 0; fila < tablaMeritos.getRowCount(); fila++) {
            if (getDescripcion(fila) == null || getDescripcion(fila).isEmpty()) continue;

            final EvaluationType tipo = getTipo(fila);
            if (tipo == EvaluationType.CONCURSO) {
                if ((suma != null && totalConcurso != null && suma.compareTo(totalConcurso) != 0)) {
                    break;
                }

                filaConcurso = fila;
                totalConcurso = getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA);
                suma = null;
            } else if (tipo == EvaluationType.MERITO) {
                if (acumulado != null && totalMerito != null && acumulado.compareTo(totalMerito) != 0) {
                    break;
                }

                filaMerito = fila;
                totalMerito = getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA);

                acumulado = null;
                // validarFilas already required a maximum on merit rows, so this addition always
                // has a value.
                suma = getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA).add(suma == null ? BigDecimal.ZERO : suma);
            } else if (tipo == EvaluationType.BAREMO && getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA) != null) {
                // Scale rows without a maximum do not count towards the merit's sum.
                acumulado = getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA).add(acumulado == null ? BigDecimal.ZERO : acumulado);
            }
        }

        // Scale sums are reported before merit sums.
        if (acumulado != null && totalMerito != null && acumulado.compareTo(totalMerito) != 0) {
            AplOptionPane.showDialog(getContentPane(),
                    Misc.getBundle("Meritos.msg.sumaBaremos"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            campoCodigo.putClientProperty("", tablaMeritos);
            editarCelda(filaMerito, COLUMNA_PUNTUACION_MAXIMA);
            return false;
        } else if (suma != null && totalConcurso != null && suma.compareTo(totalConcurso) != 0) {
            AplOptionPane.showDialog(getContentPane(),
                    Misc.getBundle("Meritos.msg.sumaMeritos"),
                    Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            campoCodigo.putClientProperty("", tablaMeritos);
            editarCelda(filaConcurso, COLUMNA_PUNTUACION_MAXIMA);
            return false;
        }

        return true;
    }

    private void editarCelda(final int fila, final int columna) {
        tablaMeritos.editCellAt(fila, columna);
    }

    private String getDescripcion(final int fila) {
        return (String) tablaMeritos.getValueAt(fila, COLUMNA_DESCRIPCION);
    }

    /**
     * Returns null in ALTA without a centre, which guardarFilas and borrarFila treat as a row
     * without an entity; otherwise returns the object in the hidden column.
     */
    private MeritDetail getDetalle(final int fila) {
        return getEstado() == ALTA && centro == null ? null
                : (MeritDetail) modeloTabla.getValueAt(fila, COLUMNA_MERITO);
    }

    /**
     * relleno turns a blank cell into zero for arithmetic; without it, a blank cell stays null.
     */
    private BigDecimal getValorDecimal(final int fila, final int columna, final boolean relleno) {
        final BigDecimal valor = (BigDecimal) tablaMeritos.getValueAt(fila, columna);
        return valor == null ? relleno ? BigDecimal.ZERO : null : valor;
    }

    /**
     * The total is the sum of the maxima of merit rows. In CONSULTA it reads the stored details;
     * while editing it reads the table, where blank cells count as zero. Example: merit rows of 10
     * and 5 between scale rows give 15. In CONSULTA with no details it returns null, which clears
     * the field; in other states it formats zero.
     */
    private String calcularPuntuacionTotal() {
        if (getEstado() == CONSULTA && merito.getDetails().isEmpty()) return null;

        BigDecimal total = BigDecimal.ZERO;
        if (getEstado() == CONSULTA) {
            for (final MeritDetail detalle : merito.getDetails()) {
                total = total.add(detalle.getTipo() == EvaluationType.MERITO
                        ? detalle.getPuntuacionMaxima() : BigDecimal.ZERO);
            }
        } else if (getEstado() == EDICION || getEstado() == ALTA) {
            for (int fila = 0; fila < tablaMeritos.getRowCount(); fila++) {
                total = total.add(getTipo(fila) == EvaluationType.MERITO
                        ? getValorDecimal(fila, COLUMNA_PUNTUACION_MAXIMA, true) : BigDecimal.ZERO);
            }
        }

        return MiscBase.formatNumber(FRACCION_MAXIMA, total);
    }

    private EvaluationType getTipo(final int fila) {
        return (EvaluationType) tablaMeritos.getValueAt(fila, COLUMNA_TIPO);
    }

    /**
     * Looks up components by name in the layout loaded by the constructor; the row-selector label
     * and combo are hidden.
     */
    private void inicializarComponentes() {
        labelSeleccionar = getLabel("lblSeleccionar");
        labelSeleccionar.setVisible(false);
        comboMeritos = getComboBox("cmbMeritos");
        comboMeritos.setVisible(false);
        getLabel("lblCodigo", "lblMerito.text");

        campoCodigo = getTextField("texCodigo", Merit.class, "codigo",
                AbstractAplField.DocumentType.TEXT, "texMerito.toolTipText");
        campoCodigo.addFocusListener(new CodigoFocusListener());
        getLabel("lblNombre", "lblNombre.text");
        campoNombre = getTextField("texNombre", Merit.class, "nombre", AbstractAplField.DocumentType.TEXT);
        tablaMeritos = getTable("tblMeritos");
        // Button tooltips use the same action codes (20, 22, 25, 26) that the key handlers map to
        // these buttons.
        botonInsertar = getButton("btnInsertarMerito", null, "crear18",
                AbstractKeyHandler.getText(20));
        botonBorrar = getButton("btnBorrarMerito", null, "borrar18",
                AbstractKeyHandler.getText(22));
        botonSubir = getButton("btnSubir", null, "subir18",
                AbstractKeyHandler.getText(25));
        botonBajar = getButton("btnBajar", null, "bajar18",
                AbstractKeyHandler.getText(26));

        getLabel("lblPuntuacionTotal", "Meritos.puntuacionMaxima");
        campoPuntuacionTotal = getTextField("texPuntuacionTotal", "texPuntuacionTotal.toolTipText");
        campoPuntuacionTotal.setMargin(new Insets(3, 7, 3, 18));

        // The title names the centre only when one is given.
        if (centro != null) {
            setTitle(Misc.getBundle("Meritos.title",
                    Misc.buildString(centro.getCode(), " - ", centro.getName())));
        }
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    private void inicializarTabla() {
        modeloTabla = new MeritoTableModel(
                new ColumnConfig(Misc.getBundle("lblTipo.text"),
                        EvaluationType.class, true),
                new ColumnConfig(Misc.getBundle("descripcion"),
                        MeritDetail.class, "descripcion", true),
                new ColumnConfig(Misc.getBundle("Meritos.puntuacionMaxima"),
                        MeritDetail.class, "puntuacionMaxima", true),
                new ColumnConfig(Misc.getBundle("Meritos.puntuacionMinima"),
                        MeritDetail.class, "puntuacionMinima", true),
                new ColumnConfig(Misc.getBundle("Meritos.puntuacion"),
                        MeritDetail.class, "puntuacion", true),
                new ColumnConfig(Misc.getBundle("Meritos.puntuacionAnual"),
                        MeritDetail.class, "puntuacionAnual", true),
                new ColumnConfig(Misc.getBundle("Meritos.puntuacionDiaria"),
                        MeritDetail.class, "puntuacionDiaria", true),
                new ColumnConfig(Misc.getBundle("Meritos.puntuacionHora"),
                        MeritDetail.class, "puntuacionHora", true),
                new ColumnConfig(Misc.getBundle("Meritos.agrupar"),
                        Boolean.class, true),
                new ColumnConfig(Misc.getBundle("Meritos.valorar"),
                        Boolean.class, true),
                new ColumnConfig("", MeritDetail.class));

        // Eleven widths, one per column; the 0 hides the column that holds the MeritDetail.
        MiscComponent.initTable(modeloTabla, tablaMeritos,
                new MeritoCellRenderer(), new int[] {12, 50, 15, 15,
                15, 15, 15, 15, 8, 8, 0});
        // Sorting stays off because the model row position is the order guardarFilas saves.
        tablaMeritos.setColumnSorting(false);
        tablaMeritos.addCellKeyListener(tablaKeyHandler);
        tablaMeritos.addCellFocusListener(new TableFocusListener());
        tablaMeritos.addListSelectionListener(new SelectionScrollListener());
        // On entering the table while editing: moving forward from the name field opens the first
        // cell, or inserts the first row if there is none. Arriving from the combo or code field,
        // or from the name field when the event text lacks cause=UNKNOWN, goes to the last row
        // instead.
        tablaMeritos.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                if (getEstado() == EDICION || getEstado() == ALTA) {
                    if (e.getOppositeComponent() == campoNombre && Misc.isTraversalForward(e)) {
                        if (tablaMeritos.getRowCount() == 0) {
                            botonInsertar.doClick();
                        } else {
                            editarCelda(0, 0);
                        }
                    } else if (e.getOppositeComponent() == comboMeritos
                            || e.getOppositeComponent() == campoCodigo
                            || e.getOppositeComponent() == campoNombre //NOSONAR
                            && !e.toString().contains("cause=UNKNOWN")) {
                        if (tablaMeritos.getRowCount() == 0) return;
                        // For a final scale row, retrocederCelda gets an index one past the end,
                        // so it treats the last row as the row above and picks that row's last
                        // cell. Other final rows open their maximum.
                        if (getTipo(tablaMeritos.getRowCount() - 1) == EvaluationType.BAREMO) {
                            tablaKeyHandler.retrocederCelda(tablaMeritos.getRowCount(), 0);
                        } else {
                            editarCelda(tablaMeritos.getRowCount() - 1,
                                    COLUMNA_PUNTUACION_MAXIMA);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs after Spring has injected the repository, so the first lookup can use it. The window is
     * packed and shown while that lookup is queued.
     */
    @PostConstruct
    private void iniciarVentana() {
        buscarInicial();
        pack();
        setVisible(true);
    }

    /**
     * Rebuilds the table from the merit's sorted details and puts each detail object in the hidden
     * column, so later edits update it. It then recomputes the total.
     */
    private void cargarFilas() {
        modeloTabla.removeAll();
        campoPuntuacionTotal.setText(null);

        // A merit without details leaves the table empty and the total blank.
        if (merito.getDetails().isEmpty()) return;

        final Object[] valores = new Object[modeloTabla.getColumnCount()];
        for (final MeritDetail detalle : merito.getSortedDetails()) {
            valores[COLUMNA_TIPO] = detalle.getTipo();
            valores[COLUMNA_DESCRIPCION] = detalle.getDescripcion();

            valores[COLUMNA_PUNTUACION_MAXIMA] = detalle.getPuntuacionMaxima(); //NOSONAR
            valores[COLUMNA_PUNTUACION_MINIMA] = detalle.getPuntuacionMinima(); //NOSONAR
            valores[COLUMNA_PUNTUACION] = detalle.getPuntuacion(); //NOSONAR
            valores[COLUMNA_PUNTUACION_ANUAL] = detalle.getPuntuacionAnual(); //NOSONAR
            valores[COLUMNA_PUNTUACION_DIARIA] = detalle.getPuntuacionDiaria(); //NOSONAR
            valores[COLUMNA_PUNTUACION_HORA] = detalle.getPuntuacionHora(); //NOSONAR

            valores[COLUMNA_AGRUPAR] = detalle.isAgrupar();
            valores[COLUMNA_VALORAR] = detalle.isValorar();
            valores[COLUMNA_MERITO] = detalle;

            modeloTabla.addRow(valores);
        }

        campoPuntuacionTotal.setText(calcularPuntuacionTotal());
    }

    /**
     * For every student record of the merit's course, recomputes per-merit totals from the stored
     * counts. Each scale row's points go to the merit row above it, keyed by that merit's id, and
     * are rounded to FRACCION_MAXIMA before saving. Requires the merit to belong to a course.
     */
    private void actualizarBaremos() {
        List<StudentMerit> meritos = meritoRepository
                .findMeritoAlumnos(merito.getCourse().getId());

        Map<Long, Integer[]> baremos;

        Long idMerito = null;
        for (final StudentMerit meritoAlumno : meritos) {
            baremos = meritoAlumno.getMeritos();

            final Map<Long, BigDecimal> puntuaciones = new LinkedHashMap<>();
            BigDecimal puntuacion;

            for (final MeritDetail detalle : merito.getSortedDetails()) {
                puntuacion = BigDecimal.ZERO;
                // Merit rows only set the bucket for the scale rows that follow; contest rows are
                // skipped.
                if (detalle.getTipo() == EvaluationType.MERITO) {
                    idMerito = detalle.getId();
                    continue;
                } else if (detalle.getTipo() != EvaluationType.BAREMO) {
                    continue;
                }

                // Counts stored for this scale row; a student without them gets nothing for it.
                final Integer[] datos = baremos.get(detalle.getId());
                if (datos == null) continue;

                // Index 1 is multiplied by the daily rate, and only when the array has two
                // entries. Index 0 feeds the other rates: the annual product is added to the daily
                // part, while a fixed, hourly or counted (valorar) value replaces it. Example:
                // daily 0.01, annual 0.5 and counts [2, 30] give 0.30 + 1.0 = 1.30.
                if (detalle.getPuntuacionDiaria() != null && datos.length == 2 && datos[1] != null) {
                    puntuacion = detalle.getPuntuacionDiaria().multiply(
                            BigDecimal.valueOf(datos[1].intValue())); //NOSONAR
                }
                if (datos[0] != null) {
                    if (detalle.getPuntuacionAnual() != null) {
                        puntuacion = puntuacion.add(detalle.getPuntuacionAnual()
                                .multiply(BigDecimal.valueOf(datos[0].intValue()))); //NOSONAR
                    } else if (detalle.getPuntuacion() != null) {
                        puntuacion = detalle.getPuntuacion()
                                .multiply(BigDecimal.valueOf(datos[0].intValue()));
                    } else if (detalle.getPuntuacionHora() != null) {
                        puntuacion = detalle.getPuntuacionHora()
                                .multiply(BigDecimal.valueOf(datos[0].intValue()));
                    } else if (detalle.isValorar()) {
                        puntuacion = BigDecimal.valueOf(datos[0].intValue());
                    }
                }
                // The row's maximum caps the points; in the example above, a maximum of 1 turns
                // 1.30 into 1.
                if (detalle.getPuntuacionMaxima() != null) {
                    puntuacion = puntuacion.min(detalle.getPuntuacionMaxima());
                }

                // Points add up under the current merit id.
                final BigDecimal anterior = puntuaciones.get(idMerito);
                puntuaciones.put(idMerito, anterior == null
                        ? puntuacion : anterior.add(puntuacion));
            }

            // Each total is rounded by formatting it with the maximum's decimals and parsing the
            // text back.
            puntuaciones.forEach((id, valor) -> puntuaciones
                    .put(id, MiscBase.parseBigDecimal(MiscBase.formatNumber(FRACCION_MAXIMA, valor))));
            meritoAlumno.setPuntuaciones(puntuaciones);
            meritoRepository.saveConfig(meritoAlumno);
        }
    }

    @Override
    protected void buscarCodigo(final Merit merito) {
        cargarMerito(merito); //NOSONAR
    }

    @Override
    protected Merit actualizar() throws Exception {
        return guardarDatos();
    }
}
