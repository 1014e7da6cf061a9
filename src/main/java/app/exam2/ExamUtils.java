package app.exam2;

import app.alumnos.importacion.ExamMailSender;
import app.alumnos.importacion.MailSender;
import app.dto.Identifiable;
import app.enums.EstadoExamen;
import app.enums.IdentificationType;
import app.enums.SheetLanguage;
import app.exam.Formula;

import com.lowagie.text.pdf.Barcode128;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.oauth2.OAuth2Global;
import com.midanix.base.tool.GoogleTranslate;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.sf.jasperreports.engine.JRParameter;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;

/**
 * Utilidades comunes de la aplicación: selección en combos, informes, fechas, conexión con la BD,
 * idiomas, fórmulas LaTeX, códigos de barras, textos de alumnos y colores.
 */
public final class ExamUtils {

	/** Fondo de las filas alternas y de las celdas no editables. */
	public static final Color LIGHT_GRAY = new Color(242, 242, 242);

	/** Fondo de la selección en las tablas y de las filas auxiliares. */
	public static final Color GRAY = new Color(204, 204, 204);

	/** Fondo de las filas correctas. */
	public static final Color GREEN = new Color(198, 239, 206);

	/** Texto de aviso. */
	public static final Color PURPLE = new Color(128, 0, 128);

	/** Propiedad del combo con el identificador del elemento que se debe seleccionar. */
	private static final String SELECCIONAR_ID = "seleccionarId"; //$NON-NLS-1$

