/*
 * Groups five settings into a serializable bean: a scans folder, an identities string, an export
 * format with its separator, and a rename flag. Lombok generates the accessors, and XStream writes
 * the class as AsignarIdentidadesBean.
 */
package app.bean;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import app.exam2.ExamUtils.ExportFormat;

@XStreamAlias("AsignarIdentidadesBean")
public class AssignIdentitiesBean implements Serializable {

    /**
     * Atributo <i>serialVersionUID</i>
     */
    private static final long serialVersionUID = 8663336646433996870L;
    
    @Getter
    @Setter
    private boolean rename;
    
    @Getter
    @Setter
    private ExportFormat format;
    
    @Getter
    @Setter
    private String scansDirectory;
   
    @Getter
    @Setter
    private String identities;
    
    @Getter
    @Setter
    private String separator;
    
    /**
     * Defaults give CSV output split on semicolons, renaming switched on, and no identities chosen
     * yet.
     */
    public AssignIdentitiesBean() {
        setScansDirectory(Misc.getDefaultUserFolder());
        setIdentities(null);
        setFormat(ExportFormat.CSV);
        setSeparator(";");
        setRename(true);
    }
}
