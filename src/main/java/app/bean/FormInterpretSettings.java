package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.IdentifierOption;
import app.exam2.ExamUtils.ImportFormat;

/**
 * Bean para la interpretaci贸n de formularios
 */
@XStreamAlias("InterpretarFormularioBean")
public class FormInterpretSettings implements Serializable {

	/**
	 * Changing serialVersionUID makes earlier Java-serialized instances fail to load.
	 */
	private static final long serialVersionUID = 8169236124442112724L;

	/**
	 * Indica si hay que renombrar los esc谩neos
	 */
	@Getter @Setter private boolean rename;

	/**
	 * Directorio de esc谩neos
	 */
	@Getter @Setter private String scanDirectory;

	/**
	 * Ruta del fichero con los resultados del escaneo
	 */
	@Getter @Setter private String resultsName;

	/**
	 * Tipo de hoja de respuestas
	 */
	@Getter @Setter private IdentifierOption sheetType;

	/**
	 * Constructor b谩sico
	 */
	public FormInterpretSettings() {
		setScanDirectory(Misc.getDefaultUserFolder());
		// The results file lives in the default user folder. Its name is the localized
		// "resultados" text, lowercased with the application locale rather than the JVM default,
		// plus the XLSX extension. For example, "Resultados" becomes "resultados.xlsx".
		setResultsName(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("resultados").toLowerCase(Misc.getLocale()) + "." + ImportFormat.XLSX.getExtension()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		setSheetType(IdentifierOption.DI);
		setRename(true);
	}
}
