package app.persistence;

import com.midanix.base.persistence.AbstractAplDbcpDataSource;
import com.midanix.base.tool.FileCrypto;

import app.exam2.ExamConfig;

/**
 * Class EncryptedDbcpDataSource.
 *
 */
@Deprecated
public class EncryptedDbcpDataSource extends AbstractAplDbcpDataSource {

  /**
   * Static, so one key is shared by every instance and by the static setters.
   */
  private static String encryptionKey = "CHANGE_ME_KEY";

  /** Nueva clave de encripción. */
  private static String newEncryptionKey;

  /** Test: Boolean que indica si es modo Test. */
  private static boolean testMode = false;

  /**
   * Cambia el valor de la clave de encripción por defecto.
   *
   * @param clave Clave de encripción
   */
  public static void setEncryptionKey(final String clave) {
    encryptionKey = clave;
  }

  /**
   * Establece la nueva clave de encripción.
   *
   * @param clave Nueva clave de encripción
   */
  public static void setNewEncryptionKey(final String clave) {
    newEncryptionKey = clave;
  }

  /**
   * Indica si hay una nueva contraseña de encripción.
   *
   * @return <b>TRUE</b>: Hay nueva clave de encripción, <b>FALSE</b>: No hay nueva clave de encripción.
   */
  public static boolean hasNewEncryptionKey() {
    if (newEncryptionKey != null) {
      return true;
    }
    return false;
  }

  /**
   * Setter de la clave de encripción cifrada.
   *
   * @param claveCifrado Clave de encripción cifrada
   */
  public void setCipheredEncryptionKey(final String claveCifrado) {
    // This instance setter writes the same static field, so it changes the key for every instance.
    encryptionKey = claveCifrado;
  }

  /**
   * Getter de la clave de encripción BBDD.
   *
   * @return Clave de encripción BBDD.
   */
  public String getEncryptionKey() {
    return encryptionKey;
  }

  /**
   * Establece si debe estar en modo test.
   *
   * @param test <b>TRUE</b>: Modo Test activo, <b>FALSE</b>: Modo Test desactivo.
   */
  public static void setTestMode(final boolean test) {
    testMode = test;
  }

  /** {@inheritDoc} */
  @Override
  public void setUrl(final String url) {
    String jdbcUrl = url;

    // Only URLs containing "derby" get encryption attributes. Any other URL is passed on
    // unchanged.
    if (url.contains("derby")) {
      // Test mode takes precedence over any key and replaces the whole URL with a fixed test.db
      // URL.
      if (testMode) {
        final String baseUrl = "jdbc:derby:test.db" +
            ";dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey=";
        jdbcUrl = baseUrl + FileCrypto.encrypt("1234");
      } else if (newEncryptionKey != null) {
        String baseUrl = jdbcUrl + ";dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding";
        baseUrl = baseUrl + ";encryptionKey=" + FileCrypto.encrypt(encryptionKey);
        jdbcUrl = baseUrl + ";newEncryptionKey=" + FileCrypto.encrypt(newEncryptionKey);
        encryptionKey = newEncryptionKey;
      } else if (encryptionKey != null) {
        String baseUrl = jdbcUrl + ";dataEncryption=true;encryptionAlgorithm=AES/CBC/NoPadding";
        baseUrl = baseUrl + ";encryptionKey=" + FileCrypto.encrypt(encryptionKey);
        jdbcUrl = baseUrl;
      }
    }
    super.setUrl(jdbcUrl);

    // The URL is printed only when a mail address is set and internal email is on. The
    // case-insensitive pattern also masks newEncryptionKey, for example ";newEncryptionKey=abc"
    // becomes ";newEncryptionKey=****".
    if ((ExamConfig.getInstance().getMailAddress() != null) && (ExamConfig.getInstance().hasInternalEmail())) {
      // Las claves de encripción se ocultan en la traza
      System.out.println("\nURL:" + String.valueOf(super.getUrl()).replaceAll("(?i)(encryptionKey=)[^;]*", "$1****"));
    }

  }

  /** {@inheritDoc} */
  @Override
  public synchronized String getUrl() {
    return super.getUrl();
  }

}
