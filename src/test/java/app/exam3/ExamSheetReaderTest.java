/*
 * Runs ExamSheetReader.runCommand on temporary folders of sheet images and reads back the CSV it
 * writes with readCsvSheets. The first test checks the identity, model, question count and marks
 * parsed for the sheets that have answer data. It also checks that a sheet without answer data
 * lands in the fail folder, and that a missing folder raises InfrastructureException. The second
 * test checks that folders set in a saved and reloaded config file redirect the CSV and image
 * output. Those output paths are static fields, so the second test puts them back when it ends.
 */
package app.exam3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.midanix.base.exception.InfrastructureException;

/**
 * El lector óptico (sustituto de TCapCoPy/tcap_tmk) arrancado como lo arranca ExamSheetReader sobre una carpeta con dos
 * hojas con marcas y una sin ellas; una carpeta que no existe da el error del programa.
 */
class ExamSheetReaderTest {

	@Test
	void leeLasHojasDeLaCarpeta() throws Exception {
		// Points user.home at a fresh temporary folder for this run.
		System.setProperty("user.home", Files.createTempDirectory("h20_lector").toString());
		final Path carpeta= Files.createTempDirectory("h20_hojas");
		for (String hoja : new String[] { "a", "b", "c" }) {
			// Writes three blank 30×40 images (type 1 is BufferedImage.TYPE_INT_RGB); only a and b
			// get a text file with answer data.
			ImageIO.write(new java.awt.image.BufferedImage(30, 40, 1), "png", carpeta.resolve(hoja + ".png").toFile());
		}
		// The answers A,,BD give the mark rows 1000, 0000 and 0101: one column per option A to D,
		// a blank answer marks nothing, and BD marks the second and fourth options.
		Files.writeString(carpeta.resolve("a.txt"), "dni=11111111\nmodelo=1\nrespuestas=A,,BD\n");
		Files.writeString(carpeta.resolve("b.txt"), "dni=22222222\nmodelo=2\nrespuestas=C,A,A\n");
		final ProcessExamConfig config= new ProcessExamConfig();
		config.setExamDir(carpeta.toString());
		assertEquals("0", new ExamSheetReader().runCommand(config));

		final List<ExamResult> hojas= ExamSheetReader.readCsvSheets(ProcessExamConfig.resultsCsv, carpeta.toString(), false);
		assertEquals(2, hojas.size());
		final ExamRecord a= hojas.get(0).getExam();
		assertEquals("11111111 1 3", a.getDni().getDni() + " " + a.getTipo() + " " + a.getTest().getQuestions());
		final int[][] marcas= a.getTest().getTest();
		assertEquals("1000 0000 0101", "" + marcas[0][0] + marcas[0][1] + marcas[0][2] + marcas[0][3] + " " + marcas[1][0] + marcas[1][1]
				+ marcas[1][2] + marcas[1][3] + " " + marcas[2][0] + marcas[2][1] + marcas[2][2] + marcas[2][3]);
		assertEquals("22222222 2", hojas.get(1).getExam().getDni().getDni() + " " + hojas.get(1).getExam().getTipo());
		// c.png had no text file, so it is the only file listed in the fail folder.
		assertEquals(List.of("c.png"), List.of(Paths.get(ProcessExamConfig.failDir).toFile().list()));

		config.setExamDir(carpeta.resolve("no-existe").toString());
		// Removes the CSV from the first run so no earlier results remain when the run on the
		// missing folder fails.
		Files.delete(Paths.get(ProcessExamConfig.resultsCsv));
		assertThrows(InfrastructureException.class, () -> new ExamSheetReader().runCommand(config));
	}

	@Test
	void leeLasHojasConLasCarpetasDeLaConfiguracionCargada() throws Exception {
		// Keeps the static output paths, which load() overwrites, so the finally block can restore
		// them for other tests.
		final String resultados= ProcessExamConfig.resultDir, correcciones= ProcessExamConfig.colorDir, csv= ProcessExamConfig.resultsCsv;
		final Path otra= Files.createTempDirectory("h20_config");
		final Path carpeta= Files.createTempDirectory("h20_hojas");
		ImageIO.write(new java.awt.image.BufferedImage(30, 40, 1), "png", carpeta.resolve("a.png").toFile());
		Files.writeString(carpeta.resolve("a.txt"), "dni=11111111\nmodelo=1\nrespuestas=A,B\n");
		final ProcessExamConfig config= new ProcessExamConfig();
		config.setConfigPath(otra.resolve("config.ini").toString());
		// Writes a default config file, then changes three keys through Properties and stores it
		// again, so load() reads the new folders.
		config.save();
		final Properties props= new Properties();
		try (InputStream in= Files.newInputStream(otra.resolve("config.ini"))) {
			props.load(in);
		}
		props.setProperty("examCorr", Files.createDirectory(otra.resolve("resultados")).toString());
		props.setProperty("examColor", Files.createDirectory(otra.resolve("correcciones")).toString());
		props.setProperty("examDir", carpeta.toString());
		try (OutputStream out= Files.newOutputStream(otra.resolve("config.ini"))) {
			props.store(out, null);
		}
		try {
			config.load();
			assertEquals("0", new ExamSheetReader().runCommand(config));
			// After load, the results CSV is resxall.csv inside the configured results folder.
			assertEquals(otra.resolve("resultados").resolve("resxall.csv").toString(), ProcessExamConfig.resultsCsv);
			assertEquals(1, ExamSheetReader.readCsvSheets(ProcessExamConfig.resultsCsv, carpeta.toString(), false).size());
			assertEquals(otra.resolve("correcciones").toString(), ExamSheetReader.imageDirectory);
		} finally {
			ProcessExamConfig.resultDir= resultados;
			ProcessExamConfig.colorDir= correcciones;
			ProcessExamConfig.resultsCsv= csv;
			ExamSheetReader.imageDirectory= correcciones;
		}
	}
}
