/*
 * Reads a Word document and turns its tables into a list of QuestionData, one per question. It
 * walks the docx4j object tree depth-first and passes every node to processElement. Cell text is
 * matched against configurable question and answer markers whose characters can advance after each
 * match. Counters and flags shared across calls decide whether the cells and images that follow
 * belong to the question or to the current answer. Embedded images are written to temporary files
 * and, when needed, converted to JPEG through wmf2svg and Batik or through ImageMagick.
 */
package app.alumnos.importacion;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.components.misc.Misc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.arnx.wmf2svg.Main;

import org.apache.commons.lang3.StringUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.process.ProcessStarter;

import app.exam2.ExamConfig;

public class DocxQuestionReader {

	private static final boolean DEBUG_MODE = false;
	private final String startQ;
	private final boolean startQSeq;
	private final String startQFollowedBy;
	private final boolean startQFollowedBySeq;
	private final String answerStart;
	private final boolean answerSeq;
	private final String answerFollowedBy;
	private final boolean answerFollowedBySeq;
	private final String filePath;
	private List<QuestionData> blocks;
	private QuestionData currentBlock;
	private String lastIdComment = "";
	private String lastNote = "";
	int depth = 0;
	String indent = "";
	boolean inTableRow = false;
	boolean inDash = false;
	/**
	 * questionStartCounter is -2 until the first table is met, so no cell text is read before it;
	 * it is -1 after that, then 0, 1, ... as question markers are found.
	 */
	int questionStartCounter = -2;
	/**
	 * answerStartCounter is -2 after each table start, -1 once a question marker is read, and then
	 * the index of the current answer.
	 */
	int answerStartCounter = -2;
	QuestionData data = new QuestionData();
	char answerPrefixChar;
	char questionPrefixChar;
	char questionStartChar;
	char answerStartChar;
	WordprocessingMLPackage wordMLPackage;
	MainDocumentPart mdp;
	RelationshipsPart rp;
	Document doc;
	Body body;

	/**
	 * The fifth argument is answerFollowedBy and the seventh is answerStart, an order that differs
	 * from the field order. The package is loaded here, so a bad path fails at construction.
	 */
	public DocxQuestionReader(final String startQuestion, final boolean startQSeq, final String startQFollowedBy, final boolean startQFollowedBySeq, final String answerFollowedBy, final boolean answerSeq, final String answerStart, final boolean answerFollowedBySeq, final String filePath) {
		this.startQ = startQuestion;
		this.startQSeq = startQSeq;

		this.startQFollowedBy = startQFollowedBy;
		this.startQFollowedBySeq = startQFollowedBySeq;

		this.answerFollowedBy = answerFollowedBy;
		this.answerSeq = answerSeq;

		this.answerStart = answerStart;
		this.answerFollowedBySeq = answerFollowedBySeq;

		this.filePath = filePath;

		initialize();
	}

	private void initialize() {
		answerPrefixChar = answerFollowedBy == null || "".equals(answerFollowedBy)? ' ': answerFollowedBy.charAt(0);
		questionPrefixChar = startQFollowedBy == null || "".equals(startQFollowedBy)? ' ': startQFollowedBy.charAt(0);
		// answerStart and startQ must be non-empty, since charAt(0) throws on an empty string.
		answerStartChar = answerStart.charAt(0);
		questionStartChar = startQ.charAt(0);
		blocks = new ArrayList<QuestionData>();

		try {
			wordMLPackage = WordprocessingMLPackage.load(new java.io.File(filePath));
		} catch (final Docx4JException e1) {
			e1.printStackTrace();
			throw new InfrastructureException(e1);
		}

		mdp = (MainDocumentPart) wordMLPackage.getMainDocumentPart();
		rp = (RelationshipsPart) mdp.getRelationshipsPart();
		doc = (org.docx4j.wml.Document) mdp.getJaxbElement();
		body = doc.getBody();
		currentBlock = new QuestionData();
	}

