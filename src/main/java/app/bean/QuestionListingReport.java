package app.bean;

import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

/** Bean para generar el listado de preguntas de pruebas. */
@XStreamAlias(value = "PreguntasPruebasBean")
@Getter
@Setter
public class QuestionListingReport implements Serializable {

	private static final long serialVersionUID = -1170985165710939413L;

	/** El formato del listado. */
	private EnumData.FormatoListado format;

	/** El fichero donde se generará el listado. */
	private String file;

	public QuestionListingReport() {

		super();

		// Not a ReportBean, so this bean sets its own format and file fields.
		setFormat(EnumData.FormatoListado.PDF);
		// The extension comes from PDF here; changing the format later leaves the file name
		// unchanged.
		setFile(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(),
				Misc.getBundle("PreguntasPruebas.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
	}

}
