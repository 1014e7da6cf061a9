/*
 * Checks a user's licence against a remote licence service and keeps the local licence record in
 * the database in step with the reply. validate loads the first dbinfo row and a set of usage
 * counts into a LicenseState, which formats them as a pipe-delimited message; the message is sent
 * with requestHttpLicense. Markers in the reply (BAD, OLC, WRONG, VER, PDTE, or a pipe-separated
 * web answer) decide whether the process exits, the shared ExamConfig switches to evaluation mode,
 * an exception is thrown, or the record is updated. The record travels as a six-slot Object array
 * indexed by the constants below and is written back by saveLicenceState, which also closes the
 * connection.
 */
package app.alumnos.importacion;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.misc.Misc;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.exam2.ExamConfig;
import lombok.Getter;
import lombok.Setter;

public final class LicenseValidator extends LicenseClient {

	/**
	 * Slot positions in the licence array built by readLicenceRow and written by saveLicenceState:
	 * data version counter, licence id, connection key, olc timestamp in milliseconds, last
	 * connection time, licence type.
	 */
	private static final int dataVersionIndex = 0;
	private static final int licenceIndex = 1;
	private static final int conKeyIndex = 2;
	private static final int olcIndex = 3;
	private static final int lastConnTimeIndex = 4;
	private static final int licenceTypeIndex = 5;
	enum LicenseType {LICENCIA, LICENCIA_ESTADISTICA};

	/**
	 * 60 s × 60 min × 24 h × 1000 ms = 86,400,000 milliseconds.
	 */
	protected static final Long millisPerDay = 60 * 60 * 24 * 1000L;
	public LicenseValidator() {
		super();
	}