	public List<QuestionData> extractBlocks() {
		// Nothing resets the counters or the block list, so a second call continues from the state
		// the first one left.
		traverse(body);
		// Blocks are added only when the next question marker arrives, so the last question is
		// added here, and only if it collected text.
		if(!"".equals(data.getQuestion())){
			blocks.add(data);
		}

		System.gc();

		return this.blocks;
	}

	private boolean isDescendable(final Object o) {
		// Always descend into children
		return true;
	}

	private List<Object> getChildren(final Object o) {

		return org.docx4j.TraversalUtil.getChildrenImpl(o);

	}

	/**
	 * In this pre-order walk each unwrapped child is processed before its own children, so a row
	 * is seen before its cells and a cell before the images inside it; a null child list ends the
	 * branch.
	 */
	private void traverse(final Object o) {
		indent += "    ";

		List<Object> outputList;
		outputList = getChildren(o);
		if (outputList != null) {

			for (final Object elem : outputList) {

				final Object e = org.docx4j.XmlUtils.unwrap(elem);
				processElement(e);

				// descend into children
				if (isDescendable(e)) {
					traverse(e);
				}
			}
		}

		indent = indent.substring(0, indent.length() - 4);
	}

	/**
	 * Process the object: collects question and answer texts and images
	 * from table cells into the current question data.
	 *
	 * @param e object to process
	 * @return always null
	 */
	private List<Object> processElement(final Object e) {
		String lastSubString = "";

		// Process table
		if (e instanceof org.docx4j.wml.Tbl) {
			// Only the first table moves the question counter off -2, while the answer counter is
			// reset at every table.
			if(questionStartCounter == -2) {
				questionStartCounter = -1;
			}
			answerStartCounter = -2;
		}
		// Process row in table
		if (e instanceof org.docx4j.wml.Tr) {
			// A new row turns question text back on and answer text off, so answer text comes only
			// from cells after the answer marker in the same row, while question text may span
			// rows.
			inTableRow = true;
			inDash = false;
		}
		// Process cell in row
		if (e instanceof org.docx4j.wml.Tc) {

			final org.docx4j.wml.Tc tableCell = (org.docx4j.wml.Tc) e;

			final java.util.ListIterator<Object> tcCnt = tableCell.getContent().listIterator();
			// The text of every paragraph directly in the cell is concatenated; a paragraph whose
			// extraction throws adds nothing.
			while (tcCnt.hasNext()) {
				final Object pTarget = tcCnt.next();
				if (pTarget instanceof org.docx4j.wml.P) {
					final java.io.StringWriter out = new java.io.StringWriter();
					try {
						org.docx4j.TextUtils.extractText(pTarget, out);
					} catch (final Exception exc) {}

					if (out.getBuffer().length() > 0) {
						lastSubString = lastSubString + out.toString();
					}
				}
			}

			// Branches are tested in order, so a cell that fits both markers counts as a question.
			// Example with startQ "1", startQFollowedBy "." and startQSeq true: the cell "1."
			// matches, questionStartChar becomes '2', and the next question must be "2.".
			if(!(questionStartCounter == -2) && !lastSubString.isEmpty()) {
				// These prefixed cells are not content; they are remembered and stored as label
				// and difficulty when question text is next appended.
				if (lastSubString.startsWith("//#")) {
					lastIdComment = lastSubString;
				} else if (lastSubString.startsWith("//*")) {
					lastNote = lastSubString;
				} else if((questionStartChar == lastSubString.charAt(0) && !"".equals(startQFollowedBy) && lastSubString.length() > 1 && questionPrefixChar == lastSubString.charAt(1)) ||
						(questionStartChar == lastSubString.charAt(0) && startQ.length() == 1 && "".equals(startQFollowedBy) && lastSubString.length() == 1)) {
					questionStartCounter++;

					if(!"".equals(data.getQuestion())) {
						blocks.add(data);
						data = new QuestionData();
					}

					data.setQuestion("");

					// Answer markers restart from their configured characters for each question.
					answerStartCounter = -1; // Reset
					answerPrefixChar = answerFollowedBy != null && !"".equals(answerFollowedBy)? answerFollowedBy.charAt(0): ' ';
					answerStartChar = answerStart.charAt(0);

					inTableRow = true;

					if(questionPrefixChar != ' ' && startQFollowedBySeq) { // Suma 1 si son secuencial
						questionPrefixChar++;
					}
					if(startQSeq) { // Suma 1 si son secuencial
						questionStartChar++;
					}
				} else if((answerStartChar == lastSubString.charAt(0) && !"".equals(answerFollowedBy) && lastSubString.length() > 1 && answerPrefixChar == lastSubString.charAt(1)) ||
						(answerStartChar == lastSubString.charAt(0) && answerStart.length() == 1 && "".equals(answerFollowedBy) && lastSubString.length() == 1 && answerStartCounter > -2)) {
					// The single-character answer form also needs the answer counter above -2, so
					// a question marker must have been read since the last table start. The new
					// answer starts empty.
					answerStartCounter++;

					if(answerPrefixChar != ' ' && answerFollowedBySeq) { // Suma 1 si son secuencial
						answerPrefixChar++;
					}
					if(answerSeq) { // Suma 1 si son secuencial
						answerStartChar++;
					}

					data.setAnswer(answerStartCounter, "");

					inTableRow = false;
					inDash = true;
				} else if(inTableRow && questionStartCounter != -1 && answerStartCounter == -1) {
					data.setQuestion(data.getQuestion() + lastSubString);
					data.setQuestionLabel(lastIdComment);
					data.setQuestionDifficulty(lastNote);
					currentBlock.copyFrom(data);
				} else if(answerStartCounter > -2 && inDash) {
					data.setAnswer(answerStartCounter, data.getAnswer(answerStartCounter) + lastSubString);
					currentBlock.copyFrom(data);
				}
			}
		}
		// DrawingML pictures carry the relationship id in CTBlip's embed, and VML pictures carry
		// it in CTImageData's id.
		if (e instanceof CTImageData || e instanceof CTBlip) {
			String image_id = null;
			Part imagePart = null;

			if(e instanceof CTBlip)
				image_id = ((CTBlip) e).getEmbed();
			else
				image_id = ((CTImageData) e).getId();

			imagePart = image_id == null ? null : (Part) rp.getPart(image_id);
			if (imagePart != null) try {
				String file = "";
				String errorTxt = "";
				// The extension of this file name selects the conversion path.
				String imageFile = ((Relationship) imagePart.getSourceRelationships().get(0)).getTarget().replace("media/", "");

				// Si es WMF, convertir a JPG
				if(imageFile.endsWith(".wmf")) {
					// The temporary file keeps the .wmf suffix, which convertWmfToImage relies on
					// when it swaps wmf for svg and jpg.
					final File tempFile = File.createTempFile(imageFile.replaceAll(".wmf", "_"), ".wmf");
					tempFile.deleteOnExit();

					final FileOutputStream fos = new FileOutputStream(tempFile);
					((BinaryPart) imagePart).writeDataToOutputStream(fos);
					fos.close();

					file = convertWmfToImage(tempFile.toString());
				} else if(imageFile.endsWith(".png") || imageFile.endsWith(".jpg") || imageFile.endsWith(".jpeg")) {
					final String imageExt = imageFile.substring(imageFile.lastIndexOf("."));
					final File tempFile = File.createTempFile(imageFile.replaceAll(imageExt, "_"), imageExt);
					tempFile.deleteOnExit();

					final FileOutputStream fos = new FileOutputStream(tempFile);
					((BinaryPart) imagePart).writeDataToOutputStream(fos);
					fos.close();

					file = tempFile.toString();
				} else { // Si no es formato imagen (WMF, JPG, PNG, JPEG) intentar convertir
					final String imageExt = imageFile.substring(imageFile.lastIndexOf("."));
					final File tempFile = File.createTempFile(imageFile.replaceAll(imageExt, "_"), imageExt);

					final FileOutputStream fos = new FileOutputStream(tempFile);
					((BinaryPart) imagePart).writeDataToOutputStream(fos);
					fos.close();

					// A failed conversion does not stop the import; it yields a localized error
					// text that is stored in place of the image.
					try {
						file = convertToJpg(tempFile.toString(), imageExt);
					} catch(final Exception e2) {
						errorTxt = Misc.getBundle("DocxReader.compat.filename", new String[0]) + imageFile + " " + Misc.getBundle("DocxReader.compat.notCompat", new String[0]) + ": " + e2.getLocalizedMessage();
					}
				}

				// Images are placed by the same state tests as cell text. An image met outside a
				// question or answer is dropped, as is one whose writing or reading throws
				// IOException.
				if(!"".equals(file) || !"".equals(errorTxt)) {
					if(inTableRow && questionStartCounter != -1 && answerStartCounter == -1) {
						if(!"".equals(file))
							data.setQuestionImage(ImageIO.read(new File(file)));
						else
							data.setQuestionError(errorTxt);

						currentBlock.copyFrom(data);
					} else if(answerStartCounter > -2 && inDash) {
						if(!"".equals(file))
							data.setAnswerImage(answerStartCounter, ImageIO.read(new File(file)));
						else
							data.setAnswerError(answerStartCounter, errorTxt);

						currentBlock.copyFrom(data);
					}
				}
			} catch (final IOException ex) {
			}
		}
		handleText(e, lastSubString);

		return null;
	}

