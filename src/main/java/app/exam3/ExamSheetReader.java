/*
 * Reads answer-sheet data exported as an XLSX workbook or as semicolon-separated CSV into
 * ExamResult objects, and runs an external command whose exit code comes back as text. Each reader
 * starts an ExamResult with zeroed totals and corrected set to true, then attaches a DNI record, a
 * name or a type, an image path, an exam file path and an ExTest built from fixed columns.
 * readXlsx and readCsv build a single result, while readCsvSheets splits consecutive rows into
 * several results through addRecord. Answer letters A to E become option indices 0 to 4, passed to
 * ExTest.setCell with first argument 1.
 */
package app.exam3;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import app.exam2.ProcessOutputHandler;

public class ExamSheetReader {
	public static String imageDirectory = ProcessExamConfig.colorDir;
	public static final String errorLogFile = Paths.get(ProcessExamConfig.appDir, "tcap_co.err").toString();
	
	public static final int MAX_QUESTIONS = 140;
	public static final int MAX_OPTIONS = 5;
	
	/**
	 * Row 1 is treated as a header and only row 2 supplies the DNI, name or type and file name,
	 * while every later row adds one answer from column 5. On any exception the partly filled
	 * result is returned with corrected set to false.
	 */
	public static ExamResult readXlsx(final String filename, final String examDir, final boolean identification) {
		ExamResult result = new ExamResult();
		result.setDniModified(false);
		result.setNameModified(false);
		result.setTotalCorrect(0);
		result.setTotalBlank(0);
		result.setTotalWrong(0);
		result.setGrade(BigDecimal.ZERO);
		result.setCorrected(true);
		result.setComputeTotal(true);
		result.setMultiTest(false);

		try (FileInputStream inputStream = new FileInputStream(filename)) {
			final XSSFWorkbook workbook = new XSSFWorkbook(inputStream);

			final XSSFSheet firstSheet = workbook.getSheetAt(0);
			final ExTest test = new ExTest();
			test.setQuestions(0);
			test.setAnswers(0);
			test.setOk(true);

			final DniRecord dni = new DniRecord();
			dni.setValid(true);

			final NombreRecord nombre = new NombreRecord();
			nombre.setValid(true);

			final ExamRecord registro = new ExamRecord();
			registro.setDni(dni);
			registro.setPassed(true);
			registro.setNombre(nombre);

			// Iterate through each rows from first sheet
			int numFila = 0;
			for (final Row row : firstSheet) {
				numFila++;
				// Ignorar cabecera
				if (numFila == 1) {
					continue;
				}
				int i = 0;
				final Iterator<Cell> cellIterator = row.cellIterator();
				while (cellIterator.hasNext()) {
					final Cell cell = cellIterator.next();
					// The 1-based index comes from the cell's own column, so rows with missing
					// cells still reach the right case.
					i = cell.getColumnIndex() + 1;
					// Only STRING cells are read, so a DNI or answer stored as a number falls into
					// default and is ignored.
					switch (cell.getCellType()) {
					case STRING:
						String cadena = cell.getStringCellValue();
						switch (i) {
						case 1: // DNI
							if (numFila == 2) {
								dni.setDni(cadena);
								result.loadImage(Paths.get(imageDirectory, dni.getDni() + ".jpg").toString());
							}
							break;
						case 2: // Tipo/Nombre
							if (numFila == 2) {
								if (identification) {
									nombre.setFirstName(cadena);
								}
								else {
									// An empty cell gives type 0, and non-numeric text throws
									// NumberFormatException, which the catch below turns into an
									// uncorrected result.
									registro.setType(cadena.length() == 0 ? 0 : Integer.valueOf(cadena));
								}
							}
							break;
						case 3: // Nombre Fichero
							if (numFila == 2) {
								result.setFileName(Paths.get(examDir, cadena).toString());
							}
							break;
						case 5: // Respuesta
							int respuesta = 0;
							if ("A".equals(cadena)) {
								respuesta = 1;
							}
							else if ("B".equals(cadena)) {
								respuesta = 2;
							}
							else if ("C".equals(cadena)) {
								respuesta = 3;
							}
							else if ("D".equals(cadena)) {
								respuesta = 4;
							}
							else if ("E".equals(cadena)) {
								respuesta = 5;
							}
							if (respuesta != 0) {
								// numFila - 2 makes the first data row question 0, so row 2
								// becomes 0 and row 3 becomes 1. Any other text, such as lowercase
								// or blank, sets nothing for that question.
								test.setCell(1, numFila - 2, respuesta - 1);
							}
						}
						break;
					default:
						break;
					}
				}
			}
			// numFila counted the header too, so a header plus 40 answer rows gives 40 questions.
			test.setQuestions(numFila - 1);
			registro.setTest(test);
			result.setExam(registro);
			System.out.println("Lectura de fichero completada: " + filename);
			workbook.close();
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			result.setCorrected(false);
		}
		return result;
	}

