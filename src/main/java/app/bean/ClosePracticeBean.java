/*
 * Holds one stored option, a recalculate flag that starts false, which XStream writes and reads
 * under the alias CerrarPruebasBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("CerrarPruebasBean")
public class ClosePracticeBean implements Serializable {
    
    private static final long serialVersionUID = 7538424335129997462L;
    @Getter @Setter private boolean recalculate;
    
    public ClosePracticeBean() {
        super();
        this.setRecalculate(false);
    }
}