	private void handleText(final Object e, final String text){
	}

	/**
	 * Example: /tmp/img_1.wmf becomes /tmp/img_1.svg and then /tmp/img_1.jpg. When cleanSvg
	 * rejects the SVG, the empty result leaves both file and errorTxt empty, so the caller
	 * attaches nothing.
	 */
	private String convertWmfToImage(final String path) {
		final String resultFile = StringUtils.replace(path, "wmf", "svg");
		Main.main(new String [] {path, resultFile});
		if(cleanSvg(resultFile)) {
			final org.apache.batik.apps.rasterizer.Main rasterizer = new	org.apache.batik.apps.rasterizer.Main(new String[] { "-scriptSecurityOff", "-q", "0.99",	"-m", "image/jpeg",	resultFile });
			rasterizer.execute();
			return StringUtils.replace(resultFile, "svg", "jpg");
		} else
			return "";
	}

	private String convertToJpg(final String path, final String extension) throws IOException {
		// The extension without its dot is swapped for jpg, so /tmp/pic_7.gif becomes
		// /tmp/pic_7.jpg.
		final String resultFile = StringUtils.replace(path, extension.substring(1), "jpg");
		try {
		    final IMOperation op = new IMOperation();
		    op.alpha("remove");
		    op.alpha("off");
		    op.addImage(path);
		    op.addImage(resultFile);

		    // The ImageMagick location is read from the configuration on every call.
		    ProcessStarter.setGlobalSearchPath(ExamConfig.getInstance().getImageMagickDirectory());
		    final ConvertCmd cmd = new ConvertCmd();
		    cmd.run(op);

			return resultFile;
		} catch(final Exception e) {
			e.printStackTrace();

			throw new IOException(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns false when the SVG holds an empty group or cannot be read or written. Otherwise it
	 * rewrites the file with one style attribute removed and returns true.
	 */
	private boolean cleanSvg(final String path) {
        final StringBuilder sb  = new StringBuilder();
        try{
            String line;
            final FileReader fRead = new FileReader(path);
            final BufferedReader bfrRead = new BufferedReader(fRead);
            for(line = bfrRead.readLine(); line != null; line = bfrRead.readLine())
            {	// Si hay una línea vacía habrá algún problema para generar la imagen
            	if(line.contains("<g/>"))
            		return false;

                sb.append(line + "\n");
            }
            bfrRead.close();
            fRead.close();
            final FileWriter fWrite = new FileWriter(path);
            final BufferedWriter bfrWrite = new BufferedWriter(fWrite);
            String result = sb.toString();
            // The Q and E quoting makes the attribute text a literal pattern, and it is replaced
            // by one space so the neighbouring attributes stay separated.
            result = result.replaceAll("\\Q style=\"dominant-baseline: baseline;\" \\E", " ");
            bfrWrite.write(result);
            bfrWrite.flush();
            bfrWrite.close();
            fWrite.close();

            return true;
        }catch(final IOException e){
        	return false;
        }
	}
}
