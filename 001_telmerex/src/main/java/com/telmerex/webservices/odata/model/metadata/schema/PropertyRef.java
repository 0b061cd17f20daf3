package com.telmerex.webservices.odata.model.metadata.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Key reference to a property of the entity type, written as a PropertyRef element with a Name
 * attribute.
 */
public class PropertyRef {

    private String name;

    /**
     * No-argument constructor for JAXB. The name stays null.
     */
    public PropertyRef() {
    }

    public PropertyRef(String name) {
        this.name = name;
    }

    @XmlAttribute(name = "Name")
    public String getName() {
        return name;
    }
}
