package app.exam2;

import app.exam.CourseGroup;
import app.exam.User;

import app.enums.FileFormat;
import app.enums.SheetLanguage;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuración centralizada de la aplicación (singleton).
 */
@Getter
@Setter
public final class ExamConfig {

	/**
	 * Instancia del singleton.
	 */
	private static final ExamConfig INSTANCE = new ExamConfig();
	
	/**
	 * Anchura por omisión.
	 */
	public final static int DEFAULT_WIDTH = 740;

	/**
	 * Altura por omisión.
	 */
	public final static int DEFAULT_HEIGHT = 1046;

	/**
	 * Corrector ortográfico
	 */
	private boolean correctorOrtografico;
	
	/**
	 * Si se deben vincular preguntas.
	 */
	private boolean vincularPreguntas;

	/**
	 * Si hay que validar el DNI.
	 */
	private boolean validarDni;
	
	/**
	 * Si hay que modificar valores identificativos.
	 */
	private boolean modificarIdentificador;
	
	/**
	 * Indicador de que el texto de las preguntas está en {@code LaTeX}.
	 */
	private boolean latex;
	
	/**
	 * Omitir la cabecera del examen.
	 */
	private boolean omitirCabecera;

	/**
	 * Omitir la información.
	 */
	private boolean omitirInfo;

	/**
	 * Imprimir las instrucciones de forma separada.
	 */
	private boolean instruccionesAparte;

	/**
	 * Usar doble columna.
	 */
	private boolean dobleColumna;

	/**
	 * Escribir en negrita.
	 */
	private boolean negrita;

	/**
	 * Ajustar el ancho.
	 */
	private boolean ajustarAncho;

	/**
	 * Usar interlineado.
	 */
	private boolean interlineado;

	/**
	 * Insertar saltos de línea.
	 */
	private boolean saltoLinea;

	/**
	 * Generar modelo.
	 */
	private boolean modelo;

	/**
	 * Exportar el DNI.
	 */
	private boolean exportarDni;

	/**
	 * Exportar también las respuestas de los alumnos.
	 */
	private boolean exportarRespuesta;

	/**
	 * Invertir los caracteres identificativos.
	 */
	private boolean invertirCaracteres;
	
	/**
	 * Estadísticas especiales.
	 */
	private boolean estadisticasEspeciales;

	/**
	 * Gestionar usuarios.
	 */
	private boolean gestionarUsuarios;

	/**
	 * Comprobar la validez de la hoja de respuestas.
	 */
	private boolean comprobarHojaRespuestas;

	/**
	 * Corregir el examen sin asignación de alumno.
	 */
	private boolean corregirSinAlumno;

	/**
	 * Modo dinámico.
	 */
	private boolean dinamica;

	/**
	 * Comprobar las dudas.
	 */
	private boolean comprobarDudas;

	/**
	 * Calcular el identificador.
	 */
	private boolean calcularIdentificador;

	/**
	 * Si el correo se tiene que considerar fiable.
	 */
	private boolean correoFiable;

	/**
	 * Si se solicita acuse de recibo.
	 */
	private boolean acuseRecibo;

	/**
	 * Si se pregunta el idioma.
	 */
	private boolean preguntarIdioma;

	/**
	 * Mostrar los datos con el primer carácter en mayúscula.
	 */
	private boolean titleCase;

	/**
	 * Trabajar con esquema en la BD.
	 */
	private boolean schema;

	/**
	 * Si el modo de funcionamiento es el de evaluación (true).
	 */
	private boolean modoEvaluacion = false;
	
	/**
	 * Actualizar la BD.
	 */
	private boolean actualizarDb = false;
	
	/**
	 * Solidez.
	 */
	private BigDecimal strength;
	
	/**
	 * Formato del alumno.
	 */
	private ExamUtils.StudentNameFormat studentFormat;

	/**
	 * Formato de la plantilla.
	 */
	private FileFormat templateFormat;

	/**
	 * Anchura de la hoja.
	 */
	private Integer width;

	/**
	 * Altura de la hoja.
	 */
	private Integer height;

	/**
	 * Umbral inferior para la lectura de las respuestas correctas.
	 */
	private Integer lowerThresholdCorrect;
	
	/**
	 * Umbral inferior para la lectura de las respuestas anuladas.
	 */
	private Integer lowerThresholdVoid;
	
