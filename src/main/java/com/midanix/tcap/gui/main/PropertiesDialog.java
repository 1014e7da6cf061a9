/*
 * Swing dialog that loads the general settings from the ExamConfig singleton into four tabs of
 * controls, validates them on accept, copies them back into ExamConfig and writes them to the
 * settings file through the TCapSettings bean. The constructor must build the controls first, then
 * set the focus order, then load values, then refresh enabled states, because the listeners run in
 * that last step read the loaded values. Accept validates on the event thread and copies fields in
 * a background worker; only a successful worker result saves the file and closes or exits. The
 * mail test and the LaTeX path test run in their own workers.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.oauth2.MakeOAuth2UsingGoogle;
import com.midanix.base.oauth2.OAuth2Exception;
import com.midanix.base.oauth2.OAuth2Global;
import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.NumericDocument;
import com.midanix.components.misc.TextDocument;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.tcap.db.repository.PreguntaRepository;
import com.inet.jortho.FileUserDictionary;
import com.inet.jortho.SpellChecker;

import app.bean.TCapSettings;
import app.enums.SheetLanguage;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.ExamUtils.MailSecurity;
import app.exam2.ExamUtils.StudentNameFormat;
import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.alumnos.importacion.HelpViewer;
import app.alumnos.importacion.MailSender;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.Serial;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.nio.file.NoSuchFileException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;
import javax.validation.ConstraintViolation;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Diálogo de consulta y modificación de las propiedades generales.
 */
@Component
@Scope(value = "prototype")
public class PropertiesDialog extends AbstractAplDialog {

   @Serial
   private static final long serialVersionUID = -1614440371957202001L;

   /* Niveles del estado de validación. */
   private static final int STATUS_NONE    = 0;
   /**
    * These levels are passed straight to AplOptionPane.showDialog as the message type in
    * checkMiKTeX, where other calls pass JOptionPane constants. In JOptionPane numbering, 1 shows
    * as an information message and 2 as a warning.
    */
   private static final int STATUS_VALID   = 1;
   private static final int STATUS_WARNING = 2;
   private static final int STATUS_ERROR   = 3;

   /** Resolución mínima. */
   public static final int MIN_RESOLUTION = 72;

   /** Número de decimales por defecto. */
   public static final int DECIMALS_DEFAULT = 3;

   /** Valor por defecto para las estadísticas. */
   public static final int STATS_VALUE_DEFAULT = 27;

   /** Número por defecto de alumnos considerados en las estadísticas. */
   public static final int STATS_STUDENTS_DEFAULT = 45;

   public static final int LINE_SPACING_DEFAULT = 30;

   /** Valor por defecto para el umbral inferior de respuestas correctas. */
   public static final int CORRECT_THRESHOLD_DEFAULT = 20;

   /** Valor por defecto para el umbral inferior de respuestas anuladas. */
   public static final int CANCELLED_THRESHOLD_DEFAULT = 145;

   /** Valor por defecto para el umbral inferior del identificador. */
   public static final int IDENTIFIER_THRESHOLD_DEFAULT = 25;

   /**
    * Tipos de validación.
    */
   @AllArgsConstructor
   public enum ValidationResult {
      /**
       * Each constant pairs a bundle message with a level. The message is resolved once, when the
       * enum class initializes, so it keeps the locale active at that moment. checkMiKTeX shows
       * message, title and level directly, and it treats only ERROR_DIRECTORIO specially when
       * choosing where to put focus.
       */
      ERROR_DIRECTORIO(Misc.getBundle("Propiedades.msg.directorio"), STATUS_WARNING),
      ERROR_DVI(Misc.getBundle("Propiedades.msg.dvi"), STATUS_WARNING),
      ERROR(Misc.getBundle("Propiedades.msg.error"), STATUS_WARNING),
      VALIDO(Misc.getBundle("Propiedades.msg.valido"), STATUS_VALID);

      /* Texto del resultado. */
      @Getter private final String message;

      /* Nivel del resultado (error, aviso, información). */
      @Getter private final int level;

      /**
       * @return el título en función del nivel de la validación
       */
      public String getTitle() {
         // Only the warning level gets the warning title. Every other level, including VALIDO's
         // STATUS_VALID, gets the information title.
         return level == STATUS_WARNING ? Misc.getBundle("msg.aviso") : Misc.getBundle("msg.informacion");
      }
   }

   /**
    * Default for solidityField. It is used when the field is empty on accept and when the reset
    * button or Ctrl+F8 is pressed. validateForm accepts 0.60 to 0.90 inclusive, and this default
    * lies inside that range.
    */
   public static final BigDecimal DEFAULT_SOLIDITY = new BigDecimal(0.79);

   /**
    * Default minimum column area. It is also the lower bound of the range validateForm accepts
    * (10000 to 100000), so a reset value passes validation.
    */
   public static final int AREA_DEFAULT = 10000;
   /**
    * validateForm accepts only POSITION_Y_DEFAULT - 1 to POSITION_Y_DEFAULT + 5, that is 1039 to
    * 1045, so this field is a small adjustment around the default.
    */
   public static final int POSITION_Y_DEFAULT = 1040;

   /* ---------------- Componentes del GUI ---------------- */

   @Autowired private PreguntaRepository questionRepository;
   /**
    * The repository above is filled by Spring field injection after the constructor returns, so it
    * is used only later, from accept's worker. The component fields from here on are assigned in
    * buildComponents by looking up named components of the form given to the superclass. They stay
    * null until the constructor calls it, which is why focus order and loading come after that
    * call.
    */
   private AplComboBox<StudentNameFormat> studentFormatCombo;
   private AplComboBox<String> dateFormatCombo;
   private AplComboBox<String> languageCombo;
   private AplComboBox<SheetLanguage> sheetLanguageCombo;
   private AplComboBox<String> dictionaryLanguageCombo;
   private AplComboBox<SheetLanguage> baseLanguageCombo;
   private AplComboBox<SheetLanguage> translateLanguageCombo;
   /**
    * Decimal field holding the solidity value as a BigDecimal. accept copies it with getValue
    * rather than getNumber.
    */
   private AplDecimalField solidityField;
   private AplLabel dictionaryLabel;
   private AplTextField userField;
   private AplTextField decimalsNotesField;
   private AplTextField identifierField;
   private AplTextField symbolField;
   /**
    * Its client property under the empty key holds its AplLabel, so the invert listener can
    * relabel it. endCharsField uses the same scheme.
    */
   private AplTextField startCharsField;
   private AplTextField endCharsField;
   private AplTextField exampleField;
   /**
    * Computed by updatePreview from the DNI masking fields. ajustarControles keeps it disabled, so
    * it only displays.
    */
   private AplTextField previewField;
   private AplTextField statsValueField;
   private AplTextField statsStudentsField;
   private AplTextField daysWarningField;
   private AplTextField directoryField;
   /**
    * Its client property under the empty key holds the Boolean validity flag written by
    * checkImageMagickPath. isImageMagickValid unboxes that flag. miKTeXDirField follows the same
    * scheme with checkMiKTeXPath.
    */
   private AplTextField imageMagickDirField;
   private AplTextField miKTeXDirField;
   private AplTextField googleKeyField;
   private AplTextField resolutionField;
   private AplTextField headerImageField;
   private AplTextField correctThresholdField;
   private AplTextField cancelledThresholdField;
   private AplTextField identifierThresholdField;
   private AplTextField areaColumnsField;
   private AplTextField positionYField;
   private AplTextField serverField;
   private AplTextField portField;
   private AplTextField proxyServerField;
   private AplTextField proxyPortField;
   private AplTextField mailUserField;
   private AplTextField senderField;
   /**
    * buildComponents gives this field userField's document, so it shows and edits the same text as
    * the teacher name. No separate value is stored for it.
    */
   private AplTextField senderNameField;
   private AplTextField subjectField;
   /**
    * Taken from the group that holds sslRadio's model. It contains the four connection-mode
    * radios, whose MailSecurity option values are read by MailModeListener, isOAuth2Selected and
    * accept.
    */
   private ButtonGroup modeButtonGroup;
   private HTMLEditorPane instructionsEditor;
   private HTMLEditorPane bodyEditor;
   private JButton browseDirButton;
   private JButton refreshStudentsButton;
   private JButton browseImageMagickButton;
   private JButton browseMiKTeXButton;
   private JButton checkMiKTeXButton;
   private JButton browseImageButton;
   private JButton resetCorrectButton;
   private JButton resetCancelledButton;
   private JButton resetIdentifierButton;
   private JButton resetSolidityButton;
   private JButton resetAreaButton;
   private JButton resetPositionButton;
   private JButton checkMailButton;
   private JButton acceptButton;
   private JCheckBox linkQuestionsCheck;
   private JCheckBox validateDniCheck;
   private JCheckBox modifyIdentifierCheck;
   private JCheckBox modelCheck;
   private JCheckBox exportDniCheck;
   private JCheckBox exportAnswerCheck;
   private JCheckBox invertCharsCheck;
   private JCheckBox specialStatsCheck;
   private JCheckBox manageUsersCheck;
   private JCheckBox spellCheckCheck;
   private JCheckBox latexCheck;
   private JCheckBox omitHeaderCheck;
   private JCheckBox omitInfoCheck;
   private JCheckBox instructionsCheck;
   private JCheckBox doubleColumnCheck;
   private JCheckBox boldCheck;
   private JCheckBox adjustWidthCheck;
   private JCheckBox interlineCheck;
   private JCheckBox lineBreakCheck;
   private JCheckBox checkAnswerSheetCheck;
   private JCheckBox correctWithoutStudentCheck;
   private JCheckBox dynamicCheck;
   private JCheckBox checkDoubtsCheck;
   private JCheckBox calcIdentifierCheck;
   private JCheckBox trustedMailCheck;
   private JCheckBox receiptCheck;
   private JPasswordField passwordField;
   private JRadioButton sslRadio;
   private JRadioButton starttlsRadio;
   private JRadioButton oauth2Radio;
   private JTabbedPane tabbedPane;
   private JToggleButton showPasswordToggle;

   /* ---------------- Fin componentes del GUI ---------------- */

   /* Manejadores de eventos. */
   private final StatsCheckListener statsListener = new StatsCheckListener();
   /**
    * The listener fields are initialized before the constructor body runs, so they already exist
    * when buildComponents registers them. ajustarControles also calls statsListener and
    * modeListener directly with a null event.
    */
   private final MailModeListener modeListener = new MailModeListener();
   /**
    * Registered on both the base-language and translation combos. It reacts only to selection
    * events.
    */
   private final LanguageItemListener languageListener = new LanguageItemListener();

   /* Bean de configuración que se guarda en el fichero. */
   private final TCapSettings configBean;

   /* Indica si se debe reiniciar la aplicación. */
   private boolean restartRequired;

   /* Configuración de OAuth2. */
   private final OAuth2Global oauthConfig = OAuth2Global.builder().build();

   /**
    * Crea el diálogo.
    *
    * @param padre ventana padre
    * @param bean información de configuración
    */
   public PropertiesDialog(final Window padre, final TCapSettings bean) {
      // The form definition path and name go to the superclass, which builds the form that
      // buildComponents then reads controls from. The bean is kept only so saveConfig can fill and
      // save it.
      super(padre, "jfd/Propiedades.jfd", "Propiedades");
      configBean = bean;
      buildComponents();

      // The focus order runs through the tabs in sequence, with tabbedPane placed between each
      // tab's controls and again at the end. When focus reaches the tab pane, TabFocusListener
      // uses the component that just lost focus to choose the tab to show.
      setFocusTraversalPolicy(new java.awt.Component[] {
         userField,
         linkQuestionsCheck, studentFormatCombo, validateDniCheck, modifyIdentifierCheck, decimalsNotesField,
         modelCheck, exportDniCheck, exportAnswerCheck, identifierField, symbolField, invertCharsCheck,
         startCharsField, endCharsField, exampleField, previewField, statsValueField, specialStatsCheck,
         statsStudentsField, dateFormatCombo, languageCombo, daysWarningField, manageUsersCheck, directoryField,
         sheetLanguageCombo, spellCheckCheck, dictionaryLanguageCombo,
         tabbedPane, latexCheck, resolutionField, imageMagickDirField, miKTeXDirField,
         baseLanguageCombo, translateLanguageCombo, googleKeyField,
         tabbedPane, omitHeaderCheck, omitInfoCheck, instructionsCheck, doubleColumnCheck, boldCheck, adjustWidthCheck,
         interlineCheck, lineBreakCheck, headerImageField, instructionsEditor, checkAnswerSheetCheck, dynamicCheck,
         calcIdentifierCheck, correctWithoutStudentCheck, checkDoubtsCheck,
         correctThresholdField, cancelledThresholdField, identifierThresholdField, solidityField, areaColumnsField,
         positionYField,
         tabbedPane, sslRadio, trustedMailCheck, receiptCheck, serverField, portField, proxyServerField,
         proxyPortField, mailUserField, passwordField, senderField, subjectField, bodyEditor,
         tabbedPane
      });

      MiscComponent.setFocusEnter(tabbedPane, true);
      // Loading must precede ajustarControles. The listeners it calls with null read the loaded
      // check states. The path checks inside loading also store the validity flags that
      // isImageMagickValid and isMiKTeXValid unbox later.
      loadSettings();
      ajustarControles();
      setFoco();
   }

