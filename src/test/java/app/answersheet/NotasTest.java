/*
 * Drives the running desktop application through its Swing components to check the outputs made
 * for a corrected exam. These outputs are the PDF reports, the exported per-student HTML, the
 * mailed results, the statistics slides and workbook, the answer sheet view and the course grade
 * listing. All tests share one application window, one schema and one temporary folder, set up
 * once in abrir. Each test opens its dialog from the main window and closes it with btnSalir, so
 * the next one starts from the main window. Rows that one test inserts remain in the shared
 * schema, so row lookups do not assume a fixed count.
 */
package app.answersheet;

import static app.answersheet.Ui.componente;
import static app.answersheet.Ui.escribir;
import static app.answersheet.Ui.pulsar;
import static app.answersheet.Ui.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.mail.internet.MimeMessage;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.components.AplDateField;
import com.midanix.tcap.db.repository.ExamenRepository;
import com.midanix.tcap.db.repository.NotaRepository;
import com.midanix.tcap.gui.main.LoggedInMainWindow;
import com.midanix.tcap.gui.main.TCap;

import app.dto.CourseOption;
import app.dto.ExamSession;
import app.enums.IdentificationType;
import app.enums.TipoPregunta;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;
import app.exam2.ExamUtils.SheetTemplate;

/**
 * Notas de la prueba corregida (Ana 10, Bea 1,67, Carlos 5 con las hojas de CorreccionTest) desde la ventana principal:
 * el listado de notas en PDF, los ficheros de resultados de cada alumno, las estadísticas con su gráfica y el listado de
 * notas del curso (una prueba: ListadoNotas; siete: ListadoNotasHorizontal; trece: aviso; un rango sin pruebas: sin datos);
 * las estadísticas en Excel, el orden de las notas y la hoja de respuestas de Ana desde la ficha de alumnos.
 */
class NotasTest {

	/**
	 * Schema name used both to open the application and for the direct JDBC inserts in
	 * listadoDeNotasDelCurso.
	 */
	private static final String ESQUEMA= "tcap_test_h20_notas";
	private static TCap tcap;
	private static Path carpeta;

	/**
	 * Runs once before all tests. It opens the logged-in window on its own schema, seeds it
	 * through CorreccionDatos, and writes three answer sheets into a temporary folder. It then
	 * runs generarExamen on that folder for course 1 and exam 1, so every test finds the exam
	 * already processed.
	 */
	@BeforeAll
	static void abrir() throws Exception {
		tcap= LoggedInMainWindow.open(ESQUEMA);
		CorreccionDatos.crear(ESQUEMA);
		carpeta= Files.createTempDirectory("h20_notas");
		CorreccionDatos.hoja(carpeta, "hoja1", "11111111", 1, "A,B,C");
		// The trailing empty entry is this sheet's blank answer, which the single blank expected
		// for it in the reports relies on.
		CorreccionDatos.hoja(carpeta, "hoja2", "22222222", 2, "A,B,");
		CorreccionDatos.hoja(carpeta, "hoja5", "7", 1, "A,B,A");
		final ExamenRepository examenes= TCap.springContext.getBean(ExamenRepository.class);
		examenes.generarExamen(new ProcessAdapter<>(), new CourseOption(1L, "2026"), new ExamSession(1L, LocalDate.now()),
				carpeta.toString(), IdentificationType.DI, SheetTemplate.HR_120x3, null, null, null, null,
				examenes.getFormulaByExamen(1L), false, false);
	}

