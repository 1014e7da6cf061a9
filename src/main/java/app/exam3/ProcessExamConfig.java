/*
 * Holds the settings for an external exam-sheet processing executable, converts them into that
 * program's command-line arguments with buildCommand, and stores them as a Java properties file
 * through load and save. The output directories and the results CSV path are static, so they are
 * shared by every instance and by other classes. When load runs, it also writes the
 * correction-image directory into ExamSheetReader.imageDirectory. The class initializer creates
 * the application directory before any instance exists.
 */
package app.exam3;

import com.midanix.base.exception.ProcessException;
import com.midanix.components.misc.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Class-level Lombok accessors are generated only for the instance fields, so the static directory
 * fields are read and written directly.
 */
@Getter
@Setter
public class ProcessExamConfig {
	public static final String appDir = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
	private static final String workDir = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
	/**
	 * The executable path is resolved once, at class load, from the working directory rather than
	 * from the home-based appDir.
	 */
	private static final String tcapExe = Misc.getExe(Paths.get(workDir, "tcap_tmk").toString());

	/**
	 * This is the properties file that both load and save use. It is an absolute Windows-style
	 * path, independent of appDir.
	 */
	private String configPath = Paths.get("c:","TCap","TCapCoPy").toString();
	private String infile = "";
	private String examDir = Paths.get(appDir, "examenes").toString();
	/**
	 * These fields are static, so a load on any instance replaces them for all callers.
	 */
	public static String resultDir = Paths.get(appDir, "resultados").toString();
	public static String colorDir = Paths.get(appDir, "correcciones").toString();
	public static String failDir = Paths.get(appDir, "fallos").toString();
	/**
	 * This path is derived from resultDir only at initialization and in load. Assigning resultDir
	 * elsewhere leaves it pointing at the old directory.
	 */
	public static String resultsCsv = Paths.get(resultDir, "resxall.csv").toString();

	private int areaThresholdDiBottom = 4200;
	private int areaThresholdDiTop = 5100;
	private int areaThresholdBottom = 600000;
	private int areaThresholdTop = 1200000;
	private int maxCols = 5;
	private int maxQuestions = 100;
	private int numAnswers = 4;
	private int numAnswersPerCol = 20;
	private String answerLetters = "ABCD";
	private int answerMeans = 20;
	private int bottomFromTop = 145;
	private int bottomFromBottomFromTop = 25;
	/**
	 * Solidity is stored as text, so the configured value reaches the executable exactly as
	 * written, for example "0.79".
	 */
	private String solidity = "0.79";
	private int areaColMin = 10000;
	private int yTop = 1040;
	private boolean isMulti = false;
	private boolean isPs = false;
	private boolean isPsIs = false;
	private boolean isDyn = false;
	private boolean isPosNew = false;
	/**
	 * This flag defaults to true. It affects the command only when false, through a negated
	 * switch.
	 */
	private boolean isDIResult2 = true;
	private boolean debug = false;
	private String debugFile = "";

	// Ensures the application directory exists when the class is loaded
	static {
		// Static initializers run in textual order, so appDir is already set when this block runs.
		// A failed mkdirs aborts class loading with a ProcessException.
		if (!new File(appDir).exists()) {
			if (!new File(appDir).mkdirs()) {
				throw new ProcessException(Misc.getBundle("ProcessExam.error.mkdir"));
			}
		}
	}

