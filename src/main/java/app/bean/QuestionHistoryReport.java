/*
 * Gives the question history report PDF as its default output format and a default output file in
 * the platform's default directory, named from a localized bundle entry.
 */
package app.bean;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

/**
 * Listado del hist贸rico de las preguntas
 */
@XStreamAlias("HistorialPreguntasBean")
public class QuestionHistoryReport extends ReportBean {

	private static final long serialVersionUID = 1420773725335564063L;

	/**
	 * Constructor b谩sico
	 */
	public QuestionHistoryReport() {
		setFormato(EnumData.FormatoListado.PDF);
		// The extension comes from the same PDF constant set as the format above, so a change to
		// one should be matched in the other.
		setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), Misc.getBundle("HistorialPreguntas.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
