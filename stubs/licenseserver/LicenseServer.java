// Stand-in for the remote licence server that app.alumnos.importacion.LicenseClient calls (the real one cannot be had):
// it runs on this machine and ALWAYS REFUSES. Every request, whatever it holds, gets the reply "WRONG: ...", which
// LicenseValidator.validate turns into ProcessException("SocketValidator.validator|WRONG: ...") and TCap shows as a warning.
// HTTP: POST (GET on the client's retry) /license/v1/get24073?str=START|LIC|...|END -> 200, one line.
// Socket fallback (plain, as LicenseClient uses it by default): one line "START|LIC|...|END\r\n" -> one line, then close.
// Start: java -cp <classes> licenseserver.LicenseServer [httpPort=8073] [socketPort=24073]
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
	/** Única respuesta: "WRONG" = rechazo (sin "BAD", "OLC" ni "|", que el cliente trataría de otro modo); tras ": " va el detalle del título del aviso */
	static final String RECHAZO= "WRONG: licencia rechazada";

	public static void main(final String[] args) throws IOException {
		int puertoHttp= args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("licenseserver.http.port", 8073);
		int puertoSocket= args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("licenseserver.socket.port", 24073);
		InetAddress local= InetAddress.getLoopbackAddress();

		HttpServer http= HttpServer.create(new InetSocketAddress(local, puertoHttp), 0);
		http.createContext("/license/v1/get24073", intercambio -> {
			intercambio.getRequestBody().readAllBytes();
			System.out.println("HTTP " + intercambio.getRequestMethod() + " " + intercambio.getRequestURI().getQuery() + " -> " + RECHAZO);
			byte[] cuerpo= (RECHAZO + "\n").getBytes(StandardCharsets.UTF_8);
			intercambio.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			intercambio.sendResponseHeaders(200, cuerpo.length);
			try (OutputStream os= intercambio.getResponseBody()) {
				os.write(cuerpo);
			}
		});
		http.start();
		System.out.println("Servidor de licencias (siempre rechaza): HTTP " + local.getHostAddress() + ":" + puertoHttp + ", socket " + puertoSocket);

		try (ServerSocket servidor= new ServerSocket(puertoSocket, 50, local)) {
			while (true) {
				try (Socket socket= servidor.accept()) {
					socket.setSoTimeout(10000);
					String peticion= new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
					System.out.println("SOCKET " + peticion + " -> " + RECHAZO);
					socket.getOutputStream().write((RECHAZO + "\r\n").getBytes(StandardCharsets.UTF_8));
				} catch (final IOException e) {
					System.out.println("SOCKET error: " + e);
				}
			}
		}
	}
}
