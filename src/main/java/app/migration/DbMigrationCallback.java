/*
 * Runs after a Flyway migration has been applied and copies the data of an encrypted Derby
 * database into the database Flyway migrated. exportAndImportAll drives the run: for each source
 * table it has Derby's export procedures write a query result to a temporary CSV file, with large
 * objects in a companion file, then passes the CSV path to an importer class that reads it back
 * with readCsv and writes through the static migrationConnection. The steps run in a fixed order
 * because importers such as StudentCourseImporter look up rows by the derby_id values that earlier
 * importers stored. The static remappedIds, testMode and query helpers are shared with the
 * importers. The Derby connection is opened per run and closed in a finally block, while the
 * target connection is left to its owner unless closeResources runs in test mode.
 */
package app.migration;

import app.db.DatabaseAdmin;
import com.midanix.base.tool.FileCrypto;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.flywaydb.core.api.callback.BaseCallback;
import org.flywaydb.core.api.callback.Context;
import org.flywaydb.core.api.callback.Event;

@Log4j2
public class DbMigrationCallback extends BaseCallback {

	/**
	 * Location of the source Derby database; static and mutable, so the nine-argument constructor
	 * replaces it for every instance, and a null value makes exportAndImportAll stop after seeding
	 * defaults.
	 */
	public static String databasePath = "/Users/appuser/GexCat/gexcat.db.Siul";
	/**
	 * Built once in a constructor from the prefix, the database path, the suffix and the encrypted
	 * password; openConnection uses it for every Derby connection.
	 */
	private final String jdbcUrl;
	private final String derbyUrlPrefix = "jdbc:derby:";
	/**
	 * Turns on Derby's boot-time data encryption with AES in CBC mode and ends with the
	 * encryptionKey attribute, so whatever a constructor appends after it becomes the key.
	 */
	private final String derbyUrlSuffix =
		";dataEncryption=true;" +
		"encryptionAlgorithm=AES/CBC/NoPadding;" +
		"encryptionKey=";	
	/**
	 * Constructors pass this through FileCrypto.encrypt and use the result as the encryption key,
	 * not this value itself.
	 */
	public static String derbyPassword = "1";
	public static String derbyUsername = "migration@company.example";
	/**
	 * Column separator for both the Derby export calls and readCsv, which uses only its first
	 * character, so the two sides must keep the same single character.
	 */
	private static final String csvSeparator = "¶";
	/**
	 * Target connection shared with every importer class through static access; set from the
	 * Flyway context in exportAndImportAll or opened by openMigrationConnection.
	 */
	static Connection migrationConnection = null;
	/**
	 * Connection to the source Derby database, used by all three export methods.
	 */
	private Connection connection = null;
	private CallableStatement exportStatement = null;
	static int defaultBatchSize = 20;
	// Is only true from Test. Activates Rollbacks
	static boolean testMode = false;
	/**
	 * Filled in exportAndImportAll from the export of alumno rows that share a non-zero
	 * identificador; it must be set before StudentImporter or StudentCourseImporter run, because
	 * findRemappedId reads it.
	 */
	static Map<Long, Long> remappedIds;
		
	/**
	 * Acts only on AFTER_MIGRATE_APPLIED; every other event returns without work. Checked failures
	 * are wrapped in the unchecked MigrationException so they can leave the callback.
	 */
	public void handleMigrationEvent(Event event, Context context) {
		if (Event.AFTER_MIGRATE_APPLIED.equals(event)) {
			try {
				exportAndImportAll(context.getConnection());
			} catch (SQLException | CsvValidationException | IOException ex) {
				ex.printStackTrace();
				throw new MigrationException(ex);
			}
		}
	}

