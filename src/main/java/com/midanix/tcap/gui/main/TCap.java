package com.midanix.tcap.gui.main;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import app.exam.CourseGroup;
import app.exam.User;

import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.LookAndFeelSetup;

import app.alumnos.importacion.DbUpdater;
import app.alumnos.importacion.LicenseValidator;
import app.alumnos.importacion.StartupDialog;

import app.answersheet.AnswerSheetGenerationDialog;
import app.answersheet.AppWindow;
import app.answersheet.CorrectTestForm;
import app.answersheet.DeleteExamsDialog;
import app.answersheet.ExamClosingDialog;
import app.answersheet.ExamHistoryDialog;
import app.answersheet.GradesForm;
import app.answersheet.ListadoNotasReport;
import app.answersheet.RectifyForm;

import app.auth.ui.AuthPanel;
import app.auth.ui.BackupPanel;
import app.auth.ui.ConnectionDialog;
import app.auth.ui.DatabaseConnectPanel;
import app.auth.ui.GroupSelectionPanel;
import app.auth.ui.RegistrationPanel;
import app.auth.ui.TwoFactorDialog;

import app.bean.AppSettings;
import app.bean.GradesReport;
import app.bean.TCapSettings;

import app.db.DatabaseAdmin;

import app.enums.FileFormat;

import app.persistence.DatabaseManager;
import app.persistence.EncryptedDbcpDataSource;
import app.persistence.JpaConfig;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.base.type.Permiso;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.OptionDialog;
import com.midanix.components.misc.StackWindow;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.inet.jortho.FileUserDictionary;
import com.inet.jortho.SpellChecker;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Generated;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;

public class TCap extends JFrame implements ActionListener {

	private static final long serialVersionUID = 4586997145540271643L;
	/** Ruta al archivo de configuración de los diccionarios ortográficos */
	public static final String DICTIONARY_CONFIG_PATH = "/dictionaries/dictionaries.cnf"; //$NON-NLS-1$
	public static final String ICON_PATH = "/img/icono.png"; //$NON-NLS-1$
	public static final String ICON_PS_PATH = "/img/iconoPS.png"; //$NON-NLS-1$

	private static final String CARD_INICIO = "cardInicio"; //$NON-NLS-1$
	private static final String CARD_LOGO = "cardLogo"; //$NON-NLS-1$
	private static final String CARD_FICHA = "cardFicha"; //$NON-NLS-1$
	private static final String CARD_TEST = "cardTest"; //$NON-NLS-1$
	private static final String CARD_TEST_PS = "cardTestPS"; //$NON-NLS-1$

	/**
	 * SwingWorker para salir de la aplicación o de un diálogo de manera no bloqueante
	 */
	private class ExitWorker extends AbstractAplSwingWorker<Void, Void> {
		/** Flag para indicar si se quiere salir de la aplicación o retornar a la ventana principal */
		private final boolean exitRequested;

		/**
		 * @param salir Flag para indicar si se quiere salir de la aplicación o retornar a la ventana principal
		 */
		public ExitWorker(final boolean salir) {
			super();
			exitRequested = salir;
		}

		@Override
		public Void construct() throws Exception {
			// Nada que realizar
			return null;
		}

		@Override
		public void finished(final Void data) {
			if (exitRequested) {
				// Si se quiere salir se pregunta al usuario
				if ((isNull(currentDialog) || currentDialog.getEstado() == AbstractAplDialog.Estado.CLAVE
						|| currentDialog.getEstado() == AbstractAplDialog.Estado.CONSULTA)
						&& AplOptionPane.showDialog(TCap.this, Misc.getBundle("TCap.salirAplicacion"), Misc.getBundle("TCap.salir"), //$NON-NLS-1$ //$NON-NLS-2$
								3, AplOptionPane.Opcion.YES_NO, 1) == 0) {
					// Se guardan los ajustes y se sale
					saveSettings(true);
					System.exit(0); // Cerrar la aplicación
				}
			} else {
				// Se limpia el título de la ventana y el diálogo actual
				titleLabel.setText(null);
				currentDialog = null;
			}
		}
	}

	/** Listener del progreso de la actualización de la base de datos */
	class VersionProgressListener extends ProcessAdapter<String> {
		/** Flag para indicar si se ha actualizado la versión */
		boolean updated = false;

		/** Formulario de autenticación en el que se muestra el progreso */
		final AuthPanel statusListener;

		/**
		 * Constructor
		 * @param autenticacion Formulario de autenticación en el que se muestra el progreso
		 */
		public VersionProgressListener(final AuthPanel autenticacion) {
			super();
			statusListener = autenticacion;
		}

		@Override
		public void endProcess(final Exception e) {
			if (updated) {
				statusListener.setProgressText(Misc.getBundle("TCap.baseDatosActualizada")); //$NON-NLS-1$
			}
		}

		@Override
		public void notifyChunck(final String mensaje) {
			updated = true;
			statusListener.setProgressText(Misc.getBundle("TCap.actualizandoVersion", mensaje)); //$NON-NLS-1$
		}
	}

	/**
	 * Enumeración con los distintos roles de los usuarios
	 */
	public enum Role {

		/** Administrador */
		ADMINISTRADOR,
		/** Coordinador */
		COORDINADOR,
		/** Usuario sin privilegios de administración */
		TCAP;

		/**
		 * Obtiene el rol a partir de un usuario
		 *
		 * @param usuario Usuario cuyo rol se quiere obtener
		 * @return El rol del usuario en forma de cadena internacionalizada
		 */
		public static String fromUser(final User usuario) {
			if (usuario.isAdmin()) {
				return ADMINISTRADOR.getLabel();
			}
			if (usuario.isCoordinator()) {
				return COORDINADOR.getLabel();
			}
			return TCAP.getLabel();
		}

		/**
		 * Obtiene el texto internacionalizado del valor del enum
		 * @return El texto internacionalizado del valor del enum
		 */
		public String getLabel() {
			return Misc.getBundle("Rol." + name()); //$NON-NLS-1$
		}
	}

	/** Resultado de la validación de la base de datos */
	private enum ValidationResult {
		/** La validación ha finalizado sin errores y se procede a conectarse */
		OK,
		/** Para migrar debe crear una nueva base de datos */
		MIGRAR,
		/** Se debe aplicar una nueva actualización */
		ACTUALIZAR,
	}

	/** Color del BevelBorder */
	protected static final Color BEVEL_SHADOW = new Color(180, 0, 0);
	/** Color del BevelBorder */
	private static final Color BEVEL_HIGHLIGHT = new Color(190, 42, 42);

	/** Descripción de la URL de conexión a la base de datos */
	public static String dbSchema;
	/** Login del usuario para acceder a la base de datos */
	public static String dbUser;
	/** Clave de acceso del usuario para acceder a la base de datos */
	public static String dbPassword;

	private UsuarioRepository usuarioRepository;

	/** Botón de las {@link PropertiesDialog Opciones} */
	private JButton propertiesButton;
	/** Botón de {@link AboutDialog Acerca de} */
	private JButton aboutButton;
	/** Botón de {@link UsuarioForm Usuarios} */
	private JButton usersButton;
	/** Botón de {@link GroupForm Grupos} */
	private JButton groupsButton;
	/** Botón para {@link GroupSelectionPanel Cambiar de grupo} */
	private JButton changeGroupButton;
	/** Botón de {@link CentroForm Centros} */
	private JButton centersButton;
	/** Botón de {@link AsignaturaForm Asignaturas} */
	private JButton subjectsButton;
	/** Botón de {@link AlumnoForm Alumnos} */
	private JButton studentsButton;
	/** Botón de {@link QuestionEditorForm Preguntas} */
	private JButton questionsButton;
	/** Botón que muestra el submenú de pruebas */
	private JButton testButton;
	/** Botón de extensiones */
	private JButton extensionsButton;
	/** Botón de {@link AppWindow Prueba} */
	private JButton printTestButton;
	/** Botón de {@link AnswerSheetGenerationDialog Hojas de respuestas} */
	private JButton answerSheetButton;
	/** Botón de {@link RectifyForm Rectificar} */
	private JButton rectifyButton;
	/** Botón de {@link CorrectTestForm Corregir} */
	private JButton correctButton;
	/** Botón de {@link GradesForm Notas} */
	private JButton gradesButton;
	/** Botón de {@link ListadoNotasReport Listado de notas} */
	private JButton gradesListButton;
	/** Botón de {@link ExamHistoryDialog Historial} */
	private JButton historyButton;
	/** Botón de {@link ExamClosingDialog Cerrar pruebas} */
	private JButton closeTestsButton;
	/** Botón {@link DeleteExamsDialog Borrar todo} */
	private JButton deleteTestsButton;
	private JButton surveySheetButton;
	private JButton interpretSurveyButton;
	private JButton formSheetButton;
	private JButton interpretFormButton;

	/** Contexto de Spring con todos los beans */
	public static GenericApplicationContext springContext;

	/** Configuración de la aplicación almacenada en la carpeta de usuario */
	public TCapSettings settingsBean;

	/** Lista con las opciones de conexión */
	public List<String> connectionOptions;
	/** Modo de trabajo con la aplicación (crear o normal) */
	public boolean createMode;

	/** La licencia que se esté utilizando */
	public License license;

	/** Panel actualmente visible en la parte izquierda de la ventana */
	protected Object currentForm;

	/** Utilizado para generar formularios bind con Swing */
	protected FormCreator formCreator;

	/** Mapa de los idiomas disponibles */
	private static Map<String, Locale> availableLocales = new HashMap<>();

	/** Una instancia de esta clase */
	private static TCap instance;

	/** Ventana interna actualmente visible */
	private AbstractAplDialog currentDialog;

