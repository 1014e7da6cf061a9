/*
 * Lets the user find courses filtered by center, subject and description, in one of two modes
 * chosen by the id list passed to the constructor. With a null list it is a plain search window.
 * With a list it becomes a multi-select picker: rows whose course id is in the list start checked,
 * the description panel and the show and clear buttons are hidden, the search starts at once, and
 * an accept button sets confirmed so getSelectedItems returns the checked courses. Background
 * workers fill the center and subject combos after Spring injection, and picking a center clears
 * and reloads the subject combo. The header click handler, the checkbox editor listener and the
 * space key all end in toggleSelectedRow or a bulk update that keeps the select-all box in step
 * with the row checks.
 */
package app.search;

import app.exam.Course;
import app.exam.Subject;

import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.base.model.FindValue;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.SubjectRef;
import app.dto.CenterRef;
import app.dto.CourseDto;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope ("prototype")
public class SubjectSearch extends AbstractAplSearch <AplTextField>
{
/** UID */
private static final long serialVersionUID = -617826232249011373L;
/** Posición de la columna de selección */
private static final int   COLUMN_SELECTED = 1;
/** Posición de la columna de centro */
private static final int   COLUMN_CENTRO   = 2;
/** Posición de la columna de siglas */
private static final int   COLUMN_SIGLAS   = 3;
/** Posición de la columna de nombre */
private static final int   COLUMN_NOMBRE   = 4;
/** Posición de la columna de curso */
private static final int   COLUMN_CURSO    = 5;
/** Posición de la columna del ID */
private static final int   COLUMN_ID       = 6;

@Autowired
private AsignaturaRepository asignaturaRepository;
@Autowired
private CentroRepository centroRepository;
@Autowired
private CursoRepository cursoRepository;

private AplComboBox <Object> centroCombo;
private AplComboBox <Object> asignaturaCombo;
private JButton              aceptarButton;

// Field initializers run after the superclass constructor, so SelectAllHeader can read
// tblResultado when it is built here.
private final SelectAllHeader      selectAllHeader = new SelectAllHeader();
private final CheckEditorListener  checkEditorListener = new CheckEditorListener();
// The center to preselect once the center list arrives. If it is null, the "all" entry stays
// selected.
private final CenterRef centroItem;
// Null selects plain search mode. A non-null list selects picker mode and supplies the ids of the
// courses to check at first.
private final List <Long> selectedIds;

// True only while loadCentros fills the center combo, so CentroChangeListener ignores the
// selection events that filling causes.
private boolean loadingCentros = false;
// Set only by accept. Until then getSelectedItems returns null.
private boolean confirmed      = false;

public SubjectSearch (final Window padre,
                      final CenterRef          centroItemDto,
                      final List <Long>        ids)
{
super (padre, "jfd/BuscarAsignaturas.jfd", "BuscarAsignaturas", null, false, false, true);

centroItem  = centroItemDto;
selectedIds = ids;

setTextos (new String[] {"lblAsignatura.text", "lblNombre.text", "texNombre.toolTipText", null, null, null});
buildControls ();
// buildControls must run first, because it assigns the two combos used in this traversal order.
setFocusTraversalPolicy (new java.awt.Component[] {centroCombo, asignaturaCombo, texDescripcion});
}

@Override
public void actionPerformed (final ActionEvent e)
{
// The superclass handles its own buttons first. Only the accept button needs extra handling here.
super.actionPerformed (e);

if (e.getSource () == aceptarButton)
    accept ();
}

@SuppressWarnings("unchecked")
public Course getSelectedCurso ()
{
return tblResultado.getSelectedRow () == -1 ? null :
                                              cursoRepository.findById (((CourseDto) modeloTabla.getValueAt (tblResultado.getSelectedRow (), COLUMN_ID)).getId ()).orElse (null);
}

public List <CourseDto> getSelectedItems ()
{
// Null means the dialog closed without accept. A confirmed dialog with no checked rows yields an
// empty list instead.
if (!confirmed)
    return null;

List <CourseDto> list = new ArrayList <> ();

for (int i = 0; i < tblResultado.getRowCount (); i++)
    if (isRowSelected (i))
        list.add ((CourseDto) modeloTabla.getValueAt (i, COLUMN_ID));

return list;
}

@Deprecated
@Override
public FindValue getFindValue ()
{
return null;
}

@Override
public void setFoco ()
{
centroCombo.requestFocus ();
}

@Override
protected void ajustarControles ()
{
super.ajustarControles ();

lblEstado.setText (tblResultado.getRowCount () == 0 ? null :
                                                      Misc.getBundle ("totalCursosGrupos", new String[] {String.valueOf (tblResultado.getRowCount ())}));
}

@Override
protected void ayuda ()
{
AplOptionPane.showDialog (this, Misc.getBundle ("msg.enDesarrolloAyuda", new String[0]), Misc.getBundle ("msg.informacion", new String[0]), JOptionPane.INFORMATION_MESSAGE);
}

@Override
protected List <CourseDto> buscarResultados ()
{
// The group filter applies only in plain mode and only for a user that is not valid; in picker
// mode it is always null. Center and subject ids are null when the "all" entry at index 0 is
// chosen. For example, center "all" with subject index 3 filters by subject only.
return cursoRepository.buscarCursos (selectedIds == null ? (ExamConfig.getInstance ().isValidUser () ? null :
                                                                                                       ExamConfig.getInstance ().getGroup ().getId ()) : null,
                                     getCentroId (),
                                     getAsignaturaId (),
                                     texDescripcion.getText ());
}

@Override
protected void buscarUltimaPagina ()
{
// No hacer nada
}

@Override
protected SearchKeyHandler createKeyHandler ()
{
return new SearchKeyListener ();
}

@Override
protected void iniciarTabla ()
{
modeloTabla = new AplTableModel (new ColumnConfig[]{new ColumnConfig ("", String.class), // Número de fila
                                                    new ColumnConfig ("", Boolean.class, true),
                                                    new ColumnConfig (Misc.getBundle ("lblCentro.text", new String[0]), String.class),
                                                    new ColumnConfig (Misc.getBundle ("lblSiglas.text", new String[0]), String.class),
                                                    new ColumnConfig (Misc.getBundle ("lblNombre.text", new String[0]), String.class),
                                                    new ColumnConfig (Misc.getBundle ("lblCurso.text", new String[0]), String.class),
                                                    new ColumnConfig ("", Long.class)});

MiscComponent.initBasicTable (modeloTabla, tblResultado, new SubtleBackgroundCellRenderer ());
}

@Override
protected boolean isNavegacion ()
{
return false;
}

@Override
protected void mostrarResultados (final List <?> list)
{
int    i = (paginaActual - 1) * getPaginacion ();
Object fila[] = new Object[modeloTabla.getColumnCount ()];

for (CourseDto course : cast (CourseDto.class, list))
    {
    i++;
    fila[0] = i;
    // A row starts checked only in picker mode, and only when its course id is in selectedIds.
    fila[COLUMN_SELECTED] = selectedIds != null && selectedIds.contains (course.getId ()); // Selección
    fila[COLUMN_CENTRO] = course.getCenterCode ();
    fila[COLUMN_SIGLAS] = course.getSubjectCode ();
    fila[COLUMN_NOMBRE] = course.getSubjectName ();
    fila[COLUMN_CURSO] = course.getCode ();
    fila[COLUMN_ID] = course;

    modeloTabla.addRow (fila);
    }

MiscComponent.resizeTableColumns (tblResultado, modeloTabla, new int[] {selectedIds != null ? 5 : 0, 15, 15, 50, 20, 0});

// After each load the header renderer is reinstalled and its box cleared, so the select-all state
// starts unchecked even if every new row is already marked. toggleSelectedRow brings it back in
// step on the next change.
if (selectedIds != null)
    {
    tblResultado.getColumnModel ().getColumn (0).setHeaderRenderer (selectAllHeader);

    selectAllHeader.selectAllBox.setSelected (false);
    }
}

@Override
protected void setValoresDefecto ()
{
modeloTabla.removeAll ();
// Index 0 is the "all" entry in both combos. Changing the center here can fire
// CentroChangeListener, which rebuilds the subject list.
centroCombo.setSelectedIndex (0);
asignaturaCombo.setSelectedIndex (0);
lblEstado.setText (null);
}

@Override
protected Set <ConstraintViolation <?>> validar (final java.awt.Component componente)
{
return null;
}

private void updateClearButton ()
{
// Clear stays enabled while any one of these remains: a chosen center, text in the description, or
// rows in the table.
btnLimpiar.setEnabled (centroCombo.getSelectedIndex () != 0 || !texDescripcion.isEmpty () || tblResultado.getRowCount () != 0);
}

private void accept ()
{
// confirmed must be set before salir so that the caller can read the selection after the dialog
// closes.
confirmed = true;
salir ();
}

private void loadAsignaturas ()
{
// construct queries the subjects for the current center filter, and finished appends them after
// the existing entries. Callers therefore reduce the combo to its "all" entry first. A null list
// adds nothing.
new AbstractAplSwingWorker <List <SubjectRef>, Void> (CLASE + ".cargarAsignaturas")
    {
    @Override
    public List <SubjectRef> construct ()
        {
        return asignaturaRepository.findItemsByCentro (getCentroId ());
        }

    @Override
    public void finished (final List <SubjectRef> lista)
        {
        if (lista != null)
            for (SubjectRef subject : lista)
                asignaturaCombo.addItem (subject);
        }
    }.queue (getContentPane ());
}

private void loadCentros ()
{
new AbstractAplSwingWorker <List <CenterRef>, Void> (CLASE + ".cargarCentros")
    {
    @Override
    public List <CenterRef> construct ()
        {
        return centroRepository.findItemsByGrupo (ExamConfig.getInstance ().isValidUser () ? null :
                                                                                              ExamConfig.getInstance ().getGroup ().getId ());
        }

    @Override
    public void finished (final List <CenterRef> lista)
        {
        if (lista != null)
            {
            // While this flag is true, CentroChangeListener ignores the events from addItem and
            // setSelectedItem. That is why loadAsignaturas is called directly for the preselected
            // center.
            loadingCentros = true;

            for (CenterRef center : lista)
                centroCombo.addItem (center);

            if (centroItem != null)
                {
                centroCombo.setSelectedItem (centroItem);
                loadAsignaturas ();
                }

            loadingCentros = false;
            }

        // Clear is enabled only when a real center, not the "all" entry, ended up selected.
        btnLimpiar.setEnabled (centroCombo.getSelectedIndex () > 0);
        }
    }.queue (getContentPane ());
}

private void toggleSelectedRow (final boolean tecla)
// Toggle de la marca de la fila seleccionada desde el checkbox o desde el teclado
{
// From the keyboard, the mark is flipped here. From the checkbox editor, the editor already holds
// the new value, and editingStopped writes it into the model and ends the edit.
if (tecla)
    modeloTabla.setValueAt (!isRowSelected (tblResultado.getSelectedRow ()), tblResultado.getSelectedRow (), COLUMN_SELECTED);

tblResultado.editingStopped (null);

// Contar el número de filas marcadas
int rowsTotal = 0;

for (int i = 0; i < tblResultado.getRowCount (); i++)
    if (isRowSelected (i))
        rowsTotal++;

// The header box changes only when it disagrees with the rows; it should be checked exactly when
// every row is marked. For 3 rows all marked with the box unchecked, it becomes checked. The
// header is repainted because the box is drawn only through the renderer.
if ((rowsTotal == tblResultado.getRowCount () && !selectAllHeader.selectAllBox.isSelected ()) ||
    (rowsTotal != tblResultado.getRowCount () && selectAllHeader.selectAllBox.isSelected ()))
    {
    selectAllHeader.selectAllBox.setSelected (rowsTotal == tblResultado.getRowCount ());
    tblResultado.getTableHeader ().repaint ();
    }
}

private Long getAsignaturaId ()
{
return asignaturaCombo.getSelectedIndex () == 0 ? null :
                                                  ((SubjectRef) asignaturaCombo.getSelectedItem ()).getId ();
}

private Long getCentroId ()
{
return centroCombo.getSelectedIndex () == 0 ? null :
                                              ((CenterRef) centroCombo.getSelectedItem ()).getId ();
}

private boolean isRowSelected (final int fila)
{
// Reads the row's check mark in the selection column, not the table's own row selection.
return ((Boolean) modeloTabla.getValueAt (fila, COLUMN_SELECTED)).booleanValue ();
}

private void buildControls ()
{
// Centro
getLabel ("lblCentro", "lblCentro.text");
centroCombo = getComboBox ("cmbCentro", "cmbCentro.toolTipText");
// This first entry stands for "all centers", and getCentroId maps index 0 to no filter.
centroCombo.addItem (Misc.getBundle ("todos", new String[0]));
// The prototype value fixes the combo width, whatever the lengths of the loaded items.
centroCombo.setPrototypeDisplayValue ("XXXXXXXXXX");
centroCombo.addItemListener (new CentroChangeListener ());

// Asignatura
getLabel ("lblAsignatura", "lblAsignatura.text");
asignaturaCombo = getComboBox ("cmbAsignatura", "cmbAsignatura.toolTipText");
asignaturaCombo.addItem (Misc.getBundle ("todas", new String[0]));
asignaturaCombo.setPrototypeDisplayValue ("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

// Panel descipción
pnlDescripcion = getPanel ("pnlDescripcion", "lblAsignatura.text");
// The description field takes its text settings from the nombre property of Subject.
texDescripcion.setDocumentType (Subject.class, "nombre", AbstractAplField.DocumentType.TEXT);

// Init panel de botonera y botones inferiores
aceptarButton = getButton ("btnAceptar", null, "guardar22", AbstractKeyHandler.getText (KeyEvent.VK_R));
// Picker mode gets its own title from the bundle.
setTitle (selectedIds == null ? getTitulo () : Misc.getBundle ("BuscarAsignaturas.title.seleccionar", new String[0]));

// Matching de la altura
MiscComponent.setWindowSize (this, 0, TCap.getInstance ().getGeneralPanel ());
}

@PostConstruct
private void setUpResults ()
{
// Runs after Spring injection, so the repositories are set before loadCentros and the search use
// them.
MiscComponent.resizeTableColumns (tblResultado, modeloTabla, new int[] {selectedIds != null ? 5 : 0, 15, 15, 50, 20, 0});

if (selectedIds != null)
    {
    pnlDescripcion.setVisible (false);
    btnMostrar.setVisible (false);
    btnLimpiar.setVisible (false);

    ((JCheckBox) tblResultado.getCellEditor (0).getComponent ()).addItemListener (checkEditorListener);
    tblResultado.getColumnModel ().getColumn (0).setHeaderRenderer (selectAllHeader);
    tblResultado.removeMouseListener (mouseHandler);
    }

else
    {
    ((MigLayout) aceptarButton.getParent ().getLayout ()).setRowConstraints ("unrel[center]unrel[center]unrel[fill]unrel[center]0[center]unrel");
    // In plain mode the accept button is hidden and the button panel's row constraints are
    // rewritten.
    aceptarButton.setVisible (false);
    }

pack ();
loadCentros ();

// In picker mode the show button is hidden, so it is clicked here to start the search right after
// the center worker is queued.
if (selectedIds != null)
    btnMostrar.doClick ();

setVisible (true);
}

/**
 * Listener de teclado
 */
private class SearchKeyListener extends SearchKeyHandler
{
private SearchKeyListener ()
    {
    super (SubjectSearch.this);
    }

@Override
public void keyPressed (final KeyEvent e)
    {
    // In picker mode, an event the handler maps to action 42 is swallowed without reaching the
    // superclass.
    if (getAction (e.getModifiersEx (), e.getKeyCode ()) == 42 && selectedIds != null)
        e.consume ();
    else
        {
        super.keyPressed (e); // Para los demás

        // Space on the table toggles the current row's mark and consumes the event.
        if (e.getComponent () == tblResultado && e.getKeyCode () == KeyEvent.VK_SPACE)
            {
            toggleSelectedRow (true);
            e.consume ();
            }

        // An event mapped to action 82 presses the accept button.
        if (getAction (e.getModifiersEx (), e.getKeyCode ()) == 82)
            {
            aceptarButton.doClick ();
            e.consume ();
            }
        }
    }

@Override
public void keyReleased (KeyEvent e)
    {
    // After a key is released in a text field, the clear button state is recomputed.
    if (e.getComponent () instanceof AplTextField)
        updateClearButton ();
    }
}

private class CentroChangeListener implements ItemListener
{
@Override
public void itemStateChanged (final ItemEvent e)
    {
    // Reacts only to a newly selected item, not to the deselection event. asignaturaCombo is null
    // until buildControls assigns it.
    if (e.getStateChange () == ItemEvent.SELECTED && !loadingCentros && asignaturaCombo != null)
        {
        asignaturaCombo.removeAllItems ();
        asignaturaCombo.addItem (Misc.getBundle ("todas", new String[0]));
        updateClearButton ();

        // Choosing the "all" center leaves only the "all" subject entry.
        if (centroCombo.getSelectedIndex () != 0)
            loadAsignaturas ();
        }
    }
}

private class SelectAllHeader extends SubtleBackgroundCellRenderer
{
private final JCheckBox    selectAllBox = new JCheckBox ();
private final JTableHeader tableHeader;

private SelectAllHeader ()
    {
    super ();
    tableHeader = tblResultado.getTableHeader ();

    // Listener de la cabecera
    tableHeader.addMouseListener (new MouseAdapter ()
        {
        @Override
        public void mouseClicked (final MouseEvent e) // Ejecutado cuando se hace clic en la cabecera
            {
            // Only clicks on view column 0, and only when the table has at least one row, flip the
            // marks.
            if (tblResultado.columnAtPoint (e.getPoint ()) == 0 && modeloTabla.getRowCount () != 0)
                {
                selectAllBox.setSelected (!selectAllBox.isSelected ());

                Boolean marca = selectAllBox.isSelected ();

                // Every row gets the same value: for example, checking the box with 4 rows marks
                // all 4.
                for (int i = 0; i < modeloTabla.getRowCount (); i++)
                    modeloTabla.setValueAt (marca, i, COLUMN_SELECTED);

                tableHeader.repaint ();
                }
            }
        });
    }

@Override
public java.awt.Component getTableCellRendererComponent (final JTable  table,
                                                         final Object  value,
                                                         final boolean isSelected,
                                                         final boolean hasFocus,
                                                         final int     row,
                                                         final int     column)
    {
    // The value argument is ignored. The one shared checkbox is returned each time, styled with
    // the header border and background.
    tableHeader.setBorder (UIManager.getBorder ("TableHeader.cellBorder"));

    selectAllBox.setBackground (UIManager.getColor ("TableHeader.Background"));
    selectAllBox.setHorizontalAlignment (SwingConstants.CENTER);

    return selectAllBox;
    }
}

private class CheckEditorListener implements ItemListener
{
@Override
public void itemStateChanged (final ItemEvent e)
    {
    // Acts only while the table's editor component is a checkbox, then runs the non-keyboard path
    // of toggleSelectedRow.
    if (tblResultado.getEditorComponent () instanceof JCheckBox)
        toggleSelectedRow (false);
    }
}
}
