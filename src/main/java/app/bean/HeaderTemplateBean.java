/*
 * Describes a header template with two image strings and two text lines. Each line has its own
 * text, font, size and bold, italic and centred flags, held in the fields ending in 1 and 2.
 * XStream stores it as CabeceraPlantillaBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("CabeceraPlantillaBean")
public class HeaderTemplateBean implements Serializable {
    
    private static final long serialVersionUID = -7842236177782967200L;
    @Getter @Setter private boolean selected;
    @Getter @Setter private boolean bold1;
    @Getter @Setter private boolean bold2;
    @Getter @Setter private boolean italic1;
    @Getter @Setter private boolean italic2;
    @Getter @Setter private boolean centered1;
    @Getter @Setter private boolean centered2;
    @Getter @Setter private int size1;
    @Getter @Setter private int size2;
    @Getter @Setter private String selectedImage;
    @Getter @Setter private String image;
    @Getter @Setter private String text1;
    @Getter @Setter private String text2;
    @Getter @Setter private String font1;
    @Getter @Setter private String font2;
    
    public HeaderTemplateBean() {
        super();
        // Both lines start the same, Arial at size 22 with no bold, italic or centring, and the
        // texts and images stay null until they are set.
        this.setSelected(false);
        
        this.setFont1("Arial");
        this.setSize1(22);
        this.setBold1(false);
        this.setItalic1(false);
        this.setCentered1(false);
        
        this.setFont2("Arial");
        this.setSize2(22);
        this.setBold2(false);
        this.setItalic2(false);
        this.setCentered2(false);
    }
}
