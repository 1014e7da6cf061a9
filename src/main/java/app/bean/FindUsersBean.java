/*
 * Holds a description and an include-groups flag as a serializable bean, with Lombok accessors,
 * which XStream writes as BuscarUsuariosBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("BuscarUsuariosBean")
public class FindUsersBean implements Serializable {

    /**
     * Atributo <i>serialVersionUID</i>
     */
    private static final long serialVersionUID = 2360876983258283838L;
    
    @Getter
    @Setter
    private boolean includeGroups;
    
    @Getter
    @Setter
    private String description;
    
    /**
     * Starts with no description and with groups left out.
     */
    public FindUsersBean() {
        setDescription(null);
        setIncludeGroups(false);
    }
}