	@Test
	void notasEnPdfYFicherosDeResultados() throws Exception {
		pulsar(LoggedInMainWindow.buscar(tcap, "btnNotas"));
		esperarPrueba();
		final File pdf= carpeta.resolve("notas.pdf").toFile();
		escribir("texFichero", pdf.getPath());
		pulsar(componente("btnGuardar"));
		responder("El informe se ha guardado", 0);
		final String texto= texto(pdf);
		// Lines are matched as whole strings, so any change in column order, spacing or decimal
		// format of the PDF report breaks the check.
		assertTrue(texto.contains("22222222B Dos, Bea 2 1 1 1 1.67") && texto.contains("33333333C Tres, Carlos 1 2 0 1 5.00")
				&& texto.contains("11111111A Uno, Ana 1 3 0 0 10.0"), texto);

		final Path destino= Files.createTempDirectory("h20_exportados");
		// The export writes one HTML file per graded student into the chosen folder, named after
		// the exam description and the identity number.
		pulsar(componente("btnExportar"));
		final JFileChooser selector= selector();
		// The chooser is driven on the event dispatch thread, where Swing components must be
		// changed.
		Ui.enEdt(() -> {
			selector.setSelectedFile(destino.toFile());
			selector.approveSelection();
			return null;
		});
		responder("Se han exportado 3 ficheros", 0);
		final String ana= Files.readString(destino.resolve("Parcial_11111111A.html"));
		assertTrue(ana.contains("Uno, Ana") && ana.contains("10.00") && ana.contains("Aciertos 3"), ana);
		pulsar(componente("btnSalir"));
	}

	@Test
	void correoConElResultadoDeCadaAlumno() throws Exception {
		// Ana y Bea tienen correo, Carlos no; luego la vía Gmail/OAuth2 acaba en la negativa del inicio de sesión
		final GreenMail smtp= new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// A local GreenMail SMTP server is started on port 0, so it takes a free port, and
		// getSmtp().getPort() then reads the port it actually got.
		smtp.start();
		try {
			// Plain SMTP with no security, pointed at the local server.
			ExamConfig.getInstance().setConnectionType(ExamUtils.MailSecurity.NINGUNO);
			ExamConfig.getInstance().setServer("127.0.0.1");
			ExamConfig.getInstance().setPort(String.valueOf(smtp.getSmtp().getPort()));
			ExamConfig.getInstance().setSender("docente@tcap.test");
			pulsar(LoggedInMainWindow.buscar(tcap, "btnNotas"));
			esperarPrueba();
			pulsar(componente("btnCorreo"));
			// Only students with an address are mailed, and the dialog reports the one without.
			responder("Se ha enviado el correo a 2 alumnos.\nAlumnos sin correo: 1", 0);
			final MimeMessage[] recibidos= smtp.getReceivedMessages();
			assertEquals(2, recibidos.length);
			final String correos= GreenMailUtil.getWholeMessage(recibidos[0]) + GreenMailUtil.getWholeMessage(recibidos[1]);
			// The checks require both recipient addresses, both grades and the PDF attachment name
			// to appear across the two received messages.
			assertTrue(smtp.getUserManager().hasUser("bea@tcap.test") && smtp.getUserManager().hasUser("ana@tcap.test")
					&& correos.contains("1.67") && correos.contains("10.00") && correos.contains("filename=nota_Parcial.pdf"), correos);
			// Con el fichero de secretos que pide el inicio de sesión, la negativa es la del servicio
			Files.writeString(Files.createDirectories(Paths.get(System.getProperty("user.home"), ".tcap")).resolve("client_secret.json"), "{}");
			ExamConfig.getInstance().setConnectionType(ExamUtils.MailSecurity.OAUTH2);
			pulsar(componente("btnCorreo"));
			responder("No hay servicio de inicio de sesión de Google", 0);
			// The count stays at 2, which shows the failed sign-in sent nothing.
			assertEquals(2, smtp.getReceivedMessages().length);
			pulsar(componente("btnSalir"));
		} finally {
			ExamConfig.getInstance().setConnectionType(ExamUtils.MailSecurity.NINGUNO);
			smtp.stop();
		}
	}

