// Stand-in for the maker's Midanix base library (com.midanix.base), not served by any registry: login to the legacy local (Derby) database and its update scripts.
package com.midanix.base.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Conexión única con la base de datos local.
 * <p>
 * {@link #login()} abre la base de datos con la configuración de
 * {@link AplBasicContext} (el origen de datos añade la clave de arranque a la URL).
 */
public final class LoginContext {

	/** Conexión abierta. */
	private static Connection conexion;

	/** Plantilla de la ruta de los guiones de actualización, con {v} = versión. */
	private static String dbUpdatePath;

	private LoginContext() {
	}

	/**
	 * Conecta con la base de datos, cerrando antes la conexión anterior (y, en Derby,
	 * parando la base de datos para que vuelva a arrancar con la clave actual).
	 *
	 * @return el error de conexión, o nulo si la conexión es correcta
	 */
	public static synchronized SQLException login() {
		cerrar();
		try {
			conexion= AplBasicContext.getInstance().crearDataSource().getConnection();
			return null;
		} catch (SQLException e) {
			conexion= null;
			return e;
		}
	}

	private static void cerrar() {
		if (conexion == null) {
			return;
		}
		try {
			conexion.close();
		} catch (SQLException e) {
			// ya cerrada
		}
		conexion= null;
		String url= AplBasicContext.getInstance().getUrl();
		if (url.startsWith("jdbc:derby:")) {
			int fin= url.indexOf(';');
			try {
				DriverManager.getConnection((fin < 0 ? url : url.substring(0, fin)) + ";shutdown=true").close();
			} catch (SQLException e) {
				// Derby avisa de la parada con una excepción
			}
		}
	}

	/**
	 * Conexión actual; si no hay ninguna, se conecta.
	 *
	 * @throws SQLException si no se puede conectar
	 */
	public static synchronized Connection getConnection() throws SQLException {
		if (conexion == null || conexion.isClosed()) {
			SQLException error= login();
			if (error != null) {
				throw error;
			}
		}
		return conexion;
	}

	/**
	 * @param plantilla ruta de recurso de los guiones con {v} en lugar de la versión,
	 *                  p. ej. "/dbUpdate/GexCat-{v}.sql"
	 */
	public static void setDbUpdatePath(String plantilla) {
		dbUpdatePath= plantilla;
	}

	/**
	 * Guiones de actualización posteriores a la versión indicada que hay en el
	 * classpath. Como los recursos no se pueden listar, se prueban las versiones
	 * siguientes en orden: a.b.(c+1), a.(b+1).0 y (a+1).0.0, hasta que no exista
	 * ninguna de las tres.
	 *
	 * @param version versión actual "a.b.c"
	 * @return rutas de recurso de los guiones, en orden de versión
	 */
	public static List<String> getActualizaciones(String version) {
		List<String> guiones= new ArrayList<>();
		if (dbUpdatePath == null) {
			return guiones;
		}
		String[] partes= (version == null ? "0.0.0" : version).split("\\.");
		int[] v= new int[3];
		for (int i= 0; i < 3 && i < partes.length; i++) {
			v[i]= Integer.parseInt(partes[i].trim());
		}
		while (true) {
			int[][] candidatas= { { v[0], v[1], v[2] + 1 }, { v[0], v[1] + 1, 0 }, { v[0] + 1, 0, 0 } };
			int[] siguiente= null;
			for (int[] c : candidatas) {
				String ruta= dbUpdatePath.replace("{v}", c[0] + "." + c[1] + "." + c[2]);
				if (LoginContext.class.getResource(ruta) != null) {
					guiones.add(ruta);
					siguiente= c;
					break;
				}
			}
			if (siguiente == null) {
				return guiones;
			}
			v= siguiente;
		}
	}
}
