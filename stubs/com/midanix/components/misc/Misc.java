// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// static helpers for texts (bundles), locale, dates, settings beans, files and HTML.
//
// Regla de los bundles:
// - El bundle del programa es el ResourceBundle de classpath con nombre base "tcap" (src/main/resources/tcap.properties,
//   en español). Los demás idiomas (tcap_ca.properties, tcap_en.properties...) caen en él si falta la clave o el fichero.
//   Se lee en UTF-8 (PropertyResourceBundle de Java 9+).
// - getBundle(clave, args...) devuelve el texto con los argumentos de MessageFormat; si la clave no existe devuelve la
//   clave misma, para que las pantallas se abran igual.
// - getFormBundle(formulario, clave, args...) busca primero "<formulario>.<clave>" y luego "<clave>" (claves de los
//   componentes de los formularios).
// - getComponentBundle(clave, args...) lee el bundle propio de los componentes: nombre base
//   "com/midanix/components/misc/components" (el fichero components.properties junto a esta clase).
package com.midanix.components.misc;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

public final class Misc {

	public static final String BUNDLE= "tcap";
	public static final String COMPONENT_BUNDLE= "com/midanix/components/misc/components";
	public static final String FORMATO_FECHA= "dd/MM/yyyy";

	private static final ResourceBundle.Control CONTROL= ResourceBundle.Control
			.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private static Locale locale= Locale.getDefault();
	private static String defaultUserFolder= System.getProperty("user.home");

	private Misc() {
	}

	// ---------------------------------------------------------------- bundles

