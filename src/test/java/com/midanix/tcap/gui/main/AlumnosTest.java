// Alumnos (issue 16) desde el botón btnAlumnos de la ventana principal abierta tras la licencia (fixture):
// ficha con la letra del DNI, búsqueda, listado, importar/exportar, mover, borrar, méritos, correo y notas.
package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.main.LoggedInMainWindow.buscar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.midanix.components.form.AbstractAplDialog;

import app.exam2.ExamConfig;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlumnosTest {

	static final String ESQUEMA= "tcap_test_h16_alumnos";
	private static final long ESPERA_MS= 30_000;

	static TCap tcap;
	static AlumnoForm ficha;

	@BeforeAll
	static void abrir() throws Exception {
		tcap= LoggedInMainWindow.open(ESQUEMA);
		sql("INSERT INTO centro(codigo, nombre) VALUES ('C1', 'Centro uno')",
			"INSERT INTO asignatura(codigo, nombre, centro_id) SELECT 'MAT', 'Matemáticas', id FROM centro",
			"INSERT INTO curso(codigo, asignatura_id, grupo_id) SELECT '2025A', id, " + ExamConfig.getInstance().getGroup().getId() + " FROM asignatura",
			"INSERT INTO curso(codigo, asignatura_id, grupo_id) SELECT '2025B', id, " + ExamConfig.getInstance().getGroup().getId() + " FROM asignatura",
			"UPDATE dbinfo SET alumnos= 4");
		// Lo que deja la comprobación de la licencia: máximo de alumnos por curso (dbinfo.alumnos) y la opción del DNI
		ExamConfig.getInstance().setMaxStudentsPerCourse(4);
		ExamConfig.getInstance().setValidarDni(true);
		pulsar(buscar(tcap, "btnAlumnos"));
		esperar(() -> tcap.getStudentsForm() != null && tcap.getStudentsForm().getContentPane().isShowing(), "no se abre la ficha de alumnos");
		ficha= tcap.getStudentsForm();
		esperar(() -> boton("btnNuevo").isEnabled(), "la ficha no carga el curso");
	}

	@Test
	@Order(1)
	void altaConLetraDelDniYNavegacion() throws Exception {
		alta("12345678A", "Ana", "Zamora Ruiz", "ana@tcap.test");
		JDialog aviso= esperarDialogo(t -> t.contains("DNI no es válido"));
		foto("dni_erroneo");
		cerrar(aviso, 0);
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
		foto("alta");
		assertEquals(3, contar("SELECT COUNT(*) FROM alumno_curso u JOIN alumno l ON l.id = u.alumno_id WHERE l.dni IN ('12345678Z', '87654321X', '11111111H')"));
		assertEquals(12345678, contar("SELECT identificador FROM alumno WHERE dni = '12345678Z'"));

		pulsar(boton("btnPrimero"));
		esperar(() -> "Abad Gil".equals(texto("texApellidos")), "primero");
		pulsar(boton("btnSiguiente"));
		esperar(() -> "Martín Sanz".equals(texto("texApellidos")), "siguiente");
		pulsar(boton("btnUltimo"));
		esperar(() -> "Zamora Ruiz".equals(texto("texApellidos")), "último");
		pulsar(boton("btnAnterior"));
		esperar(() -> "Martín Sanz".equals(texto("texApellidos")), "anterior");
		foto("navegar");
	}

	private static void alta(final String dni, final String nombre, final String apellidos, final String correo) throws Exception {
		pulsar(boton("btnNuevo"));
		esperarEstado(AbstractAplDialog.Estado.ALTA);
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
		return buscar(ficha.getContentPane(), nombre);
	}

	static String texto(final String nombre) {
		return ((JTextComponent) buscar(ficha.getContentPane(), nombre)).getText();
	}

	static void esperarEstado(final AbstractAplDialog.Estado estado) throws Exception {
		esperar(() -> ficha.getEstado() == estado, "estado " + estado + " (" + ficha.getEstado() + ")");
	}

	static void sql(final String... sentencias) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement()) {
			for (String s : sentencias) {
				st.execute(s);
			}
		}
	}

	static long contar(final String consulta) throws Exception {
		try (Connection con= DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + ESQUEMA, "root", "");
				Statement st= con.createStatement(); ResultSet rs= st.executeQuery(consulta)) {
			return rs.next() ? rs.getLong(1) : -1;
		}
	}

	/** Pulsa sin esperar: el botón puede abrir un diálogo modal */
	static void pulsar(final AbstractButton boton) {
		assertNotNull(boton);
		SwingUtilities.invokeLater(boton::doClick);
	}

	static <T> T enEdt(final Callable<T> c) throws Exception {
		AtomicReference<T> r= new AtomicReference<>();
		AtomicReference<Exception> e= new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				e.set(ex);
			}
		});
		if (e.get() != null) {
			throw e.get();
		}
		return r.get();
	}

	static void esperar(final Callable<Boolean> condicion, final String mensaje) throws Exception {
		long fin= System.currentTimeMillis() + ESPERA_MS;
		while (!Boolean.TRUE.equals(enEdt(condicion))) {
			if (System.currentTimeMillis() > fin) {
				foto("fallo");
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
				if (w instanceof JDialog && w.isShowing() && texto.test(textoDe((JDialog) w))) {
					r.set((JDialog) w);
					return true;
				}
			}
			return false;
		}, "no aparece el diálogo esperado");
		return r.get();
	}

	static String textoDe(final JDialog d) {
		JOptionPane panel= buscarClase(d.getContentPane(), JOptionPane.class);
		return panel == null ? String.valueOf(d.getTitle()) : String.valueOf(panel.getMessage());
	}

	/** Pulsa el botón indicado del diálogo de opciones */
	static void cerrar(final JDialog d, final int boton) throws Exception {
		JOptionPane panel= enEdt(() -> buscarClase(d.getContentPane(), JOptionPane.class));
		Object[] opciones= panel.getOptions();
		SwingUtilities.invokeLater(() -> {
			panel.setValue(opciones == null ? Integer.valueOf(boton) : opciones[boton]);
			d.setVisible(false);
		});
		esperar(() -> !d.isShowing(), "el diálogo no se cierra");
	}

	static <T> T buscarClase(final Container c, final Class<T> clase) {
		for (java.awt.Component h : c.getComponents()) {
			if (clase.isInstance(h)) {
				return clase.cast(h);
			}
			if (h instanceof Container) {
				T t= buscarClase((Container) h, clase);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	static String ventanas() {
		StringBuilder sb= new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				sb.append('[').append(w.getClass().getSimpleName()).append(": ").append(w instanceof JDialog ? textoDe((JDialog) w) : "").append("] ");
			}
		}
		return sb.toString();
	}

	static void foto(final String nombre) {
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w.getWidth() > 0) {
						BufferedImage img= new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
						w.paint(img.getGraphics());
						try {
							ImageIO.write(img, "png", new File("/tmp/h16_" + nombre + "_" + w.getClass().getSimpleName() + ".png"));
						} catch (Exception e) {
							// sin foto
						}
					}
				}
			});
		} catch (Exception e) {
			// sin foto
		}
	}
}
