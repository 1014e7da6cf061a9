/*
 * Carries the settings for correcting scanned tests: sheet layout counts, the folder that scans
 * are read from, the identifier option, the sheet template and a rename flag, with XStream storing
 * it as CorregirPruebaBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.IdentifierOption;
import app.exam2.ExamUtils.SheetTemplate;

@XStreamAlias("CorregirPruebaBean")
public class CorrectTestBean implements Serializable {
    
    private static final long serialVersionUID = 31544627422202104L;
    @Getter @Setter private boolean rename;
    @Getter @Setter private int questions;
    @Getter @Setter private int answers;
    @Getter @Setter private int columns;
    @Getter @Setter private int questionsPerColumn;
    @Getter @Setter private String scanDirectory;
    @Getter @Setter private IdentifierOption sheetType;
    @Getter @Setter private SheetTemplate templateType;
    
    /**
     * The layout counts stay at 0 until they are set; the defaults are the DI identifier, the
     * HR_100x4 template, renaming on and the default user folder.
     */
    public CorrectTestBean() {
        super();
        this.setScanDirectory(Misc.getDefaultUserFolder());
        this.setSheetType(IdentifierOption.DI);
        this.setTemplateType(SheetTemplate.HR_100x4);
        this.setRename(true);
    }
}
