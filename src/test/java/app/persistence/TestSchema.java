package app.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.midanix.tcap.gui.main.TCap;

import app.db.DatabaseAdmin;
import app.migration.DatabaseMigrator;
import app.migration.DbMigrationCallback;

/** Esquema de pruebas creado como lo crea el programa (DatabaseMigrator) y el contexto Spring de TCap sobre él. */
public final class TestSchema {

	/** Correo del administrador que inserta el callback de la migración. */
	public static final String CORREO_ADMIN= "profesor@tcap.test";
	/** Código del administrador: la parte local del correo. */
	public static final String CODIGO_ADMIN= "profesor";

	private static AnnotationConfigApplicationContext contexto;

	private TestSchema() {
	}

	/** Borra y crea de nuevo el esquema con Flyway + DbMigrationCallback y arranca el contexto JpaConfig (una vez por JVM). */
	public static synchronized AnnotationConfigApplicationContext contexto(final String esquema) throws SQLException {
		// The context is built once per JVM. Later calls return it and ignore their schema name,
		// so only the first caller's schema is dropped and migrated.
		if (contexto != null) {
			return contexto;
		}
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306", "root", "");
				Statement st= con.createStatement()) {
			// The schema name is concatenated into the SQL, so it must be a plain identifier.
			// Dropping it first makes every run start from an empty schema.
			st.execute("DROP DATABASE IF EXISTS " + esquema);
		}
		// All these static settings must be in place before the migrator is constructed; the
		// context is created only after the migration.
		DatabaseAdmin.setHost("127.0.0.1");
		DatabaseAdmin.setPort("3306");
		DatabaseAdmin.setSchema(esquema);
		DatabaseAdmin.adminUser= "root";
		DatabaseAdmin.adminPassword= "";
		DbMigrationCallback.databasePath= null;
		DbMigrationCallback.derbyUsername= CORREO_ADMIN;
		new DatabaseMigrator();

		// This points the application's connection settings at the schema just migrated, before
		// the JPA context starts.
		TCap.dbSchema= "jdbc:mariadb://127.0.0.1:3306/" + esquema;
		TCap.dbUser= "root";
		TCap.dbPassword= "";
		contexto= new AnnotationConfigApplicationContext(JpaConfig.class);
		return contexto;
	}
}
