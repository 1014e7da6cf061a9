/*
 * Lets the user pick a center from a combo box, list that center's courses in a checkbox table,
 * choose which ones to drop, and delete the checked ones after a confirmation. Centers load in a
 * background worker started by the @PostConstruct hook, "Ver" loads the chosen center's courses in
 * a second worker, and deletion runs a third worker that collects the ids of the checked CourseDto
 * items. Selection is kept in three places: the table's Boolean column, each CourseDto's selected
 * flag, and the running count numSeleccionadas. The marking paths shown (buttons, checkbox editor,
 * space key) each update all three. The ignoreEvents flag mutes the combo listener while centers
 * are being added.
 */
package app.alumnos;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CenterRef;
import app.dto.CourseDto;
import app.exam2.ExamConfig;
import app.exam2.SubtleBackgroundCellRenderer;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

//##############################################################################
/**
 *  DeleteSubjectsDialog  Ventana para seleccionar el centro de trabajo del cual se
 *                        borraran las asignaturas y los grupos asociados a dichas
 *                        asignaturas.
 *
 *
 */
@Component
@Scope("prototype")
public class DeleteSubjectsDialog extends AbstractAplDialog {

  private static final long serialVersionUID = 4609689419427742671L;

  /**
   * Column indexes into the model built in initTable; the order must match its ColumnConfig array,
   * and COL_ITEM holds the CourseDto behind each row so marks can be copied onto it.
   */
  private static final int COL_SIGLAS = 0;
  private static final int COL_NOMBRE = 1;
  private static final int COL_CURSO = 2;
  private static final int COL_SELECCION = 3;
  private static final int COL_ITEM = 4;

  /**
   * Injected by Spring into this prototype bean after the constructor has run, so the repositories
   * are only used later, from the workers.
   */
  @Autowired
  private CursoRepository cursoRepository;

  @Autowired
  private CentroRepository centroRepository;

  // Centro
  private AplComboBox<CenterRef> cmbCentro;

  // Asignativas
  private AplLabel lblCursosSeleccionados;
  private AplTable tblAsignaturas;

  // Botones
  private JButton btnVerAsignaturas;
  private JButton btnLimpiar;
  private JButton btnMarcar;
  private JButton btnDesmarcar;
  private JButton btnBorrarAsignaturas;

  // Varios
  private final CentroChangeListener centroListener = new CentroChangeListener();
  /**
   * Center passed to the constructor; it is only applied to the combo once the centers have been
   * loaded in cargarCentros.
   */
  private final CenterRef centroInicial;

  // Modelo de datos para la tabla de asignaturas/grupoDto
  private AplTableModel tableModel;

  // Lista de asignaturas leidas del repositorio
  private List<CourseDto> asignaturas;

  // Número de items marcados para borrar
  private int numSeleccionadas;

  // Flag para ignorar eventos del combo
  private boolean ignoreEvents = false;

