/*
 * Collects the outcome of an exam-processing run for display and reporting. It holds counts and
 * failures read from the processor's state file, warnings read from a CSV of failed sheets, and
 * messages added by callers. Each addEntry call records a file/message pair, which the text
 * reports and the warning count use, and a ResultRow for the error table. Summaries and keyed data
 * exist only for instances built with isResultados false.
 */
package app.alumnos.importacion;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.exam2.ExamConfig;
import app.exam3.ExamResult;
import app.exam3.ProcessExamConfig;
import app.exam3.TcapExamProcessor;
import app.model.CorrectionErrorImage;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FilenameUtils;

public class ExamData {

	public static final String TCAP_ERR_FILE = "tcap.err";
	public static final int SEVERITY_INFO = 0;
	public static final int SEVERITY_ERROR = 1;
	public static final String IMAGE_NOT_RECOGNIZED_MSG = "No se pudo reconocer la imagen.";

	// Fecha del proceso
	@Getter
	@Setter
	private Date processDate;

	// Contadores
	@Getter
	@Setter
	private Integer fileCount;
	@Getter
	@Setter
	private Integer successCount;
	@Getter
	@Setter
	private Integer errorCount;

	@Getter
	// Textos con errores para poder mostrar o reportar
	private final List<String[]> messages = new ArrayList<>();

	// Errores pero convertidos en objetos y guardados con la imagen
	@Getter
	private final List<ResultRow> errorEntries = new ArrayList<>();

	// Información extra para algún proceso que necesite
	@Getter
	private List<String[]> summaries;
	/**
	 * Hashtable rejects null keys and values, so putData needs a non-null key.
	 */
	private Map<String, Object[]> dataByKey;

	public ExamData(final boolean isResultados) {
		super();
		// With isResultados true, summaries and dataByKey stay null, and the summary and data
		// methods then throw NullPointerException.
		if (!isResultados) {
			this.summaries = new ArrayList<>();
			this.dataByKey = new Hashtable<>();
		}
	}

	public void addCsvWarnings() {
		// Without the CSV, nothing is added.
		if(!Paths.get(ProcessExamConfig.failDir + ".csv").toFile().exists()) return;

		try {
			final String csv = Paths.get(ProcessExamConfig.failDir + ".csv").toString();

			// The file is semicolon-separated with no escape character and its header is skipped.
			// Column 0 holds the file path, column 1 the text searched for doubtful questions, and
			// column 4 the status that selects the message.
			final CSVParser csvParser = new CSVParserBuilder().withSeparator(';').withEscapeChar('\0')
					.build();

			final CSVReader csvReader = new CSVReaderBuilder(new FileReader(csv, Charset.forName(FileMisc.getFileEncoding(csv))))
					.withCSVParser(csvParser).withSkipLines(1).build();

			final List<String[]> data = csvReader.readAll();
			if(data.size() == 0)
				return;
			// Matches an opening bracket, digits and a comma, as in "[12,".
			final Pattern tipoPreguntaAddParPattern = Pattern.compile("\\[\\d+,");

			for(final String[] cols : data) {
				if(cols[4].contains("300x300")) {
					addEntry(null, false, cols[0],
							Misc.getBundle("DatosProceso.msg.ppp", new String[] { FilenameUtils.getName(cols[0]) }));
				} else if (cols[4].contains("Rectángulo erróneo")) {
					addEntry(null, false, cols[0],
							Misc.getBundle("DatosProceso.msg.rectangulo", new String[] { FilenameUtils.getName(cols[0]) }));
				} else {
					if(cols[4].contains("Columnas detectadas"))
						addEntry(null, false, cols[0],
								Misc.getBundle("DatosProceso.msg.rectangulo", new String[] { FilenameUtils.getName(cols[0]) }));
					else if(cols[4].contains("dudosas")) {
						// Comprobar si deben avisarse
						if(ExamConfig.getInstance().isComprobarDudas()){
							String preguntasDudosas = "";
							final Matcher m = tipoPreguntaAddParPattern.matcher(cols[1]);

							// Example: "[3,a][12,b]" yields "3," and "12,", which Misc.buildString
							// joins; the last two characters are then cut, and Math.max keeps that
							// cut valid on a short or empty string.
							while(m.find())
								preguntasDudosas = Misc.buildString(preguntasDudosas, m.group().substring(1, m.group().length()), " ");

							addEntry(null, false, cols[0],
									Misc.getBundle("DatosProceso.msg.dudas",
											new String[] { FilenameUtils.getName(cols[0]),
													preguntasDudosas.substring(0, Math.max(0, preguntasDudosas.length() - 2)) }));
						}
					}
				}
			}
		} catch (Exception e1) {
			throw new InfrastructureException(e1);
		}
	}

