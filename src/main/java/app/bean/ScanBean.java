/*
 * Holds the scanning options, the target folder, the paper size and an automatic-feed flag, stored
 * by XStream as EscanearBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import app.enums.PaperSize;

@XStreamAlias("EscanearBean")
public class ScanBean implements Serializable {

    private static final long serialVersionUID = 8169236124442112724L;
    @Getter @Setter private boolean autoFeed;
    @Getter @Setter private String scanDirectory;
    @Getter @Setter private PaperSize paperSize;

    public ScanBean() {
        super();
        // The defaults are the default user folder, PaperSize.DIN_A4 and automatic feed switched
        // on.
        this.setScanDirectory(Misc.getDefaultUserFolder());
        this.setPaperSize(PaperSize.DIN_A4);
        this.setAutoFeed(true);
    }
}