	/** {@link JLabel Etiqueta} con el título con el nombre del formulario de la ventana interna */
	private JLabel titleLabel;
	/** {@link JLabel Etiqueta} con el título con el nombre del formulario de la ventana inicial */
	private JLabel homeTitleLabel;
	/** {@link JLabel Etiqueta} con el aviso sobre la antigüedad de la última copia de seguridad */
	private JLabel copyWarningLabel;

	/** {@link JPanel Panel} de la ventana interna */
	private JPanel fichaPanel;
	/** {@link JPanel Panel} general de la ventana */
	private JPanel generalPanel;
	/** {@link JPanel Panel} de inicio de la ventana */
	private JPanel inicioPanel;
	/** {@link JPanel Panel} del submenú de pruebas de la ventana */
	private JPanel submenuPanel;

	/** Formulario para la autenticación */
	private AuthPanel authForm;

	/** Formulario de {@link QuestionEditorForm preguntas} */
	private QuestionEditorForm questionsForm;

	/** Formulario de edición de {@link AlumnoForm alumnos} */
	private AlumnoForm studentsForm;

	/** Clave de acceso con la que se valida la contraseña introducida */
	private String expectedPassword = null;
	/** Versión de la aplicación */
	private String appVersion = null;
	/** Versión de la base de datos */
	private String dbVersion = null;
	/** Versión que se muestra en el título de la ventana */
	private String displayVersion = null;
	/** Datos devueltos por la validación de la licencia */
	private String[] migrationScripts = null;

	/** Array de botones que se activan según la licencia */
	private final JButton[] licensedButtons = new JButton[6];

	/** Listado de los botones grandes del menú principal */
	private final List<JButton> textButtons = new ArrayList<>();

	/** Manejador de teclas */
	protected final ExitKeyHandler keyHandler = new ExitKeyHandler();

