/*
 * Lets the user fix the identifier and model of one exam sheet that failed processing, showing the
 * sheet image beside two numeric fields filled from the failure. The fields and the correct button
 * are enabled only when the failure is correctable, and the image field is disabled in every case.
 * On correct, the input is checked and written into the failure row. The row is then sent to the
 * repository's basic or full correction, depending on the secondary flag. A report with no error
 * entries sets corrected and closes the dialog; otherwise the first summary's message is shown and
 * the dialog stays open.
 */
package app.alumnos.importacion;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.ExamenRepository;

import app.dto.CourseOption;
import app.enums.IdentificationType;
import app.exam.Correction;
import app.exam.Formula;
import app.exam.Student;
import app.exam2.ExamUtils;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.JButton;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CorrectTestSheetDialog extends AbstractAplDialog {

	private static final long serialVersionUID = 27477073859503515L;

	@Autowired
	private ExamenRepository examRepository;

	/**
	 * Controles.
	 */
	private AplImageField examImageField;
	private AplTextField identifierField;
	private AplTextField modelField;
	private JButton correctButton;

	/** El error al procesar la hoja. */
	private final ResultRow failure;

	/**
	 * courseItem, examId, templateType, identificationType, formula and rename are passed
	 * unchanged to both correction calls.
	 */
	private final CourseOption courseItem;

	private final Long examId;

	private final ExamUtils.SheetTemplate templateType;

	private final IdentificationType identificationType;

	private final Formula formula;

	/**
	 * true si hay que renombrar.
	 */
	private final boolean rename;

	/**
	 * true si se ha corregido el examen.
	 */
	private boolean corrected = false;

	/**
	 * true para usar la corrección básica.
	 */
	private final boolean secondary;

	/**
	 * <p>
	 * Constructor.
	 */
	public CorrectTestSheetDialog(final Window padre, final ResultRow falloCorreccion, final CourseOption cursoItemDto,
			final Long idExamen, final ExamUtils.SheetTemplate tipoPlantilla, final IdentificationType tipoIdentificacion,
			final Formula formula, final boolean renombrar, final boolean ps) {
		super(padre, "jfd/CorregirHojaPrueba.jfd", "CorregirHojaPrueba");

		failure = falloCorreccion;
		courseItem = cursoItemDto;
		examId = idExamen;
		templateType = tipoPlantilla;
		identificationType = tipoIdentificacion;
		this.formula = formula;
		rename = renombrar;
		// secondary chooses corregirExamenBasico over corregirExamen in correctSheet.
		secondary = ps;

		initControls();
		// Tab order runs from the identifier field to the model field.
		setFocusTraversalPolicy(new java.awt.Component[] { identifierField, modelField });

		// Fields are filled before ajustarControles so that setFoco can see whether the identifier
		// is empty.
		fillFields();

		ajustarControles();
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == correctButton) {
			correct();
		}
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#salir()
	 */
	@Override
	public void salir() {
		dispose();
	}

	/**
	 * @see com.midanix.components.form.AbstractAplDialog#setFoco()
	 */
	@Override
	public void setFoco() {
		// An empty identifier gets focus first; if one was filled in, the model field gets it.
		if (identifierField.isEmpty()) {
			identifierField.requestFocus();
		} else {
			modelField.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);

		ajustarCarga();
		controles.activar();

		// A failure that cannot be corrected leaves the dialog read-only, with both fields and the
		// correct button disabled.
		boolean correctable = failure.isCorrectable();

		identifierField.setEnabled(correctable);
		modelField.setEnabled(correctable);
		correctButton.setEnabled(correctable);

		examImageField.setEnabled(false);

		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				1);
	}

	protected DialogKeyHandler createKeyHandler() {
		return new CorrectTestSheetKeyHandler();
	}

	/**
	 * Read by the caller after the dialog closes; set only when a correction report has no error
	 * entries.
	 */
	protected boolean isCorrected() {
		return corrected;
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component c) {
		return null;
	}

	/**
	 * Corrige la hoja con el identificador y el modelo introducidos.
	 */
	private void correct() {
		// Focus moves to the general panel before the fields are validated and read.
		pnlGeneral.requestFocus();

		if (validateInput()) {
			cargandoDatos(Misc.getBundle("CorregirHojaPrueba.corrigiendo"));

			final AbstractAplSwingWorker<ProcessReport, Integer> worker = new AbstractAplSwingWorker<ProcessReport, Integer>(
					CLASE + ".btnCorregir") {

				protected ProcessReport correctSheet() throws Exception {
					// applyIdentity is called on the failure row itself, with the identifier as
					// text and the model as its number, and that same row is then sent through
					// asList.
					failure.applyIdentity(identifierField.getNumber().toString(), modelField.getNumber());

					if (secondary) {
						return examRepository.corregirExamenBasico(failure.asList(), courseItem, examId,
								identificationType, templateType, formula, rename);

					} else {
						return examRepository.corregirExamen(failure.asList(), courseItem, examId,
								identificationType, templateType, formula, rename);
					}
				}

				protected void showResult(final ProcessReport data) {
					if (data != null) {
						// An empty error list means success; otherwise element 1 of the first
						// summary array is the message shown.
						if (data.getErrorEntries().size() == 0) {
							AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.examenCorregido"),
									Misc.getBundle("msg.informacion"), 1);

							corrected = true;
							salir();
						} else {
							String mensaje = data.getSummaries().get(0)[1];

							AplOptionPane.showDialog(getContentPane(), mensaje, Misc.getBundle("msg.aviso"),
									2);
						}
					}

					// Runs for every outcome, including a null report, so the controls leave the
					// loading state.
					ajustarControles();
				}

				protected Object construct() throws Exception {
					return correctSheet();
				}

				protected void finished(final ProcessReport data) {
					showResult((ProcessReport) data);
				}

			};
			worker.execute(getContentPane());
		}
	}

	/**
	 * Rellena los campos con los datos del error al procesar la imagen.
	 */
	private void fillFields() {
		// The identifier comes from the DI identification parsed as an integer, and the model from
		// the failure's count.
		identifierField.setNumber(Misc.parseInteger(failure.getIdentification(IdentificationType.DI)));
		modelField.setNumber(failure.getCount());
		examImageField.setImageIcon(failure.getIcon());
		examImageField.fitImage(1);
	}

	/**
	 * Valida que se han rellenado los campos y que el modelo está entre 1 y 9 antes de corregir
	 */
	private boolean validateInput() {
		// Each check stops at the first empty or out-of-range field, warns the user and moves
		// focus to that field.
		if (identifierField.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", identifierField.getToolTipText()),
					Misc.getBundle("msg.aviso"), 2);

			identifierField.requestFocus();

			return false;
		}

		if (modelField.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", modelField.getToolTipText()),
					Misc.getBundle("msg.aviso"), 2);

			modelField.requestFocus();

			return false;
		}

		// The model must lie between 1 and 9 inclusive: 0 and 10 are rejected, while 9 passes.
		if (modelField.getNumber(true).intValue() < 1 || modelField.getNumber(true).intValue() > 9) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CorregirHojaPrueba.msg.modelos"),
					Misc.getBundle("msg.aviso"), 2);

			modelField.requestFocus();

			return false;
		}

		return true;
	}

	/**
	 * Inicia los controles del panel.
	 */
	private void initControls() {
		getLabel("lblIdentificador", "lblIdentificador.text");
		identifierField = getTextField("texIdentificador", Student.class, "identificador",
				AbstractAplField.DocumentType.NUMERIC, "texIdentificador.toolTipText");

		getLabel("lblModelo", "lblModelo.text");
		modelField = getTextField("texModelo", Correction.class, "modelo", AbstractAplField.DocumentType.NUMERIC);

		// The button text comes from key action 28, the same action the key handler turns into a
		// click.
		correctButton = getButton("btnCorregir", "btnCorregir.toolTipText", "corregir22",
				AbstractKeyHandler.getText(28));

		examImageField = getImageField("imgExamen");
		examImageField.setToolBarVisible(true);
		examImageField.setToolBarInPopup(false);
		examImageField.setButtonOpenFileVisible(false);
		examImageField.setButtonNewFrameVisible(false);

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 6);
	}

	/** ******************** Clases internas ********************* */
	private class CorrectTestSheetKeyHandler extends DialogKeyHandler {

		private CorrectTestSheetKeyHandler() {
			super(CorrectTestSheetDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);

			// Action 28 clicks correct from any component, so it runs the same validation as the
			// button.
			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 28) {
				correctButton.doClick();
				e.consume();
			}
		}

	}

}
