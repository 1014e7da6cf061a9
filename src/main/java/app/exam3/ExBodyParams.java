/*
 * Holds the settings for the external image_body program, builds its command line and keeps the
 * settings in a properties file. toArgs places exePath first, then one flag/value pair per field.
 * loadConfig overwrites the fields from the file and saveConfig writes them back, so the fields
 * keep their declared defaults until loadConfig succeeds.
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
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExBodyParams {

	/**
	 * Every instance reads and writes the same file, config_tcap_body.ini directly in
	 * Misc.getHomeDir(), not in appDir.
	 */
	private final String exConfigPath = Paths.get(Misc.getHomeDir(), "config_tcap_body.ini").toString();

	public final static String appDir = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
	/**
	 * Resolved once, at class load, from the JVM's working directory rather than the home
	 * directory, so exePath depends on where the program is started.
	 */
	private static final String workDir = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
	private static final String exePath = Misc.getExe(Paths.get(workDir, "image_body").toString());
	//@formatter:off
	private String infile   = "";
	private String outfile  = "";
	private String html     = "";
	private String css      = "";
	private int x           =  100;
	private int y           = 1400;
	private int width       = 1920;
	private int height      = 1940;
	//@formatter:on

	public final List<String> toArgs() {
		//@formatter:off
		return new ArrayList<>(Arrays.asList(
				exePath,
				"--infile", infile,
				"--outfile", outfile,
				"--html", html,
				"--css", css,
				"--x", String.valueOf(x),
				"--y", String.valueOf(y),
				"--width", String.valueOf(width),
				"--height", String.valueOf(height)));
		//@formatter:on
	}

	/**
	 * Keys missing from the file make the string fields null. A missing or non-numeric x, y, width
	 * or height throws NumberFormatException, which the catch below does not handle, so the
	 * strings assigned before it stay changed.
	 */
	public void loadConfig() {
		InputStream ins;
		try {
			ins = new FileInputStream(this.exConfigPath);
			final var props = new Properties();
			props.load(ins);

			this.infile = props.getProperty("infile");
			this.outfile = props.getProperty("outfile");
			this.html = props.getProperty("html");
			this.css = props.getProperty("css");

			this.x = Integer.valueOf(props.getProperty("x"));
			this.y = Integer.valueOf(props.getProperty("y"));
			this.width = Integer.valueOf(props.getProperty("width"));
			this.height = Integer.valueOf(props.getProperty("height"));
		} catch (final IOException e) {
			// IOException can only come from opening or reading the file, before any field is
			// assigned, so the fields keep their previous values.
			e.printStackTrace();
		}
	}

	/**
	 * Opening the stream truncates the file first. A null string field, which loadConfig can
	 * leave, then makes setProperty throw NullPointerException, and that escapes the catch.
	 */
	public void saveConfig() throws IOException {

		OutputStream outputStream;
		try {
			outputStream = new FileOutputStream(this.exConfigPath);
			final var prop = new Properties();
			prop.setProperty("infile", this.infile);
			prop.setProperty("outfile", this.outfile);
			prop.setProperty("html", this.html);
			prop.setProperty("css", this.css);

			prop.setProperty("x", Integer.toString(this.x));
			prop.setProperty("y", Integer.toString(this.y));

			prop.setProperty("width", Integer.toString(this.width));
			prop.setProperty("height", Integer.toString(this.height));

			prop.store(outputStream, null);
			outputStream.flush();
			outputStream.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public final ExBodyParams self() {
		return this;
	}

	public static void main(final String[] args) {
		final ExBodyParams bodyParams = new ExBodyParams().self();
		System.out.println(bodyParams);
	}
}