   @Override
   public void actionPerformed(final ActionEvent e) {
      // The superclass handling runs first; then the event source is matched against each button.
      // Each reset button writes the matching default constant and returns focus to its field, so
      // the restored value is visible.
      super.actionPerformed(e);

      if (e.getSource() == browseDirButton) {
         browseDirectory();
      } else if (e.getSource() == spellCheckCheck) {
         // Toggling spell checking enables or disables the dictionary label and combo. It also
         // reselects the stored dictionary language or clears the selection.
         updateDictionaryLanguage();
      } else if (e.getSource() == refreshStudentsButton) {
         statsStudentsField.setNumber(STATS_STUDENTS_DEFAULT);
         statsStudentsField.requestFocus();
      } else if (e.getSource() == browseImageMagickButton) {
         browseImageMagickDir();
      } else if (e.getSource() == browseMiKTeXButton) {
         browseMiKTeXDir();
      } else if (e.getSource() == checkMiKTeXButton) {
         checkMiKTeX();
      } else if (e.getSource() == browseImageButton) {
         browseImage();
      } else if (e.getSource() == resetCorrectButton) {
         correctThresholdField.setNumber(CORRECT_THRESHOLD_DEFAULT);
         correctThresholdField.requestFocus();
      } else if (e.getSource() == resetCancelledButton) {
         cancelledThresholdField.setNumber(CANCELLED_THRESHOLD_DEFAULT);
         cancelledThresholdField.requestFocus();
      } else if (e.getSource() == resetIdentifierButton) {
         identifierThresholdField.setNumber(IDENTIFIER_THRESHOLD_DEFAULT);
         identifierThresholdField.requestFocus();
      } else if (e.getSource() == resetSolidityButton) {
         solidityField.setValue(DEFAULT_SOLIDITY);
         solidityField.requestFocus();
      } else if (e.getSource() == resetAreaButton) {
         areaColumnsField.setNumber(AREA_DEFAULT);
         areaColumnsField.requestFocus();
      } else if (e.getSource() == resetPositionButton) {
         positionYField.setNumber(POSITION_Y_DEFAULT);
         positionYField.requestFocus();
      } else if (e.getSource() == showPasswordToggle) {
         // Passing true moves focus into the password field after the echo character has been
         // switched.
         updatePasswordVisibility(true);
      } else if (e.getSource() == checkMailButton) {
         checkMail();
      } else if (e.getSource() == acceptButton) {
         accept();
      }
   }

   @Override
   public void salir() {
      // Closes the dialog without saving. accept's worker calls it only after the settings file
      // has been written.
      dispose();
   }

   @Override
   public void setFoco() {
      // Tab indices are fixed by buildComponents: 0 is TCap, 1 is Preguntas, 2 is Exámenes and 3
      // is Correo. Each case focuses that tab's first control in the traversal order.
      // TabChangeListener calls this on every tab switch.
      switch (tabbedPane.getSelectedIndex()) {
      case 0 -> userField.requestFocus();
      case 1 -> latexCheck.requestFocus();
      case 2 -> omitHeaderCheck.requestFocus();
      case 3 -> sslRadio.requestFocus();
      default -> {
         // Ninguna acción
      }
      }
   }

   /**
    * Se encarga de actualizar el estado de todos los componentes.
    */
   @Override
   protected void ajustarControles() {
      // Also called when the mail and LaTeX check workers finish. It restores the default cursor
      // and ends the loading state those workers started with cargandoDatos.
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      ajustarCarga();

      controles.activar();
      // The listeners are invoked with a null event. StatsCheckListener ignores the event.
      // MailModeListener treats null as a refresh that sets enabled states but leaves the port
      // text as loaded.
      statsListener.itemStateChanged(null);
      modeListener.itemStateChanged(null);

      // The preview only displays computed text, so it is disabled again after the general
      // activation step above.
      previewField.setEnabled(false);
      updateDictionaryLanguage();
      updateTranslateState();
   }

   @Override
   protected void ayuda() {
      AplOptionPane.showDialog(this,
            Misc.getBundle("msg.enDesarrolloAyuda"),
            Misc.getBundle("msg.informacion"),
            JOptionPane.INFORMATION_MESSAGE);
   }

   @Override
   protected DialogKeyHandler createKeyHandler() {
      // Replaces the default dialog key handler with ShortcutKeyHandler. That handler adds the
      // Ctrl+F6 to Ctrl+F10 reset shortcuts and actions that depend on the current tab or focused
      // field.
      return new ShortcutKeyHandler();
   }

