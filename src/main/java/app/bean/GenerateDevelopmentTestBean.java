/*
 * Stores the options for generating development tests: the model count, total questions, whether
 * topic configuration applies, an optional skip with its date, and a list of ExamSettings, with
 * XStream naming it GenerarPruebaDesarrolloBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import app.enums.ExamSettings;

@XStreamAlias("GenerarPruebaDesarrolloBean")
public class GenerateDevelopmentTestBean implements Serializable {

    private static final long serialVersionUID = 4560116119130799167L;
    @Getter @Setter private boolean skip;
    @Getter @Setter private boolean topicsConfig;
    @Getter @Setter private int totalQuestions;
    @Getter @Setter private int models;
    @Getter @Setter private Date skipDate;
    @Getter @Setter private List<ExamSettings> configuration;

    public GenerateDevelopmentTestBean() {
        super();
        this.setModels(1);
        this.setSkip(false);
        // skipDate starts null to match skip being false; the cast only gives the null a type.
        this.setSkipDate((Date) null);
        this.setTopicsConfig(true);
        // The configuration starts as an empty list, not null, so it can be read or filled
        // straight away.
        this.setConfiguration(new ArrayList<>());
    }
}
