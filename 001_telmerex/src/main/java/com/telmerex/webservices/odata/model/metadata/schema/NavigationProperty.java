/*
 * Holds four strings for a navigation property entry and exposes each through a getter that JAXB
 * writes as an attribute named Name, Relationship, FromRole or ToRole. Only the four-argument
 * constructor sets them: there are no setters, and the no-argument constructor leaves all four
 * null.
 */
package com.telmerex.webservices.odata.model.metadata.schema;

import javax.xml.bind.annotation.XmlAttribute;

public class NavigationProperty {

    private String name;
    private String relationship;
    private String fromRole;
    private String toRole;

	public NavigationProperty() {
	}

    public NavigationProperty(String name, String relation, String fromRole, String toRole) {
        this.name = name;
        this.relationship = relation;
        this.fromRole = fromRole;
        this.toRole = toRole;
    }

    @XmlAttribute(name = "Name")
    public String getName() {
        return name;
    }

    @XmlAttribute(name = "Relationship")
    public String getRelationship() {
        return relationship;
    }

    @XmlAttribute(name = "FromRole")
    public String getFromRole() {
        return fromRole;
    }

    @XmlAttribute(name = "ToRole")
    public String getToRole() {
        return toRole;
    }
}
