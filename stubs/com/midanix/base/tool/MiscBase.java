// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: static non-UI helpers (comparison, number and date formats, e-mail and DNI checks, images).
package com.midanix.base.tool;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Utilidades generales sin interfaz gráfica.
 */
public final class MiscBase {

	/** Letras de control del DNI. */
	private static final String LETRAS_DNI= "TRWAGMYFPDXBNJZSQVHLCKE";

	/** Dirección de correo: usuario@dominio.tld */
	private static final Pattern EMAIL= Pattern.compile(
			"^[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

	/** Número con signo y separador decimal opcionales. */
	private static final Pattern NUMERO= Pattern.compile("^[-+]?\\d+([.,]\\d+)?$");

	private static Locale locale= Locale.getDefault();

	private static String dateFormat= "dd/MM/yyyy";

	/** Tamaño de página de las consultas (0 = sin paginar). */
	private static int paging;

	private MiscBase() {
	}

	public static void setLocale(Locale nuevo) {
		locale= nuevo == null ? Locale.getDefault() : nuevo;
	}

	public static Locale getLocale() {
		return locale;
	}

	public static String getDateFormat() {
		return dateFormat;
	}

	public static void setDateFormat(String formato) {
		dateFormat= formato;
	}

	public static void setPaging(int tamano) {
		paging= tamano;
	}

	/**
	 * Compara dos valores admitiendo nulos (el nulo va primero).
	 */
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}

	/**
	 * Compara dos objetos admitiendo nulos; si son comparables se usa su orden natural,
	 * si no, su representación en texto.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compareObject(Serializable a, Serializable b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/**
	 * Igualdad admitiendo nulos; los BigDecimal se comparan por valor (1.0 = 1.00).
	 */
	public static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return a.equals(b);
	}

	/** Une los textos indicados (los nulos se omiten). */
	public static String buildString(Object... partes) {
		StringBuilder sb= new StringBuilder();
		for (Object parte : partes) {
			if (parte != null) {
				sb.append(parte);
			}
		}
		return sb.toString();
	}

	/** Sustituye los marcadores {0}, {1}... del patrón por los parámetros. */
	public static String buildParamString(String patron, Object... parametros) {
		String resultado= patron;
		for (int i= 0; i < parametros.length; i++) {
			resultado= resultado.replace("{" + i + "}", String.valueOf(parametros[i]));
		}
		return resultado;
	}

	/** Pone en mayúscula la primera letra. */
	public static String firstToUpper(String texto) {
		if (texto == null || texto.isEmpty()) {
			return texto;
		}
		return texto.substring(0, 1).toUpperCase(locale) + texto.substring(1);
	}

	public static boolean isEmail(String texto) {
		return texto != null && EMAIL.matcher(texto.trim()).matches();
	}

	public static boolean isNumeric(String texto) {
		return texto != null && NUMERO.matcher(texto.trim()).matches();
	}

	/**
	 * Letra de control de un DNI (8 cifras) o NIE (X, Y o Z seguida de 7 cifras).
	 */
	public static char getDniLetter(String dni) {
		String numero= dni.trim().toUpperCase(Locale.ROOT);
		if (!numero.isEmpty() && "XYZ".indexOf(numero.charAt(0)) >= 0) {
			numero= "XYZ".indexOf(numero.charAt(0)) + numero.substring(1);
		}
		numero= numero.replaceAll("\\D", "");
		return LETRAS_DNI.charAt((int) (Long.parseLong(numero) % 23));
	}

	/** Formato numérico de la configuración regional con agrupación. */
	public static String formatNumber(Number numero) {
		if (numero == null) {
			return "";
		}
		return NumberFormat.getNumberInstance(locale).format(numero);
	}

	/** Formato numérico con el número exacto de decimales indicado. */
	public static String formatNumber(int decimales, BigDecimal numero) {
		if (numero == null) {
			return "";
		}
		NumberFormat nf= NumberFormat.getNumberInstance(locale);
		nf.setMinimumFractionDigits(decimales);
		nf.setMaximumFractionDigits(decimales);
		return nf.format(numero);
	}

	/**
	 * Lee un número escrito con el formato regional (o con punto decimal).
	 *
	 * @return el número, o nulo si el texto está vacío
	 */
	public static BigDecimal parseBigDecimal(String texto) {
		if (texto == null || texto.trim().isEmpty()) {
			return null;
		}
		String limpio= texto.trim();
		DecimalFormat df= (DecimalFormat) NumberFormat.getNumberInstance(locale);
		df.setParseBigDecimal(true);
		ParsePosition pos= new ParsePosition(0);
		Number n= df.parse(limpio, pos);
		if (n != null && pos.getIndex() == limpio.length()) {
			return (BigDecimal) n;
		}
		return new BigDecimal(limpio.replace(',', '.'));
	}

	/** Fecha con el formato configurado ({@link #setDateFormat(String)}). */
	public static String formatDate(Date fecha) {
		if (fecha == null) {
			return "";
		}
		return new SimpleDateFormat(dateFormat, locale).format(fecha);
	}

	/**
	 * Lee una fecha con el patrón indicado.
	 *
	 * @throws IllegalArgumentException si el texto no tiene ese formato
	 */
	public static Date parseDate(String texto, String patron) {
		if (texto == null) {
			return null;
		}
		try {
			SimpleDateFormat sdf= new SimpleDateFormat(patron, locale);
			sdf.setLenient(false);
			return sdf.parse(texto.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException(MessageFormat.format("Fecha ''{0}'' no válida ({1})", texto, patron), e);
		}
	}

	/**
	 * Reduce un tamaño para que quepa en el ancho y alto máximos sin deformarlo.
	 * Un tamaño que ya cabe se devuelve igual.
	 */
	public static Rectangle scaleDimension(Rectangle tamano, int anchoMaximo, int altoMaximo) {
		double escala= Math.min(1.0, Math.min((double) anchoMaximo / tamano.width, (double) altoMaximo / tamano.height));
		return new Rectangle(tamano.x, tamano.y, (int) Math.round(tamano.width * escala), (int) Math.round(tamano.height * escala));
	}

	/** Codifica una imagen en el formato indicado ("jpg", "png"...). */
	public static byte[] image2Array(Image imagen, String formato) throws IOException {
		if (imagen == null) {
			return null;
		}
		ImageIcon icono= new ImageIcon(imagen);
		boolean sinAlfa= "jpg".equalsIgnoreCase(formato) || "jpeg".equalsIgnoreCase(formato) || "bmp".equalsIgnoreCase(formato);
		BufferedImage bi= new BufferedImage(icono.getIconWidth(), icono.getIconHeight(),
				sinAlfa ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g= bi.createGraphics();
		if (sinAlfa) {
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		}
		g.drawImage(icono.getImage(), 0, 0, null);
		g.dispose();
		ByteArrayOutputStream salida= new ByteArrayOutputStream();
		if (!ImageIO.write(bi, formato, salida)) {
			throw new IOException("Formato de imagen no soportado: " + formato);
		}
		return salida.toByteArray();
	}

	/** Codifica un icono en el formato indicado. */
	public static byte[] image2Array(ImageIcon icono, String formato) throws IOException {
		return icono == null ? null : image2Array(icono.getImage(), formato);
	}
}
