/*
 * Grade listing report settings, serialized by XStream under the alias shown, whose constructor
 * defaults to PDF output with the DNI shown.
 */
package app.bean;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias(value = "ListadoNotasBean")
@Getter
@Setter
public class GradeListingReport extends ReportBean {

	private static final long serialVersionUID = -327602190130765866L;

	/** Ocultar el DNI en el listado. */
	private boolean hideDni;

	public GradeListingReport() {

		super();

		setFormato(EnumData.FormatoListado.PDF);
		setHideDni(false);
		// Joins the platform default directory with the bundle text and the PDF extension,
		// matching the format set above.
		setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(),
				Misc.getBundle("ListadoNotas.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());

	}

}
