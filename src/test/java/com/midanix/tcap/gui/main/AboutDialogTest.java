// El diálogo "Acerca de" se abre como lo abre el botón de la ventana principal (new AboutDialog(ventana)) con la
// sesión que deja el inicio de sesión (usuario, grupo, conexión con la BD, versión y licencia): se carga desde
// jfd/AcercaDe.jfd, muestra los textos del bundle tcap.properties y los datos de la sesión, y se cierra con Salir.
// Se ejecuta con pantalla (xvfb-run en CI).
package com.midanix.tcap.gui.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;

import app.exam.CourseGroup;
import app.exam.User;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

class AboutDialogTest {

	@Test
	void abreConLosTextosDelBundleYSeCierra() throws Exception {
		// Ajustes en una carpeta de usuario vacía: la ventana arranca en el registro, sin BD
		System.setProperty("user.home", Files.createTempDirectory("tcap-acercade").toString());
		AtomicReference<TCap> ventana= new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			ventana.set(new TCap());
			ventana.get().setVisible(true);
			// Sesión que deja el inicio de sesión contra un servidor remoto
			ExamConfig.getInstance().setUser(User.builder().setCodigo("profesor").setEmail("profesor@centro.example")
					.setNombre("Ana Profesora").setAdmin(true).build());
			ExamConfig.getInstance().setGroup(CourseGroup.builder().setCodigo("DEP").setNombre("Departamento").build());
			ExamUtils.setDbUrl("192.0.2.10,3306,tcap");
			ExamConfig.getInstance().setVersion("5.0.1");
			ventana.get().license= ventana.get().new License("TCap (Centro de pruebas 31/12/2099)");
		});

		// El diálogo es modal: se abre en el EDT sin esperar y se busca entre las ventanas
		SwingUtilities.invokeLater(() -> new AboutDialog(ventana.get()));
		AboutDialog dialogo= null;
		for (long fin= System.currentTimeMillis() + 20000; dialogo == null && System.currentTimeMillis() < fin; Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof AboutDialog && w.isShowing()) {
					dialogo= (AboutDialog) w;
				}
			}
		}
		assertNotNull(dialogo, "no se muestra el diálogo Acerca de");
		final AboutDialog abierto= dialogo;

		SwingUtilities.invokeAndWait(() -> {
			assertTrue(abierto.isModal());
			texto("AcercaDe.title", abierto.getTitle());
			List<String> etiquetas= new ArrayList<>();
			List<String> paneles= new ArrayList<>();
			JButton[] salir= new JButton[1];
			recorrer(abierto.getContentPane(), etiquetas, paneles, salir);
			for (String clave : new String[] { "lblUsuario.text", "lblCorreo.text", "AcercaDe.lblRol.text", "lblGrupo.text",
					"lblBaseDatos.text", "AcercaDe.lblVersion.text", "AcercaDe.lblLicencia.text" }) {
				// A lookup that returns the key itself counts as a key missing from the bundle.
				assertNotEquals(clave, Misc.getBundle(clave), "falta en el bundle: " + clave);
				assertTrue(etiquetas.contains(Misc.getBundle(clave)), clave + " no está entre " + etiquetas);
			}
			// Datos de la sesión en los paneles de texto
			String datos= String.join("\n", paneles);
			for (String dato : new String[] { "Ana Profesora", Misc.getBundle("Rol.ADMINISTRADOR"), "DEP - Departamento",
					"192.0.2.10:3306/tcap", "5.0.1", "Centro de pruebas", "31/12/2099", "TCAP - Test para Correcci" }) {
				assertTrue(datos.contains(dato), dato + " no está en los paneles");
			}
			assertNotNull(salir[0], "sin botón Salir");
			// The tooltip is the bundle text formatted with AbstractKeyHandler.getText(1). The
			// next check shows that the {0} placeholder was filled in.
			assertEquals(Misc.getBundle("btnSalir.toolTipText", AbstractKeyHandler.getText(1)), salir[0].getToolTipText());
			assertFalse(salir[0].getToolTipText().contains("{0}"));
			salir[0].doClick();
		});
		// The empty invokeAndWait lets events queued by the Salir click run before the dialog is
		// checked for disposal.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(abierto.isDisplayable(), "Salir no cierra el diálogo");
	}

	private static void texto(String clave, String mostrado) {
		assertNotEquals(clave, mostrado, "se muestra la clave");
		assertEquals(Misc.getBundle(clave), mostrado);
	}

	/**
	 * Every component is also searched as a Container, so labels, panes and the button are found
	 * at any depth. If there are several btnSalir buttons, the last one found wins.
	 */
	private static void recorrer(Container contenedor, List<String> etiquetas, List<String> paneles, JButton[] salir) {
		for (Component c : contenedor.getComponents()) {
			if (c instanceof JLabel l) {
				etiquetas.add(l.getText());
			} else if (c instanceof JEditorPane p) {
				paneles.add(p.getText());
			} else if (c instanceof JButton b && "btnSalir".equals(b.getName())) {
				salir[0]= b;
			}
			if (c instanceof Container hijo) {
				recorrer(hijo, etiquetas, paneles, salir);
			}
		}
	}

	/**
	 * Disposes every window, including the TCap main window, so that none stays open for other
	 * test classes in the same JVM.
	 */
	@AfterAll
	static void cerrar() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}
}
