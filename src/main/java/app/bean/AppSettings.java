package app.bean;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

import app.alumnos.importacion.MailSender;
import app.enums.FileFormat;
import app.enums.SheetLanguage;
import app.enums.TipoPregunta;
import app.exam2.ExamUtils;
import app.exam2.ExamUtils.StudentNameFormat;

/**
 * Bean para los datos persistentes de la aplicaci贸n
 */
@Getter
@XStreamAlias("GexCatBean")
public class AppSettings implements Serializable {

	/**
	 * Changing serialVersionUID makes earlier Java-serialized settings fail to load. The class
	 * alias fixes the XStream element name, so renaming the alias stops stored XML from being
	 * read.
	 */
	private static final long serialVersionUID = 4504497973597912128L;

	/**
	 * Directorio de trabajo
	 */
	@Setter private String directory;

	/**
	 * Corrector ort贸grafico
	 */
	@Getter @Setter private boolean spellChecker;

	/**
	 * Modo pasivo FTP
	 */
	@Getter @Setter private boolean passiveMode;

	/**
	 * Modo pasivo FTP externo
	 */
	@Getter @Setter private boolean extPassiveMode;

	/**
	 * Verificaci贸n remota
	 */
	@Getter @Setter private boolean remoteVerification;

	/**
	 * Ancho global de la pantalla
	 */
	@Getter @Setter private int screenWidth;

	/**
	 * Alto global de la pantalla
	 */
	@Getter @Setter private int screenHeight;

	/**
	 * Color resaltado de las claves en tablas
	 */
	@Setter private String keyColor;

	/**
	 * Color de los textos en tablas
	 */
	@Setter private String textColor;

	/**
	 * Color resaltado de las columnas no editables en tablas
	 */
	@Setter private String queryColor;

	/**
	 * Color resaltado de los campos obligatorios en formularios
	 */
	@Setter private String notNullColor;

	/**
	 * Color del borde del foco en los controles de formularios
	 */
	@Setter private String focusColor;

	/**
	 * Color de los t铆tulos en cabeceras
	 */
	@Setter private String titleColor;

	/**
	 * Formato de fecha DD/MM/YYYY
	 */
	@Setter private String dateFormat;

	/**
	 * Idioma de la aplicaci贸n
	 */
	@Setter private String language;

	/**
	 * Idioma del diccionario
	 */
	@Setter private String dictionaryLanguage;

	/**
	 * Modo de visualizaci贸n del nombre y apellidos del alumno
	 */
	@Getter @Setter private StudentNameFormat studentFormat;

	/**
	 * Validar el DNI en los ex谩menes
	 */
	@Getter @Setter private boolean validateDni;

	/**
	 * Formato de plantilla
	 */
	@Getter @Setter private FileFormat templateFormat;

	/**
	 * Ancho de la hoja en los ex谩menes
	 */
	@Getter @Setter private int width;

	/**
	 * Alto de la hoja en los ex谩menes
	 */
	@Getter @Setter private int height;

	/**
	 * Umbral superior de los ex谩menes
	 */
	@Getter @Setter private int upperThreshold;

	/**
	 * Umbral inferior de los ex谩menes
	 */
	@Getter @Setter private int lowerThreshold;

	/**
	 * Reconocimiento cl谩sico
	 */
	@Getter @Setter private boolean classicRecognition;

	/**
	 * Nivel de permisividad a la hora de identificar la respuesta
	 */
	@Getter @Setter private int permissiveness;

	/**
	 * Umbral de marcado en la detecci贸n de las respuestas marcadas en las hojas de respuestas de los ex谩menes
	 */
	@Getter @Setter private int markThreshold;

	/**
	 * Preguntar el idioma del examen al imprimirlo
	 */
	@Getter @Setter private boolean askLanguage;

	/**
	 * Ruta de la utilidad de transformaci贸n de im谩genes de ImageMagick
	 */
	@Setter private String imageMagickDir;

	/**
	 * Ruta de la utilidad de manipulaci贸n de documentos LaTeX de MiKTeX
	 */
	@Setter private String miKTeXDir;

	/**
	 * Resoluci贸n de la imagen del documento escaneado
	 */
	@Getter @Setter private int resolution;

	/**
	 * Nombre del profesor
	 */
	@Setter private String teacher;

	/**
	 * N潞 de decimales de las notas
	 */
	@Getter @Setter private int gradeDecimals;

	/**
	 * Usar LaTeX
	 */
	@Getter @Setter private boolean latex;

	/**
	 * Negrita
	 */
	@Getter @Setter private boolean bold;

	/**
	 * Doble columna
	 */
	@Getter @Setter private boolean doubleColumn;

	/**
	 * Exportar respuesta
	 */
	@Getter @Setter private boolean exportAnswer;

	/**
	 * Ignorar los alumnos inexistentes a la hora de corregir los ex谩menes
	 */
	@Getter @Setter private boolean ignoreMissingStudent;

	/**
	 * Identificador por defecto
	 */
	@Setter private String identifier;

	/**
	 * Instrucciones (Anexo)
	 */
	@Setter private String instructions;

	/**
	 * Logo (Anexo)
	 */
	@Setter private String image;

	/**
	 * Servidor FTP de las im谩genes
	 */
	@Getter @Setter private String imgServer;

	/**
	 * Puerto del FTP de las im谩genes
	 */
	@Getter @Setter private Integer imgPort;

	/**
	 * Usuario del servidor FTP de las im谩genes
	 */
	@Getter @Setter private String imgUser;

	/**
	 * Contrase帽a del FTP de las im谩genes
	 */
	@Getter @Setter private String imgPassword;

	/**
	 * Clave de Google
	 */
	@Setter private String googleKey;