  //############################################################################
  /** Constructor de la clase

   @param   padre              Ventana padre
   @param   centroItemDto      Centro seleccionado inicialmente

   @return  Nada
   */
  //############################################################################
  public DeleteSubjectsDialog(final Window padre, final CenterRef centroItemDto) {
    // The widgets are looked up by name in initComponents, so it must run after this call;
    // initTable needs tblAsignaturas, and ajustarControles needs both the combo and the table.
    super(padre, "jfd/BorrarAsignaturas.jfd", "BorrarAsignaturas");

    // Centro actualmente seleccionado
    centroInicial = centroItemDto;
    initComponents();

    // Configuramos la tabla
    initTable();

    // Configuramos la politica de foco
    setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro });

    // Ajustamos los controles de la ventana
    ajustarControles();
  }

  //##########################################################################
  /** actionPerformed ...

   @param   e  Evento de pulsacion de boton.

   @return  Nada
   */
  //##########################################################################
  @Override
  public void actionPerformed(final ActionEvent e) {
    // Base handling runs first, then dispatch is by source button; keyboard shortcuts reach these
    // branches through doClick in DeleteDialogKeyHandler.
    super.actionPerformed(e);
    if (e.getSource() == btnVerAsignaturas) {
      verAsignaturas();
    } else if (e.getSource() == btnLimpiar) {
      resetear();
    } else if (e.getSource() == btnMarcar) {
      marcarTodas();
    } else if (e.getSource() == btnDesmarcar) {
      desmarcarTodas();
    } else if (e.getSource() == btnBorrarAsignaturas) {
      borrarAsignaturas();
    }
  }

  //##########################################################################
  /** salir ...

   @return  Nada
   */
  //##########################################################################
  @Override
  public void salir() {
    // With rows showing, the first exit request only clears the table; a second request, now with
    // an empty table, disposes the dialog.
    if (tblAsignaturas.getRowCount() == 0) {
      dispose();
    } else {
      limpiarForm();
    }
  }

  //######################################################################
  /** setFoco y otros.

   @return  Nada
   */
  //######################################################################
  @Override
  public void setFoco() {
    // Focus goes to the first row when courses are listed, otherwise back to the center combo.
    if (tblAsignaturas.getRowCount() != 0) {
      tblAsignaturas.setSelectedRow(0);
      tblAsignaturas.requestFocus();
    } else {
      cmbCentro.requestFocus();
    }
  }

  //##########################################################################
  /** ajustarControles ...

   @return  Nada
   */
  //##########################################################################
  @Override
  protected void ajustarControles() {
    // Restores the normal cursor and the controls after a load or delete, so it runs at the end of
    // every worker result handler.
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    MiscComponent.setFocusEnter(getContentPane(), true);
    ajustarCarga();
    controles.activar();
    // "Ver" and "Limpiar" need at least one center, while the marking and delete buttons need at
    // least one table row.
    btnVerAsignaturas.setEnabled(cmbCentro.getItemCount() != 0);
    btnLimpiar.setEnabled(cmbCentro.getItemCount() != 0);
    btnMarcar.setEnabled(tblAsignaturas.getRowCount() != 0);
    btnDesmarcar.setEnabled(tblAsignaturas.getRowCount() != 0);
    btnBorrarAsignaturas.setEnabled(tblAsignaturas.getRowCount() != 0);
    // The status shows the total row count; for example, 12 rows fill the "totalCursosGrupos"
    // message with "12", and an empty table clears the status.
    lblEstado.setText(tblAsignaturas.getRowCount() == 0
                      ? null
                      : Misc.getBundle("totalCursosGrupos", new String[] { String.valueOf(tblAsignaturas.getRowCount()) }));
    // Focus is set last so it lands on a control that has already been enabled.
    setFoco();
  }

  //##########################################################################
  /** validar ...

   @return  Nada
   */
  //##########################################################################
  @Override
  protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
    // No component constraints are checked here; null is returned for every component.
    return null;
  }

  //######################################################################
  /** ayuda

   @return  Nada
   */
  //######################################################################
  @Override
  protected void ayuda() {
    AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
  }

  //##########################################################################
  /** createKeyHandler ...

   @return  Nada
   */
  //##########################################################################
  @Override
  protected DialogKeyHandler createKeyHandler() {
    // The returned handler adds the space-key toggle, up/down row moves and the button shortcuts
    // on top of DialogKeyHandler.
    return new DeleteDialogKeyHandler();
  }

  //##########################################################################
  /** limpiarForm ...

   @return  Nada
   */
  //##########################################################################
  @Override
  protected void limpiarForm() {
    // Only the table, buttons and labels are cleared; asignaturas and numSeleccionadas keep their
    // values until the next load replaces them.
    tableModel.removeAll();
    btnMarcar.setEnabled(false);
    btnDesmarcar.setEnabled(false);
    btnBorrarAsignaturas.setEnabled(false);
    lblCursosSeleccionados.setText(null);
    lblEstado.setText(null);
  }

  //##########################################################################
  /** borrarAsignaturas ...

   @return  Nada
   */
  //##########################################################################
  private void borrarAsignaturas() {
    // The wording depends on whether every row is checked; with 10 rows and 3 checked, the
    // selection message gets "3" and the center code, and with all 10 checked, the full-delete
    // message gets only the code.
    String message = numSeleccionadas == tblAsignaturas.getRowCount()
                     ? Misc.getBundle("BorrarAsignaturas.msg.confirmarBorrar", new String[] { getCentroSeleccionado().getCode() })
                     : Misc.getBundle("BorrarAsignaturas.msg.confirmarBorrarSeleccion",
                                      new String[] { String.valueOf(numSeleccionadas), getCentroSeleccionado().getCode() });
    // 3: pregunta, 1: opcion por defecto "No", 0: respuesta "Si"
    if (AplOptionPane.showDialog(getContentPane(), message, Misc.getBundle("BorrarAsignaturas.title"),
                                 3, AplOptionPane.Opcion.YES_NO, 1) != 0) {
      // Any answer other than 0 (Yes), including closing the dialog, deletes nothing and only
      // returns focus.
      setFoco();
    } else {
      // Shows a busy message before the worker is queued; onDeleted ends with ajustarControles for
      // every result.
      cargandoDatos(Misc.getBundle("BorrarAsignaturas.borrando"));
      new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnBorrarAsignaturas") {

        // Set in deleteSelected and read later by onDeleted to report how many courses were
        // removed.
        String removedCount;

        /**
         * Borramos los cursos selecionados.
         */
        protected Boolean deleteSelected() throws Exception {
          // Only items flagged selected are deleted, and the HashSet drops repeated ids; with
          // selected ids 4, 7 and 7, the set is {4, 7} and removedCount is "2".
          Set<Long> set = new HashSet<>(asignaturas.stream().filter(curso -> curso.isSelected()).map(CourseDto::getId).collect(Collectors.toList()));
          removedCount = String.valueOf(set.size());
          // Courses are deleted by the whole id set in one repository call.
          cursoRepository.deleteCursos(set);
          return true;
        }

        /**
         * Muestra un aviso si el borrado falla por datos relacionados con los cursos.
         *
         * @param   e  la excepcion producida
         */
        @Override
        protected void exceptionManagement(final Exception e) {
          // For integrity errors, the message two causes deep is lowercased and searched for a
          // constraint name, which picks the warning text.
          if (e instanceof DataIntegrityViolationException) {
            final String message = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());
            String errorMessage = null;
            if (message.contains("delete")) {
              if (message.contains("aluc_fk_curso")) {
                errorMessage = Misc.getBundle("BorrarAsignaturas.errorAlumnos");
              } else if (message.contains("pret_fk_tema")) {
                errorMessage = Misc.getBundle("BorrarAsignaturas.errorPreguntas");
              } else if (message.contains("exa_fk_curso")) {
                errorMessage = Misc.getBundle("BorrarAsignaturas.errorExamenes");
              }
              // Delete-related integrity errors end with this warning and return, so the default
              // handling in super is skipped for them.
              AplOptionPane.showDialog(getContentPane(), errorMessage, Misc.getBundle("msg.aviso"), 2);
              return;
            }
          }
          // Anything that is not a delete integrity error falls through to the inherited handling.
          super.exceptionManagement(e);
        }

        /**
         * Informamos del numero de cursos borrados y limpiamos el formulario.
         *
         * @param data resultado del borrado
         */
        protected void onDeleted(final Boolean data) {
          // A null result skips both the report and the clearing, leaving the table as it was.
          if (data != null) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("BorrarAsignaturas.msg.asignaturasBorradas", new String[] { removedCount }),
                                     Misc.getBundle("msg.informacion"), 1);
            // After the table is emptied, ajustarControles disables the marking and delete buttons
            // because no rows remain.
            limpiarForm();
          }
          ajustarControles();
        }

        @Override
        protected Boolean construct() throws Exception {
          return deleteSelected();
        }

        @Override
        protected void finished(final Boolean data) {
          onDeleted(data);
        }
      }.queue(getContentPane());
    }
  }

  //##########################################################################
  /** desmarcarTodas ...

   @return  Nada
   */
  //##########################################################################
  private void desmarcarTodas() {
    // The count is reset before the loop, and each row's table value and CourseDto flag are
    // cleared together so the delete worker sees the same marks.
    numSeleccionadas = 0;
    updateSelectedLabel();
    for (int i = 0; i < tblAsignaturas.getRowCount(); i++) {
      tableModel.setValueAt(false, i, COL_SELECCION);
      getRowItem(i).setSelected(false);
    }
  }

  //##########################################################################
  /** resetear ...

   @return  Nada
   */
  //##########################################################################
  private void resetear() {
    // Index -1 clears the selection; CentroChangeListener reacts only to SELECTED events, so the
    // buttons disabled next stay disabled.
    cmbCentro.setSelectedIndex(-1);
    btnVerAsignaturas.setEnabled(false);
    btnLimpiar.setEnabled(false);
    limpiarForm();
    setFoco();
  }

  //##########################################################################
  /** marcarTodas ...

   @return  Nada
   */
  //##########################################################################
  private void marcarTodas() {
    // The count is set to the row count, then every row is checked both in the model and on its
    // CourseDto.
    numSeleccionadas = tblAsignaturas.getRowCount();
    updateSelectedLabel();
    for (int i = 0; i < tblAsignaturas.getRowCount(); i++) {
      tableModel.setValueAt(true, i, COL_SELECCION);
      getRowItem(i).setSelected(true);
    }
  }

  //##########################################################################
  /** verAsignaturas ...

   @return  Nada
   */
  //##########################################################################
  private void verAsignaturas() {

    // Imprimimos mensaje de recuperando datos
    cargandoDatos(Misc.getBundle("BorrarAsignaturas.cargando"));

    // Borramos los items actuales de la tabla.
    limpiarForm();

    new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnVerAsignaturas") {

      /**
       * Cargamos las asignaturas del centro seleccionado.
       *
       * @return true si todo OK.
       */
      protected Boolean loadSubjects() throws Exception {
        // The count starts at the full list size because fillTable adds every row already checked.
        asignaturas = cursoRepository.findCursoDtosByCentro(getCentroSeleccionado().getId());
        numSeleccionadas = asignaturas.size();
        return true;
      }

      /**
       * Cargamos las asignaturas de la tabla.
       *
       * @param data
       */
      protected void onSubjectsLoaded(final Boolean data) {
        // Rows are filled only when the load produced both a result and a list.
        if (data != null && asignaturas != null) {
          fillTable();
          // An empty result shows a notice with the center's name instead of the selected-count
          // label.
          if (tblAsignaturas.getRowCount() == 0) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenAsignaturas", new String[] { getCentroSeleccionado().getName() }),
                                     Misc.getBundle("msg.informacion"), 1);
          } else {
            updateSelectedLabel();
          }
        }
        // Runs whatever the result, so the busy state and buttons are always restored.
        ajustarControles();
      }

      @Override
      protected Boolean construct() throws Exception {
        return loadSubjects();
      }

      @Override
      protected void finished(final Boolean data) {
        onSubjectsLoaded(data);
      }
    }.queue(getContentPane());
  }

  //##########################################################################
  /** initAndShow ...

   @return  Nada
   */
  //##########################################################################
  @PostConstruct
  private void initAndShow() {
    // Runs after Spring injection, so centroRepository is available; the dialog is shown while the
    // centers are still loading.
    cargarCentros();
    setVisible(true);
  }

  //##########################################################################
  /** cargarCentros ...

   @return  Nada
   */
  //##########################################################################
  private void cargarCentros() {
    new AbstractAplSwingWorker<List<CenterRef>, Void>(CLASE + ".cargarCentros") {

      /**
       * Cargamos los centros disponibles para el usuario.
       *
       * @return lista de centros
       */
      public List<CenterRef> loadCentros() {
        // Passes null as the group when isValidUser is true, otherwise the id of the configured
        // group.
        return centroRepository.findItemsByGrupo(ExamConfig.getInstance().isValidUser() ? null : ExamConfig.getInstance().getGroup().getId());
      }

      /**
       * Cargamos los centros en el combo.
       *
       * @param lista
       */
      public void onCentrosLoaded(final List<CenterRef> lista) {
        // With no centers, the combo is left without a selection, so ajustarControles keeps "Ver"
        // and "Limpiar" disabled.
        if (lista == null || lista.size() == 0) {
          AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.noExistenCentros"), Misc.getBundle("msg.informacion"),
                                   1);
          cmbCentro.setSelectedIndex(-1);
        } else {
          // Events are muted while the items are added and the initial center is selected, so the
          // listener does not clear the form or enable buttons for each added item.
          ignoreEvents = true;
          for (CenterRef centro : lista) {
            cmbCentro.addItem(centro);
          }
          cmbCentro.setSelectedItem(centroInicial);
          ignoreEvents = false;
          // Because the muted listener did nothing, the buttons are enabled here explicitly.
          btnVerAsignaturas.setEnabled(cmbCentro.getItemCount() != 0);
          btnLimpiar.setEnabled(cmbCentro.getItemCount() != 0);
        }
      }

      @Override
      public List<CenterRef> construct() throws Exception {
        return loadCentros();
      }

      @Override
      public void finished(final List<CenterRef> data) {
        onCentrosLoaded(data);
      }
    }.queue(getContentPane());
  }

  /**
   * getCentroSeleccionado ...
   *
   */
  private CenterRef getCentroSeleccionado() {
    return (CenterRef)cmbCentro.getSelectedItem();
  }

  //##########################################################################
  /** initComponents ...

   @return  Nada
   */
  //##########################################################################
  private void initComponents() {

    // Centro
    getLabel("lblCentro", "lblCentro.text");
    cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
    // The listener clears any loaded rows when the user picks another center.
    cmbCentro.addItemListener(centroListener);
    // The prototype value fixes the combo width without measuring every center.
    cmbCentro.setPrototypeDisplayValue(new CenterRef("XXXXXXXXXX"));

    // Botones
    btnVerAsignaturas = getButton("btnVerAsignaturas", null, "ver22", new String[] { AbstractKeyHandler.getText(18) });
    btnLimpiar = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", new String[] { AbstractKeyHandler.getText(16) });

    // Tabla y controles asociados.
    tblAsignaturas = getTable("tblAsignaturas");
    lblCursosSeleccionados = getLabel("lblCursosGruposSeleccionados", "");
    btnMarcar = getButton("btnMarcar", null, "marcar18", new String[] { AbstractKeyHandler.getText(20) });
    btnDesmarcar = getButton("btnDesmarcar", null, "desmarcar18", new String[] { AbstractKeyHandler.getText(22) });
    btnBorrarAsignaturas = getButton("btnBorrarAsignaturas", null, "borrar22", new String[] { AbstractKeyHandler.getText(9) });
    setTitle(getTitulo());
    MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
  }

  //##########################################################################
  /** initTable ...

   @return  Nada
   */
  //##########################################################################
  private void initTable() {

    // Columnas de asignaturas
    tableModel = new AplTableModel(new ColumnConfig[] {
      // Siglas del curso
      new ColumnConfig(Misc.getBundle("lblSiglas.text"), String.class),
      // Nombre del curso
      new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class),
      // Curso
      new ColumnConfig(Misc.getBundle("lblCurso.text"), String.class),
      // Seleccion
      new ColumnConfig("", Boolean.class, true),
      // Instancia asociada al objeto
      new ColumnConfig("", CourseDto.class), });
    // Column widths follow the model order: siglas 15, name 50, course 20, check 5, and 0 for the
    // CourseDto column.
    MiscComponent.initTable(tableModel, tblAsignaturas, new SubtleBackgroundCellRenderer(), new int[] { 15, 50, 20, 5, 0 }, new int[] { });
    ((JCheckBox)tblAsignaturas.getCellEditor(COL_SELECCION).getComponent()).addItemListener(new CheckBoxItemListener());
  }

  //##############################################################################
  /**
	Añade al modelo de la tabla una fila por cada asignatura leida.
  */
  //##############################################################################
  private void fillTable() {
    // Every row starts checked, matching numSeleccionadas being set to the list size in
    // loadSubjects.
    Object[] rowValues = new Object[tableModel.getColumnCount()];
    for (CourseDto asignatura : asignaturas) {
      rowValues[COL_SIGLAS] = asignatura.getSubjectCode();
      rowValues[COL_NOMBRE] = asignatura.getSubjectName();
      rowValues[COL_CURSO] = asignatura.getCode();
      rowValues[COL_SELECCION] = true;
      rowValues[COL_ITEM] = asignatura;
      tableModel.addRow(rowValues);
    }
  }

  //############################################################################
  /** updateSelectedLabel

   @return  Nada
   */
  //############################################################################
  private void updateSelectedLabel() {
    // Shows the current value of numSeleccionadas, so every change to the count is followed by a
    // call here.
    lblCursosSeleccionados.setText(Misc.getBundle("BorrarAsignaturas.lblCursosGruposSeleccionados.text", new String[] { String.valueOf(numSeleccionadas) }));
  }

  /**
   * getRowItem ...
   *
   */
  private CourseDto getRowItem(final int fila) {
    // Reads the CourseDto stored in the COL_ITEM column; the result is cast directly to CourseDto.
    return (CourseDto)tableModel.getValueAt(fila, COL_ITEM);
  }

  //############################################################################
  //#
  //############################################################################

  //##########################################################################
  /**
   Clase que se instancia para manejar los eventos del desplegable de centros.
   */
  //##########################################################################
  private class CentroChangeListener implements ItemListener {

    /**
     * itemStateChanged ...
     *
     * @param   e  el evento
     *
     * @return  Nada
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
      // Only a selection the user makes counts; deselect events and events during cargarCentros
      // are ignored.
      if (e.getStateChange() == ItemEvent.SELECTED && !ignoreEvents) {
        // Rows from the previously chosen center are cleared so they cannot be deleted under the
        // new center's name.
        if (tblAsignaturas.getRowCount() != 0) {
          limpiarForm();
        }
        btnVerAsignaturas.setEnabled(true);
        btnLimpiar.setEnabled(true);
      }
    }
  }

  //##########################################################################
  /**
   Clase que se instancia para manejar los eventos sobre la columna de marcado
   de la tabla.
   */
  //##########################################################################
  private class CheckBoxItemListener implements ItemListener {

    /**
     * itemStateChanged ...
     *
     * @param   e  el evento
     *
     * @return  Nada
     */
    @Override
    public void itemStateChanged(final ItemEvent e) {
      // Acts only while the checkbox editor is active, keeping the count, label and CourseDto flag
      // in step with the click.
      if (tblAsignaturas.getEditorComponent() instanceof JCheckBox) {
        JCheckBox editorComponent = (JCheckBox)tblAsignaturas.getEditorComponent();
        if (editorComponent.isSelected()) {
          numSeleccionadas++;
        } else {
          numSeleccionadas--;
        }
        updateSelectedLabel();
        // The selected row is taken as the edited row when the new state is copied onto its
        // CourseDto.
        getRowItem(tblAsignaturas.getSelectedRow()).setSelected(editorComponent.isSelected());
        // Stopping the edit commits the checkbox value into the model and removes the editor.
        tblAsignaturas.editingStopped(null);
      }
    }
  }

  //##########################################################################
  /**
   Clase que se instancia para manejar los eventos de teclado de la tabla.
   */
  //##########################################################################
  private class DeleteDialogKeyHandler extends DialogKeyHandler {

    private DeleteDialogKeyHandler() {
      super(DeleteSubjectsDialog.this);
    }

    /**
     * keyPressed ...
     *
     * @param   e  el evento
     *
     * @return  Nada
     */
    @Override
    public void keyPressed(final KeyEvent e) {
      // The application-wide key handler runs first, then the dialog's inherited handling.
      TCap.getInstance().handleKeyPressed(e);
      super.keyPressed(e);
      int selectedRow = tblAsignaturas.getSelectedRow();
      // Cambiamos el valor del check si se pulsa la barra espaciadora sobre la tabla.
      if (selectedRow != -1 && e.getKeyCode() == KeyEvent.VK_SPACE) {
        // Space flips the stored Boolean of the selected row; a checked row with 5 selected
        // becomes unchecked and the count drops to 4.
        Boolean valueAt = (Boolean)tableModel.getValueAt(selectedRow, COL_SELECCION);
        tableModel.setValueAt(!valueAt, selectedRow, COL_SELECCION);
        if (valueAt) {
          numSeleccionadas--;
        } else {
          numSeleccionadas++;
        }
        updateSelectedLabel();
        getRowItem(selectedRow).setSelected(!valueAt);
        // Consumed so the space press is not also handled by the table.
        e.consume();
        // Si se pulsan las teclas ARRIBA o ABAJO... 
      } else if (selectedRow != -1 && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)) {
        // Arrow keys move one row, clamped at the ends: UP on row 0 stays on 0, and DOWN on the
        // last row stays there.
        if (e.getKeyCode() == KeyEvent.VK_UP) {
          // Retrocedemos la fila seleccionada.
          if (selectedRow != 0) {
            selectedRow--;
          }
        } else { // VK_DOWN
          // Avanzamos la fila seleccionada.
          if (selectedRow != tblAsignaturas.getRowCount() - 1) {
            selectedRow++;
          }
        }
        tblAsignaturas.setSelectedRow(selectedRow);
        // Consumed so the table does not move the selection a second time.
        e.consume();
      }
      // getAction maps the modifiers and key to an action number; doClick goes through
      // actionPerformed, so a shortcut does nothing while its button is disabled.
      switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
        case 9:
          btnBorrarAsignaturas.doClick();
          break;
        case 18:
          btnVerAsignaturas.doClick();
          break;
        case 16:
          btnLimpiar.doClick();
          break;
        case 20:
          btnMarcar.doClick();
          break;
        case 22:
          btnDesmarcar.doClick();
          break;
        case -1:
        default:
          // Unmapped keys return without the final consume; a space or arrow press was already
          // consumed above.
          return;
      }
      // Consumed only after one of the button shortcuts has fired.
      e.consume();
    }
  }
}
