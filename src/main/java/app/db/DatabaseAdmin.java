package app.db;

import app.exam.CourseGroup;
import app.exam.User;
import app.exam.UserGroup;

import com.midanix.components.misc.Misc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import app.exam2.ExamConfig;

import org.apache.commons.io.FileUtils;

/**
 * Operaciones de aministracion de la BB.DD. general de la aplicación.
 * Crea y asigna permisos a los usuarios iniciales que tendrá la base de datos.
 *
 */
public class DatabaseAdmin {

   /**
    * Máquina donde reside la base de datos. Por ahora solo se contempla
    * trabajar en localhost.
    */
   private static String dbHost = "localhost";
   /**
    * Puerto por defecto del servidor de base de datos.
    */
   private static String dbPort = "3306";
   /**
    * Esquema de la base de datos por defecto.
    */
   private static String dbSchema = "tcap";
   
   /**
    * Ruta de los scripts donde se almacenan las migraciones a utilizar
    * por flyway.
    */
   public static String migrationLocation = "classpath:db/migration";
   /**
    * Cadena de conexión JDBC al esquema por defecto.
    * Se cáculará en cada cambio de los campos host, port y schema.
    */
   private static String jdbcUrl = "jdbc:mariadb://" + dbHost + ":" + dbPort + "/" + dbSchema;
   /**
    * Cadena de conexión JDBC contra el máquina sin definir el esquema.
    * Requerida por determinadas funciones que se aplican sobre el servidor en general.
    */
   private static String jdbcHostUrl = "jdbc:mariadb://" + dbHost + ":" + dbPort;
   /**
    * Usuario inicial de administración de la base de datos. 
    * Por defecto es el usuario <b>root</b>. 
    */
   public static String adminUser = "root";
   /**
    * Contraseña del usuario de administración de la base de datos. 
    */
   public static String adminPassword = "";
   /**
    * Usuario creado automáticamente para realizar copias de seguridad. 
    */
   public static String backupUser = "backupuser";
   /**
    * Contraseña del usuario que crea las copias de seguridad. 
    */
   public static String backupPassword = "CHANGE_ME";
   /**
    * Ruta del directorio donde se almacenarán las imágenes de las copias de seguridad base.
    */
   public static String backupDir = "/usr/local/var/mariadb/backup";
   /**
    * Prefijo utilizado para las rutas de las capturas de logs incrementales. 
    */
   public static String incrementalPrefix = "/usr/local/var/mariadb/inc_";
   /**
    * Nombre del programa utilizado para realizar los distintos backups.
    * Por defecto se emplea: <b>mariadb-backup</b>.
    */
   private static String backupCommand = "mariadb-backup";
   /**
    * Ruta de la instalación del servicio de datos que se debe gestionar.
    */
   private static String installDir = "/usr/local";
   /**
    * Ruta completa donde se encuentra la herramienta de backup.<br> 
    * Se calcula en cada cambio a la variable <b>backupCommand</b> con la siguiente mascara:<br>
    * <tt><b>installDir</b>/bin/<b>backupCommand</b></tt>
    */
   private static String backupToolPath;
   /**
    * Conexión de datos.
    */
   @Getter
   @Setter
   Connection connection = null;
   
   /**
    * Soporte de cambios de property.
    **/
   private static PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(DatabaseAdmin.class);
   /**
    * Observador de cambios de property.
    **/
   private static PropertyChangeHandler propertyListener = new PropertyChangeHandler();
   //
   // Inicialización estática
   //

   /**
    * Inicializa los campos que se pueden modificar en tiempo de ejecución
    * using the PropertyChangeHandler.
    */
   static {
      addPropertyListener("host", propertyListener);
      addPropertyListener("port", propertyListener);
      addPropertyListener("schema", propertyListener);
      addPropertyListener("cmd4Backup", propertyListener);
      addPropertyListener("pathToCmd4Backup", propertyListener);
   }
   
   /**
    * Registra el observador de cambios de la propiedad indicada y recalcula los
    * valores que dependen de ella.
    * @param propertyName 
    * @param listener
    */
   public static void addPropertyListener(final String propertyName,
           final PropertyChangeListener listener) {
      if (propertyChangeSupport == null) {
         propertyChangeSupport = new PropertyChangeSupport(DatabaseAdmin.class);
      }
      switch (propertyName) {
         case "host":
         case "port":
         case "schema":
            jdbcUrl = "jdbc:mariadb://" + dbHost + ":" + dbPort + "/" + dbSchema;
            jdbcHostUrl = "jdbc:mariadb://" + dbHost + ":" + dbPort;
            break;
         case "cmd4Backup":
         case "pathToCmd4Backup":
            backupToolPath = Paths.get(installDir, "bin", backupCommand).toString();
            break;
              default:
              return;
      }
      if (!propertyChangeSupport.hasListeners(propertyName)) {
         propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
      }
   }
 
   /**
    * Observador de cambios en las propiedades utilizado para actualizar las rutas dependientes
    * de estos valores.
    */
   private static final class PropertyChangeHandler implements PropertyChangeListener {

      @Override
      public void propertyChange(final PropertyChangeEvent event) {
         switch (event.getPropertyName()) {
            case "host":
               jdbcUrl = "jdbc:mariadb://" + event.getNewValue() + ":" + dbPort + "/" + dbSchema;
               jdbcHostUrl = "jdbc:mariadb://" + event.getNewValue() + ":" + dbPort;
               break;
            case "schema":
               jdbcUrl = "jdbc:mariadb://" + dbHost + ":" + dbPort + "/" + event.getNewValue();
               break;
            case "port":
               jdbcUrl = "jdbc:mariadb://" + dbHost + ":" + event.getNewValue() + "/" + dbSchema;
               jdbcHostUrl = "jdbc:mariadb://" + dbHost + ":" + event.getNewValue();
               break;
            case "cmd4Backup":
               backupToolPath = Paths.get(installDir, "bin", event.getNewValue().toString()).toString();
               break;
            case "pathToCmd4Backup":
               backupToolPath = Paths.get((event.getNewValue().toString()), "bin", backupCommand).toString();
               break;
         }
      }
   }     
   //
   // Herramientas de gestión y comprobación
   //
   /**
    * Establece la conexión con la base de datos.
    *
    * @throws java.sql.SQLException
    */
   public void connect() throws SQLException {
      connection = DriverManager.getConnection(jdbcUrl, adminUser, adminPassword);
   }
   