	/**
	 * Servidor SMTP
	 */
	@Setter private String server;

	/**
	 * Puerto
	 */
	@Setter private String port;

	/**
	 * Servidor del apoderado
	 */
	@Setter private String proxyServer;

	/**
	 * Puerto del servidor del apoderado
	 */
	@Setter private String proxyPort;

	/**
	 * Usar SMTPS
	 */
	@Getter @Setter private boolean smtps;

	/**
	 * Usar TLS
	 */
	@Getter @Setter private boolean tls;

	/**
	 * Correo fiable
	 */
	@Getter @Setter private boolean trustedMail;

	/**
	 * Acuse de recibo
	 */
	@Getter @Setter private boolean deliveryReceipt;

	/**
	 * Usuario SMTP
	 */
	@Setter private String user;

	/**
	 * Clave del servidor SMTP
	 */
	@Setter private String password;

	/**
	 * Direcci贸n del remitente
	 */
	@Getter @Setter private String email;

	/**
	 * Remitente
	 */
	@Setter private String sender;

	/**
	 * Asunto del correo electr贸nico
	 */
	@Setter private String subject;

	/**
	 * Cuerpo del correo electr贸nico
	 */
	@Setter private String body;

	/**
	 * Mostrar la leyenda del documento a imprimir
	 */
	@Getter @Setter private boolean showLegend;

	/**
	 * Idioma del examen para el escaneado de los formularios
	 */
	@Setter private SheetLanguage sheetLanguage;

	/**
	 * Idioma base
	 */
	@Setter private SheetLanguage baseLanguage;

	/**
	 * Idioma destino a traducir
	 */
	@Setter private SheetLanguage translateLanguage;

	/**
	 * Tipo de pregunta
	 */
	@Setter private TipoPregunta type;

	/**
	 * Constructor b谩sico
	 */
	public AppSettings() {
		// The working directory starts at the user's home directory as reported by Swing's
		// FileSystemView.
		setDirectory(FileSystemView.getFileSystemView().getHomeDirectory().getPath());
		setSpellChecker(false);
		// The dictionary language and the application language both come from the JVM's
		// user.language property, so they start out the same.
		setDictionaryLanguage(System.getProperty("user.language"));
		// Table colours are stored as RGB strings built from the component library's defaults. The
		// focus and title colours are not set here and stay null.
		setKeyColor(Misc.getRGBColor(MiscComponent.getKeyColor()));
		setTextColor(Misc.getRGBColor(MiscComponent.getTextColor()));
		setQueryColor(Misc.getRGBColor(MiscComponent.getReadOnlyColor()));
		setNotNullColor(Misc.getRGBColor(MiscComponent.getNotNullableColor()));
		// Lowercase "dd" and "yyyy" matter in Java date patterns. "DD" would mean day of year and
		// "YYYY" week-based year.
		setDateFormat("dd/MM/yyyy");
		setLanguage(System.getProperty("user.language"));
		setImgServer(null);
		// 21 is the standard FTP control port. It is held as an Integer, while the SMTP port below
		// is a String.
		setImgPort(21);
		setPassiveMode(true);
		setExtPassiveMode(true);
		setRemoteVerification(true);
		setImgUser(null);
		setImgPassword(null);
		setTeacher(null);
		setStudentFormat(StudentNameFormat.APELLIDOS_NOMBRE);
		setValidateDni(false);
		setImageMagickDir(null);
		setMiKTeXDir(null);
		setBaseLanguage(null);
		setTranslateLanguage(null);
		setGoogleKey(null);
		setAskLanguage(true);
		// 1046 / 740 ≈ 1.41, the √2 aspect ratio of ISO 216 sheets such as A4.
		setWidth(740);
		setHeight(1046);
		// The screen size, thresholds, permissiveness and mark threshold are never set here, so
		// they start at 0.
		setClassicRecognition(true);
		setTemplateFormat(FileFormat.PDF);
		// This calls detectLanguage(), a public overridable method, from the constructor. A
		// subclass override would run before the subclass's own fields are initialised.
		setSheetLanguage(detectLanguage());
		setType(TipoPregunta.TEST);

		setIdentifier("DI");
		setResolution(72);
		// Three decimals lets a grade such as 7.125 be kept without rounding.
		setGradeDecimals(3);
		setLatex(false);
		setBold(false);
		setDoubleColumn(false);
		setExportAnswer(true);
		setIgnoreMissingStudent(false);
		setImage(null);
		setInstructions(null);

		setServer(null);
		// 25 is the standard SMTP port. SMTPS and TLS both start off.
		setPort("25");
		setSmtps(false);
		setTls(false);
		setTrustedMail(false);
		setProxyServer(null);
		setProxyPort(MailSender.DEFAULT_PROXY_PORT);
		setUser(null);
		setPassword(null);
		setDeliveryReceipt(false);
		setEmail(null);
		setSender(null);
		setSubject(MailSender.DEFAULT_SUBJECT);
		setBody(MailSender.DEFAULT_BODY_TEMPLATE);
		setShowLegend(true);
	}

	/**
	 * Idioma del examen
	 * @return	Idioma
	 */
	public SheetLanguage detectLanguage() {
		// The JVM's locale code is compared exactly and case-sensitively with each supported exam
		// language code.
		final String local = System.getProperty("user.language");  //$NON-NLS-1$

		// The first code that matches wins.
		for (final String language : ExamUtils.getLanguages()) {
			if (local.equals(language)) {
				return SheetLanguage.fromCode(language);
			}
		}

		// Any locale without a matching exam language falls back to English, for example a JVM
		// running with "fr" when "fr" is not in the list.
		return SheetLanguage.INGLES;
	}
}
