package app.alumnos.importacion;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;

import app.bean.GenerateIdSheetBean;
import app.bean.HeaderTemplateBean;
import app.enums.FileFormat;
import app.enums.SheetLanguage;
import app.exam.Barcode;
import app.exam.Subject;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.validation.ConstraintViolation;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

/**
 * Clase para las diferentes plantillas de hoja de respuestas.
 */
public abstract class AnswerSheetHeaderDialog extends AbstractAplDialog {
	private static final long serialVersionUID = 3351166424189142437L;

	public static final int APPROVE_OPTION = 0;

	public static final int CANCEL_OPTION = 1;

	/**
	 * Texto traducido de "plantilla".
	 */
	public static final String TEMPLATE_BUNDLE = Misc.getBundle("plantilla");

	private static final String HEADER_IMAGE_PATH = "/img/plantillas/cabecera.jpg";

	protected AplComboBox<SheetLanguage> languageCombo;
	protected AplImageField headerImageField;
	private AplLabel unusedLabel;
	protected AplTextField initialCodeField;
	protected AplTextField quantityField;
	protected AplTextField finalCodeField;
	protected AplTextField questionsField;
	protected AplTextField answersField;
	protected AplTextField columnsField;
	protected AplTextField questionsPerColumnField;
	protected AplTextField filePathField;
	protected ButtonGroup sizeButtonGroup;
	private JButton viewImageButton;
	protected JButton insertImageButton;
	protected JButton deleteImageButton;
	protected JButton incrementButton;
	protected JButton historyButton;
	protected JButton browseButton;
	protected JButton saveButton;
	protected JButton openButton;
	protected JButton printButton;
	protected JRadioButton size140x2Radio;

	protected final FileItemListener fileItemListener = new FileItemListener();
	private final BarcodeFocusListener barcodeFocusListener = new BarcodeFocusListener();
	private final DynamicOptionListener dynamicOptionListener = new DynamicOptionListener();

	protected Map<Long, List<String[]>> usedRanges;

	private final String headerTitle;
	private final String beanTitle;
	private final boolean advancedMode;
	protected final ImageIcon defaultHeaderIcon;
	protected ImageIcon currentHeaderIcon;
	protected String currentHeaderPath;
	protected String currentHeaderText;

	protected HeaderTemplateBean sheetData;
	protected GenerateIdSheetBean defaultRange;
	private File headerFile;

	/**
	 * Crea un nuevo formulario.
	 * @param padre Formulario "padre".
	 * @param ruta Ruta del formulario.
	 * @param clase Clase del formulario.
	 * @param tituloBean Título de la plantilla para recuperación de opciones.
	 * @param avanzado Si el formulario está en modo avanzado.
	 */
	public AnswerSheetHeaderDialog(final Window padre, final String ruta, final String clase, final String tituloBean, final boolean avanzado) {
		super(padre, ruta, clase);

		headerTitle = Misc.getBundle(clase + ".tituloCabecera");
		beanTitle = tituloBean;
		advancedMode = avanzado;
		// Loaded from the classpath, so its description ends with HEADER_IMAGE_PATH, and
		// isDefaultImage relies on that.
		defaultHeaderIcon = new ImageIcon(getClass().getResource(HEADER_IMAGE_PATH));
		// Inicializar controles del formulario.
		initComponents();
	}

	/**
	 * Crea un nuevo formulario.
	 * @param padre Formulario "padre".
	 * @param ruta Ruta del formulario.
	 * @param clase Clase del formulario.
	 * @param tituloBean Título de la plantilla para recuperación de opciones.
	 */
	public AnswerSheetHeaderDialog(final Window padre, final String ruta, final String clase, final String tituloBean) {
		this(padre, ruta, clase, tituloBean, false);
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		super.actionPerformed(event);

		if (event.getSource() == browseButton) {
			chooseFile();
		} else if (event.getSource() == viewImageButton) {
			viewImage();
		} else if (event.getSource() == insertImageButton) {
			editTemplate();
		} else if (event.getSource() == deleteImageButton) {
			clearImage();
		} else if (event.getSource() == incrementButton) {
			incrementStartCode();
		} else if (event.getSource() == historyButton) {
			openHistory();
		} else if (event.getSource() == saveButton) {
			saveTemplate();
		} else if (event.getSource() == openButton) {
			openFile();
		} else if (event.getSource() == printButton) {
			printFile();
		}
	}

