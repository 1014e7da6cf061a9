/*
 * Shows a dialog that lists centers in a four-column table and hands the chosen one back as an
 * entity. Spring creates a new instance each time and injects the repository. After injection,
 * showAndSearch presses btnMostrar and makes the window visible, so no user input is needed to
 * fetch the rows. buscarResultados returns CenterDto rows, mostrarResultados writes their code,
 * name and id into the model, and getSelectedCentro reloads the entity using the id stored in the
 * selected row.
 */
package app.search;

import app.exam.Center;

import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterDto;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope ("prototype")
public class CenterSearch extends AbstractAplSearch <AplTextField>

{
private static final long serialVersionUID = 2860928105987437569L;
/** Posición de la columna de siglas */
private static final int COLUMN_SIGLAS = 1;
/** Posición de la columna de nombre */
private static final int COLUMN_NOMBRE = 2;
/** Posición de la columna del ID */
private static final int COLUMN_ID = 3;

// Field injection happens after the constructor returns, so this is still null inside the
// constructor and initLayout. Only code run from showAndSearch onward may use it.
@Autowired
private CentroRepository centroRepository;

public CenterSearch (final Window padre)
{
super (padre, "jfd/BuscarCentros.jfd", "BuscarCentros", null, false, false, false);

initLayout ();
}

@SuppressWarnings("unchecked")
public Center getSelectedCentro ()
{
// Returns null when no row is selected. Otherwise it reads the id column, casts it to Long as
// declared in iniciarTabla, and also returns null if no center has that id.
return tblResultado.getSelectedRow () == -1 ? null :
                                              centroRepository.findById ((Long) modeloTabla.getValueAt (tblResultado.getSelectedRow (), COLUMN_ID)).orElse (null);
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
pnlGeneral.requestFocus ();
}

@Override
protected void ajustarControles ()
{
super.ajustarControles ();
// The status label is emptied when there are zero rows. Otherwise it shows the row count: for
// example, 12 rows gives the totalCentros message filled with "12".
lblEstado.setText (tblResultado.getRowCount () == 0 ? null : Misc.getBundle ("totalCentros", new String[] {String.valueOf (tblResultado.getRowCount ())}));
}

@Override
protected void ayuda ()
{
AplOptionPane.showDialog (this, Misc.getBundle ("msg.enDesarrolloAyuda", new String[0]), Misc.getBundle ("msg.informacion", new String[0]), JOptionPane.INFORMATION_MESSAGE);
}

@Override
protected List <CenterDto> buscarResultados ()
{
// A valid user gets null as the group filter, so no group restriction is passed. Any other user is
// limited to the id of the configured group. The other three filters are always null.
return centroRepository.findCentrosByGrupoFiltros (ExamConfig.getInstance ().isValidUser () ? null :
                                                                                                     ExamConfig.getInstance ().getGroup ().getId (), null, null, null);
}

@Override
protected void buscarUltimaPagina ()
{
// No hacer nada
}

@Override
protected void iniciarTabla ()
{
modeloTabla = new AplTableModel (new ColumnConfig[] {new ColumnConfig ("", String.class), // Número de fila
                                                     new ColumnConfig (Misc.getBundle ("lblSiglas.text", new String[0]), String.class),
                                                     new ColumnConfig (Misc.getBundle ("lblNombre.text", new String[0]), String.class),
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
// Row numbers continue across pages. i starts at the number of rows on earlier pages and is
// incremented before use, so with a page size of 50 the first row of page 2 shows 51.
int    i = (paginaActual - 1) * getPaginacion ();
Object fila[] = new Object[modeloTabla.getColumnCount ()];

for (CenterDto center : cast (CenterDto.class, list))
    {
    i++;

    fila[0] = i;
    fila[COLUMN_SIGLAS] = center.getCode ();
    fila[COLUMN_NOMBRE] = center.getName ();
    fila[COLUMN_ID] = center.getId ();
    modeloTabla.addRow (fila);
    }

MiscComponent.resizeTableColumns (tblResultado, modeloTabla, new int[] {15, 50, 0});
}

@Override
protected void setValoresDefecto ()
{
modeloTabla.removeAll ();
lblEstado.setText (null);
}

@Override
protected Set <ConstraintViolation <?>> validar (final java.awt.Component componente)
{
return null;
}

private void initLayout ()
{
// The container holding the show button is hidden because showAndSearch presses that button
// itself.
btnMostrar.getParent ().setVisible (false);
setTitle (getTitulo ());

// Matching de la altura
MiscComponent.setWindowSize (this, 0, TCap.getInstance ().getGeneralPanel ());
}

// Runs only once Spring has injected the repository that the result query needs. The click comes
// before setVisible, so results are requested before the dialog appears.
@PostConstruct
private void showAndSearch ()
{
btnMostrar.doClick ();
setVisible (true);
}
}
