/*
 * Holds the settings for the external answer-sheet executable, stores them in a properties file in
 * the user's home folder, and builds its command line. load and save use the fixed configPath and
 * the same six keys. buildCommand reads whatever values the fields hold when it is called.
 */
package app.exam3;

import com.midanix.components.misc.Misc;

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

@Getter
@Setter
public class SheetConfig {
	public static final String appDir = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
	private static final String workDir = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
	/**
	 * Looked up under the working directory, resolved once when the class loads.
	 */
	private static final String tcapcoExe = Misc.getExe(Paths.get(workDir, "tcapco_as").toString());
	private final String configPath = Paths.get(Misc.getHomeDir(), "config_tcap_sheet.ini").toString();

	private String infile = "";
	private String outfile = "";
	private int questions = 100;
	private int answers = 4;
	private int containers = 5;
	private int questionsPerCol = 20;

	// Command line for the answer sheet executable
	public final List<String> buildCommand() {
		// infile and outfile are always passed, even when empty. The options follow the executable
		// in a fixed order, and the defaults give --q_total 100 --answers 4 --containers 5 --q_xc
		// 20.
		List<String> command = new ArrayList<>();
		command.add(tcapcoExe);
		command.add("--infile");
		command.add(infile);
		command.add("--outfile");
		command.add(outfile);
		command.add("--q_total");
		command.add(String.valueOf(questions));
		command.add("--answers");
		command.add(String.valueOf(answers));
		command.add("--containers");
		command.add(String.valueOf(containers));
		command.add("--q_xc");
		command.add(String.valueOf(questionsPerCol));
		return command;
	}

	/**
	 * A missing file is caught and printed, and the current values stay. A missing numeric key
	 * throws an uncaught NumberFormatException after infile and outfile have already been
	 * replaced. A missing infile or outfile key becomes null.
	 */
	public void load() {
		try {
			InputStream in = new FileInputStream(configPath);
			Properties props = new Properties();
			props.load(in);
			this.infile = props.getProperty("infile");
			this.outfile = props.getProperty("outfile");
			this.questions = Integer.valueOf(props.getProperty("questions"));
			this.answers = Integer.valueOf(props.getProperty("answers"));
			this.containers = Integer.valueOf(props.getProperty("containers"));
			this.questionsPerCol = Integer.valueOf(props.getProperty("questionsPerCol"));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the six keys load reads; a null infile or outfile makes setProperty throw
	 * NullPointerException before anything is stored.
	 */
	public void save() throws IOException {
		try {
			OutputStream out = new FileOutputStream(configPath);
			Properties props = new Properties();
			props.setProperty("infile", infile);
			props.setProperty("outfile", outfile);
			props.setProperty("questions", Integer.toString(questions));
			props.setProperty("answers", Integer.toString(answers));
			props.setProperty("containers", Integer.toString(containers));
			props.setProperty("questionsPerCol", Integer.toString(questionsPerCol));
			props.store(out, null);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same instance, so main prints the defaults of a fresh object.
	 */
	public final SheetConfig self() {
		return this;
	}

	public static void main(final String[] args) {
		SheetConfig sheet = new SheetConfig().self();
		System.out.println(sheet);
	}

	/**
	 * Prints configPath along with the six settings.
	 */
	@Override
	public String toString() {
		return "ExSheetParams(exConfigPath=" + getConfigPath() + ", infile=" + getInfile() + ", outfile="
				+ getOutfile() + ", questions=" + getQuestions() + ", answers=" + getAnswers() + ", containers="
				+ getContainers() + ", questionsPerCol=" + getQuestionsPerCol() + ")";
	}
}
