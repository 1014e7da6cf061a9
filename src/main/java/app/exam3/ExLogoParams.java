/*
 * Holds the settings for the external image_logo program, covering an input file, an optional logo
 * with its box, and two text blocks, and builds the program's command line from them. toArgs adds
 * the arguments in a fixed order: exePath, the input, the optional logo, the output and logo box,
 * then the first text block and the second. loadConfig and saveConfig map each field to a
 * properties key of the same name in config_tcap_logo.ini under the home directory. The fields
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
public class ExLogoParams {

	private final String exConfigPath = Paths.get(Misc.getHomeDir(), "config_tcap_logo.ini").toString();

	public final static String appDir = Paths.get(Misc.getHomeDir(), "TCapCoPy").toString();
	/**
	 * Resolved once, at class load, from the JVM's working directory, so exePath follows where the
	 * program is started rather than appDir.
	 */
	private static final String workDir = Paths.get(System.getProperty("user.dir"), "TCapCoPy").toString();
	private static final String exePath = Misc.getExe(Paths.get(workDir, "image_logo").toString());
	//@formatter:off
	private String infile   = "";
	private String logoFile = "";
	private String outfile  = "";

	private int xLogo       =  80;
	private int yLogo       =  50;
	private int wLogo       = 250;
	private int hLogo       = 250;

	private String font     = "arial";
	private boolean fontBold = false;
	private boolean fontItalic = false;
	private int fontSize    = 50;
	/**
	 * Kept and passed on as plain text. Nothing here checks its form.
	 */
	private String fontColor= "(0, 0, 0)";
	private String text		= "";
	private boolean textCentered = true;
	private int x           = 270;
	private int y           =  10;

	private String font2     = "arial";
	private boolean font2Bold = false;
	private boolean font2Italic = false;
	private int font2Size    = 50;
	private String font2Color= "(0, 0, 0)";
	private String text2	 = "";
	private boolean text2Centered = true;
	private int x2           = 270;
	private int y2           =  70;
	//@formatter:on

	public final List<String> toArgs() {
		//@formatter:off
		var args = new ArrayList<>(Arrays.asList(
				exePath,
				"--infile", infile	
		));
		
		// The logo pair is left out when logoFile is null or empty, so the program then gets no
		// --logo_file flag at all. loadConfig can set logoFile to null when the key is missing.
		if(logoFile != null && !logoFile.isEmpty()) {
			args.addAll(Arrays.asList("--logo_file", logoFile));
		}
		
		var logoArgs = new ArrayList<>(Arrays.asList("--outfile", outfile,
				"--x_logo", String.valueOf(xLogo),
				"--y_logo", String.valueOf(yLogo),
				"--w_logo", String.valueOf(wLogo),
				"--h_logo", String.valueOf(hLogo)));
		
		args.addAll(logoArgs);
		
		var textArgs1 = new ArrayList<>(Arrays.asList(
				"--font", font));
		// Bold and italic options are bare flags that are added only when true, with no value
		// after them.
		if(fontBold) {
			textArgs1.add("--font_bold");
		}
		
		if(fontItalic) {
			textArgs1.add("--font_italic");
		}
		
		var textArgs2 = new ArrayList<>(Arrays.asList(
				"--font_size", String.valueOf(fontSize),
				"--font_color", fontColor,
				"--text", text));
		// Centering works the other way round: nothing is added when it is true, and
		// --no-text_centered is added when it is false.
		if(!textCentered) {
			textArgs2.add("--no-text_centered");
		}
		var textArgs3 = new ArrayList<>(Arrays.asList(
				"--x", String.valueOf(x),
				"--y", String.valueOf(y)));

		var textArgs4 = new ArrayList<>(Arrays.asList(
				"--font2", font2));
		if(font2Bold) {
			textArgs4.add("--font2_bold");
		}
		if(font2Italic) {
			textArgs4.add("--font2_italic");
		}		
		var textArgs5 = new ArrayList<>(Arrays.asList(
				"--font2_size", String.valueOf(font2Size),
				"--font2_color", font2Color,
				"--text2", text2));
		if(!text2Centered) {
			textArgs5.add("--no-text2_centered");
		}
		var textArgs6 = new ArrayList<>(Arrays.asList(
				"--x2", String.valueOf(x2),
				"--y2", String.valueOf(y2)));
		
		// With the defaults (empty logoFile, bold and italic off, both texts centered) the list
		// holds 37 items. That is exePath, 2 for infile and 10 for the output and logo box, then
		// 2, 6, 4, 2, 6 and 4 for the six text parts.
		args.addAll(textArgs1);
		args.addAll(textArgs2);
		args.addAll(textArgs3);
		args.addAll(textArgs4);
		args.addAll(textArgs5);
		args.addAll(textArgs6);
		return args;
		//@formatter:on
	}

	/**
	 * Every key that saveConfig writes is read back here. A missing string key yields null. A
	 * missing boolean key yields false, which turns textCentered and text2Centered off. A missing
	 * or non-numeric integer key throws NumberFormatException, which the catch does not handle.
	 */
	public void loadConfig() {
		InputStream ins;
		try {
			ins = new FileInputStream(this.exConfigPath);
			final var props = new Properties();
			props.load(ins);
			
			this.infile   = props.getProperty("infile");
			this.logoFile = props.getProperty("logoFile");
			this.outfile  = props.getProperty("outfile");

			this.xLogo    = Integer.valueOf(props.getProperty("xLogo"));
			this.yLogo    = Integer.valueOf(props.getProperty("yLogo"));
			this.wLogo    = Integer.valueOf(props.getProperty("wLogo"));
			this.hLogo    = Integer.valueOf(props.getProperty("hLogo"));

			this.font         = props.getProperty("font");
			this.fontBold     = Boolean.valueOf(props.getProperty("fontBold"));
			this.fontItalic   = Boolean.valueOf(props.getProperty("fontItalic"));
			this.fontSize     = Integer.valueOf(props.getProperty("fontSize"));
			this.fontColor    = props.getProperty("fontColor");
			this.text         = props.getProperty("text");
			this.textCentered = Boolean.valueOf(props.getProperty("textCentered"));
			this.x            = Integer.valueOf(props.getProperty("x"));
			this.y            = Integer.valueOf(props.getProperty("y"));

			this.font2         = props.getProperty("font2");
			this.font2Bold     = Boolean.valueOf(props.getProperty("font2Bold"));
			this.font2Italic   = Boolean.valueOf(props.getProperty("font2Italic"));
			this.font2Size     = Integer.valueOf(props.getProperty("font2Size"));
			this.font2Color    = props.getProperty("font2Color");
			this.text2         = props.getProperty("text2");
			this.text2Centered = Boolean.valueOf(props.getProperty("text2Centered"));
			this.x2            = Integer.valueOf(props.getProperty("x2"));
			this.y2            = Integer.valueOf(props.getProperty("y2"));
			
		} catch (final IOException e) {
			// Only opening or reading the file raises IOException, and both happen before any
			// field changes, so the previous values stay.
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
			prop.setProperty("logoFile", this.logoFile);
			prop.setProperty("outfile", this.outfile);

			prop.setProperty("xLogo", Integer.toString(this.xLogo));
			prop.setProperty("yLogo", Integer.toString(this.yLogo));

			prop.setProperty("wLogo", Integer.toString(this.wLogo));
			prop.setProperty("hLogo", Integer.toString(this.hLogo));

			prop.setProperty("font", this.font);
			prop.setProperty("fontBold", Boolean.toString(this.fontBold));
			prop.setProperty("fontItalic", Boolean.toString(this.fontItalic));
			prop.setProperty("fontSize", Integer.toString(this.fontSize));
			prop.setProperty("fontColor", this.fontColor);
			prop.setProperty("text", this.text);
			prop.setProperty("textCentered", Boolean.toString(this.textCentered));
			prop.setProperty("x", Integer.toString(this.x));
			prop.setProperty("y", Integer.toString(this.y));

			prop.setProperty("font2", this.font2);
			prop.setProperty("font2Bold", Boolean.toString(this.font2Bold));
			prop.setProperty("font2Italic", Boolean.toString(this.font2Italic));
			prop.setProperty("font2Size", Integer.toString(this.font2Size));
			prop.setProperty("font2Color", this.font2Color);
			prop.setProperty("text2", this.text2);
			prop.setProperty("text2Centered", Boolean.toString(this.text2Centered));
			prop.setProperty("x2", Integer.toString(this.x2));
			prop.setProperty("y2", Integer.toString(this.y2));
			
			// Because no comment text is given, store writes only a date comment line ahead of the
			// entries.
			prop.store(outputStream, null);
			outputStream.flush();
			outputStream.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public final ExLogoParams self() {
		return this;
	}

	/**
	 * Prints the declared defaults through the Lombok toString. No config file is loaded.
	 */
	public static void main(final String[] args) {
		final ExLogoParams logoParams = new ExLogoParams().self();
		System.out.println(logoParams);
	}
}