	/********************************************************************************
	 * Exporta e importa todos los datos
	 * @throws CsvValidationException
	 * @throws IOException
	 * @throws SQLException
	 */
	public void exportAndImportAll(final Connection connection)
			throws SQLException, IOException, CsvValidationException {
		
		log.info("afterMigrate");
		
		// Stored statically so the importers, which take no connection argument, write through the
		// connection Flyway supplied.
		migrationConnection = connection;
		
		try {
			// The user, group and dbinfo defaults are seeded before the source check, so they run
			// even when there is no Derby database to copy.
			new UserCreator().createUser();
			new GroupSeeder().seedDefaultGroup();
			new DbInfoImporter().insertDefaultDbInfo();
			// ¿No hay backup asociado?
			if (databasePath == null) {
				// This return still passes through the finally block; closeConnection then sees a
				// null connection and does nothing.
				return;
			}
			// Opens the Derby source; every export below depends on this connection.
			openConnection();

//			##################################################################
//			Tabla dbinfo
//			##################################################################
			Path dbinfoCancelCode = newTempPath(".tmp");
				
    		// Each table follows the same pattern: export a query to a fresh temporary CSV, then
    		// import that file. The column order in each SELECT defines the field positions the
    		// importer receives.
    		exportQuery(
					"SELECT data_version, license_id, tipo_licencia, con_key, last_conn_user, last_conn_time, olc,\n" +
					"  es_estadistica, centros, asignaturas, alumnos, examenes, preguntas, correcciones\n" +
					"  FROM dbinfo\n",				
					dbinfoCancelCode.toString());

    		new DbInfoImporter().importDbInfo(dbinfoCancelCode.toString());

//			##################################################################
//			Tabla centro
//			##################################################################
			Path centerCancelCode = newTempPath(".tmp");
				
    		exportQuery(
					"SELECT id, codigo, nombre\n" +
					"  FROM centro\n",				
		        centerCancelCode.toString());

    		new CenterImporter().importCsv(centerCancelCode.toString());

//			##################################################################
//			Tabla cen_imagen
//			##################################################################
    		Path referenceCentroId = newTempPath(".tmp");
    		// An empty suffix still creates a placeholder file; exportQueryWithLobs deletes it so
    		// the LOB export can write its external file at that path.
    		Path actualCentroId = newTempPath("");

			// The image bytes go to the external file while the CSV holds references to them; only
			// the CSV path is passed to the importer.
			exportQueryWithLobs(
					"SELECT centro_id, imagen, original\n" +
					"  FROM cen_imagen\n",
		            referenceCentroId.toString(), actualCentroId.toString());
			
    		// The table and related table names are passed as they stand; the final flag is true
    		// only for the cor_imagen call.
    		new ImageImporter2().importImages(
    				referenceCentroId.toString(), "cen_imagen", "centro", false);

//			##################################################################
//			Tabla asignatura
//			##################################################################
			Path subjectCancelCode = newTempPath(".tmp");
				
    		exportQuery(
					"SELECT id, codigo, nombre, centro_id\n" +
					"  FROM asignatura\n",				
		        subjectCancelCode.toString());

    		new SubjectImporter().importCsv(subjectCancelCode.toString());

//			##################################################################
//			Tabla alumno
//			##################################################################
									
    		Path referenceStudentId = newTempPath(".tmp");

			// Exports only rows whose non-zero identificador occurs more than once. Example: ids 5
			// and 9 with identificador 100, ids 7 and 8 with identificador 0, id 3 with a unique
			// identificador give just the records 100,5 and 100,9, in that order.
			exportQuery(
					"SELECT identificador, id\n" +
					"  FROM alumno\n" +
					"WHERE identificador <> 0\n" +
					"  AND identificador IN\n" +
					"    (SELECT identificador\n" +
					"       FROM alumno\n" +
					"     GROUP BY identificador\n" +
					"     HAVING COUNT(*) > 1)\n" +
					 "ORDER BY identificador, id\n",
		            referenceStudentId.toString());
			
			// Must run before the student import: StudentImporter skips any Derby id that is a key
			// of this map, and StudentCourseImporter replaces such keys with their mapped values.
			remappedIds = new GroupLastIdMapper().buildLastIdMap(referenceStudentId.toString());			

			Path referenceStudentCancelCode = newTempPath(".tmp");

			// Full student export; StudentImporter reads it by index, with index 0 the Derby id
			// and index 10 codigo.
			exportQuery(
					"SELECT id, apellidos, correo, movil, niu, nombre, observaciones,\n" +
					"       sexo, es_enviar_correo, identificador, codigo\n" +
					"  FROM alumno\n",
			        referenceStudentCancelCode.toString());

    		new StudentImporter().importStudents(referenceStudentCancelCode.toString());

//			##################################################################
//			Tabla alu_imagen
//			##################################################################
    		Path referenceStudentImageId = newTempPath(".tmp");
    		Path actualStudentImageId = newTempPath("");

			exportQueryWithLobs(
					"SELECT alumno_id, imagen, original\n" +
					"  FROM alu_imagen\n",
		            referenceStudentImageId.toString(), actualStudentImageId.toString());
			
    		new ImageImporter2().importImages(
    				referenceStudentImageId.toString(), "alu_imagen", "alumno", false);

//			##################################################################
//			Tabla curso/asignatura_curso
//			##################################################################
    		Path courseCancelCode = newTempPath(".tmp");

			exportQuery(
					"SELECT id, codigo, cuatrimestre, asignatura_id\n" +
					"  FROM asignatura_curso\n",
			            courseCancelCode.toString());

    		new CourseImporter().importCsv(courseCancelCode.toString());

//			##################################################################
//			Tabla alumno_curso/alumno_asignatura
//			##################################################################
    		Path referenceStudentCourseId = newTempPath(".tmp");

			exportQuery(
					"SELECT id, alumno_id, asignatura_curso_id, observaciones\n" +
					"  FROM alumno_asignatura\n",
			            referenceStudentCourseId.toString());

    		// Needs both the student and course imports above, since each link is resolved through
    		// the derby_id values they stored; links whose student or course cannot be found are
    		// skipped.
    		new StudentCourseImporter().importStudentCourses(referenceStudentCourseId.toString());
    		
//			##################################################################
//			Tabla tarea
//			##################################################################
    		Path referenceTaskId = newTempPath(".tmp");

			exportQuery(
					"SELECT id, descripcion, curso_id\n" +
					"  FROM tarea\n",
			            referenceTaskId.toString());

    		new TaskImporter().importTasks(referenceTaskId.toString());

//			##################################################################
//			Tabla examen
//			##################################################################
    		Path referenceExamId = newTempPath(".tmp");

			exportQuery(
					"SELECT id, estado, fecha, tarea_id\n" +
					"  FROM examen\n",
			        referenceExamId.toString());

    		new ExamImporter().importExams(referenceExamId.toString());

//			##################################################################
//			Tabla formulas
//			##################################################################
    		Path referenceFormulaId = newTempPath(".tmp");

			exportQuery(
					"     SELECT id, version, tipo_criterio, formula,\n" +
					"            tipo_invalidado, min_respuestas,\n" +
					"            tipo_parametro, peso_blanco, peso_fallo,\n" +
					"            examen_id, basicas,\n" +
					"            total_preguntas, nota_maxima,\n" +
					"            nota_maxima_suspenso, nota_minima,\n" +
					"            pen_blanco, pen_fallo\n" +
					"       FROM formula\n",
			          referenceFormulaId.toString());

    		new FormulaImporter().importFormulas(referenceFormulaId.toString());

//			##################################################################
//			Tabla notas
//			##################################################################
    		Path referenceGradeId = newTempPath(".tmp");

			exportQuery(
					"SELECT id, alumno_asignatura_id, tarea_id,\n" +
					"        codigo_barras, nota\n" +
					"   FROM nota\n",
					referenceGradeId.toString());

    		new GradeImport().importGrades(referenceGradeId.toString());

//			##################################################################
//			Tabla correcciones
//			##################################################################
    		Path referenceCorrectionId = newTempPath(".tmp");

			exportQuery(
					"SELECT id, aciertos, blancos, fallos, codigo, nota_id\n" +
					"  FROM correccion\n",
			            referenceCorrectionId.toString());

    		new CorrectionImporter().importCsv(referenceCorrectionId.toString());

//			##################################################################
//			Tabla resultados
//			##################################################################
    		Path referenceCorrectionResultId = newTempPath(".tmp");
    		Path actualCorrectionResultId = newTempPath("");

 			// correccion is exported a second time for its resultados LOB column alone, keyed by
 			// id, after the plain correccion import above.
 			exportQueryWithLobs(
					"SELECT id, resultados\n" +
					"  FROM correccion\n",
		            referenceCorrectionResultId.toString(),
		            actualCorrectionResultId.toString());

    		new CorrectionResultImporter().importCsv(referenceCorrectionResultId.toString());

//			##################################################################
//			Tabla cor_imagen
//			##################################################################
    		Path referenceCorrectionImageId = newTempPath(".tmp");
    		Path actualCorrectionImageId = newTempPath("");

			exportQueryWithLobs(
					"SELECT correccion_id, imagen, original\n" +
					"  FROM cor_imagen\n",
		            referenceCorrectionImageId.toString(), actualCorrectionImageId.toString());
			
    		new ImageImporter2().importImages(
    				referenceCorrectionImageId.toString(), "cor_imagen", "correccion", true);

//			##################################################################
//			Tabla resultado_corregir
//			##################################################################
    		Path referenceCorrectionErrorId = newTempPath(".tmp");

			// The inner join keeps only resultado_corregir rows that have an error_correccion row
			// and adds that parent's exam id, flag and identification type.
			exportQuery(
					"    SELECT r.id, e.examen_id, r.dni, r.nombre, r.apellidos, r.fichero,\n" +
					"           r.mensaje, r.nota, r.preguntas, r.respuestas,\n" +
					"           r.total_aciertos, r.total_blancos, r.total_fallos,\n" +
					"           e.es_corregir, r.es_corregir, r.es_ctotal, r.es_dni_modificado,\n" +
					"           r.es_dni_ok, r.es_examen_ok, r.es_multitest, r.es_nombre_modificado,\n" +
					"           r.es_nombre_ok, r.es_test_ok, r.tipo, e.tipo_identificacion\n" +
					"      FROM resultado_corregir r\n" +
					"INNER JOIN error_correccion e\n" +
					"        ON e.id = r.error_id\n",
			            referenceCorrectionErrorId.toString());

    		new CorrectionErrorImporter().importCsv(referenceCorrectionErrorId.toString());
    		
//			##################################################################
//			Tabla test del resultado_corregir
//			##################################################################
    		Path correctionTestDerbyId = newTempPath(".tmp");
    		Path correctionTestDerbyImages = newTempPath("");

			// Second pass over resultado_corregir for its test LOB; only the CSV path is passed on
			// to ErrorTestImporter.
			exportQueryWithLobs(
					"SELECT id, test\n" +
					"  FROM resultado_corregir\n",
		        correctionTestDerbyId.toString(), correctionTestDerbyImages.toString());

    		new ErrorTestImporter().importCsv(correctionTestDerbyId.toString());
    		
//			##################################################################
//			Tabla resultado_corregir
//			##################################################################
    		Path correctionImageDerbyId = newTempPath(".tmp");

			// Third pass over resultado_corregir, carrying only the id and fichero columns.
			exportQuery(
					"SELECT r.id, r.fichero\n" +
					"  FROM resultado_corregir r\n",
			            correctionImageDerbyId.toString());

    		new ImageImporter().importCsv(correctionImageDerbyId.toString());
    		
//			##################################################################
//			Tabla resultado_asignar
//			##################################################################
    		Path assignErrorDerbyId = newTempPath(".tmp");

			// As with resultado_corregir, rows without a matching error_correccion are left out by
			// the inner join.
			exportQuery(
					"    SELECT r.id, r.dni, r.identificador, r.mensaje,\n" +
					"           r.alumno_id, r.nota_id,\n" +
					"           e.examen_id\n" +
					"      FROM resultado_asignar r\n" +
					"INNER JOIN error_correccion e\n" +
					"        ON e.id = r.error_id\n",
			            assignErrorDerbyId.toString());

    		new AssignErrorImporter().importCsv(assignErrorDerbyId.toString());

    		//		##################################################################
    		//		Tabla modelo_examen
    		//		##################################################################
    		Path examModelDerbyId = newTempPath(".tmp");

    		exportQuery(
    				"SELECT m.codigo, m.examen_id, m.id\n" +
    				"  FROM modelo_examen m\n",
    				examModelDerbyId.toString());

    		new ExamModelImporter().importExamModels(examModelDerbyId.toString());

//			##################################################################
//			Tabla temas
//			##################################################################
    		Path topicDerbyId = newTempPath(".tmp");

			// Each tema row is repeated once per asignatura_curso of its asignatura; for example,
			// a subject with two courses yields two CSV rows for the same topic, each with a
			// different curso_id.
			exportQuery(
					"    SELECT t.id, t.capitulo, t.titulo, ac.id as \"curso_id\"\n" +
					"      FROM tema t\n" +
					"INNER JOIN asignatura_curso ac\n" +
					"        ON t.asignatura_id = ac.asignatura_id\n",
			            topicDerbyId.toString());

    		new TopicImporter().importTopics(topicDerbyId.toString());

//			##################################################################
//			Tabla preguntas
//			##################################################################
    		Path questionDerbyId = newTempPath(".tmp");

			// Only questions of tipo 'T' are exported, so other question types are not copied by
			// this step.
			exportQuery(
					"SELECT p.id, p.cuestion, p.observaciones, p.es_barajar,\n" +
					"    p.es_basica, p.es_latex, p.dificultad, p.est_acierto,\n" +
					"    p.est_total, p.tipo\n" +
					"  FROM pregunta p\n" +
					" WHERE p.tipo = \'T\'\n",
			            questionDerbyId.toString());

    		new QuestionImport().importQuestions(questionDerbyId.toString());
    		
//			##################################################################
//			Tabla pre_imagen
//			##################################################################
    		Path questionImageDerbyId = newTempPath(".tmp");
    		Path questionImageDerbyImages = newTempPath("");

			exportQueryWithLobs(
					"SELECT pregunta_id, imagen, original\n" +
					"  FROM pre_imagen\n",
		            questionImageDerbyId.toString(), questionImageDerbyImages.toString());
			
    		new ImageImporter2().importImages(
    				questionImageDerbyId.toString(), "pre_imagen", "pregunta", false);

//			##################################################################
//			Tabla tema_pregunta
//			##################################################################
    		Path questionTopicDerbyId = newTempPath(".tmp");

			// The joins repeat a question-topic link once per course of the topic's subject, and
			// the ordering groups the rows by course and then by topic.
			exportQuery(
					"  SELECT tp.pregunta_id, ac.id as \"curso_id\", tp.tema_id\n" +
					"    FROM tema_pregunta tp\n" +
					"   INNER JOIN tema t ON tp.tema_id = t.id\n" +
					"   INNER JOIN asignatura_curso ac ON t.asignatura_id = ac.asignatura_id\n" +					
					"ORDER BY ac.id, tp.tema_id\n",
					questionTopicDerbyId.toString());

			new QuestionTopicImporter().importQuestionTopics(questionTopicDerbyId.toString());

//			##################################################################
//			Tabla respuestas
//			##################################################################
    		Path answerDerbyId = newTempPath(".tmp");

			exportQuery(
					"SELECT r.pregunta_id, r.es_correcta, r.orden, r.texto, r.es_latex, r.id\n" +
					"  FROM respuesta r\n",
		        answerDerbyId.toString());

			new AnswerImporter().importAnswers(answerDerbyId.toString());

//			##################################################################
//			Tabla res_imagen
//			##################################################################
    		Path answerImageDerbyId = newTempPath(".tmp");
    		Path answerImageDerbyImages = newTempPath("");

			exportQueryWithLobs(
					"SELECT respuesta_id, imagen, original\n" +
					"  FROM res_imagen\n",
		            answerImageDerbyId.toString(), answerImageDerbyImages.toString());
			
    		new ImageImporter2().importImages(
    				answerImageDerbyId.toString(), "res_imagen", "respuesta", false);

//			##################################################################
//			Tabla pregunta_examen
//			##################################################################
    		Path questionInTestDerbyId = newTempPath(".tmp");

			exportQuery(
					"SELECT p.id, p.cuestion, p.observaciones, valor,\n" +
					"    p.es_basica, p.es_latex, tipo, examen_id, pregunta_id\n" +
					"  FROM pregunta_examen p\n",
		        questionInTestDerbyId.toString());

			new QuestionInExamImport().importQuestionsInExam(questionInTestDerbyId.toString());

//			##################################################################
//			Tabla prx_imagen
//			##################################################################
    		Path questionInTestImageDerbyId = newTempPath(".tmp");
    		Path questionInTestImageDerbyImages = newTempPath("");

			exportQueryWithLobs(
					"SELECT pregunta_id, imagen, original\n" +
					"  FROM prx_imagen\n",
		            questionInTestImageDerbyId.toString(),
		            questionInTestImageDerbyImages.toString()
			);
			
    		new ImageImporter2().importImages(
    				questionInTestImageDerbyId.toString(),
    				"prex_imagen",
    				"pregunta_en_examen",
    				false
    		);
			
//			##################################################################
//			Tabla respuesta_examen
//			##################################################################
    		Path answerInTestDerbyId = newTempPath(".tmp");

			exportQuery(
					"SELECT r.id, r.pregunta_examen_id, r.es_correcta, r.texto, r.es_latex,\n" +
					"    r.es_invalida\n" +
					"  FROM respuesta_examen r\n",
		         answerInTestDerbyId.toString());

			new ExamAnswerImporter().importExamAnswers(answerInTestDerbyId.toString());

//			##################################################################
//			Tabla rex_imagen
//			##################################################################
    		Path answerInTestImageDerbyId = newTempPath(".tmp");
    		Path answerInTestImageDerbyImages = newTempPath("");

			exportQueryWithLobs(
					"SELECT respuesta_id, imagen, original\n" +
					"  FROM rex_imagen\n",
		            answerInTestImageDerbyId.toString(),
   		        answerInTestImageDerbyImages.toString());
			
    		new ImageImporter2().importImages(answerInTestImageDerbyId.toString(),
    				"rex_imagen",
    				"respuesta_en_examen",
    				false);

//			##################################################################
//			Tabla modelo_examen
//			##################################################################
    		Path templateDerbyId = newTempPath(".tmp");
    		Path templateDerbyImages = newTempPath("");
    		
			// modelo_examen is exported again here only for its configuracion LOB, after the code
			// and exam import above.
			exportQueryWithLobs(
					"SELECT id, configuracion\n" +
					"  FROM modelo_examen\n",
		            templateDerbyId.toString(), templateDerbyImages.toString());

			new ExamConfigMigration().migrateExamConfigs(templateDerbyId.toString());

//			##################################################################
//			Tabla etiqueta
//			##################################################################
    		Path labelDerbyId = newTempPath(".tmp");

			exportQuery(
					"SELECT nombre\n" +
					"  FROM etiqueta\n",
		        labelDerbyId.toString());

			new TagImporter().importTags(labelDerbyId.toString());

//			##################################################################
//			Tabla pregunta_etiqueta
//			##################################################################
    		Path labelQuestionDerbyId = newTempPath(".tmp");

			exportQuery(
					"SELECT pregunta_id, etiqueta_id\n" +
					"  FROM pregunta_etiqueta\n",
		        labelQuestionDerbyId.toString());

			new QuestionTagImport().importQuestionTags(labelQuestionDerbyId.toString());

			// Everything is OK, then drop all introduced "derby_id" columns
			// Thus restoring the original DB schema
			new DerbyIdColumnDropper().dropDerbyIds();
			
		} catch (CsvException ex) {
			// Only CsvException is caught here; SQL and I/O errors propagate to
			// handleMigrationEvent, which wraps them the same way.
			ex.printStackTrace();
			throw new MigrationException(ex);
		} finally {
			// Closes only the Derby connection, on success or failure; migrationConnection is left
			// to its owner.
			closeConnection();
		}
	}

