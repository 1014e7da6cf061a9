/*
 * Holds one row of the results error table: the exam result, error id, message, file name,
 * optional correction image and whether the row is correctable. Helpers write identity data back
 * into the result's exam.
 */
package app.alumnos.importacion;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import lombok.Getter;

import app.enums.IdentificationType;
import app.exam3.ExamResult;
import app.model.CorrectionErrorImage;

public class ResultRow {
	@Getter
	private final ExamResult result;
	@Getter
	private final Long errorId;
	@Getter
	private final String message;
	@Getter
	private final boolean correctable;
	@Getter
	private final String fileName;

	private final CorrectionErrorImage image;

	public ResultRow(final ExamResult result, final Long errorId, final String message, final String fileName, final CorrectionErrorImage image, final boolean correctable) {
		super();

		this.result = result;
		this.errorId = errorId;
		this.message = message;
		this.fileName = fileName;
		this.image = image;
		this.correctable = correctable;
	}

	public List<ExamResult> asList() {
		final List<ExamResult> list = new ArrayList<>();
		list.add(result);
		return list;
	}

	public ImageIcon getIcon() {
		// Prefers the correction image's icon, falls back to loading the file name as an image,
		// and returns null when neither exists.
		return image == null && fileName == null? null: image != null? image.getImagenIcon(): new ImageIcon(fileName);
	}

	/**
	 * These setters need a non-null result, and model must be non-null because it is unboxed.
	 */
	public void applyIdentity(final String dni, final Integer model) {
		result.getExam().getDni().setDni(dni);
		result.getExam().setTipo(model.intValue());
	}

	public void applyBarcodeAndDni(final String barCode, final String dni) {
		result.getExam().setBarcode(barCode);
		result.getExam().getDni().setDni(dni);
	}

	public String getIdentification(final IdentificationType identification) {
		return identification == IdentificationType.CODIGO_BARRAS? result.getExam().getBarcode(): result.getExam().getDni().getDni();
	}

	public Integer getCount() {
		return result.getExam().getTipo();
	}
}
