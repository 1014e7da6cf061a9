package tcapcopy;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Sustituto del lector óptico de hojas de respuestas del fabricante ({@code TCapCoPy/tcap_tmk}, que no se puede
 * obtener). Se arranca como el programa real ({@code ProcessExamConfig.buildCommand}: mismos argumentos) desde el
 * lanzador {@code TCapCoPy/tcap_tmk} de la carpeta del programa.
 * <p>
 * No reconoce las marcas en la imagen: las lee de un fichero de texto que el usuario deja junto a cada hoja escaneada,
 * con el mismo nombre y extensión {@code .txt} ({@code hoja1.jpg} → {@code hoja1.txt}):
 *
 * <pre>
 * dni=11111111
 * modelo=1
 * respuestas=A,B,,AC,D
 * </pre>
 *
 * (una entrada por pregunta, en orden: vacía = en blanco, varias letras = varias marcas; las letras son las de
 * {@code --answer_letters}). Escribe lo que leen {@code ExamSheetReader.readCsvSheets} y {@code ExamData.addCsvWarnings}:
 * {@code <exam_corr>/resxall.csv} (una fila por pregunta), {@code <exam_color>/<dni>.png} (la hoja) y
 * {@code <exam_fail>.csv} (hojas sin marcas legibles, que se copian a {@code <exam_fail>}, y preguntas dudosas).
 */
public final class TcapTmk {

	private static final String[] IMAGENES = { ".jpg", ".jpeg", ".png", ".bmp", ".tif", ".tiff", ".gif" };

	private TcapTmk() {
	}

	public static void main(final String[] args) throws IOException {
		final Map<String, String> opciones = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("--")) {
				final boolean valor = i + 1 < args.length && !args[i + 1].startsWith("--");
				opciones.put(args[i].substring(2), valor ? args[++i] : "true");
			}
		}
		final String letras = opciones.getOrDefault("answer_letters", "ABCD");
		final int maxPreguntas = Integer.parseInt(opciones.getOrDefault("max_questions", "100"));
		final Path resultados = Paths.get(opciones.get("exam_corr"));
		final Path colores = Paths.get(opciones.get("exam_color"));
		final Path fallos = Paths.get(opciones.get("exam_fail"));
		Files.createDirectories(resultados);
		Files.createDirectories(colores);
		Files.createDirectories(fallos);
		final List<Path> hojas = new ArrayList<>();
		if (opciones.containsKey("infile")) {
			hojas.add(Paths.get(opciones.get("infile")));
		} else {
			try (var lista = Files.list(Paths.get(opciones.get("exam_dir")))) {
				lista.filter(TcapTmk::esImagen).sorted().forEach(hojas::add);
			}
		}
		try (PrintWriter csv = new PrintWriter(resultados.resolve("resxall.csv").toFile(), StandardCharsets.UTF_8);
				PrintWriter fallosCsv = new PrintWriter(new File(fallos + ".csv"), StandardCharsets.UTF_8)) {
			csv.println("dni;modelo;fichero;pregunta;respuesta");
			fallosCsv.println("fichero;preguntas;columnas;filas;mensaje");
			for (Path hoja : hojas) {
				leerHoja(hoja, letras, maxPreguntas, csv, fallosCsv, colores, fallos);
			}
		}
		System.out.println(hojas.size() + " hojas leídas");
	}

	private static void leerHoja(final Path hoja, final String letras, final int maxPreguntas, final PrintWriter csv,
			final PrintWriter fallosCsv, final Path colores, final Path fallos) throws IOException {
		final String nombre = hoja.getFileName().toString();
		final Path marcas = hoja.resolveSibling(nombre.substring(0, nombre.lastIndexOf('.')) + ".txt");
		final Map<String, String> datos = new HashMap<>();
		if (Files.isRegularFile(marcas)) {
			for (String linea : Files.readAllLines(marcas, StandardCharsets.UTF_8)) {
				final int igual = linea.indexOf('=');
				if (igual > 0) {
					datos.put(linea.substring(0, igual).trim().toLowerCase(Locale.ROOT), linea.substring(igual + 1).trim());
				}
			}
		}
		final String dni = datos.get("dni");
		if (dni == null || dni.isEmpty() || !datos.containsKey("respuestas")) {
			// Sin marcas legibles: la hoja va a los fallos
			fallosCsv.println(hoja + ";;;;Rectángulo erróneo: no se pueden leer las marcas de la hoja");
			Files.copy(hoja, fallos.resolve(nombre), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		final String[] respuestas = datos.get("respuestas").split(",", -1);
		final StringBuilder dudosas = new StringBuilder();
		for (int p = 0; p < respuestas.length && p < maxPreguntas; p++) {
			final StringBuilder marcadas = new StringBuilder();
			for (char c : respuestas[p].trim().toUpperCase(Locale.ROOT).toCharArray()) {
				if (letras.indexOf(c) >= 0) {
					marcadas.append(c);
				} else {
					dudosas.append('[').append(p + 1).append(", ");
				}
			}
			csv.println(dni + ';' + datos.getOrDefault("modelo", "") + ';' + nombre + ';' + (p + 1) + ';' + marcadas);
		}
		if (dudosas.length() > 0) {
			fallosCsv.println(hoja + ";" + dudosas + ";;;Preguntas dudosas");
		}
		final BufferedImage imagen = esImagen(hoja) ? ImageIO.read(hoja.toFile()) : null;
		if (imagen != null) {
			ImageIO.write(imagen, "png", colores.resolve(dni + ".png").toFile());
		}
	}

	private static boolean esImagen(final Path fichero) {
		final String nombre = fichero.getFileName().toString().toLowerCase(Locale.ROOT);
		for (String extension : IMAGENES) {
			if (nombre.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
