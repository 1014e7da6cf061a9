/*
 * Holds a description and an include-users flag as a serializable bean, with Lombok accessors,
 * which XStream writes as BuscarGruposBean.
 */
package app.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("BuscarGruposBean")
public class FindGroupsBean implements Serializable {

    /**
     * Atributo <i>serialVersionUID</i>
     */
    private static final long serialVersionUID = -3457394764119989240L;
    
    @Getter
    @Setter
    private boolean includeUsers;
    
    @Getter
    @Setter
    private String description;
    
    /**
     * Starts with no description and with users left out.
     */
    public FindGroupsBean() {
        setDescription(null);
        setIncludeUsers(false);
    }
}
