/*
 * Carries one question's data between stored questions and several question views, with fields
 * grouped by the query or screen that fills them. Each populateFrom method copies a different
 * source type into the same instance and returns it for chaining, leaving the fields it does not
 * touch unchanged. Sorting goes through compareByOrder, which orders by orden and falls back to
 * idPregunta when either side lacks it. The formula helpers either scale the stored formula image
 * or render a LaTeX formula to an SVG file and remember its path.
 */
package app.alumnos.importacion;

import app.exam2.ExamUtils;
import app.dto.ExamQuestionCopyDto;
import app.dto.ExamQuestionDto;
import app.enums.TipoPregunta;
import app.exam.ExamCriterion;
import app.exam.ExamAnswer;
import app.exam.ExamDevelopmentQuestion;
import app.exam.ExamLanguageAnswer;
import app.exam.ExamQuestion;
import app.exam.LocalizedExamQuestion;

import com.midanix.base.tool.MiscBase;

import java.awt.Color;
import java.awt.Image;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.ImageIcon;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class QuestionDto implements Comparable {

	//Common indexing fields
	private Long id;
	private Long idPregunta;
	/**
	 * Primary sort key; when it is null on either compared object, ordering uses idPregunta
	 * instead.
	 */
	private Long orden;
	private String cuestion;

	//Question query fields
	private Integer dificultad;
	private Integer seleccion;
	private TipoPregunta tipo;
	private boolean barajarRespuestas;
	private Long idTema;
	private String asignatura;
	private String tema;
	private String centro;
	private String curso;
	private String idioma;
	private String tarea;
	private String etiquetas;
	private String observaciones;
	private Set<Integer> capitulos;
	private Long idAnterior;
	private Date fecha;
	private Long idPreguntaDesarrollo;

	//Development question dto
	private Integer numPregunta;
	private Integer numRespuestas;
	private Set<ExamCriterion> criterios;

	//Field to view question related information
	private Integer capitulo;
	private Integer correctas;
	private Integer examenes;

	private String respuesta;
	private String letra;
	private BigDecimal valor;
	//Common fields
	private boolean latex;
	/**
	 * Source for thumbnail and halfSizeImage; renderFormula does not set it and only records
	 * formulaPath.
	 */
	private Image formula;
	//Path of the file with the rendered formula
	@Setter(AccessLevel.NONE)
	private String formulaPath;

	//Field available on selected question
	private LinkedHashMap<Long, AnswerOption> respuestas;
	private String pregunta;
	//Picture associated to question
	private ImageIcon imagen;
	private boolean invalida;

	public QuestionDto() {
		//No parameters
	}

	public QuestionDto(final Long idTema, final Long id, final String idioma) {
		setIdTema(idTema);
		setId(id);
		setIdioma(idioma);
	}

	/**
	 * Joins the chapters with comma separators, padding only a single-digit first chapter with a
	 * leading space; for example 3 then 12 gives " 3, 12". The order is the set's iteration order,
	 * and a null or empty set gives null rather than an empty string.
	 */
	public String chaptersText() {
		if (capitulos == null || capitulos.size() == 0) {
			return null;
		}
		String textoCapitulos = ""; //$NON-NLS-1$
		for (Integer capitulo : capitulos) {
			if (textoCapitulos.length() > 0) {
				textoCapitulos += ", " + formatChapter(capitulo, false); //$NON-NLS-1$
			} else {
				textoCapitulos += formatChapter(capitulo, true);
			}
		}
		return textoCapitulos;
	}

	private String formatChapter(final Integer capitulo, final boolean espacio) {
		String nombre = capitulo.toString();
		return nombre.length() == 1 && espacio ? " "+nombre : nombre; //$NON-NLS-1$
	}

	/**
	 * Wrapping the image in an ImageIcon loads it fully so its width and height are known; integer
	 * division by four turns a 400 by 200 formula into a 100 by 50 copy.
	 */
	public Image thumbnail() {
		if (formula == null) {
			return null;
		}
		ImageIcon ii = new ImageIcon(formula);
		return formula.getScaledInstance(ii.getIconWidth() / 4, ii.getIconHeight() / 4, Image.SCALE_FAST);
	}

	public Image halfSizeImage() {
		if (formula == null) {
			return null;
		}
		ImageIcon ii = new ImageIcon(formula);
		return formula.getScaledInstance(ii.getIconWidth() / 2, ii.getIconHeight() / 2, Image.SCALE_FAST);
	}

	/**
	 * Only the absolute path of the written SVG is kept, with Color.WHITE passed to the renderer;
	 * the formula image field is not changed, so thumbnail and halfSizeImage still use whatever
	 * image was set before.
	 */
	public void renderFormula(final String formula, final ExamUtils.FormulaBand banda) {
		formulaPath = ExamUtils.latexToSvgFile(formula, banda, Color.WHITE).getAbsolutePath();
	}

	/**
	 * Falls back to idPregunta whenever either orden is null, so two objects are compared by order
	 * only when both have one.
	 */
	public int compareByOrder(final QuestionDto other) {
		if (orden == null || other.orden == null) {
			return MiscBase.compare(getIdPregunta(), other.getIdPregunta());
		}
		return MiscBase.compare(orden, other.orden);
	}

	public QuestionDto populateFromQuestionUpdate(final ExamQuestionDto dto) {
		setId(dto.getQuestionId());
		setCuestion(dto.getText());
		setDificultad(dto.getDifficulty());
		setCapitulo(dto.getChapter());
		setExamenes(dto.getExamCount().intValue());
		setNumRespuestas(dto.getAnswerCount().intValue());
		setFecha(ExamUtils.toDate(dto.getDate()));
		// An exam count of zero is stored as null rather than 0.
		if (getExamenes() == 0) {
			setExamenes(null);
		}
		return this;
	}

	public QuestionDto populateFromQuestionCreate(final ExamQuestionCopyDto dto) {
		setId(dto.getQuestionId());
		setCuestion(dto.getText());
		setDificultad(dto.getDifficulty());
		// The selection starts out equal to the difficulty just copied from the source.
		setSeleccion(getDificultad());
		setExamenes(dto.getExamCount().intValue());
		setNumRespuestas(dto.getAnswerCount().intValue());
		setIdAnterior(dto.getPreviousId());
		if (getExamenes() == 0) {
			setExamenes(null);
		}
		return this;
	}

	public QuestionDto populateFromQuestionDetail(final ExamQuestion ex) {
		setId(ex.getId());
		setCuestion(ex.getText());
		setLatex(ex.isLatex());
		setInvalida(ex.isInvalid());
		if (ex.getImage() != null) {
			setImagen(ex.getImage().getImagenIcon());
		}
		// A fresh LinkedHashMap keyed by answer id keeps the answers in the order getSortedAnswers
		// returns them and drops any entries from an earlier population.
		setRespuestas(new LinkedHashMap<>());
		for (ExamAnswer examAnswer : ex.getSortedAnswers()) {
			respuestas.put(examAnswer.getAnswerId(), new AnswerOption(examAnswer.getAnswerId(), examAnswer.getText(), examAnswer.isLatex(), examAnswer.isCorrect(), examAnswer.getImage()));
		}
		setIdPregunta(ex.getQuestion() == null ? null : ex.getQuestion().getId());
		return this;
	}

	public QuestionDto populateFromQuestionInfo(final LocalizedExamQuestion ex) {
		setId(ex.getId());
		setCuestion(ex.getText());
		setLatex(ex.isLatex());
		if (ex.getImage() != null) {
			setImagen(ex.getImage().getImagenIcon());
		}
		setRespuestas(new LinkedHashMap<>());
		for (ExamLanguageAnswer languageAnswer : ex.getSortedAnswers()) {
			// The map key is the base exam answer id, while the option itself carries the language
			// answer id and passes the translation where the detail variant passes the answer
			// image.
			respuestas.put(languageAnswer.getExamAnswer().getAnswerId(), new AnswerOption(languageAnswer.getLanguageAnswerId(), languageAnswer.getText(), languageAnswer.isLatex(), languageAnswer.isCorrect(), languageAnswer.getTranslation()));
		}
		setIdPregunta(ex.getExamQuestion().getId());
		return this;
	}

	public QuestionDto populateFromQuestionSummary(final ExamDevelopmentQuestion ex) {
		setId(ex.getId());
		setCuestion(ex.getText());
		setLatex(ex.isLatex());
		setNumPregunta(ex.getOrder());
		if (ex.getImage() != null) {
			setImagen(ex.getImage().getImagenIcon());
		}
		setIdPregunta(ex.getQuestion() == null ? null : ex.getQuestion().getId());
		setCriterios(ex.getCriteria());
		return this;
	}

	@Override
	public int compareTo(final Object o) {
		// Because Comparable is used raw, any argument that is not a QuestionDto fails with
		// ClassCastException at this cast.
		return compareByOrder((QuestionDto) o);
	}
}
