package app.alumnos;

import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.type.TipoSexo;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AlumnoRepository;
import com.midanix.tcap.gui.main.TCap;
import com.opencsv.exceptions.CsvDataTypeMismatchException;

import app.alumnos.importacion.ExportarAlumnosDialog;
import app.alumnos.importacion.FileImportDialog;
import app.alumnos.importacion.ImportarAlumnosDialog;
import app.alumnos.importacion.PersonForm;
import app.alumnos.importacion.QuestionConverter;
import app.bean.ImportExportStudentsSettings;
import app.dto.AlumnoCursoExportarDto;
import app.dto.CenterRef;
import app.dto.CourseOption;
import app.dto.SubjectRef;
import app.enums.ColumnAliases;
import app.exam2.ExamUtils;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

/**
 * Descripcion: Diálogo para importar y exportar personas.
 */
@Component
@Scope("prototype")
public class ImportarExportarAlumnosDialog extends FileImportDialog {

   /** Uid. */
   private static final long serialVersionUID = 9073048741748772177L;

   /** IGUAL. */
   public static final String IGUAL = "=";

   /** TILDE. */
   public static final String TILDE = "~";

   /** CARD_IMPORTAR. */
   private static final String CARD_IMPORTAR = "cardImportar";

   /** CARD_EXPORTAR. */
   private static final String CARD_EXPORTAR = "cardExportar";

   /** Personas. */
   @Autowired
   private AlumnoRepository alumnoRepository;

   /** Matriculas. */
   @Autowired
   private AlumnoCursoRepository alumnoCursoRepository;

   /** Boton de importar. */
   private JButton importarButton;

   /** Boton de exportar. */
   private JButton exportarButton;

   /** Listener del tipo de fichero. */
   private final TipoFicheroListener tipoFicheroListener = new TipoFicheroListener();

   /** Centro seleccionado de la lista de centros. */
   private final CenterRef centro;

   /** Asignatura seleccionada. */
   private final SubjectRef asignatura;

   /** Curso seleccionado. */
   private final CourseOption curso;

   /** Determina si se va a importar o exportar. */
   private final boolean importar;

   /** Preferencias. */
   private ImportExportStudentsSettings preferencias;

   /** Lista de alumnos importados. */
   private List<PersonForm> alumnosImportados;

   /** Hay error en el formato del fichero? */
   private boolean errorFormato;

   /**
    * Constructor.
    * @param  padre            Ventana padre.
    * @param  centroItemDto    Propiedades del centro seleccionado.
    * @param  asignaturaItemDto Propiedades de la asignatura seleccionada.
    * @param  cursoItemDto      Propiedades del curso seleccionado.
    * @param  importar           {@code true} (=importar) / {@code false} (=exportar).
    */
   public ImportarExportarAlumnosDialog(final Window padre, final CenterRef centroItemDto, final SubjectRef asignaturaItemDto, final CourseOption cursoItemDto, final boolean importar) {

      super(padre, "jfd/ImportarExportarAlumnos.jfd", "ImportarExportarAlumnos");

      centro = centroItemDto;
      asignatura = asignaturaItemDto;
      curso = cursoItemDto;
      this.importar = importar;

      // Injected repositories are not set yet in the constructor; preferences are loaded later in
      // iniciar.
      inicializar();

      setFocusTraversalPolicy(new java.awt.Component[]{comboFormato, campoSeparador, campoFichero});
   }

   /** {@inheritDoc} */
   @Override
   public void actionPerformed(final ActionEvent e) {

      super.actionPerformed(e);

      if (e.getSource() == importarButton) {
         importar();
      } else if (e.getSource() == exportarButton) {
         exportar();
      }
   }

   /** {@inheritDoc} */
   @Override
   public void setFoco() {

      // Exporting has its format combo disabled, so focus starts on the separator.
      if (importar) {
         comboFormato.requestFocus();
      } else {
         campoSeparador.requestFocus();
      }
   }

   /** {@inheritDoc} */
   @Override
   public void salir() {

      super.salir();
      dispose();

      TCap.getInstance().showDialog(TCap.getInstance().getStudentsForm());
   }

   /** {@inheritDoc} */
   @Override
   protected void ajustarControles() {

      super.ajustarControles();

      // Exporting always uses CSV, so the format cannot be chosen.
      comboFormato.setEnabled(importar);

      // Passing null runs the listener as if the current format had just been selected.
      tipoFicheroListener.itemStateChanged(null);
   }

