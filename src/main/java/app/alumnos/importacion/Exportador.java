/*
 * Reads and writes quiz questions and student lists between files and in-memory objects, in
 * delimited tables (opencsv), marker-based plain text, GIFT, and docx through DocxQuestionReader.
 * Each reading or writing method uses the file named by sourceFile in the configured encoding, and
 * shares instance state: headerRow and rows for tables, beanEntries for PersonForm imports and
 * previewEntries for ExamQuestion imports. Plain-text import goes readCsvQuestions, then
 * matchEntries, which turns numbered or lettered lines into a neutral line form (category, points
 * and image lines, question lines, answer lines marked = or ~), then parseQuestionLines, which
 * builds ExamQuestion objects. exportLines writes the reverse from rows. The marker settings must
 * be set before a call, and matchEntries rewrites some of them while it runs.
 */
package app.alumnos.importacion;

import ch.randelshofer.gift.parser.Answer;
import ch.randelshofer.gift.parser.AnswerList;
import ch.randelshofer.gift.parser.ChoiceAnswer;
import ch.randelshofer.gift.parser.GIFTParser;
import ch.randelshofer.gift.parser.Question;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import app.enums.ColumnAliases;
import app.enums.ExamColumn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;

/**
 * Tools to import and export complete lines (e.g. questions and answers)
 *
 * Logic is hidden behind private methods (see public methods).
 */
public class Exportador {

	/**
	 * Column positions in a question row as exportLines reads it: 0 question, 1 category, 2
	 * points, 3 question image when imageQ is set, and answers after that.
	 */
	public static final int FIRST_COLUMN = 0;
	public static final int SECOND_COLUMN = 1;
	public static final int THIRD_COLUMN = 2;
	public static final int FOURTH_COLUMN = 3;
	public static final int FIFTH_COLUMN = 4;

	/**
	 * Line prefixes shared by export and import: a category line applies to the following
	 * questions, and a points line sets their difficulty.
	 */
	public static final String CATEGORY_PREFIX = "//#";
	public static final String POINTS_PREFIX = "//*";
	/**
	 * The trailing space is part of the prefix, so the image path starts right after it.
	 */
	public static final String IMAGE_PREFIX = "//img ";
	public static final String NEWLINE = "\n";
	/**
	 * The Java literal holds three backslashes followed by 'n'; String.replace uses it literally,
	 * so a cell's line breaks fit on one text line and can be restored on import.
	 */
	public static final String ESCAPED_NEWLINE = "\\\\\\n";

	/**
	 * Cells starting with this text are treated as formulas by writeGift.
	 */
	public static String MATH_INLINE_DELIM = "$ $ ";

	public static String MATH_DISPLAY_DELIM = "$$ $$ ";

	/**
	 * Path used both to read and to write; getFileName and setFileName expose it.
	 */
	private String sourceFile = null;
	/**
	 * Chooses the branch of initialize: write a CSV, or configure and import students.
	 */
	private boolean exportMode = false;

	/**
	 * Delimitador
	 */
	private char separator = '|';
	/**
	 * When false, the CSV reader and writer use '\0' as the quote character, so no quoting is
	 * applied.
	 */
	private boolean quoted = true;

	/**
	 * Nombre de las columnas. En cada exportación o importación, el orden debe
	 * ser declarado aquí.
	 *
	 */
	private String[] headerRow = null;

	/**
	 * Filled by importBeans and importCsvQuestions with the header names that were not recognized,
	 * before those cells are replaced by "x".
	 */
	private List<String> headerNames = null;

	/**
	 * Tabla de valores
	 */
	private List<String[]> rows = null;

	/**
	 * Students parsed by importBeans.
	 */
	private List<PersonForm> beanEntries = null;

	/**
	 * Questions parsed by importCsvQuestions.
	 */
	private List<ExamQuestion> previewEntries = null;

	private String encoding = "UTF-8";

	// preguntas.
	private String startQ = "a";
	/**
	 * Each start marker comes with a flag: when set, the marker must increase from item to item
	 * (import) or is incremented by incrementSeq (export).
	 */
	private boolean startQSeq = true;
	/**
	 * The Java literal is a backslash followed by a dot; matchEntries wraps it in \Q..\E, so it is
	 * matched as those two literal characters.
	 */
	private String startQFollowedBy = "\\.";
	private boolean startQFollowedBySeq = false;
	/**
	 * When set, an image line before any answer belongs to the question, and exportLines reserves
	 * column 3 for it.
	 */
	private boolean imageQ = true;
	/**
	 * When set, a blank line ends a question block on import, and exportLines writes one after the
	 * question.
	 */
	private boolean startQFollowedByBlankLine = true;

	// respuestas
	private String startA = "-";
	private boolean startASeq = false;
	private String startAFollowedBy = "";
	private boolean startAFollowedBySeq = false;
	/**
	 * When set, a blank line after the last answer returns matchEntries to question mode, but only
	 * once isLast is set, which happens only in test mode.
	 */
	private boolean startAFollowedByBlankLine = true;
	/**
	 * When set, image columns between answers are written as image lines, and image lines after an
	 * answer are attached to it on import.
	 */
	private boolean imageA = true;

	/**
	 * The argument is not read; this constructor just runs initialize.
	 */
	public Exportador(boolean launch) throws Exception {
		initialize();
	}

	public Exportador() {
	}

	/**
	 * Inicializa con un fichero. No una tabla.
	 *
	 * @throws Exception
	 */
	public final void initialize() throws Exception {
		// With no file set, the export branch writes to prueba.csv.
		if (getFileName() == null) {
			setFileName("prueba.csv");
		}
		if (isExport()) {
			writeCsv();
		} else {
			// In import mode the last assignment decides the source file; the separator becomes
			// ';', questions start with "1." (not checked as a sequence) and answers with "a)"
			// (checked as a sequence).
			setFileName("TEMA4GIFTPROTOCASOC2.txt");
			setFileName("moodle_test.txt");
			setFileName("ejemplo.txt");
			sourceFile = "c:\\users\\usuario\\downloads\\Alumnos sede Norte.csv";
			separator = ';';
			startQ = "1";
			startQSeq = false;
			startQFollowedBy = ".";
			startQFollowedBySeq = false;
			startA = "a";
			startASeq = true;
			startAFollowedBy = ")";
			startAFollowedBySeq = false;
			// importBeans reads the header through the same separator, so the separator must be
			// set before this call.
			importBeans(); // Inicia el bean para alumnos
		}
	}