	/**
	 * Comprueba si el fichero de la imagen es una imagen válida.
	 * @param fichero Ruta del fichero a validar.
	 * @return Cadena con el mensaje de error o <code>null</code>.
	 */
	public static String validateImage(final String fichero) {
		ImageIcon image = new ImageIcon(fichero);
		// Una altura de -1 indica que la imagen no se ha podido cargar.
		if (image.getIconHeight() != -1) {
			return null;
		}

		try {
			AplImageField.convertToReadable(image);
		} catch (ClassCastException ex) {
			return ex.getMessage();
		}
		return null;
	}

	/**
	 * Construye un banner a partir de la imagen seleccionada.
	 * @param fichero Fichero a transformar.
	 * @return Fichero de la cabecera o <code>null</code> si ha habido algún error.
	 */
	public static File buildHeaderFile(final String fichero) {
		Image image = new ImageIcon(fichero).getImage();

		// The image is stretched to a fixed 2800x320 banner, so aspect ratio is not kept. An RGB
		// type with no alpha is used because the JPEG writer cannot store transparency.
		BufferedImage banner = new BufferedImage(2800, 320, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = banner.createGraphics();
		graphics.drawImage(image, 0, 0, 2800, 320, null);

		try {
			// Returns null after logging if the file cannot be created or written.
			File temp = FileMisc.createSessionFile("header", "jpg");
			ImageIO.write(banner, "jpg", temp);
			return temp;
		} catch (Exception ex) {
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
		}
		return null;
	}

	@Override
	public void salir() {
		// Liberar recursos.
		releaseResources();

		dispose();
		TCap.getInstance().showLogo();
	}

	/**
	 * Comprueba si los códigos de barras se solapan.
	 */
	protected void checkRangeOverlap() {
		if (finalCodeField.isEmpty() || initialCodeField.isEmpty()) {
			return;
		}

		// Ranges are inclusive, and two of them overlap when each starts no later than the other
		// ends. For example, 100–199 and 150–250 overlap, while 100–199 and 200–250 do not.
		// usedRanges must be set whenever both code fields hold text.
		List<String[]> ranges = usedRanges.values().stream().flatMap(List::stream).collect(Collectors.toList());
		// Integer.parseInt throws NumberFormatException for codes above Integer.MAX_VALUE, so
		// codes of ten or more digits can fail here.
		int start = Integer.parseInt(initialCodeField.getText());
		int end = Integer.parseInt(finalCodeField.getText());
		boolean overlap = ranges.stream().anyMatch(e -> {
			int rangeStart = Integer.parseInt(e[0]);
			int rangeEnd = Integer.parseInt(e[1]);
			return end >= rangeStart && start <= rangeEnd;
		});
		// The label is shown only when the entered range touches none of the used ranges.
		unusedLabel.setVisible(!overlap);
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);

		ajustarCarga();
		controles.activar();

		// The final code is always derived from the start code and quantity. Open and print stay
		// off until a save succeeds.
		finalCodeField.setEnabled(false);
		openButton.setEnabled(false);
		printButton.setEnabled(false);
		// Actualizar controles de tamaño de hoja
		dynamicOptionListener.itemStateChanged(null);

		updateImageButtons();
	}

	/**
	 * Actualiza el estado de los botones de la imagen de cabecera.
	 */
	protected void updateImageButtons() {
		setImageButtonsState(isDefaultImage(headerImageField));
	}