   @Override
   protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
      return null;
   }

   /**
    * Registra el diccionario del idioma seleccionado para el corrector ortográfico.
    */
   private void registerSpellDictionaries() {
      // Reads the values already saved in ExamConfig, so it must run after accept has copied the
      // spell-check option and the dictionary language; saveConfig calls it partway through its
      // copy. The file-based user dictionary provider in the home directory is created only when
      // none is set, and later saves reuse it.
      if (ExamConfig.getInstance().isCorrectorOrtografico()) {
         if (SpellChecker.getUserDictionaryProvider() == null) {
            SpellChecker.setUserDictionaryProvider(new FileUserDictionary(Misc.getHomeDir()));
         }

         // Registers the dictionaries listed in the bundled dictionaries.cnf resource and passes
         // the stored language code as the active one.
         SpellChecker.registerDictionaries(getClass().getResource("/dictionaries/dictionaries.cnf"),
                                           ExamConfig.getInstance().getDictionaryLanguage());
      }
   }

   /**
    * Registra el idioma del diccionario a utilizar por el corrector ortográfico.
    */
   private void saveDictionaryLanguage() {
      // Combo items are display keys of TCap.getAvailableLocales(). The selected key is looked up
      // and only its language part is stored; for example, a key mapped to a locale with language
      // de stores de. When spell checking is not selected, the stored language is left unchanged.
      if (spellCheckCheck.isSelected()) {
         ExamConfig.getInstance().setDictionaryLanguage(((Locale) TCap.getAvailableLocales()
                                                            .get(dictionaryLanguageCombo.getSelectedItem()))
                                                            .getLanguage());
      }
   }

   /**
    * Registra el idioma del GUI.
    */
   private void saveLanguage() {
      // code is the selected answer-sheet language code, and locale is the GUI locale chosen in
      // languageCombo.
      var code = ((SheetLanguage) sheetLanguageCombo.getSelectedItem()).getCode();
      var locale = (Locale) TCap.getAvailableLocales().get(languageCombo.getSelectedItem());

      // This offer is made only when the sheet language is a supported code that differs from both
      // the stored sheet language and the chosen GUI locale's string form. Answering the first
      // option (index 0) replaces locale with new Locale(code). For example, with GUI locale en
      // and the sheet language changed to a supported fr, the user may switch the GUI to fr as
      // well.
      if (ExamUtils.getLanguages().contains(code)
            && !code.equals(ExamConfig.getInstance().getSheetLanguage().getCode())
            && !code.equals(locale.toString())) {
         if (AplOptionPane.showDialog(getContentPane(),
                                      Misc.getBundle("Propiedades.msg.cambiarIdioma"),
                                      Misc.getBundle("Propiedades.title"),
                                      JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 0) == 0) {
            locale = new Locale(code);
         }
      }

      // The restart question appears at most once per dialog, because it is skipped once
      // restartRequired is true; its default option is index 1. The locale is stored in ExamConfig
      // whatever the answer, and accept's finished callback exits when restartRequired is set.
      if (!ExamConfig.getInstance().getLocale().equals(locale)
            && !restartRequired) {
         if (AplOptionPane.showDialog(getContentPane(),
                                      Misc.getBundle("Propiedades.msg.reiniciar"),
                                      Misc.getBundle("msg.informacion"),
                                      JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 1) == 0) {
            restartRequired = true;
         }
      }

      ExamConfig.getInstance().setLocale(locale);
   }

   /**
    * Actualiza la vista previa de las opciones del DNI.
    */
   private void updatePreview() {
      // An empty example falls back to the same sample text that the example field shows as its
      // prompt. The masking settings come from the current, unsaved field contents. The preview is
      // refreshed on key release in the four DNI fields and whenever the invert option changes.
      previewField.setText(ExamUtils.maskText(exampleField.isEmpty() ? "12345678A" : exampleField.getText(),
                                              symbolField.getText(),
                                              invertCharsCheck.isSelected(),
                                              startCharsField.getNumber(true).intValue(),
                                              endCharsField.getNumber(true).intValue()));
   }

   /**
    * Actualiza el estado de los componentes de la pestaña Traducción.
    */
   private void updateTranslateState() {
      // Translation needs a base language. When the base is NINGUNO, the target combo is disabled
      // and cleared to index -1. The key field is enabled only when a base language is set and the
      // target is not NINGUNO.
      var hasBaseLanguage = baseLanguageCombo.getSelectedItem() != SheetLanguage.NINGUNO;

      translateLanguageCombo.setEnabled(hasBaseLanguage);
      googleKeyField.setEnabled(hasBaseLanguage && translateLanguageCombo.getSelectedItem() != SheetLanguage.NINGUNO);

      if (!hasBaseLanguage) {
         translateLanguageCombo.setSelectedIndex(-1);
      }
   }

   /**
    * Almacena las propiedades.
    */
   private void accept() {
      // Validation runs on the event thread and stops at the first failing field. The
      // base-language question is also asked before the worker starts, and its answer is captured
      // in baseChanged for both construct and finished.
      if (validateForm()) {
         boolean baseChanged = confirmBaseLanguageChange();

         if (baseChanged) {
            // The loading message is shown only when the repository update of all questions'
            // language will run.
            cargandoDatos(Misc.getBundle("estableciendoIdioma"));
         }

         // construct copies the controls into the ExamConfig singleton and returns the outcome.
         // finished then runs and persists only when that outcome is true.
         new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnAceptar") {
            @Override
            public Boolean construct() throws Exception {
               ExamConfig.getInstance().setTeacher(userField.getText());
               ExamConfig.getInstance().setVincularPreguntas(linkQuestionsCheck.isSelected());

               // The student format is written only when it differs from the stored one.
               if (!((StudentNameFormat) studentFormatCombo.getSelectedItem())
                     .equals(ExamConfig.getInstance().getStudentFormat())) {
                  ExamConfig.getInstance().setStudentFormat((StudentNameFormat) studentFormatCombo.getSelectedItem());
               }

               ExamConfig.getInstance().setValidarDni(validateDniCheck.isSelected());
               ExamConfig.getInstance().setModificarIdentificador(modifyIdentifierCheck.isSelected());

               ExamConfig.getInstance().setSheetLanguage((SheetLanguage) sheetLanguageCombo.getSelectedItem());
               ExamConfig.getInstance().setGradeDecimals(decimalsNotesField.getNumber());
               ExamConfig.getInstance().setModelo(modelCheck.isSelected());
               ExamConfig.getInstance().setExportarDni(exportDniCheck.isSelected());
               ExamConfig.getInstance().setExportarRespuesta(exportAnswerCheck.isSelected());
               ExamConfig.getInstance().setIdentifier(identifierField.getText());
               ExamConfig.getInstance().setSymbol(symbolField.getText());
               ExamConfig.getInstance().setInvertirCaracteres(invertCharsCheck.isSelected());
               ExamConfig.getInstance().setStartCharacters(startCharsField.getNumber());
               ExamConfig.getInstance().setEndCharacters(endCharsField.getNumber());
               ExamConfig.getInstance().setExample(exampleField.getText());
               ExamConfig.getInstance().setStatisticsValue(statsValueField.getNumber());
               ExamConfig.getInstance().setEstadisticasEspeciales(specialStatsCheck.isSelected());
               ExamConfig.getInstance().setStatisticsStudents(statsStudentsField.getNumber());
               ExamConfig.getInstance().setDateFormat(dateFormatCombo.getSelectedItem().toString());
               // Can prompt the user, and can set restartRequired, which finished reads
               // afterwards.
               saveLanguage();
               ExamConfig.getInstance().setWarningDays(daysWarningField.getNumber());
               ExamConfig.getInstance().setGestionarUsuarios(manageUsersCheck.isSelected());
               // The default user folder is a static setting of ExamConfig, unlike the instance
               // settings around it.
               ExamConfig.setDefaultUserFolder(directoryField.getText());
               ExamConfig.getInstance().setCorrectorOrtografico(spellCheckCheck.isSelected());
               // Reads the checkbox directly, so a dictionary language is stored only when spell
               // checking is selected.
               saveDictionaryLanguage();
               ExamConfig.getInstance().setLatex(latexCheck.isSelected());
               // Stores both tool paths and recomputes the combined LaTeX-tools validity from the
               // current flags.
               applyPaths();
               // The translation language is stored here. The base language is stored only in
               // finished, after the question update has succeeded.
               ExamConfig.getInstance().setTranslationLanguage((SheetLanguage) translateLanguageCombo.getSelectedItem());
               ExamConfig.getInstance().setGoogleKey(googleKeyField.getText());
               ExamConfig.getInstance().setOmitirCabecera(omitHeaderCheck.isSelected());
               ExamConfig.getInstance().setOmitirInfo(omitInfoCheck.isSelected());
               ExamConfig.getInstance().setInstruccionesAparte(instructionsCheck.isSelected());
               ExamConfig.getInstance().setDobleColumna(doubleColumnCheck.isSelected());
               ExamConfig.getInstance().setNegrita(boldCheck.isSelected());
               ExamConfig.getInstance().setAjustarAncho(adjustWidthCheck.isSelected());
               ExamConfig.getInstance().setInterlineado(interlineCheck.isSelected());
               ExamConfig.getInstance().setSaltoLinea(lineBreakCheck.isSelected());
               ExamConfig.getInstance().setResolution(resolutionField.getNumber());
               ExamConfig.getInstance().setImage(headerImageField.getText());
               ExamConfig.getInstance().setInstructions(instructionsEditor.getText());
               ExamConfig.getInstance().setComprobarHojaRespuestas(checkAnswerSheetCheck.isSelected());
               ExamConfig.getInstance().setCorregirSinAlumno(correctWithoutStudentCheck.isSelected());
               ExamConfig.getInstance().setDinamica(dynamicCheck.isSelected());
               ExamConfig.getInstance().setComprobarDudas(checkDoubtsCheck.isSelected());
               ExamConfig.getInstance().setCalcularIdentificador(calcIdentifierCheck.isSelected());
               ExamConfig.getInstance().setLowerThresholdCorrect(correctThresholdField.getNumber());
               ExamConfig.getInstance().setLowerThresholdVoid(cancelledThresholdField.getNumber());
               ExamConfig.getInstance().setLowerThresholdId(identifierThresholdField.getNumber());
               ExamConfig.getInstance().setStrength(solidityField.getValue());
               ExamConfig.getInstance().setMinColumnArea(areaColumnsField.getNumber());
               ExamConfig.getInstance().setPositionY(positionYField.getNumber());
               // The connection type is the MailSecurity option attached to the selected radio in
               // modeButtonGroup.
               ExamConfig.getInstance().setConnectionType((MailSecurity)MiscComponent.getSelectedOption(modeButtonGroup));
               ExamConfig.getInstance().setCorreoFiable(trustedMailCheck.isSelected());
               ExamConfig.getInstance().setAcuseRecibo(receiptCheck.isSelected());
               ExamConfig.getInstance().setServer(serverField.getText());
               ExamConfig.getInstance().setPort(portField.getText());
               ExamConfig.getInstance().setProxyServer(proxyServerField.getText());
               ExamConfig.getInstance().setProxyPort(proxyPortField.getText());
               ExamConfig.getInstance().setMailUser(mailUserField.getText());
               // ExamConfig keeps the password as plain text; saveConfig encrypts it only when
               // writing the bean.
               ExamConfig.getInstance().setPassword(String.valueOf(passwordField.getPassword()));
               ExamConfig.getInstance().setSender(senderField.getText());
               ExamConfig.getInstance().setSubject(subjectField.getText());
               ExamConfig.getInstance().setBody(bodyEditor.getText());

               // Without a base-language change the result is true. With a change, every
               // question's language is set to the new base code, and the result is false only
               // when the repository returns -1. For example, a return of 12 gives true, while -1
               // gives false, and then nothing is saved and the dialog stays open.
               return baseChanged ? questionRepository.updateIdiomaAll(
                                          ((SheetLanguage) baseLanguageCombo.getSelectedItem()).getCode())
                                                      != -1 : true;
            }

            /**
             * Se llama al terminar la tarea.
             */
            @Override
            public void finished(final Boolean data) {
               // A null or false result leaves the dialog open. ExamConfig has already been
               // changed by construct, but nothing is written to the file.
               if (data != null && data) {
                  if (baseChanged) {
                     AplOptionPane.showDialog(getContentPane(),
                                              Misc.getBundle("msg.actualizarIdioma"),
                                              Misc.getBundle("msg.informacion"),
                                              JOptionPane.INFORMATION_MESSAGE);

                     // The new base language is stored only here, after the update succeeded. At
                     // the same time the language prompt is turned off and the fallback settings
                     // are saved.
                     ExamConfig.getInstance().setBaseLanguage((SheetLanguage) baseLanguageCombo.getSelectedItem());
                     ExamConfig.getInstance().setPreguntarIdioma(false);
                     TCap.getInstance().saveFallbackSettings();
                  }

                  // The file is written before either exit path, so a later start reads the new
                  // values.
                  saveConfig();

                  if (restartRequired) {
                     // Ends the whole application process, so the admin-button update and dialog
                     // close below do not run on this path.
                     System.exit(0);
                  } else {
                     if (ExamUtils.isLocalServerConfigured()) {
                        TCap.getInstance().showCopyWarning();
                     }

                     TCap.getInstance().updateAdminButtons();
                     ajustarCarga();
                     salir();
                  }
               }
            }
         }.queue(getContentPane());
      }
   }

   /**
    * Comprueba la cuenta de correo.
    */
   private void checkMail() {
      // Mail fields are checked only for this test. A missing field returns before any loading
      // state starts, so nothing needs restoring.
      if (!validateMailFields()) {
         return;
      }

      cargandoDatos(Misc.getBundle("Propiedades.comprobandoCorreo"));

      new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnComprobarCorreo") {
         @Override
         public Boolean construct() throws Exception {
            // OAuth2 mode sends through the OAuth helper. The other modes build a MailSender from
            // the typed, unsaved field values.
            if (oauth2Radio.isSelected()) {
               return sendOAuthTestMail();
            } else {
               var recipients = new ArrayList<String>();
               // The recipient comes from ExamConfig, so it is the address already stored, not the
               // text in senderField.
               recipients.add(ExamConfig.getInstance().getMailAddress()); // La dirección del usuario
               MailSender mailSender = new MailSender();

               mailSender.setMailServer(serverField.getText());
               // The same port text is given as both the SMTP and the SMTPS port. The radio
               // selections set the SMTPS and TLS flags next to it.
               mailSender.setSmtpPort(portField.getText());
               mailSender.setSmtpsPort(portField.getText());
               mailSender.setUseSmtps(sslRadio.isSelected());
               mailSender.setUseTls(starttlsRadio.isSelected());
               mailSender.setTrustSmtp(trustedMailCheck.isSelected());
               mailSender.setProxyHost(proxyServerField.getText());
               mailSender.setProxyPort(proxyPortField.getText());
               mailSender.setUser(mailUserField.getText());
               mailSender.setPassword(String.valueOf(passwordField.getPassword()));
               mailSender.setFromAddress(senderField.getText());

               // Because the field shares userField's document, the sender name is the teacher
               // name. It is sent only when it is not empty.
               if (!senderNameField.isEmpty()) {
                  mailSender.setFullName(senderNameField.getText());
               }

               // Sends one plain message with bundle subject and body. The receipt option is
               // passed as the last argument.
               return mailSender.sendPlainEmail(recipients,
                                                Misc.getBundle("Propiedades.asunto"),
                                                Misc.getBundle("Propiedades.cuerpo"),
                                                receiptCheck.isSelected());
            }
         }

         @Override
         protected void exceptionManagement(final Exception e) {
            // Authentication failures get a bundle message, and so do infrastructure errors whose
            // text mentions STARTTLS. Any other exception shows its own localized message. The
            // STARTTLS case depends on that word appearing in the message text.
            String message = e.getLocalizedMessage();

            if (e instanceof AuthenticationFailedException) {
               message = Misc.getBundle("MailUtilities.msg.error");
            } else if (e instanceof InfrastructureException
                  && message.contains("STARTTLS")) {
               message = Misc.getBundle("MailUtilities.msg.errorConexion");
            }

            AplOptionPane.showDialog(getContentPane(),
                                     message,
                                     Misc.getBundle("msg.aviso"),
                                     JOptionPane.WARNING_MESSAGE);
         }

         /**
          * Se llama al terminar la tarea.
          */
         @Override
         public void finished(final Boolean data) {
            // On success the dialog names the stored address the test was sent to. Whatever the
            // result, controls are re-enabled and focus goes to the first editable mail field for
            // the current mode.
            if (data != null && data) {
               AplOptionPane.showDialog(getContentPane(),
                                        Misc.getBundle("Propiedades.msg.correo", ExamConfig.getInstance().getMailAddress()),
                                        Misc.getBundle("msg.informacion"),
                                        JOptionPane.INFORMATION_MESSAGE);
            }

            ajustarControles();
            focusServerOrUser();
         }
      }.queue(getContentPane());
   }

   /**
    * Comprueba la ruta de instalación MiKTex.
    */
   private void checkMiKTeX() {
      // Both flags come from the last path checks. The background configuration check runs only
      // when both paths already passed those checks, and true is passed as the third argument to
      // ExamUtils.checkLatexConfig.
      if (isImageMagickValid() && isMiKTeXValid()) {
         cargandoDatos(Misc.getBundle("Propiedades.comprobandoMiKTeX"));

         new AbstractAplSwingWorker<ValidationResult, Void>(CLASE + ".btnComprobarMiKTeX") {
            @Override
            public ValidationResult construct() throws Exception {
               return ExamUtils.checkLatexConfig(imageMagickDirField.getText(),
                                                 miKTeXDirField.getText(),
                                                 true);
            }

            /**
             * Se llama al terminar la tarea.
             */
            @Override
            public void finished(final ValidationResult data) {
               // A null result shows no dialog, but controls and focus are still restored.
               if (data != null) {
                  AplOptionPane.showDialog(getContentPane(),
                                           data.getMessage(),
                                           data.getTitle(),
                                           data.getLevel());
               }

               ajustarControles();
               // Focus goes to the ImageMagick field only when the result is a directory error and
               // that path is the invalid one. Otherwise it goes to the MiKTeX field.
               if (data == ValidationResult.ERROR_DIRECTORIO && !isImageMagickValid()) {
                  imageMagickDirField.requestFocus();
               } else {
                  miKTeXDirField.requestFocus();
               }
            }
         }.queue(getContentPane());
      } else {
         // Si la ruta de imagemagick también es incorrecta me centro en ella.
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("msg.directorioIncorrecto"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         // When both paths are invalid, the ImageMagick field gets focus first.
         if (!isImageMagickValid()) {
            imageMagickDirField.requestFocus();
         } else {
            miKTeXDirField.requestFocus();
         }
      }
   }

   /**
    * Selecciona el directorio de instalación ImageMagick.
    */
   private void browseImageMagickDir() {
      // The chooser starts in the directory currently typed, or in its default directory when the
      // field is empty. The flag is refreshed right after a choice because the focus-lost check
      // skips focus moves to this browse button.
      var chooser = new JFileChooser();

      ExamUtils.configureFileChooser(chooser);
      chooser.setDialogTitle(imageMagickDirField.getToolTipText());
      chooser.setCurrentDirectory(imageMagickDirField.isEmpty() ? null : new File(imageMagickDirField.getText()));
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         imageMagickDirField.setText(chooser.getSelectedFile().toString());
         checkImageMagickPath();
      }

      imageMagickDirField.requestFocus();
   }

   /**
    * Selecciona el directorio de instalación MiKTeX.
    */
   private void browseMiKTeXDir() {
      var chooser = new JFileChooser();

      ExamUtils.configureFileChooser(chooser);
      chooser.setDialogTitle(miKTeXDirField.getToolTipText());
      chooser.setCurrentDirectory(miKTeXDirField.isEmpty() ? null : new File(miKTeXDirField.getText()));
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         miKTeXDirField.setText(chooser.getSelectedFile().toString());
         // Rechecks at once for the same reason as the ImageMagick browse: the focus-lost check
         // ignores moves to the browse button.
         checkMiKTeXPath();
      }

      miKTeXDirField.requestFocus();
   }

   /**
    * Selecciona el directorio de los archivos de usuario.
    */
   private void browseDirectory() {
      var chooser = new JFileChooser();

      ExamUtils.configureFileChooser(chooser);
      chooser.setDialogTitle(directoryField.getToolTipText());
      // No validity flag is kept for this field. The folder is checked only by validateForm on
      // accept.
      chooser.setCurrentDirectory(directoryField.isEmpty() ? null : new File(directoryField.getText()));
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         directoryField.setText(chooser.getSelectedFile().toString());
      }

      directoryField.requestFocus();
   }

   /**
    * Selecciona la imagen a utilizar en la cabecera del examen.
    */
   private void browseImage() {
      var chooser = new JFileChooser();

      ExamUtils.configureFileChooser(chooser);
      chooser.setDialogTitle(headerImageField.getToolTipText());
      // The filter lists every suffix ImageIO can read, so it follows the image readers present at
      // run time. setSelectedFile positions the chooser on the current text.
      chooser.setFileFilter(new FileNameExtensionFilter(Misc.getComponentBundle("jfc.image.description"),
              ImageIO.getReaderFileSuffixes()));
      setSelectedFile(chooser, headerImageField.getText(), true);

      if (chooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
         headerImageField.setText(chooser.getSelectedFile().getPath());
      }

      headerImageField.requestFocus();
   }

   /**
    * Muestra u oculta la clave de la cuenta de correo.
    *
    * @param setFocus <code>true</code> si se debe mover el foco
    */
   private void updatePasswordVisibility(final boolean setFocus) {
      // Selected means visible: the icon and tooltip keys switch, and echo character 0 makes the
      // password field show its text. Otherwise the look-and-feel's default echo character is
      // restored.
      MiscComponent.setButtonIcon(showPasswordToggle, showPasswordToggle.isSelected() ? "ver18" : "ocultar18");
      MiscComponent.setToolTip(showPasswordToggle, Misc.getBundle("btnMostrarClave.toolTipText"
            + (showPasswordToggle.isSelected() ? ".ocultar" : ""),
                                                                  AbstractKeyHandler.getText(11)));
      passwordField.setEchoChar(showPasswordToggle.isSelected() ? '\0'
                                            : (Character) UIManager.get("PasswordField.echoChar"));

      if (setFocus) {
         passwordField.requestFocus();
      }
   }

   /**
    * Rellena el campo de idiomas de ortografía.
    */
   private void loadDictionaries() {
      // Each resource under /dictionaries matched by "ortho" gives a language code: the text
      // between the last underscore and the last dot. For example, dict_de.ortho gives de, and a
      // name with no underscore such as de.ortho also gives de. Every available-locale key with
      // that language is added to the combo. A URISyntaxException is printed, and the combo stays
      // empty.
      Map<String, Locale> map = TCap.getAvailableLocales();

      try {
         List<String> list = FileMisc.scanResources("/dictionaries", "ortho", false);

         for (String path : list) {
            var language = path.substring(path.lastIndexOf("_") + 1, path.lastIndexOf("."));

            for (String key : map.keySet()) {
               if (map.get(key).getLanguage().equals(language)) {
                  dictionaryLanguageCombo.addItem(key);
               }
            }
         }
      } catch (URISyntaxException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Rellena el combo de idiomas disponibles.
    */
   private void loadLanguages() {
      // Keys are sorted alphabetically, so the combo order does not depend on the map's iteration
      // order.
      var languages = new ArrayList<String>(TCap.getAvailableLocales().keySet());

      Collections.sort(languages);
      languageCombo.setModel(new DefaultComboBoxModel<>(languages.toArray(new String[languages.size()])));
   }

   /**
    * Carga la configuración.
    */
   private void loadSettings() {
      // Pestaña TCap
      userField.setText(ExamConfig.getInstance().getTeacher());
      // Every control is set from the ExamConfig singleton, grouped by tab.
      linkQuestionsCheck.setSelected(ExamConfig.getInstance().isVincularPreguntas());
      studentFormatCombo.setSelectedItem(ExamConfig.getInstance().getStudentFormat());
      validateDniCheck.setSelected(ExamConfig.getInstance().isValidarDni());
      modifyIdentifierCheck.setSelected(ExamConfig.getInstance().isModificarIdentificador());
      decimalsNotesField.setNumber(ExamConfig.getInstance().getGradeDecimals());
      modelCheck.setSelected(ExamConfig.getInstance().isModelo());
      exportDniCheck.setSelected(ExamConfig.getInstance().isExportarDni());
      exportAnswerCheck.setSelected(ExamConfig.getInstance().isExportarRespuesta());
      identifierField.setText(ExamConfig.getInstance().getIdentifier());
      symbolField.setText(ExamConfig.getInstance().getSymbol());
      invertCharsCheck.setSelected(ExamConfig.getInstance().isInvertirCaracteres());
      startCharsField.setNumber(ExamConfig.getInstance().getStartCharacters());
      endCharsField.setNumber(ExamConfig.getInstance().getEndCharacters());
      exampleField.setText(ExamConfig.getInstance().getExample());
      statsValueField.setNumber(ExamConfig.getInstance().getStatisticsValue());
      specialStatsCheck.setSelected(ExamConfig.getInstance().isEstadisticasEspeciales());
      statsStudentsField.setNumber(ExamConfig.getInstance().getStatisticsStudents());
      dateFormatCombo.setSelectedItem(ExamConfig.getInstance().getDateFormat());

      // Selección del idioma del GUI.
      Map<String, Locale> map = TCap.getAvailableLocales();
      // The GUI language combo selects the first key whose locale equals the stored locale. If no
      // key matches, the combo keeps the selection its model already had.
      var locale = ExamConfig.getInstance().getLocale();

      for (String language : map.keySet()) {
         if (map.get(language).equals(locale)) {
            languageCombo.setSelectedItem(language);
            break;
         }
      }

      daysWarningField.setNumber(ExamConfig.getInstance().getWarningDays());
      manageUsersCheck.setSelected(ExamConfig.getInstance().isGestionarUsuarios());
      // Read from the static default user folder, the same value accept writes back.
      directoryField.setText(ExamConfig.getDefaultUserFolder());

      // Pestaña Hojas
      sheetLanguageCombo.setSelectedItem(ExamConfig.getInstance().getSheetLanguage());

      // With spell checking on, the dictionary combo is selected by language. With it off, the
      // combo is disabled and cleared.
      if (ExamConfig.getInstance().isCorrectorOrtografico()) {
         // Selección del idioma del diccionario.
         spellCheckCheck.setSelected(true);

         // The dictionary is selected first by matching locale keys against the stored code. It is
         // then selected again by that language's display name in the current GUI locale.
         var code = ExamConfig.getInstance().getDictionaryLanguage();

         for (String language : map.keySet()) {
            if (map.get(language).equals(new Locale(code))) {
               dictionaryLanguageCombo.setSelectedItem(language);
               break;
            }
         }

         dictionaryLanguageCombo.setSelectedItem(new Locale(ExamConfig.getInstance().getDictionaryLanguage())
                                                       .getDisplayLanguage(ExamConfig.getInstance().getLocale()));
      } else {
         spellCheckCheck.setSelected(false);
         dictionaryLanguageCombo.setEnabled(false);
         dictionaryLanguageCombo.setSelectedIndex(-1);
      }

      // Pestaña Preguntas
      latexCheck.setSelected(ExamConfig.getInstance().isLatex());
      imageMagickDirField.setText(ExamConfig.getInstance().getImageMagickDirectory());
      // Each path check must follow its setText. It stores the Boolean flag that the validity
      // getters unbox, and it colours a non-empty invalid path with the error background.
      checkImageMagickPath();
      miKTeXDirField.setText(ExamConfig.getInstance().getMiKTeXDirectory());
      checkMiKTeXPath();
      baseLanguageCombo.setSelectedItem(ExamConfig.getInstance().getBaseLanguage());
      translateLanguageCombo.setSelectedItem(ExamConfig.getInstance().getTranslationLanguage());
      googleKeyField.setText(ExamConfig.getInstance().getGoogleKey());

      // Pestaña Exámenes
      omitHeaderCheck.setSelected(ExamConfig.getInstance().isOmitirCabecera());
      omitInfoCheck.setSelected(ExamConfig.getInstance().isOmitirInfo());
      instructionsCheck.setSelected(ExamConfig.getInstance().isInstruccionesAparte());
      doubleColumnCheck.setSelected(ExamConfig.getInstance().isDobleColumna());
      boldCheck.setSelected(ExamConfig.getInstance().isNegrita());
      adjustWidthCheck.setSelected(ExamConfig.getInstance().isAjustarAncho());
      interlineCheck.setSelected(ExamConfig.getInstance().isInterlineado());
      lineBreakCheck.setSelected(ExamConfig.getInstance().isSaltoLinea());
      resolutionField.setNumber(ExamConfig.getInstance().getResolution());
      headerImageField.setText(ExamConfig.getInstance().getImage());
      instructionsEditor.setText(ExamConfig.getInstance().getInstructions());
      checkAnswerSheetCheck.setSelected(ExamConfig.getInstance().isComprobarHojaRespuestas());
      correctWithoutStudentCheck.setSelected(ExamConfig.getInstance().isCorregirSinAlumno());
      dynamicCheck.setSelected(ExamConfig.getInstance().isDinamica());
      checkDoubtsCheck.setSelected(ExamConfig.getInstance().isComprobarDudas());
      calcIdentifierCheck.setSelected(ExamConfig.getInstance().isCalcularIdentificador());
      correctThresholdField.setNumber(ExamConfig.getInstance().getLowerThresholdCorrect());
      cancelledThresholdField.setNumber(ExamConfig.getInstance().getLowerThresholdVoid());
      identifierThresholdField.setNumber(ExamConfig.getInstance().getLowerThresholdId());
      solidityField.setValue(ExamConfig.getInstance().getStrength());
      areaColumnsField.setNumber(ExamConfig.getInstance().getMinColumnArea());
      positionYField.setNumber(ExamConfig.getInstance().getPositionY());

      // Pestaña Correo
      MiscComponent.setSelectedButton(modeButtonGroup, ExamConfig.getInstance().getConnectionType());
      trustedMailCheck.setSelected(ExamConfig.getInstance().isCorreoFiable());
      receiptCheck.setSelected(ExamConfig.getInstance().isAcuseRecibo());
      serverField.setText(ExamConfig.getInstance().getServer());
      portField.setText(ExamConfig.getInstance().getPort());
      proxyServerField.setText(ExamConfig.getInstance().getProxyServer());
      proxyPortField.setText(ExamConfig.getInstance().getProxyPort());
      mailUserField.setText(ExamConfig.getInstance().getMailUser());
      passwordField.setText(ExamConfig.getInstance().getPassword());
      senderField.setText(ExamConfig.getInstance().getSender());
      // Because this field shares userField's document, this sets the same teacher text that
      // userField already shows.
      senderNameField.setText(ExamConfig.getInstance().getTeacher());
      subjectField.setText(ExamConfig.getInstance().getSubject());
      bodyEditor.setText(ExamConfig.getInstance().getBody());

      // The dialog always opens on the first tab. The preview is computed once from the loaded DNI
      // values, because no key events have happened yet.
      tabbedPane.setSelectedIndex(0);
      updatePreview();
   }

   /**
    * Validación específica del formulario.
    *
    * @return <code>true</code> si la validación es correcta
    */
   private boolean validateForm() {
      // Checks follow tab order and stop at the first failure. A failure selects the field's tab,
      // shows a warning and focuses the field. userField and directoryField are required, while an
      // empty numeric field is given its default instead of being rejected.
      if (userField.isEmpty()) {
         tabbedPane.setSelectedIndex(0);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("msg.requerido", userField.getToolTipText()),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         userField.requestFocus();

         return false;
      }

      if (decimalsNotesField.isEmpty()) {
         decimalsNotesField.setNumber(DECIMALS_DEFAULT);
      } else if (decimalsNotesField.getNumber(true).intValue() < 0 || decimalsNotesField.getNumber(true).intValue() > 6) {
         tabbedPane.setSelectedIndex(0);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.decimalesNotas"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         decimalsNotesField.requestFocus();

         return false;
      }

      if (identifierField.isEmpty()) {
         // An empty identifier becomes "DI" and an empty symbol becomes "*", so both are stored
         // with a value.
         identifierField.setText("DI");
      }

      if (symbolField.isEmpty()) {
         symbolField.setText("*");
      }

      if (statsValueField.isEmpty()) {
         statsValueField.setNumber(STATS_VALUE_DEFAULT);
      } else if (statsValueField.getNumber(true).intValue() < 20 || statsValueField.getNumber(true).intValue() > 35) {
         tabbedPane.setSelectedIndex(0);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.valorEstadisticas"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         statsValueField.requestFocus();

         return false;
      }

      if (statsStudentsField.isEmpty()) {
         statsStudentsField.setNumber(STATS_STUDENTS_DEFAULT);
      } else if (statsStudentsField.getNumber(true).intValue() < 40 || statsStudentsField.getNumber(true).intValue() > 50) {
         tabbedPane.setSelectedIndex(0);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.alumnosEstadisticas"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         statsStudentsField.requestFocus();

         return false;
      }

      if (daysWarningField.isEmpty()) {
         // An empty warning-days field is stored as 0.
         daysWarningField.setNumber(0);
      }

      if (directoryField.isEmpty()) {
         tabbedPane.setSelectedIndex(0);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("msg.requerido", directoryField.getToolTipText()),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         directoryField.requestFocus();

         return false;
      } else if (!new File(directoryField.getText()).isDirectory()) {
         tabbedPane.setSelectedIndex(0);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("msg.directorioIncorrecto"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         directoryField.requestFocus();

         return false;
      }

      // Both tool paths are optional. Only non-empty text that is not a directory is rejected
      // here. This is a plain directory test, separate from the installation check that sets the
      // red background.
      if (!imageMagickDirField.isEmpty() && !new File(imageMagickDirField.getText()).isDirectory()) {
         tabbedPane.setSelectedIndex(1);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("msg.directorioIncorrecto"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         imageMagickDirField.requestFocus();

         return false;
      }

      if (!miKTeXDirField.isEmpty() && !new File(miKTeXDirField.getText()).isDirectory()) {
         tabbedPane.setSelectedIndex(1);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("msg.directorioIncorrecto"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         miKTeXDirField.requestFocus();

         return false;
      }

      // A null target skips this check; otherwise base and target languages must differ.
      if (translateLanguageCombo.getSelectedItem() != null
            && Misc.equals(baseLanguageCombo.getSelectedItem(), translateLanguageCombo.getSelectedItem())) {
         tabbedPane.setSelectedIndex(1);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.idiomaDistinto"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         translateLanguageCombo.requestFocus();

         return false;
      }

      if (resolutionField.isEmpty()) {
         // An empty field becomes MIN_RESOLUTION (72). Accepted values are 72 to 300 inclusive.
         resolutionField.setNumber(MIN_RESOLUTION);
      } else if (resolutionField.getNumber(true).intValue() < MIN_RESOLUTION || resolutionField.getNumber(true).intValue() > 300) {
         tabbedPane.setSelectedIndex(2);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.resolucion"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         resolutionField.requestFocus();

         return false;
      }

      if (!headerImageField.isEmpty()) {
         // The image must exist and must not be a directory. AnswerSheetHeaderDialog.validateImage
         // then returns an error message, or null when the image is accepted.
         if (!new File(headerImageField.getText()).exists() || new File(headerImageField.getText()).isDirectory()) {
            tabbedPane.setSelectedIndex(2);
            AplOptionPane.showDialog(getContentPane(),
                                     Misc.getBundle("msg.imagenIncorrecta"),
                                     Misc.getBundle("msg.aviso"),
                                     JOptionPane.WARNING_MESSAGE);
            headerImageField.requestFocus();

            return false;
         }

         String error = AnswerSheetHeaderDialog.validateImage(headerImageField.getText());

         if (error != null) {
            tabbedPane.setSelectedIndex(2);
            AplOptionPane.showDialog(getContentPane(), error, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
            headerImageField.requestFocus();
            return false;
         }
      }

      if (correctThresholdField.isEmpty()) {
         correctThresholdField.setNumber(CORRECT_THRESHOLD_DEFAULT);
      } else if (correctThresholdField.getNumber(true).intValue() < 20
            || correctThresholdField.getNumber(true).intValue() > 35) {
         tabbedPane.setSelectedIndex(2);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.umbralInferiorCorrectas"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         correctThresholdField.requestFocus();

         return false;
      }

      if (cancelledThresholdField.isEmpty()) {
         cancelledThresholdField.setNumber(CANCELLED_THRESHOLD_DEFAULT);
      } else {
         // Accepted range is 85 to 180. Values above 150 pass but show an information message. For
         // example, 160 passes with the notice, 181 fails, and the default 145 passes without a
         // message.
         if (cancelledThresholdField.getNumber(true).intValue() < 85
               || cancelledThresholdField.getNumber(true).intValue() > 180) {
            tabbedPane.setSelectedIndex(2);
            AplOptionPane.showDialog(getContentPane(),
                                     Misc.getBundle("Propiedades.msg.umbralInferiorAnuladas"),
                                     Misc.getBundle("msg.aviso"),
                                     JOptionPane.WARNING_MESSAGE);
            cancelledThresholdField.requestFocus();

            return false;
         }

         if (cancelledThresholdField.getNumber(true).intValue() > 150) {
            AplOptionPane.showDialog(getContentPane(),
                                     Misc.getBundle("Propiedades.msg.umbralAnuladas150"),
                                     Misc.getBundle("msg.informacion"),
                                     JOptionPane.INFORMATION_MESSAGE);
         }
      }

      if (identifierThresholdField.isEmpty()) {
         identifierThresholdField.setNumber(IDENTIFIER_THRESHOLD_DEFAULT);
      } else if (identifierThresholdField.getNumber(true).intValue() < 20
            || identifierThresholdField.getNumber(true).intValue() > 40) {
         tabbedPane.setSelectedIndex(2);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.umbralInferiorIdentificador"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         identifierThresholdField.requestFocus();

         return false;
      }

      if (solidityField.isEmpty()) {
         solidityField.setValue(DEFAULT_SOLIDITY);
      } else if (solidityField.getValue().compareTo(new BigDecimal("0.60")) < 0
            || solidityField.getValue().compareTo(new BigDecimal("0.90")) > 0) {
         tabbedPane.setSelectedIndex(2);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.solidez"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         solidityField.requestFocus();

         return false;
      }

      if (areaColumnsField.isEmpty()) {
         areaColumnsField.setNumber(AREA_DEFAULT);
      } else if (areaColumnsField.getNumber(true).intValue() < 10000
            || areaColumnsField.getNumber(true).intValue() > 100000) {
         tabbedPane.setSelectedIndex(2);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.areaMinimaColumnas"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         areaColumnsField.requestFocus();

         return false;
      }

      if (positionYField.isEmpty()) {
         positionYField.setNumber(POSITION_Y_DEFAULT);
      } else if (positionYField.getNumber(true).intValue() < POSITION_Y_DEFAULT - 1
            || positionYField.getNumber(true).intValue() > POSITION_Y_DEFAULT + 5) {
         tabbedPane.setSelectedIndex(2);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.posicionY"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         positionYField.requestFocus();

         return false;
      }

      // The key check makes a translation request, and the body check may ask the user a question.
      // Both run only after every field check above has passed.
      if (!validateGoogleKey() || !validateMailBody()) {
         return false;
      }

      return true;
   }

   /**
    * Valida la clave de Google.
    *
    * @return <code>true</code> si la clave es válida o no se ha indicado una
    */
   private boolean validateGoogleKey() {
      // An empty key skips the request and counts as valid.
      if (googleKeyField.isEmpty()) {
         return true;
      }

      var translate = new GoogleTranslate(googleKeyField.getText());
      // Translates a short phrase from Spanish to English with the typed key. Only a result
      // containing both "code=400" and "API key not valid" counts as an invalid key; any other
      // result is accepted.
      String result = translate.translate("comprobar clave", "es", "en");

      if (result.contains("code=400") && result.contains("API key not valid")) {
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("Propiedades.msg.errorClaveGoogle"),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         googleKeyField.requestFocus();
         return false;
      }

      return true;
   }

   /**
    * Validación de los campos de correo.
    *
    * @return <code>true</code> si la validación es correcta
    */
   private boolean validateMailFields() {
      // Only the first empty field, in the order server, port, user, password, sender, is
      // reported. The password is trimmed, so one made only of spaces counts as empty.
      JTextComponent component = null;

      if (serverField.isEmpty()) {
         component = serverField;
      } else if (portField.isEmpty()) {
         component = portField;
      } else if (mailUserField.isEmpty()) {
         component = mailUserField;
      } else if (String.valueOf(passwordField.getPassword()).trim().length() == 0) {
         component = passwordField;
      } else if (senderField.isEmpty()) {
         component = senderField;
      }

      if (component != null) {
         // Index 3 is the mail tab, where all these fields live.
         tabbedPane.setSelectedIndex(3);
         AplOptionPane.showDialog(getContentPane(),
                                  Misc.getBundle("msg.requerido", component.getToolTipText()),
                                  Misc.getBundle("msg.aviso"),
                                  JOptionPane.WARNING_MESSAGE);
         component.requestFocus();
         return false;
      }

      return true;
   }

   /**
    * Muestra un aviso si el cuerpo del mensaje no contiene información.
    *
    * @return <code>true</code> si el cuerpo es válido o el usuario no desea
    *         editarlo
    */
   private boolean validateMailBody() {
      // HelpViewer.isRenderable decides whether the HTML body has content. If it does not, an
      // OK/Cancel warning appears with default option index 1. Only a result of 1 selects the mail
      // tab and stops accept; a result of 0 lets the save continue.
      if (!HelpViewer.isRenderable(bodyEditor.getText())) {
         if (AplOptionPane.showDialog(getContentPane(),
                                      Misc.getBundle("Propiedades.msg.cuerpoMensaje"),
                                      Misc.getBundle("msg.aviso"),
                                      JOptionPane.WARNING_MESSAGE, AplOptionPane.Opcion.OK_CANCEL,
                                      1) == 1) {
            tabbedPane.setSelectedIndex(3);
            bodyEditor.requestFocus();
            return false;
         }
      }

      return true;
   }

   /**
    * Confirma el cambio del idioma base.
    *
    * @return <code>true</code> si se debe actualizar el idioma de las preguntas
    */
   private boolean confirmBaseLanguageChange() {
      // An unchanged base language returns false without asking.
      if (Misc.equals(ExamConfig.getInstance().getBaseLanguage(), baseLanguageCombo.getSelectedItem())) {
         return false;
      }

      // The question names the new language. Only the first option (index 0, also the default)
      // returns true. A no leaves the old base language in ExamConfig, because accept stores the
      // new one only after a successful update.
      if (AplOptionPane.showDialog(getContentPane(),
                                   Misc.getBundle("Propiedades.msg.cambiarIdiomaBase",
                                                  ((SheetLanguage) baseLanguageCombo.getSelectedItem()).getDisplayName()),
                                   Misc.getBundle("Propiedades.title"),
                                   JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, 0) == 0) {
         return true;
      }

      return false;
   }

   /**
    * Almacena las rutas de instalación de ImageMagick y MiKTeX.
    */
   private void applyPaths() {
      // Stores both paths and pushes the ImageMagick path into AplImageField's static setting. It
      // then records whether both flags are valid, using the result of the last path check, which
      // loading, browsing and focus loss each run.
      var imPath = imageMagickDirField.getText();
      var mkPath = miKTeXDirField.getText();

      ExamConfig.getInstance().setImageMagickDirectory(imPath);
      AplImageField.setImageMagickPath(imPath);
      ExamConfig.getInstance().setMiKTeXDirectory(mkPath);
      ExamUtils.setValidMiktex(isImageMagickValid() && isMiKTeXValid());
   }

   /**
    * Activa o desactiva el campo de selección del idioma del diccionario.
    */
   private void updateDictionaryLanguage() {
      // The label and the combo are enabled together.
      dictionaryLabel.setEnabled(spellCheckCheck.isSelected());
      dictionaryLanguageCombo.setEnabled(spellCheckCheck.isSelected());

      if (spellCheckCheck.isSelected()) {
         // Selects the stored dictionary language, not the current combo choice, named in the GUI
         // locale with its first letter upper-cased. For example, stored de with a Spanish GUI
         // gives Alemán. Toggling the check off and on therefore drops an unsaved choice.
         dictionaryLanguageCombo.setSelectedItem(Misc.firstToUpper(new Locale(ExamConfig.getInstance()
                                                                                   .getDictionaryLanguage())
                                                                         .getDisplayLanguage(ExamConfig.getInstance().getLocale())));
      } else {
         dictionaryLanguageCombo.setSelectedIndex(-1);
      }
   }

   /**
    * Comprueba la cuenta de correo a través de OAuth2.
    *
    * @return <code>true</code> si la comprobación es correcta
    */
   private boolean sendOAuthTestMail() {
      // Fills the shared oauthConfig with the typed user and sender, the stored mail address as
      // the only recipient, and bundle subject and body. It then gets an access token and sends
      // with it. It runs inside checkMail's worker.
      oauthConfig.setUsername(mailUserField.getText());
      oauthConfig.setFrom(senderField.getText());
      oauthConfig.setTo(Arrays.asList(ExamConfig.getInstance().getMailAddress()));
      oauthConfig.setSubject(Misc.getBundle("Propiedades.asunto"));
      oauthConfig.setBody(Misc.getBundle("Propiedades.cuerpo"));

      var oAuth2 = new MakeOAuth2UsingGoogle();

      try {
         var accessToken = oAuth2.getOAuth2AccessToken(oauthConfig);

         oAuth2.sendMessage(oauthConfig, accessToken);
      } catch (GeneralSecurityException | IOException | OAuth2Exception | MessagingException | NumberFormatException ex) {
         ex.printStackTrace();

         // Only a missing file whose message mentions client_secret gets a dialog, and that
         // dialog's message includes the home directory. Other caught failures are printed and
         // return false, so checkMail's finished shows no message.
         if (ex instanceof NoSuchFileException
               && ex.getLocalizedMessage().contains("client_secret")) {
            AplOptionPane.showDialog(getContentPane(),
                                     Misc.getBundle("Propiedades.msg.errorOAuth", Misc.getHomeDir()),
                                     Misc.getBundle("msg.aviso"),
                                     JOptionPane.WARNING_MESSAGE);
         }

         return false;
      }

      return true;
   }

   /**
    * Sincroniza las propiedades con el bean y lo guarda en el fichero.
    */
   private void saveConfig() {
      // If the home directory is missing and cannot be created, the method returns without writing
      // anything.
      if (!new File(Misc.getHomeDir()).exists()) {
         if (!new File(Misc.getHomeDir()).mkdirs()) {
            return;
         }
      }

      // Every value comes from ExamConfig rather than from the controls, so accept's construct
      // must have run first. Some values are not edited in this dialog and are carried over from
      // their current sources, such as template format, the colours and the width and height.
      configBean.setEmail(ExamConfig.getInstance().getMailAddress());
      configBean.setTeacher(ExamConfig.getInstance().getTeacher());
      configBean.setLinkQuestions(ExamConfig.getInstance().isVincularPreguntas());
      configBean.setStudentFormat(ExamConfig.getInstance().getStudentFormat());
      configBean.setValidateDni(ExamConfig.getInstance().isValidarDni());
      configBean.setModifyIdentifier(ExamConfig.getInstance().isModificarIdentificador());
      configBean.setTemplateFormat(ExamConfig.getInstance().getTemplateFormat());
      configBean.setSheetLanguage(ExamConfig.getInstance().getSheetLanguage());
      configBean.setGradeDecimals(ExamConfig.getInstance().getGradeDecimals());
      configBean.setModel(ExamConfig.getInstance().isModelo());
      configBean.setExportDni(ExamConfig.getInstance().isExportarDni());
      configBean.setExportAnswer(ExamConfig.getInstance().isExportarRespuesta());
      configBean.setIdentifier(ExamConfig.getInstance().getIdentifier());
      configBean.setSymbol(ExamConfig.getInstance().getSymbol());
      configBean.setInvertCharacters(ExamConfig.getInstance().isInvertirCaracteres());
      configBean.setStartCharacters(ExamConfig.getInstance().getStartCharacters());
      configBean.setEndCharacters(ExamConfig.getInstance().getEndCharacters());
      configBean.setExample(ExamConfig.getInstance().getExample());
      configBean.setStatisticsValue(ExamConfig.getInstance().getStatisticsValue());
      configBean.setSpecialStatistics(ExamConfig.getInstance().isEstadisticasEspeciales());
      configBean.setStatisticsStudents(ExamConfig.getInstance().getStatisticsStudents());
      configBean.setDateFormat(ExamConfig.getInstance().getDateFormat());
      configBean.setLanguage(ExamConfig.getInstance().getLocale().toString());
      configBean.setWarningDays(ExamConfig.getInstance().getWarningDays());
      configBean.setManageUsers(ExamConfig.getInstance().isGestionarUsuarios());
      configBean.setDirectory(ExamConfig.getDefaultUserFolder());
      configBean.setSpellCheck(ExamConfig.getInstance().isCorrectorOrtografico());
      configBean.setDictionaryLanguage(ExamConfig.getInstance().getDictionaryLanguage());
      // Placed after the spell-check values are copied, since it acts on the saved ExamConfig
      // settings.
      registerSpellDictionaries();
      configBean.setKeyColor(Misc.getRGBColor(MiscComponent.getKeyColor()));
      configBean.setTextColor(Misc.getRGBColor(MiscComponent.getTextColor()));
      configBean.setReadOnlyColor(Misc.getRGBColor(MiscComponent.getReadOnlyColor()));
      configBean.setNotNullableColor(Misc.getRGBColor(MiscComponent.getNotNullableColor()));
      configBean.setLatex(ExamConfig.getInstance().isLatex());
      configBean.setImageMagickDirectory(ExamConfig.getInstance().getImageMagickDirectory());
      configBean.setMiKTeXDirectory(ExamConfig.getInstance().getMiKTeXDirectory());
      configBean.setBaseLanguage(ExamConfig.getInstance().getBaseLanguage());
      configBean.setTranslateLanguage(ExamConfig.getInstance().getTranslationLanguage());
      configBean.setGoogleKey(ExamConfig.getInstance().getGoogleKey());
      configBean.setSkipHeader(ExamConfig.getInstance().isOmitirCabecera());
      configBean.setSkipInfo(ExamConfig.getInstance().isOmitirInfo());
      configBean.setSeparateInstructions(ExamConfig.getInstance().isInstruccionesAparte());
      configBean.setDoubleColumn(ExamConfig.getInstance().isDobleColumna());
      configBean.setBold(ExamConfig.getInstance().isNegrita());
      configBean.setFitWidth(ExamConfig.getInstance().isAjustarAncho());
      configBean.setLineSpacing(ExamConfig.getInstance().isInterlineado());
      configBean.setLineBreak(ExamConfig.getInstance().isSaltoLinea());
      configBean.setResolution(ExamConfig.getInstance().getResolution());
      configBean.setImage(ExamConfig.getInstance().getImage());
      configBean.setInstructions(ExamConfig.getInstance().getInstructions());
      configBean.setCheckAnswerSheet(ExamConfig.getInstance().isComprobarHojaRespuestas());
      configBean.setGradeWithoutStudent(ExamConfig.getInstance().isCorregirSinAlumno());
      configBean.setDynamic(ExamConfig.getInstance().isDinamica());
      configBean.setCheckDoubts(ExamConfig.getInstance().isComprobarDudas());
      configBean.setComputeIdentifier(ExamConfig.getInstance().isCalcularIdentificador());
      configBean.setMinCorrect(ExamConfig.getInstance().getLowerThresholdCorrect());
      configBean.setMinVoided(ExamConfig.getInstance().getLowerThresholdVoid());
      configBean.setMinIdentifier(ExamConfig.getInstance().getLowerThresholdId());
      configBean.setStrength(ExamConfig.getInstance().getStrength());
      configBean.setMinColumnArea(ExamConfig.getInstance().getMinColumnArea());
      configBean.setPositionY(ExamConfig.getInstance().getPositionY());
      configBean.setWidth(ExamConfig.getInstance().getWidth());
      configBean.setHeight(ExamConfig.getInstance().getHeight());
      configBean.setConnectionType(ExamConfig.getInstance().getConnectionType());
      configBean.setTrustedMail(ExamConfig.getInstance().isCorreoFiable());
      configBean.setReceiptAck(ExamConfig.getInstance().isAcuseRecibo());
      configBean.setServer(ExamConfig.getInstance().getServer());
      configBean.setPort(ExamConfig.getInstance().getPort());
      configBean.setProxyServer(ExamConfig.getInstance().getProxyServer());
      configBean.setProxyPort(ExamConfig.getInstance().getProxyPort());
      configBean.setUser(ExamConfig.getInstance().getMailUser());
      // The file receives the password encrypted by FileCrypto, while ExamConfig keeps the plain
      // text.
      configBean.setPassword(FileCrypto.encrypt(ExamConfig.getInstance().getPassword()));
      configBean.setSender(ExamConfig.getInstance().getSender());
      configBean.setSubject(ExamConfig.getInstance().getSubject());
      configBean.setBody(ExamConfig.getInstance().getBody());

      // Writes the whole bean to the configuration file path from Misc.
      Misc.saveBean(Misc.getConfigFilename(), configBean);
   }

   /**
    * Crea los componentes del GUI.
    */
   private void buildComponents() {

      // ---- Pestaña TCap ----
      tabbedPane = getTabbedPane("tabbedPane");
      // The change listener moves focus into the newly shown tab. The focus listener chooses a tab
      // when keyboard traversal lands on the tab pane.
      tabbedPane.addChangeListener(new TabChangeListener());
      tabbedPane.addFocusListener(new TabFocusListener());
      iniciarTab(tabbedPane, 0, "pnlTCap");

      // Configuración de la cuenta
      getLabel("lblUsuario", "lblUsuario.text");
      userField = getTextField("texUsuario", "texUsuario.toolTipText");
      userField.setTextPrompt(Misc.getBundle("texUsuario.textPrompt"));

      // Configuración de asignaturas
      getPanel("pnlAsignaturas");
      linkQuestionsCheck = getCheckBox("chkVincularPreguntas");

      // Configuración alumnos
      getPanel("pnlAlumnos");
      getLabel("lblFormatoAlumno");
      studentFormatCombo = getComboBox("cmbFormatoAlumno", StudentNameFormat.values());
      validateDniCheck = getCheckBox("chkValidarDni");
      modifyIdentifierCheck = getCheckBox("chkModificarIdentificador");

      // Configuración notas
      getPanel("pnlNotas");
      getLabel("lblDecimalesNotas");
      decimalsNotesField = getTextField("texDecimalesNotas");
      modelCheck = getCheckBox("chkModelo");
      exportDniCheck = getCheckBox("chkExportarDni");
      exportAnswerCheck = getCheckBox("chkExportarRespuesta");
      getLabel("lblIdentificador");
      identifierField = getTextField("texIdentificador");

      // Configuración DNI
      getPanel("pnlConfiguracionDni");
      getLabel("lblSimbolo");
      symbolField = getTextField("texSimbolo");
      symbolField.setDocument(new TextDocument(1));
      symbolField.setHorizontalAlignment(JTextField.CENTER);
      invertCharsCheck = getCheckBox("chkInvertirCaracteres");
      // Relabels both character-count fields through the label stored in each field's client
      // property, using the ".ocultar" bundle variants while inversion is on, then refreshes the
      // preview. The labels are stored a few lines below, before any state change can fire this
      // listener.
      invertCharsCheck.addItemListener(new ItemListener() {
         public void itemStateChanged(final ItemEvent e) {
            ((AplLabel)startCharsField.getClientProperty(""))
                  .setText(Misc.getBundle("Propiedades.caracteresInicio"
                        + (invertCharsCheck.isSelected() ? ".ocultar" : "")));
            ((AplLabel)endCharsField.getClientProperty(""))
                  .setText(Misc.getBundle("Propiedades.caracteresFinal"
                        + (invertCharsCheck.isSelected() ? ".ocultar" : "")));
            updatePreview();
         }
      });
      getLabel("lblEjemplo");
      exampleField = getTextField("texEjemplo");
      exampleField.setTextPrompt("12345678A");
      getLabel("lblVistaPrevia");
      previewField = getTextField("texVistaPrevia");
      var caracteresInicioLabel = getLabel("lblCaracteresInicio", "Propiedades.caracteresInicio");
      startCharsField = getTextField("texCaracteresInicio",
                                     "Propiedades.caracteresInicio");
      startCharsField.setDocument(new NumericDocument(2));
      // La etiqueta asociada se guarda para cambiar su texto al invertir los caracteres
      startCharsField.putClientProperty("", caracteresInicioLabel);
      var caracteresFinalLabel = getLabel("lblCaracteresFinal", "Propiedades.caracteresFinal");
      endCharsField = getTextField("texCaracteresFinal",
                                   "Propiedades.caracteresFinal");
      endCharsField.setDocument(new NumericDocument(2));
      endCharsField.putClientProperty("", caracteresFinalLabel);

      // Configuración de estadísticas
      getPanel("pnlEstadisticas");
      getLabel("lblValorEstadisticas");
      statsValueField = getTextField("texValorEstadisticas", null);
      specialStatsCheck = getCheckBox("chkEstadisticasEspeciales");
      specialStatsCheck.addItemListener(statsListener);
      getLabel("lblAlumnosEstadisticas");
      statsStudentsField = getTextField("texAlumnosEstadisticas", null);
      refreshStudentsButton = getButton("btnRestablecerAlumnos", null,
                                        "refrescar18",
                                        AbstractKeyHandler.getText(13));

      // Configuración de la aplicación
      getPanel("pnlConfiguracion");
      getLabel("lblFormatoFecha");
      dateFormatCombo = getComboBox("cmbFormatoFecha");
      // The date formats are limited to these three patterns. loadSettings selects the stored one
      // by equal text.
      dateFormatCombo.addItem("dd/MM/yyyy");
      dateFormatCombo.addItem("MM/dd/yyyy");
      dateFormatCombo.addItem("yyyy/MM/dd");
      getLabel("lblIdioma", "lblIdioma.text");
      languageCombo = getComboBox("cmbIdioma");
      loadLanguages();
      getLabel("lblDiasAviso");
      daysWarningField = getTextField("texDiasAviso", null);
      manageUsersCheck = getCheckBox("chkGestionarUsuarios");
      getLabel("lblDirectorio");
      directoryField = getTextField("texDirectorio", "texDirectorio.toolTipText");
      browseDirButton = getButton("btnExaminarDirectorio", "btnExaminar.toolTipText",
                                  "examinar18",
                                  AbstractKeyHandler.getText(19));

      // Configuración de las hojas de respuestas
      getPanel("pnlHojas");
      getLabel("lblIdiomaHoja", "lblIdioma.text");
      sheetLanguageCombo = getComboBox("cmbIdiomaHoja", SheetLanguage.values());
      // Setting the row count to the item count lets the popup list every language without
      // scrolling.
      sheetLanguageCombo.setMaximumRowCount(sheetLanguageCombo.getItemCount());

      // Configuración del Corrector
      getPanel("pnlCorrector");
      spellCheckCheck = getCheckBox("chkCorrector");
      dictionaryLabel = getLabel("lblIdiomaDiccionario");
      dictionaryLanguageCombo = getComboBox("cmbIdiomaDiccionario");
      // Runs after the combo is created, because it adds items to it.
      loadDictionaries();

      // ---- Pestaña Preguntas ----
      iniciarTab(tabbedPane, 1, "pnlPreguntas");
      latexCheck = getCheckBox("chkLatex");

      getPanel("pnlConfiguracionImageMagick");
      getLabel("lblDirectorioImageMagick");
      imageMagickDirField = getTextField("texDirectorioImageMagick", false);
      // Rechecks the path when focus leaves the field. It skips the check when focus goes to the
      // browse button, which rechecks after a choice, or to no component of this application.
      imageMagickDirField.addFocusListener(new FocusAdapter() {
         public void focusLost(final FocusEvent e) {
            var oppositeComponent = e.getOppositeComponent();

            if (oppositeComponent != null && oppositeComponent != browseImageMagickButton) {
               checkImageMagickPath();
            }
         }
      });
      browseImageMagickButton = getButton("btnExaminarImageMagick", "btnExaminar.toolTipText",
                                          "examinar18",
                                          AbstractKeyHandler.getText(19));

      getLabel("lblDirectorioMiKTeX");
      miKTeXDirField = getTextField("texDirectorioMiKTeX", false);
      miKTeXDirField.addFocusListener(new FocusAdapter() {
         public void focusLost(final FocusEvent e) {
            var oppositeComponent = e.getOppositeComponent();

            if (oppositeComponent != null && oppositeComponent != browseMiKTeXButton) {
               checkMiKTeXPath();
            }
         }
      });
      browseMiKTeXButton = getButton("btnExaminarMiKTeX", "btnExaminar.toolTipText",
                                     "examinar18",
                                     AbstractKeyHandler.getText(19));
      checkMiKTeXButton = getButton("btnComprobarMiKTeX", null,
                                    "guardar22",
                                    AbstractKeyHandler.getText(30));

      getPanel("pnlTraduccion");
      getLabel("lblIdiomaBase");
      // The base-language list includes NINGUNO, which updateTranslateState treats as having no
      // base language.
      baseLanguageCombo = getComboBox("cmbIdiomaBase", SheetLanguage.availableWithNoneOption());
      baseLanguageCombo.setMaximumRowCount(baseLanguageCombo.getItemCount());
      baseLanguageCombo.addItemListener(languageListener);
      getLabel("lblTraducir", "lblTraducir.text");
      translateLanguageCombo = getComboBox("cmbIdiomaTraducir",
                                           SheetLanguage.availableWithNoneOption(),
                                           "cmbIdiomaTraducir.toolTipText");
      translateLanguageCombo.setMaximumRowCount(translateLanguageCombo.getItemCount());
      translateLanguageCombo.addItemListener(languageListener);
      getLabel("lblClaveGoogle");
      googleKeyField = getTextField("texClaveGoogle");
      googleKeyField.setTextPrompt(Misc.getBundle("Propiedades.claveGoogle"));

      // ---- Pestaña Exámenes ----
      iniciarTab(tabbedPane, 2, "pnlExamenes");
      omitHeaderCheck = getCheckBox("chkOmitirCabecera", "chkOmitirCabecera.text");
      omitInfoCheck = getCheckBox("chkOmitirInfo", "chkOmitirInfo.text");
      instructionsCheck = getCheckBox("chkInstrucciones", "chkInstrucciones.text");
      doubleColumnCheck = getCheckBox("chkDobleColumna", "chkDobleColumna.text");
      boldCheck = getCheckBox("chkNegrita", "chkNegrita.text");
      adjustWidthCheck = getCheckBox("chkAjustarAncho", "chkAjustarAncho.text");
      interlineCheck = getCheckBox("chkInterlineado", "chkInterlineado.text");
      lineBreakCheck = getCheckBox("chkSaltoLinea", "chkSaltoLinea.text");

      getLabel("lblResolucion");
      resolutionField = getTextField("texResolucion");
      getLabel("lblImagen", "lblImagenCabecera.text");
      headerImageField = getTextField("texImagen", "texImagenCabecera.toolTipText", false);
      browseImageButton = getButton("btnExaminarImagen", "btnExaminar.toolTipText",
                                    "examinar18",
                                    AbstractKeyHandler.getText(19));

      getLabel("lblInstrucciones", "lblInstruccionesExamen.text");
      instructionsEditor = getHtmlEditorPane("htmlInstrucciones", "htmlInstruccionesExamen.toolTipText");

      // Opciones de corrección
      getPanel("pnlCorreccion");
      checkAnswerSheetCheck = getCheckBox("chkComprobarHojaRespuestas");
      correctWithoutStudentCheck = getCheckBox("chkCorregirSinAlumno");
      dynamicCheck = getCheckBox("chkDinamica");
      checkDoubtsCheck = getCheckBox("chkComprobarDudas");
      calcIdentifierCheck = getCheckBox("chkCalcularIdentificador");

      // Umbrales para las marcas de las respuestas
      getPanel("pnlUmbrales");
      getLabel("lblInferiorCorrectas");
      correctThresholdField = getTextField("texInferiorCorrectas");
      resetCorrectButton = getButton("btnRestablecerInferiorCorrectas", null,
                                     "refrescar18",
                                     AbstractKeyHandler.getText(13));
      getLabel("lblInferiorAnuladas");
      cancelledThresholdField = getTextField("texInferiorAnuladas");
      resetCancelledButton = getButton("btnRestablecerInferiorAnuladas", null,
                                       "refrescar18",
                                       AbstractKeyHandler.getCtrlText(KeyEvent.VK_F6));
      getLabel("lblInferiorIdentificador");
      identifierThresholdField = getTextField("texInferiorIdentificador");
      resetIdentifierButton = getButton("btnRestablecerInferiorIdentificador",
                                        null,
                                        "refrescar18",
                                        AbstractKeyHandler.getCtrlText(KeyEvent.VK_F7));

      getLabel("lblSolidez");
      solidityField = getDecimalField("texSolidez", null);
      solidityField.setFormat(1, 2, false, "#,##0");
      resetSolidityButton = getButton("btnRestablecerSolidez",
                                      null,
                                      "refrescar18",
                                      AbstractKeyHandler.getCtrlText(KeyEvent.VK_F8));
      getLabel("lblAreaColumnas");
      areaColumnsField = getTextField("texAreaColumnas");
      resetAreaButton = getButton("btnRestablecerAreaColumnas",
                                  null,
                                  "refrescar18",
                                  AbstractKeyHandler.getCtrlText(KeyEvent.VK_F9));
      getLabel("lblPosicionY");
      positionYField = getTextField("texPosicionY");
      resetPositionButton = getButton("btnRestablecerPosicionY",
                                      null,
                                      "refrescar18",
                                      AbstractKeyHandler.getCtrlText(KeyEvent.VK_F10));

      // ---- Pestaña Correo ----
      iniciarTab(tabbedPane, 3, "pnlCorreo");
      getPanel("pnlConfiguracionServidor");
      getPanel("pnlTipoConexion");
      sslRadio = getRadioButton("radSSLTLS", MailSecurity.SSL_TLS);
      sslRadio.addItemListener(modeListener);
      starttlsRadio = getRadioButton("radSTARTTLS", MailSecurity.STARTTLS);
      starttlsRadio.addItemListener(modeListener);
      oauth2Radio = getRadioButton("radOAuth2", MailSecurity.OAUTH2);
      oauth2Radio.addItemListener(modeListener);

      var noneRadio = getRadioButton("radNinguno", MailSecurity.NINGUNO);
      noneRadio.addItemListener(modeListener);
      // All four radios share one group, so the group taken from sslRadio's model also covers
      // noneRadio, which is not kept in a field.
      modeButtonGroup = ((DefaultButtonModel)sslRadio.getModel()).getGroup();

      trustedMailCheck = getCheckBox("chkCorreoFiable");
      receiptCheck = getCheckBox("chkAcuseRecibo", "chkAcuseRecibo.text");
      getLabel("lblServidor");
      serverField = getTextField("texServidor", "texServidor.toolTipText", false);
      getLabel("lblPuerto");
      portField = getTextField("texPuerto", "texPuerto.toolTipText");
      portField.setDocument(new NumericDocument());
      getLabel("lblServidorApoderado");
      proxyServerField = getTextField("texServidorApoderado", false);
      getLabel("lblPuertoApoderado", "Propiedades.lblPuerto.text");
      proxyPortField = getTextField("texPuertoApoderado");
      proxyPortField.setDocument(new NumericDocument());
      getLabel("lblUsuarioCorreo", "lblUsuario.text");
      mailUserField = getTextField("texUsuarioCorreo", "texUsuarioCorreo.toolTipText", false);
      getLabel("lblClave");
      passwordField = getPasswordField("texClave", "texClave.toolTipText");
      showPasswordToggle = getToggleButton("btnMostrarClave",
                                           "btnMostrarClave.toolTipText",
                                           "ocultar18",
                                           AbstractKeyHandler.getText(11));
      showPasswordToggle.setSelected(false);
      getLabel("lblRemitente", "lblRemitente.text");
      senderField = getTextField("texRemitente", "texRemitente.toolTipText");
      getLabel("lblNombre", "lblNombreRemitente.text");
      senderNameField = getTextField("texNombre", "texNombreRemitente.toolTipText");
      // Sharing the document keeps the sender name and the teacher name identical in both tabs.
      senderNameField.setDocument(userField.getDocument());
      getLabel("lblAsunto", "lblAsunto.text");
      subjectField = getTextField("texAsunto", "texAsunto.toolTipText");
      checkMailButton = getButton("btnComprobarCorreo", null,
                                  "correo22",
                                  AbstractKeyHandler.getText(41));

      // Configuración del cuerpo del mensaje
      getPanel("pnlConfiguracionCorreo");
      getLabel("lblCuerpo", "lblCuerpo.text");
      bodyEditor = getHtmlEditorPane("htmlCuerpo", "htmlCuerpo.toolTipText");

      // Botón de aceptar
      acceptButton = getButton("btnAceptar",
                               "btnAceptar.toolTipText",
                               "guardar22",
                               AbstractKeyHandler.getText(82));

      setTitle(getTitulo());
      // Sizes the dialog in relation to the application's general panel.
      MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
   }

   /**
    * Comprueba si es válida la ruta de ImageMagick.
    *
    * @return <code>true</code> si tiene una ruta válida
    */
   private boolean isImageMagickValid() {
      // Unboxes the flag written by checkImageMagickPath, so that check must already have run for
      // this field, as loadSettings does.
      return (Boolean) imageMagickDirField.getClientProperty("");
   }

   /**
    * Comprueba si es válida la ruta de MiKTeX.
    *
    * @return <code>true</code> si tiene una ruta válida
    */
   private boolean isMiKTeXValid() {
      return (Boolean) miKTeXDirField.getClientProperty("");
   }

   /**
    * @return <code>true</code> si se ha seleccionado OAuth2 como modo de
    *         conexión con el servidor de correo.
    */
   private boolean isOAuth2Selected() {
      // Reads the MailSecurity option of the selected radio in the group.
      if ((MailSecurity)MiscComponent.getSelectedOption(modeButtonGroup) == MailSecurity.OAUTH2) {
         return true;
      }

      return false;
   }

   /**
    * Mueve el foco al campo del servidor o del usuario en función del modo de
    * conexión con el correo.
    */
   private void focusServerOrUser() {
      // In OAuth2 mode the server field is disabled, so focus goes to the user field instead.
      if (isOAuth2Selected()) {
         mailUserField.requestFocus();
      } else {
         serverField.requestFocus();
      }
   }

   /**
    * Actualiza el estado del campo con la ruta de ImageMagick.
    */
   private void checkImageMagickPath() {
      // An empty path is invalid but keeps the normal background; only non-empty invalid text gets
      // the error colour. identifierField's background serves as the normal colour.
      var valid = ExamUtils.isImageMagickValid(imageMagickDirField.getText());

      imageMagickDirField.putClientProperty("", valid);
      imageMagickDirField.setBackground(!valid && !imageMagickDirField.isEmpty()
                                              ? AplTableCellRenderer.ERROR
                                              : identifierField.getBackground());
   }

   /**
    * Actualiza el estado del campo con la ruta de MiKTeX.
    */
   private void checkMiKTeXPath() {
      var valid = ExamUtils.isMiktexValid(miKTeXDirField.getText());

      miKTeXDirField.putClientProperty("", valid);
      miKTeXDirField.setBackground(!valid && !miKTeXDirField.isEmpty()
                                         ? AplTableCellRenderer.ERROR
                                         : identifierField.getBackground());
   }

   /**
    * Se encarga de mover el foco al componente principal de la pestaña.
    */
   private class TabChangeListener implements ChangeListener {
      /**
       * Runs on every tab change, including changes made by code, such as validation selecting the
       * tab of a failing field.
       */
      @Override
      public void stateChanged(final ChangeEvent e) {
         setFoco();
      }
   }

   /**
    * Selecciona la pestaña adecuada cuando el foco llega al panel de pestañas,
    * en función del componente que lo ha perdido.
    */
   private class TabFocusListener extends FocusAdapter {
      @Override
      public void focusGained(final FocusEvent e) {
         // The mapping follows the traversal order. Leaving the last control of a tab forward
         // selects the next tab. Leaving the first control of a tab backward selects the previous
         // tab and focuses its last enabled control.
         var oppositeComponent = e.getOppositeComponent();

         if (oppositeComponent != null) {
            if (oppositeComponent == sheetLanguageCombo
                  || oppositeComponent == spellCheckCheck
                  || oppositeComponent == dictionaryLanguageCombo) {
               // Forward moves from the last controls of the first tab, the Preguntas tab and
               // positionYField select the following tab. Leaving the body editor wraps back to
               // the first tab.
               tabbedPane.setSelectedIndex(1);
            } else if (oppositeComponent == baseLanguageCombo
                  || oppositeComponent == translateLanguageCombo
                  || oppositeComponent == googleKeyField) {
               tabbedPane.setSelectedIndex(2);
            } else if (oppositeComponent == positionYField) {
               tabbedPane.setSelectedIndex(3);
            } else if (oppositeComponent == bodyEditor.getEditorPane()) {
               tabbedPane.setSelectedIndex(0);
            } else if (oppositeComponent instanceof JRadioButton) {
               // Moving backward from a mail radio returns to the exams tab and focuses
               // positionYField, its last control.
               tabbedPane.setSelectedIndex(2);
               positionYField.requestFocus();
            } else if (oppositeComponent == omitHeaderCheck) {
               tabbedPane.setSelectedIndex(1);

               if (googleKeyField.isEnabled()) {
                  googleKeyField.requestFocus();
               } else if (translateLanguageCombo.isEnabled()) {
                  translateLanguageCombo.requestFocus();
               } else {
                  baseLanguageCombo.requestFocus();
               }
            } else if (oppositeComponent == latexCheck) {
               tabbedPane.setSelectedIndex(0);

               if (dictionaryLanguageCombo.isEnabled()) {
                  dictionaryLanguageCombo.requestFocus();
               } else {
                  sheetLanguageCombo.requestFocus();
               }
            } else if (oppositeComponent == userField) {
               tabbedPane.setSelectedIndex(3);
               bodyEditor.requestFocus();
            }
         }
      }
   }

   /**
    * Se encarga de habilitar o desactivar el campo de número de alumnos de la
    * configuración de estadísticas.
    */
   private class StatsCheckListener implements ItemListener {

      @Override
      public void itemStateChanged(final ItemEvent e) {
         // The event is ignored, so a null call from ajustarControles works. The count field and
         // its reset button follow the special-statistics check.
         statsStudentsField.setEnabled(specialStatsCheck.isSelected());
         refreshStudentsButton.setEnabled(specialStatsCheck.isSelected());
      }
   }

   /**
    * Se encarga de habilitar o desactivar los componentes de la traducción.
    */
   private class LanguageItemListener implements ItemListener {

      @Override
      public void itemStateChanged(final ItemEvent e) {
         // Each selection change fires a deselection event and a selection event. Acting only on
         // SELECTED refreshes the translation state once per change.
         if (e.getStateChange() == ItemEvent.SELECTED) {
            updateTranslateState();
         }
      }
   }

   /**
    * Manejador de teclado propio para las opciones del diálogo.
    */
   private class ShortcutKeyHandler extends DialogKeyHandler {
      private ShortcutKeyHandler() {
         super(PropertiesDialog.this);
      }

      @Override
      public void keyPressed(final KeyEvent e) {
         var component = e.getComponent();
         // The component is captured and the superclass handling runs before the dialog-specific
         // keys.
         super.keyPressed(e);

         // Modifiers are compared for equality, so only plain Ctrl with these keys matches;
         // Ctrl+Shift does not.
         if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
               && e.getKeyCode() == KeyEvent.VK_F6) {
            resetCancelledButton.doClick();
            e.consume();
         } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
               && e.getKeyCode() == KeyEvent.VK_F7) {
            resetIdentifierButton.doClick();
            e.consume();
         } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
               && e.getKeyCode() == KeyEvent.VK_F8) {
            resetSolidityButton.doClick();
            e.consume();
         } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
               && e.getKeyCode() == KeyEvent.VK_F9) {
            resetAreaButton.doClick();
            e.consume();
         } else if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK
               && e.getKeyCode() == KeyEvent.VK_F10) {
            resetPositionButton.doClick();
            e.consume();
         }

         // Códigos de acción del manejador de teclado
         switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
         // Toggles password visibility only while the mail tab is shown.
         case 11 -> {
            if (tabbedPane.getSelectedIndex() == 3) {
               showPasswordToggle.doClick();
            }
         }
         // On the first tab this resets the student count only when special statistics are on; on
         // the exams tab it resets the correct-answer threshold.
         case 13 -> {
            if (tabbedPane.getSelectedIndex() == 0 && specialStatsCheck.isSelected()) {
               refreshStudentsButton.doClick();
            } else if (tabbedPane.getSelectedIndex() == 2) {
               resetCorrectButton.doClick();
            }
         }
         // Opens the browse dialog that belongs to the focused path field; other components do
         // nothing.
         case 19 -> {
            if (component == directoryField) {
               browseDirButton.doClick();
            } else if (component == imageMagickDirField) {
               browseImageMagickButton.doClick();
            } else if (component == miKTeXDirField) {
               browseMiKTeXButton.doClick();
            } else if (component == headerImageField) {
               browseImageButton.doClick();
            }
         }
         case 30 -> checkMiKTeXButton.doClick();
         case 41 -> checkMailButton.doClick();
         case 82 -> acceptButton.doClick();
         // Inside either HTML editor these keys are left unconsumed so the editor keeps them;
         // elsewhere they fall through and are consumed.
         case 42, 43 -> {
            if (component == instructionsEditor || component == bodyEditor) {
               return;
            }
         }
         // Keys without an action here return before consume, so they keep their normal effect.
         default -> {
            return;
         }
         }

         // Reached for every handled action code, even when its condition was false, so the key is
         // swallowed in those cases too.
         e.consume();
      }

      /**
       * Actualiza la vista previa.
       */
      @Override
      public void keyReleased(final KeyEvent e) {
         var component = e.getComponent();

         // Refreshing on key release means the preview reflects the text after the keystroke has
         // been applied.
         if (component == symbolField
               || component == startCharsField || component == endCharsField
               || component == exampleField) {
            updatePreview();
         }
      }
   }

   /**
    * Se encarga de activar o desactivar los campos en función del tipo de
    * conexión con el servidor de correo.
    */
   private class MailModeListener implements ItemListener {
      @Override
      public void itemStateChanged(final ItemEvent e) {
         // A null event comes from ajustarControles. Real events are handled only on selection, so
         // the deselection of the previous radio does nothing.
         if (e == null || e.getStateChange() == ItemEvent.SELECTED) {
            var mailSecurity = (MailSecurity)MiscComponent.getSelectedOption(modeButtonGroup);
            var oauthSelected = isOAuth2Selected();

            // OAuth2 uses the host and port from oauthConfig, so the mail-server fields and
            // options are disabled in that mode.
            trustedMailCheck.setEnabled(!oauthSelected);
            receiptCheck.setEnabled(!oauthSelected);
            serverField.setEnabled(!oauthSelected);
            portField.setEnabled(!oauthSelected);
            proxyServerField.setEnabled(!oauthSelected);
            proxyPortField.setEnabled(!oauthSelected);

            // The port defaults to 25 (NINGUNO), becomes 465 for SSL_TLS, 587 for STARTTLS, or
            // oauthConfig's port for OAUTH2. For example, choosing STARTTLS writes 587 into the
            // port field.
            var port = "25";

            if (mailSecurity == MailSecurity.SSL_TLS) {
               port = "465";
            } else if (mailSecurity == MailSecurity.STARTTLS) {
               port = "587";
            } else if (mailSecurity == MailSecurity.OAUTH2) {
               port = oauthConfig.getPort();
            }

            // In OAuth2 mode the server field is overwritten with oauthConfig's host; other modes
            // keep the typed server.
            serverField.setText(mailSecurity == MailSecurity.OAUTH2 ? oauthConfig.getHost()
                                      : serverField.getText());
            // The port is written only for real events, so the port loaded on opening is not
            // replaced by the mode's default.
            if (e != null) {
               portField.setText(port);
            }
            // Focuses the server field, or the user field in OAuth2 mode, after every refresh,
            // including the null call from ajustarControles.
            focusServerOrUser();
         }
      }
   }
}