	@Test
	void estadisticasDeLaPrueba() throws Exception {
		pulsar(LoggedInMainWindow.buscar(tcap, "btnNotas"));
		esperarPrueba();
		pulsar(componente("btnEstadisticas"));
		final JTextField fichero= componente(JDialog.class, "texFichero");
		final File pptx= carpeta.resolve("estadisticas.pptx").toFile();
		Ui.enEdt(() -> {
			fichero.setText(pptx.getPath());
			return null;
		});
		pulsar(componente(JDialog.class, "btnGuardar"));
		responder("guardado", 0);
		// Gráfica y totales por pregunta (en el orden del modelo 1; Bea, modelo 2, falla la 1 y deja la 2 en blanco; Carlos falla la 3), con las veces
		// que se marcó cada opción
		try (XMLSlideShow diapositivas= new XMLSlideShow(Files.newInputStream(pptx.toPath()))) {
			final StringBuilder texto= new StringBuilder();
			// Text from every text shape is joined with '|', so the expected run depends on the
			// order of the shapes on the slides as well as on their values.
			diapositivas.getSlides().forEach(d -> d.getShapes().forEach(f -> texto.append(f instanceof XSLFTextShape ? ((XSLFTextShape) f).getText() + "|" : "")));
			assertTrue(diapositivas.getSlides().size() == 2 && texto.toString().contains("|1|2|0|1|3|[2, 1, 0]|2|2|1|0|3|[0, 2, 0]|3|2|0|1|3|[1, 0, 2]||Total|6|1|2|"), texto.toString());
		}
		pulsar(componente(JDialog.class, "btnSalir"));
		pulsar(componente("btnSalir"));
	}

	@Test
	void estadisticasEnExcel() throws Exception {
		// Con tres alumnos el botón de Excel avisa (pide 8); el repositorio, llamado como lo llama el diálogo, rellena la
		// plantilla: alumnos, aprobados y notas; por pregunta aciertos, blancos, fallos, dificultad y discriminación (las
		// mitades: Ana arriba, Bea abajo)
		pulsar(LoggedInMainWindow.buscar(tcap, "btnNotas"));
		esperarPrueba();
		pulsar(componente("btnEstadisticas"));
		pulsar(componente(JDialog.class, "btnGenerarEstadisticas"));
		responder("al menos 8", 0);
		pulsar(componente(JDialog.class, "btnSalir"));
		pulsar(componente("btnSalir"));
		final ExamenRepository examenes= TCap.springContext.getBean(ExamenRepository.class);
		final File xlsx= carpeta.resolve("estadisticas.xlsx").toFile();
		examenes.importRows(new CourseOption(1L, "2026"), examenes.findExamenWithFormula(1L).orElse(null),
				examenes.getFormulaByExamen(1L), examenes.getExamenGrid(1L), xlsx.getPath(), "./etc/TCap.xlsx");
		try (Workbook libro= WorkbookFactory.create(xlsx)) {
			// Locale.ROOT keeps '.' as the decimal separator, so the expected strings do not
			// depend on the machine's locale.
			final DataFormatter formato= new DataFormatter(Locale.ROOT);
			final Sheet notas= libro.getSheetAt(0);
			// Reads four cells at fixed positions of the first sheet: rows 3 and 5 of the second
			// column, and row 8 in the first and seventh columns. The template layout must keep
			// these cells there.
			assertEquals("3 2 Dos, Bea 1.666667", formato.formatCellValue(notas.getRow(3).getCell(1)) + " "
					+ formato.formatCellValue(notas.getRow(5).getCell(1)) + " " + formato.formatCellValue(notas.getRow(8).getCell(0))
					+ " " + formato.formatCellValue(notas.getRow(8).getCell(6)));
			final StringBuilder preguntas= new StringBuilder();
			// Rows 3 to 5 of the second sheet hold one question each, and every cell is printed
			// with two decimals; the expected string has six values per row.
			for (int i= 3; i <= 5; i++) {
				for (Cell c : libro.getSheetAt(1).getRow(i)) {
					preguntas.append(String.format(Locale.ROOT, "%.2f ", c.getNumericCellValue()));
				}
			}
			assertEquals("1.00 2.00 0.00 1.00 0.67 1.00 2.00 2.00 1.00 0.00 0.67 1.00 3.00 2.00 0.00 1.00 0.67 0.00 ", preguntas.toString());
		}
	}

