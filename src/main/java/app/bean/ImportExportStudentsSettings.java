package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.ExportFormat;
import app.exam2.ExamUtils.NameFormat;

/**
 * Bean para la importaci贸n/exportaci贸n de alumnos
 */
@Getter
@XStreamAlias("ImportarExportarAlumnosBean")
public class ImportExportStudentsSettings extends ImportSettings {

	private static final long serialVersionUID = -8284413082268742263L;

	/**
	 * Contiene el identificador del alumno
	 */
	@Setter private boolean identifier;

	/**
	 * Contiene el NIU del alumno
	 */
	@Setter private boolean niu;

	/**
	 * Contiene el correo el亏ctr贸nico del alumno
	 */
	@Setter private boolean email;

	/**
	 * Contiene el sexo del alumno
	 */
	@Setter private boolean sex;

	/**
	 * Contiene el tel茅fono m贸vil del alumno
	 */
	@Setter private boolean mobile;

	/**
	 * Observaciones
	 */
	@Setter private boolean remarks;

	/**
	 * Formato del nombre a exportar
	 */
	@Setter private NameFormat nameFormat;

	/**
	 * Constructor b谩sico
	 */
	public ImportExportStudentsSettings() {
		// This overrides the TXT format just set by the ImportSettings constructor, which runs
		// first. The ";" separator and the default-folder file are kept.
		setFormat(ExportFormat.CSV);
		setNameFormat(NameFormat.NOMBRE_APELLIDOS);
		// Every optional student column starts off, so only the columns the caller turns on are
		// included.
		setIdentifier(false);
		setNiu(false);
		setEmail(false);
		setSex(false);
		setMobile(false);
		setRemarks(false);
	}
}
