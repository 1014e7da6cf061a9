/*
 * Stores the options for generating tests: models, total questions, answers per question,
 * penalties for wrong and blank answers, topic handling with an optional shuffle, a skip with its
 * date, and a list of ExamSettings, with XStream naming it GenerarPruebaBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import app.enums.ExamSettings;

@XStreamAlias("GenerarPruebaBean")
public class GenerateTestBean implements Serializable {

    private static final long serialVersionUID = -7007656543683115804L;
    @Getter @Setter private BigDecimal failPenalty;
    @Getter @Setter private BigDecimal blankPenalty;
    @Getter @Setter private boolean skip;
    @Getter @Setter private boolean shuffleTopics;
    @Getter @Setter private boolean topicsConfig;
    @Getter @Setter private Date skipDate;
    @Getter @Setter private int models;
    @Getter @Setter private int totalQuestions;
    @Getter @Setter private int answers;
    @Getter @Setter private List<ExamSettings> configuration;

    public GenerateTestBean() {
        super();
        this.setModels(1);
        this.setSkip(false);
        // skipDate starts null to match skip being false, and the configuration starts as an empty
        // list.
        this.setSkipDate((Date) null);
        this.setTopicsConfig(true);
        this.setConfiguration(new ArrayList<>());
        // Both penalties start at BigDecimal.ZERO rather than null, so arithmetic on a new bean
        // needs no null check.
        this.setFailPenalty(BigDecimal.ZERO);
        this.setBlankPenalty(BigDecimal.ZERO);
    }
}