	/**
	 * Reads docx questions/answers format
	 *
	 * @return
	 * @throws IOException
	 */
	public List<ExamQuestion> readQuestions() throws IOException {
		// DocxQuestionReader splits the document into QuestionData blocks using the marker
		// settings; toQuizItems then converts each block.
		return toQuizItems(readDocxQuestions());
	}

	/**
	 * Converts docx blocks into ExamQuestion objects. Answer types come from typeOf with a fixed
	 * index of 1, so every entry counts as an answer: "=" marks it correct and anything else
	 * wrong.
	 */
	private List<ExamQuestion> toQuizItems(List<QuestionData> preguntas) {
		List<ExamQuestion> quizItems = new ArrayList<>();
		preguntas.forEach((qd) -> {
			ExamQuestion qui = new ExamQuestion();
			qui.parseQuestionText(qd.getQuestion());
			// Difficulty and tags are taken only when the block's text carries the points or
			// category prefix, which is stripped first.
			if (qd.getQuestionDifficulty() != null && qd.getQuestionDifficulty().startsWith(POINTS_PREFIX)) {
				qui.parseDifficulty(qd.getQuestionDifficulty().substring(POINTS_PREFIX.length()));
			}
			if (qd.getQuestionLabel() != null && qd.getQuestionLabel().startsWith(CATEGORY_PREFIX)) {
				qui.setTags(qd.getQuestionLabel().substring(CATEGORY_PREFIX.length()));
			}
			try {
				if (qd.getQuestionImage() != null) {
					// Question images are stored as jpg bytes; if the conversion fails, it is
					// logged and the question is kept without an image.
					qui.setImageBytes(MiscBase.image2Array(qd.getQuestionImage(), "jpg"));
				}
			} catch (IOException ex) {
				AplLogger.LOG.error("No pudo convertir la imagen para la pregunta '" + qd.getQuestion() + "'");
			}
			// Each answer key maps to a pair {type, text}. LaTeX is switched off for every answer,
			// and an image becomes an icon marked "IMPORTADA".
			for (Integer is : qd.getAnswers().keySet()) {
				qui.getAnswers().put(is, new String[]{typeOf(1, qd.getAnswer(is)), cleanValue(qd.getAnswer(is))});
				qui.getAnswerLatex().put(is, false);
				if (qd.getAnswersImage().get(is) != null) {
					if (qui.getAnswers().get(is) == null) {
						qui.getAnswers().put(is, new String[]{"~", ""});
					}
					ImageIcon icona = new ImageIcon(qd.getAnswersImage().get(is));
					icona.setDescription("IMPORTADA"); // TODO Poner en la traducción
					qui.getAnswerImages().put(is, icona);
				}
				// An answer with no text is removed, unless it has an image, in which case it
				// comes back with the text "#onlyImage" so the image keeps its slot.
				if (cleanValue(qd.getAnswer(is)).length() == 0) {
					qui.getAnswers().remove(is);
					if (qd.getAnswersImage().get(is) != null) {
						qui.getAnswers().put(is, new String[]{typeOf(1, qd.getAnswer(is)), "#onlyImage"});
					}
				}
			}
			quizItems.add(qui);
		});
		return quizItems;
	}

	/**
	 * Lee las preguntas de un fichero de líneas de texto, una entrada por línea.
	 *
	 * @return
	 * @throws Exception
	 */
	public List<ExamQuestion> readCsvQuestions(boolean isTest) throws Exception {
		// Each line of the file is read as one record, in the configured encoding.
		CSVReader csvReader = null;
		List<String[]> entries = null;
		// Separator and quote are set to characters 255 and 1 and escaping to '\0', so an ordinary
		// text line arrives as one field in column 0, which is the only column matchEntries reads.
		try {
			// Use custom separator character for CSV reader
			CSVParser rfc4180Parser = new CSVParserBuilder().withSeparator((char) 255).withQuoteChar((char) 1).withEscapeChar('\0').build();

			csvReader = new CSVReaderBuilder(new FileReader(getFileName(), Charset.forName(getEncoding()))).withCSVParser(rfc4180Parser).build();
			entries = csvReader.readAll();
		} catch (IOException | CsvException ex) {
			AplLogger.LOG.info(ex.getLocalizedMessage());
			throw ex;
		}
		csvReader.close();
		// isTest makes matchEntries switch to answers right after a question line, with no blank
		// line needed.
		List<String> lQuestions = matchEntries(entries, isTest);
		return parseQuestionLines(lQuestions);
	}

	/**
	 * Precondición: inList carga correctamente todas las preguntas y respuestas.
	 *
	 * @param inList
	 * @return
	 */
	public List<ExamQuestion> parseQuestionLines(List<String> inList) {
		// Turns the neutral lines from matchEntries (or from any caller) into questions. Category
		// and points lines carry over to every later question until replaced, and difficulty falls
		// back to "5" when the points value is not numeric.
		List<ExamQuestion> lQuestions = new ArrayList<>();
		ExamQuestion question = new ExamQuestion();
		String strQuestionLabel = "";
		String strQuestionDifficulty = "5";
		int answerIndex = -1;
		// Each question is added to the result as soon as its line is seen; the answer and image
		// lines that follow mutate the same object. Answer lines before the first question go to a
		// placeholder object that is never returned.
		for (String strLine : inList) {
			if (strLine.startsWith(CATEGORY_PREFIX)) {
				strQuestionLabel = strLine.substring(CATEGORY_PREFIX.length());
			} else if (strLine.toString().startsWith(POINTS_PREFIX)) {
				if (MiscBase.isNumeric(strLine.substring(POINTS_PREFIX.length()).trim())) {
					strQuestionDifficulty = strLine.substring(POINTS_PREFIX.length()).trim();
				} else {
					strQuestionDifficulty = "5";
				}
			} else if (strLine.toString().startsWith(IMAGE_PREFIX)) {
				// A missing or unreadable image file returns null, and the line is then ignored.
				byte[] imgBytes = loadImageBytes(strLine.substring(IMAGE_PREFIX.length()));
				if (imgBytes != null) {
					// answerIndex stays -1 until an answer is added. With imageQ off, an image
					// before any answer is stored under key -1.
					if (answerIndex == -1 && imageQ) { // la pregunta es imagen
						question.setImageBytes(imgBytes);
					} else {
						if (imageA) {
							ImageIcon icona = new ImageIcon(imgBytes);
							icona.setDescription("IMPORTADA"); // TODO Poner en la traducción
							question.getAnswerImages().put(answerIndex, icona);
						}
					}
				}
			} else if ("Q".equals(answerType(strLine))) {
				// Any line without a leading = or ~ starts a new question, including lines that
				// matchEntries prefixed with "?". Escaped line breaks are restored in the question
				// text only.
				question = new ExamQuestion();
				question.setType(answerType(strLine));
				question.parseQuestionText(stripAnswerMarker(strLine).replace(ESCAPED_NEWLINE, NEWLINE));
				question.setTags(strQuestionLabel);
				question.parseDifficulty(strQuestionDifficulty);
				lQuestions.add(question);
				answerIndex = -1;
			} else {
				// answerIndex becomes the answer count minus one after the add, so a following
				// image line attaches under that key.
				question.addAnswer(strLine);
				answerIndex = question.getAnswers().size() - 1;
			}

		}
		return lQuestions;
	}

