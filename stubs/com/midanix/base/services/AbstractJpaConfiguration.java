// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: base of the Spring JPA configuration; pools the program's DataSource with HikariCP.
package com.midanix.base.services;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Configuración JPA base. La subclase da el origen de datos real
 * ({@link #actualDataSource()}); esta clase lo envuelve en un pool HikariCP
 * ({@link #getHikariDataSource()}, un bean único que se cierra con el contexto).
 */
public abstract class AbstractJpaConfiguration {

	/** Pool creado, para devolver siempre el mismo. */
	private HikariDataSource hikariDataSource;

	protected AbstractJpaConfiguration() {
	}

	/** Origen de datos real (sin pool). */
	public abstract DataSource actualDataSource();

	/** Adaptador del proveedor JPA: Hibernate. */
	public JpaVendorAdapter jpaVendorAdapter() {
		return new HibernateJpaVendorAdapter();
	}

	/**
	 * Pool de conexiones sobre {@link #actualDataSource()}. Las conexiones se
	 * entregan sin autocommit (Hibernate trabaja con
	 * hibernate.connection.provider_disables_autocommit).
	 */
	@Bean(destroyMethod = "close")
	public synchronized DataSource getHikariDataSource() {
		if (hikariDataSource == null || hikariDataSource.isClosed()) {
			HikariConfig config= new HikariConfig();
			config.setPoolName("AplHikariPool");
			config.setDataSource(actualDataSource());
			config.setAutoCommit(false);
			config.setMaximumPoolSize(10);
			hikariDataSource= new HikariDataSource(config);
		}
		return hikariDataSource;
	}
}
