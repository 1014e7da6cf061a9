/*
 * Requests a license answer from a remote server and marks the license expired when that answer is
 * a past date. getLicenseKey builds a pipe-delimited request from the user, the local MAC address,
 * the locale and the encryption method, then passes it to requestHttpLicense. That method tries an
 * HTTP POST, through the detected system proxy when there is one. If that fails or returns an
 * error status, it retries a direct HTTP connection, and as a last resort sends the same text over
 * a plain or SSL socket to port 24073. Failures anywhere in that chain become OFFLINE_CODE rather
 * than exceptions. The detected proxy and the validity flag are static, so every instance in the
 * process shares them.
 */
package app.alumnos.importacion;

import com.midanix.base.aspect.AplLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * Client that requests the license key from the license server over HTTP,
 * falling back to a raw socket connection.
 */

public class LicenseClient {
    protected static final String OFFLINE_CODE = "OLC";
    protected static final String WRONG_CODE = "WRONG";
    protected static final String VERSION_CODE = "VER";
    protected static final String PENDING_CODE = "PDTE";
    protected static final String  EXCEEDED_CODE = "EXC";
    protected static final String  EVALUATION_CODE = "EVAL";
    protected static final String BAD_CODE = "BAD";
    protected static final String EMPTY_CODE = "";


    /**
     * Starts true and is shared by all instances; this class only ever assigns false to it, in
     * getLicenseKey when the server's date has already passed.
     */
    public static boolean valid = true;
  private static final boolean debug = false;
  public static String defaultHost = System.getProperty("tcap.license.host", "www.licensing.example");    
  public static int defaultPort = Integer.getInteger("tcap.license.port", 80);    
  /**
   * Maps a raw server reply to a status by its leading code, so a reply may carry extra text after
   * the code.
   */
  protected enum ResponseStatus {
    OFFLINE(OFFLINE_CODE), ERROR(WRONG_CODE), VERSIONADO(VERSION_CODE), PENDING(
        PENDING_CODE), EXCEDE(EXCEEDED_CODE), EVALUACION(EVALUATION_CODE),BAD(BAD_CODE);
    private final String code;

    private ResponseStatus(final String value) {
      code = value;

    }

    /**
     * 
     * @param chain
     * @return BAD si no lo encuentra
     */
    public static final ResponseStatus fromResponse(final String chain) {
      // Codes are checked in declaration order and the first prefix match wins, so "EVAL 30" gives
      // EVALUACION; a null chain throws NullPointerException.
      for (final ResponseStatus status : ResponseStatus.values()) {
        if (chain.startsWith(status.code)) {
          return status;
        }
      }

      return BAD;
    }

  }
  /**
   * Cached across calls and instances once detectProxy finds an HTTP proxy; while it stays null,
   * every requestHttpLicense call runs proxy detection again.
   */
  public static Proxy proxy = null;  
  private String user;
  private String password = null; // user password
  private String mac = null; // optional
  private String locale = "es_ES"; // application user ll_CO
  private String encryption = ""; // encryption method
  private boolean ssl;
  private String charset = Charset.defaultCharset().displayName();

  public LicenseClient() {

  }

  /**
   * Prefers the first interface that is up, has a site-local address and reports a non-empty MAC,
   * for example a LAN adapter on 192.168.x.x.
   */
  protected byte[] getHardwareAddress2() throws UnknownHostException,
      SocketException {
    for (final NetworkInterface ni : Collections.list(NetworkInterface
        .getNetworkInterfaces())) {
      if (!ni.isUp()) {
        continue;
      }
      if (!hasSiteLocalAddress(ni)) {
        continue;
      }
      final byte[] hardwareAddress = ni.getHardwareAddress();
      if (hardwareAddress == null || hardwareAddress.length == 0) {
        continue;
      }
      return hardwareAddress;
    }

    // Reached only when no interface passed all three checks; the MAC then comes from whichever
    // interface holds the local host address.
    final InetAddress localhost = InetAddress.getLocalHost();
    final NetworkInterface ni = NetworkInterface.getByInetAddress(localhost);
    return ni.getHardwareAddress();
  }