	/**
	 * Extraer a utilidades
	 *
	 * @param fichero
	 * @return
	 */
	private byte[] loadImageBytes(String fichero) {
		// Bytes are returned only for an existing regular file whose extension exactly matches a
		// suffix ImageIO can read (case-sensitive), re-encoded in that format; otherwise the
		// result is null.
		File ficheroImagen = new File(fichero);
		if (ficheroImagen.exists() && ficheroImagen.isFile()) {
			for (String suffix : ImageIO.getReaderFileSuffixes()) {
				if (FilenameUtils.getExtension(ficheroImagen.getName()).equals(suffix)) {
					try {
						return MiscBase.image2Array(ImageIO.read(new File(fichero)), FilenameUtils.getExtension(fichero));
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Clasifica la línea: A+ respuesta correcta, A respuesta, Q pregunta.
	 *
	 * @param s
	 * @return
	 */
	private String answerType(String s) {
		// Only the first character decides: "=x" gives A+, "~x" gives A, and any other line gives
		// Q.
		if (s.startsWith("=")) {
			return "A+";
		} else if (s.startsWith("~")) {
			return "A";
		}
		return "Q";
	}

	private String stripAnswerMarker(String s) {
		// Removes only the first character, leaving any spaces after it.
		if (s.startsWith("=") || s.startsWith("~")) {
			return s.substring(1);
		}
		return s;
	}

	/**
	 * Exporta siempre un solo fichero with lines of any simbolic format,
	 * separated by carriage return
	 *
	 * @return
	 * @throws IOException
	 */
	public boolean exportLines() throws IOException {
		// Writes rows in the marker text layout that matchEntries reads back. Each row gives a
		// category line from column 1, a points line from column 2, the numbered question and then
		// the answers, and a blank line separates rows.
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFileName()), getEncoding()));
			String[] saQuestion = new String[0];
			String nextQS = startQ;
			String nextAS = startA;
			// Sin 'seguido de' se escribe el espacio que la importación espera en ese caso (matchEntries)
			final String followQ = startQFollowedBy == null || startQFollowedBy.isEmpty() ? " " : startQFollowedBy;
			final String followA = startAFollowedBy == null || startAFollowedBy.isEmpty() ? " " : startAFollowedBy;
			// Every row needs at least three columns, because columns 1 and 2 are read directly.
			for (int i = 0; i < rows.size(); i++) {
				saQuestion = rows.get(i);
				// Cabecera
				if (i > 0) {
					// Answer markers restart for each row, while question markers keep counting
					// across rows.
					writer.write(NEWLINE);
					nextAS = startA;
				}
				writer.write(CATEGORY_PREFIX + saQuestion[1] + NEWLINE);
				writer.write(POINTS_PREFIX + saQuestion[2] + NEWLINE);
				// Contenido
				for (int j = 0; j < saQuestion.length; j++) {
					// Columns 1 and 2 match no branch below; they have already been written as
					// header lines.
					String escapedLineBreak = saQuestion[j].replace(NEWLINE, ESCAPED_NEWLINE);
					// Example: startQ "1" with the sequence flag on, following text ".", and
					// question "Capital?" writes "1.Capital?" and moves nextQS to "2"; the marker
					// and the text are joined with no space.
					if (j == FIRST_COLUMN) {
						writer.write(nextQS + followQ + escapedLineBreak);
						writer.write(NEWLINE);
						if (startQSeq) {
							nextQS = incrementSeq(nextQS);
						} else {
							nextQS = startQ;
						}
						// With imageQ set, the blank line is written after the image column
						// instead.
						if (startQFollowedByBlankLine && !imageQ) {
							writer.write(NEWLINE);
						}
					} else if (imageQ && j == FOURTH_COLUMN) {
						if (escapedLineBreak.length() > 0) {
							writer.write(IMAGE_PREFIX + escapedLineBreak);
							writer.write(NEWLINE);
						}
						if (startQFollowedByBlankLine) {
							writer.write(NEWLINE);
						}
					} else {
						// Answer columns start at 4 with imageQ (answer text at 4, 6, 8 and images
						// at 5, 7) and at 3 without it (text at 3, 5 and images at 4, 6). With
						// imageA off, every one of these columns is written as an answer.
						if (j >= FIFTH_COLUMN || (!imageQ && j >= FOURTH_COLUMN)) {
							if (imageA && (imageQ && j % 2 != 0 || !imageQ && j % 2 == 0)) {
								if (escapedLineBreak.length() > 0) {
									writer.write(IMAGE_PREFIX + escapedLineBreak);
									writer.write(NEWLINE);
								}
							} else {
								// Cell text is written after the marker unchanged, so an "=" or
								// "~" in the cell follows the marker, e.g. "a)=Madrid".
								writer.write(nextAS + followA + escapedLineBreak);
								writer.write(NEWLINE);
								if (startASeq) {
									nextAS = incrementSeq(nextAS);
								} else {
									nextAS = startA;
								}
							}
						}
					}
				}
			}
			writer.close();
		} catch (IOException ex) {
			throw new ProcessException(Misc.buildString(new Object[]{Misc.getBundle("msg.errorFichero", new String[0]), "\n" + ex.getLocalizedMessage()}), ex);
		}
		return true;
	}

	/**
	 * Just asuming that strQA is number or char.
	 *
	 * @param strQA
	 * @return
	 */
	private String incrementSeq(String strQA) {
		// "9" gives "10". A non-numeric value advances only its first character, so "a" gives "b"
		// and "ab" also gives "b".
		try {
			return "" + (Integer.parseInt(strQA) + 1);
		} catch (NumberFormatException ex) {
			// assume char
			return String.valueOf((char) (strQA.charAt(0) + 1));
		}
	}

	/**
	 * Fills RegexSpec in place and returns whether the marker is numeric. "1" gives regex \d+ and
	 * true; "a" gives .+ and false, with the text left as is; "-" gives .+ and text "\Q-\E". A
	 * null marker gives .+ and false.
	 */
	private boolean prepareRegex(RegexSpec sRegex) {
		String start = sRegex.text;
		boolean isNumericSequence = false;
		String regex = ".+";
		if (start != null) {
			if (Character.isDigit(start.toCharArray()[0])) {
				isNumericSequence = true;
				regex = "\\d+";
			} else {
				if (Character.isLetter(start.toCharArray()[0])) {
					isNumericSequence = false;
				} else if (!start.startsWith("\\Q")) { // si aún no está entrecomillado
					// Already-quoted text is not wrapped again, which matters because matchEntries
					// writes the result back into startQ and startA.
					start = "\\Q" + start + "\\E";
				}
			}
		}
		sRegex.text = start;
		sRegex.regex = regex;
		return isNumericSequence;
	}

	/**
	 * Wraps text so it matches literally in Pattern.compile and String.split; separators such as
	 * "." or ")" would otherwise act as regex operators.
	 */
	private String quoteLiteral(String s) {
		return "\\Q" + s + "\\E";
	}

	/**
	 * Mutable holder so prepareRegex can hand back both the marker text and the regex.
	 */
	class RegexSpec {

		String text;
		String regex;

		public RegexSpec(String text, String regex) {
			this.text = text;
			this.regex = regex;
		}
	}

	/**
	 * The arguments are positional, so their order must follow the constructor parameters of
	 * DocxQuestionReader.
	 */
	private List<QuestionData> readDocxQuestions() {
		return new DocxQuestionReader(
				startQ,
				startQSeq,
				startQFollowedBy,
				startQFollowedBySeq,
				startAFollowedBy,
				startASeq,
				startA,
				startAFollowedBySeq,
				sourceFile
		).extractBlocks();
	}

	/**
	 * State machine over lines: isQuestion chooses which pattern a line must match, and blank
	 * lines switch modes. Output lines are category, points and image lines passed through,
	 * question text, and answers prefixed "~" unless they already start with = or ~.
	 */
	private List<String> matchEntries(List<String[]> myEntries, boolean isTest) {
		List<String> myLines = new ArrayList<>();
		boolean isQuestion = true;
		boolean isLast = false;
		boolean isLastAnswerBlank = true;
		StringBuilder currentText = new StringBuilder();
		int seqQ = 0, seqA = 0, tempSeq = 0;
		String seqKeyQ = null;
		String seqKeyA = null;
		String strSequence = null;

		// Side effects: startQ and startA may come back wrapped in \Q..\E, and an empty following
		// text becomes " " in the fields themselves.
		RegexSpec regexQ = new RegexSpec(startQ, null);
		boolean isNumericQ = prepareRegex(regexQ);
		String questionRegex = regexQ.regex;
		startQ = regexQ.text;
		// Only the sequence regex and the following text enter the pattern, so "a)" means "one or
		// more characters, then ')'". A following text containing "null" drops the separator from
		// the pattern.
		if (startQFollowedBy == null || "".equals(startQFollowedBy)) {
			startQFollowedBy = " ";
		}
		Pattern questionPattern;
		if (startQFollowedBy.contains("null")) {
			questionPattern = Pattern.compile("^(" + questionRegex + ".*)");
		} else {
			questionPattern = Pattern.compile("^(" + questionRegex + quoteLiteral(getStartQFollowedBy()) + ".*)");
		}

		RegexSpec regexA = new RegexSpec(startA, null);
		boolean isNumericA = prepareRegex(regexA);
		String answerRegex = regexA.regex;
		startA = regexA.text;
		if (startAFollowedBy == null || "".equals(startAFollowedBy)) {
			startAFollowedBy = " ";
		}
		Pattern answerPattern;
		if (startAFollowedBy.contains("null")) {
			answerPattern = Pattern.compile("^(" + answerRegex + ".*)");
		} else {
			answerPattern = Pattern.compile("^(" + answerRegex + quoteLiteral(getStartAFollowedBy()) + ".*)");
		}

		// Example with isTest, "1"+"." and "a"+")": "1. Capital?" gives "Capital?" and switches to
		// answers, "a) =Madrid" gives "=Madrid", "b) Paris" gives "~Paris", and a blank line then
		// returns to questions.
		for (String[] myEntrie : myEntries) {
			String strLine = myEntrie[0];
			String valid;
			boolean isCorrectSequence = true;
			String strQuestion;
			strQuestion = strLine;
			currentText.setLength(0);
			boolean isOutline = false;
			// Trimming and removing tabs, BOM and no-break spaces first keeps invisible characters
			// from breaking the prefix checks and the pattern matches.
			valid = strQuestion.trim().replaceAll("\\t", "").replace("\uFEFF", "").replace("\u00A0", "");
			if (valid.startsWith(CATEGORY_PREFIX)
					|| valid.startsWith(POINTS_PREFIX)
					|| valid.startsWith(IMAGE_PREFIX)) {
				myLines.add(valid);
				isOutline = true;
			} else if ("".equals(valid)) {
				// Una línea en blanco cambia entre bloque de pregunta y bloque de respuestas
				if (!isLastAnswerBlank) {
					// isLastAnswerBlank starts true, so blank lines before the first accepted line
					// change nothing.
					if (isQuestion) {
						if (startQFollowedByBlankLine) {
							isQuestion = false;
						}
					} else {
						if (isLast && startAFollowedByBlankLine) {
							isQuestion = true;
							isLastAnswerBlank = true;
						}
					}
				}
				isOutline = false;
				continue;
			} else {
				if (isQuestion) {
					isLast = false;
				}
				Matcher m;
				if (isQuestion) {
					m = questionPattern.matcher(valid);
				} else {
					m = answerPattern.matcher(valid);
				}
				// Lines that do not match the current pattern, such as continuation text, are
				// dropped without changing the mode.
				if (!m.matches()) {
					isOutline = false;
					continue;
				}
				if (isQuestion) {
					// A new question restarts the answer sequence.
					seqA = -1;
					seqKeyA = null;
				} else {
					// "~" is the default wrong-answer marker; it is removed at 619 when the answer
					// carries its own.
					currentText.append("~");
				}
				if (isQuestion) {
					if (isNumericQ) {
						try {
							// With the sequence flag on, a number not greater than the last
							// accepted one skips the line. seqA = 999999 then makes numeric
							// answers fail their own sequence check until another question is
							// accepted.
							tempSeq = Integer.parseInt(valid.split(quoteLiteral(getStartQFollowedBy()))[0]);
						} catch (ArrayIndexOutOfBoundsException ex) {
							isCorrectSequence = false;
						}
						if (tempSeq <= seqQ && isStartQSeq()) {
							isCorrectSequence = false;
							seqA = 999999;
							continue;
						} else {
							seqQ = tempSeq;
						}
					} else {
						try {
							strSequence = String.valueOf(valid.split(quoteLiteral(getStartQFollowedBy()))[0]);
						} catch (ArrayIndexOutOfBoundsException ex) {
							isCorrectSequence = false;
						}
						// Letter markers are compared as strings, so "b" after "c" is rejected.
						// The key is still updated, so the next line is compared with the rejected
						// marker.
						if (seqKeyQ != null && strSequence != null && strSequence.compareTo(seqKeyQ) < 0 && isStartQSeq()) {
							isCorrectSequence = false;
							seqKeyQ = strSequence;
							continue;
						} else {
							seqKeyQ = strSequence;
						}
					}
					// Limit 2 keeps any later separators inside the text, e.g. "1. See 2. below"
					// gives "See 2. below".
					strQuestion = valid.split(quoteLiteral(getStartQFollowedBy()), 2)[1].trim();
					if ("".equals(strQuestion)) {
						isOutline = false;
						continue;
					}
				} else {
					if (isNumericA) {
						try {
							tempSeq = Integer.parseInt(valid.split(quoteLiteral(getStartAFollowedBy()))[0]);
						} catch (ArrayIndexOutOfBoundsException ex) {
							isCorrectSequence = false;
						}
						if (tempSeq <= seqA && isStartASeq()) {
							isCorrectSequence = false;
							seqA = 999999;
							continue;
						} else {
							seqA = tempSeq;
						}
					} else {
						try {
							// Answer markers are lowercased with the application locale, so "A)"
							// and "a)" count as the same position in the sequence.
							strSequence = String.valueOf(valid.split(quoteLiteral(getStartAFollowedBy()))[0]).toLowerCase(Misc.getLocale());
						} catch (ArrayIndexOutOfBoundsException ex) {
							isCorrectSequence = false;
						}
						if (seqKeyA != null && strSequence != null && strSequence.compareTo(seqKeyA) < 0 && isStartASeq()) {
							isCorrectSequence = false;
							seqKeyA = strSequence;
							continue;
						} else {
							seqKeyA = strSequence;
						}
					}
					strQuestion = valid.split(quoteLiteral(getStartAFollowedBy()), 2)[1].trim();
					if ("".equals(strQuestion)) {
						isOutline = false;
						continue;
					}
					if (strQuestion.charAt(0) == '~' || strQuestion.charAt(0) == '=') {
						currentText.setLength(0);
					}
				}

				currentText.append(strQuestion);
				if (isOutline == false) {
					// isCorrectSequence is false here only when a split failed. Such text is kept
					// with a "?" prefix, so parseQuestionLines reads it as a question line.
					if (isCorrectSequence) {
						myLines.add(currentText.toString());
						// In test mode one question line ends the question block, and each answer
						// sets isLast so that a blank line can end the answers.
						if (isTest) {
							if (isQuestion) {
								isQuestion = false;
							} else {
								isLast = true;
							}
						}
						isLastAnswerBlank = false;
					} else if (!"".equals(currentText.toString()) && currentText.length() != 0) {
						myLines.add("?" + currentText.toString());
					}
				}
			}
		}
		return myLines;
	}

	/**
	 * Read entries
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean readTable() throws Exception {
		// After the header, each cell has tabs removed, escaped line breaks restored and spaces
		// trimmed. buildDetailRows then replaces rows with its flattened form.
		CSVReader csvReader = null;
		try {
			csvReader = openCsvReader();
			headerRow = csvReader.readNext();
			// Removes a UTF-8 BOM read as part of the first header cell.
			if (headerRow != null && !headerRow[0].isEmpty() && '\uFEFF' == headerRow[0].charAt(0)) {
				headerRow[0] = headerRow[0].substring(1);
			}
			rows = new ArrayList<>();
			String[] nextLine;
			while ((nextLine = csvReader.readNext()) != null) {
				for (int i = 0; i < nextLine.length; i++) {
					nextLine[i] = nextLine[i].replace("\t", "");
					nextLine[i] = nextLine[i].replace(ESCAPED_NEWLINE, NEWLINE);
					nextLine[i] = nextLine[i].trim();
				}
				rows.add(nextLine);
			}
			csvReader.close();
		} catch (IOException | CsvValidationException ex) {
			AplLogger.LOG.info(ex.getLocalizedMessage());
			throw ex;
		}
		buildDetailRows();
		return true;
	}

	/**
	 * Tipo de la celda según su columna y su marca inicial.
	 *
	 * @param index
	 * @param text
	 * @return Q, A+, A
	 */
	private String typeOf(int index, String text) {
		// Column 0 is always the question; other cells are typed by their leading "=" alone, so
		// "~x" and plain text are both A.
		if (index == 0) {
			return "Q";
		} else if (text.startsWith("=")) {
			return "A+";
		} else {
			return "A";
		}
	}

	/**
	 * Quita la marca inicial (= o ~) y los espacios de los extremos.
	 *
	 * @param text
	 * @return
	 */
	private String cleanValue(String text) {
		// Strips one marker character and then trims, e.g. "= Madrid " gives "Madrid".
		if (text.startsWith("=") || text.startsWith("~")) {
			return text.substring(1).trim();
		} else {
			return text.trim();
		}
	}

	/**
	 * Flattens each row into one {type, value} pair per cell: {"Q?", "=Yes", "~No"} becomes
	 * {"Q","Q?"}, {"A+","Yes"}, {"A","No"}. Row boundaries are lost, and rows must already hold
	 * data.
	 */
	public void buildDetailRows() {
		List<String[]> detailRows = new ArrayList<>();
		for (String[] rowLine : getRows()) {
			for (int i = 0; i < rowLine.length; i++) {
				detailRows.add(new String[]{
					typeOf(i, rowLine[i]),
					cleanValue(rowLine[i])
				});
			}
		}
		setRows(detailRows);
	}

	/**
	 * Reflexion on data entries and column names. Default to shown column order
	 * The bean is PersonForm
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean importBeans() throws Exception {
		CSVReader csvReader = null;
		try {
			csvReader = openCsvReader();
			headerRow = csvReader.readNext();
			if (headerRow != null && !headerRow[0].isEmpty() && '\uFEFF' == headerRow[0].charAt(0)) {
				headerRow[0] = headerRow[0].substring(1);
			}
			headerNames = new ArrayList<>();
			// Header cells that ColumnAliases does not recognize are recorded in headerNames and
			// renamed "x".
			List<String> wrongNames = ColumnAliases.unrecognizedNames(headerRow);
			if (!wrongNames.isEmpty()) {
				for (String wrongName : wrongNames) {
					for (int i = 0; i < headerRow.length; i++) {
						if (wrongName.equals(headerRow[i])) {
							headerNames.add(headerRow[i]);
							headerRow[i] = "x"; // column header is not set
						}
					}
				}
				// Cuando nombres compuestos no son reconocidos, hay que fijarse en la primera columna.
				if (wrongNames.get(0).equals(headerNames.get(0)) && "x".equals(headerRow[0])) {
					// Raised when the first column's own name was not recognized, and again when
					// the header has a single unrecognized cell. Both use the separator error
					// message.
					throw new ProcessException(Misc.getBundle("ImportExporter.msg.errorSeparador", new String[0]));
				}
				if (headerRow.length == 1 && headerRow[0].equals("x")) {
					throw new ProcessException(Misc.getBundle("ImportExporter.msg.errorSeparador", new String[0]));
				}
				// Ends true only if every header cell is "x", and also for an empty header.
				boolean isNoNameHeader = true;
				for (String h : headerRow) {
					isNoNameHeader = h.equals("x");
					if (!isNoNameHeader) {
						break;
					}
				}
				if (isNoNameHeader) {
					throw new ProcessException(Misc.getBundle("ImportExporter.msg.noCabecera", new String[0]));
				}
			}
			// Columns map to PersonForm properties by position using the header names, including
			// the "x" placeholders.
			ColumnPositionMappingStrategy mappingStrategy = new ColumnPositionMappingStrategy();
			mappingStrategy.setType(PersonForm.class);
			mappingStrategy.setColumnMapping(headerRow);
			// The bean parser continues from the reader already past the header, so the header is
			// not read as a student.
			CsvToBeanBuilder bb = new CsvToBeanBuilder(csvReader).withMappingStrategy(mappingStrategy);
			CsvToBean<PersonForm> cc = bb.build();
			this.setBeanEntries(cc.parse());
			this.getBeanEntries().forEach(p -> p.setEmail(p.getEmail())); // el correo vacío pasa a ser ninguno, como en XLSX
			csvReader.close();
		} catch (IOException | CsvValidationException ex) {
			AplLogger.LOG.info(ex.getLocalizedMessage());
			throw ex;
		}
		return true;
	}

	/**
	 * Reflexion on data entries and column names. Default to shown column order.
	 * Must be at least PREGUNTA or QUESTION. All other columns are optional.
	 * <br>
	 * <br>
	 * Uses ExamColumn enum to decide if file is recognized.
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean importCsvQuestions() throws Exception {
		boolean recognized = false;
		try {
			CSVReader csvReader = openCsvReader();
			headerRow = csvReader.readNext();
			if (headerRow != null && !headerRow[0].isEmpty() && '\uFEFF' == headerRow[0].charAt(0)) {
				headerRow[0] = headerRow[0].substring(1);
			}
			headerNames = new ArrayList<>();
			// A file is accepted only if some header cell is the PREGUNTA or QUESTION label. With
			// unrecognized names this is checked case-sensitively, and otherwise
			// case-insensitively.
			List<String> wrongNames = ExamColumn.unrecognizedNames(headerRow);
			if (!wrongNames.isEmpty()) { // Existen nombres de cabeceras de nombres no reconocidos.
				for (String wrongName : wrongNames) {
					for (int i = 0; i < headerRow.length; i++) {
						if (wrongName.equals(headerRow[i])) {
							headerNames.add(headerRow[i]);
							headerRow[i] = "x"; // column header is not set
						}
						if (headerRow[i].trim().equals(ExamColumn.PREGUNTA.getLabel()) || headerRow[i].trim().equals(ExamColumn.QUESTION.getLabel())) {
							recognized = true;
						}
					}
				}
			} else {
				for (String h : headerRow) {
					if (ExamColumn.PREGUNTA.getLabel().equalsIgnoreCase(h.trim()) || ExamColumn.QUESTION.getLabel().equalsIgnoreCase(h.trim())) {
						recognized = true;
						break;
					}
				}
			}
			if (recognized) {
				ColumnPositionMappingStrategy mappingStrategy = new ColumnPositionMappingStrategy();
				mappingStrategy.setType(ExamQuestion.class);
				mappingStrategy.setColumnMapping(headerRow);
				// Unrecognized columns keep the name "x" in the position mapping.
				this.setPreviewEntries(new CsvQuestionReader(csvReader).readBeans(mappingStrategy));
				csvReader.close();
			} else {
				// An unrecognized header gives an empty preview instead of an error.
				setPreviewEntries(new ArrayList<>());
			}
		} catch (RuntimeException ex) {
			// Any runtime failure while mapping is reported as a generic CSV error message,
			// without the original cause.
			throw new ProcessException(Misc.getBundle("msg.errorCsv", new String[0]));
		} catch (IOException | CsvValidationException ex) {
			AplLogger.LOG.error(ex.getLocalizedMessage());
			throw ex;
		}
		return true;
	}

	CSVReader openCsvReader() throws IOException {
		// Use custom separator character for CSV reader
		CSVParser rfc4180Parser = new CSVParserBuilder().
				withSeparator(separator).withQuoteChar(isQuoted() ? '\"' : '\0').build();
		// Package-private so other importers can reuse the separator, quote and encoding settings.
		return new CSVReaderBuilder(new FileReader(getFileName(), Charset.forName(getEncoding()))).withCSVParser(rfc4180Parser).build();
	}

	/**
	 * Write entries
	 *
	 * @return
	 * @throws IOException
	 */
	public boolean writeCsv() throws IOException {
		CSVWriter csvWriter = null;
		try {
			// Unquoted output uses '\0' as the quote character; '"' stays the escape character in
			// both cases.
			if (isQuoted()) {
				csvWriter = new CSVWriter(new FileWriter(getFileName(), Charset.forName(getEncoding())), separator, '\"', '\"', NEWLINE);
			} else {
				csvWriter = new CSVWriter(new FileWriter(getFileName(), Charset.forName(getEncoding())), separator, '\0', '\"', NEWLINE);
			}
			// The header row is written only if it has at least one cell.
			if (headerRow != null && headerRow.length > 0) {
				csvWriter.writeNext(headerRow);
			}
			if (rows != null && !rows.isEmpty()) {
				for (String[] nextLine : rows) {
					for (int i = 0; i < nextLine.length; i++) {
						if (nextLine[i] != null) {
							// Backslashes are doubled before line breaks are escaped, so the
							// backslashes added for line breaks are not doubled in turn. This
							// rewrites the cells of rows in place.
							nextLine[i] = nextLine[i].replace("\\", "\\\\").replace(NEWLINE, ESCAPED_NEWLINE);
						}
					}
					csvWriter.writeNext(nextLine);
				}
			}
			csvWriter.close();
		} catch (IOException ex) {
			AplLogger.LOG.info(ex.getLocalizedMessage());
			throw ex;
		}
		return true;
	}

	/**
	 * Read from GIFT format.
	 *
	 * @return
	 * @throws IOException
	 */
	public List<ExamQuestion> readGift() throws IOException {
		// The file length in bytes bounds the characters a decoder can produce, so the buffer
		// fits; only the characters actually read are kept.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFileName()), getEncoding()));
		long len = new File(getFileName()).length();
		char[] cbuf = new char[(int) len];
		int leidos = reader.read(cbuf, 0, (int) len);
		String data = String.valueOf(cbuf, 0, Math.max(0, leidos));
		reader.close();
		GIFTParser parser = new GIFTParser();
		List<Question> lq = null;
		try {
			// Text between pairs of % signs (shortest match) is removed before GIFT parsing.
			// Parser errors come back as an IOException carrying the parser's message.
			lq = parser.parse(data.replaceAll("%.*?%", ""));
		} catch (Exception ex) {
			throw new IOException(ex.getLocalizedMessage());
		}
		return fromGiftQuestions(lq);
	}

	private List<ExamQuestion> fromGiftQuestions(List<Question> iQuestions) {
		List<ExamQuestion> oQuestions = new ArrayList<>();
		for (Question question : iQuestions) {
			// Only bodies of exactly two parts (text, then answer list) whose first answer is a
			// choice are converted; all other questions are skipped.
			if (question.getBody().size() == 2 && ((AnswerList) question.getBody().get(1)).answers().getFirst() instanceof ChoiceAnswer) { // Only MC
				ExamQuestion q = new ExamQuestion();
				String sQuest = (String) question.getBody().get(0);
				// A leading ":Geo:" title becomes the tags: ":Geo:Capital?" gives tags "Geo" and
				// text "Capital?". lastIndexOf > 0 makes sure a second colon exists.
				if (sQuest.startsWith(":") && sQuest.lastIndexOf(":") > 0) {
					q.setTags(sQuest.substring(1, sQuest.indexOf(":", 1)));
					sQuest = sQuest.substring(sQuest.indexOf(":", 1) + 1);
				}
				q.parseQuestionText(sQuest);
				LinkedList<Answer> answers = (LinkedList<Answer>) (LinkedList) ((AnswerList) question.getBody().get(1)).answers();
				for (Answer answer : answers) {
					q.addAnswer(answer.toString());
				}
				oQuestions.add(q);
			}
		}
		return oQuestions;
	}

	/**
	 * Write entries
	 *
	 * @return
	 * @throws IOException
	 */
	public boolean writeGift() throws IOException {
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getFileName()), getEncoding()));
			String[] saQuestion = new String[0];
			// Rows are read as question in 0, tags in 1, column 2 skipped and answers from 3 on.
			// Every cell is rewritten in place.
			for (String[] nextLine : rows) {
				for (int i = 0; i < nextLine.length; i++) {
					String mExp = "";
					// A cell whose formula delimiter starts after one leading character (such as
					// "=" or "~") keeps that character aside and puts it back before escaping.
					if (nextLine[i].length() > 0 && nextLine[i].substring(1).startsWith(MATH_INLINE_DELIM)) {
						mExp = nextLine[i].substring(0, 1);
						nextLine[i] = nextLine[i].substring(1);
					}
					// Adapta los delimitadores de fórmula al formato GIFT.
					if (nextLine[i].startsWith(MATH_INLINE_DELIM)) {
						if (nextLine[i].contains("$$")) {
							nextLine[i] = MATH_INLINE_DELIM.replace("\\$", "\\$\\$") + nextLine[i].substring(MATH_INLINE_DELIM.length());
						} else if (nextLine[i].substring(MATH_INLINE_DELIM.length()).contains("$")) {
							// When the rest already contains "$", every "$" in the cell is
							// doubled, including those of the delimiter.
							nextLine[i] = nextLine[i].replace("$", "$$");
						} else {
							// Otherwise the formula is wrapped in single "$": "$ $ x^2" becomes "$
							// $ $x^2$".
							nextLine[i] = MATH_INLINE_DELIM + "$" + nextLine[i].substring(MATH_INLINE_DELIM.length()) + "$";
						}
					}
					nextLine[i] = escapeGift(mExp + nextLine[i]);
				}
				// Tags are written as ":tags:" only when column 1 is non-empty. Each answer goes
				// on its own tab-indented line inside the braces.
				if (nextLine[1].length() > 0) {
					writer.write(":" + nextLine[1] + ":");
				}
				writer.write(nextLine[0] + " {");
				for (int i = 3; i < nextLine.length; i++) {
					writer.write("\n" + "	" + nextLine[i]);
				}
				writer.write("}\n\n");
			}
			writer.close();
		} catch (IOException ex) {
			AplLogger.LOG.info(ex.getLocalizedMessage());
			throw ex;
		}
		return true;
	}

	/**
	 * Escapes GIFT special characters: backslash, ~ after a dot, #, {, } and %.
	 *
	 * @param s
	 * @return
	 */
	private static String escapeGift(String s) {
		// Backslashes are escaped first, so the backslashes added by the later replacements are
		// not doubled. Each replacement puts one backslash before ".~"'s tilde, '#', '{', '}' or
		// '%'.
		s = s.replaceAll("\\Q\\\\E", "\\\\\\\\");
		s = s.replaceAll("\\Q.~\\E", ".\\\\~");
		s = s.replaceAll("\\Q#\\E", "\\\\#");
		s = s.replaceAll("\\Q{\\E", "\\\\{");
		s = s.replaceAll("\\Q}\\E", "\\\\}");
		s = s.replaceAll("\\Q%\\E", "\\\\%");
		return s;
	}

	// <editor-fold defaultstate="collapsed" desc="Accesores">

	public String[] getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(String... headEntries) {
		this.headerRow = headEntries;
	}

	public List<String[]> getRows() {
		return rows;
	}

	public void setRows(List<String[]> detailEntries) {
		this.rows = detailEntries;
	}

	public boolean isStartQSeq() {
		return startQSeq;
	}

	public void setStartQSeq(boolean startQSeq) {
		this.startQSeq = startQSeq;
	}

	public boolean isStartASeq() {
		return startASeq;
	}

	public void setStartASeq(boolean startASeq) {
		this.startASeq = startASeq;
	}

	/**
	 * After matchEntries this may return the \Q..\E-quoted form of the marker.
	 */
	public String getStartQ() {
		return startQ;
	}

	public String getStartA() {
		return startA;
	}

	public boolean isExport() {
		return exportMode;
	}

	public void setExport(boolean isWrite) {
		this.exportMode = isWrite;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Same path is used for reading and writing.
	 */
	public String getFileName() {
		return sourceFile;
	}

	public void setFileName(String fileName) {
		this.sourceFile = fileName;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public boolean isQuoted() {
		return quoted;
	}

	public void setQuoted(boolean usaComillas) {
		this.quoted = usaComillas;
	}

	/**
	 * Returns the same field as getStartQ.
	 */
	public String getQuestionPrefix() {
		return startQ;
	}

	public void setStartQ(String startQ) {
		this.startQ = startQ;
	}

	public String getStartQFollowedBy() {
		return startQFollowedBy;
	}

	public void setStartQFollowedBy(String startQFollowedBy) {
		this.startQFollowedBy = startQFollowedBy;
	}

	public boolean isStartQFollowedByBlankLine() {
		return startQFollowedByBlankLine;
	}

	public void setStartQFollowedByBlankLine(boolean startQFollowedByBlankLine) {
		this.startQFollowedByBlankLine = startQFollowedByBlankLine;
	}

	public boolean isImageQ() {
		return imageQ;
	}

	public void setImageQ(boolean imageQ) {
		this.imageQ = imageQ;
	}

	public String getAnswerPrefix() {
		return startA;
	}

	public void setStartA(String startA) {
		this.startA = startA;
	}

	public String getStartAFollowedBy() {
		return startAFollowedBy;
	}

	public void setStartAFollowedBy(String startAFollowedBy) {
		this.startAFollowedBy = startAFollowedBy;
	}

	public boolean isStartAFollowedByBlankLine() {
		return startAFollowedByBlankLine;
	}

	public void setStartAFollowedByBlankLine(boolean startAFollowedByBlankLine) {
		this.startAFollowedByBlankLine = startAFollowedByBlankLine;
	}

	public boolean isImageA() {
		return imageA;
	}

	public void setImageA(boolean imageA) {
		this.imageA = imageA;
	}

	public void setBeanEntries(List<PersonForm> detailAluEntries) {
		this.beanEntries = detailAluEntries;
	}

	public void setPreviewEntries(List<ExamQuestion> detailPreEntries) {
		this.previewEntries = detailPreEntries;
	}

	public List<ExamQuestion> getPreviewEntries() {
		return previewEntries;
	}

	public List<PersonForm> getBeanEntries() {
		return beanEntries;
	}

	/**
	 * Null until importBeans or importCsvQuestions has run.
	 */
	public List<String> getHeaderNames() {
		return headerNames;
	}

	/**
	 * This flag and its answer counterpart are read only when passed to DocxQuestionReader.
	 */
	public boolean isStartQFollowedBySeq() {
		return startQFollowedBySeq;
	}

	public void setStartQFollowedBySeq(boolean startQFollowedBySeq) {
		this.startQFollowedBySeq = startQFollowedBySeq;
	}

	public boolean isStartAFollowedBySeq() {
		return startAFollowedBySeq;
	}

	public void setStartAFollowedBySeq(boolean startAFollowedBySeq) {
		this.startAFollowedBySeq = startAFollowedBySeq;
	}

	// </editor-fold>
}
