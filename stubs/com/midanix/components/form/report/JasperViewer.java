// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// window that previews a JasperPrint with JasperReports' own viewer panel (net.sf.jasperreports.swing.JRViewer).
package com.midanix.components.form.report;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JFrame;

import com.midanix.components.misc.Misc;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;

public class JasperViewer extends JFrame {

	private static final long serialVersionUID= 1L;

	/** Muestra el informe en una ventana propia, usable aunque haya un diálogo modal abierto. */
	public JasperViewer(JFrame padre, JasperPrint print, String titulo) {
		super(print.getName() == null ? titulo : titulo + " - " + print.getName());
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if (padre != null) {
			setIconImages(padre.getIconImages());
		}
		getContentPane().add(new JRViewer(print, Misc.getLocale()));
		Dimension pantalla= Toolkit.getDefaultToolkit().getScreenSize();
		setSize(pantalla.width * 4 / 5, pantalla.height * 4 / 5);
		setLocationRelativeTo(padre);
		setVisible(true);
	}
}