	private static ResourceBundle leerBundle(String base) {
		try {
			return ResourceBundle.getBundle(base, locale, Misc.class.getClassLoader(), CONTROL);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	private static String texto(String base, String clave) {
		ResourceBundle bundle= leerBundle(base);
		if (bundle == null || clave == null || !bundle.containsKey(clave)) {
			return null;
		}
		return bundle.getString(clave);
	}

	private static String formatear(String texto, Object... args) {
		if (args == null || args.length == 0) {
			return texto;
		}
		return new MessageFormat(texto.replace("'", "''"), locale).format(args);
	}

	/** Texto de la clave en el bundle del programa, con los argumentos de MessageFormat; la clave si no existe. */
	public static String getBundle(String clave, Object... args) {
		String texto= texto(BUNDLE, clave);
		return texto == null ? clave : formatear(texto, args);
	}

	/** true si la clave existe en el bundle del programa. */
	public static boolean isBundleKey(String clave) {
		return texto(BUNDLE, clave) != null;
	}

	/** Texto de "<formulario>.<clave>" o, si no existe, de "<clave>"; la clave si no existe ninguna. */
	public static String getFormBundle(String formulario, String clave, Object... args) {
		String texto= texto(BUNDLE, formulario + "." + clave);
		if (texto == null) {
			texto= texto(BUNDLE, clave);
		}
		return texto == null ? clave : formatear(texto, args);
	}

	/** Texto de la clave en el bundle propio de los componentes; cae en el del programa y luego en la clave. */
	public static String getComponentBundle(String clave, Object... args) {
		String texto= texto(COMPONENT_BUNDLE, clave);
		if (texto == null) {
			texto= texto(BUNDLE, clave);
		}
		return texto == null ? clave : formatear(texto, args);
	}

	/** Primer carácter del texto (texto de mnemónico del bundle); 0 si está vacío. */
	public static char getMnemonic(String texto) {
		return texto == null || texto.isEmpty() ? 0 : texto.charAt(0);
	}

	// ---------------------------------------------------------------- locale y fechas

	public static Locale getLocale() {
		return locale;
	}

	public static void setLocale(Locale nuevo) {
		locale= nuevo;
		Locale.setDefault(nuevo);
		ResourceBundle.clearCache(Misc.class.getClassLoader());
	}

	private static LocalDateTime aFecha(Object fecha) {
		if (fecha instanceof Date) {
			return LocalDateTime.ofInstant(((Date) fecha).toInstant(), ZoneId.systemDefault());
		}
		if (fecha instanceof LocalDate) {
			return ((LocalDate) fecha).atStartOfDay();
		}
		if (fecha instanceof LocalDateTime) {
			return (LocalDateTime) fecha;
		}
		return LocalDateTime.from((TemporalAccessor) fecha);
	}

	/** Fecha con el formato corto dd/MM/yyyy (acepta Date, LocalDate y LocalDateTime). */
	public static String formatDate(Object fecha) {
		return formatDate(fecha, locale, FORMATO_FECHA);
	}

	public static String formatDate(Object fecha, Locale idioma, String patron) {
		if (fecha == null) {
			return "";
		}
		return DateTimeFormatter.ofPattern(patron, idioma == null ? locale : idioma).format(aFecha(fecha));
	}

	/** Fecha larga ("3 de mayo de 2024") en el idioma dado por su código, o en el actual si es null. */
	public static String formatLargeDate(Object fecha, String idioma) {
		if (fecha == null) {
			return "";
		}
		Locale loc= idioma == null || idioma.isEmpty() ? locale : Locale.forLanguageTag(idioma.replace('_', '-'));
		return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(loc).format(aFecha(fecha).toLocalDate());
	}

	/** Fecha leída con el formato dd/MM/yyyy; null si no es válida. */
	public static Date parseDate(String texto) {
		if (texto == null || texto.isBlank()) {
			return null;
		}
		SimpleDateFormat formato= new SimpleDateFormat(FORMATO_FECHA);
		formato.setLenient(false);
		try {
			return formato.parse(texto.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- cadenas

	public static String buildString(Object... partes) {
		StringBuilder sb= new StringBuilder();
		for (Object parte : partes) {
			sb.append(parte);
		}
		return sb.toString();
	}

	public static String firstToUpper(String texto) {
		if (texto == null || texto.isEmpty()) {
			return texto;
		}
		return texto.substring(0, 1).toUpperCase(locale) + texto.substring(1);
	}

	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean equals(Boolean a, Boolean b) {
		return Boolean.TRUE.equals(a) == Boolean.TRUE.equals(b);
	}

	/** Entero del valor (texto o número); null si está vacío o no es un número. */
	public static Integer parseInteger(Object valor) {
		if (valor == null) {
			return null;
		}
		if (valor instanceof Number) {
			return ((Number) valor).intValue();
		}
		try {
			return Integer.valueOf(valor.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** "r,g,b" del color. */
	public static String getRGBColor(Color color) {
		return color == null ? null : color.getRed() + "," + color.getGreen() + "," + color.getBlue();
	}

	public static boolean isTraversalForward(FocusEvent e) {
		return e.getCause() != FocusEvent.Cause.TRAVERSAL_BACKWARD;
	}

	/** Comprueba el NIF/NIE español: 8 cifras (o X/Y/Z + 7) y la letra de control. */
	public static boolean nifValidation(String nif) {
		if (nif == null) {
			return false;
		}
		String valor= nif.trim().toUpperCase();
		if (!valor.matches("[XYZ0-9][0-9]{7}[A-Z]")) {
			return false;
		}
		String numero= "XYZ".indexOf(valor.charAt(0)) >= 0 ? "XYZ".indexOf(valor.charAt(0)) + valor.substring(1, 8)
				: valor.substring(0, 8);
		return "TRWAGMYFPDXBNJZSQVHLCKE".charAt(Integer.parseInt(numero) % 23) == valor.charAt(8);
	}

	// ---------------------------------------------------------------- HTML

	/** Texto plano de un HTML: sin etiquetas, con saltos de línea en párrafos y <br>. */
	public static String html2text(String html) {
		if (html == null) {
			return null;
		}
		if (!html.contains("<")) {
			return html;
		}
		StringBuilder sb= new StringBuilder();
		HTMLEditorKit.ParserCallback callback= new HTMLEditorKit.ParserCallback() {
			@Override
			public void handleText(char[] data, int pos) {
				sb.append(data);
			}

			@Override
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				if ((t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.LI || t == HTML.Tag.TR) && sb.length() > 0) {
					sb.append('\n');
				}
			}

			@Override
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				if (t == HTML.Tag.BR) {
					sb.append('\n');
				}
			}
		};
		try (Reader reader= new StringReader(html)) {
			new ParserDelegator().parse(reader, callback, true);
		} catch (IOException e) {
			return html.replaceAll("<[^>]*>", "");
		}
		return sb.toString().trim();
	}

	/** Escapa los caracteres especiales de HTML y convierte los saltos de línea en <br>. */
	public static String encodeHtml(String texto) {
		if (texto == null) {
			return null;
		}
		StringBuilder sb= new StringBuilder();
		for (char c : texto.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\n': sb.append("<br>"); break;
			default:
				if (c > 127) {
					sb.append("&#").append((int) c).append(';');
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- carpetas y ficheros

	/** Carpeta de datos de la aplicación en la del usuario (~/.tcap). */
	public static String getHomeDir() {
		return new File(System.getProperty("user.home"), ".tcap").getPath();
	}

	/** Fichero de ajustes de la aplicación (~/.tcap/config.xml). */
	public static String getConfigFilename() {
		return new File(getHomeDir(), "config.xml").getPath();
	}

	public static String getDefaultUserFolder() {
		return defaultUserFolder;
	}

	public static void setDefaultUserFolder(String carpeta) {
		defaultUserFolder= carpeta;
	}

	/** Ruta del fichero con la extensión dada (se añade si no la tiene). */
	public static String getFileWithExtension(File fichero, String extension) {
		String ruta= fichero.getPath();
		if (extension == null || extension.isEmpty() || ruta.toLowerCase().endsWith("." + extension.toLowerCase())) {
			return ruta;
		}
		return ruta + "." + extension;
	}

	/** Nombre del ejecutable de la herramienta en el sistema (".exe" en Windows). */
	public static String getExe(String herramienta) {
		boolean windows= System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		return windows && !herramienta.toLowerCase().endsWith(".exe") ? herramienta + ".exe" : herramienta;
	}

	public static void openFile(File fichero) {
		try {
			Desktop.getDesktop().open(fichero);
		} catch (IOException | UnsupportedOperationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void printFile(File fichero) {
		try {
			Desktop.getDesktop().print(fichero);
		} catch (IOException | UnsupportedOperationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void openURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void launchMail(String direccion) {
		try {
			Desktop.getDesktop().mail(new URI("mailto", direccion, null));
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------- beans de ajustes (XML con XStream)

	private static XStream xstream() {
		XStream xstream= new XStream();
		xstream.addPermission(AnyTypePermission.ANY);
		return xstream;
	}

	/** Fichero del bean: ruta absoluta o relativa a getHomeDir(), con extensión .xml. */
	private static File ficheroBean(String nombre) {
		File fichero= new File(nombre);
		if (!fichero.isAbsolute()) {
			fichero= new File(getHomeDir(), nombre);
		}
		return fichero.getName().toLowerCase().endsWith(".xml") ? fichero : new File(fichero.getPath() + ".xml");
	}

	/** Guarda el bean como XML en el fichero del nombre dado (en la carpeta de la aplicación). */
	public static void saveBean(String nombre, Object bean) {
		File fichero= ficheroBean(nombre);
		try {
			Files.createDirectories(fichero.getAbsoluteFile().getParentFile().toPath());
			try (Writer writer= Files.newBufferedWriter(fichero.toPath(), StandardCharsets.UTF_8)) {
				xstream().toXML(bean, writer);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Lee el bean guardado con saveBean; una instancia nueva si no existe (y se guarda) o no se puede leer. */
	public static <T> T loadBean(Class<T> clase, String nombre) {
		return leerBean(clase, ficheroBean(nombre));
	}

	/** Lee el bean guardado en la carpeta dada con el nombre dado. */
	public static <T> T loadBean(Class<T> clase, String carpeta, String nombre) {
		return leerBean(clase, ficheroBean(new File(carpeta, nombre).getPath()));
	}

	private static <T> T leerBean(Class<T> clase, File fichero) {
		if (fichero.exists()) {
			try (Reader reader= Files.newBufferedReader(fichero.toPath(), StandardCharsets.UTF_8)) {
				Object bean= xstream().fromXML(reader);
				if (clase.isInstance(bean)) {
					return clase.cast(bean);
				}
			} catch (Exception e) {
				// fichero de otra versión o dañado: se devuelve un bean nuevo
			}
		}
		try {
			T nuevo= clase.getDeclaredConstructor().newInstance();
			if (!fichero.exists()) {
				// primera lectura: el fichero se crea con los valores por defecto
				saveBean(fichero.getPath(), nuevo);
			}
			return nuevo;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
