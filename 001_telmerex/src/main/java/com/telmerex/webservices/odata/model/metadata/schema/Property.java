package com.telmerex.webservices.odata.model.metadata.schema;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Property of an entity type, written as a Property element with Name, Type (Edm.*) and Nullable
 * attributes.
 */
public class Property {

    private String name;

    private String type;

    private boolean nullable;

    /**
     * No-argument constructor for JAXB; Entity fills the fields through the setters.
     */
    public Property() {
    }

    @XmlAttribute(name = "Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlAttribute(name = "Type")
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @XmlAttribute(name = "Nullable")
    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }
}