	// Command line for the exam processing executable
	public final List<String> buildCommand() {
		// Each option is added as a separate flag and value element, so values containing spaces
		// need no quoting. For the defaults, the list starts with the executable, then
		// "--exam_dir" followed by examDir, because an empty infile adds nothing.
		List<String> command = new ArrayList<>();
		command.add(tcapExe);
		if (!infile.equals("")) {
			command.add("--infile");
			command.add(infile);
		}
		command.add("--exam_dir");
		command.add(examDir);
		command.add("--exam_corr");
		command.add(resultDir);
		command.add("--exam_color");
		command.add(colorDir);
		command.add("--exam_fail");
		command.add(failDir);
		command.add("--max_cols");
		command.add(String.valueOf(maxCols));
		command.add("--max_questions");
		command.add(String.valueOf(maxQuestions));
		command.add("--num_answers");
		command.add(String.valueOf(numAnswers));
		command.add("--answer_letters");
		command.add(answerLetters);
		command.add("--area_threshold_di_bottom");
		command.add(String.valueOf(areaThresholdDiBottom));
		command.add("--area_threshold_di_top");
		command.add(String.valueOf(areaThresholdDiTop));
		command.add("--area_threshold_bottom");
		command.add(String.valueOf(areaThresholdBottom));
		command.add("--area_threshold_top");
		command.add(String.valueOf(areaThresholdTop));
		command.add("--num_answers_per_col");
		command.add(String.valueOf(numAnswersPerCol));
		command.add("--answer_means");
		command.add(String.valueOf(answerMeans));
		command.add("--bottom_from_top");
		command.add(String.valueOf(bottomFromTop));
		command.add("--bottom_from_bottom_from_top");
		command.add(String.valueOf(bottomFromBottomFromTop));
		command.add("--solidity");
		command.add(String.valueOf(solidity));
		command.add("--area_col_min");
		command.add(String.valueOf(areaColMin));
		command.add("--y_top");
		command.add(String.valueOf(yTop));
		// Boolean options become bare flags, present only when true.
		if (isMulti) {
			command.add("--is_multi");
		}
		if (isPs) {
			command.add("--is_ps");
		}
		if (isPsIs) {
			command.add("--is_ps_is");
		}
		if (isDyn) {
			command.add("--is_dyn");
		}
		if (isPosNew) {
			command.add("--is_pos_new");
		}
		if (!isDIResult2) {
			command.add("--no-is_di_result2");
		}
		// The debug flag takes debugFile as its value, so an empty debugFile still adds an empty
		// argument.
		if (debug) {
			command.add("--debug");
			command.add(debugFile);
		}
		// This flag is always appended last and has no setting that controls it.
		command.add("--is_di_nn");
		return command;
	}