	private Path newTempPath(final String ext) throws IOException {
		// Uses an empty prefix and the given suffix; an empty suffix gives a name with no
		// extension. deleteOnExit removes the file at JVM exit, provided it still exists then.
		Path path = Files.createTempFile("", ext);
		path.toFile().deleteOnExit();

		return path;
	}

	/**
	 * Constructor
	 * @param boolTestMode test mode
	 */
	public DbMigrationCallback(final boolean boolTestMode) {

		// These are static fields, so creating an instance changes testMode for every importer.
		testMode = boolTestMode;
		// The encrypted form of the static password becomes the Derby encryption key.
		String password = FileCrypto.encrypt(derbyPassword);
		jdbcUrl = derbyUrlPrefix + databasePath + derbyUrlSuffix + password;
		
		// The instance is discarded as soon as it is built.
		new DatabaseAdmin();
	}

	/**
	 * Constructor
	 * @param jdbcHost Host
	 * @param jdbcSchema DBName
	 * @param jdbcPort Port
	 * @param adminUser Admin user
	 * @param adminPassword Admin password
	 * @param newDerbyPath Derby path
	 * @param newDerbyPassword Derby password
	 * @param newDerbyUser Derby user
	 * @param boolTestMode test mode 
	 */
	public DbMigrationCallback(
			final String jdbcHost, final String jdbcSchema, final String jdbcPort,
			final String adminUser, final String adminPassword,
			final String newDerbyPath, final String newDerbyPassword, final String newDerbyUser,
			final boolean boolTestMode) {

		// DatabaseAdmin's static host, port, schema and admin credentials are set before it is
		// constructed and before openMigrationConnection reads getJdbcUrl.
		DatabaseAdmin.setHost(jdbcHost);
		DatabaseAdmin.setPort(jdbcPort);
		DatabaseAdmin.setSchema(jdbcSchema);
		DatabaseAdmin.adminUser = adminUser;
		DatabaseAdmin.adminPassword = adminPassword;
		new DatabaseAdmin();
		
		// Assign test mode, URIs and passwords
		derbyPassword = newDerbyPassword;
		derbyUsername = newDerbyUser;
		testMode = boolTestMode;
		
		// The URL uses newDerbyPath directly; databasePath is also updated so the null check in
		// exportAndImportAll sees the same path.
		String password = FileCrypto.encrypt(newDerbyPassword);
		databasePath = newDerbyPath;
		jdbcUrl = derbyUrlPrefix + newDerbyPath + derbyUrlSuffix + password;
 	}

