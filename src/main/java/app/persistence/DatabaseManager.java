package app.persistence;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.RestrictionException;
import com.midanix.base.persistence.AplBasicContext;
import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.FileMisc;
import com.midanix.base.tool.ProcessListener;
import com.midanix.base.type.Stateless;
import com.midanix.components.misc.Misc;

import app.exam2.ExamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

/**
 * All methods are static; INSTANCE holds no state. The encryption key state they change lives in
 * static fields of EncryptedTomcatDataSource, so it is shared by the whole process.
 */
public final class DatabaseManager {

  /** Constante INSTANCE. */
  private static final DatabaseManager INSTANCE = new DatabaseManager();

  /** Constante DB_PROPERTIES_FILE. */
  private static final String DB_PROPERTIES_FILE = "./db.properties";

  /** Propiedades Cacheadas. */
  private static Properties cachedProperties;

  /**
   * Constructor por defecto.
   */
  private DatabaseManager() {
    // EMPTY
  }

  /**
   * Inicializa el contexto.
   */
  public static void initContext() {
    // Called only for the side effect of creating the shared context; the returned instance is
    // discarded.
    AplBasicContext.getInstance();
  }

  /**
   * Retorna una instancia de la clase DatabaseManager.
   *
   * @return instancia única
   */
  public static DatabaseManager getInstance() {
    return INSTANCE;
  }

  /**
   * Método que realiza el login con la clave de encripción indicada.
   *
   * @param clavePrivada Clave privada
   * @return Resultado de la conexión a BBDD
   */
  public static SQLException loginWithKey(final String clavePrivada) {
    // The key is set first and the login runs after it. A null result means the login succeeded,
    // which is how changePassword reads it.
    EncryptedTomcatDataSource.setEncryptionKey(clavePrivada);
    return LoginContext.login();
  }

  /**
   * Lee propiedades BBDD de ficherto genérico (db.properties) y guarda propiedades cacheadas.
   *
   * @return Propiedades de ficherto genérico (db.properties)
   * @throws InfrastructureException Ocurre algún problema de tratamiento de ficheros
   */
  public static Properties loadProperties() {
    // The file is read once per run, and later edits on disk are not seen. The field is assigned
    // before load, so if load fails the empty Properties stays cached and later calls return it
    // without reading again.
    if (DatabaseManager.cachedProperties == null) {
      try {
        DatabaseManager.cachedProperties = new Properties();
        // The path is relative to the working directory of the process.
        DatabaseManager.cachedProperties.load(new FileInputStream(DatabaseManager.DB_PROPERTIES_FILE));
      } catch (final Exception e) {
        throw new InfrastructureException(e);
      }
    }
    return DatabaseManager.cachedProperties;
  }

  /**
   * Escribe propiedades BBDD en fichero genérico db.properties.
   *
   * @throws InfrastructureException Ocurre algún problema de tratamiento de ficheros.
   */
  public static void saveProperties() {

    try {
      // loadProperties must have run first, because cachedProperties is only created there. The
      // whole cached set is written back, with the current date as the header comment.
      DatabaseManager.cachedProperties.store(new FileOutputStream(DatabaseManager.DB_PROPERTIES_FILE), new Date().toString());
    } catch (final Exception e) {
      throw new InfrastructureException(e);
    }
  }

  /**
   * Indica si hay una nueva clave de encripción BBDD establecida.
   *
   * @return <b>TRUE</b>: si hay nueva clave de encripción BBDD, <b>FALSE</b> si no la hay
   */
  public static boolean hasEncryptionKey() {
    return EncryptedTomcatDataSource.hasNewEncryptionKey();
  }

  /**
   * Cambia clave de encripción de la BBDD.
   *
   * @param claveAntigua Clave antigua de encripción
   * @param claveNueva   Clave nueva de encripción
   * @return <b>TRUE</b>: Cambio realizado correctamente, <b>FALSE</b>: Error al realizar el cambio
   */
  public static boolean changePassword(final String claveAntigua, final String claveNueva) {
    //
    // Prohibido cambiar la clave si ya hay una nueva clave de encripción establecida
    //
    if (EncryptedTomcatDataSource.hasNewEncryptionKey()) {
      // After a successful change the new key stays set, because only a failed login clears it. A
      // second change in the same run is therefore refused.
      throw new RestrictionException(Misc.getBundle("GexContext.cambiarClave"));
    } else {
      // The old key must be in place with the new one, so that the login opens with the old key
      // and re-encrypts with the new one.
      EncryptedTomcatDataSource.setEncryptionKey(claveAntigua);
      EncryptedTomcatDataSource.setNewEncryptionKey(claveNueva);
      final SQLException sqlException = LoginContext.login();
      if (sqlException == null) {
        return true;
      } else {
        // Only the pending new key is cleared, which allows a retry. The old key stays as set
        // above.
        EncryptedTomcatDataSource.setNewEncryptionKey(null);
        return false;
      }
    }

  }

  /**
   * Compacta la BBDD Derby.
   *
   * @param listener Listener de compactación a realizar.
   */
  public static void compactDatabase(final ProcessListener<Integer, Stateless> listener) throws SQLException {
    FileMisc.compactar(listener, LoginContext.getConnection(), "APP");
  }

  /**
   * Realiza copia de seguridad de la BBDD Derby.
   *
   * @param targetPath Ruta de destino.
   */
  public static void backupDatabase(final String targetPath) throws IOException {
    final String dbUrl = ExamUtils.getDbUrl();
    // The backup keeps the last path segment of the database URL. For example, dbUrl
    // "/data/exam.db" and targetPath "/bk" give "/bk/exam.db". If the URL has no separator, the
    // whole URL is used as the name.
    final Path path = Paths.get(targetPath, dbUrl.substring(dbUrl.lastIndexOf(File.separator) + 1));
    // An existing copy is deleted first, so the backup replaces it instead of merging into it.
    if (Files.exists(path)) {
      FileMisc.deleteDirectory(path.toString());
    }
    FileMisc.copy(dbUrl, path.toString());

  }

}
