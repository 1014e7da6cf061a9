// Common part of the stand-ins for the maker's image tools in TCapCoPy/ (tcapco_as, image_body, image_logo), which cannot
// be had. Each tool is a shell launcher at TCapCoPy/<tool> (the path app.exam3 starts: <program folder>/TCapCoPy/<tool>)
// that runs one of these classes with the same arguments. Arguments are argparse-style: "--name value", switches
// "--name" and "--no-name". A missing input file ends with a message on stderr and exit code 1.
package tcapcopy;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

abstract class Herramienta {

	protected final Map<String, String> args = new HashMap<>();

	/** Lee los argumentos; los de {@code interruptores} no llevan valor. */
	protected Herramienta(final String[] argv, final Set<String> interruptores) {
		for (int i = 0; i < argv.length; i++) {
			final String nombre = argv[i].replaceFirst("^--", "");
			if (interruptores.contains(nombre)) {
				args.put(nombre, "true");
			} else if (nombre.startsWith("no-") && interruptores.contains(nombre.substring(3))) {
				args.put(nombre.substring(3), "false");
			} else if (i + 1 < argv.length) {
				args.put(nombre, argv[++i]);
			} else {
				salir(2, "argument --" + nombre + ": expected one argument");
			}
		}
	}

	protected String texto(final String nombre, final String defecto) {
		return args.getOrDefault(nombre, defecto);
	}

	protected int entero(final String nombre, final int defecto) {
		return args.containsKey(nombre) ? Integer.parseInt(args.get(nombre).trim()) : defecto;
	}

	protected boolean interruptor(final String nombre, final boolean defecto) {
		return args.containsKey(nombre) ? Boolean.parseBoolean(args.get(nombre)) : defecto;
	}

	/** Color "(r, g, b)". */
	protected Color color(final String nombre) {
		final String[] rgb = texto(nombre, "(0, 0, 0)").replaceAll("[() ]", "").split(",");
		return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
	}

	/** Imagen de entrada (en RGB para dibujar sobre ella); sale con error si no existe. */
	protected BufferedImage leer(final String argumento) throws IOException {
		final File fichero = new File(texto(argumento, ""));
		if (!fichero.isFile()) {
			salir(1, "error: --" + argumento + ": no such file: '" + fichero.getPath() + "'");
		}
		final BufferedImage leida = ImageIO.read(fichero);
		if (leida == null) {
			salir(1, "error: --" + argumento + ": not an image: '" + fichero.getPath() + "'");
		}
		final BufferedImage imagen = new BufferedImage(leida.getWidth(), leida.getHeight(), BufferedImage.TYPE_INT_RGB);
		imagen.createGraphics().drawImage(leida, 0, 0, null);
		return imagen;
	}

	/** Escribe la imagen en el formato de la extensión de --outfile. */
	protected void escribir(final BufferedImage imagen) throws IOException {
		final String salida = texto("outfile", "");
		final String formato = salida.replaceFirst(".*\\.", "").toLowerCase().replace("jpeg", "jpg");
		if (salida.isEmpty() || !ImageIO.write(imagen, formato, new File(salida))) {
			salir(1, "error: --outfile: cannot write '" + salida + "'");
		}
		System.out.println(salida);
	}

	protected static void salir(final int codigo, final String mensaje) {
		System.err.println(mensaje);
		System.exit(codigo);
	}
}