   /**
    * Muestra un dialo de ayuda sobre el diálogo.
    */
   protected void ayuda() {

      AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Control de integridad de los datos de entrada en los controles del diálogo.
    * @param  importar T: Importar, F: Exportar
    * @return {@code true} : Proceso correcto / {@code false} : Error en parámetros
    */
   protected boolean validarFichero(final boolean importar) {

      if (!super.validarFichero()) {
         return false;
      }

      final File file = new File(campoFichero.getText());

      if (importar) {
         if (!file.isFile() || !file.exists()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            campoFichero.requestFocus();
            return false;
         }
      } else {

         if (file.isDirectory()) {
            AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.directorioIncorrecto"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            campoFichero.requestFocus();
            return false;
         }

         // When the parent directory does not exist it is created, and on that path the name check
         // and default extension are not applied.
         if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
         } else {

            if (!MiscComponent.checkValidFilename(getContentPane(), campoFichero.getText())) {
               campoFichero.requestFocus();
               return false;
            }

            // The extension of the selected format is added only when the name has none.
            if (FilenameUtils.getExtension(campoFichero.getText()).isEmpty()) {
               campoFichero.setText(Misc.getFileWithExtension(file, getTipoFichero().getExtension()));
            }
         }
      }

      // A separator is required only for CSV; only its first character is used when reading or
      // writing.
      if (getTipoFichero() == ExamUtils.ExportFormat.CSV && campoSeparador.isEmpty()) {
         AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", campoSeparador.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         campoSeparador.requestFocus();
         return false;
      }

      return true;
   }

   /**
    * Crea el gestor de teclas del diálogo.
    * @return Gestor de teclas.
    */
   protected FileDialogKeyHandler inicializarComponentes() {

      return new TeclasAlumnosHandler();
   }

   /** {@inheritDoc} */
   @Override
   protected void aceptar() {

      preferencias.setFormat(getTipoFichero());
      // With a format other than CSV the field is empty, so the separator stored from the last CSV
      // selection is saved instead.
      preferencias.setSeparator(comboFormato.getSelectedItem() == ExamUtils.ExportFormat.CSV ? campoSeparador.getText() : (String) campoSeparador.getClientProperty(""));

      // Only the import path is saved; export always starts in the user folder.
      if (importar) {
         preferencias.setFile(campoFichero.getText());
      }

      Misc.saveBean(ficheroBean, preferencias);
   }

   /**
    * Exportar el fichero.
    */
   private void exportar() {

      pnlGeneral.requestFocus();

      if (validarFichero(false)) {

         new AbstractAplSwingWorker<ResultadoImportacion, Boolean>(CLASE + ".btnExportar") {

            public ResultadoImportacion ejecutarExportacion() throws IOException {

               // Pedimos los datos a exportar
               final ExportarAlumnosDialog dialogo = (ExportarAlumnosDialog) TCap.resolveBean("datosExportarAlumnos", ExportarAlumnosDialog.class, TCap.getInstance(), preferencias, centro, asignatura, curso);

               // ask returns an Object; a false answer cancels without writing anything.
               if (!(Boolean) ask(dialogo)) {
                  return ResultadoImportacion.CANCELADO;
               }

               cargandoDatos(Misc.getBundle("ImportarExportarAlumnos.exportando"));

               // Exportamos los datos
               escribirCsv(dialogo.getAlumnos(), dialogo.getColumnas());

               return ResultadoImportacion.ACEPTADO;
            }

            @Override
            protected void exceptionManagement(final Exception e) {

               if (e instanceof ProcessException) {
                  AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
               }
            }

            public void procesarResultado(final ResultadoImportacion data) {

               // On anything other than ACEPTADO, including a failed export, the dialog stays open
               // with its controls re-enabled.
               if (data == null || data != ResultadoImportacion.ACEPTADO) {
                  ajustarControles();
               } else {
                  AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Importador.msg.exportar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                  // Closing the dialog also brings back the students form.
                  salir();
               }
            }

            public Object construct() throws Exception {

               return ejecutarExportacion();
            }

            public void finished(final ResultadoImportacion obj) {

               procesarResultado((ResultadoImportacion) obj);
            }
         }.execute(getContentPane());
      }
   }

