/*
 * Keeps the options for generating answer sheets: the question, answer and column counts, the
 * identifier option and the template, stored by XStream as GenerarHojaRespuestasBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.IdentifierOption;
import app.exam2.ExamUtils.SheetTemplate;

@XStreamAlias("GenerarHojaRespuestasBean")
public class GenerateAnswerSheetBean implements Serializable {

    private static final long serialVersionUID = -5143699749010515476L;
    @Getter @Setter private int questions;
    @Getter @Setter private int answers;
    @Getter @Setter private int columns;
    @Getter @Setter private int questionsPerColumn;
    @Getter @Setter private IdentifierOption sheetType;
    @Getter @Setter private SheetTemplate templateType;

    /**
     * Only the two enum choices get defaults, DI and HR_100x4; every count stays 0 until a caller
     * sets it.
     */
    public GenerateAnswerSheetBean() {
        super();
        this.setSheetType(IdentifierOption.DI);
        this.setTemplateType(SheetTemplate.HR_100x4);
    }
}
