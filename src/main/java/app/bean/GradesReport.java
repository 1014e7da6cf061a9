package app.bean;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

/**
 * XStream writes this alias as the element name, so renaming it stops stored beans from being read
 * back.
 */
@XStreamAlias(value = "NotasBean")
@Getter
@Setter
public class GradesReport extends ReportBean {

	private static final long serialVersionUID = -3188374233165711175L;

	/** Ocultar el DNI en el listado. */
	private boolean hideDni;

	/** Mostrar el nombre del alumno. */
	private boolean showName;

	/** Mostrar los aciertos. */
	private boolean showScores;

	/** Mostrar el código. */
	private boolean showCode;

	/** Opción de alumnos no presentados. */
	private boolean excludeAbsent;

	/** Identificador del centro. */
	private Long centerId;

	/** Identificador de la asignatura. */
	private Long subjectId;

	/** Identificador del curso. */
	private Long courseId;

	/** Identificador del examen. */
	private Long examId;

	/** Ruta para importar o exportar. */
	private String importExportOption;

	public GradesReport() {

		super();

		setFormato(EnumData.FormatoListado.PDF);
		setHideDni(false);
		setShowName(true);
		setShowScores(true);
		setShowCode(true);
		setExcludeAbsent(false);
		// Unlike the listing beans, the file starts as a bare directory with no file name.
		setFichero(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
		// Import and export start from the same directory.
		setImportExportOption(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());

	}

}
