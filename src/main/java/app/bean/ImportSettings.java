package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.ExportFormat;

/**
 * Bean por defecto para los importadores
 */
@Getter
@XStreamAlias("ImportadorBean")
public class ImportSettings implements Serializable {

	private static final long serialVersionUID = 1109360516096299655L;

	/**
	 * Formato de importaci贸n/exportaci贸n
	 */
	@Setter private ExportFormat format;

	/**
	 * Fichero de importaci贸n/exportaci贸n
	 */
	@Setter private String file;

	/**
	 * Separador de campo CSV
	 */
	@Setter private String separator;

	/**
	 * Constructor b谩sico
	 */
	public ImportSettings() {
		setFormat(ExportFormat.TXT);
		// The file starts as the default user folder path, not as a file name.
		setFile(Misc.getDefaultUserFolder());
		// Subclasses inherit this semicolon separator unless they set another.
		setSeparator(";"); //$NON-NLS-1$
	}
}