	/**
	 * Every field is overwritten from the file. A missing string key leaves null, and a missing
	 * boolean key reads as false through Boolean.valueOf. A missing or non-numeric integer key
	 * throws NumberFormatException, which the IOException handler below does not catch.
	 */
	public void load() {
		try {
			InputStream in = new FileInputStream(configPath);
			Properties props = new Properties();
			props.load(in);
			// If infile comes back null, a later buildCommand fails at infile.equals.
			infile = props.getProperty("infile");
			examDir = props.getProperty("examDir");
			resultDir = props.getProperty("examCorr");
			colorDir = props.getProperty("examColor");
			// The CSV path is recomputed right after resultDir so the two stay consistent.
			resultsCsv = Paths.get(resultDir, "resxall.csv").toString();
			// The colour directory is pushed into the reader's static field, so reloading changes
			// where that class looks for images.
			ExamSheetReader.imageDirectory = colorDir;
			failDir = props.getProperty("examFail");
			// The property keys use "DI" in uppercase, while the field names use "Di". Both
			// methods must keep the same key spelling.
			areaThresholdDiBottom = Integer.valueOf(props.getProperty("areaThresholdDIBottom"));
			areaThresholdDiTop = Integer.valueOf(props.getProperty("areaThresholdDITop"));
			areaThresholdBottom = Integer.valueOf(props.getProperty("areaThresholdBottom"));
			areaThresholdTop = Integer.valueOf(props.getProperty("areaThresholdTop"));
			maxCols = Integer.valueOf(props.getProperty("maxCols"));
			maxQuestions = Integer.valueOf(props.getProperty("maxQuestions"));
			numAnswers = Integer.valueOf(props.getProperty("numAnswers"));
			numAnswersPerCol = Integer.valueOf(props.getProperty("numAnswersPerCol"));
			answerLetters = props.getProperty("answerLetters");
			answerMeans = Integer.valueOf(props.getProperty("answerMeans"));
			bottomFromTop = Integer.valueOf(props.getProperty("bottomFromTop"));
			bottomFromBottomFromTop = Integer.valueOf(props.getProperty("bottomFromBottomFromTop"));
			solidity = props.getProperty("solidity");
			areaColMin = Integer.valueOf(props.getProperty("areaColMin"));
			yTop = Integer.valueOf(props.getProperty("yTop"));
			// Any text other than "true" (case-insensitive) makes the flag false.
			isMulti = Boolean.valueOf(props.getProperty("isMulti"));
			isPs = Boolean.valueOf(props.getProperty("isPs"));
			isPsIs = Boolean.valueOf(props.getProperty("isPsIs"));
			isDyn = Boolean.valueOf(props.getProperty("isDyn"));
			isPosNew = Boolean.valueOf(props.getProperty("isPosNew"));
			isDIResult2 = Boolean.valueOf(props.getProperty("isDIResult2"));
			debug = Boolean.valueOf(props.getProperty("debug"));
			debugFile = props.getProperty("debugFile");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The method writes the same keys that load reads, so a save followed by a load reproduces the
	 * current values. An IOException is printed, not propagated.
	 */
	public void save() throws IOException {
		try {
			OutputStream out = new FileOutputStream(configPath);
			Properties props = new Properties();
			// Properties.setProperty rejects null values, so a field left null by load makes save
			// throw NullPointerException.
			props.setProperty("infile", infile);
			props.setProperty("examDir", examDir);
			props.setProperty("examCorr", resultDir);
			props.setProperty("examCorr", resultDir);
			props.setProperty("examColor", colorDir);
			props.setProperty("examFail", failDir);
			props.setProperty("areaThresholdDIBottom", Integer.toString(areaThresholdDiBottom));
			props.setProperty("areaThresholdDITop", Integer.toString(areaThresholdDiTop));
			props.setProperty("areaThresholdBottom", Integer.toString(areaThresholdBottom));
			props.setProperty("areaThresholdTop", Integer.toString(areaThresholdTop));
			props.setProperty("maxCols", Integer.toString(maxCols));
			props.setProperty("maxQuestions", Integer.toString(maxQuestions));
			props.setProperty("numAnswers", Integer.toString(numAnswers));
			props.setProperty("numAnswersPerCol", Integer.toString(numAnswersPerCol));
			props.setProperty("answerLetters", answerLetters);
			props.setProperty("answerMeans", Integer.toString(answerMeans));
			props.setProperty("bottomFromTop", Integer.toString(bottomFromTop));
			props.setProperty("bottomFromBottomFromTop", Integer.toString(bottomFromBottomFromTop));
			props.setProperty("solidity", solidity);
			props.setProperty("areaColMin", Integer.toString(areaColMin));
			props.setProperty("yTop", Integer.toString(yTop));
			props.setProperty("isMulti", Boolean.toString(isMulti));
			props.setProperty("isPs", Boolean.toString(isPs));
			props.setProperty("isPsIs", Boolean.toString(isPsIs));
			props.setProperty("isDyn", Boolean.toString(isDyn));
			props.setProperty("isPosNew", Boolean.toString(isPosNew));
			props.setProperty("isDIResult2", Boolean.toString(isDIResult2));
			props.setProperty("debug", Boolean.toString(debug));
			props.setProperty("debugFile", debugFile);
			// No header comment is written. Properties.store still adds a timestamp comment line.
			props.store(out, null);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the default command without reading the properties file, which shows the arguments
	 * the executable would receive.
	 */
	public static void main(final String[] args) {
		List<String> command = new ProcessExamConfig().buildCommand();
		System.out.println(command);

	}

}
