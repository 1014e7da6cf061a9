package app.alumnos.importacion;

import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Pregunta importada de un fichero (CSV, TXT, GIFT, DOCX o XLSX), con los nombres de sus datos en inglés.
 */
public class ExamQuestion extends ImportedQuestion {

	private static final long serialVersionUID = 8217609425418934871L;

	/** Columnas del CSV (pregunta/question, dificultad): opencsv las asigna por el nombre del campo con su setter. */
	private String pregunta;
	private String question;
	private String dificultad;

	public void setPregunta(final String texto) {
		parseQuestionText(texto);
	}

	public void setQuestion(final String texto) {
		parseQuestionText(texto);
	}

	public void setDificultad(final String texto) {
		parseDifficulty(texto);
	}

	public String getTags() {
		return getEtiquetas();
	}

	public void setTags(final String tags) {
		setEtiquetas(tags);
	}

	public byte[] getImageBytes() {
		return getImagen();
	}

	public void setImageBytes(final byte[] imagen) {
		setImagen(imagen);
	}

	public void setType(final String tipo) {
		setTipo(tipo);
	}

	public Map<Integer, String[]> getAnswers() {
		return getRespuestas();
	}

	public Map<Integer, Boolean> getAnswerLatex() {
		return getRespuestaLatex();
	}

	public Map<Integer, ImageIcon> getAnswerImages() {
		return getRespuestaImagen();
	}
}
