/*
 * Edits one grading criterion (a Formula) in a dialog that offers five criterion types, each with
 * its own card of fields, plus a probe area for trying out grades before saving. The constructor
 * builds the components from the layout, fixes the focus order, and calls initState, which selects
 * the stored type, copies the criterion into the visible card and restores the last probe values
 * from a saved TestCriterion bean. Type and scoring radios switch cards and enable fields through
 * two item listeners. Key actions and buttons meet in actionPerformed. Accepting validates the
 * active card, writes it back into the shared criteria object, saves its exam through
 * ExamenRepository when one is attached, and closes. Every close also saves the probe values for
 * the next time the dialog opens.
 */
package app.alumnos.importacion;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.MiscBase;
import com.midanix.components.AbstractAplField.DocumentType;
import com.midanix.components.AplDecimalField;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextArea;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.ExamenRepository;

import app.bean.TestCriterion;
import app.enums.BlankAnswerRule;
import app.enums.GradingCriteria;
import app.enums.ScoringMode;
import app.exam.Correction;
import app.exam.Exam;
import app.exam.Formula;
import app.exam.Grade;
import app.exam2.ExamConfig;
import app.exam2.ExamUtils;

import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new dialog on each request. The repository is injected
 * into a field, so it is still unset while the constructor runs. It is only used later, from event
 * handlers.
 */
@Component
@Scope(value = "prototype")
public class CorrectionCriteriaDialog extends AbstractAplDialog {

	private static final long serialVersionUID = 7945044147768477085L;

	/**
	 * The card names passed to CardLayout.show must match the names the card panels are registered
	 * under in the layout. Otherwise the switch shows nothing new.
	 */
	private static final String CARD_ESTANDAR = "cardEstandar";
	private static final String CARD_PARAMETROS = "cardParametros";
	private static final String CARD_FORMULA = "cardFormula";
	private static final String CARD_ESPECIFICO = "cardEspecifico";
	private static final String CARD_AVANZADO = "cardAvanzado";
	private static final String CARD_PROBAR = "cardProbar";
	private static final String CARD_PROBAR_AVANZADO = "cardProbarAvanzado";

	/**
	 * Used by the reset button and by loadCriteria when the stored formula is null. validateForm
	 * rejects a zero fail penalty if the text contains P, and a zero blank penalty if it contains
	 * F.
	 */
	public static final String DEFAULT_FORMULA = "(C - (E / P)) * V / N";
	/**
	 * Substituted in the formula and specific cards whenever the stored fail penalty compares
	 * equal to zero, so a fresh criterion opens with 3 rather than 0.
	 */
	public static final BigDecimal DEFAULT_PENALTY = new BigDecimal(3);
	/**
	 * Script run by examenRepository.sumColumn over the probe matrix, where answers are 1, -1 or
	 * 0. With PREGUNTAS = 5 a right answer adds 10/5 = 2. A wrong answer on a question with
	 * RESPUESTAS = 3 subtracts 2/(3-1) = 1. A question whose CORRECTAS entry is 0 adds 2 to every
	 * student.
	 */
	public static final String DEFAULT_ADVANCED_FORMULA = "var i, j;\n" + "for (i = 0; i < ALUMNOS; i++) {\n"
			+ "\tNOTAS[i] = 0;\n" + "\tfor (j = 0; j < PREGUNTAS; j++) {\n" + "\t\tif (CORRECTAS[j] == 0) {\n"
			+ "\t\t\tNOTAS[i] += 10/PREGUNTAS;\n" + "\t\t} else if (MATRIZ[i][j] == 1) {\n"
			+ "\t\t\tNOTAS[i] += 10/PREGUNTAS;\n" + "\t\t} else if (MATRIZ[i][j] == -1 ) {\n"
			+ "\t\t\tNOTAS[i] -= 10/PREGUNTAS/(RESPUESTAS[j]-1);\n" + "\t\t}\n" + "\t}\n" + "} ;";

	/**
	 * Saves the exam on accept, runs advanced scripts through sumColumn, and reshapes probe data
	 * through normalizeRows.
	 */
	@Autowired
	private ExamenRepository examenRepository;

	/**
	 * Only field on the standard card. It holds the minimum grade.
	 */
	private AplDecimalField minGradeStandard;

	/**
	 * Formula card fields. They bind to the same Formula properties as fields on other cards, and
	 * storeCriteria reads only the set on the selected card.
	 */
	private AplDecimalField formulaFailPenalty;
	private AplDecimalField formulaBlankPenalty;
	private AplDecimalField formulaMaxGrade;
	private AplDecimalField minGradeFormula;

	/**
	 * Parameters card. Only one of the penalty pair and the weight pair is enabled at a time,
	 * depending on penaltyRadio and weightsRadio.
	 */
	private AplDecimalField penaltyWrongParam;
	private AplDecimalField penaltyBlankParam;
	private AplDecimalField weightWrong;
	private AplDecimalField weightBlank;
	private AplDecimalField maxGradeParam;
	private AplDecimalField minGradeParam;
	private AplDecimalField maxFailGrade;

	/**
	 * Specific card penalty and the advanced card script. The script area shares the formula
	 * property with formulaField.
	 */
	private AplDecimalField specificPenalty;
	private AplTextArea advancedFormulaArea;

	/**
	 * formulaTotalQuestions and totalSpecific both map to totalPreguntas. answerCountField belongs
	 * to the simple probe panel, not to a criterion card.
	 */
	private AplTextField formulaField, formulaTotalQuestions, minCorrect, cutoffField, totalSpecific;
	private AplTextField answerCountField;

	/**
	 * Taken from the radios' button models after they are created. They are used to read and write
	 * the selected enum value of each group.
	 */
	private ButtonGroup typeGroup, penaltyGroup, invalidGroup;

	private JButton resetFormulaButton, calculateButton, clearButton, resetAdvancedButton;
	private JButton calculateAdvancedButton, clearAdvancedButton;
	private JButton acceptButton;
	private JCheckBox penaltyCheckBox;
	private JPanel criteriaCards, probeCards;
	private JRadioButton standardRadio, formulaRadio, specificRadio;
	protected JRadioButton parametersRadio, advancedRadio;
	private JRadioButton penaltyRadio, weightsRadio, eliminateRadio;

	/**
	 * One instance of each listener is shared by all radios of its group.
	 */
	private final CardSwitchListener cardListener;
	private final PenaltyItemListener penaltyListener;

	/**
	 * The criterion passed in by the caller. It is mutated in place by storeCriteria during
	 * acceptCriteria and validateFormula.
	 */
	private final Formula criteria;

	/**
	 * Six simple probe rows. Index i in all four arrays is the same row: hits, misses, blanks and
	 * the computed grade.
	 */
	private final AplTextField[] hitFields;
	private final AplTextField[] missFields;
	private final AplTextField[] blankFields;
	private final AplDecimalField[] gradeFields;

	/**
	 * Advanced probe: answerMatrix[question][student] is 5 by 5. validCheckBoxes,
	 * optionCountFields and correctFields are indexed by question, and advancedGradeFields by
	 * student A to E.
	 */
	private final JCheckBox[] validCheckBoxes;
	private final AplTextField[][] answerMatrix;
	private final AplTextField[] optionCountFields;
	private final AplTextField[] correctFields;
	private final AplDecimalField[] advancedGradeFields;

	/**
	 * Set only by a successful acceptCriteria. Callers read it through isAccepted after the dialog
	 * closes.
	 */
	private boolean accepted;