	/**
	 * Constructor
	 */
	public TCap() {
		super();

		instance = this;
		setIconImage(new ImageIcon(getClass().getResource(getEdition() == null ? ICON_PATH : ICON_PS_PATH)).getImage());

		loadSettings();
		LookAndFeelSetup.applyLookAndFeel();

		initForm();
		disableLicensedButtons();
		startupFlow(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Component source = (Component) e.getSource();

		// Manejo de los botones de texto
		if (textButtons.contains(source)) {
			textButtons.forEach(button -> button.setFont(new Font("Verdana", Font.PLAIN, 11))); //$NON-NLS-1$
			((JButton) source).setFont(new Font("Verdana", Font.BOLD, 11)); //$NON-NLS-1$
		}

		if (source == propertiesButton) {
			// Opciones
			((PropertiesDialog) resolveBean("propiedades", PropertiesDialog.class, this, settingsBean)).setVisible(true); //$NON-NLS-1$
			if (nonNull(currentDialog)) {
				currentDialog.setFoco();
				if (currentDialog instanceof QuestionEditorForm) {
					((QuestionEditorForm) currentDialog).recargarPregunta();
				}
			}
		} else if (source == aboutButton) {
			// Diálogo "Acerca de"
			new AboutDialog(this);
			if (nonNull(currentDialog)) {
				currentDialog.setFoco();
			}
		} else if (source == usersButton) {
			openUsers();
		} else if (source == groupsButton) {
			openGroups();
		} else if (source == changeGroupButton) {
			showGroupSelection();
		} else {

			if (nonNull(currentDialog)) {
				currentDialog.salir();
				if (nonNull(currentDialog) && (currentDialog.getEstado() == AbstractAplDialog.Estado.CLAVE
						|| currentDialog.getEstado() == AbstractAplDialog.Estado.CONSULTA)) {
					currentDialog.setEstado(AbstractAplDialog.Estado.CLAVE);
					currentDialog.salir();
				}
			}
			final Boolean submenu = (Boolean) ((JPanel) source.getParent()).getClientProperty("submenu"); //$NON-NLS-1$
			submenuPanel.setVisible(source == testButton || Misc.equals(submenu, Boolean.TRUE));

			if (source == centersButton) {
				showDialog( //
						(CentroForm) resolveBean("centros", CentroForm.class, this)); //$NON-NLS-1$
			} else if (source == subjectsButton) {
				showDialog( //
						(AsignaturaForm) resolveBean("asignaturas", AsignaturaForm.class, this)); //$NON-NLS-1$
			} else if (source == studentsButton) {
				studentsForm = (AlumnoForm) resolveBean("alumnos", AlumnoForm.class, this); //$NON-NLS-1$
				showDialog(studentsForm);
			} else if (source == questionsButton) {
				questionsForm = (QuestionEditorForm) resolveBean("preguntas", QuestionEditorForm.class, this); //$NON-NLS-1$
				showDialog(questionsForm);
			} else if (source == testButton) {
				fichaPanel.removeAll();
				currentDialog = null;
				((CardLayout) submenuPanel.getLayout()).show(submenuPanel, getEdition() == null ? CARD_TEST : CARD_TEST_PS);
				focusCurrent();
			} else if (source == extensionsButton) {
				fichaPanel.removeAll();
				currentDialog = null;
			} else if (source == printTestButton) {
				showDialog( //
						(AppWindow) resolveBean("generarPrueba", AppWindow.class, this)); //$NON-NLS-1$
			} else if (source == answerSheetButton) {
				showDialog( //
						(AnswerSheetGenerationDialog) resolveBean("generarHojaRespuestas", AnswerSheetGenerationDialog.class, this)); //$NON-NLS-1$
			} else if (source == rectifyButton) {
				showDialog( //
						(RectifyForm) resolveBean("rectificar", RectifyForm.class, this)); //$NON-NLS-1$
			} else if (source == correctButton) {
				showDialog( //
						(CorrectTestForm) resolveBean("corregirPrueba", CorrectTestForm.class, this)); //$NON-NLS-1$
			} else if (source == gradesButton) {
				showDialog( //
						(GradesForm) resolveBean("notas", GradesForm.class, this)); //$NON-NLS-1$
			} else if (source == gradesListButton) {
				showDialog( //
						(ListadoNotasReport) resolveBean("listadoNotas", ListadoNotasReport.class, this)); //$NON-NLS-1$
			} else if (source == historyButton) {
				showDialog( //
						(ExamHistoryDialog) resolveBean("historialPruebas", ExamHistoryDialog.class, this)); //$NON-NLS-1$
			} else if (source == closeTestsButton) {
				showDialog( //
						(ExamClosingDialog) resolveBean("cerrarPruebas", ExamClosingDialog.class, this)); //$NON-NLS-1$
			} else if (source == deleteTestsButton) {
				showForm( //
						(DeleteExamsDialog) resolveBean("borrarPruebas", DeleteExamsDialog.class, this), true); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Muestra el registro, la conexión, la creación de la base de datos o la autenticación según la configuración
	 *
	 * @param registro Indica si se debe realizar el registro
	 */
	public void startupFlow(final boolean registro) {
		if (registro && isNull(ExamConfig.getInstance().getMailAddress())) {
			// Se muestra el formulario de registro
			showPanel( //
					new RegistrationPanel(), //
					Misc.getBundle("Registro.title")); //$NON-NLS-1$
		} else if (ExamConfig.getInstance().isTitleCase()) {
			if (ExamConfig.getInstance().isSchema()) {
				showPanel( //
						// Se muestra el diálogo de conexión
						new ConnectionDialog(), //
						Misc.getBundle("Conexion.title")); //$NON-NLS-1$
			} else {
				// Formulario de migración
				if (currentForm instanceof DatabaseConnectPanel) {
					saveSettings(true);
					System.exit(0);
				} else {
					showPanel( //
							new DatabaseConnectPanel(ExamConfig.getInstance().getMailAddress(), registro), //
							Misc.getBundle("ConectarBD.title.crear")); //$NON-NLS-1$
				}
			}
		} else {
			startAuthentication();
		}
	}

	public void handleKeyPressed(final KeyEvent e) {
		keyHandler.keyPressed(e);
	}

	/**
	 * Obtiene el formulario de {@link AlumnoForm alumnos}
	 *
	 * @return El formulario de {@link AlumnoForm alumnos}
	 */
	public AlumnoForm getStudentsForm() {
		return studentsForm;
	}

	/**
	 * Registra, recupera e inicializa un bean
	 *
	 * @param beanName Nombre del bean
	 * @param clazz Clase del bean
	 * @param args Argumentos para el constructor del bean
	 * @return El bean inicializado
	 */
	public static <T> T resolveBean(final String beanName, final Class<T> clazz, final Object... args) {
		if (!springContext.containsBean(beanName)) {
			springContext.registerBean(beanName, clazz);
		}
		return args.length > 0 ? springContext.getBean(clazz, args) : springContext.getBean(clazz);
	}

	/**
	 * Obtiene el mapa con los idiomas disponibles
	 *
	 * @return El mapa con los idiomas disponibles
	 */
	public static Map<String, Locale> getAvailableLocales() {
		if (availableLocales.isEmpty()) {
			String[] isoLanguages = Locale.getISOLanguages();
			for (String code : isoLanguages) {
				if (ExamUtils.getLanguages().contains(code)) {
					Locale locale = new Locale(code);
					String displayName = Misc.firstToUpper(locale.getDisplayLanguage(locale));
					availableLocales.put(displayName, locale);
				}
			}
		}
		return availableLocales;
	}

	/**
	 * Obtiene la instancia de la ventana de la aplicación
	 *
	 * @return La instancia de la ventana de la aplicación
	 */
	public static TCap getInstance() {
		return instance;
	}

	/**
	 * Obtiene los datos devueltos por la validación de la licencia
	 *
	 * @return Los datos devueltos por la validación de la licencia
	 */
	public String[] getMigrationScripts() {
		return migrationScripts;
	}

	/**
	 * Obtiene del panel general de la ventana
	 *
	 * @return El panel general de la ventana
	 */
	public Component getGeneralPanel() {
		return generalPanel;
	}

	/**
	 * Obtiene el formulario de {@link QuestionEditorForm preguntas}
	 *
	 * @return El formulario de {@link QuestionEditorForm preguntas}
	 */
	public QuestionEditorForm getQuestionsForm() {
		return questionsForm;
	}

	/**
	 * Obtiene el nombre de la edición; {@code null} en la edición base
	 */
	public String getEdition() {
		return null;
	}

	/**
	 * Guarda los ajustes de la aplicación en la carpeta de usuario
	 *
	 * @param salir Indica si se debe salir de la aplicación
	 */
	public void saveSettings(final boolean salir) {
		// Se crea la ruta si no existe
		if (ExamConfig.getInstance().isTitleCase() && (new File(Misc.getHomeDir()).exists() || new File(Misc.getHomeDir()).mkdirs())) {
			if (salir && this.getExtendedState() == MAXIMIZED_BOTH) {
				Rectangle maximumSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				setSize(maximumSize.width, maximumSize.height);
			}
			settingsBean.setScreenWidth(this.getSize().width);
			settingsBean.setScreenHeight(this.getSize().height);
			settingsBean.setSchema(ExamConfig.getInstance().isSchema());
			settingsBean.setEmail(ExamConfig.getInstance().getMailAddress());
			settingsBean.setAskLanguage(ExamConfig.getInstance().isPreguntarIdioma());
			settingsBean.setGroupId(isNull(ExamConfig.getInstance().getGroup()) ? null : ExamConfig.getInstance().getGroup().getId());
			settingsBean.setWarningDays(ExamConfig.getInstance().getWarningDays());
			if (nonNull(ExamConfig.getInstance().getDatabase())) {
				Set<String> teams = settingsBean.getTeams();
				if (isNull(teams)) {
					teams = new HashSet<>();
				}
				teams.add(ExamConfig.getInstance().getDatabase().substring(0, ExamConfig.getInstance().getDatabase().lastIndexOf(":"))); //$NON-NLS-1$
				settingsBean.setTeams(teams);
			}
			settingsBean.setDatabase(ExamConfig.getInstance().getDatabase());
			if (isNull(settingsBean.getDirectory())) {
				settingsBean.setDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getPath());
			}

			settingsBean.setCenterId(ExamConfig.getInstance().getCenterId());
			settingsBean.setSubjectId(ExamConfig.getInstance().getSubjectId());
			settingsBean.setCourseId(ExamConfig.getInstance().getCourseId());
			settingsBean.setExamId(ExamConfig.getInstance().getExamId());

			Misc.saveBean(Misc.getConfigFilename(), settingsBean);
		}
	}

	/**
	 * Guarda la fecha actual como fecha de la copia de seguridad del esquema
	 */
	public void saveLastAccess() {
		Map<String, Date> dates = settingsBean.getCopyDates();
		if (isNull(dates)) {
			dates = new HashMap<>();
		}
		dates.put(DatabaseAdmin.getSchema(), new Date());
		settingsBean.setCopyDates(dates);
		Misc.saveBean(Misc.getConfigFilename(), settingsBean);
	}

	/**
	 * Guarda los ajustes necesarios para la autenticación cuando la base de datos todavía no está creada
	 */
	public void saveFallbackSettings() {
		settingsBean.setBaseLanguage(ExamConfig.getInstance().getBaseLanguage());
		settingsBean.setAskLanguage(false);
		Misc.saveBean(Misc.getConfigFilename(), settingsBean);
	}

	/**
	 * Habilita los botones cuyo tipo de licencia coincide
	 */
	public void updateMenuState() {
		propertiesButton.setEnabled(true);
		aboutButton.setEnabled(true);
		for (JButton button : licensedButtons) {
			button.setEnabled(((ExamUtils.ModuleAccess) button.getClientProperty("")).hasAccess()); //$NON-NLS-1$
		}
	}

	/**
	 * Rellena la interfaz con valores de la sesión
	 */
	public void initializeSession() {
		// Si no se obtiene la versión de la aplicación se utiliza la de la base de datos
		if (appVersion.isEmpty()) {
			appVersion = dbVersion;
		}

		updateTitle();
		license = new License(getMigrationScripts()[1]);
		MiscComponent.setButtonIcon(aboutButton, license.getIconName());

		displayVersion = appVersion;
		createMode = false;
		ExamConfig.getInstance().setVersion(displayVersion);
		saveSettings(false);
		initializeGroup(true);
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(() -> {

			Thread.setDefaultUncaughtExceptionHandler(new StackWindow( //
					Misc.getComponentBundle("StackWindow.title"), 500, 350)); //$NON-NLS-1$
			new TCap().setVisible(true);
		});
	}

	/**
	 * Muestra un diálogo indicando que es necesario activar la aplicación
	 */
	public void showEvaluationMessage() {
		AplOptionPane.showDialog( //
				this, //
				Misc.getBundle("TCap.evaluacion"), //$NON-NLS-1$
				Misc.getBundle("msg.informacion"), //$NON-NLS-1$
				1);
	}

	/**
	 * Inicia el formulario de autenticación
	 */
	public void startAuthentication() {
		String appName = "GexCat" + (getEdition() == null ? "" : "PS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (!ExamConfig.getInstance().isTitleCase() || createMode) {
			// Se pregunta por el modo de trabajo
			clearInicioPanel();
			StartupDialog.StartOption option = new StartupDialog(createMode ? null : appName).getSelectedOption();
			if (isNull(option)) {
				// Se sale de la aplicación si se cancela la opción
				System.exit(0);
			} else if (option == StartupDialog.StartOption.CREAR) {
				// Se muestra el formulario de migración
				ExamConfig.getInstance().setSchema(true);
				showPanel( //
						new DatabaseConnectPanel(ExamConfig.getInstance().getMailAddress(), !createMode), //
						Misc.getBundle("ConectarBD.title.crear")); //$NON-NLS-1$
				return;
			} else if (option == StartupDialog.StartOption.CONECTAR) {
				ExamConfig.getInstance().setTitleCase(true);
			}
		}

		// Autenticación
		if (isNull(authForm)) {
			authForm = new AuthPanel(this);
		}

		// Se rellenan las opciones de conexión
		if (ExamConfig.getInstance().isTitleCase()) {
			authForm.fillFields(connectionOptions);
		}

		showPanel( //
				authForm, //
				ExamConfig.getInstance().isTitleCase() ? //
						Misc.getBundle("Autenticacion.title") : Misc.getBundle("Autenticacion.title.conexion", appName)); //$NON-NLS-1$ //$NON-NLS-2$
		authForm.setBusy(false);
	}

	public void showStatus(final String clase, final String titulo) {
	}

	/**
	 * Muestra la ventana interior indicada
	 *
	 * @param ficha Ventana interior
	 */
	public void showDialog(final AbstractAplDialog ficha) {
		showForm(ficha, false); // Sin comprobar el modo de evaluación
	}

	/**
	 * Muestra la ventana interior indicada
	 *
	 * @param ficha Ventana interior
	 * @param check Indica si se comprueba el modo de evaluación
	 */
	public void showForm(final AbstractAplDialog ficha, final boolean check) {
		if (check) {
			if (ExamConfig.getInstance().isModoEvaluacion()) {
				showEvaluationMessage();
				return;
			}
		}

		if (nonNull(currentDialog)) {
			currentDialog.dispose();
		}
		currentDialog = ficha;
		currentDialog.setPermiso(Permiso.CONTROL_TOTAL);

		fichaPanel.removeAll();
		copyWarningLabel.setVisible(false);

		Dimension screenSize = ficha.getPreferredSize();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		int maxHeight = (int) (((getGraphicsConfiguration().getBounds().height) - (screenInsets.top) - (screenInsets.bottom)) //
				* (ficha instanceof QuestionEditorForm ? 1 : 0.75));

		// Si es el formulario de los alumnos o el de editor de preguntas se cargan los datos
		// antes de mostrar la ventana
		if (ficha instanceof AlumnoForm) {
			((AlumnoForm) ficha).cargarAlumnoPendiente();
		} else if (ficha instanceof QuestionEditorForm) {
			((QuestionEditorForm) ficha).recargarPregunta();
		}

		if (screenSize.height + titleLabel.getPreferredSize().height + 10 > maxHeight) {
			// Se muestra en una ventana de tamaño maximizado
			MiscComponent.setWindowSize(ficha, MAXIMIZED_BOTH);
			ficha.setTitle(ficha.getTitulo());
			ficha.setVisible(true);
		} else {
			// Se muestra el formulario
			((CardLayout) generalPanel.getLayout()).show(generalPanel, CARD_FICHA);
			JPanel contentPane = ((JPanel) ficha.getContentPane());
			contentPane.setBorder(new BevelBorder(BevelBorder.RAISED, BEVEL_HIGHLIGHT, BEVEL_HIGHLIGHT, BEVEL_SHADOW, BEVEL_SHADOW));

			fichaPanel.add(contentPane, "cell 0 2,alignx center,growx 0"); //$NON-NLS-1$
			ficha.pack();
			this.setFocusTraversalPolicy(ficha.getFocusTraversalPolicy());
			ficha.setFoco();
			titleLabel.setText(ficha.getTitulo());

			fichaPanel.add(titleLabel, "cell 0 1,alignx center,growx 0"); //$NON-NLS-1$
			fichaPanel.updateUI();
		}
	}

	/**
	 * Muestra el panel indicado en la parte izquierda de la interfaz
	 *
	 * @param formulario Formulario que contiene el panel
	 * @param titulo Título del panel
	 */
	public void showPanel(final Object formulario, final String titulo) {
		JPanel panel = formulario instanceof JPanel ? (JPanel) formulario : ((JPanel) ((AbstractAplDialog) formulario).getContentPane().getComponent(0));
		currentForm = formulario;
		clearInicioPanel();
		homeTitleLabel.setText(titulo);

		panel.setBorder(new BevelBorder(BevelBorder.RAISED, BEVEL_HIGHLIGHT, BEVEL_HIGHLIGHT, BEVEL_SHADOW, BEVEL_SHADOW));

		inicioPanel.add(panel, getEdition() == null || !(formulario instanceof BackupPanel) ? "cell 0 4" : "cell 0 4,alignx center,growx 0"); //$NON-NLS-1$ //$NON-NLS-2$
		setFocusTraversalPolicy(formulario instanceof JPanel ? //
				panel.getFocusTraversalPolicy() : //
				((AbstractAplDialog) formulario).getFocusTraversalPolicy());
		focusCurrent();
		inicioPanel.updateUI();
	}

	/**
	 * Muestra el logo
	 */
	public void showLogo() {
		((CardLayout) generalPanel.getLayout()).show(generalPanel, CARD_LOGO);
		copyWarningLabel.setVisible(nonNull(copyWarningLabel.getClientProperty("")));
		currentDialog = null;
		focusCurrent();
	}

	/**
	 * Establece la clave de acceso con la que se valida la contraseña introducida
	 *
	 * @param claveCorrecta Clave de acceso correcta
	 */
	public void setExpectedPassword(final String claveCorrecta) {
		expectedPassword = claveCorrecta;
	}

	public void completeLogin() {
		User user = ExamConfig.getInstance().getUser();
		if (!user.isAdmin()) {
			user.setCoordinator(usuarioRepository.existsCoordinadorInGrupo(user.getId(), ExamConfig.getInstance().getGroup().getId()));
			ExamConfig.getInstance().setUser(user);
		}
		authForm.saveConfig(settingsBean);
		updateAdminButtons();
	}

	public void clearMigrationScripts() {
		migrationScripts = null;
	}

	/**
	 * Valida e instala o actualiza el esquema de la base de datos
	 *
	 * @param email Dirección de correo electrónico con el que se ha realizado el login, útil para obtener la licencia
	 * @param password Contraseña de acceso a la base de datos
	 */
	public void validateAndConnect(final String email, final String password) {
		boolean local = ExamConfig.getInstance().isTitleCase();
		new AbstractAplSwingWorker<ValidationResult, Integer>("TCap.validar") { //$NON-NLS-1$

			@Override
			protected ValidationResult construct() throws Exception {
				String userName = null;
				synchronized (this) {
					ExamConfig.getInstance().setMailAddress(email.toLowerCase(Locale.ENGLISH));
					appVersion = readAppVersion();
					userName = ExamConfig.getInstance().getMailAddress().split("@")[0]; //$NON-NLS-1$

					if (isNull(expectedPassword)) {
						if (local) {

							DatabaseAdmin.setHost(authForm.getHost());
							DatabaseAdmin.setPort(authForm.getPort());
							DatabaseAdmin.setSchema(authForm.getSchema());
							DatabaseAdmin.adminUser = userName;
							DatabaseAdmin.adminPassword = password;

							if (new DatabaseAdmin().testConnection()) {
								if (isNull(connectionOptions)) {
									connectionOptions = new DatabaseAdmin().listSchemas();
								}
								dbSchema = authForm.getUrl();
								dbUser = userName;
								dbPassword = password;
								springContext = new AnnotationConfigApplicationContext(JpaConfig.class);
								loadUsuarioRepository();
							}
						} else {
							EncryptedDbcpDataSource.setEncryptionKey(password);
							SQLException loginError = DatabaseManager.loginWithKey(password);
							if (nonNull(loginError)) {
								throw new ProcessException( //
										Misc.getBundle("SocketValidator.validator") + (loginError.getNextException().getErrorCode() == 20000 ? "| 27" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}

						// Se guarda la clave correcta
						expectedPassword = password;
					} else {
						// Se valida la contraseña indicada con la clave de acceso correcta
						if (!expectedPassword.equals(password)) {
							throw new ProcessException(Misc.getBundle("SocketValidator.validator") + "| 27"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}

					// Se obtiene la conexión
					Connection connection = openConnection();

					if (local) {
						// Si hay actualizaciones pendientes se pregunta si se aplican
						if (!authForm.isValidated() && DbUpdater.hasMigrations()) {
							if ((Integer) ask((OptionDialog) new AplOptionPane(authForm, createUpdateMessage(), Misc.getBundle("msg.aviso"), 2)) //$NON-NLS-1$
									== 0) {
								ExamConfig.getInstance().setActualizarDb(true);
								return ValidationResult.ACTUALIZAR;
							}
							return null;
						}

						loadUserSession(userName);

						// Se obtiene la versión de la base de datos actual
						dbVersion = readDbVersion(connection);
					} else {
						// Se actualiza la base de datos si procede y se obtiene la versión actualizada
						dbVersion = DbUpdater.applyUpdates(new VersionProgressListener(authForm), getEdition() != null);
					}

					// Se obtiene la licencia según la versión de acuerdo con la base de datos
					migrationScripts = (new LicenseValidator()).validate( //
							connection, ExamConfig.getInstance().getMailAddress(), appVersion, getEdition() != null);
					authForm.setValidated(true);

					currentForm = null;
					if (!local) {
						expectedPassword = null;
						return ValidationResult.MIGRAR;
					}

					return ValidationResult.OK;
				}
			}

			/**
			 * Obtiene la conexión a la base de datos
			 *
			 * @return La conexión a la base de datos
			 * @throws SQLException Si se produce un error al abrir la conexión
			 */
			private Connection openConnection() throws SQLException {
				if (local) {
					DatabaseAdmin db = new DatabaseAdmin();

					// Si no hay una conexión abierta se conecta
					Connection con = db.getConnection();
					if (nonNull(con)) {
						return con;
					}
					db.connect();
					return db.getConnection();
				}
				return LoginContext.getConnection();
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				String text = e.getLocalizedMessage();
				String dialogTitle = null;
				if (e.getCause() instanceof ExceptionInInitializerError) {
					// Errores de validación o de creación de los beans de Spring
					final Throwable exception = ((ExceptionInInitializerError) e.getCause()).getException();
					String property = null;
					if (exception instanceof BeanDefinitionParsingException) {
						property = "TCap.errorValidar"; //$NON-NLS-1$
					} else if (exception instanceof BeanCreationException) {
						property = "TCap.errorConfigurar"; //$NON-NLS-1$
					}
					if (nonNull(property)) {
						if (isNull(exception.getCause().getCause())) {
							text = Misc.getBundle(property, exception.getCause().getLocalizedMessage());
						} else {
							text = Misc.getBundle(property, exception.getCause().getCause().getLocalizedMessage());
						}
					}
				} else if (e instanceof SQLInvalidAuthorizationSpecException) {
					Matcher matcher = Pattern.compile("user ((?:'[^']+'@'[^']+'))").matcher(text); //$NON-NLS-1$
					String usuario = matcher.find() ? matcher.group(1) : DatabaseAdmin.adminUser;
					text = Misc.getBundle("msg.accesoDenegado", usuario); //$NON-NLS-1$
				} else if (e instanceof SQLNonTransientConnectionException) {
					text = Misc.getBundle("TCap.errorUrl", authForm.getHost(), authForm.getPort()); //$NON-NLS-1$
				} else if (e instanceof InfrastructureException) {
					text = e.getLocalizedMessage();
				} else if (e instanceof SQLSyntaxErrorException && ((SQLSyntaxErrorException) e).getSQLState().equals("42000")) //$NON-NLS-1$
				{
					text = Misc.getBundle("TCap.errorEsquema", authForm.getSchema()); //$NON-NLS-1$
				} else if (e.getCause() instanceof SQLException) {
					if (isNull(((SQLException) e.getCause()).getNextException())) {
						text = ((SQLException) e.getCause()).getMessage();
					} else {
						text = ((SQLException) e.getCause()).getNextException().getMessage();
					}
				} else if (e instanceof ProcessException) {
					String[] content = text.split("\\|"); //$NON-NLS-1$
					text = content[0];
					dialogTitle = !local && content.length > 1 ? content[1].substring(content[1].indexOf(":") + 2) : null; //$NON-NLS-1$
				}

				JOptionPane.showMessageDialog(authForm, //
						text, //
						isNull(dialogTitle) ? //
								Misc.getBundle("msg.aviso") //$NON-NLS-1$
								: Misc.getBundle( //
										"TCap.msg.error", //$NON-NLS-1$
										dialogTitle, //
										appVersion.isEmpty() ? "Desarrollo" : appVersion),
						JOptionPane.WARNING_MESSAGE);
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
			}

			@Override
			protected void finished(final ValidationResult data) {
				if (isNull(data)) {
					authForm.setBusy(false);
					authForm.focusFirstEmpty();
				} else if (data == ValidationResult.MIGRAR) {
					showPanel( //
							new DatabaseConnectPanel(ExamConfig.getInstance().getMailAddress(), password), //
							Misc.getBundle("ConectarBD.title.migrar")); //$NON-NLS-1$
				} else if (data == ValidationResult.ACTUALIZAR) {
					authForm.connect();
				} else {
					new TwoFactorDialog(authForm);
				}
			}
		}.queue(this);
	}

	/**
	 * Deshabilita los botones reservados para licencias especiales
	 */
	protected void disableLicensedButtons() {
		for (JButton button : licensedButtons) {
			button.setEnabled(false);
		}

	}

	/**
	 * Muestra un aviso en la ventana si el usuario no ha creado una copia durante los días indicados en la opción 'Días de aviso de copia'
	 */
	protected void showCopyWarning() {
		Map<String, Date> dates = settingsBean.getCopyDates();
		if (isNull(dates) || dates.get(DatabaseAdmin.getSchema()) == null) {
			return;
		}
		Date date = dates.get(DatabaseAdmin.getSchema());
		if ((new Date().getTime() - date.getTime()) / (24 * 60 * 60 * 1000L) > ExamConfig.getInstance().getWarningDays()
				&& ExamConfig.getInstance().getWarningDays() != 0) {
			copyWarningLabel.setText( //
					Misc.getBundle("TCap.lblAvisoCopia.text", Misc.formatDate(date))); //$NON-NLS-1$
			copyWarningLabel.putClientProperty("", true); //$NON-NLS-1$
			copyWarningLabel.setVisible(true);
		} else {
			copyWarningLabel.setText(null);
			copyWarningLabel.putClientProperty("", false); //$NON-NLS-1$
			copyWarningLabel.setVisible(false);
		}
	}

	/**
	 * Obtiene el valor con el que se configura la aplicación; {@code null} por defecto
	 *
	 * @return El valor con el que se configura la aplicación
	 */
	protected String getLicenseKey() {
		return null;
	}

	/**
	 * Crea un botón con icono y texto
	 *
	 * @param btn Id del botón
	 * @param icono Icono del botón
	 * @return El botón configurado y con contenido textual
	 */
	protected JButton createButton(final String btn, final String icono) {
		return buildButton(btn, icono, true, null);
	}

	/**
	 * Crea un botón indicando si lleva texto
	 *
	 * @param btn Id del botón
	 * @param icono Icono del botón
	 * @param isTexto Indica si el botón debe llevar texto
	 * @return El botón configurado
	 */
	protected JButton createTextButton(final String btn, final String icono, final boolean isTexto) {
		return buildButton(btn, icono, isTexto, null);
	}

	/**
	 * Crea un botón reservado para una licencia concreta
	 *
	 * @param btn Id del botón
	 * @param icono Icono del botón
	 * @param tipoLicencia Licencia para la que se reserva el botón
	 * @return El botón creado
	 */
	protected JButton createLicensedButton(final String btn, final String icono, final ExamUtils.ModuleAccess tipoLicencia) {
		return buildButton(btn, icono, true, tipoLicencia);
	}

	/**
	 * Procesamiento común para crear botones
	 *
	 * @param btn Id del botón
	 * @param icono Icono del botón
	 * @param isTexto Indica si el botón debe llevar texto
	 * @param tipoLicencia Licencia para la que se reserva el botón
	 * @return El botón creado
	 */
	private JButton buildButton(final String btn, final String icono, final boolean isTexto, final ExamUtils.ModuleAccess tipoLicencia) {
		JButton button = formCreator.getButton(btn);
		String baseName = btn.replaceFirst("PS$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		button.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap." + baseName + ".mnemonic"))); // $NON-NLS-1$ //$NON-NLS-2$
		button.setCursor(new Cursor(Cursor.HAND_CURSOR));
		button.addActionListener(this);
		button.addKeyListener(keyHandler);
		MiscComponent.setToolTip(button, Misc.getBundle("TCap." + baseName + ".toolTipText", Misc.getBundle("TCap." + baseName + ".mnemonic"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		MiscComponent.setButtonIcon(button, icono);
		if (nonNull(tipoLicencia)) {
			button.putClientProperty("", tipoLicencia); //$NON-NLS-1$
		}

		if (isTexto) {
			// Se calcula el ancho del botón con el texto en negrita
			button.setText(Misc.getBundle("TCap." + baseName + ".text")); //$NON-NLS-1$ //$NON-NLS-2$
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			button.setVerticalTextPosition(SwingConstants.BOTTOM);
			button.setFont(new Font("Verdana", Font.PLAIN, 11)); //$NON-NLS-1$
			int stringWidth = button.getFontMetrics(button.getFont().deriveFont(Font.BOLD)).stringWidth(button.getText());
			button.setPreferredSize(new Dimension(stringWidth < 70 ? 70 : stringWidth, button.getPreferredSize().height));
			textButtons.add(button);
		}

		return button;
	}

	/**
	 * Carga el formulario creado con JFormDesigner
	 */
	protected void initForm() {
		try {
			formCreator = new FormCreator(FormLoader.load("jfd/TCap.jfd")); //$NON-NLS-1$

			JPanel panel = formCreator.createPanel();

			// Obtener referencias de los componentes visuales creados por JFormDesigner
			submenuPanel = formCreator.getPanel("pnlSubmenu"); //$NON-NLS-1$
			submenuPanel.setVisible(false);
			generalPanel = formCreator.getPanel("pnlGeneral"); //$NON-NLS-1$
			inicioPanel = formCreator.getPanel("pnlInicio"); //$NON-NLS-1$
			fichaPanel = formCreator.getPanel("pnlFicha"); //$NON-NLS-1$

			// Etiqueta que contiene el título de la opción
			homeTitleLabel = formCreator.getLabel("lblTituloInicio"); //$NON-NLS-1$
			homeTitleLabel.setText(null);
			// Etiqueta que contiene el título de la ventana interna
			titleLabel = formCreator.getLabel("lblTitulo"); //$NON-NLS-1$
			// Etiqueta que contiene el aviso sobre la antigüedad de la última copia de seguridad
			copyWarningLabel = formCreator.getLabel("lblAvisoCopia"); //$NON-NLS-1$
			copyWarningLabel.setVisible(false);

			// Se carga el logo
			ImageIcon icon = new ImageIcon(getClass().getResource( //
					"/img/" + (getEdition() == null ? "TCap_" + ExamConfig.getInstance().getLocale() + ".png" : "TCapPS_" + ExamConfig.getInstance().getLocale() + ".png") //$NON-NLS-1$//$NON-NLS-2$
			));

			formCreator.getLabel("lblLogoInicio").setIcon(icon); //$NON-NLS-1$
			formCreator.getLabel("lblLogo").setIcon(icon); //$NON-NLS-1$

			// Inicializar los botones
			propertiesButton = createTextButton("btnPropiedades", "propiedades32", false); //$NON-NLS-1$ //$NON-NLS-2$
			propertiesButton.setEnabled(false);
			aboutButton = createTextButton("btnAcercaDe", "acercaDe32", false); //$NON-NLS-1$ //$NON-NLS-2$
			aboutButton.setEnabled(false);
			usersButton = createTextButton("btnUsuarios", "usuarios32", false); // $NON-NLS-1$ //$NON-NLS-2$
			usersButton.setVisible(false);
			groupsButton = createTextButton("btnGrupos", "grupos32", false); // $NON-NLS-1$ //$NON-NLS-2$
			groupsButton.setVisible(false);
			changeGroupButton = createTextButton("btnCambiarGrupo", "cambiarGrupo32", false); // $NON-NLS-1$ //$NON-NLS-2$
			changeGroupButton.setVisible(false);

			centersButton = createLicensedButton( //
					"btnCentros", getEdition() == null ? "centros32" : "organismos32", ExamUtils.ModuleAccess.BASE); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			licensedButtons[0] = centersButton;
			subjectsButton = createLicensedButton( //
					"btnAsignaturas", "asignaturas32", ExamUtils.ModuleAccess.BASE); // $NON-NLS-1$ //$NON-NLS-2$
			licensedButtons[1] = subjectsButton;
			studentsButton = createLicensedButton( //
					"btnAlumnos", getEdition() == null ? "alumnos32" : "participantes32", ExamUtils.ModuleAccess.BASE); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			licensedButtons[2] = studentsButton;
			questionsButton = createLicensedButton( //
					"btnPreguntas", "preguntas32", ExamUtils.ModuleAccess.BASE); // $NON-NLS-1$ //$NON-NLS-2$
			licensedButtons[3] = questionsButton;
			testButton = createLicensedButton( //
					"btnTest", "prueba32", ExamUtils.ModuleAccess.BASE); // $NON-NLS-1$ //$NON-NLS-2$
			licensedButtons[4] = testButton;
			extensionsButton = createLicensedButton( //
					"btnExtensiones", null, ExamUtils.ModuleAccess.BASE); // $NON-NLS-1$
			licensedButtons[5] = extensionsButton;
			extensionsButton.setVisible(false);

			printTestButton = createButton("btnPrueba", "prueba32"); // $NON-NLS-1$ //$NON-NLS-2$
			((JPanel) printTestButton.getParent()).putClientProperty("submenu", true); //$NON-NLS-1$
			answerSheetButton = createButton("btnHojaRespuestas", "hojaRespuestas32"); // $NON-NLS-1$ //$NON-NLS-2$
			rectifyButton = createButton("btnRectificar", "rectificar32"); // $NON-NLS-1$ //$NON-NLS-2$
			correctButton = createButton("btnCorregir", "corregir32"); // $NON-NLS-1$ //$NON-NLS-2$
			gradesButton = createButton("btnNotas", "notas32"); // $NON-NLS-1$ //$NON-NLS-2$
			gradesListButton = createButton("btnListadoNotas", "listadoNotas32"); // $NON-NLS-1$ //$NON-NLS-2$
			historyButton = createButton("btnHistorial", "historial32"); // $NON-NLS-1$ //$NON-NLS-2$
			closeTestsButton = createButton("btnCerrar", "cerrar32"); // $NON-NLS-1$ //$NON-NLS-2$
			deleteTestsButton = createButton("btnBorrar", "borrarTodo32"); // $NON-NLS-1$ //$NON-NLS-2$
			surveySheetButton = createLicensedButton("btnHojaEncuesta", null, ExamUtils.ModuleAccess.ENCUESTAS); // $NON-NLS-1$
			((JPanel) surveySheetButton.getParent()).putClientProperty("submenu", true); //$NON-NLS-1$
			interpretSurveyButton = createLicensedButton("btnInterpretarEncuesta", null, ExamUtils.ModuleAccess.ENCUESTAS); // $NON-NLS-1$
			formSheetButton = createLicensedButton("btnHojaFormulario", null, ExamUtils.ModuleAccess.FORMULARIOS); // $NON-NLS-1$
			interpretFormButton = createLicensedButton("btnInterpretarFormulario", null, ExamUtils.ModuleAccess.FORMULARIOS); // $NON-NLS-1$

			updateTitle();
			getContentPane().add(panel);

			// Se usa el tamaño guardado si la pantalla es mayor de 768 píxeles de alto; si no, el máximo disponible
			if (ExamConfig.getInstance().isTitleCase() && Toolkit.getDefaultToolkit().getScreenSize().height > 768) {
				MiscComponent.setFrameDimension(this, settingsBean.getScreenWidth(), settingsBean.getScreenHeight());
			} else {
				Rectangle maximumSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				MiscComponent.setFrameDimension(this, maximumSize.width, maximumSize.height);
			}

			// Ajustar las alturas de las filas con escalado del 125%
			if (MiscComponent.isScale125()) {
				((MigLayout) panel.getLayout()).setRowConstraints("unrel[]unrel[40:n]0[grow,center]0[]unrel"); //$NON-NLS-1$
			}

			// Se ajusta el tamaño de la ventana al cambiar de tamaño a sí misma
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(final ComponentEvent e) {
					super.componentResized(e);
					MiscComponent.setFrameDimension(TCap.this);
				}
			});
			this.setMinimumSize(new Dimension(1280, 768));
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent evt) {
					exitApplication();
				}
			});

			// Se devuelve el foco a esta ventana o al diálogo interior actualmente visible
			// cuando se cierra una ventana excluida de la modalidad
			this.addWindowFocusListener(new WindowFocusListener() {
				@Override
				public void windowLostFocus(final WindowEvent e) {
					// Nada que realizar
				}

				@Override
				public void windowGainedFocus(final WindowEvent e) {
					if (nonNull(e.getOppositeWindow())
							&& e.getOppositeWindow().getModalExclusionType() == Dialog.ModalExclusionType.APPLICATION_EXCLUDE) {
						if (nonNull(currentDialog)) {
							currentDialog.setFoco();
						} else {
							focusCurrent();
						}
					}
				}
			});

		} catch (Exception ex) {
			JOptionPane.showMessageDialog( //
					this, //
					ex.getLocalizedMessage(), //
					Misc.getBundle("msg.errorCargarForm"), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Situa el foco en la ventana actual
	 */
	protected void focusCurrent() {
		if (currentForm instanceof RegistrationPanel) {
			((RegistrationPanel) currentForm).focusUser();
		} else if (currentForm instanceof ConnectionDialog) {
			((ConnectionDialog) currentForm).focusFirstEmptyField();
		} else if (currentForm instanceof AuthPanel) {
			((AuthPanel) currentForm).focusFirstEmpty();
		} else if (currentForm instanceof DatabaseConnectPanel) {
			((DatabaseConnectPanel) currentForm).focusCredentialField();
		} else if (currentForm instanceof BackupPanel) {
			((BackupPanel) currentForm).focusContent();
		} else if (currentForm instanceof GroupSelectionPanel) {
			((GroupSelectionPanel) currentForm).focusGroupCombo();
		} else if (currentForm instanceof AbstractAplDialog) {
			((AbstractAplDialog) currentForm).setFoco();
		} else {
			propertiesButton.requestFocus();
		}
	}

	/**
	 * Actualiza la visibilidad de los botones de administración de usuarios y grupos
	 */
	protected void updateAdminButtons() {
		boolean adminVisible = ExamConfig.getInstance().isValidUser()
				&& (!ExamUtils.isLocalServerConfigured() || ExamConfig.getInstance().isGestionarUsuarios());
		usersButton.setVisible(adminVisible);
		groupsButton.setVisible(adminVisible);
	}

	/**
	 * Crea el mensaje de actualización de la base de datos
	 *
	 * @return El mensaje de actualización de la base de datos
	 */
	public Object createUpdateMessage() {
		JTextPane textPane;
		final ImageIcon icon;
		try {
			textPane = new JTextPane();
			StyledDocument document = (StyledDocument) textPane.getDocument();
			SimpleAttributeSet paragraphStyle = new SimpleAttributeSet();
			StyleConstants.setLineSpacing(paragraphStyle, .3f);
			textPane.setParagraphAttributes(paragraphStyle, false);

			document.insertString(document.getLength(), Misc.getBundle("TCap.msg.actualizar"), null); //$NON-NLS-1$
			icon = MiscComponent.getIcon("guardar14.png"); //$NON-NLS-1$
			if (nonNull(icon)) {
				Style style = document.addStyle("StyleName", null); //$NON-NLS-1$
				StyleConstants.setIcon(style, icon);
				document.insertString(document.getLength(), "  ", null); //$NON-NLS-1$
				document.insertString(document.getLength(), "ignored text", style); //$NON-NLS-1$
			}
			textPane.setBackground(LookAndFeelSetup.getUiDefaults().getColor("Panel.background")); //$NON-NLS-1$
			textPane.setDisabledTextColor(LookAndFeelSetup.getUiDefaults().getColor("TextPane.foreground")); //$NON-NLS-1$
			textPane.setEnabled(false);
			return textPane;
		} catch (BadLocationException e1) {
			return Misc.getBundle("TCap.msg.actualizar"); //$NON-NLS-1$
		}
	}

	/**
	 * Muestra el panel de selección del grupo
	 */
	private void showGroupSelection() {
		((CardLayout) generalPanel.getLayout()).show(generalPanel, CARD_INICIO);
		showPanel( //
				new GroupSelectionPanel(), //
				Misc.getBundle("SeleccionarGrupo.title")); //$NON-NLS-1$
	}

	/**
	 * Muestra la ventana de mantenimiento de grupos
	 */
	private void openGroups() {
		((GroupForm) resolveBean("grupos", GroupForm.class, this)).setVisible(true); //$NON-NLS-1$

		// Se vuelve a cargar el usuario y su grupo
		loadUserSession(ExamConfig.getInstance().getUser().getCode());
		initializeGroup(false);
	}

	/** Muestra la ventana de mantenimiento de usuarios */
	private void openUsers() {
		((UsuarioForm) resolveBean("usuarios", UsuarioForm.class, this, null)).setVisible(true); //$NON-NLS-1$

		// Se vuelve a cargar el usuario y su grupo
		loadUserSession(ExamConfig.getInstance().getUser().getCode());
		initializeGroup(false);
	}

	/**
	 * Carga la configuración de la versión anterior con el nombre {@code config}
	 */
	private void loadLegacySettings() {
		AppSettings legacy = ((AppSettings) Misc.loadBean( //
				AppSettings.class, Misc.buildString(System.getProperty("user.home"), File.separator, getEdition() == null ? ".gexCat" : //$NON-NLS-1$ //$NON-NLS-2$
						".gexCatPS"), "config")); //$NON-NLS-1$ //$NON-NLS-2$
		for (Field field : AppSettings.class.getDeclaredFields()) {
			try {
				if (!Modifier.isStatic(field.getModifiers())) {
					Object value = AppSettings.class
							.getMethod((field.getType() == boolean.class ? "is" : "get") + MiscBase.firstToUpper(field.getName())).invoke(legacy); //$NON-NLS-1$ //$NON-NLS-2$
					TCapSettings.class
							.getMethod("set" + MiscBase.firstToUpper(field.getName()), field.getType()) //$NON-NLS-1$
							.invoke(settingsBean, value);
				}
			} catch (Exception e) {
				if (!(e instanceof NoSuchMethodException)) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Carga los ajustes guardados del usuario
	 */
	private void loadSettings() {
		Path oldFolder = resolveUserPath("config.xml", ".gexCat"); //$NON-NLS-1$ //$NON-NLS-2$
		final boolean titleCase = resolveUserPath("config.xml", ".tcap").toFile().exists() || !oldFolder.toFile().exists(); //$NON-NLS-1$ //$NON-NLS-2$

		// Se configura la aplicación y se carga la configuración
		ExamUtils.configure(getLicenseKey());
		settingsBean = (TCapSettings) Misc.loadBean(TCapSettings.class, Misc.getConfigFilename());

		// Si solo existe la configuración anterior se copian sus valores
		if (!titleCase) {
			loadLegacySettings();
		}

		// Se lee el archivo de configuración
		Document xmlDoc = parseConfigXml(titleCase ? Misc.getConfigFilename() : oldFolder.toString());
		if (isNull(xmlDoc)) {
			// Sin archivo válido se usa un documento vacío para aplicar los valores por defecto
			try {
				xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			} catch (Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
			}
		}

		ExamConfig.getInstance().setMailAddress(settingsBean.getEmail());
		ExamConfig.getInstance().setTeacher(settingsBean.getTeacher());
		ExamConfig.getInstance().setVincularPreguntas(settingsBean.isLinkQuestions());
		// Valor por defecto si el elemento no existe en el XML
		if (!settingsBean.isLinkQuestions() && xmlDoc.getElementsByTagName("vincularPreguntas").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setVincularPreguntas(true);
		}
		ExamConfig.getInstance().setStudentFormat(settingsBean.getStudentFormat());
		ExamConfig.getInstance().setValidarDni(settingsBean.isValidateDni());
		ExamConfig.getInstance().setModificarIdentificador(settingsBean.isModifyIdentifier());
		ExamConfig.getInstance().setImageMagickDirectory(settingsBean.getImageMagickDirectory());
		AplImageField.setImageMagickPath(settingsBean.getImageMagickDirectory());
		ExamConfig.getInstance().setMiKTeXDirectory(settingsBean.getMiKTeXDirectory());
		ExamUtils.setValidMiktex( //
				ExamUtils.isImageMagickValid(settingsBean.getImageMagickDirectory()) && ExamUtils.isMiktexValid(settingsBean.getMiKTeXDirectory()));
		ExamConfig.getInstance().setTranslationLanguage(settingsBean.getTranslateLanguage());
		ExamConfig.getInstance().setPreguntarIdioma(settingsBean.isAskLanguage());
		// Valor por defecto si el elemento no existe en el XML
		if (!settingsBean.isAskLanguage() && xmlDoc.getElementsByTagName("preguntarIdioma").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setPreguntarIdioma(true);
		}
		ExamConfig.getInstance().setGoogleKey(settingsBean.getGoogleKey());
		ExamConfig.getInstance().setWidth(settingsBean.getWidth());
		ExamConfig.getInstance().setHeight(settingsBean.getHeight());
		ExamConfig.getInstance().setTemplateFormat(FileFormat.PDF);
		ExamConfig.getInstance().setSheetLanguage(settingsBean.getSheetLanguage());
		ExamConfig.getInstance().setLatex(settingsBean.isLatex());
		ExamConfig.getInstance().setOmitirCabecera(settingsBean.isSkipHeader());
		ExamConfig.getInstance().setOmitirInfo(settingsBean.isSkipInfo());
		ExamConfig.getInstance().setInstruccionesAparte(settingsBean.isSeparateInstructions());
		ExamConfig.getInstance().setDobleColumna(settingsBean.isDoubleColumn());
		ExamConfig.getInstance().setNegrita(settingsBean.isBold());
		ExamConfig.getInstance().setAjustarAncho(settingsBean.isFitWidth());
		ExamConfig.getInstance().setInterlineado(settingsBean.isLineSpacing());
		ExamConfig.getInstance().setSaltoLinea(settingsBean.isLineBreak());
		ExamConfig.getInstance().setResolution(settingsBean.getResolution());
		ExamConfig.getInstance().setModelo(settingsBean.isModel());
		ExamConfig.getInstance().setExportarDni(settingsBean.isExportDni());
		ExamConfig.getInstance().setExportarRespuesta(settingsBean.isExportAnswer());
		ExamConfig.getInstance().setGradeDecimals(settingsBean.getGradeDecimals());
		ExamConfig.getInstance().setIdentifier(settingsBean.getIdentifier());
		ExamConfig.getInstance().setSymbol(settingsBean.getSymbol());
		// Valor por defecto si el elemento no existe en el XML
		if (isNull(settingsBean.getSymbol()) && xmlDoc.getElementsByTagName("simbolo").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setSymbol("*"); //$NON-NLS-1$
		}
		ExamConfig.getInstance().setInvertirCaracteres(settingsBean.isInvertCharacters());
		// Valor por defecto si el elemento no existe en el XML
		if (!settingsBean.isInvertCharacters() && xmlDoc.getElementsByTagName("invertirCaracteres").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setInvertirCaracteres(true);
		}
		ExamConfig.getInstance().setStartCharacters(settingsBean.getStartCharacters());
		// Valor por defecto si el elemento no existe en el XML
		if (settingsBean.getStartCharacters() == 0 && xmlDoc.getElementsByTagName("caracteresInicio").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setStartCharacters(3);
		}
		ExamConfig.getInstance().setEndCharacters(settingsBean.getEndCharacters());
		if (settingsBean.getEndCharacters() == 0 && xmlDoc.getElementsByTagName("caracteresFinal").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setEndCharacters(2);
		}
		ExamConfig.getInstance().setExample(settingsBean.getExample());
		ExamConfig.getInstance().setStatisticsValue(settingsBean.getStatisticsValue() == 0 ? 27 : settingsBean.getStatisticsValue());
		ExamConfig.getInstance().setEstadisticasEspeciales(settingsBean.isSpecialStatistics());
		ExamConfig.getInstance().setStatisticsStudents(settingsBean.getStatisticsStudents() == 0 ? 45 : settingsBean.getStatisticsStudents());
		ExamConfig.getInstance().setImage(settingsBean.getImage());
		ExamConfig.getInstance().setInstructions(settingsBean.getInstructions());
		ExamConfig.getInstance().setComprobarHojaRespuestas(settingsBean.isCheckAnswerSheet());
		// Valor por defecto si el elemento no existe en el XML
		if (!settingsBean.isCheckAnswerSheet() && xmlDoc.getElementsByTagName("comprobarHojaRespuestas").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setComprobarHojaRespuestas(true);
		}
		ExamConfig.getInstance().setCorregirSinAlumno(settingsBean.isGradeWithoutStudent());
		ExamConfig.getInstance().setDinamica(settingsBean.isDynamic());
		ExamConfig.getInstance().setComprobarDudas(settingsBean.isCheckDoubts());
		ExamConfig.getInstance().setCalcularIdentificador(settingsBean.isComputeIdentifier());
		// Valor por defecto si el elemento no existe en el XML
		if (!settingsBean.isComputeIdentifier() && xmlDoc.getElementsByTagName("calcularIdentificador").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setCalcularIdentificador(true);
		}
		ExamConfig.getInstance().setLowerThresholdCorrect( //
				settingsBean.getMinCorrect() == 0 || //
						(settingsBean.getMinCorrect() >= 30 && settingsBean.getMinCorrect() <= 35) || //
						settingsBean.getMinCorrect() == 23 ? 20 : settingsBean.getMinCorrect());
		ExamConfig.getInstance().setLowerThresholdVoid( //
				settingsBean.getMinVoided() == 0 || //
						settingsBean.getMinVoided() == 130 ? 145 : settingsBean.getMinVoided());
		ExamConfig.getInstance().setLowerThresholdId(settingsBean.getMinIdentifier() == 0 ? 25 : settingsBean.getMinIdentifier());
		ExamConfig.getInstance().setStrength(settingsBean.getStrength() == null ? PropertiesDialog.DEFAULT_SOLIDITY : settingsBean.getStrength());
		ExamConfig.getInstance().setMinColumnArea(settingsBean.getMinColumnArea() == 0 ? 10000 : settingsBean.getMinColumnArea());
		ExamConfig.getInstance().setPositionY(settingsBean.getPositionY() == 0 ? 1040 : settingsBean.getPositionY());
		ExamConfig.getInstance().setConnectionType(settingsBean.getConnectionType());
		ExamConfig.getInstance().setCorreoFiable(settingsBean.isTrustedMail());
		ExamConfig.getInstance().setAcuseRecibo(settingsBean.isReceiptAck());
		ExamConfig.getInstance().setServer(settingsBean.getServer());
		ExamConfig.getInstance().setPort(settingsBean.getPort());
		ExamConfig.getInstance().setProxyServer(settingsBean.getProxyServer());
		ExamConfig.getInstance().setProxyPort(settingsBean.getProxyPort());
		ExamConfig.getInstance().setMailUser(settingsBean.getUser());
		ExamConfig.getInstance().setPassword(FileCrypto.decrypt(settingsBean.getPassword()));
		ExamConfig.getInstance().setSender(settingsBean.getSender() == null ? settingsBean.getEmail() : settingsBean.getSender());
		ExamConfig.getInstance().setSubject(settingsBean.getSubject());
		ExamConfig.getInstance().setBody(settingsBean.getBody());
		ExamConfig.getInstance().setDateFormat(settingsBean.getDateFormat());
		MiscComponent.setDateMask(ExamConfig.getInstance().getDateFormat());
		ExamConfig.getInstance().setLocale(new Locale(settingsBean.getLanguage()));
		ExamConfig.getInstance().setBaseLanguage(settingsBean.getBaseLanguage());
		ExamConfig.getInstance().setWarningDays(settingsBean.getWarningDays());
		if (settingsBean.getWarningDays() == 0 && xmlDoc.getElementsByTagName("diasAviso").item(0) == null) { //$NON-NLS-1$
			ExamConfig.getInstance().setWarningDays(30);
		}

		ExamConfig.getInstance().setManageUsers(settingsBean.isManageUsers());

		ExamConfig.setDefaultUserFolder( //
				settingsBean.getDirectory() == null ? FileSystemView.getFileSystemView().getHomeDirectory().getPath() : settingsBean.getDirectory());

		ExamConfig.getInstance().setCorrectorOrtografico(settingsBean.isSpellCheck());
		ExamConfig.getInstance().setDictionaryLanguage(settingsBean.getDictionaryLanguage());
		if (settingsBean.isSpellCheck()) {
			// Se registra el proveedor de diccionarios de usuario que apunta a la carpeta de la aplicación
			if (isNull(SpellChecker.getUserDictionaryProvider())) {
				SpellChecker.setUserDictionaryProvider(new FileUserDictionary(Misc.getHomeDir()));
			}
			// Se configuran los diccionarios para activar el corrector ortográfico
			SpellChecker.registerDictionaries( //
					getClass().getResource(DICTIONARY_CONFIG_PATH), ExamConfig.getInstance().getDictionaryLanguage());
		}

		MiscComponent.setKeyColor(BEVEL_SHADOW);
		MiscComponent.setTextColor(Color.BLACK);
		MiscComponent.setReadOnlyColor(Color.BLACK);
		MiscComponent.setFocusColor(BEVEL_SHADOW);
		MiscComponent.setBorderColor(BEVEL_SHADOW);
		MiscComponent.setTitleColor(BEVEL_SHADOW);

		// Se establece el modo de trabajo
		ExamConfig.getInstance().setTitleCase(titleCase);
		ExamConfig.getInstance().setSchema(settingsBean.isSchema());
		ExamConfig.getInstance().setDatabase(settingsBean.getDatabase());
		ExamConfig.getInstance().setTeams(settingsBean.getTeams());

		// Sin identificadores guardados se recuperan los de la configuración anterior
		if (isNull(settingsBean.getCenterId())) {
			cleanupLegacyFiles();
		}

		ExamConfig.getInstance().setCenterId(settingsBean.getCenterId());
		ExamConfig.getInstance().setSubjectId(settingsBean.getSubjectId());
		ExamConfig.getInstance().setCourseId(settingsBean.getCourseId());
		ExamConfig.getInstance().setExamId(settingsBean.getExamId());

		MiscBase.setPaging(0);
	}

	/**
	 * Lee el usuario con el código indicado
	 *
	 * @param usuario Código del usuario
	 */
	private void loadUserSession(final String usuario) {
		User user = usuarioRepository.findByCodigo(usuario).orElse(null);
		if (isNull(user)) {
			throw new ProcessException(Misc.getBundle("TCap.msg.usuario", usuario)); //$NON-NLS-1$
		}

		ExamConfig.getInstance().setUser(user);
	}

	/**
	 * Lee el archivo XML de configuración
	 *
	 * @param config Ruta del archivo alojado en la carpeta de usuario
	 * @return El objeto {@link Document} con los datos obtenidos o {@code null} si no existe el archivo o ocurre un error
	 */
	private Document parseConfigXml(final String config) {
		Document doc = null;

		if (!Files.exists(Paths.get(config))) {
			return null;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Se deshabilitan las entidades externas
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			doc = parser.parse(new File(config));
		} catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
		return doc;
	}

	/**
	 * Obtiene la ruta al archivo o carpeta según la edición
	 *
	 * @param nombre Nombre del archivo o carpeta
	 * @param carpeta Carpeta con el nombre del proyecto
	 * @return La ruta al archivo o carpeta
	 */
	private Path resolveUserPath(final String nombre, final String carpeta) {
		return Paths.get(Paths.get(System.getProperty("user.home"), getEdition() == null ? carpeta : carpeta + "PS").toString(), nombre); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Obtiene la versión de la base de datos activa
	 *
	 * @param connection Conexión a la base de datos
	 * @return La versión de la base de datos activa
	 * @throws SQLException Si se produce un error al cargar la versión de la base de datos
	 */
	private String readDbVersion(final Connection connection) throws SQLException {
		String result;
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery("SELECT db_version FROM dbinfo"); //$NON-NLS-1$
		result = resultSet.next() ? resultSet.getString(1) : null;
		statement.close();
		return result;
	}

	/**
	 * Obtiene la versión de la aplicación en ejecución
	 *
	 * @return La versión de la aplicación
	 * @throws IOException Si se produce un error al cargar la versión de la aplicación
	 */
	private String readAppVersion() throws IOException {
		Enumeration<URL> urls = TCap.class.getClassLoader().getResources("META-INF/MANIFEST.MF"); //$NON-NLS-1$
		while (urls.hasMoreElements()) {
			try {
				final Manifest manifesto = new Manifest(urls.nextElement().openStream());
				final Attributes attributes = manifesto.getMainAttributes();

				if (MiscBase.equals(getEdition() == null ? "TCap" : getEdition(), attributes.getValue("nombre"))) { //$NON-NLS-1$ //$NON-NLS-2$
					return attributes.getValue("version"); //$NON-NLS-1$
				}
			} catch (IOException e) {
				continue;
			}
		}
		return ""; //$NON-NLS-1$
	}

	private void loadUsuarioRepository() {
		usuarioRepository = springContext.getBean(UsuarioRepository.class);
	}

	/**
	 * Borra archivos XML con información anterior y mueve los valores guardados
	 */
	private void cleanupLegacyFiles() {
		for (String name : new String[] { //
				"Alumnos.xml", "Asignaturas.xml", "BorrarPruebas.xml", "Centros.xml", "HistorialPruebas.xml", "Preguntas.xml", //$NON-NLS-1$ //$NON-NLS-2$
				"Rectificar.xml" //$NON-NLS-1$
		}) {
			File file = Path.of(Misc.getHomeDir(), name).toFile();
			if (file.exists()) {
				file.delete();
			}
		}

		// Se recuperan los identificadores guardados en la configuración de notas
		GradesReport grades = (GradesReport) Misc.loadBean(GradesReport.class, "Notas"); //$NON-NLS-1$
		settingsBean.setCenterId(grades.getCenterId());
		settingsBean.setSubjectId(grades.getSubjectId());
		settingsBean.setCourseId(grades.getCourseId());
		settingsBean.setExamId(grades.getExamId());
	}

	/**
	 * Elimina todos los paneles del panel de inicio
	 */
	private void clearInicioPanel() {
		for (Component component : inicioPanel.getComponents()) {
			if (component instanceof JPanel) {
				inicioPanel.remove(component);
			}
		}
		homeTitleLabel.setText(null);
		inicioPanel.updateUI();
	}

	/**
	 * Sale del formulario abierto o del submenú visible y, si no, pregunta si se sale de la aplicación
	 */
	private void exitApplication() {
		// Se sale del formulario si hay uno abierto
		if (nonNull(currentDialog)) {
			currentDialog.salir();
		} else if (submenuPanel.isVisible()) {
			// Se ocultan los submenús de las pruebas si están visibles
			submenuPanel.setVisible(false);
			return;
		}
		(new ExitWorker(true)).queue(this);
	}

	/**
	 * Inicializa el grupo con el usuario actual, limitando los grupos a los que tiene acceso
	 *
	 * @param iniciar Flag para indicar si se debe mostrar el panel de selección de grupo en caso de tener varios disponibles
	 */
	private void initializeGroup(final boolean iniciar) {
		List<CourseGroup> grupos = ExamConfig.getInstance().getUser().getSortedGroups();

		// Si sólo tiene un grupo no se muestra el botón
		changeGroupButton.setVisible(grupos.size() > 1);

		if (grupos.isEmpty()) {
			// Muestra el mensaje y cierra el formulario
			AplOptionPane.showDialog( //
					authForm, //
					Misc.getBundle( //
							"TCap.msg.grupo", //$NON-NLS-1$
							ExamConfig.getInstance().getUser().getCode()), //
					Misc.getBundle("msg.aviso"), //$NON-NLS-1$
					2);
			authForm.setBusy(false);
		} else if (grupos.size() > 1) {
			// Se muestra el panel para que el usuario seleccione el grupo
			if (iniciar) {
				showGroupSelection();
			}
		} else {
			ExamConfig.getInstance().setGroup(grupos.get(0));

			// Se muestra el logo
			if (iniciar) {
				showLogo();
				updateMenuState();
				completeLogin();

				// Aviso de realización de copia
				if (ExamUtils.isLocalServerConfigured()) {
					showCopyWarning();
				}
			} else {
				// Se sitúa el foco en la ventana actual
				if (nonNull(currentDialog)) {
					currentDialog.setFoco();
				}
			}
		}
	}

	/**
	 * Actualiza el título de la ventana
	 *
	 * @param texto Clave del texto que se añade al título
	 */
	private void updateTitle(String... texto) {
		String title = Misc.getBundle("TCap.title"); //$NON-NLS-1$
		String version = displayVersion == null ? "" : " - " + Misc.getBundle("TCap.version", displayVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (texto.length == 0 || texto[0].length() == 0) {
			setTitle(Misc.buildString(title, version));
		} else {
			setTitle(Misc.buildString( //
					title, //
					version, //
					" - ", Misc.getBundle(texto[0]))); //$NON-NLS-1$
		}
	}

	/**
	 * Datos de la licencia en uso
	 */
	public class License {
		String expiryDate;
		String licensee;
		String iconName;
		String colorHex;
		boolean evaluation;

		public License(final String licencia) {
			super();
			licensee = licencia.substring(licencia.indexOf("(") + 1, //$NON-NLS-1$
					licencia.lastIndexOf(")")); //$NON-NLS-1$
			Pattern pattern = Pattern.compile("[0-9]{2}/[0-9]{2}/[0-9]{4}"); //$NON-NLS-1$
			Matcher matcher = pattern.matcher(licensee);
			evaluation = !matcher.find();

			if (evaluation) {
				iconName = "acercaDeEvaluacion32"; // $NON-NLS-1$
				colorHex = "#ff0000"; //$NON-NLS-1$
			} else {
				expiryDate = matcher.group();
				long daysLeft = (Misc.parseDate(expiryDate).getTime() - new Date().getTime()) / (1000 * 60 * 60 * 24);
				licensee = pattern.split(licensee)[0];
				iconName = daysLeft > 30 ? "acercaDe32" : "acercaDe30Dias32"; // $NON-NLS-1$ //$NON-NLS-2$
				colorHex = daysLeft > 30 ? "#00bb2d" : "#ff851b"; // $NON-NLS-1$ //$NON-NLS-2$
			}
		}

		/** Fecha de expiración de la licencia */
		@Generated
		public String getExpiryDate() {
			return this.expiryDate;
		}

		/** Nombre del licenciatario */
		@Generated
		public String getLicensee() {
			return this.licensee;
		}

		/** Nombre del icono de la licencia */
		@Generated
		public String getIconName() {
			return this.iconName;
		}

		/** Color de la licencia en formato HEX */
		@Generated
		public String getColorHex() {
			return this.colorHex;
		}

		/** Indica si la licencia es una evaluación */
		@Generated
		public boolean isEvaluation() {
			return this.evaluation;
		}
	}

	/**
	 * Manejador de teclas
	 */
	private class ExitKeyHandler extends AbstractKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1 -> {
				// Nada que hacer
			}
			case 1 -> {
				if (isNull(currentDialog)) {
					exitApplication();
				}
				e.consume();
			}
			default -> {
			}
			}
		}
	}
}
