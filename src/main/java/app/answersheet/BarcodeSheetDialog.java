/*
 * A Swing dialog, created by Spring as a prototype bean, builds a PDF sheet of consecutive
 * barcodes stamped onto a JPEG or PDF template. At construction the layout's fields are bound.
 * After construction the last saved settings are loaded, and a focus listener keeps the read-only
 * final code in step with the initial code and quantity. Saving checks every input, then a
 * background worker builds the padded code list, renders the pages through ExamUtils and merges
 * them into the output PDF. View and print become enabled only after a successful save. Closing
 * the dialog stores the field values and reopens the calling dialog.
 */
package app.answersheet;

import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.bean.GenerateBarcodeSheetBean;
import app.enums.FileFormat;
import app.exam.Barcode;
import app.exam2.ExamUtils;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BarcodeSheetDialog extends AbstractAplDialog {

	private static final long serialVersionUID = 7572989783096486507L;

	/** Texto plantilla */
	private AplTextField templateField;

	/** Texto código inicial */
	private AplTextField initialCodeField;

	/** Texto cantidad */
	private AplTextField quantityField;

	/** Texto código final */
	private AplTextField finalCodeField;

	/** Texto posición X */
	private AplTextField posXField;

	/** Texto posición Y */
	private AplTextField posYField;

	/** Texto fichero */
	private AplTextField outputFileField;

	/** Botón examinar */
	private JButton browseTemplateButton;

	/** Botón incrementar */
	private JButton incrementButton;

	/** Botón examinar fichero*/
	private JButton browseOutputButton;

	/** Botón guardar */
	private JButton saveButton;

	/** Botón ver */
	private JButton viewButton;

	/** Botón imprimir */
	private JButton printButton;

	/** Listener que actualiza el código final al perder el foco */
	private final FinalCodeFocusListener focusListener = new FinalCodeFocusListener();

	/** Ventana de retorno */
	private final Window returnWindow;

	/**
	 * Constructor.
	 *
	 * @param parent Padre
	 * @param returnW Ventana de retorno
	 */
	public BarcodeSheetDialog(final Window parent, final Window returnW) {
		// buildComponents must run before the focus traversal policy is set, because that policy
		// takes the field references it assigns, which are null until then.
		super(parent, "jfd/GenerarHojaCodigoBarras.jfd", "GenerarHojaCodigoBarras");

		returnWindow = returnW;
		buildComponents();

		// The focus order covers only the editable inputs; finalCodeField is left out since
		// ajustarControles keeps it disabled.
		setFocusTraversalPolicy(new java.awt.Component[] { templateField, initialCodeField, quantityField, posXField,
				posYField, outputFileField });
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base handling runs first; the buttons are then told apart by identity, so each field
		// must hold the exact button instance that fires the event.
		super.actionPerformed(e);

		if (e.getSource() == browseTemplateButton) {
			browseTemplate();
		} else if (e.getSource() == incrementButton) {
			increment();
		} else if (e.getSource() == browseOutputButton) {
			browseOutputFile();
		} else if (e.getSource() == saveButton) {
			generateSheet();
		} else if (e.getSource() == viewButton) {
			viewFile();
		} else if (e.getSource() == printButton) {
			printFile();
		}
	}

	@Override
	public void salir() {
		// Settings are saved before dispose so the current field values are kept. The cast needs
		// returnWindow to be an AnswerSheetGenerationDialog, otherwise a ClassCastException is
		// thrown after this dialog is already gone.
		saveSettings();
		dispose();
		TCap.getInstance().showDialog((AnswerSheetGenerationDialog)returnWindow);
	}

	/** Pone el foco en el campo de plantilla */
	@Override
	public void setFoco() {
		templateField.requestFocus();
	}

	/** Ajusta el diálogo */
	@Override
	protected void ajustarControles() {
		// Runs at start-up and again when each generation finishes. It always turns view and print
		// off, so finished must re-enable them after this call.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();

		finalCodeField.setEnabled(false);
		viewButton.setEnabled(false);
		printButton.setEnabled(false);
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new ShortcutKeyHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component componente) {
		return null;
	}

	/** Muestra el diálogo para localizar un fichero */
	private void browseOutputFile() {
		// Only the PDF filter is offered, and the chooser opens on the current path. Cancelling
		// leaves the field as it was, and focus goes back to the field either way.
		final JFileChooser jfc = new JFileChooser();
		ExamUtils.configureFileChooser(jfc);
		jfc.setDialogTitle(outputFileField.getToolTipText());
		setFileFilters(jfc, FileFormat.toDisplayMap(FileFormat.PDF), FileFormat.PDF.getDisplayName());
		setSelectedFile(jfc, outputFileField.getText());
		jfc.addPropertyChangeListener(new MiscComponent.JFileChooserListener());

		if (jfc.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			final String ruta = jfc.getSelectedFile().getPath();
			outputFileField.setText(ruta);
		}
		outputFileField.requestFocus();
	}

	/** Muestra el diálogo para localizar un fichero */
	private void browseTemplate() {
		final JFileChooser jfc = new JFileChooser();
		ExamUtils.configureFileChooser(jfc);
		jfc.setDialogTitle(templateField.getToolTipText());
		// The template's current extension picks the filter shown first; with no extension it
		// falls back to PDF.
		final String extension = FilenameUtils.getExtension(templateField.getText());

		setFileFilters(jfc, FileFormat.toDisplayMap(FileFormat.JPEG, FileFormat.PDF),
				(extension == null || extension.isEmpty()) ? FileFormat.PDF.getDisplayName()
						: FileFormat.fromExtension(extension).getDisplayName());
		setSelectedFile(jfc, templateField.getText());
		jfc.addPropertyChangeListener(new MiscComponent.JFileChooserListener());

		if (jfc.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			final String ruta = jfc.getSelectedFile().getPath();
			templateField.setText(ruta);
		}
		templateField.requestFocus();
	}

	/** Genera el fichero de hoja de códigos de barras */
	private void generateSheet() {
		// Nothing runs unless validateInputs passes, which also ensures the numeric fields hold
		// values before they are parsed in the worker.
		if (validateInputs()) {
			cargandoDatos(Misc.getBundle(CLASE + ".guardando"));

			new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnGuardar") {
				@Override
				public Boolean construct() throws Exception {
					final List<String[]> datos = new ArrayList<>();
					// The end bound reparses the initial code on every pass. A code above
					// Integer.MAX_VALUE, possible since length is only limited from below, makes
					// parseInt throw inside construct.
					for (int idx = Integer.parseInt(initialCodeField.getText()); idx < Integer
							.parseInt(initialCodeField.getText()) + quantityField.getNumber().intValue(); idx++) {
						// The pad width equals the typed length, so leading zeros survive. For
						// example, initial "00000123" with quantity 3 gives "00000123", "00000124"
						// and "00000125", one single-column row each.
						datos.add(new String[] { String.format("%0" + initialCodeField.getText().length() + "d", idx) });
					}
					// Only the file name part of the output path is passed, together with the
					// template path, the rows and the stamp position taken from the X and Y
					// fields.
					final List<File> pages = ExamUtils.generateBarcodes(
							Paths.get(outputFileField.getText()).getFileName().toString(), templateField.getText(),
							datos, new Point(posXField.getNumber(true).intValue(), posYField.getNumber(true).intValue()));

					// When no pages come back, no PDF is written, yet construct still returns true
					// and the user is told the save succeeded.
					if(pages.size() > 0) {
						// Genera el fichero PDF con las páginas
						ExamUtils.mergeImagesToPdf(pages, outputFileField.getText());
					}

					return true;
				}

				@Override
				protected void exceptionManagement(final Exception ex) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.errorFichero"),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				}

				@Override
				public void finished(final Boolean result) {
					// Calling ajustarControles first resets the buttons. The view and print state
					// set below then reflects only this run, and it is changed only when a
					// non-null result arrives.
					ajustarControles();
					if (result != null) {
						if (result) {
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle(CLASE + ".msg.guardar"),
									Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
						} else {
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.errorFichero"),
									Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
						}

						viewButton.setEnabled(result);
						printButton.setEnabled(result);
					}
					setFoco();
				}
			}.queue(getContentPane());
		}
	}

	/** Imprime el fichero de salida */
	private void printFile() {
		// If the output file does not exist nothing is printed and no message is shown; focus
		// still returns to the template field.
		final File file = new File(outputFileField.getText());
		if (file.exists()) {
			Misc.printFile(file);
		}
		setFoco();
	}

	/** Incrementa el código de barras inicial */
	private void increment() {
		// Moves the start past the block just generated while keeping its width. For example,
		// "00000123" plus quantity 3 gives "00000126", the code right after the earlier final
		// "00000125".
		initialCodeField.setText(
				String.format("%0" + initialCodeField.getText().length() + "d",
						Integer.parseInt(initialCodeField.getText()) + quantityField.getNumber(true).intValue()));
		updateFinalCode();
	}

	/** Abre el fichero de salida */
	private void viewFile() {
		// As with printing, a missing output file is skipped silently.
		final File file = new File(outputFileField.getText());
		if (file.exists()) {
			Misc.openFile(file);
		}
		setFoco();
	}

	/** Actualiza el campo de código de barras final */
	private void updateFinalCode() {
		// The final code is initial + quantity - 1, padded to the initial code's width; for
		// example "00000123" with 3 gives "00000125". It is cleared when either field is empty or
		// the quantity is zero.
		if (!initialCodeField.isEmpty() && !quantityField.isEmpty() && quantityField.getNumber().intValue() != 0) {
			finalCodeField.setText(
					String.format("%0" + initialCodeField.getText().length() + "d", Integer.parseInt(initialCodeField.getText()) + quantityField.getNumber().intValue()-1));
		} else {
			finalCodeField.setText(null);
		}
	}

	/**
	 * Carga la configuración.
	 */
	private void loadSettings() {
		// Both the code and the quantity are set before updateFinalCode, which reads them. With no
		// saved file, the output path defaults to the user's folder, using the TEMPLATE_BUNDLE
		// name and the PDF extension.
		final GenerateBarcodeSheetBean bean = (GenerateBarcodeSheetBean) getBean(GenerateBarcodeSheetBean.class);

		templateField.setText(bean.getTemplate());
		initialCodeField.setText(bean.getInitialCode());
		quantityField.setNumber(bean.getQuantity());
		posXField.setNumber(bean.getXPosition());
		posYField.setNumber(bean.getYPosition());
		updateFinalCode();

		outputFileField.setText(bean.getFile() == null ? Paths.get(Misc.getDefaultUserFolder(), AnswerSheetHeaderDialog.TEMPLATE_BUNDLE
				+ "." + FileFormat.PDF.getPrimaryExtension()).toString() : bean.getFile());
	}

	/** Verifica los datos para la generación de la hoja.
	 * @return true si los datos son correctos
	 */
	@SuppressWarnings("squid:S1141")
	private boolean validateInputs() {
		// The template is checked first. The other fields are checked only if it passes, in screen
		// order, and checking stops at the first failure, which gets the warning and the focus.
		boolean correcto = true;

		if (templateField.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", templateField.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			templateField.requestFocus();
			correcto = false;
		} else if(!new File(templateField.getText()).exists() || new File(templateField.getText()).isDirectory()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.ficheroIncorrecto"), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			templateField.requestFocus();
			correcto = false;
		} else if (FilenameUtils.getExtension(templateField.getText()).equals(FileFormat.PDF.getPrimaryExtension())) {
			try(PDDocument doc = Loader.loadPDF(new File(templateField.getText()))) {
				// Only single-page PDF templates are accepted. If the PDF cannot be loaded, the
				// IOException is printed and the template still counts as valid.
				if(doc.getNumberOfPages() > 1) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaCodigoBarras.msg.plantillaPdf"), Misc.getBundle("msg.aviso"),
							JOptionPane.WARNING_MESSAGE);
					templateField.requestFocus();
					correcto = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// No se ha podido cargar el pdf
			}
		}

		if (correcto) {
			if (initialCodeField.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("msg.requerido", initialCodeField.getToolTipText()), Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				initialCodeField.requestFocus();
				correcto = false;
			} else if (initialCodeField.getText().length() < 8) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.codigoBarras"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				initialCodeField.requestFocus();
				correcto = false;
			} else if (quantityField.isEmpty() || quantityField.getNumber().intValue() == 0) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", quantityField.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				quantityField.requestFocus();
				correcto = false;
			} else if (quantityField.getNumber().intValue() > 1000) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.cantidad"), Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				quantityField.requestFocus();
				correcto = false;
			} else if (posXField.isEmpty() || posXField.getNumber().intValue() == 0) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", Misc.getBundle("GenerarHojaCodigoBarras.posX")),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				posXField.requestFocus();
				correcto = false;
			} else if (posYField.isEmpty() || posYField.getNumber().intValue() == 0) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", Misc.getBundle("GenerarHojaCodigoBarras.posY")),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				posYField.requestFocus();
				correcto = false;
			} else {
				// The output file is checked last because checkOutputFile may rewrite the field's
				// path, which should only happen once every other input is valid.
				correcto = checkOutputFile();
			}
		}
		return correcto;
	}

	/** Verifica si el fichero de salida es accesible.
	 * @return true si el fichero está libre
	* */
	private boolean checkOutputFile() {
		boolean correcto = true;
		// Focus moves to pnlGeneral before the check. A null path from MiscComponent.checkFile
		// means the file was rejected; otherwise the returned path replaces the typed one.
		pnlGeneral.requestFocus();
		final String path = MiscComponent.checkFile(getContentPane(), outputFileField, outputFileField.getToolTipText(), true,
				FileFormat.PDF.getPrimaryExtension());
		if (path == null) {
			correcto = false;
			outputFileField.requestFocus();
		} else {
			outputFileField.setText(path);
		}
		return correcto;
	}

	/**
	 * Guarda la configuración.
	 */
	private void saveSettings() {
		// A fresh bean is filled from the fields, so every saved value reflects what is on screen
		// when the dialog closes.
		final GenerateBarcodeSheetBean bean = new GenerateBarcodeSheetBean();

		bean.setTemplate(templateField.getText());
		bean.setInitialCode(initialCodeField.getText());
		bean.setQuantity(quantityField.getNumber(true).intValue());
		bean.setXPosition(posXField.getNumber(true).intValue());
		bean.setYPosition(posYField.getNumber(true).intValue());
		bean.setFile(outputFileField.getText());

		Misc.saveBean(ficheroBean, bean);
	}

	/** Construye los componentes visuales. */
	private void buildComponents() {
		// Panel de plantilla
		getLabel("lblPlantilla");
		// Each component is bound by its layout name. The key texts passed here (19, 10, 14, 18,
		// 17) are the same action codes ShortcutKeyHandler switches on.
		templateField = getTextField("texPlantilla", "texPlantilla.toolTipText");
		browseTemplateButton = getButton("btnExaminarPlantilla", "btnExaminar.toolTipText", "examinar18",
				AbstractKeyHandler.getText(19));

		// Panel de código de barras
		getPanel("pnlCodigoBarras");

		getLabel("lblInicial", "lblInicial.text");
		initialCodeField = getTextField("texCodigoBarrasInicial", Barcode.class, "codigoInicial",
				AbstractAplField.DocumentType.TEXT, AplTextField.NUMBERS, "texCodigoBarrasInicial.toolTipText");
		// The same listener is added to the initial code and quantity fields, so leaving either
		// one recomputes the final code.
		initialCodeField.addFocusListener(focusListener);

		incrementButton = getButton("btnIncrementar", "GenerarHojaRespuestas.btnIncrementar.toolTipText", "crear18",
				AbstractKeyHandler.getText(10));

		getLabel("lblCantidad", "lblCantidad.text");
		quantityField = getTextField("texCantidad", "texCantidad.toolTipText");
		quantityField.addFocusListener(focusListener);

		getLabel("lblFinal", "lblFinal.text");
		finalCodeField = getTextField("texCodigoBarrasFinal", "texCodigoBarrasFinal.toolTipText");

		getLabel("lblPosicion");
		getLabel("lblPosX");
		posXField = getTextField("texPosX");
		getLabel("lblPosY");
		posYField = getTextField("texPosY");

		// Panel de opciones
		getPanel("pnlOpciones");
		getLabel("lblUbicacion", "lblUbicacion.text");
		outputFileField = getTextField("texFichero", "texFichero.toolTipText", false);
		browseOutputButton = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18",
				AbstractKeyHandler.getText(19));

		saveButton = getButton("btnGuardar", null, "guardar22", AbstractKeyHandler.getText(14));

		viewButton = getButton("btnVer", null, "ver22", AbstractKeyHandler.getText(18));

		printButton = getButton("btnImprimir", null, "imprimir22",
				AbstractKeyHandler.getText(17));
	}

	/**
	 * Postconstruct.
	 */
	@PostConstruct
	private void init() {
		// Runs after the constructor has built the fields; loadSettings fills them first, and
		// ajustarControles then sets the enabled state.
		loadSettings();
		ajustarControles();
	}

	/**
	 * Listener para el focuse del código de barras.
	 */
	private class FinalCodeFocusListener extends FocusAdapter {

		@Override
		public void focusLost(final FocusEvent e) {
			// Recomputing on every focus loss keeps the final code current without listening to
			// each keystroke.
			updateFinalCode();
		}
	}

	/**
	 *
	 * Controlador básico de teclas.
	 */
	private class ShortcutKeyHandler extends DialogKeyHandler {

		private ShortcutKeyHandler() {
			super(BarcodeSheetDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// The global TCap handler and the base handler see the key before it is mapped to a
			// button.
			TCap.getInstance().handleKeyPressed(e);
			super.keyPressed(e);
			// Códigos de acción de AbstractKeyHandler asociados a los botones
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				break;
			// The browse shortcut depends on the focused field: it opens the template chooser from
			// the template field and the output chooser from the output field. From any other
			// field it does nothing.
			case 19: // examinar
				if (e.getComponent() == templateField) {
					browseTemplateButton.doClick();
				} else if (e.getComponent() == outputFileField) {
					browseOutputButton.doClick();
				}
				break;
			case 10: // incrementar
				// doClick fires the button's action, so shortcuts follow the same actionPerformed
				// path as mouse clicks.
				incrementButton.doClick();
				break;
			case 14: // guardar
				saveButton.doClick();
				break;
			case 18: // ver
				viewButton.doClick();
				break;
			case 17: // imprimir
				printButton.doClick();
				break;
			default:
			}
		}
	}
}
