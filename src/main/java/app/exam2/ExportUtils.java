package app.exam2;

/**
 * Utilidades de la importación y exportación de alumnos.
 */
public final class ExportUtils {

	private ExportUtils() {
	}

	/**
	 * Quita la letra final del DNI (y el guion que la separe).
	 *
	 * @param dni DNI
	 * @return DNI sin letra
	 */
	public static String stripDniSuffix(final String dni) {
		return dni == null ? null : dni.trim().replaceFirst("-?[A-Za-z]$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
