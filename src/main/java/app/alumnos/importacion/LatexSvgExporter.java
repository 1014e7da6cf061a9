/*
 * Renders a LaTeX formula into an SVG file, and converts an SVG file into PDF, PostScript or EPS.
 * The rendering path parses the formula and sizes the SVG canvas to the formula's icon. It then
 * paints a white background and the formula, and streams the SVG as UTF-8 to the target file. The
 * conversion path is independent of it: it picks a transcoder from an integer format code and
 * transcodes file to file, so a file written by the first path can be passed to the second.
 */
package app.alumnos.importacion;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.render.ps.EPSTranscoder;
import org.apache.fop.render.ps.PSTranscoder;
import org.apache.fop.svg.AbstractFOPTranscoder;
import org.apache.fop.svg.PDFTranscoder;
import org.scilab.forge.jlatexmath.DefaultTeXFont;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;
import org.scilab.forge.jlatexmath.cyrillic.CyrillicRegistration;
import org.scilab.forge.jlatexmath.greek.GreekRegistration;

public class LatexSvgExporter  {

	private final static String svgNamespace = "http://www.w3.org/2000/svg";
	/**
	 * Format codes matched by the switch in convertSvg to pick the transcoder.
	 */
	public final static int pdfFormat = 0;
	public final static int psFormat = 1;
	public final static int epsFormat = 2;


	/**
	 * Exports a Latex formula to an SVG file.
	 *
	 * @param latex   latex string.
	 * @param pdfFile output file.
	 */
	public static void exportLatexFile(final String latex,
			final String pdfFile, final boolean textAsShapes) throws IOException {
		// The path is written as SVG by writeLatexSvg, whatever its name or extension says.
		LatexSvgExporter.writeLatexSvg(latex, new File(pdfFile), textAsShapes);
	}	
	
	public static void writeLatexSvg (String LaTeXCodeText, File pdf, boolean fontAsShapes)  
		    throws IOException {  
		    // Create a new SVG generator.  
		    SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(  
		            (org.w3c.dom.Document) GenericDOMImplementation.getDOMImplementation()  
		            .createDocument(svgNamespace, "svg", null));  
		    // The second argument tells Batik to draw glyphs as path shapes instead of text
		    // elements, so the SVG does not need the fonts installed to look the same.
		    SVGGraphics2D g = new SVGGraphics2D(ctx, fontAsShapes);  
		    // Alphabets are registered before the formula is parsed, so Cyrillic and Greek
		    // characters in the input can be laid out.
		    DefaultTeXFont.registerAlphabet(new CyrillicRegistration());  
		    DefaultTeXFont.registerAlphabet(new GreekRegistration());  
		    TeXFormula formula = new TeXFormula(LaTeXCodeText);  
		    // Style 0 is the display style, at a size of 10 points; the icon's pixel size drives
		    // the canvas size below.
		    TeXIcon TexIconVar = formula.createTeXIcon(0, 10f);  
		    // Zero insets make the icon width and height equal the formula's own bounds, so the
		    // canvas and background fit the formula with no margin.
		    TexIconVar.setInsets(new Insets(0, 0, 0, 0));  
		    g.setSVGCanvasSize(new Dimension (TexIconVar.getIconWidth(),  
		            TexIconVar.getIconHeight()));  
		    g.setColor(Color.white);  
		    // The background covers the whole canvas, so the SVG is opaque white behind the
		    // formula rather than transparent.
		    g.fillRect(0, 0, TexIconVar.getIconWidth(), TexIconVar.getIconHeight());  
		    // No Swing component is needed for painting, so null is passed and the formula is
		    // drawn at the canvas origin.
		    TexIconVar.paintIcon(null, g, 0, 0);  
		    boolean useCSS = true;  
		    FileOutputStream fos = new FileOutputStream (pdf);  
		    Writer out = new OutputStreamWriter(fos, "UTF-8");  
		    // With useCSS true, Batik writes styling as CSS style attributes instead of separate
		    // presentation attributes.
		    g.stream(out, useCSS);  
		    fos.flush();  
		    fos.close();  
		
		    } 
	
	public static void convertSvg(String inSVG, String out,
		    int flag) {  
		    AbstractFOPTranscoder transcoder = null;  
		      
		    switch (flag) {  
		    case pdfFormat:  
		        transcoder = new PDFTranscoder();  
		        break;  
		    case psFormat:  
		        transcoder = new PSTranscoder();  
		        break;  
		    case epsFormat:  
		        transcoder = new EPSTranscoder();  
		        break;  
		    default:  
		        break;  
		    }  
		      
		    OutputStream ostream;  
		    try {  
		        // Input svg file  
		        FileInputStream inStream;  
		        inStream = new FileInputStream(inSVG);  
		              
		        TranscoderInput input = new TranscoderInput(inStream);  
		          
		        // Setup output  
		        ostream = new FileOutputStream(out);  
		        TranscoderOutput output = new TranscoderOutput(ostream);  
		      
		        transcoder.transcode(input, output);  
		          
		        // Flush and close the stream.  
		          
		        ostream.flush();  
		        ostream.close();  
		    } catch (Exception e) {  
		        // Any failure, including an unreadable input or a failing transcode, is printed to
		        // standard output and swallowed, so the caller gets no exception and cannot tell
		        // whether the output file was written.
		        System.out.println("Problem when exporting " + inSVG + " to " + out + "!\n" + e.toString());  
		    }  
		}
}
