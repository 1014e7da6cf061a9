// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: context of the legacy local (Derby) database, configured from db.properties.
package com.midanix.base.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import com.midanix.base.exception.InfrastructureException;

/**
 * Contexto básico de la aplicación: configuración de la base de datos local.
 * <p>
 * Lee {@code ./db.properties} (carpeta de trabajo) o, si no existe, el recurso
 * {@code /db.properties} del classpath. Claves:
 * <ul>
 * <li>{@code db.url}: URL JDBC sin atributos, p. ej. {@code jdbc:derby:/ruta/gexcat.db}</li>
 * <li>{@code db.driver}: clase del driver (por defecto {@code org.apache.derby.jdbc.EmbeddedDriver})</li>
 * <li>{@code db.username}, {@code db.password}: credenciales (opcionales)</li>
 * <li>{@code db.dataSource}: subclase de {@link AbstractAplDataSource} que se crea en
 * cada conexión (por defecto {@code app.persistence.EncryptedTomcatDataSource}, que añade
 * las claves de cifrado a la URL en {@code setUrl})</li>
 * </ul>
 */
public final class AplBasicContext {

	private static final String FICHERO= "db.properties";

	private static AplBasicContext instance;

	private final Properties propiedades= new Properties();

	private AplBasicContext() {
		Path local= Paths.get(".", FICHERO);
		try {
			if (Files.isReadable(local)) {
				try (Reader in= Files.newBufferedReader(local, StandardCharsets.ISO_8859_1)) {
					propiedades.load(in);
				}
			} else {
				try (InputStream in= AplBasicContext.class.getResourceAsStream("/" + FICHERO)) {
					if (in != null) {
						propiedades.load(in);
					}
				}
			}
		} catch (IOException e) {
			throw new InfrastructureException(e);
		}
	}

	/** Inicializa (la primera vez) y devuelve el contexto. */
	public static synchronized AplBasicContext getInstance() {
		if (instance == null) {
			instance= new AplBasicContext();
		}
		return instance;
	}

	public String getProperty(String clave, String porDefecto) {
		return propiedades.getProperty(clave, porDefecto);
	}

	/** URL JDBC configurada, sin atributos. */
	public String getUrl() {
		String url= propiedades.getProperty("db.url");
		if (url == null) {
			throw new InfrastructureException("Falta la clave db.url en " + FICHERO);
		}
		return url;
	}

	/**
	 * Crea un origen de datos nuevo con la configuración actual. La URL se asigna la
	 * última, para que la subclase la complete con el estado del momento.
	 */
	public AbstractAplDataSource crearDataSource() {
		String clase= propiedades.getProperty("db.dataSource", "app.persistence.EncryptedTomcatDataSource");
		AbstractAplDataSource ds;
		try {
			ds= (AbstractAplDataSource) Class.forName(clase).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new InfrastructureException("Origen de datos no válido: " + clase, e);
		}
		ds.setDriverClassName(propiedades.getProperty("db.driver", "org.apache.derby.jdbc.EmbeddedDriver"));
		ds.setUsername(propiedades.getProperty("db.username"));
		ds.setPassword(propiedades.getProperty("db.password"));
		ds.setUrl(getUrl());
		return ds;
	}
}
