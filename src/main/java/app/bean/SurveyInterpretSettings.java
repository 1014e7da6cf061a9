package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.ChartType;
import app.exam2.ExamUtils.ImportFormat;

/**
 * Bean para la interpretaci贸n de encuestas
 */
@XStreamAlias("InterpretarEncuestaBean")
public class SurveyInterpretSettings implements Serializable {

	private static final long serialVersionUID = 9196059958530975589L;

	/**
	 * Indica si se debe procesar las preguntas de multirespuesta
	 */
	@Getter @Setter private boolean multiAnswer;

	/**
	 * Indica si se debe procesar las preguntas formato matricial
	 */
	@Getter @Setter private boolean matrix;

	/**
	 * Formato de salida
	 */
	@Getter @Setter private ImportFormat outputFormat;

	/**
	 * Directorio de esc谩neos
	 */
	@Getter @Setter private String scanDirectory;

	/**
	 * Ruta del fichero con los resultados del escaneo
	 */
	@Getter @Setter private String resultsName;

	/**
	 * Tipo de gr谩fico
	 */
	@Getter @Setter private ChartType chartType;

	/**
	 * Constructor b谩sico
	 */
	public SurveyInterpretSettings() {
		// Multi-answer questions are skipped by default, while matrix questions are processed.
		setMultiAnswer(false);
		setScanDirectory(Misc.getDefaultUserFolder());
		// Unlike FormInterpretSettings, no extension is appended here, so the path ends in the
		// lowercased localized "resultados" text alone.
		setResultsName(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("resultados").toLowerCase(Misc.getLocale())).toString()); //$NON-NLS-1$
		// The output defaults to PPTX with pie (CIRCULAR) charts.
		setOutputFormat(ImportFormat.PPTX);
		setChartType(ChartType.CIRCULAR);
		setMatrix(true);
	}
}
