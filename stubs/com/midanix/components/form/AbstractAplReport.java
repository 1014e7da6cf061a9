// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// JasperReports dialog: output format (cmbFormato) and file (texFichero, btnExaminar); btnVer shows, btnImprimir prints
// and btnGuardar exports the JasperPrint that generarInforme() builds (usually with rellenarInforme()).
package com.midanix.components.form;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.report.DataSource;
import com.midanix.components.form.report.JasperViewer;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.EnumData.FormatoListado;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.ooxml.JRPptxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleTextReportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.pdf.JRPdfExporter;

public abstract class AbstractAplReport extends AbstractAplDialog {

	private static final long serialVersionUID= 1L;

	/** Parámetros del informe. */
	protected Map<String, Object> parametros= new HashMap<>();
	protected AplTextField texFichero;
	protected AplComboBox<FormatoListado> cmbFormato;
	protected JButton btnExaminar;
	protected JButton btnVer;
	protected JButton btnImprimir;
	/** Extensión del formato elegido (sin punto). */
	protected String extension= FormatoListado.PDF.getExtension();
	private final boolean[] opciones;

	protected AbstractAplReport(Window padre, String recurso, String clase, boolean opcion1, boolean opcion2,
			boolean opcion3) {
		this(padre, recurso, clase, new boolean[] { opcion1, opcion2, opcion3 });
	}

	protected AbstractAplReport(Window padre, String recurso, String clase, boolean opcion1, boolean opcion2,
			boolean opcion3, boolean opcion4, boolean opcion5, boolean opcion6) {
		this(padre, recurso, clase, new boolean[] { opcion1, opcion2, opcion3, opcion4, opcion5, opcion6 });
	}

