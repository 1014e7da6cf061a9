/*
 * Bundles the grading parameters for a test: point values, penalties, score limits, weights,
 * thresholds, a formula and an expression, and three enum choices for the criteria, the
 * blank-answer rule and the scoring mode, stored by XStream as CriteriosCorreccionBean.
 */
package app.bean;

import com.midanix.tcap.gui.main.TCap;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

import app.enums.BlankAnswerRule;
import app.enums.GradingCriteria;
import app.enums.ScoringMode;

@XStreamAlias("CriteriosCorreccionBean")
public class GradingCriteriaBean implements Serializable {

    private static final long serialVersionUID = 6164072646850515028L;
    /**
     * The BigDecimal and Integer fields are objects, so each stays null until it is set; check for
     * null before unboxing or doing arithmetic. percentagePenalty starts false.
     */
    @Getter @Setter private BigDecimal validValue;
    @Getter @Setter private BigDecimal partialValue;
    @Getter @Setter private BigDecimal failedValue;
    @Getter @Setter private BigDecimal incorrectPenalty;
    @Getter @Setter private BigDecimal blankPenalty;
    @Getter @Setter private BigDecimal maxScore;
    @Getter @Setter private BigDecimal minScore;
    @Getter @Setter private BigDecimal maxFailScore;
    @Getter @Setter private BigDecimal penalty;
    @Getter @Setter private Integer incorrectWeight;
    @Getter @Setter private Integer blankWeight;
    @Getter @Setter private Integer minCorrect;
    @Getter @Setter private Integer nValue;
    @Getter @Setter private Integer cutoff;
    @Getter @Setter private Integer total;
    @Getter @Setter private String expression;
    @Getter @Setter private String advancedFormula;
    @Getter @Setter private GradingCriteria criteriaType;
    @Getter @Setter private BlankAnswerRule invalidatedType;
    @Getter @Setter private ScoringMode parameterType;
    @Getter @Setter private boolean percentagePenalty;
    
    public GradingCriteriaBean() {
        super();
        this.setCriteriaType(GradingCriteria.ESTANDAR);
        // The blank-answer rule depends on TCap when the bean is built: a null edition gives
        // SUMA_A_TODOS and any other edition gives ELIMINA. The value is fixed at that point and
        // does not follow later edition changes.
        this.setInvalidatedType(TCap.getInstance().getEdition() == null ? BlankAnswerRule.SUMA_A_TODOS : BlankAnswerRule.ELIMINA);
    }
}