	/**
	 * Umbral inferior para la lectura del identificador.
	 */
	private Integer lowerThresholdId;
	
	/**
	 * Área mínima de las columnas.
	 */
	private Integer minColumnArea;

	/**
	 * Posición Y.
	 */
	private Integer positionY;
	
	/**
	 * Resolución.
	 */
	private Integer resolution;

	/**
	 * Decimales en las notas.
	 */
	private Integer gradeDecimals;

	/**
	 * Caracteres que se muestran al inicio.
	 */
	private Integer startCharacters;

	/**
	 * Caracteres que se muestran al final.
	 */
	private Integer endCharacters;

	/**
	 * Valor utilizado en las estadísticas.
	 */
	private Integer statisticsValue;

	/**
	 * Número de alumnos en las estadísticas.
	 */
	private Integer statisticsStudents;

	/**
	 * Días de aviso.
	 */
	private Integer warningDays;

	/**
	 * Número máximo de alumnos por curso.
	 */
	private Integer maxStudentsPerCourse;

	/**
	 * Equipos.
	 */
	private Set<String> teams;

	/**
	 * Locale de la aplicación.
	 */
	private Locale locale;
	
	/**
	 * Identificador del centro.
	 */
	private Long centerId;

	/**
	 * Identificador de la asignatura.
	 */
	private Long subjectId;

	/**
	 * Identificador del curso.
	 */
	private Long courseId;

	/**
	 * Identificador del examen.
	 */
	private Long examId;
	
	/**
	 * Idioma del diccionario del corrector ortográfico.
	 */
	private String dictionaryLanguage;

	/**
	 * Profesor.
	 */
	private String teacher;
	
	/**
	 * Directorio de ImageMagick.
	 */
	private String imageMagickDirectory;
	
	/**
	 * Directorio de MiKTeX.
	 */
	private String miKTeXDirectory;
	
	/**
	 * Clave de Google.
	 */
	private String googleKey;

	/**
	 * Campo por el que se identifica el alumno.
	 */
	private String identifier;

	/**
	 * Símbolo.
	 */
	private String symbol;

	/**
	 * Ejemplo.
	 */
	private String example;

	/**
	 * Instrucciones.
	 */
	private String instructions;

	/**
	 * Imagen.
	 */
	private String image;
	
	/**
	 * Servidor de correo.
	 */
	private String server;
	
	/**
	 * Puerto de conexión con el servidor de correo.
	 */
	private String port;
	
	/**
	 * Servidor de proxy.
	 */
	private String proxyServer;
	
	/**
	 * Puerto de proxy.
	 */
	private String proxyPort;
	
	/**
	 * Usuario del correo.
	 */
	private String mailUser;
	
	/**
	 * Clave de correo electrónico.
	 */
	private String password;
	
	/**
	 * Remitente de los correos.
	 */
	private String sender;
	
	/**
	 * Asunto del mensaje del correo electrónico.
	 */
	private String subject;
	
	/**
	 * Cuerpo del mensaje del correo electrónico.
	 */
	private String body;
	
	/**
	 * Correo electrónico.
	 */
	private String mailAddress;
	
	/**
	 * Versión de la aplicación.
	 */
	private String version = "";
	
	/**
	 * Tipo de licencia.
	 */
	private String licenseType;

	/**
	 * Base de datos.
	 */
	private String database;
	
	/**
	 * Tipo de conexión a la BD.
	 */
	private ExamUtils.MailSecurity connectionType;

	/**
	 * Idioma de las hojas de respuestas.
	 */
	private SheetLanguage sheetLanguage;

	/**
	 * Idioma base.
	 */
	private SheetLanguage baseLanguage;

	/**
	 * Idioma al que se traducen los exámenes.
	 */
	private SheetLanguage translationLanguage;
	
	/**
	 * Usuario que ha entrado en la aplicación
	 */
	private User user;
	
	/**
	 * Grupo de cursos.
	 */
	private CourseGroup group;
	
	/**
	 * Mapa de los cursos y sus máximos de alumnos.
	 */
	private final Map<Long, Integer> maxStudentsByCourse = new HashMap<>();
	
	/**
	 * Obtiene la instancia del singleton.
	 * 
	 * @return instancia
	 */
	public static ExamConfig getInstance() {
		// The single instance is created when the class loads, and every caller shares its state.
		return INSTANCE;
	}
	
