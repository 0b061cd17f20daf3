package com.telmerex.webservices.odata.model.metadata.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One End of an {@link Association}: Role, Type (namespace qualified entity type) and Multiplicity
 * ("1", "0..1" or "*").
 */
public class AssociationEnd {

    private String role;

    private String type;

    private String multiplicity;

    /**
     * No-argument constructor for JAXB. The fields stay null.
     */
    public AssociationEnd() {
    }

    public AssociationEnd(String role, String type, String multiplicity) {
        this.role = role;
        this.type = type;
        this.multiplicity = multiplicity;
    }

    @XmlAttribute(name = "Role")
    public String getRole() {
        return role;
    }

    @XmlAttribute(name = "Type")
    public String getType() {
        return type;
    }

    @XmlAttribute(name = "Multiplicity")
    public String getMultiplicity() {
        return multiplicity;
    }
}
