package app.auth.ui;

/**
 * Constantes comunes de los diálogos de administración de la base de datos.
 */
interface DialogOwner {

	/** Prefijo de los ficheros de copia de seguridad de los esquemas de TCap */
	String BACKUP_PREFIX = "tcap";
}
