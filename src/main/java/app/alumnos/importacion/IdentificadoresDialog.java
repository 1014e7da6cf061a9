/*
 * Lists the incomplete rows after student identifiers have been imported from a file. The
 * constructor builds the components, configures the table, loads the rows and shows the dialog, so
 * creating the object is enough to display it. Only rows with an empty identifier or a missing or
 * empty name are added; each keeps its position in the input as its row number, and every shown
 * row uses the error colour. One label gives the error count and the status line gives the number
 * of input rows.
 */
package app.alumnos.importacion;

import app.exam2.SubtleBackgroundCellRenderer;
import app.enums.ColumnAliases;

import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.validation.ConstraintViolation;

/**
 * Diálogo para mostrar los resultados obtenidos al importar los identificadores de los alumnos de
 * un fichero.
 */
public class IdentificadoresDialog extends AbstractAplDialog
{
    private static final long serialVersionUID = 8977531388090728804L;

    /**
     * Message type passed to AplOptionPane.showDialog for the help notice.
     */
    private static final int INFORMATION_MESSAGE = 1;

    private static final int WARNING_MESSAGE = 2;

    private AplLabel erroneosLabel;

    private AplTable resultadosTable;

    private JButton aceptarButton;

    private AplTableModel tableModel;

    /**
     * Resultado de la importación a mostrar
     */
    private final List<String[]> identificadores;

    /**
     * Crea el formulario
     *
     * @param padre          La ventana que lo ha invocado
     * @param identificadores Identificadores de los alumnos si error y sin error
     */
    public IdentificadoresDialog(final Window padre,
                                 final List<String[]> identificadores)
    {
        // The table model from configurarTabla must exist before cargarIdentificadores adds rows,
        // and setVisible comes last so the dialog appears already filled.
        super(padre, "jfd/DatosIdentificadores.jfd", "DatosIdentificadores"); //$NON-NLS-1$ //$NON-NLS-2$
        this.identificadores = identificadores;
        crearComponentes();
        configurarTabla();
        ajustarControles();
        cargarIdentificadores();
        setVisible(true);
    }

    @Override
    public void salir()
    {
        dispose();
    }

    protected Set<ConstraintViolation<?>> validar(final Component component)
    {
        return null;
    }

    /**
     * Crea los componentes del formulario
     */
    private void crearComponentes()
    {
        resultadosTable = getTable("tblResultados");
        // Colour sample next to the error count, painted with the same error colour as the table
        // rows.
        getLabel("lblColor", "").setBackground(AplTableCellRenderer.ERROR); //$NON-NLS-1$
        erroneosLabel = getLabel("lblErroneos", "");

        // The key code passed to getText is the one IdentificadoresKeyHandler maps back to this
        // button.
        aceptarButton = getButton("btnAceptar",
                "btnAceptar.toolTipText",
                "guardar22",
                AbstractKeyHandler.getText(KeyEvent.VK_R)); //$NON-NLS-1$

        setTitle(getTitulo());
        MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
    }

    /**
     * Configura la tabla
     */
    private void configurarTabla()
    {
        tableModel = new AplTableModel(new ColumnConfig[]{
                new ColumnConfig("", Integer.class),
                new ColumnConfig(ColumnAliases.IDENTIFICADOR.getAlias(), Integer.class),
                new ColumnConfig(ColumnAliases.NOMBRE_COMPLETO.getAlias(), String.class),
                new ColumnConfig("", Boolean.class)
        });
        MiscComponent.initBasicTable(tableModel, resultadosTable, new ErrorRowRenderer());
    }

    /**
     * Carga en la tabla los identificadores erróneos
     */
    private void cargarIdentificadores()
    {
        final Object[] rowValues = new Object[tableModel.getColumnCount() + 1];
        // rowNumber advances for every input row, valid or not, so the shown numbers point back to
        // positions in the imported list.
        int rowNumber = 1;
        int errorCount = 0;
        for (final String[] row : identificadores) {
            rowValues[0] = rowNumber++;
            rowValues[1] = row[0];
            rowValues[2] = row.length > 1 ? row[1] : null;
            // A row is an error when its identifier is empty, it has no second element, or its
            // name is empty. For input {"12","Ana"}, {"","Luis"} and {"7"}, only the second and
            // third rows are added, numbered 2 and 3, and errorCount ends at 2.
            if (row[0].isEmpty() || row.length == 1 || row[1].isEmpty()) {
                tableModel.addRow(rowValues);
                errorCount++;
            }
        }
        // The count is shown in red when at least one row is in error.
        erroneosLabel.setForeground(errorCount > 0 ? Color.RED : Color.BLACK);
        erroneosLabel.setText(Misc.getBundle("DatosIdentificadores.lblErroneos.text", String.valueOf(errorCount)));
        // The total counts every input row, so the example above reports 3.
        lblEstado.setText(Misc.getBundle("DatosIdentificadores.lblTotal.text", String.valueOf(identificadores.size())));

        MiscComponent.resizeTableColumns(resultadosTable, tableModel, new int[]{20, 100, 0}, new int[0]);
        setFoco();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        super.actionPerformed(e);
        // Accepting only closes the dialog; nothing is saved here.
        if (e.getSource() == aceptarButton) {
            salir();
        }
    }

    @Override
    public final void setFoco()
    {
        // The first row is selected and focused so the list can be browsed with the keyboard at
        // once.
        resultadosTable.setSelectedRow(0);
        resultadosTable.requestFocus();
    }

    protected void ayuda()
    {
        AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected DialogKeyHandler createKeyHandler()
    {
        return new IdentificadoresKeyHandler();
    }


    /**
     * Muestra todas las filas con el color de error.
     */
    private class ErrorRowRenderer extends SubtleBackgroundCellRenderer
    {
        /**
         * {@inheritDoc}
         */
        @Override
        protected Color getBackgroundColor(final boolean isSelected, final int row, final int column)
        {
            // Every row uses the error background, selected or not, since only erroneous rows are
            // loaded.
            return ERROR;
        }

        /**
         * {@inheritDoc}
         */
        protected Color getForegroundColor(final boolean isSelected, final int row, final int column)
        {
            // The text colour comes from the look and feel's table foreground, so it stays
            // readable on the error background.
            return UIManager.getColor("Table.foreground"); //$NON-NLS-1$
        }
    }


    private class IdentificadoresKeyHandler extends DialogKeyHandler
    {

        private IdentificadoresKeyHandler()
        {
            super(IdentificadoresDialog.this);
        }

        /**
         * Procesa las pulsaciones de las teclas de las acciones que se pueden realizar sobre la ventana, como la
         * acción de guardar.
         *
         * @param e Evento producido
         */
        @Override
        public void keyPressed(final KeyEvent e)
        {
            super.keyPressed(e);
            // Only the accept button's action code is handled; other keys are left unconsumed.
            if (getAction(e.getModifiersEx(), e.getKeyCode()) == KeyEvent.VK_R) {
                aceptarButton.doClick();
                e.consume();
            }
        }
    }
}