	/**
	 * Every data row overwrites the DNI, name or type, image path and file name, so the last row's
	 * values remain. Answers are recorded only when identification is false, and the image path
	 * uses .png where readXlsx uses .jpg.
	 */
	public static ExamResult readCsv(final String filename, final String examDir, final boolean identification) {
		ExamResult result = new ExamResult();
		result.setDniModified(false);
		result.setNameModified(false);
		result.setTotalCorrect(0);
		result.setTotalBlank(0);
		result.setTotalWrong(0);
		result.setGrade(BigDecimal.ZERO);
		result.setCorrected(true);
		result.setComputeTotal(true);
		result.setMultiTest(false);
		try {
			// Semicolon separator, and the null escape character turns off opencsv's backslash
			// escaping so backslashes stay literal.
			CSVParser parser = new CSVParserBuilder().withSeparator(';').withEscapeChar('\0').build();
			// The charset is detected per file, and the first line is skipped as a header.
			CSVReader csvReader = new CSVReaderBuilder(new FileReader(filename, Charset.forName(FileMisc.getFileEncoding(filename))))
						.withCSVParser(parser)
						.withSkipLines(1)
						.build();

			final ExTest test = new ExTest();
			test.setQuestions(0);
			test.setAnswers(0);
			test.setOk(true);

			final DniRecord dni = new DniRecord();
			dni.setValid(true);

			final NombreRecord nombre = new NombreRecord();
			nombre.setValid(true);

			final ExamRecord registro = new ExamRecord();
			registro.setDni(dni);
			registro.setPassed(true);
			registro.setNombre(nombre);

			int n = 0;
			// A row with too few columns throws ArrayIndexOutOfBoundsException, which is caught
			// below and marks the result uncorrected.
			List<String[]> allData = csvReader.readAll();
			for (String[] row : allData) {
				dni.setDni(row[0]);
				result.loadImage(Paths.get(imageDirectory, dni.getDni() + ".png").toString());
				if (identification) {
					nombre.setFirstName(row[1]);
				}
				else {
					registro.setType(row[1].length() == 0 ? 0 : Integer.valueOf(row[1]));
				}
				result.setFileName(Paths.get(examDir, row[2]).toString());
				if (!identification) {
					int respuesta = 0;
					if ("A".equals(row[4])) {
						respuesta = 1;
					}
					else if ("B".equals(row[4])) {
						respuesta = 2;
					}
					else if ("C".equals(row[4])) {
						respuesta = 3;
					}
					else if ("D".equals(row[4])) {
						respuesta = 4;
					}
					else if ("E".equals(row[4])) {
						respuesta = 5;
					}
					if (respuesta != 0) {
						// n is the zero-based data-row index, so the third data row is question 2.
						test.setCell(1, n, respuesta - 1);
					}
				}
				n++;
			}
			test.setQuestions(n);
			registro.setTest(test);
			result.setExam(registro);
			csvReader.close();
			System.out.println("Lectura de fichero completada: " + filename);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			result.setCorrected(false);
		}
		return result;
	}
	
