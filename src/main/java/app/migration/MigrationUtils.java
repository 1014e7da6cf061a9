package app.migration;

/**
 * Utilidades de la migración desde Derby (conexión, modo de prueba, lectura de CSV y consultas):
 * son los miembros estáticos de {@link DbMigrationCallback}.
 */
abstract class MigrationUtils extends DbMigrationCallback {

	private MigrationUtils() {
		super(false);
	}
}
