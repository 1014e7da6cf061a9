// Alumnos desde el botón btnAlumnos de la ventana principal abierta tras la licencia (fixture):
// ficha con la letra del DNI, búsqueda, listado, importar/exportar, mover, borrar, méritos, correo y notas.
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.LoggedInMainWindow.buscar;
import static com.midanix.tcap.gui.main.PantallaPrueba.buscarClase;
import static com.midanix.tcap.gui.main.PantallaPrueba.contestar;
import static com.midanix.tcap.gui.main.PantallaPrueba.textoDe;
import static com.midanix.tcap.gui.main.PantallaPrueba.ventana;
import static com.midanix.tcap.gui.main.PantallaPrueba.ventanas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jakarta.mail.internet.MimeMessage;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.midanix.components.AplCheckboxList;
import com.midanix.components.AplImageField;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;

import app.alumnos.DeleteStudentsDialog;
import app.alumnos.EnviarCorreoDialog;
import app.alumnos.ImportarExportarAlumnosDialog;
import app.alumnos.MoverAlumnosDialog;
import app.alumnos.StudentMeritsDialog;
import app.alumnos.importacion.ExportarAlumnosDialog;
import app.alumnos.importacion.ImportarAlumnosDialog;
import app.exam2.ExamConfig;
import app.report.StudentListReport;
import app.report.StudentMeritListReport;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlumnosTest {

	/**
	 * Schema used by LoggedInMainWindow.open and by the JDBC helpers sql and contar.
	 */
	static final String ESQUEMA= "tcap_test_h16_alumnos";
	/**
	 * Time limit for each esperar poll loop: 30 seconds.
	 */
	private static final long ESPERA_MS= 30_000;

	/**
	 * Main window opened once by abrir and kept for all tests.
	 */
	static TCap tcap;
	/**
	 * Student form opened from btnAlumnos; boton, texto and esperarEstado look up controls in it.
	 */
	static AlumnoForm ficha;

	@BeforeAll
	static void abrir() throws Exception {
		// Opens the main window on the test schema, leaving in ExamConfig the group that the
		// course inserts below use.
		tcap= LoggedInMainWindow.open(ESQUEMA);
		// Adds one centre and one subject with courses 2025A and 2025B in the session's group, and
		// sets the per-course student limit in dbinfo to 4.
		sql("INSERT INTO centro(codigo, nombre) VALUES ('C1', 'Centro uno')",
			"INSERT INTO asignatura(codigo, nombre, centro_id) SELECT 'MAT', 'Matemáticas', id FROM centro",
			"INSERT INTO curso(codigo, asignatura_id, grupo_id) SELECT '2025A', id, " + ExamConfig.getInstance().getGroup().getId() + " FROM asignatura",
			"INSERT INTO curso(codigo, asignatura_id, grupo_id) SELECT '2025B', id, " + ExamConfig.getInstance().getGroup().getId() + " FROM asignatura",
			"UPDATE dbinfo SET alumnos= 4");
		// Lo que deja la comprobación de la licencia: máximo de alumnos por curso (dbinfo.alumnos) y la opción del DNI
		ExamConfig.getInstance().setMaxStudentsPerCourse(4);
		// Turns on the DNI check, which the first test relies on to reject a wrong letter.
		ExamConfig.getInstance().setValidarDni(true);
		pulsar(buscar(tcap, "btnAlumnos"));
		// The click runs later on the EDT, so the form is polled until its content pane is on
		// screen.
		esperar(() -> tcap.getStudentsForm() != null && tcap.getStudentsForm().getContentPane().isShowing(), "no se abre la ficha de alumnos");
		ficha= tcap.getStudentsForm();
		// btnNuevo is enabled only once the form has loaded a course.
		esperar(() -> boton("btnNuevo").isEnabled(), "la ficha no carga el curso");
	}

	@Test
	@Order(1)
	void altaConLetraDelDniYNavegacion() throws Exception {
		// The form is expected to refuse 12345678A with an invalid-DNI warning; after answering
		// it, the letter is corrected and the record saved again.
		alta("12345678A", "Ana", "Zamora Ruiz", "ana@tcap.test");
		JDialog aviso= esperarDialogo(t -> t.contains("DNI no es válido"));
		contestar(aviso, 0);
		enEdt(() -> {
			((JTextComponent) buscar(ficha.getContentPane(), "texDni")).setText("12345678Z");
			return null;
		});
		pulsar(boton("btnGuardar"));
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		alta("87654321X", "Luis", "Abad Gil", "luis@tcap.test");
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		alta("11111111H", "Eva", "Martín Sanz", null);
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		// Each of the three students is enrolled in the form's current course when saved.
		assertEquals(3, contar("SELECT COUNT(*) FROM alumno_curso u JOIN alumno l ON l.id = u.alumno_id WHERE l.dni IN ('12345678Z', '87654321X', '11111111H')"));
		// The stored identifier is the number part of the DNI: 12345678 for 12345678Z.
		assertEquals(12345678, contar("SELECT identificador FROM alumno WHERE dni = '12345678Z'"));

		// Navigation follows surname order, not order of entry. First shows the second student
		// added, next and previous show the third, and last shows the first.
		pulsar(boton("btnPrimero"));
		esperar(() -> "Abad Gil".equals(texto("texApellidos")), "primero");
		pulsar(boton("btnSiguiente"));
		esperar(() -> "Martín Sanz".equals(texto("texApellidos")), "siguiente");
		pulsar(boton("btnUltimo"));
		esperar(() -> "Zamora Ruiz".equals(texto("texApellidos")), "último");
		pulsar(boton("btnAnterior"));
		esperar(() -> "Martín Sanz".equals(texto("texApellidos")), "anterior");
	}

	@Test
	@Order(2)
	void editarFotoClaveDuplicadaBuscarYBorrar() throws Exception {
		// Modificar (con foto elegida con el selector de ficheros) el alumno que se está viendo: Martín Sanz
		File imagen= File.createTempFile("h16_foto", ".png");
		// A 60x80 image written to a temporary PNG, to be picked with the file chooser.
		BufferedImage bi= new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		bi.getGraphics().fillOval(10, 10, 40, 60);
		ImageIO.write(bi, "png", imagen);
		// Edits the student still on screen after the navigation, the third one added.
		pulsar(boton("btnEditar"));
		esperar(() -> buscar(ficha.getContentPane(), "texMovil").isEnabled(), "edición");
		enEdt(() -> {
			((JTextComponent) buscar(ficha.getContentPane(), "texMovil")).setText("600111222");
			return null;
		});
		// insertImage opens a modal chooser, so it is started with invokeLater and the dialog is
		// found afterwards.
		SwingUtilities.invokeLater(() -> ((AplImageField) buscar(ficha.getContentPane(), "imgFoto")).getPopupMenu().insertImage());
		// The chooser is matched loosely on any of three words in its title.
		JDialog selector= esperarDialogo(t -> t.contains("foto") || t.contains("Abrir") || t.contains("imagen"));
		enEdt(() -> {
			JFileChooser fc= buscarClase(selector.getContentPane(), JFileChooser.class);
			fc.setSelectedFile(imagen);
			fc.approveSelection();
			return null;
		});
		pulsar(boton("btnGuardar"));
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		assertEquals("600111222", texto("texMovil"));
		// The photo is stored in alu_imagen under the student's id.
		assertEquals(1, contar("SELECT COUNT(*) FROM alu_imagen i JOIN alumno l ON l.id = i.id WHERE l.dni = '11111111H'"));

		// Error que la ficha comprueba: cambiar el DNI por uno cuyo número es el identificador de otro alumno
		pulsar(boton("btnEditarClave"));
		esperar(() -> buscar(ficha.getContentPane(), "texDni").isEnabled(), "edición de la clave");
		enEdt(() -> {
			((JTextComponent) buscar(ficha.getContentPane(), "texDni")).setText("87654321X");
			return null;
		});
		pulsar(boton("btnGuardar"));
		JDialog duplicado= esperarDialogo(t -> t.contains("Ya existe un alumno"));
		contestar(duplicado, 0);
		// The student keeps its original DNI after the refusal.
		assertEquals(1, contar("SELECT COUNT(*) FROM alumno WHERE dni = '11111111H'"));
		esperar(() -> boton("btnSalir").isEnabled(), "salir");
		pulsar(boton("btnSalir"));
		// Leaving with unsaved changes asks whether to save. The answer is option 1, and the form
		// must return to CONSULTA with nothing changed.
		contestar(esperarDialogo(t -> t.contains("guardar")), 1);
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);

		// Buscar por nombre y abrir el elegido
		pulsar(boton("btnBuscar"));
		JDialog busqueda= esperarDialogo(t -> t.contains("Buscar"));
		// A lowercase fragment of a surname is typed, and exactly one result row is expected.
		enEdt(() -> {
			((JTextComponent) buscar(busqueda.getContentPane(), "texDescripcion")).setText("zamo");
			((AbstractButton) buscar(busqueda.getContentPane(), "btnMostrar")).doClick();
			return null;
		});
		JTable resultado= buscar(busqueda.getContentPane(), "tblResultado");
		esperar(() -> resultado.getRowCount() == 1, "resultado de la búsqueda");
		// A double click (click count 2) at 5,5 on the first result row opens that student in the
		// form. It is sent with invokeLater, like every action that may involve a modal dialog.
		SwingUtilities.invokeLater(() -> resultado.dispatchEvent(new MouseEvent(resultado, MouseEvent.MOUSE_CLICKED,
			System.currentTimeMillis(), 0, 5, 5, 2, false)));
		esperar(() -> "Zamora Ruiz".equals(texto("texApellidos")), "la ficha muestra el alumno buscado");

		// Borrar el alumno (sólo está en este curso: se pregunta si se borra también el alumno)
		pulsar(boton("btnBorrar"));
		contestar(esperarDialogo(t -> t.contains("¿Desea borrar el alumno?")), 0);
		contestar(esperarDialogo(t -> t.contains("no está en ningún otro curso") && t.contains("¿Desea borrar también sus datos")), 0);
		esperar(() -> !"Zamora Ruiz".equals(texto("texApellidos")), "el alumno borrado deja de verse");
		// The student row itself is gone, not only the enrolment.
		assertEquals(0, contar("SELECT COUNT(*) FROM alumno WHERE dni = '12345678Z'"));
	}

	@Test
	@Order(3)
	void listadoPdf() throws Exception {
		File pdf= new File(System.getProperty("java.io.tmpdir"), "h16_listado_alumnos.pdf");
		// Deleting any earlier file first keeps a stale PDF from passing the check.
		pdf.delete();
		pulsar(boton("btnListado"));
		StudentListReport listado= ventana(StudentListReport.class);
		// Waits until the report has selected a course past index 0.
		esperar(() -> ((JComboBox<?>) buscar(listado.getContentPane(), "cmbCurso")).getSelectedIndex() > 0, "curso del listado");
		enEdt(() -> {
			((JTextComponent) buscar(listado.getContentPane(), "texFichero")).setText(pdf.getPath());
			return null;
		});
		pulsar(buscar(listado.getContentPane(), "btnGuardar"));
		contestar(esperarDialogo(t -> t.contains("guardado")), 0);
		pulsar(buscar(listado.getContentPane(), "btnSalir"));
		try (PDDocument doc= Loader.loadPDF(pdf)) {
			String texto= new PDFTextStripper().getText(doc);
			// Two students remain in the form's course after the deletion, so the total reads 2.
			assertTrue(texto.contains("87654321X") && texto.contains("11111111H") && texto.contains("Total: 2 alumnos"), texto);
		}
	}

	@Test
	@Order(4)
	void importarCsvYXlsx() throws Exception {
		File csv= File.createTempFile("h16_alumnos", ".csv");
		// Four rows with a ';' separator. The third row is an existing student, the second has an
		// empty email, and the fourth is the row marked during review.
		Files.writeString(csv.toPath(), "dni;nombre;apellidos;correo\n22222222J;Carlos;Pérez Díaz;carlos@tcap.test\n"
			+ "33333333P;Marta;López Vega;\n87654321X;Luis;Abad Gil;luis@tcap.test\n44444444B;Pablo;Ortiz Mena;pablo@tcap.test\n");
		importar("CSV", csv, "2025A", 4);
		// 2025A starts empty. Rows 1 to 3 give three enrolments, the existing student included;
		// the marked row's student is not created, and the empty email is stored as NULL.
		assertEquals(3, contar("SELECT COUNT(*) FROM alumno_curso u JOIN curso k ON k.id = u.curso_id WHERE k.codigo = '2025A'"));
		assertEquals(0, contar("SELECT COUNT(*) FROM alumno WHERE dni LIKE '44444444%'"));
		assertEquals(1, contar("SELECT COUNT(*) FROM alumno WHERE dni = '33333333P' AND correo IS NULL"));

		File xlsx= File.createTempFile("h16_alumnos", ".xlsx");
		try (XSSFWorkbook libro= new XSSFWorkbook(); FileOutputStream out= new FileOutputStream(xlsx)) {
			Sheet hoja= libro.createSheet();
			// Header plus four rows with a Grupo column; 11111111H is an existing student, and the
			// fourth row's email has no @.
			String[][] filas= { { "DNI", "Grupo", "Nombre", "Apellidos", "Correo" }, { "55555555K", "G1", "Sofía", "Núñez Prieto", "sofia@tcap.test" },
				{ "66666666Q", "G1", "Jorge", "Vidal Soto", "jorge@tcap.test" }, { "11111111H", "G2", "Eva", "Martín Sanz", "" },
				{ "77777777B", "G2", "Irene", "Blanco Paz", "sin-arroba" } };
			for (int i= 0; i < filas.length; i++) {
				Row fila= hoja.createRow(i);
				for (int j= 0; j < filas[i].length; j++) {
					fila.createCell(j).setCellValue(filas[i][j]);
				}
			}
			libro.write(out);
		}
		// 2025B already holds the two students left in the form, one of them 11111111H. The two
		// new rows bring it to 4, and the row marked as wrong is not created.
		importar("XLSX", xlsx, "2025B", 4);
		assertEquals(4, contar("SELECT COUNT(*) FROM alumno_curso u JOIN curso k ON k.id = u.curso_id WHERE k.codigo = '2025B'"));
		assertEquals(0, contar("SELECT COUNT(*) FROM alumno WHERE dni = '77777777B'"));
		assertEquals(1, contar("SELECT COUNT(*) FROM alumno WHERE correo = 'sofia@tcap.test' AND nombre = 'Sofía'"));
	}

	@Test
	@Order(5)
	void exportarCsv() throws Exception {
		File csv= new File(System.getProperty("java.io.tmpdir"), "h16_exportados.csv");
		csv.delete();
		esperar(() -> boton("btnExportar").isEnabled(), "exportar");
		pulsar(boton("btnExportar"));
		ImportarExportarAlumnosDialog dialogo= ventana(ImportarExportarAlumnosDialog.class);
		enEdt(() -> {
			((JTextComponent) buscar(dialogo.getContentPane(), "texSeparador")).setText(";");
			((JTextComponent) buscar(dialogo.getContentPane(), "texFichero")).setText(csv.getPath());
			return null;
		});
		pulsar(buscar(dialogo.getContentPane(), "btnExportar"));
		ExportarAlumnosDialog datos= ventana(ExportarAlumnosDialog.class);
		JComboBox<?> cursos= buscar(datos.getContentPane(), "cmbCurso");
		// The export dialog is expected to preselect 2025B, the form's course.
		esperar(() -> "2025B".equals(String.valueOf(cursos.getSelectedItem())), "curso que se exporta");
		enEdt(() -> {
			((AbstractButton) buscar(datos.getContentPane(), "chkCorreo")).setSelected(true);
			((AbstractButton) buscar(datos.getContentPane(), "btnVerAlumnos")).doClick();
			return null;
		});
		JTable tabla= buscar(datos.getContentPane(), "tblAlumnos");
		// All four students of 2025B are listed before exporting.
		esperar(() -> tabla.getRowCount() == 4, "alumnos que se exportan");
		pulsar(buscar(datos.getContentPane(), "btnAceptar"));
		contestar(esperarDialogo(t -> t.contains("exporta")), 0);
		List<String> lineas= Files.readAllLines(csv.toPath());
		// One header line plus one line per exported student gives 5 lines.
		assertEquals(5, lineas.size(), lineas.toString());
		assertTrue(lineas.get(0).startsWith("DNI;") && lineas.get(0).contains("Correo"), lineas.get(0));
		assertTrue(lineas.stream().anyMatch(l -> l.contains("55555555K") && l.contains("sofia@tcap.test")), lineas.toString());
	}

	@Test
	@Order(6)
	void moverConLimiteDelCurso() throws Exception {
		// Mover, borrar y enviar correos se ofrecen con la ficha sin alumno (estado CLAVE)
		pulsar(boton("btnSalir"));
		esperar(() -> boton("btnMoverAlumnos").isEnabled(), "mover");
		pulsar(boton("btnMoverAlumnos"));
		MoverAlumnosDialog mover= ventana(MoverAlumnosDialog.class);
		JComboBox<?> destino= buscar(mover.getContentPane(), "cmbCursoDestino");
		AplCheckboxList<?> origen= buscar(mover.getContentPane(), "lisAlumnosOrigen");
		// The origin is 2025B with 4 students, and the destination combo offers the two courses.
		esperar(() -> origen.getModel().getSize() == 4 && destino.getItemCount() == 2, "alumnos del curso de origen");
		enEdt(() -> {
			// Selects 2025A whatever its position in the combo.
			destino.setSelectedItem(destino.getItemAt(0).toString().equals("2025A") ? destino.getItemAt(0) : destino.getItemAt(1));
			return null;
		});
		AplCheckboxList<?> lista= buscar(mover.getContentPane(), "lisAlumnosDestino");
		// 2025A holds the 3 students imported from the CSV.
		esperar(() -> lista.getModel().getSize() == 3 && buscar(mover.getContentPane(), "btnMoverDerecha").isEnabled(), "alumnos del destino");
		// Mover a Vidal Soto al curso 2025A
		enEdt(() -> {
			((AbstractButton) buscar(mover.getContentPane(), "radMover")).doClick();
			// Clears the current selection and ticks only the one entry matched by its text.
			origen.clearSelection();
			for (int i= 0; i < origen.getModel().getSize(); i++) {
				if (origen.getModel().getElementAt(i).toString().contains("Vidal")) {
					origen.setSelectedCheckboxValue(origen.getModel().getElementAt(i).toString());
				}
			}
			return null;
		});
		esperar(() -> buscar(mover.getContentPane(), "btnMoverDerecha").isEnabled(), "mover uno");
		pulsar(buscar(mover.getContentPane(), "btnMoverDerecha"));
		// One student moves, so the destination goes from 3 to 4 and the origin from 4 to 3.
		esperar(() -> lista.getModel().getSize() == 4 && origen.getModel().getSize() == 3, "el alumno pasa al destino");
		pulsar(buscar(mover.getContentPane(), "btnGuardar"));
		contestar(esperarDialogo(t -> t.contains("se han movido")), 0);
		assertEquals(1, contar("SELECT COUNT(*) FROM alumno_curso u JOIN curso k ON k.id = u.curso_id JOIN alumno l ON l.id = u.alumno_id"
			+ " WHERE k.codigo = '2025A' AND l.dni = '66666666Q'"));
		assertEquals(3, contar("SELECT COUNT(*) FROM alumno_curso u JOIN curso k ON k.id = u.curso_id WHERE k.codigo = '2025B'"));

		// Error que el diálogo comprueba: los alumnos que quedan no caben en el destino (máximo 4 por curso)
		esperar(() -> origen.getSelectedCheckboxsCount() == 3 && buscar(mover.getContentPane(), "btnMoverDerecha").isEnabled(), "origen recargado");
		Thread.sleep(1000); // el destino se recarga detrás del origen
		// After the reload, the 3 remaining origin students are all selected, and moving them
		// would take 2025A past the limit.
		pulsar(buscar(mover.getContentPane(), "btnMoverDerecha"));
		// 4 + 3 would give 7, but one of the three is already in 2025A, so 6 are listed.
		esperar(() -> lista.getModel().getSize() == 6, "destino con 6 (Abad Gil ya estaba)");
		pulsar(buscar(mover.getContentPane(), "btnGuardar"));
		// 6 exceeds the limit of 4 set in abrir, so saving is refused and 2025A keeps its 4.
		contestar(esperarDialogo(t -> t.contains("máximo de alumnos")), 0);
		assertEquals(4, contar("SELECT COUNT(*) FROM alumno_curso u JOIN curso k ON k.id = u.curso_id WHERE k.codigo = '2025A'"));
		SwingUtilities.invokeLater(mover::dispose);
	}

	@Test
	@Order(7)
	void borrarAlumnosDelCurso() throws Exception {
		esperar(() -> boton("btnBorrarAlumnos").isEnabled(), "borrar");
		pulsar(boton("btnBorrarAlumnos"));
		DeleteStudentsDialog borrar= ventana(DeleteStudentsDialog.class);
		// btnVerAlumnos is enabled once the dialog has a course.
		esperar(() -> buscar(borrar.getContentPane(), "btnVerAlumnos").isEnabled(), "curso de la baja");
		pulsar(buscar(borrar.getContentPane(), "btnVerAlumnos"));
		JTable tabla= buscar(borrar.getContentPane(), "tblAlumnos");
		// 2025B has the 3 students left after the move.
		esperar(() -> tabla.getRowCount() == 3 && buscar(borrar.getContentPane(), "btnBorrarAlumnos").isEnabled(), "alumnos del curso");
		pulsar(buscar(borrar.getContentPane(), "btnBorrarAlumnos"));
		contestar(esperarDialogo(t -> t.contains("¿Desea borrar todos")), 0);
		// All 3 enrolments of 2025B are removed, and 2025A stays at 4.
		contestar(esperarDialogo(t -> t.contains("Se han borrado 3")), 0);
		assertEquals(0, contar("SELECT COUNT(*) FROM alumno_curso u JOIN curso k ON k.id = u.curso_id WHERE k.codigo = '2025B'"));
		assertEquals(4, contar("SELECT COUNT(*) FROM alumno_curso u JOIN curso k ON k.id = u.curso_id WHERE k.codigo = '2025A'"));
		SwingUtilities.invokeLater(borrar::dispose);
	}

	@Test
	@Order(8)
	void meritosDelAlumnoYListado() throws Exception {
		// Baremo del curso 2025A: «Formación» (máximo 2 puntos) con «Curso de 20 horas» a 0,5 puntos cada uno
		sql("INSERT INTO merito(codigo, nombre, curso_id) SELECT 'FOR', 'Formación continua', id FROM curso WHERE codigo = '2025A'",
			"INSERT INTO merito_det(descripcion, orden, tipo, puntuacion_maxima, merito_id) SELECT 'Formación', 1, 'M', 2, id FROM merito",
			"INSERT INTO merito_det(descripcion, orden, tipo, puntuacion, puntuacion_maxima, merito_id) SELECT 'Curso de 20 horas', 2, 'B', 0.5, 5, id FROM merito");
		enEdt(() -> {
			JComboBox<?> cursos= buscar(ficha.getContentPane(), "cmbCurso");
			// Switches the form to 2025A whatever its position in the combo.
			cursos.setSelectedIndex(cursos.getItemAt(0).toString().equals("2025A") ? 0 : 1);
			return null;
		});
		esperar(() -> boton("btnMeritos").isEnabled(), "méritos");
		pulsar(boton("btnMeritos"));
		StudentMeritsDialog meritos= ventana(StudentMeritsDialog.class);
		// btnGuardar is enabled once the dialog shows the first student's merits.
		esperar(() -> buscar(meritos.getContentPane(), "btnGuardar").isEnabled(), "méritos del primer alumno");
		// The first AplTextField inside the scroll pane of pnlMeritos is the quantity field.
		AplTextField cantidad= buscarClase(buscarClase(buscar(meritos.getContentPane(), "pnlMeritos"), JScrollPane.class), AplTextField.class);
		// 5 cursos dan 2,5 puntos, pero el mérito no pasa de su máximo (2)
		esperar(() -> {
			cantidad.setText("5");
			for (FocusListener l : cantidad.getFocusListeners()) {
				l.focusLost(new FocusEvent(cantidad, FocusEvent.FOCUS_LOST));
			}
			return texto(meritos, "texPuntuacionTotal").startsWith("2");
		}, "total limitado al máximo");
		pulsar(buscar(meritos.getContentPane(), "btnGuardar"));
		esperar(() -> buscar(meritos.getContentPane(), "btnEditar").isEnabled(), "méritos guardados");
		// Loose check that a saved score contains a 2.
		assertEquals(1, contar("SELECT COUNT(*) FROM merito_alumno WHERE puntuaciones LIKE '%2%'"));
		String total= texto(meritos, "texPuntuacionTotal");
		SwingUtilities.invokeLater(meritos::dispose);

		String texto= listadoMeritos(new File(System.getProperty("java.io.tmpdir"), "h16_listado_meritos.pdf"), false);
		// The PDF line for 87654321X carries the capped 2.0, as does the dialog total read before
		// it was closed.
		assertTrue(texto.contains("87654321X Abad Gil, Luis 2.0") && total.startsWith("2.0"), texto);
	}

	@Test
	@Order(9)
	void correoALosAlumnosDelCurso() throws Exception {
		// Servidor SMTP de esta máquina (GreenMail) puesto en las opciones de correo. Del curso 2025A, López Vega no tiene
		// correo y Abad Gil (dado de alta en la ficha sin marcar «Enviar correos al alumno») no quiere recibirlos
		GreenMail smtp= new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			ExamConfig.getInstance().setServer("127.0.0.1");
			ExamConfig.getInstance().setPort(String.valueOf(smtp.getSmtp().getPort()));
			ExamConfig.getInstance().setSender("docente@tcap.test");
			// Of the four students in 2025A, two remain to receive mail, and the label reports the
			// 2 left out.
			sql("UPDATE alumno SET correo = NULL WHERE dni = '33333333P'");
			esperar(() -> boton("btnEnviarCorreos").isEnabled(), "enviar correos");
			pulsar(boton("btnEnviarCorreos"));
			EnviarCorreoDialog correo= ventana(EnviarCorreoDialog.class);
			AplCheckboxList<?> lista= buscar(correo.getContentPane(), "lisAlumnos");
			esperar(() -> lista.getModel().getSize() == 2 && buscar(correo.getContentPane(), "btnCorreo").isEnabled(), "alumnos con correo");
			assertTrue(((JLabel) buscar(correo.getContentPane(), "lblNoIncluidos")).getText().contains("2"));
			enEdt(() -> {
				((JTextComponent) buscar(correo.getContentPane(), "texAsunto")).setText("Revisión del examen");
				((HTMLEditorPane) buscar(correo.getContentPane(), "htmlCuerpo")).setText("<p>La revisión es el lunes.</p>");
				return null;
			});
			pulsar(buscar(correo.getContentPane(), "btnCorreo"));
			// The confirmation is expected to mention the 2 messages.
			contestar(esperarDialogo(t -> t.contains("2")), 0);
			SwingUtilities.invokeLater(correo::dispose);
			// Both received messages must carry the subject, and the first one's body must contain
			// the HTML text.
			MimeMessage[] recibidos= smtp.getReceivedMessages();
			assertEquals(2, recibidos.length);
			assertEquals("Revisión del examen", recibidos[0].getSubject());
			assertTrue(GreenMailUtil.getBody(recibidos[0]).contains("La revisi"));
		} finally {
			// Stops the server even when an assertion fails.
			smtp.stop();
		}
	}

	@Test
	@Order(10)
	void notasGuardadasDelAlumno() throws Exception {
		// Un examen corregido del curso 2025A con la nota de Pérez Díaz (lo que deja la corrección)
		sql("INSERT INTO examen(fecha, descripcion, estado, curso_id) SELECT '2025-11-20', 'Parcial 1', 'C', id FROM curso WHERE codigo = '2025A'",
			"INSERT INTO nota(codigo_barras, nota, examen_id, alumno_id, curso_id) SELECT '0000001', 7.25, e.id, l.id, e.curso_id"
				+ " FROM examen e, alumno l WHERE l.dni = '22222222J'",
			"INSERT INTO correccion(id, aciertos, fallos, blancos, modelo, resultados) SELECT id, 15, 3, 2, 1, '' FROM nota");
		// Each button is awaited until enabled before it is pressed, moving to the first, the last
		// and then the previous student in surname order.
		esperar(() -> boton("btnPrimero").isEnabled(), "primero");
		pulsar(boton("btnPrimero"));
		esperar(() -> "Abad Gil".equals(texto("texApellidos")), "primero del curso 2025A");
		esperar(() -> boton("btnUltimo").isEnabled(), "último");
		pulsar(boton("btnUltimo"));
		esperar(() -> "Vidal Soto".equals(texto("texApellidos")), "último del curso 2025A");
		esperar(() -> boton("btnAnterior").isEnabled(), "anterior");
		pulsar(boton("btnAnterior"));
		esperar(() -> "Pérez Díaz".equals(texto("texApellidos")), "Pérez Díaz");
		JTable notas= buscar(ficha.getContentPane(), "tblNotas");
		enEdt(() -> {
			((JTabbedPane) buscar(ficha.getContentPane(), "tabbedPane")).setSelectedIndex(AlumnoForm.TAB_NOTAS);
			return null;
		});
		esperar(() -> notas.getRowCount() == 1, "la nota guardada");
		assertEquals("Parcial 1", notas.getValueAt(0, 1));
		// Columns 3 and 6 are read from the model, not the view: 15 correct answers and the grade
		// 7.25. Column 1 of the view holds the exam description.
		assertEquals(15, ((Number) notas.getModel().getValueAt(0, 3)).intValue());
		assertEquals(0, new BigDecimal("7.25").compareTo((BigDecimal) notas.getModel().getValueAt(0, 6)));
	}

	/**
	 * Like texto(String), but for a field in any window, such as the merits dialog.
	 */
	static String texto(final Window w, final String nombre) {
		return ((JTextComponent) buscar(((javax.swing.RootPaneContainer) w).getContentPane(), nombre)).getText();
	}

	/** Importa el fichero en el curso dado desde btnImportar; filaErronea: fila (desde 1) que la revisión marca */
	private static void importar(final String formato, final File fichero, final String curso, final int filaErronea) throws Exception {
		pulsar(boton("btnImportar"));
		ImportarExportarAlumnosDialog dialogo= ventana(ImportarExportarAlumnosDialog.class);
		enEdt(() -> {
			JComboBox<?> formatos= buscar(dialogo.getContentPane(), "cmbFormato");
			// Picks the format whose label contains the given text; if several match, the last one
			// wins.
			for (int i= 0; i < formatos.getItemCount(); i++) {
				if (formatos.getItemAt(i).toString().contains(formato)) {
					formatos.setSelectedIndex(i);
				}
			}
			((JTextComponent) buscar(dialogo.getContentPane(), "texSeparador")).setText(";");
			((JTextComponent) buscar(dialogo.getContentPane(), "texFichero")).setText(fichero.getPath());
			return null;
		});
		pulsar(buscar(dialogo.getContentPane(), "btnImportar"));
		// For XLSX a question about the Grupo column appears first and is answered with option 0.
		if (formato.equals("XLSX")) {
			contestar(esperarDialogo(t -> t.contains("Grupo")), 0);
		}
		ImportarAlumnosDialog revision= ventana(ImportarAlumnosDialog.class);
		JComboBox<?> cursos= buscar(revision.getContentPane(), "cmbCurso");
		// The review must list both courses before one is chosen by code.
		esperar(() -> cursos.getItemCount() == 2, "cursos de la revisión");
		JTable tabla= buscar(revision.getContentPane(), "tblAlumnos");
		JTable errores= buscar(revision.getContentPane(), "tblErrores");
		enEdt(() -> {
			for (int i= 0; i < cursos.getItemCount(); i++) {
				if (cursos.getItemAt(i).toString().equals(curso)) {
					cursos.setSelectedIndex(i);
				}
			}
			// filaErronea counts from 1 while table rows count from 0; selecting the row fills the
			// error table.
			tabla.setRowSelectionInterval(filaErronea - 1, filaErronea - 1);
			return null;
		});
		esperar(() -> errores.getRowCount() > 0, "errores de la fila erronea");
		pulsar(buscar(revision.getContentPane(), "btnAceptar"));
		contestar(esperarDialogo(t -> t.contains("importado") || t.contains("importación")), 0);
		// The import dialog closes by itself when the import ends.
		esperar(() -> !dialogo.isShowing(), "el diálogo de importar se cierra");
	}

	private static void alta(final String dni, final String nombre, final String apellidos, final String correo) throws Exception {
		pulsar(boton("btnNuevo"));
		// btnNuevo puts the form in ALTA before the fields are filled.
		esperarEstado(AbstractAplDialog.Estado.ALTA);
		// A null correo clears the email field.
		enEdt(() -> {
			((JTextComponent) buscar(ficha.getContentPane(), "texDni")).setText(dni);
			((JTextComponent) buscar(ficha.getContentPane(), "texNombre")).setText(nombre);
			((JTextComponent) buscar(ficha.getContentPane(), "texApellidos")).setText(apellidos);
			((JTextComponent) buscar(ficha.getContentPane(), "texCorreo")).setText(correo);
			return null;
		});
		pulsar(boton("btnGuardar"));
	}

	// ------------------------------------------------------------------ ayudas

	static AbstractButton boton(final String nombre) {
		// The return type is inferred from the caller, through buscar's generic result.
		return buscar(ficha.getContentPane(), nombre);
	}

	static String texto(final String nombre) {
		return ((JTextComponent) buscar(ficha.getContentPane(), nombre)).getText();
	}

	static void esperarEstado(final AbstractAplDialog.Estado estado) throws Exception {
		esperar(() -> ficha.getEstado() == estado, "estado " + estado + " (" + ficha.getEstado() + ")");
	}

	/**
	 * Each call opens its own connection, and under auto-commit each statement is visible to the
	 * application at once.
	 */
	static void sql(final String... sentencias) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			for (String s : sentencias) {
				st.execute(s);
			}
		}
	}

	/**
	 * Returns the first column of the first row, or -1 when the query returns no row.
	 */
	static long contar(final String consulta) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement(); ResultSet rs= st.executeQuery(consulta)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** Pulsa sin esperar: el botón puede abrir un diálogo modal */
	static void pulsar(final AbstractButton boton) {
		assertNotNull(boton);
		// Uses invokeLater rather than invokeAndWait, because a modal dialog opened by the click
		// would block until closed.
		SwingUtilities.invokeLater(boton::doClick);
	}

	static <T> T enEdt(final Callable<T> c) throws Exception {
		return PantallaPrueba.enEdt(c);
	}

	/**
	 * Polls the condition on the EDT every 100 ms; after 30 s it fails with a list of the open
	 * windows.
	 */
	static void esperar(final Callable<Boolean> condicion, final String mensaje) throws Exception {
		long fin= System.currentTimeMillis() + ESPERA_MS;
		// Boolean.TRUE.equals treats a null result as false.
		while (!Boolean.TRUE.equals(enEdt(condicion))) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError(mensaje + "; ventanas: " + ventanas());
			}
			Thread.sleep(100);
		}
	}

	/** Diálogo visible cuyo texto (mensaje o título) cumple la condición */
	static JDialog esperarDialogo(final Predicate<String> texto) throws Exception {
		AtomicReference<JDialog> r= new AtomicReference<>();
		esperar(() -> {
			for (Window w : Window.getWindows()) {
				// Takes the first showing JDialog whose message or title satisfies the predicate.
				if (w instanceof JDialog && w.isShowing() && texto.test(textoDe((JDialog) w))) {
					r.set((JDialog) w);
					return true;
				}
			}
			return false;
		}, "no aparece el diálogo esperado");
		return r.get();
	}

	@Test
	@Order(11)
	void listadoDeMeritosConDesgloseYNombreLargo() throws Exception {
		// El título del listado, con desglose y sin él, lleva el nombre entero del mérito
		sql("UPDATE merito SET nombre = 'Publicaciones y tutoría de alumnos en prácticas'");
		for (boolean desglose : new boolean[] { true, false }) {
			// Newlines are replaced so that a title wrapped in the PDF still matches.
			String texto= listadoMeritos(new File(System.getProperty("java.io.tmpdir"), "h30_listado_meritos_" + desglose + ".pdf"), desglose).replace('\n', ' ');
			assertTrue(texto.contains("Puntuaciones de méritos: Publicaciones y tutoría de alumnos en prácticas"), texto);
		}
	}

	/** Guarda desde btnListadoMeritos el listado de méritos del curso, con desglose o sin él, y devuelve su texto */
	private static String listadoMeritos(final File pdf, final boolean desglose) throws Exception {
		// Removes any earlier PDF so the text read comes from this save.
		pdf.delete();
		esperar(() -> boton("btnListadoMeritos").isEnabled(), "listado de méritos");
		pulsar(boton("btnListadoMeritos"));
		StudentMeritListReport listado= ventana(StudentMeritListReport.class);
		enEdt(() -> {
			((AbstractButton) buscar(listado.getContentPane(), "chkMostrarDesglose")).setSelected(desglose);
			((JTextComponent) buscar(listado.getContentPane(), "texFichero")).setText(pdf.getPath());
			return null;
		});
		pulsar(buscar(listado.getContentPane(), "btnGuardar"));
		// Waits for the saved message before the file is read.
		contestar(esperarDialogo(t -> t.contains("guardado")), 0);
		SwingUtilities.invokeLater(listado::dispose);
		try (PDDocument doc= Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}
}
