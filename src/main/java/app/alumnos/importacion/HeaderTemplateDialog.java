/*
 * Shows a dialog that yields the header for an answer sheet, either as a chosen image file or as a
 * banner drawn from a title and subtitle with their own font, size, bold, italic and centring,
 * plus an optional picture. The constructor builds the widgets, fills the font and size lists and
 * the starting texts and image, then applies the stored style settings, sets the enabled state and
 * shows the dialog. The accept button runs confirm, which sets either selectedFile or headerEmpty,
 * saves the settings under beanTitle and disposes the dialog. The result is then read through the
 * protected getters. Two item listeners keep the controls consistent: one enables the widgets of
 * the selected mode, the other keeps both centring boxes equal.
 */
package app.alumnos.importacion;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.gui.main.TCap;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.validation.ConstraintViolation;

import app.bean.HeaderTemplateBean;
import app.exam.Subject;
import app.exam2.ExamUtils;

public class HeaderTemplateDialog extends AbstractAplDialog {

	private static final long serialVersionUID = 2727784982173999062L;

	private AplComboBox<String> headerFontBox;
	private AplComboBox<Integer> headerSizeBox;
	private AplComboBox<String> subtitleFontBox;
	private AplComboBox<Integer> subtitleSizeBox;
	private AplImageField imageField;
	private AplTextField imagePathField;
	private AplTextField titleField;
	private AplTextField subtitleField;
	private JButton browseButton;
	private JButton imageButton;
	private JButton acceptButton;
	private JCheckBox boldCheckBox;
	private JCheckBox italicCheckBox;
	private JCheckBox centeredCheckBox;
	private JCheckBox subtitleBoldCheckBox;
	private JCheckBox subtitleItalicCheckBox;
	private JCheckBox subtitleCenteredCheckBox;
	private JRadioButton selectImageRadio;
	private JRadioButton generateRadio;
	private File selectedFile;
	/**
	 * Set only when the generate mode is confirmed while both title and subtitle getters return
	 * null, in which case no file is written and selectedFile stays unset.
	 */
	private boolean headerEmpty = false;

	/**
	 * Key under which the style settings are loaded in loadSettings and stored again in
	 * saveSettings.
	 */
	private final String beanTitle;

	private final EnableStateListener enableListener = new EnableStateListener();
	private final CheckBoxSyncListener syncListener = new CheckBoxSyncListener();
	/**
	 * Receives every key the dialog's own handler does not map to one of its actions.
	 */
	private ImageKeyHandler keyHandler;

