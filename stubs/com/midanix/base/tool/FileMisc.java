// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: file, resource and binary helpers.
package com.midanix.base.tool;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.type.Stateless;

/**
 * Utilidades de ficheros y recursos.
 */
public final class FileMisc {

	private static final FileMisc INSTANCE= new FileMisc();

	private FileMisc() {
	}

	public static FileMisc getInstance() {
		return INSTANCE;
	}

	/**
	 * Lee {@code longitud} bytes de un fichero a partir de la posición {@code desde}.
	 * Si el fichero es más corto, devuelve los que haya. Una longitud negativa (-1 en
	 * las exportaciones de LOB de Derby) indica un valor nulo: devuelve nulo.
	 */
	public static byte[] readDataFromBinaryFile(String fichero, long desde, int longitud) {
		if (longitud < 0) {
			return null;
		}
		try (RandomAccessFile raf= new RandomAccessFile(fichero, "r")) {
			long disponibles= Math.max(0, raf.length() - desde);
			byte[] datos= new byte[(int) Math.min(longitud, disponibles)];
			raf.seek(desde);
			raf.readFully(datos);
			return datos;
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Icono de una imagen guardada como texto hexadecimal (con o sin prefijo 0x).
	 *
	 * @return el icono, o nulo si el texto está vacío
	 */
	public static ImageIcon getImageIconFromHex(String hex) {
		if (hex == null) {
			return null;
		}
		String limpio= hex.trim();
		if (limpio.startsWith("0x") || limpio.startsWith("0X")) {
			limpio= limpio.substring(2);
		}
		if (limpio.isEmpty() || "null".equalsIgnoreCase(limpio)) {
			return null;
		}
		byte[] datos= new byte[limpio.length() / 2];
		for (int i= 0; i < datos.length; i++) {
			datos[i]= (byte) Integer.parseInt(limpio.substring(2 * i, 2 * i + 2), 16);
		}
		return new ImageIcon(datos);
	}

	/**
	 * Codificación de un fichero de texto: UTF-8 o UTF-16 si tiene BOM, UTF-8 si sus
	 * bytes son UTF-8 válido y, si no, ISO-8859-1.
	 */
	public static String getFileEncoding(String fichero) {
		try {
			byte[] datos= Files.readAllBytes(Paths.get(fichero));
			if (datos.length >= 3 && (datos[0] & 0xFF) == 0xEF && (datos[1] & 0xFF) == 0xBB && (datos[2] & 0xFF) == 0xBF) {
				return "UTF-8";
			}
			if (datos.length >= 2 && (datos[0] & 0xFF) == 0xFF && (datos[1] & 0xFF) == 0xFE) {
				return "UTF-16LE";
			}
			if (datos.length >= 2 && (datos[0] & 0xFF) == 0xFE && (datos[1] & 0xFF) == 0xFF) {
				return "UTF-16BE";
			}
			try {
				StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(datos));
				return "UTF-8";
			} catch (CharacterCodingException e) {
				return "ISO-8859-1";
			}
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Crea un fichero temporal de la sesión, que se borra al salir.
	 *
	 * @param prefijo   prefijo del nombre
	 * @param extension extensión sin punto
	 */
	public static File createSessionFile(String prefijo, String extension) {
		try {
			File fichero= File.createTempFile(prefijo + "_", "." + extension);
			fichero.deleteOnExit();
			return fichero;
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Lista los recursos del classpath que hay en la carpeta indicada con la extensión dada.
	 *
	 * @param carpeta    carpeta del classpath, p. ej. "/dbUpdate"
	 * @param extension  extensión sin punto
	 * @param recursivo  si se buscan también en subcarpetas
	 * @return rutas de recurso ("/dbUpdate/x.sql"), ordenadas
	 * @throws IllegalArgumentException si la carpeta no existe en el classpath
	 */
	public static List<String> scanResources(String carpeta, String extension, boolean recursivo) throws URISyntaxException {
		String base= carpeta.startsWith("/") ? carpeta : "/" + carpeta;
		URL url= FileMisc.class.getResource(base);
		if (url == null) {
			throw new IllegalArgumentException("Recurso no encontrado: " + base);
		}
		URI uri= url.toURI();
		try {
			Path raiz;
			if ("jar".equals(uri.getScheme())) {
				FileSystem fs;
				try {
					fs= FileSystems.getFileSystem(uri);
				} catch (FileSystemNotFoundException e) {
					fs= FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
				}
				raiz= fs.getPath(base);
			} else {
				raiz= Paths.get(uri);
			}
			String sufijo= "." + extension;
			try (Stream<Path> rutas= recursivo ? Files.walk(raiz) : Files.list(raiz)) {
				String prefijo= base.endsWith("/") ? base : base + "/";
				return rutas.filter(Files::isRegularFile)
						.filter(p -> p.getFileName().toString().endsWith(sufijo))
						.map(p -> prefijo + raiz.relativize(p).toString().replace('\\', '/'))
						.sorted()
						.collect(Collectors.toList());
			}
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Compacta todas las tablas de un esquema de una base de datos Derby,
	 * notificando el porcentaje completado.
	 */
	public static void compactar(ProcessListener<Integer, Stateless> listener, Connection conexion, String esquema) {
		try {
			List<String> tablas= new ArrayList<>();
			try (ResultSet rs= conexion.getMetaData().getTables(null, esquema, "%", new String[] { "TABLE" })) {
				while (rs.next()) {
					tablas.add(rs.getString("TABLE_NAME"));
				}
			}
			try (CallableStatement cs= conexion.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 1)")) {
				for (int i= 0; i < tablas.size(); i++) {
					cs.setString(1, esquema);
					cs.setString(2, tablas.get(i));
					cs.execute();
					if (listener != null) {
						listener.notifyChunck((i + 1) * 100 / tablas.size());
					}
				}
			}
			if (listener != null) {
				listener.endProcess(null);
			}
		} catch (SQLException e) {
			if (listener != null) {
				listener.endProcess(e);
			}
			throw new InfrastructureException(e);
		}
	}

	/** Copia un fichero o una carpeta completa. */
	public static void copy(String origen, String destino) {
		File fuente= new File(origen);
		try {
			if (fuente.isDirectory()) {
				FileUtils.copyDirectory(fuente, new File(destino));
			} else {
				FileUtils.copyFile(fuente, new File(destino));
			}
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/** Borra una carpeta con todo su contenido. */
	public static void deleteDirectory(String carpeta) {
		try {
			FileUtils.deleteDirectory(new File(carpeta));
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Adapta una imagen a una banda de la página: la imagen se considera escaneada a
	 * {@code resolucion} ppp y se pasa a puntos (1/72 de pulgada); si así es más ancha
	 * que {@code ancho} puntos se reduce a ese ancho. Con {@code ampliar} a verdadero una
	 * imagen más estrecha se amplía hasta el ancho de la banda.
	 */
	public static ImageIcon adapt(ImageIcon imagen, int resolucion, double ancho, boolean ampliar) {
		if (imagen == null || imagen.getIconWidth() <= 0 || imagen.getIconHeight() <= 0) {
			return imagen;
		}
		double escala= resolucion > 0 ? 72.0 / resolucion : 1.0;
		double anchoPuntos= imagen.getIconWidth() * escala;
		if (anchoPuntos > ancho || ampliar) {
			escala= ancho / imagen.getIconWidth();
		}
		int w= Math.max(1, (int) Math.round(imagen.getIconWidth() * escala));
		int h= Math.max(1, (int) Math.round(imagen.getIconHeight() * escala));
		if (w == imagen.getIconWidth() && h == imagen.getIconHeight()) {
			return imagen;
		}
		return new ImageIcon(imagen.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
	}

	/** Invierte el orden de los bytes de un entero (cambio little/big endian). */
	public int reverse(int valor) {
		return Integer.reverseBytes(valor);
	}

	/** Invierte el orden de los bytes de un double (cambio little/big endian). */
	public double reverse(double valor) {
		return Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(valor)));
	}

	/**
	 * Divide un guion SQL en sentencias. Las sentencias terminan en ';' fuera de
	 * comillas; las líneas que empiezan por "--" son comentarios. Cada sentencia se
	 * devuelve sin el ';' y sin espacios en los extremos; las vacías se omiten.
	 */
	public Iterable<String> getStatements(InputStream entrada) {
		List<String> sentencias= new ArrayList<>();
		if (entrada == null) {
			return sentencias;
		}
		String texto;
		try (InputStream in= entrada) {
			texto= new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
		StringBuilder actual= new StringBuilder();
		boolean enComillas= false;
		for (String linea : texto.split("\\r?\\n")) {
			if (!enComillas && linea.trim().startsWith("--")) {
				continue;
			}
			for (int i= 0; i < linea.length(); i++) {
				char c= linea.charAt(i);
				if (c == '\'') {
					enComillas= !enComillas;
				}
				if (c == ';' && !enComillas) {
					anadir(sentencias, actual);
				} else {
					actual.append(c);
				}
			}
			actual.append('\n');
		}
		anadir(sentencias, actual);
		return sentencias;
	}

	private static void anadir(List<String> sentencias, StringBuilder actual) {
		String s= actual.toString().trim();
		if (!s.isEmpty()) {
			sentencias.add(s);
		}
		actual.setLength(0);
	}
}
