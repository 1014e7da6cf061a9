/*
 * Collects the options for producing form sheets: question and answer counts, double-sided
 * printing, an output file, an identifiers location with its separator, the identifier option and
 * the answer ordering, with XStream storing it as GenerarHojaFormularioBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.exam2.ExamUtils.IdentifierOption;
import app.exam2.ExamUtils.SortOrder;

@XStreamAlias("GenerarHojaFormularioBean")
public class GenerateFormSheetBean implements Serializable {

    private static final long serialVersionUID = -2792444405173276580L;
    @Getter @Setter private boolean doubleSided;
    @Getter @Setter private int questions;
    @Getter @Setter private int answers;
    @Getter @Setter private String file;
    @Getter @Setter private String identifiers;
    @Getter @Setter private String separator;
    @Getter @Setter private IdentifierOption sheetType;
    @Getter @Setter private SortOrder answerType;

    public GenerateFormSheetBean() {
        super();
        // The output file is TEMPLATE_BUNDLE inside the default user folder with no extension
        // added, while identifiers starts as the bare folder and the separator as a semicolon.
        this.setFile(Paths.get(Misc.getDefaultUserFolder(), AnswerSheetHeaderDialog.TEMPLATE_BUNDLE).toString());
        this.setIdentifiers(Misc.getDefaultUserFolder());
        this.setSeparator(";");
        this.setSheetType(IdentifierOption.DI);
        this.setAnswerType(SortOrder.ALFABETICA);
    }
}