	/**
	 * Abre conexion a la base de datos
	 * @throws SQLException error to open migration connection
	 */
	public void openMigrationConnection() throws SQLException {
		
		openConnection();
		// Opens the Derby source first and then the target with the admin credentials. Autocommit
		// is off, so on this connection only the commits the importers issue in test mode persist
		// their rows.
		migrationConnection = DriverManager.getConnection(DatabaseAdmin.getJdbcUrl(),
				DatabaseAdmin.adminUser, DatabaseAdmin.adminPassword);
		migrationConnection.setAutoCommit(false);
	}
	
	/**
	 * Abre conexion a la base de datos
	 * @throws SQLException error to open db connection
	 */
	public void openConnection() throws SQLException {

		connection = DriverManager.getConnection(jdbcUrl);
	}

	/**
	 * Cierra conexion a la base de datos
	 * @throws SQLException closing resources error
	 */
	public void closeResources() throws SQLException {

		// The migration connection is only closed here in test mode
		if(testMode) {
			if (migrationConnection != null && !migrationConnection.isClosed()) {
				migrationConnection.close();
			}
		}
		// Outside test mode migrationConnection may be the Flyway context's connection, which
		// stays open; the Derby connection is closed in every mode.
		closeConnection();
	}

	/**
	 * Cierra conexion a la base de datos
	 * @throws SQLException closing connection error
	 */
	public void closeConnection() throws SQLException {

		// Checks for null and for an already closed connection, so calling this twice or before
		// openConnection does nothing.
		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
	}