   /**
    * Importar los alumnos.
    */
   private void importar() {

      pnlGeneral.requestFocus();

      if (validarFichero(true)) {

         // On import the loading notice is shown before the worker starts; on export it is shown
         // inside the worker after the data dialog.
         cargandoDatos(Misc.getBundle("ImportarExportarAlumnos.importando"));

         new AbstractAplSwingWorker<ResultadoImportacion, Object>(CLASE + ".btnImportar") {

            public ResultadoImportacion ejecutarImportacion() throws Exception {

               // The flag is a field that outlives each attempt, so it is cleared before every
               // read.
               errorFormato = false;

               String[][] datos;

               if (getTipoFichero() == ExamUtils.ExportFormat.CSV) {
                  datos = leerCsv();
               } else {
                  datos = leerExcel();
               }

               // This check has to come before any use of datos: both readers return null and
               // clear alumnosImportados when reading fails, so failure ends here as SIN_DATOS.
               if (alumnosImportados == null || alumnosImportados.isEmpty()) {
                  return ResultadoImportacion.SIN_DATOS;
               } else {

                  final StringBuilder incorrectas = new StringBuilder();

                  // datos[0] holds the header texts that were not recognised; blank entries are
                  // skipped.
                  for (final String datosIncorrectos : datos[0]) {
                     if (datosIncorrectos.length() != 0) {
                        incorrectas.append("- ").append(datosIncorrectos).append("\n");
                     }
                  }

                  // When every entry is blank but the array is not empty, the generic bad-header
                  // notice is shown instead of a list of column names.
                  if (incorrectas.isEmpty()) {
                     if (datos[0].length != 0) {
                        ask((OptionDialog) new AplOptionPane(getContainer(), Misc.getBundle("msg.cabeceraErronea"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE, AplOptionPane.Opcion.CONTINUE, 0));
                     }
                  } else {
                     ask((OptionDialog) new AplOptionPane(getContainer(), Misc.getBundle("msg.columnasErroneas", incorrectas.toString()), Misc.getBundle("msg.informacion"),
                           JOptionPane.INFORMATION_MESSAGE, AplOptionPane.Opcion.CONTINUE, 0));
                  }

                  // Preguntamos si importamos los datos
                  final ImportarAlumnosDialog importDialog = (ImportarAlumnosDialog) TCap.resolveBean("datosImportarAlumnos", ImportarAlumnosDialog.class, TCap.getInstance(), centro, asignatura, curso,
                        alumnosImportados, datos[1]);

                  if (!(Boolean) ask(importDialog)) {
                     return ResultadoImportacion.CANCELADO;
                  }

                  // Ha indicado datos, luego los podemos importar
                  alumnoCursoRepository.saveAlumnos(importDialog.buildCursoCriteria(), alumnosImportados);

                  // The course id comes from a freshly built criteria object, after the students
                  // were saved under it.
                  TCap.getInstance().getStudentsForm().setCursoPendiente(importDialog.buildCursoCriteria().getId());

                  return ResultadoImportacion.ACEPTADO;
               }
            }

            @Override
            protected void exceptionManagement(Exception e) {

               if (e instanceof DataIntegrityViolationException) {

                  // The unique-constraint name is read from the cause two levels down, lower-cased
                  // with the application locale so that the name and the address pattern below
                  // only need lower-case matching.
                  final String message = e.getCause().getCause().getMessage().toLowerCase(Misc.getLocale());

                  if (message.contains("alu_unq_correo") && message.contains("@")) {

                     // The local part allows letters, digits, "_", "." and "-", and the domain
                     // must end in a letter, so trailing punctuation from the database message
                     // such as ")" or "." is left out of the reported address.
                     final Matcher matcher = Pattern.compile("([a-z0-9_.-]+)@([a-z0-9_.-]+[a-z])").matcher(message);

                     if (matcher.find()) {
                        AplOptionPane.showDialog(getContentPane(), Misc.getBundle("ImportarExportarAlumnos.msg.errorCorreo", matcher.group()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                        return;
                     }
                  }
               }

               // Every other failure, including an integrity error that is not about the unique
               // address or has no address in it, goes to the standard handling.
               super.exceptionManagement(e);
            }

            public void procesarResultado(final ResultadoImportacion data) {

               if (data == ResultadoImportacion.ACEPTADO) {
                  AplOptionPane.showDialog(getContainer(), Misc.getBundle("Importador.msg.importar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
                  salir();
               } else {

                  // A format error has already shown its own message while reading, so the generic
                  // "no data" warning is only shown when there was none.
                  if (data == ResultadoImportacion.SIN_DATOS && !errorFormato) {
                     AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.errorImportarFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
                  }

                  ajustarControles();

                  // With CSV, a format error usually means the wrong separator, so focus goes to
                  // that field.
                  if (errorFormato && getTipoFichero() == ExamUtils.ExportFormat.CSV) {
                     campoSeparador.requestFocus();
                  } else {
                     setFoco();
                  }
               }
            }

            public Object construct() throws Exception {

               return ejecutarImportacion();
            }

            public void finished(final ResultadoImportacion obj) {

               procesarResultado((ResultadoImportacion) obj);
            }
         }.execute(getContentPane());
      }
   }

   /**
    * Exportar los datos de los alumnos a un fichero.
    * @param  lista   datos.
    * @param  cabecera cabecera a exportar.
    * @throws IOException error en operaciones de E/S.
    */
   private void escribirCsv(final List<AlumnoCursoExportarDto> lista, final List<String> cabecera) throws IOException {

      final QuestionConverter conversor = new QuestionConverter();

      // Only the first character counts, so ";;" acts as ";".
      conversor.setSeparator(campoSeparador.getText().charAt(0));
      conversor.setEncoding(leerCodificacion(false));
      conversor.setFileName(campoFichero.getText());
      conversor.setQuoted(false);

      alumnoCursoRepository.importAlumnos(lista, conversor, getTipoFichero(), cabecera);
   }

   /**
    * Cargar las preferencias.
    */
   private void cargarPreferencias() {

      preferencias = (ImportExportStudentsSettings) getBean(ImportExportStudentsSettings.class);

      // XLSX is taken out of the combo for export, so a saved XLSX preference falls back to CSV.
      if (!importar && preferencias.getFormat() == ExamUtils.ExportFormat.XLSX) {
         comboFormato.setSelectedItem(ExamUtils.ExportFormat.CSV);
      } else {
         comboFormato.setSelectedItem(preferencias.getFormat());
      }

      // The stored separator is also kept as a client property, so it can be restored after the
      // format changes.
      if (preferencias.getSeparator() != null) {
         campoSeparador.putClientProperty("", preferencias.getSeparator());
      }

      campoSeparador.setText(preferencias.getSeparator());

      // Export ignores the saved file and starts from the user folder.
      campoFichero.setText(importar && preferencias.getFile() != null ? preferencias.getFile() : Misc.getDefaultUserFolder());
   }

   /**
    * Lee un alumno de una fila del libro de Excel.
    * @param  fila Fila leida.
    * @param  columnas Columnas de la hoja
    * @return Alumno leído de la fila.
    */
   private PersonForm leerFila(final XSSFRow fila, final List<ColumnAliases> columnas) {

      final PersonForm persona = new PersonForm();
      // DataFormatter returns cell text as displayed, so a numeric cell such as 12345678 comes
      // back as "12345678" and not "1.2345678E7".
      final DataFormatter formatter = new DataFormatter();

      for (int i = 0; i < columnas.size(); i++) {

         // Cells beyond the header columns and cells under unrecognised headers are ignored.
         if (fila.getCell(i) != null && columnas.get(i) != null) {

            final String valorCelda = formatter.formatCellValue(fila.getCell(i));

            switch (columnas.get(i)) {

               case DNI:
                  persona.setDni(valorCelda);
                  break;
               case NOMBRE:
                  persona.setName(valorCelda);
                  break;
               case APELLIDOS:
                  persona.setSurnames(valorCelda);
                  break;
               case APELLIDO_1:
                  persona.setPrimerApellido(valorCelda);
                  break;
               case APELLIDO_2:
                  persona.setSegundoApellido(valorCelda);
                  break;
               case NOMBRE_COMPLETO:
                  persona.setNombreCompleto(valorCelda);
                  break;
               case CORREO:
                  persona.setEmail(valorCelda);
                  break;
               case SEXO:
                  // Only the HOMBRE and MUJER codes are matched, ignoring case; anything else,
                  // including an empty cell, becomes INDEFINIDO.
                  if (TipoSexo.HOMBRE.getTipo().equalsIgnoreCase(valorCelda)) {
                     persona.setSexo(TipoSexo.HOMBRE);
                  } else {
                     if (TipoSexo.MUJER.getTipo().equalsIgnoreCase(valorCelda)) {
                        persona.setSexo(TipoSexo.MUJER);
                     } else {
                        persona.setSexo(TipoSexo.INDEFINIDO);
                     }
                  }
                  break;
               case MOVIL:
                  persona.setMobile(valorCelda);
                  break;
               case OBSERVACIONES:
                  persona.setObservaciones(valorCelda);
                  break;
               default:
                  break;
            }
         }
      }

      return persona;
   }

   /**
    * Lee los alumnos desde un fichero CSV.
    * @return Matriz de cadenas: {datos no reconocidos, datos reconocidos}
    * @throws IOException Error en operaciones de E/S.
    */
   private String[][] leerCsv() throws IOException {

      final QuestionConverter conversor = new QuestionConverter();

      conversor.setFileName(campoFichero.getText());
      conversor.setSeparator(campoSeparador.getText().charAt(0));

      // If no encoding is detected, the converter keeps its own default.
      final String enc = FileMisc.getFileEncoding(new File(campoFichero.getText()).getPath());

      if (!enc.isEmpty()) {
         conversor.setEncoding(enc);
      }

      try {

         conversor.importBeans();

         alumnosImportados = alumnoRepository.validarAlumnos(conversor.getBeanEntries());

         // For CSV the first element is the converter's header names and the second its header
         // row.
         return new String[][]{conversor.getHeaderNames().toArray(new String[]{}), conversor.getHeaderRow()};

      } catch (final Exception e) {

         // A type mismatch in a CSV value is not shown here; other errors show their message.
         if (!(e.getCause() instanceof CsvDataTypeMismatchException)) {
            AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
         }

         // A ProcessException marks a format error, which leads focus back to the separator field.
         if (e instanceof ProcessException) {
            errorFormato = true;
         }

         alumnosImportados = null;
      }

      return null;
   }

   /**
    * Lee los alumnos desde un libro de Excel.
    * @return Matriz de cadenas: {datos no reconocidos, datos reconocidos}
    */
   private String[][] leerExcel() {

      try {

         String[] names;

         List<String> unrecognizedHeaders;
         List<ColumnAliases> recognizedHeaders;

         final XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(campoFichero.getText()));

         final XSSFSheet sheet = workbook.getSheetAt(0);

         final DataFormatter formatter = new DataFormatter();

         unrecognizedHeaders = new ArrayList<>();
         recognizedHeaders = new ArrayList<>();

         final XSSFRow row = sheet.getRow(0);

         // getLastCellNum is the index of the last cell plus one, so i covers every header column.
         for (int i = 0; i < row.getLastCellNum(); i++) {

            final String s = formatter.formatCellValue(row.getCell(i));

            boolean find = true;

            for (final ColumnAliases alias : ColumnAliases.values()) {

               // Headers are trimmed and compared ignoring case against both label and alias; the
               // first enum constant that matches wins.
               if (s.trim().equalsIgnoreCase(alias.getLabel()) || s.trim().equalsIgnoreCase(alias.getAlias())) {
                  recognizedHeaders.add(alias);
                  find = false;
                  break;
               }
            }

            // Empty header cells are not reported, but they still get a null slot below so later
            // columns stay aligned.
            if (find && s.length() != 0) {
               unrecognizedHeaders.add(s);
            }

            if (find) {
               // Se guarda la posición para que las celdas sigan alineadas con su cabecera
               recognizedHeaders.add(null);
            }
         }

         alumnosImportados = new ArrayList<>();

         // Row 0 is the header; getLastRowNum is a zero-based inclusive index, hence "<=".
         for (int i = 1; i <= sheet.getLastRowNum(); i++) {

            final XSSFRow rw = sheet.getRow(i);

            // Reading stops at the first missing row, so students after a blank row are not
            // imported.
            if (rw == null) {
               break;
            }

            alumnosImportados.add(leerFila(rw, recognizedHeaders));
         }

         workbook.close();

         alumnosImportados = alumnoRepository.validarAlumnos(alumnosImportados);

         // Nulls are removed only after all rows are read, because leerFila needs them to keep
         // cell positions aligned.
         recognizedHeaders.removeIf(columna -> columna == null);

         names = new String[recognizedHeaders.size()];

         int ptr = 0;

         for (final ColumnAliases columna : recognizedHeaders) {

            // The alias, not the label, is returned for each recognised column, whichever of the
            // two the header used.
            names[ptr++] = columna.getAlias();
         }

         return new String[][]{unrecognizedHeaders.toArray(new String[]{}), names};

      } catch (final Exception e) {

         String localizedMessage = e.getLocalizedMessage();

         // Files in the old binary Excel format are marked as a format error, so the later "no
         // data" warning is not added on top.
         if (e instanceof OldExcelFormatException) {
            localizedMessage = Misc.getBundle("ImportarExportarAlumnos.msg.excel");
            errorFormato = true;
         }

         AplOptionPane.showDialog(getContentPane(), localizedMessage, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);

         alumnosImportados = null;
      }

      return null;
   }

   /**
    * Inicializar los datos.
    */
   private void inicializar() {

      comboFormato.addItemListener(tipoFicheroListener);

      if (!importar) {
         // Removing XLSX fires the listener if it was selected, so it is registered first.
         comboFormato.removeItem(ExamUtils.ExportFormat.XLSX);
      }

      etiquetaFichero.setText(Misc.getBundle("ImportarExportarAlumnos.lblFichero.text"));

      MiscComponent.setToolTip(campoFichero, Misc.getBundle("ImportarExportarAlumnos.texFichero.toolTipText"));

      final JPanel panel = getPanel("pnlBotones");

      // Acciones 27 (importar) y 28 (exportar) del gestor de teclas
      importarButton = getButton("btnImportar", null, "importar22", AbstractKeyHandler.getText(27));
      exportarButton = getButton("btnExportar", null, "exportar22", AbstractKeyHandler.getText(28));

      ((CardLayout) panel.getLayout()).show(panel, importar ? CARD_IMPORTAR : CARD_EXPORTAR);

      setTitle(Misc.getBundle("ImportarExportarAlumnos.title." + (importar ? "importar" : "exportar")));

      MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
   }

   /**
    * Carga las preferencias y muestra el diálogo tras la inyección de dependencias.
    */
   @PostConstruct
   private void iniciar() {

      // Preferences need the combo items set up by inicializar, which already ran in the
      // constructor.
      cargarPreferencias();
      ajustarControles();

      setVisible(true);
   }

   /**
    * Esta función devuelve el tipo de fichero seleccionado.
    * @return Tipo de fichero seleccionado.
    */
   private ExamUtils.ExportFormat getTipoFichero() {

      return (ExamUtils.ExportFormat) comboFormato.getSelectedItem();
   }

   /** {@inheritDoc} */
   @Override
   protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {

      return inicializarComponentes();
   }

   /**
    * Listener del cambio de tipo de fichero.
    */
   private class TipoFicheroListener implements ItemListener {

      /** {@inheritDoc} */
      @Override
      public void itemStateChanged(final ItemEvent e) {

         // The separator text is stored before the field is cleared below, so that switching back
         // to CSV restores it.
         if (comboFormato.getSelectedItem() != ExamUtils.ExportFormat.CSV && !campoSeparador.isEmpty()) {
            campoSeparador.putClientProperty("", campoSeparador.getText());
         }

         // A null event comes from ajustarControles and is treated as a selection, so the controls
         // follow the current format.
         if (e == null || e.getStateChange() == ItemEvent.SELECTED) {

            final String extension = getTipoFichero().getExtension();
            final boolean activo = getTipoFichero() == ExamUtils.ExportFormat.CSV;

            campoSeparador.setEnabled(activo);
            campoSeparador.setText(activo ? (String) campoSeparador.getClientProperty("") : null);
            // Export is not available for XLSX.
            exportarButton.setEnabled(getTipoFichero() != ExamUtils.ExportFormat.XLSX);

            if (!campoFichero.isEmpty()) {

               final File file = new File(campoFichero.getText());

               // A directory path is left without an extension.
               if (file.isDirectory()) {
                  return;
               }

               campoFichero.setText(Misc.getFileWithExtension(file, extension));
            }
         }
      }
   }

   /**
    * Clase para capturar las teclas.
    */
   private class TeclasAlumnosHandler extends FileDialogKeyHandler {

      /** {@inheritDoc} */
      @Override
      public void keyPressed(final KeyEvent e) {

         super.keyPressed(e);

         // Shortcuts 27 and 28 go through the buttons, so a disabled button does not fire.
         if (getAction(e.getModifiersEx(), e.getKeyCode()) == 27) {
            importarButton.doClick();
            e.consume();
         } else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 28) {
            exportarButton.doClick();
            e.consume();
         }
      }
   }
}
