import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Paso del build: compila los informes .jrxml de la carpeta origen en .jasper en la carpeta destino
 * (los informes que el programa carga como "/jasper/X.jasper").
 */
public class CompileReports {

	public static void main(final String[] args) throws Exception {
		final Path origen= Paths.get(args[0]);
		final Path destino= Paths.get(args[1]);
		Files.createDirectories(destino);
		if (!Files.isDirectory(origen)) {
			return;
		}
		try (DirectoryStream<Path> informes= Files.newDirectoryStream(origen, "*.jrxml")) {
			for (final Path informe : informes) {
				final String nombre= informe.getFileName().toString().replace(".jrxml", ".jasper");
				JasperCompileManager.compileReportToFile(informe.toString(), destino.resolve(nombre).toString());
			}
		}
	}
}