   /**
    * Cierra la conexión con la base de datos.
    *
    * @throws java.sql.SQLException
    */
   public void disconnect() throws SQLException {
      if (connection != null && !connection.isClosed()) {
         connection.close();
      }
      connection = null;
   }

   /**
    * Comprueba que se puede acceder a la base de datos.
    *
    * @return True si se puede acceder a la base de datos.
    * @throws java.sql.SQLException
    */
   public boolean testConnection() throws SQLException {
      try (Connection connection = DriverManager.getConnection(jdbcUrl, adminUser, adminPassword)) {
         return true;
      } catch (SQLException e) {
         throw e;
      }
   }

   /**
    * Comprueba que existe la ruta indicada en la propiedades de instalación.
    *
    * @return
    */
   public boolean hasBackupTool() {
      return Files.exists(Paths.get(installDir, "bin", backupCommand));
   }

   /**
    * Comprueba si existe el directorio para las imágenes de la copia de seguridad base.
    *
    * @return
    */
   public Boolean backupDirExists() {
      return Files.isDirectory(Paths.get(backupDir));
   }

   /**
    * Comprueba si existe el directorio para las imágenes de la copia de seguridad incremental.
    *
    * @param inc Número correlativo de dictionario con la captura.
    * @return 
    */
   public Boolean incrementalDirExists(final int inc) {
      return Files.isDirectory(Paths.get(incrementalPrefix + String.format("%07d", inc)));
   }

   //
   // Comandos SHELL de MariaDB-server
   //

   /**
    * Arranca el servidor de bases de datos.
    *
    * @return Resultado del inicio. Si todo ha ido bien será cero.
    * @throws IOException
    */
   public int startServer() throws IOException {
      Process process;
      process = new ProcessBuilder(Paths.get(installDir, "support-files", "mysql.server").toString(),
              "start").start();
      return waitForProcess(process);
   }

   /**
    * Para el servidor de bases de datos.
    *
    * @return Resultado de la parada. Si todo ha ido bien será cero.
    * @throws IOException
    */
   public int stopServer() throws IOException {
      Process process;
      process = new ProcessBuilder(Paths.get(installDir, "bin", "mariadb-admin").toString(),
              "shutdown").start();
      return waitForProcess(process);
   }

   /**
    * Espera la finalización del proceso después de lanzarlo. 
    * El resultado de su ejecución se redirige a la consola de la herramienta.
    *
    * @param process
    * @return Resultado de la operación.
    */
   private int waitForProcess(@NonNull final Process process) {

      try {
         // Flujo de salida estándar
         StreamGobbler stdinGobbler = new StreamGobbler("stdin", process.getInputStream());
         // Flujo de salida de error...
         StreamGobbler stderrGobbler = new StreamGobbler("stderr", process.getErrorStream());
         // Se ejecutan los gobblers...
         stdinGobbler.start2();
         stderrGobbler.start2();
         process.waitFor();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (process != null) {
            process.destroy();
         }
      }
      return process.exitValue();
   }

   /**
    * Clase que realiza el redireccionamiento del flujo de salida del proceso lanzado, a la 
    * consola de la aplicación.
    */
   private class StreamGobbler implements Runnable {

      String streamName;
      InputStream stream;
      Thread thread;

      public StreamGobbler(String _name, InputStream _is) {
         this.streamName = _name;
         this.stream = _is;
      }

      public void start2() {
         thread = new Thread((Runnable) this);
         thread.start();
      }