	public HeaderTemplateDialog(final Window parent, final String titulo, final ImageIcon importImage, final Subject subject, final String importTitle, final String importSubtitle, final boolean forceCustomFiles, final String beanTitle) {
		super(parent, "jfd/CabeceraPlantilla.jfd", "CabeceraPlantilla");
		this.beanTitle = beanTitle;
		setTitulo(titulo);

		buildComponents();

		setFocusTraversalPolicy(new Component[] {selectImageRadio, imagePathField, generateRadio, titleField, headerFontBox, headerSizeBox, boldCheckBox, italicCheckBox, centeredCheckBox,
			subtitleField, subtitleFontBox, subtitleSizeBox, subtitleBoldCheckBox, subtitleItalicCheckBox, subtitleCenteredCheckBox});

		// The font and size lists must be filled before loadSettings, so that the stored font and
		// size can be selected among them.
		fillForm(importImage, subject, importTitle, importSubtitle, forceCustomFiles);
		loadSettings();

		ajustarControles();
		setVisible(true);
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();

		// The image-file radio is disabled here, and loadSettings has already selected the
		// generate radio, so the dialog opens in generate mode.
		selectImageRadio.setEnabled(false);

		// Applies the enabled state for the current radio selection without waiting for a change
		// event; the listener ignores its event, so passing null is accepted.
		enableListener.itemStateChanged(null);
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		super.actionPerformed(actionEvent);
		// super handles the shared dialog actions first; only the three buttons created in
		// buildComponents are dispatched here.
		if (actionEvent.getSource() == browseButton) {
			browseImage();
		}
		else if (actionEvent.getSource() == imageButton) {
			imageField.getPopupMenu().showPopup(imageButton, true);
		}
		else if (actionEvent.getSource() == acceptButton) {
			confirm();
		}
	}

	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new HeaderKeyHandler();
	}

	@Override
	public void salir() {
		dispose();
	}

	@Override
	public void setFoco() {
		// Puts the focus on the first editable field of the active mode: the path field for the
		// image file, otherwise the title.
		if (selectImageRadio.isSelected()) {
			imagePathField.requestFocus();
		}
		else {
			titleField.requestFocus();
		}
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}

	protected File getSelectedFile() {
		return selectedFile;
	}

	protected ImageIcon getImageIcon() {
		return imageField.getImageIcon() == null ? null : imageField.getImageIcon();
	}

	protected String getTitleText() {
		return titleField.getText();
	}

	protected String getSubtitleText() {
		return subtitleField.getText();
	}

	protected boolean isHeaderEmpty() {
		return headerEmpty;
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final Component entidad) {
		// No bean validation is done; the checks for this dialog live in validateImagePath and in
		// the generator's warnings.
		return null;
	}

	private void confirm() {
		// If validateImagePath fails, it has already warned the user and the dialog stays open;
		// the generate branch runs only when its own radio is selected.
		if (selectImageRadio.isSelected() && validateImagePath()) {
			selectedFile = AnswerSheetHeaderDialog.buildHeaderFile(imagePathField.getText());
			finish();
		}
		else if (generateRadio.isSelected()) {
			// Both texts must be null for the empty header; a null in just one of them still goes
			// on to generate a banner.
			if (getTitleText() == null && getSubtitleText() == null) {
				headerEmpty = true;
				finish();
			}
			else {
				try {
					// The banner is written to a new temporary file, and the File returned by
					// writeBannerImage becomes the result.
					File tempFile = File.createTempFile("header", ".jpg");
					PdfSheetGenerator captionImage = new PdfSheetGenerator(tempFile.getPath(), getTitleText(), getSubtitleText(), buildTitleFont(), buildSubtitleFont(), centeredCheckBox.isSelected(), subtitleCenteredCheckBox.isSelected(), getHeaderImage());

					List list = captionImage.getWarnings();
					// Any warning from the generator is shown, and the dialog stays open without
					// saving the settings, so the user can fix the text or fonts.
					if (list.isEmpty()) {
						selectedFile = captionImage.writeBannerImage();
						finish();
					}
					else {
						ExamUtils.showProblems(getContentPane(), list);
						setFoco();
					}
				}
				catch (Exception ex) {
					AplLogger.LOG.error(ex.getLocalizedMessage(), ex);
				}
			}
		}
	}

	private void browseImage() {
		JFileChooser fileChooser = new JFileChooser();
		ExamUtils.configureFileChooser(fileChooser);

		fileChooser.setDialogTitle(imagePathField.getToolTipText());
		// The filter accepts only the suffixes ImageIO can read, so the chosen file should decode
		// in validateImage.
		fileChooser.setFileFilter(new FileNameExtensionFilter(Misc.getComponentBundle("jfc.image.description"), ImageIO.getReaderFileSuffixes()));
		// Starts the chooser at the path already typed, if any.
		setSelectedFile(fileChooser, imagePathField.getText(), true);

		if (fileChooser.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			imagePathField.setText(fileChooser.getSelectedFile().getPath());
		}

		imagePathField.requestFocus();
	}

	private void fillForm(final ImageIcon importImage, final Subject subject, final String importTitle, final String importSubtitle, final boolean forceCustomFiles) {
		String[] fontList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (String element : fontList) {
			headerFontBox.addItem(element);
			subtitleFontBox.addItem(element);
		}

		// Adds sizes from 14 to 30 in steps of 2, which gives 9 entries: 14, 16, …, 30.
		for (int i = 14; i <= 30; i += 2) {
			headerSizeBox.addItem(i);
			subtitleSizeBox.addItem(i);
		}

		pack();

		// Without a subject, the imported image and texts are used only when forceCustomFiles is
		// set; otherwise the image and both texts are cleared. The image description is kept in
		// client property "" for saveSettings.
		if (subject == null) {
			if (importImage != null && forceCustomFiles) {
				imageField.setImageIcon(importImage);
				imageField.putClientProperty("", importImage.getDescription());
			}
			else {
				imageField.setImageIcon(null);
			}

			titleField.setText(forceCustomFiles ? importTitle : null);
			subtitleField.setText(forceCustomFiles ? importSubtitle : null);
		}
		else {
			// With a subject, a forced import image wins; a forced import without an image clears
			// the field; otherwise the center's image is shown if it has one, or the field is left
			// as it was.
			if (importImage != null && forceCustomFiles) {
				imageField.setImageIcon(importImage);
			}
			else if (forceCustomFiles) {
				imageField.setImageIcon(null);
			}
			else {
				if (subject.getCenter().getImage() != null) {
					imageField.setImageIcon(subject.getCenter().getImage().getImagenIcon());
				}
			}

			// The title comes from the import when forced, else from the subject's name, while the
			// subtitle is always the imported one.
			titleField.setText(forceCustomFiles ? importTitle : subject.getName());
			subtitleField.setText(importSubtitle);
		}
	}

	private void loadSettings() {
		final HeaderTemplateBean headerTemplateBean = (HeaderTemplateBean)Misc.loadBean(HeaderTemplateBean.class, beanTitle);

		// Generate mode is chosen whatever the stored bean holds; the stored image-file choice is
		// written in saveSettings but not read back here.
		generateRadio.setSelected(true);
		headerFontBox.setSelectedItem(headerTemplateBean.getFont1());
		headerSizeBox.setSelectedItem(headerTemplateBean.getSize1());
		boldCheckBox.setSelected(headerTemplateBean.isBold1());
		italicCheckBox.setSelected(headerTemplateBean.isItalic1());
		centeredCheckBox.setSelected(headerTemplateBean.isCentered1());
		subtitleFontBox.setSelectedItem(headerTemplateBean.getFont2());
		subtitleSizeBox.setSelectedItem(headerTemplateBean.getSize2());
		subtitleBoldCheckBox.setSelected(headerTemplateBean.isBold2());
		subtitleItalicCheckBox.setSelected(headerTemplateBean.isItalic2());
		subtitleCenteredCheckBox.setSelected(headerTemplateBean.isCentered2());
	}

	/**
	 * Settings are stored before the dialog is disposed, so each confirmed run keeps the last
	 * style used.
	 */
	private void finish() {
		saveSettings();
		salir();
	}

	/**
	 * Runs three checks in order: a non-empty path, an existing non-directory file, then the image
	 * check. The first failure shows a warning, moves the focus to the path field and returns
	 * false.
	 */
	private boolean validateImagePath() {
		if (imagePathField.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", imagePathField.getToolTipText()), Misc.getBundle("msg.aviso"), 2);
			imagePathField.requestFocus();
			return false;
		}

		if (new File(imagePathField.getText()).exists() == false || new File(imagePathField.getText()).isDirectory()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.imagenIncorrecta"), Misc.getBundle("msg.aviso"), 2);
			imagePathField.requestFocus();
			return false;
		}

		// validateImage returns a warning text for an unusable image, or null when the image is
		// accepted.
		String warning = AnswerSheetHeaderDialog.validateImage(imagePathField.getText());

		if (warning != null) {
			AplOptionPane.showDialog(getContentPane(), warning, Misc.getBundle("msg.aviso"), 2);
			imagePathField.requestFocus();
			return false;
		}

		return true;
	}

	private Font buildTitleFont() {
		// The size item is unboxed from the Integer list filled in fillForm.
		return ExamUtils.createFont(boldCheckBox.isSelected(), italicCheckBox.isSelected(), (String)headerFontBox.getSelectedItem(), (int)headerSizeBox.getSelectedItem());
	}

	private Font buildSubtitleFont() {
		return ExamUtils.createFont(subtitleBoldCheckBox.isSelected(), subtitleItalicCheckBox.isSelected(), (String)subtitleFontBox.getSelectedItem(), (int)subtitleSizeBox.getSelectedItem());
	}

	private Image getHeaderImage() {
		return imageField.getImageIcon() == null ? null : imageField.getImageIcon().getImage();
	}

	private void saveSettings() {
		// A fresh bean is filled, not the one that was loaded, so any bean property not set below
		// is saved with its default value.
		final HeaderTemplateBean headerTemplateBean = new HeaderTemplateBean();

		headerTemplateBean.setSelected(selectImageRadio.isSelected());

		// Image-file mode stores the typed path; generate mode stores the description of the last
		// image set, when one was recorded.
		if (selectImageRadio.isSelected()) {
			headerTemplateBean.setSelectedImage(imagePathField.getText());
		}
		else if (imageField.getClientProperty("") != null) {
			headerTemplateBean.setImage(imageField.getClientProperty("").toString());
		}

		headerTemplateBean.setText1(getTitleText());
		headerTemplateBean.setFont1((String)headerFontBox.getSelectedItem());
		headerTemplateBean.setSize1((int)headerSizeBox.getSelectedItem());
		headerTemplateBean.setBold1(boldCheckBox.isSelected());
		headerTemplateBean.setItalic1(italicCheckBox.isSelected());
		headerTemplateBean.setCentered1(centeredCheckBox.isSelected());
		headerTemplateBean.setText2(getSubtitleText());
		headerTemplateBean.setFont2((String)subtitleFontBox.getSelectedItem());
		headerTemplateBean.setSize2((int)subtitleSizeBox.getSelectedItem());
		headerTemplateBean.setBold2(subtitleBoldCheckBox.isSelected());
		headerTemplateBean.setItalic2(subtitleItalicCheckBox.isSelected());
		headerTemplateBean.setCentered2(subtitleCenteredCheckBox.isSelected());

		Misc.saveBean(beanTitle, headerTemplateBean);
	}

	private void buildComponents() {
		selectImageRadio = getRadioButton("radSeleccionar", null);
		selectImageRadio.addItemListener(enableListener);
		imagePathField = getTextField("texImagen", "texImagenCabecera.toolTipText", false);
		// The shortcut codes 19, 29 and 82 given to the buttons match the cases handled in
		// HeaderKeyHandler.
		browseButton = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", AbstractKeyHandler.getText(19));
		generateRadio = getRadioButton("radGenerar", null);
		generateRadio.addItemListener(enableListener);
		imageField = getImageField("imgImagen");
		keyHandler = new ImageKeyHandler(imageField);
		// Records the description of each new image for saveSettings; clearing the image leaves
		// the previous description in place.
		imageField.setChangeListener((oldImage, image) -> {
			if (image != null) {
				imageField.putClientProperty("", image.getDescription());
			}
		});
		imageButton = getButton("btnImagen", "btnImagen.toolTipText", "imagen18", AbstractKeyHandler.getText(29));
		getPanel("pnlTitulo");
		getLabel("lblTexto1", "CabeceraPlantilla.lblTexto.text");
		titleField = getTextField("texTexto1");
		getLabel("lblFuente1", "CabeceraPlantilla.lblFuente.text");
		headerFontBox = getComboBox("cmbFuente1");
		getLabel("lblTamano1", "CabeceraPlantilla.lblTamano.text");
		headerSizeBox = getComboBox("cmbTamano1");
		boldCheckBox = getCheckBox("chkNegrita1", "CabeceraPlantilla.chkNegrita.text");
		italicCheckBox = getCheckBox("chkCursiva1", "CabeceraPlantilla.chkCursiva.text");
		centeredCheckBox = getCheckBox("chkCentrado1", "CabeceraPlantilla.chkCentrado.text");
		centeredCheckBox.addItemListener(syncListener);
		getPanel("pnlSubtitulo");
		getLabel("lblTexto2", "CabeceraPlantilla.lblTexto.text");
		subtitleField = getTextField("texTexto2");
		getLabel("lblFuente2", "CabeceraPlantilla.lblFuente.text");
		subtitleFontBox = getComboBox("cmbFuente2");
		getLabel("lblTamano2", "CabeceraPlantilla.lblTamano.text");
		subtitleSizeBox = getComboBox("cmbTamano2");
		subtitleBoldCheckBox = getCheckBox("chkNegrita2", "CabeceraPlantilla.chkNegrita.text");
		subtitleItalicCheckBox = getCheckBox("chkCursiva2", "CabeceraPlantilla.chkCursiva.text");
		subtitleCenteredCheckBox = getCheckBox("chkCentrado2", "CabeceraPlantilla.chkCentrado.text");
		subtitleCenteredCheckBox.addItemListener(syncListener);
		acceptButton = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(82));

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getGeneralPanel());
	}

	/**
	 * Called for both radios and once directly from ajustarControles, so the enabled state always
	 * follows the current selection.
	 */
	private class EnableStateListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent event) {
			// The path field and browse button follow the image-file radio, and every generation
			// control follows the generate radio, so only one mode can be edited at a time.
			imagePathField.setEnabled(selectImageRadio.isSelected());
			browseButton.setEnabled(selectImageRadio.isSelected());
			imageField.setEnabled(generateRadio.isSelected());
			imageButton.setEnabled(generateRadio.isSelected());
			titleField.setEnabled(generateRadio.isSelected());
			headerFontBox.setEnabled(generateRadio.isSelected());
			headerSizeBox.setEnabled(generateRadio.isSelected());
			boldCheckBox.setEnabled(generateRadio.isSelected());
			italicCheckBox.setEnabled(generateRadio.isSelected());
			centeredCheckBox.setEnabled(generateRadio.isSelected());
			subtitleField.setEnabled(generateRadio.isSelected());
			subtitleFontBox.setEnabled(generateRadio.isSelected());
			subtitleSizeBox.setEnabled(generateRadio.isSelected());
			subtitleBoldCheckBox.setEnabled(generateRadio.isSelected());
			subtitleItalicCheckBox.setEnabled(generateRadio.isSelected());
			subtitleCenteredCheckBox.setEnabled(generateRadio.isSelected());

			setFoco();
		}
	}

	/**
	 * Keeps title and subtitle centring equal. The copy fires the other box's listener, which
	 * copies the same value back; since Swing fires no item event when the state does not change,
	 * the exchange stops there.
	 */
	private class CheckBoxSyncListener implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent event) {
			if (event.getSource() == centeredCheckBox) {
				subtitleCenteredCheckBox.setSelected(centeredCheckBox.isSelected());
			}
			else {
				centeredCheckBox.setSelected(subtitleCenteredCheckBox.isSelected());
			}
		}
	}

	private class HeaderKeyHandler extends DialogKeyHandler {

		private HeaderKeyHandler() {
			super(HeaderTemplateDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent event) {
			// super handles the common dialog keys before the actions of this dialog are looked
			// up.
			super.keyPressed(event);

			// getAction yields the dialog's action codes, -1 when no action is bound
			switch (getAction(event.getModifiersEx(), event.getKeyCode())) {
				case -1:
					return;

				case 19:
					// The browse shortcut works only while the path field has the focus.
					if (event.getComponent() == imagePathField) {
						browseButton.doClick();
					}
					break;

				case 29:
					imageButton.doClick();
					break;

				case 82:
					acceptButton.doClick();
					break;

				// An unmapped action goes to the image field's key handler and returns without
				// consuming, so the event can still reach other listeners.
				default:
					keyHandler.keyPressed(event);
					return;
			}

			// Only the actions handled in this switch consume the key.
			event.consume();
		}

	}

}
