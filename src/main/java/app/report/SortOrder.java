package app.report;

/**
 * Orden del listado de méritos de los alumnos.
 */
public enum SortOrder {
	/**
	 * Reordering these constants changes ordinal() and the order returned by values().
	 */
	DNI, ALFABETICO, PUNTUACION;
}
