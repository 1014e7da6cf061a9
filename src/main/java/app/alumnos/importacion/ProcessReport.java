package app.alumnos.importacion;

/**
 * Resultado de un proceso de corrección o de importación (los {@link ExamData datos del examen}).
 */
public class ProcessReport extends ExamData {

	public ProcessReport(final boolean isResultados) {
		super(isResultados);
	}
}
