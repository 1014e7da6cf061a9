// Centros, méritos y asignaturas desde sus botones de la ventana principal (fixture LoggedInMainWindow, tras la
// licencia): CentroForm (logo, búsqueda, listado), MeritoForm, AsignaturaForm (temas, pruebas, búsqueda, listado),
// SubjectMeritDialog (baremo del curso y recálculo de los méritos de los alumnos) y DeleteSubjectsDialog.
// Se ejecuta con pantalla (xvfb-run en CI) sobre el esquema tcap_test_h15_centros.
package com.midanix.tcap.gui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;

import app.alumnos.DeleteSubjectsDialog;
import app.alumnos.SubjectMeritDialog;
import app.exam2.ExamConfig;

/**
 * Tests that drive the running program through Swing and check the results directly in the
 * database. Methods run in name order, so each test starts from the data the earlier ones left,
 * such as deleted IES4, DOC or the FIS courses. The helpers find components by name among the
 * showing windows and poll with esperar rather than sleeping for fixed times.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class CentrosAsignaturasTest {

	/**
	 * The same schema name is passed to LoggedInMainWindow.open and used in the JDBC URL, so the
	 * program and the direct connection read and write the same tables.
	 */
	private static final String ESQUEMA= "tcap_test_h15_centros";
	/**
	 * This is the limit for each esperar poll. After 30 000 ms the wait fails, and the message of
	 * any open option pane is added to the failure text.
	 */
	private static final long ESPERA_MS= 30_000;

	/**
	 * Opened in abrir and closed in cerrar. sql and consulta use it to seed data and check results
	 * without going through the forms.
	 */
	private static Connection bd;

	@BeforeAll
	static void abrir() throws Exception {
		// The main window is opened before the connection is made. The group id below is then read
		// from ExamConfig after opening.
		LoggedInMainWindow.open(ESQUEMA);
		bd= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
		// Each seeded curso row gets this group id, concatenated into the SQL text. The cross join
		// with the two-row year table gives three subjects times two years, six cursos, with four
		// of them under IES1.
		final Long grupo= ExamConfig.getInstance().getGroup().getId();
		// IES1: MAT (2024-25 con tres temas, preguntas en dos y una prueba; 2025-26), LEN (2024-25 con una alumna;
		// 2025-26 con una prueba) y el mérito general EXP; IES2: FIS con dos cursos vacíos
		sql("insert into centro (codigo, nombre) values ('IES1', 'Instituto Uno'), ('IES2', 'Instituto Dos')",
				"insert into asignatura (codigo, nombre, centro_id) select 'MAT', 'Matematicas', id from centro where codigo = 'IES1'",
				"insert into asignatura (codigo, nombre, centro_id) select 'LEN', 'Lengua', id from centro where codigo = 'IES1'",
				"insert into asignatura (codigo, nombre, centro_id) select 'FIS', 'Fisica', id from centro where codigo = 'IES2'",
				"insert into curso (codigo, asignatura_id, grupo_id) select k.c, a.id, " + grupo
						+ " from asignatura a, (select '2024-25' c union select '2025-26') k");
		// In the pregunta_tema WHERE, AND binds tighter than OR, so 'Cuanto…' is linked only to
		// Numeros and 'Resuelve…' only to Algebra. Geometria is left without questions, which
		// j4_temas needs to delete it. The merito_det rows give EXP two M heading lines with
		// maximums of 10 and 5. Under them are B lines that score by year and day, by hour, or by
		// a fixed amount per unit.
		sql("insert into tema (capitulo, titulo, curso_id) select t.n, t.t, " + curso("MAT", "2024-25")
						+ " from (select 1 n, 'Numeros' t union select 2, 'Algebra' union select 3, 'Geometria') t",
				"insert into tema (capitulo, titulo, curso_id) select 1, 'Gramatica', " + curso("LEN", "2024-25"),
				"insert into pregunta (cuestion) values ('Cuanto es 2+2'), ('Resuelve x+1=3')",
				"insert into pregunta_tema (pregunta_id, tema_id) select p.id, t.id from pregunta p, tema t"
						+ " where p.cuestion like 'Cuanto%' and t.titulo = 'Numeros' or p.cuestion like 'Resuelve%' and t.titulo = 'Algebra'",
				"insert into examen (fecha, descripcion, curso_id) values ('2025-01-20', 'Parcial 1', " + curso("MAT", "2024-25")
						+ "), ('2025-06-20', 'Recuperacion', " + curso("LEN", "2025-26") + ")",
				"insert into alumno (apellidos, dni, nombre, sexo, identificador) values ('Garcia Lopez', '11111111H', 'Ana', 'M', 1),"
						+ " ('Perez Ruiz', '22222222J', 'Luis', 'H', 2)",
				"insert into alumno_curso (alumno_id, curso_id) select id, " + curso("MAT", "2024-25") + " from alumno",
				"insert into alumno_curso (alumno_id, curso_id) select id, " + curso("LEN", "2024-25") + " from alumno where nombre = 'Ana'",
				"insert into merito (codigo, nombre, centro_id) select 'EXP', 'Experiencia', id from centro where codigo = 'IES1'",
				"insert into merito_det (merito_id, orden, tipo, descripcion, puntuacion_maxima, puntuacion_anual, puntuacion_diaria,"
						+ " puntuacion_hora, puntuacion) select m.id, d.o, d.t, d.d, d.mx, d.an, d.di, d.ho, d.pu from merito m,"
						+ " (select 1 o, 'M' t, 'Experiencia docente' d, 10 mx, null an, null di, null ho, null pu"
						+ " union select 2, 'B', 'Anios y dias', 6, 1, 0.00274, null, null"
						+ " union select 3, 'B', 'Horas de formacion', 4, null, null, 0.1, null"
						+ " union select 4, 'M', 'Titulos', 5, null, null, null, null"
						+ " union select 5, 'B', 'Master', 5, null, null, null, 2.5) d");
	}

	/** Cierra lo que un fallo haya dejado abierto (diálogos y avisos), para que no bloquee a las demás pruebas. */
	@AfterEach
	void cerrarDialogos() throws Exception {
		// Runs on the EDT through enEdt. Only showing java.awt.Dialog windows are disposed; hidden
		// windows and non-dialog windows are left alone.
		enEdt(() -> {
			for (final Window w : Window.getWindows()) {
				if (w instanceof java.awt.Dialog && w.isShowing()) {
					w.dispose();
				}
			}
			return null;
		});
	}

	@AfterAll
	static void cerrar() throws Exception {
		// Only the direct JDBC connection is closed here.
		bd.close();
	}

	/** Trabajo 1: alta con logo cargado de un fichero, edición, quitar el logo, cambio de siglas, búsqueda y baja. */
	@Test
	void j1_centros() throws Exception {
		// A fresh TYPE_INT_RGB image is all zero pixels. It is written as a real 40×30 PNG so
		// btnImagen has a file it can load.
		final File logo= Files.createTempFile("logo", ".png").toFile();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", logo);
		pulsar("btnCentros");
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		pulsar("btnNuevo");
		escribir("texSiglas", "IES3");
		escribir("texNombre", "Instituto Tres");
		pulsar("btnImagen");
		// The item is matched by its visible text, taken from the component bundle. menu() hides
		// the popup before clicking the item.
		menu(Misc.getComponentBundle("imagen.insertar"));
		// Waits for the modal file chooser that the menu item opens, then approves the temporary
		// PNG.
		elegirFichero(logo);
		pulsar("btnGuardar");
		// cen_imagen shares its id with centro. A row found by the join means the logo was stored
		// with the new centre.
		esperar(() -> valor("select length(i.imagen) from centro c join cen_imagen i on i.id = c.id where c.codigo = 'IES3'") != null,
				"el centro se guarda con su logo");

		pulsar("btnEditar");
		esperarEstado(AbstractAplDialog.Estado.EDICION);
		escribir("texNombre", "Instituto Tercero");
		pulsar("btnImagen");
		menu(Misc.getComponentBundle("imagen.borrar"));
		pulsar("btnGuardar");
		esperar(() -> "Instituto Tercero".equals(valor("select nombre from centro where codigo = 'IES3'")), "se edita el nombre");
		// Once the image has been removed through the menu, the cen_imagen row must be gone, not
		// merely emptied.
		assertNull(valor("select i.id from centro c join cen_imagen i on i.id = c.id where c.codigo = 'IES3'"));

		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		// EDICION_CLAVE is the state in which the key field, texSiglas, can be changed.
		pulsar("btnEditarClave");
		esperarEstado(AbstractAplDialog.Estado.EDICION_CLAVE);
		escribir("texSiglas", "IES4");
		pulsar("btnGuardar");
		esperar(() -> valor("select id from centro where codigo = 'IES4'") != null, "se cambian las siglas");

		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		pulsar("btnBuscar");
		// Column 1 of tblResultado holds the codes. IES3 has been renamed to IES4 by this point,
		// so three centres are expected.
		esperar(() -> filas("tblResultado", 1).size() == 3, "la búsqueda lista los tres centros");
		assertEquals(List.of("IES1", "IES2", "IES4"), filas("tblResultado", 1));
		// Row 2 is the third code in the list, IES4.
		dobleClic("tblResultado", 2);
		esperar(() -> "IES4".equals(texto("texSiglas")), "la búsqueda abre el centro elegido");
		pulsar("btnBorrar");
		// responder(0) presses the first option and returns the text of the pane, which must be
		// the delete confirmation.
		assertEquals(Misc.getBundle("Centros.msg.confirmarBorrar"), responder(0));
		esperar(() -> valor("select id from centro where codigo = 'IES4'") == null, "se borra el centro");
	}

	/** Centros: siglas vacías, siglas repetidas al cambiarlas y un centro con asignaturas no se borra. */
	@Test
	void j1_centrosAvisos() throws Exception {
		abrirCentros();
		pulsar("btnBorrar");
		// The first pane is the delete confirmation. The second, checked on the next line, is the
		// refusal, because IES1 still has subjects.
		responder(0);
		assertEquals(Misc.getBundle("Centros.errorAsignaturas"), responder(0));
		assertNotNull(valor("select id from centro where codigo = 'IES1'"));

		pulsar("btnEditarClave");
		esperarEstado(AbstractAplDialog.Estado.EDICION_CLAVE);
		escribir("texSiglas", "IES2");
		pulsar("btnGuardar");
		// IES2 already exists, so changing the key to it must be refused.
		assertEquals(Misc.getBundle("Centros.msg.duplicado"), responder(0));
		escribir("texSiglas", "");
		pulsar("btnGuardar");
		// The "required" message takes the field's tooltip text as its parameter.
		assertEquals(Misc.getBundle("msg.requerido", Misc.getBundle("texSiglas.toolTipText")), responder(0));
		// Exactly one IES2 row must remain, which shows the refused key change did not overwrite
		// it.
		assertEquals("1", valor("select count(*) from centro where codigo = 'IES2'"));
		pulsar("btnSalir");
		// Leaving with unsaved changes asks a question. The second option is chosen, and the form
		// then returns to CONSULTA.
		responder(1);
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
	}

	/** Trabajo 2: listado de centros en PDF. */
	@Test
	void j2_listadoCentros() throws Exception {
		abrirCentros();
		final String pdf= guardarListado();
		// j1_centros already deleted IES4, so the total line must report 2 centres.
		assertTrue(pdf.contains("IES1") && pdf.contains("Instituto Dos") && pdf.contains(Misc.getBundle("totalCentros", "2")), pdf);
	}

	/** Trabajo 3: tipo de mérito con sus líneas (alta, subir una línea, borrar otra), búsqueda, listado y baja. */
	@Test
	void j3_meritos() throws Exception {
		abrirCentros();
		pulsar("btnMeritos");
		// ventana polls until a MeritoForm is showing and returns it. Its state is read directly,
		// because esperarEstado only looks at the main window's current dialog.
		final MeritoForm meritos= ventana(MeritoForm.class);
		esperar(() -> meritos.getEstado() == AbstractAplDialog.Estado.CONSULTA, "se abre con el mérito EXP");
		pulsar("btnNuevo");
		escribir("texCodigo", "DOC");
		escribir("texNombre", "Docencia");
		// The fourth and fifth values are a column index and its value. For example,
		// {"BAREMO","Por hora","3","7","0.05"} writes 0.05 into column 7, which is stored as
		// puntuacion_hora. The baremo maximums 5 + 3 add up to the merit's 8.
		escribirLineas(new String[][] { { "MERITO", "Cursos impartidos", "8" }, { "BAREMO", "Por curso", "5", "4", "2" },
				{ "BAREMO", "Por hora", "3", "7", num("0.05") } });
		pulsar("btnGuardar");
		esperar(() -> meritos.getEstado() == AbstractAplDialog.Estado.CONSULTA, "se guarda el mérito");
		// Orden is numbered 1..3 in input order. Column 4 ended up in puntuacion and column 7 in
		// puntuacion_hora.
		assertEquals(List.of("1|M|Cursos impartidos|8.00|null|null", "2|B|Por curso|5.00|2.00|null", "3|B|Por hora|3.00|null|0.0500"),
				consulta("select d.orden, d.tipo, d.descripcion, d.puntuacion_maxima, d.puntuacion, d.puntuacion_hora"
						+ " from merito_det d join merito m on m.id = d.merito_id where m.codigo = 'DOC' order by d.orden"));

		pulsar("btnEditar");
		esperar(() -> meritos.getEstado() == AbstractAplDialog.Estado.EDICION, "edición");
		elegirFila("tblMeritos", 2);
		// With row 2 (Por hora) selected, btnSubir moves it above Por curso.
		pulsar("btnSubir");
		assertEquals(List.of("Cursos impartidos", "Por hora", "Por curso"), filas("tblMeritos", 1));
		elegirFila("tblMeritos", 1);
		// Row 1 is now Por hora, so that line is deleted.
		pulsar("btnBorrarMerito");
		// Lowering the heading maximum to 5 keeps it equal to the sum of the remaining baremo, Por
		// curso at 5.
		editarCelda("tblMeritos", 0, 2, "5");
		pulsar("btnGuardar");
		esperar(() -> meritos.getEstado() == AbstractAplDialog.Estado.CONSULTA, "se guardan los cambios");
		// After the move and the delete, orden is renumbered to 1 and 2.
		assertEquals(List.of("1|M|Cursos impartidos|5.00", "2|B|Por curso|5.00"), consulta("select d.orden, d.tipo, d.descripcion,"
				+ " d.puntuacion_maxima from merito_det d join merito m on m.id = d.merito_id where m.codigo = 'DOC' order by d.orden"));

		pulsar("btnBuscar");
		esperar(() -> filas("tblResultado", 1).equals(List.of("DOC", "EXP")), "la búsqueda lista los méritos del centro");
		// Row 1 of the ordered result is EXP.
		dobleClic("tblResultado", 1);
		esperar(() -> "EXP".equals(texto("texCodigo")), "la búsqueda abre el mérito elegido");
		final String pdf= guardarListado();
		assertTrue(pdf.contains("DOC") && pdf.contains("Experiencia"), pdf);
		// btnPrimero goes back to DOC, which sorts before EXP, so the merit created above is the
		// one deleted.
		pulsar("btnPrimero");
		esperar(() -> "DOC".equals(texto("texCodigo")), "primer mérito");
		pulsar("btnBorrar");
		assertEquals(Misc.getBundle("Meritos.msg.confirmarBorrar"), responder(0));
		esperar(() -> valor("select id from merito where codigo = 'DOC'") == null, "se borra el mérito");
		cerrarVentana(meritos);
	}

	/** Méritos: la primera línea no puede ser un baremo, los baremos suman la máxima del mérito, código repetido. */
	@Test
	void j3_meritosAvisos() throws Exception {
		abrirCentros();
		pulsar("btnMeritos");
		final MeritoForm meritos= ventana(MeritoForm.class);
		esperar(() -> meritos.getEstado() == AbstractAplDialog.Estado.CONSULTA, "se abre con el mérito EXP");
		pulsar("btnNuevo");
		escribir("texCodigo", "IDI");
		escribir("texNombre", "Idiomas");
		pulsar("btnInsertarMerito");
		// A BAREMO as the first line is invalid, so this row provokes the primeraFila warning.
		editarCelda("tblMeritos", 0, 0, "BAREMO");
		editarCelda("tblMeritos", 0, 1, "Nivel B2");
		editarCelda("tblMeritos", 0, 2, "2");
		pulsar("btnGuardar");
		assertEquals(Misc.getBundle("Meritos.msg.primeraFila"), responder(0));
		editarCelda("tblMeritos", 0, 0, "MERITO");
		pulsar("btnInsertarMerito");
		editarCelda("tblMeritos", 1, 0, "BAREMO");
		editarCelda("tblMeritos", 1, 1, "Nivel B2");
		editarCelda("tblMeritos", 1, 2, "1");
		// The baremo has a maximum of 1 under a heading with a maximum of 2, so the sums differ
		// and saving must warn.
		editarCelda("tblMeritos", 1, 4, "1");
		pulsar("btnGuardar");
		assertEquals(Misc.getBundle("Meritos.msg.sumaBaremos"), responder(0));
		// Raising the baremo maximum to 2 makes it equal the heading's 2, so the save succeeds.
		editarCelda("tblMeritos", 1, 2, "2");
		pulsar("btnGuardar");
		esperar(() -> meritos.getEstado() == AbstractAplDialog.Estado.CONSULTA, "se guarda el mérito");
		pulsar("btnEditarClave");
		esperar(() -> meritos.getEstado() == AbstractAplDialog.Estado.EDICION_CLAVE, "cambio de código");
		escribir("texCodigo", "EXP");
		pulsar("btnGuardar");
		assertEquals(Misc.getBundle("Meritos.msg.duplicado"), responder(0));
		// DOC was deleted in j3_meritos, and no course copy of EXP exists yet, so only EXP and IDI
		// remain.
		assertEquals(List.of("EXP", "IDI"), consulta("select codigo from merito order by codigo"));
		cerrarVentana(meritos);
	}

	/** Trabajo 4: asignatura con dos cursos (el segundo copia los temas y sus preguntas), pruebas del curso y búsqueda. */
	@Test
	void j4_asignaturas() throws Exception {
		irACurso("MAT", "2024-25");
		// Column 1 of tblExamenes is the description of the seeded test for MAT 2024-25.
		assertEquals(List.of("Parcial 1"), filas("tblExamenes", 1));
		pulsar("btnNuevo");
		esperarEstado(AbstractAplDialog.Estado.ALTA);
		// The code is typed into the editable combo, so the new subject is created with it.
		escribirCombo("cmbSiglas", "CIE");
		escribir("texCurso", "2024-25");
		foco("texNombre");
		Thread.sleep(1500); // la búsqueda del curso escrito (al salir del campo) deja el nombre de la asignatura que encuentre
		escribir("texNombre", "Ciencias");
		final String[] temas= { "Celula", "Energia", "Materia" };
		for (int i= 0; i < temas.length; i++) {
			pulsar("btnInsertarTema");
			// Each btnInsertarTema adds row i, and its column 1 receives the title.
			editarCelda("tblTemas", i, 1, temas[i]);
		}
		pulsar("btnGuardar");
		esperar(() -> curso("CIE", "2024-25") != null, "se guarda el curso");
		assertEquals(List.of("1|Celula", "2|Energia", "3|Materia"),
				consulta("select capitulo, titulo from tema where curso_id = " + curso("CIE", "2024-25") + " order by capitulo"));
		// This question is linked to the CIE 2024-25 Energia tema, the only tema with that title
		// at this point. The copy check below depends on it.
		sql("insert into pregunta (cuestion) values ('Que es la energia')", "insert into pregunta_tema (pregunta_id, tema_id)"
				+ " select p.id, t.id from pregunta p, tema t where p.cuestion like 'Que es%' and t.titulo = 'Energia'");

		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		pulsar("btnNuevo");
		esperarEstado(AbstractAplDialog.Estado.ALTA);
		escribirCombo("cmbSiglas", "CIE");
		escribir("texCurso", "2025-26");
		foco("texNombre");
		// Leaving texCurso for a CIE year that does not exist yet fills tblTemas with the three
		// temas of the latest CIE course.
		esperar(() -> filas("tblTemas", 1).size() == 3, "el curso nuevo propone los temas del último curso");
		pulsar("btnGuardar");
		esperar(() -> curso("CIE", "2025-26") != null, "se guarda el curso nuevo");
		// los enlaces de las preguntas se copian después de guardar el curso
		esperar(() -> List.of("1|Celula|null", "2|Energia|Que es la energia", "3|Materia|null").equals(consulta("select t.capitulo,"
				+ " t.titulo, p.cuestion from tema t left join pregunta_tema pt on pt.tema_id = t.id left join pregunta p"
				+ " on p.id = pt.pregunta_id where t.curso_id = " + curso("CIE", "2025-26") + " order by t.capitulo")),
				"el curso nuevo enlaza las preguntas de sus temas");

		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		pulsar("btnBuscar");
		// The search combo must hold more than one subject before btnMostrar is pressed.
		esperar(() -> ((JComboBox<?>) componente("cmbAsignatura")).getItemCount() > 1, "asignaturas del centro en la búsqueda");
		pulsar("btnMostrar");
		// IES1 now has MAT, LEN and CIE, each with two years: six rows.
		esperar(() -> filas("tblResultado", 5).size() == 6, "la búsqueda lista los cursos del centro");
		// Column 3 holds the subject code. indexOf picks the first LEN row.
		dobleClic("tblResultado", filas("tblResultado", 3).indexOf("LEN"));
		esperar(() -> "LEN".equals(texto("texSiglas")), "la búsqueda abre el curso elegido");
	}

	/** Temas: al reordenarlos cambia el número y sus preguntas los siguen; un tema con preguntas no se borra. */
	@Test
	void j4_temas() throws Exception {
		irACurso("MAT", "2024-25");
		pulsar("btnEditar");
		esperarEstado(AbstractAplDialog.Estado.EDICION);
		elegirFila("tblTemas", 2);
		pulsar("btnSubir");
		elegirFila("tblTemas", 1);
		pulsar("btnSubir");
		// Starting from Numeros, Algebra, Geometria, moving row 2 up and then row 1 up leaves
		// Geometria, Numeros, Algebra.
		assertEquals(List.of("Geometria", "Numeros", "Algebra"), filas("tblTemas", 1));
		pulsar("btnGuardar");
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		final String temasMat= "from tema t left join pregunta_tema pt on pt.tema_id = t.id left join pregunta p on p.id = pt.pregunta_id"
				+ " where t.curso_id = " + curso("MAT", "2024-25") + " order by t.capitulo";
		// Capitulo is renumbered to the new order, and each question stays linked to its own tema.
		assertEquals(List.of("1|Geometria|null", "2|Numeros|Cuanto es 2+2", "3|Algebra|Resuelve x+1=3"),
				consulta("select t.capitulo, t.titulo, p.cuestion " + temasMat));

		pulsar("btnEditar");
		esperarEstado(AbstractAplDialog.Estado.EDICION);
		elegirFila("tblTemas", 1);
		// Row 1 is Numeros, which has a question, so saving must be refused.
		pulsar("btnBorrarTema");
		pulsar("btnGuardar");
		assertEquals(Misc.getBundle("Asignaturas.errorTema"), responder(0));
		// The delete must not reach the database: all three temas are still there.
		assertEquals(3, consulta("select t.id " + temasMat).size());
		pulsar("btnSalir");
		responder(1);
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		pulsar("btnEditar");
		esperarEstado(AbstractAplDialog.Estado.EDICION);
		// Row 0 is Geometria, which has no questions, so its deletion is saved.
		elegirFila("tblTemas", 0);
		pulsar("btnBorrarTema");
		pulsar("btnGuardar");
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		// The remaining temas are renumbered to 1 and 2.
		assertEquals(List.of("1|Numeros|Cuanto es 2+2", "2|Algebra|Resuelve x+1=3"), consulta("select t.capitulo, t.titulo, p.cuestion " + temasMat));
	}

	/** Asignaturas: curso vacío, curso repetido al cambiar la clave y un curso con pruebas no se borra. */
	@Test
	void j4_asignaturasAvisos() throws Exception {
		irACurso("MAT", "2025-26");
		pulsar("btnEditarClave");
		esperarEstado(AbstractAplDialog.Estado.EDICION_CLAVE);
		escribir("texCurso", "");
		pulsar("btnGuardar");
		assertEquals(Misc.getBundle("msg.requerido", Misc.getBundle("texCurso.toolTipText")), responder(0));
		escribir("texCurso", "2024-25");
		pulsar("btnGuardar");
		// MAT already has 2024-25, so changing 2025-26 to it is a duplicate.
		assertEquals(Misc.getBundle("Asignaturas.msg.duplicado"), responder(0));
		pulsar("btnSalir");
		responder(1);
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		irACurso("LEN", "2025-26");
		// LEN 2025-26 has the Recuperacion test. The first pane confirms the delete, and the
		// second is the refusal.
		pulsar("btnBorrar");
		responder(0);
		assertEquals(Misc.getBundle("Asignaturas.errorExamenes"), responder(0));
		assertNotNull(curso("LEN", "2025-26"));
	}

	/** Trabajo 5: listado de asignaturas y cursos en PDF. */
	@Test
	void j5_listadoAsignaturas() throws Exception {
		abrirAsignaturas();
		final String pdf= guardarListado();
		// Both columns are checked: a subject name, a subject code and a course year.
		assertTrue(pdf.contains("Matematicas") && pdf.contains("LEN") && pdf.contains("2025-26"), pdf);
	}

	/**
	 * Trabajo 6: el curso toma el baremo del mérito EXP del centro; al cambiar una puntuación con alumnos puntuados se
	 * recalculan sus totales (por año y día, por hora, por unidad, con la máxima de cada línea) y no se puede borrar.
	 */
	@Test
	void j6_meritosAsignatura() throws Exception {
		irACurso("MAT", "2024-25");
		pulsar("btnMeritos");
		final SubjectMeritDialog dialogo= ventana(SubjectMeritDialog.class);
		// Waits until the combo exists and has loaded at least one merit of the centre.
		esperar(() -> componente("cmbMeritos") != null && ((JComboBox<?>) componente("cmbMeritos")).getItemCount() > 0, "méritos del centro");
		enEdt(() -> {
			final JComboBox<?> combo= (JComboBox<?>) componente("cmbMeritos");
			for (int i= 0; i < combo.getItemCount(); i++) {
				// The loop does not break, so if several items start with "EXP" the last one ends
				// up selected.
				if (combo.getItemAt(i).toString().startsWith("EXP")) {
					combo.setSelectedIndex(i);
				}
			}
			return null;
		});
		// Selecting EXP loads its five lines into tblMeritos.
		esperar(() -> filas("tblMeritos", 1).size() == 5, "el baremo del mérito EXP");
		pulsar("btnGuardar");
		// Saving gives the course its own merito row, found by curso_id, with copies of the five
		// lines.
		final String meritoCurso= "(select id from merito where curso_id = " + curso("MAT", "2024-25") + ")";
		esperar(() -> valor("select count(*) from merito_det where merito_id = " + meritoCurso).equals("5"), "se guarda el baremo del curso");

		// Template for the id of one of the course's copied lines, chosen by description through
		// %s.
		final String det= "(select id from merito_det where merito_id = " + meritoCurso + " and descripcion = '%s')";
		// Builds JSON keyed by copied line ids: [years, days] for the year-and-day line, and
		// [count, null] for the hour and Master lines. The %d slots are filled per student below.
		final String meritos= "concat('{\"', " + String.format(det, "Anios y dias") + ", '\":[%d,%d],\"', "
				+ String.format(det, "Horas de formacion") + ", '\":[%d,null],\"', " + String.format(det, "Master") + ", '\":[%d,null]}')";
		// For Ana, {3,100,20,3} means 3 years and 100 days, 20 hours and 3 master units. The
		// puntuaciones column starts as '{}' so the recalculation can be detected.
		for (final String[] a : new String[][] { { "Ana", "3", "100", "20", "3" }, { "Luis", "10", "0", "50", "1" } }) {
			sql("insert into merito_alumno (meritos, puntuaciones, alumno_id, curso_id) select "
					+ String.format(meritos, Integer.valueOf(a[1]), Integer.valueOf(a[2]), Integer.valueOf(a[3]), Integer.valueOf(a[4]))
					+ ", '{}', id, " + curso("MAT", "2024-25") + " from alumno where nombre = '" + a[0] + "'");
		}
		esperar(() -> dialogo.getEstado() == AbstractAplDialog.Estado.CONSULTA, "baremo guardado");
		pulsar("btnEditar");
		esperar(() -> dialogo.getEstado() == AbstractAplDialog.Estado.EDICION, "edición");
		// Row 1 is the year-and-day line. Column 5 gets its per-year score, 1.5, written with the
		// locale separator.
		editarCelda("tblMeritos", 1, 5, num("1.5"));
		pulsar("btnGuardar");
		// Both seeded students have scores, so the recalculation warning reports 2.
		assertEquals(Misc.getBundle("Meritos.msg.recalcular", "2"), responder(0));
		final String experiencia= String.format(det, "Experiencia docente");
		final String titulos= String.format(det, "Titulos");
		// Waits until some student's puntuaciones is no longer '{}'.
		esperar(() -> valor("select puntuaciones from merito_alumno where puntuaciones <> '{}' limit 1") != null, "recálculo");
		// Ana: 100 días x 0,00274 + 3 años x 1,5 = 4,774 (máx. 6) + 20 h x 0,1 = 2 -> 6,77; máster 3 x 2,5 = 7,5 (máx. 5)
		// Luis: 10 años x 1,5 = 15 -> 6 + 50 h x 0,1 = 5 -> 4: 10; máster 1 x 2,5 = 2,5
		assertEquals(List.of("Ana|6.77|5.00", "Luis|10.00|2.50"), consulta("select a.nombre, json_value(m.puntuaciones, concat('$.\"', "
				+ experiencia + ", '\"')), json_value(m.puntuaciones, concat('$.\"', " + titulos + ", '\"'))"
				+ " from merito_alumno m join alumno a on a.id = m.alumno_id order by a.nombre"));

		esperar(() -> dialogo.getEstado() == AbstractAplDialog.Estado.CONSULTA, "baremo guardado");
		pulsar("btnBorrar");
		responder(0);
		// The refusal names the course's subject code, subject name and year.
		assertEquals(Misc.getBundle("Meritos.errorAlumnos", "MAT", "Matematicas", "2024-25"), responder(0));
		assertNotNull(valor("select id from merito where curso_id = " + curso("MAT", "2024-25")));
		cerrarVentana(dialogo);
	}

	/**
	 * Méritos de igual código en dos centros, el de IES1 ya dado al curso MAT 2024-25 (j6): IES2 guarda su EXP nuevo
	 * y sale el suyo, y le cambia el código por ING, que sólo tiene IES1; en IES1, el código EXP de un alta abre el EXP
	 * del centro (no el del curso).
	 */
	@Test
	void j6_meritosMismoCodigo() throws Exception {
		// ING is given only to IES1, so renaming IES2's merit to ING must succeed.
		sql("insert into merito (codigo, nombre, centro_id) select 'ING', 'Ingles', id from centro where codigo = 'IES1'");
		abrirCentros();
		// From IES1, btnSiguiente moves the centre form to IES2.
		pulsar("btnSiguiente");
		esperar(() -> "IES2".equals(texto("texSiglas")), "centro IES2");
		pulsar("btnMeritos");
		final MeritoForm ies2= ventana(MeritoForm.class);
		pulsar("btnNuevo");
		escribir("texCodigo", "EXP");
		escribir("texNombre", "Experiencia IES2");
		escribirLineas(new String[][] { { "MERITO", "Cursos", "4" }, { "BAREMO", "Por curso", "4", "4", "1" } });
		pulsar("btnGuardar");
		esperar(() -> ies2.getEstado() == AbstractAplDialog.Estado.CONSULTA, "se guarda el mérito de IES2");
		assertEquals(List.of("Experiencia IES2|Cursos", "Experiencia IES2|Por curso"), consulta("select m.nombre, d.descripcion from merito m"
				+ " join merito_det d on d.merito_id = m.id join centro c on c.id = m.centro_id where c.codigo = 'IES2' and m.codigo = 'EXP'"
				+ " order by d.orden"));
		// After saving, the form shows IES2's own EXP, not the IES1 merit with the same code.
		assertEquals("Experiencia IES2", texto("texNombre"));
		pulsar("btnEditarClave");
		esperar(() -> ies2.getEstado() == AbstractAplDialog.Estado.EDICION_CLAVE, "cambio de código");
		escribir("texCodigo", "ING");
		pulsar("btnGuardar");
		// The code is accepted because no other IES2 merit uses ING.
		esperar(() -> ies2.getEstado() == AbstractAplDialog.Estado.CONSULTA, "ING sólo lo tiene IES1: IES2 lo toma");
		assertEquals(List.of("IES1", "IES2"), consulta("select c.codigo from merito m join centro c on c.id = m.centro_id"
				+ " where m.codigo = 'ING' order by 1"));
		cerrarVentana(ies2);

		pulsar("btnAnterior");
		esperar(() -> "IES1".equals(texto("texSiglas")), "centro IES1");
		pulsar("btnMeritos");
		final MeritoForm ies1= ventana(MeritoForm.class);
		pulsar("btnNuevo");
		// In ALTA, typing an existing code and leaving the field loads that record and switches
		// the form to CONSULTA.
		escribir("texCodigo", "EXP");
		foco("texNombre");
		esperar(() -> ies1.getEstado() == AbstractAplDialog.Estado.CONSULTA, "el código abre el mérito EXP de IES1");
		assertEquals("Experiencia", texto("texNombre"));
		// The five lines of IES1's EXP show that the centre's merit was opened, not another merit.
		assertEquals(5, filas("tblMeritos", 1).size());
		cerrarVentana(ies1);
	}

	/** Trabajo 7: borrar los cursos de un centro de una vez. */
	@Test
	void j7_borrarAsignaturas() throws Exception {
		abrirAsignaturas();
		// btnSalir takes the asignaturas form back to CLAVE state before btnBorrarAsignaturas is
		// pressed.
		pulsar("btnSalir");
		esperarEstado(AbstractAplDialog.Estado.CLAVE);
		pulsar("btnBorrarAsignaturas");
		final DeleteSubjectsDialog dialogo= ventana(DeleteSubjectsDialog.class);
		// After the FIS deletion in j7 there are still two centres in the combo.
		esperar(() -> ((JComboBox<?>) componente("cmbCentro")).getItemCount() == 2, "centros");
		pulsar("btnLimpiar"); // tras limpiar, el centro se elige de nuevo y se ven sus cursos
		enEdt(() -> {
			((JComboBox<?>) componente("cmbCentro")).setSelectedIndex(1);
			return null;
		});
		pulsar("btnVerAsignaturas");
		// FIS has its two empty courses. Only the row count matters, not column 2's values.
		esperar(() -> filas("tblAsignaturas", 2).size() == 2, "los cursos de IES2");
		// This name also exists on the main form. componente searches windows from the end of
		// Window.getWindows(), so the dialog's button is found first.
		pulsar("btnBorrarAsignaturas");
		assertEquals(Misc.getBundle("BorrarAsignaturas.msg.confirmarBorrar", "IES2"), responder(0));
		// Both FIS courses are reported as deleted.
		assertEquals(Misc.getBundle("BorrarAsignaturas.msg.asignaturasBorradas", "2"), responder(0));
		// With all its courses gone, the FIS subject row is removed too.
		assertNull(valor("select id from asignatura where codigo = 'FIS'"));
		cerrarVentana(dialogo);
	}

	/** Borrado de cursos: uno con alumnos, uno con preguntas en sus temas y uno con pruebas dan su aviso y no se borran. */
	@Test
	void j7_borrarAsignaturasAvisos() throws Exception {
		abrirAsignaturas();
		pulsar("btnSalir");
		esperarEstado(AbstractAplDialog.Estado.CLAVE);
		pulsar("btnBorrarAsignaturas");
		final DeleteSubjectsDialog dialogo= ventana(DeleteSubjectsDialog.class);
		// The course count is taken before the loop, so the end check proves that none of the
		// three cases deleted anything.
		final String antes= valor("select count(*) from curso");
		for (final String[] caso : new String[][] { { "LEN", "2024-25", "BorrarAsignaturas.errorAlumnos" },
				{ "MAT", "2024-25", "BorrarAsignaturas.errorPreguntas" }, { "LEN", "2025-26", "BorrarAsignaturas.errorExamenes" } }) {
			pulsar("btnVerAsignaturas");
			// IES1 has six courses: MAT, LEN and CIE for two years each.
			esperar(() -> filas("tblAsignaturas", 2).size() > 3, "los cursos de IES1");
			final List<String> siglas= filas("tblAsignaturas", 0);
			final List<String> cursos= filas("tblAsignaturas", 2);
			for (int i= 0; i < siglas.size(); i++) {
				if (!siglas.get(i).equals(caso[0]) || !cursos.get(i).equals(caso[1])) {
					// Clicking column 3 first starts editing there, then the checkbox is cleared.
					// Every row except the case's course ends up unchecked.
					elegirFila("tblAsignaturas", i, 3);
					editarCelda("tblAsignaturas", i, 3, "false");
				}
			}
			pulsar("btnBorrarAsignaturas");
			// With one row left checked, the confirmation reports 1 course of IES1.
			assertEquals(Misc.getBundle("BorrarAsignaturas.msg.confirmarBorrarSeleccion", "1", "IES1"), responder(0));
			assertEquals(Misc.getBundle(caso[2]), responder(0));
		}
		assertEquals(antes, valor("select count(*) from curso"));
		cerrarVentana(dialogo);
	}

	// ------------------------------------------------------------------------------------------------ ayudas

	/** Añade las líneas del mérito: tipo, descripción, máxima y, si las hay, columna y valor de la puntuación. */
	private static void escribirLineas(final String[][] lineas) throws Exception {
		// Each btnInsertarMerito is expected to append row i, so the table must start empty.
		for (int i= 0; i < lineas.length; i++) {
			pulsar("btnInsertarMerito");
			editarCelda("tblMeritos", i, 0, lineas[i][0]);
			editarCelda("tblMeritos", i, 1, lineas[i][1]);
			editarCelda("tblMeritos", i, 2, lineas[i][2]);
			if (lineas[i].length > 3) {
				// Index 3 holds the column number as text and index 4 its value. Rows with only
				// three entries skip this.
				editarCelda("tblMeritos", i, Integer.parseInt(lineas[i][3]), lineas[i][4]);
			}
		}
	}

	private static void abrirCentros() throws Exception {
		pulsar("btnCentros");
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
		// btnPrimero makes IES1 the current record whatever record the form opened on.
		pulsar("btnPrimero");
		esperar(() -> "IES1".equals(texto("texSiglas")), "primer centro IES1");
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
	}

	/** Abre las asignaturas de IES1 y avanza hasta el curso indicado. */
	private static void irACurso(final String siglas, final String curso) throws Exception {
		abrirAsignaturas();
		// At most 12 steps. Siglas and year are compared as one string, for example "MAT2024-25".
		for (int i= 0; i < 12 && !(siglas + curso).equals(texto("texSiglas") + texto("texCurso")); i++) {
			final String antes= texto("texSiglas") + texto("texCurso");
			pulsar("btnSiguiente");
			// Each step waits for the shown record to change, so one slow load is not taken as a
			// further step.
			esperar(() -> !antes.equals(texto("texSiglas") + texto("texCurso")), "curso siguiente");
		}
		// Fails if 12 steps did not reach the course.
		assertEquals(siglas + curso, texto("texSiglas") + texto("texCurso"));
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
	}

	/** Número escrito con el separador decimal del idioma del programa. */
	private static String num(final String numero) {
		// For example, "1.5" becomes "1,5" when the program's locale uses a comma.
		return numero.replace('.', DecimalFormatSymbols.getInstance(MiscBase.getLocale()).getDecimalSeparator());
	}

	private static void abrirAsignaturas() throws Exception {
		pulsar("btnAsignaturas");
		esperar(() -> ((JComboBox<?>) componente("cmbCentro")).getItemCount() > 0, "centros del formulario de asignaturas");
		enEdt(() -> {
			((JComboBox<?>) componente("cmbCentro")).setSelectedIndex(0);
			return null;
		});
		pulsar("btnPrimero");
		esperarEstado(AbstractAplDialog.Estado.CONSULTA);
	}

	/** Pulsa btnListado, guarda el listado en un PDF temporal y devuelve su texto. */
	private static String guardarListado() throws Exception {
		pulsar("btnListado");
		// A new temporary directory holds a fixed file name.
		final File pdf= new File(Files.createTempDirectory("listado").toFile(), "listado.pdf");
		esperar(() -> componente("texFichero") != null, "el diálogo del listado");
		escribir("texFichero", pdf.getPath());
		// The listado window is captured before saving, so it can be disposed after the
		// confirmation closes.
		final Window listado= SwingUtilities.getWindowAncestor(componente("texFichero"));
		pulsar("btnGuardar");
		assertEquals(Misc.getComponentBundle("msg.guardarInforme"), responder(0));
		cerrarVentana(listado);
		// PDFBox extracts the plain text, which the tests search for codes and names.
		try (PDDocument d= Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(d);
		}
	}

	private static void esperarEstado(final AbstractAplDialog.Estado estado) throws Exception {
		esperar(() -> {
			// The field is read through LoggedInMainWindow.campo on the TCap instance. Null counts
			// as not yet in the state.
			final Object ficha= LoggedInMainWindow.campo(TCap.getInstance(), "currentDialog");
			return ficha != null && ((AbstractAplDialog) ficha).getEstado() == estado;
		}, "estado " + estado);
	}

	private static <T extends Window> T ventana(final Class<T> clase) throws Exception {
		final AtomicReference<T> v= new AtomicReference<>();
		esperar(() -> {
			// Windows are scanned without a break, so the last showing match is returned.
			for (final Window w : Window.getWindows()) {
				if (clase.isInstance(w) && w.isShowing()) {
					v.set(clase.cast(w));
				}
			}
			return v.get() != null;
		}, "ventana " + clase.getSimpleName());
		return v.get();
	}

	private static void cerrarVentana(final Window w) throws Exception {
		enEdt(() -> {
			w.dispose();
			return null;
		});
	}

	/** Componente visible con ese nombre del .jfd (en la ventana abierta más reciente). */
	private static Component componente(final String nombre) throws Exception {
		return enEdt(() -> {
			final Window[] ventanas= Window.getWindows();
			// Windows are scanned from the end of the array. The first showing one that contains
			// the name wins.
			for (int i= ventanas.length - 1; i >= 0; i--) {
				final Component c= ventanas[i].isShowing() ? buscar(ventanas[i], nombre) : null;
				if (c != null) {
					return c;
				}
			}
			return null;
		});
	}

	private static Component buscar(final Container contenedor, final String nombre) {
		for (final Component c : contenedor.getComponents()) {
			// Only showing components match, so a hidden component with the same name is passed
			// over. The search is depth-first.
			if (nombre.equals(c.getName()) && c.isShowing()) {
				return c;
			}
			final Component d= c instanceof Container ? buscar((Container) c, nombre) : null;
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/** Pulsa el botón cuando está activo (sin esperar: puede abrir un diálogo modal). */
	private static void pulsar(final String nombre) throws Exception {
		// The wait also requires that no option pane or file chooser is open, because the click
		// would be blocked behind it.
		esperar(() -> componente(nombre) != null && componente(nombre).isEnabled() && modal() == null, "botón " + nombre);
		final AbstractButton b= (AbstractButton) componente(nombre);
		// doClick runs later on the EDT, so a modal dialog opened by the click does not block this
		// thread. The sleep gives the click time to start.
		SwingUtilities.invokeLater(b::doClick);
		Thread.sleep(400);
	}

	private static void escribir(final String nombre, final String texto) throws Exception {
		esperar(() -> componente(nombre) != null && componente(nombre).isEnabled() && modal() == null, "campo " + nombre);
		enEdt(() -> {
			final JTextComponent t= (JTextComponent) componente(nombre);
			// Focus moves to the field before the text is set, as it would when the user clicks
			// into it.
			t.requestFocusInWindow();
			t.setText(texto);
			return null;
		});
		Thread.sleep(300);
	}

	private static void escribirCombo(final String nombre, final String texto) throws Exception {
		enEdt(() -> {
			final JComboBox<?> c= (JComboBox<?>) componente(nombre);
			// The text is put into both the editor and the selection, so the combo reports it
			// whichever way it is read.
			c.getEditor().getEditorComponent().requestFocusInWindow();
			c.getEditor().setItem(texto);
			c.setSelectedItem(texto);
			return null;
		});
		Thread.sleep(300);
	}

	private static void foco(final String nombre) throws Exception {
		// Moving focus off the previous field triggers that field's focus-lost handling, such as
		// the course lookup.
		enEdt(() -> componente(nombre).requestFocusInWindow());
		Thread.sleep(300);
	}

	private static String texto(final String nombre) throws Exception {
		// Returns null when no showing component has the name.
		return enEdt(() -> componente(nombre) == null ? null : ((JTextComponent) componente(nombre)).getText());
	}

	/** Valores de una columna de la tabla (como texto). */
	private static List<String> filas(final String nombre, final int columna) throws Exception {
		return enEdt(() -> {
			final List<String> valores= new ArrayList<>();
			final JTable t= (JTable) componente(nombre);
			// Values come from the model, not the view. A missing table gives an empty list, and a
			// null cell becomes "null".
			for (int i= 0; t != null && i < t.getModel().getRowCount(); i++) {
				valores.add(String.valueOf(t.getModel().getValueAt(i, columna)));
			}
			return valores;
		});
	}

	/** Edita la celda como el usuario: su editor (lista, casilla o texto) y fin de la edición. */
	private static void editarCelda(final String nombre, final int fila, final int columna, final String valor) throws Exception {
		enEdt(() -> {
			final JTable t= (JTable) componente(nombre);
			assertTrue(t.editCellAt(fila, columna), "celda " + fila + "," + columna + " no editable");
			final Component editor= t.getEditorComponent();
			if (editor instanceof JComboBox) {
				final JComboBox<?> c= (JComboBox<?>) editor;
				for (int i= 0; i < c.getItemCount(); i++) {
					// List items are treated as enum constants and matched by name(), for example
					// "BAREMO".
					if (((Enum<?>) c.getItemAt(i)).name().equals(valor)) {
						c.setSelectedIndex(i);
					}
				}
			} else if (editor instanceof JCheckBox) {
				((JCheckBox) editor).setSelected(Boolean.parseBoolean(valor));
			} else {
				((JTextComponent) editor).setText(valor);
			}
			// stopCellEditing commits the editor value to the model. If it refuses the value, the
			// table stays in editing.
			if (t.isEditing()) {
				t.getCellEditor().stopCellEditing();
			}
			return null;
		});
	}

	private static void elegirFila(final String nombre, final int fila) throws Exception {
		elegirFila(nombre, fila, 0);
	}

	/** Clic en la celda: selecciona la fila y empieza a editarla (activa los botones de las líneas). */
	private static void elegirFila(final String nombre, final int fila, final int columna) throws Exception {
		enEdt(() -> {
			final JTable t= (JTable) componente(nombre);
			t.setRowSelectionInterval(fila, fila);
			t.requestFocusInWindow();
			// When column 0 is an Integer column, editing starts in column 1 instead.
			if (t.editCellAt(fila, columna == 0 && t.getModel().getColumnClass(0) == Integer.class ? 1 : columna)) {
				t.getEditorComponent().requestFocusInWindow();
			}
			return null;
		});
		Thread.sleep(400);
	}

	private static void dobleClic(final String nombre, final int fila) throws Exception {
		// The table is looked up before the event is posted, on the calling thread.
		final JTable t= (JTable) componente(nombre);
		SwingUtilities.invokeLater(() -> {
			t.setRowSelectionInterval(fila, fila);
			final java.awt.Rectangle r= t.getCellRect(fila, 1, true);
			// A MOUSE_CLICKED event with clickCount 2 is sent to a point 2 px inside the column-1
			// cell of the chosen row.
			t.dispatchEvent(new java.awt.event.MouseEvent(t, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					r.x + 2, r.y + 2, 2, false, java.awt.event.MouseEvent.BUTTON1));
		});
		Thread.sleep(400);
	}

	private static void menu(final String texto) throws Exception {
		esperar(() -> menuItem(texto) != null, "menú " + texto);
		final JMenuItem item= menuItem(texto);
		SwingUtilities.invokeLater(() -> {
			// The popup is hidden before the click, so it does not stay open above the dialog.
			item.getParent().setVisible(false);
			item.doClick();
		});
	}

	private static JMenuItem menuItem(final String texto) throws Exception {
		return enEdt(() -> {
			for (final Window w : Window.getWindows()) {
				final JMenuItem m= w.isShowing() ? hijo(w, JMenuItem.class, texto) : null;
				if (m != null) {
					return m;
				}
			}
			return null;
		});
	}

	private static void elegirFichero(final File fichero) throws Exception {
		// The chooser must be inside the modal dialog before its file is set.
		esperar(() -> modal() != null && hijo(modal(), JFileChooser.class, null) != null, "selector de ficheros");
		enEdt(() -> {
			final JFileChooser fc= hijo(modal(), JFileChooser.class, null);
			fc.setSelectedFile(fichero);
			// approveSelection accepts the file as the Open button would.
			fc.approveSelection();
			return null;
		});
	}

	private static <T extends Component> T hijo(final Container c, final Class<T> clase, final String texto) {
		for (final Component k : c.getComponents()) {
			// The text filter casts to AbstractButton, so a non-null text is meant only for button
			// classes such as JMenuItem.
			if (clase.isInstance(k) && k.isShowing() && (texto == null || texto.equals(((AbstractButton) k).getText()))) {
				return clase.cast(k);
			}
			final T t= k instanceof Container ? hijo((Container) k, clase, texto) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Diálogo modal de aviso o selección que está abierto (o null). */
	private static java.awt.Dialog modal() throws Exception {
		return enEdt(() -> {
			for (final Window w : Window.getWindows()) {
				// Only dialogs that hold an option pane or a file chooser count, so an open form
				// does not stop pulsar or escribir.
				if (w.isShowing() && w instanceof java.awt.Dialog && (hijo(w, JOptionPane.class, null) != null
						|| hijo(w, JFileChooser.class, null) != null)) {
					return (java.awt.Dialog) w;
				}
			}
			return null;
		});
	}

	/** Espera el aviso, pulsa su botón (0 = el primero) y devuelve su texto. */
	private static String responder(final int boton) throws Exception {
		esperar(() -> modal() != null && hijo(modal(), JOptionPane.class, null) != null, "aviso");
		final String mensaje= enEdt(() -> {
			final JOptionPane op= hijo(modal(), JOptionPane.class, null);
			// Setting the value of a JOptionPane closes its dialog. The option index counts from
			// the first button.
			op.setValue(op.getOptions()[boton]);
			return String.valueOf(op.getMessage());
		});
		// The test waits for the pane to close, so the next step does not see it as still open.
		esperar(() -> modal() == null, "cierre del aviso");
		Thread.sleep(500); // lo que hace la tarea tras el aviso (p. ej. volver a la celda que falla)
		return mensaje;
	}

	private static <T> T enEdt(final Callable<T> c) throws Exception {
		// Already on the EDT the callable runs directly, because invokeAndWait cannot be called
		// from that thread.
		if (SwingUtilities.isEventDispatchThread()) {
			return c.call();
		}
		final AtomicReference<T> r= new AtomicReference<>();
		final AtomicReference<Exception> error= new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				// Checked exceptions thrown inside are kept and rethrown on the calling thread.
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return r.get();
	}

	private static void esperar(final Callable<Boolean> condicion, final String que) throws Exception {
		final long fin= System.currentTimeMillis() + ESPERA_MS;
		// Polls every 100 ms. A null or false result keeps waiting.
		while (!Boolean.TRUE.equals(condicion.call())) {
			if (System.currentTimeMillis() > fin) {
				final java.awt.Dialog d= modal();
				final JOptionPane op= d == null ? null : hijo(d, JOptionPane.class, null);
				// On timeout, the text of any open option pane is added to the failure to show
				// what blocked the step.
				assertTrue(false, "no llega: " + que + (op == null ? "" : " (aviso: " + op.getMessage() + ")"));
			}
			Thread.sleep(100);
		}
	}

	// ------------------------------------------------------------------------------------------------ base de datos

	private static String curso(final String asignatura, final String curso) {
		// Returns the course id as text, or null when that subject and year do not exist.
		return valor("select k.id from curso k join asignatura a on a.id = k.asignatura_id where a.codigo = '" + asignatura
				+ "' and k.codigo = '" + curso + "'");
	}

	private static void sql(final String... sentencias) throws Exception {
		// Statements run in order on one Statement, with the connection in JDBC's default
		// auto-commit mode, so the running program sees each one.
		try (Statement st= bd.createStatement()) {
			for (final String s : sentencias) {
				st.execute(s);
			}
		}
	}

	private static String valor(final String consulta) {
		final List<String> filas= consulta(consulta);
		// A SQL NULL in the first column comes back as the string "null". A Java null therefore
		// means no rows.
		return filas.isEmpty() ? null : filas.get(0);
	}

	/** Filas de la consulta, con sus columnas unidas por "|". */
	private static List<String> consulta(final String consulta) {
		final List<String> filas= new ArrayList<>();
		try (Statement st= bd.createStatement(); ResultSet rs= st.executeQuery(consulta)) {
			while (rs.next()) {
				// Each column is written as text, with SQL NULL as "null", for example
				// "1|Geometria|null".
				final StringBuilder fila= new StringBuilder(String.valueOf(rs.getString(1)));
				for (int i= 2; i <= rs.getMetaData().getColumnCount(); i++) {
					fila.append('|').append(rs.getString(i));
				}
				filas.add(fila.toString());
			}
		} catch (Exception e) {
			// SQL errors become unchecked exceptions carrying the query text, so callers and the
			// Callable lambdas in esperar do not have to declare them.
			throw new IllegalStateException(consulta, e);
		}
		return filas;
	}
}