  private boolean hasSiteLocalAddress(final NetworkInterface netInt)
      throws UnknownHostException, SocketException {
    final List<InetAddress> addrs = Collections.list(netInt.getInetAddresses());

    for (final InetAddress ia : addrs) {
      if (ia.isSiteLocalAddress()) {
        return true;
      }
    }

    return false;
  }

  /**
   * The built request looks like "START|LIC|a@b|00-1A-2B-3C-4D-5E|es_ES||END" for user a@b, an
   * empty encryption and that MAC; with a null user the user segment and its separator are left
   * out. The process exits when the local host or its interface cannot be resolved, or when the
   * server answers exactly "BAD".
   */
  public String getLicenseKey() {
    String str = "START|LIC|";
    if (this.getUser() != null) {
      str += this.getUser() + "|";
    }

    InetAddress ip = null;
    try {
      ip = InetAddress.getLocalHost();
    } catch (final UnknownHostException e) {
      System.exit(1);
    }

    try {
      final NetworkInterface network = NetworkInterface.getByInetAddress(ip);
      if (network != null) {
        final byte[] mac2 = network.getHardwareAddress();
        Formatter f = null;
        if (mac2 != null) {
          f = new Formatter();
          // Each byte becomes two uppercase hex digits joined by dashes, so bytes 0x00, 0x1A give
          // "00-1A"; the sign extension of negative bytes does not matter because %02X on a Byte
          // prints only its low eight bits.
          for (int i = 0; i < mac2.length; i++) {
            f.format("%02X%s", mac2[i], (i < mac2.length - 1) ? "-"
                : "");
          }
        }

        str += f;
      }
    } catch (final SocketException e) {
      System.exit(1);
    }

    str += "|" + this.getLocale() + "|";
    str += this.getEncryption() + "|";
    str += "END";
    String result;
    result = requestHttpLicense(str, defaultHost, defaultPort);
    try {
      new String(new String(result.toCharArray()).getBytes(), "UTF-8");
    } catch (final UnsupportedEncodingException e1) {
    }
    if ("BAD".equals(result)) {
      System.exit(1);
    }
    // `actual` is taken before `aDate`, so if the reply does not parse, `aDate` keeps a time no
    // earlier than `actual` and the validity flag is left unchanged.
    final Date actual = new Date(new Date().getTime());
    Date aDate = new Date();

    final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    try {
      aDate = sdf.parse(result);
    } catch (final ParseException e) {

    }
    // A reply of "01/01/2020" parses to midnight of that day, which is before now, so the shared
    // flag becomes false; a same-day date also counts as expired once midnight has passed.
    if (actual.getTime() > aDate.getTime()) {
      LicenseClient.valid = false;
    }
    return result;
  }