	/**
	 * Each run of consecutive rows with the same file name in column 3 becomes one ExamResult
	 * whose DNI, name or type and paths come from the run's first row. Non-adjacent rows with the
	 * same file name give separate results, and any failure is rethrown instead of returning
	 * partial data.
	 */
	public static List<ExamResult> readCsvSheets(final String filename, final String examDir, final boolean identification) {
		ExamResult result = null;
		ExTest test = null;
		ExamRecord registro = null;
		List<ExamResult> resultList = new ArrayList<ExamResult>();
		try {
			CSVParser parser = new CSVParserBuilder().withSeparator(';').withEscapeChar('\0').build();
			CSVReader csvReader = new CSVReaderBuilder(new FileReader(filename, Charset.forName(FileMisc.getFileEncoding(filename))))
						.withCSVParser(parser)
						.withSkipLines(1)
						.build();
			boolean nuevoRegistro = true;
			int n = 0;
			List<String[]> allData = csvReader.readAll();
			for (String[] row : allData) {
				// A change of file name closes the current record
				if (result != null && !row[2].equals(Paths.get(result.getFileName()).getFileName().toString())) {
					// Column 3 is compared with the last path element, because result stores it
					// joined onto examDir.
					addRecord(test, registro, result, resultList, n);
					nuevoRegistro = true;
				}
				if (nuevoRegistro) {
					result = new ExamResult();
					result.setDniModified(false);
					result.setNameModified(false);
					result.setTotalCorrect(0);
					result.setTotalBlank(0);
					result.setTotalWrong(0);
					result.setGrade(BigDecimal.ZERO);
					result.setCorrected(true);
					result.setComputeTotal(true);
					result.setMultiTest(false);
					test = new ExTest();
					test.setQuestions(0);
					test.setAnswers(0);
					test.setOk(true);
					final DniRecord dni = new DniRecord();
					dni.setValid(true);
					final NombreRecord nombre = new NombreRecord();
					nombre.setValid(true);
					registro = new ExamRecord();
					registro.setDni(dni);
					registro.setPassed(true);
					registro.setNombre(nombre);
					// Resetting n starts each record's question numbering at 0.
					n = 0;
					nuevoRegistro = false;
					dni.setDni(row[0]);
					result.loadImage(Paths.get(imageDirectory, dni.getDni() + ".png").toString());
					if (identification) {
						nombre.setFirstName(row[1]);
					}
					else {
						registro.setType(row[1].length() == 0 ? 0 : Integer.valueOf(row[1]));
					}
					result.setFileName(Paths.get(examDir, row[2]).toString());
				}
				if (!identification) {
					// Every character of column 5 is scanned, so a cell like "AC" makes two
					// setCell calls for the same question n, and other characters are skipped.
					for (char c : row[4].toCharArray()) {
						int respuesta = 0;
						if ('A' == c) {
							respuesta = 1;
						}
						else if ('B' == c) {
							respuesta = 2;
						}
						else if ('C' == c) {
							respuesta = 3;
						}
						else if ('D' == c) {
							respuesta = 4;
						}
						else if ('E' == c) {
							respuesta = 5;
						}
						if (respuesta != 0 && test != null) {
							test.setCell(1, n, respuesta - 1);
						}
					}
				}
				n++;
			}
			// Flushes the final record, which no file-name change closed.
			if (csvReader.getLinesRead() > 0) {
				addRecord(test, registro, result, resultList, n);
			}
			csvReader.close();
			System.out.println("Lectura de fichero completada: " + filename);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			throw new InfrastructureException(ex);
		}
		return resultList;
	}

	/**
	 * Stores the question count n, links the test to the record and the record to the result, then
	 * appends the result.
	 */
	private static void addRecord(ExTest test, ExamRecord registro, ExamResult result, List<ExamResult> resultList, int n) {
		test.setQuestions(n);
		registro.setTest(test);
		result.setExam(registro);
		resultList.add(result);
	}
	
	public String runCommand(final ProcessExamConfig start) {
		return runCommand(start.buildCommand());
	}
	public String runCommand(final List<String> command) {
		// Locking on the instance runs one command at a time per reader.
		synchronized (this) {
			int exitCode;
			try {
				NuProcessBuilder nu = new NuProcessBuilder(command);
				ProcessOutputHandler handler = new ProcessOutputHandler();
				nu.setProcessListener(handler);
				nu.start();
				// Blocks until the process ends, so the exit code and stderr read next are final.
				handler.awaitExit();
				exitCode = handler.getExitCode();
				// Output on stderr alone is not fatal: it fails only when the results CSV file is
				// absent.
				if (!handler.getStderr().isEmpty()) {
					System.err.println(handler.getStderr());
					if (!new File(ProcessExamConfig.resultsCsv).exists()) {
						throw new InfrastructureException("execProgram");
					}
				}
			} 
			catch (Exception ex) {
				// Every failure, including the execProgram one, leaves as InfrastructureException.
				throw new InfrastructureException(ex);
			}
			return String.valueOf(exitCode);
		}
	}
	/**
	 * Runs the command built from a default ProcessExamConfig and prints its exit code.
	 */
	public static void main(final String[] args) {
		ProcessExamConfig params = new ProcessExamConfig();
		String outcome = new ExamSheetReader().runCommand(params);
		System.out.println(outcome);
	}
}