	private AbstractAplReport(Window padre, String recurso, String clase, boolean[] opciones) {
		super(padre, recurso, clase);
		this.opciones= opciones;
		texFichero= creator.buscar("texFichero") instanceof AplTextField ? getTextField("texFichero", null, false)
				: new AplTextField();
		cmbFormato= creator.buscar("cmbFormato") instanceof AplComboBox
				? getComboBox("cmbFormato", new FormatoListado[] { FormatoListado.PDF, FormatoListado.XLSX }, null)
				: new AplComboBox<>();
		cmbFormato.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				cambiarExtension(((FormatoListado) e.getItem()).getExtension());
			}
		});
		btnExaminar= boton("btnExaminar", 19);
		btnVer= boton("btnVer", 18);
		btnImprimir= boton("btnImprimir", 17);
	}

	private JButton boton(String nombre, int accion) {
		return creator.buscar(nombre) instanceof JButton ? getButton(nombre, null, null, AbstractKeyHandler.getText(accion))
				: new JButton();
	}

	/** Opción del constructor (0..2 o 0..5). */
	public boolean getOpcion(int indice) {
		return opciones[indice];
	}

	private void cambiarExtension(String nueva) {
		String fichero= texFichero.getText();
		int punto= fichero.lastIndexOf('.');
		if (punto > fichero.lastIndexOf(File.separatorChar) && punto > 0) {
			texFichero.setText(fichero.substring(0, punto + 1) + nueva);
		}
		extension= nueva;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		Object origen= e.getSource();
		if (origen == btnExaminar) {
			examinar();
		} else if (origen == btnVer) {
			ver();
		} else if (origen == btnImprimir) {
			imprimir();
		} else if (origen == btnGuardar) {
			guardar();
		} else if (origen == btnLimpiar) {
			setValoresDefecto();
			ajustarControles();
		}
	}

	@Override
	public void salir() {
		guardarParametros();
		dispose();
	}

	protected void cargarParametros() {
	}

	/** Guarda los parámetros del informe (al cerrar y al guardar). */
	protected void guardarParametros() {
	}

	public FormatoListado getFormatoListado() {
		return (FormatoListado) cmbFormato.getSelectedItem();
	}

	/** Construye el informe (null si no hay datos). */
	protected JasperPrint generarInforme() throws JRException {
		return null;
	}

	/** Rellena parametros antes de generar el informe. */
	protected void setParametros() {
	}

	/** Aviso de informe sin datos. */
	protected void sinDatos() {
		AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.sinDatos"),
				Misc.getComponentBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
	}

	/** Comprueba el fichero de texFichero (con la extensión del formato) y devuelve su ruta, o null. */
	protected String comprobarFichero() {
		String fichero= MiscComponent.checkFile(getContentPane(), texFichero, texFichero.getToolTipText(), true, extension);
		if (fichero == null) {
			texFichero.requestFocus();
		}
		return fichero;
	}

	/** Informe compilado del classpath ("/jasper/X.jasper") relleno con los parámetros y las filas. */
	public JasperPrint rellenarInforme(String recurso, Map<String, Object> parametros, List<?> filas) throws JRException {
		return rellenarInforme(recurso, parametros, filas, null);
	}

	/** Como el anterior; nombre: nombre del documento (título de la impresión). */
	public JasperPrint rellenarInforme(String recurso, Map<String, Object> parametros, List<?> filas, String nombre)
			throws JRException {
		InputStream informe= getClass().getResourceAsStream(recurso);
		if (informe == null) {
			throw new JRException("No existe el informe " + recurso);
		}
		JasperPrint print= JasperFillManager.fillReport(informe, parametros == null ? new HashMap<>() : parametros,
				new DataSource(filas));
		if (nombre != null) {
			print.setName(nombre);
		}
		return print;
	}

	/** Exporta el informe al fichero en el formato dado; false (con el error mostrado) si no se puede. */
	public static boolean exportarJasper(AbstractAplDialog dialogo, JasperPrint print, String fichero,
			FormatoListado formato) {
		try {
			File destino= new File(fichero);
			switch (formato) {
				case PDF:
					JRPdfExporter pdf= new JRPdfExporter();
					pdf.setExporterInput(new SimpleExporterInput(print));
					pdf.setExporterOutput(new SimpleOutputStreamExporterOutput(destino));
					pdf.exportReport();
					break;
				case XLSX:
					JRXlsxExporter xlsx= new JRXlsxExporter();
					xlsx.setExporterInput(new SimpleExporterInput(print));
					xlsx.setExporterOutput(new SimpleOutputStreamExporterOutput(destino));
					xlsx.exportReport();
					break;
				case PPTX:
					JRPptxExporter pptx= new JRPptxExporter();
					pptx.setExporterInput(new SimpleExporterInput(print));
					pptx.setExporterOutput(new SimpleOutputStreamExporterOutput(destino));
					pptx.exportReport();
					break;
				case TXT:
					JRTextExporter txt= new JRTextExporter();
					SimpleTextReportConfiguration configuracion= new SimpleTextReportConfiguration();
					configuracion.setCharWidth(7f);
					configuracion.setCharHeight(14f);
					txt.setConfiguration(configuracion);
					txt.setExporterInput(new SimpleExporterInput(print));
					txt.setExporterOutput(new SimpleWriterExporterOutput(destino));
					txt.exportReport();
					break;
				default:
					throw new JRException("Formato no admitido: " + formato);
			}
			return true;
		} catch (JRException | RuntimeException e) {
			AplOptionPane.showDialog(dialogo == null ? null : dialogo.getContentPane(),
					e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage(),
					Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private void examinar() {
		JFileChooser selector= new JFileChooser();
		selector.setDialogTitle(texFichero.getToolTipText());
		FormatoListado formato= getFormatoListado();
		if (formato != null) {
			setFileFilter(selector, formato.getText(), formato.getExtension());
		}
		setSelectedFile(selector, texFichero.getText());
		selector.addPropertyChangeListener(new MiscComponent.JFileChooserListener());
		if (selector.showSaveDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			texFichero.setText(Misc.getFileWithExtension(selector.getSelectedFile(), extension));
		}
		texFichero.requestFocus();
	}

	/** Genera el informe en segundo plano y, si hay datos, se lo da a la acción. */
	private void generar(String tarea, java.util.function.Consumer<JasperPrint> accion) {
		if (!comprobar()) {
			return;
		}
		cargandoDatos("cargar");
		new AbstractAplSwingWorker<JasperPrint, Void>(CLASE + "." + tarea) {
			@Override
			protected Object construct() throws Exception {
				return generarInforme();
			}

			@Override
			protected void finished(JasperPrint print) {
				ajustarControles();
				if (print == null) {
					sinDatos();
				} else {
					accion.accept(print);
				}
			}
		}.queue(getContentPane());
	}

	private void ver() {
		generar("ver", print -> {
			Frame marco= JOptionPane.getFrameForComponent(this);
			new JasperViewer(marco instanceof JFrame ? (JFrame) marco : null, print, Misc.getComponentBundle("visor"));
		});
	}

	private void imprimir() {
		generar("imprimir", print -> {
			try {
				JasperPrintManager.printReport(print, true);
			} catch (JRException e) {
				AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getComponentBundle("msg.error"),
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	private void guardar() {
		String fichero= comprobarFichero();
		if (fichero == null) {
			return;
		}
		generar("guardar", print -> {
			if (exportarJasper(this, print, fichero, getFormatoListado())) {
				guardarParametros();
				AplOptionPane.showDialog(getContentPane(), Misc.getComponentBundle("msg.guardarInforme"),
						Misc.getComponentBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	/** Gestor de teclado de los informes: ver, imprimir, guardar, limpiar y examinar (en texFichero). */
	public static class ReportKeyHandler extends AbstractAplDialog.DialogKeyHandler {

		public ReportKeyHandler(AbstractAplReport informe) {
			super(informe);
		}

		public ReportKeyHandler() {
		}

		@Override
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			AbstractAplReport r= (AbstractAplReport) dialogo;
			if (r == null) {
				return;
			}
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
				case 18: pulsar(e, r.btnVer); break;
				case 17: pulsar(e, r.btnImprimir); break;
				case 14: pulsar(e, r.btnGuardar); break;
				case 16: pulsar(e, r.btnLimpiar); break;
				case 19:
					if (e.getComponent() == r.texFichero) {
						pulsar(e, r.btnExaminar);
					}
					break;
				default: break;
			}
		}
	}
}