	/**
	 * Exporta un fichero csv desde la base de datos
	 * @param tableName Nombre de la tabla origen
	 * @param csvFileName Fichero destino
	 * @return Numero de linieas en el fichero csv
	 * @throws SQLException
	 * @throws IOException
	 */
	public long exportTable(
			final String tableName, final String csvFileName)
					throws SQLException, IOException {

		// Cleanup
		if (Files.exists(Path.of(csvFileName))) {
			// Any existing file is deleted first so the export writes a new file.
			Files.delete(Path.of(csvFileName));
		}

		// Positions 2 to 4 receive the table name, target file and separator; null keeps Derby's
		// default character delimiter, and UTF-8 sets the file encoding.
		exportStatement = connection.prepareCall(
				"CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (query, ?, ?, ?, null, 'UTF-8')");
		exportStatement.setString(1, tableName);
		exportStatement.setString(2, csvFileName);
		exportStatement.setString(3, csvSeparator);
		exportStatement.execute();

		// The count is of text lines, so a value with an embedded line break adds an extra line;
		// an empty result gives 0.
		return Files.lines(Path.of(csvFileName), StandardCharsets.UTF_8).count();
	}


	/**
	 * Exporta un fichero csv desde la base de datos
	 * @param queryStr String para lanzar el query
	 * @param csvFileName Path destino csv file
	 * @return Numero de linieas en el fichero csv
	 * @throws SQLException
	 * @throws IOException
	 */
	public long exportQuery(
			final String queryStr, final String csvFileName)
					throws SQLException, IOException {

		// Cleanup
		if (Files.exists(Path.of(csvFileName))) {
			Files.delete(Path.of(csvFileName));
		}

		// SYSCS_EXPORT_QUERY runs queryStr on the Derby connection and writes each result row as
		// one separated record; the null character delimiter keeps Derby's default double quote,
		// which readCsv honours.
		exportStatement = connection.prepareCall(
				"CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY (?, ?, ?, null, 'UTF-8')");
		exportStatement.setString(1, queryStr);
		exportStatement.setString(2, csvFileName);
		exportStatement.setString(3, csvSeparator);
		exportStatement.execute();

		return Files.lines(Path.of(csvFileName), StandardCharsets.UTF_8).count();
	}