	/**
	 * The arrays are sized here, before buildComponents fills them, because their lengths decide
	 * how many numbered components (texAciertos1 to 6, texPregunta1A to 5E and so on) are looked
	 * up. The focus list also dereferences their elements, so it must come after buildComponents.
	 * initState runs last, once every field and listener exists.
	 */
	public CorrectionCriteriaDialog(final Window padre, final Formula criterio) {
		super(padre, "jfd/CriteriosCorreccion.jfd", "CriteriosCorreccion");
		cardListener = new CardSwitchListener();
		penaltyListener = new PenaltyItemListener();
		accepted = false;

		hitFields = new AplTextField[6];
		missFields = new AplTextField[6];
		blankFields = new AplTextField[6];
		gradeFields = new AplDecimalField[6];
		validCheckBoxes = new JCheckBox[5];
		answerMatrix = new AplTextField[5][5];
		optionCountFields = new AplTextField[5];
		correctFields = new AplTextField[5];
		advancedGradeFields = new AplDecimalField[5];

		criteria = criterio;
		buildComponents();
		// The matrix cells are listed one student at a time, questions 1 to 5 for A, then for B.
		// Tabbing therefore walks down one student's answers. Fields of hidden cards stay in the
		// list and are skipped through setFocusable in CardSwitchListener.
		setFocusTraversalPolicy(new java.awt.Component[] { standardRadio, minGradeStandard, formulaField, formulaFailPenalty,
				formulaBlankPenalty, formulaMaxGrade, formulaTotalQuestions, penaltyCheckBox, minGradeFormula,
				penaltyRadio, penaltyWrongParam, penaltyBlankParam, weightWrong, weightBlank, maxGradeParam,
				minGradeParam, minCorrect, maxFailGrade, specificPenalty, cutoffField, totalSpecific, advancedFormulaArea,
				eliminateRadio, hitFields[0], missFields[0], blankFields[0], hitFields[1], missFields[1], blankFields[1],
				hitFields[2], missFields[2], blankFields[2], hitFields[3], missFields[3], blankFields[3], hitFields[4],
				missFields[4], blankFields[4], hitFields[5], missFields[5], blankFields[5], answerCountField,
				answerMatrix[0][0], answerMatrix[1][0], answerMatrix[2][0], answerMatrix[3][0], answerMatrix[4][0],
				answerMatrix[0][1], answerMatrix[1][1], answerMatrix[2][1], answerMatrix[3][1], answerMatrix[4][1],
				answerMatrix[0][2], answerMatrix[1][2], answerMatrix[2][2], answerMatrix[3][2], answerMatrix[4][2],
				answerMatrix[0][3], answerMatrix[1][3], answerMatrix[2][3], answerMatrix[3][3], answerMatrix[4][3],
				answerMatrix[0][4], answerMatrix[1][4], answerMatrix[2][4], answerMatrix[3][4], answerMatrix[4][4],
				optionCountFields[0], optionCountFields[1], optionCountFields[2], optionCountFields[3], optionCountFields[4],
				correctFields[0], correctFields[1], correctFields[2], correctFields[3], correctFields[4] });
		ajustarControles();
		initState();
	}

	/**
	 * The base handler runs first. The source then picks the action. Probe check boxes are
	 * recognised by membership in validCheckBoxes, so any of the five toggles its own question
	 * row.
	 */
	@Override
	public void actionPerformed(final ActionEvent evt) {
		super.actionPerformed(evt);
		if (evt.getSource() == resetFormulaButton) {
			formulaField.setText(DEFAULT_FORMULA);
			formulaField.requestFocus();
		} else if (evt.getSource() == calculateButton) {
			calculateGrades();
		} else if (evt.getSource() == clearButton) {
			clearForm();
		} else if (evt.getSource() == resetAdvancedButton) {
			advancedFormulaArea.setText(DEFAULT_ADVANCED_FORMULA);
			advancedFormulaArea.requestFocus();
		} else if (evt.getSource() == clearAdvancedButton) {
			clearAdvanced();
		} else if (evt.getSource() == calculateAdvancedButton) {
			calculateAdvancedGrades();
		} else if (evt.getSource() == acceptButton) {
			acceptCriteria();
		} else if (Arrays.asList(validCheckBoxes).contains(evt.getSource())) {
			setProbeRowEnabled((JCheckBox) evt.getSource());
		}
	}

	/**
	 * False if the dialog was closed without a successful accept.
	 */
	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * Probe values are saved on every close, whether or not the criterion was accepted, so they
	 * come back the next time the dialog opens.
	 */
	@Override
	public void salir() {
		saveProbeBean();
		dispose();
	}

	/**
	 * Focuses the first editable field of the visible card. On the parameters card it chooses the
	 * penalty or weight field by the scoring radio. The final else covers the advanced type.
	 */
	@Override
	public void setFoco() {
		if (standardRadio.isSelected()) {
			minGradeStandard.requestFocus();
		} else if (parametersRadio.isSelected()) {
			if (penaltyRadio.isSelected()) {
				penaltyWrongParam.requestFocus();
			} else {
				weightWrong.requestFocus();
			}
		} else if (formulaRadio.isSelected()) {
			formulaField.requestFocus();
		} else if (specificRadio.isSelected()) {
			specificPenalty.requestFocus();
		} else {
			advancedFormulaArea.requestFocus();
		}
	}

	/**
	 * Runs the base adjustments, then places focus with setFoco.
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		MiscComponent.setFocusEnter(this, true);
		setFoco();
	}

	/**
	 * Help shows a single information message taken from the resource bundle.
	 */
	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Installs CriteriaKeyHandler so the shortcut actions below reach this dialog's buttons.
	 */
	@Override
	protected DialogKeyHandler createKeyHandler() {
		return new CriteriaKeyHandler();
	}