	public void loadStateFile() {
		try {
			BufferedReader fis = new BufferedReader(
					new InputStreamReader(new FileInputStream(new File(TcapExamProcessor.errorFile)), "ISO-8859-1"));

			// Primeras dos líneas = fecha y hora del proceso
			processDate = MiscBase.parseDate(fis.readLine() + " " + fis.readLine(), "dd-MM-yyyy HH:mm");

			// Tercera línea = ficheros procesados
			fileCount = Integer.valueOf(fis.readLine());

			// Cuarta línea = procesados correctamente
			successCount = Integer.valueOf(fis.readLine());

			// Quinta línea = procesados con fallo
			errorCount = Integer.valueOf(fis.readLine());

			String path = null;
			String errorTxt = null;

			// El resto de líneas = imagen + error
			// Mostrar sólo fallos
			for(int i = 0; i < errorCount; i++) {
				path = fis.readLine();
				errorTxt = fis.readLine();

				// The generic recognition failure is replaced by a message that names the file.
				addEntry(null, false, path, errorTxt.contains(IMAGE_NOT_RECOGNIZED_MSG)
						? "No se pudo reconocer la imagen\"" + FilenameUtils.getName(path) + "\"" : errorTxt);
			}

			fis.close();
		} catch (Exception e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * modelo must be non-null because it is unboxed.
	 */
	public void applyDniAndModel(final ExamResult resultado, final String dni, final Integer modelo) {
		resultado.getExam().getDni().setDni(dni);
		resultado.getExam().setTipo(modelo.intValue());
	}

	/**
	 * Only the first image given for a result becomes its image, and resultado must be non-null
	 * whenever an image is passed. A row is added even for a null result.
	 */
	public void addEntry(final ExamResult resultado, final Long errorId, final boolean correctable, final CorrectionErrorImage image,
			final String fileName, final String message) {
		// Mensaje para mostrar o reportar
		messages.add(new String[] { fileName, message });

		// Entrada de resultados, con imagen
		if(image != null && resultado.getImage() == null) {
			resultado.setImage(image.getImagenIcon());
		}

		errorEntries.add(new ResultRow(resultado, errorId, message, fileName, image, correctable));
	}

	public void addEntry(final ExamResult resultado, final boolean correctable, final String fileName, final String message) {
		addEntry(resultado, null, correctable, null, fileName, message);
	}

	/**
	 * Writes the same text that buildReportText returns; a message with an empty file name gets
	 * only its dash line.
	 */
	public void writeReport(final String fileName) throws IOException {
		final FileWriter fos = new FileWriter(fileName);

		for(final String[] msg : messages) {
			if(!"".equals(msg[0]))
				// Primero el nombre del fichero
				fos.write("Fichero: " + msg[0] + "\n");

			// Y luego el mensaje
			fos.write(" - " + msg[1] + "\n");
		}

		fos.close();
	}

	public String buildReportText() {
		String msgWrite = "";

		for(final String[] msg : messages) {
			if(!"".equals(msg[0]))
				// Primero el nombre del fichero
				msgWrite += "Fichero: " + msg[0] + "\n";

			// Y luego el mensaje
			msgWrite += " - " + msg[1] + "\n";
		}

		return msgWrite;
	}

	/**
	 * These counts need loadStateFile first, because the counters are null until then.
	 */
	public Integer getTotalCount() {
		return Integer.valueOf(successCount.intValue() + errorCount.intValue());
	}

	/**
	 * Counts the messages beyond the one that loadStateFile adds per error. Example: 10 successes,
	 * 2 errors and 5 messages give 3 warnings, 7 remaining and a total of 12.
	 */
	public Integer getWarningCount() {
		return Integer.valueOf(messages.size() - errorCount.intValue());
	}

	public Integer getRemainingCount() {
		return Integer.valueOf(getSuccessCount().intValue() - getWarningCount().intValue());
	}

	public void addSummaryLine(final String line) {
		// A null second element marks a plain line, unlike the key/label pair from
		// addSummaryEntry.
		summaries.add(new String[] { line, null });
	}

	public void addSummaryEntry(final String key, final String label) {
		summaries.add(new String[] { key, label });
	}

	public void putData(final String key, final Object... data) {
		dataByKey.put(key, data);
	}

	public Object[] getData(final String key) {
		return dataByKey.get(key);
	}
}