	/**
	 * Exporta un fichero csv desde la base de datos
	 * @param queryStr String para lanzar el query
	 * @param csvFileName Path destino csv file
	 * @param imgFolderName Path destino imagenes
	 * @return Numero de linieas en el fichero csv
	 * @throws SQLException
	 * @throws IOException
	 */
	public long exportQueryWithLobs(
			final String queryStr,
			final String csvFileName, final String imgFolderName)
					throws SQLException, IOException {

		// Cleanup
		if (Files.exists(Path.of(csvFileName))) {
			Files.delete(Path.of(csvFileName));
		}

		// The LOB path is deleted too, so the placeholder created by newTempPath is gone before
		// the export writes it.
		if (Files.exists(Path.of(imgFolderName))) {
			Files.delete(Path.of(imgFolderName));
		}

		// The fourth parameter names the single external file that receives all LOB data for the
		// query, not a directory.
		exportStatement = connection.prepareCall(
				"CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY_LOBS_TO_EXTFILE(?, ?, ?, null, 'UTF-8', ?)");

        exportStatement.setString(1, queryStr);
        exportStatement.setString(2, csvFileName);
        exportStatement.setString(3, csvSeparator);
        exportStatement.setString(4, imgFolderName);
        exportStatement.execute();

		return Files.lines(Path.of(csvFileName), StandardCharsets.UTF_8).count();
	}