	/**
	 * Actualiza el estado de los botones de la imagen de cabecera.
	 * @param insertar Si la imagen del campo es la imagen por defecto.
	 */
	protected void setImageButtonsState(final boolean insertar) {
		// View and delete re-check the field itself, while only the insert button uses the
		// argument.
		viewImageButton.setEnabled(!isDefaultImage(headerImageField));
		deleteImageButton.setEnabled(!isDefaultImage(headerImageField));
		ExamUtils.setInsertImageButton(headerImageField, insertImageButton, insertar);
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Actualiza el código final.
	 */
	protected void updateFinalCode() {
		if (initialCodeField.isEmpty() || quantityField.isEmpty() || quantityField.getNumber().intValue() == 0) {
			finalCodeField.setText(null);
		} else {
			// The result is zero-padded to the length of the initial code. For example, "00001000"
			// with quantity 50 gives "00001049". A sum that needs more digits comes out longer
			// than the initial code.
			finalCodeField.setText(String.format("%0" + initialCodeField.getText().length() + "d",
					Integer.parseInt(initialCodeField.getText()) + quantityField.getNumber().intValue() - 1));
		}
	}

	/**
	 * Actualiza el rango de códigos de barras.
	 * @param codigosBarra Lista de códigos de barras utilizados.
	 */
	protected void setBarcodeRange(final List<String[]> codigosBarra) {
		String minimo = null;
		String maximo = null;

		if (codigosBarra != null) {
			List<String> iniciales = new ArrayList<>();
			List<String> finales = new ArrayList<>();

			for (String[] e : codigosBarra) {
				iniciales.add(e[0]);
				finales.add(e[1]);
			}

			// Collections.min and max compare the codes as strings, which matches numeric order
			// only when all codes have the same length. An empty list throws
			// NoSuchElementException.
			minimo = Collections.min(iniciales);
			maximo = Collections.max(finales);

			initialCodeField.setText(minimo);
			finalCodeField.setText(maximo);
			// The quantity covers the whole span. For example, 00000100 to 00000149 gives 50.
			quantityField.setNumber(Integer.parseInt(maximo) - Integer.parseInt(minimo) + 1);
		} else {
			initialCodeField.setText(defaultRange.getInitialCode());
			quantityField.setNumber(defaultRange.getQuantity());
			updateFinalCode();
		}

		// The "" client property on the initial field is true only when the range came from the
		// given barcode list.
		initialCodeField.putClientProperty("", minimo != null && maximo != null);

		checkRangeOverlap();
	}

	/**
	 * Selecciona el idioma por defecto.
	 */
	protected void selectDefaultLanguage() {
		languageCombo.setSelectedItem(ExamConfig.getInstance().getSheetLanguage());
		// A null event makes the listener normalize the current file name without waiting for a
		// selection change.
		fileItemListener.itemStateChanged(null);
		generateHeader();
	}

	/**
	 * Configurar la interfaz del formulario.
	 */
	protected abstract void initForm();

	/**
	 * Comprobar que se han introducido todos los datos obligatorios.
	 * @return Si se han introducido todos los datos obligatorios.
	 */
	protected boolean validateForm() {
		return validateFilePath();
	}

	/**
	 * @return Si se puede abrir el editor de la cabecera.
	 */
	protected abstract boolean canOpenEditor();

	/**
	 * Comprobar requerido.
	 * @return Si se ha informado correctamente el rango de códigos.
	 */
	protected boolean validateBarcodeRange() {
		if (initialCodeField.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", initialCodeField.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			initialCodeField.requestFocus();
			return false;
		}

		// The checks run in order, and the first failure focuses its field and stops: the start
		// code must be present and have at least 8 digits, and the quantity must be between 1 and
		// 1000.
		if (initialCodeField.getText().length() < 8) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.codigoBarras"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			initialCodeField.requestFocus();
			return false;
		}

		if (quantityField.isEmpty() || quantityField.getNumber().intValue() == 0) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", quantityField.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			quantityField.requestFocus();
			return false;
		}

		if (quantityField.getNumber().intValue() > 1000) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("GenerarHojaRespuestas.msg.cantidad"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			quantityField.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Comprueba la plantilla antes de guardar.
	 * @return {@code true} si se ha de mostrar el error de plantilla.
	 */
	protected abstract boolean isTemplateValid();

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new TemplateKeyHandler();
	}

	/**
	 * Indica si se ha de bloquear el guardado.
	 * @return Si se ha de bloquear el guardado.
	 */
	protected abstract boolean isSaveBlocked();

	/**
	 * Construye la lista de códigos de barras.
	 * @param codigo Código inicial.
	 * @param cantidad Cantidad de hojas.
	 * @return Lista de códigos de barras.
	 */
	protected List<String[]> buildBarcodeList(final String codigo, final Integer cantidad) {
		List<String[]> barcodes = new ArrayList<>();
		// Each entry is a one-element array holding one zero-padded code. For example, "00000010"
		// with quantity 3 gives 00000010, 00000011 and 00000012. cantidad is unboxed, so it must
		// not be null.
		for (int i = Integer.parseInt(codigo); i < Integer.parseInt(codigo) + cantidad; i++) {
			barcodes.add(new String[] { String.format("%0" + codigo.length() + "d", i) });
		}

		return barcodes;
	}

