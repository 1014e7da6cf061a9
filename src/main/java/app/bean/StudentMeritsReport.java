package app.bean;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

import app.report.SortOrder;

/**
 * Listado de m茅ritos de los alumnos en los ex谩menes
 */
@Getter
@XStreamAlias("ListadoMeritosAlumnosBean")
public class StudentMeritsReport extends ReportBean {

	private static final long serialVersionUID = 1080774614145792075L;

	/**
	 * Exportar solo los alumnos admitidos
	 */
	@Setter private boolean onlyAdmitted;

	/**
	 * Mostrar el nombre
	 */
	@Setter private boolean showName;

	/**
	 * Mostrar las puntuaciones
	 */
	@Setter private boolean showScores;

	/**
	 * Ocultar el DNI
	 */
	@Setter private boolean hideDni;

	/**
	 * Orden
	 */
	@Setter private SortOrder order;

	/**
	 * Constructor b谩sico
	 */
	public StudentMeritsReport() {
		// By default the report lists every student, not only admitted ones, sorted by DNI, with
		// name, scores and DNI all shown.
		setOrder(SortOrder.DNI);
		setOnlyAdmitted(false);
		setShowName(true);
		setShowScores(true);
		setHideDni(false);

		setFormato(EnumData.FormatoListado.PDF);
		// Uses FileSystemView's default directory, which can differ from the home directory that
		// AppSettings uses. The PDF extension matches the format set just above.
		setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), Misc.getBundle("ListadoMeritosAlumnos.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
