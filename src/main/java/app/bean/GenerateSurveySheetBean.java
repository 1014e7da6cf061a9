/*
 * Keeps the options for survey sheets: the question and answer counts, the output file and the
 * answer ordering, stored by XStream as GenerarHojaEncuestaBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.exam2.ExamUtils.SortOrder;

@XStreamAlias("GenerarHojaEncuestaBean")
public class GenerateSurveySheetBean implements Serializable {
    
    private static final long serialVersionUID = -4251783070794820130L;
    @Getter @Setter private int questions;
    @Getter @Setter private int answers;
    @Getter @Setter private String file;
    @Getter @Setter private SortOrder answerType;
    
    public GenerateSurveySheetBean() {
        super();
        // The file defaults to TEMPLATE_BUNDLE in the default user folder and the ordering to
        // ALFABETICA, while both counts stay 0.
        this.setFile(Paths.get(Misc.getDefaultUserFolder(), AnswerSheetHeaderDialog.TEMPLATE_BUNDLE).toString());
        this.setAnswerType(SortOrder.ALFABETICA);
    }
}
