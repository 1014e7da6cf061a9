/*
 * Holds the options for a barcode sheet: how many codes to print, the first code, a position on
 * the page, a template location and the output file, stored by XStream as
 * GenerarHojaCodigoBarrasBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

import app.alumnos.importacion.AnswerSheetHeaderDialog;
import app.enums.FileFormat;

@XStreamAlias("GenerarHojaCodigoBarrasBean")
public class GenerateBarcodeSheetBean implements Serializable {

    private static final long serialVersionUID = 3858196597861803439L;
    @Getter @Setter private int quantity;
    @Getter @Setter private int xPosition;
    @Getter @Setter private int yPosition;
    @Getter @Setter private String template;
    @Getter @Setter private String initialCode;
    @Getter @Setter private String file;

    public GenerateBarcodeSheetBean() {
        super();
        this.setInitialCode("10000001");
        // The position defaults are 1500 and 650, while quantity stays 0 until it is set.
        this.setXPosition(1500);
        this.setYPosition(650);
        this.setTemplate(Misc.getDefaultUserFolder());
        // The output file joins the default user folder with TEMPLATE_BUNDLE, a dot and the
        // primary extension of FileFormat.PDF, while template holds only the folder itself.
        this.setFile(Paths
                .get(Misc.getDefaultUserFolder(),
                        AnswerSheetHeaderDialog.TEMPLATE_BUNDLE + "." + FileFormat.PDF.getPrimaryExtension())
                .toString());
    }
}
