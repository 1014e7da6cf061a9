/*
 * Stores two options for a test matrix, an answer count and a file location that starts as the
 * default user folder, under the XStream alias GenerarPruebaMatrizBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarPruebaMatrizBean")
public class GenerateTestMatrixBean implements Serializable {

    private static final long serialVersionUID = 8038545886694758202L;
    @Getter @Setter private int answers;
    @Getter @Setter private String file;
    
    public GenerateTestMatrixBean() {
        super();
        this.setFile(Misc.getDefaultUserFolder());
    }
}
