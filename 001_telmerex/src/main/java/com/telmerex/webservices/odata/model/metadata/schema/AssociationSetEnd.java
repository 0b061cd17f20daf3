package com.telmerex.webservices.odata.model.metadata.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One End of an {@link AssociationSet}: the Role of the association end and the EntitySet (plural
 * name) it binds to.
 */
public class AssociationSetEnd {

    private String role;

    private String entitySet;

    /**
     * No-argument constructor for JAXB. The fields stay null.
     */
    public AssociationSetEnd() {
    }

    public AssociationSetEnd(String role, String entitySet) {
        this.role = role;
        this.entitySet = entitySet;
    }

    @XmlAttribute(name = "Role")
    public String getRole() {
        return role;
    }

    @XmlAttribute(name = "EntitySet")
    public String getEntitySet() {
        return entitySet;
    }
}
