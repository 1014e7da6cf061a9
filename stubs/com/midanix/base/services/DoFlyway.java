// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: runs Flyway (flyway-core + flyway-mysql) migrations on a MariaDB/MySQL server.
package com.midanix.base.services;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.callback.Callback;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.output.MigrateResult;

import com.midanix.base.aspect.AplLogger;

/**
 * Migración de un esquema de base de datos con Flyway.
 * <p>
 * Flyway se conecta al servidor (URL sin esquema), trabaja sobre el esquema indicado
 * (lo crea si no existe y así se pide) y aplica lo que encuentre en la ubicación
 * indicada: guiones SQL {@code V<n>__*.sql}, clases Java {@code V<n>__*} de ese paquete
 * y guiones de callback SQL ({@code afterMigrate.sql}...).
 */
public class DoFlyway {

	private final String driver;
	private final boolean crearEsquema;
	private final String esquema;
	private final String ubicacion;
	private final String usuario;
	private final String clave;
	private final String urlServidor;
	private final Callback[] callbacks;

	/**
	 * @param driver       clase del driver JDBC ("org.mariadb.jdbc.Driver")
	 * @param crearEsquema "true" para crear el esquema si no existe
	 * @param esquema      esquema a migrar
	 * @param ubicacion    ubicación de las migraciones ("classpath:db/migration")
	 * @param usuario      usuario administrador
	 * @param clave        contraseña del usuario
	 * @param urlServidor  URL JDBC del servidor sin esquema ("jdbc:mariadb://localhost:3306")
	 * @param callbacks    callbacks de Flyway del programa
	 */
	public DoFlyway(String driver, String crearEsquema, String esquema, String ubicacion, String usuario, String clave,
			String urlServidor, Callback... callbacks) {
		this.driver= driver;
		this.crearEsquema= Boolean.parseBoolean(crearEsquema);
		this.esquema= esquema;
		this.ubicacion= ubicacion;
		this.usuario= usuario;
		this.clave= clave;
		this.urlServidor= urlServidor;
		this.callbacks= callbacks;
	}

	/**
	 * Aplica las migraciones pendientes.
	 *
	 * @param reparar si antes se repara la tabla de historia de Flyway (sumas de
	 *                control y migraciones fallidas)
	 * @throws FlywayException si falla la migración
	 */
	public void migrateDb(boolean reparar) {
		Flyway flyway= Flyway.configure(Thread.currentThread().getContextClassLoader())
				.driver(driver)
				.dataSource(urlServidor, usuario, clave)
				.schemas(esquema)
				.defaultSchema(esquema)
				.createSchemas(crearEsquema)
				.locations(ubicacion)
				.callbacks(callbacks)
				.load();
		if (reparar) {
			flyway.repair();
		}
		MigrateResult resultado= flyway.migrate();
		AplLogger.LOG.info("Flyway: " + resultado.migrationsExecuted + " migraciones aplicadas en " + esquema
				+ " (versión " + resultado.targetSchemaVersion + ")");
	}
}
