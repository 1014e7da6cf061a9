/*
 * Holds the outcome of grading one scanned answer sheet: the exam record, the source file name, an
 * optional image, flags, the grade, and per-answer correct, wrong and blank tables with their
 * totals. Lombok supplies the getters, setters, constructors and builder, and the builder starts
 * the exam record and the three 2×140 tables with fresh defaults when they are not set. Equality,
 * hashing and the text form are written by hand so the array tables compare and print by content,
 * and the image is kept out of all three.
 */
package app.exam3;

import com.midanix.base.tool.ImageUtilities;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.ImageIcon;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ExamResult implements Serializable {
	private static final long serialVersionUID = -5717228826496402879L;

	/**
	 * Builder.Default makes the builder start with a new empty record instead of null when exam is
	 * not set.
	 */
	@Builder.Default
	private ExamRecord exam = new ExamRecord();
	private String fileName;
	private ImageIcon image;
	private boolean multiTest;
	private boolean computeTotal;
	private boolean corrected;
	private BigDecimal grade;
	@Builder.Default
	private int[][] correctAnswers = new int[2][140];
	private int totalCorrect;
	@Builder.Default
	private int[][] wrongAnswers = new int[2][140];
	private int totalWrong;
	@Builder.Default
	private int[][] blankAnswers = new int[2][140];
	private int totalBlank;
	private boolean dniModified;
	private boolean nameModified;

	/**
	 * Any exception from the loader, not just IOException, is caught and leaves image null, so a
	 * failed load shows up as a null image rather than as an exception.
	 */
	public void loadImage(final String filepath) throws IOException {
		try {
			image = ImageUtilities.getImageIcon(filepath);
		} catch (Exception ie) {
			image = null;
		}
	}

	public void setImage(final ImageIcon image) {
		this.image = image;
	}

	/**
	 * Uses exactly the fields equals compares, hashing the tables with deepHashCode so results
	 * with equal table contents get equal hashes; image, computeTotal, dniModified and
	 * nameModified are left out.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(Arrays.deepHashCode(correctAnswers), Arrays.deepHashCode(blankAnswers), corrected, exam,
				Arrays.deepHashCode(wrongAnswers), fileName, multiTest, grade, totalCorrect, totalBlank, totalWrong);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// The pattern match rejects null and binds other; the getClass check after it also rejects
		// subclasses, so a subclass instance never equals a plain ExamResult.
		if (!(obj instanceof ExamResult other)) {
			return false;
		}
		if (!getClass().equals(obj.getClass())) {
			return false;
		}
		// deepEquals compares the tables element by element, where plain equals on int[][] would
		// compare only references.
		if (!Arrays.deepEquals(correctAnswers, other.correctAnswers)) {
			return false;
		}
		if (!Arrays.deepEquals(blankAnswers, other.blankAnswers)) {
			return false;
		}
		if (corrected != other.corrected) {
			return false;
		}
		if (!Objects.equals(exam, other.exam)) {
			return false;
		}
		if (!Arrays.deepEquals(wrongAnswers, other.wrongAnswers)) {
			return false;
		}
		if (!Objects.equals(fileName, other.fileName)) {
			return false;
		}
		if (multiTest != other.multiTest) {
			return false;
		}
		// BigDecimal equality counts scale, so grades of 7.5 and 7.50 make two results unequal.
		if (!Objects.equals(grade, other.grade)) {
			return false;
		}
		if (totalCorrect != other.totalCorrect) {
			return false;
		}
		if (totalBlank != other.totalBlank) {
			return false;
		}
		if (totalWrong != other.totalWrong) {
			return false;
		}
		return true;
	}

	// The image is left out of the text form
	@Override
	public String toString() {
		return "ExResultado(examen=" + getExam() + ", fileName=" + getFileName() + ", multiTest=" + isMultiTest()
				+ ", ctotal=" + isComputeTotal() + ", corregir=" + isCorrected() + ", nota=" + getGrade()
				+ ", aciertos=" + Arrays.deepToString(getCorrectAnswers()) + ", totalAciertos=" + getTotalCorrect()
				+ ", fallos=" + Arrays.deepToString(getWrongAnswers()) + ", totalFallos=" + getTotalWrong()
				+ ", blancos=" + Arrays.deepToString(getBlankAnswers()) + ", totalBlancos=" + getTotalBlank()
				+ ", dniModificado=" + isDniModified() + ", nombreModificado=" + isNameModified() + ")";
	}

	/**
	 * Lombok fills this class with the builder's fields and methods; only toString is declared
	 * here, and it prints the tables by content.
	 */
	public static class ExamResultBuilder {
		// Lombok stores defaulted properties in builder fields with a $value suffix
		@Override
		public String toString() {
			return "ExResultado.ExResultadoBuilder(examen$value=" + exam$value + ", fileName=" + fileName
					+ ", imagen=" + image + ", multiTest=" + multiTest + ", ctotal=" + computeTotal + ", corregir="
					+ corrected + ", nota=" + grade + ", aciertos$value=" + Arrays.deepToString(correctAnswers$value)
					+ ", totalAciertos=" + totalCorrect + ", fallos$value=" + Arrays.deepToString(wrongAnswers$value)
					+ ", totalFallos=" + totalWrong + ", blancos$value=" + Arrays.deepToString(blankAnswers$value)
					+ ", totalBlancos=" + totalBlank + ", dniModificado=" + dniModified + ", nombreModificado="
					+ nameModified + ")";
		}
	}

}
