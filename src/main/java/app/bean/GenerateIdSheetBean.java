/*
 * Holds the options for identification sheets: how many to make, the first code, the output file
 * and optional instructions, stored by XStream as GenerarHojaIdentificacionBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

import app.alumnos.importacion.AnswerSheetHeaderDialog;

@XStreamAlias("GenerarHojaIdentificacionBean")
public class GenerateIdSheetBean implements Serializable {
    
    private static final long serialVersionUID = -1543393028797284888L;
    @Getter @Setter private int quantity;
    @Getter @Setter private String initialCode;
    @Getter @Setter private String file;
    @Getter @Setter private String instructions;
    
    public GenerateIdSheetBean() {
        super();
        this.setInitialCode("10000001");
        // instructions starts null, so readers must allow for no text, and quantity stays 0 until
        // it is set.
        this.setInstructions(null);
        this.setFile(Paths.get(Misc.getDefaultUserFolder(), AnswerSheetHeaderDialog.TEMPLATE_BUNDLE).toString());
    }
}