	/**
	 * Formats the hardware address bytes as upper-case hex pairs joined by hyphens, e.g. {0x0A,
	 * 0x1B, 0xFF} gives "0A-1B-FF"; when getHardwareAddress2 returns null the result is the empty
	 * string.
	 */
	public String detectProxy() throws UnknownHostException, SocketException {
		String result = "";
		byte[] mac = getHardwareAddress2();
		if (mac != null) {
			Formatter f = new Formatter();
			for (int i = 0; i < mac.length; i++)
				f.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "");
			result += f;
			f.close();
		}
		return result;
	}

	public String[] validate(Connection con, String usuario, String versionJar, Boolean ps) {
        // Collects the values sent to the service: loadLicenceState fills the version and counts
        // first, and the user fields are set afterwards.
        LicenseState protocol = new LicenseState(); 
        // The encrypted user name serves as the licence id in the stored record and as the base of
        // the returned signature.
        String licencia = FileCrypto.encrypt(usuario);
		String newVersion = null;
		String message = "", hostUpdated = null, licenceTagged = null;
		Object[] licence = null;
		// Extraemos info de licencia de la BBDD
		if (con != null)
			try {
				// A SQL failure while reading only switches to evaluation mode; the request is
				// still sent.
				licence = loadLicenceState(con, protocol, licencia, ps);
			} catch (SQLException e) {
				System.out.println("setModoEvaluacion(): 1");
				ExamConfig.getInstance().enableEvaluationMode();
				e.printStackTrace();
			}
		protocol.setUser(usuario);
		// A null versionJar sends no licence and makes the method return the raw reply straight
		// after the request, skipping all the checks and the save below.
		protocol.setLicence(versionJar == null ? null : licencia);
		protocol.setLocale(ExamConfig.getInstance().getLocale());
		protocol.setTeacher(ExamConfig.getInstance().getTeacher());
		protocol.setPsEdition(ps == null ? false : ps);
		if (ExamConfig.getInstance().isTitleCase()) {
			// In title-case mode the jar version replaces the database version, so it is both sent
			// and later stored as db_version.
			protocol.setVersion(versionJar);
		}
		String reply = requestHttpLicense(protocol.buildMessage(), defaultHost, defaultPort);

		// 2.--- Validamos la respuesta
		if (versionJar == null)
			return new String[] {reply};

		// <--- Postvalidación
		ExamConfig.getInstance().setLicenseType((String) licence[licenceTypeIndex]);
		// A reply with no '|' that contains BAD or is empty ends the JVM with status 1.
		if (!reply.contains("|") && (reply.contains("BAD") || "".equals(reply))) {
			System.exit(1);
		} else if (reply.contains("OLC")) { // <--- Licencia expirada/evaluación
			// When olc is 0 both date checks are skipped and the message depends only on the
			// current evaluation flag.
			if (0 != (Long) licence[olcIndex]) {
				// 1. Cuando no poseo licencia válida
				if (new Date((Long) licence[olcIndex]).before(new Date())) {
					System.out.println("setModoEvaluacion(): 2");
					ExamConfig.getInstance().enableEvaluationMode();
				} else { // 2. Si tengo licencia válida
					// If the stored last connection time is earlier than now, evaluation mode is
					// enabled; either way the stored time is then reset to now.
					if (new Date((Long) licence[lastConnTimeIndex]).before(new Date())) {
						System.out.println("setModoEvaluacion(): 3");
						ExamConfig.getInstance().enableEvaluationMode();
					}
					// --- Actualizamos última conexión ---
					licence[lastConnTimeIndex] = new Date().getTime();
				}
			}
			if (ExamConfig.getInstance().isModoEvaluacion())
				message = Misc.getBundle("SocketValidator.evaluation");
			else
				message = Misc.getBundle("SocketValidator.license", Misc.formatDate(new Date((Long) licence[olcIndex])));
		} else if (reply.contains("WRONG")) {
			// The WRONG, VER and PDTE branches throw before the record is saved, so data_version
			// is not incremented for them.
			throw new ProcessException(Misc.getBundle("SocketValidator.validator") + "|" + reply);
		} else if (reply.contains("VER")) {
			throw new ProcessException(Misc.getBundle("SocketValidator.mismatch") + "|" + reply);
		} else if (reply.contains("PDTE")) {
			throw new ProcessException(Misc.getBundle("SocketValidator.pending"));
		} else if (reply.lastIndexOf("|") != -1) { // --- Respuesta desde la web ---
			String[] additional = reply.split("\\|");
			message = additional[0];
			licenceTagged = additional[1].contains(":") ? additional[1].split(":")[0] : null;
			if (! "null".equals(additional[1]))
				licence[licenceIndex] = additional[1].contains(":") ? additional[1].split(":")[1] : additional[1];
			// --- Buscamos nuevas versiones ---
			if (!versionJar.isEmpty() && (newVersion = findNewerVersion(versionJar, additional[2])) != null)
				hostUpdated = "https://vendor.example/downloads/TCap" + (ps ? "PS" : "") + "-{0}-Install.exe".replace("{0}", newVersion);
			if (additional.length > 3) {
				licence[licenceTypeIndex] = additional[3];
				ExamConfig.getInstance().setLicenseType(additional[3]);
			}
			// An EXC reply forces evaluation mode and keeps the stored olc; any other web reply
			// takes olc from the date in the message.
			if (reply.contains("EXC")) {
				message = Misc.getBundle("SocketValidator.evaluation");
				System.out.println("setModoEvaluacion(): 4");
				ExamConfig.getInstance().enableEvaluationMode();
			} else
				licence[olcIndex] = parseLicenceDate(additional[0]);
			// --- Fin respuesta web ---
		}

		// The data version counter goes up by one on every path that reaches the save, including
		// the OLC branch.
		licence[dataVersionIndex] = (Long) licence[dataVersionIndex] + 1;
		try {
			saveLicenceState(con, licence, protocol.getVersion());
		} catch (SQLException e) {
			System.out.println("setModoEvaluacion(): 5");
			ExamConfig.getInstance().enableEvaluationMode();
			e.printStackTrace();
		}
		// Returned slots: licence tag or null, signed message, newer version or null, download
		// address or null.
		return new String[] { licenceTagged, buildSignature(licencia, message), newVersion, hostUpdated };
	}

	/**
	 * Repeats a short licence until it is at least 64 characters long and returns its first 64
	 * characters followed by the message. E.g. a 20-character id doubles to 40, then 80, and is
	 * cut to 64. A null or empty licence returns the message alone.
	 */
	private String buildSignature(Object licence, String message) {
		String licence2 = null;
		if (licence == null)
			return message;
		else
			licence2 = licence.toString();
		if (licence2 == null || licence2.length() == 0)
			return message;
		else if (licence2.length() == 64)
			return licence2 + " " + message;
		else if (licence2.length() < 64)
			do
				licence2 += licence2;
			while (licence2.length() < 64);
		return licence2.substring(0, 64) + " " + message;
	}

	/**
	 * Compares dotted numeric versions part by part after dropping any suffix from the first '-'
	 * in the web version. Returns the stripped web version when it is newer and null otherwise.
	 * E.g. "2.3.9" against "2.4.0-beta" gives "2.4.0"; "2.4" against "2.4.1" gives "2.4.1" because
	 * equal prefixes favour the longer one. A non-numeric part also returns the web version.
	 */
	private String findNewerVersion(String current, String web) {
		String[] v1 = current.split("\\.");
		String[] v2 = null;
		web = (web.indexOf('-') == -1) ? web : web.substring(0, web.indexOf("-"));
		v2 = web.split("\\.");
		try {
			for (int i = 0; i < v1.length && i < v2.length; i++) {
				if (Integer.valueOf(v1[i]) < Integer.valueOf(v2[i]))
					return web;
				else if (Integer.valueOf(v1[i]) > Integer.valueOf(v2[i]))
					return null;
			}
			if (v1.length < v2.length)
				return web;
			else
				return null;
		} catch (Exception e) {
			return web;
		}
	}

	/**
	 * Takes the text between the first '(' and the last ')', parses the first
	 * two-digit/two-digit/four-digit date found there with Misc.parseDate and returns its epoch
	 * milliseconds, or 0 if none matches.
	 */
	private Long parseLicenceDate(String licencia) {
		licencia = licencia.substring(licencia.indexOf("(") + 1, licencia.lastIndexOf(")"));
		
		final Matcher matcher = Pattern.compile("[0-9]{2}/[0-9]{2}/[0-9]{4}").matcher(licencia);
		if (matcher.find())
			return Misc.parseDate(matcher.group(0)).getTime();
		return 0L;
	}

	/**
	 * Lee de la base de datos el estado de la licencia y los conteos enviados
	 * como estadísticas.
	 *
	 * @param con {@link Connection} conexión con la base de datos.
	 * @throws SQLException si se produce un error de acceso a la base de datos.
	 */
	private Object[] loadLicenceState(Connection con, LicenseState prot, String licencia, Boolean ps) throws SQLException {
		Statement stmt;
		ResultSet result, conteo;
		boolean titleCase = ExamConfig.getInstance().isTitleCase();

		stmt = con.createStatement();
		result = stmt.executeQuery("SELECT * FROM dbinfo");
		if (result.next()) {
			// Generales
			prot.setDataVersion(result.getString("data_version"));
			// The PS edition reads db_version_ps unless title-case mode is on, in which case
			// db_version is always used.
			prot.setVersion(titleCase || !ps ? result.getString("db_version") : result.getString("db_version_ps"));
			Object[] licence = readLicenceRow(licencia, result);
			// The alumnos column is the per-course student limit, against which each course's
			// remaining capacity is computed below.
			Integer max = result.getInt("alumnos");
			ExamConfig.getInstance().setMaxStudentsPerCourse(max);

			// Estadísticas
			prot.setStatistics(true);
			// Column index for the single-count queries; i + 1 addresses the count column of the
			// grouped queries.
			int i = 1;
			conteo = stmt.executeQuery(titleCase ? 
					"  SELECT curso_id, COUNT(*)\n" + 
					"    FROM alumno_curso\n" + 
					"GROUP BY curso_id\n" + 
					"ORDER BY 2 DESC\n"
					:
					"  SELECT asignatura_curso_id, COUNT(*)\n" + 
					"    FROM alumno_asignatura\n" + 
					"GROUP BY asignatura_curso_id\n" + 
					"ORDER BY 2 DESC\n"
					);
			// Groups come largest first, so the first row's count is the maximum students per
			// course. Each course then gets max minus its count, e.g. limit 30 with 28 students
			// gives 2.
			if (conteo.next()) {
				prot.setMaxStudents(conteo.getLong(i + 1));
				do {// Ranking alumnos/curso
					ExamConfig.getInstance().setMaxStudentsForCourse(conteo.getLong(i), max - conteo.getInt(i + 1));
				} while (conteo.next());
				}
			conteo = stmt.executeQuery("SELECT COUNT(*) FROM centro");
			if (conteo.next())
				prot.setCenterCount(conteo.getLong(i));
			conteo = stmt.executeQuery("SELECT COUNT(*) FROM asignatura");
			if (conteo.next())
				prot.setSubjectCount(conteo.getLong(i));
			conteo = stmt.executeQuery("SELECT COUNT(*) FROM alumno");
			if (conteo.next())
				prot.setStudentCount(conteo.getLong(i));
			
			
			// Conteos
			conteo = stmt.executeQuery("SELECT COUNT(*) FROM examen");
			if (conteo.next())
				prot.setExamCount(conteo.getLong(i));
			conteo = stmt.executeQuery(
					titleCase ?
					  "  SELECT COUNT(*)\n" + 
					  "    FROM examen\n" + 
					  "GROUP BY curso_id\n" + 
					  "ORDER BY 1 DESC\n"
					  :
					  "    SELECT COUNT(*)\n" + 
					  "      FROM examen e\n" + 
					  "INNER JOIN tarea t ON t.id = e.tarea_id\n" + 
					  "  GROUP BY curso_id\n" + 
					  "  ORDER BY 1 DESC\n"
					);
			// Again the largest group comes first, so its count is the maximum exams per course.
			if (conteo.next())
				prot.setMaxExams(conteo.getLong(i));
				conteo = stmt.executeQuery("SELECT COUNT(*) FROM pregunta");
				if (conteo.next())
					prot.setQuestionCount(conteo.getLong(i));
				conteo = stmt.executeQuery("SELECT COUNT(*) FROM correccion");
				if (conteo.next()) {
					prot.setCorrectionCount(conteo.getLong(i));
					// Total corrections is set equal to the correction count just read.
					prot.setTotalCorrections(prot.getCorrectionCount());
				}
			stmt.close();
			return licence;
		}else {
			// With no dbinfo row, the result set and connection are closed before the exception is
			// thrown.
			result.close();
			con.close();
			throw new InfrastructureException(Misc.getBundle("SocketValidator.norecord"));
		}
	}

	/**
	 * Builds the six-slot array from the current dbinfo row. The licence slot gets the encrypted
	 * user passed in, not a stored column, and the type column name depends on title-case mode.
	 */
	private Object[] readLicenceRow(String licencia, ResultSet result) throws SQLException {
		Object[] licence = new Object[6];
		licence[dataVersionIndex] = result.getLong("data_version");
		licence[licenceIndex] = (Object) licencia;
		licence[conKeyIndex] = result.getLong("con_key");
		licence[olcIndex] = result.getLong("olc");
		licence[lastConnTimeIndex] = result.getLong("last_conn_time");
		licence[licenceTypeIndex] = result.getString(ExamConfig.getInstance().isTitleCase() ? "license_type" : "tipo_licencia");
		return licence;
	}

	/**
	 * Updates every dbinfo row, since the statement has no WHERE clause, and commits explicitly.
	 * It then closes the statement and the caller's connection, so the connection is unusable
	 * afterwards. Returns true when at least one row changed.
	 */
	private boolean saveLicenceState(Connection con, Object[] licence, String version) throws SQLException {
		PreparedStatement stmt;
		int i;

		// Solo el nombre de la columna va en el texto; los valores se pasan como parámetros
		stmt = con.prepareStatement(
			"UPDATE dbinfo\n" + 
			"   SET db_version = ?,\n" + 
			"       data_version = ?,\n" + 
			"       license_id = ?,\n" + 
			"       con_key = ?,\n" + 
			"       olc = ?,\n" + 
			"       last_conn_time = ?,\n" + 
			"       " + (ExamConfig.getInstance().isTitleCase() ? "license_type" : "tipo_licencia") + " = ?\n");
		stmt.setString(1, version);
		stmt.setLong(2, (Long) licence[dataVersionIndex]);
		// A null licence id is stored as the empty string.
		stmt.setString(3, licence[licenceIndex] == null ? "" : (String) licence[licenceIndex]);
		stmt.setLong(4, (Long) licence[conKeyIndex]);
		stmt.setLong(5, (Long) licence[olcIndex]);
		stmt.setLong(6, (Long) licence[lastConnTimeIndex]);
		stmt.setString(7, (String) licence[licenceTypeIndex]);
		i = stmt.executeUpdate();
		stmt.getConnection().commit();
		stmt.close();
		con.close();
		if (i != 0)
			return true;
		else
			return false;
	}

	/**
	 * Holds the values serialized by formatProtocol. The counts default to 99999 and are
	 * overwritten by loadLicenceState only when their query returns a row, so the defaults are
	 * sent whenever reading is skipped or fails.
	 */
	protected class LicenseState {
		/**
		 * The unique user identification for the system.
		 */
		@Getter
		private String user;
		/**
		 * Informacion sobre la configuración regional.
		 */
		@Getter
		private String locale;
		/**
		 * Número de serie de la licencia de TCap.
		 */
		@Setter
		private String licence;
		/**
		 * Perfil del profesor del usuario
		 */
		@Setter
		private String teacher;
		@Getter
		@Setter
		private String version = "0.0.0";
		@Getter
		private String dataVersion = "0";
		@Getter
		@Setter
		private long centerCount = 99999;
		@Getter
		@Setter
		private long subjectCount = 99999;
		@Getter
		@Setter
		private long studentCount = 99999;
		@Getter
		@Setter
		private long maxStudents;
		@Getter
		@Setter
		private long questionCount = 99999;
		@Getter
		@Setter
		private long examCount = 99999;
		@Getter
		@Setter
		private long maxExams;
		@Getter
		@Setter
		private long correctionCount = 99999;
		@Getter
		@Setter
		private long totalCorrections;
		@Getter
		@Setter
		boolean statistics = true, psEdition;

		public void setUser(String usu) {
			// Lower-casing with the English locale keeps the result independent of the default
			// locale, e.g. a Turkish default would turn "I" into a dotless i.
			this.user = usu.toLowerCase(Locale.ENGLISH);
		}

		void setLocale(Locale locale) {
			this.locale = locale.toString();
		}

		void setDataVersion(String dataVersion) {
			this.dataVersion = dataVersion;
			if (dataVersion == null || "".equals(dataVersion))
				this.dataVersion = "0";
		}

		/**
		 * Returns an empty string without a licence; in title-case mode off the internal network
		 * the licence gets a "1:" prefix.
		 */
		String getLicenceTagged() {
			// 1.--- Si no tenemos licencia enviamos en blanco
			if (licence == null)
				return "";
			else {
				StringBuilder tagged = new StringBuilder();
				// 2.--- Si no estamos en la red interna añadimos el prefijo "1:"
				tagged.append((ExamConfig.getInstance().isTitleCase() && !isInternalNetwork()) ? "1:" : "");
				tagged.append(licence);
				return tagged.toString();
			}
		}
		
		String getTeacher() {
			if (teacher == null)
				return "";
			else
				return teacher;
		}

		public String buildMessage() {
			// Statistics is true unless changed, so the long format is the usual one.
			return formatProtocol(statistics ? LicenseType.LICENCIA_ESTADISTICA : LicenseType.LICENCIA);
		}
		/**
		 * Builds a pipe-delimited template with numbered placeholders and passes it with its
		 * values to buildParamString. The short format has 7 fields, the statistics format 17, and
		 * the PS edition ends with "END|S|END3" instead of "END". Field {4} is always "0". Any
		 * exception, for example from detectProxy, is wrapped in an InfrastructureException.
		 */
		public String formatProtocol(LicenseType prot) {
			switch (prot) {
			case LICENCIA:
					try {
						return MiscBase.buildParamString("START|LIC|{0}|{1}|{2}|{3}|{4}|{5}|{6}|" +
						(psEdition ? "END|S|END3" : "END"), new Object[] { user, detectProxy(), locale, dataVersion, "0", getLicenceTagged(), getTeacher() });
					} catch (Exception e) {
						throw new InfrastructureException(e.getClass().toString(), e);
					}
			case LICENCIA_ESTADISTICA:
					try {
						// 1.--- Datos Generales
						return MiscBase.buildParamString(
						// 2.--- Usuario y Huella
						"START|LIC|{0}|{1}|" +
						// 3.--- Locale (Datos Regionales)
						"{2}|" +
						// 4.--- Data Version
						"{3}|" + 
						// 5.--- Tipo de Conexion y Licencia
						"{4}|{5}|" +
						// 6.--- Perfil del Profesor
						"{6}|" + 
						// 7.--- Versión
						"{7}|" + 
						// 8.--- Estadisticas de Utilización
						"{8}|{9}|{10}|{11}|{12}|{13}|{14}|{15}|{16}|" +
						(psEdition ? "END|S|END3" : "END"),
						new Object[] {
						user, detectProxy(), locale, dataVersion, "0", getLicenceTagged().trim(), 
						// 6.--- Perfil del Profesor
						getTeacher(),
						// 7.--- Versión
						getVersion(), 
						// 8.--- Estadisticas de Utilización
						getCenterCount(),
						getSubjectCount(),
						getStudentCount(),
						getMaxStudents(),
						getExamCount(),
						getMaxExams(),
						getCorrectionCount(),
						getTotalCorrections(),
						getQuestionCount()
						});
					} catch (Exception e) {
						throw new InfrastructureException(e.getClass().toString(), e);
					}
			default:
				throw new NotImplementedException("Protocol", prot);
			}
		}
		
		@Override
		public String toString() {
			// Uses the short format, so printing this object also reads the hardware address.
			return formatProtocol(LicenseType.LICENCIA);
		}
		
		/**
		 * False when there is no company email or the local host cannot be resolved; otherwise
		 * true only when the local address starts with one fixed private-network prefix.
		 */
		private boolean isInternalNetwork() {
			if (!ExamConfig.getInstance().hasCompanyEmail())
				return false;
			try {
				return java.net.InetAddress.getLocalHost().getHostAddress().startsWith("192.168.253.");
			} catch (UnknownHostException e) {
				return false;
			}
		}
	}
}