	/**
	 * Calls query and returns the first column of the first row as
	 * an int value
	 * @param prepareStatement Prepared statement
	 * @return First column of first row as int
	 * @throws SQLException
	 */
	static int queryInt(final PreparedStatement prepareStatement) throws SQLException {
		// Returns 0 both when no row comes back and when the first column is SQL NULL, because
		// getInt maps NULL to 0.
		ResultSet resultSet = prepareStatement.executeQuery();

		if (resultSet.next()) {
			return resultSet.getInt(1);
		}

		return 0;
	}

	/**
	 * Calls query and returns true if the first value in the result
	 * set is > 0
	 * @param prepareStatement
	 * @return boolean value true if value > 0
	 * @throws SQLException
	 */
	static boolean queryExists(final PreparedStatement prepareStatement) throws SQLException {
		ResultSet resultSet = prepareStatement.executeQuery();

		// No row, a NULL value (read as 0) or a non-positive value all give false; for example, a
		// count of 1 gives true.
		if (resultSet.next() && resultSet.getInt(1) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Calls query and returns the first column of the first row as
	 * a Long value
	 * @param prepareStatement Prepared statement
	 * @return First column of first row as Long
	 * @throws SQLException
	 */
	static Long queryLong(final PreparedStatement prepareStatement) throws SQLException {
		ResultSet resultSet = prepareStatement.executeQuery();

		if (resultSet.next()) {
			// A row holding SQL NULL gives 0L, not null; null means only that there was no row.
			return resultSet.getLong(1);
		}

		return null;
	}

	/**
	 * Calls query and returns the first column of the first row as
	 * a String value
	 * @param prepareStatement Prepared statement
	 * @return First column of first row as String
	 * @throws SQLException
	 */
	static String queryString(final PreparedStatement prepareStatement) throws SQLException {
		ResultSet resultSet = prepareStatement.executeQuery();

		if (resultSet.next()) {
			// Null means either no row or a NULL value, and callers cannot tell which.
			return resultSet.getString(1);
		}

		return null;
	}

	/**
	 * Abrir y leer el fichero csv
	 * @param reportFileName String con el nombre del fichero CSV
	 * @return Lineas del fichero en un estructura [row][column]
	 * @throws IOException
	 * @throws CsvException
	 */
	static List<String[]> readCsv(final String reportFileName) throws IOException, CsvException {

		// Parser definition
		CSVParser parser = new CSVParserBuilder()
				.withSeparator(csvSeparator.charAt(0))
				.withIgnoreQuotations(false)
				.withEscapeChar('\0')
				.build();

		List<String[]> reportLines = new LinkedList<>();

		// The separator is the first character of csvSeparator. Quotes are honoured, so Derby's
		// double-quoted values may contain the separator or line breaks, and the NUL escape
		// character means backslashes are kept as data.
		try (BufferedReader bufferedReader =
				Files.newBufferedReader(Paths.get(reportFileName),
						StandardCharsets.UTF_8);
				CSVReader csvReader = new CSVReaderBuilder(bufferedReader)
				.withCSVParser(parser)
				.build();		) {

			// Reads every record into memory at once; an empty file gives an empty list, and both
			// readers close when the block ends.
			reportLines = csvReader.readAll();

		}

		return reportLines;
	}

	/**
	 * Trim si es un numero, 0 si es vacio o nulo
	 * @param value Valor del fichero
	 * @return value in String format
	 */
	static String trimOrZero(final String value) {

		// Only the exact empty string and the literal text null map to "0". Whitespace is checked
		// before trimming, so " 7 " becomes "7" but "   " becomes an empty string.
		if("".equals(value) || "null".equals(value)) {
			return "0";
		}

		return value.trim();
	}

	/**
	 * Return the location of the n-th occurrence of the first character
	 * of a pattern within a string, counting from the end
	 * @param str
	 * @param strPattern
	 * @param desiredOccurrence
	 * @return the location of the n-th occurrence of a pattern
	 */
	static int lastIndexOfNth(String str, String strPattern, int desiredOccurrence) {
	    // Only the first character of strPattern is matched, scanning from the end. Example: for
	    // "a/b/c" and "/", occurrence 1 gives 3, occurrence 2 gives 1, and occurrence 3 gives -1.
	    int occurrenceIndex = 0;
	    for (int index = str.length() - 1; index >= 0; index--) {
	        if (str.charAt(index) == strPattern.charAt(0)) {
	             occurrenceIndex++;
	             if (occurrenceIndex == desiredOccurrence)
	               return index;
	        }
	    }

	    // Also reached when desiredOccurrence is 0 or negative, because the counter is already 1
	    // at the first match.
	    return -1;
	}

	static Long findRemappedId(Long derbyId) {
		// Returns null for ids that are not keys in the map; remappedIds must already be built.
		return remappedIds.get(derbyId);
	}

	public void handle(Event event, Context context) {
		// Flyway's entry point; all work goes through handleMigrationEvent.
		handleMigrationEvent(event, context);
	}

	/**
	 * Unchecked wrapper that lets the checked SQL, I/O and CSV exceptions leave the callback with
	 * their cause kept.
	 */
	public class MigrationException extends RuntimeException {
		private static final long serialVersionUID = 5813501404213180233L;

		public MigrationException(final Throwable cause) {
			super(cause);
		}
	}
}