	/**
	 * Obtiene el directorio de usuario por omisión.
	 *
	 * @return directorio de usuario
	 */
	public final static String getDefaultUserFolder() {
		// The folder is held by Misc, not by this object, so anything else that uses Misc sees the
		// same value.
		return Misc.getDefaultUserFolder();
	}

	/**
	 * Establece el directorio de usuario por omisión.
	 *
	 * @param directorio directorio de usuario
	 */
	public final static void setDefaultUserFolder(final String directorio) {
		Misc.setDefaultUserFolder(directorio);
	}

	/**
     * Activa el corrector ortográfico para la aplicación.
     * <p>
     * Si {@code activar} es {@code true}, se habilita el corrector ortográfico;
     * si es {@code false}, se deshabilita.
     * </p>
     *
     * @param activar indica si el corrector ortográfico debe activarse
     */
    public void setCorrectorOrtografico(final boolean activar) {
    	// Both the field and the dialog-wide setting in AbstractAplDialog change, so the getter
    	// and the dialogs agree.
    	this.correctorOrtografico = activar;
        AbstractAplDialog.setCorrector(activar);
    }

	/**
	 * Habilita el modo evaluación.
	 */
	public void enableEvaluationMode() {
		this.modoEvaluacion = true;
	}
	
	/**
	 * Establece el locale.
	 * Si es nulo se utiliza inglés. La primera vez que se establece
	 * se propaga también a {@code MiscBase} y {@code Misc}.
	 * 
	 * @param locale locale
	 */
	public void setLocale(final Locale locale) {
		// Records whether a locale was set before this call. Null is replaced by English, so only
		// the first call finds it empty. MiscBase and Misc therefore receive the locale once, and
		// later calls change only this object.
		final boolean vacio = this.locale == null;
		this.locale = locale == null ? Locale.ENGLISH : locale;
		if (vacio) {
			MiscBase.setLocale(this.locale);
			Misc.setLocale(this.locale);
		}
	}

	/**
	 * Establece el directorio de ImageMagick.
	 * Un valor vacío se guarda como nulo.
	 * 
	 * @param imageMagickDirectory directorio de ImageMagick
	 */
	public void setImageMagickDirectory(final String imageMagickDirectory) {
		// Both null and an empty string are stored as null, so callers need to test only for null.
		this.imageMagickDirectory = imageMagickDirectory != null && !imageMagickDirectory.isEmpty() 
				? imageMagickDirectory : null;
	}
	
	/**
	 * Establece el directorio de MiKTeX.
	 * Un valor vacío se guarda como nulo.
	 * 
	 * @param miKTeXDirectory directorio de MiKTeX
	 */
	public void setMiKTeXDirectory(final String miKTeXDirectory) {
		// Same mapping as for the ImageMagick directory.
		this.miKTeXDirectory = miKTeXDirectory != null && !miKTeXDirectory.isEmpty() 
				? miKTeXDirectory : null;
	}
	
	/**
	 * Obtiene la clave de correo electrónico.
	 * Una clave vacía se devuelve como nula.
	 *
	 * @return clave
	 */
	public String getPassword() {
		// This replaces the generated getter. The field itself still holds the empty value, and
		// only the returned value is mapped to null.
		return this.password != null && this.password.isEmpty() ? null : this.password;
	}

	/**
	 * Establece el idioma de la hoja de respuestas
	 * y actualiza el locale de {@code ExamUtils}.
	 *
	 * @param sheetLanguage idioma de la hoja de respuestas
	 */
	public void setSheetLanguage(final SheetLanguage sheetLanguage) {
		this.sheetLanguage = sheetLanguage;
		// Requires a non-null language, because its code builds the Locale passed to ExamUtils.
		ExamUtils.setLocale(new Locale(sheetLanguage.getCode()));
	}
	
	/**
	 * Obtiene el idioma base.
	 * 
	 * @return idioma base, o {@code NINGUNO} si no se estableció
	 */
	public SheetLanguage getBaseLanguage() {
		// Never returns null, so callers compare against NINGUNO instead.
		return this.baseLanguage == null ? SheetLanguage.NINGUNO : this.baseLanguage;
	}

	/**
	 * Obtiene el idioma al que se traducen los exámenes.
	 * 
	 * @return idioma de traducción, o {@code NINGUNO} si no se estableció
	 */
	public SheetLanguage getTranslationLanguage() {
		return this.translationLanguage == null ? SheetLanguage.NINGUNO : this.translationLanguage;
	}
	