      @Override
      public void run() {
         try {
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
               System.out.println(
                       "[" + streamName + "] " + line);
            }
            stream.close();
         } catch (Exception e) {
            System.out.println(
                    "Problema leyendo flujo " + streamName + "... :" + e);
            e.printStackTrace();
         }
      }
   }

   //
   // Copias de seguridad
   //
   /**
    * Copia de seguridad base.<br>
    * Se hace una copia equivalente al estado de la BB.DD. en el momento de ejecutarse.<br>
    *
    * @return c&oacute;digo de finalizaci&oacute;n del programa ejecutado.
    * @throws IOException
    * @throws InterruptedException
    */
   public int runFullBackup() throws IOException, InterruptedException {
      Process process;

      if (!dbHost.equals("localhost")) {
         return 0;
      } else {
         process = new ProcessBuilder(Paths.get(backupToolPath).toString(), "--backup",
                 "--target-dir=" + Paths.get(backupDir, "base").toString(),
                 "--databases=" + dbSchema,
                 "--host=" + dbHost, "--port=" + dbPort, "--user=" + backupUser,
                 "--password=" + backupPassword).start();
         return waitForProcess(process);
      }

   }

   /**
    * Copia de seguridad con herramienta de terceros.<br>
    * Se hace un dump del esquema indicado.<br>
    *
    * @param inc
    * @param isMysql
    * @return código de finalización del programa ejecutado.
    * @throws IOException
    * @throws InterruptedException
    */
   public int dumpDatabase(final int inc, final boolean isMysql) throws IOException, InterruptedException {
      Process process;

      if (!dbHost.equals("localhost")) {
         return 0;
      } else {

         // Se ordena el proceso escogiendo el conjunto de opciones necesarias
         // para el servidor de destino.
         List<String> arguments = new ArrayList<>();
         arguments.add(Paths.get(installDir, "bin", "mariadb-dump").toString());
         arguments.add("--databases");
         arguments.add(dbSchema);
         if ("localhost".equals(dbHost)) {
            if (isMysql) {
               arguments.add("mysql");
            }
         }
         arguments.add("--add-drop-database");
         arguments.add("--routines");
         arguments.add("--events");
         arguments.add("--flush-privileges");
         arguments.add("--quick");
         arguments.add("--skip-lock-tables");
         arguments.add("--hex-blob");
         arguments.add("--host=" + dbHost);
         arguments.add("--port=" + dbPort);
         arguments.add("--user=" + backupUser);
         arguments.add("--password=" + backupPassword);
         // Se lanza el proceso.
         ProcessBuilder builder = new ProcessBuilder(arguments);
         // Se redirecciona el flujo de salida estándar al fichero indicado.
         builder.redirectOutput(new File(Paths.get(backupDir, dbSchema + "_in_" + String.format("%07d", inc) + ".sql").toString()));
         process = builder.start();
         return waitForProcess(process);
      }
   }

   /**
    * Se revisa el fichero para que no haya referencias a las secuencia que no se crean en dicho
    * servidor.
    */
   public void prepareDumpFile(final int inc) throws IOException {
      Path inFile = Paths.get(backupDir, dbSchema + "_in_" + String.format("%07d", inc) + ".sql");
      Path outFile = Paths.get(backupDir, dbSchema + "_" + String.format("%07d", inc) + ".sql");

      try (Stream<String> stream = Files.lines(Paths.get(inFile.toString()), StandardCharsets.UTF_8);
              final FileOutputStream no = FileUtils.openOutputStream(new File(outFile.toString()))) {

         stream.forEach((String t) -> {
            String newValue = t + "\n";
            if (t.contains("nextval(")) {
               String toReplace = t.substring(t.indexOf(" DEFAULT nextval"), t.lastIndexOf(")") + 1);
               newValue = t.replace(toReplace, "") + "\n";
            }
            byte[] by = newValue.getBytes();
            try {
               no.write(by);
            } catch (IOException ex) {
               ex.printStackTrace();
            }
         });
         no.flush();
         // Selecciona el esquema de destino.
         no.write(("USE `" + escapeIdentifier(dbSchema) + "`;\n").getBytes());

         // Establece el DEFAULT de las claves primarias con las secuencias.
         appendSequenceDefault("alumno", "alu", no);
         appendSequenceDefault("asignar_error", "ase", no);
         appendSequenceDefault("asignatura", "asi", no);
         appendSequenceDefault("centro", "cen", no);
         appendSequenceDefault("corregir_error", "coe", no);
         appendSequenceDefault("curso", "cur", no);
         appendSequenceDefault("examen", "exa", no);
         appendSequenceDefault("grupo", "grp", no);
         appendSequenceDefault("modelo_de_examen", "mod", no);
         appendSequenceDefault("nota", "not", no);
         appendSequenceDefault("pregunta", "pre", no);
         appendSequenceDefault("pregunta_en_examen", "prex", no);
         appendSequenceDefault("pregunta_en_examen_idioma", "pxd", no);
         appendSequenceDefault("pregunta_idioma", "pid", no);
         appendSequenceDefault("respuesta", "res", no);
         appendSequenceDefault("respuesta_en_examen", "rex", no);
         appendSequenceDefault("respuesta_en_examen_idioma", "rxd", no);
         appendSequenceDefault("respuesta_idioma", "rid", no);
         appendSequenceDefault("tema", "tem", no);
         appendSequenceDefault("usuario", "usu", no);

         no.flush();

         Files.deleteIfExists(inFile);
      }
   }

   /**
    * Añade el código necesario para establecer el DEFAULT al siguiente valor de la secuencia.
    *
    * @param table Nombre de la tabla a actualizar.
    * @param seq Prefijo que identifica la secuencia que se ha de usar.
    * @param no Flujo de salida para el fichero final.
    * @throws IOException
    */
   private void appendSequenceDefault(String table, String seq, FileOutputStream no) throws IOException {
      no.write(("ALTER TABLE " + table + " ALTER COLUMN id SET DEFAULT nextval(`"
              + escapeIdentifier(dbSchema) + "`.`" + seq
              + "_sequence`);\n").getBytes());
   }

   /**
    * Copia de seguridad incremental.
    *
    * En la ruta indicada en <b>incremental</b> se salvan los ficheros
    * diferenciales a partir de la copia base. Para mejor control de la
    * secuencia, se numeran las imágenes con un número secuencial correlativo.
    *
    * @param inc
    * @return Código de finalización del programa ejecutado.
    * @throws java.io.IOException
    * @throws java.lang.InterruptedException
    */
   public int runIncrementalBackup(final int inc) throws IOException, InterruptedException {
      return waitForProcess(new ProcessBuilder(Paths.get(backupToolPath).toString(), "--backup",
              "--target-dir=" + Paths.get(incrementalPrefix).toString() + String.format("%07d", inc),
              "--incremental-basedir=" + Paths.get(backupDir).toString(),
              "--databases=" + dbSchema,
              "--host=" + dbHost, "--port=" + dbPort, "--user=" + backupUser,
              "--password=" + backupPassword).start());
   }

   /**
    * Aplicar los resultados con la copia de seguridad.
    *
    * @return Código de finalización del programa ejecutado.
    * @throws java.io.IOException
    * @throws java.lang.InterruptedException
    */
   public int prepareBackup() throws IOException, InterruptedException {
      return waitForProcess(new ProcessBuilder(Paths.get(backupToolPath).toString(), "--prepare",
              "--target-dir=" + Paths.get(backupDir).toString(),
              "--databases=" + dbSchema,
              "--host=" + dbHost, "--port=" + dbPort, "--user=" + backupUser,
              "--password=" + backupPassword).start());
   }

   /**
    * Aplicar cambios a la copia de seguridad.
    *
    * @param inc
    * @return Código de finalización del programa ejecutado.
    * @throws java.io.IOException
    * @throws java.lang.InterruptedException
    */
   public int prepareIncrementalBackup(final int inc) throws IOException, InterruptedException {
      return waitForProcess(new ProcessBuilder(Paths.get(backupToolPath).toString(), "--prepare",
              "--target-dir=" + Paths.get(backupDir).toString(),
              "--incremental-dir=" + Paths.get(incrementalPrefix).toString() + String.format("%07d", inc),
              "--databases=" + dbSchema,
              "--host=" + dbHost, "--port=" + dbPort, "--user=" + backupUser,
              "--password=" + backupPassword).start());
   }

   /**
    * Restaurar BB.DD.
    *
    * @return Código de finalización del programa ejecutado.
    * @throws java.io.IOException
    * @throws java.lang.InterruptedException
    */
   public int copyBackupBack() throws IOException, InterruptedException {
      return waitForProcess(new ProcessBuilder(Paths.get(backupToolPath).toString(), "--copy-back",
              "--target-dir=" + Paths.get(backupDir).toString(),
              "--databases=" + dbSchema,
              "--host=" + dbHost, "--port=" + dbPort, "--user=" + backupUser,
              "--password=" + backupPassword).start());
   }

   /**
    * Restaurar BB.DD. a partir de un DUMP.
    *
    * @param path
    * @return Código de finalización del proceso ejecutado.
    * @throws java.io.IOException
    * @throws java.lang.InterruptedException
    */
   public int restoreDump(final String path) throws IOException, InterruptedException {
      Process process;
      ProcessBuilder builder = new ProcessBuilder(Paths.get(installDir, "bin", "mariadb").toString(),
              "--host=" + dbHost,
              "--port=" + dbPort,
              "--user=" + backupUser,
              "--password=" + backupPassword,
              "--force");
      // Se redirecciona el flujo de entrada estándar al fichero indicado.
      builder.redirectInput(new File(path));
      // Se inicia el proceso.
      process = builder.start();
      return waitForProcess(process);
   }

   //
   // Administración de schemas
   //
   
   /**
    * Obtiene el listado de esquemas disponibles en el servidor.
    * @return <b>List&lt;String&gt;</b> con los nombres de los esquemas, vacía
    * en caso de no encontrarse ninguno.
    */
   public List<String> listSchemas() throws SQLException {
      if (connection == null) {
         connect();
      }

      // Genera la lista de esquemas.
      List<String> schemas = new ArrayList<>();
      Statement stm = connection.createStatement();
      String query = "SELECT schema_name\n"
              + "  FROM information_schema.schemata\n"
              + " WHERE schema_name LIKE 'tcap%'\n";
      if (stm.execute(query)) {
         ResultSet rst = stm.getResultSet();
         while (rst.next()) {
            schemas.add(rst.getString(1));
         }
      }
      if (!stm.isClosed()) {
         stm.close();
      }
      disconnect();
      Collections.sort(schemas);
      return schemas;
   }
   
   /**
    * Comprueba si el schema indicado está bloqueado.
    * @param database Nombre del schema a consultar.
    * @return  True si el schema está bloqueado, null si no se ha podido consultar.
    */
   public Boolean isSchemaLocked(final String database) {
      Boolean locked = null;
      try {
         if (connection == null) {
            connect();
         }
         PreparedStatement stm = connection.prepareStatement(String.format(
                 "SELECT is_locked FROM  `%s`.dbinfo\n", escapeIdentifier(database)));
         ResultSet rst = stm.executeQuery();
         if (rst.next()) {
            locked = rst.getString(1).equals("T");
         }
         if (!stm.isClosed()) {
            stm.close();
         }
         disconnect();
      } catch (SQLException ex) {
         ex.printStackTrace();
      }
      return locked;
   }
   
   /**
    * Establece el bloqueo de acceso al schema indicado.
    * @param database Nombre del schema a bloquear.
    * @param value Indica si se quiere bloquear (true) o desbloquear (false) el acceso
    * al schema.
    * @throws SQLException Si no se puede establecer el bloqueo.
    */
   public void setSchemaLocked(final String database, final boolean value) throws SQLException {
      if (connection == null) {
         connect();
      }
         
      PreparedStatement stm = connection.prepareStatement(String.format(
              "UPDATE `%s`.dbinfo SET is_locked = '%s'\n",
              escapeIdentifier(database), value ? "T" : "F"));
      stm.execute();
      if (!stm.isClosed()) {
         stm.close();
      }
      disconnect();
   }
      
   //
   // Administración de usuarios y grupos
   //
   
   /**
    * Obtiene el listado de usuairos definidos.
    * @return 
    */
   public List<String> listUsers() throws SQLException {
      if (connection == null) {
         connect();
      }

      // Genera la lista de usuarios.
      List<String> users = new ArrayList<>();
      Statement stm = connection.createStatement();
      String query = "SELECT user\n"
              + "  FROM mysql.user\n"
              + " WHERE default_role = 'TCapUser'\n"
              + "   AND is_role = 'N'\n";
      if (stm.execute(query)) {
         ResultSet rst = stm.getResultSet();
         while (rst.next()) {
            users.add(rst.getString(1));
         }
      }
      if (!stm.isClosed()) {
         stm.close();
      }
      disconnect();
      Collections.sort(users);
      return users;
   }
   
   /**
    * Cambiar la contraseña del usuario actual.
    * @param pw Nueva contraseña.
    * @return Verdadero si se ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean changePassword(final String pw) throws SQLException{
      if (connection == null) {
         connect();
      }
      Statement stm = connection.createStatement();
      stm.executeUpdate("SET PASSWORD = PASSWORD('" + escapeLiteral(pw) + "')");
      if (!stm.isClosed()) {
         stm.close();
      }
      disconnect();
      return true;
   }

   /**
    * Escapa una cadena para incluirla dentro de un literal SQL entre comillas simples.
    * @param value Cadena a escapar.
    * @return Cadena escapada.
    */
   private static String escapeLiteral(final String value) {
      return value.replace("\\", "\\\\").replace("'", "''");
   }

   /**
    * Escapa un nombre para incluirlo dentro de un identificador SQL entre comillas invertidas.
    * @param value Nombre a escapar.
    * @return Nombre escapado.
    */
   private static String escapeIdentifier(final String value) {
      return value.replace("`", "``");
   }
   
   /**
    * Indica si el usuario pertenece al rol indicado.
    * @param role Nombre del rol que se quiere comprobar.
    * @param user Nombre del usuario que se quiere comprobar.
    * @param closeConnection Cierra la conexión con la base de datos si su valor es true.
    * @return true si el usuario detenta el rol indicado.
    * @throws SQLException 
    */
   public boolean userHasRole(final String role, final String user, final boolean closeConnection) throws SQLException {
      if (connection == null) {
         connect();
      }
      PreparedStatement pstm = connection.prepareStatement("SHOW GRANTS FOR ?\n");
      pstm.setString(1, user);
      ResultSet rs = pstm.executeQuery();
      boolean result = false;
      if (rs != null) {
         while(rs.next()) {
            String[] str = rs.getString(1).split("`");
            if (str[1].equalsIgnoreCase(role.toLowerCase())) {
               result = true;
               break;
            }
         }
         if (!rs.isClosed()) {
            rs.close();
         }
      }
      if (!pstm.isClosed()) {
         pstm.close();
      }
      if (closeConnection) {
         disconnect();
      }
      return result;
   }

   /**
    * Crea un usuario con el rol TCapUser.
    * @param user Nombre del usuario a crear.
    * @param pw Contraseña asignada al usuario.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean createUser(final String user, final String pw) throws SQLException{
      if (connection == null) {
         connect();
      }
      if (!userHasRole("TCapManager", adminUser, false)) {
         throw new SQLException("El usuario no pertenece al Rol TCapManager");
      }      
      PreparedStatement stm = connection.prepareStatement("CREATE USER ?\n    IDENTIFIED BY ?\n");
      stm.setString(1, user);
      stm.setString(2, pw);
      stm.execute();
      if (!stm.isClosed()) {
         stm.close();
      }
      PreparedStatement pstm = connection.prepareStatement("GRANT TCapUser\n    TO ?\n");
      pstm.setString(1, user);
      pstm.execute();
      if (!pstm.isClosed()) {
         pstm.close();
      }
      PreparedStatement psstm = connection.prepareStatement(" SET DEFAULT ROLE TCapUser\n    FOR ?\n");
      psstm.setString(1, user);
      psstm.execute();
      if (!psstm.isClosed()) {
         psstm.close();
      }
      disconnect();
      return true;
   }
   
   /**
    * Comprueba que el usuario con el que se conecta tiene el rol con el que se crean los usuarios.
    * @param role Rol del usuario.
    * @param user Nombre del usuario.
    * @param closeConnection Si se cierra la conexión al terminar.
    * @return Verdadero si el usuario tiene el rol.
    * @throws SQLException 
    */
   public boolean createUser(final String role, final String user, final boolean closeConnection) throws SQLException {
      return userHasRole(role, user, closeConnection);
   }

   /**
    * Elimina un usuario con el rol TCapUser. Para eliminar lo usuarios de los schemas
    * es necesario utilizar el método removeUserFromSchemas.
    * @param user Nombre del usuario a eliminar.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean dropUser(final String user) throws SQLException{
      if (connection == null) {
         connect();
      }
      if (!userHasRole("TCapManager", adminUser, false)) {
         throw new SQLException("El usuario no pertenece al Rol TCapManager");
      }      
      PreparedStatement stm = connection.prepareStatement("DROP USER ?\n");
      stm.setString(1, user);
      stm.execute();
      if (!stm.isClosed()) {
         stm.close();
      }
      disconnect();
      return true;
   }
   
   /**
    * Modifica el código y el email del usuario indicado.
    * En caso de no poder conectar con el usuario a la base de datos general se produce 
    * una SQLException.
    * @param email Email actual del usuario.
    * @param newEmail Nuevo email asignado al usuario.
    * @param pw Contraseña del usuario.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean changeUserEmail(final String email, final String newEmail, final String pw) throws SQLException{
      String user, newUser;
      //compruebo que puedo conectar a la base de datos general.
      user = email.split("@")[0];
      newUser = newEmail.split("@")[0];
      try (Connection connection = DriverManager.getConnection(jdbcUrl, user, pw)) {
         //si no he generado la SQLException sigo...
      } catch (SQLException e) {
         throw new SQLException(e);
      }
      if (!user.equals(newUser)) {
         this.createUser(newUser, pw);
         this.dropUser(user);         
      }                 
      if (connection == null) {
         connect();
      }
      if (!userHasRole("TCapManager", adminUser, false)) {
         throw new SQLException("El usuario no pertenece al Rol TCapManager");
      }            
      //modifico el código y el email del usuario
      PreparedStatement stm = connection.prepareStatement(
              "UPDATE usuario SET CODIGO = ?, EMAIL = ?\n    WHERE CODIGO = ?\n");
      stm.setString(1, newUser);
      stm.setString(2, newEmail);
      stm.setString(3, user);
      stm.execute();
      if (!stm.isClosed()) {
         stm.close();
      }
      disconnect();
      return true;
   }
   
   /**
    * Elimina el schema indicado.
    * @param schema Nombre de la shcema a eliminar.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean dropSchema(final String schema) throws SQLException{
      if (connection == null) {
         connect();
      }
      String[] sql = new String[] {
         "DROP SCHEMA IF EXISTS `%s` ", 
         "REVOKE SELECT, INSERT, UPDATE, DELETE, CREATE VIEW, TRIGGER ON `%s`.* FROM `TCapUser` ",
         "REVOKE SELECT, INSERT, UPDATE, DELETE, CREATE, DROP, INDEX, ALTER, CREATE TEMPORARY TABLES, LOCK TABLES," +
         "CREATE VIEW, SHOW VIEW, CREATE ROUTINE, ALTER ROUTINE, EVENT, TRIGGER ON `%s`.* FROM `TCapManager` ",
         "REVOKE USAGE, GRANT OPTION ON `%s`.* FROM `TCapManager` ",
         "REVOKE INSERT, CREATE ON `%s`.* FROM `backupuser`@`%%` "
      };      
      try  {
         try ( Statement stm = connection.createStatement()) {
            for (String query: sql) {
               query = String.format(query, escapeIdentifier(schema));
               stm.execute(query);
            }
         }
      } finally {
         disconnect();
      }
      return true;      
   }

   /**
    * Añade el usuario a la lista de schemas indicados.
    * @param user Usuario a añadir.
    * @param schemas Lista donde se permitirá el acceso al usuario.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean addUsersToSchemas(final User user, final List<String> schemas) throws SQLException {
      if (connection == null) {
         connect();
      }
      PreparedStatement stm = null;
      for (String schema : schemas) {
         String query = "INSERT INTO `%s`.usuario (creado_por, es_admin, codigo, email, nombre)\n"
                 + "     VALUES (?, ?, ?, ?, ?)\n"
                 + "ON DUPLICATE KEY UPDATE es_admin = ?, nombre = ?\n";
         stm = connection.prepareStatement(String.format(query, escapeIdentifier(schema)));
         stm.setString(1, ExamConfig.getInstance().getUser().getCode());
         stm.setString(2, user.isAdmin() ? "T" : "F");
         stm.setString(3, user.getCode());
         stm.setString(4, user.getEmail());
         stm.setString(5, user.getName());
         // Si ya existe se actualiza
         stm.setString(6, user.isAdmin() ? "T" : "F");
         stm.setString(7, user.getName());
         // Se ejecuta el SQL para añadir el usuario.
         stm.execute();
      }
      if (stm != null && !stm.isClosed()) {
         stm.close();
      }
      disconnect();
      return true;
   }
   
   /**
    * Elimina el usuario de los schemas indicados.
    * @param user Nombre de usuario a eliminar.
    * @param schemas Lista de schemas donde no se permitirá, a partir de ese momento,
    * el acceso al usuario.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean removeUserFromSchemas(final String user, final List<String> schemas) throws SQLException {
      if (connection == null) {
         connect();
      }
      PreparedStatement stm = null;
      for (String schema : schemas) {
         stm = connection.prepareStatement(String.format("DELETE FROM `%s`.usuario\n"
                 + "WHERE codigo = ?\n", escapeIdentifier(schema)));
         stm.setString(1, user);
         // Se ejecuta el SQL para eliminar el usuario.
         stm.execute();
      }
      if (stm != null && !stm.isClosed()) {
         stm.close();
      }
      disconnect();
      return true;
   }

   /**
    * Indica la lista de schemas donde el usuario detenta acceso.
    * @param user Nombre del usuario a buscar.
    * @param schemas Lista de schemas a examinar.
    * @return Lista de schemas donde el usuario tiene permiso.
    */
   public List<String> findUserSchemas(final String user, final List<String> schemas) {
      List<String> users = new ArrayList<>();
      try {
         if (connection == null) {
            connect();
         }
         PreparedStatement stm = null;
         for (String schema : schemas) {
            stm = connection.prepareStatement(String.format("SELECT *\n"
                    + "  FROM `%s`.usuario\n"
                    + " WHERE codigo = ?\n", escapeIdentifier(schema)));
            stm.setString(1, user);
            if (stm.executeQuery().next()) {
               users.add(schema);
            }
         }
         if (stm != null && !stm.isClosed()) {
            stm.close();
         }
         disconnect();
         Collections.sort(users);
      } catch (SQLException ex) {
         ex.printStackTrace();
      }
      return users;
   }
   
   /**
    * Añade los grupos del usuario a la lista de schemas indicada.
    * @param user Usuario a modificar.
    * @param schemas Lista de schemas donde se actualizarán los grupos.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean assignUserGroups(final User user, final List<String> schemas) 
           throws SQLException {
      if (connection == null) {
         connect();
      }
      PreparedStatement stm = null;
      Long groupId = null;
      Long userId = null;
      for (String schema : schemas) {
         for (UserGroup group : user.getGroups()) {
            // Los identificadores se buscan de nuevo para cada grupo.
            groupId = null;
            userId = null;
            // Se busca el grupo en el schema de destino.
            stm = connection.prepareStatement(String.format("SELECT id FROM `%s`.grupo "
                    + "WHERE codigo = ?\n", escapeIdentifier(schema)));
            stm.setString(1, group.getGroup().getCode());
            ResultSet rst = stm.executeQuery();
            if (rst.next()) {
               groupId = Long.valueOf(rst.getString(1));
            }
            if (groupId == null) {
               continue;
            }
            stm = connection.prepareStatement(String.format("SELECT id FROM `%s`.usuario "
                    + "WHERE codigo = ?\n", escapeIdentifier(schema)));
            stm.setString(1, user.getCode());
            rst = stm.executeQuery();
            if (rst.next()) {
               userId = Long.valueOf(rst.getString(1));
            }
            if (userId == null) {
               continue;
            }
            // Se genera el SQL para añadir la vinculación.
            String query = "INSERT INTO `%s`.usuario_grupo (usuario_id, grupo_id, es_coordinador)\n"
                    + "     VALUES (?, ?, ?)\n"
                    + "ON DUPLICATE KEY UPDATE es_coordinador = ?\n";
            stm = connection.prepareStatement(String.format(query, escapeIdentifier(schema)));
            stm.setLong(1, userId);
            stm.setLong(2, groupId);
            stm.setString(3, group.getCoordinator() ? "T" : "F");
            // Si ya existe se actualiza
            stm.setString(4, group.getCoordinator() ? "T" : "F");
            // Se ejecuta el SQL para añadir la vinculación.
            stm.execute();
         }
      }
      if (stm != null && !stm.isClosed()) {
         stm.close();
      }
      disconnect();
      return true;
   }

   /**
    * Elimina los grupos del usuario de los schemas indicados.
    * @param user Usuario a modificar.
    * @param schemas Lista de schemas donde actualizar los grupos del usuario. 
    * @param groups Lista de grupos que se eliminan del usuario, si se indica 
    * a null se eliminan todos los grupos.
    * @return Verdadero si ha podido ejecutar el proceso sin error.
    * @throws SQLException 
    */
   public boolean assignGroupsToUser(final User user, final List<String> schemas, List<CourseGroup> groups) 
           throws SQLException {
      if (connection == null) {
         connect();
      }
      if (groups == null) {
          groups = new ArrayList<>();
          for (UserGroup group: user.getGroups()) {
              groups.add(group.getGroup());
          }
      }
      for (String schema : schemas) {
         for (CourseGroup group : groups) {
            removeUserFromGroup(user.getCode(), group.getCode(), schema);
         }
      }
      disconnect();
      return true;
   }

   /**
    * Elimina el grupo indicado al usuario correspondiente de un Schema.
    * @param user Usuario a modificar.
    * @param group Nombre del grupo a eliminar.
    * @param schema Schema donde aplicar el cambio.
    */
   private void removeUserFromGroup(final String user, final String group, final String schema) 
           throws SQLException {
      PreparedStatement stm = connection.prepareStatement(String.format("DELETE FROM `%1$s`.usuario_grupo\n"
              + " WHERE usuario_id = (SELECT id FROM `%1$s`.usuario WHERE codigo = ?)\n"
              + "   AND grupo_id = (SELECT id FROM `%1$s`.grupo WHERE codigo = ?)\n", escapeIdentifier(schema)));
      stm.setString(1, user);
      stm.setString(2, group);
      // Se ejecuta el SQL para eliminar la vinculación del usuario con el grupo.
      stm.execute();
      if (stm != null && !stm.isClosed()) {
         stm.close();
      }
   }
   
   /**
    * Lista de los emails de todos los usuarios incluidos en el schema indicado.
    * @param database Base de datos donde consultar los usuarios.
    * @return <b>List</b> con el listado de todos los usuairos.
    */
   public List<String> listEmails(final String database) {
      List<String> usuarios = new ArrayList<>();
      try {
         if (connection == null) {
            connect();
         }
         PreparedStatement stm = connection.prepareStatement(String.format("SELECT email\n"
                 + "  FROM `%s`.usuario\n", escapeIdentifier(database)));
         ResultSet rst = stm.executeQuery();
         while (rst.next()) {
            usuarios.add(rst.getString(1));
         }
         if (stm != null && !stm.isClosed()) {
            stm.close();
         }
         disconnect();
         Collections.sort(usuarios);
      } catch (SQLException ex) {
         ex.printStackTrace();
      }
      return usuarios;
   }

   /**
    * Lista los nombres de los grupos de todos los usuarios de la base de datos indicada.
    * El nombre de las entradas se cropone de: código + " - " + nombre
    * @param database Base de datos desde donde se quieren recuperar los grupos.
    * @return Listado de cadenas con los nombre de los grupos.
    */
   public List<String> listGroupNames(final String database) {
      List<String> groups = new ArrayList<>();
      try {
         if (connection == null) {
            connect();
         }
         PreparedStatement stm = connection.prepareStatement(String.format("SELECT codigo, nombre\n"
                 + "  FROM `%s`.grupo\n", escapeIdentifier(database)));
         ResultSet rst = stm.executeQuery();
         while (rst.next()) {
            groups.add(Misc.buildString(rst.getString(1), " - ", rst.getString(2)));
         }
         if (stm != null && !stm.isClosed()) {
            stm.close();
         }
         disconnect();
         Collections.sort(groups);
      } catch (SQLException ex) {
         ex.printStackTrace();
      }
      return groups;
   }

   /**
    * Importa los usuarios y grupos desde el schema indicado al schema actual.
    *
    * @param sourceSchema
    * @param emails Lista de emails a copiar.
    * @param groups Lista de códigos de los grupos a copiar.
    * @param byUser Usuario responsable de realizar la operación, del cual se obtienen los
    * datos para crear el registro de &quot;creado_por&quot;.
    *
    * @return
    *
    * @throws SQLException
    */
   public boolean importUsersAndGroups(final String sourceSchema,
           final List<String> emails, final List<String> groups,
           final String byUser) throws SQLException {
      long groupId, userId;
      if (this.connection == null) {
         connect();
      }
      // Se importan los grupos de la lista.
      PreparedStatement ps = null;
      if (!groups.isEmpty()) {
         // Se define un marcador por cada parámetro.
         ps = this.connection.prepareStatement(String.format("INSERT grupo (codigo, nombre)\n"
                 + "SELECT codigo, nombre\n"
                 + "  FROM `%s`.grupo\n"
                 + " WHERE codigo IN (%s)\n", escapeIdentifier(sourceSchema), groups.stream()
                 .map(item -> "?")
                 .collect(Collectors.joining(", "))
         ));
         // Se establecen los valores de la secuencia.
         int pos = 1;
         for (Object param : groups) {
            ps.setObject(pos++, param);
         }
         ps.execute();
      }
      // Se importan los usuarios de la lista.
      if (!emails.isEmpty()) {
         // Se define un marcador por cada parámetro.
         ps = this.connection.prepareStatement(String.format("INSERT usuario (creado_por, es_admin, codigo, email, nombre)\n"
                 + "SELECT ?, es_admin, codigo, email, nombre\n"
                 + "  FROM `%s`.usuario\n"
                 + " WHERE email IN (%s)\n", escapeIdentifier(sourceSchema), emails.stream()
                 .map(item -> "?")
                 .collect(Collectors.joining(", "))
         ));
         // Se establecen los valores de la secuencia.
         ps.setString(1, byUser);
         int pos = 2;
         for (Object param : emails) {
            ps.setObject(pos++, param);
         }
         ps.execute();
         // Se recuperan los ids de los usuarios del schema destino.
         Map<String, Long> emailMap = new HashMap<>();
         // Se define un marcador por cada parámetro.
         ps = this.connection.prepareStatement(String.format("SELECT email, id\n"
                 + "  FROM usuario\n"
                 + " WHERE email IN (%s)\n", emails.stream()
                         .map(item -> "?")
                         .collect(Collectors.joining(", ")))
         );
         // Se establecen los valores de la secuencia.
         pos = 1;
         for (Object param : emails) {
            ps.setObject(pos++, param);
         }
         ResultSet rst = ps.executeQuery();
         while (rst.next()) {
            emailMap.put(rst.getString(1), rst.getLong(2));
         }
         // Se recuperan los ids de los grupos del schema destino.
         Map<String, Long> groupMap = new HashMap<>();

         ps = this.connection.prepareStatement(String.format("SELECT codigo, id\n"
                    + "  FROM grupo\n")
            );
         rst = ps.executeQuery();
         while (rst.next()) {
            groupMap.put(rst.getString(1), rst.getLong(2));
         }
         // Se recuperan los grupos asociados y el tipo de suscripcion de los usuarios.
         for (String email : emails) {
            // Se recuperan todos los grupos y tipos de vinculación del usuario.
            Map<String, String> groupLinks = new HashMap<>();
            ps = this.connection.prepareStatement(String.format("    SELECT g.codigo, ug.es_coordinador\n"
                    + "      FROM `%1$s`.usuario_grupo ug\n"
                    + "INNER JOIN `%1$s`.usuario u ON ug.usuario_id = u.id\n"
                    + "INNER JOIN `%1$s`.grupo g ON ug.grupo_id = g.id\n"
                    + "     WHERE u.email = ?\n",
                    escapeIdentifier(sourceSchema)));
            ps.setString(1, email);
            ResultSet rst1 = ps.executeQuery();
            while (rst1.next()) {
               groupLinks.put(rst1.getString(1), rst1.getString(2));
            }
            // Se insertan los registros vinculados al usuario destino.
            for (String groupCode : groupLinks.keySet()) {
               ps = this.connection.prepareStatement(String.format("INSERT INTO usuario_grupo "
                       + "(usuario_id, grupo_id, es_coordinador)\n"
                       + "     VALUES (?, ?, ?)\n", sourceSchema));
               Long mappedUser = emailMap.get(email);
               Long mappedGroup = groupMap.get(groupCode);
               if (mappedUser == null || mappedGroup == null) {
                  continue;
               }
               userId = mappedUser;
               groupId = mappedGroup;
               ps.setLong(1, userId);
               ps.setLong(2, groupId);
               ps.setString(3, groupLinks.get(groupCode));
               // Se ejecuta el SQL para añadir la vinculación.
               ps.execute();
            }
         }
      }
      // Se cierra la conexión.
      if (ps != null && !ps.isClosed()) {
         ps.close();
      }
      this.disconnect();
      return true;
   }

   //
   // Acceso a la configuración de conexión
   //

   /**
    * Recalcula y devuelve la cadena de conexión JDBC al esquema actual.
    * @return Cadena de conexión JDBC.
    */
   public static String getJdbcUrl() {
      jdbcUrl = "jdbc:mariadb://" + dbHost + ":" + dbPort + "/" + dbSchema;
      return jdbcUrl;
   }

   /**
    * Recalcula y devuelve la cadena de conexión JDBC contra la máquina, sin esquema.
    * @return Cadena de conexión JDBC.
    */
   public static String getHostUrl() {
      jdbcHostUrl = "jdbc:mariadb://" + dbHost + ":" + dbPort;
      return jdbcHostUrl;
   }

   public static String getHost() {
      return dbHost;
   }

   public static void setHost(final String host) {
      propertyChangeSupport.firePropertyChange("host", dbHost, host);
      dbHost = host;
   }

   public static String getSchema() {
      return dbSchema;
   }

   public static void setSchema(final String schema) {
      propertyChangeSupport.firePropertyChange("schema", dbSchema, schema);
      dbSchema = schema;
   }

   public static String getPort() {
      return dbPort;
   }

   public static void setPort(final String port) {
      propertyChangeSupport.firePropertyChange("port", dbPort, port);
      dbPort = port;
   }

   public static void setCmd4Backup(final String cmd4Backup) {
      propertyChangeSupport.firePropertyChange("cmd4Backup", backupCommand, cmd4Backup);
      backupCommand = cmd4Backup;
   }

   /**
    * Obtiene el directorio base de la instalación del servidor de datos.
    * @return Valor de la variable <b>@@basedir</b> del servidor.
    * @throws SQLException
    */
   public static String getBaseDir() throws SQLException {
      Connection connection = DriverManager.getConnection(jdbcUrl, backupUser, backupPassword);
      String baseDir = null;
      Statement stm = connection.createStatement();
      ResultSet rst = stm.executeQuery("SELECT @@basedir");
      if (rst.next()) {
         baseDir = rst.getString(1);
      }
      if (!stm.isClosed()) {
         stm.close();
      }
      if (connection != null && !connection.isClosed()) {
         connection.close();
      }
      return baseDir;
   }

   public static void setInstallDir(final String pathToCmd4Backup) {
      propertyChangeSupport.firePropertyChange("pathToCmd4Backup", installDir, pathToCmd4Backup);
      installDir = pathToCmd4Backup;
   }

   //
   // Estado de las migraciones
   //

   /**
    * Cuenta el número de migraciones que se han aplicado sobre el esquema actual.
    * @return Numero de migraciones encontradas.
    * @throws java.sql.SQLException
    */
   public int countAppliedMigrations() throws SQLException{
      if (connection == null) {
         connect();
      }
      int level = 0;
      Statement stm = connection.createStatement();
      String query = "SELECT COUNT(script)\n"
              + "  FROM flyway_schema_history\n";
      if (stm.execute(query)) {
         ResultSet rs = stm.getResultSet();
         rs.next();
         level = rs.getInt(1);
      }
      if (!stm.isClosed()) {
         stm.close();
      }
      disconnect();
      return level;
   }
   
   //
   // Úlilidades de protección.
   //
   
   /**
    * Genera una lista de cadenas que contienen las instrucciones SQL necesarias
    * para recrear los permisos de acceso de los distintos usuarios generar del sistema.
    * @return Listado con los comandos necesarios para recrear los permisos.
    */
   public List<String> listGrants() throws SQLException {
      if (connection == null) {
         connect();
      }
      List<String> grants = new ArrayList<>();
      String[] users = new String[] {"TCapUser", "TCapManager","backupuser"};
      // Para cada usuario se generan las sentencias necesarias para regenerar 
      // en nuevo esquema.
      try (Statement stm = connection.createStatement()) {
         for (String user: users) {
            try (ResultSet rst = stm.executeQuery("SHOW GRANTS FOR '" + user + "'")) {
               while (rst.next()) {
                  grants.add(rst.getString(1));
               }
            } catch (SQLException e) {
               e.printStackTrace();
            }
         }
      }
      return grants;
   }
   
   /**
    * Ejecuta las sentencias de permisos indicadas y recarga los privilegios.
    * @param grants Sentencias SQL que recrean los permisos.
    */
   public void applyGrants(List<String> grants) throws SQLException {
      if (connection == null) {
         connect();
      }
      try (Statement stm = connection.createStatement()) {
         for (String grant: grants) {
            stm.execute(grant);
         }
         stm.execute("FLUSH PRIVILEGES");
      }
   }
   
   /**
    * Recupera los Managers existentes de la base tcap.
    *
    * @return Listado ordenado de nombre de Managers.
    */
   public List<String> listManagers() throws SQLException {
      if (connection == null) {
         connect();
      }
      List<String> managers = new ArrayList<>();
      final String query = "SELECT user\n"
              + "  FROM mysql.user\n"
              + " WHERE default_role = 'TCapManager'\n"
              + "   AND is_role = 'N'\n"
              + " ORDER BY user\n";
      try (Statement ps = this.connection.createStatement()) {
         try (ResultSet rs = ps.executeQuery(query)) {
            while (rs.next()) {
               managers.add(rs.getString("user"));
            }
         }
      } finally {
         disconnect();
      }
      return managers;
   }
   
   /**
    * Prueba de generación de dump.
    *
    * @param args
    */
   public static void main(String[] args) {
      try {
         dbSchema = "tcap_ps_demo";
         DatabaseAdmin dba = new DatabaseAdmin();
         dba.prepareDumpFile(0);
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }
}