	@Test
	void hojaDeRespuestasDesdeLaFichaDelAlumno() throws Exception {
		// Alumnos: Uno, Ana (la última del curso), pestaña de notas, el botón de la hoja en la fila de la prueba "Parcial"
		pulsar(LoggedInMainWindow.buscar(tcap, "btnAlumnos"));
		final JTextField apellidos= componente("texApellidos");
		// btnUltimo moves the form to the last student, and the wait checks the surname before
		// going on.
		pulsar(componente("btnUltimo"));
		Ui.esperar(() -> "Uno".equals(apellidos.getText()), "no se muestra Ana");
		final JTabbedPane pestanas= componente("tabbedPane");
		final JTable notas= Ui.enEdt(() -> {
			pestanas.setSelectedComponent(LoggedInMainWindow.buscar(pestanas, "pnlNotas"));
			return LoggedInMainWindow.buscar(pestanas, "tblNotas");
		});
		Ui.esperar(() -> notas.getRowCount() > 0, "sin notas");
		// La fila de la prueba (otras pruebas pueden haber dejado más notas de Ana) y un clic en su celda de la hoja
		final Rectangle celda= Ui.enEdt(() -> {
			int f= 0;
			while (!"Parcial".equals(notas.getValueAt(f, 1))) {
				f++;
			}
			// Column 1 holds the exam description and column 7 is the cell whose click opens the
			// sheet. The rectangle is taken on the event thread and reused for the clicks.
			return notas.getCellRect(f, 7, true);
		});
		// A press followed by a release, queued in order on the event thread at the centre of the
		// cell, imitates a left click there.
		for (int tipo : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			SwingUtilities.invokeLater(() -> notas.dispatchEvent(new MouseEvent(notas, tipo, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, (int) celda.getCenterX(), (int) celda.getCenterY(), 1, false, MouseEvent.BUTTON1)));
		}
		final AtomicReference<JFrame> hoja= new AtomicReference<>();
		// Polls all frames until one titled as the answer sheet of the expected student is
		// showing.
		Ui.esperar(() -> {
			Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "Resultados de Uno, Ana".equals(f.getTitle()))
					.forEach(f -> hoja.set((JFrame) f));
			return hoja.get() != null;
		}, "no se abre la hoja de respuestas");
		final String texto= Ui.enEdt(() -> {
			// The frame is disposed before its document is read; dispose releases the window but
			// keeps the component tree available for reading.
			hoja.get().dispose();
			return ((XHTMLPanel) ((FSScrollPane) hoja.get().getContentPane().getComponent(0)).getViewport().getView())
					.getDocument().getDocumentElement().getTextContent();
		});
		// Nota, modelo y cuentas de Ana, y por pregunta lo marcado y lo correcto
		assertTrue(texto.contains("Parcial (2026-03-10)Uno, Ana (11111111A)Nota: 10.00 - Modelo 1 - Aciertos 3, Fallos 0, En blanco 0")
				&& texto.contains("1AA2BB3CC"), texto);
		pulsar(componente("btnSalir"));
	}

	@Test
	void ordenDeLasNotas() {
		// Por DNI; con "Mostrar el nombre", por apellidos y nombre
		final NotaRepository notas= TCap.springContext.getBean(NotaRepository.class);
		final CourseOption curso= new CourseOption(1L, "2026");
		final ExamSession examen= new ExamSession(1L, LocalDate.now());
		// Without mostrarNombre, the order is the national id from the query. With it, the
		// collated full-name sort gives the surnames in alphabetical order.
		assertEquals(List.of("Uno", "Dos", "Tres"), notas.findResultadosRanking(curso, examen, false, false, false).stream()
				.map(n -> n.getSurnames()).collect(Collectors.toList()));
		assertEquals(List.of("Dos", "Tres", "Uno"), notas.findResultadosRanking(curso, examen, true, false, false).stream()
				.map(n -> n.getSurnames()).collect(Collectors.toList()));
	}

	@Test
	void listadoDeNotasDelCurso() throws Exception {
		pulsar(LoggedInMainWindow.buscar(tcap, "btnListadoNotas"));
		final JComboBox<?> cursos= componente("cmbCurso");
		// Waits for the course combo box to be filled before saving.
		Ui.esperar(() -> cursos.getSelectedIndex() != -1, "sin curso");
		final File pdf= carpeta.resolve("listado.pdf").toFile();
		escribir("texFichero", pdf.getPath());
		pulsar(componente("btnGuardar"));
		responder("El informe se ha guardado", 0);
		// At this point only the first exam exists in the course, so only its date may appear in
		// the listing.
		assertTrue(texto(pdf).contains("10/03"));
		assertTrue(!texto(pdf).contains("16/03"));
		// Solo las pruebas de desarrollo: la de test no entra
		final JComboBox<?> tipos= componente("cmbTipo");
		Ui.enEdt(() -> {
			tipos.setSelectedItem(TipoPregunta.DESARROLLO);
			return null;
		});
		escribir("texFichero", carpeta.resolve("desarrollo.pdf").toString());
		pulsar(componente("btnGuardar"));
		// With DESARROLLO, the state filter removes the only exam, so the listing has no data.
		responder("No hay datos", 0);
		Ui.enEdt(() -> {
			// Resets the type so the later steps list every exam again.
			tipos.setSelectedItem(TipoPregunta.NINGUNO);
			return null;
		});

		// Seis pruebas más con notas (del 11 al 16 de marzo): siete fechas van al listado horizontal
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			for (int e= 2; e <= 7; e++) {
				// Exam e gets day 9 + e of the month, so e = 2 to 7 adds six consecutive days
				// after the first exam, and each grade equals the exam id for student 1 in course
				// 1.
				st.execute("INSERT INTO examen (id, fecha, descripcion, estado, curso_id) VALUES (" + e + ", '2026-03-" + (9 + e) + "', 'P" + e + "', 'O', 1)");
				st.execute("INSERT INTO nota (nota, examen_id, alumno_id, curso_id) VALUES (" + e + ", " + e + ", 1, 1)");
			}
		}
		final File ancho= carpeta.resolve("listado7.pdf").toFile();
		escribir("texFichero", ancho.getPath());
		pulsar(componente("btnGuardar"));
		responder("El informe se ha guardado", 0);
		assertTrue(texto(ancho).contains("16/03"), texto(ancho));

		// Trece fechas son demasiadas: el aviso del programa
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			// Six more exams bring the count of dates to thirteen, one above the limit of twelve
			// that the dialog reports.
			for (int e= 8; e <= 13; e++) {
				st.execute("INSERT INTO examen (id, fecha, descripcion, estado, curso_id) VALUES (" + e + ", '2026-03-" + (9 + e) + "', 'P" + e + "', 'O', 1)");
				st.execute("INSERT INTO nota (nota, examen_id, alumno_id, curso_id) VALUES (" + e + ", " + e + ", 1, 1)");
			}
		}
		escribir("texFichero", carpeta.resolve("listado13.pdf").toString());
		pulsar(componente("btnGuardar"));
		responder("No se pueden elegir más de 12 fechas", 0);

		// Un rango de fechas sin pruebas
		final AplDateField desde= componente("texFechaDesde");
		Ui.enEdt(() -> {
			// Moves the start date about 400 days ahead so that no exam falls in the range. The
			// product 400 × 24 × 3600 × 1000 = 34,560,000,000 ms is computed in long because it
			// exceeds the int range.
			desde.setValue(new Date(System.currentTimeMillis() + 400L * 24 * 3600 * 1000));
			return null;
		});
		escribir("texFichero", carpeta.resolve("vacio.pdf").toString());
		pulsar(componente("btnGuardar"));
		responder("No hay datos", 0);
		pulsar(componente("btnSalir"));
	}

	/** Selector de ficheros abierto */
	private static JFileChooser selector() throws Exception {
		final AtomicReference<JFileChooser> r= new AtomicReference<>();
		Ui.esperar(() -> {
			// Takes the first showing dialog whose first content component is a JFileChooser,
			// since the chooser has no name to search by.
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					r.set((JFileChooser) ((JDialog) w).getContentPane().getComponent(0));
					return true;
				}
			}
			return false;
		}, "sin selector de ficheros");
		return r.get();
	}

	/**
	 * Waits until the exam combo box has a selection, meaning the dialog has loaded its exams.
	 */
	private static void esperarPrueba() throws Exception {
		final JComboBox<?> examenes= componente("cmbExamen");
		Ui.esperar(() -> examenes.getSelectedIndex() != -1, "sin prueba");
	}

	/**
	 * Extracts the plain text of a PDF with PDFBox and closes the document afterwards.
	 */
	private static String texto(final File pdf) throws Exception {
		try (PDDocument documento= Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(documento);
		}
	}
}
