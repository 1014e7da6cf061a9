/*
 * Stores two display flags for viewing a test, a two-column layout and bold text, both on by
 * default, under the XStream alias ConsultarPruebaBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("ConsultarPruebaBean")
public class ViewTestBean implements Serializable {

    private static final long serialVersionUID = -3596894420947778544L;
    @Getter @Setter private boolean twoColumns;
    @Getter @Setter private boolean bold;

    public ViewTestBean() {
        super();
        this.setTwoColumns(true);
        this.setBold(true);
    }
}