	/**
	 * Devuelve si el usuario tiene perfil de administrador o coordinador.
	 *
	 * @return true o false
	 */
	public boolean isValidUser() {
		// Requires a user to have been set through setUser.
		if (!this.user.isAdmin() && !this.user.isCoordinator()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Establece el usuario y lo registra como auditor.
	 * 
	 * @param usuario usuario
	 */
	public void setUser(final User usuario) {
		this.user = usuario;
		// AuditorAwareImpl.USER is static, so auditing everywhere uses the code of the last user
		// set here. Requires a non-null user.
		AuditorAwareImpl.USER = usuario.getCode();
	}
	
	/**
	 * Devuelve el número máximo de alumnos de un curso.
	 * Si el curso no tiene valor propio, se le asigna el general.
	 * 
	 * @param cursoId identificador del curso
	 * @return número de alumnos
	 */
	public Integer getMaxStudentsForCourse(final Long cursoId) {
		// A course with no entry gets a copy of the general maximum stored in the map. That copy
		// is fixed: a later change to maxStudentsPerCourse does not reach courses already looked
		// up. If the general value is null, null is stored and returned, and the next lookup
		// repeats this step.
		final Integer integer = this.maxStudentsByCourse.get(cursoId);
		if (integer != null) {
			return integer;
		}
		setMaxStudentsForCourse(cursoId, getMaxStudentsPerCourse());
		return getMaxStudentsPerCourse();
	}
	
	/**
	 * Establece el número máximo de alumnos de un curso.
	 * 
	 * @param cursoId identificador del curso
	 * @param maximo número de alumnos
	 */
	public void setMaxStudentsForCourse(final Long cursoId, final Integer maximo) {
		this.maxStudentsByCourse.put(cursoId, maximo);
	}
	
	/**
	 * Obtiene el formato de fecha.
	 *
	 * @return formato de fecha
	 */
	public String getDateFormat() {
		// The date format lives in MiscBase, and this object keeps no copy of it.
		return MiscBase.getDateFormat();
	}

	/**
	 * Establece el formato de fecha.
	 *
	 * @param dateFormat formato de fecha
	 */
	public void setDateFormat(final String dateFormat) {
		MiscBase.setDateFormat(dateFormat);
	}

	/**
	 * Obtiene el valor utilizado en las estadísticas (27 si no se estableció).
	 * 
	 * @return valor
	 */
	public Integer getStatisticsValue() {
		// The default applies whenever the field is null, including after an explicit set to null.
		return this.statisticsValue == null ? 27 : this.statisticsValue;
	}

	/**
	 * Obtiene el número de alumnos de las estadísticas (45 si no se estableció).
	 * 
	 * @return número alumnos
	 */
	public Integer getStatisticsStudents() {
		return this.statisticsStudents == null ? 45 : this.statisticsStudents;
	}
    
    /**
     * Indica si el correo electrónico pertenece al dominio del fabricante.
     * 
	 * @return true o false
     */
    public boolean hasCompanyEmail() {
    	// Requires a mail address to be set. The suffix test is case-sensitive, so an address
    	// whose domain is in capitals does not match.
    	return getMailAddress().endsWith("@vendor.example");
    }

    /**
     * Indica si el correo electrónico es interno (del dominio del fabricante).
     *
     * @return true o false
     */
    public boolean hasInternalEmail() {
    	// Always gives the same result as hasCompanyEmail.
    	return hasCompanyEmail();
    }

	/**
	 * Establece si se gestionan los usuarios.
	 *
	 * @param gestionar true o false
	 */
	public void setManageUsers(final boolean gestionar) {
		// Writes the same field as the generated setGestionarUsuarios.
		this.gestionarUsuarios = gestionar;
	}

	/**
	 * Establece el modo de funcionamiento con servidor de BD (MariaDB) o con BD local.
	 *
	 * @param servidor true o false
	 */
	public void setServerMode(final boolean servidor) {
		this.titleCase = servidor;
	}

	/**
	 * Obtiene el formato del nombre del alumno para el campo de búsqueda.
	 *
	 * @return formato del alumno
	 */
	public ExamUtils.StudentNameFormat getNameFieldConfig() {
		// Returns the same value as getStudentFormat.
		return getStudentFormat();
	}
}