	/** Etiquetas HTML que no se cierran. */
	private static final Set<String> ETIQUETAS_VACIAS = new HashSet<>(Arrays.asList("br", "img", "hr", "input", "meta", "link")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/** Módulos contratados además del básico (valor de configuración de la edición). */
	private static final Set<String> modulos = new HashSet<>();

	/** Locale de las hojas (idioma del examen). */
	private static Locale locale;

	/** Si ImageMagick y MiKTeX están bien instalados. */
	private static boolean validMiktex;

	private ExamUtils() {
	}

	// ---------------------------------------------------------------------------------------------
	// Tipos
	// ---------------------------------------------------------------------------------------------

	/** Módulos de la aplicación a los que da acceso la licencia. */
	public enum ModuleAccess {
		BASE, ENCUESTAS, FORMULARIOS;

		/** @return si la edición en uso incluye el módulo */
		public boolean hasAccess() {
			return this == BASE || modulos.contains(name());
		}
	}

	/** Plantillas de hoja de respuestas: preguntas x respuestas. */
	public enum SheetTemplate {
		HR_140x2(140, 2), HR_176x2(176, 2), HR_120x3(120, 3), HR_154x3(154, 3), HR_100x4(100, 4), HR_132x4(132, 4), HR_80x5(80, 5),
		HR_110x5(110, 5), DINAMICA(0, 0), SECUNDARIA(0, 0);

		private final int questions;
		private final int answers;

		SheetTemplate(final int questions, final int answers) {
			this.questions = questions;
			this.answers = answers;
		}

		/** @return letras de las respuestas de la plantilla */
		public String getLetters() {
			return "ABCDE".substring(0, answers); //$NON-NLS-1$
		}

		/** @return preguntas de la plantilla */
		public int getQuestions() {
			return questions;
		}

		/** @return preguntas por columna: 22 en las plantillas largas (176, 154, 132, 110), 20 en las demás (100 x ABCD: 5 x 20) */
		public int getQuestionsPerColumn() {
			return questions % 22 == 0 ? 22 : 20;
		}

		/** @return texto de la plantilla (preguntas x letras) */
		public String getDisplayText() {
			return questions + " x " + getLetters(); //$NON-NLS-1$
		}
	}

	/** Forma de identificar al alumno en la hoja. */
	public enum IdentifierOption {
		DI, CODIGO_BARRAS;

		public String getDisplayName() {
			return Misc.getBundle("TipoHoja." + name()); //$NON-NLS-1$
		}

		/** @return tipo de identificación que se guarda */
		public IdentificationType getIdentifierType() {
			return IdentificationType.valueOf(name());
		}
	}

	/** Formatos de fichero de importación y exportación. */
	public enum ExportFormat {
		CSV("csv"), TXT("txt"), XLSX("xlsx"), GIFT("gift"), DOCX("docx"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		private final String extension;

		ExportFormat(final String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}

		public String getDisplayName() {
			return name() + " (*." + extension + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public String toString() {
			return getDisplayName();
		}

		/**
		 * Formatos que admite un formulario.
		 * @param clase clase (CLASE) del formulario
		 * @return formatos
		 */
		public static ExportFormat[] getFormatsFor(final String clase) {
			return "ImportarExportarPreguntas".equals(clase) ? values() : new ExportFormat[] { CSV, XLSX }; //$NON-NLS-1$
		}

		/**
		 * Filtros de fichero de un formulario: nombre visible y extensión.
		 * @param clase clase (CLASE) del formulario
		 * @return mapa ordenado
		 */
		public static Map<String, String> getDisplayMapFor(final String clase) {
			final Map<String, String> mapa = new LinkedHashMap<>();
			for (final ExportFormat formato : getFormatsFor(clase)) {
				mapa.put(formato.getDisplayName(), formato.getExtension());
			}
			return mapa;
		}

		public static ExportFormat fromDisplayName(final String nombre) {
			for (final ExportFormat formato : values()) {
				if (formato.getDisplayName().equals(nombre)) {
					return formato;
				}
			}
			return null;
		}
	}

	/** Formatos de salida de la interpretación de encuestas y formularios. */
	public enum ImportFormat {
		XLSX, PPTX;

		public String getExtension() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	/** Tipos de gráfica de las estadísticas (plantilla Jasper). */
	public enum ChartType {
		CIRCULAR("GraficoCircular.jasper"), BARRAS("GraficoBarras.jasper"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String templateName;

		ChartType(final String templateName) {
			this.templateName = templateName;
		}

		public String getTemplateName() {
			return templateName;
		}

		@Override
		public String toString() {
			return Misc.getBundle("TipoGrafica." + name()); //$NON-NLS-1$
		}
	}

	/** Seguridad de la conexión con el servidor de correo. */
	public enum MailSecurity {
		NINGUNO, SSL_TLS, STARTTLS, OAUTH2
	}

	/** Formato del nombre del alumno en pantallas e informes. */
	public enum StudentNameFormat {
		APELLIDOS_NOMBRE("#A, #N"), NOMBRE_APELLIDOS("#N #A"); //$NON-NLS-1$ //$NON-NLS-2$

		private final String pattern;

		StudentNameFormat(final String pattern) {
			this.pattern = pattern;
		}

		/** @return descripción del formato */
		public String getLabel() {
			return Misc.getBundle("FormatoAlumno." + name()); //$NON-NLS-1$
		}

		@Override
		public String toString() {
			return getLabel();
		}
	}

	/** Formato del nombre al exportar alumnos. */
	public enum NameFormat {
		NOMBRE_APELLIDOS, NOMBRE_APELLIDO1_APELLIDO2, NOMBRE_COMPLETO;

		@Override
		public String toString() {
			return Misc.getBundle("FormatoNombre." + name()); //$NON-NLS-1$
		}
	}

	/** Numeración de preguntas y respuestas al importar. */
	public enum NumberingType {
		NUMERICO, ALFABETICO, CARACTER;

		@Override
		public String toString() {
			return Misc.getBundle("TipoNumeracion." + name()); //$NON-NLS-1$
		}
	}

	/** Numeración de las respuestas de encuestas y formularios. */
	public enum SortOrder {
		ALFABETICA, NUMERICA
	}

	/** Bandas de las fórmulas e imágenes en los exámenes, con su anchura en puntos. */
	public enum FormulaBand {
		PREGUNTA_NORMAL(500), PREGUNTA_DOBLE(240), RESPUESTA_NORMAL(470), RESPUESTA_DOBLE(220);

		public final double width;

		FormulaBand(final double width) {
			this.width = width;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Entorno
	// ---------------------------------------------------------------------------------------------

	/**
	 * Configura la aplicación con el valor de la edición: lista de módulos separados por comas.
	 * @param valor valor de configuración; nulo en la edición base
	 */
	public static void configure(final String valor) {
		modulos.clear();
		if (valor != null) {
			for (final String modulo : valor.split(",")) { //$NON-NLS-1$
				modulos.add(modulo.trim().toUpperCase(Locale.ENGLISH));
			}
		}
	}

	/** @param nuevo locale de las hojas */
	public static void setLocale(final Locale nuevo) {
		locale = nuevo;
	}

	/**
	 * Idiomas en los que está traducida la aplicación: el del fichero de textos base (español)
	 * y los que tienen fichero de textos o diccionario propio.
	 * @return códigos ISO de los idiomas
	 */
	public static Collection<String> getLanguages() {
		final List<String> idiomas = new ArrayList<>();
		for (final SheetLanguage idioma : SheetLanguage.values()) {
			if (idioma.getCode() != null && ("es".equals(idioma.getCode()) //$NON-NLS-1$
					|| ExamUtils.class.getResource("/" + Misc.BUNDLE + "_" + idioma.getCode() + ".properties") != null //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					|| ExamUtils.class.getResource("/dictionaries/dictionary_" + idioma.getCode() + ".ortho") != null)) { //$NON-NLS-1$ //$NON-NLS-2$
				idiomas.add(idioma.getCode());
			}
		}
		return idiomas;
	}

	/** @return parámetros comunes de los informes */
	public static Map<String, Object> getReportParams() {
		final Map<String, Object> parametros = new HashMap<>();
		parametros.put(JRParameter.REPORT_LOCALE, locale == null ? Misc.getLocale() : locale);
		return parametros;
	}

	/**
	 * Selecciona en el combo el elemento cuyo identificador está en su propiedad "seleccionarId";
	 * si no está, el primero.
	 * @param combo combo de elementos identificables
	 */
	public static void selectClientItem(final JComboBox<?> combo) {
		final Object id = combo.getClientProperty(SELECCIONAR_ID);
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (id != null && combo.getItemAt(i) instanceof Identifiable item && id.equals(item.getId())) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		if (combo.getItemCount() > 0) {
			combo.setSelectedIndex(0);
		}
	}

	/** @param selector selector de ficheros que se abre en la carpeta del usuario */
	public static void configureFileChooser(final JFileChooser selector) {
		selector.setCurrentDirectory(new File(ExamConfig.getDefaultUserFolder()));
		selector.setMultiSelectionEnabled(false);
	}

	// ---------------------------------------------------------------------------------------------
	// Base de datos
	// ---------------------------------------------------------------------------------------------

	/** @return conexión con la BD: "equipo:puerto/esquema" o ruta de la BD local */
	public static String getDbUrl() {
		return ExamConfig.getInstance().getDatabase();
	}

	/**
	 * Establece la conexión con la BD.
	 * @param url "equipo,puerto,esquema", "equipo:puerto/esquema" o ruta de la BD local
	 */
	public static void setDbUrl(final String url) {
		final String[] partes = url == null ? new String[0] : url.split(",", -1); //$NON-NLS-1$
		ExamConfig.getInstance().setDatabase(partes.length == 3 ? partes[0] + ":" + partes[1] + "/" + partes[2] : url); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String getDbUrlPart(final int parte) {
		final Matcher matcher = Pattern.compile("^(.*):(\\d*)/(.*)$").matcher(getDbUrl() == null ? "" : getDbUrl()); //$NON-NLS-1$ //$NON-NLS-2$
		return matcher.matches() ? matcher.group(parte) : null;
	}

	public static String getServerHost() {
		return getDbUrlPart(1);
	}

	public static String getServerPort() {
		return getDbUrlPart(2);
	}

	public static String getServerDatabase() {
		return getDbUrlPart(3);
	}

	/**
	 * @param equipo nombre o IP del equipo
	 * @return si es este mismo equipo
	 */
	public static boolean isLocalHost(final String equipo) {
		if (equipo == null || equipo.isBlank()) {
			return false;
		}
		try {
			final InetAddress direccion = InetAddress.getByName(equipo.trim());
			return direccion.isLoopbackAddress() || direccion.isAnyLocalAddress() || direccion.equals(InetAddress.getLocalHost());
		} catch (IOException e) {
			return false;
		}
	}

	/** @return si el servidor de la BD configurado está en este equipo */
	public static boolean isLocalServerConfigured() {
		return isLocalHost(getServerHost());
	}

	// ---------------------------------------------------------------------------------------------
	// Fechas
	// ---------------------------------------------------------------------------------------------

	public static Date toDate(final LocalDate fecha) {
		return fecha == null ? null : Date.from(fecha.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * @param fecha {@link Date}, {@link LocalDateTime} o {@link LocalDate}
	 * @return la fecha como {@link LocalDate}
	 */
	public static LocalDate toLocalDate(final Object fecha) {
		if (fecha instanceof java.sql.Date sql) {
			return sql.toLocalDate();
		} else if (fecha instanceof Date date) {
			return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		} else if (fecha instanceof LocalDateTime dateTime) {
			return dateTime.toLocalDate();
		}
		return (LocalDate) fecha;
	}

	public static LocalDate toLocalDate2(final Object fecha) {
		return toLocalDate(fecha);
	}

	/** @return la fecha con el formato configurado */
	public static String formatDate(final Object fecha) {
		return fecha == null ? null : MiscBase.formatDate(toDate(toLocalDate(fecha)));
	}

	/** @return la fecha (día) de una fecha u hora con el formato configurado */
	public static String formatDateTime(final Object fecha) {
		return formatDate(fecha);
	}

	/** @return la hora "HH:mm" */
	public static String formatTime(final Date fecha) {
		return fecha == null ? null : new SimpleDateFormat("HH:mm").format(fecha); //$NON-NLS-1$
	}

	/**
	 * @param estado estado del examen
	 * @return si es un examen de tipo test (los de desarrollo tienen sus propios estados)
	 */
	public static boolean isStateOpen(final EstadoExamen estado) {
		return estado != null && !estado.name().startsWith("DESARROLLO"); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------
	// Textos
	// ---------------------------------------------------------------------------------------------

	/**
	 * Nombre del alumno según el formato configurado.
	 * @param apellidos apellidos
	 * @param nombre nombre
	 * @return nombre completo
	 */
	public static String replaceNamePlaceholders(final String apellidos, final String nombre) {
		final StudentNameFormat formato = ExamConfig.getInstance().getStudentFormat() == null ? StudentNameFormat.APELLIDOS_NOMBRE
				: ExamConfig.getInstance().getStudentFormat();
		if (apellidos == null || apellidos.isBlank() || nombre == null || nombre.isBlank()) {
			return ((apellidos == null ? "" : apellidos) + " " + (nombre == null ? "" : nombre)).trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return formato.pattern.replace("#A", apellidos.trim()).replace("#N", nombre.trim()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Número del DNI (la letra inicial de un NIE cuenta como 0, 1 o 2).
	 * @param dni DNI o NIE
	 * @return número, o nulo si no tiene
	 */
	public static Integer parseDniNumber(final String dni) {
		if (dni == null) {
			return null;
		}
		final String texto = dni.trim().toUpperCase(Locale.ENGLISH);
		final String numero = ("XYZ".indexOf(texto.isEmpty() ? ' ' : texto.charAt(0)) >= 0 ? "XYZ".indexOf(texto.charAt(0)) + texto.substring(1) : texto) //$NON-NLS-1$ //$NON-NLS-2$
				.replaceAll("\\D", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return numero.isEmpty() || numero.length() > 9 ? null : Integer.valueOf(numero);
	}

	/**
	 * Oculta parte de un texto (DNI) con un símbolo.
	 * @param texto texto
	 * @param simbolo símbolo con el que se oculta
	 * @param invertir si se muestran los caracteres centrales en lugar de los extremos
	 * @param inicio caracteres del principio
	 * @param fin caracteres del final
	 * @return texto enmascarado
	 */
	public static String maskText(final String texto, final String simbolo, final boolean invertir, final int inicio, final int fin) {
		if (texto == null) {
			return null;
		}
		final String marca = simbolo == null || simbolo.isEmpty() ? "*" : simbolo; //$NON-NLS-1$
		final StringBuilder resultado = new StringBuilder();
		for (int i = 0; i < texto.length(); i++) {
			final boolean extremo = i < inicio || i >= texto.length() - fin;
			resultado.append(extremo != invertir ? String.valueOf(texto.charAt(i)) : marca);
		}
		return resultado.toString();
	}

	/**
	 * Añade al enunciado la puntuación de la pregunta.
	 * @param texto enunciado
	 * @param negrita si el enunciado va en negrita
	 * @param puntuaciones puntuaciones de los criterios; nulo si no tiene
	 * @return enunciado
	 */
	public static String appendScore(final String texto, final boolean negrita, final List<? extends Number> puntuaciones) {
		String resultado = texto == null ? "" : texto; //$NON-NLS-1$
		if (negrita) {
			resultado = "<b>" + resultado + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (puntuaciones != null && !puntuaciones.isEmpty()) {
			BigDecimal total = BigDecimal.ZERO;
			for (final Number puntuacion : puntuaciones) {
				total = total.add(puntuacion == null ? BigDecimal.ZERO : new BigDecimal(puntuacion.toString()));
			}
			resultado += " (" + MiscBase.formatNumber(total.stripTrailingZeros()) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return resultado;
	}

	/**
	 * @param texto texto HTML
	 * @return si cada etiqueta abierta se cierra en orden
	 */
	public static boolean isBalancedTags(final String texto) {
		if (texto == null) {
			return true;
		}
		final Deque<String> abiertas = new ArrayDeque<>();
		final Matcher matcher = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)[^>]*?(/?)>").matcher(texto); //$NON-NLS-1$
		while (matcher.find()) {
			final String etiqueta = matcher.group(2).toLowerCase(Locale.ENGLISH);
			if (ETIQUETAS_VACIAS.contains(etiqueta) || !matcher.group(3).isEmpty()) {
				continue;
			}
			if (matcher.group(1).isEmpty()) {
				abiertas.push(etiqueta);
			} else if (!etiqueta.equals(abiertas.poll())) {
				return false;
			}
		}
		return abiertas.isEmpty();
	}

	/**
	 * Requisitos de las claves: al menos 8 caracteres con mayúsculas, minúsculas y números.
	 * @param clave clave
	 * @return si cumple los requisitos
	 */
	public static boolean isValidPassword(final String clave) {
		return clave != null && clave.length() >= 8 && clave.matches(".*[A-Z].*") && clave.matches(".*[a-z].*") //$NON-NLS-1$ //$NON-NLS-2$
				&& clave.matches(".*\\d.*"); //$NON-NLS-1$
	}

	/**
	 * @param formula criterios de corrección
	 * @return texto del criterio
	 */
	public static String getFormulaLabel(final Formula formula) {
		return formula == null || formula.getCriterio() == null ? "" : formula.getCriterio().getDisplayName(); //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------
	// Componentes
	// ---------------------------------------------------------------------------------------------

	/**
	 * @param negrita negrita
	 * @param cursiva cursiva
	 * @param nombre nombre de la fuente
	 * @param tamano tamaño
	 * @return fuente
	 */
	public static Font createFont(final boolean negrita, final boolean cursiva, final String nombre, final int tamano) {
		return new Font(nombre, (negrita ? Font.BOLD : Font.PLAIN) | (cursiva ? Font.ITALIC : Font.PLAIN), tamano);
	}

	/**
	 * Muestra una lista de problemas.
	 * @param padre componente padre
	 * @param problemas textos
	 */
	public static void showProblems(final Component padre, final List<?> problemas) {
		final StringBuilder texto = new StringBuilder();
		for (final Object problema : problemas) {
			texto.append(texto.length() == 0 ? "" : "\n").append(problema); //$NON-NLS-1$ //$NON-NLS-2$
		}
		AplOptionPane.showDialog(padre, texto.toString(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * Comprueba los campos de una hoja dinámica: obligatorios, de 2 a 5 respuestas y las preguntas caben en las columnas.
	 * @return si son válidos
	 */
	public static boolean validateExamFields(final Component padre, final AplTextField preguntas, final AplTextField respuestas,
			final AplTextField columnas, final AplTextField preguntasColumna) {
		for (final AplTextField campo : new AplTextField[] { preguntas, respuestas, columnas, preguntasColumna }) {
			if (campo.getNumber() == null || campo.getNumber() <= 0) {
				return showWarning(padre, campo, Misc.getBundle("msg.requerido", campo.getToolTipText())); //$NON-NLS-1$
			}
		}
		if (respuestas.getNumber() < 2 || respuestas.getNumber() > 5) {
			return showWarning(padre, respuestas, Misc.getBundle("msg.numeroRespuestas")); //$NON-NLS-1$
		}
		if (preguntas.getNumber() > columnas.getNumber() * preguntasColumna.getNumber()) {
			return showWarning(padre, preguntas, Misc.getBundle("msg.columnasErroneas", columnas.getToolTipText() + ", " + preguntasColumna.getToolTipText())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return true;
	}

	private static boolean showWarning(final Component padre, final Component campo, final String mensaje) {
		AplOptionPane.showDialog(padre, mensaje, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
		campo.requestFocus();
		return false;
	}

	/**
	 * Ajusta el botón de insertar imagen: icono de crear si el campo tiene la imagen por defecto, de editar si no.
	 */
	public static void setInsertImageButton(final AplImageField campo, final JButton boton, final boolean insertar) {
		MiscComponent.setButtonIcon(boton, insertar ? "crear18" : "editar18"); //$NON-NLS-1$ //$NON-NLS-2$
		boton.setEnabled(campo.isEnabled());
	}

	/** Al perder el foco el botón de ver imagen, ajusta la imagen del campo de su panel. */
	public static void fitImageOnFocus(final FocusEvent evento) {
		final Container panel = ((Component) evento.getSource()).getParent();
		for (final Component componente : panel == null ? new Component[0] : panel.getComponents()) {
			if (componente instanceof AplImageField campo) {
				campo.fitImage(AplImageField.AJUSTAR);
			}
		}
	}

	/** Pone en la tabla una cabecera de filas con su número. */
	public static void setupRowHeader(final AplTableModel modelo, final AplTable tabla) {
		final JTable cabecera = new JTable(new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return modelo.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return 1;
			}

			@Override
			public Object getValueAt(final int fila, final int columna) {
				return fila + 1;
			}
		});
		modelo.addTableModelListener(e -> ((AbstractTableModel) cabecera.getModel()).fireTableDataChanged());
		cabecera.setRowHeight(tabla.getRowHeight());
		cabecera.setEnabled(false);
		cabecera.setBackground(LIGHT_GRAY);
		cabecera.getColumnModel().getColumn(0).setPreferredWidth(40);
		cabecera.setPreferredScrollableViewportSize(cabecera.getPreferredSize());
		final JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, tabla);
		if (scroll != null) {
			scroll.setRowHeaderView(cabecera);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Servicios
	// ---------------------------------------------------------------------------------------------

	/** @return traductor con la clave de Google configurada */
	public static GoogleTranslate createTranslator() {
		return new GoogleTranslate(ExamConfig.getInstance().getGoogleKey());
	}

	/** @return emisor de correo con la configuración de la aplicación */
	public static MailSender createMailSender() {
		final ExamConfig config = ExamConfig.getInstance();
		if (config.getConnectionType() == MailSecurity.OAUTH2) {
			final OAuth2Global oauth = OAuth2Global.builder().build();
			oauth.setUsername(config.getMailUser());
			oauth.setFrom(config.getSender());
			return new ExamMailSender(oauth);
		}
		final MailSender sender = new MailSender();
		sender.setMailServer(config.getServer());
		sender.setSmtpPort(config.getPort());
		sender.setSmtpsPort(config.getPort());
		sender.setUseSmtps(config.getConnectionType() == MailSecurity.SSL_TLS);
		sender.setUseTls(config.getConnectionType() == MailSecurity.STARTTLS);
		sender.setTrustSmtp(config.isCorreoFiable());
		sender.setProxyHost(config.getProxyServer());
		sender.setProxyPort(config.getProxyPort());
		sender.setUser(config.getMailUser());
		sender.setPassword(config.getPassword());
		sender.setFromAddress(config.getSender());
		sender.setFullName(config.getTeacher());
		return sender;
	}

	// ---------------------------------------------------------------------------------------------
	// Códigos de barras
	// ---------------------------------------------------------------------------------------------

	/**
	 * Estampa un código de barras (Code 128) en una copia de la plantilla por cada código.
	 * @param nombre nombre del fichero de salida (se usa de prefijo de las páginas)
	 * @param plantilla plantilla JPEG o PDF de una página
	 * @param codigos códigos (el primero de cada fila)
	 * @param posicion posición del código (píxeles de la imagen; puntos en un PDF)
	 * @return páginas JPEG generadas
	 */
	public static List<File> generateBarcodes(final String nombre, final String plantilla, final List<String[]> codigos, final Point posicion)
			throws IOException {
		final BufferedImage fondo;
		final double escala;
		if (plantilla.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) { //$NON-NLS-1$
			try (PDDocument pdf = Loader.loadPDF(new File(plantilla))) {
				fondo = new PDFRenderer(pdf).renderImageWithDPI(0, 200);
			}
			escala = 200 / 72.0;
		} else {
			fondo = ImageIO.read(new File(plantilla));
			escala = 1;
		}
		final File carpeta = Files.createTempDirectory("barcodes").toFile(); //$NON-NLS-1$
		final String prefijo = nombre.replaceFirst("\\.[^.]*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		final List<File> paginas = new ArrayList<>();
		for (final String[] fila : codigos) {
			final BufferedImage pagina = new BufferedImage(fondo.getWidth(), fondo.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = pagina.createGraphics();
			g.drawImage(fondo, 0, 0, null);
			final Barcode128 barcode = new Barcode128();
			barcode.setCode(fila[0]);
			final Image barras = barcode.createAwtImage(Color.BLACK, Color.WHITE);
			final int x = (int) (posicion.x * escala);
			final int y = (int) (posicion.y * escala);
			final int ancho = (int) (barras.getWidth(null) * 2 * escala);
			final int alto = (int) (40 * escala);
			g.drawImage(barras, x, y, ancho, alto, null);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) (12 * escala)));
			g.drawString(fila[0], x, y + alto + (int) (12 * escala));
			g.dispose();
			final File fichero = new File(carpeta, prefijo + "_" + (paginas.size() + 1) + ".jpg"); //$NON-NLS-1$ //$NON-NLS-2$
			ImageIO.write(pagina, "jpg", fichero); //$NON-NLS-1$
			paginas.add(fichero);
		}
		return paginas;
	}

	/**
	 * Une imágenes en un PDF, una por página A4, y las borra.
	 * @param imagenes imágenes
	 * @param pdf fichero PDF de salida
	 */
	public static void mergeImagesToPdf(final List<File> imagenes, final String pdf) throws IOException {
		try (PDDocument documento = new PDDocument()) {
			for (final File imagen : imagenes) {
				final PDPage pagina = new PDPage(PDRectangle.A4);
				documento.addPage(pagina);
				final PDImageXObject objeto = PDImageXObject.createFromFileByContent(imagen, documento);
				try (PDPageContentStream contenido = new PDPageContentStream(documento, pagina)) {
					contenido.drawImage(objeto, 0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
				}
			}
			documento.save(pdf);
		}
		for (final File imagen : imagenes) {
			Files.deleteIfExists(imagen.toPath());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// LaTeX
	// ---------------------------------------------------------------------------------------------

	/**
	 * Dibuja una fórmula LaTeX (JLaTeXMath).
	 * @param formula fórmula
	 * @param color color del texto; negro si es nulo
	 * @param tamano tamaño en puntos
	 * @param fondo color de fondo; transparente si es nulo
	 * @param margenes márgenes; ninguno si es nulo
	 * @return icono de la fórmula
	 */
	public static Icon latexToIcon(final String formula, final Color color, final float tamano, final Color fondo, final Insets margenes) {
		final TeXIcon icono = new TeXFormula(formula).createTeXIcon(TeXConstants.STYLE_DISPLAY, tamano);
		if (margenes != null) {
			icono.setInsets(margenes);
		}
		final BufferedImage imagen = new BufferedImage(Math.max(1, icono.getIconWidth()), Math.max(1, icono.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = imagen.createGraphics();
		if (fondo != null) {
			g.setColor(fondo);
			g.fillRect(0, 0, imagen.getWidth(), imagen.getHeight());
		}
		final JLabel pintor = new JLabel();
		pintor.setForeground(color == null ? Color.BLACK : color);
		icono.paintIcon(pintor, g, 0, 0);
		g.dispose();
		return new ImageIcon(imagen);
	}

	/**
	 * Escribe una fórmula LaTeX en un fichero SVG temporal, reducida al ancho de la banda.
	 * @param formula fórmula
	 * @param banda banda del examen
	 * @param fondo color de fondo
	 * @return fichero SVG
	 */
	public static File latexToSvgFile(final String formula, final FormulaBand banda, final Color fondo) {
		final TeXIcon icono = new TeXFormula(formula).createTeXIcon(TeXConstants.STYLE_DISPLAY, 14);
		final double escala = Math.min(1, banda.width / Math.max(1, icono.getIconWidth()));
		final SVGGraphics2D g = new SVGGraphics2D(GenericDOMImplementation.getDOMImplementation().createDocument(
				"http://www.w3.org/2000/svg", "svg", null)); //$NON-NLS-1$ //$NON-NLS-2$
		final int ancho = (int) Math.ceil(icono.getIconWidth() * escala);
		final int alto = (int) Math.ceil(icono.getIconHeight() * escala);
		g.setSVGCanvasSize(new java.awt.Dimension(ancho, alto));
		g.setColor(fondo);
		g.fillRect(0, 0, ancho, alto);
		g.scale(escala, escala);
		final JLabel pintor = new JLabel();
		pintor.setForeground(Color.BLACK);
		icono.paintIcon(pintor, g, 0, 0);
		try {
			final File fichero = File.createTempFile("formula", ".svg"); //$NON-NLS-1$ //$NON-NLS-2$
			fichero.deleteOnExit();
			try (Writer salida = new OutputStreamWriter(new FileOutputStream(fichero), StandardCharsets.UTF_8)) {
				g.stream(salida, true);
			}
			return fichero;
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Muestra una fórmula LaTeX o el error que contiene.
	 * @param padre componente padre
	 * @param formula fórmula
	 * @param titulo título; el de ver fórmula si es nulo
	 */
	public static void previewFormula(final Component padre, final String formula, final String titulo) {
		final String cabecera = titulo == null ? Misc.getBundle("btnVerFormula.toolTipText") : titulo; //$NON-NLS-1$
		try {
			JOptionPane.showMessageDialog(padre, new JLabel(latexToIcon(formula, Color.BLACK, 20f, Color.WHITE, new Insets(5, 5, 5, 5))),
					cabecera, JOptionPane.PLAIN_MESSAGE);
		} catch (RuntimeException e) {
			AplOptionPane.showDialog(padre, e.getLocalizedMessage(), cabecera, JOptionPane.WARNING_MESSAGE);
		}
	}

	/** @return si no hay que limitar el ancho de las fórmulas: con MiKTeX se componen con saltos de línea */
	public static boolean skipFormulaWidthCheck() {
		return validMiktex;
	}

	public static void setValidMiktex(final boolean valido) {
		validMiktex = valido;
	}

	/** @return si la carpeta tiene el programa de ImageMagick ("magick" o "convert") */
	public static boolean isImageMagickValid(final String carpeta) {
		return hasProgram(carpeta, "magick") || hasProgram(carpeta, "convert"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return si la carpeta tiene el programa "latex" de MiKTeX */
	public static boolean isMiktexValid(final String carpeta) {
		return hasProgram(carpeta, "latex"); //$NON-NLS-1$
	}

	private static boolean hasProgram(final String carpeta, final String programa) {
		return carpeta != null && !carpeta.isBlank()
				&& (new File(carpeta, programa + ".exe").isFile() || new File(carpeta, programa).canExecute()); //$NON-NLS-1$
	}

	private static String program(final String carpeta, final String programa) {
		return new File(carpeta, programa + ".exe").isFile() ? new File(carpeta, programa + ".exe").getPath() //$NON-NLS-1$ //$NON-NLS-2$
				: new File(carpeta, programa).getPath();
	}

	/**
	 * Comprueba la instalación de LaTeX: compila una fórmula de prueba con MiKTeX y convierte el resultado con ImageMagick.
	 * El resultado es una constante de {@code PropertiesDialog.ValidationResult}: ERROR_DIRECTORIO, ERROR_DVI, ERROR o VALIDO.
	 * @param imageMagick carpeta de ImageMagick
	 * @param miktex carpeta de MiKTeX
	 * @param dvi si se comprueba la generación del fichero DVI
	 * @return resultado de la validación
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Enum<T>> T checkLatexConfig(final String imageMagick, final String miktex, final boolean dvi) throws Exception {
		final Class<T> tipo = (Class<T>) Class.forName("com.midanix.tcap.gui.main.PropertiesDialog$ValidationResult"); //$NON-NLS-1$
		if (!isImageMagickValid(imageMagick) || !isMiktexValid(miktex)) {
			return Enum.valueOf(tipo, "ERROR_DIRECTORIO"); //$NON-NLS-1$
		}
		final File carpeta = Files.createTempDirectory("latex").toFile(); //$NON-NLS-1$
		Files.writeString(new File(carpeta, "prueba.tex").toPath(), //$NON-NLS-1$
				"\\documentclass{article}\\pagestyle{empty}\\begin{document}$x^2+\\frac{1}{2}$\\end{document}\n"); //$NON-NLS-1$
		run(carpeta, program(miktex, "latex"), "-interaction=nonstopmode", "prueba.tex"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final File ficheroDvi = new File(carpeta, "prueba.dvi"); //$NON-NLS-1$
		if (dvi && !ficheroDvi.isFile()) {
			return Enum.valueOf(tipo, "ERROR_DVI"); //$NON-NLS-1$
		}
		final String convertir = hasProgram(imageMagick, "magick") ? program(imageMagick, "magick") : program(imageMagick, "convert"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final int salida = run(carpeta, convertir, "-version"); //$NON-NLS-1$
		return Enum.valueOf(tipo, salida == 0 ? "VALIDO" : "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static int run(final File carpeta, final String... orden) throws IOException, InterruptedException {
		final Process proceso = new ProcessBuilder(orden).directory(carpeta).redirectErrorStream(true)
				.redirectOutput(new File(carpeta, "salida.log")).start(); //$NON-NLS-1$
		if (!proceso.waitFor(60, TimeUnit.SECONDS)) {
			proceso.destroyForcibly();
			return -1;
		}
		return proceso.exitValue();
	}
}