	/**
	 * Guarda el logo en un fichero.
	 * @param logo Logo a guardar.
	 * @return Ruta del fichero o <code>null</code>.
	 */
	protected String saveLogoToFile(final ImageIcon logo) {
		if (logo == null) {
			return null;
		}
		
		// The pixels of a new TYPE_INT_RGB image start as zero, so any transparent parts of the
		// logo come out black in the JPEG.
		BufferedImage image = new BufferedImage(logo.getIconWidth(), logo.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphic = image.createGraphics();
		logo.paintIcon(null, graphic, 0, 0);

		try {
			File temp = FileMisc.createSessionFile("logo", "jpg");
			ImageIO.write(image, "jpg", temp);
			return temp.getPath();
		} catch (Exception ex) {
			AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
		}
		return null;
	}

	/**
	 * Devuelve las rutas de los ficheros a generar.
	 * @return Rutas de los ficheros a generar.
	 */
	protected abstract List<String> getOutputPaths();

	/**
	 * Genera los ficheros de salida.
	 */
	protected abstract void generateOutputs();

	/**
	 * Libera los recursos del formulario.
	 */
	protected abstract void releaseResources();

	/**
	 * @return Formato de las hojas de respuestas.
	 */
	protected abstract Subject getSheetFormat();

	/**
	 * @return Nombre por defecto del fichero de cabecera.
	 */
	protected abstract String getDefaultHeaderName();

	/**
	 * Devuelve el formato de los ficheros de salida.
	 * @return Formato de los ficheros de salida.
	 */
	protected FileFormat getOutputFormat() {
		return FileFormat.PDF;
	}

	/**
	 * Devuelve la fuente para el título.
	 * @return Fuente para el título.
	 */
	protected Font getTitleFont() {
		return ExamUtils.createFont(sheetData.isBold1(), sheetData.isItalic1(), sheetData.getFont1(), sheetData.getSize1());
	}

	/**
	 * Devuelve la fuente para los textos.
	 * @return Fuente para los textos.
	 */
	protected Font getTextFont() {
		return ExamUtils.createFont(sheetData.isBold2(), sheetData.isItalic2(), sheetData.getFont2(), sheetData.getSize2());
	}

	/**
	 * Imprime el fichero.
	 */
	protected void printFile() {
		// Printing and opening do nothing when the file is missing. Focus is restored either way.
		File pdf = new File(filePathField.getText());
		if (pdf.exists()) {
			Misc.printFile(pdf);
		}
		setFoco();
	}

	/**
	 * Establece el fichero de cabecera.
	 * @param cabecera Fichero de cabecera.
	 */
	protected void setHeaderFile(final File cabecera) {
		headerFile = cabecera;
	}

	/**
	 * Corrige el nombre del fichero con la extensión PDF.
	 */
	protected void normalizeFileName() {
		File pdf = new File(filePathField.getText());
		// Only the last extension is replaced. For example, "dir/hoja.v1.txt" becomes
		// "dir/hoja.v1.pdf".
		filePathField.setText(Misc.buildString(FilenameUtils.getFullPath(pdf.getPath()), FilenameUtils.getBaseName(pdf.getPath()),
				".", FileFormat.PDF.getPrimaryExtension()));
	}

	/**
	 * Valida el componente especificado.
	 * @param componente Componente a validar.
	 * @return Conjunto de mensajes de validación. No hay errores si el conjunto es nulo o vacío.
	 */
	protected Set<ConstraintViolation<?>> validar(final Component componente) {
		// A null result means no validation errors.
		return null;
	}

	/**
	 * Abre el fichero.
	 */
	protected void openFile() {
		File pdf = new File(filePathField.getText());
		if (pdf.exists()) {
			Misc.openFile(pdf);
		}

		setFoco();
	}

	/**
	 * Borra la imagen del campo.
	 */
	private void clearImage() {
		// Besides restoring the default image, the cached editor inputs are dropped, so the next
		// edit starts from the default header name.
		headerImageField.setImageIcon(defaultHeaderIcon);
		currentHeaderIcon = null;
		currentHeaderPath = null;
		currentHeaderText = null;
		setImageButtonsState(true);
	}

	/**
	 * Selecciona el fichero de salida.
	 */
	private void chooseFile() {
		JFileChooser chooser = new JFileChooser();
		ExamUtils.configureFileChooser(chooser);
		chooser.setDialogTitle(filePathField.getToolTipText());

		setFileFilters(chooser, FileFormat.toDisplayMap(FileFormat.PDF), FileFormat.PDF.getDisplayName());
		setSelectedFile(chooser, filePathField.getText());
		chooser.addPropertyChangeListener(new MiscComponent.JFileChooserListener());

		if (chooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			filePathField.setText(chooser.getSelectedFile().getPath());
		}
		filePathField.requestFocus();
	}

	/**
	 * Guarda la plantilla.
	 */
	private void saveTemplate() {
		if (!validateForm() || isSaveBlocked()) {
			return;
		}

		cargandoDatos(Misc.getBundle(CLASE + ".guardando"));
		new AbstractAplSwingWorker<Boolean, Void>(CLASE + ".btnGuardar") {
			boolean templateError;

			@Override
			public Boolean construct() throws Exception {
				// A true result from isTemplateValid blocks the save here only in normal mode with
				// the answer-sheet check enabled, and it is reported as a template error.
				if (!advancedMode && ExamConfig.getInstance().isComprobarHojaRespuestas() && isTemplateValid()) {
					templateError = true;
					return false;
				}

				List<String> outputs = getOutputPaths();
				if (outputs == null) {
					return false;
				} else if (filesNotExist(outputs)) {
					// With no outputs or no edition, nothing is generated, but the save is still
					// reported as successful.
					if (outputs.size() > 0 && TCap.getInstance().getEdition() != null) {
						generateOutputs();
					}
					return true;
				}

				return false;
			}

			@Override
			protected void exceptionManagement(final Exception exception) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.errorFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			}

			@Override
			public void finished(final Boolean data) {
				// ajustarControles disables open and print again, so they must be re-enabled after
				// it, and only when the save returned true. A null result leaves them disabled and
				// shows no message.
				ajustarControles();

				if (data != null) {
					if (data) {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle(CLASE + ".msg.guardar"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					} else if (templateError) {
						AplOptionPane.showDialog(getContainer(), Misc.getBundle("msg.errorPlantilla"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					} else {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.errorFichero"), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					}

					openButton.setEnabled(data);
					printButton.setEnabled(data);
				}
				setFoco();
			}
		}.queue(getContentPane());
	}

	private void openHistory() {
		TCap.resolveBean("historialCodigosBarras", Candidate.class, TCap.getInstance());
	}

	private void incrementStartCode() {
		// Moves the start to the first code after the current range, keeping the padding. For
		// example, 00001000 with quantity 50 becomes 00001050.
		initialCodeField.setText(String.format("%0" + initialCodeField.getText().length() + "d",
				Integer.parseInt(initialCodeField.getText()) + quantityField.getNumber(true).intValue()));
		updateFinalCode();
		checkRangeOverlap();
	}

	/**
	 * Abre el editor de la plantilla de la cabecera.
	 */
	private void editTemplate() {
		if (!canOpenEditor()) {
			return;
		}

		// The previous subtitle is offered only while a custom header is shown. Otherwise the
		// editor starts from the default header name.
		HeaderTemplateDialog template = new HeaderTemplateDialog(TCap.getInstance(), headerTitle, currentHeaderIcon,
				getSheetFormat(), currentHeaderPath, currentHeaderText != null && !isDefaultImage(headerImageField) ?
						currentHeaderText : getDefaultHeaderName(), !isDefaultImage(headerImageField), beanTitle);
		headerFile = template.getSelectedFile();
		// The template options are reloaded after the editor closes, so later fonts and texts
		// reflect what was saved there.
		sheetData = (HeaderTemplateBean) Misc.loadBean(HeaderTemplateBean.class, beanTitle);
		if (headerFile != null) {
			headerImageField.setImageIcon(new ImageIcon(headerFile.getPath()));
			currentHeaderIcon = template.getImageIcon();
			currentHeaderPath = template.getTitleText();
			currentHeaderText = template.getSubtitleText();
		} else if (template.isHeaderEmpty()) {
			headerImageField.setImageIcon(defaultHeaderIcon);
		}
		updateImageButtons();
	}

	/**
	 * Visualizar la imagen de la cabecera.
	 */
	private void viewImage() {
		headerImageField.showImageInNewFrame();
	}

	/**
	 * Genera la cabecera.
	 */
	private void generateHeader() {
		// sheetData must be loaded before this runs. A selected image takes priority over the
		// title and subtitle texts.
		if (sheetData.isSelected()) {
			setHeaderFile(buildHeaderFile(sheetData.getSelectedImage()));
			headerImageField.setImageIcon(new ImageIcon(headerFile.getPath()));
		} else if (hasHeaderData()) {
			try {
				File captionTempFile = File.createTempFile("header", ".jpg");

				PdfSheetGenerator caption = new PdfSheetGenerator(captionTempFile.getPath(), sheetData.getText1(), sheetData.getText2(),
						getTitleFont(), getTextFont(), sheetData.isCentered1(), sheetData.isCentered2(), loadCustomHeaderIcon() == null ?
								null : loadCustomHeaderIcon().getImage());
				// If the generator reports warnings, they are shown and the current header and
				// cached texts are left unchanged. Exceptions are only logged.
				List<String> warnings = caption.getWarnings();
				if (warnings.isEmpty()) {
					File headerFile = caption.writeBannerImage();
					setHeaderFile(headerFile);
					headerImageField.setImageIcon(new ImageIcon(headerFile.getPath()));

					currentHeaderIcon = loadCustomHeaderIcon();
					currentHeaderPath = sheetData.getText1();
					currentHeaderText = sheetData.getText2();
					updateImageButtons();
				} else {
					ExamUtils.showProblems(getContentPane(), warnings);
					setFoco();
				}
			} catch (Exception ex) {
				AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
			}
		}
	}

	/**
	 * Devuelve si se ha cargado alguna imagen de cabecera.
	 * @return Si se ha cargado alguna imagen de cabecera.
	 */
	private boolean hasHeaderData() {
		// Returns false only when both texts are null or empty and no logo path is set.
		if ((sheetData.getText1() == null || sheetData.getText1().isEmpty())
				&& (sheetData.getText2() == null || sheetData.getText2().isEmpty()) && sheetData.getImage() == null) {
			return false;
		}

		return true;
	}

	/**
	 * Comprueba la ruta del fichero.
	 * @return Si la ruta del fichero es correcta.
	 */
	private boolean validateFilePath() {
		// Focus is moved off the path field before it is checked. On success, the field takes the
		// path returned by checkFile.
		pnlGeneral.requestFocus();
		String fichero = MiscComponent.checkFile(getContentPane(), filePathField, filePathField.getToolTipText(), true, FileFormat.PDF.getPrimaryExtension());
		if (fichero == null) {
			filePathField.requestFocus();
			return false;
		}

		filePathField.setText(fichero);
		return true;
	}

	/**
	 * Comprueba si existen todos los ficheros de salida.
	 * @param outputs Rutas de los ficheros a validar.
	 * @return Si existen todos los ficheros de salida.
	 */
	private boolean filesNotExist(final List<String> outputs) {
		// Returns false at the first missing path, and true only when every path exists, including
		// for an empty list.
		for (String output : outputs) {
			if (!new File(output).exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Comprueba si la imagen seleccionada es la imagen por defecto.
	 * @param icon Icono de la imagen.
	 * @return Si la imagen seleccionada es la imagen por defecto.
	 */
	private boolean isDefaultImage(final AplImageField icon) {
		// ImageIcon keeps the file path or URL as its description. An icon with no image or no
		// description, or one whose description ends with the bundled path, counts as the default.
		if (icon.getImageIcon() != null && icon.getImageIcon().getDescription() != null
				&& !icon.getImageIcon().getDescription().endsWith(HEADER_IMAGE_PATH)) {
			return false;
		}
		return true;
	}

	/**
	 * Inicializa los controles del formulario.
	 */
	private void initComponents() {
		getLabel("lblCabecera", "lblCabecera.text");

		headerImageField = getImageField("imgImagen");
		headerImageField.setImageIcon(defaultHeaderIcon);
		viewImageButton = getButton("btnVerImagen", "btnVerImagen.toolTipText", "ver18", AbstractKeyHandler.getText(29));
		viewImageButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(final FocusEvent event) {
				ExamUtils.fitImageOnFocus(event);
			}
		});
		insertImageButton = getButton("btnInsertarImagen", "btnInsertarImagen.toolTipText", "crear18", AbstractKeyHandler.getText(20));
		deleteImageButton = getButton("btnBorrarImagen", "btnBorrarImagen.toolTipText", "borrar18", AbstractKeyHandler.getText(22));

		getLabel("lblInicial", "lblInicial.text");

		initialCodeField = getTextField("texCodigoBarrasInicial", Barcode.class, "codigoInicial", AbstractAplField.DocumentType.TEXT, AplTextField.NUMBERS, "texCodigoBarrasInicial.toolTipText");
		initialCodeField.addFocusListener(barcodeFocusListener);
		incrementButton = getButton("btnIncrementar", "GenerarHojaRespuestas.btnIncrementar.toolTipText", "crear18", AbstractKeyHandler.getText(10));
		getLabel("lblCantidad", "lblCantidad.text");

		quantityField = getTextField("texCantidad", "texCantidad.toolTipText");
		quantityField.addFocusListener(barcodeFocusListener);
		getLabel("lblFinal", "lblFinal.text");

		finalCodeField = getTextField("texCodigoBarrasFinal", "texCodigoBarrasFinal.toolTipText");
		unusedLabel = getLabel("lblNoUtilizado", "GenerarHojaRespuestas.lblNoUtilizado.text");
		unusedLabel.setVisible(false);
		historyButton = getButton("btnHistorial", "GenerarHojaRespuestas.btnHistorial.toolTipText", "historial18", AbstractKeyHandler.getText(KeyEvent.VK_S));
		// History is offered only when an edition is present, the same condition that gates output
		// generation.
		historyButton.setVisible(TCap.getInstance().getEdition() != null);

		if (!advancedMode) {
			getPanel("pnlHojaRespuestas", "pnlHojaRespuestas.title");

			size140x2Radio = getRadioButton("rad140x2", ExamUtils.SheetTemplate.HR_140x2, "");
			size140x2Radio.setText(ExamUtils.SheetTemplate.HR_140x2.getDisplayText());
			size140x2Radio.addItemListener(dynamicOptionListener);
			JRadioButton size176x2Radio = getRadioButton("rad176x2", ExamUtils.SheetTemplate.HR_176x2, "");
			size176x2Radio.setText(ExamUtils.SheetTemplate.HR_176x2.getDisplayText());
			size176x2Radio.addItemListener(dynamicOptionListener);
			JRadioButton size120x3Radio = getRadioButton("rad120x3", ExamUtils.SheetTemplate.HR_120x3, "");
			size120x3Radio.setText(ExamUtils.SheetTemplate.HR_120x3.getDisplayText());
			size120x3Radio.addItemListener(dynamicOptionListener);
			JRadioButton size154x3Radio = getRadioButton("rad154x3", ExamUtils.SheetTemplate.HR_154x3, "");
			size154x3Radio.setText(ExamUtils.SheetTemplate.HR_154x3.getDisplayText());
			size154x3Radio.addItemListener(dynamicOptionListener);
			JRadioButton size100x4Radio = getRadioButton("rad100x4", ExamUtils.SheetTemplate.HR_100x4, "");
			size100x4Radio.setText(ExamUtils.SheetTemplate.HR_100x4.getDisplayText());
			size100x4Radio.addItemListener(dynamicOptionListener);
			JRadioButton size132x4Radio = getRadioButton("rad132x4", ExamUtils.SheetTemplate.HR_132x4, "");
			size132x4Radio.setText(ExamUtils.SheetTemplate.HR_132x4.getDisplayText());
			size132x4Radio.addItemListener(dynamicOptionListener);
			JRadioButton size80x5Radio = getRadioButton("rad80x5", ExamUtils.SheetTemplate.HR_80x5, "");
			size80x5Radio.setText(ExamUtils.SheetTemplate.HR_80x5.getDisplayText());
			size80x5Radio.addItemListener(dynamicOptionListener);
			JRadioButton size110x5Radio = getRadioButton("rad110x5", ExamUtils.SheetTemplate.HR_110x5, "");
			size110x5Radio.setText(ExamUtils.SheetTemplate.HR_110x5.getDisplayText());
			size110x5Radio.addItemListener(dynamicOptionListener);
			JRadioButton sizeCustomRadio = getRadioButton("radDinamica", ExamUtils.SheetTemplate.DINAMICA, "radDinamica.text");
			sizeCustomRadio.addItemListener(dynamicOptionListener);
			// The group is read from the first radio's model, so getSelectedOption sees whichever
			// size radio shares it.
			sizeButtonGroup = ((DefaultButtonModel) size140x2Radio.getModel()).getGroup();
			getLabel("lblPreguntas", "lblPreguntas.text");

			questionsField = getTextField("texPreguntas", "texPreguntas.toolTipText");
			getLabel("lblRespuestas", "lblRespuestas.text");

			answersField = getTextField("texRespuestas", "texRespuestas.toolTipText");
			getLabel("lblColumnas", "lblColumnas.text");

			columnsField = getTextField("texColumnas", "texColumnas.toolTipText");
			getLabel("lblPreguntasColumna", "lblPreguntasColumna.text");

			questionsPerColumnField = getTextField("texPreguntasColumna", "texPreguntasColumna.toolTipText");

			if (!ExamConfig.getInstance().isDinamica()) {
				sizeCustomRadio.setVisible(false);
				questionsField.getParent().setVisible(false);
				((MigLayout) sizeCustomRadio.getParent().getLayout()).setColumnConstraints(
						"[grow,fill]rel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]unrel[fill]0[fill]unrel[grow,fill]");
				((MigLayout) sizeCustomRadio.getParent().getLayout()).setRowConstraints("rel[center]0[center]rel");
			}
		}

		getLabel("lblIdioma", "lblIdioma.text");

		languageCombo = getComboBox("cmbIdioma", SheetLanguage.values(), "cmbIdioma.toolTipText");
		// The row count is taken before NINGUNO is removed, so every remaining language fits in
		// the dropdown.
		languageCombo.setMaximumRowCount(languageCombo.getItemCount());
		languageCombo.removeItem(SheetLanguage.NINGUNO);

		getLabel("lblUbicacion", "lblUbicacion.text");

		filePathField = getTextField("texFichero", "texFichero.toolTipText", false);
		browseButton = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
	}

	/**
	 * Comprueba la existencia del fichero del logo y, si existe, lo carga.
	 * 
	 * @return Logotipo cargado o {@code null}.
	 */
	private ImageIcon loadCustomHeaderIcon() {
		if (sheetData.getImage() != null) {
			File iconFile = new File(sheetData.getImage());
			if (iconFile.exists()) {
				return new ImageIcon(iconFile.getPath());
			}
		}

		return null;
	}

	/**
	 * Gestor de teclas del formulario.
	 */
	protected class TemplateKeyHandler extends DialogKeyHandler {
		/**
		 * Construye el gestor de teclas.
		 */
		protected TemplateKeyHandler() {
			super(AnswerSheetHeaderDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent event) {
			TCap.getInstance().handleKeyPressed(event);
			super.keyPressed(event);

			// These action codes match the ones given to the buttons in initComponents. 21 also
			// opens the editor, and 83 is KeyEvent.VK_S, used for the history button.
			switch (getAction(event.getModifiersEx(), event.getKeyCode())) {
			case -1:
				break;
			case 29:
				viewImageButton.doClick();
				event.consume();
				break;
			case 20: // falls through
			case 21:
				insertImageButton.doClick();
				event.consume();
				break;
			case 22:
				deleteImageButton.doClick();
				event.consume();
				break;
			case 19:
				// Browse fires only from the path field, but the key is consumed from any field.
				if (event.getComponent() == filePathField) {
					browseButton.doClick();
				}
				event.consume();
				break;
			case 14:
				saveButton.doClick();
				event.consume();
				break;
			case 18:
				openButton.doClick();
				event.consume();
				break;
			case 17:
				printButton.doClick();
				event.consume();
				break;
			case 10:
				incrementButton.doClick();
				event.consume();
				break;
			case 83:
				historyButton.doClick();
				event.consume();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Listener para el cambio del código inicial o de la cantidad de hojas.
	 */
	private class BarcodeFocusListener extends FocusAdapter {
		@Override
		public void focusLost(final FocusEvent event) {
			updateFinalCode();
			checkRangeOverlap();
		}
	}

	/**
	 * Listener para el nombre del fichero.
	 */
	public class FileItemListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent event) {
			// A null event acts as a forced refresh. Any change invalidates the last output, so
			// open and print are disabled. Directory paths are left as they are.
			if (event == null || event.getStateChange() == ItemEvent.SELECTED) {
				if (!filePathField.isEmpty()) {
					openButton.setEnabled(false);
					printButton.setEnabled(false);
					if (!new File(filePathField.getText()).isDirectory()) {
						normalizeFileName();
					}
				}
			}
		}
	}

	/**
	 * Listener para el cambio de tipo de hoja de respuestas.
	 */
	private class DynamicOptionListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent event) {
			// The size radios and the question fields are created only outside advanced mode, so
			// in advanced mode they are null and nothing here may touch them.
			if (advancedMode) {
				return;
			}

			// Only SELECTED events stash or restore the custom values; the field enabling above
			// runs on every call, including the null event from ajustarControles.
			boolean dynamic = MiscComponent.getSelectedOption(sizeButtonGroup) == ExamUtils.SheetTemplate.DINAMICA;

			questionsField.setEnabled(dynamic);
			answersField.setEnabled(dynamic);
			columnsField.setEnabled(dynamic);
			questionsPerColumnField.setEnabled(dynamic);

			if (event == null || event.getStateChange() != ItemEvent.SELECTED) {
				return;
			}

			if (dynamic) {
				Integer preguntas = (Integer) questionsField.getClientProperty("");
				Integer respuestas = (Integer) answersField.getClientProperty("");
				Integer columnas = (Integer) columnsField.getClientProperty("");
				Integer preguntasColumna = (Integer) questionsPerColumnField.getClientProperty("");

				if (preguntas != null || respuestas != null) {
					questionsField.setNumber(preguntas);
					answersField.setNumber(respuestas);
					columnsField.setNumber(columnas);
					questionsPerColumnField.setNumber(preguntasColumna);
				}
				questionsField.requestFocus();
			} else {
				// Leaving the custom option stores the four numbers under the "" client property
				// and clears the fields; choosing it again puts them back, but only if questions
				// or answers were stored.
				if (!questionsField.isEmpty() || !answersField.isEmpty()) {
					questionsField.putClientProperty("", questionsField.getNumber());
					answersField.putClientProperty("", answersField.getNumber());
					columnsField.putClientProperty("", columnsField.getNumber());
					questionsPerColumnField.putClientProperty("", questionsPerColumnField.getNumber());

					questionsField.setText(null);
					answersField.setText(null);
					columnsField.setText(null);
					questionsPerColumnField.setText(null);
				}
			}
		}
	}
}