	/**
	 * Every component is fetched by name from the form loaded from the layout file, so names here
	 * must match it. Listeners are attached as each radio is created. Any later selection of a
	 * type radio, including the one made by initState, therefore goes through CardSwitchListener.
	 */
	protected void buildComponents() {
		getPanel("pnlTipo");
		standardRadio = getRadioButton("radEstandar", GradingCriteria.ESTANDAR);
		standardRadio.addItemListener(cardListener);
		formulaRadio = getRadioButton("radFormula", GradingCriteria.FORMULA);
		formulaRadio.addItemListener(cardListener);
		parametersRadio = getRadioButton("radParametros", GradingCriteria.PARAMETROS);
		parametersRadio.addItemListener(cardListener);
		specificRadio = getRadioButton("radEspecifico", GradingCriteria.ESPECIFICO);
		specificRadio.addItemListener(cardListener);
		advancedRadio = getRadioButton("radAvanzado", GradingCriteria.AVANZADO);
		advancedRadio.addItemListener(cardListener);
		// All five type radios must share one ButtonGroup in the layout, since the group is read
		// only from standardRadio.
		typeGroup = ((DefaultButtonModel) standardRadio.getModel()).getGroup();

		criteriaCards = getPanel("pnlCriterio");
		getPanel("pnlEstandar", "CriteriosCorreccion.radEstandar.text");
		buildFormulaLabel();
		getLabel("lblCalificacionMinimaE", "CriteriosCorreccion.lblCalificacionMinima.text");
		// minGradeStandard, minGradeFormula and minGradeParam all bind to notaMinima, each on its
		// own card.
		minGradeStandard = getDecimalField("texCalificacionMinimaE", Formula.class, "notaMinima",
				"CriteriosCorreccion.texCalificacionMinima.toolTipText");

		getPanel("pnlFormula", "CriteriosCorreccion.radFormula.text");
		getLabel("lblExpresion");
		formulaField = getTextField("texFormula", Formula.class, "formula", DocumentType.TEXT);
		// The caption comes from key action 13, the same code CriteriaKeyHandler maps to this
		// button.
		resetFormulaButton = getButton("btnRestablecerFormula", null, "refrescar18", AbstractKeyHandler.getText(13));
		formulaFailPenalty = getDecimalField("texValorP", Formula.class, "penalizacionFallo",
				"CriteriosCorreccion.lblP.text");
		formulaBlankPenalty = getDecimalField("texValorF", Formula.class, "penalizacionEnBlanco",
				"CriteriosCorreccion.lblF.text");
		formulaMaxGrade = getDecimalField("texValorV", Formula.class, "notaMaxima", "CriteriosCorreccion.lblV.text");
		formulaTotalQuestions = getTextField("texValorN", Formula.class, "totalPreguntas", DocumentType.NUMERIC,
				"CriteriosCorreccion.lblN.text");
		penaltyCheckBox = getCheckBox("chkPenalizacion");
		getLabel("lblP");
		getLabel("lblF");
		getLabel("lblV");
		getLabel("lblN");
		getLabel("lblC");
		getLabel("lblE");
		getLabel("lblB");
		getLabel("lblCalificacionMinimaF", "CriteriosCorreccion.lblCalificacionMinima.text");
		minGradeFormula = getDecimalField("texCalificacionMinimaF", Formula.class, "notaMinima",
				"CriteriosCorreccion.texCalificacionMinima.toolTipText");

		getPanel("pnlParametros", "CriteriosCorreccion.radParametros.text");
		penaltyRadio = getRadioButton("radPenalizacion", ScoringMode.PENALIZACION);
		penaltyRadio.addItemListener(penaltyListener);
		getLabel("lblPenalizacionIncorrectas", "incorrectas");
		penaltyWrongParam = getDecimalField("texPenalizacionIncorrectas", Formula.class, "penalizacionFallo");
		getLabel("lblPenalizacionBlanco", "blancos");
		penaltyBlankParam = getDecimalField("texPenalizacionBlanco", Formula.class, "penalizacionEnBlanco");
		weightsRadio = getRadioButton("radPesos", ScoringMode.PESOS);
		weightsRadio.addItemListener(penaltyListener);
		getLabel("lblPesosIncorrectas", "incorrectas");
		weightWrong = getDecimalField("texPesosIncorrectas", Formula.class, "pesoFallo");
		// The weights may be negative. The mask "#0" has no fraction digits, and validateForm and
		// storeCriteria parse the value with Integer.valueOf.
		weightWrong.setNegative(true);
		weightWrong.setMask("#0");
		getLabel("lblPesosBlanco", "blancos");
		weightBlank = getDecimalField("texPesosBlanco", Formula.class, "pesoEnBlanco");
		weightBlank.setNegative(true);
		weightBlank.setMask("#0");
		penaltyGroup = ((DefaultButtonModel) penaltyRadio.getModel()).getGroup();
		getLabel("lblCalificacionMaxima");
		maxGradeParam = getDecimalField("texCalificacionMaxima", Formula.class, "notaMaxima");
		getLabel("lblCalificacionMinimaP", "CriteriosCorreccion.lblCalificacionMinima.text");
		minGradeParam = getDecimalField("texCalificacionMinimaP", Formula.class, "notaMinima",
				"CriteriosCorreccion.texCalificacionMinima.toolTipText");
		getLabel("lblMinimoCorrectas");
		minCorrect = getTextField("texMinimoCorrectas", Formula.class, "minimoCorrectas", DocumentType.NUMERIC);
		getLabel("lblMaximaSuspenso");
		maxFailGrade = getDecimalField("texMaximaSuspenso", Formula.class, "notaMaximaSuspenso");

		getPanel("pnlEspecifico", "CriteriosCorreccion.radEspecifico.text");
		getLabel("lblPenalizacion", "CriteriosCorreccion.lblP.text");
		specificPenalty = getDecimalField("texPenalizacion", Formula.class, "penalizacionFallo",
				"CriteriosCorreccion.lblP.text");
		getLabel("lblCorte");
		cutoffField = getTextField("texCorte", Formula.class, "corte", DocumentType.NUMERIC,
				"CriteriosCorreccion.lblCorte.text");
		getLabel("lblTotal", "CriteriosCorreccion.lblN.text");
		totalSpecific = getTextField("texTotal", Formula.class, "totalPreguntas", DocumentType.NUMERIC,
				"CriteriosCorreccion.lblN.text");

		getPanel("pnlAvanzado");
		advancedFormulaArea = getTextArea("texFormulaAvanzado", Formula.class, "formula");
		// Moving the caret to the start on focus keeps the top of a multi-line script in view.
		advancedFormulaArea.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				super.focusGained(e);
				advancedFormulaArea.setCaretPosition(0);
			}
		});
		resetAdvancedButton = getButton("btnRestablecerAvanzado", null, "refrescar18", AbstractKeyHandler.getText(13));
		getLabel("lblMatriz");
		getLabel("lblAlumnos");
		getLabel("lblPreguntas");
		getLabel("lblRespuestas");
		getLabel("lblCorrectas");
		getLabel("lblNotas");

		getPanel("pnlInvalidadas");
		// The three blank-answer rule radios share invalidGroup. Only the first is kept in a
		// field, as the focus entry for the group.
		eliminateRadio = getRadioButton("radElimina", BlankAnswerRule.ELIMINA);
		getRadioButton("radContestado", BlankAnswerRule.SI_CONTESTA_SUMA);
		getRadioButton("radTodos", BlankAnswerRule.SUMA_A_TODOS);
		invalidGroup = ((DefaultButtonModel) eliminateRadio.getModel()).getGroup();

		probeCards = getPanel("pnlPruebas");
		getPanel("pnlProbar");
		getLabel("lblAciertos", "aciertos");

		// Rows are named texAciertos1 to texAciertos6, matching the six-element arrays.
		for (int i = 0; i < hitFields.length; i++) {
			hitFields[i] = getTextField(Misc.buildString("texAciertos", i + 1), Correction.class, "aciertos",
					DocumentType.NUMERIC, "");
		}

		getLabel("lblFallos", "fallos");
		for (int i = 0; i < missFields.length; i++) {
			missFields[i] = getTextField(Misc.buildString("texFallos", i + 1), Correction.class, "fallos",
					DocumentType.NUMERIC, "");
		}

		getLabel("lblBlanco", "blancos");
		for (int i = 0; i < blankFields.length; i++) {
			blankFields[i] = getTextField(Misc.buildString("texBlancos", i + 1), Correction.class, "blancos",
					DocumentType.NUMERIC, "");
		}

		getLabel("lblNota", "lblNota.text");
		for (int i = 0; i < gradeFields.length; i++) {
			gradeFields[i] = getDecimalField(Misc.buildString("texNota", i + 1), Grade.class, "nota", "");
		}

		getLabel("lblRespuestas");
		answerCountField = getTextField("texRespuestas", "texRespuestas.toolTipText");
		calculateButton = getButton("btnCalcular", "btnCalcular.toolTipText", "calcular22",
				AbstractKeyHandler.getText(10));
		// Gaining focus clicks the button. Tabbing past the last probe field onto it therefore
		// recalculates at once.
		calculateButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				calculateButton.doClick();
			}
		});
		// Starts disabled or enabled through updateClearState. Key releases in text fields keep it
		// current.
		clearButton = getButton("btnLimpiar", "btnLimpiar.toolTipText", "limpiar22", AbstractKeyHandler.getText(16));

		getPanel("pnlProbarAvanzado", "CriteriosCorreccion.pnlProbar.title");
		// Labels for the five question columns of the advanced probe.
		for (int i = 0; i < 5; i++) {
			getLabel(Misc.buildString("lblPregunta", i + 1), "CriteriosCorreccion.lblPregunta.text", (i + 1) + "");
		}

		for (int i = 0; i < validCheckBoxes.length; i++) {
			validCheckBoxes[i] = getCheckBox(Misc.buildString("chkValida", i + 1), "");
			// The row index is stored under the empty key and read back by setProbeRowEnabled.
			validCheckBoxes[i].putClientProperty("", i);
			validCheckBoxes[i].addActionListener(this);
			MiscComponent.setToolTip(validCheckBoxes[i],
					Misc.getBundle("CriteriosCorreccion.chkValida.toolTipText", (i + 1) + ""));
		}

		for (int i = 0; i < 5; i++) {
			// Column labels for students A to E, built by adding the index to 'A'.
			getLabel(Misc.buildString("lblAlumno", (char) (i + 'A')), "CriteriosCorreccion.lblAlumno.text",
					Character.toString((char) (i + 'A')));
		}

		// First index is the question, second the student (A-E)
		for (int a = 0; a < answerMatrix.length; a++) {
			for (int b = 0; b < answerMatrix[a].length; b++) {
				// Names run texPregunta1A to texPregunta5E. The numeric document set by the
				// factory is replaced, so each cell takes only the signed digits
				// SignedDigitDocument allows.
				answerMatrix[a][b] = getTextField(Misc.buildString("texPregunta", a + 1, (char) (b + 'A')), null, null,
						DocumentType.TEXT, "");
				answerMatrix[a][b].setDocument(new SignedDigitDocument());
			}
		}

		getLabel("lblNumeroRespuestas", "respuestas");
		for (int i = 0; i < optionCountFields.length; i++) {
			optionCountFields[i] = getTextField(Misc.buildString("texRespuesta", i + 1), null, null,
					DocumentType.NUMERIC, "");
		}

		getLabel("lblNumeroCorrectas", "correctas");
		for (int i = 0; i < correctFields.length; i++) {
			correctFields[i] = getTextField(Misc.buildString("texCorrecta", i + 1), null, null, DocumentType.NUMERIC,
					"");
		}

		getLabel("lblNotaAvanzado", "lblNota.text");
		for (int i = 0; i < advancedGradeFields.length; i++) {
			advancedGradeFields[i] = getDecimalField(Misc.buildString("texNotaAvanzado", i + 1), Grade.class, "nota",
					"");
		}

		// Same caption action, 10, as calculateButton. CriteriaKeyHandler sends action 10 to
		// whichever calculate button matches the selected type.
		calculateAdvancedButton = getButton("btnCalcularAvanzado", "btnCalcular.toolTipText", "calcular22",
				AbstractKeyHandler.getText(10));
		// Like the simple calculate button, reaching this one by focus runs the advanced
		// calculation.
		calculateAdvancedButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
				calculateAdvancedButton.doClick();
			}
		});
		clearAdvancedButton = getButton("btnLimpiarAvanzado", "btnLimpiar.toolTipText", "limpiar22",
				AbstractKeyHandler.getText(16));

		acceptButton = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", AbstractKeyHandler.getText(82));

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component comp) {
		return null;
	}

	/**
	 * Clear is enabled while any hit, miss or blank field or the answer count holds text. Grade
	 * fields are ignored. Later checks are skipped once a non-empty group is found.
	 */
	private void updateClearState() {
		boolean flag = allEmpty(hitFields);
		if (flag) {
			flag = allEmpty(missFields);
		}

		if (flag) {
			flag = allEmpty(blankFields);
		}

		clearButton.setEnabled(!flag || !answerCountField.isEmpty());
	}

	/**
	 * The loop stops at the first question row that has an answer. For example, one filled cell in
	 * row 0 leaves flag false, and Clear is enabled.
	 */
	private void updateAdvancedClearState() {
		boolean flag = true;

		for (int i = 0; i < answerMatrix.length && flag; i++) {
			flag = allEmpty(answerMatrix[i]);
		}

		if (flag) {
			flag = allEmpty(optionCountFields);
		}

		if (flag) {
			flag = allEmpty(correctFields);
		}

		clearAdvancedButton.setEnabled(!flag);
	}

	/**
	 * The formula test runs only in formula mode and the script dry run only in advanced mode,
	 * both after validateForm. Without an attached exam the accepted values stay only in the
	 * criteria object, for the caller to use.
	 */
	private void acceptCriteria() {
		if (validateForm() && (!formulaRadio.isSelected() || validateFormula())
				&& (!advancedRadio.isSelected() || validateAdvancedFormula())) {
			storeCriteria(criteria);
			final Exam examen = criteria.getExamen();

			if (examen != null) {
				examen.attachFormula(criteria);
				examenRepository.save(examen);
			}

			accepted = true;
			salir();
		}
	}

	/**
	 * The form is stored into a fresh Formula, so probing never changes criteria. A row with empty
	 * hits is cleared. Otherwise it is graded as gradeFromCounts(answers, hits, misses, blanks,
	 * 0), formatted with the configured grade decimals.
	 */
	private void calculateGrades() {
		if (validateForm() && validateAnswerCount()) {
			final Formula aux = new Formula();
			storeCriteria(aux);
			for (int i = 0; i < hitFields.length; i++) {
				if (hitFields[i].isEmpty()) {
					missFields[i].setText(null);
					blankFields[i].setText(null);
					gradeFields[i].setText(null);
				} else {
					try {
						gradeFields[i].setText(MiscBase.formatNumber(ExamConfig.getInstance().getGradeDecimals(),
								aux.gradeFromCounts(answerCountField.getNumber(), hitFields[i].getNumber(),
										missFields[i].getNumber(), blankFields[i].getNumber(), 0)));
					} catch (final Exception e) {
						// On the first failing row the message is shown and the method returns.
						// Grades of later rows keep their old text, and setFoco is skipped.
						AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"),
								JOptionPane.WARNING_MESSAGE);
						formulaField.requestFocus();
						return;
					}
				}
			}

			setFoco();
		}
	}

	/**
	 * Only questions whose check box is ticked need a valid option count. sumColumn returns one
	 * grade per student, in the order A to E, which pos follows.
	 */
	private void calculateAdvancedGrades() {
		if (validateOptionCounts()) {
			try {
				final BigDecimal[] result = examenRepository.sumColumn(buildProbeMatrix(),
						advancedFormulaArea.getText());
				int pos = 0;
				boolean empty;
				for (final BigDecimal nota : result) {
					empty = false;
					// A zero grade for a student with no answers is shown as blank
					if (nota.compareTo(BigDecimal.ZERO) == 0) {
						empty = true;
						for (int i = 0; i < answerMatrix[pos].length; i++) {
							// i runs over questions and pos is the student column. The bound uses
							// answerMatrix[pos].length, which equals the number of questions
							// because the matrix is square.
							if (!answerMatrix[i][pos].isEmpty()) {
								empty = false;
								break;
							}
						}
					}

					advancedGradeFields[pos].setValue(empty ? null : nota);
					pos++;
				}
			} catch (final InfrastructureException e) {
				AplOptionPane.showDialog(getContentPane(),
						Misc.getBundle("CriteriosCorreccion.msg.formulaAvanzada", e.getCause().getLocalizedMessage()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			} finally {
				// In the finally block, so focus returns to the first answer cell after both
				// success and a script error.
				answerMatrix[0][0].requestFocus();
			}
		}
	}

	/**
	 * Resets all six probe rows and the answer count. Clear is disabled directly, since no key
	 * release will follow.
	 */
	private void clearForm() {
		for (int i = 0; i < hitFields.length; i++) {
			hitFields[i].setText(null);
			missFields[i].setText(null);
			blankFields[i].setText(null);
			gradeFields[i].setText(null);
		}

		answerCountField.setText(null);
		clearButton.setEnabled(false);
		hitFields[0].requestFocus();
	}

	/**
	 * answerMatrix.length is 5, which also bounds optionCountFields, correctFields and
	 * advancedGradeFields, all sized 5.
	 */
	private void clearAdvanced() {
		for (int i = 0; i < answerMatrix.length; i++) {
			optionCountFields[i].setText(null);
			correctFields[i].setText(null);
			advancedGradeFields[i].setText(null);
			for (int j = 0; j < answerMatrix[i].length; j++) {
				answerMatrix[i][j].setText(null);
			}
		}

		clearAdvancedButton.setEnabled(false);
		answerMatrix[0][0].requestFocus();
	}

	/**
	 * Fills only the card of the selected type. When defaults is true both the penalty and weight
	 * pairs are loaded. Otherwise only the pair matching the stored scoring mode is loaded, so the
	 * other pair keeps what the fields held.
	 */
	private void loadCriteria(final Formula aux, final boolean defaults) {
		if (standardRadio.isSelected()) {
			minGradeStandard.setValue(aux.getNotaMinima());
		} else if (parametersRadio.isSelected()) {
			MiscComponent.setSelectedButton(penaltyGroup, aux.getParametro());
			if (defaults || aux.getParametro() == ScoringMode.PENALIZACION) {
				penaltyWrongParam.setValue(aux.getPenalizacionFallo());
				penaltyBlankParam.setValue(aux.getPenalizacionEnBlanco());
			}

			if (defaults || aux.getParametro() == ScoringMode.PESOS) {
				// Weights are int in Formula and are wrapped in BigDecimal for the decimal fields.
				weightWrong.setValue(new BigDecimal(aux.getPesoFallo()));
				weightBlank.setValue(new BigDecimal(aux.getPesoEnBlanco()));
			}

			maxGradeParam.setValue(aux.getNotaMaxima());
			minGradeParam.setValue(aux.getNotaMinima());
			minCorrect.setNumber(aux.getMinimoCorrectas());
			maxFailGrade.setValue(aux.getNotaMaximaSuspenso());
		} else if (formulaRadio.isSelected()) {
			// A stored formula of null opens with DEFAULT_FORMULA. A fail penalty equal to zero
			// opens as 3.
			formulaField.setText(aux.getFormula() == null ? DEFAULT_FORMULA : aux.getFormula());
			formulaFailPenalty
					.setValue(aux.getPenalizacionFallo().compareTo(BigDecimal.ZERO) == 0 ? DEFAULT_PENALTY : aux.getPenalizacionFallo());
			formulaBlankPenalty.setValue(aux.getPenalizacionEnBlanco());
			formulaMaxGrade.setValue(aux.getNotaMaxima());
			// A total of zero falls back to the dialog's own criteria, not to aux. When defaults
			// are loaded from a blank Formula, the dialog's criterion still supplies the question
			// count.
			formulaTotalQuestions.setNumber(aux.getTotalPreguntas() == 0 ? criteria.getTotalPreguntas() : aux.getTotalPreguntas());
			penaltyCheckBox.setSelected(aux.isPenalizacionPorcentaje());
			minGradeFormula.setValue(aux.getNotaMinima());
		} else if (specificRadio.isSelected()) {
			specificPenalty
					.setValue(aux.getPenalizacionFallo().compareTo(BigDecimal.ZERO) == 0 ? DEFAULT_PENALTY : aux.getPenalizacionFallo());
			cutoffField.setNumber(aux.getCorte());
			totalSpecific.setNumber(aux.getTotalPreguntas() == 0 ? criteria.getTotalPreguntas() : aux.getTotalPreguntas());
		} else {
			advancedFormulaArea.setText(aux.getFormula() == null ? DEFAULT_ADVANCED_FORMULA : aux.getFormula());
		}
	}

	/**
	 * Order matters. The type radio is selected before loadCriteria, which reads it to choose the
	 * card. The probe fields are filled before the two clear states are computed from them.
	 */
	private void initState() {
		final GradingCriteria criterio = criteria.getCriterio();
		MiscComponent.setSelectedButton(typeGroup, criterio);
		loadCriteria(criteria, false);
		MiscComponent.setSelectedButton(invalidGroup, criteria.getInvalidado());
		fillProbeFields();
		updateClearState();
		updateAdvancedClearState();
	}

	/**
	 * The placeholders 0 to 4 are replaced with localized words for grade, hits, misses, answers
	 * and questions. The LaTeX is rendered at 18 points on the label's background and shown as the
	 * label's icon.
	 */
	private void buildFormulaLabel() {
		final String formulaFormat = "{0} = 10 \\cdot {{{1} - \\left({{2} \\over{{3} - 1}}\\right)}\\over {4}}";
		final String formulaLabel = MiscBase.buildParamString(formulaFormat, Misc.getBundle("lblNota.text"),
				Misc.getBundle("aciertos"), Misc.getBundle("fallos"), Misc.getBundle("respuestas"),
				Misc.getBundle("preguntas"));

		final AplLabel label = getLabel("lblEstandar", "");
		label.setIcon(ExamUtils.latexToIcon(formulaLabel, null, 18f, label.getBackground(), null));
	}

	private void fillProbeFields() {
		// Reads the probe values kept under "ProbarCriterio". saveProbeBean writes the same
		// properties back on close.
		final TestCriterion tc = (TestCriterion) getBean(TestCriterion.class, "ProbarCriterio");
		hitFields[0].setNumber(tc.getHit1());
		hitFields[1].setNumber(tc.getHit2());
		hitFields[2].setNumber(tc.getHit3());
		hitFields[3].setNumber(tc.getHit4());
		hitFields[4].setNumber(tc.getHit5());
		hitFields[5].setNumber(tc.getHit6());
		missFields[0].setNumber(tc.getMiss1());
		missFields[1].setNumber(tc.getMiss2());
		missFields[2].setNumber(tc.getMiss3());
		missFields[3].setNumber(tc.getMiss4());
		missFields[4].setNumber(tc.getMiss5());
		missFields[5].setNumber(tc.getMiss6());
		blankFields[0].setNumber(tc.getBlank1());
		blankFields[1].setNumber(tc.getBlank2());
		blankFields[2].setNumber(tc.getBlank3());
		blankFields[3].setNumber(tc.getBlank4());
		blankFields[4].setNumber(tc.getBlank5());
		blankFields[5].setNumber(tc.getBlank6());
		answerCountField.setNumber(tc.getAnswerCount());
		validCheckBoxes[0].setSelected(tc.isValid1());
		validCheckBoxes[1].setSelected(tc.isValid2());
		validCheckBoxes[2].setSelected(tc.isValid3());
		validCheckBoxes[3].setSelected(tc.isValid4());
		validCheckBoxes[4].setSelected(tc.isValid5());

		// setSelected on a check box fires no ActionEvent, so each question row's enabled state is
		// applied here explicitly.
		for (final JCheckBox caja : validCheckBoxes) {
			setProbeRowEnabled(caja);
		}

		answerMatrix[0][0].setText(tc.getQuestion1A());
		answerMatrix[1][0].setText(tc.getQuestion2A());
		answerMatrix[2][0].setText(tc.getQuestion3A());
		answerMatrix[3][0].setText(tc.getQuestion4A());
		answerMatrix[4][0].setText(tc.getQuestion5A());
		answerMatrix[0][1].setText(tc.getQuestion1B());
		answerMatrix[1][1].setText(tc.getQuestion2B());
		answerMatrix[2][1].setText(tc.getQuestion3B());
		answerMatrix[3][1].setText(tc.getQuestion4B());
		answerMatrix[4][1].setText(tc.getQuestion5B());
		answerMatrix[0][2].setText(tc.getQuestion1C());
		answerMatrix[1][2].setText(tc.getQuestion2C());
		answerMatrix[2][2].setText(tc.getQuestion3C());
		answerMatrix[3][2].setText(tc.getQuestion4C());
		answerMatrix[4][2].setText(tc.getQuestion5C());
		answerMatrix[0][3].setText(tc.getQuestion1D());
		answerMatrix[1][3].setText(tc.getQuestion2D());
		answerMatrix[2][3].setText(tc.getQuestion3D());
		answerMatrix[3][3].setText(tc.getQuestion4D());
		answerMatrix[4][3].setText(tc.getQuestion5D());
		answerMatrix[0][4].setText(tc.getQuestion1E());
		answerMatrix[1][4].setText(tc.getQuestion2E());
		answerMatrix[2][4].setText(tc.getQuestion3E());
		answerMatrix[3][4].setText(tc.getQuestion4E());
		answerMatrix[4][4].setText(tc.getQuestion5E());
		optionCountFields[0].setNumber(tc.getAnswer1());
		optionCountFields[1].setNumber(tc.getAnswer2());
		optionCountFields[2].setNumber(tc.getAnswer3());
		optionCountFields[3].setNumber(tc.getAnswer4());
		optionCountFields[4].setNumber(tc.getAnswer5());
		correctFields[0].setNumber(tc.getCorrect1());
		correctFields[1].setNumber(tc.getCorrect2());
		correctFields[2].setNumber(tc.getCorrect3());
		correctFields[3].setNumber(tc.getCorrect4());
		correctFields[4].setNumber(tc.getCorrect5());
	}

	/**
	 * Only the selected card is checked. Standard mode has no required fields. The first failure
	 * shows a warning, focuses the field and returns false, so at most one message appears per
	 * call.
	 */
	private boolean validateForm() {
		pnlGeneral.requestFocus();

		if (parametersRadio.isSelected()) {
			if (penaltyRadio.isSelected()) {
				if (penaltyWrongParam.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", penaltyWrongParam.getToolTipText()),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					penaltyWrongParam.requestFocus();
					return false;
				}
				if (penaltyBlankParam.isEmpty()) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", penaltyBlankParam.getToolTipText()),
							Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					penaltyBlankParam.requestFocus();
					return false;
				}
			} else {
				// Weights below -1 are refused. For example, -2 is rejected, while -1 and 0 pass.
				if (weightWrong.isEmpty() || Integer.valueOf(weightWrong.getValue().toString()) < -1) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CriteriosCorreccion.msg.pesos",
							weightWrong.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					weightWrong.requestFocus();
					return false;
				}
				if (weightBlank.isEmpty() || Integer.valueOf(weightBlank.getValue().toString()) < -1) {
					AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CriteriosCorreccion.msg.pesos",
							weightBlank.getToolTipText()), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
					weightBlank.requestFocus();
					return false;
				}
			}
			if (maxGradeParam.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", maxGradeParam.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				maxGradeParam.requestFocus();
				return false;
			}
			// A minimum number of correct answers needs a maximum failing grade as well.
			if (!minCorrect.isEmpty() && maxFailGrade.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", maxFailGrade.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				maxFailGrade.requestFocus();
				return false;
			}
		} else if (formulaRadio.isSelected()) {
			if (formulaField.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", formulaField.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				formulaField.requestFocus();
				return false;
			}
			if (formulaFailPenalty.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", formulaFailPenalty.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				formulaFailPenalty.requestFocus();
				return false;
			}
			// The text is upper-cased before the test, so a P in either case anywhere in the
			// expression requires a non-zero fail penalty.
			if (formulaField.getText().toUpperCase().contains("P") && formulaFailPenalty.getValue().compareTo(BigDecimal.ZERO) == 0) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CriteriosCorreccion.msg.fallo"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				formulaFailPenalty.requestFocus();
				return false;
			}
			if (formulaBlankPenalty.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", formulaBlankPenalty.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				formulaBlankPenalty.requestFocus();
				return false;
			}
			if (formulaField.getText().toUpperCase().contains("F") && formulaBlankPenalty.getValue().compareTo(BigDecimal.ZERO) == 0) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CriteriosCorreccion.msg.blanco"),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				formulaBlankPenalty.requestFocus();
				return false;
			}
			if (formulaMaxGrade.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", formulaMaxGrade.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				formulaMaxGrade.requestFocus();
				return false;
			}
			if (formulaTotalQuestions.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", formulaTotalQuestions.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				formulaTotalQuestions.requestFocus();
				return false;
			}
		} else if (specificRadio.isSelected()) {
			if (specificPenalty.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", specificPenalty.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				specificPenalty.requestFocus();
				return false;
			}
			// A cutoff of 0 is refused just like an empty field.
			if (cutoffField.isEmpty() || cutoffField.getNumber() == 0) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", cutoffField.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				cutoffField.requestFocus();
				return false;
			}
			if (totalSpecific.isEmpty()) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", totalSpecific.getToolTipText()),
						Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
				totalSpecific.requestFocus();
				return false;
			}
		} else if (advancedRadio.isSelected() && advancedFormulaArea.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", advancedFormulaArea.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			advancedFormulaArea.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * a keeps each option count field aligned with its question's check box. Unticked questions
	 * are not checked. A ticked question needs between 2 and 5 options, so 1 and 6 are both
	 * refused.
	 */
	private boolean validateOptionCounts() {
		pnlGeneral.requestFocus();
		int a = 0;
		for (final AplTextField integerField : optionCountFields) {
			if (validCheckBoxes[a].isSelected() && (integerField.getNumber(true) < 2 || integerField.getNumber(true) > 5)) {
				AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.numeroRespuestas"), Misc.getBundle("msg.aviso"),
						JOptionPane.WARNING_MESSAGE);
				integerField.requestFocus();
				return false;
			}
			a++;
		}

		return true;
	}

	/**
	 * The count is required and must lie between 2 and 5. For example, 6 shows the answer-count
	 * warning.
	 */
	private boolean validateAnswerCount() {
		pnlGeneral.requestFocus();

		if (answerCountField.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("msg.requerido", answerCountField.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			answerCountField.requestFocus();
			return false;
		}

		if (!answerCountField.isEmpty() && (answerCountField.getNumber(true) < 2 || answerCountField.getNumber(true) > 5)) {
			AplOptionPane.showDialog(getContentPane(), Misc.getBundle("CriteriosCorreccion.msg.respuesta"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			answerCountField.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Row 0 holds the valid flags, row 1 the option counts, row 2 the correct counts, and rows 3
	 * to 7 one row per student. The grid is transposed from answerMatrix[question][student] into
	 * data[student + 3][question]. For example, question 2 of student A, answerMatrix[1][0], lands
	 * in data[3][1].
	 */
	private Object[][] buildProbeMatrix() {
		final Object[][] data = new Object[8][5];
		for (int a = 0; a < validCheckBoxes.length; a++) {
			data[0][a] = validCheckBoxes[a].isSelected();
		}
		for (int a = 0; a < optionCountFields.length; a++) {
			data[1][a] = optionCountFields[a].getText();
		}
		for (int a = 0; a < correctFields.length; a++) {
			data[2][a] = correctFields[a].getText();
		}
		for (int a = 0; a < answerMatrix.length; a++) {
			for (int b = 0; b < answerMatrix[a].length; b++) {
				data[b + 3][a] = answerMatrix[a][b].getText();
			}
		}

		return examenRepository.normalizeRows(data);
	}

	/**
	 * Writes the type and the blank-answer rule in every mode, but only the fields of the selected
	 * card. In parameters mode only the active penalty or weight pair is written, and the other
	 * pair keeps what aux already held.
	 */
	private void storeCriteria(final Formula aux) {
		aux.setCriterio((GradingCriteria) MiscComponent.getSelectedOption(typeGroup));
		if (standardRadio.isSelected()) {
			aux.setNotaMinima(minGradeStandard.getValue());
		} else if (parametersRadio.isSelected()) {
			final ScoringMode param = (ScoringMode) MiscComponent.getSelectedOption(penaltyGroup);
			aux.setParametro(param);
			if (param == ScoringMode.PENALIZACION) {
				aux.setPenalizacionFallo(penaltyWrongParam.getValue());
				aux.setPenalizacionEnBlanco(penaltyBlankParam.getValue());
			} else {
				aux.setPesoFallo(Integer.valueOf(weightWrong.getValue().toString()));
				aux.setPesoEnBlanco(Integer.valueOf(weightBlank.getValue().toString()));
			}
			aux.setNotaMaxima(maxGradeParam.getValue());
			aux.setNotaMinima(minGradeParam.getValue());
			aux.setMinimoCorrectas(minCorrect.getNumber());
			aux.setNotaMaximaSuspenso(maxFailGrade.getValue());
		} else if (formulaRadio.isSelected()) {
			// The field is upper-cased in place first, so the stored formula and the text on
			// screen match.
			formulaField.setText(formulaField.getText().toUpperCase());
			aux.setFormula(formulaField.getText());
			aux.setPenalizacionFallo(formulaFailPenalty.getValue());
			aux.setPenalizacionEnBlanco(formulaBlankPenalty.getValue());
			aux.setNotaMaxima(formulaMaxGrade.getValue());
			aux.setTotalPreguntas(formulaTotalQuestions.getNumber());
			aux.setPenalizacionPorcentaje(penaltyCheckBox.isSelected());
			aux.setNotaMinima(minGradeFormula.getValue());
		} else if (specificRadio.isSelected()) {
			aux.setPenalizacionFallo(specificPenalty.getValue());
			aux.setCorte(cutoffField.getNumber());
			aux.setTotalPreguntas(totalSpecific.getNumber());
		} else {
			aux.setFormula(advancedFormulaArea.getText());
		}

		aux.setInvalidado((BlankAnswerRule) MiscComponent.getSelectedOption(invalidGroup));
	}

	/**
	 * Takes a snapshot of every probe field, including disabled rows, and saves it to the bean
	 * file the base dialog tracks in ficheroBean.
	 */
	private void saveProbeBean() {
		final TestCriterion tc = new TestCriterion();
		tc.setHit1(hitFields[0].getNumber());
		tc.setHit2(hitFields[1].getNumber());
		tc.setHit3(hitFields[2].getNumber());
		tc.setHit4(hitFields[3].getNumber());
		tc.setHit5(hitFields[4].getNumber());
		tc.setHit6(hitFields[5].getNumber());
		tc.setMiss1(missFields[0].getNumber());
		tc.setMiss2(missFields[1].getNumber());
		tc.setMiss3(missFields[2].getNumber());
		tc.setMiss4(missFields[3].getNumber());
		tc.setMiss5(missFields[4].getNumber());
		tc.setMiss6(missFields[5].getNumber());
		tc.setBlank1(blankFields[0].getNumber());
		tc.setBlank2(blankFields[1].getNumber());
		tc.setBlank3(blankFields[2].getNumber());
		tc.setBlank4(blankFields[3].getNumber());
		tc.setBlank5(blankFields[4].getNumber());
		tc.setBlank6(blankFields[5].getNumber());
		tc.setAnswerCount(answerCountField.getNumber());
		tc.setValid1(validCheckBoxes[0].isSelected());
		tc.setValid2(validCheckBoxes[1].isSelected());
		tc.setValid3(validCheckBoxes[2].isSelected());
		tc.setValid4(validCheckBoxes[3].isSelected());
		tc.setValid5(validCheckBoxes[4].isSelected());
		tc.setQuestion1A(answerMatrix[0][0].getText());
		tc.setQuestion2A(answerMatrix[1][0].getText());
		tc.setQuestion3A(answerMatrix[2][0].getText());
		tc.setQuestion4A(answerMatrix[3][0].getText());
		tc.setQuestion5A(answerMatrix[4][0].getText());
		tc.setQuestion1B(answerMatrix[0][1].getText());
		tc.setQuestion2B(answerMatrix[1][1].getText());
		tc.setQuestion3B(answerMatrix[2][1].getText());
		tc.setQuestion4B(answerMatrix[3][1].getText());
		tc.setQuestion5B(answerMatrix[4][1].getText());
		tc.setQuestion1C(answerMatrix[0][2].getText());
		tc.setQuestion2C(answerMatrix[1][2].getText());
		tc.setQuestion3C(answerMatrix[2][2].getText());
		tc.setQuestion4C(answerMatrix[3][2].getText());
		tc.setQuestion5C(answerMatrix[4][2].getText());
		tc.setQuestion1D(answerMatrix[0][3].getText());
		tc.setQuestion2D(answerMatrix[1][3].getText());
		tc.setQuestion3D(answerMatrix[2][3].getText());
		tc.setQuestion4D(answerMatrix[3][3].getText());
		tc.setQuestion5D(answerMatrix[4][3].getText());
		tc.setQuestion1E(answerMatrix[0][4].getText());
		tc.setQuestion2E(answerMatrix[1][4].getText());
		tc.setQuestion3E(answerMatrix[2][4].getText());
		tc.setQuestion4E(answerMatrix[3][4].getText());
		tc.setQuestion5E(answerMatrix[4][4].getText());
		tc.setAnswer1(optionCountFields[0].getNumber());
		tc.setAnswer2(optionCountFields[1].getNumber());
		tc.setAnswer3(optionCountFields[2].getNumber());
		tc.setAnswer4(optionCountFields[3].getNumber());
		tc.setAnswer5(optionCountFields[4].getNumber());
		tc.setCorrect1(correctFields[0].getNumber());
		tc.setCorrect2(correctFields[1].getNumber());
		tc.setCorrect3(correctFields[2].getNumber());
		tc.setCorrect4(correctFields[3].getNumber());
		tc.setCorrect5(correctFields[4].getNumber());
		Misc.saveBean(ficheroBean, tc);
	}

	/**
	 * The box's stored index picks a question. Its five student cells, option count and correct
	 * count follow the box's selection.
	 */
	private void setProbeRowEnabled(final JCheckBox caja) {
		final int line = (Integer) caja.getClientProperty("");
		for (int i = 0; i < answerMatrix[line].length; i++) {
			answerMatrix[line][i].setEnabled(caja.isSelected());
		}
		optionCountFields[line].setEnabled(caja.isSelected());
		correctFields[line].setEnabled(caja.isSelected());
	}

	/**
	 * Returns true for an array of length zero, since no element is checked.
	 */
	private boolean allEmpty(final AplTextField[] campos) {
		for (int i = 0; i < campos.length; i++) {
			if (!campos[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private boolean validateAdvancedFormula() {
		// Dry run on one question: valid, 2 options, 1 correct, with three students answering 1, 0
		// and -1. This fits the row layout buildProbeMatrix uses. The script only has to run
		// without an InfrastructureException, and its result is discarded.
		final Object[][] data = examenRepository.normalizeRows(new Object[][] { { true }, { 2 }, { 1 }, { 1 }, { 0 }, { -1 } });
		try {
			examenRepository.sumColumn(data, advancedFormulaArea.getText());
			return true;
		} catch (final InfrastructureException e) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("CriteriosCorreccion.msg.formulaAvanzada", e.getCause().getLocalizedMessage()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			advancedFormulaArea.requestFocus();
			return false;
		}
	}

	/**
	 * storeCriteria writes into criteria itself, so criteria holds the edited values when this
	 * returns, pass or fail. The sample call grades 2 answers, 1 hit, 1 miss and 1 blank.
	 */
	private boolean validateFormula() {
		pnlGeneral.requestFocus();

		try {
			storeCriteria(criteria);
			criteria.gradeFromCounts(2, 1, 1, 1, 0);

			return true;
		} catch (final InfrastructureException e) {
			AplOptionPane.showDialog(getContentPane(), e.getLocalizedMessage(), Misc.getBundle("msg.aviso"),
					JOptionPane.WARNING_MESSAGE);
			formulaField.requestFocus();
			return false;
		}
	}

	/**
	 * Maps action codes from getAction to the dialog's buttons. The codes match the ones that
	 * label those buttons in buildComponents.
	 */
	private class CriteriaKeyHandler extends DialogKeyHandler {
		private CriteriaKeyHandler() {
			super(CorrectionCriteriaDialog.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);

			// Handled codes fall through to consume the event. -1 and unknown codes return first
			// and leave it for other listeners.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;
			case 10:
				if (advancedRadio.isSelected()) {
					calculateAdvancedButton.doClick();
				} else {
					calculateButton.doClick();
				}
				break;
			case 13:
				if (formulaRadio.isSelected()) {
					resetFormulaButton.doClick();
				} else if (advancedRadio.isSelected()) {
					resetAdvancedButton.doClick();
				}
				break;
			case 16:
				if (advancedRadio.isSelected()) {
					clearAdvancedButton.doClick();
				} else {
					clearButton.doClick();
				}
				break;
			// Code 43 is left unconsumed inside the advanced script area, so that area's own
			// handling of the key still applies. In other components it is consumed.
			case 43:
				if (e.getComponent() == advancedFormulaArea) {
					return;
				}
				break;
			case 82:
				acceptButton.doClick();
				break;
			default:
				return;
			}

			e.consume();
		}

		/**
		 * Any key released in a text field may have emptied or filled a probe field, so both clear
		 * buttons are recomputed.
		 */
		@Override
		public void keyReleased(final KeyEvent e) {
			if (e.getComponent() instanceof AplTextField) {
				updateClearState();
				updateAdvancedClearState();
			}
		}
	}

	/**
	 * Switches the criterion card and the matching probe card when a type radio is selected. Only
	 * SELECTED events are handled, because the deselected radio fires its own event. The advanced
	 * type alone uses the advanced probe card.
	 */
	private class CardSwitchListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				String cardCriteria = null;
				String cardProbe = CARD_PROBAR;
				if (standardRadio.isSelected()) {
					cardCriteria = CARD_ESTANDAR;
				} else if (formulaRadio.isSelected()) {
					cardCriteria = CARD_FORMULA;
				} else if (parametersRadio.isSelected()) {
					cardCriteria = CARD_PARAMETROS;
					updatePenaltyEnabled();
				} else if (specificRadio.isSelected()) {
					cardCriteria = CARD_ESPECIFICO;
				} else {
					cardCriteria = CARD_AVANZADO;
					cardProbe = CARD_PROBAR_AVANZADO;
				}
				((CardLayout) criteriaCards.getLayout()).show(criteriaCards, cardCriteria);
				((CardLayout) probeCards.getLayout()).show(probeCards, cardProbe);
				updateFocusable();

				// Defaults are loaded only when every field of the newly shown card is empty. For
				// example, an untouched parameters card gets a maximum grade of 10 and a fail
				// weight of -1, and typed values are never overwritten.
				if (allFieldsEmpty()) {
					final Formula formula = Formula.builder().setNotaMaxima(BigDecimal.TEN).setPesoFallo(-1).build();
					loadCriteria(formula, true);
				}
				setFoco();
			}
		}

		/**
		 * The focus policy lists every field. Making hidden cards non-focusable lets Tab and Enter
		 * skip them. The simple and advanced probe fields swap focusability the same way.
		 */
		private void updateFocusable() {
			minGradeStandard.setFocusable(standardRadio.isSelected());
			formulaField.setFocusable(formulaRadio.isSelected());
			formulaFailPenalty.setFocusable(formulaRadio.isSelected());
			formulaBlankPenalty.setFocusable(formulaRadio.isSelected());
			formulaMaxGrade.setFocusable(formulaRadio.isSelected());
			formulaTotalQuestions.setFocusable(formulaRadio.isSelected());
			minGradeFormula.setFocusable(formulaRadio.isSelected());
			penaltyWrongParam.setFocusable(parametersRadio.isSelected());
			penaltyBlankParam.setFocusable(parametersRadio.isSelected());
			weightWrong.setFocusable(parametersRadio.isSelected());
			weightBlank.setFocusable(parametersRadio.isSelected());
			maxGradeParam.setFocusable(parametersRadio.isSelected());
			minGradeParam.setFocusable(parametersRadio.isSelected());
			minCorrect.setFocusable(parametersRadio.isSelected());
			maxFailGrade.setFocusable(parametersRadio.isSelected());
			specificPenalty.setFocusable(specificRadio.isSelected());
			cutoffField.setFocusable(specificRadio.isSelected());
			totalSpecific.setFocusable(specificRadio.isSelected());
			advancedFormulaArea.setFocusable(advancedRadio.isSelected());

			for (int i = 0; i < hitFields.length; i++) {
				hitFields[i].setFocusable(!advancedRadio.isSelected());
				missFields[i].setFocusable(!advancedRadio.isSelected());
				blankFields[i].setFocusable(!advancedRadio.isSelected());
			}

			answerCountField.setFocusable(!advancedRadio.isSelected());
			for (final AplTextField[] fila : answerMatrix) {
				for (final AplTextField campo : fila) {
					campo.setFocusable(advancedRadio.isSelected());
				}
			}
			for (int i = 0; i < optionCountFields.length; i++) {
				optionCountFields[i].setFocusable(advancedRadio.isSelected());
				correctFields[i].setFocusable(advancedRadio.isSelected());
			}
		}

		/**
		 * Checks only the fields of the selected card, so values left on other cards do not block
		 * defaults.
		 */
		private boolean allFieldsEmpty() {
			if (standardRadio.isSelected()) {
				if (!minGradeStandard.isEmpty()) {
					return false;
				}
			} else if (parametersRadio.isSelected()) {
				if (!penaltyWrongParam.isEmpty() || !penaltyBlankParam.isEmpty() || !weightWrong.isEmpty() || !weightBlank.isEmpty()
						|| !maxGradeParam.isEmpty() || !minGradeParam.isEmpty() || !minCorrect.isEmpty()
						|| !maxFailGrade.isEmpty()) {
					return false;
				}
			} else if (formulaRadio.isSelected()) {
				if (!formulaField.isEmpty() || !formulaFailPenalty.isEmpty() || !formulaBlankPenalty.isEmpty()
						|| !formulaMaxGrade.isEmpty() || !formulaTotalQuestions.isEmpty() || !minGradeFormula.isEmpty()) {
					return false;
				}
			} else if (specificRadio.isSelected()) {
				if (!specificPenalty.isEmpty() || !cutoffField.isEmpty() || !totalSpecific.isEmpty()) {
					return false;
				}
			} else {
				if (!advancedFormulaArea.isEmpty()) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Applies the same enable rule as PenaltyItemListener when the parameters card appears.
		 */
		private void updatePenaltyEnabled() {
			penaltyWrongParam.setEnabled(penaltyRadio.isSelected());
			penaltyBlankParam.setEnabled(penaltyRadio.isSelected());
			weightWrong.setEnabled(weightsRadio.isSelected());
			weightBlank.setEnabled(weightsRadio.isSelected());
		}
	}

	/** Accepts only "-1", "0" or "1" as cell content. */
	private class SignedDigitDocument extends PlainDocument {
		private static final long serialVersionUID = 6260577648033277709L;

		/**
		 * A lone "-" is listed so a minus can be typed first and completed to "-1".
		 */
		List<String> allowedValues = Arrays.asList("-", "0", "1", "-1");

		/**
		 * Accepts an insert only if the result stays at two characters or fewer, the inserted text
		 * is listed, and the cell is either empty or starts with "-" while the text is neither "0"
		 * nor "-". Typing "-" then "1" gives "-1". "0" then "1" is refused because the cell does
		 * not start with "-". "-" then "0" is refused as well.
		 */
		@Override
		public void insertString(final int offset, final String str, final AttributeSet attr) throws BadLocationException {
			if (getLength() + str.length() <= 2 && allowedValues.contains(str)
					&& (getLength() == 0 || ("-".equals(getText(0, 1)) && !"0".equals(str) && !"-".equals(str)))) {
				super.insertString(offset, str, attr);
			}
		}
	}

	/**
	 * Reacts only to SELECTED events. It enables the penalty pair or the weight pair to match the
	 * chosen scoring mode, then moves focus to the first enabled field.
	 */
	private class PenaltyItemListener implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				penaltyWrongParam.setEnabled(penaltyRadio.isSelected());
				penaltyBlankParam.setEnabled(penaltyRadio.isSelected());
				weightWrong.setEnabled(weightsRadio.isSelected());
				weightBlank.setEnabled(weightsRadio.isSelected());
				setFoco();
			}
		}
	}
}