  /**
   * Turns on system proxy lookup only for the duration of this call and asks the default selector
   * which proxy applies to an https address. Every HTTP entry overwrites the result, so the last
   * one wins. SOCKS entries only set the global socks properties and are not returned, and a
   * DIRECT entry leaves the result null.
   */
  private Proxy detectProxy() {
    Proxy proxy = null;
    try {
      System.setProperty("java.net.useSystemProxies", "true");
      final List<Proxy> list = java.net.ProxySelector.getDefault()
          .select(new URI("https://www.google.es/"));

      for (final Iterator<Proxy> iter = list.iterator(); iter.hasNext();) {
        final java.net.Proxy proxy1 = iter.next();
        System.out.println("proxy type : " + proxy1.type());

        final InetSocketAddress addr = (InetSocketAddress) proxy1.address();

        if (addr == null) {
          System.out.println("No Proxy");
        } else {
          System.out.println("proxy hostname : " + addr.getHostName());
          System.out.println("proxy port : " + addr.getPort());

          if ("HTTP".equalsIgnoreCase(proxy1.type().toString())) {

            // These writes change JVM-wide proxy settings, so other HTTP clients in the same
            // process pick them up as well.
            System.getProperties()
                .put("http.proxyHost", addr.getHostName());
            System.getProperties().put("http.proxyPort", addr.getPort());
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                addr.getHostName(), addr.getPort()));
          } else if ("Socks".equalsIgnoreCase(proxy1.type().toString())) {

            System.getProperties().put("socksProxyHost",
                addr.getHostName());
            System.getProperties().put("socksProxyPort", addr.getPort());
          }
        }
      }
    } catch (final Exception eeee) {
      eeee.printStackTrace();
    }
    System.clearProperty("java.net.useSystemProxies");
    return proxy;
  }

  /**
   * Chooses SSLSocketFactory or the plain factory from the ssl flag, sends one CRLF-terminated
   * line and returns the whole reply with surrounding whitespace trimmed. Any connection or IO
   * failure yields OFFLINE_CODE, and the socket is closed in every case.
   */
  public String sendSocket(final String str, final String host, final int port) {
    Socket socket = null;
    OutputStreamWriter writer = null;
    InputStream is = null;
    SocketFactory sf;

    if (isSsl()) {
      sf = SSLSocketFactory.getDefault();
    } else {
      sf = SocketFactory.getDefault();
    }

    String socketValidation = "";
    try {

      socket = sf.createSocket(host, port);

      socket.setTcpNoDelay(true);

      writer = new OutputStreamWriter(socket.getOutputStream());
      writer.write(str + "\r\n");
      writer.flush();

      is = socket.getInputStream();

      // readAllBytes blocks until the server closes its side, so the reply is complete only once
      // the server ends the connection.
      socketValidation = new String(is.readAllBytes(),
          StandardCharsets.UTF_8).trim();

      writer.close();
      is.close();

    } catch (final ConnectException ce) {
      socketValidation = LicenseClient.OFFLINE_CODE;
    } catch (final IOException e) {
      socketValidation = LicenseClient.OFFLINE_CODE;

      e.printStackTrace();
    } finally {
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    return socketValidation;

  }

  /**
   * Get key from server
   * 
   * @param str
   *          generated str
   * @param host
   *          server url or IP host
   * @param port
   *          HTTP port; the socket fallback goes to port 24073
   * @return the server response
   */
  public String requestHttpLicense(final String str, final String host,
      final int port) {
    String result = null;
    boolean error = false;
    HttpURLConnection conn = null;
    // Detection runs before the first request because the proxy decides how the connection is
    // opened below.
    if (LicenseClient.proxy == null) {
      LicenseClient.proxy = this.detectProxy();
    }

    try {
      // The request text is sent twice, ISO-8859-1 URL-encoded in the query string and as the
      // UTF-8 POST body, whose byte length is what Content-Length declares.
      final URL url = new URL("http://" + host + ":" + port + "/license/v1/get24073"
          + "?str=" + URLEncoder.encode(str, "ISO-8859-1"));
      final byte[] encodedData = str
          .getBytes(StandardCharsets.UTF_8);
      final int postDataLength = encodedData.length;

      if (LicenseClient.proxy == null) {
        conn = (HttpURLConnection) url.openConnection();
      } else {
        conn = (HttpURLConnection) url.openConnection(proxy);
      }

      conn.setDoOutput(true);
      conn.setInstanceFollowRedirects(false);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      conn.setRequestProperty("charset", "utf-8");
      conn.setRequestProperty("Content-Length",
          Integer.toString(postDataLength));
      conn.setUseCaches(false);
      try (DataOutputStream wr = new DataOutputStream(
          conn.getOutputStream())) {
        wr.write(encodedData);
      }
      conn.connect();
      String line;
      InputStream is = null;

      if (conn.getResponseCode() < 400) {
        is = conn.getInputStream();

      } else {
        error = true;
        AplLogger.LOG
            .error("VALIDATION ERROR CODE=" + conn.getResponseCode()
                + " " + conn.getResponseMessage());
        is = conn.getErrorStream();

      }

      final BufferedReader rd = new BufferedReader(
          new InputStreamReader(is));

      // Each body line overwrites result, so a reply of "OK" followed by "25/12/2030" leaves
      // "25/12/2030". On an error status the lines are only logged and result stays null.
      while ((line = rd.readLine()) != null) {
        if (error) {
          AplLogger.LOG.error(line);
        } else {
          result = line;
        }
      }

      rd.close();
      is.close();
    } catch (final IOException e) {
      // Marking the result offline here is what lets the direct retry and then the socket fallback
      // run.
      result = LicenseClient.OFFLINE_CODE;
      AplLogger.LOG
          .error("Imposible conectar mediante Proxy con puerto 80 del servidor");
      e.printStackTrace();

    }

    // retry without proxy when the proxied request failed or the server
    // answered with an error
    if ((proxy != null && (result == null || LicenseClient.OFFLINE_CODE
        .equals(result))) || error) {
      try {
        final URL url = new URL("http://" + host + ":" + port + "/license/v1/get24073"
            + "?str=" + URLEncoder.encode(str, "ISO-8859-1"));

        if (conn != null) {
          if (conn.getResponseCode() < 400) {
            conn.disconnect();
          }
        }

        // This second attempt opens without the proxy and without setting doOutput or a method, so
        // it sends a plain GET that carries the request only in the query string.
        conn = (HttpURLConnection) url.openConnection();

        conn.connect();

        error = false;
        String line;
        InputStream is = null;

        if (conn.getResponseCode() < 400) {
          is = conn.getInputStream();

        } else {
          error = true;
          AplLogger.LOG.error("VALIDATION ERROR CODE="
              + conn.getResponseCode() + " "
              + conn.getResponseMessage());
          is = conn.getErrorStream();
        }

        final BufferedReader rd = new BufferedReader(
            new InputStreamReader(is));

        while ((line = rd.readLine()) != null) {
          if (error) {
            AplLogger.LOG.error(line);
          } else {
            result = line;
          }
        }

        rd.close();
        is.close();

      } catch (final IOException e) {
        result = LicenseClient.OFFLINE_CODE;
        AplLogger.LOG
            .error("Imposible conectar directamente con puerto 80 del servidor");
        e.printStackTrace();

      }

    }
    if (conn != null) {
      conn.disconnect();
    }
    // Reaching here with null means both HTTP attempts returned no usable line, for example an
    // error status, so the same text goes to the fixed socket port.
    if (result == null || LicenseClient.OFFLINE_CODE.equals(result)) {
      result = sendSocket(str, host, 24073);
    }
    return result;
  }

  /**
   * Fetches host/downloads/urlStr over HTTP, through a freshly detected proxy rather than the
   * cached one, and saves the body under the relative tmp directory with the same name. The tmp
   * directory must already exist, and subdirectories in urlStr must too.
   */
  public String downloadFile(final String urlStr, final String host,
      final int port) throws FileNotFoundException, IOException {
    String result = null;
    final Proxy proxy = this.detectProxy();

    try {

      final URL url = new URL("http://" + host + "/downloads/" + urlStr);
      URLConnection conn;
      if (proxy == null) {
        conn = url.openConnection();
      } else {
        conn = url.openConnection(proxy);
      }

      final ByteArrayOutputStream bis = this.readStream(conn
          .getInputStream());

      final File file = new File("tmp/" + urlStr);

      final OutputStream os = new FileOutputStream(file);
      bis.writeTo(os);
      os.flush();
      os.close();
      bis.flush();
      bis.close();

    } catch (final FileNotFoundException e) {

      e.printStackTrace();
      // The stack trace is printed first because the rethrown exception keeps only the message,
      // not the cause.
      throw new FileNotFoundException(e.getLocalizedMessage());
    } catch (final IOException e) {

      e.printStackTrace();
      throw new IOException(e.getLocalizedMessage());
    }

    return result;
  }

  /**
   * Copies the stream into memory in 1024-byte chunks until read returns -1; the caller keeps
   * responsibility for closing the input stream.
   */
  private ByteArrayOutputStream readStream(final InputStream istream)
      throws IOException {

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final byte[] buffer = new byte[1024];
    int bytesRead = 0;
    while ((bytesRead = istream.read(buffer)) != -1) {
      baos.write(buffer, 0, bytesRead);
    }
    return baos;
  }

  /**
   * 
   * @param args
   */
  public static void main(final String[] args) {

    try {
      final Options options = new Options();
      options.addOption("help", false, "Muestra la Ayuda");
      options.addOption("ip", true, "La ip a donde conectar");
      options.addOption("port", true, "El puerto de la ip");

      final CommandLineParser parser = new DefaultParser();
      final CommandLine cmd = parser.parse(options, args);

      if (cmd.hasOption("help")) {
        final HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("SocketClient", options);
        System.exit(0);
      }
      // Options override the static defaults before any request is made, so both the initial key
      // request and the console loop use them.
      if (cmd.hasOption("ip")) {
        defaultHost = cmd.getOptionValue("ip");
      }
      if (cmd.hasOption("port")) {
        // A non-numeric port leaves t at 0, which fails the 1 to 65535 range check and exits with
        // status 1, the same as an out-of-range number.
        int t = 0;
        try {
          t = Integer.parseInt(cmd.getOptionValue("port"));
        } catch (final NumberFormatException nu) {

        }
        if (t > 0 && t < 65536) {
          defaultPort = t;
        } else {
          System.err
              .println("El puerto debe de estar entre 1 y 65535");
          System.exit(1);
        }
      }

    } catch (final Exception e) {
      e.printStackTrace();
    }

    final LicenseClient clientHTTP = new LicenseClient();
    clientHTTP.setUser("user@licensing.example");
    clientHTTP.setLocale("es_ES");
    clientHTTP.getLicenseKey();
    final Console console = System.console();
    if (console == null) {
      System.err.println("No hay consola.");
      System.exit(1);
    }
    // Each typed line is sent unchanged as the request text, not wrapped in the START and END
    // format, and the loop ends only when the process is terminated.
    while (true) {
      final String input = console
          .readLine("%nDigita tu Consulta: ");
      System.out.println(clientHTTP.requestHttpLicense(input, defaultHost, defaultPort));
    }
  }

  /**
   * Returns null when standard input is already at end of stream, and the empty string when
   * reading throws.
   */
  public static String readConsoleLine() {
    String str = "";
    try {
      // open up standard input
      final InputStreamReader isr = new InputStreamReader(System.in);
      final BufferedReader br = new BufferedReader(isr);
      str = br.readLine();
    } catch (final Exception e) {
      System.out.println("Error! Exception: " + e);
    }
    return str;
  }

  public String getUser() {
    return user;
  }

  public void setUser(final String mail) {
    user = mail;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(final String pw) {
    password = pw;
  }

  public String getMac() {
    return mac;
  }

  public void setMac(final String mac) {
    this.mac = mac;
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(final String locale) {
    this.locale = locale;
  }

  public String getEncryption() {
    return encryption;
  }

  public void setEncryption(final String enc) {
    encryption = enc;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(final String encoding) {
    charset = encoding;
  }

  /**
   * @return the ssl
   */
  public final boolean isSsl() {
    return ssl;
  }

  /**
   * @param ssl
   *          the ssl to set
   */
  public void setSsl(final boolean ssl) {
    this.ssl = ssl;
  }

}
